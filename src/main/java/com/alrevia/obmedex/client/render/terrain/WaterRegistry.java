/*
 * Keeps the registry of water tiles for one scene and turns it into everything renderer and
 * gameplay code ask about water. addWaterTile records tiles keyed by tileKey and bumps version.
 * rebuildCells stamps each tile's water parameters onto the scene's TerrainTile cells.
 * updateSurfaces, which only rebuilds when version or the map origin changed, derives depth,
 * height, vertex height, colour and triangle maps and rebuilds one WaterSurfaceMesh per chunk
 * body. Queries such as findWaterAt, getWaterSurfaceHeight and computeMaxSurface read those
 * published maps, and selectWaterType maps a type id plus world position to one of the static
 * ChunkMeta presets. A separate ripple path tracks moving sources, keeps at most 16 ripples and
 * hands a per-frame snapshot to drawRipples for shader uniforms.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.alrevia.obmedex.client.model.entity.Player;
import app.ui.FaceData;
import app.ui.DialogLayout;
import app.model.SeaSurface;
import app.model.ShipWorld;
import app.runtime2.SeasonHelper;
import app.render2.RenderSection;
import app.render2.Camera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import app.base.Utils;
import app.loop.Registry;
import world.TerrainTile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instance state belongs to one scene: rebuildCells and updateSurfaces reject a RenderState whose
 * waterRegistry is another object. Static state is shared by every instance: the id set, the type
 * presets and the lookup helpers.
 */
public final class WaterRegistry {
    /**
     * Type ids that count as water, filled once in the static block; nothing in this class adds to
     * it afterwards. addWaterTile drops any other id, selectWaterType returns null for it, and
     * updateSurfaces uses it to tell water tiles from dry ones when measuring depth.
     */
    public static final HashSet waterTypeIds = new HashSet<>();
    /**
     * Presets returned by selectWaterType. Each is built in the static block, then has its mask,
     * alpha, period, tint, strength, falloff, variant and wavy fields assigned, and some also get
     * flow points.
     */
    public static final ChunkMeta lakeWaterType;
    public static final ChunkMeta lakeWaterAltType;
    public static final ChunkMeta pondWaterType;
    public static final ChunkMeta marshWaterType;
    public static final ChunkMeta marshFarWaterType;
    public static final ChunkMeta fogWaterType;
    public static final ChunkMeta mistWaterType;
    public static final ChunkMeta oceanWaterType;
    public static final ChunkMeta seaWaterType;
    public static final ChunkMeta rapidsWaterType;
    public static final ChunkMeta cascadeWaterType;
    public static final ChunkMeta reservoirWaterType;
    public static final ChunkMeta glacierWaterType;
    public static final ChunkMeta tidalWaterType;
    public static final ChunkMeta reefWaterType;
    public static final ChunkMeta stillWaterType;
    public static final ChunkMeta defaultWaterType;
    public static final ChunkMeta deepWaterType;
    public static final ChunkMeta channelWaterType;
    public static final ChunkMeta pondEdgeWaterType;
    public static final ChunkMeta canalWaterType;
    public static final ChunkMeta swampWaterType;
    public static final ChunkMeta bogWaterType;
    public static final ChunkMeta flowWaterType;
    public static final ChunkMeta flowWaterTypeB;
    public static final ChunkMeta flowWaterTypeC;
    public static final ChunkMeta rockpoolWaterType;
    public static final ChunkMeta riverWaterType;
    public static final ChunkMeta creekWaterType;
    public static final ChunkMeta wetlandWaterType;
    public static final ChunkMeta brineWaterType;
    public static final ChunkMeta saltWaterType;
    /**
     * Shared zero-length array used as the reset value of cachedEntries, so a reset allocates
     * nothing.
     */
    public static final RenderSection[] EMPTY_SEGMENTS = new RenderSection[]{};
    public static int lastSceneId = -1;
    /**
     * True when SeasonHelper is not ready at class initialization or the obmedex.deepFrameTrace
     * system property is set; fixed once the static block has run.
     */
    public static final boolean deepFrameTraceEnabled;
    public static final ConcurrentHashMap sharedWaterCache;
    /**
     * Registered water tiles, tileKey to ListItem. addWaterTile keeps the first item per key and
     * invalidate empties the map. Being a ConcurrentHashMap, it can be read by the query methods
     * while tiles are being added.
     */
    public final ConcurrentHashMap waterTiles = new ConcurrentHashMap();
    /**
     * Built meshes keyed by body key, maintained by updateSurfaces; a mesh is reset before it
     * leaves this map.
     */
    public final HashMap waterBodies = new HashMap();
    /**
     * Bumped on each newly inserted tile and on invalidate; updateSurfaces compares it with
     * lastVersion to decide whether a rebuild is needed.
     */
    public final AtomicLong version = new AtomicLong();
    /**
     * Counter handed to every ListItem that addWaterTile creates, including items that are then
     * dropped because the tile was already registered.
     */
    public final AtomicLong sequence = new AtomicLong();
    /**
     * Inputs of the last completed updateSurfaces call. The MIN_VALUE start differs from version,
     * which starts at 0, so the first call always rebuilds.
     */
    public long lastVersion = Long.MIN_VALUE;
    public int lastOriginX = Integer.MIN_VALUE;
    public int lastOriginY = Integer.MIN_VALUE;
    public int lastBrightness = Integer.MIN_VALUE;
    public int lastTint = Integer.MIN_VALUE;
    /**
     * World tile origin of the scene, set by rebuildCells and updateSurfaces. computeCellHeight
     * adds it to local tile indices and treats MIN_VALUE as not yet known.
     */
    public int mapOriginX = Integer.MIN_VALUE;
    public int mapOriginY = Integer.MIN_VALUE;
    /**
     * Per packKey, the distance in tiles (0 to 8) from a water tile to the nearest dry tile, with
     * 0 for dry tiles. It is replaced as a whole and never mutated, so readers see one complete
     * map. Readers treat an absent key as 8, the deepest value.
     */
    public volatile Map waterDepthMap = Collections.emptyMap();
    public final IdentityHashMap pendingRipples = new IdentityHashMap();
    /**
     * Ripple sources by caller id, at most 72. Each one remembers where and when it last emitted a
     * ripple.
     */
    public final HashMap trackedSources = new HashMap();
    public final IdentityHashMap staleEntries = new IdentityHashMap();
    /**
     * Pruned through ExpiryFilter mode 1, and only once it holds more than 512 entries.
     */
    public final HashMap expiringCache = new HashMap();
    /**
     * Active ripples in insertion order, oldest first; addRipple keeps at most 16.
     */
    public final ArrayList ripples = new ArrayList(16);
    /**
     * Timestamp that trackRippleSource stamps on sources and new ripples; the emit gap of 350 is
     * measured in its units.
     */
    public long currentTime;
    /**
     * packKey to the int[] of surface heights contributed by every body cell at that tile.
     * updateSurfaces publishes it and the height samplers read it. While it is empty, findWaterAt
     * reports no water anywhere.
     */
    public volatile Map heightSamples = Collections.emptyMap();
    /**
     * Despite the name, this maps the packKey of a tile corner to the ground vertex height at that
     * corner, for flowing tiles on plane 0 only. sampleSmoothedHeight receives it as its
     * vertexHeights argument.
     */
    public volatile Map edgeFlags = Collections.emptyMap();
    /**
     * Per flowing plane-0 tile with face data, a flat array of triangles of six floats each: three
     * x,z corners in tile-local units, where the tile spans 0 to 1. findWaterAt uses it to narrow
     * water to those triangles.
     */
    public volatile Map flowVectors = Collections.emptyMap();
    /**
     * Direct-mapped cache for computeMaxSurface: rippleSeen holds the sample key stored in each
     * slot and rippleHeights the matching height. The length must stay a power of two because the
     * slot is taken with & (length - 1).
     */
    public final long[] rippleSeen = new long[256];
    public final float[] rippleHeights = new float[256];
    /**
     * Frame index and heightSamples map that the cache was filled for; a change in either one
     * clears rippleSeen.
     */
    public int lastTickCounter = Integer.MIN_VALUE;
    public Map lastRegionMap;
    public boolean dirty;
    /**
     * Copied onto every source touched by trackRippleSource; clearCaches resets it to MIN_VALUE.
     */
    public int sceneRevision = Integer.MIN_VALUE;
    /**
     * Frame index of rippleSnapshot. MIN_VALUE makes the next getRippleSnapshot call rebuild.
     */
    public int rippleGeneration = Integer.MIN_VALUE;
    public ChunkBatch rippleSnapshot = new ChunkBatch(new TerrainPatch[0], 0L);
    public final ArrayList retainedEntries = new ArrayList(8);
    /**
     * Volatile, so a reset to EMPTY_SEGMENTS is seen by other threads without locking.
     */
    public volatile RenderSection[] cachedEntries = EMPTY_SEGMENTS;
    public static long sceneTickA;
    public static long sceneTickB;

    /**
     * Returns null instead of throwing for a null scene, a plane or index out of range, or a null
     * plane or column, so callers can probe neighbours past the scene edge.
     */
    public static TerrainTile getCell(Camera scene, int plane, int x, int z) {
        if (scene == null) {
            return null;
        } else {
            TerrainTile[][][] planes = scene.tiles;
            if (planes != null && plane >= 0 && plane < planes.length) {
                TerrainTile[][] level = planes[plane];
                if (level != null && x >= 0 && x < level.length) {
                    TerrainTile[] column = level[x];
                    return column != null && z >= 0 && z < column.length ? column[z] : null;
                }
            }
            return null;
        }
    }

    /**
     * Surface height at one tile corner. Flowing water on plane 0 with a known ground vertex
     * height starts from ground + 2 + heightBias. Every other case returns averageHeightInRange
     * over all samples, with baseOffset as the fallback when the radius holds none.
     */
    public static float sampleSmoothedHeight(Map heights, Map vertexHeights, ChunkMeta type, int plane, int x, int z) {
        Integer ground = null;
        // Only flowing plane-0 types have vertex heights in the map, so other cases skip the
        // lookup.
        if (plane == 0 && type.isFlowing()) {
            ground = (Integer) vertexHeights.get(packKey(plane, x, z));
        }

        if (ground == null) {
            return averageHeightInRange(heights, type, plane, x, z, Integer.MIN_VALUE, Integer.MAX_VALUE, type.baseOffset);
        } else {
            int surface = ground + 2 + type.heightBias;
            int lowest = ground;
            int highest = ground;

            // Ground height spread over the 3x3 corners around this one, counting only corners
            // present in the map; the centre height seeds both bounds.
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dz = -1; dz <= 1; ++dz) {
                    Integer neighbour = (Integer) vertexHeights.get(packKey(plane, x + dx, z + dz));
                    if (neighbour != null) {
                        lowest = Math.min(lowest, neighbour);
                        highest = Math.max(highest, neighbour);
                    }
                }
            }

