/*
 * Holds the single client telemetry scope, with id 1, and an array listing every scope defined
 * here.
 */
package app.telemetry;

import app.core.TelemetryScope;

public abstract class TelemetryScopes {

   public static final TelemetryScope clientTelemetry = new TelemetryScope(1L, "CLIENT_TELEMETRY");
   public static final TelemetryScope[] allScopes = new TelemetryScope[]{clientTelemetry};

}
