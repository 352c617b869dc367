/*
 * Stand-in for Play services' base service client under the shrunk build's name (Play services is
 * not served by Maven Central). Subclasses name their service (r, s), version (k, l), start
 * settings (p, t) and features (o) and turn its binder into a proxy (n). This build has no Play services to bind
 * to, so no client ever connects and q, which hands out the connected service, always fails.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.net.ScriptParam;

public abstract class a_2 {
    public final Context context;
    public final Looper looper;
    public final int serviceId;

    protected a_2(Context context, Looper looper, int serviceId, Object settings, Object connectedCallbacks, Object failedCallbacks) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
    }

    public int k() {
        return 0;
    }

    public int l() {
        return k();
    }

    public abstract IInterface n(IBinder binder);

    /** The features the service offers; none unless a client names them. */
    public ScriptParam[] o() {
        return new ScriptParam[0];
    }

    public Bundle p() {
        return new Bundle();
    }

    public IInterface q() {
        throw new IllegalStateException("Not connected: Play services are not available");
    }

    public abstract String r();

    public abstract String s();

    public boolean t() {
        return false;
    }
}
