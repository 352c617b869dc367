/*
 * Mutable slot pairing a mesh renderer with its tile coordinates and a last-use stamp that starts
 * at Integer.MIN_VALUE.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class ChunkSlot {
    public IndexedMeshRenderer state;
    public int lastUsed = Integer.MIN_VALUE;
    public int tileX;
    public int tileY;

    public ChunkSlot() {
    }
}
