/*
 * One built map scene and the view it is drawn from. An instance holds the heights, flags and
 * tiles of a region (planes x width x length), its origin, the water registry stamped onto its
 * tiles and the stamps that tell queued chunk jobs whether the sections they build are still
 * current. The statics are the world camera (position in world units, 128 a tile; yaw and pitch
 * in 2048ths of a turn), the scene draw offsets, the region scale and texture sizes read by
 * RenderSettings, and the cache of built section meshes shared by all scenes.
 */
package app.render2;

import com.alrevia.obmedex.client.render.terrain.MeshData;
import com.alrevia.obmedex.client.render.terrain.MeshSlot;
import com.alrevia.obmedex.client.render.terrain.WaterRegistry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import world.TerrainTile;

public final class Camera {
    public static int cameraX, cameraY, cameraZ, yaw, pitch, cameraZoom;
    public static int activePlane, focusTileX, focusTileZ;
    /** Added to every tile a model submits, so a shifted scene draws in place. */
    public static int offsetX, offsetY, offsetZ;
    public static int texWidth, texHeight, texDepth;
    /** Region scale in 16.16 fixed point. */
    public static int scaleXRaw = 65536, scaleYRaw = 65536, scaleZRaw = 65536, scaleWRaw = 65536;
    public static int originXRaw, originYRaw;
    public static int viewSpan = 104;
    /** Limits how many finished section meshes are committed within one frame. */
    public static final Semaphore frameSemaphore = new Semaphore(4);
    public static final ConcurrentHashMap meshes = new ConcurrentHashMap();
    public static final AtomicLong nextStateId = new AtomicLong();

    public final int planes;
    public final int width;
    public final int length;
    public final int[][][] heights;
    public final byte[][][] flags;
    public final TerrainTile[][][] tiles;
    public final int originX;
    public final int originY;
    public final boolean originValid = true;
    public final WaterRegistry water = new WaterRegistry();
    public final long stateId = nextStateId.incrementAndGet();
    public long streamId;
    public boolean streamed;
    public int revision;
    public boolean attached, pooled, detached, deferred, visualPage;
    public boolean active, ownsGameplay, released, paused, disabled, enabled;
    public boolean fullRefresh;
    /** Set when tiles were moved between planes after the build (bridges). */
    public boolean dirty;
    public int refreshMask;
    /** Sections per side (8 tiles each) and one stamp per section, bumped when it changes. */
    public final int gridWidth;
    public final AtomicLongArray sectionStamps;
    public final AtomicLong renderCounter = new AtomicLong();
    public final ArrayList pendingChanges = new ArrayList();
    public int scrollX, scrollY;
    public int viewRadius = 25, lodRadius = 40;
    public MeshSlot meshSlots;
    public Object locDefinitions, byteDigests, renderConfig;
    public long modelIds;
    public boolean disposed;

    /** A detached visual scene over the given heights (planes x (width + 1) x (length + 1)), as the world map builds. */
    public Camera(int[][][] heights) {
        this(heights, new byte[heights.length][heights[0].length - 1][heights[0][0].length - 1], 0, 0, false, true, false);
    }

    public Camera(int[][][] heights, byte[][][] flags, int originX, int originY, boolean attached, boolean visualPage,
            boolean pooled) {
        this.heights = heights;
        this.flags = flags;
        this.planes = flags.length;
        this.width = flags[0].length;
        this.length = flags[0][0].length;
        this.tiles = new TerrainTile[planes][width][length];
        this.originX = originX;
        this.originY = originY;
        this.attached = attached;
        this.visualPage = visualPage;
        this.pooled = pooled;
        this.gridWidth = (Math.max(width, length) + 7) / 8;
        this.sectionStamps = new AtomicLongArray(gridWidth * gridWidth);
    }

    /** Key of the section at tile (x, z) of a region: region in the high bits, then x, then z. */
    public static long packSectionKey(int region, int x, int z) {
        return (long) region << 32 | (long) (x & 0xffff) << 16 | z & 0xffff;
    }

    public static MeshData lookup(ByteKey key) {
        return (MeshData) meshes.get(key);
    }

    public static void commitMesh(ByteKey key, MeshData mesh) {
        meshes.put(key, mesh);
    }

    /** Clears the scene for a new build from the given height map and region data. */
    public final void initialise(int[] heightMap, byte[][] terrainData, byte[][] objectData) {
        for (int plane = 0; plane < planes; plane++) {
            for (int x = 0; x < width; x++) {
                java.util.Arrays.fill(tiles[plane][x], null);
                java.util.Arrays.fill(flags[plane][x], (byte) 0);
            }
            for (int[] column : heights[plane]) {
                java.util.Arrays.fill(column, 0);
            }
        }
        refreshMask = 0;
        fullRefresh = false;
        revision++;
    }

    /** Marks every section changed, so each is built again against the new tiles. */
    public final void buildRenderModel() {
        for (int i = 0; i < sectionStamps.length(); i++) {
            sectionStamps.incrementAndGet(i);
        }
        renderCounter.incrementAndGet();
    }

    public final TerrainTile createTile(int plane, int x, int z) {
        return new TerrainTile(plane, x, z);
    }

    /** Sets the plane the tile at (level, x, z) is drawn on, creating the tile when it is missing. */
    public final void setPlane(int level, int x, int z, int plane) {
        TerrainTile tile = tiles[level][x][z];
        if (tile == null) {
            tile = tiles[level][x][z] = createTile(level, x, z);
        }
        tile.renderPlane = plane;
    }

    /** The tiles are built: every section is drawn again. */
    public final void finishUpdate() {
        buildRenderModel();
    }

    /** Marks the 8-tile section (sectionX, sectionZ) of a level changed; all levels share one stamp per section. */
    public final void refreshTile(int level, int sectionX, int sectionZ) {
        if (sectionX >= 0 && sectionZ >= 0 && sectionX < gridWidth && sectionZ < gridWidth) {
            sectionStamps.incrementAndGet(sectionX * gridWidth + sectionZ);
        }
    }

    /** Drops every tile, so the scene can be built again from scratch. */
    public final void clear() {
        for (TerrainTile[][] plane : tiles) {
            for (TerrainTile[] column : plane) {
                java.util.Arrays.fill(column, null);
            }
        }
        dirty = false;
        renderCounter.incrementAndGet();
    }

    /** A deferred scene becomes drawable once its objects are loaded. */
    public final void finishLoading() {
        deferred = false;
        renderCounter.incrementAndGet();
    }

    public final boolean isUsable() {
        return !disposed && !released;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final boolean isSectionReady(RenderSection section) {
        return isUsable() && !deferred && section.chunkX >= 0 && section.chunkZ >= 0
                && section.chunkX < gridWidth && section.chunkZ < gridWidth;
    }

    /** Content key of a finished job: the scene, its section, the level of detail and the stamps it was built from. */
    public final ByteKey keyFor(ChunkJob job) {
        ByteBuffer key = ByteBuffer.allocate(44);
        key.putLong(stateId).putLong(packSectionKey(job.section.regionX, job.section.chunkX, job.section.chunkZ));
        key.putInt(job.lod).putLong(job.stamp).putLong(job.renderStamp).putLong(job.paletteStamp);
        return new ByteKey(key.array());
    }

    public final void dispose() {
        disposed = true;
        released = true;
        active = false;
        pendingChanges.clear();
    }
}
