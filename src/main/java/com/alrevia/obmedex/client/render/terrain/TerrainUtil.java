/*
 * Turns terrain tiles into splat data for floor blending. Each tile's layout or triangle faces
 * yield a texture id, taken from the tile's own layer, from its overlay, or from the most frequent
 * mapped colour code. stampTile and stampWeighted then write weighted samples of that id, and of
 * the cursor's colour for it, into SplatGrids. buildColorizer walks a [level][row][column] tile
 * array to fill those grids, and getColorizer caches the result per generation value under a lock.
 * Instances hold two textures and a blend radius, which drawBlended binds and passes to the
 * shader's floor-blending settings.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.loop.TextureRaster;
import app.tiles.TileCollectorFactory;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import world.TerrainTile;
import app.runtime2.SeasonHelper;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.IntIntMap;
import app.ui.DialogLayout;
import app.ui.FaceData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerrainUtil {
    /**
     * Per-thread reusable collections from TileCollectorFactory; resolveTileId casts
     * LAYER_SCRATCH's value to IntIntMap and clears it before each use, so counts from a
     * previous tile or another thread do not mix in.
     */
    public static final ThreadLocal LAYER_SCRATCH  = ThreadLocal.withInitial(new TileCollectorFactory(3));
    public static final ThreadLocal INDEX_SCRATCH  = ThreadLocal.withInitial(new TileCollectorFactory(4));
    public static final ThreadLocal ENTRY_SCRATCH  = ThreadLocal.withInitial(new TileCollectorFactory(5));
	/**
	 * Candidate ids for addTileCode, picked by the low seven bits modulo the array length;
	 * repeated entries make an id more likely, e.g. 613 fills three of the eight slots.
	 */
	public static final int[] TILE_IDS_A = {613,613,613,612,612,612,627,627};
	
	public static final int[] TILE_IDS_B = {524,524,621,526,526};
	
	public static final int[] TILE_IDS_C = {519,519,495,495,520,520,632,312,312,276,276,980};
    /**
     * getColorizer reads this to decide whether cachedColorizer is still current and whether a
     * freshly built colorizer may be stored.
     */
    public static final AtomicInteger generation = new AtomicInteger();
    /**
     * Serialises colorizer rebuilds in getColorizer; the fast path reads cachedColorizer without
     * taking it, which is why that field is volatile.
     */
    public static final Object lock = new Object();
    public volatile static ColorProvider cachedColorizer;
    
    
    /**
     * Texture names and blend radius used by drawBlended and drawPlain; drawBlended does nothing
     * unless ready is set and both textures are non-zero.
     */
    public int primaryTexture, secondaryTexture, blendRadius;
    public boolean ready;
    
   /**
    * Returns a texture id for one face, or for the layout when the tile has one, or -1. With a
    * layout or usable faces, the cursor decides: below index 3 the result is -1, at index 4 a
    * missing id becomes 512, and from index 5 a missing id is replaced by the most frequent code
    * mapped from the tile's colours. A tile with neither returns -1 without consulting the cursor.
    */
   public static int resolveTileId(TerrainTile tile, int layerIndex, IntMapCursor cursor) {
        DialogLayout bottom = tile.layout;
        FaceData top = tile.faces;
        int layerA = -1;
        if ((bottom != null || (top != null && (top.faceTextures != null || tile.useCorners)))) {
            layerA = getLayerIndex(tile, layerIndex);
            boolean isWading = isWading(tile, cursor);
            // A wading tile with an overlay uses the overlay texture, but only from cursor index
            // 4, lower indices get -1; for faces this applies only when the face's own layer is
            // the overlay.
            if (isWading && tile.typeId > 0 && (bottom != null || layerA > 0 && layerA == tile.typeId)) {
                layerA = cursor.index >= 4 ? tile.typeId : -1;
            } else if (layerA == -1 && bottom == null && tile.typeId > 0) {
                layerA = TextureRaster.forcedTextureId;
            }
            if (cursor.index >= 5) {
            	if (layerA==-1) {
            		// The scratch counter is cleared here because the same per-thread instance is
            		// reused on every call.
            		IntIntMap tileAdmission = (IntIntMap)LAYER_SCRATCH.get();
            		tileAdmission.clear();
                    if (bottom != null) {
                        // Layout tiles contribute five packed codes; addTileCode counts each one
                        // only if it falls in a mapped range.
                        addTileCode(tileAdmission, bottom.top);
                        addTileCode(tileAdmission, bottom.width);
                        addTileCode(tileAdmission, bottom.layoutMode);
                        addTileCode(tileAdmission, bottom.height);
                        addTileCode(tileAdmission, bottom.left);
                    } else {
                        if (tile.useCorners) {
                            addTileCode(tileAdmission, top.cornerA);
                            addTileCode(tileAdmission, top.cornerB);
                            addTileCode(tileAdmission, top.cornerD);
                            addTileCode(tileAdmission, top.cornerC);
                        } else {
                            // Only untextured faces (faceTextures[i] == -1) contribute their three
                            // vertex colours; when faceTextures is null, or the tile is wading
                            // with an overlay, every face is skipped and only fillColor is
                            // counted.
                            for (int i = 0;i < top.faceColorA.length;i++) {
                                if (top.faceTextures == null || top.faceTextures[i] != -1 ||(isWading && tile.typeId > 0)) continue;
                                addTileCode(tileAdmission, top.faceColorA[i]);
                                addTileCode(tileAdmission, top.faceColorB[i]);
                                addTileCode(tileAdmission, top.faceColorC[i]);                               
                            }
                        }
                        addTileCode(tileAdmission, top.fillColor);
                    }
                    // Pick the code counted most often.
                    int winningCode = 512;
                    // Strict > means a tie keeps whichever entry the iterator yields first; when
                    // nothing was counted, the result stays 512.
                    int winningWeight = -1;
                    HashSet set = WaterRegistry.waterTypeIds;
                    Iterator iterator = tileAdmission.iterator();
                    while (iterator.hasNext()) {
                    	 IntIntMap.Entry entry = (IntIntMap.Entry)iterator.next();
                         if (entry.value <= winningWeight) continue;
                         winningCode = entry.key;
                         winningWeight = entry.value;
                    }
                    return winningCode;
            		
            	} else {
            		return layerA;
            	}
            } 
            if (cursor.index < 3) {
                return -1;
            }
            if (cursor.index >= 4 && layerA == -1) {
            	HashSet set = WaterRegistry.waterTypeIds;
            	layerA = 512;
            }
        }
        return layerA;
    }
   /**
    * A layout tile's layer is its columnCount whatever index is passed, which is why stampTile can
    * pass -1; for faces, index selects faceTextures and must lie within its length.
    */
   public static int getLayerIndex(TerrainTile source, int index) {
        DialogLayout tile = source.layout;
        if (tile != null) {
            return tile.columnCount;
        }
        FaceData refs = source.faces;
        if (refs == null || refs.faceTextures == null || index < 0) {
            return -1;
        }
        return refs.faceTextures[index];
    }

    /**
     * Nested cursors always get a new empty colorizer that is never cached. Otherwise a lock-free
     * check against the current generation is tried first, then repeated under the lock before
     * building.
     */
    public static ColorProvider getColorizer(TerrainTile[][][] tiles, IntMapCursor cursor) {
        if (cursor.nested) {
            return new ColorProvider(null, null, null, 0, 0, 0, cursor);
        }
        int nextGeneration = generation.get();
        ColorProvider active = cachedColorizer;
        if (active != null && active.matches(tiles, nextGeneration, cursor)) {
            return active;
        }
        int rebuildStart = nextGeneration;
        synchronized (lock) {
            nextGeneration = generation.get();
            active = cachedColorizer;
            if (active != null && active.matches(tiles, nextGeneration, cursor)) {
                return active;
            }
            if (nextGeneration != rebuildStart) {
                rebuildStart = nextGeneration;
            }
            // The build runs under the lock, so only one thread rebuilds at a time; waiting
            // threads then reuse the result if it still matches.
            active = TerrainUtil.buildColorizer(tiles, nextGeneration, cursor);
            // If generation moved during the build, the result is still returned to this caller
            // but not cached. Example: generation 7 is read under the lock and becomes 8
            // mid-build, so cachedColorizer keeps its old value.
            if (rebuildStart == generation.get()) {
                cachedColorizer = active;
            }
            return active;
        }
    }

	public static int tileCodeFor(TerrainTile source, int faceIndex, IntMapCursor cursor) {
        // Faces whose sampled weight reaches 0.5 map to code 105; lighter ones get their resolved
        // tile id.
        return TerrainUtil.sampleWeight(source, faceIndex, cursor) >= 0.5f ? 105 : TerrainUtil.resolveTileId(source, faceIndex, cursor);
    }
	 /**
	  * Uploads a levels×levels RGBA byte image as a one-layer glTexImage3D texture, creating the
	  * texture name when passed 0. Returns 0 without any GL call when bytes is null or not exactly
	  * levels*levels*4 long; levels 16 needs 1024 bytes. Needs a current GL context on the calling
	  * thread.
	  */
	 public static int uploadTextureA(GL20 context, int texture, int levels, byte[] bytes) {
	        if (bytes == null || bytes.length != levels * levels * 4) {
	            return 0;
	        }
	        if (texture == 0) {
	            texture = TerrainAtlas.createTexture(5);
	        }
	        // GL reads from a direct buffer; flip moves the position back to 0 so the upload
	        // starts at the first byte.
	        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
	        buffer.put(bytes);
	        buffer.flip();
	        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texture);
	        GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8, levels, levels, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        return texture;
	    }

	    /**
	     * Same size check, optional texture creation and one-layer upload as uploadTextureA.
	     */
	    public static int uploadTextureB(GL20 context, int texture, int levels, byte[] bytes) {
	        if (bytes == null || bytes.length != levels * levels * 4) {
	            return 0;
	        }
	        if (texture == 0) {
	            texture = TerrainAtlas.createTexture(5);
	        }
	        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
	        buffer.put(bytes);
	        buffer.flip();
	        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texture);
	        GLES30.glTexImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, GLES30.GL_RGBA8, levels, levels, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	        GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	        return texture;
	    }
    /**
     * Weights are only used from cursor index 3 up; a negative layer (the layout case) or a tile
     * without weights reads as 0.
     */
    public static float sampleWeight(TerrainTile tile, int layer, IntMapCursor cursor) {
        if (cursor.index < 3 || layer < 0 || !tile.hasWeights()) {
            return 0.0f;
        }
        return tile.weightAt(layer);
    }

    /**
     * Adds one or two codes for a face: 105 when the weight is at least 0.5, the resolved id
     * when it is below. From cursor index 5 on a non-nested cursor, both are kept: weight 0.3
     * gives {105, id} and weight 0 gives just {id}. A negative id is stored as 65535.
     */
    public static void collectLayerIndex(IntSet codes, TerrainTile tile, int layer, IntMapCursor cursor) {
        float weight = TerrainUtil.sampleWeight(tile, layer, cursor);
        boolean keepBoth = cursor.index >= 5 && !cursor.nested;
        if (weight >= 0.5f || keepBoth && weight > 0.0f) {
            codes.add(105);
        }
        if (weight < 0.5f || keepBoth) {
            int code = TerrainUtil.resolveTileId(tile, layer, cursor);
            codes.add(code < 0 ? 65535 : code);
        }
    }

    public static void addTileCode(IntIntMap admission, int layer) {
        // Split the packed code into its bit fields.
        int tileId = (0xffff & layer) >> 10;
        // tileId is bits 10–15 of the low 16 bits, dir is bit 11 and layer2 is the low seven bits.
        // Ranges are tested in order and overlap, so the first match wins: code 7182 gives tileId
        // 7 and layer2 14, which the third test catches as TILE_IDS_C[14 % 12] = 495 before the
        // later 512 range for tileIds 5–7.
        int dir = layer >> 7 & 0x10;
        int layer2 = layer & 0x7f;
        int layer3 = -1;
        if ((tileId >= 6 && tileId <= 9 && (layer2 >= 50 && layer2 <= 145 || layer2 >= 27 && layer2 <= 30) || tileId >= 7 && tileId <= 9 && (layer2 >= 38 && layer2 <= 145 || tileId == 7 && layer2 >= 30))) {
            layer3 = TILE_IDS_A[layer2 % TILE_IDS_A.length];
        } else if (tileId >= 27 && tileId <= 41 && layer2 >= 57 && layer2 <= 87) {
            layer3 = TILE_IDS_B[layer2 % TILE_IDS_B.length];
        } else if (tileId >= 7 && tileId <= 11 && layer2 >= 8 && layer2 <= 32 || tileId >= 10 && tileId <= 19 && layer2 >= 9 && layer2 <= 15) {
            layer3 = TILE_IDS_C[layer2 % TILE_IDS_C.length];
        } else if (tileId >= 5 && tileId <= 7 && layer2 >= 14 && layer2 <= 24) {
            layer3 = 512;
        } else if (tileId == 6 && layer2 >= 25 && layer2 <= 27) {
            layer3 = 514;
        } else if ((tileId == 11 || tileId == 12) && layer2 == 12) {
            layer3 = 516;
        } else if (tileId == 0 && layer2 >= 10 && layer2 <= 20) {
            layer3 = 408;
        } else if (tileId == 7 && layer2 >= 13 && layer2 <= 20 && layer2 != 19) {
            layer3 = 400;
        } else if (tileId == 0 && dir == 0 && layer2 >= 9 && layer2 <= 20) {
            layer3 = 699;
        } else if (tileId >= 8 && tileId <= 10 && layer2 >= 20 && layer2 <= 24) {
            layer3 = 154;
        } else if (tileId >= 2 && tileId <= 9 && layer2 >= 8 && layer2 <= 18) {
            layer3 = 626;
        } else if (tileId <= 6 && layer2 <= 8) {
            layer3 = 1389;
        } else if (tileId <= 6 && layer2 >= 21 && layer2 <= 31) {
            layer3 = 626;
        } else if (tileId >= 11 && tileId <= 17 && layer2 >= 20 && layer2 <= 24) {
            layer3 = TILE_IDS_C[layer2 % TILE_IDS_C.length];
        }
        // Codes that match no range are ignored, not counted.
        if (layer3 >= 0) {
            admission.getAndIncrement(layer3, 0, 1);
        }
    }

    /**
     * Stamping weight per texture id, 0.5 when the id is unlisted; layer is the tile level passed
     * by stampWeighted, and only id 505 at level 1 depends on it. A zero here makes stampWeighted
     * skip the sample.
     */
    public static float weightFor(int tileId, int layer) {
        if (tileId == 608 || tileId == 499) {
            return 0.7f;
        }
        if (tileId == 197) {
            return 0.875f;
        }
        if (tileId == 619) {
            return 0.0f;
        }
        if (tileId == 505) {
        	return layer == 1 ? 0 : 0.7f;
        }
        if (tileId == 506) {
            return 0.7f;
        }
        if (tileId == 301) {
        	return 0.0f;
        }
        if (tileId == 492) {
        	return 0.f;
        }
        if (tileId == 600) {
        	return 0.0f;
        }
        if (tileId == 928 || tileId == 929) {
            return 0.7f;
        }
        if (tileId == 507) {
        	return 0.0f;
        }
        if (tileId == 595) {
        	return 0.f;
        }
        return 0.5f;
    }
    /**
     * Binds both textures to two texture units and turns floor blending on. Returns false,
     * changing nothing, when not ready, with no shader or no current GL state, or when either
     * texture is 0. The final glActiveTexture selects a different unit, so later binds leave these
     * two in place.
     */
    public final boolean drawBlended(GameRenderShader shader, float minX, float minY) {
        if (!this.ready || shader == null || Gdx.gl == null || this.primaryTexture == 0 || this.secondaryTexture == 0) {
            return false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE10);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, this.primaryTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE11);
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, this.secondaryTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        float blendStart = this.blendRadius;
        List capsSummary = GlStateCache.capsSummary;
        // The blend range is 15 or 30 tiles of 128 units: 1920 when SeasonHelper is ready, 3840
        // otherwise.
        float maxRange = SeasonHelper.isReady() ? 15.0f * 128 : 30.0f * 128;
        shader.setFloorBlending(true, blendStart, maxRange, minX, minY);
        return true;
    }

    public final void drawPlain(GameRenderShader shader) {
        if (shader == null) {
            return;
        }
        // Turns floor blending off but still passes a blend start of at least 1, so a zero radius
        // is sent as 1.
        float blendStart = Math.max(1, this.blendRadius);
        List capsSummary = GlStateCache.capsSummary;
        float maxRange = SeasonHelper.isReady() ? 15.0f * 128 : 30.0f * 128;
        shader.setFloorBlending(false, blendStart, maxRange, 0.0f, 0.0f);
    }
    /**
     * Grid size comes from the most rows in any level and the longest row in any level, so ragged
     * arrays are covered; 64 rows of 64 tiles give a base grid of 260 by 260 (64*4+4). Below
     * cursor index 2, or with no tiles, ColorProvider.create is used instead. The second grid
     * is made only from index 5.
     */
    public static ColorProvider buildColorizer(TerrainTile[][][] tiles, int generation, IntMapCursor cursor) {
        int height = 0;
        if (tiles != null) {
            for (TerrainTile[][] level : tiles) {
                if (level == null || level.length <= height) continue;
                height = level.length;
            }
        }
        int width = 0;
        if (tiles != null) {
            for (TerrainTile[][] level22 : tiles) {
                if (level22 == null) continue;
                for (TerrainTile[] row : level22) {
                    if (row == null || row.length <= width) continue;
                    width = row.length;
                }
            }
        }
        if (cursor.index < 2 || height <= 0 || width <= 0) {
            return ColorProvider.create(tiles, generation, cursor);
        }
        SplatGrid base = new SplatGrid(height * 4 + 4, width * 4 + 4);
        SplatGrid tint = cursor.index >= 5 ? new SplatGrid(SplatGrid.widthOf(base), SplatGrid.heightOf(base)) : null;
        for (int tileZ = 0; tileZ < tiles.length; ++tileZ) {
            TerrainTile[][] level3 = tiles[tileZ];
            if (level3 == null) continue;
            for (int tileX = 0; tileX < level3.length; ++tileX) {
                TerrainTile[] row2 = level3[tileX];
                if (row2 == null) continue;
                int columns = Math.min(width, row2.length);
                for (int wx = 0; wx < columns; ++wx) {
                    TerrainTile tile = row2[wx];
                    if (tile == null) continue;
                    // Each tile and then its linked tile are stamped at the same row and column;
                    // stampTile ignores a null linked tile.
                    TerrainUtil.stampTile(tint, base, tile, tileX, wx, cursor);
                    TerrainUtil.stampTile(tint, base, tile.parent, tileX, wx, cursor);
                }
            }
        }
        return new ColorProvider(tiles, tint, base, height, width, generation, cursor);
    }
    /**
     * Clamps to 0..max; stampTile uses it to keep the tile level within 0..3.
     */
    public static int clamp(int value, int max) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, max);
    }
    
    /** The layer level of a face (winding) of the tile; tiles hold one level for all their faces. */
    public static int layerLevel(TerrainTile tile, int winding) {
        return tile.level;
    }

    /**
     * Wading needs a cursor with hasNext and a tile not marked blendExcluded.
     */
    public static boolean isWading(TerrainTile tile, IntMapCursor cursor) {
        if (!cursor.hasNext) {
            return false;
        }
        return !tile.blendExcluded;
    }

    /**
     * Layout tiles are stamped as a 128-unit square at (tileX*128, tileZ*128) with minStep 1. Face
     * tiles get one sample per triangle vertex, at that vertex's coordinates and with its colour
     * code, with minStep 0.
     */
    public static void stampTile(SplatGrid tint, SplatGrid base, TerrainTile tile, int tileX, int tileZ, IntMapCursor cursor) {
        if (tile == null) {
            return;
        }
        int blend = TerrainUtil.clamp(tile.plane, 3);
        DialogLayout bottom = tile.layout;
        if (bottom != null) {
            int id = TerrainUtil.resolveTileId(tile, -1, cursor);
            int localX = tileX * 128;
            int localY = tileZ * 128;
            // With weights and a tint grid, the four corners are stamped one by one with maxStep
            // 0, each with its own edge weight. weightAt(0) 0.2 and weightAt(1) 0.6 give 0.2 at
            // (x, y+128), 0.6 at (x+128, y) and 0.4 at the other two corners. Otherwise one call
            // with maxStep 128 covers the same four corners with edge 0.
            if (tint != null && tile.hasWeights()) {
            	float west = tile.weightAt(0);
            	float north = tile.weightAt(1);
            	float center = (west+north)*0.5f;
            	int east = localX + 128;
            	int out = localY + 128;
                TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, localX, localY, bottom.top, bottom.columnCount, id, 1, 0, center);
                TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, localX, out, bottom.top, bottom.columnCount, id, 1, 0, west);
                TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, east, localY, bottom.top, bottom.columnCount, id, 1, 0, north);
                TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, east, out, bottom.top, bottom.columnCount, id, 1, 0, center);
            } else {
                TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, localX, localY, bottom.top, bottom.columnCount, id, 1, 128, 0.0F);
            }
        }
        FaceData top = tile.faces;
        if (top == null) {
            return;
        }
        for (int face = 0; face < top.indexA.length; ++face) {
            int tileId = TerrainUtil.resolveTileId(tile, face, cursor);
            int layer = TerrainUtil.getLayerIndex(tile, face);
            // Without a tint grid the weight is forced to 0, so nothing is split off to code 105.
            float weight = tint == null ? 0.0f : TerrainUtil.sampleWeight(tile, face, cursor);
            int a = top.indexA[face];
            int b = top.indexB[face];
            int c = top.indexC[face];
            TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, top.xs[a], top.zs[a], top.faceColorA[face], layer, tileId, 0, 0, weight);
            TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, top.xs[b], top.zs[b], top.faceColorB[face], layer, tileId, 0, 0, weight);
            TerrainUtil.stampWeighted(tint, base, tile, cursor, blend, top.xs[c], top.zs[c], top.faceColorC[face], layer, tileId, 0, 0, weight);
        }
    }

    /**
     * stampTile passes its tint grid as this method's base parameter and its base grid as tint. So
     * the null check below guards the grid that exists only from cursor index 5, while the
     * always-present grid receives the colour stamp.
     */
    public static void stampWeighted(SplatGrid base, SplatGrid tint, TerrainTile tile, IntMapCursor cursor, int blend, int x, int y, int id, int layer, int baseId, int minStep, int maxStep, float edge) {
        int edgeSets;
        float weight;
        // A layer equal to the tile's positive overlayId marks an overlay sample, stamped at a
        // quarter weight; edgeSets records this.
        if (layer == tile.typeId && (edgeSets = layer) > 0) {
        	weight = 0.25f;
        } else {
            edgeSets = 0;
            weight = 1.0f;
        }
        // Below cursor index 5, a face whose own layer equals the resolved id is skipped unless it
        // is an overlay.
        if (cursor.index<5 && layer == baseId && baseId > 0) {
            if (edgeSets != 0) {
                baseId = layer;
            } else {
                return;
            }
        }
        if (id == 12345678) {
            return;
        }
        // cursor.get maps the code to a colour; five specific colours and any negative colour are
        // never stamped.
        int edgeA = cursor.get(id);
        if (edgeA == 12448719 || edgeA == 11660227 || edgeA == 10806456 || edgeA == 10017965 || edgeA == 10867892) {
            return;
        }
        // Wading overlays are stamped one step higher, at weight 0.125, in the tile's
        // overlayColor, and with the overlay texture when it has one.
        if (edgeSets != 0) {
            if (TerrainUtil.isWading(tile, cursor)) {
                minStep += 1;
                weight = 0.125f;
                edgeA = tile.overlayColor;
                if (tile.typeId >= 0) {
                    baseId = tile.typeId;
                }
            }
        }
        float baseWeight = TerrainUtil.weightFor(baseId, blend);
        // When the face's own layer is the id being stamped, its weight grows by a quarter, e.g.
        // 0.7 to 0.875, unless the table gives 0.
        if (layer == baseId && baseId > 0) {
            if (baseWeight <= 0.0f) {
                return;
            }
            baseWeight *= 1.25f;
        }
        if (edgeA < 0 || baseWeight <= 0.0f) {
            return;
        }
        // Example: weight 1 and baseWeight 0.5 give strength 0.5 and tintStrength 0.125, since the
        // colour strength cubes baseWeight. With edge 0.4, the strength is split 0.3 to the id and
        // 0.2 to code 105.
        float strength = weight * baseWeight;
        float tintStrength = (float) Math.pow(baseWeight, 3.0) * weight;
        // Offsets step by 128 up to maxStep: maxStep 0 stamps one point, 128 stamps four.
        for (int ox = 0; ox <= maxStep; ox += 128) {
            for (int oy = 0; oy <= maxStep; oy += 128) {
                if (base != null) {
                    base.stamp(strength * (1.0f - edge), blend, x + ox, y + oy, baseId, minStep);
                    if (edge > 0.0f) {
                        base.stamp(strength * edge, blend, x + ox, y + oy, 105, minStep);
                    }
                }
                tint.stamp(tintStrength, blend, x + ox, y + oy, edgeA, minStep);
            }
        }
    }
}
