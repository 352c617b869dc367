/*
 * Mutable cache state: an insertion-ordered entry map, a separate index map, and public timing,
 * size, position and version fields that callers update directly.
 */
package app.journal;

import app.render2.Camera;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class RecordCache {
    public final LinkedHashMap entries = new LinkedHashMap<>();
    public final HashMap index = new HashMap<>();
    public long startTime;
    public long endTime;
    public Camera source;
    public int lastSlot = -1;
    public long lastUpdate;
    public int columnCount;
    public int height;
    public long version;
    /**
     * Volatile, so a write to deadline is seen by other threads without locking.
     */
    public volatile long deadline;
    public int width;
    public int lastRow = -1;
    public int lastColumn = -1;

    /**
     * Clears entries, startTime, source and the index; lastSlot, lastRow, lastColumn and the size
     * fields keep their values.
     */
    public final void reset() {
        clearEntries();
        index.clear();
    }

    public final void clearEntries() {
        entries.clear();
        startTime = 0L;
        source = null;
    }

    public int rowCount;

    public boolean dirty;
}
