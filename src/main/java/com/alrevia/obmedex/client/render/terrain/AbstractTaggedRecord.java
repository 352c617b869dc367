/*
 * Holds a fixed payload and tag; subclasses supply creation, failure handling, matching and
 * sizing, while callers go through final forwarders such as fail, test and sizeOf that subclasses
 * cannot override.
 */
package com.alrevia.obmedex.client.render.terrain;

/** A payload and a tag, with overridable hooks reached through final forwarding methods. */
public abstract class AbstractTaggedRecord {
    public final Object payload;
    public final String tag;

    public AbstractTaggedRecord(Object payload, String tag) {
        this.payload = payload;
        this.tag = tag;
    }

    public abstract Object createValue();

    public final String getTag() {
        return tag;
    }

    public abstract void onFailure(int code, Throwable error);

    public final void fail(int code, Throwable error) {
        onFailure(code, error);
    }

    public abstract boolean matches(Object value);

    public final boolean test(Object value) {
        return matches(value);
    }

    public final Object getPayload() {
        return payload;
    }

    /**
     * Defaults to zero, so sizeOf reports 0 unless a subclass overrides this.
     */
    public long estimateSize(Object value) {
        return 0L;
    }

    public final long sizeOf(Object value) {
        return estimateSize(value);
    }
}
