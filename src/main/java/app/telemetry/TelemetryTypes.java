/*
 * Declares the fixed list of telemetry types, currently only client telemetry with id 1.
 */
package app.telemetry;

import app.net.ScriptParam;

public abstract class TelemetryTypes {

    public static final ScriptParam clientTelemetry = new ScriptParam(1L, "CLIENT_TELEMETRY");

    public static final ScriptParam[] telemetryTypes = new ScriptParam[] {
        clientTelemetry,
    };
}
