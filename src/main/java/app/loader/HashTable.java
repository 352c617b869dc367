/*
 * Nodes (sprites, renderables) kept by a long key, such as a sprite's joint key in Widget's sprite
 * store. Putting a node under a key that is taken replaces the node held there.
 */
package app.loader;

import java.util.HashMap;

public final class HashTable {
    private final HashMap<Long, SpriteBase> nodes;

    public HashTable(int size) {
        nodes = new HashMap<>(size);
    }

    public SpriteBase get(long key) {
        return nodes.get(key);
    }

    public void put(SpriteBase node, long key) {
        nodes.put(key, node);
    }
}
