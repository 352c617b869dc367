/*
 * Phantom reference queued on Art.BUFFER_QUEUE that keeps a buffer's key and size after
 * collection.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.lang.ref.PhantomReference;

public final class BufferReference extends PhantomReference { public final long key; public final long size; public BufferReference(Object referent, long key, long size) { super(referent, Art.BUFFER_QUEUE); this.key = key; this.size = size; } }
