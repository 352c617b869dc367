/*
 * Service client for the Play services client telemetry service. The constructor passes 270, the
 * looper, the settings and both listeners to the superclass and keeps the options. The overrides
 * return the service's interface descriptor and start action strings, an empty Bundle, a fixed
 * version number, true, and the feature list from TelemetryTypes. n turns the bound IBinder into a
 * TelemetryProxy.
 */
package app.telemetry2;

import app.net.ScriptParam;
import app.session.ConnectionManager;
import app.options.ServiceOptions;
import app.telemetry.TelemetryTypes;

import app.worldmap.SkinCache;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.a_2;

public final class TelemetryServiceClient extends a_2 {
   public final ServiceOptions options;

   public TelemetryServiceClient(Context context, Looper looper, SkinCache settings, ServiceOptions options, ConnectionManager callbacks, ConnectionManager failureListener) {
      super(context, looper, 270, settings, callbacks, failureListener);
      this.options = options;
   }

   @Override
   public final Bundle p() {
      // getClass() throws NullPointerException when options is null; otherwise an empty Bundle is
      // returned.
      this.options.getClass();
      return new Bundle();
   }

   @Override
   public final String r() {
      return "com.google.android.gms.common.internal.service.IClientTelemetryService";
   }

   @Override
   public final String s() {
      return "com.google.android.gms.common.telemetry.service.START";
   }

   @Override
   public final boolean t() {
      return true;
   }

   @Override
   public final int l() {
      return 203400000;
   }

   @Override
   public final IInterface n(IBinder binder) {
      // A null binder gives null. A TelemetryProxy already registered in the same process is
      // reused. Any other binder is wrapped in a new proxy with code 1.
      IInterface proxy = null;
      if (binder != null) {
         // The descriptor here must match the one returned by r() and the one given to the proxy
         // below.
         IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
         if (local instanceof TelemetryProxy) {
            proxy = (TelemetryProxy)local;
         } else {
            proxy = new TelemetryProxy(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
         }
      }

      return proxy;
   }

   @Override
   public final ScriptParam[] o() {
      return TelemetryTypes.telemetryTypes;
   }
}
