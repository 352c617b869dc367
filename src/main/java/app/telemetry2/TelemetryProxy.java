/*
 * Binder proxy that passes the binder, interface descriptor and code unchanged to BaseProxy.
 */
package app.telemetry2;

import app.binder.BaseProxy;

import android.os.IBinder;

public final class TelemetryProxy extends BaseProxy {
	public TelemetryProxy(IBinder binder, String descriptor, int code) {
		super(binder, descriptor, code);
	}
}
