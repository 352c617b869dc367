package com.alrevia.obmedex.client.render.terrain;

import floor.Actor;
import app.animation.baked.BakedAnimationCache;
import app.animation.baked.BakedFrame;
import com.badlogic.gdx.math.Matrix4;
import device.DeviceInfo;
import app.buffer.ByteBuffer2;
import geom.IndexCollector;
import geom.VertexWriter;
import gpu.GpuBuffer;
import linalg.Matrix3;
import mesh.TileMesh;
import scene.RenderSettings;
import scene.TerrainLevel;
import text.TextUtil;
import texture.TextureBitmaps;
import world.TerrainData;
import app.render.TerrainSection;
import app.render.TerrainSectionGroup;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TerrainRenderer {
    public static int batchSize;
    public static long frameStart;
    public static volatile int bufferedCount;
    public static volatile int playerCount;
    public static long frameEnd;
    public static volatile int drawCounterSnapshot;
    public static int passIndex;
    public static long lastAlphaLogTime;
    public static GpuBuffer fallbackBuffer;
    public static int fallbackCapacity;
    public static volatile int currentFrame;
    public static volatile long lastFrameTime;
    public static volatile int drawnCount;
    public static volatile long cullTotal;
    public static volatile int lastCullCount;
    public static int detailLevel;
    public static volatile int culledCount;
    public static long bufferLookups;
    public static volatile long uploadTotal;
    public static long cacheHitCount;
    public static volatile int skippedCount;
    public static volatile long drawTotal;
    public static volatile int queuedCount;
    public static volatile int batchCount;
    public static int viewDistance;
    public static long lastUpdateTime;
    public static volatile int shadowCount;
    public static long lastRebuildTime;
    public static volatile int opaqueCount;
    public static long lastCullTime;
    public static volatile int translucentCount;
    public static volatile int uploadCount;
    public static volatile int rebuildCount;
    public static volatile int visibleCount;
    public static boolean dirty;
    public static volatile int hiddenCount;
    public static long lastDrawTime;
    public static volatile int layerCount;
    public static TerrainData currentTerrain;
    public static volatile int animatedCount;
    public static volatile int staticCount;

    public static final int[] lodTable = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};

    public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};

    public static volatile int areaState = StaticAreaMesh.initialState;

    public static volatile int minLayer = Integer.MIN_VALUE;

    public static volatile SceneSnapshot emptyBatch = new SceneSnapshot(0L, null, null, new ArrayList<>(0), new int[0]);

    public static final ArrayList batchList = new ArrayList<>(2048);

    public static final HashSet seenSet = new HashSet<>();

    public static final HashMap entryMap = new HashMap<>();

    public static final IndexCollector tempIndices = new IndexCollector();

    public static final IndexCollector tempListB = new IndexCollector();

    public static final HashSet pendingSet = new HashSet<>();

    public static long lastKey = Long.MIN_VALUE;

    public static int lastPlane = Integer.MIN_VALUE;

    public static final HashSet activeSet = new HashSet<>();

    public static final ArrayList bufferPool = new ArrayList<>();

    public static final IdentityHashMap identityCache = new IdentityHashMap<>();

    public static int bufferPoolGeneration = Integer.MIN_VALUE;

    public static final float[] boneScratch = new float[128];

    public static final ConcurrentHashMap.KeySetView activeKeys = ConcurrentHashMap.newKeySet();

    public static final ConcurrentHashMap.KeySetView activeKeys2 = ConcurrentHashMap.newKeySet();

    public static final ByteBuffer2 scratchBuffer = new ByteBuffer2(128, false);

    public static final ArrayList pendingList = new ArrayList<>(8);

    public static final IndexCollector alphaMultSet = new IndexCollector();
    public static volatile float lodScale = 1.0F;
    public static int lastRegion = Integer.MIN_VALUE;
    // Shared scratch matrices
    public static final Matrix4 scratchMatrix = new Matrix4();
    public static final Matrix3 scratchTransform = new Matrix3();

    /**
     * Rotates the upper 3x3 of matrix in place. The rotation is built from tile.tileIndex and both
     * offsets, and the translation in val[12..14] is left as it is. Nothing changes when both
     * offsets are zero.
     */
    public static void applyTransform(Matrix4 matrix, TerrainTile tile) {
        if (tile.offsetU != 0.0F || tile.offsetV != 0.0F) {
            int index = tile.tileIndex;
            double ru = TextureBitmaps.cosTable[index] / 65536.0;
            double rv = TextureBitmaps.sinTable[index] / 65536.0;
            double su = Math.cos(tile.offsetV);
            double sv = Math.sin(tile.offsetV);
            double cv = Math.cos(tile.offsetU);
            double cu = Math.sin(tile.offsetU);
            // det is the reciprocal squared length of (ru, rv). It scales only the terms that
            // carry two table factors.
            double det = 1.0 / (rv * rv + ru * ru);
            double svcu = sv * cu;
            double pTerm = su * ru - svcu * rv;
            double rvcv = rv * cv;
            double m00 = (rvcv * rv + ru * pTerm) * det;
            double sucu = su * cu;
            double m10 = (-sv * ru - sucu * rv) * det;
            double negRv = -rv;
            double rucv = ru * cv;
            double m20 = (rucv * rv + pTerm * negRv) * det;
            double m01 = rv * cu + ru * sv * cv;
            double m11 = su * cv;
            double m21 = cu * ru + negRv * sv * cv;
            double qTerm = -su * rv - svcu * ru;
            double m02 = (rvcv * ru + ru * qTerm) * det;
            double m12 = (sv * rv - sucu * ru) * det;
            double m22 = (rucv * ru + negRv * qTerm) * det;
            float[] values = matrix.val;

            // Rotate the first three columns of the matrix
            for (int col = 0; col < 12; col += 4) {
                float x = values[col];
                int yIndex = col + 1;
                float y = values[yIndex];
                int zIndex = col + 2;
                float z = values[zIndex];
                double dx = x;
                double dy = y;
                double dz = z;
                values[col] = (float) (m02 * dz + (m01 * dy + m00 * dx));
                values[yIndex] = (float) (m12 * dz + (m11 * dy + m10 * dx));
                values[zIndex] = (float) (dz * m22 + (m21 * dy + dx * m20));
            }

        }
    }

    // FNV-1a style hash of the mode (and level identity when mode is 0) and four coordinates
    public static long hashKey(int a, int b, int c, int d, long mode, TerrainLevel level) {
        long h = (0xcbf29ce484222325L ^ mode) * 1099511628211L;
        if (mode == 0L) {
            // Only mode 0 mixes in the level. identityHashCode follows the object, not its
            // contents, so two equal levels give different keys.
            h = (System.identityHashCode(level) ^ h) * 1099511628211L;
        }

        h = (h ^ a) * 1099511628211L;
        h = (h ^ b) * 1099511628211L;
        h = (h ^ c) * 1099511628211L;
        h = (h ^ d) * 1099511628211L;
        // Zero is mapped to 1, so the result is never 0.
        return h == 0L ? 1L : h;
    }

    public static void emitStrips(VertexWriter out, TerrainData terrain, int layer, int tileX, int tileY, int colorClass) {
        if (tileX >= 0 && tileY >= 0) {
            // The centre of the tile at 128 units per tile, e.g. tileX 3 gives 448.
            int x = (tileX << 7) + 64;
            int z = (tileY << 7) + 64;
            int actualLayer = resolveLayer(terrain, layer, x, z);
            long key = hashLightKey(colorClass, actualLayer, x, z, 1, 1);
            // While its key is in activeSet, a given colour class, layer and position is emitted
            // only once.
            if (activeSet.add(key)) {
                int rgb = colorClass >= 0 && colorClass < debugColors.length ? debugColors[colorClass] : 12691573;
                Actor tile = getTileAt(terrain, layer, tileX, tileY);
                TileMesh mesh = tile != null ? tile.spotAnimation : null;
                if (mesh != null) {
                    int[] localX = mesh.xs;
                    int[] localY = mesh.ys;
                    int[] localZ = mesh.zs;
                    int[] triA = mesh.triA;
                    int[] triB = mesh.triB;
                    int[] tiC = mesh.triC;
                    int startVertex = out.count;
                    // Uses the shortest of the three triangle arrays. A triangle with any
                    // out-of-range index is skipped rather than failing.
                    int tris = Math.min(triA.length, Math.min(triB.length, tiC.length));
                    for (int i = 0; i < tris; i++) {
                        int a = triA[i];
                        int b = triB[i];
                        int c = tiC[i];
                        if (!isValidIndex(mesh, a) || !isValidIndex(mesh, b) || !isValidIndex(mesh, c)) continue;
                        float nx = adjustCoordinate(localX[a], tileX);
                        float nz = adjustCoordinate(localZ[a], tileY);
                        float ny = (float) localY[a] - 1.0F;
                        float mx = adjustCoordinate(localX[b], tileX);
                        float mz = adjustCoordinate(localZ[b], tileY);
                        float my = (float) localY[b] - 1.0F;
                        float kx = adjustCoordinate(localX[c], tileX);
                        float kz = adjustCoordinate(localZ[c], tileY);
                        float ky = (float) localY[c] - 1.0F;
                        addTerrainVertex(out, nx, ny, nz, rgb);
                        addTerrainVertex(out, mx, my, mz, rgb);
                        addTerrainVertex(out, kx, ky, kz, rgb);
                    }

                } else {
                    int[][] shape = terrain.layers[actualLayer];
                    // Without a mesh, a single ground quad is drawn from the shape of the resolved
                    // layer.
                    drawGroundQuads(out, shape, x, z, 1, 1, rgb);
                }
            }
        }
    }

    /**
     * Moves a coordinate half a unit toward the inside of cell. With cell 2, 256 becomes 256.5,
     * 500 (in cell 3) becomes 499.5, and 640 stays 640.
     */
    public static float adjustCoordinate(int v, int cell) {
        int cellV = v >> 7;
        return cellV == cell ? (float) v + 0.5F : (cellV == cell + 1 ? (float) v - 0.5F : (float) v);
    }

    public static int getSortKey(TerrainTile entry) {
        // Integer.MIN_VALUE marks an unset value. originZ is used first, then clipRight, then -1.
        if (entry.originZ != Integer.MIN_VALUE) {
            return entry.originZ;
        } else {
            return entry.clipRight != Integer.MIN_VALUE ? entry.clipRight : -1;
        }
    }

    // Counts entities that skip shadow layers and adds the rest to the shadow layers they fall into by distance.
    public static void collectVisibleEntities(ArrayList entries, ArrayList[] toDraw, int maxLayers, int[] drawCounts, int[] bufferCounts, RefCounter uniqueCounter, Set[] dedupeByLayer, int camGridX, int camGridY) {
        if (entries != null && !entries.isEmpty()) {
            for (int i = 0; i < entries.size(); i++) {
                TerrainTile t = (TerrainTile) entries.get(i);
                if (t != null) {
                    // A visible entry with blendRate at or below 0.75 is only counted and never
                    // joins a shadow layer. Kind 1 or locked counts into lastValue, kind 2 into
                    // pendingValue.
                    if (t.blendRate <= 0.75F && isVisible(t)) {
                        uniqueCounter.refCount++;
                        int kind = t.colStride;
                        if (kind != 1 && !t.locked) {
                            if (kind == 2) {
                                uniqueCounter.pendingValue++;
                            }
                        } else {
                            uniqueCounter.lastValue++;
                        }
                    } else {
                        int mask;
                        // An entry with a buffer reuses the mask stored in frame. Otherwise the
                        // mask is computed only when the entry is cullable and the camera grid is
                        // known, and is 0 in every other case.
                        if (t.hasBuffer()) {
                            mask = t.frame;
                        } else if (t.cullable && camGridX != Integer.MIN_VALUE && camGridY != Integer.MIN_VALUE) {
                            float tint = t.tint;
                            float bias = t.depthBias;
                            float ty = t.glow + bias;
                            float camX = camGridX;
                            float cx = tint + bias - camX;
                            float camY = camGridY;
                            float cy = ty - camY;
                            // The rounded squared distance to the camera is compared with ownerId.
                            // Sorted entries skip this test.
                            if (t.sorted || Math.round(cy * cy + cx * cx) <= t.ownerId) {
                                float brightness = t.brightness;
                                // The point is shifted along a fixed direction by brightness
                                // before measuring. elongBias widens every band, e.g. brightness 1
                                // gives a margin of 2.5 on each side, so an entity near a split
                                // can fall into two layers.
                                float ttx = 1.27167F * brightness + t.tint;
                                float tty = 1.5825601F * brightness + t.glow;
                                float dx = ttx - camX;
                                float dy = tty - camY;
                                float dist = (float) Math.sqrt(dy * dy + dx * dx);
                                float elongBias = brightness * 2.0F + 0.5F;
                                int maxRadius = SunPosition.baseDistance();
                                // At most four layers are tested, and an entity joins at most
                                // three. Layer li spans splitRatio(li-1) to splitRatio(li) of
                                // baseDistance, and layer 0 starts at 0.
                                int laid = Math.min(Math.max(0, maxLayers), 4);
                                mask = 0;
                                int hits = 0;

                                for (int li = 0; li < laid; li++) {
                                    float inner = li == 0 ? 0.0F : maxRadius * SunPosition.splitRatio(li - 1);
                                    float radius = maxRadius;
                                    float outer = SunPosition.splitRatio(li) * radius;
                                    if (dist >= inner - elongBias && dist <= outer + elongBias) {
                                        mask |= 1 << li;
                                        if (++hits >= 3) break;
                                    }
                                }
                                // The mask is stored on the entry, where the hasBuffer branch
                                // reads it back.
                                t.frame = mask;
                            } else {
                                t.frame = 0;
                                mask = 0;
                            }
                        } else {
                            t.frame = 0;
                            mask = 0;
                        }

                        if (mask != 0) {
                            // Where a per-layer set is given, it stops one entity being added
                            // twice to the same layer. A null set disables that check.
                            for (int c = 0; c < maxLayers; ++c) {
                                if ((mask & 1 << c) != 0) {
                                    Set seen = dedupeByLayer[c];
                                    if (seen == null || seen.add(t)) {
                                        toDraw[c].add(t);
                                        // drawCounts counts entries that have a buffer, and
                                        // bufferCounts counts those that don't.
                                        if (t.hasBuffer()) {
                                            drawCounts[c]++;
                                        } else {
                                            bufferCounts[c]++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // FNV-1a style hash of six values
    public static long hashLightKey(int a, int b, int c, int d, int e, int f) {
        // This hash starts from a different value than hashKey, and unlike hashKey it may return
        // 0.
        long h = 0x14650fb0739d0383L;
        h = (h ^ (long) a) * 1099511628211L;
        h = (h ^ (long) b) * 1099511628211L;
        h = (h ^ (long) c) * 1099511628211L;
        h = (h ^ (long) d) * 1099511628211L;
        h = (h ^ (long) e) * 1099511628211L;
        h = (h ^ (long) f) * 1099511628211L;
        return h;
    }

    /**
     * Returns a GPU buffer holding entry.vertices. The pool, the per-frame cache and the fallback
     * are static fields shared by every call.
     */
    public static GpuBuffer getShadowBuffer(TerrainTile entry) {
        int generation = currentFrame;
        // The identity cache lasts one frame and is emptied when currentFrame changes.
        // bufferPoolGeneration starts at Integer.MIN_VALUE, so the first call always clears it.
        if (bufferPoolGeneration != generation) {
            identityCache.clear();
            bufferPoolGeneration = generation;
        }

        int requiredVerts = entry.vertexCount;
        float[] vertices = entry.vertices;
        MeshSlot cached = (MeshSlot) identityCache.get(vertices);
        // A hit needs the same array object and the same vertex count. It returns the buffer
        // without uploading again, so rewriting that array within the same frame leaves the
        // earlier upload in place.
        if (cached != null && cached.colIndex == requiredVerts) {
            cacheHitCount++;
            return cached.mesh;
        } else {
            MeshSlot slot = null;

            for (MeshSlot poolSlot : (ArrayList<MeshSlot>) bufferPool) {
                // Best fit: the smallest slot that is unused this frame and holds requiredVerts.
                // Each slot therefore serves at most one array per frame.
                if (poolSlot.lastLevel != generation && poolSlot.rowIndex >= requiredVerts && (slot == null || poolSlot.rowIndex < slot.rowIndex)) {
                    slot = poolSlot;
                }
            }

            // A new slot holds at least 256 vertices. The pool is capped at 128 slots, and
            // detailLevel sums capacity against a budget of 131072. Nothing here lowers
            // detailLevel, so it counts every slot ever created.
            int neededCapacity = Math.max(256, requiredVerts);
            if (slot == null && bufferPool.size() < 128 && neededCapacity <= 131072 - detailLevel) {
                slot = new MeshSlot();
                slot.rowIndex = neededCapacity;
                slot.mesh = EventBus.createBuffer(neededCapacity, true);
                detailLevel += neededCapacity;
                bufferPool.add(slot);
            }

            bufferLookups++;
            if (slot == null) {
                // The fallback is one shared buffer, grown to at least 4096 vertices. It is not
                // cached, so a second fallback call in the same frame overwrites the contents
                // returned by the first.
                if (fallbackBuffer == null || fallbackCapacity < requiredVerts) {
                    if (fallbackBuffer != null) {
                        EventBus.disposeBuffer(fallbackBuffer);
                    }

                    fallbackCapacity = Math.max(requiredVerts, 4096);
                    fallbackBuffer = EventBus.createBuffer(fallbackCapacity, true);
                }

                // The upload length is 15 values per vertex, e.g. 100 vertices upload 1500.
                fallbackBuffer.upload(vertices, requiredVerts * 15);
                return fallbackBuffer;
            } else {
                slot.lastLevel = generation;
                slot.colIndex = requiredVerts;
                slot.mesh.upload(vertices, requiredVerts * 15);
                identityCache.put(vertices, slot);
                return slot.mesh;
            }
        }
    }

    /**
     * Takes entities with normals that fall outside the counted branch of collectVisibleEntities.
     * minDistance is limited to 16 below quality 3, 24 at quality 3 and 32 from quality 4 up.
     */
    public static void collectNearbyEntities(ArrayList entries, ArrayList out) {
        if (entries != null && !entries.isEmpty()) {
            for (int i = 0; i < entries.size(); ++i) {
                TerrainTile t = (TerrainTile) entries.get(i);
                if (t != null && t.hasNormals) {
                    // Counted before any filtering, so entities left out below are counted as
                    // well.
                    bufferedCount++;
                }

                boolean include = false;
                if (t != null && t.hasNormals && (!(t.blendRate <= 0.75F) || !isVisible(t))) {
                    int quality = RenderSettings.qualityLevel;
                    int limit = quality >= 4 ? 32 : (quality >= 3 ? 24 : 16);
                    if (t.minDistance <= limit) {
                        include = true;
                    }
                }

                if (include) {
                    if (t != null) {
                        boolean dup = false;

                        // The identity check is a linear scan, so cost grows with the square of
                        // the output size.
                        for (int k = 0; k < out.size(); ++k) {
                            if (out.get(k) == t) {
                                dup = true;
                                break;
                            }
                        }

                        if (dup) {
                            continue;
                        }
                    }

                    out.add(t);
                    int kind = t.colStride;
                    if (kind != 1 && !t.locked) {
                        if (kind == 2) {
                            drawCounterSnapshot++;
                        }
                    } else {
                        playerCount++;
                    }
                }
            }

        }

    }

    /**
     * The grid is indexed [layer][x][y]. A null level or an out-of-range index returns null
     * instead of throwing.
     */
    public static Actor getTileAt(TerrainData terrain, int layer, int x, int y) {
        Actor[][][] tiles = terrain.tileGrid;
        if (tiles == null) {
            return null;
        } else {
            if (layer >= 0 && layer < tiles.length) {
                Actor[][] column = tiles[layer];
                if (column == null) {
                    return null;
                }

                if (x >= 0 && x < column.length) {
                    Actor[] row = column[x];
                    if (row == null) {
                        return null;
                    }

                    if (y >= 0 && y < row.length) {
                        return row[y];
                    }
                }
            }

            return null;
        }
    }

    public static boolean isRenderable(TerrainTile entry) {
        // needsRebuild is required. An entry with indices must also match the current ready flag
        // and revision counter before sameTiles decides.
        if (!entry.needsRebuild) {
            return false;
        } else {
            if (entry.indices != null) {
                if (entry.enabled != TextureBitmaps.readyFlag || entry.timestamp != EventBus.revisions.counter.get()) {
                    return false;
                }
            }

            if (!sameTiles(entry.indices, entry.vertexColors)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static void addToRender(TerrainTile entry, TerrainLevel spot) {
        if (spot == null) {
            return;
        }

        // Rest-only visual: always select the rest model
        TerrainLevel vm = spot.restModel;
        if (vm == null) {
            logDescriptorSkip(entry, spot, "missing-rest-model");
            return;
        }
        // A hidden spot may have a negative frame and skips baking. A visible spot needs a frame
        // of 0 or more.
        if (spot.frame < 0 && !spot.hidden) {
            logDescriptorSkip(entry, spot, "missing-frame");
            return;
        }

        TerrainLevel model = vm;
        if (!spot.hidden) {
            int baked = spot.animFrame;
            int[] seq = spot.sequence;
            if (BakedAnimationCache.initialized && seq != null && seq.length != 0) {
                // Check if whole-sequence baked marker exists
                int h = 1;
                // The same multiply-by-31 hash as Arrays.hashCode. The key also holds
                // model.revision and stamp, so any change to the model forces a recheck.
                for (int i = 0; i < seq.length; i++) h = h * 31 + seq[i];
                String seqKey = TextUtil.builderOf(baked, "seq_", "_").append(model.revision).append("_").append(model.stamp).append("_").append(seq.length).append("_").append(h).toString();
                if (!BakedAnimationCache.bakedKeys.contains(seqKey)) {
                    boolean all = true;
                    for (int i = 0; i < seq.length; i++) {
                        int arch = seq[i];
                        if (arch < 0) continue;
                        boolean cachedPresent = false;
                        if (BakedAnimationCache.initialized) {
                            BakedFrame cachedFrame = null;
                            if (arch >= 0) {
                                cachedFrame = (BakedFrame) BakedAnimationCache.entries.get(BakedAnimationCache.buildKey(model, baked, arch, -1));
                            }
                            cachedPresent = cachedFrame != null && cachedFrame.enabled && cachedFrame.ready && cachedFrame.verts == model.revision && cachedFrame.frameIndex == model.stamp;
                        }
                        if (!cachedPresent) {
                            BakedAnimationCache.getOrBake(model, baked, arch, -1, null, 2);
                            all = false;
                        }
                    }
                    // The marker is added only if every non-negative frame was already ready.
                    // Until then each call asks getOrBake for the missing frames, so at least two
                    // calls are needed before a sequence is marked.
                    if (all) BakedAnimationCache.bakedKeys.add(seqKey);
                }
            }
        }

        entry.setModelState(spot.restModel, spot.animFrame, spot.frame, spot.variant, spot.scale, spot.sequence, spot.pose, spot.lightFlags, spot.tintIndex);
        // Masked to 11 bits, which matches the 2048-entry tables that queueEntity indexes with
        // these values.
        entry.group = spot.groupWord & 0x7FF;
        entry.layer = spot.layerWord & 0x7FF;
    }

    public static float sampleHeight(int[][] terrain, float x, float z) {
        if (terrain == null) {
            return 0.0F;
        } else {
            int xi = (int) x;
            int zi = (int) z;
            int cellX = xi >> 7;
            int cellZ = zi >> 7;
            int lx = xi & 127;
            int lz = zi & 127;
            int h00 = getHeightAt(terrain, cellX, cellZ);
            int h10 = getHeightAt(terrain, cellX + 1, cellZ);
            int h01 = getHeightAt(terrain, cellX, cellZ + 1);
            int h11 = getHeightAt(terrain, cellX + 1, cellZ + 1);
            // Fixed-point bilinear interpolation over 128-unit cells, with any missing corner read
            // as 0. E.g. lx 32, h00 100 and h10 200 give (200*32 + 100*96) >> 7 = 125. The result
            // is always a whole number.
            int top = h10 * lx + h00 * (128 - lx) >> 7;
            int bottom = h11 * lx + h01 * (128 - lx) >> 7;
            return (float) (bottom * lz + (128 - lz) * top >> 7);
        }
    }

    public static boolean isValidIndex(TileMesh mesh, int idx) {
        return idx >= 0 && idx < mesh.xs.length && idx < mesh.ys.length && idx < mesh.zs.length;
    }

    public static void queueEntity(TerrainShader shader, TerrainTile entry) {
        int yaw = entry.group & 2047;
        int pitch = entry.layer & 2047;
        // When both angles are zero, the default normal is used.
        if (yaw == 0 && pitch == 0) {
            applyDefaultNormal(shader, entry);
            return;
        }
        // + binds tighter than &, so this reads (lod + pitch) & 2047.
        int yawIndex = entry.lod + pitch & 2047;
        // Index 0 gives sine 0 and cosine 1 without reading the table.
        float sY = yawIndex != 0 ? (float) TextureBitmaps.sinTable[yawIndex] / 65536.0F : 0.0F;
        float cY = yawIndex != 0 ? (float) TextureBitmaps.cosTable[yawIndex] / 65536.0F : 1.0F;
        float sP = (float) TextureBitmaps.sinTable[yaw] / 65536.0F;
        float cP = (float) TextureBitmaps.cosTable[yaw] / 65536.0F;
        // scratchTransform is shared, so the next call overwrites the matrix handed to the shader.
        Matrix3 normalMatrix = scratchTransform;
        normalMatrix.reset();
        float[] m = normalMatrix.values;
        m[0] = cY;
        m[3] = sY * sP;
        m[6] = sY * cP;
        m[1] = 0.0F;
        m[4] = cP;
        m[7] = -sP;
        m[2] = -sY;
        m[5] = sP * cY;
        m[8] = cY * cP;
        // Non-zero offsets replace the matrix built above with the rotation part of the full model
        // matrix, orthonormalised and then transposed.
        if (entry.offsetU != 0.0F || entry.offsetV != 0.0F) {
            Matrix4 modelMatrix = scratchMatrix;
            buildRotatedMatrix(modelMatrix, entry);
            normalMatrix.setFromMatrix(modelMatrix);
            normalMatrix.orthonormalize();
            normalMatrix.transpose();
        }
        shader.setNormalMatrix(normalMatrix);
    }

    public static int resolveLayer(TerrainData terrain, int layer, int x, int y) {
        // Only layer 0 can change, and only when terrain has more than one layer. x and y are in
        // world units, 128 per tile.
        if (layer == 0) {
            int[][][] tiles = terrain.layers;
            if (tiles != null && tiles.length > 1) {
                int tileX = x >> 7;
                int tileY = y >> 7;
                Actor tile = getTileAt(terrain, layer, tileX, tileY);
                // Only elevate if the tile has a linked actor.
                if (tile != null && tile.linkedActor != null) {
                    return 1;
                }
            }
        }

        return layer;
    }

    public static boolean isDeepTraceEnabled() {
        // Always true when DeviceInfo.isEnabled() is false. Otherwise the system property decides.
        return !DeviceInfo.isEnabled() ? true : Boolean.getBoolean("obmedex.deepFrameTrace");
    }

    public static void addWithOffset(TerrainTile entry, TerrainLevel spot, float delta) {
        if (spot != null) {
            float time = spot.alpha;
            // A negative alpha leaves the entry unchanged. So does a visible spot with delta below
            // 0.999.
            if (!(time < 0.0F)) {
                if (spot.hidden) {
                    // A hidden spot gets fixed 0.4 values and kind 0, which the trace below skips.
                    entry.fadeAlpha = 0.4F;
                    entry.blendRate = 0.4F;
                    entry.threshold = 0.4F;
                    entry.colStride = 0;
                    entry.rowStride = 0;
                } else if (!(delta < 0.999F)) {
                    entry.rowStride = spot.colorKey;
                    entry.colStride = spot.colorType;
                    if (clampFloat(time, 0.0F, 1.0F) >= 0.999F && spot.targetAlpha >= 0.999F) {
                        entry.fadeAlpha = 1.0F;
                        entry.threshold = 1.0F;
                    } else {
                        entry.fadeAlpha = clampFloat(spot.targetAlpha, 0.0F, 1.0F);
                        if (isDeepTraceEnabled()) {
                            int kind = entry.colStride;
                            if (kind != 0) {
                                float value = lookupCachedValue(entry.rowStride, kind);
                                if (!(value >= 0.999F)) {
                                    long now = System.currentTimeMillis();
                                    // Logging is throttled to at most one line per second across
                                    // all entries.
                                    if (now - lastAlphaLogTime >= 1000L) {
                                        lastAlphaLogTime = now;
                                        PrintStream out = System.out;
                                        StringBuilder line = new StringBuilder("[ObmedexEntityAlpha] type=");
                                        int type = entry.colStride;
                                        StringBuilder withKey = line.append(type == 1 ? "player" : (type == 2 ? "npc" : (type == 3 ? "animable" : "none"))).append(" key=").append(entry.rowStride).append(" alpha=");
                                        Locale locale = Locale.US;
                                        TextUtil.appendAndPrint(withKey.append(String.format(locale, "%.2f", Float.valueOf(value))).append(" target=").append(String.format(locale, "%.2f", Float.valueOf(entry.fadeAlpha))).append(" world=(").append(entry.gridX).append(",").append(entry.level).append(") shadowMask="), entry.frame, out);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static int getHeightAt(int[][] terrain, int x, int y) {
        // A null row or an out-of-range index reads as 0, so heights drop to 0 past the edge.
        if (x >= 0 && x < terrain.length) {
            int[] row = terrain[x];
            if (row == null) {
                return 0;
            } else {
                return y >= 0 && y < row.length ? row[y] : 0;
            }
        } else {
            return 0;
        }
    }

    public static HashSet getCachedTriangles(TerrainSectionGroup chunk) {
        if (chunk == null) {
            return new HashSet<>(0);
        } else {
            HashSet result = chunk.loadedKeys;
            if (result == null) {
                // The set is built once under the chunk's lock and stored on the chunk. Later
                // calls return that same set, so a caller that changes it changes the cache. A
                // null chunk gets a new empty set every time.
                synchronized (chunk) {
                    result = chunk.loadedKeys;
                    if (result == null) {
                        result = new HashSet<>();

                        for (TerrainSection section : chunk.sections) {
                            int mask = section.loadedVersion;

                            // Only the low four bits of loadedVersion are read.
                            for (int r = 0; r < 4; ++r) {
                                if ((mask & 1 << r) != 0) {
                                    StaticAreaMesh.addAreaKeys(result, section.worldX(), section.worldY(), r, chunk.regionX, chunk.regionY);
                                }
                            }
                        }

                        chunk.loadedKeys = result;
                    }
                }
            }

            return result;
        }
    }

    public static void applyOffsets(TerrainTile entry, TerrainLevel spot) {
        if (spot != null) {
            entry.setScale(spot.scaleX, spot.scaleY, spot.scaleZ);
            int offsetX = spot.deltaX;
            // Pending deltas are applied once and then zeroed, so a second call does not move the
            // entry again. deltaY goes to gridY and deltaZ to level.
            if (offsetX != 0 || spot.deltaZ != 0 || spot.deltaY != 0) {
                entry.gridX += offsetX;
                entry.gridY += spot.deltaY;
                entry.level += spot.deltaZ;
                spot.deltaY = 0;
                spot.deltaZ = 0;
                spot.deltaX = 0;
            }
        }
    }
}
