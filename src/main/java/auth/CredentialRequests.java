package auth;

import android.credentials.CredentialOption;
import android.credentials.GetCredentialRequest;
import android.os.Bundle;

/**
 * Helpers for building platform credential requests.
 */
public abstract class CredentialRequests {

    /** Marks the option as not requiring a system provider. */
    public static CredentialOption.Builder disableSystemProvider(CredentialOption.Builder builder) {
        // Returns the builder passed in, so the call can be chained with other builder settings.
        return builder.setIsSystemProviderRequired(false);
    }

    /** Creates an option builder for the public key credential type. */
    public static CredentialOption.Builder createPublicKeyOption(Bundle requestData, Bundle candidateQueryData) {
        // The type string marks the option as a public key credential request; both bundles are
        // handed to the builder as given.
        return new CredentialOption.Builder(
                "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL",
                requestData, candidateQueryData);
    }

    /** Creates a request builder with the given data. */
    public static GetCredentialRequest.Builder createRequest(Bundle data) {
        return new GetCredentialRequest.Builder(data);
    }

    /**
     * Each call adds one more option to the request being built.
     */
    public static void addOption(GetCredentialRequest.Builder builder, CredentialOption option) {
        builder.addCredentialOption(option);
    }

    public static void emptyAction() { }

    public static void emptyTask() { }
}
