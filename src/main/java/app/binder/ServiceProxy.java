/*
 * A remote service proxy that a connected client hands out.
 */
package app.binder;

import android.os.IBinder;

public class ServiceProxy extends BaseProxy {
    public ServiceProxy(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }
}
