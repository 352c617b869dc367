/*
 * Keeps a process-wide tally of direct and heap bytes reserved by sources, and grants a new
 * reservation only while both totals stay under their caps. Reservations whose references come
 * back through the queue are subtracted first, under the class lock.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

public abstract class DirectBufferBudget {
	public static long directReserved;
	public static long heapReserved;
	public static final ReferenceQueue queue;
	public static final HashSet tracked;

	static {
		tracked = new HashSet();
		queue = new ReferenceQueue();
	}

	/**
	 * Negative sizes are rejected, and so is a heap share larger than the direct size. With a 256
	 * MiB maximum heap, direct is capped at 16 MiB and heap at 8 MiB, less what is already
	 * reserved.
	 */
	public static synchronized boolean reserve(Object source, long directBytes, long heap) {
		// Give back the reservations of sources that have been collected
		while (true) {
			ReservationRef collected = (ReservationRef) queue.poll();
			if (collected == null) {
				break;
			}
			if (tracked.remove(collected)) {
				directReserved -= collected.directBytes;
				heapReserved -= collected.heapBytes;
			}
			collected.clear();
		}
		// Direct memory is capped at 32 MiB or a sixteenth of the heap, the heap share also at a thirty-second
		if (directBytes >= 0L && heap >= 0L && heap <= directBytes
			&& directBytes <= Math.min(33554432L, Runtime.getRuntime().maxMemory() / 16L) - directReserved
			&& heap <= Math.min(Math.min(33554432L, Runtime.getRuntime().maxMemory() / 16L),
				Runtime.getRuntime().maxMemory() / 32L) - heapReserved) {
			tracked.add(new ReservationRef(source, directBytes, heap));
			directReserved += directBytes;
			heapReserved += heap;
			return true;
		}
		return false;
	}
}
