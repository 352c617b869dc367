/*
 * Stand-in for the Play-services credential provider's sign-in controller under the name the
 * project's code gives it (androidx.credentials and Play services are not served by Maven Central as
 * jars): it holds the context, the result receiver the hidden activity reports to, and the caller's
 * callback and executor that outcomes are delivered through. getCredential starts the flow: with no
 * Play services here it fails at once, on the caller's executor, as Credential Manager does when no
 * provider is installed.
 */
package app.runtime;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;

import java.util.concurrent.Executor;

public class CancelCheck {
    public final Context context;
    public final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper()));
    public CredentialManagerCallback callback;
    public Executor executor;

    public CancelCheck(Context context) {
        this.context = context;
    }

    public CredentialManagerCallback getCallback() {
        return callback;
    }

    public Executor getExecutor() {
        return executor;
    }

    public void getCredential(GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback callback) {
        this.callback = callback;
        this.executor = executor;
        executor.execute(() -> callback.onError(
                new GetCredentialProviderConfigurationException("No credential provider is installed.")));
    }
}
