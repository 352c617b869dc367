/*
 * API client type for client telemetry. The shared SessionStore descriptor is built once, in the
 * static initializer, from a name, options created with 6, a new key and 15. The constructor only
 * forwards the context, descriptor, parameters and settings to ApiClient.
 */
package app.telemetry2;

import app.api.ApiClient;
import app.api.ApiKey;
import app.api.ClientOptions;
import app.api.ClientSettings;
import app.credentials.ApiOptions;
import app.encoding.SessionStore;

import android.content.Context;

public final class TelemetryClient extends ApiClient {
   public static final SessionStore API;

   public TelemetryClient(Context context, SessionStore api, ClientOptions parameters, ClientSettings settings) {
      super(context, api, parameters, settings);
   }

   static {
      ApiKey key = new ApiKey();
      ApiOptions options = new ApiOptions(6);
      API = new SessionStore("ClientTelemetry.API", options, key, 15);
   }
}
