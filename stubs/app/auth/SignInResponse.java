/*
 * Stand-in for Play services' begin-sign-in result under the name the project's code gives it (Play
 * services is not served by Maven Central): the pending intent that starts the sign-in flow.
 */
package app.auth;

import android.app.PendingIntent;

public final class SignInResponse {
    public final PendingIntent pendingIntent;

    public SignInResponse(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
