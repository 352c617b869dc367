/*
 * Handles message 1 by checking availability against ErrorCodes.requiredVersion and, for a few
 * status codes, posting an error notification that opens the checker's error intent when one
 * exists.
 */
package app.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.telemetry.HandlerBase;

public final class PlayServicesErrorHandler extends HandlerBase {
    public final AvailabilityChecker checker;
    public final Context context;

    /**
     * Binds to the calling thread's looper, falling back to the main looper on threads without
     * one, and keeps only the application context.
     */
    public PlayServicesErrorHandler(AvailabilityChecker googleApiAvailability, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), 0);
        this.checker = googleApiAvailability;
        this.context = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int i = message.what;
        if (i != 1) {
            Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + i);
            return;
        }
        int version = ErrorCodes.requiredVersion;
        AvailabilityChecker googleApiAvailability = this.checker;
        Context context = this.context;
        int status = googleApiAvailability.checkAvailability(context, version);
        boolean notify = false;
        // Only these four statuses post a notification; every other status returns without doing
        // anything.
        if (status == 1 || status == 2 || status == 3 || status == 9) {
            notify = true;
        }
        if (notify) {
            // A null error intent still posts the notification, just with a null PendingIntent.
            Intent intent = googleApiAvailability.getErrorIntent(context, status, "n");
            googleApiAvailability.showErrorNotification(context, status, intent == null ? null : PendingIntent.getActivity(context, 0, intent, 201326592));
        }
    }
}
