/*
 * Builds floor splat data and owns one chunk's blend texture pair. obtain returns a
 * TerrainColorSampler, reusing a cached one built for the same tiles, settings and counter value,
 * and otherwise calls create. create walks every tile and its linked actor through accumulateTile,
 * which calls addWeight per sequence corner or face corner. pickTile chooses the tile id, weightOf
 * its weight, and addTileType votes ids into a per-thread set. On the instance side, uploadTexture
 * and uploadTextureDup fill the two textures, drawBlended binds them for the shader, and drawBase
 * turns blending off.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.buffer.OffsetTable;
import buffer.SetIterator;
import buffer.WeightEntry;
import buffer.WeightSet;
import floor.TerrainTile;
import gl.GlContext;
import mesh.TileMesh;
import app.runtime2.SeasonHelper;
import threadcache.ThreadLocalSupplier;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

// Floor blend texture pair of one chunk, plus the static helpers that build its splat weights.
public final class TerrainLayer {

    /**
     * Indexed in addTileType by a remainder that matches each length: A by n % 8, B by n % 5, C by
     * n % 12.
     */
    public static final int[] tileTypeTableA;
    public static final int[] tileTypeTableB;
    public static final int[] tileTypeTableC;
    /**
     * keyListHolder gives each thread its own WeightSet, which pickTile clears and refills on
     * every call.
     */
    public static final ThreadLocal keyListHolder;
    public static final ThreadLocal tileListHolder;
    public static final ThreadLocal scratchHolder;
    /**
     * Serialises cache rebuilds in obtain.
     */
    public static final Object lock;
    /**
     * Generation number; a cached sampler is reused only when it was built for the current value.
     */
    public static final AtomicInteger counter;
    /**
     * volatile so the unlocked fast path in obtain sees a fully built sampler.
     */
    public static volatile TerrainColorSampler cachedResult;
    /**
     * Texture handles, 0 meaning none; drawBlended needs both to be non-zero.
     */
    public int primaryTexture;
    public int secondaryTexture;
    /**
     * Set from the splat's offsetY on upload; drawBase passes at least 1.
     */
    public int layerCount;
    public boolean ready;

    public static TerrainColorSampler create(final TerrainTile[][][] tiles, final int generation, final BlendSettings blendSettings) {
        // Height is the longest plane across all planes and width the longest row in any plane;
        // with tiles null both stay 0.
        int height = 0;
        if (tiles != null) {
            for (final TerrainTile[][] plane : tiles) {
                if (plane != null && plane.length > height) {
                    height = plane.length;
                }
            }
        }
        int width = 0;
        if (tiles != null) {
            for (final TerrainTile[][] plane : tiles) {
                if (plane != null) {
                    for (final TerrainTile[] row : plane) {
                        if (row != null && row.length > width) {
                            width = row.length;
                        }
                    }
                }
            }
        }
        // Modes below 2, or an empty grid, skip splatting and let TerrainColorSampler build from
        // the tiles alone.
        if (blendSettings.mode < 2 || height <= 0 || width <= 0) {
            return TerrainColorSampler.create(tiles, generation, blendSettings);
        }
        // Sized from height * 4 + 4 and width * 4 + 4 with both origin arguments -2, e.g. 10 by 12
        // tiles give 44 and 52.
        final SplatGrid splatGrid = new SplatGrid(-2, -2, height * 4 + 4, width * 4 + 4);
        // The colour grid takes its size from the tile grid.
        final SplatGrid sampleGrid = new SplatGrid(-2, -2, SplatGrid.getWidth(splatGrid), SplatGrid.getHeight(splatGrid));
        for (int j = 0; j < tiles.length; ++j) {
            final TerrainTile[][] plane = tiles[j];
            if (plane != null) {
                for (int k = 0; k < plane.length; ++k) {
                    final TerrainTile[] row = plane[k];
                    if (row != null) {
                        for (int min = Math.min(width, row.length), l = 0; l < min; ++l) {
                            final TerrainTile tile = row[l];
                            if (tile != null) {
                                accumulateTile(splatGrid, sampleGrid, tile, k, l, blendSettings);
                                // Each tile contributes itself and then its linked actor;
                                // accumulateTile returns at once on null.
                                accumulateTile(splatGrid, sampleGrid, tile.linkedActor, k, l, blendSettings);
                            }
                        }
                    }
                }
            }
        }
        return new TerrainColorSampler(tiles, splatGrid, sampleGrid, height, width, generation, blendSettings);
    }

    /**
     * Clamps value into 0..max: clamp(5, 3) is 3 and clamp(-1, 3) is 0.
     */
    public static int clamp(final int value, final int max) {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static TerrainColorSampler obtain(final TerrainTile[][][] array, final BlendSettings blendSettings) {
        // Double-checked caching: a check of the volatile cache without the lock, then a recheck
        // under the lock before building.
        final int value = TerrainLayer.counter.get();
        final TerrainColorSampler cachedResult = TerrainLayer.cachedResult;
        if (cachedResult != null && cachedResult.matches(array, value, blendSettings)) {
            return cachedResult;
        }
        synchronized (TerrainLayer.lock) {
            final int value2 = TerrainLayer.counter.get();
            final TerrainColorSampler cachedResult2 = TerrainLayer.cachedResult;
            if (cachedResult2 != null && cachedResult2.matches(array, value2, blendSettings)) {
                return cachedResult2;
            }
            final TerrainColorSampler create = create(array, value2, blendSettings);
            // The new sampler is stored only if counter did not change during the build; otherwise
            // it is returned but not cached, so a stale generation never replaces the cache.
            if (value2 == TerrainLayer.counter.get()) {
                TerrainLayer.cachedResult = create;
            }
            return create;
        }
    }

    public static void accumulateTile(final SplatGrid splatGrid, final SplatGrid sampleGrid, final TerrainTile terrainTile, final int tileX, final int tileZ, final BlendSettings blendSettings) {
        if (terrainTile == null) {
            return;
        }
        // endTick clamped to 0..3 is the splat level for every weight of this tile.
        final int level = clamp(terrainTile.endTick, 3);
        // A sequence tile splats its four corners at (tileX, tileZ) to (tileX + 1, tileZ + 1)
        // times 128, e.g. tile 2, 3 covers x 256..384 and z 384..512.
        if (terrainTile.sequence != null) {
            // Face index -1 because a sequence tile's layer comes from the sequence, not from a
            // face.
            final int pickTile = pickTile(terrainTile, -1, blendSettings);
            for (int i = 0; i <= 1; ++i) {
                for (int j = 0; j <= 1; ++j) {
                    addWeight(splatGrid, sampleGrid, terrainTile, blendSettings, level, (tileX + i) * 128, (tileZ + j) * 128, terrainTile.sequence.baseTexture, terrainTile.sequence.textureId, pickTile, true);
                }
            }
        }
        final TileMesh spotAnimation = terrainTile.spotAnimation;
        if (spotAnimation != null) {
            // For each face, the three corner indices select x from palette and z from colors, the
            // face's edge value is the colour, and the layer comes from getLayerIndex.
            for (int k = 0; k < spotAnimation.cornerA.length; ++k) {
                final int pickedTile = pickTile(terrainTile, k, blendSettings);
                final int layerIndex = getLayerIndex(k, terrainTile);
                final int cornerA = spotAnimation.cornerA[k];
                final int cornerB = spotAnimation.cornerB[k];
                final int cornerC = spotAnimation.cornerC[k];
                final int[] palette = spotAnimation.palette;
                final int[] colors = spotAnimation.colors;
                addWeight(splatGrid, sampleGrid, terrainTile, blendSettings, level, palette[cornerA], colors[cornerA], spotAnimation.edgeA[k], layerIndex, pickedTile, false);
                addWeight(splatGrid, sampleGrid, terrainTile, blendSettings, level, palette[cornerB], colors[cornerB], spotAnimation.edgeB[k], layerIndex, pickedTile, false);
                addWeight(splatGrid, sampleGrid, terrainTile, blendSettings, level, palette[cornerC], colors[cornerC], spotAnimation.edgeC[k], layerIndex, pickedTile, false);
            }
        }
    }

    /**
     * layer is the face's own layer, pickedTile the picked tile, and sequenceCorner marks a
     * sequence corner. The first grid takes the weight keyed by tile and the second takes the
     * cubed weight keyed by colour. For example, the default weight 0.5 with f = 1 adds 0.5 and
     * 0.125.
     */
    public static void addWeight(final SplatGrid splatGrid, final SplatGrid sampleGrid, final TerrainTile terrainTile, final BlendSettings blendSettings, final int level, final int x, final int z, final int color, final int layer, final int pickedTile, final boolean sequenceCorner) {
        final boolean isBlendTarget = layer > 0 && layer == terrainTile.targetX;
        // Below mode 5, a face whose own layer equals the picked tile adds nothing, unless it is
        // the blend target.
        if (blendSettings.mode < 5 && layer == pickedTile && pickedTile > 0 && !isBlendTarget) {
            return;
        }
        // These listed raw and mapped colours are excluded from splatting.
        if (color == 12345678) {
            return;
        }
        int colorFor = blendSettings.colorFor(color);
        if (colorFor == 12448719 || colorFor == 11660227 || colorFor == 10806456 || colorFor == 10017965 || colorFor == 10867892) {
            return;
        }
        float f;
        if (isBlendTarget) {
            f = 0.25f;
        }
        else {
            f = 1.0f;
        }
        int pass;
        int tile;
        // With blending on, a blend-target face is redirected to blendColor and targetY at an
        // eighth of full weight, and a negative targetY falls back to pickedTile. pass then
        // becomes 1 or 2 instead of 0 or 1.
        if (blendSettings.hasBlend && isBlendTarget) {
            pass = (sequenceCorner ? 1 : 0) + 1;
            colorFor = terrainTile.blendColor;
            tile = terrainTile.targetY;
            f = 0.125f;
            if (tile < 0) {
                tile = pickedTile;
            }
        }
        else {
            pass = sequenceCorner ? 1 : 0;
            tile = pickedTile;
        }
        // Weight depends on tile id and level, e.g. tile 505 at level 1 gives 0.
        float weight = weightOf(tile, level);
        // A face matching its chosen tile is boosted by a quarter, so 0.7 becomes 0.875, while a
        // zero weight returns first.
        if (layer == tile && tile > 0) {
            if (weight <= 0.0f) {
                return;
            }
            weight *= 1.25f;
        }
        // Negative colours and non-positive weights add nothing to either grid.
        if (colorFor < 0 || weight <= 0.0f) {
            return;
        }
        splatGrid.addSplat(level, x, z, tile, pass, f * weight);
        sampleGrid.addSplat(level, x, z, colorFor, pass, f * (float)Math.pow(weight, 3.0));
    }

    /**
     * Sequence tiles use the sequence's textureId for every face; mesh tiles use the face's layer
     * id; -1 means no layer.
     */
    public static int getLayerIndex(final int n, final TerrainTile terrainTile) {
        if (terrainTile.sequence != null) {
            return terrainTile.sequence.textureId;
        }
        final TileMesh spotAnimation = terrainTile.spotAnimation;
        if (spotAnimation != null && spotAnimation.layerIds != null && n >= 0) {
            return spotAnimation.layerIds[n];
        }
        return -1;
    }

    public static int pickTile(final TerrainTile sps, final int n, final BlendSettings blendSettings) {
        // Tiles with neither a sequence nor mesh layer ids have no layer to pick.
        if (sps.sequence == null) {
            final TileMesh sa = sps.spotAnimation;
            if (sa == null || sa.layerIds == null) {
                return -1;
            }
        }
        int layerIndex = getLayerIndex(n, sps);
        // A blend target on the tile replaces the face's own layer.
        if (blendSettings.hasBlend && sps.targetX > 0 && (sps.sequence != null || layerIndex == sps.targetX || layerIndex == -1)) {
            // Mode 4 and above take targetY as the layer; lower modes clear it.
            if (blendSettings.mode >= 4) {
                layerIndex = sps.targetY;
            }
            else {
                layerIndex = -1;
            }
        }
        // Below mode 3 no tile is picked; mode 3 returns the layer, and mode 4 returns the layer
        // or 512 when none remains.
        if (blendSettings.mode < 5) {
            if (blendSettings.mode < 3) {
                return -1;
            }
            if (blendSettings.mode >= 4 && layerIndex == -1 && (sps.sequence != null || sps.spotAnimation.layerIds != null)) {
                final HashSet waterBlockIds = WaterRegistry.waterBlockIds;
                return 512;
            }
            return layerIndex;
        }
        else {
            // Mode 5 and above return a known layer directly; otherwise the tile's texture values
            // vote.
            if (layerIndex != -1) {
                return layerIndex;
            }
            if (sps.sequence == null) {
                final TileMesh sa2 = sps.spotAnimation;
                if (sa2 == null || sa2.layerIds == null) {
                    return layerIndex;
                }
            }
            // Cleared first because this thread's set still holds entries from its previous call.
            final WeightSet set = (WeightSet) TerrainLayer.keyListHolder.get();
            set.clear();
            if (sps.sequence != null) {
                addTileType(set, sps.sequence.baseTexture);
                addTileType(set, sps.sequence.edgeTileA);
                addTileType(set, sps.sequence.edgeTileC);
                addTileType(set, sps.sequence.edgeTileB);
                addTileType(set, sps.sequence.primaryTile);
            }
            else {
                final TileMesh sa3 = sps.spotAnimation;
                for (int n2 = 0; n2 < sa3.edgeA.length; ++n2) {
                    // Only faces without a layer take part, and with blending on only when the
                    // tile has no blend target.
                    if (sa3.layerIds != null && sa3.layerIds[n2] == -1 && (!blendSettings.hasBlend || sps.targetX <= 0)) {
                        addTileType(set, sa3.edgeA[n2]);
                        addTileType(set, sa3.edgeB[n2]);
                        addTileType(set, sa3.edgeC[n2]);
                    }
                }
                addTileType(set, sa3.fallbackType);
            }
            final HashSet waterBlockIds2 = WaterRegistry.waterBlockIds;
            final SetIterator iterator = (SetIterator) set.iterator();
            // The highest weight wins and a tie keeps the entry met first; an empty set yields
            // 512.
            int tile = 512;
            int weight = -1;
            while (iterator.hasNext()) {
                final WeightEntry weightEntry = (WeightEntry) iterator.next();
                if (weightEntry.weight > weight) {
                    tile = weightEntry.tile;
                    weight = weightEntry.weight;
                }
            }
            return tile;
        }
    }

    /**
     * Maps a tile id to its splat weight, 0.5 for any id not listed; 505 is the only id whose
     * weight also depends on the level.
     */
    public static float weightOf(final int n, final int n2) {
        switch (n) {
            case 197: {
                return 0.875f;
            }
            case 301:
            case 492:
            case 595:
            case 600:
            case 619: {
                return 0.0f;
            }
            case 499:
            case 608:
            case 928:
            case 929: {
                return 0.7f;
            }
            case 505: {
                if (n2 == 1) {
                    return 0.0f;
                }
                return 0.7f;
            }
            case 507: {
                return 0.0f;
            }
            case 506: {
                return 0.7f;
            }
            default: {
                return 0.5f;
            }
        }
    }

    /**
     * Uploads an n by n RGBA8 image as a single-layer 2D array texture with nearest filtering and
     * edge clamping, returning the handle, or 0 when the array is not n * n * 4 bytes (16 by 16
     * needs 1024).
     */
    public static int uploadTexture(final GlContext glContext, int primaryTexture, final int n, final byte[] array) {
        if (array == null || array.length != n * n * 4) {
            return 0;
        }
        // A zero handle gets a fresh texture from the pool, so callers may pass 0.
        if (primaryTexture == 0) {
            primaryTexture = BufferFactory.acquireTexture(5);
        }
        // GL reads from a direct buffer; flip sets the limit to the copied length and the position
        // back to 0.
        final ByteBuffer order = ByteBuffer.allocateDirect(array.length).order(ByteOrder.nativeOrder());
        order.put(array);
        order.flip();
        // Leaves this texture bound on the active unit.
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, primaryTexture);
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8, n, n, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, order);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return primaryTexture;
    }

    /**
     * Same upload as uploadTexture; upload uses this one for the splat weights and uploadTexture
     * for the splat indices.
     */
    public static int uploadTextureDup(final GlContext glContext, int primaryTexture, final int n, final byte[] array) {
        if (array == null || array.length != n * n * 4) {
            return 0;
        }
        if (primaryTexture == 0) {
            primaryTexture = BufferFactory.acquireTexture(5);
        }
        final ByteBuffer order = ByteBuffer.allocateDirect(array.length).order(ByteOrder.nativeOrder());
        order.put(array);
        order.flip();
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, primaryTexture);
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8, n, n, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, order);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return primaryTexture;
    }

    /**
     * Decodes a packed value into a tile id and adds it to the set; a value in none of the ranges
     * adds nothing.
     */
    public static void addTileType(final WeightSet set, int n) {
        // n2 is bits 10..15 (0..63), n3 is bit 11 (0 or 1), and n keeps bits 0..6 (0..127).
        final int n2 = (n & 0xFFFF) >> 10;
        final int n3 = (n >> 7 & 0x10) >> 4;
        n &= 0x7F;
        int tile = -1;
        resolved: {
            // Checks run in order and the first match wins, e.g. 0x1C32 gives n2 7 and n 50, so
            // table A index 50 % 8 = 2, tile 613.
            if ((n2 >= 6 && n2 <= 9 && ((n >= 50 && n <= 145) || (n >= 27 && n <= 30))) || (n2 >= 7 && n2 <= 9 && ((n >= 38 && n <= 145) || (n2 == 7 && n >= 30)))) {
                tile = TerrainLayer.tileTypeTableA[n % 8];
            }
            else if (n2 >= 27 && n2 <= 41 && n >= 57 && n <= 87) {
                tile = TerrainLayer.tileTypeTableB[n % 5];
            }
            else {
                if ((n2 >= 7 && n2 <= 11 && n >= 8 && n <= 32) || (n2 >= 10 && n2 <= 19 && n >= 9 && n <= 15)) {
                    tile = TerrainLayer.tileTypeTableC[n % 12];
                    break resolved;
                }
                if (n2 >= 5 && n2 <= 7 && n >= 14 && n <= 24) {
                    tile = 512;
                    break resolved;
                }
                if (n2 == 6 && n >= 25 && n <= 27) {
                    tile = 514;
                    break resolved;
                }
                if ((n2 == 11 || n2 == 12) && n == 12) {
                    tile = 516;
                    break resolved;
                }
                if (n2 == 0 && n >= 10 && n <= 20) {
                    tile = 408;
                    break resolved;
                }
                if (n2 == 7 && n >= 13 && n <= 20 && n != 19) {
                    tile = 400;
                    break resolved;
                }
                if (n2 == 0 && n3 == 0 && n >= 9 && n <= 20) {
                    tile = 699;
                    break resolved;
                }
                if (n2 >= 8 && n2 <= 10 && n >= 20 && n <= 24) {
                    tile = 154;
                    break resolved;
                }
                if (n2 >= 2 && n2 <= 9 && n >= 8 && n <= 18) {
                    tile = 626;
                    break resolved;
                }
                if (n2 <= 6 && n <= 8) {
                    tile = 1389;
                    break resolved;
                }
                if (n2 <= 6 && n >= 21 && n <= 31) {
                    tile = 626;
                    break resolved;
                }
                if (n2 >= 11 && n2 <= 17 && n >= 20 && n <= 24) {
                    tile = TerrainLayer.tileTypeTableC[n % 12];
                }
            }
        }
        // Only a resolved id is added.
        if (tile >= 0) {
            set.add(tile);
        }
    }

    /**
     * Binds the pair to texture units 10 and 11, makes unit 0 active again and enables floor
     * blending; returns false without any GL call when not ready or when the context or either
     * handle is missing.
     */
    public final boolean drawBlended(final TerrainShader terrainShader, final float n, final float n2) {
        if (!this.ready || terrainShader == null || OffsetTable.indexer == null || this.primaryTexture == 0 || this.secondaryTexture == 0) {
            return false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE10);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, this.primaryTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE11);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, this.secondaryTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The distance term is 15 * 128 = 1920 or 30 * 128 = 3840, depending on
        // SeasonHelper.isReady().
        terrainShader.setFloorBlending(true, this.layerCount, (SeasonHelper.isReady() ? 15.0f : 30.0f) * 128.0f, n, n2);
        return true;
    }

    /**
     * Turns blending off in the shader while still passing a layer count of at least 1 and the
     * same distance term.
     */
    public final void drawBase(final TerrainShader terrainShader) {
        if (terrainShader != null) {
            terrainShader.setFloorBlending(false, Math.max(1, this.layerCount), (SeasonHelper.isReady() ? 15.0f : 30.0f) * 128.0f, 0.0f, 0.0f);
        }
    }

    static {
        tileTypeTableA = new int[]{613, 613, 613, 612, 612, 612, 627, 627};
        tileTypeTableB = new int[]{524, 524, 621, 526, 526};
        tileTypeTableC = new int[]{519, 519, 495, 495, 520, 520, 632, 312, 312, 276, 276, 980};
        // Each holder creates its value lazily, once per thread, from a ThreadLocalSupplier built
        // with a different argument.
        keyListHolder = ThreadLocal.withInitial(new ThreadLocalSupplier(2));
        tileListHolder = ThreadLocal.withInitial(new ThreadLocalSupplier(3));
        scratchHolder = ThreadLocal.withInitial(new ThreadLocalSupplier(4));
        lock = new Object();
        counter = new AtomicInteger();
    }
}
