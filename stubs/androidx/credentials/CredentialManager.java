/*
 * Stand-in for androidx.credentials' CredentialManager (androidx.credentials is not served by Maven
 * Central as a jar, and its provider needs Play services). This build has no credential provider,
 * so a request fails at once, on the caller's executor, with
 * GetCredentialProviderConfigurationException, as Android does when no provider is installed.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new GetCredentialProviderConfigurationException("No credential provider is installed.")));
    }
}
