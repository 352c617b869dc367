/*
 * Stand-in for Play services' Status (Play services is not served by Maven Central): the status code
 * of a finished call.
 */
package com.google.android.gms.common.api;

public final class Status {
    public final int code;

    public Status(int code) {
        this.code = code;
    }
}
