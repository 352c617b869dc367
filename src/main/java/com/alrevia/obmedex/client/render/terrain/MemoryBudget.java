/*
 * Admits memory reservations against process-wide caps on total and direct bytes, recording each
 * admitted owner as a SizeTrackedRef on the shared queue. Each reserve call first drains that
 * queue to credit back the sizes of reclaimed owners, then checks the request against the
 * remaining headroom.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

/** Process-wide memory admission for captures, released when reservation owners are reclaimed. */
public abstract class MemoryBudget {
    public static final ReferenceQueue referenceQueue = new ReferenceQueue();
    public static final HashSet trackedRefs = new HashSet();
    public static long trackedBytes;
    public static long trackedDirectBytes;

    public static synchronized boolean reserve(Object owner, long bytes, long directBytes) {
        while (true) {
            SizeTrackedRef collected = (SizeTrackedRef) referenceQueue.poll();
            if (collected == null) break;
            // Only refs still in the set are credited, so no reservation is ever subtracted twice.
            if (trackedRefs.remove(collected)) {
                trackedBytes -= collected.bytes;
                trackedDirectBytes -= collected.directBytes;
            }
            collected.clear();
        }
        Runtime runtime = Runtime.getRuntime();
        // With a 256 MiB heap, maxTotal is min(33554432, 16 MiB) = 16 MiB and maxDirect is min(16
        // MiB, 8 MiB) = 8 MiB.
        long maxTotal = Math.min(33554432L, runtime.maxMemory() / 16L);
        long maxDirect = Math.min(maxTotal, runtime.maxMemory() / 32L);
        if (bytes < 0L || directBytes < 0L || directBytes > bytes || bytes > maxTotal - trackedBytes
                || directBytes > maxDirect - trackedDirectBytes) return false;
        // The set keeps the ref itself reachable, which a PhantomReference needs in order to be
        // enqueued.
        trackedRefs.add(new SizeTrackedRef(owner, bytes, directBytes));
        trackedBytes += bytes;
        trackedDirectBytes += directBytes;
        return true;
    }
}
