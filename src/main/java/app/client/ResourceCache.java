/*
 * Holds cached entries in insertion order alongside a lookup index, together with selection
 * indices and load statistics that callers update directly.
 */
package app.client;

import app.render.Plane;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ResourceCache {
    public final LinkedHashMap entries = new LinkedHashMap();
    public final HashMap index = new HashMap();
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public int pressedIndex = -1;
    public Plane source;
    public long totalSize;
    public long expiry;
    public boolean loading;
    public int loads;
    public int hits;
    public int misses;
    public int evictions;
    public long loadedAt;
    public long lastAccess;
    public volatile long version;

    /**
     * Unlike clearEntries, this also empties the index; neither method touches the counters or the
     * version.
     */
    public final void clearAll() {
        this.clearEntries();
        this.index.clear();
    }

    public final void clearEntries() {
        this.entries.clear();
        this.totalSize = 0L;
        this.source = null;
    }
}
