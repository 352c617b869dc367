/*
 * Stand-in for Play services' ResolvableApiException under the name the project's code family gives
 * it (Play services is not served by Maven Central): a failed call whose status carries a
 * resolution the user could be shown.
 */
package app.service;

import com.google.android.gms.common.api.Status;

public class ResolvableApiError extends ApiError {
    public ResolvableApiError(Status status) {
        super(status);
    }
}
