package auth;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;

import java.util.concurrent.Executor;

/**
 * Provider of credentials for a credential request.
 */
public interface CredentialProvider {
    /**
     * Gets credentials for the given request and reports the result to the callback.
     */
    void onGetCredential(
            Context context,
            CredentialOptions request,
            CancellationSignal cancellationSignal,
            Executor executor,
            CredentialManagerCallback callback);

    /**
     * Indicates whether this provider is available on the specific device.
     *
     * @return true if available on the specific device
     */
    boolean isAvailableOnDevice();
}
