/*
 * Checks the admission rules of DirectBufferBudget against its static running totals of reserved
 * direct and heap bytes. The totals carry over between tests, so each test reads them first and
 * compares differences.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectBufferBudgetTest {
    /**
     * Mirrors the budget's direct cap: the smaller of 32 MiB and a sixteenth of the maximum heap.
     * A 256 MiB heap, for example, caps at 16 MiB.
     */
    private static long directCap() {
        return Math.min(33554432L, Runtime.getRuntime().maxMemory() / 16L);
    }

    @Test
    public void grantedReservationCountsAgainstBothTotals() {
        Object owner = new Object();
        long direct = DirectBufferBudget.directReserved;
        long heap = DirectBufferBudget.heapReserved;
        assertTrue(DirectBufferBudget.reserve(owner, 4096L, 1024L));
        assertEquals(direct + 4096L, DirectBufferBudget.directReserved);
        assertEquals(heap + 1024L, DirectBufferBudget.heapReserved);
    }

    @Test
    public void refusesNegativeSizesAndAHeapShareAboveTheDirectSize() {
        long direct = DirectBufferBudget.directReserved;
        assertFalse(DirectBufferBudget.reserve(new Object(), -1L, 0L));
        assertFalse(DirectBufferBudget.reserve(new Object(), 10L, -1L));
        // A heap share of 11 on a direct size of 10 is refused like the negative sizes, and none
        // of the three moves the total.
        assertFalse(DirectBufferBudget.reserve(new Object(), 10L, 11L));
        assertEquals(direct, DirectBufferBudget.directReserved);
    }

    @Test
    public void refusesWhatWouldPassTheDirectCap() {
        long room = directCap() - DirectBufferBudget.directReserved;
        // One byte more than the room left under the cap is refused.
        assertFalse(DirectBufferBudget.reserve(new Object(), room + 1L, 0L));
    }
}
