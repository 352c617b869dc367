/*
 * Chooses the RGB color for a terrain tile sample from a blend settings snapshot and a sample grid
 * of weighted color entries. create builds a sampler with one shared grid and origin 0,0. matches
 * tells whether an existing sampler fits new inputs. sampleColor starts from the color table entry
 * and, depending on mode and material id, either keeps it, swaps in the tile's blend color, or
 * averages the colors linked in the nearest sample grid cell.
 */
package com.alrevia.obmedex.client.render.terrain;

import world.TerrainTile;

public final class TerrainColorSampler {
    public final TerrainTile[][][] blocks;
    public final SplatGrid splatGrid;
    public final SplatGrid sampleGrid;
    public final int originX;
    public final int originZ;
    public final int level;
    public final BlendSettings options;

    public TerrainColorSampler(TerrainTile[][][] blocks, SplatGrid splatGrid, SplatGrid sampleGrid, int originX, int originZ, int level, BlendSettings options) {
        this.blocks = blocks;
        this.splatGrid = splatGrid;
        this.sampleGrid = sampleGrid;
        this.originX = originX;
        this.originZ = originZ;
        this.level = level;
        this.options = options;
    }

    /**
     * One SplatGrid built with (0, 0, 1, 1) serves as both splatGrid and sampleGrid.
     */
    public static TerrainColorSampler create(TerrainTile[][][] blocks, int height, BlendSettings blockSize) {
        SplatGrid empty = new SplatGrid(0, 0, 1, 1);
        return new TerrainColorSampler(blocks, empty, empty, 0, 0, height, blockSize);
    }

    /**
     * Blocks and color table are compared by identity, but the settings by value, so a new
     * BlendSettings with the same mode, flag and table still matches.
     */
    public final boolean matches(TerrainTile[][][] blocks, int height, BlendSettings blockSize) {
        return this.blocks == blocks && this.level == height && this.options.mode == blockSize.mode && this.options.hasBlend == blockSize.hasBlend && this.options.colorTable == blockSize.colorTable;
    }

    /**
     * Returns 0xRRGGBB with no alpha bits.
     */
    public final int sampleColor(TerrainTile tile, int layer, int localX, int localZ, int colorIndex, int materialId) {
        int shadeBase = this.options.colorFor(colorIndex);
        int mappedId = TerrainLayer.clamp(tile.material, 3);
        int mode = this.options.mode;
        // Modes 0 and 1 never read the grid; with blending on, a positive layer index equal to the
        // tile's top layer switches to the tile's blend color.
        if (mode < 2) {
            if (this.options.hasBlend) {
                int regionValue = TerrainLayer.getLayerIndex(layer, tile);
                if (regionValue > 0 && regionValue == tile.topLayer) {
                    shadeBase = tile.blendColor;
                }
            }
            return shadeBase;
        }
        // Mode 4 averages only for material 512; modes 2 and 3 also for -1; higher modes for any
        // material.
        if (mode == 4 && materialId != 512) {
            return shadeBase;
        }
        if (mode < 4 && materialId != -1 && materialId != 512) {
            return shadeBase;
        }
        // A positive material id must also carry weight for the tile's mapped layer.
        if (materialId > 0 && TerrainLayer.weightOf(materialId, mappedId) <= 0.0f) {
            return shadeBase;
        }
        // Each grid cell covers 32 local units per axis.
        int sampleX = localX / 32;
        int sampleZ = localZ / 32;
        int bucket = this.sampleGrid.cellIndex(mappedId, sampleX, sampleZ);
        boolean hasSplat = bucket >= 0 && this.sampleGrid.bucketHeads[bucket] >= 0;
        if (!hasSplat) {
            // Fall back to the first neighbouring cell that holds splat entries.
            for (int x = -1; x <= 1 && !hasSplat; ++x) {
                for (int z = -1; z <= 1 && !hasSplat; ++z) {
                    bucket = this.sampleGrid.cellIndex(mappedId, sampleX + x, sampleZ + z);
                    hasSplat = bucket >= 0 && this.sampleGrid.bucketHeads[bucket] >= 0;
                }
            }
        }
        if (!hasSplat) {
            return shadeBase;
        }
        int cursor = this.sampleGrid.bucketHeads[bucket];
        double rSum = 0.0;
        double gSum = 0.0;
        double bSum = 0.0;
        double total = 0.0;
        // Walks the cell's linked list, summing each channel multiplied by its weight.
        while (cursor >= 0) {
            int blendColor = this.sampleGrid.entryKeys[cursor];
            float blendWeight = this.sampleGrid.entryWeights[cursor];
            rSum += (double)(blendWeight * (float)(blendColor >> 16 & 0xFF));
            gSum += (double)(blendWeight * (float)(blendColor >> 8 & 0xFF));
            bSum += (double)(blendWeight * (float)(blendColor & 0xFF));
            total += (double)blendWeight;
            cursor = this.sampleGrid.nextEntry[cursor];
        }
        if (total <= 0.0) {
            return shadeBase;
        }
        // Example: 0xFF0000 with weight 1 and 0x0000FF with weight 3 give red 255/4 rounded to 64
        // and blue 765/4 rounded to 191, so 0x4000BF.
        return (int)((long)Math.round(rSum / total) << 16 | (long)Math.round(gSum / total) << 8 | (long)Math.round(bSum / total));
    }
}
