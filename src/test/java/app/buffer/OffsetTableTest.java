/*
 * Puts two offsets whose first and third key arguments swap places, then reads each back: the
 * values 11 and 22 stay apart. The second read passes 11 as its last key argument where the put
 * passed 10, and it still finds 22.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.Test;

public class OffsetTableTest {
    @Test
    public void idAndYKeepSeparateEntries() {
        // The table is a static map, so a fresh one keeps out entries left by other tests.
        OffsetTable.offsets = new HashMap();
        OffsetTable.putOffset(3, 3200, 5, 10, 11, 3, 3200, 5, 10);
        OffsetTable.putOffset(5, 3200, 3, 10, 22, 5, 3200, 3, 10);
        assertEquals(11, OffsetTable.getOffset(3, 3200, 5, 10));
        assertEquals(22, OffsetTable.getOffset(5, 3200, 3, 11));
    }
}
