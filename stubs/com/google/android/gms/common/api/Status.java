/*
 * Stand-in for Play services' Status (Play services is not served by Maven Central): the status code
 * of a finished call, and the pending intent that could resolve a failure, if any.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public final int code;
    public final PendingIntent resolution;

    public Status(int code) {
        this(code, null);
    }

    public Status(int code, PendingIntent resolution) {
        this.code = code;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return code;
    }

    public boolean hasResolution() {
        return resolution != null;
    }
}
