/*
 * SceneObjectManager builds one 104x104 scene with four planes. It reads 64x64 terrain regions
 * into per-tile arrays, either from an opcode stream or from a cached editor-format grid
 * (loadTerrainRegion, readTile). buildTerrainTiles turns those arrays into lit, colour-blended
 * scene tiles. placeTileObjects decodes packed object placements and passes each one to
 * placeObject, which remaps it, works out its heights, builds its model and adds it to the scene
 * and to a collision map. Placements whose model is not ready are queued as ChunkStats records,
 * which drainPlacementQueue sorts and retries in batches while drainPlacements applies live tile
 * updates. The lock object keeps pendingQueue, inProgress and countsByTile consistent with each
 * other for readers on other threads.
 */
package app.render2;

import app.buffer.OffsetTable;
import app.cache.CacheManager;
import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.WeightedLruCache;
import app.journal.TerrainHeightmap;
import app.world.ObjectSlot;
import client.entity.Mob;
import app.input.ObmedexRuntime;
import app.loop.TextureRaster;
import app.ui.FaceData;
import app.scene.TileRequest;
import app.launcher.CachePolicy;
import app.world.Regions;
import animation.AnimatedEntity;
import animation.Renderable;
import world.TerrainTile;
import floor.FloorDef;
import floor.IntPair;
import floor.LookupTable;
import app.render.Entity;
import app.io.ByteReader;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.definition.ObjectPlacement;
import com.alrevia.obmedex.client.render.terrain.StaticAreaMesh;
import com.alrevia.obmedex.client.render.terrain.WaterRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public final class SceneObjectManager {
	public static int decodeCount;
	/**
	 * Whether scene objects are shown; chunk jobs, section groups and mesh slots record it and
	 * rebuild when it changes. On by default, as for a new user.
	 */
	public static boolean enabled = true;
	/** Whether static area meshes keep the decorations of placed objects. */
	public static boolean decorationCaching;
	/**
	 * Running total of sizeEstimate over the grids held in terrainCache. loadTerrainRegion adds to
	 * it and subtracts from it under the cache's monitor, and evicts grids while it is above
	 * 8388608 bytes.
	 */
	public static long sharedCacheBytes;
	/**
	 * Byte budget for decodedCache: the smaller of 2 MiB and 1/256 of the heap limit. For example,
	 * a 256 MiB heap gives 1048576 bytes.
	 */
	public static final long maxCacheBytes = Math.min(2097152L, Runtime.getRuntime().maxMemory() / 256L);
	/**
	 * Decoded placement indexes keyed by Arrays.hashCode of their source bytes.
	 * decodeCachedPlacements resets its weight limit on every call, to 0 when the heap runs short.
	 */
	public static final WeightedLruCache decodedCache = new WeightedLruCache(48, SceneObjectManager.maxCacheBytes, new CachePolicy(3));
	/**
	 * Access-ordered map (third argument true), so iterating its values starts at the least
	 * recently used grid; the eviction loop in loadTerrainRegion depends on that order. Keys pack
	 * the region's cell x and y.
	 */
	public static final LinkedHashMap terrainCache = new LinkedHashMap<>(24, 0.75F, true);
	public static final int[] restrictedLocIds = {15361, 15362, 15363, 15364, 15365, 15366, 15367, 15368, 15419, 15416, 15413, 15414,
			15415, 15411, 15410, 15412, 15418, 15398, 15401, 15399, 15400, 15404, 15403, 15402, 15405, 15380, 15298,
			15299, 15300, 15301, 15303, 15302, 15304};
	/**
	 * Unit step per rotation 0..3. packedOffset scales it to push decorations off a wall, and type
	 * 5 decorations multiply it by the wall displacement.
	 */
	public static final int[] dirX;
	/**
	 * Per-rotation bits passed to addWall for type 1 and type 3 walls; straight and paired walls
	 * use rotationAngles instead.
	 */
	public static final int[] wallFlags;
	public static final int[] dirY;
	/**
	 * Lowest plane that any placed object or built tile has reached. It starts at 99 so the first
	 * real plane replaces it, and each new manager resets it to 99.
	 */
	public static int minPlane;
	public static boolean oldMapSupport;
	public static final int[] rotationAngles;
	/**
	 * Set last by dispose. From then on drainPlacementQueue returns false without touching the
	 * queue.
	 */
	public volatile boolean disposed;
	/**
	 * Monitor that keeps pendingQueue, inProgress and countsByTile in step. decrementTileCount
	 * does not take it itself; both of its callers already hold it.
	 */
	public final Object lock = new Object();
	/**
	 * Records that drainPlacementQueue has taken off pendingQueue and is still placing, so counts
	 * include them while they are between the two collections.
	 */
	public final HashSet inProgress = new HashSet<>();
	/**
	 * Number of queued records per 8x8 block, keyed by (x >> 3) << 32 | (y >> 3). A key is removed
	 * instead of being left at zero.
	 */
	public final HashMap countsByTile = new HashMap<>();
	/**
	 * Records waiting for a model. drainPlacementQueue takes them from the front and puts skipped
	 * ones back at the front, and sortPendingPlacements rewrites the whole order.
	 */
	public final LinkedBlockingDeque pendingQueue = new LinkedBlockingDeque<>();
	/**
	 * Scratch list that sortPendingPlacements fills from the queue, sorts and empties again, all
	 * while holding the lock.
	 */
	public final LinkedList sortBuffer = new LinkedList<>();
	public final LinkedList retired = new LinkedList<>();
	/**
	 * False while a full placeTileObjects pass is decoding. drainPlacementQueue applies live tile
	 * updates only once it is true.
	 */
	public boolean clippingsPlaced = false;
	/**
	 * Cleared whenever a placement is deferred, and set by drainPlacementQueue once nothing is
	 * queued or in progress. While it is true, placeObject stops applying clipping for placements
	 * it defers.
	 */
	public volatile boolean allLoaded = false;
	/**
	 * Timestamps that limit the drain, sort and deferral log lines to one every 2 seconds.
	 * lastSortTime also drives the periodic 3-second resort.
	 */
	public long lastDrainLog = 0L;
	public long lastSortLog = 0L;
	public long lastSortTime = 0L;
	public long lastDeferLog = 0L;
	public long lastLogTime = 0L;
	/**
	 * Deferrals counted since the last status line, and the largest queue size seen since then.
	 * logLoadingStatus resets both each time it prints.
	 */
	public int deferredSinceLog = 0;
	public int maxPendingSinceLog = 0;
	/**
	 * Text describing the most recent deferral that got logged; recordDeferral updates it at most
	 * once every 2 seconds.
	 */
	public volatile String lastDeferred = "none";
	/**
	 * Set each time a record is queued, so the next sortPendingPlacements call reorders the queue
	 * even outside its periodic window.
	 */
	public boolean sortDirty = false;
	/**
	 * Both dimensions are fixed at 104 tiles. The bounds checks against 103 and 102 elsewhere keep
	 * x + 1 and y + 1 inside these arrays.
	 */
	public final int mapWidth;
	public final int mapHeight;
	/**
	 * Corner heights indexed [plane][x][y], in the caller's array. Code reads [x + 1] and [y + 1]
	 * for a tile's east and north corners, so the tile must be at most 102 on either axis.
	 */
	public int[][][] tileHeights;
	/**
	 * Per-tile setting bits. Value 1 blocks the tile in buildTerrainTiles; bit 2 on plane 1 marks
	 * a bridge that moves the tile one plane down; bit 8 forces floor 0 in effectiveFloor.
	 */
	public byte[][][] tileFlags;
	/**
	 * One-based floor ids, 0 for none. buildTerrainTiles looks them up in FloorDef.underlays to
	 * build the blended base colour.
	 */
	public short[][][] overlayIds;
	/**
	 * One-based floor ids, 0 for none. buildTerrainTiles looks them up in FloorDef.overlays for
	 * the shaped layer's texture and colour, and to detect water.
	 */
	public short[][][] underlayIds;
	/**
	 * Marks cells loaded from editor-format data. buildTerrainTiles draws one small fixed area
	 * only when its tiles are marked here.
	 */
	public final boolean[][][] tileInitialized;
	/**
	 * Shape index of the shaped floor layer, taken from the opcode or shape byte divided by 4;
	 * buildTerrainTiles passes it to addTile plus one.
	 */
	public byte[][][] tileShapes;
	public byte[][][] tileRotations;
	/**
	 * Shadow strength per corner, sized 105 so that writes at x + 1 and y + 1 on the last tile
	 * stay in range. Walls write 50, interactive objects up to 30, and smoothEdgeTiles 127.
	 */
	public byte[][][] tileShadows;
	/**
	 * Per-corner light level that buildTerrainTiles computes from the slope of the height map
	 * minus nearby shadow values.
	 */
	public int[][] tileLighting;
	/**
	 * Per-row running sums for colour blending, holding in order the hueOffset, saturation,
	 * lightness and chroma of FloorDef entries, plus how many tiles contributed.
	 */
	public int[] blendSum;
	public int[] blendRed;
	public int[] blendGreen;
	public int[] blendBlue;
	public int[] blendCount;
	/** The map colour buildTerrainTiles gives each tile, 0 where it painted none. */
	public int[][][] tileColours;

	static {
		Math.random();
		Math.random();
		dirX = new int[]{1, 0, -1, 0};
		wallFlags = new int[]{16, 32, 64, 128};
		dirY = new int[]{0, -1, 0, 1};
		minPlane = 99;
		oldMapSupport = true;
		rotationAngles = new int[]{1, 2, 4, 8};
	}

	/**
	 * Keeps the caller's flag and height arrays as given and allocates its own 4x104x104 tile
	 * arrays. The shadow and lighting grids are 105 wide so corner x + 1 and y + 1 stay in range
	 * at the edge. Each construction also resets the shared minPlane to 99.
	 */
	public SceneObjectManager(byte[][][] tileFlags, int[][][] tileHeights) {
		minPlane = 99;
		mapWidth = 104;
		mapHeight = 104;
		this.tileHeights = tileHeights;
		this.tileFlags = tileFlags;
		overlayIds = new short[4][104][104];
		underlayIds = new short[4][104][104];
		tileInitialized = new boolean[4][104][104];
		tileShapes = new byte[4][104][104];
		tileRotations = new byte[4][104][104];
		tileShadows = new byte[4][105][105];
		tileLighting = new int[105][105];
		blendSum = new int[104];
		blendRed = new int[104];
		blendGreen = new int[104];
		blendBlue = new int[104];
		blendCount = new int[104];
		tileColours = new int[4][104][104];
	}

	/**
	 * Hashes a grid point to 0..255. The seed y * 57 + x is mixed by a shift and xor and then a
	 * cubic polynomial; int overflow in the products is part of the mixing. The sign bit is masked
	 * off and bits 19..26 are kept.
	 */
	public static int noiseHash(int x, int y) {
		int seed = y * 57 + x;
		int hashed = seed << 13 ^ seed;
		return (0x7fffffff & (hashed * hashed * 15731 + 789221) * hashed + 1376312589) >> 19 & 0xff;
	}

	/**
	 * Value noise at (x, y) for a power-of-two scale: the smoothed corners of the containing cell
	 * are blended along x, then the two results along y. The fraction is x & (scale - 1), which is
	 * only correct for powers of two. For example, scale 4 and x = 9 gives cell 2 and fraction 1.
	 */
	public static int smoothNoise(int x, int y, int scale) {
		int cellX = x / scale;
		int mask = scale - 1;
		int fracX = x & mask;
		int cellY = y / scale;
		int corner00 = sampleSmooth(cellX, cellY);
		int nextX = cellX + 1;
		int corner10 = sampleSmooth(nextX, cellY);
		int nextY = cellY + 1;
		int corner01 = sampleSmooth(cellX, nextY);
		int corner11 = sampleSmooth(nextX, nextY);
		return interpolate(interpolate(corner00, corner10, fracX, scale), interpolate(corner01, corner11, fracX, scale), y & mask, scale);
	}

	/**
	 * Packs hue, saturation and lightness into one 16-bit index: hue >> 2 at bit 10, saturation >>
	 * 5 at bit 7, and lightness >> 1 below that. Saturation is halved once for each lightness
	 * threshold passed (179, 192, 217, 243). For example, hue 100, saturation 200 and lightness
	 * 200 halve twice to 50, giving 25600 + 128 + 100 = 25828.
	 */
	public static int shadowIndex(int hue, int saturation, int lightness) {
		if (lightness > 179) {
			saturation >>= 1;
		}
		if (lightness > 192) {
			saturation >>= 1;
		}
		if (lightness > 217) {
			saturation >>= 1;
		}
		return (hue >> 2 << 10) + ((lightness > 243 ? saturation >> 1 : saturation) >> 5 << 7) + (lightness >> 1);
	}

	/**
	 * Cosine blend in 16.16 fixed point. fraction / scale is mapped to a cosTable index out of
	 * 1024, the weight is (65536 - table value) >> 1, and the result mixes from by 65536 - weight
	 * and to by weight.
	 */
	public static int interpolate(int from, int to, int fraction, int scale) {
		int weight = 65536 - TextureRaster.cosTable[fraction * 1024 / scale] >> 1;
		return ((65536 - weight) * from >> 16) + (to * weight >> 16);
	}

	/**
	 * Scales the 7-bit lightness of a 16-bit colour by brightness / 128, clamps it to 2..126 and
	 * keeps the upper bits. -2 returns the fixed value 12345678, and -1 returns 127 minus
	 * brightness clamped to 0..127. For example, 0x1234 has lightness 52, so brightness 96 gives
	 * 39 and the result is 0x1227.
	 */
	public static int adjustColor(int hsl, int brightness) {
		if (hsl == -2) {
			return 12345678;
		}
		if (hsl == -1) {
			if (brightness < 0) {
				brightness = 0;
			} else if (brightness > 127) {
				brightness = 127;
			}
			return 127 - brightness;
		}
		int lightness = brightness * (hsl & 0x7f) / 128;
		if (lightness < 2) {
			lightness = 2;
		} else if (lightness > 126) {
			lightness = 126;
		}
		return (hsl & 0xff80) + lightness;
	}

	/**
	 * Smooths noiseHash over a 3x3 neighbourhood: the centre counts 1/4, the four side neighbours
	 * together 1/8 each, and the four corners together 1/16. Each group is divided after summing,
	 * so the result stays within 0..255.
	 */
	public static int sampleSmooth(int x, int y) {
		int left = x - 1;
		int below = y - 1;
		int right = x + 1;
		int above = y + 1;
		int corners = noiseHash(left, below) + noiseHash(right, below) + noiseHash(left, above) + noiseHash(right, above);
		int sides = noiseHash(left, y) + noiseHash(right, y) + noiseHash(x, below) + noiseHash(x, above);
		int centre = noiseHash(x, y);
		return corners / 16 + sides / 8 + centre / 4;
	}

	/**
	 * Same lightness scaling and 2..126 clamp as adjustColor, but only -1 is special and returns
	 * 12345678. buildTerrainTiles passes -1 as the blend colour of tiles that have no blended
	 * floor.
	 */
	public static int adjustColorFallback(int hsl, int brightness) {
		if (hsl == -1) return 12345678;
		int b = brightness * (hsl & 0x7f) / 128;
		if (b < 2) b = 2;
		else if (b > 126) b = 126;
		return (hsl & 0xff80) + b;
	}

	/**
	 * For synthetic ids only, returns the mean of four height samples taken around the middle of
	 * the footprint; rotations 1 and 3 swap its sides. A 1x1 loc averages its own four corners,
	 * while a 2x2 loc reads the shared middle corner (x + 1, y + 1) four times. Other ids, missing
	 * planes and out-of-range samples return fallback.
	 */
	public static int averageShade(int[][][] heights, int plane, int x, int y, LocDefinition definition, int rotation,
			int fallback) {
		if (LocDefinition.isSyntheticId(definition.id) && heights != null && plane >= 0 && plane < heights.length
				&& heights[plane] != null) {
			int swapped = rotation & 1;
			int width = Math.max(1, swapped == 0 ? definition.sizeX : definition.sizeY);
			int length = Math.max(1, swapped == 0 ? definition.sizeY : definition.sizeX);
			int startX = width / 2 + x;
			int endX = (width + 1) / 2 + x;
			int startY = length / 2 + y;
			int endY = (length + 1) / 2 + y;
			int[][] planeHeights = heights[plane];
			if (startX >= 0 && endX < planeHeights.length) {
				int[] startColumn = planeHeights[startX];
				if (startColumn != null) {
					int[] endColumn = planeHeights[endX];
					if (endColumn != null && startY >= 0 && endY < startColumn.length && endY < endColumn.length) {
						return startColumn[startY] + endColumn[startY] + endColumn[endY] + startColumn[endY] >> 2;
					}
				}
			}
		}
		return fallback;
	}

	/**
	 * Squared distance from a record's 8-tile block to block (x, y), with each plane of difference
	 * counted as one block.
	 */
	public static int placementDistanceSq(ChunkStats record, int x, int y, int plane) {
		int dx = x - (record.getX() >> 3);
		int dy = y - (record.getY() >> 3);
		int dz = plane - record.getClipPlane();
		return dz * dz + (dy * dy + dx * dx);
	}

	/**
	 * Adds one water vertex from a tile shape: the shape's x and z give the position and its y
	 * gives the height, with the last flag false, unlike the corner vertices from renderFootprint.
	 * Negative or out-of-range vertex indices are ignored.
	 */
	public static void addFlowPoint(WaterRegistry water, FaceData shape, int plane, int vertex, int texture, int colour) {
		if (vertex >= 0) {
			int[] vertexX = shape.xs;
			if (vertex < vertexX.length) {
				int[] vertexY = shape.ys;
				if (vertex < vertexY.length) {
					int[] vertexZ = shape.zs;
					if (vertex < vertexZ.length) {
						water.addWaterTile(plane, vertexX[vertex], vertexZ[vertex], texture, colour, vertexY[vertex], false);
					}
				}
			}
		}
	}

	/**
	 * Removes whatever fills one layer of a tile, using the layer numbers from objectKindGroup: 0
	 * wall, 1 wall decoration (cleared on the tile and in the scene), 2 object, 3 ground
	 * decoration. Other layer values and planes outside the scene do nothing.
	 */
	public static void applyRippleSpan(Camera scene, int layer, int plane, int x, int y) {
		if (plane >= 0) {
			TerrainTile[][][] tiles = scene.tiles;
			if (plane < tiles.length) {
				if (layer == 0) {
					scene.removeWall(x, plane, y);
				} else if (layer == 1) {
					TerrainTile tile = tiles[plane][x][y];
					if (tile != null) {
						tile.wallDecoration = null;
						scene.clearWallDecoration(plane, x, y, 3);
					}
				} else if (layer == 2) {
					scene.removeObject(plane, x, y);
				} else if (layer == 3) {
					scene.removeGroundDecoration(plane, y, x);
				}
			}
		}
	}

	/**
	 * Reads the id in the same four layers. It returns 0 for a plane outside the scene, an unknown
	 * layer, or a layer-1 tile with no tile or decoration.
	 */
	public static int readTileValue(Camera scene, int layer, int plane, int x, int y) {
		int id = 0;
		if (plane >= 0) {
			TerrainTile[][][] tiles = scene.tiles;
			if (plane < tiles.length) {
				if (layer == 0) {
					return scene.getWallId(plane, x, y);
				}
				if (layer == 1) {
					TerrainTile tile = tiles[plane][x][y];
					if (tile != null) {
						ObjectSlot decoration = tile.wallDecoration;
						if (decoration != null) {
							id = decoration.defId;
						}
					}
					return id;
				}
				if (layer == 2) {
					return scene.getObjectId(plane, x, y);
				}
				if (layer == 3) {
					return scene.getGroundDecorationId(plane, x, y);
				}
			}
		}
		return 0;
	}

	/**
	 * Adds four water vertices per footprint tile, one at each corner at 128 units per tile;
	 * WaterRegistry.rebuildCells later stamps the water onto the tiles. Tiles whose x + 1 or y + 1 fall outside the height
	 * map are skipped.
	 */
	public static void renderFootprint(int plane, int x, int y, int rotation, int worldX, int worldY, int texture,
			int colour, LocDefinition definition, Camera scene) {
		// With no scene, nothing is added.
		if (scene != null) {
			int spanX;
			int spanY;
			// Rotations 1 and 3 turn the footprint, so its x and y spans swap.
			if (rotation == 1 || rotation == 3) {
				spanX = Math.max(0, definition.sizeY);
				spanY = Math.max(0, definition.sizeX);
			} else {
				spanX = Math.max(0, definition.sizeX);
				spanY = Math.max(0, definition.sizeY);
			}
			for (int dx = 0; dx < spanX; dx++) {
				for (int dy = 0; dy < spanY; dy++) {
					int tileX = x + dx;
					int tileY = y + dy;
					TerrainTile[][][] tiles = scene.tiles;
					if (tiles != null) {
						int[][][] heights = scene.heights;
						if (heights != null && plane >= 0 && plane < tiles.length && plane < heights.length) {
							TerrainTile[][] planeTiles = tiles[plane];
							int[][] planeHeights = heights[plane];
							// tileX is checked against the plane and tileY against the first
							// column; a corner at x + 1 or y + 1 past the height map skips the
							// tile.
							if (planeTiles != null && tileX >= 0 && tileX < planeTiles.length && planeTiles.length > 0) {
								TerrainTile[] firstColumn = planeTiles[0];
								if (firstColumn != null && tileY >= 0 && tileY < firstColumn.length && planeHeights != null) {
									int nextX = tileX + 1;
									if (nextX < planeHeights.length) {
										int[] column = planeHeights[tileX];
										if (column != null) {
											int[] nextColumn = planeHeights[nextX];
											if (nextColumn != null) {
												int nextY = tileY + 1;
												if (nextY < column.length && nextY < nextColumn.length) {
													int pixelX = tileX << 7;
													int height = column[tileY];
													WaterRegistry water = scene.water;
													int pixelY = tileY << 7;
													// The first corner uses the tile's own height; the
													// other three each read their own corner, so the
													// water vertices follow the slope of the terrain.
													water.addWaterTile(plane, pixelX, pixelY, texture, colour, height, true);
													int pixelYNext = pixelY + 128;
													water.addWaterTile(plane, pixelX, pixelYNext, texture, colour, planeHeights[tileX][nextY], true);
													int pixelXNext = pixelX + 128;
													water.addWaterTile(plane, pixelXNext, pixelY, texture, colour, planeHeights[nextX][tileY], true);
													water.addWaterTile(plane, pixelXNext, pixelYNext, texture, colour, planeHeights[nextX][nextY], true);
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
		}
	}

	/**
	 * Applies or reverses collision for one placement through setFlag. clips is true when
	 * forceClip is set or definition is unClippable. solid follows definition.wallShadow, or the
	 * fallback's value when definition is null, and defaults to true. Layer 0 walls flag the tile
	 * and the neighbour across the wall by clipType and rotation, plus higher flags when solid;
	 * for example, clipType 0 at rotation 1 on (5, 5) flags 2 there and 32 on (5, 6). Layer 2
	 * flags its rotated footprint with 256, or 131328 when solid. Layer 3 masks the tile with
	 * 0xdfffff when definition blocks walking.
	 */
	public static void addClipping(Entity collision, int layer, int x, int y, int clipType, int rotation,
			LocDefinition definition, LocDefinition fallback, boolean forceClip) {
		if (collision != null && layer >= 0) {
			boolean solid;
			boolean clips;
			if (!forceClip && (definition == null || !definition.unClippable)) {
				clips = false;
			} else {
				clips = true;
			}
			if (definition != null) {
				solid = definition.wallShadow;
			} else if (fallback == null || fallback.wallShadow) {
				solid = true;
			} else {
				solid = false;
			}
			if (layer == 0) {
				if (clips) {
					if (clipType == 0) {
						if (rotation == 0) {
							collision.setFlag(128, x, y);
							collision.setFlag(8, x - 1, y);
						}
						if (rotation == 1) {
							collision.setFlag(2, x, y);
							collision.setFlag(32, x, y + 1);
						}
						if (rotation == 2) {
							collision.setFlag(8, x, y);
							collision.setFlag(128, x + 1, y);
						}
						if (rotation == 3) {
							collision.setFlag(32, x, y);
							collision.setFlag(2, x, y - 1);
						}
					}
					if (clipType == 1 || clipType == 3) {
						if (rotation == 0) {
							collision.setFlag(1, x, y);
							collision.setFlag(16, x - 1, y + 1);
						}
						if (rotation == 1) {
							collision.setFlag(4, x, y);
							collision.setFlag(64, x + 1, y + 1);
						}
						if (rotation == 2) {
							collision.setFlag(16, x, y);
							collision.setFlag(1, x + 1, y - 1);
						}
						if (rotation == 3) {
							collision.setFlag(64, x, y);
							collision.setFlag(4, x - 1, y - 1);
						}
					}
					if (clipType == 2) {
						if (rotation == 0) {
							collision.setFlag(130, x, y);
							collision.setFlag(8, x - 1, y);
							collision.setFlag(32, x, y + 1);
						}
						if (rotation == 1) {
							collision.setFlag(10, x, y);
							collision.setFlag(32, x, y + 1);
							collision.setFlag(128, x + 1, y);
						}
						if (rotation == 2) {
							collision.setFlag(40, x, y);
							collision.setFlag(128, x + 1, y);
							collision.setFlag(2, x, y - 1);
						}
						if (rotation == 3) {
							collision.setFlag(160, x, y);
							collision.setFlag(2, x, y - 1);
							collision.setFlag(8, x - 1, y);
						}
					}
					if (solid) {
						if (clipType == 0) {
							if (rotation == 0) {
								collision.setFlag(65536, x, y);
								collision.setFlag(4096, x - 1, y);
							}
							if (rotation == 1) {
								collision.setFlag(1024, x, y);
								collision.setFlag(16384, x, y + 1);
							}
							if (rotation == 2) {
								collision.setFlag(4096, x, y);
								collision.setFlag(65536, x + 1, y);
							}
							if (rotation == 3) {
								collision.setFlag(16384, x, y);
								collision.setFlag(1024, x, y - 1);
							}
						}
						if (clipType == 1 || clipType == 3) {
							if (rotation == 0) {
								collision.setFlag(512, x, y);
								collision.setFlag(8192, x - 1, y + 1);
							}
							if (rotation == 1) {
								collision.setFlag(2048, x, y);
								collision.setFlag(32768, x + 1, y + 1);
							}
							if (rotation == 2) {
								collision.setFlag(8192, x, y);
								collision.setFlag(512, x + 1, y - 1);
							}
							if (rotation == 3) {
								collision.setFlag(32768, x, y);
								collision.setFlag(2048, x - 1, y - 1);
							}
						}
						if (clipType == 2) {
							if (rotation == 0) {
								collision.setFlag(66560, x, y);
								collision.setFlag(4096, x - 1, y);
								collision.setFlag(16384, x, y + 1);
							}
							if (rotation == 1) {
								collision.setFlag(5120, x, y);
								collision.setFlag(16384, x, y + 1);
								collision.setFlag(65536, x + 1, y);
							}
							if (rotation == 2) {
								collision.setFlag(20480, x, y);
								collision.setFlag(65536, x + 1, y);
								collision.setFlag(1024, x, y - 1);
							}
							if (rotation == 3) {
								collision.setFlag(81920, x, y);
								collision.setFlag(1024, x, y - 1);
								collision.setFlag(4096, x - 1, y);
							}
						}
					}
				}
			} else if (layer == 2) {
				if (clips) {
					int sizeX;
					if (definition != null) {
						sizeX = definition.sizeX;
					} else if (fallback == null) {
						sizeX = 1;
					} else {
						sizeX = fallback.sizeX;
					}
					int sizeY;
					if (definition != null) {
						sizeY = definition.sizeY;
					} else if (fallback == null) {
						sizeY = 1;
					} else {
						sizeY = fallback.sizeY;
					}
					int flag = solid ? 131328 : 256;
					if (rotation == 1 || rotation == 3) {
						int swap = sizeY;
						sizeY = sizeX;
						sizeX = swap;
					}
					for (int tileX = x; tileX < x + sizeX; tileX++) {
						if (tileX >= 0 && tileX < collision.width) {
							for (int tileY = y; tileY < y + sizeY; tileY++) {
								if (tileY >= 0 && tileY < collision.height) {
									collision.setFlag(flag, tileX, tileY);
								}
							}
						}
					}
				}
			} else if (layer == 3 && definition != null && definition.blocksWalk()) {
				collision.flags[x][y] &= 0xdfffff;
			}
		}
	}

	/**
	 * Detects the editor terrain format. If the payload is shorter than 7 bytes or its first 7
	 * bytes differ from a fixed signature, it returns false and leaves the reader where it was.
	 * Byte 7 holds the version: 1 or 2 moves the reader to offset 8 and returns true. Version 2
	 * needs 131080 bytes, which is the 8-byte header plus 16384 eight-byte cells (4 planes of
	 * 64x64). Any other version, or a payload of exactly 7 matching bytes, throws.
	 */
	public static boolean checkTerrainHeader(ByteReader buffer) {
		byte[] magic = {88, 89, 82, 69, 78, 0, 84, 1};
		if (buffer.payload.length < 7) {
			return false;
		}
		for (int i = 0; i < 7; i++) {
			if (buffer.payload[i] != magic[i]) {
				return false;
			}
		}
		byte[] payload = buffer.payload;
		if (payload.length >= 8) {
			byte version = payload[7];
			if (version == 1 || version == 2) {
				if (version == 2 && payload.length < 131080) {
					throw new IllegalArgumentException("Truncated editor terrain");
				}
				buffer.position = 8;
				return true;
			}
		}
		throw new IllegalArgumentException("Unsupported Obmedex terrain version");
	}

	/**
	 * Whether a tile of this level is drawn on its own level of the map: flag bits 8 and 16 move
	 * it to the level below or hide it.
	 */
	public static boolean isBlockedLayer(int level, byte flags) {
		return (flags & 24) == 0;
	}

	/**
	 * Maps an object type to its scene layer: 0..3 → 0 (walls), 4..8 → 1 (wall decorations), 9..11
	 * → 2 (objects), 12 → -1 (no layer), 13 and above, including 22 → 3. The removal and cancel
	 * code only clears entries from the same layer.
	 */
	public static int objectKindGroup(int type) {
		if (type <= 3) {
			return 0;
		} else if (type <= 8) {
			return 1;
		} else if (type <= 11) {
			return 2;
		} else {
			return type <= 12 ? -1 : 3;
		}
	}

	/**
	 * Adds water footprints for fixed ids when GameClient.specialEffectsLevel is positive. It
	 * returns true when the id is in one of its lists, and false when effects are off. The first
	 * nine ids paint texture 669 with colour 27943, and three of them also set terrain blend to
	 * 1.0; 17119 and the 546x ids paint 598 with 12940, except 5468, which paints nothing. The
	 * second list paints 1096 with 65535 unless the tile lies in one fixed box (14427 still paints
	 * there). 40197..40203 also paint.
	 */
	public static boolean placeSpecialObject(Camera scene, LocDefinition definition, int objectId, int plane, int x, int y,
			int rotation, int worldX, int worldY) {
		int effectsLevel = GameClient.specialEffectsLevel;
		boolean paint = false;
		if (effectsLevel <= 0) {
			return false;
		}
		if (objectId != 35676 && objectId != 35682 && objectId != 35677 && objectId != 17119 && objectId != 5467
				&& objectId != 5468 && objectId != 5470 && objectId != 5471 && objectId != 5472) {
			if (objectId != 32306 && (objectId < 14416 || objectId > 14427) && (objectId < 14429 || objectId > 14434)
					&& objectId != 28147 && objectId != 28149 && objectId != 28156 && objectId != 28178
					&& objectId != 28135 && (objectId < 33407 || objectId > 33417) && objectId != 12010
					&& objectId != 32137 && objectId != 32327 && objectId != 32330
					&& (objectId < 32332 || objectId > 32338) && (objectId < 32340 || objectId > 32347)
					&& (objectId < 32185 || objectId > 32194) && objectId != 2153
					&& (objectId < 28178 || objectId > 28183) && (objectId < 28165 || objectId > 28167)
					&& (objectId < 28161 || objectId > 28163) && (objectId < 28154 || objectId > 28156)
					&& objectId != 28158 && objectId != 28159) {
				if (objectId >= 40197 && objectId <= 40203) {
					renderFootprint(plane, x, y, rotation, worldX, worldY, 1096, 65535, definition, scene);
					return true;
				}
				return false;
			}
			if (worldX < 3088 || worldY < 3916 || worldX > 3124 || worldY > 3952 || objectId == 14427) {
				renderFootprint(plane, x, y, rotation, worldX, worldY, 1096, 65535, definition, scene);
			}
			return true;
		}
		int texture;
		int colour;
		if (objectId != 17119 && (objectId < 5464 || objectId > 5479)) {
			if (objectId >= 35676 && objectId <= 35684 || objectId >= 35686 && objectId <= 35688) {
				definition.setTerrainBlend(1.0F);
			}
			texture = 669;
			colour = 27943;
			paint = true;
		} else {
			colour = 12940;
			if (objectId != 5468) {
				paint = true;
			}
			texture = 598;
		}
		if (paint) {
			renderFootprint(plane, x, y, rotation, worldX, worldY, texture, colour, definition, scene);
		}
		return true;
	}

	/**
	 * For terrain-hugging locs with a positive blend amount, samples a (width + 3) by (length + 3)
	 * grid of corner heights starting one tile before the loc, clamping indices to the plane.
	 * ground keeps the raw heights and adjusted adds WaterRegistry.getCellHeight to each. For
	 * example, a 2x1 loc at (10, 20) with rotation 1 becomes 1x2 and reads x 9..12, y 19..23. It
	 * returns null when the scene, plane or a column is missing.
	 */
	public static TerrainHeightmap buildTerrainSample(int plane, int x, int y, int rotation, LocDefinition definition,
			Camera scene) {
		if (scene != null && definition != null && definition.hugsTerrain && !(definition.terrainBlendAmount <= 0.0F)) {
			int[][][] heights = scene.heights;
			if (heights != null && plane >= 0 && plane < heights.length) {
				int[][] planeHeights = heights[plane];
				if (planeHeights != null && planeHeights.length != 0) {
					int[] firstColumn = planeHeights[0];
					if (firstColumn != null && firstColumn.length != 0) {
						boolean swapped = (rotation & 1) != 0;
						int width = Math.max(1, swapped ? definition.sizeY : definition.sizeX);
						int length = Math.max(1, swapped ? definition.sizeX : definition.sizeY);
						int columns = width + 3;
						int rows = length + 3;
						int[][] ground = new int[columns][rows];
						int[][] adjusted = new int[columns][rows];
						for (int column = 0; column < columns; column++) {
							int sampleX = Math.max(0, Math.min(planeHeights.length - 1, x + column - 1));
							int[] heightColumn = planeHeights[sampleX];
							if (heightColumn == null || heightColumn.length == 0) {
								return null;
							}
							for (int row = 0; row < rows; row++) {
								int sampleY = Math.max(0, Math.min(heightColumn.length - 1, y + row - 1));
								int height = heightColumn[sampleY];
								ground[column][row] = height;
								adjusted[column][row] = (int) (WaterRegistry.getCellHeight(scene, plane, sampleX, sampleY) + height);
							}
						}
						return new TerrainHeightmap(width, length, ground, adjusted);
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Gives plane-0 tree-like locs that have no blend amount a blend of 0.4, as long as their
	 * unrotated footprint fits inside plane 0. The amount is set on the definition object itself,
	 * so it stays for anything else that reads that definition later.
	 */
	public static void applyTerrainBlend(int objectId, int plane, int x, int y, LocDefinition definition, Camera scene) {
		if (plane == 0 && definition.terrainBlendAmount <= 0.0F && isTreeLike(objectId, definition)
				&& canPlaceAt(scene, x, y, definition)) {
			definition.setTerrainBlend(0.4F);
		}
	}

	/**
	 * Each corner offset is the water height offset truncated against the corner height. Its value
	 * in the result is that difference. Static models are copied before these are set on them, so
	 * the cached model of the loc stays as it was built.
	 */
	public static ModelRenderParams createRenderable(int plane, int x, int y, int heightSW, int heightSE, int heightNE,
			int heightNW, int rotation, LocDefinition definition, Camera scene) {
		int nextX = x + 1;
		int nextY = y + 1;
		// Arguments in order: the four corner heights SW, SE, NE, NW at (x, y), (x + 1, y), (x +
		// 1, y + 1), (x, y + 1); the water offset for each of those corners; the centre height
		// from averageShade, falling back to the corner mean; and the terrain sample grid.
		return new ModelRenderParams(heightSW, heightSE, heightNE, heightNW,
				(int) (WaterRegistry.getCellHeight(scene, plane, x, y) + heightSW) - heightSW,
				(int) (WaterRegistry.getCellHeight(scene, plane, nextX, y) + heightSE) - heightSE,
				(int) (WaterRegistry.getCellHeight(scene, plane, nextX, nextY) + heightNE) - heightNE,
				(int) (WaterRegistry.getCellHeight(scene, plane, x, nextY) + heightNW) - heightNW,
				averageShade(scene.heights, plane, x, y, definition, rotation, (heightSW + heightSE + heightNE + heightNW) / 4),
				buildTerrainSample(plane, x, y, rotation, definition, scene), true);
	}

	/**
	 * Returns -64 for four fixed ids and 0 otherwise. placeObject adds it to the x offset it
	 * passes to addInteractive.
	 */
	public static int offsetForType(int objectId) {
		byte offset = 0;
		if (objectId == 24777 || objectId == 37734 || objectId == 24775 || objectId == 24761) {
			offset = -64;
		}
		return offset;
	}

	/**
	 * Offset of a wall decoration from its tile, with x packed in the high 32 bits and y in the
	 * low 32 bits. Type 6 starts 64 units along the rotation's direction. Types 7 and 8 start the
	 * opposite way, by 45 (55 for id 1493) or by 55 plus the displacement. The empty axis is then
	 * filled in to form a diagonal, scaled by 0.7 for types 6 and 8. Other types give 0. For
	 * example, type 6 at rotation 0 gives x 64 and y (int) (-44.8) = -44.
	 */
	public static long packedOffset(int type, int rotation, int objectId, int displacement) {
		int offsetX;
		int offsetY;
		if (type == 6) {
			offsetX = dirX[rotation] * 64;
			offsetY = dirY[rotation] * 64;
			if (offsetX == 0) {
				if (offsetY != 0) {
					offsetX = (int) (offsetY * 0.7F);
				}
			} else {
				offsetY = (int) (-offsetX * 0.7F);
			}
		} else if (type == 7) {
			int distance = 55;
			if (objectId != 1493) {
				distance = 45;
			}
			offsetX = -dirX[rotation] * distance;
			offsetY = -dirY[rotation] * distance;
			if (offsetX != 0) {
				offsetY = -offsetX;
			} else if (offsetY != 0) {
				offsetX = offsetY;
			}
		} else if (type != 8) {
			offsetX = 0;
			offsetY = 0;
		} else {
			int distance = displacement + 55;
			offsetX = -dirX[rotation] * distance;
			offsetY = -dirY[rotation] * distance;
			if (offsetX == 0) {
				if (offsetY != 0) {
					offsetX = (int) (offsetY * 0.7F);
				}
			} else {
				offsetY = (int) (-offsetX * 0.7F);
			}
		}
		// Masking y keeps a negative y from spilling ones into the x half; callers split the
		// result with (int) (offset >> 32) and (int) offset.
		return offsetY & 0xffffffffL | (long) offsetX << 32;
	}

	/**
	 * Decodes a placement stream into packed long entries, reusing an earlier decode of the same
	 * bytes. Hits are looked up by Arrays.hashCode and confirmed with Arrays.equals, so two
	 * different inputs with the same hash decode again. The cache limit drops to 0 when free plus
	 * unallocated heap is under an eighth of the maximum, and returns to maxCacheBytes otherwise.
	 * The stream holds nested smart deltas: object id deltas (0 ends the stream), each followed by
	 * position deltas (0 ends that id), each followed by a type and rotation byte.
	 */
	public static PackedIndex decodeCachedPlacements(byte[] data) {
		Runtime runtime = Runtime.getRuntime();
		long unallocated = runtime.maxMemory() - runtime.totalMemory();
		long capacity = runtime.freeMemory() + unallocated < runtime.maxMemory() / 8L ? 0L : maxCacheBytes;
		WeightedLruCache cache = decodedCache;
		cache.setMaxWeight(capacity);
		int hash = Arrays.hashCode(data);
		PackedIndex cached = (PackedIndex) cache.get(hash);
		if (cached != null && Arrays.equals(data, cached.data)) {
			return cached;
		}
		ByteReader buffer = new ByteReader(data);
		// Capacity starts at half the byte count, but at least 16, and doubles whenever it fills.
		long[] entries = new long[Math.max(16, data.length / 2)];
		int objectId = -1;
		int count = 0;
		// Each entry packs the object id (high 32 bits), the tile position and the type/rotation byte.
		objects: while (true) {
			int idDelta = buffer.readSmart();
			if (idDelta == 0) {
				break;
			}
			// objectId starts at -1, so a first delta of 5 gives id 4; later deltas add to the
			// previous id.
			objectId += idDelta;
			int position = 0;
			while (true) {
				int positionDelta = buffer.readSmart();
				if (positionDelta == 0) {
					continue objects;
				}
				// Position deltas are stored plus one so that 0 can end the list; for example, a
				// stored 4097 moves the position by 4096.
				positionDelta--;
				position += positionDelta;
				int attributes = buffer.readUnsignedByte();
				// A position outside 24 bits leaves the inner loop and reaches the throw below;
				// the only normal way out is an id delta of 0.
				if (position < 0 || position > 16777215) {
					break;
				}
				if (count == entries.length) {
					entries = Arrays.copyOf(entries, count * 2);
				}
				// placeTileObjects later reads the plane from position bit 12 and up, x from bits
				// 6..11 and y from bits 0..5, and splits attributes into type (>> 2) and rotation
				// (& 3).
				entries[count++] = (long) objectId << 32 | (long) position << 8 | attributes;
			}
			throw new IllegalArgumentException("map placement overflow");
		}
		// The array is trimmed to count before caching, so its length equals the number of
		// placements.
		PackedIndex decoded = new PackedIndex(data, Arrays.copyOf(entries, count));
		cache.put(hash, decoded);
		return decoded;
	}

	/**
	 * Orientation of a diagonal decoration, where one rotation step is 512: rotation * 512, plus
	 * 256 for type 6 or 1280 otherwise, wrapped at 2048. For example, type 8 at rotation 2 gives
	 * (1024 + 1280) % 2048 = 256.
	 */
	public static int computeRotationIndex(int type, int rotation) {
		return (rotation * 512 + (type == 6 ? 256 : 1280)) % 2048;
	}

	/**
	 * Height for tiles that have no explicit height: smoothNoise at scales 4, 2 and 1, each
	 * centred on 0 and halved in weight for each finer scale, then scaled by 0.3, shifted by 35
	 * and clamped to 10..60. readTile multiplies the result by -8, so plane-0 heights from it fall
	 * between -80 and -480.
	 */
	public static int decorationNoise(int x, int y) {
		int height = (int) ((smoothNoise(45365 + x, 91923 + y, 4) - 128 + (smoothNoise(x + 10294, 37821 + y, 2) - 128 >> 1)
				+ (smoothNoise(x, y, 1) - 128 >> 2)) * 0.3) + 35;
		if (height < 10) {
			height = 10;
		} else if (height > 60) {
			height = 60;
		}
		return height;
	}

	/**
	 * Reads a scene tile's group value, or 0 for a null array, an index out of range or a missing
	 * tile.
	 */
	public static int getTileGroup(Camera scene, int plane, int x, int y) {
		int group = 0;
		if (scene != null) {
			TerrainTile[][][] tiles = scene.tiles;
			if (tiles != null && plane >= 0 && plane < tiles.length) {
				TerrainTile[][] planeTiles = tiles[plane];
				if (planeTiles != null && x >= 0 && x < planeTiles.length) {
					TerrainTile[] column = planeTiles[x];
					if (column != null && y >= 0 && y < column.length) {
						TerrainTile tile = column[y];
						if (tile != null) {
							group = tile.group;
						}
					}
				}
			}
		}
		return group;
	}

	/**
	 * Tests a footprint against plane 0 of the scene only. It is true when x and y are not
	 * negative and x + sizeX and y + sizeY are both below the plane's size, with the y bound taken
	 * from the first column.
	 */
	public static boolean canPlaceAt(Camera scene, int x, int y, LocDefinition definition) {
		boolean fits = false;
		if (scene != null) {
			TerrainTile[][][] tiles = scene.tiles;
			if (tiles != null && tiles.length != 0) {
				TerrainTile[][] ground = tiles[0];
				if (ground != null) {
					int sizeX = Math.max(0, definition.sizeX);
					int sizeY = Math.max(0, definition.sizeY);
					if (x >= 0 && y >= 0 && x + sizeX < ground.length && ground.length > 0) {
						TerrainTile[] firstColumn = ground[0];
						if (firstColumn != null && y + sizeY < firstColumn.length) {
							fits = true;
						}
					}
				}
			}
		}
		return fits;
	}

	/**
	 * Builds the scene key of a placement. The tile position x + (y << 7) is added to a base of
	 * 2^30, or 3 * 2^30 when the definition has no actions. Type goes at bit 36 and rotation at
	 * bit 42; 2^62 is added when flat and 2^50 when there are no actions. For example, tile (10,
	 * 20) has position 2570. Bit 62 is then read back, and if it differs from flat the key is
	 * printed to stderr.
	 */
	public static long computeSortKey(long x, long y, long rotation, long type, LocDefinition definition, boolean flat) {
		long position = x + (y << 7);
		long key = 1073741824L + position;
		boolean hasActions = definition.hasActions;
		if (!hasActions) {
			key = 3221225472L + position;
		}
		long typeBits = type << 36;
		long rotationBits = rotation << 42;
		long sortKey = (key < 0L ? key * -1L : key) + (rotationBits < 0L ? rotationBits * -1L : rotationBits)
				+ (typeBits < 0L ? typeBits * -1L : typeBits);
		if (flat) {
			sortKey += 4611686018427387904L;
		}
		if (!hasActions) {
			sortKey += 1125899906842624L;
		}
		boolean flatBit = (sortKey >> 62 & 1L) == 1L;
		if (flatBit != flat) {
			System.err.println("[SceneObjectManager]: adjust to ground mismatch: " + sortKey + ": "
					+ definition.terrainBlendAmount + "/" + flatBit);
		}
		return sortKey;
	}

	/**
	 * Case-insensitive exact match on the name; a null name gives false.
	 */
	public static boolean isTropicalLeaves(LocDefinition definition) {
		String name = definition.name;
		return name != null && name.equalsIgnoreCase("tropical leaves");
	}

	/**
	 * Ids that placeObject places at the fixed height -280.
	 */
	public static boolean isWallDecorId(int objectId) {
		return objectId == 35031 || objectId >= 35035 && objectId <= 35038 || objectId == 17819 || objectId == 17888;
	}

	/**
	 * Ids that placeObject places at height 0.
	 */
	public static boolean isLandmarkId(int objectId) {
		return objectId >= 57281 && objectId <= 57291;
	}

	/**
	 * Name test for trees. Id 37393, a null name, or any name containing "chair" or "table" give
	 * false; otherwise a name containing one of the tree words, or starting with "teak", gives
	 * true. For example, "Oak table" is false and "Dead tree" is true.
	 */
	public static boolean isTreeLike(int objectId, LocDefinition definition) {
		if (objectId == 37393) return false;
		String name = definition.name;
		if (name == null) return false;
		String lower = name.toLowerCase();

		if (lower.contains("chair") || lower.contains("table")) return false;

		return lower.contains("tree")
				|| lower.contains("yew")
				|| lower.contains("oak")
				|| lower.contains("maple")
				|| lower.contains("willow")
				|| lower.contains("evergreen")
				|| lower.contains("magic tree")
				|| lower.startsWith("teak")
				|| lower.contains("mahogany")
				|| lower.contains("tropical leaves");
	}

	/**
	 * Ids whose offsetY is cleared and whose height placeObject recomputes through
	 * computeObjectOffset.
	 */
	public static boolean isShadowCastingId(int objectId) {
		return objectId == 34519 || objectId == 34534 || objectId == 34538 || objectId >= 34540 && objectId <= 34542
				|| objectId == 34545 || objectId == 34539 || objectId >= 34551 && objectId <= 34555 || objectId == 34877
				|| objectId == 35391 || objectId == 34489
				|| objectId >= 34117 && objectId <= 34125 && objectId != 34124 && objectId != 34123 || objectId == 34549
				|| objectId == 3748 || objectId == 34497 || objectId == 34878 || objectId == 34536 || objectId == 34817
				|| objectId == 34833 || objectId == 9304 || objectId == 3803 || objectId == 34395 || objectId == 34869
				|| objectId == 5847 || objectId == 9303 || objectId == 34889 || objectId == 34487 || objectId == 34485
				|| objectId == 34541;
	}

	/**
	 * Floor overlay ids that get the same computeObjectOffset height treatment as the
	 * shadow-casting ids.
	 */
	public static boolean isFloorOverlayId(int objectId) {
		return objectId >= 48281 && objectId <= 48288 || objectId >= 48294 && objectId <= 48313
				|| objectId >= 48339 && objectId <= 48343 || objectId == 48565 || objectId == 48564 || objectId == 48572
				|| objectId == 48569;
	}

	/**
	 * Prints describe() together with the client's loading state, at most once per interval, or at
	 * once when force is set. The interval is 2 seconds when no scene job or map processing is
	 * active and 5 seconds otherwise. Each printed line resets deferredSinceLog and restarts
	 * maxPendingSinceLog from the current queue size.
	 */
	public final void logLoadingStatus(String source, boolean force) {
		long now = System.currentTimeMillis();
		long interval = GameClient.activeSceneJob == null && !GameClient.processingMap ? 2000L : 5000L;
		if (force || now - this.lastLogTime >= interval) {
			this.lastLogTime = now;
			System.out.println("[ObjectManagerLoading] source=" + source + " " + this.describe()
					+ " modular=" + GameClient.modular
					+ " processMap=" + GameClient.processingMap
					+ " sceneBuilderJob=" + (GameClient.activeSceneJob != null)
					+ " loadingStage=" + GameClient.loadStage
					+ " regionScreen=" + GameClient.regionScreen
					+ " mapFloorLoaded=" + GameClient.mapLoaded);
			this.deferredSinceLog = 0;
			this.maxPendingSinceLog = this.pendingQueue.size();
		}
	}

	/**
	 * Over the inclusive rectangle startX..startX + spanX by startY..startY + spanY on plane 0,
	 * sets the shadow to 127 and copies each border tile's height from its outside neighbour, so
	 * the area meets the terrain around it. The y checks run last, so corner tiles end up with the
	 * y neighbour's height. Tiles off the map are skipped.
	 */
	public final void smoothEdgeTiles(int startY, int spanY, int spanX, int startX) {
		for (int y = startY; y <= startY + spanY; ++y) {
			for (int x = startX; x <= startX + spanX; ++x) {
				if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
					this.tileShadows[0][x][y] = 127;
					if (x == startX && x > 0) {
						this.tileHeights[0][x][y] = this.tileHeights[0][x - 1][y];
					}

					if (x == startX + spanX && x < this.mapWidth - 1) {
						this.tileHeights[0][x][y] = this.tileHeights[0][x + 1][y];
					}

					if (y == startY && y > 0) {
						this.tileHeights[0][x][y] = this.tileHeights[0][x][y - 1];
					}

					if (y == startY + spanY && y < this.mapHeight - 1) {
						this.tileHeights[0][x][y] = this.tileHeights[0][x][y + 1];
					}
				}
			}
		}
	}

	/**
	 * The map colour of a tile on a plane, 0 when buildTerrainTiles painted it none.
	 */
	public final int getTileColor(int x, int y, int plane) {
		return tileColours[plane][x][y];
	}

	/**
	 * Floor a tile's collision and plane settings belong to; note the argument order (y, plane,
	 * x). Flag bit 8 on the tile gives 0. Above plane 0, bit 2 on plane 1 at the same spot gives
	 * one plane lower, so plane 2 over a bridge gives 1. Otherwise the tile keeps its own plane.
	 */
	public final int effectiveFloor(int y, int plane, int x) {
		if ((this.tileFlags[plane][x][y] & 8) != 0) {
			return 0;
		}
		return plane > 0 && (this.tileFlags[1][x][y] & 2) != 0 ? plane - 1 : plane;
	}

	/**
	 * Queued plus in-progress records, read together under the lock so a record moving from one to
	 * the other is counted once.
	 */
	public final int pendingCount() {
		synchronized (this.lock) {
			return this.pendingQueue.size() + this.inProgress.size();
		}
	}

	/**
	 * Places one decoded object into the scene and its collision map; ids 6951 and 6952 instead
	 * remove what occupies the same layer. Hard-coded id and world-area rules first remap the id,
	 * type, rotation or plane, or drop the placement, though synthetic ids skip most of them.
	 * Corner heights and a render height are then worked out, a model is built from a
	 * ModelRenderParams capture, and the type chooses the scene call. With deferMissing, an
	 * uncached or null model is queued as a ChunkStats record, and clipping is still applied only
	 * when clipWhenDeferred is set. clipOnly builds no models.
	 */
	public final void placeObject(int y, Camera scene, Entity collision, int type, int plane, int x, int objectId,
			int rotation, int clipPlane, boolean deferMissing, boolean clipWhenDeferred, boolean clipOnly) {
		Renderable model = null;
		// Ids 6951 and 6952 skip to the removal path at the end of the method.
		if (objectId != 6951 && objectId != 6952) {
			// Planes outside 0..3 are dropped without touching the scene or collision map.
			if (plane >= 0 && plane <= 3) {
				boolean synthetic = LocDefinition.isSyntheticId(objectId);
				// Hard-coded area rules compare world positions, which are the scene origin plus
				// the local tile.
				int worldX = scene.originX + x;
				int worldY = scene.originY + y;
				// Synthetic ids skip the fixed id and area rules below.
				if (!synthetic) {
					if (objectId != 34893 && objectId != 34992) {
						if (objectId == 32347) {
							objectId = 32306;
							type = 10;
						} else if (objectId == 21792) {
							plane = 0;
							clipPlane = 0;
						} else if (objectId != 14292) {
							// Ids in these drop lists return before anything is added to the scene
							// or collision map.
							if (objectId == 48802 || objectId == 2932 || plane < 0 || plane > 3) {
								return;
							}
							// 1175..1177 become 5604..5606.
							if (objectId >= 1175 && objectId <= 1177) {
								objectId += 4429;
							}
							if (objectId == 35390 || objectId == 58074 || objectId == 733) {
								return;
							}
							if (objectId >= 10087 && objectId <= 10091) {
								return;
							}
							if (objectId == 11448) {
								return;
							}
							if (objectId == 33486) {
								return;
							}
							if (objectId == 3701) {
								return;
							}
							if (objectId == 3700) {
								return;
							}
							if (objectId == 2741 || objectId == 3949 || objectId == 3950 || objectId == 185 || objectId == 186
									|| objectId == 10627 || objectId == 16415 || objectId == 8150 || objectId == 8386
									|| objectId == 8390 || objectId == 7771 || objectId == 7965 || objectId == 8151
									|| objectId == 8391 || objectId == 51631 || objectId == 7517
									|| objectId >= 7847 && objectId <= 7850 || objectId == 8389 || objectId == 51638
									|| objectId >= 3589 && objectId <= 3594) {
								return;
							}
							if (objectId == 31221) {
								return;
							}
							if (objectId == 9375) {
								return;
							}
						} else {
							// Id 14292 turns back one step: rotation + 3 mod 4, so 0 becomes 3 and
							// 1 becomes 0.
							rotation = rotation + 3 & 3;
						}
					} else {
						// Ids 34893 and 34992 are placed as 34545.
						objectId = 34545;
					}
					if (objectId == 45155) {
						objectId = 45154;
					}
					// Only the first matching box or id in this chain applies. For example, inside
					// the first box every object not already type 22 becomes ground decoration
					// 30181, or 30182 on row 5605.
					if (worldX >= 1624 && worldY >= 5601 && worldX <= 1629 && worldY <= 5608) {
						if (type != 22) {
							objectId = worldY == 5605 ? 30182 : 30181;
							type = 22;
						}
					} else if (worldX >= 2869 && worldY >= 5898 && worldX <= 2900 && worldY <= 5944) {
						if (objectId == 83 || objectId == 38696) {
							return;
						}
					} else if (worldX >= 3391 && worldY >= 4375 && worldX <= 3451 && worldY <= 4414) {
						if ((objectId >= 30030 && objectId <= 30034 || objectId == 30063) && type == 10) {
							return;
						}
					} else if (worldX >= 3087 && worldY >= 3916 && worldX <= 3123 && worldY <= 3950) {
						if (objectId == 14704) {
							objectId = 14703;
						}
					} else if (objectId == 31254) {
						objectId = 31233;
						type = 22;
					} else if (worldX >= 3008 && worldY >= 10048 && worldX <= 3071 && worldY <= 10111) {
						// Every non-synthetic object in this box becomes id 57105, type 10, on
						// plane 0 for both drawing and collision.
						objectId = 57105;
						type = 10;
						plane = 0;
						clipPlane = 0;
					} else {
						if (objectId == 5660 && worldX == 3079 && worldY == 3415) {
							return;
						}
						if (objectId == 1567 && worldX == 2763 && worldY == 2976) {
							rotation = 1;
						} else if (worldX >= 3190 && worldY >= 5820 && worldX <= 3400 && worldY <= 5965) {
							if (objectId >= 48072 && objectId <= 48078) {
								return;
							}
						} else if (worldX == 2935 && worldY == 3437 && objectId == 8384 && !clipOnly) {
							return;
						}
					}
					// The two rotation overrides apply only outside the same two boxes that get a
					// +18 height rule further down.
					if ((worldX < 3283 || (worldY < 2789 || worldX > 3294 || worldY > 2900))
							&& (worldX < 3288 || worldY < 2766 || worldX > 3301 || worldY > 2779)) {
						if (worldX == 2917 && worldY == 3090) {
							rotation = 3;
							type = 10;
						} else if (worldX == 2916 && worldY == 3091) {
							rotation = 1;
							type = 10;
						}
					}
				}
				// Keeps the lowest plane any placement has reached.
				if (plane < minPlane) {
					minPlane = plane;
				}
				// Ids without a definition are dropped.
				LocDefinition definition = LocDefinition.forId(objectId);
				if (definition == null) {
					return;
				}
				// A placement override can supply another definition and rotation for the visuals.
				// Collision, clipping and the id-based height rules keep using definition.
				ObjectPlacement placement = LocDefinition.resolvePlacement(objectId, worldX, worldY, plane, type, rotation);
				LocDefinition visualDefinition;
				if (placement == null) {
					visualDefinition = definition;
				} else {
					visualDefinition = placement.footprint;
				}
				int visualRotation = placement == null ? rotation : placement.rotation;
				if (!synthetic) {
					// These lines change unClippable on the definition object itself, so the
					// change holds for every later placement that reads it.
					if (objectId == 4513) {
						definition.unClippable = false;
					} else if (objectId >= 3047 && objectId <= 3076) {
						definition.unClippable = false;
					} else if (objectId == 37969) {
						definition.unClippable = false;
					} else if (objectId == 34752 || objectId == 36262 || objectId == 37703) {
						definition.unClippable = true;
					}
				}
				// placeSpecialObject may add water for many ids, but only 17119 and 5464..5474
				// stop here; the others go on to be placed.
				if (placeSpecialObject(scene, definition, objectId, plane, x, y, rotation, worldX, worldY)
						&& (objectId == 17119 || objectId >= 5464 && objectId <= 5474)) {
					return;
				}
				if (!synthetic) {
					if (worldX > 2368 && (worldY > 3127 && worldX < 2376 && worldY < 3135 && plane >= 2 && !clipOnly)) {
						return;
					}
					if (worldX > 2423 && worldY > 3072 && worldX < 2431 && worldY < 3080 && plane >= 2 && !clipOnly) {
						return;
					}
					if (worldX >= 2112 && worldY >= 4544 && worldX <= 2177 && worldY <= 4735) {
						if (objectId == 3246 || objectId == 3350 || objectId == 3351 || objectId == 3352) {
							return;
						}
						if (worldX >= 2127 && worldY >= 4638 && worldX <= 2153 && worldY <= 4657 && (plane == 1 || plane == 2)
								&& !clipOnly && objectId != 62361) {
							if (type != 22) {
								return;
							}
							if (objectId == 8928 && worldX <= 2148) {
								return;
							}
						}
					} else if (objectId == 11357 && worldX >= 3108 && worldY >= 3362 && worldX <= 3113 && worldY <= 3362) {
						rotation = 3;
					}
				}
				// Once the queue has fully drained, placements deferred from now on get no
				// clipping here.
				if (this.allLoaded) {
					clipWhenDeferred = false;
				}
				boolean deferred;
				// When this type has no model, non-synthetic placements are dropped, while
				// synthetic ones go on as deferred and get only their collision.
				if (!clipOnly && deferMissing && !visualDefinition.hasModelType(type)) {
					if (!synthetic) {
						return;
					}
					deferred = true;
				} else {
					deferred = false;
				}
				int face = rotation;
				// A model that is not cached yet is queued for drainPlacementQueue to retry.
				// Without clipWhenDeferred the placement stops here; otherwise it continues with
				// deferred set, so only collision is applied now.
				if (!clipOnly && deferMissing && !visualDefinition.isModelCached(type, visualRotation)) {
					ChunkStats record = new ChunkStats(x, y, plane, objectId, face, type, clipPlane);
					this.allLoaded = false;
					enqueue(record);
					sortDirty = true;
					recordDeferral("model-cold", x, y, plane, objectId, face, type, clipPlane);
					if (!clipWhenDeferred) {
						return;
					}
					deferred = true;
				}
				int unClippable = definition.unClippable ? 1 : 0;
				// clipBit only feeds the debug line printed for the player's tile.
				int clipBit = type == 22 ? definition.blocksWalk() ? 1 : 0 : unClippable;
				// heightPlane is the plane whose height map supplies the corners; three ids on
				// plane 0 read plane 1, and one large blended id reads plane 0.
				int heightPlane = plane == 0 && (objectId == 54755 || objectId == 38717 || objectId == 38758) ? 1 : plane;
				if (objectId == 32942 && definition.terrainBlendAmount > 0.0F && (definition.sizeX > 1 || definition.sizeY > 1)) {
					heightPlane = 0;
				}
				int[][][] heights = this.tileHeights;
				int heightNE;
				int heightNW;
				int averageHeight;
				int heightSE;
				int heightSW;
				// The average uses >> 2; for example, corners 0, -8, -16 and -24 give -12. Without
				// a height array all values are 1.
				if (heights != null) {
					int[][] planeHeights = heights[heightPlane];
					int[] column = planeHeights[x];
					heightSW = column[y];
					int[] nextColumn = planeHeights[x + 1];
					heightSE = nextColumn[y];
					int nextY = y + 1;
					heightNE = nextColumn[nextY];
					heightNW = column[nextY];
					averageHeight = heightSW + heightSE + heightNE + heightNW >> 2;
					if (objectId == 24931 || objectId == 24930) {
						averageHeight = heightSW;
						heightSW = averageHeight;
					}
				} else {
					heightSW = 1;
					heightSE = 1;
					heightNE = 1;
					averageHeight = 1;
					heightNW = 1;
				}
				// averageShade only gives something other than averageHeight for synthetic ids.
				int renderHeight = averageShade(heights, heightPlane, x, y, definition, face, averageHeight);
				// Fixed per-id height corrections; at most one branch of this chain applies.
				if (!synthetic) {
					if (objectId == 37227) {
						renderHeight += 620;
					} else if (objectId != 37243 && objectId != 37241 && objectId != 37239 && objectId != 37237
							&& objectId != 37235) {
						if (objectId == 25274) {
							renderHeight -= scene.originY <= 3350 ? 193 : 10;
						} else if (objectId == 25280) {
							renderHeight -= 2;
						} else if (objectId != 33485 && objectId != 25281) {
							if (objectId == 25367) {
								renderHeight += 8;
							} else if (objectId == 25285) {
								renderHeight += 80;
							} else if (objectId == 26421) {
								renderHeight -= 20;
							} else if (objectId == 26420 || (objectId >= 30763 && objectId <= 30768 || objectId == 30624) && plane == 2) {
								renderHeight += 4;
							} else if (objectId == 35510) {
								// Id 35510 is also moved onto plane 3 for both drawing and
								// collision.
								renderHeight -= 184;
								clipPlane = 3;
								plane = 3;
							} else if (objectId == 21792) {
								if (worldX >= 4487 && (worldY >= 5569 && worldX <= 4603 && worldY <= 5627)) {
									renderHeight -= 112;
								}
							} else if (worldX >= 1598 && worldY >= 5580 && worldX <= 1655 && worldY <= 5625) {
								if (objectId >= 30214 && objectId <= 30222) {
									return;
								}
							} else if (worldX >= 2651 && worldY >= 2587 && worldX <= 2662 && worldY <= 2598) {
								renderHeight++;
							} else if (worldX >= 3283 && worldY >= 2789 && worldX <= 3294 && worldY <= 2900
									|| worldX >= 3288 && worldY >= 2766 && worldX <= 3301 && worldY <= 2779) {
								// In these boxes, ids 16543..16546 end at -69 + 18 = -51, and the
								// others rise by 18.
								if (objectId >= 16543 && objectId <= 16546) {
									renderHeight = -69;
								}
								renderHeight += 18;
							}
						} else {
							renderHeight -= 42;
						}
					} else {
						renderHeight -= 160;
					}
				}
				boolean treeAdjusted;
				// Large tree-like objects above plane 0 take their height from the plane below, or
				// from their own plane for tropical leaves. When that lower tile has no objects,
				// or for tropical leaves, the corners are read at tile (x + 1, y + 1) and lifted
				// by 10. The definition's offsetY is then subtracted.
				if (!synthetic && heightPlane > 0 && isTreeLike(objectId, definition) && (definition.sizeX > 1 || definition.sizeY > 1)) {
					boolean tropical = isTropicalLeaves(definition);
					int groundPlane;
					if (tropical) {
						groundPlane = heightPlane;
					} else {
						groundPlane = heightPlane - 1;
					}
					if (tropical) {
						definition.offsetY = 0;
					}
					TerrainTile below;
					boolean shifted;
					if (!tropical && (below = scene.tiles[groundPlane][x][y]) != null && below.objectCount > 0) {
						shifted = false;
					} else {
						shifted = true;
					}
					// The shift is only for reading heights; x and y are restored right after.
					if (shifted) {
						x++;
						y++;
					}
					int[][] groundHeights = this.tileHeights[groundPlane];
					int[] column = groundHeights[x];
					int groundSW = column[y];
					int[] nextColumn = groundHeights[x + 1];
					int groundSE = nextColumn[y];
					int nextY = y + 1;
					int groundAverage = groundSW + groundSE + nextColumn[nextY] + column[nextY] >> 2;
					renderHeight = (shifted ? groundAverage + 10 : groundAverage) - definition.offsetY;
					if (shifted) {
						y--;
						x--;
					}
					treeAdjusted = true;
				} else {
					treeAdjusted = false;
				}
				boolean offline;
				int checkX;
				int checkY;
				// Logged in: the position rules below use the world tile. Logged out: checkX and
				// checkY are 0, so none of those position rules match.
				if (GameClient.loggedIn) {
					if (objectId == 11604 && (worldX == 3095 && worldY == 3425 || worldX == 3087 && worldY == 3418
							|| worldX == 3093 && worldY == 3421 || worldX == 3093 && worldY == 3418
							|| worldX == 3079 && worldY == 3407 || worldX == 3080 && worldY == 3409
							|| worldX == 3076 && worldY == 3421)) {
						return;
					}
					if (GameClient.localPlayer != null) {
						// Player tile: local units minus 6, shifted right by 7, plus the base. For
						// example, worldX 1350 gives base + 10.
						int playerX = GameClient.baseX + (GameClient.localPlayer.worldX - 6 >> 7);
						int playerY = GameClient.baseY + (GameClient.localPlayer.worldY - 6 >> 7);
						if (worldX == playerX && worldY == playerY && !clipOnly) {
							int[] modelIds = visualDefinition.modelIds;
							int modelId = modelIds != null ? modelIds[0] : -1;
							if (GameClient.debugObjects) {
								System.out.println(new StringBuilder().append("[").append(worldX).append(", ").append(worldY)
										.append(", ").append(clipPlane).append("]: ").append(objectId).append(", ")
										.append(type).append(", ").append(face).append(", model:").append(modelId)
										.append(", visual object:").append(visualDefinition.id).append(", clip: ")
										.append(definition.unClippable).append(", ").append(renderHeight).append(", adjg: ")
										.append(visualDefinition.hugsTerrain).append(", clip bit: ").append(clipBit)
										.toString());
							}
						}
						if (!synthetic && worldX >= 3124 && worldY >= 3482 && worldX <= 3132 && worldY <= 3490) {
							if (plane > 0 || type != 10) {
								return;
							}
						} else {
							if (worldX == 2415 && worldY == 5099 && objectId == 666) {
								return;
							}
							if (!synthetic && plane > GameClient.plane && worldX >= 3195 && worldY >= 9342
									&& worldX <= 3327 && worldY <= 9406) {
								return;
							}
						}
					}
					checkY = worldY;
					checkX = worldX;
					offline = false;
				} else {
					checkY = 0;
					checkX = 0;
					offline = true;
				}
				if (!LocDefinition.isSyntheticId(objectId) && checkX == 2950 && (checkY == 3577 || checkY == 3578)) {
					return;
				}
				if (objectId >= 3567 && objectId <= 3569) {
					type = 10;
				}
				if ((objectId == 35608 || objectId == 27956 || objectId == 35578) && plane == 2) {
					plane = 1;
				}
				boolean heightOverridden;
				// These ids ignore the height worked out so far. The OffsetTable step below is
				// then skipped for them.
				if (isShadowCastingId(objectId)) {
					definition.offsetY = 0;
					renderHeight = computeObjectOffset(objectId, plane, x, y, face, worldX, worldY, renderHeight, definition, scene);
					heightOverridden = true;
				} else if (isFloorOverlayId(objectId)) {
					definition.offsetY = 0;
					renderHeight = computeObjectOffset(objectId, plane, x, y, face, worldX, worldY, renderHeight, definition, scene);
					heightOverridden = true;
				} else if (isWallDecorId(objectId)) {
					renderHeight = -280;
					heightOverridden = true;
				} else if (!isLandmarkId(objectId)) {
					heightOverridden = false;
				} else {
					renderHeight = 0;
					heightOverridden = true;
				}
				// Logged-in, non-synthetic placements need at least one non-negative model id; a
				// null or all-negative list drops them.
				if (!offline && !synthetic) {
					if (definition.modelIds == null) {
						return;
					}
					int index = 0;
					while (true) {
						int[] modelIds = definition.modelIds;
						if (index >= modelIds.length) {
							return;
						}
						if (modelIds[index] >= 0) {
							break;
						}
						index++;
					}
				}
				// config packs rotation above bit 6 over the type; for example, type 10 at
				// rotation 2 gives 138. The removal path reads it back with & 0x1f and >> 6.
				byte config = (byte) ((face << 6) + type);
				// Definitions larger than 5x5 on both sides are marked as having actions, which
				// also changes their sort key.
				if (definition.sizeX > 5 && definition.sizeY > 5) {
					definition.hasActions = true;
				}
				applyTerrainBlend(objectId, plane, x, y, definition, scene);
				// capture is null when deferred, so each use of it below sits under a !deferred
				// check.
				ModelRenderParams capture;
				if (deferred) {
					capture = null;
				} else {
					capture = createRenderable(heightPlane, x, y, heightSW, heightSE, heightNE, heightNW, face, definition, scene);
				}
				// When clipping a deferred placement, types 10 and 11 whose collision plane
				// differs from their plane mark the tile raised, and type 22 sets the tile's
				// occlusion flag to 1.
				if (deferMissing && clipWhenDeferred && !clipOnly) {
					int targetPlane;
					if (LocDefinition.isSyntheticId(objectId)) {
						targetPlane = effectiveFloor(y, plane, x);
					} else {
						targetPlane = clipPlane;
					}
					if (type != 10 && type != 11 || targetPlane == plane) {
						if (type == 22) {
							TerrainTile tile = scene.tiles[plane][x][y];
							if (tile != null) {
								tile.occlusionFlag = Math.max(0, 1);
							}
						}
					} else {
						scene.markRaisedTile(plane, x, y);
					}
				}
				boolean adjustToTerrain = visualDefinition.hugsTerrain;
				boolean flat = !adjustToTerrain;
				long sortKey = computeSortKey(x, y, face, type, definition, flat);
				// OffsetTable may adjust the height by id, position and type unless a tree or id
				// rule already set it; the result is then lowered by 1.
				if (!LocDefinition.isSyntheticId(objectId) && GameClient.loggedIn && GameClient.localPlayer != null
						&& !treeAdjusted && !heightOverridden) {
					renderHeight = OffsetTable.computeOffset(objectId, checkX, checkY, renderHeight, type) - 1;
				}
				// Ground decorations swap width and length for rotations 1 and 3. blocksWalk
				// blocks the tile in collision even when the model is deferred.
				if (type == 22) {
					boolean nonInteractive = !definition.hasActions && !definition.canHideWalls;
					int width = face != 1 && face != 3 ? definition.sizeX : definition.sizeY;
					int length = face != 1 && face != 3 ? definition.sizeY : definition.sizeX;
					if (!deferred) {
						Renderable decoration;
						if (!clipOnly) {
							int animationId = definition.animationId;
							// Static definitions use buildModel, while an animation or child ids
							// give an animated instance; every branch below makes the same choice.
							decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(22, face, definition)
									: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, 22, animationId);
						} else {
							decoration = null;
						}
						// A missing model is queued again and never added. Without
						// clipWhenDeferred the method also returns before collision.
						boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
						if (missing && !clipWhenDeferred) {
							return;
						}
						if (!missing) {
							scene.addGroundDecoration(plane, renderHeight, y, decoration, config, sortKey, x, objectId, flat,
									nonInteractive, width, length);
						}
					}
					if (definition.blocksWalk() && collision != null) {
						collision.blockTile(y, x);
					}
					return;
				}
				// Every type other than 10 and 11 returns inside this block; 10 and 11 fall
				// through to the object code at the end.
				if (type != 10 && type != 11) {
					// Types 12 and up, except 22, are added as entities with footprint collision.
					// They are turned by face * 512 unless the visual hugs the terrain.
					if (type >= 12) {
						if (!deferred) {
							if (!clipOnly) {
								int animationId = definition.animationId;
								model = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(type, face, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, type, animationId);
							}
							boolean missing = deferIfMissing(model, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addEntity(sortKey, config, renderHeight, model, plane, !adjustToTerrain ? face * 512 : 0, y, x, objectId);
							}
						}
						if (definition.unClippable && collision != null) {
							boolean solid = definition.wallShadow;
							collision.addObject(definition.sizeX, definition.sizeY, x, y, face, solid);
						}
						return;
					}
					// Straight walls: the rotation picks a rotationAngles bit, and castsShadow
					// shades the two corners along the wall's edge.
					if (type == 0) {
						if (!deferred) {
							if (!clipOnly) {
								int animationId = definition.animationId;
								model = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(0, face, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, 0, animationId);
							}
							boolean missing = deferIfMissing(model, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addWall(rotationAngles[face], model, sortKey, y, config, x, null, renderHeight, 0, plane, objectId, flat, clipOnly);
							}
							// Rotation 0 shades corners (x, y) and (x, y + 1); 1 shades the y + 1
							// row; 2 the x + 1 column; 3 the y row.
							if (face == 0) {
								if (definition.castsShadow) {
									byte[] column = tileShadows[plane][x];
									column[y] = 50;
									column[y + 1] = 50;
								}
							} else if (face == 1) {
								if (definition.castsShadow) {
									byte[][] shadows = tileShadows[plane];
									byte[] column = shadows[x];
									int nextY = y + 1;
									column[nextY] = 50;
									shadows[x + 1][nextY] = 50;
								}
							} else if (face == 2) {
								if (definition.castsShadow) {
									byte[] column = tileShadows[plane][x + 1];
									column[y] = 50;
									column[y + 1] = 50;
								}
							} else if (face == 3 && definition.castsShadow) {
								byte[][] shadows = tileShadows[plane];
								shadows[x][y] = 50;
								shadows[x + 1][y] = 50;
							}
							// A decoration displacement other than 16 is recorded on the scene
							// tile through setWallDecorationOffset.
							int displacement = definition.decorDisplacement;
							if (displacement != 16) {
								scene.setWallDecorationOffset(y, displacement, x, plane);
							}
						}
						if (definition.unClippable && collision != null) {
							collision.addWall(definition.wallShadow, y, face, x, type);
						}
						return;
					}
					// Type 1 shades a single corner chosen by rotation, and writes it even when
					// the model turns out to be missing.
					if (type == 1) {
						if (!deferred) {
							if (!clipOnly) {
								int animationId = definition.animationId;
								model = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(1, face, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, 1, animationId);
							}
							boolean missing = deferIfMissing(model, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (definition.castsShadow) {
								if (face == 0) {
									tileShadows[plane][x][y + 1] = 50;
								} else if (face == 1) {
									tileShadows[plane][x + 1][y + 1] = 50;
								} else if (face == 2) {
									tileShadows[plane][x + 1][y] = 50;
								} else if (face == 3) {
									tileShadows[plane][x][y] = 50;
								}
							}
							if (!missing) {
								scene.addWall(wallFlags[face], model, sortKey, y, config, x, null, renderHeight, 0, plane, objectId, flat, clipOnly);
							}
						}
						if (definition.unClippable && collision != null) {
							collision.addWall(definition.wallShadow, y, face, x, type);
						}
						return;
					}
					// Type 2 pairs two models: rotation + 4 for the first piece and the next
					// rotation for the second, so rotation 3 pairs with 0. The wall counts as
					// missing only when both are null.
					if (type == 2) {
						int nextFace = face + 1 & 3;
						if (!deferred) {
							Renderable secondary;
							Renderable primary;
							if (!clipOnly) {
								int animationId = definition.animationId;
								if (animationId == -1 && definition.childrenIDs == null) {
									primary = capture.buildModel(2, face + 4, definition);
									secondary = capture.buildModel(2, nextFace, definition);
								} else {
									int cornerFace = face + 4;
									primary = capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, cornerFace, 2, animationId);
									int secondaryAnimationId = definition.animationId;
									secondary = capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, nextFace, 2, secondaryAnimationId);
								}
							} else {
								primary = null;
								secondary = null;
							}
							boolean missing = deferIfBothMissing(primary, secondary, x, y, plane, objectId, face, type, clipPlane,
									deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							int displacement = definition.decorDisplacement;
							if (displacement != 16) {
								scene.setWallDecorationOffset(y, displacement, x, plane);
							}
							if (!missing) {
								int[] angles = rotationAngles;
								scene.addWall(angles[face], primary, sortKey, y, config, x, secondary, renderHeight, angles[nextFace],
										plane, objectId, flat, clipOnly);
							}
						}
						if (definition.unClippable && collision != null) {
							collision.addWall(definition.wallShadow, y, face, x, type);
						}
						return;
					}
					// Type 3 repeats type 1's single-corner shading and wallFlags bit.
					if (type == 3) {
						if (!deferred) {
							Renderable corner;
							if (!clipOnly) {
								int animationId = definition.animationId;
								corner = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(3, face, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, 3, animationId);
							} else {
								corner = null;
							}
							boolean missing = deferIfMissing(corner, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (definition.castsShadow) {
								if (face == 0) {
									tileShadows[plane][x][y + 1] = 50;
								} else if (face == 1) {
									tileShadows[plane][x + 1][y + 1] = 50;
								} else if (face == 2) {
									tileShadows[plane][x + 1][y] = 50;
								} else if (face == 3) {
									tileShadows[plane][x][y] = 50;
								}
							}
							if (!missing) {
								scene.addWall(wallFlags[face], corner, sortKey, y, config, x, null, renderHeight, 0, plane, objectId, flat, clipOnly);
							}
						}
						if (definition.unClippable && collision != null) {
							collision.addWall(definition.wallShadow, y, face, x, type);
						}
						return;
					}
					// Type 9 objects go to addDiagonal and use the same footprint collision as
					// types 12 and up.
					if (type == 9) {
						if (!deferred) {
							if (!clipOnly) {
								int animationId = definition.animationId;
								model = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(type, face, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, face, type, animationId);
							}
							boolean missing = deferIfMissing(model, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addDiagonal(sortKey, config, renderHeight, model, plane, !adjustToTerrain ? face * 512 : 0, y, x,
										objectId, clipOnly);
							}
						}
						if (definition.unClippable && collision != null) {
							boolean solid = definition.wallShadow;
							collision.addObject(definition.sizeX, definition.sizeY, x, y, face, solid);
						}
						return;
					}
					// Types 4 to 8 build the decoration model as type 4 at rotation 0 and turn it
					// through the scene call instead. None of them adds collision.
					if (type == 4) {
						if (!deferred) {
							Renderable decoration;
							if (!clipOnly) {
								int animationId = definition.animationId;
								decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(4, 0, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, 0, 4, animationId);
							} else {
								decoration = null;
							}
							boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addWallDecoration(sortKey, y, face * 512, plane, 0, renderHeight, decoration, x, config, 0,
										rotationAngles[face], objectId);
							}
						}
						return;
					}
					// Type 5 stands off the wall by the displacement of the wall loc already on
					// the tile, or 16 when there is none. For example, rotation 0 with 16 gives x
					// offset 16 and y offset 0.
					if (type == 5) {
						if (!deferred) {
							int displacement = 16;
							int wallId = scene.getWallId(plane, x, y);
							if (wallId > 0) {
								LocDefinition wall = LocDefinition.forId(wallId);
								if (wall != null) {
									displacement = wall.decorDisplacement;
								}
							}
							Renderable decoration;
							if (!clipOnly) {
								int animationId = definition.animationId;
								decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(4, 0, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, 0, 4, animationId);
							} else {
								decoration = null;
							}
							boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addWallDecoration(sortKey, y, face * 512, plane, dirX[face] * displacement, renderHeight,
										decoration, x, config, dirY[face] * displacement, rotationAngles[face], objectId);
							}
						}
						return;
					}
					// Types 6 and 7 take their diagonal offset from packedOffset with no
					// displacement, splitting x from the high half and y from the low half.
					if (type == 6) {
						if (!deferred) {
							long offset = packedOffset(type, face, objectId, 0);
							Renderable decoration;
							if (!clipOnly) {
								int animationId = definition.animationId;
								decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(4, 0, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, 0, 4, animationId);
							} else {
								decoration = null;
							}
							boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addWallDecoration(sortKey, y, computeRotationIndex(type, face), plane, (int) (offset >> 32),
										renderHeight, decoration, x, config, (int) offset, rotationAngles[face], objectId);
							}
						}
						return;
					}
					if (type == 7) {
						if (!deferred) {
							long offset = packedOffset(type, face, objectId, 0);
							Renderable decoration;
							if (!clipOnly) {
								int animationId = definition.animationId;
								decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(4, 0, definition)
										: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, 0, 4, animationId);
							} else {
								decoration = null;
							}
							boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
							if (missing && !clipWhenDeferred) {
								return;
							}
							if (!missing) {
								scene.addWallDecoration(sortKey, y, computeRotationIndex(type, face), plane, (int) (offset >> 32),
										renderHeight, decoration, x, config, (int) offset, rotationAngles[face], objectId);
							}
						}
						return;
					}
					// Type 8 uses the displacement of the wall loc on the tile, or 0 when there is
					// no wall or no definition.
					if (type == 8 && !deferred) {
						int wallId = scene.getWallId(plane, x, y);
						int displacement;
						if (wallId <= 0) {
							displacement = 0;
						} else {
							LocDefinition wall = LocDefinition.forId(wallId);
							displacement = wall == null ? 0 : wall.decorDisplacement;
						}
						long offset = packedOffset(type, face, objectId, displacement);
						Renderable decoration;
						if (!clipOnly) {
							int animationId = definition.animationId;
							decoration = animationId == -1 && definition.childrenIDs == null ? capture.buildModel(4, 0, definition)
									: capture.createInstance(definition.obmedexRandomizeAnimationStart, objectId, 0, 4, animationId);
						} else {
							decoration = null;
						}
						boolean missing = deferIfMissing(decoration, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
						if (missing && !clipWhenDeferred) {
							return;
						}
						if (!missing) {
							scene.addWallDecoration(sortKey, y, computeRotationIndex(type, face), plane, (int) (offset >> 32),
									renderHeight, decoration, x, config, (int) offset, rotationAngles[face], objectId);
						}
					}
					return;
				}
				// Types 10 and 11. An override supplies the object type from its plane field. Type
				// 11 adds 256, half a rotation step, and terrain-hugging visuals keep only that
				// part of the turn.
				int objectType;
				if (placement == null) {
					objectType = type;
				} else {
					objectType = placement.plane;
				}
				int rotationAngle = visualRotation * 512;
				int orientation = adjustToTerrain ? objectType == 11 ? 256 : 0 : objectType == 11 ? rotationAngle + 256 : rotationAngle;
				int offsetX = offsetForType(objectId);
				int width;
				int length;
				if (face != 1 && face != 3) {
					width = definition.sizeX;
					length = definition.sizeY;
				} else {
					width = definition.sizeY;
					length = definition.sizeX;
				}
				int offsetY;
				// An override adds its own x and y offsets for the face on top of the per-id x
				// offset.
				if (placement != null) {
					offsetX = placement.getOffsetX(face, definition) + offsetX;
					offsetY = placement.getOffsetY(face, definition);
				} else {
					offsetY = 0;
				}
				// Non-tree objects in this box get fixed height changes, and some lose their
				// animation on the definition object.
				boolean treeOnGround = isTreeLike(objectId, definition) && canPlaceAt(scene, x, y, definition);
				if (!deferred && !treeOnGround && checkX >= 3142 && checkY >= 3462 && checkX <= 3190 && checkY <= 3509) {
					if (objectId == 48043 || objectId == 48044 || objectId >= 48065 && objectId <= 48070) {
						renderHeight -= 260;
					}
					if (objectId != 47174 && objectId != 47175 && objectId != 47244 && objectId != 47246) {
						if (objectId == 47153) {
							renderHeight += 10;
						} else if (objectId == 47150) {
							renderHeight += 2;
						} else if (objectId != 28716 && (length > 1 || width > 1)) {
							definition.animationId = -1;
						}
					} else {
						definition.animationId = -1;
						renderHeight += 8;
					}
					// On planes 0 and 1, while clipping deferred placements, the tile is marked in
					// the scene's area.
					if (plane <= 1 && deferMissing && clipWhenDeferred && !clipOnly) {
						scene.markAreaTile(x, y);
					}
				}
				// With an override, the capture is rebuilt from the visual definition and its
				// rotation.
				if (placement != null) {
					if (deferred) {
						capture = null;
					} else {
						capture = createRenderable(heightPlane, x, y, heightSW, heightSE, heightNE, heightNW, visualRotation,
								visualDefinition, scene);
					}
				}
				if (!deferred) {
					if (!clipOnly) {
						int animationId = visualDefinition.animationId;
						if (animationId == -1 && definition.childrenIDs == null) {
							model = capture.buildModel(10, visualRotation, visualDefinition);
						} else {
							AnimatedEntity animated = capture.createInstance(visualDefinition.obmedexRandomizeAnimationStart, objectId,
									visualRotation, 10, animationId);
							if (placement != null) {
								animated.setModelOverride(visualDefinition);
							}
							model = animated;
						}
					}
					boolean missing = deferIfMissing(model, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly);
					if (missing && !clipWhenDeferred) {
						return;
					}
					// Shadow is stamped only when addInteractive accepts the object, the visual
					// casts shadows and deferMissing is off. Each tile of the footprint, plus one
					// extra row and column, gets defaultShade / 4 capped at 30, for example 25 for
					// 100, and only where that is higher than the current value.
					if (!missing && (scene.addInteractive(sortKey, config, renderHeight, length, model, width, plane, orientation, y,
							x, objectId, clipOnly, offsetX, offsetY) && visualDefinition.castsShadow && !deferred && !deferMissing)) {
						ModelData shadowModel;
						if (model instanceof ModelData) {
							shadowModel = (ModelData) model;
						} else {
							shadowModel = capture.buildModel(10, visualRotation, visualDefinition);
						}
						if (shadowModel != null) {
							int swapped = visualRotation & 1;
							int spanX = swapped == 0 ? visualDefinition.sizeX : visualDefinition.sizeY;
							int spanY = swapped == 0 ? visualDefinition.sizeY : visualDefinition.sizeX;
							for (int dx = 0; dx <= spanX; dx++) {
								int tileX = x + dx;
								if (tileX >= tileShadows[plane].length) {
									break;
								}
								for (int dy = 0; dy <= spanY; dy++) {
									int tileY = y + dy;
									byte[] column = tileShadows[plane][tileX];
									if (tileY >= column.length) {
										break;
									}
									int shade = shadowModel.defaultShade / 4;
									if (shade > 30) {
										shade = 30;
									}
									if (shade > column[tileY]) {
										column[tileY] = (byte) shade;
									}
								}
							}
						}
					}
				}
				// Footprint collision uses the unrotated sizes; addObject receives the rotation
				// with them.
				if (definition.unClippable && collision != null) {
					boolean solid = definition.wallShadow;
					collision.addObject(definition.sizeX, definition.sizeY, x, y, face, solid);
				}
			}
			return;
		}
		// Removal path for ids 6951 and 6952. It finds what occupies the type's layer and reads
		// its stored config to recover the type and rotation its collision used. It then cancels
		// queued records, drops static meshes and scene entries on both planes, and calls
		// addClipping with forceClip only for 6951.
		int config = -1;
		int layer = objectKindGroup(type);
		int existingId;
		if (layer >= 0) {
			existingId = readTileValue(scene, layer, plane, x, y);
		} else {
			existingId = 0;
		}
		LocDefinition existing = existingId > 0 ? LocDefinition.forId(existingId) : null;
		LocDefinition removal;
		if (objectId == 6951) {
			removal = LocDefinition.forId(objectId);
		} else {
			removal = null;
		}
		if (existingId > 0) {
			config = scene.getObjectConfig(plane, x, y, existingId);
		}
		// Config -1 means nothing was found, so the incoming type and rotation are used; config
		// 138 gives type 10, rotation 2.
		int clipType = config >= 0 ? config & 0x1f : type;
		int clipFace = config >= 0 ? config >> 6 : rotation;
		// Clearing with 6951 also resets the tile's occlusion flag to 0.
		if (objectId == 6951) {
			TerrainTile tile = scene.tiles[plane][x][y];
			if (tile != null) {
				tile.occlusionFlag = Math.max(0, 0);
			}
		}
		if (layer >= 0) {
			cancelPending(plane, x, y, type);
			if (clipPlane != plane) {
				cancelPending(clipPlane, x, y, type);
			}
			if (scene.staticMeshesEnabled) {
				if (existingId > 0) {
					StaticAreaMesh.invalidateArea(scene.originX + x, scene.originY + y, plane, existingId);
				}
				if (clipPlane != plane) {
					int clipId = readTileValue(scene, layer, clipPlane, x, y);
					if (clipId > 0) {
						StaticAreaMesh.invalidateArea(scene.originX + x, scene.originY + y, clipPlane, clipId);
					}
				}
			}
			applyRippleSpan(scene, layer, plane, x, y);
			if (clipPlane != plane) {
				applyRippleSpan(scene, layer, clipPlane, x, y);
			}
		}
		addClipping(collision, layer, x, y, clipType, clipFace, existing, removal, objectId == 6951);
		// The scene refreshes 8-tile blocks, so tile (20, 9) refreshes block (2, 1).
		scene.refreshTile(plane, x >> 3, y >> 3);
		if (clipPlane != plane) {
			scene.refreshTile(clipPlane, x >> 3, y >> 3);
		}
	}

	/**
	 * Decodes one region's placement bytes through the shared decode cache and places each entry.
	 * Local 0..63 coordinates are offset by offsetX and offsetY, and only tiles 1..102 on planes
	 * 0..3 are kept, so x + 1 and y + 1 stay inside the 104-tile arrays. A full pass marks the
	 * manager unloaded until the queue drains, while a clip-only pass leaves that flag. The
	 * collision plane comes from effectiveFloor, or for synthetic ids from the plane-1 bridge bit
	 * alone; a negative collision plane means no collision map.
	 */
	public final void placeTileObjects(int offsetX, Entity[] collisionMaps, int offsetY, Camera scene, byte[] data,
			boolean clipOnly) {
		if (!clipOnly) {
			this.allLoaded = false;
			this.clippingsPlaced = false;
		}

		long[] entries = decodeCachedPlacements(data).entries;
		for (int index = 0; index < entries.length; ++index) {
			long entry = entries[index];
			int objectId = (int) (entry >>> 32);
			int packed = (int) (entry >>> 8);
			int position = 0xffffff & packed;
			// For example, attribute byte 42 gives type 10 and rotation 2.
			int type = (int) (0xffL & entry) >> 2;
			int rotation = (int) entry & 3;
			// For example, position 4423 is plane 1, x 5, y 7 before the offsets.
			int plane = position >> 12;
			int x = (position >> 6 & 0x3f) + offsetX;
			int y = (packed & 0x3f) + offsetY;
			if (x > 0 && y > 0 && x < 103 && y < 103 && plane >= 0 && plane < 4) {
				int clipPlane;
				if (LocDefinition.isSyntheticId(objectId)) {
					int bridge = (this.tileFlags[1][x][y] & 2) == 0 ? 0 : 1;
					clipPlane = plane - bridge;
				} else {
					clipPlane = this.effectiveFloor(y, plane, x);
				}

				// clipWhenDeferred is always true here, and models are deferred only when
				// GameClient.modular is set.
				this.placeObject(y, scene, clipPlane >= 0 ? collisionMaps[clipPlane] : null, type, plane, x, objectId,
						rotation, clipPlane, GameClient.modular, true, clipOnly);
			}
		}

		// Set even after a clip-only pass, which is what lets drainPlacementQueue apply live
		// updates.
		this.clippingsPlaced = true;
	}

	/**
	 * Turns the tile arrays into scene tiles. First, blocked tiles are flagged on their collision
	 * plane, and exact flag value 1 tiles are appended to a dump file when dumping is on. Then for
	 * each plane it clears map colours, lights each interior corner from the slope and nearby
	 * shadows, and blends floor colours over a 10x10 window of running sums. It hands every tile
	 * with a floor to scene.addTile and registers water vertices for water textures. Finally it
	 * sets each tile's floor plane and calls finishUpdate.
	 */
	public final void buildTerrainTiles(Entity[] collisionMaps, Camera scene) {
		int baseX = scene.originX;
		int baseY = scene.originY;
		boolean areaLighting = GameClient.getDetailLevel() >= 5 && Regions.isActive();
		for (int plane = 0; plane < 4; plane++) {
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					byte[][][] flags = tileFlags;
					int level;
					// Blocked tiles go to the collision plane, one lower under a plane-1 bridge;
					// plane 0 under a bridge gives -1 and is skipped.
					if ((flags[plane][x][y] & 1) == 1) {
						if ((flags[1][x][y] & 2) == 2) {
							level = plane - 1;
						} else {
							level = plane;
						}
						if (level >= 0) {
							collisionMaps[level].blockTile(y, x);
						}
					} else {
						level = plane;
					}
					// Only flags exactly equal to 1 are dumped, a narrower test than the bit test
					// above.
					if (tileFlags[plane][x][y] == 1) {
						int worldX = baseX + x;
						int worldY = baseY + y;
						// Opening and writing both happen under the GameClient class monitor, so
						// only one dump file is opened. Each record is two shorts of world
						// position and one level byte, appended after whatever the file already
						// holds.
						synchronized (GameClient.class) {
							if (GameClient.dumpTiles) {
								if (GameClient.tileDump == null) {
									File outDir = new File(ObmedexRuntime.getSubDirectory("dumps"), "maps");
									outDir.mkdirs();
									File outFile = new File(outDir, "tiles.bin");
									try {
										RandomAccessFile dump = new RandomAccessFile(outFile, "rw");
										GameClient.tileDump = dump;
										dump.seek(dump.length());
									} catch (IOException e) {
										GameClient.tileDump = null;
										e.printStackTrace();
										// When the file cannot be opened, this tile is skipped and
										// the next dumped tile tries again.
										continue;
									}
								}
								synchronized (GameClient.tileDump) {
									try {
										GameClient.tileDump.writeShort(worldX);
										GameClient.tileDump.writeShort(worldY);
										GameClient.tileDump.writeByte(level);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
		for (int plane = 0; plane < 4; plane++) {
			for (int[] colours : tileColours[plane]) {
				Arrays.fill(colours, 0);
			}
			byte[][] shadows = tileShadows[plane];
			// 5100 is 50² + 10² + 50², the squared length of the light direction (-50, -10, -50)
			// used below. (int) sqrt(5100) = 71, and 71 * 768 >> 8 = 213.
			int lightMagnitude = (int) Math.sqrt(5100.0) * 768 >> 8;
			// Only interior corners are lit; the outer row and column keep whatever tileLighting
			// already held.
			for (int y = 1; y < mapHeight - 1; y++) {
				int nextX;
				for (int x = 1; x < mapWidth - 1; x = nextX) {
					int[][] heights = tileHeights[plane];
					nextX = x + 1;
					int slopeX = heights[nextX][y] - heights[x - 1][y];
					int[] column = heights[x];
					int nextY = y + 1;
					int previousY = y - 1;
					int slopeY = column[nextY] - column[previousY];
					// The normal comes from central differences as (slopeX, 256, slopeY) over
					// length, all scaled by 256. Flat ground gives length 256, normal (0, 256, 0)
					// and light -2560 / 213 + 96 = 84.
					int length = (int) Math.sqrt(slopeY * slopeY + (slopeX * slopeX + 65536));
					int normalX = (slopeX << 8) / length;
					int normalZ = 65536 / length;
					int normalY = (slopeY << 8) / length;
					int light = (normalY * -50 + (normalZ * -10 + normalX * -50)) / lightMagnitude + 96;
					byte[] shadowColumn = shadows[x];
					// Nearby shadow is subtracted with weight 1/2 for the corner itself, 1/4 for x
					// - 1 and y - 1, and 1/8 for x + 1 and y + 1.
					int shade = (shadows[x - 1][y] >> 2) + (shadows[nextX][y] >> 3) + (shadowColumn[previousY] >> 2)
							+ (shadowColumn[nextY] >> 3) + (shadowColumn[y] >> 1);
					tileLighting[x][y] = light - shade;
				}
			}
			for (int y = 0; y < mapHeight; y++) {
				blendSum[y] = 0;
				blendRed[y] = 0;
				blendGreen[y] = 0;
				blendBlue[y] = 0;
				blendCount[y] = 0;
			}
			// At column x, each row sum gains column x + 5 and loses column x - 5, so it covers
			// columns x - 4 to x + 5. The y pass below does the same, giving a 10x10 window.
			for (int x = -5; x < mapWidth + 5; x++) {
				for (int y = 0; y < mapHeight; y++) {
					int aheadX = x + 5;
					if (aheadX >= 0 && aheadX < mapWidth) {
						int id = overlayIds[plane][aheadX][y] & 0xffff;
						if (id > 0) {
							// Ids are one-based, so id 1 reads entry 0.
							FloorDef floor = FloorDef.underlays[id - 1];
							blendSum[y] += floor.hueOffset;
							blendRed[y] += floor.saturation;
							blendGreen[y] += floor.lightness;
							blendBlue[y] += floor.chroma;
							blendCount[y]++;
						}
					}
					int behindX = x - 5;
					if (behindX >= 0 && behindX < mapWidth) {
						int id = overlayIds[plane][behindX][y] & 0xffff;
						if (id > 0) {
							FloorDef floor = FloorDef.underlays[id - 1];
							blendSum[y] -= floor.hueOffset;
							blendRed[y] -= floor.saturation;
							blendGreen[y] -= floor.lightness;
							blendBlue[y] -= floor.chroma;
							blendCount[y]--;
						}
					}
				}
				// Only interior columns are drawn, but the sums still slide over the full range.
				if (x >= 1 && x < mapWidth - 1) {
					int hueSum = 0;
					int saturationSum = 0;
					int lightnessSum = 0;
					int chromaSum = 0;
					int countSum = 0;
					for (int y = -5; y < mapHeight + 5; y++) {
						int aheadY = y + 5;
						if (aheadY >= 0 && aheadY < mapHeight) {
							hueSum += blendSum[aheadY];
							saturationSum += blendRed[aheadY];
							lightnessSum += blendGreen[aheadY];
							chromaSum += blendBlue[aheadY];
							countSum += blendCount[aheadY];
						}
						int behindY = y - 5;
						if (behindY >= 0 && behindY < mapHeight) {
							hueSum -= blendSum[behindY];
							saturationSum -= blendRed[behindY];
							lightnessSum -= blendGreen[behindY];
							chromaSum -= blendBlue[behindY];
							countSum -= blendCount[behindY];
						}
						if (y >= 1 && y < mapHeight - 1) {
							int worldX = baseX + x;
							int worldY = baseY + y;
							// Tiles in the box 2916..2918 by 3208..3210 are drawn only when they
							// came from editor data.
							if (tileInitialized[plane][x][y] || worldX < 2916 || worldY < 3208 || worldX > 2918 || worldY > 3210) {
								if (plane < minPlane) {
									minPlane = plane;
								}
								boolean forced;
								int forcedTexture;
								// At detail level 5 or more with Regions active, tiles within
								// distance 28 of a fixed point use TextureRaster's forced texture.
								if (areaLighting && Regions.distance(worldX, worldY, 3164, 3477) < 28) {
									forcedTexture = TextureRaster.forcedTextureId;
									forced = true;
								} else {
									forcedTexture = 0;
									forced = false;
								}
								int overlayId = overlayIds[plane][x][y] & 0xffff;
								int underlayId = underlayIds[plane][x][y] & 0xffff;
								// When forcing is on, a tile with only a blend floor gets the
								// forced texture on shaped floor 1.
								if (TextureRaster.forceTexture && overlayId > 0 && underlayId == 0) {
									forcedTexture = TextureRaster.forcedTextureId;
									forced = true;
									underlayId = 1;
								}
								// Id 143 on plane 3 is treated as no shaped floor.
								if (underlayId == 143 && plane == 3) {
									underlayId = 0;
								}
								boolean water;
								int texture;
								if (underlayId > 0) {
									int index = underlayId - 1;
									FloorDef[] overlays = FloorDef.overlays;
									FloorDef floor;
									if (index < overlays.length && (floor = overlays[index]) != null) {
										texture = floor.texture;
									} else {
										texture = -1;
									}
									// A tile counts as water when the texture of its shaped floor
									// is one of WaterRegistry's water types.
									if (texture > 0 && WaterRegistry.waterTypeIds.contains(texture)) {
										water = true;
									} else {
										water = false;
									}
								} else {
									water = false;
									texture = -1;
								}
								if (overlayId > 0 || underlayId > 0) {
									int[][] heights = tileHeights[plane];
									int[] column = heights[x];
									int heightSW = column[y];
									int nextX = x + 1;
									int[] nextColumn = heights[nextX];
									int heightSE = nextColumn[y];
									int nextY = y + 1;
									int heightNE = nextColumn[nextY];
									int heightNW = column[nextY];
									int[][] lighting = tileLighting;
									int[] lightColumn = lighting[x];
									int lightSW = lightColumn[y];
									int[] nextLightColumn = lighting[nextX];
									int lightSE = nextLightColumn[y];
									int lightNE = nextLightColumn[nextY];
									int lightNW = lightColumn[nextY];
									int tileHsl;
									int minimapHsl;
									int blendHsl;
									// Hue is hueSum * 256 / chromaSum and the other values are
									// plain averages; count and chroma are raised to at least 1 so
									// the divisions cannot be by zero.
									if (overlayId > 0) {
										if (countSum == 0) {
											countSum = 1;
										}
										if (chromaSum < 1) {
											chromaSum = 1;
										}
										int hue = (hueSum << 8) / chromaSum;
										int saturation = saturationSum / countSum;
										int lightness = lightnessSum / countSum;
										blendHsl = shadowIndex(hue, saturation, lightness);
										tileHsl = shadowIndex(hue, saturation, lightness);
										minimapHsl = tileHsl;
										// Unless the tile is forced, tileHsl is cleared here, and
										// the shaped-floor branch below sets it from overlayHsl.
										if (!forced) {
											tileHsl = 0;
										}
									} else {
										tileHsl = 0;
										minimapHsl = -1;
										blendHsl = -1;
									}
									int minimapColour;
									if (blendHsl != -1) {
										// The map colour uses the blended colour at a fixed
										// brightness of 96, and is 0 for tiles without a blend
										// floor.
										minimapColour = TextureRaster.colorTable[adjustColorFallback(minimapHsl, 96)];
									} else {
										minimapColour = 0;
									}
									tileColours[plane][x][y] = minimapColour;
									// Without a shaped floor, the tile is flat and untextured,
									// coloured by blendHsl lit separately at each corner.
									if (underlayId == 0) {
										scene.addTile(plane, x, y, 0, 0, -1, heightSW, heightSE, heightNE, heightNW,
												adjustColorFallback(blendHsl, lightSW), adjustColorFallback(blendHsl, lightSE),
												adjustColorFallback(blendHsl, lightNE), adjustColorFallback(blendHsl, lightNW),
												0, 0, 0, 0, minimapColour, 0, blendHsl);
									} else {
										int tileShape = tileShapes[plane][x][y] + 1;
										byte shapeRotation = tileRotations[plane][x][y];
										FloorDef[] overlays = FloorDef.overlays;
										// An index past the end of FloorDef.overlays falls back to
										// entry 0.
										FloorDef overlay = overlays[(underlayId - 1 >= overlays.length ? 1 : underlayId) - 1];
										int overlayTexture = overlay.texture;
										int overlayRgb = overlay.secondaryHsl != -1 && TextureRaster.colorTable[overlay.secondaryHsl] != 1
												? TextureRaster.colorTable[overlay.secondaryHsl] : 0;
										int overlayHsl;
										int shadedHsl;
										if (overlayTexture >= 0) {
											overlayHsl = overlay.colorHsl;
											// A textured floor whose colorHsl is 16711935 gets no
											// RGB, and overlayHsl -2, which adjustColor turns into
											// 12345678.
											if (overlayHsl != 16711935) {
												overlayRgb = TextureRaster.colorTable[overlayHsl];
												shadedHsl = adjustColor(overlay.colorHsl, 96);
											} else {
												overlayRgb = 0;
												overlayHsl = -2;
												shadedHsl = -1;
											}
										} else {
											int colour = overlay.colorHsl;
											if (colour == -1) {
												shadedHsl = -1;
												overlayTexture = -1;
												overlayHsl = -2;
											} else {
												shadedHsl = adjustColor(colour, 96);
												overlayHsl = overlay.colorHsl;
												overlayRgb = TextureRaster.colorTable[shadedHsl];
											}
										}
										// A forced tile repaints the shaped floor with the blended
										// colour and the forced texture.
										if (forced) {
											shadedHsl = adjustColor(tileHsl, 96);
											overlayRgb = TextureRaster.colorTable[shadedHsl];
											overlayTexture = forcedTexture;
										} else {
											tileHsl = overlayHsl;
										}
										int waterRgb;
										// The water colour comes from shadedHsl masked to 16 bits,
										// or the overlay RGB when the colour table is missing or
										// empty.
										if (water) {
											waterRgb = TextureRaster.colorTable != null && TextureRaster.colorTable.length != 0
													? TextureRaster.colorTable[shadedHsl & 0xffff] : overlayRgb;
										} else {
											waterRgb = 0;
										}
										scene.addTile(plane, x, y, tileShape, shapeRotation, overlayTexture, heightSW, heightSE,
												heightNE, heightNW, adjustColorFallback(blendHsl, lightSW),
												adjustColorFallback(blendHsl, lightSE), adjustColorFallback(blendHsl, lightNE),
												adjustColorFallback(blendHsl, lightNW), adjustColor(tileHsl, lightSW),
												adjustColor(tileHsl, lightSE), adjustColor(tileHsl, lightNE),
												adjustColor(tileHsl, lightNW), minimapColour, overlayRgb, shadedHsl);
										// A tile without face data adds one vertex at (x << 7, y
										// << 7); a shaped tile adds the three vertices of every
										// face drawn with the water texture.
										if (water) {
											TerrainTile[][][] tiles = scene.tiles;
											if (tiles != null && (plane >= 0 && plane < tiles.length && x >= 0)) {
												TerrainTile[][] planeTiles = tiles[plane];
												if (x < planeTiles.length) {
													TerrainTile[] tileColumn = planeTiles[x];
													if (tileColumn != null && y >= 0 && y < tileColumn.length) {
														TerrainTile tile = tileColumn[y];
														if (tile != null) {
															FaceData shape = tile.faces;
															WaterRegistry waterRegistry = scene.water;
															if (shape == null) {
																waterRegistry.addWaterTile(plane, x << 7, y << 7, texture, waterRgb, heightSW, true);
															} else {
																int[] faceTextures = shape.faceTextures;
																if (faceTextures != null) {
																	for (int faceIndex = 0; faceIndex < faceTextures.length; faceIndex++) {
																		if (faceTextures[faceIndex] == texture) {
																			addFlowPoint(waterRegistry, shape, plane, shape.indexA[faceIndex], texture, waterRgb);
																			addFlowPoint(waterRegistry, shape, plane, shape.indexB[faceIndex], texture, waterRgb);
																			addFlowPoint(waterRegistry, shape, plane, shape.indexC[faceIndex], texture, waterRgb);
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
								}
							}
						}
					}
				}
			}
			// Floor planes are set after all tiles of this plane have been added.
			for (int y = 1; y < mapHeight - 1; y++) {
				for (int x = 1; x < mapWidth - 1; x++) {
					scene.setPlane(plane, x, y, effectiveFloor(y, plane, x));
				}
			}
		}
		scene.finishUpdate();
	}

	/**
	 * Counts every deferral and tracks the largest queue size, but stores a description and forces
	 * a status line for at most one deferral every 2 seconds.
	 */
	public final void recordDeferral(String reason, int x, int y, int plane, int objectId, int face, int type, int clipPlane) {
		++this.deferredSinceLog;
		this.maxPendingSinceLog = Math.max(this.maxPendingSinceLog, this.pendingQueue.size());
		long now = System.currentTimeMillis();
		if (now - this.lastDeferLog > 2000L) {
			this.lastDeferLog = now;
			this.lastDeferred = reason + "(id=" + objectId + ",type=" + type + ",face=" + face + ",tile=(" + x + "," + y + ","
					+ plane + "),clipH=" + clipPlane + ")";
			this.logLoadingStatus("defer:" + reason, true);
		}
	}

	/**
	 * Reorders pendingQueue around a point ahead of the player, using SortKeyComparator with that
	 * point's 8-tile block and the current plane. It runs when a record was queued since the last
	 * sort, or outside the initial pass every 3 seconds, and never with fewer than two records.
	 * Under the lock the queue is emptied into sortBuffer, sorted and put back in the new order.
	 */
	public final void sortPendingPlacements(boolean initial) {
		int pending = this.pendingQueue.size();
		long now = System.currentTimeMillis();
		boolean dirty = this.sortDirty;
		boolean periodic = !initial && !dirty && pending > 1 && now - this.lastSortTime >= 3000L;
		if (!dirty && !periodic || pending <= 1) {
			return;
		}
		synchronized (this.lock) {
			this.sortBuffer.clear();
			while (true) {
				ChunkStats record = (ChunkStats) this.pendingQueue.pollFirst();
				if (record == null) {
					break;
				}
				this.sortBuffer.add(record);
			}
			if (!this.sortBuffer.isEmpty()) {
				int centreX;
				int centreY;
				Mob player;
				if (!initial && (player = GameClient.localPlayer) != null) {
					// 0.0078125 is 1/128, converting local units to tiles.
					centreX = (int) ((player.worldX - 6) * 0.0078125);
					centreY = (int) ((player.worldY - 6) * 0.0078125);
				} else {
					// The initial pass, or a missing player, centres on tile 52 on both axes.
					centreX = this.mapWidth / 2;
					centreY = centreX;
				}
				float[] lead;
				if (GameClient.localPlayer == null) {
					lead = new float[]{0.0F, 0.0F};
				} else {
					float dx = Camera.cameraX - GameClient.localPlayer.worldX;
					float dy = Camera.cameraY - GameClient.localPlayer.worldY;
					float distance = (float) Math.sqrt(dy * dy + dx * dx);
					// A camera straight over the player gives no lead.
					if (distance <= 1.0E-4F) {
						lead = new float[]{0.0F, 0.0F};
					} else {
						lead = new float[]{dx / distance * 16.0F, dy / distance * 16.0F};
					}
				}
				// Shifting right by 3 gives 8-tile blocks, the same unit placementDistanceSq uses for
				// records.
				int sortX = centreX - Math.round(lead[0]) >> 3;
				int sortY = centreY - Math.round(lead[1]) >> 3;
				int currentPlane = GameClient.plane;
				Collections.sort(this.sortBuffer, new SortKeyComparator(sortX, sortY, currentPlane));
				for (ChunkStats record : (LinkedList<ChunkStats>) this.sortBuffer) {
					this.pendingQueue.addLast(record);
				}
			}
			this.sortBuffer.clear();
		}
		// The dirty flag and timestamp are cleared only after a sort has actually run.
		this.sortDirty = false;
		this.lastSortTime = now;
		if (now - this.lastSortLog > 2000L) {
			this.lastSortLog = now;
			System.out.println("[SceneObjectManager] placementSort pending=" + pending
					+ " initial=" + initial
					+ " dirty=" + dirty
					+ " periodic=" + periodic
					+ " obmedexFrontPollOrder=true");
		}
	}

	/**
	 * Applies live tile updates until the request queue is empty. Each request first zeroes
	 * collision flags on its tile's collision plane, unless the id is 6952. For tiles 1..102 it
	 * then creates missing scene tiles, cancels queued placements in the same layer, and removes
	 * the existing object found on the plane, or else on the collision plane, running addClipping
	 * with its stored config. A non-removal id is then placed through GameClient.activePlacements
	 * on GameClient.activeScene. An id of -1 is rewritten to 6951, and the floor plane is set last
	 * on the scene passed in.
	 */
	public final void drainPlacements(GameClient client, LinkedBlockingQueue requests, Entity[] collisionMaps, Camera scene) {
		while (true) {
			TileRequest request = (TileRequest) requests.poll();
			if (request == null) {
				return;
			}
			if (request.objectId == -1) {
				request.objectId = 6951;
			}
			int clipPlane = this.effectiveFloor(request.y, request.plane, request.x);
			int objectId = request.objectId;
			// Flags are zeroed outright, before addClipping runs further down.
			if (objectId != 6952 && clipPlane >= 0 && clipPlane < collisionMaps.length) {
				collisionMaps[clipPlane].flags[request.x][request.y] = 0;
			}
			int y = request.y;
			int plane = request.plane;
			int rotation = request.rotation;
			int type = request.type;
			int x = request.x;
			update: {
				// Tiles 0 and 103 are skipped, since placement reads x + 1 and y + 1.
				if (x >= 1 && y >= 1 && x <= 102 && y <= 102) {
					Camera current = GameClient.activeScene;
					TerrainTile[] column = current.tiles[plane][x];
					if (column[y] == null) {
						column[y] = current.createTile(plane, x, y);
					}
					if (clipPlane >= 0) {
						Camera active = GameClient.activeScene;
						TerrainTile[][][] tiles = active.tiles;
						if (clipPlane < tiles.length) {
							TerrainTile[] clipColumn = tiles[clipPlane][x];
							if (clipColumn[y] == null) {
								clipColumn[y] = active.createTile(clipPlane, x, y);
							}
						}
					}
					boolean removal = objectId == 6951 || objectId == 6952;
					boolean clear = objectId == 6951;
					int layer = objectKindGroup(type);
					if (layer >= 0) {
						SceneObjectManager manager = GameClient.activePlacements;
						if (manager != null) {
							manager.cancelPending(plane, x, y, type);
							if (removal && clipPlane != plane) {
								GameClient.activePlacements.cancelPending(clipPlane, x, y, type);
							}
						}
					}
					int existingId;
					if (layer >= 0) {
						existingId = GameClient.getObjectIdAt(plane, x, y, layer);
					} else {
						existingId = 0;
					}
					int clipId;
					int existingPlane;
					if (existingId == 0 && layer >= 0 && clipPlane != plane
							&& (clipId = GameClient.getObjectIdAt(clipPlane, x, y, layer)) != 0) {
						existingId = clipId;
						existingPlane = clipPlane;
					} else {
						existingPlane = plane;
					}
					LocDefinition existing;
					if (existingId > 0) {
						existing = LocDefinition.forId(existingId);
					} else {
						existing = null;
					}
					LocDefinition removalDefinition = clear ? LocDefinition.forId(objectId) : null;
					// A 6951 request reaches addClipping even on an empty tile, so forced clipping
					// uses the 6951 definition.
					if ((existingId != 0 || clear) && layer >= 0) {
						int config = GameClient.activeScene.getObjectConfig(existingPlane, x, y, existingId);
						int clipType = config >= 0 ? config & 0x1f : type;
						int clipFace = config >= 0 ? config >> 6 : rotation;
						if (existingId != 0 && GameClient.activeScene.staticMeshesEnabled) {
							Camera active = GameClient.activeScene;
							StaticAreaMesh.invalidateArea(active.originX + x, active.originY + y, existingPlane, existingId);
						}
						GameClient.removeObjectAt(layer, plane, x, y);
						if (removal && clipPlane != plane) {
							GameClient.removeObjectAt(layer, clipPlane, x, y);
						}
						Entity[] maps;
						Entity collision;
						if (clipPlane >= 0 && (maps = client.sceneEntities) != null && clipPlane < maps.length) {
							collision = maps[clipPlane];
						} else {
							collision = null;
						}
						// When a large object's footprint, in either orientation, would pass tile
						// 102, this request skips clipping and placement, but the floor plane is
						// still set below.
						if (layer == 2 && existing != null) {
							int sizeX = existing.sizeX;
							if (x + sizeX > 103 || sizeX + y > 103) {
								break update;
							}
							int sizeY = existing.sizeY;
							if (x + sizeY > 103 || sizeY + y > 103) {
								break update;
							}
						}
						if (clear) {
							TerrainTile tile = GameClient.activeScene.tiles[plane][x][y];
							if (tile != null) {
								tile.occlusionFlag = Math.max(0, 0);
							}
						}
						addClipping(collision, layer, x, y, clipType, clipFace, existing, removalDefinition, clear);
					}
					if (removal) {
						GameClient.activeScene.refreshTile(plane, x >> 3, y >> 3);
						if (clipPlane != plane) {
							GameClient.activeScene.refreshTile(clipPlane, x >> 3, y >> 3);
						}
					}
					if (objectId >= 0 && !removal) {
						SceneObjectManager manager = GameClient.activePlacements;
						if (manager != null) {
							Camera active = GameClient.activeScene;
							Entity[] maps;
							Entity collision;
							if (clipPlane >= 0 && (maps = client.sceneEntities) != null && clipPlane < maps.length) {
								collision = maps[clipPlane];
							} else {
								collision = null;
							}
							// clipWhenDeferred is true, so collision is added even if the model
							// has to wait.
							manager.placeObject(y, active, collision, type, plane, x, objectId, rotation, clipPlane,
									GameClient.modular, true, false);
						}
					}
				}
			}
			scene.setPlane(request.plane, request.x, request.y, clipPlane);
			if (clipPlane != request.plane) {
				scene.setPlane(clipPlane, request.x, request.y, clipPlane);
			}
		}
	}

	/**
	 * Appends a record and counts it under its 8-tile block, so hasPendingAt can tell which blocks
	 * are still waiting. For example, tile (20, 9) counts under block (2, 1).
	 */
	public final void enqueue(ChunkStats record) {
		synchronized (this.lock) {
			this.pendingQueue.addLast(record);
			long key = (long) (record.getX() >> 3) << 32 | record.getY() >> 3 & 0xffffffffL;
			Integer count = (Integer) this.countsByTile.get(key);
			this.countsByTile.put(key, count == null ? Integer.valueOf(1) : Integer.valueOf(count.intValue() + 1));
		}
	}

	/**
	 * Height for the shadow-casting and floor overlay ids. It takes the lowest non-zero tile group
	 * over the rotated footprint plus one extra row and column, starting from the given height,
	 * then adds 240 (360 for 34395, 120 for one fixed 34541 position). Below plane 3, where plane
	 * 1 has the bridge bit, the group comes from plane 1 when that group is non-zero. For example,
	 * height -200 with group -260 gives -20.
	 */
	public final int computeObjectOffset(int objectId, int plane, int x, int y, int face, int worldX, int worldY, int height,
			LocDefinition definition, Camera scene) {
		int sizeX = Math.max(0, definition.sizeX);
		int sizeY = Math.max(0, definition.sizeY);
		int spanX = face != 1 && face != 3 ? sizeX : sizeY;
		int spanY = face != 1 && face != 3 ? sizeY : sizeX;
		for (int dx = 0; dx <= spanX; dx++) {
			for (int dy = 0; dy <= spanY; dy++) {
				int tileX = x + dx;
				int tileY = y + dy;
				byte[][][] flags;
				byte[][] bridgeFlags;
				byte[] column;
				int group;
				if (plane >= 3 || (flags = this.tileFlags) == null || flags.length <= 1 || (bridgeFlags = flags[1]) == null
						|| tileX < 0 || tileX >= bridgeFlags.length || bridgeFlags.length <= 0
						|| (column = bridgeFlags[tileX]) == null || tileY < 0 || tileY >= column.length
						|| (column[tileY] & 2) != 2 || (group = getTileGroup(scene, 1, tileX, tileY)) == 0) {
					group = getTileGroup(scene, plane, tileX, tileY);
				}
				if (group != 0) {
					height = Math.min(height, group);
				}
			}
		}
		int offset = height + 240;
		if (objectId == 34395) {
			offset = height + 360;
		} else if (objectId == 34541 && worldX == 2901 && worldY == 3715) {
			offset = height + 120;
		}
		return offset;
	}

	/**
	 * True only when allLoaded is set and both the queue and the in-progress set are empty, read
	 * together under the lock. A false result may print a rate-limited status line.
	 */
	public final boolean areAllObjectsLoaded() {
		boolean loaded;
		synchronized (this.lock) {
			loaded = this.allLoaded && this.pendingQueue.isEmpty() && this.inProgress.isEmpty();
		}

		if (!loaded) {
			this.logLoadingStatus("areAllObjectsLoaded", false);
		}

		return loaded;
	}

	/**
	 * Lowers the record's block count, removing the key when the count is 1 or missing, so
	 * countsByTile never holds zeroes. Callers hold the lock.
	 */
	public final void decrementTileCount(ChunkStats record) {
		long key = (long) (record.getX() >> 3) << 32 | record.getY() >> 3 & 0xffffffffL;
		Integer count = (Integer) this.countsByTile.get(key);
		if (count != null && count > 1) {
			this.countsByTile.put(key, count - 1);
		} else {
			this.countsByTile.remove(key);
		}
	}

	/**
	 * Queues a retry and reports the model as missing only when it is null, deferring is on and
	 * the pass is not clip-only; a null model in clip-only work returns false.
	 */
	public final boolean deferIfMissing(Renderable model, int x, int y, int plane, int objectId, int face, int type,
			int clipPlane, boolean deferMissing, boolean clipOnly) {
		if (model == null && deferMissing && !clipOnly) {
			this.allLoaded = false;
			this.enqueue(new ChunkStats(x, y, plane, objectId, face, type, clipPlane));
			this.sortDirty = true;
			this.recordDeferral("missing-visual", x, y, plane, objectId, face, type, clipPlane);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Type 2 walls count as missing only when both pieces are null; one present piece lets the
	 * wall be added.
	 */
	public final boolean deferIfBothMissing(Renderable primary, Renderable secondary, int x, int y, int plane, int objectId,
			int face, int type, int clipPlane, boolean deferMissing, boolean clipOnly) {
		return primary == null && secondary == null
				? this.deferIfMissing((Renderable) null, x, y, plane, objectId, face, type, clipPlane, deferMissing, clipOnly)
				: false;
	}

	/**
	 * Removes every queued record with the same plane and tile whose type falls in the same layer,
	 * so the queue no longer places an object there. Records already in inProgress are not
	 * touched.
	 */
	public final void cancelPending(int plane, int x, int y, int type) {
		int layer = objectKindGroup(type);
		synchronized (this.lock) {
			Iterator iterator = this.pendingQueue.iterator();
			while (iterator.hasNext()) {
				ChunkStats record = (ChunkStats) iterator.next();
				if (record.getPlane() == plane && record.getX() == x && record.getY() == y
						&& objectKindGroup(record.getType()) == layer) {
					iterator.remove();
					decrementTileCount(record);
				}
			}
		}
	}

	/**
	 * Runs once, guarded by disposed. It clears the queues and counts, drops the tile arrays and
	 * sets the loaded flags, so waiting callers see loading as finished. Synchronized on this like
	 * drainPlacementQueue, it waits for a running drain to finish. The pending count is read
	 * before clearing, for the log line.
	 */
	public final synchronized void dispose() {
		if (this.disposed) {
			return;
		}
		int pending = this.pendingCount();
		synchronized (this.lock) {
			this.pendingQueue.clear();
			this.inProgress.clear();
			this.countsByTile.clear();
		}
		this.sortBuffer.clear();
		this.retired.clear();

		this.blendSum = null;
		this.blendRed = null;
		this.blendGreen = null;
		this.blendBlue = null;
		this.blendCount = null;
		this.tileHeights = null;
		this.underlayIds = null;
		this.tileShadows = null;
		this.tileShapes = null;
		this.tileLighting = null;
		this.overlayIds = null;
		this.tileRotations = null;
		this.tileFlags = null;
		this.tileColours = null;
		this.allLoaded = true;
		this.clippingsPlaced = true;
		this.sortDirty = false;
		this.disposed = true;
		Runtime runtime = Runtime.getRuntime();
		System.out.println("[SceneLifecycle] decoderDisposed pending=" + pending
				+ " heapUsedMiB=" + ((runtime.totalMemory() - runtime.freeMemory()) / 1048576L));
	}

	/**
	 * x and y are block coordinates (tile >> 3), matching enqueue's key; tile (20, 9) is asked as
	 * (2, 1).
	 */
	public final boolean hasPendingAt(int x, int y) {
		synchronized (this.lock) {
			Integer count = (Integer) this.countsByTile.get(y & 0xffffffffL | (long) x << 32);
			return count != null && count > 0;
		}
	}

	/**
	 * Loads one 64x64 region at (offsetX, offsetY) within the 104-tile map. It first clears flag
	 * 0x1000000 on the interior tiles the region covers. It then reads editor data from a decoded
	 * grid, which terrainCache reuses when the same bytes return for the same cell. Other data, or
	 * editor data when a system property disables reuse, is read tile by tile through readTile.
	 * For non-editor data, plane-0 heights may be replaced from LookupTable by world position.
	 */
	public final void loadTerrainRegion(byte[] data, int offsetY, int offsetX, int baseX, int baseY, Entity[] collisionMaps) {
		for (int plane = 0; plane < 4; plane++) {
			for (int dx = 0; dx < 64; dx++) {
				for (int dy = 0; dy < 64; dy++) {
					int tileX = offsetX + dx;
					if (tileX > 0 && tileX < 103) {
						int tileY = offsetY + dy;
						if (tileY > 0 && tileY < 103) {
							collisionMaps[plane].flags[tileX][tileY] &= 0xfeffffff;
						}
					}
				}
			}
		}
		ByteReader buffer = new ByteReader(data);
		boolean editorFormat = checkTerrainHeader(buffer);
		if (editorFormat && !Boolean.getBoolean("obmedex.disableTerrainDecodeReuse")) {
			int cellX = baseX + offsetX;
			int cellY = baseY + offsetY;
			// Cell x goes in the high half with y xor'd in below; masking y keeps a negative value
			// out of the high half.
			long key = (long) cellX << 32 ^ cellY & 0xffffffffL;
			LinkedHashMap cache = terrainCache;
			TerrainTileGrid grid;
			lookup: {
				synchronized (cache) {
					grid = (TerrainTileGrid) cache.get(key);
					// A hit must also match the source bytes, so a changed region is decoded
					// again.
					if (grid != null && Arrays.equals(grid.source, data)) {
						break lookup;
					}
				}
				// Decoding happens outside the cache monitor, so other threads can still read and
				// update the cache meanwhile.
				grid = new TerrainTileGrid(cellX, data, cellY);
				synchronized (cache) {
					TerrainTileGrid previous = (TerrainTileGrid) cache.remove(key);
					if (previous != null) {
						sharedCacheBytes -= previous.sizeEstimate;
					}
					// Grids over 8388608 bytes are used once and not cached; any older entry for
					// the key was already removed above.
					if (grid.sizeEstimate <= 8388608L) {
						cache.put(key, grid);
						sharedCacheBytes += grid.sizeEstimate;
						// Evict least recently used grids until the cache fits its entry and byte limits.
						Iterator iterator = cache.values().iterator();
						while (terrainCache.size() > 24 || sharedCacheBytes > 8388608L) {
							sharedCacheBytes -= ((TerrainTileGrid) iterator.next()).sizeEstimate;
							iterator.remove();
						}
					}
				}
			}
			for (int plane = 0; plane < 4; plane++) {
				// The bounds keep tiles within 0..103; offsetX -8 starts dx at 8, and offsetX 64
				// stops dx at 40.
				for (int dx = Math.max(0, -offsetX); dx < Math.min(64, 104 - offsetX); dx++) {
					int tileX = dx + offsetX;
					for (int dy = Math.max(0, -offsetY); dy < Math.min(64, 104 - offsetY); dy++) {
						int tileY = dy + offsetY;
						// Grid arrays are laid out by plane, then x, then y, with 4096 cells per
						// plane; plane 1, dx 2, dy 3 is 4096 + 128 + 3 = 4227.
						int index = dx * 64 + plane * 4096 + dy;
						collisionMaps[plane].applyTile(tileX, tileY, true);
						this.tileInitialized[plane][tileX][tileY] = true;
						this.tileFlags[plane][tileX][tileY] = grid.overlayIndex[index];
						this.tileHeights[plane][tileX][tileY] = grid.heights[index];
						byte[] presence = grid.flags;
						// Presence bit 1 fills the shape floor, its shape and rotation; bit 2
						// fills the blend floor. Absent layers keep their earlier values.
						if ((1 & presence[index]) != 0) {
							this.underlayIds[plane][tileX][tileY] = grid.tileA[index];
							this.tileShapes[plane][tileX][tileY] = grid.slope[index];
							this.tileRotations[plane][tileX][tileY] = grid.rotation[index];
						}
						if ((presence[index] & 2) != 0) {
							this.overlayIds[plane][tileX][tileY] = grid.tileB[index];
						}
					}
				}
			}
			return;
		}
		// Every one of the 64x64 cells on all four planes is read, including those off the map,
		// because readTile must consume each cell to stay aligned.
		for (int plane = 0; plane < 4; plane++) {
			for (int dx = 0; dx < 64; dx++) {
				for (int dy = 0; dy < 64; dy++) {
					int tileY = dy + offsetY;
					int tileX = dx + offsetX;
					collisionMaps[plane].applyTile(tileX, tileY, editorFormat);
					this.readTile(tileY, baseY, buffer, tileX, plane, 0, baseX, editorFormat);
					if (!editorFormat && (tileX >= 0 && tileX < 104 && tileY >= 0 && tileY < 104)) {
						IntPair coordinate = new IntPair(tileX + baseX, tileY + baseY);
						Integer height = (Integer) LookupTable.lookup.get(coordinate);
						if (height != null) {
							this.tileHeights[0][tileX][tileY] = height;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads one tile from the stream. Editor version 2 stores a fixed 8-byte cell: two 16-bit ids,
	 * a shape byte, a settings byte and a signed height, with out-of-range values rejected.
	 * Otherwise opcodes run until 0 or 1. Opcode 0 derives the height (noise on plane 0, the plane
	 * below minus 240 higher up) and 1 reads a height byte. 2..49 set the shape floor, 50..81 the
	 * settings and anything higher the blend floor. Editor version 1 uses 16-bit opcodes and ids.
	 */
	public final void readTile(int y, int baseY, ByteReader buffer, int x, int plane, int rotationOffset, int baseX,
			boolean editorFormat) {
		boolean[][][] initialized = this.tileInitialized;
		if (editorFormat && buffer.payload[7] == 2) {
			int overlay = buffer.readUnsignedShort();
			int underlay = buffer.readUnsignedShort();
			int shapeData = buffer.readUnsignedByte();
			int settings = buffer.readUnsignedByte();
			// The height is read as a signed 16-bit value, then negated and multiplied by 8; raw
			// 0xFFF6 (-10) gives 80.
			int height = -(short) buffer.readUnsignedShort() * 8;
			if (overlay > 4095 || underlay > 4095 || shapeData > 95 || settings > 32) {
				throw new IllegalArgumentException("Invalid editor terrain cell");
			}
			if (x >= 0 && x < 104 && y >= 0 && y < 104) {
				initialized[plane][x][y] = true;
				this.tileFlags[plane][x][y] = (byte) settings;
				this.overlayIds[plane][x][y] = (short) overlay;
				this.underlayIds[plane][x][y] = (short) underlay;
				// The shape byte gives the shape by /4 and the rotation by its low two bits plus
				// rotationOffset; 21 gives shape 5, rotation 1.
				this.tileShapes[plane][x][y] = (byte) (shapeData / 4);
				this.tileRotations[plane][x][y] = (byte) (shapeData + rotationOffset & 3);
				this.tileHeights[plane][x][y] = height;
			}
			return;
		}
		if (x >= 0 && x < 104 && y >= 0 && y < 104) {
			// Editor version 1 cells are marked initialized; legacy cells are not.
			initialized[plane][x][y] = editorFormat;
			this.tileFlags[plane][x][y] = 0;
			while (true) {
				int opcode;
				if (editorFormat) {
					opcode = buffer.readUnsignedShort();
				} else {
					opcode = buffer.readUnsignedByte();
				}
				if (opcode == 0) {
					if (plane == 0) {
						// The fixed coordinate offsets pick the noise field, and the noise value
						// is scaled by -8.
						this.tileHeights[0][x][y] = -decorationNoise(x + 932731 + baseX, 556238 + y + baseY) * 8;
						return;
					}
					this.tileHeights[plane][x][y] = this.tileHeights[plane - 1][x][y] - 240;
					return;
				}
				if (opcode == 1) {
					int height = buffer.readUnsignedByte();
					// Height bytes 0 and 1 both mean 0; 30 gives -240 on plane 0, or the plane
					// below minus 240 higher up.
					if (height <= 1) {
						height = 0;
					}
					if (plane == 0) {
						this.tileHeights[0][x][y] = -height * 8;
						return;
					}
					this.tileHeights[plane][x][y] = this.tileHeights[plane - 1][x][y] - height * 8;
					return;
				}
				if (opcode <= 49) {
					// The floor id follows the opcode, and opcode - 2 splits into shape and
					// rotation: opcode 23 gives shape 5, rotation 1. Reading then continues with
					// the next opcode.
					this.underlayIds[plane][x][y] = (short) (editorFormat ? buffer.readUnsignedShort() : buffer.readUnsignedByte());
					opcode -= 2;
					this.tileShapes[plane][x][y] = (byte) (opcode / 4);
					this.tileRotations[plane][x][y] = (byte) (opcode + rotationOffset & 3);
					continue;
				}
				if (opcode <= 81) {
					// Opcodes 50..81 store settings 1..32.
					this.tileFlags[plane][x][y] = (byte) (opcode - 49);
					continue;
				}
				// Opcodes above 81 carry the id in themselves, with no payload, so 82 stores id 1.
				this.overlayIds[plane][x][y] = (short) (opcode - 81);
			}
		}
		// Out-of-range tiles still have to be read to keep the stream aligned.
		while (true) {
			int opcode;
			if (editorFormat) {
				opcode = buffer.readUnsignedShort();
			} else {
				opcode = buffer.readUnsignedByte();
			}
			if (opcode == 0) {
				return;
			}
			// Opcode 1 still has its height byte, which is read after the loop.
			if (opcode == 1) {
				break;
			}
			if (opcode > 49) {
				continue;
			}
			// Opcodes 2..49 are followed by an id, 16-bit in the editor format, which is skipped
			// here.
			if (editorFormat) {
				buffer.readUnsignedShort();
				continue;
			}
			buffer.readUnsignedByte();
		}
		buffer.readUnsignedByte();
	}

	/**
	 * One-line state summary for log output; pendingCount takes the lock, and clearFloor is always
	 * reported as false.
	 */
	public final String describe() {
		return "allObjectsLoaded=" + allLoaded + " pending=" + pendingCount() + " clippingsPlaced=" + clippingsPlaced
				+ " clearFloor=false sortDirty=" + sortDirty + " deferredSinceLog=" + deferredSinceLog
				+ " maxPendingSinceLog=" + maxPendingSinceLog + " lastDeferred=" + lastDeferred;
	}

	/**
	 * Places queued records in one batch, up to 1024 in the initial pass or 512 otherwise, after
	 * sorting them. Once nothing is pending in modular mode, it marks the scene built and resets
	 * CacheManager's pending counters. Outside the initial pass it also applies the client's live
	 * tile updates. It returns true only when it stops early because the heap is short, and false
	 * otherwise, including after dispose. Being synchronized, only one drain runs at a time.
	 */
	public final synchronized boolean drainPlacementQueue(GameClient client, Camera scene, Entity[] collisionMaps, boolean initial) {
		if (this.disposed) {
			return false;
		}
		int cycle = GameClient.tickCount;
		int limit = initial ? 1024 : 512;
		((int[]) LocDefinition.scratchCounter.get())[0] = 0;
		this.sortPendingPlacements(initial);
		long start = System.currentTimeMillis();
		int processed = 0;

		while (true) {
			ChunkStats record;
			synchronized (this.lock) {
				// While a record is being placed it sits in inProgress, so pendingCount and
				// areAllObjectsLoaded still include it.
				record = (ChunkStats) this.pendingQueue.pollFirst();
				if (record != null) {
					this.inProgress.add(record);
				}
			}

			if (record == null) {
				break;
			}

			// When over the limit, or when no collision maps exist yet, the record goes back to
			// the front so it is the first one retried. So it does when the heap runs short, the
			// same reserve decodeCachedPlacements keeps, and the drain then reports true.
			Runtime runtime = Runtime.getRuntime();
			boolean heapReserve = runtime.freeMemory() + runtime.maxMemory() - runtime.totalMemory() < runtime.maxMemory() / 8L;
			if (processed >= limit || collisionMaps == null || heapReserve) {
				synchronized (this.lock) {
					this.inProgress.remove(record);
					this.pendingQueue.addFirst(record);
				}
				if (heapReserve) {
					return true;
				}
				break;
			}

			try {
				int y = record.getY();
				Entity collision = record.getClipPlane() >= 0 ? collisionMaps[record.getClipPlane()] : null;
				int type = record.getType();
				int plane = record.getPlane();
				int x = record.getX();
				int objectId = record.getObjectId();
				int rotation = record.getRotation();
				int clipPlane = record.getClipPlane();
				// Queued records are placed with deferMissing on and clipWhenDeferred off, so a
				// model that is still missing is queued again and gets no clipping on this
				// attempt.
				this.placeObject(y, scene, collision, type, plane, x, objectId, rotation, clipPlane, true, false, false);
			} finally {
				synchronized (this.lock) {
					// The block count is lowered only when this call is the one that removes the
					// record from inProgress.
					if (this.inProgress.remove(record)) {
						this.decrementTileCount(record);
					}
				}
			}
			++processed;
		}

		if (this.pendingCount() > 0) {
			long now = System.currentTimeMillis();
			if (now - this.lastDrainLog > 2000L) {
				this.lastDrainLog = now;
				System.out.println("[SceneObjectManager] placementDrain processed=" + processed
						+ " pending=" + this.pendingCount()
						+ " max=" + limit
						+ " elapsedMs=" + (now - start)
						+ " initialPromotion=" + initial
						+ " sceneBuilderJob=" + (GameClient.activeSceneJob != null)
						+ " regionScreen=" + GameClient.regionScreen
						+ " clippings=" + this.clippingsPlaced);
			}
		}

		// Modular loading finishes only here, once nothing is queued or in progress. Non-modular
		// loading is marked done as soon as map processing has ended.
		if (!this.allLoaded && this.pendingCount() <= 0 && GameClient.modular) {
			this.allLoaded = true;
			scene.built = true;
			scene.builtAtMillis = System.currentTimeMillis();
			if (CacheManager.instance != null) {
				CacheManager manager = CacheManager.instance;
				manager.priorityPending.set(0);
				manager.pending.set(0);
				manager.secondaryPending.set(0);
			}

			System.out.println("[SceneObjectManager] placementComplete processed=" + processed
					+ " pending=0"
					+ " elapsedMs=" + (System.currentTimeMillis() - start)
					+ " notRenderingThread=true"
					+ " initialPromotion=" + initial
					+ " skippedPrepareMap=true"
					+ " obmedexSceneDecoder=true");
			// With clearClipOnLoad, every interior collision flag on all four planes is zeroed
			// after loading.
			if (client.clearClipOnLoad) {
				for (int plane = 0; plane < 4; ++plane) {
					for (int x = 1; x < 103; ++x) {
						for (int y = 1; y < 103; ++y) {
							collisionMaps[plane].flags[x][y] = 0;
						}
					}
				}
			}
		} else if (!this.allLoaded && !GameClient.modular && !GameClient.processingMap) {
			this.allLoaded = true;
		}

		// Live updates wait until tile clipping has been placed and never run in the initial pass.
		// The deferred queue is drained only when the main queue was empty before this drain.
		if (this.clippingsPlaced && !initial) {
			boolean changed = client.tileUpdates.size() > 0 || client.deferredTileUpdates.size() > 0;
			if (GameClient.activeSceneJob == null && !GameClient.processingMap) {
				boolean primaryEmpty = client.tileUpdates.size() <= 0;
				this.drainPlacements(client, client.tileUpdates, collisionMaps, scene);
				if (primaryEmpty) {
					this.drainPlacements(client, client.deferredTileUpdates, collisionMaps, scene);
				}
			}

			// When either queue held requests, floor planes of all interior tiles are recomputed
			// from effectiveFloor.
			if (changed) {
				for (int plane = 0; plane < 4; ++plane) {
					for (int y = 1; y < this.mapHeight - 1; ++y) {
						for (int x = 1; x < this.mapWidth - 1; ++x) {
							scene.setPlane(plane, x, y, this.effectiveFloor(y, plane, x));
						}
					}
				}
			}
		}

		// Set after every drain that reaches the end, clip-only or not.
		this.clippingsPlaced = true;
		return false;
	}
}
