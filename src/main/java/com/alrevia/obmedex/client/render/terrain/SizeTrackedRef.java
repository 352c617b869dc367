package com.alrevia.obmedex.client.render.terrain;

import java.lang.ref.PhantomReference;

/** Tracks a reservation owner so its reserved bytes can be released once it is reclaimed. */
public final class SizeTrackedRef extends PhantomReference {
    public final long bytes;
    public final long directBytes;

    /**
     * Enqueued once the owner is reclaimed. MemoryBudget then subtracts both sizes.
     */
    public SizeTrackedRef(Object owner, long totalBytes, long nativeBytes) {
        super(owner, MemoryBudget.referenceQueue);
        bytes = totalBytes;
        directBytes = nativeBytes;
    }
}
