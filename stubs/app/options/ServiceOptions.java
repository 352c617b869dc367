/*
 * Stand-in for Play services' per-service client options under the name the project's code gives
 * them (Play services is not served by Maven Central). The telemetry client only requires them to
 * be present; no option is read.
 */
package app.options;

public final class ServiceOptions {
}
