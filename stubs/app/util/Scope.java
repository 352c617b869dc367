/*
 * Stand-in for Play services' account accessor proxy, under the name the project's code gives it
 * (Play services is not served by Maven Central): it wraps a binder whose own process holds the
 * accessor.
 */
package app.util;

import android.os.IBinder;

public final class Scope implements AccountAccessor {
    public final IBinder binder;

    public Scope(IBinder binder) {
        this.binder = binder;
    }
}
