/*
 * Holds the entry map of app.game.RandomCache's LRU variant. The map keeps access order, so a get
 * moves an entry to the end and the entry that put trims first is the least recently used.
 */
package app.collection;

import java.util.LinkedHashMap;

public final class ClientHolder {
    public final LinkedHashMap map = new LinkedHashMap(0, 0.75F, true);
}
