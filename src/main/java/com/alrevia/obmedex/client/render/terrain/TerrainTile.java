/*
 * Value object for one terrain tile: a key, its material and bounds, a child list, per-entry
 * counts and marker layers, all fixed at construction.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.particle.Marker;
import app.render2.Camera;
import app.render2.SectionGroup;

import java.util.ArrayList;

public final class TerrainTile {
    public final long key;
    public final Camera material;
    public final SectionGroup bounds;
    public final ArrayList children;
    public final int[] counts;
    public final Marker[] layers;

    public TerrainTile(long key, Camera material, SectionGroup bounds, ArrayList children, int[] counts, Marker[] layers) {
        this.key = key;
        this.material = material;
        this.bounds = bounds;
        this.children = children;
        this.counts = counts;
        this.layers = layers;
    }

    /**
     * Builds a placeholder with null material and bounds, an empty child list and counts, and the
     * shared TerrainRenderer.EMPTY_SPRITES array, so readers must handle the nulls.
     */
    public static TerrainTile empty(long key, long serial) {
        return new TerrainTile(key, null, null, new ArrayList(0), new int[0], TerrainRenderer.EMPTY_SPRITES);
    }
}
