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

import animation.Renderable;
import app.loop.TextureRaster;
import app.ui.DialogLayout;
import app.world.ObjectSlot;
import app.world.PlacedObject;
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
    /** Set when every object of the region is placed, with the time it happened. */
    public boolean built;
    public long builtAtMillis;
    /** Whether removed objects are also taken out of the static area meshes. */
    public boolean staticMeshesEnabled = true;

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

    /** Whether the tile flags of (plane, x, z) hold bit (2: bridge, 8: drawn on plane 0). */
    public static boolean hasFlag(byte[][][] flags, int plane, int x, int z, int bit) {
        return (flags[plane][x][z] & bit) != 0;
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

    private TerrainTile tileAt(int plane, int x, int y) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile == null) {
            tile = tiles[plane][x][y] = createTile(plane, x, y);
        }
        return tile;
    }

    private static ObjectSlot slot(int objectId, int config, Object model, long sortKey, int height) {
        ObjectSlot slot = new ObjectSlot(objectId);
        slot.config = config;
        slot.model = model;
        slot.uid = sortKey;
        slot.height = height;
        return slot;
    }

    /**
     * Paints the floor of a tile from its shape, rotation and texture, corner heights and colours.
     * The tile keeps the texture as its floor type (WaterRegistry tells water by it) and the
     * minimap colour that the map image shows.
     */
    public final void addTile(int plane, int x, int y, int shape, int rotation, int texture, int heightSW, int heightSE,
            int heightNE, int heightNW, int colourSW, int colourSE, int colourNE, int colourNW, int overlaySW,
            int overlaySE, int overlayNE, int overlayNW, int minimapColour, int overlayRgb, int shadedHsl) {
        TerrainTile tile = tileAt(plane, x, y);
        tile.typeId = texture;
        tile.groupColor = minimapColour;
        tile.overlayColor = overlayRgb;
        // A plain floor (shape 0: the underlay alone; shape 1: an overlay over the whole tile) is one
        // paint in DialogLayout's positional order: the SW, SE, NE and NW corner colours (top, width,
        // height, layoutMode, as TerrainRenderer2 draws them), texture, rgb and HSL. Shaped overlays
        // (shape 2 and up) get no paint here.
        if (shape == 0) {
            tile.layout = new DialogLayout(colourSW, colourSE, colourNE, colourNW, -1, minimapColour, shadedHsl, 0);
        } else if (shape == 1) {
            tile.layout = new DialogLayout(overlaySW, overlaySE, overlayNE, overlayNW, texture, overlayRgb, shadedHsl, 0);
        }
        refreshTile(plane, x >> 3, y >> 3);
    }

    /** Puts a wall on a tile; a corner wall brings its second half in model2. */
    public final void addWall(int orientation, Object model, long sortKey, int y, int config, int x, Object model2,
            int height, int orientation2, int plane, int objectId, boolean flat, boolean clipOnly) {
        ObjectSlot wall = slot(objectId, config, model, sortKey, height);
        wall.secondModel = model2;
        tileAt(plane, x, y).wall = wall;
        refreshTile(plane, x >> 3, y >> 3);
    }

    public final void addWallDecoration(long sortKey, int y, int angle, int plane, int offsetX, int height, Object model,
            int x, int config, int offsetY, int orientation, int objectId) {
        ObjectSlot decoration = slot(objectId, config, model, sortKey, height);
        decoration.angle = angle;
        decoration.offsetX = offsetX;
        decoration.offsetY = offsetY;
        tileAt(plane, x, y).wallDecoration = decoration;
        refreshTile(plane, x >> 3, y >> 3);
    }

    public final void addGroundDecoration(int plane, int height, int y, Object model, int config, long sortKey, int x,
            int objectId, boolean flat, boolean nonInteractive, int width, int length) {
        tileAt(plane, x, y).groundDecoration = slot(objectId, config, model, sortKey, height);
        refreshTile(plane, x >> 3, y >> 3);
    }

    /**
     * Lists an object on every tile of its width x length footprint, anchored on (x, y); a
     * clip-only pass lists it without a model, so the map still finds it. False, with nothing
     * added, when the footprint leaves the scene or a tile already holds five objects.
     */
    public final boolean addInteractive(long sortKey, int config, int height, int length, Object model, int width,
            int plane, int orientation, int y, int x, int objectId, boolean clipOnly, int offsetX, int offsetY) {
        if (x < 0 || y < 0 || x + width > this.width || y + length > this.length) {
            return false;
        }
        for (int tileX = x; tileX < x + width; tileX++) {
            for (int tileY = y; tileY < y + length; tileY++) {
                TerrainTile tile = tiles[plane][tileX][tileY];
                if (tile != null && tile.objectCount >= tile.objects.length) {
                    return false;
                }
            }
        }
        PlacedObject object = new PlacedObject(objectId, x, y, 1);
        object.config = config;
        object.model = model;
        object.uid = sortKey;
        object.height = height;
        object.orientation = orientation;
        object.width = width;
        object.length = length;
        object.offsetX = offsetX;
        object.offsetY = offsetY;
        for (int tileX = x; tileX < x + width; tileX++) {
            for (int tileY = y; tileY < y + length; tileY++) {
                TerrainTile tile = tileAt(plane, tileX, tileY);
                tile.objects[tile.objectCount++] = object;
                refreshTile(plane, tileX >> 3, tileY >> 3);
            }
        }
        return true;
    }

    /** A one-tile object turned by angle, such as a roof piece. */
    public final boolean addEntity(long sortKey, int config, int height, Object model, int plane, int angle, int y, int x,
            int objectId) {
        return addInteractive(sortKey, config, height, 1, model, 1, plane, angle, y, x, objectId, false, 0, 0);
    }

    /** A diagonal wall: a one-tile object. */
    public final boolean addDiagonal(long sortKey, int config, int height, Object model, int plane, int angle, int y,
            int x, int objectId, boolean clipOnly) {
        return addInteractive(sortKey, config, height, 1, model, 1, plane, angle, y, x, objectId, clipOnly, 0, 0);
    }

    public final void removeWall(int x, int plane, int y) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile != null) {
            tile.wall = null;
            refreshTile(plane, x >> 3, y >> 3);
        }
    }

    public final void clearWallDecoration(int plane, int x, int y, int layer) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile != null) {
            tile.wallDecoration = null;
            refreshTile(plane, x >> 3, y >> 3);
        }
    }

    /** Takes the object anchored on (x, y) off every tile of its footprint. */
    public final void removeObject(int plane, int x, int y) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile == null) {
            return;
        }
        PlacedObject object = null;
        for (int i = 0; i < tile.objectCount; i++) {
            if (tile.objects[i].x == x && tile.objects[i].y == y) {
                object = tile.objects[i];
                break;
            }
        }
        if (object == null) {
            return;
        }
        for (TerrainTile[] column : tiles[plane]) {
            for (TerrainTile other : column) {
                if (other == null) {
                    continue;
                }
                int kept = 0;
                for (int i = 0; i < other.objectCount; i++) {
                    if (other.objects[i] != object) {
                        other.objects[kept++] = other.objects[i];
                    }
                }
                if (kept != other.objectCount) {
                    java.util.Arrays.fill(other.objects, kept, other.objectCount, null);
                    other.objectCount = kept;
                    refreshTile(plane, other.x >> 3, other.z >> 3);
                }
            }
        }
    }

    public final void removeGroundDecoration(int plane, int y, int x) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile != null) {
            tile.groundDecoration = null;
            refreshTile(plane, x >> 3, y >> 3);
        }
    }

    public final void setWallDecorationOffset(int y, int displacement, int x, int plane) {
        tileAt(plane, x, y).wallDecorationOffset = displacement;
    }

    public final int getWallId(int plane, int x, int y) {
        TerrainTile tile = tiles[plane][x][y];
        return tile == null || tile.wall == null ? 0 : tile.wall.defId;
    }

    /** The object anchored on the tile, 0 for none. */
    public final int getObjectId(int plane, int x, int y) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile != null) {
            for (int i = 0; i < tile.objectCount; i++) {
                if (tile.objects[i].x == x && tile.objects[i].y == y) {
                    return tile.objects[i].defId;
                }
            }
        }
        return 0;
    }

    public final int getGroundDecorationId(int plane, int x, int y) {
        TerrainTile tile = tiles[plane][x][y];
        return tile == null || tile.groundDecoration == null ? 0 : tile.groundDecoration.defId;
    }

    /** The packed face and type of the loc with that id on the tile, -1 when it is not there. */
    public final int getObjectConfig(int plane, int x, int y, int objectId) {
        TerrainTile tile = tiles[plane][x][y];
        if (tile == null) {
            return -1;
        }
        for (int i = 0; i < tile.decorCount; i++) {
            ObjectSlot slot = tile.getDecor(i);
            if (slot != null && slot.defId == objectId) {
                return slot.config & 0xff;
            }
        }
        for (int i = 0; i < tile.objectCount; i++) {
            if (tile.objects[i].defId == objectId) {
                return tile.objects[i].config & 0xff;
            }
        }
        return -1;
    }

    /**
     * The scene's scenery pass: on the planes up to the active one, each wall, decoration and
     * object on the tiles within radius tiles of the focus tile submits its model where it stands,
     * at the ground height and turn it was placed with, as the world camera sees it. An object
     * covering several tiles is drawn once, from the tile it is anchored on, in the middle of its
     * footprint. A draw is told by the loc's tile (an animated loc measures its distance from the
     * player by it), its definition id and its scene uid.
     */
    public final void renderObjects(int radius) {
        int[] trig = { TextureRaster.sinTable[pitch & 2047], TextureRaster.cosTable[pitch & 2047],
                TextureRaster.sinTable[yaw & 2047], TextureRaster.cosTable[yaw & 2047] };
        for (int plane = 0; plane <= Math.min(planes - 1, activePlane); plane++) {
            for (int x = Math.max(0, focusTileX - radius); x <= Math.min(width - 1, focusTileX + radius); x++) {
                for (int z = Math.max(0, focusTileZ - radius); z <= Math.min(length - 1, focusTileZ + radius); z++) {
                    TerrainTile tile = tiles[plane][x][z];
                    if (tile == null) {
                        continue;
                    }
                    for (int i = 0; i < tile.decorCount; i++) {
                        ObjectSlot slot = tile.getDecor(i);
                        if (slot != null) {
                            int slotX = x * 128 + 64 + slot.offsetX, slotZ = z * 128 + 64 + slot.offsetY;
                            draw(slot.model, x, z, plane, slot.angle, trig, slotX, slot.height, slotZ, slot.defId, slot.uid);
                            draw(slot.secondModel, x, z, plane, slot.angle, trig, slotX, slot.height, slotZ, slot.defId, slot.uid);
                        }
                    }
                    for (int i = 0; i < tile.objectCount; i++) {
                        PlacedObject object = tile.objects[i];
                        if (object != null && object.x == x && object.y == z) {
                            draw(object.model, x, z, plane, object.orientation, trig, x * 128 + object.width * 64 + object.offsetX,
                                    object.height, z * 128 + object.length * 64 + object.offsetY, object.defId, object.uid);
                        }
                    }
                }
            }
        }
    }

    private static void draw(Object model, int tileX, int tileZ, int plane, int orientation, int[] trig, int x, int y, int z,
            int objectId, long uid) {
        if (model instanceof Renderable) {
            ((Renderable) model).renderModel(tileX, tileZ, plane, orientation, trig[0], trig[1], trig[2], trig[3], x, y, z,
                    objectId, uid);
        }
    }

    public final void markAreaTile(int x, int y) {
        tileAt(0, x, y).area = true;
    }

    public final void markRaisedTile(int plane, int x, int y) {
        tileAt(plane, x, y).raised = true;
    }
}
