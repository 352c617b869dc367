/*
 * One performance checkpoint waiting for LogClient: the sampled fields, the segment's start, the
 * moment it was captured, and a check that tells whether the segment still counts when it is sent.
 */
package account;

import app.buffer.JsonNode;

import java.util.function.BooleanSupplier;

public final class ChunkStats {
    public final JsonNode sample;
    public final long startNanos;
    public final long capturedAtNanos;
    public final BooleanSupplier stillValid;

    public ChunkStats(JsonNode sample, long startNanos, long capturedAtNanos, BooleanSupplier stillValid) {
        this.sample = sample;
        this.startNanos = startNanos;
        this.capturedAtNanos = capturedAtNanos;
        this.stillValid = stillValid;
    }
}
