/*
 * Binder proxy that only passes the binder, descriptor and code to BaseProxy.
 */
package app.telemetry2;

import app.binder.BaseProxy;

import android.os.IBinder;

public final class TelemetryBinderProxy extends BaseProxy {
    public TelemetryBinderProxy(IBinder binder, String descriptor, int code) {
        super(binder, descriptor, code);
    }
}
