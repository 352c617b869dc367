/*
 * Copies one ModelLoadSlot's fields into final fields, so later reassignment of the slot's fields
 * leaves this snapshot unchanged, and records how long ago the slot started.
 */
package com.alrevia.obmedex.client.render.terrain;

/** Immutable copy of one slot's state. */
public final class TaskSnapshot {
    public final ModelLoadSlot source;
    public final int count;
    public final ModelLoadJob kind;
    public final long time;
    public final Object payload;
    public final long elapsed;
    public final Throwable failure;

    public TaskSnapshot(final ModelLoadSlot slot, final long now) {
        source = slot;
        // Takes the slot's key, not startedAt.
        time = slot.key;
        count = slot.state;
        kind = slot.job;
        payload = slot.owner;
        failure = slot.error;
        // Clamped at zero: with now 100 and startedAt 150, elapsed is 0 rather than -50.
        elapsed = Math.max(0L, now - slot.startedAt);
    }
}
