/*
 * Speeds up finding the lights that may touch a terrain tile by keeping a coarse grid of per-cell
 * light bitmasks. collectOverlapping first checks the request shape and notices a new light list
 * or a change in LightGrid.gridChanges. After a few unchanged calls it rebuilds the bitmap. It
 * then ORs the masks for the tile's cells and runs GridMath.overlapsTile on each candidate. A
 * false return means the call produced no answer.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.lighting.LightGrid;
import app.vertex.LightSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SpatialCollector {
    // 13x13 cells of 8 tiles, four 64-bit words (up to 256 lights) per cell
    public final long[] bitmap = new long[676];
    public List cachedSet;
    public long cachedStamp;
    public int countdown;
    public boolean ready;

    public SpatialCollector() {
    }

    public final void clear() {
        // Forgetting the list forces the next call to restart the countdown, even when it passes
        // the same list.
        this.cachedSet = null;
    }

    public final boolean collectOverlapping(ArrayList collected, List allLights, int sourceType, int tileX0, int tileX1, int tileY0, int tileY1, int tileSize, boolean includeUnknownExtent) {
        boolean fresh;
        // Accepts only 12 to 256 lights and tiles of size 8 or 16, aligned to their size and lying
        // within 0..104; e.g. size 16 allows origins up to 88.
        if (allLights.size() < 12 || allLights.size() > 256 || tileSize != 8 && tileSize != 16 || tileX0 < 0 || tileY0 < 0 || tileX0 > 104 - tileSize || tileY0 > 104 - tileSize || tileX1 != tileX0 + tileSize || tileY1 != tileY0 + tileSize || tileX0 % tileSize != 0 || tileY0 % tileSize != 0) {
            return false;
        }
        LightGrid grid = LightGrid.INSTANCE;
        long mods;
        synchronized (grid) {
            mods = grid.gridChanges;
        }
        // Compares the list by identity, not by contents, together with the grid's change stamp.
        if (this.cachedSet != allLights || this.cachedStamp != mods) {
            this.cachedSet = allLights;
            this.cachedStamp = mods;
            this.countdown = 4;
        }
        // the index is rebuilt only after the light set has stayed unchanged for a few calls
        if (this.countdown > 0) {
            // After a reset to 4, three calls return false and the fourth rebuilds.
            if (--this.countdown != 0) {
                return false;
            }
            Arrays.fill(this.bitmap, 0L);
            boolean complete = true;
            for (int i = 0; i < allLights.size(); ++i) {
                LightSource light = (LightSource)allLights.get(i);
                // Scales the light position by 1/128 into tile units.
                int minTileX = (int)(0.0078125f * (float)light.x);
                int minTileZ = (int)(0.0078125f * (float)light.z);
                // A light this far out leaves ready false, so every query returns false until the
                // next rebuild.
                if (minTileX < -32768 || minTileX > 32768 || minTileZ < -32768 || minTileZ > 32768) {
                    complete = false;
                    break;
                }
                // Marks every cell within 36 tiles of the light, clamped to cells 0..12; e.g. tile
                // 10 covers cells 0 to 5.
                int tminX = Math.max(0, Math.floorDiv(minTileX - 36, 8));
                int tminZ = Math.max(0, Math.floorDiv(minTileZ - 36, 8));
                int tmaxX = Math.min(12, Math.floorDiv(minTileX + 36, 8));
                int tmaxZ = Math.min(12, Math.floorDiv(minTileZ + 36, 8));
                // Light i owns bit i%64 of word i/64 in each cell's four words.
                long bit = 1L << i % 64;
                int word = i / 64;
                for (int ty = tminZ; ty <= tmaxZ; ++ty) {
                    for (int tx = tminX; tx <= tmaxX; ++tx) {
                        int idx = ty * 13 + tx;
                        this.bitmap[idx * 4 + word] = this.bitmap[idx * 4 + word] | bit;
                    }
                }
            }
            this.ready = complete;
        }
        if (!this.ready) {
            return false;
        }
        // This is the cell of the tile origin. A 16-tile request also ORs in the cells to the
        // right, below and diagonal; e.g. origin 16,32 uses cells 54, 55, 67 and 68.
        int row = tileY0 / 8 * 13 + tileX0 / 8;
        for (int word = 0; word < 4; ++word) {
            long mask = this.bitmap[row * 4 + word];
            if (tileSize == 16) {
                mask |= this.bitmap[row * 4 + 4 + word] | this.bitmap[(row + 13) * 4 + word] | this.bitmap[(row + 13) * 4 + 4 + word];
            }
            // Takes the lowest set bit each round and clears it with mask & (mask - 1); because
            // the cells are ORed first, each light appears once per word.
            while (mask != 0L) {
                int bitIndex = Long.numberOfTrailingZeros(mask);
                LightSource light = (LightSource)allLights.get(word * 64 + bitIndex);
                if (GridMath.overlapsTile(light, sourceType, tileX0, tileX1, tileY0, tileY1, tileSize, includeUnknownExtent)) {
                    collected.add(light);
                }
                mask &= mask - 1L;
            }
        }
        synchronized (grid) {
            // A grid change during collection discards the results, and clear() empties the whole
            // list, including anything the caller had in it.
            fresh = mods == grid.gridChanges;
        }
        if (!fresh) {
            collected.clear();
            return false;
        }
        return true;
    }
}
