package com.alrevia.obmedex.client.render.terrain;

import java.lang.ref.PhantomReference;

/** One DirectBufferBudget reservation; enqueued once its source is reclaimed, and reserve then gives both sizes back. */
public final class ReservationRef extends PhantomReference {
    public final long directBytes;
    public final long heapBytes;

    public ReservationRef(Object source, long directBytes, long heapBytes) {
        super(source, DirectBufferBudget.queue);
        this.directBytes = directBytes;
        this.heapBytes = heapBytes;
    }
}
