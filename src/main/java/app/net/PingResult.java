/*
 * Outcome of a reachability ping (TaskRunner kind 9): when the reply came (System.nanoTime) and the
 * round trip in whole milliseconds, at least 1.
 */
package app.net;

public final class PingResult {
    public final long timeNanos;
    public final int latencyMs;

    public PingResult(long timeNanos, int latencyMs) {
        this.timeNanos = timeNanos;
        this.latencyMs = latencyMs;
    }
}
