/*
 * Stand-in for Play services' resolve-account answer, under the name the project's code gives it
 * (Play services is not served by Maven Central): its status and the binder of the account
 * accessor, null when none was granted.
 */
package app.util;

import android.os.IBinder;

import app.net.NetError;

public final class ResolveAccountResult {
    public final NetError error;
    public final IBinder binder;

    public ResolveAccountResult(NetError error, IBinder binder) {
        this.error = error;
        this.binder = binder;
    }
}
