package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorCounterTest {
    @Test
    public void theCountPassAcceptsEveryTriangleAndEmitsNothing() {
        FloorCounter counter = new FloorCounter();
        assertTrue(counter.reserve(3));
        assertTrue(counter.reserve(6));
        assertEquals(9, counter.count);
        try {
            counter.emit(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        } catch (AssertionError expected) {
            return;
        }
        throw new AssertionError("emit must refuse during the count pass");
    }

    @Test
    public void asANameFilterItTakesDropOrDestroyAtZeroAndAllOtherwise() {
        FloorCounter empty = new FloorCounter(0);
        assertTrue(empty.test("Drop Bronze axe"));
        assertTrue(empty.test("Destroy Logs"));
        assertFalse(empty.test("Use Logs"));
        assertFalse(empty.test(null));
        FloorCounter counted = new FloorCounter(1);
        assertTrue(counted.test(" all "));
        assertFalse(counted.test("Drop Bronze axe"));
    }
}
