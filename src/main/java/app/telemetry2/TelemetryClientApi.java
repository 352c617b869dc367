/*
 * Service client for the telemetry API. The shared API descriptor is built once at class load, and
 * the constructor passes the context, API and connection listeners to ServiceClientBase.
 */
package app.telemetry2;

import android.content.Context;

import app.collect.DigestWriter;

import identity.internal.ShardFuture;

import apiclient.ClientSettings;
import apiclient.ConnectionCallbacks;
import apiclient.ConnectionFailedListener;
import apiclient.ServiceClientBase;

public final class TelemetryClientApi extends ServiceClientBase {
    public static final DigestWriter API;

    static {
        ClientSettings settings = new ClientSettings();
        ShardFuture future = new ShardFuture(6);
        API = new DigestWriter("ClientTelemetry.API", future, settings, 14);
    }

    public TelemetryClientApi(Context context, DigestWriter api, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        super(context, api, callbacks, failedListener);
    }
}
