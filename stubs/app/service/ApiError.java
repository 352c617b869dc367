/*
 * Stand-in for Play services' ApiException under the name the project's code gives it (Play services
 * is not served by Maven Central): a call that failed with the given status.
 */
package app.service;

import com.google.android.gms.common.api.Status;

public class ApiError extends Exception {
    public final Status status;

    public ApiError(Status status) {
        super(status.code + ": ");
        this.status = status;
    }
}
