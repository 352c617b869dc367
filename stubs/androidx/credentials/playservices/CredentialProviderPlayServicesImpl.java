/*
 * Stand-in for androidx.credentials' Play-services provider (androidx.credentials is not served by
 * Maven Central as a jar), with the synthetic name the shrunk build gave its result lambda: it
 * hands a finished Play-services task's result to the caller's callback.
 */
package androidx.credentials.playservices;

import app.taskfactory.Callback;

public final class CredentialProviderPlayServicesImpl {
    private CredentialProviderPlayServicesImpl() {
    }

    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(Callback callback, Object result) {
        callback.onResult(result);
    }
}