            int spread = highest - lowest;
            float fallback;
            // A spread of 128 or more returns the ground-based surface unchanged and skips
            // averaging.
            if (spread >= 128) {
                return (float) surface;
            } else {
                fallback = (float) surface;
                // Only samples within 128 of the ground-based surface are averaged. The weight
                // rises linearly from 0 at a spread of 64 to 1 at 128 and is handed to Utils.blend
                // with both heights. For example, a spread of 96 gives (96 - 64) / 64 = 0.5, and
                // any spread of 64 or less gives 0.
                float averaged = averageHeightInRange(heights, type, plane, x, z, surface - 128, surface + 128, fallback);
                float weight = Math.max(0.0F, Math.min(1.0F, ((float) spread - 64.0F) / 64.0F));
                return Utils.blend(fallback, averaged, weight, averaged);
            }
        }
    }

    /**
     * Averages every sample in [min, max] from the square of side 2 * radius + 1 tiles around (x,
     * z). baseOffset is added once to the sum and the divisor is count + 1. Example: samples 100
     * and 110 with baseOffset 0 give (100 + 110 + 110) / 3 = 106.67. With no sample in range, the
     * fallback is returned unchanged.
     */
    public static float averageHeightInRange(Map heights, ChunkMeta type, int plane, int x, int z, int min, int max, float fallback) {
        int count = 0;
        int dx = -type.radius;
        float highest = -Float.MAX_VALUE;

        float sum;
        for (sum = 0.0F; dx <= type.radius; ++dx) {
            for (int dz = -type.radius; dz <= type.radius; ++dz) {
                int[] samples = (int[]) heights.get(packKey(plane, x + dx, z + dz));
                if (samples != null) {
                    for (int sample : samples) {
                        if (sample >= min && sample <= max) {
                            float value = (float) sample;
                            sum += value;
                            highest = Math.max(highest, value);
                            ++count;
                        }
                    }
                }
            }
        }

        if (count != 0) {
            // the highest sample is weighted in once more
            float total = sum + highest + type.baseOffset;
            fallback = total / (float) (count + 1);
        }

        return fallback;
    }

    /**
     * Ground height, optionally plus the getCellHeight water raise, at fine coordinates x and z,
     * where 128 units make one tile. Returns NaN for negative coordinates, a null height grid, or
     * a point whose tile has no +1 neighbour on both axes. Each tile is split into two triangles
     * along its diagonal, and the point is interpolated on the triangle that holds it with
     * Utils.blend.
     */
    public static float sampleBilinear(Camera scene, int plane, float x, float z, boolean withWater) {
        int[][] heights = scene.heights[plane];
        float tileXf = x / 128.0F;
        int tileX = (int) tileXf;
        float tileZf = z / 128.0F;
        int tileZ = (int) tileZf;
        // Both tileX + 1 and tileZ + 1 must exist because all four corners are read; each column
        // is checked separately since columns may differ in length.
        if (!(x < 0.0F) && !(z < 0.0F) && heights != null && tileX + 1 < heights.length && heights[tileX] != null && heights[tileX + 1] != null && tileZ + 1 < heights[tileX].length && tileZ + 1 < heights[tileX + 1].length) {
            float fracX = tileXf - (float) tileX;
            float fracZ = tileZf - (float) tileZ;
            float h00 = (float) heights[tileX][tileZ] + (withWater ? getCellHeight(scene, plane, tileX, tileZ) : 0.0F);
            float h10 = (float) heights[tileX + 1][tileZ] + (withWater ? getCellHeight(scene, plane, tileX + 1, tileZ) : 0.0F);
            float h01 = (float) heights[tileX][tileZ + 1] + (withWater ? getCellHeight(scene, plane, tileX, tileZ + 1) : 0.0F);
            float h11 = (float) heights[tileX + 1][tileZ + 1] + (withWater ? getCellHeight(scene, plane, tileX + 1, tileZ + 1) : 0.0F);
            // fracX >= fracZ picks the triangle on the x side of the diagonal from (0,0) to (1,1).
            // For example, x = 160 and z = 140 give fracX 0.25 and fracZ 0.09375, so corners h00,
            // h10 and h11 are used.
            if (fracX >= fracZ) {
                float edge = Utils.blend(h10, h00, fracX, h00);
                return Utils.blend(h11, h10, fracZ, edge);
            } else {
                // When fracZ is larger, the corners h00, h01 and h11 are used instead.
                float edge = Utils.blend(h11, h01, fracX, h00);
                return Utils.blend(h01, h00, fracZ, edge);
            }
        } else {
            return Float.NaN;
        }
    }

    /**
     * True when the vertex's fine coordinates fall in tile (x, z). Shifting right by 7 divides by
     * 128 and rounds toward negative infinity.
     */
    public static boolean matchesTile(FaceData faces, int vertex, int x, int z) {
        return faces.xs[vertex] >> 7 == x && faces.zs[vertex] >> 7 == z;
    }

    /**
     * All four conditions must hold together: no render snapshot, an animation id from 618 to 623
     * inclusive, pose 0, and not mounted.
     */
    public static boolean isPlayerWading(Player player) {
        return !player.renderSnapshot && player.walkFrame >= 618 && player.walkFrame <= 623 && player.pose == 0 && !player.mounted;
    }

    /**
     * Averages the depth of the 2x2 tiles that share corner (x, z): the tile itself and its -x, -z
     * and diagonal neighbours. The four values are summed and divided by 32, so depth 8 maps to
     * 1.0. Absent keys count as 8, so all-unknown corners give 1.0, and depths 1, 2, 8, 8 give 19
     * / 32 = 0.59375.
     */
    public static float averageBlend(Map depths, int plane, int x, int z) {
        int total = 0;

        for (int dx = -1; dx <= 0; ++dx) {
            for (int dz = -1; dz <= 0; ++dz) {
                total += (Integer) depths.getOrDefault(packKey(plane, x + dx, z + dz), 8);
            }
        }

        return (float) total / 32.0F;
    }

    /**
     * When end > start the test is start < value <= end. When end < start it is lower <= value <=
     * end, and start is not used. Equal start and end always give false.
     */
    public static boolean isBetween(int start, int end, int lower, int value) {
        return end > start ? start < value && end >= value : end < start && value >= lower && value <= end;
    }

    /**
     * Parses semicolon-separated entries of exactly four comma-separated floats into
     * type.flowPoints, one row per entry. A null type or an empty string leaves flowPoints
     * untouched. An entry with another number of fields throws IllegalArgumentException, and a
     * field that is not a number throws NumberFormatException from Float.parseFloat. Example:
     * "1,2,0,-1;3,4,1,0" gives {{1,2,0,-1},{3,4,1,0}}.
     */
    public static void parseFlowPoints(ChunkMeta type, String data) {
        if (type != null && !data.isEmpty()) {
            String[] entries = data.split(";");
            // The array is filled completely before it is assigned, so a failing entry leaves the
            // previous flowPoints in place.
            float[][] points = new float[entries.length][4];

            for (int i = 0; i < entries.length; ++i) {
                String[] parts = entries[i].split(",");
                if (parts.length != 4) {
                    throw new IllegalArgumentException("invalid OBMEDEX water flow point: " + entries[i]);
                }

                for (int j = 0; j < 4; ++j) {
                    points[i][j] = Float.parseFloat(parts[j]);
                }
            }

            type.flowPoints = points;
        }
    }

    // signed area test of point (px, pz) against the edge (ax, az) -> (bx, bz)
    public static float cross2D(float ax, float az, float bx, float bz, float px, float pz) {
        // Zero when the point lies on the line through a and b, and the sign differs between the
        // two sides; findWaterAt relies only on that sign.
        return (pz - az) * (bx - ax) - (px - ax) * (bz - az);
    }

    /**
     * Same bounds handling as getCell for one plane: null for a null array, a null column or any
     * index outside.
     */
    public static TerrainTile getCell2D(TerrainTile[][] tiles, int x, int z) {
        if (tiles != null && x >= 0 && x < tiles.length && tiles[x] != null && z >= 0 && z < tiles[x].length) {
            return tiles[x][z];
        } else {
            return null;
        }
    }

    // key of the 32 unit cell that holds a registered water tile
    public static long tileKey(int plane, int x, int z) {
        // Each coordinate is divided by 32, so one 128-unit tile spans four keys per axis. Lookups
        // in this file pass tileX << 7, which lands on the first of them; for example, tile 3
        // gives 384 / 32 = 12. Integer division truncates toward zero, so small negative
        // coordinates share key 0 with small positive ones. Plane sits at bit 56 and x at bit 28.
        long key = z / 32 | (long) plane << 56;
        return (long) (x / 32) << 28 | key;
    }

    // plane in the bits from 40 up, x in bits 20-39, z in bits 0-19
    public static long packKey(int plane, int x, int z) {
        // Coordinates are masked to 20 bits, so values from 0 to 1048575 round-trip through the
        // decoding in updateSurfaces (cell >> 20 & 0xfffff, cell & 0xfffff). A negative coordinate
        // is kept as its low 20 bits. Example: plane 1, x 3200, z 3210 packs to (1 << 40) | (3200
        // << 20) | 3210.
        long key = (long) plane << 40;
        key |= (long) z & 1048575L;
        key |= ((long) x & 1048575L) << 20;
        return key;
    }

    /**
     * Water raise of a tile in scene-local indices. Returns 0 for a null scene, a null tile array
     * or a plane outside it; otherwise computeCellHeight does the work with the scene's own
     * registry.
     */
    public static float getCellHeight(Camera scene, int plane, int x, int z) {
        if (scene != null && scene.tiles != null && plane >= 0 && plane < scene.tiles.length) {
            TerrainTile[][] level = scene.tiles[plane];
            return computeCellHeight(level, scene.water, plane, x, z);
        } else {
            return 0.0F;
        }
    }

    /**
     * Returns how far water lifts a tile above its ground. A registered, unblocked water tile is
     * raised by the weighted mean of its (2 * radius + 1)^2 neighbourhood times its strength,
     * clamped to 0..8 * strength. Registered flowing water on plane 0 is lifted to at least a
     * depth-based level. Tiles without water, or with strength 0 or below, give 0.
     */
    public static float computeCellHeight(TerrainTile[][] tiles, WaterRegistry registry, int plane, int x, int z) {
        TerrainTile tile = getCell2D(tiles, x, z);
        if (tile == null) {
            return 0.0F;
        }
        // Only dry-typed tiles on plane 0 with a known registry get the fixed raise; the box is in
        // world tile coordinates.
        if (registry != null && plane == 0 && tile.typeId <= 0) {
            int worldX = registry.mapOriginX + x;
            int worldZ = registry.mapOriginY + z;
            // fixed raise for one short stretch of tiles
            if (worldX >= 2909 && worldX <= 2916 && worldZ >= 3003 && worldZ <= 3004) {
                return 42.0F;
            }
        }
        if (tile.waterTypeId > 0 && !tile.blocked) {
            float strength = tile.strength;
            if (strength <= 0.0F) {
                return 0.0F;
            }

            int radius = tile.radius;
            // Radius 0 skips the neighbourhood and returns the full strength.
            if (radius <= 0) {
                return strength;
            }

            float count = 0.0F;
            float total = 0.0F;

            // The centre weight is 1 and every other cell gets falloff divided by its distance in
            // tiles. Example with radius 1, falloff 4 and every neighbour registered: 1 + 4 * 4 +
            // 4 * 4 / sqrt(2) = 28.31. Divided by radius 1 and by 9 cells that gives 3.15, so
            // strength 30 raises the tile by min(240, 94.4) = 94.4.
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    float weight;
                    if (dx == 0 && dz == 0) {
                        weight = 1.0F;
                    } else {
                        weight = tile.falloff / (float) Math.sqrt((double) (dz * dz + dx * dx));
                    }

                    float contribution = weight / (float) radius;
                    // neighbours without registered water pull the level down
                    if (registry == null || !registry.waterTiles.containsKey(tileKey(plane, (x + dx) << 7, (z + dz) << 7))) {
                        contribution = -contribution;
                    }

                    total += contribution;
                    count += 1.0F;
                }
            }

            if (count <= 0.0F) {
                return 0.0F;
            }
            // A negative mean, where unregistered neighbours outweigh registered ones, gives no
            // raise at all.
            float average = total / count;
            float raise = Math.max(0.0F, Math.min(strength * 8.0F, (average < 0.0F ? 0.0F : average) * strength));
            // Flowing plane-0 water that is itself registered gets at least depth * 227.2 + 32,
            // where depth is the waterDepthMap value divided by 8 and an absent entry counts as
            // 1.0. Example: depth 4 gives 0.5 * 227.2 + 32 = 145.6, and depth 8 gives 259.2.
            if (registry != null && plane == 0 && registry.mapOriginX != Integer.MIN_VALUE && registry.waterTiles.containsKey(tileKey(plane, x << 7, z << 7))) {
                ChunkMeta type = selectWaterType(registry.mapOriginX + x, registry.mapOriginY + z, tile.waterTypeId);
                if (type != null && type.isFlowing()) {
                    int originX = registry.mapOriginX;
                    float depth;
                    if (originX == Integer.MIN_VALUE) {
                        depth = 0.0F;
                    } else {
                        long key = packKey(plane, originX + x, registry.mapOriginY + z);
                        Object stored = registry.waterDepthMap.get(key);
                        // Stored depths run from 0 to 8, so depth here runs from 0 to 1.
                        depth = stored == null ? 1.0F : ((Integer) stored).intValue() / 8.0F;
                    }
                    return Math.max(raise, depth * 227.2F + 32.0F);
                }
            }
            return raise;
        }
        return 0.0F;
    }

    /**
     * Water surface height at fine coordinates relative to the base tile (baseX, baseZ), or NaN
     * for non-finite input or a point findWaterAt rejects. The four tile corners come from
     * sampleSmoothedHeight in world tile coordinates and are interpolated on the diagonal triangle
     * holding the point, as in sampleBilinear. The result is then lifted by half the type's
     * amplitude rounded to an integer; an amplitude of 6.4 adds round(3.2) = 3.
     */
    public final float getWaterSurfaceHeight(float x, float z, int plane, int baseX, int baseZ) {
        if (Float.isFinite(x) && Float.isFinite(z)) {
            float tileXf = x / 128.0F;
            // Math.floor keeps negative coordinates in the tile below, where a cast would truncate
            // toward zero; x = -10 gives tile -1, not 0.
            int tileX = (int) Math.floor((double) tileXf);
            float tileZf = z / 128.0F;
            int tileZ = (int) Math.floor((double) tileZf);
            ChunkMeta type = this.findWaterAt(x, z, plane, baseX, baseZ, tileX, tileZ);
            if (type == null) {
                return Float.NaN;
            } else {
                // Both maps are read once into locals, so all four corners use the same published
                // maps even if updateSurfaces replaces them meanwhile.
                Map heights = this.heightSamples;
                Map vertexHeights = this.edgeFlags;
                int worldX = baseX + tileX;
                int worldZ = baseZ + tileZ;
                float fracX = tileXf - (float) tileX;
                float fracZ = tileZf - (float) tileZ;
                float h00 = sampleSmoothedHeight(heights, vertexHeights, type, plane, worldX, worldZ);
                float h10 = sampleSmoothedHeight(heights, vertexHeights, type, plane, worldX + 1, worldZ);
                float h01 = sampleSmoothedHeight(heights, vertexHeights, type, plane, worldX, worldZ + 1);
                float h11 = sampleSmoothedHeight(heights, vertexHeights, type, plane, worldX + 1, worldZ + 1);
                float surface;
                if (fracX >= fracZ) {
                    float edge = Utils.blend(h10, h00, fracX, h00);
                    surface = Utils.blend(h11, h10, fracZ, edge);
                } else {
                    float edge = Utils.blend(h11, h01, fracX, h00);
                    surface = Utils.blend(h01, h00, fracZ, edge);
                }

                return surface + (float) Math.round(type.amplitude * 0.5F);
            }
        } else {
            return Float.NaN;
        }
    }

    /**
     * Upper bound of the water surface over the box x ± reachX, z ± reachZ. Returns NaN when the
     * tile under (x, z) is not water or no tile in the box contributes. Water that is not flowing
     * on plane 0 contributes its highest corner plus a margin. Flowing plane-0 water samples the
     * animated surface on a quarter-tile grid and caches each sample for the frame.
     */
    public final float computeMaxSurface(int plane, float x, float z, int baseX, int baseZ, float reachX, float reachZ) {
        // Only the centre tile is tested with findWaterAt; tiles around it are checked against
        // waterTiles and the type rules below, without the triangle test.
        if (this.findWaterAt(x, z, plane, baseX, baseZ, (int) Math.floor((double) (x / 128.0F)), (int) Math.floor((double) (z / 128.0F))) == null) {
            return Float.NaN;
        } else {
            float time = TerrainSync.currentTime();
            ShipWorld world = TerrainSync.currentWorld();
            int frame = GameClient.frameTick;
            Map heights = this.heightSamples;
            // cached samples are only valid for one frame and one set of heights
            if (this.lastTickCounter != frame || this.lastRegionMap != heights) {
                // Zeroing acts as emptying because every stored sample key is at least 1 for
                // non-negative tile keys.
                Arrays.fill(this.rippleSeen, 0L);
                this.lastTickCounter = frame;
                this.lastRegionMap = heights;
            }

            // Tiles are walked from floor((x - reachX) / 128) while their start is still within x
            // + reachX, so every tile the box touches is visited. For example, x 300 and reachX
            // 100 visit tiles 1, 2 and 3.
            float startX = (x - reachX) / 128.0F;
            int tileX = (int) Math.floor((double) startX);
            float highest = -Float.MAX_VALUE;

            while ((float) tileX * 128.0F <= x + reachX) {
                float endX = x + reachX;
                float startZ = (z - reachZ) / 128.0F;
                int tileZ = (int) Math.floor((double) startZ);

                while ((float) tileZ * 128.0F <= z + reachZ) {
                    float endZ = z + reachZ;
                    float surface = -Float.MAX_VALUE;
                    ListItem item = (ListItem) this.waterTiles.get(tileKey(plane, tileX << 7, tileZ << 7));
                    if (item != null) {
                        int worldX = baseX + tileX;
                        int worldZ = baseZ + tileZ;
                        ChunkMeta type = selectWaterType(worldX, worldZ, item.waterTypeId);
                        // Types with depth 0 or below never count, and flowing plane-0 water with
                        // depth 0 in waterDepthMap is skipped, as in findWaterAt.
                        if (type != null && !(type.depth <= 0.0F)) {
                            long key = packKey(plane, worldX, worldZ);
                            boolean flowing = plane == 0 && type.isFlowing();
                            if (!flowing || ((Integer) this.waterDepthMap.getOrDefault(key, 8)).intValue() != 0) {
                                Map samples = this.heightSamples;
                                Map vertexHeights = this.edgeFlags;
                                int nextX = worldX + 1;
                                int nextZ = worldZ + 1;
                                float h00 = sampleSmoothedHeight(samples, vertexHeights, type, plane, worldX, worldZ);
                                float h10 = sampleSmoothedHeight(samples, vertexHeights, type, plane, nextX, worldZ);
                                float h01 = sampleSmoothedHeight(samples, vertexHeights, type, plane, worldX, nextZ);
                                float h11 = sampleSmoothedHeight(samples, vertexHeights, type, plane, nextX, nextZ);
                                float offset = (float) Math.round(type.amplitude * 0.5F);
                                // Water that is not flowing on plane 0 uses the highest of its
                                // four corners, plus the half-amplitude offset, plus 1.15 times
                                // the magnitude of the amplitude.
                                if (!flowing) {
                                    float top = Math.max(Math.max(h00, h10), Math.max(h01, h11)) + offset;
                                    surface = Math.abs(type.amplitude) * 1.15F + top;
                                } else {
                                    // renderDetail picks the samples per tile edge: 4 at detail 4
                                    // or more, 2 at detail 2 or 3, otherwise 1. Sample indices
                                    // always run from 0 to 4 in quarter tiles, so stride = 4 /
                                    // steps keeps the coarser samples on that same grid.
                                    int detail = GameClient.getDetailLevel();
                                    int steps;
                                    if (detail >= 4) {
                                        steps = 4;
                                    } else if (detail >= 2) {
                                        steps = 2;
                                    } else {
                                        steps = 1;
                                    }
                                    int stride = 4 / steps;
                                    float tileXf = (float) tileX;
                                    float tileZf = (float) tileZ;
                                    float stepsF = (float) steps;
                                    // Index range the box covers inside this tile, clamped to the
                                    // tile and snapped to the stride. Example: with steps 2 and a
                                    // box covering the whole tile, fromX is 0 and toX is 2 * 2 =
                                    // 4, so samples sit at indices 0, 2 and 4, which are fractions
                                    // 0, 0.5 and 1.
                                    int fromX = Math.max(0, (int) Math.floor((double) ((startX - tileXf) * stepsF))) * stride;
                                    int toX = Math.min(steps, (int) Math.ceil((double) ((endX / 128.0F - tileXf) * stepsF))) * stride;
                                    int fromZ = Math.max(0, (int) Math.floor((double) ((startZ - tileZf) * stepsF))) * stride;
                                    int toZ = Math.min(steps, (int) Math.ceil((double) (stepsF * (endZ / 128.0F - tileZf)))) * stride;
                                    // chunk border tiles and tiles with explicit triangles are sampled at full resolution
                                    boolean edge = (worldX & 15) == 0 || (worldX & 15) == 15 || (worldZ & 15) == 0 || (worldZ & 15) == 15 || this.flowVectors.containsKey(key);
                                    // Edge tiles step by 1 even though fromX and toX were snapped
                                    // to a coarser stride, so they get every quarter-tile sample
                                    // within that range.
                                    int step = edge ? 1 : stride;
                                    // Depth weights at the four corners, each the 2x2 average from
                                    // averageBlend, later interpolated to the sample point.
                                    float blend00 = averageBlend(this.waterDepthMap, plane, worldX, worldZ);
                                    float blend10 = averageBlend(this.waterDepthMap, plane, nextX, worldZ);
                                    float blend01 = averageBlend(this.waterDepthMap, plane, worldX, nextZ);
                                    float blend11 = averageBlend(this.waterDepthMap, plane, nextX, nextZ);

                                    float tileMax;
                                    for (tileMax = -Float.MAX_VALUE; fromX <= toX; fromX += step) {
                                        for (int sampleZ = fromZ; sampleZ <= toZ; sampleZ += step) {
                                            // fromX * 5 + sampleZ runs from 0 to 24, below 32, so
                                            // shifting the tile key left by 5 keeps keys of
                                            // different tiles and samples apart. The + 1 keeps
                                            // every key above zero for non-negative tile keys, so
                                            // a cleared slot never matches.
                                            long sampleKey = fromX * 5L + (key << 5) + sampleZ + 1L;
                                            long[] seen = this.rippleSeen;
                                            // The slot is a mixed hash of the key, masked to the
                                            // array. A different key in the slot only means this
                                            // sample is recomputed and overwrites it.
                                            int slot = (int) (sampleKey >>> 13 ^ sampleKey ^ sampleKey >>> 29) & seen.length - 1;
                                            if (seen[slot] != sampleKey) {
                                                float fracX = (float) fromX * 0.25F;
                                                float fracZ = (float) sampleZ * 0.25F;
                                                // Slopes of the corner triangle that holds the
                                                // sample, with the same split as the surface
                                                // interpolation: fracX >= fracZ uses the h00-h10-h11
                                                // triangle.
                                                float slopeX = fracX >= fracZ ? h10 - h00 : h11 - h01;
                                                float slopeZ = fracX >= fracZ ? h11 - h10 : h01 - h00;
                                                // steep slopes calm the waves down
                                                float calm = Math.max(0.0F, Math.min(1.0F, ((float) (1.0 / Math.sqrt((slopeZ * slopeZ + slopeX * slopeX) / 16384.0 + 1.0)) - 0.55F) / 0.35F));
                                                // Bilinear blend of the corner depth weights at the
                                                // sample point; together with calm it is passed to
                                                // Utils.smoothRamp to scale the wave.
                                                float depthBlend = ((blend11 - blend01) * fracX + blend01) * fracZ + (1.0F - fracZ) * Utils.blend(blend10, blend00, fracX, blend00);
                                                float waveScale = Utils.smoothRamp(calm, 2.0F, 3.0F, depthBlend * calm * calm);
                                                // Height of the flat corner triangle at the sample,
                                                // built from h00, the two slopes and the
                                                // half-amplitude offset through Utils.mulAdd.
                                                float base = Utils.mulAdd(slopeZ, fracZ, slopeX * fracX + h00, offset);
                                                float glow;
                                                if (world == null) {
                                                    glow = 0.0F;
                                                } else {
                                                    glow = world.swellHeightAt((float) worldX + fracX, (float) worldZ + fracZ);
                                                }
                                                float sampleWorldX = (float) worldX + fracX;
                                                float sampleWorldZ = (float) worldZ + fracZ;
                                                // The wave height from SeaSurface is scaled by 128
                                                // and subtracted, the impact term from
                                                // WaterShaderUniforms is added on top, and the
                                                // stored value never drops below the flat base.
                                                float waved = base - SeaSurface.waveHeight(time, sampleWorldX, sampleWorldZ, waveScale, glow) * 128.0F;
                                                float impacted = WaterShaderUniforms.impactStrength(sampleWorldX, sampleWorldZ, base) + waved;
                                                this.rippleHeights[slot] = Math.max(base, impacted);
                                                this.rippleSeen[slot] = sampleKey;
                                            }

                                            tileMax = Math.max(tileMax, this.rippleHeights[slot]);
                                        }
                                    }

                                    // Flowing tiles add a margin over their highest sample: 6 on
                                    // edge tiles and 2 elsewhere.
                                    surface = tileMax + (edge ? 6.0F : 2.0F);
                                }
                            }
                        }
                    }

                    highest = Math.max(highest, surface);
                    ++tileZ;
                }

                ++tileX;
            }

            // A value still equal to the start means no tile contributed, which is reported as NaN
            // rather than a huge negative height.
            return highest == -Float.MAX_VALUE ? Float.NaN : highest;
        }
    }

    static {
        // Registers the type ids accepted as water; their order has no effect since they go into a
        // set.
        int[] ids = new int[]{669, 651, 174, 61, 31, 1096, 1, 24, 25, 137, 138, 336, 598, 638, 639, 650, 668, 670, 671, 701, 763, 781, 782, 786, 895, 896, 1499, 1500, 1501, 1502, 1503};
        int count = ids.length;

        for (int i = 0; i < count; ++i) {
            waterTypeIds.add(ids[i]);
        }

        // The presets are separate objects even where their arguments match, so changing a field
        // on one preset leaves the others alone.
        lakeWaterType = new ChunkMeta(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -16, 1, 150.0F);
        lakeWaterAltType = new ChunkMeta(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -5, 1, 150.0F);
        pondWaterType = new ChunkMeta(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -2, 1, 0.0F);
        marshWaterType = new ChunkMeta(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -16, 1, 150.0F);
        marshFarWaterType = new ChunkMeta(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, 24, 1, 150.0F);
        fogWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 94.0F, 30, 1, 64.0F);
        mistWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, 10, 0, 64.0F);
        oceanWaterType = new ChunkMeta(true, 1.6F, 12.8F, 0.0F, -1.0F, 1.3F, false, 1.0F, 0.05F, 0.015F, 64.0F, -84, 1, 0.0F);
        seaWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, 0, 0, 64.0F);
        rapidsWaterType = new ChunkMeta(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.22500001F, true, 0.0F, 0.15F, 0.0F, 94.0F, 15, 1, 64.0F);
        cascadeWaterType = new ChunkMeta(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 164.0F, 0, 1, 800.0F);
        reservoirWaterType = new ChunkMeta(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 84.0F, 15, 1, 64.0F);
        glacierWaterType = new ChunkMeta(true, 19.2F, 128.0F, 0.0F, -1.0F, 0.625F, false, 0.0F, 0.15F, 0.0F, 64.0F, -300, 0, 64.0F);
        tidalWaterType = new ChunkMeta(true, 3.2F, 25.6F, 0.0F, -1.0F, 1.3F, false, 1.0F, 0.1F, 0.0F, 64.0F, 0, 0, 64.0F);
        reefWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, -70, 0, 64.0F);
        stillWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 40, 1, 32.0F);
        defaultWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 94.0F, 0, 1, 64.0F);
        deepWaterType = new ChunkMeta(true, 16.0F, 256.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 94.0F, -30, 2, 64.0F);
        channelWaterType = new ChunkMeta(false, 3.2F, 51.2F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.1F, 0.1F, 94.0F, -4, 1, 512.0F);
        pondEdgeWaterType = new ChunkMeta(false, 0.0F, 51.2F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.1F, 0.1F, 64.0F, -16, 1, 0.0F);
        canalWaterType = new ChunkMeta(true, 16.0F, 256.0F, 0.5F, 0.015F, 0.8F, false, 0.0F, 0.0F, -0.25F, 94.0F, 0, 1, 256.0F);
        swampWaterType = new ChunkMeta(true, 4.8F, 38.4F, 0.5F, 0.01F, 1.0F, false, 0.0F, -0.075F, 0.0F, 65.0F, -30, 1, 64.0F);
        bogWaterType = new ChunkMeta(true, 4.8F, 38.4F, 0.5F, 0.01F, 1.0F, false, 0.0F, -0.075F, 0.0F, 94.0F, 40, 1, 64.0F);
        flowWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
        flowWaterTypeB = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
        flowWaterTypeC = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
        rockpoolWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
        riverWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 114.0F, 10, 1, 64.0F);
        creekWaterType = new ChunkMeta(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 12, 1, 128.0F);
        wetlandWaterType = new ChunkMeta(true, 16.0F, 256.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 84.0F, 0, 1, 64.0F);
        brineWaterType = new ChunkMeta(true, 3.2F, 25.6F, 0.5F, 0.01F, 1.5F, false, 0.0F, 0.0F, -0.25F, 114.0F, -89, 1, 64.0F);
        saltWaterType = new ChunkMeta(true, 6.4F, 51.2F, 0.5F, 0.01F, 1.5F, false, 0.0F, 0.0F, -0.25F, 94.0F, 4, 1, 64.0F);
        lakeWaterType.mask = -1;
        lakeWaterType.alpha = 140;
        lakeWaterType.period = 519;
        lakeWaterType.tint = 5985322;
        lakeWaterAltType.mask = -1;
        lakeWaterAltType.alpha = 140;
        lakeWaterAltType.period = 519;
        lakeWaterAltType.tint = 5985322;
        pondWaterType.mask = -1;
        pondWaterType.alpha = 255;
        pondWaterType.period = 613;
        pondWaterType.tint = 11774351;
        marshWaterType.mask = -1;
        marshWaterType.alpha = 140;
        marshWaterType.period = 519;
        marshWaterType.tint = 5985322;
        marshFarWaterType.mask = -1;
        marshFarWaterType.alpha = 140;
        marshFarWaterType.period = 626;
        marshFarWaterType.tint = 4802114;
        fogWaterType.mask = 16777215;
        fogWaterType.alpha = 255;
        fogWaterType.period = 400;
        fogWaterType.tint = 3024928;
        mistWaterType.mask = 16777215;
        mistWaterType.alpha = 255;
        mistWaterType.period = 400;
        mistWaterType.tint = 3024928;
        oceanWaterType.mask = 16777215;
        oceanWaterType.alpha = 512;
        oceanWaterType.period = 400;
        oceanWaterType.tint = 3024928;
        seaWaterType.mask = 16777215;
        seaWaterType.alpha = 255;
        seaWaterType.period = 400;
        seaWaterType.tint = 3024928;
        rapidsWaterType.mask = -1;
        rapidsWaterType.alpha = 255;
        rapidsWaterType.period = 400;
        rapidsWaterType.tint = 3024928;
        cascadeWaterType.mask = 16777215;
        cascadeWaterType.alpha = 255;
        cascadeWaterType.period = 1389;
        cascadeWaterType.tint = 3024928;
        reservoirWaterType.mask = -1;
        reservoirWaterType.alpha = 255;
        reservoirWaterType.period = 400;
        reservoirWaterType.tint = 3024928;
        glacierWaterType.mask = 12804865;
        glacierWaterType.alpha = 255;
        glacierWaterType.period = 99;
        glacierWaterType.tint = 3024928;
        tidalWaterType.mask = 16777215;
        tidalWaterType.alpha = 255;
        tidalWaterType.period = 400;
        tidalWaterType.tint = 3024928;
        reefWaterType.mask = 16777215;
        reefWaterType.alpha = 255;
        reefWaterType.period = 400;
        reefWaterType.tint = 3024928;
        stillWaterType.mask = -1;
        stillWaterType.alpha = 100;
        stillWaterType.period = 524;
        stillWaterType.tint = 12895949;
        defaultWaterType.mask = -1;
        defaultWaterType.alpha = 100;
        defaultWaterType.period = 512;
        defaultWaterType.tint = 6373407;
        deepWaterType.mask = -1;
        deepWaterType.alpha = 100;
        deepWaterType.period = 512;
        deepWaterType.tint = 6373407;
        channelWaterType.mask = -1;
        channelWaterType.alpha = 100;
        channelWaterType.period = 512;
        channelWaterType.tint = 6373407;
        pondEdgeWaterType.mask = -1;
        pondEdgeWaterType.alpha = 100;
        pondEdgeWaterType.period = 512;
        pondEdgeWaterType.tint = 6373407;
        canalWaterType.mask = -1;
        canalWaterType.alpha = 140;
        canalWaterType.period = 512;
        canalWaterType.tint = 4734248;
        swampWaterType.mask = -1;
        swampWaterType.alpha = 250;
        swampWaterType.period = 626;
        swampWaterType.tint = 4143674;
        bogWaterType.mask = -1;
        bogWaterType.alpha = 220;
        bogWaterType.period = 626;
        bogWaterType.tint = 4143674;
        flowWaterType.mask = -1;
        flowWaterType.alpha = 100;
        flowWaterType.period = 512;
        flowWaterType.tint = 6373407;
        flowWaterTypeB.mask = -1;
        flowWaterTypeB.alpha = 100;
        flowWaterTypeB.period = 512;
        flowWaterTypeB.tint = 6373407;
        flowWaterTypeC.mask = -1;
        flowWaterTypeC.alpha = 120;
        flowWaterTypeC.period = 512;
        flowWaterTypeC.tint = 6373407;
        rockpoolWaterType.mask = -1;
        rockpoolWaterType.alpha = 170;
        rockpoolWaterType.period = 400;
        rockpoolWaterType.tint = 3619124;
        riverWaterType.mask = -1;
        riverWaterType.alpha = 100;
        riverWaterType.period = 512;
        riverWaterType.tint = 6373407;
        creekWaterType.mask = -1;
        creekWaterType.alpha = 100;
        creekWaterType.period = 512;
        creekWaterType.tint = 6373407;
        wetlandWaterType.mask = -1;
        wetlandWaterType.alpha = 100;
        wetlandWaterType.period = 512;
        wetlandWaterType.tint = 6373407;
        brineWaterType.mask = 7869959;
        brineWaterType.alpha = 255;
        brineWaterType.period = 400;
        brineWaterType.tint = 5525045;
        saltWaterType.mask = 7869959;
        saltWaterType.alpha = 255;
        saltWaterType.period = 400;
        saltWaterType.tint = 5525045;
        // strength and falloff are copied onto each covered TerrainTile by rebuildCells and
        // updateSurfaces and drive computeCellHeight. Strength 0 (mist, ocean, sea, glacier,
        // tidal, reef, pondEdge) means those tiles never get a raise there, not even the flowing
        // depth level.
        lakeWaterType.strength = 8.0F;
        lakeWaterType.falloff = 4.0F;
        lakeWaterAltType.strength = 8.0F;
        lakeWaterAltType.falloff = 8.0F;
        pondWaterType.strength = 8.0F;
        pondWaterType.falloff = 5.0F;
        marshWaterType.strength = 8.0F;
        marshWaterType.falloff = 4.0F;
        marshFarWaterType.strength = 8.0F;
        marshFarWaterType.falloff = 8.0F;
        fogWaterType.strength = 30.0F;
        fogWaterType.falloff = 4.0F;
        mistWaterType.strength = 0.0F;
        mistWaterType.falloff = 4.0F;
        oceanWaterType.strength = 0.0F;
        oceanWaterType.falloff = 5.0F;
        seaWaterType.strength = 0.0F;
        seaWaterType.falloff = 4.0F;
        rapidsWaterType.strength = 30.0F;
        rapidsWaterType.falloff = 4.0F;
        cascadeWaterType.strength = 100.0F;
        cascadeWaterType.falloff = 4.0F;
        reservoirWaterType.strength = 20.0F;
        reservoirWaterType.falloff = 4.0F;
        glacierWaterType.strength = 0.0F;
        glacierWaterType.falloff = 4.0F;
        tidalWaterType.strength = 0.0F;
        tidalWaterType.falloff = 4.0F;
        reefWaterType.strength = 0.0F;
        reefWaterType.falloff = 4.0F;
        stillWaterType.strength = 30.0F;
        stillWaterType.falloff = 4.0F;
        defaultWaterType.strength = 30.0F;
        defaultWaterType.falloff = 5.0F;
        deepWaterType.strength = 30.0F;
        deepWaterType.falloff = 32.0F;
        channelWaterType.strength = 30.0F;
        channelWaterType.falloff = 6.0F;
        pondEdgeWaterType.strength = 0.0F;
        pondEdgeWaterType.falloff = 5.0F;
        canalWaterType.strength = 30.0F;
        canalWaterType.falloff = 5.0F;
        swampWaterType.strength = 1.0F;
        swampWaterType.falloff = 5.0F;
        bogWaterType.strength = 30.0F;
        bogWaterType.falloff = 5.0F;
        flowWaterType.strength = 30.0F;
        flowWaterType.falloff = 5.0F;
        flowWaterTypeB.strength = 30.0F;
        flowWaterTypeB.falloff = 5.0F;
        flowWaterTypeC.strength = 30.0F;
        flowWaterTypeC.falloff = 5.0F;
        rockpoolWaterType.strength = 30.0F;
        rockpoolWaterType.falloff = 5.0F;
        riverWaterType.strength = 50.0F;
        riverWaterType.falloff = 5.0F;
        creekWaterType.strength = 30.0F;
        creekWaterType.falloff = 5.0F;
        wetlandWaterType.strength = 20.0F;
        wetlandWaterType.falloff = 5.0F;
        brineWaterType.strength = 50.0F;
        brineWaterType.falloff = 5.0F;
        saltWaterType.strength = 30.0F;
        saltWaterType.falloff = 5.0F;
        // variant and wavy set how far around each registered tile the footprint reaches.
        // rebuildCells and updateSurfaces pass variant, together with the tile's extended flag or
        // with wavy, to Utils.clampInt to get the cells before and after the tile on each axis.
        lakeWaterType.variant = 1;
        lakeWaterType.wavy = true;
        lakeWaterAltType.variant = 1;
        lakeWaterAltType.wavy = true;
        pondWaterType.variant = 2;
        pondWaterType.wavy = true;
        marshWaterType.variant = 1;
        marshWaterType.wavy = true;
        marshFarWaterType.variant = 2;
        marshFarWaterType.wavy = true;
        fogWaterType.variant = 0;
        fogWaterType.wavy = false;
        mistWaterType.variant = 0;
        mistWaterType.wavy = false;
        oceanWaterType.variant = 0;
        oceanWaterType.wavy = false;
        seaWaterType.variant = 0;
        seaWaterType.wavy = false;
        rapidsWaterType.variant = 1;
        rapidsWaterType.wavy = false;
        cascadeWaterType.variant = 1;
        cascadeWaterType.wavy = true;
        reservoirWaterType.variant = 0;
        reservoirWaterType.wavy = false;
        glacierWaterType.variant = 3;
        glacierWaterType.wavy = false;
        tidalWaterType.variant = 0;
        tidalWaterType.wavy = false;
        reefWaterType.variant = 4;
        reefWaterType.wavy = false;
        stillWaterType.variant = 1;
        stillWaterType.wavy = true;
        defaultWaterType.variant = 2;
        defaultWaterType.wavy = false;
        deepWaterType.variant = 1;
        deepWaterType.wavy = false;
        channelWaterType.variant = 1;
        channelWaterType.wavy = true;
        pondEdgeWaterType.variant = -1;
        pondEdgeWaterType.wavy = true;
        canalWaterType.variant = 1;
        canalWaterType.wavy = true;
        swampWaterType.variant = 2;
        swampWaterType.wavy = false;
        bogWaterType.variant = 2;
        bogWaterType.wavy = false;
        flowWaterType.variant = 2;
        flowWaterType.wavy = false;
        flowWaterTypeB.variant = 2;
        flowWaterTypeB.wavy = false;
        flowWaterTypeC.variant = 2;
        flowWaterTypeC.wavy = false;
        rockpoolWaterType.variant = 2;
        rockpoolWaterType.wavy = false;
        riverWaterType.variant = 2;
        riverWaterType.wavy = false;
        creekWaterType.variant = 0;
        creekWaterType.wavy = true;
        wetlandWaterType.variant = 2;
        wetlandWaterType.wavy = false;
        brineWaterType.variant = 16;
        brineWaterType.wavy = false;
        saltWaterType.variant = 2;
        saltWaterType.wavy = true;
        // Flow points are parsed during class initialization. A malformed entry throws out of the
        // static block, so the class fails with ExceptionInInitializerError.
        parseFlowPoints(stillWaterType, "2877,5347,1,-1;2893,5338,1,-1;2905,5324,0,-1;2904,5312,0,-1;2908,5303,1,-1;2913,5302,1,0;2920,5302,1,0;2928,5302,1,0;2933,5300,1,-1;2937,5293,0,-1;2935,5287,-1,-1;2932,5284,0,-1;2927,5280,-1,0;2923,5278,0,-1;2922,5269,0,-1;2917,5264,-1,-1");
        parseFlowPoints(tidalWaterType, "3364,3932,-1,-1;3364,3939,-1,1;3370,3939,1,1;3370,3932,1,-1");
        parseFlowPoints(rockpoolWaterType, "1766,5371,-1,-1;1759,5371,1,-1;1762,5367,0,-1;1762,5364,-1,0;1760,5364,-1,0;1758,5363,-1,0;1755,5363,-1,-1;1751,5359,-1,-1;1748,5356,-1,-1;1745,5354,-1,-1;1743,5352,0,-1;1743,5348,1,0;1748,5347,1,0;1750,5346,1,0;1751,5346,1,0;1752,5346,1,0;1753,5346,1,0;1749,5352,0,-1");
        parseFlowPoints(oceanWaterType, "1751,5281,0,0.5;1752,5283,1,0;1754,5284,0,1;1753,5289,1,0;1752,5281,0,0.5;1751,5283,-1,0;1748,5284,0,1;1749,5289,-1,0");
        parseFlowPoints(riverWaterType, "2912,2951,1,1;2916,2960,0,1;2913,2967,0.5,1;2914,2970,0,1;2913,2973,-1,1;2912,2976,0,1;2913,2978,0.5,1;2914,2981,0,1;2914,2985,0,1;2912,2988,-1,1;2909,2991,0,1;2909,2995,1,1;2911,2998,0,1;2912,3003,0,1;2912,3009,1,1;2917,3007,1.125,0;2926,3009,-1,1;2918,3014,0,1;2918,3020,0,1;2916,3028,-1,1;2913,3030,-1,0;2909,3032,0,1;2910,3036,1,1;2911,3040,0,1;2908,3050,0,1;2908,3057,-1,1;2905,3059,0,1;2905,3063,1,1;2907,3066,0,1;2907,3071,0,1;2907,3075,-1,1;2905,3078,0,1;2903,3082,-0.125,1;2901,3085,-1,0;2894,3085,-1,0;2889,3087,-1,0.5;2888,3090,0,1;2889,3095,1,1;2893,3099,1,1;2896,3102,-0.125,1;2895,3105,-0.5,1;2894,3109,-0.5,1;2893,3113,-0.5,1;2919,2951,1,-1;2924,2949,1,0;2932,2949,1,0;2937,2950,1,0.5;2940,2951,1,0;2943,2949,1,-1;2947,2948,1,0;2909,2954,-1,0;2905,2959,0,1;2904,2964,0,1;2903,2967,-1,1;2901,2969,1,0;2898,2970,-1,1;2897,2973,-1,0;2895,2974,-1,1;2891,2974,-1,0;2884,2974,-1,0;2877,2974,-1,0.125;2870,2975,-1,0;2866,2974,-1,-0.125;2863,2974,-1,0;2859,2974,-1,0.125;2855,2975,-1,0;2851,2974,-1,0;2847,2973,-1,-0.125;2842,2972,-1,0;2836,2972,-1,0;2832,2973,-1,0;2828,2972,-1,-0.5;2824,2971,-1,0;2820,2971,-1,0.25;2816,2970,-1,-0.25;2810,2968,-1,-0.25;2805,2966,-1,0;2799,2965,-1,-0.25;2793,2963,-1,0;2788,2963,-1,-0.25");
        parseFlowPoints(flowWaterType, "3108,3554,0,-1;3112,3548,1,-1;3121,3535,1,-1;3127,3523,1,0;3131,3520,0,-1;3131,3513,-1,-1;3129,3510,0,-1;3126,3501,-1,-1;3119,3493,-1,-0.125;3110,3490,-1,-1;3107,3484,-1,-1;3104,3480,-0.2,-1;3103,3475,-0.1,-1;3102,3470,0,-1;3102,3465,0,-1;3102,3459,0,-1;3102,3454,0,-1;3102,3448,0,-1;3109,3437,1,-0.125;3111,3435,0,-1;3108,3428,-1,-0.125;3105,3423,0,-1;3106,3416,1,-1;3108,3412,0,-1;3110,3406,1,-1;3110,3401,0,-1;3114,3396,1,-1;3121,3389,1,0;3137,3388,1,0;3147,3380,0,-1;3150,3367,0,-1;3154,3354,1,-1;3161,3351,1,0;3172,3350,1,0;3181,3348,1,-1;3191,3343,1,-1;3206,3331,0,-1;3204,3337,1,-1;3208,3324,1,-1;3215,3317,0,-1;3216,3310,0,-1;3216,3305,0,-1;3216,3300,0,-1;3216,3296,0,-1;3219,3285,1,-1;3230,3273,1,-1;3235,3267,0,-1;3235,3261,0,-1;3236,3257,0,-1;3236,3251,0,-1;3237,3243,0,-1;3239,3235,1,-1;3249,3220,1,0;3253,3219,1,-1;3259,3213,0,-1;3260,3207,0,-1;3259,3194,0,-1;3258,3189,-1,-1;3254,3184,-1,-1;3252,3180,0,-1;3252,3175,0,-1;3252,3170,0,-1;3252,3165,0,-1;3252,3160,0,-1;3252,3155,0,-1");
        parseFlowPoints(creekWaterType, "2804,3017,-1,0;2795,3017,-1,0;2790,3017,-1,0.5;2783,3020,-1,1;2776,3026,-1,1;2771,3030,-1,1;2767,3031,-1,0");
        parseFlowPoints(flowWaterTypeB, "3369,3129,0,-1;3366,3126,1,-1;3360,3122,1,-1;3356,3118,0,-1;3354,3110,-1,-1;3348,3104,0,-1;3349,3099,1,-1;3354,3095,1,-1;3363,3091,1,-0.5;3369,3088,1,-0.5;3372,3082,0,-1;3372,3076,-0.5,-0.5;3367,3070,-0.5,-0.5;3370,3064,0,-1;3371,3058,0.25,-1;3375,3052,0.5,-1;3378,3046,0.25,-1;3383,3039,0,-1;3383,3035,0,-1;3378,3028,-1,-1;3373,3024,-1,-0.75;3367,3021,-0.5,-0.5;3365,3017,0,-0.75;3367,3013,0.5,-1;3370,3008,1,-1;3375,3000,1,-1;3387,2999,-1,-1;3381,2991,1,-1;3386,2985,0,-1;3385,2978,0,-1;3385,2971,-0.25,-1;3383,2965,0,-1;3380,2960,-1,-1;3372,2954,-1,-1;3366,2950,-1,-1;3362,2946,0,-1;3360,2939,-1,-1;3355,2933,-1,-1;3357,2921,-1,1;3349,2927,-1,0;3343,2926,-1,0.25;3336,2925,-1,-0.5;3331,2921,-1,0;3322,2919,-1,-0.1;3312,2919,-1,0;3307,2921,-1,-0.1;3299,2917,-1,-0.25;3295,2915,-1,-1;3291,2909,-1,-1;3288,2902,-1,0;3279,2900,-1,0;3271,2898,-1,-1;3269,2892,0,-1;3266,2885,-1,-1;3262,2877,0,-1;3264,2870,0,-1;3264,2862,0,-1;3264,2854,0,-1;3279,2856,0,-1;3280,2856,0,-1;3282,2848,0,-1;3283,2848,0,-1;3265,2843,0,-1;3265,2835,0,-1;3265,2826,0,-1;3265,2820,0.5,-1;3268,2816,0.25,-1;3269,2807,0,-1;3269,2798,0,-1;3273,2792,0.5,-1;3274,2784,0,-1;3273,2778,-0.25,-1;3271,2770,0,-1;3271,2761,0,-1;3273,2754,0,-1");
        parseFlowPoints(flowWaterTypeC, "3422,3488,1,0;3426,3487,1,-1;3428,34847,0.75,-1;3430,3480,0.5,-1;3431,3476,0,-1;3430,3473,-0.5,-1;3425,3469,-1,-1;3421,3465,-1,-1;3416,3462,-1,-1;3413,3459,-0.5,-1;3412,3455,0,-1;3410,3451,-1,-1;3406,3449,-1,0;3403,3447,-1,-1;3403,3445,0,-1;3404,3439,0.5,-1;3405,3434,0,-1;3405,3433,-0.5,-1;3402,3425,0,-1;3402,3422,0.5,-1;3404,3419,0,-1;3405,3412,-0.5,-1;3402,3407,0,-1;3402,3403,0,-1;3402,3397,0.5,-1;3402,3394,0.25,-1;3399,3387,0,-1;3403,3382,-1,-1;3387,3380,1,-1;3377,3370,1,-1;3388,3368,0,-1;3394,3368,0,-1;3359,3363,1,-1;3364,3357,1,-0.5;3370,3353,1,-1;3389,3360,0,-1;3394,3360,0,-1;3384,3360,0,-1;3389,3352,0,-1;3394,3352,0,-1;3384,3352,0,-1;3389,3344,1,-1;3394,3344,0,-1;3384,3344,0,-1;3384,3336,0.5,-1;3389,3336,1,-1;3394,3336,0.5,-1;3399,3336,0.5,0.5;3404,3336,0.5,1;3409,3336,0.5,0.5;3414,3336,0.5,-1;3394,3328,1,-1;3399,3328,1,-1;3404,3328,1,-1;3409,3328,1,-1;3414,3328,1,-1;3419,3328,1,-1;3399,3320,1,-1;3404,3320,1,-1;3409,3320,1,-1;3414,3320,1,-1;3419,3320,1,-1;3416,3315,0,-1;3417,3310,0,-1;3417,3304,-0.25,-1;3416,3299,-0.25,-1;3416,3296,-0.5,-1;3414,3289,0,-1;3414,3283,0,-1;3414,3280,0.25,-1;3416,3277,0.5,-1;3419,3274,0,-1;3419,3271,0.25,-1;3421,3265,0,-1;3422,3259,0,-1;3421,3253,0,-1;3422,3247,0,-1;3422,3242,0,-1;3423,3236,0,-1;3422,3231,0,-1;3421,3225,0,-1;3423,3217,0,-1;3422,3212,0.25,-1;3423,3208,0.25,-1");
        List entries = Registry.entries;
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        deepFrameTraceEnabled = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
        sharedWaterCache = new ConcurrentHashMap();
    }

    /**
     * Drops every registered tile, all ripple state and the published lookup maps, and bumps
     * version so the next updateSurfaces cannot take its unchanged early return. waterDepthMap and
     * waterBodies are left to updateSurfaces, which clears them when it finds no tiles.
     */
    public final void invalidate() {
        this.resetAll();
        this.lastRegionMap = null;
        this.heightSamples = Collections.emptyMap();
        this.edgeFlags = Collections.emptyMap();
        this.flowVectors = Collections.emptyMap();
        this.waterTiles.clear();
        this.version.incrementAndGet();
    }

    /**
     * Returns the water type at fine point (x, z) in tile (tileX, tileZ), or null. The tile must
     * be registered, updateSurfaces must have published non-empty height samples, the type must
     * have positive depth, and flowing plane-0 water must not have depth 0. Where flowVectors
     * holds triangles for the tile, the point must also lie inside one of them.
     */
    public final ChunkMeta findWaterAt(float x, float z, int plane, int baseX, int baseZ, int tileX, int tileZ) {
        long tile = tileKey(plane, tileX << 7, tileZ << 7);
        ListItem item = (ListItem) this.waterTiles.get(tile);
        if (item == null) {
            return null;
        } else if (this.heightSamples.isEmpty()) {
            return null;
        } else {
            int worldX = baseX + tileX;
            int worldZ = baseZ + tileZ;
            ChunkMeta type = selectWaterType(worldX, worldZ, item.waterTypeId);
            if (type != null && !(type.depth <= 0.0F)) {
                long key = packKey(plane, worldX, worldZ);
                boolean flowing = plane == 0 && type.isFlowing();
                // An absent depth defaults to 8, so tiles that updateSurfaces never measured still
                // count as water.
                if (flowing && ((Integer) this.waterDepthMap.getOrDefault(key, 8)).intValue() == 0) {
                    return null;
                } else {
                    float[] triangles = (float[]) this.flowVectors.get(key);
                    // Tile-local position from 0 to 1, in the same units updateSurfaces uses for
                    // the triangle corners.
                    float localX = x / 128.0F - (float) tileX;
                    float localZ = z / 128.0F - (float) tileZ;
                    // with explicit triangles the point has to lie inside one of them
                    if (triangles != null) {
                        int i = 0;
                        while (true) {
                            // Running past the last triangle, or getting an empty array, means the
                            // point is outside every triangle.
                            if (i >= triangles.length) {
                                return null;
                            }
                            float edgeA = cross2D(triangles[i], triangles[i + 1], triangles[i + 2], triangles[i + 3], localX, localZ);
                            float edgeB = cross2D(triangles[i + 2], triangles[i + 3], triangles[i + 4], triangles[i + 5], localX, localZ);
                            float edgeC = cross2D(triangles[i + 4], triangles[i + 5], triangles[i], triangles[i + 1], localX, localZ);
                            // Accepting either all three values non-negative or all non-positive
                            // makes the test work for both winding orders; the 1e-6 tolerance
                            // keeps points on a shared edge inside.
                            if (edgeA >= -1.0E-6F && edgeB >= -1.0E-6F && edgeC >= -1.0E-6F || edgeA <= 1.0E-6F && edgeB <= 1.0E-6F && edgeC <= 1.0E-6F) {
                                break;
                            }
                            i += 6;
                        }
                    }

                    return type;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Floors the fine coordinates to tile indices, so negative positions resolve to the tile below
     * zero, then asks findWaterAt.
     */
    public final boolean isWaterAt(float x, float z, int plane, int baseX, int baseZ) {
        return this.findWaterAt(x, z, plane, baseX, baseZ, (int) Math.floor((double) (x / 128.0F)), (int) Math.floor((double) (z / 128.0F))) != null;
    }

    /**
     * Resets every mesh, then empties the map; no mesh exists again until updateSurfaces runs with
     * tiles.
     */
    /** Set while the renderer is paused; the water pass draws nothing then. */
    public boolean paused;

    /**
     * Releases every surface mesh and makes the next updateSurfaces rebuild them, since their GL
     * buffers do not outlive a pause of the renderer.
     */
    public final void flush() {
        clearWaterBodies();
        this.lastVersion = Long.MIN_VALUE;
    }

    public final void clearWaterBodies() {
        HashMap bodies = this.waterBodies;
        for (WaterSurfaceMesh mesh : (Collection<WaterSurfaceMesh>) bodies.values()) {
            mesh.reset();
        }

        bodies.clear();
    }

    /**
     * Removes the ripples that ExpiryFilter in mode 0 matches for time now. expiringCache is
     * filtered in mode 1 only once it exceeds 512 entries, so a small cache costs nothing per
     * call.
     */
    public final void pruneRipples(long now) {
        this.ripples.removeIf(new ExpiryFilter(now, 0));
        HashMap cache = this.expiringCache;
        if (cache.size() > 512) {
            cache.entrySet().removeIf(new ExpiryFilter(now, 1));
        }

    }

    /**
     * Follows one moving source by id and adds a ripple when it has moved far enough over water.
     * Positions are given in tile units and scaled by 128. Sources more than 2048 fine units (16
     * tiles) from the camera on either axis are ignored, and no new source is added once 72 are
     * tracked.
     */
    public final void trackRippleSource(int id, float x, float z, boolean running, ShipWorld world, int baseX, int baseZ, int cameraX, int cameraZ) {
        int fineX = Math.round(x * 128.0F);
        int fineZ = Math.round(z * 128.0F);
        // Subtracting baseX * 128 turns the world position into scene-local fine units before
        // comparing it with the camera position.
        if (Math.abs(fineX - baseX * 128 - cameraX) <= 2048 && Math.abs(fineZ - baseZ * 128 - cameraZ) <= 2048) {
            HashMap sources = this.trackedSources;
            RippleSource source = (RippleSource) sources.get(id);
            // A new source starts at its current position and the current time, so it cannot emit
            // on its first call.
            if (source == null) {
                if (sources.size() >= 72) {
                    return;
                }

                source = new RippleSource(this.currentTime, fineX, fineZ, 0);
                sources.put(id, source);
            }

            source.revision = this.sceneRevision;
            long movedX = (long) (fineX - source.posX);
            long movedZ = (long) (fineZ - source.posZ);
            // Squared distance in fine units, compared against squares to avoid a root: 65536 is
            // 256 units (2 tiles) and 256 is 16 units.
            long movedSq = movedZ * movedZ + movedX * movedX;
            // a large jump is a teleport, not a movement through water
            if (movedSq > 65536L) {
                source.posX = fineX;
                source.posZ = fineZ;
                source.lastEmitTime = this.currentTime;
            } else {
                // Emits at most once per 350 time units and only after moving at least 16 fine
                // units; a source that stands still never emits.
                if (this.currentTime - source.lastEmitTime >= 350L && movedSq >= 256L) {
                    float rippleX = (float) fineX;
                    float rippleZ = (float) fineZ;
                    // The surface is sampled on plane 0 in scene-local fine units. A point that is
                    // not water gives NaN and returns before the source is updated, so the same
                    // movement is tried again on the next call.
                    float surface = this.getWaterSurfaceHeight(rippleX - baseX * 128.0F, rippleZ - baseZ * 128.0F, 0, baseX, baseZ);
                    if (!Float.isFinite(surface)) {
                        return;
                    }

                    // The stored height subtracts the current wave sample, scaled by 128, from the
                    // surface height.
                    float rippleY = surface - world.getWaveModel().sampleHeight(world.getSmoothedTime(), x, z) * 128.0F;
                    // Running sources get the larger pair of values, 240 and 0.18, instead of 120
                    // and 0.1.
                    TerrainPatch ripple = new TerrainPatch(rippleX, rippleY, rippleZ, 0, this.currentTime, running ? 240.0F : 120.0F, running ? 0.18F : 0.1F, false);
                    this.addRipple(ripple);
                    source.posX = fineX;
                    source.posZ = fineZ;
                    source.lastEmitTime = this.currentTime;
                }

            }
        }
    }

    /**
     * A sorted copy made with KeyComparator(4), so callers iterate in the comparator's order
     * rather than the hash map's, and tiles added meanwhile do not disturb the walk.
     */
    public final ArrayList sortedTiles() {
        ArrayList tiles = new ArrayList(this.waterTiles.values());
        Collections.sort(tiles, new KeyComparator(4));
        return tiles;
    }

    /**
     * Picks the preset for a type id at a world tile; id 0 and ids outside waterTypeIds give null.
     * Boxes are tested in order with inclusive bounds, the first match wins, and the early boxes
     * apply to every registered id. For example, id 651 at (3200, 3180) gets lakeWaterType from
     * the first box, while at (100, 6500) it gets marshFarWaterType. Outside every box each id
     * falls to its own preset, with defaultWaterType as the last resort.
     */
    public static ChunkMeta selectWaterType(int x, int z, int typeId) {
        if (typeId != 0 && waterTypeIds.contains(typeId)) {
            if (x >= 3158 && z >= 3160 && x <= 3240 && z <= 3200) {
                return lakeWaterType;
            } else if (x >= 2432 && z >= 10110 && x <= 2561 && z <= 10177) {
                return swampWaterType;
            } else if (x >= 2888 && z >= 4425 && x <= 2940 && z <= 4475) {
                return bogWaterType;
            } else if (x >= 2942 && z >= 3310 && x <= 3008 && z <= 3370) {
                return deepWaterType;
            } else if (x >= 2985 && z >= 3375 && x <= 3025 && z <= 3388) {
                return channelWaterType;
            } else if (x >= 2828 && z >= 3439 && x <= 2833 && z <= 3448) {
                return pondEdgeWaterType;
            } else if (x >= 2880 && z >= 3146 && x <= 2896 && z <= 3162) {
                return channelWaterType;
            } else if (x >= 1740 && z >= 5275 && x <= 1760 && z <= 5295) {
                return oceanWaterType;
            } else if (x >= 3087 && z >= 3916 && x <= 3123 && z <= 3950) {
                return reefWaterType;
            } else if (x >= 2830 && z >= 5885 && x <= 2930 && z <= 5960) {
                return seaWaterType;
            } else if (x >= 1707 && z >= 5227 && x <= 1793 && z <= 5378) {
                return rockpoolWaterType;
            } else if (x >= 2049 && z >= 5630 && x <= 2105 && z <= 5685 || x >= 2380 && z >= 5185 && x <= 2560 && z <= 5250) {
                return rapidsWaterType;
            } else if (x >= 2367 && z >= 5050 && x <= 2545 && z <= 5190) {
                return reservoirWaterType;
            } else if (x >= 2733 && z >= 9528 && x <= 2824 && z <= 9620) {
                return glacierWaterType;
            } else if (typeId == 31 && x >= 2060 && z >= 3150 && x <= 2870 && z <= 3200) {
                return cascadeWaterType;
            } else if (typeId == 1096 && x >= 3330 && z >= 3920 && x <= 3390 && z <= 3980) {
                return tidalWaterType;
            } else if (typeId == 651 && z >= 6000) {
                return marshFarWaterType;
            } else if (typeId == 651) {
                return marshWaterType;
            } else if (typeId == 668) {
                return lakeWaterAltType;
            } else if (typeId == 598) {
                return pondWaterType;
            } else if (typeId == 174) {
                return stillWaterType;
            } else if (typeId != 61 && typeId != 31) {
                if (typeId == 1096) {
                    return mistWaterType;
                } else if (typeId == 670) {
                    return x >= 2436 && z >= 4873 && x <= 2488 && z <= 4923 ? brineWaterType : saltWaterType;
                } else if (typeId == 669 && x >= 3580 && z >= 5060 && x <= 3710 && z <= 5190) {
                    return canalWaterType;
                } else if (typeId == 669 && x >= 2760 && z >= 3006 && x <= 2815 && z <= 3036) {
                    return creekWaterType;
                } else if (typeId == 669 && (x >= 3250 && z >= 2754 && x <= 3300 && z <= 2920 || x >= 3250 && z >= 2900 && x <= 3400 && z <= 3140)) {
                    return flowWaterTypeB;
                } else if (typeId == 669 && x >= 3350 && z >= 3200 && x <= 3440 && z <= 3500) {
                    return flowWaterTypeC;
                } else if (x >= 2785 && z >= 2935 && x <= 2950 && z <= 3115) {
                    return riverWaterType;
                } else if (typeId == 669 && (x >= 3080 && z >= 3382 && x <= 3140 && z <= 3560 || x >= 3100 && z >= 3310 && x <= 3230 && z <= 3400 || x >= 3210 && z >= 3200 && x <= 3272 && z <= 3320 || x >= 3250 && z >= 3155 && x <= 3272 && z <= 3200)) {
                    return flowWaterType;
                } else {
                    return x >= 2875 && z >= 9339 && x <= 2945 && z <= 9407 ? wetlandWaterType : defaultWaterType;
                }
            } else {
                return fogWaterType;
            }
        } else {
            return null;
        }
    }

    /**
     * Keeps at most 16 ripples by removing the oldest, at index 0, before appending.
     */
    public final void addRipple(TerrainPatch ripple) {
        ArrayList list = this.ripples;
        if (list.size() >= 16) {
            list.remove(0);
        }

        list.add(ripple);
    }

    /**
     * Writes water parameters onto the scene's TerrainTile cells, then recomputes the blocked and
     * nearWater flags of plane 0. Each registered tile stamps its type id, strength, falloff and
     * radius onto a square of cells from -before to +after around it. Each cell uses the preset
     * that selectWaterType picks for its own position.
     */
    public final void rebuildCells(Camera scene) {
        // Cells and origin come from this scene, so the registry must be the one the scene points
        // at.
        if (scene == null || scene.water != this) {
            throw new IllegalArgumentException("water registry must be used with its owning source scene");
        } else {
            int originX = scene.originX;
            this.mapOriginX = originX;
            int originZ = scene.originY;
            this.mapOriginY = originZ;

            for (ListItem item : (ArrayList<ListItem>) this.sortedTiles()) {
                int tileX = item.x >> 7;
                int tileZ = item.z >> 7;
                int typeId = item.waterTypeId;
                // A null type means the id is not water at this position, and the whole footprint
                // is skipped.
                ChunkMeta type = selectWaterType(originX + tileX, originZ + tileZ, typeId);
                if (type != null) {
                    // The footprint spans before + after + 1 cells per axis, with offsets from
                    // -before to after.
                    int before = Utils.clampInt(type.variant, item.extended ? 1 : 0, 16, 0);
                    int after = Utils.clampInt(type.variant, type.wavy ? 1 : 0, 16, 0);

                    for (int dx = -before; dx <= after; ++dx) {
                        for (int dz = -before; dz <= after; ++dz) {
                            int cellX = tileX + dx;
                            int cellZ = tileZ + dz;
                            // Each cell of the footprint may fall in a different box and get a
                            // different preset. Cells outside the scene, or whose preset is null,
                            // are left as they are.
                            ChunkMeta cellType = selectWaterType(originX + cellX, originZ + cellZ, typeId);
                            TerrainTile cell = getCell(scene, item.plane, cellX, cellZ);
                            if (cellType != null && cell != null) {
                                cell.waterTypeId = typeId;
                                cell.strength = cellType.strength;
                                cell.falloff = cellType.falloff;
                                cell.radius = cellType.radius;
                            }
                        }
                    }
                }
            }

            // The flags are computed for plane 0 only, after the footprints above have set
            // waterTypeId.
            TerrainTile[][] ground = scene.tiles[0];
            if (ground != null) {
                for (int tileX = 0; tileX < ground.length; ++tileX) {
                    TerrainTile[] column = ground[tileX];
                    if (column != null) {
                        for (int tileZ = 0; tileZ < column.length; ++tileZ) {
                            TerrainTile tile = column[tileZ];
                            if (tile != null) {
                                int worldX = originX + tileX;
                                int worldZ = originZ + tileZ;
                                ChunkMeta type = selectWaterType(worldX, worldZ, tile.waterTypeId);
                                // a flowing tile is blocked when a visible neighbour face touches it
                                boolean blocked = false;
                                // Searches the 2x2 block made of this tile and its -x, -z and
                                // diagonal neighbours; the labelled break ends all loops at the
                                // first hit.
                                if (type != null && type.isFlowing()) {
                                    search:
                                    for (int dx = -1; dx <= 0; ++dx) {
                                        for (int dz = -1; dz <= 0; ++dz) {
                                            TerrainTile neighbour = getCell2D(ground, tileX + dx, tileZ + dz);
                                            if (neighbour == null) {
                                                continue;
                                            }
                                            FaceData faces = neighbour.faces;
                                            if (faces != null) {
                                                for (int face = 0; face < faces.indexA.length; ++face) {
                                                    // Faces tagged 12345678 are ignored, as are faces
                                                    // carrying the neighbour's own positive type id. Any
                                                    // other face with a corner inside this tile blocks
                                                    // it.
                                                    if (faces.tags[face] != 12345678) {
                                                        int neighbourType = neighbour.typeId;
                                                        if ((neighbourType <= 0 || faces.typeIds == null || faces.typeIds[face] != neighbourType) && (matchesTile(faces, faces.indexA[face], tileX, tileZ) || matchesTile(faces, faces.indexB[face], tileX, tileZ) || matchesTile(faces, faces.indexC[face], tileX, tileZ))) {
                                                            blocked = true;
                                                            break search;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Without face data, a neighbour blocks only when it
                                                // has no positive type and has a layout whose height
                                                // is not 12345678.
                                                if (neighbour.typeId > 0) {
                                                    continue;
                                                }
                                                DialogLayout layout = neighbour.layout;
                                                if (layout == null || layout.height == 12345678) {
                                                    continue;
                                                }
                                                blocked = true;
                                                break search;
                                            }
                                        }
                                    }
                                }

                                // Written for every plane-0 tile, so a tile that is no longer
                                // blocked is cleared here; computeCellHeight gives blocked tiles
                                // no raise.
                                tile.blocked = blocked;
                                if (tile.layout != null) {
                                    int typeId = tile.typeId;
                                    if (typeId > 0) {
                                        ChunkMeta ownType = selectWaterType(worldX, worldZ, typeId);
                                        if (ownType != null && ownType.isFlowing()) {
                                            boolean nearWater = false;

                                            // nearWater is set when any of the eight neighbours
                                            // has a layout or faces and is either untyped or has
                                            // faces and nearWater itself. Tiles are scanned in
                                            // increasing x, then z. So neighbours at lower x, and
                                            // at the same x with lower z, already carry this
                                            // pass's value, while the others still carry the
                                            // previous one.
                                            for (int dx = -1; dx <= 1; ++dx) {
                                                for (int dz = -1; dz <= 1; ++dz) {
                                                    if (dx != 0 || dz != 0) {
                                                        TerrainTile neighbour = getCell2D(ground, tileX + dx, tileZ + dz);
                                                        if (neighbour != null && (neighbour.layout != null || neighbour.faces != null) && (neighbour.typeId <= 0 || neighbour.faces != null && neighbour.nearWater)) {
                                                            nearWater = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (nearWater) {
                                                    break;
                                                }
                                            }

                                            tile.nearWater = nearWater;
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

    /**
     * Uploads ripples into the shader's WaterRipples, WaterRippleBounds and optional
     * WaterRippleOwners arrays, then writes WaterRippleCount; nothing is uploaded when the shader
     * has no WaterRippleCount uniform. Ripples come from the frame's snapshot. A ripple qualifies
     * when its size field equals plane, its owner is 0 or the given owner, and it overlaps the box
     * minX..maxX, minZ..maxZ in scene-local fine units.
     */
    public final void drawRipples(ShaderProgram shader, int plane, float minX, float minZ, float maxX, float maxZ, int baseX, int baseZ, long owner) {
        if (shader != null && shader.hasUniform("WaterRippleCount")) {
            int frame = GameClient.frameTick;
            ChunkBatch snapshot = this.getRippleSnapshot(System.nanoTime() / 1000000L, frame);
            int detail = GameClient.getDetailLevel();
            // Ripple limit by renderDetail: 0 or less gives 0, 1 gives 2, 2 gives 4, and 3 or more
            // gives 8.
            int limit = detail <= 0 ? 0 : (detail != 1 ? (detail == 2 ? 4 : 8) : 2);
            int count = 0;

            // Walks from the end of the snapshot, where addRipple appends, so the newest ripples
            // fill the limited slots.
            for (int i = snapshot.chunks.length - 1; i >= 0 && count < limit; --i) {
                TerrainPatch ripple = snapshot.chunks[i];
                // Ripples store absolute fine positions; subtracting base * 128 brings them into
                // the same local units as the box.
                float rippleX = ripple.minX - (float) baseX * 128.0F;
                float rippleZ = ripple.minZ - (float) baseZ * 128.0F;
                long rippleOwner = ripple.key;
                // A ripple with key 0 is shown for every owner; any other ripple only for the
                // matching owner.
                if ((rippleOwner == 0L || rippleOwner == owner) && ripple.size == plane) {
                    float radius = ripple.radius;
                    // Box-against-circle bounds test that uses radius as the reach on both axes.
                    if (!(rippleX + radius < minX) && !(rippleX - radius > maxX) && !(rippleZ + radius < minZ) && !(rippleZ - radius > maxZ)) {
                        // The third value is 0.001 times the difference between the snapshot's
                        // version and the ripple's stamp.
                        shader.setUniformf(Utils.indexedName(count, "WaterRipples[", "]"), rippleX, rippleZ, 0.001F * (float) (snapshot.version - ripple.stamp), ripple.extent);
                        shader.setUniformf(Utils.indexedName(count, "WaterRippleBounds[", "]"), ripple.radius, ripple.minY);
                        if (shader.hasUniform("WaterRippleOwners[0]")) {
                            // Unowned ripples are sent as -1 and owned ones as their lod value.
                            shader.setUniformi(Utils.indexedName(count, "WaterRippleOwners[", "]"), ripple.key == 0L ? -1 : ripple.lod);
                        }

                        ++count;
                    }
                }
            }

            // Written even when count is 0.
            shader.setUniformi("WaterRippleCount", count);
        }
    }

    /**
     * Returns the same ChunkBatch for every call within one frame index. The first call of a new
     * frame prunes with now and copies the ripples into a new batch. Synchronized together with
     * resetAll, so a reset cannot interleave with a rebuild.
     */
    public final synchronized ChunkBatch getRippleSnapshot(long now, int frame) {
        if (frame != this.rippleGeneration) {
            this.pruneRipples(now);
            this.rippleGeneration = frame;
            // toArray copies into a fresh array, so later addRipple or prune calls do not change
            // this snapshot while drawers iterate it.
            this.rippleSnapshot = new ChunkBatch((TerrainPatch[]) this.ripples.toArray(new TerrainPatch[0]), now);
        }

        return this.rippleSnapshot;
    }

    /**
     * Clears ripple state and cached entries under the same lock as getRippleSnapshot.
     */
    public final synchronized void resetAll() {
        this.clearCaches();
        this.cachedEntries = EMPTY_SEGMENTS;
        this.retainedEntries.clear();
    }

    /**
     * Resets ripple bookkeeping. Generation MIN_VALUE makes the next getRippleSnapshot rebuild,
     * and until then the snapshot is an empty batch at time 0.
     */
    public final void clearCaches() {
        this.pendingRipples.clear();
        this.trackedSources.clear();
        this.staleEntries.clear();
        this.expiringCache.clear();
        this.ripples.clear();
        this.sceneRevision = Integer.MIN_VALUE;
        this.rippleGeneration = Integer.MIN_VALUE;
        this.rippleSnapshot = new ChunkBatch(new TerrainPatch[0], 0L);
    }

    /**
     * Rebuilds every derived water map and mesh for the scene, or only relights the meshes when
     * tiles and origin are unchanged. The rebuild runs in a fixed order: depth map; footprint
     * stamping with chunk bodies and per-tile height samples; blended colours; ground vertex
     * heights and triangles; then publishing the maps and syncing waterBodies. It must be called
     * with the scene that owns this registry.
     */
    public final void updateSurfaces(Camera scene, int brightness, int tint) {
        if (scene == null || scene.water != this) {
            throw new IllegalArgumentException("water registry must be used with its owning source scene");
        }
        int originX = scene.originX;
        int originZ = scene.originY;
        this.mapOriginX = originX;
        this.mapOriginY = originZ;
        long currentVersion = this.version.get();
        // An unchanged version and origin mean no tile was added and the scene did not shift, so
        // the meshes are still valid.
        if (currentVersion == this.lastVersion && originX == this.lastOriginX && originZ == this.lastOriginY) {
            // nothing moved, only the lighting may have changed
            if (brightness == this.lastBrightness && tint == this.lastTint) {
                return;
            }
            for (WaterSurfaceMesh mesh : (Collection<WaterSurfaceMesh>) this.waterBodies.values()) {
                mesh.updateLighting(brightness, tint);
            }
            this.lastBrightness = brightness;
            this.lastTint = tint;
            return;
        }
        // With no tiles, every map is emptied and every mesh dropped. The inputs are still
        // recorded, so the next call with the same inputs returns early.
        if (this.waterTiles.isEmpty()) {
            this.clearWaterBodies();
            this.heightSamples = Collections.emptyMap();
            this.edgeFlags = Collections.emptyMap();
            this.flowVectors = Collections.emptyMap();
            this.waterDepthMap = Collections.emptyMap();
            this.lastVersion = currentVersion;
            this.lastOriginX = originX;
            this.lastOriginY = originZ;
            this.lastBrightness = brightness;
            this.lastTint = tint;
            return;
        }

        HashMap bodiesByGroup = new HashMap<>();
        LinkedHashMap bodiesByKey = new LinkedHashMap<>();
        HashMap heightLists = new HashMap<>();
        HashSet waterCells = new HashSet<>();
        int sceneX = scene.originX;
        HashMap depths = new HashMap<>();
        // Every existing tile starts at depth 0, and tiles whose typeId is in waterTypeIds are
        // collected as water cells. This reads typeId, not the waterTypeId that the footprint
        // stamping writes.
        if (scene.tiles != null) {
            int sceneZ = scene.originY;
            for (int plane = 0; plane < scene.tiles.length; plane++) {
                TerrainTile[][] level = scene.tiles[plane];
                if (level == null) {
                    continue;
                }
                for (int tileX = 0; tileX < level.length; tileX++) {
                    TerrainTile[] column = level[tileX];
                    if (column == null) {
                        continue;
                    }
                    for (int tileZ = 0; tileZ < column.length; tileZ++) {
                        TerrainTile tile = column[tileZ];
                        if (tile != null) {
                            long key = packKey(plane, sceneX + tileX, sceneZ + tileZ);
                            depths.put(key, 0);
                            if (waterTypeIds.contains(tile.typeId)) {
                                waterCells.add(key);
                            }
                        }
                    }
                }
            }

            // distance in tiles, up to 8, from each water tile to the nearest dry tile
            for (Long cell : (HashSet<Long>) waterCells) {
                // Plane, x and z are decoded from the packKey layout, which only holds world
                // coordinates that fit in 20 bits.
                int plane = (int) (cell >> 40);
                TerrainTile[][][] planes = scene.tiles;
                if (planes != null && plane >= 0 && plane < planes.length && planes[plane] != null) {
                    int worldX = (int) (cell >> 20 & 0xfffffL);
                    int worldZ = (int) (cell & 0xfffffL);
                    int localX = worldX - scene.originX;
                    int localZ = worldZ - sceneZ;
                    int distance = 0;
                    // Rings grow by Chebyshev distance. Ring 0 is the cell itself, which is water,
                    // so the smallest result is 1; a dry tile diagonally next to the cell is found
                    // at distance 1. With no dry tile within 7 rings the loop ends at 8. Absent
                    // tiles and positions outside the arrays never count as dry.
                    while (distance < 8) {
                        boolean found = false;
                        for (int dx = -distance; dx <= distance && !found; dx++) {
                            for (int dz = -distance; dz <= distance; dz++) {
                                // Only cells on the ring's border are tested, since the inner ones
                                // were covered by smaller rings.
                                if (Math.max(Math.abs(dx), Math.abs(dz)) == distance) {
                                    int nx = localX + dx;
                                    int nz = localZ + dz;
                                    if (nx >= 0 && nz >= 0) {
                                        TerrainTile[][] level = scene.tiles[plane];
                                        if (level != null && nx < level.length) {
                                            TerrainTile[] column = level[nx];
                                            if (column != null && nz < column.length && column[nz] != null && !waterCells.contains(packKey(plane, worldX + dx, worldZ + dz))) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                        distance++;
                    }
                    depths.put(cell, distance);
                }
            }
        }
        // Published as an unmodifiable copy; the mutable depths map is still what is handed to the
        // mesh rebuild below.
        this.waterDepthMap = Collections.unmodifiableMap(new HashMap<>(depths));

        for (ListItem item : (ArrayList<ListItem>) this.sortedTiles()) {
            int typeId = item.waterTypeId;
            int tileX = item.x >> 7;
            int tileZ = item.z >> 7;
            ChunkMeta type = selectWaterType(originX + tileX, originZ + tileZ, typeId);
            if (type == null) {
                continue;
            }
            int before = Utils.clampInt(type.variant, item.extended ? 1 : 0, 16, 0);
            int after = Utils.clampInt(type.variant, type.wavy ? 1 : 0, 16, 0);
            for (int dx = -before; dx <= after; dx++) {
                for (int dz = -before; dz <= after; dz++) {
                    int cellX = tileX + dx;
                    int cellZ = tileZ + dz;
                    int worldX = originX + cellX;
                    int worldZ = originZ + cellZ;
                    ChunkMeta cellType = selectWaterType(worldX, worldZ, item.waterTypeId);
                    if (cellType != null) {
                        int plane = item.plane;
                        TerrainTile tile = getCell(scene, plane, cellX, cellZ);
                        if (tile != null) {
                            int cellTypeId = item.waterTypeId;
                            tile.waterTypeId = cellTypeId;
                            tile.strength = cellType.strength;
                            tile.falloff = cellType.falloff;
                            tile.radius = cellType.radius;
                            // Cells are grouped into 16x16 chunks by integer division; world x
                            // 3205 falls in chunk 200 with base 3200.
                            int chunkX = worldX / 16;
                            int chunkBaseX = chunkX * 16;
                            int chunkZ = worldZ / 16;
                            int chunkBaseZ = chunkZ * 16;
                            long chunkKey = (long) (chunkX & 0xfffff) << 20 | chunkZ & 0xffffff | (long) plane << 40;
                            int group = cellType.group;
                            // groupKey identifies a body by chunk, plane and group, and bodyKey
                            // also includes the type id. The first cell seen for a groupKey
                            // creates the body under its own bodyKey, so sortedTiles order decides
                            // which type id names it.
                            long groupKey = (long) (group & 0x3f) << 58 | chunkKey;
                            long bodyKey = chunkKey | (long) cellTypeId << 46 | (long) group << 58;
                            ContentLoader body = (ContentLoader) bodiesByGroup.get(groupKey);
                            if (body == null) {
                                int bodyPlane = item.plane;
                                // Flowing plane-0 bodies with id 669 or 1499 to 1503 are created
                                // with id 669.
                                body = new ContentLoader(bodyKey, bodyPlane, chunkBaseX, chunkBaseZ,
                                        bodyPlane == 0 && cellType.isFlowing() && (cellTypeId == 669 || cellTypeId >= 1499 && cellTypeId <= 1503) ? 669 : cellTypeId,
                                        item.color, cellType);
                                bodiesByGroup.put(groupKey, body);
                                bodiesByKey.put(bodyKey, body);
                            }
                            int localX = worldX - body.originX;
                            int localZ = worldZ - body.originZ;
                            boolean merged = plane == 0 && cellType.isFlowing();
                            // A cell joins only when its bodyKey matches the body's key, or when
                            // it is flowing plane-0 water, which merges into whichever body holds
                            // its chunk and group. A cell that body.cells already holds is not
                            // added again and adds no height sample.
                            if (localX >= 0 && localZ >= 0 && localX < 16 && localZ < 16 && (body.key == bodyKey || merged)) {
                                // The surface height is the item's height plus 2 plus the type's
                                // heightBias, the same lift sampleSmoothedHeight adds to ground
                                // vertex heights.
                                int height = item.height + 2 + cellType.heightBias;
                                TileInfo surfaceCell = new TileInfo(localX, localZ, height);
                                long key = packKey(plane, worldX, worldZ);
                                if (body.cells.add(surfaceCell)) {
                                    IntArray list = (IntArray) heightLists.get(key);
                                    if (list == null) {
                                        list = new IntArray(4);
                                        heightLists.put(key, list);
                                    }
                                    list.add(height);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Trims each IntArray to an exact int[], so heightSamples holds plain arrays.
        HashMap heightArrays = new HashMap<>(heightLists.size());
        for (Map.Entry entry : (Set<Map.Entry>) heightLists.entrySet()) {
            Long key = (Long) entry.getKey();
            IntArray list = (IntArray) entry.getValue();
            int size = list.size;
            int[] values = new int[size];
            System.arraycopy(list.items, 0, values, 0, size);
            heightArrays.put(key, values);
        }
        Map samples = Collections.unmodifiableMap(heightArrays);

        HashMap colors = new HashMap<>();
        HashSet flowingPlanes = new HashSet<>();
        int baseX = scene.originX;
        int baseZ = scene.originY;
        // The first registered flowing tile at each world position supplies its colour
        // (putIfAbsent in sortedTiles order).
        for (ListItem item : (ArrayList<ListItem>) this.sortedTiles()) {
            int worldX = (item.x >> 7) + baseX;
            int worldZ = baseZ + (item.z >> 7);
            ChunkMeta type = selectWaterType(worldX, worldZ, item.waterTypeId);
            if (type != null && type.isFlowing()) {
                int plane = item.plane;
                colors.putIfAbsent(packKey(plane, worldX, worldZ), item.color);
                flowingPlanes.add(plane);
            }
        }

        // colours of flowing water blurred over a 7x7 area, weighted by distance
        HashMap blendedColors = new HashMap<>();
        Map colorMap = blendedColors;
        if (!colors.isEmpty()) {
            for (Integer planeId : (HashSet<Integer>) flowingPlanes) {
                int plane = planeId;
                TerrainTile[][] level = scene.tiles[plane];
                if (level == null) {
                    continue;
                }
                // Both loops run to length inclusive, one position past the last tile; past the
                // last column, length falls back to level.length.
                for (int tileX = 0; tileX <= level.length; tileX++) {
                    TerrainTile[] column;
                    int length;
                    if (tileX < level.length && (column = level[tileX]) != null) {
                        length = column.length;
                    } else {
                        length = level.length;
                    }
                    for (int tileZ = 0; tileZ <= length; tileZ++) {
                        int weightSum = 0;
                        int red = 0;
                        int green = 0;
                        int blue = 0;
                        // The weight is 4 minus the Chebyshev distance, from 4 at the centre down
                        // to 1 on the outer ring. Example: a centre red of 200 and one neighbour
                        // at distance 1 with red 100 give (800 + 300) / 7 = 157 after integer
                        // division.
                        for (int dx = -3; dx <= 3; dx++) {
                            for (int dz = -3; dz <= 3; dz++) {
                                Integer color = (Integer) colors.get(packKey(plane, baseX + tileX + dx, baseZ + tileZ + dz));
                                if (color != null) {
                                    int weight = 4 - Math.max(Math.abs(dx), Math.abs(dz));
                                    red = (color.intValue() >> 16 & 0xff) * weight + red;
                                    green = (color.intValue() >> 8 & 0xff) * weight + green;
                                    blue = (color.intValue() & 0xff) * weight + blue;
                                    weightSum += weight;
                                }
                            }
                        }
                        if (weightSum > 0) {
                            blendedColors.put(packKey(plane, baseX + tileX, baseZ + tileZ), red / weightSum << 16 | green / weightSum << 8 | blue / weightSum);
                        }
                    }
                }
            }
            // Wrapped only when something was blended; with no flowing colours, colorMap stays the
            // empty HashMap.
            colorMap = Collections.unmodifiableMap(colorMap);
        }

        HashMap vertexHeights = new HashMap<>();
        TerrainTile[][] ground = scene.tiles[0];
        int[][] groundHeights = scene.heights[0];
        // Records the four corner ground heights of every flowing plane-0 tile, keyed by world
        // corner; neighbouring tiles write the same value for a shared corner.
        for (int tileX = 0; tileX < ground.length; tileX++) {
            TerrainTile[] column = ground[tileX];
            if (column == null) {
                continue;
            }
            for (int tileZ = 0; tileZ < column.length; tileZ++) {
                TerrainTile tile = column[tileZ];
                if (tile != null) {
                    int typeId = tile.typeId;
                    if (typeId > 0) {
                        ChunkMeta type = selectWaterType(this.mapOriginX + tileX, this.mapOriginY + tileZ, typeId);
                        if (type != null && type.isFlowing()) {
                            for (int dx = 0; dx <= 1; dx++) {
                                for (int dz = 0; dz <= 1; dz++) {
                                    int heightX = tileX + dx;
                                    if (heightX >= 0 && heightX < groundHeights.length) {
                                        int[] row = groundHeights[heightX];
                                        if (row != null) {
                                            int heightZ = tileZ + dz;
                                            if (heightZ >= 0 && heightZ < row.length) {
                                                vertexHeights.put(packKey(0, this.mapOriginX + tileX + dx, this.mapOriginY + tileZ + dz), groundHeights[heightX][heightZ]);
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
        Map edges = Collections.unmodifiableMap(vertexHeights);

        // triangles, in tile-local coordinates, of faces that carry the tile's own type
        HashMap triangles = new HashMap<>();
        TerrainTile[][] groundTiles = scene.tiles[0];
        for (int tileX = 0; tileX < groundTiles.length; tileX++) {
            TerrainTile[] column = groundTiles[tileX];
            if (column == null) {
                continue;
            }
            for (int tileZ = 0; tileZ < column.length; tileZ++) {
                TerrainTile tile = column[tileZ];
                if (tile != null) {
                    int typeId = tile.typeId;
                    if (typeId > 0 && tile.faces != null) {
                        ChunkMeta type = selectWaterType(this.mapOriginX + tileX, this.mapOriginY + tileZ, typeId);
                        if (type != null && type.isFlowing()) {
                            long key = packKey(0, this.mapOriginX + tileX, this.mapOriginY + tileZ);
                            FaceData faces = tile.faces;
                            FloatArray points = new FloatArray();
                            // Faces whose type differs from the tile's are left out. A tile whose
                            // faces carry no type ids gets an empty array, which makes findWaterAt
                            // reject every point in it.
                            if (faces.typeIds != null) {
                                for (int face = 0; face < faces.indexA.length; face++) {
                                    if (faces.typeIds[face] == tile.typeId) {
                                        int[] corners = {faces.indexA[face], faces.indexB[face], faces.indexC[face]};
                                        for (int corner = 0; corner < 3; corner++) {
                                            int vertex = corners[corner];
                                            // Vertex coordinates are scene-local fine units, so
                                            // dividing by 128 and subtracting the tile index gives
                                            // 0..1 within the tile.
                                            points.add(faces.xs[vertex] / 128.0F - tileX);
                                            points.add(faces.zs[vertex] / 128.0F - tileZ);
                                        }
                                    }
                                }
                            }
                            int size = points.size;
                            float[] values = new float[size];
                            System.arraycopy(points.items, 0, values, 0, size);
                            triangles.put(key, values);
                        }
                    }
                }
            }
        }
        Map flows = Collections.unmodifiableMap(triangles);
        // The new maps are swapped in as whole objects through volatile fields, with heightSamples
        // written last. A reader that takes each field once sees complete maps, but a read between
        // these writes can pair new edges with old samples.
        this.edgeFlags = edges;
        this.flowVectors = flows;
        this.heightSamples = samples;

        // Meshes whose body key did not appear in this build are reset and removed.
        Iterator iterator = this.waterBodies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!bodiesByKey.containsKey(entry.getKey())) {
                ((WaterSurfaceMesh) entry.getValue()).reset();
                iterator.remove();
            }
        }
        // Existing meshes are reused by key. Each one gets the current lighting, then rebuilds
        // from its cells and the new maps.
        for (ContentLoader body : (Collection<ContentLoader>) bodiesByKey.values()) {
            WaterSurfaceMesh mesh = (WaterSurfaceMesh) this.waterBodies.get(body.key);
            if (mesh == null) {
                mesh = new WaterSurfaceMesh(body.plane, body.originX, body.originZ, body.typeId, body.color, body.waterType);
                this.waterBodies.put(body.key, mesh);
            }
            mesh.updateLighting(brightness, tint);
            mesh.updateTiles(body.cells, samples, depths, colorMap, edges, flows);
        }
        // The inputs are recorded last, so an exception during the rebuild leaves lastVersion
        // stale and the next call tries again.
        this.lastVersion = currentVersion;
        this.lastOriginX = originX;
        this.lastOriginY = originZ;
        this.lastBrightness = brightness;
        this.lastTint = tint;
    }

    /**
     * Registers a water tile at fine coordinates x, z; ids outside waterTypeIds are ignored. The
     * first item for a tileKey stays and later ones are dropped. version moves only when an item
     * was actually inserted, so adding the same tile again does not trigger a rebuild.
     */
    public final void addWaterTile(int plane, int x, int z, int typeId, int color, int height, boolean extended) {
        if (!waterTypeIds.contains(typeId)) {
            return;
        }
        long key = tileKey(plane, x, z);
        ListItem item = new ListItem(plane, x, z, typeId, color, height, extended, this.sequence.getAndIncrement());
        // putIfAbsent checks and inserts atomically in the ConcurrentHashMap, so two threads
        // adding the same tile bump version only once.
        if (this.waterTiles.putIfAbsent(key, item) == null) {
            this.version.incrementAndGet();
        }
    }
}
