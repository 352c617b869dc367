/*
 * Builds one world-map tile image for a 104 by 104 tile area centred on a region coordinate. load
 * works out which map chunks cover the area, records their terrain and object file ids in parallel
 * slot arrays and requests them; onFileLoaded fills those slots as data arrives and, once every
 * slot is filled, submits a dispatch task. requestLoad then starts a build tagged with the current
 * generation, and draw and buildMinimap turn the decoded chunks into a 512 by 512 pixel sprite.
 * attachMinimap and onLoadFailed accept that result only if the generation still matches, so
 * dispose and resetState make any build already running out of date.
 */
package world.map;

import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.render.terrain.EventBus;

import app.animation.baked.JsonCursor;
import app.loader.ListEntry;
import app.loader.OnDemandFetcher;
import app.client.GameClient;
import app.decode.FrameInfo;
import app.decode.SceneObject;
import app.passkey.GlConstants;
import app.passkey.StringCodes;
import app.render.Plane;
import app.render.Room;
import app.scene.DispatchTask;
import app.worldmap.ThreadContext;
import app.worldmap.ThreadContextHolder;
import app.sprite.WidgetSprite;
import floor.Actor;
import floor.TileOverlay;
import harvest.TileRenderer;
import maritime.DispatchAdapter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public final class MapRegion {

    public final GameClient client;
    public final long key;
    public final WorldMap loader;
    public final int regionX;
    public final int regionY;
    public final int offsetX;
    public final int offsetY;
    /**
     * terrainData, objectData, terrainFileIds, objectFileIds and regionIds are parallel arrays
     * indexed by chunk slot, all sized by load; a file id of -1 means that slot has no file of
     * that kind.
     */
    public byte[][] terrainData;
    public byte[][] objectData;
    public int[] terrainFileIds;
    public int[] objectFileIds;
    public int[] regionIds;
    public volatile WidgetSprite minimap;
    public volatile boolean ready;
    public volatile boolean disposed;
    // 0 idle, 1 building, 2 built, 3 disposed, 4 failed
    public volatile int state;
    /**
     * Incremented by dispose and resetState; builds carry a snapshot of it, and results whose
     * snapshot no longer matches are ignored.
     */
    public int generation;
    public int retryCount;
    public long retryAfter;
    /**
     * Set by load so the chunk requests are issued at most once; pending likewise stops
     * onFileLoaded from scheduling its dispatch task more than once.
     */
    public boolean loading;
    public boolean pending;

    public MapRegion(GameClient client, long key, int regionX, int regionY, WorldMap loader) {
        this.client = client;
        this.key = key;
        this.loader = loader;
        this.regionX = regionX;
        this.regionY = regionY;
        // The area starts six region units before regionX, and one region unit is 8 tiles: regionX
        // 400 gives offsetX (400 - 6) * 8 = 3152, and the area spans 13 units, or 104 tiles.
        this.offsetX = (regionX - 6) * 8;
        this.offsetY = (regionY - 6) * 8;
    }

    /**
     * Mixes the three coordinates with multiplies, a rotation and xor-shift steps into a 64-bit
     * value that is stable for a given tile, so decoration choices stay the same every time the
     * image is rebuilt.
     */
    public static long hashCoords(int x, int y, int plane) {
        long h = Long.rotateLeft(y * 2870177450012600261L, 27) ^ (x * -4417276706812531889L ^ 0x9e3779b97f4a7c15L)
                ^ plane * 1609587929392839161L;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        return h ^ h >>> 27;
    }

    /**
     * Stamps a 4 by 4 pixel shape of the given kind at (x, y) on a 512-wide buffer. Kinds 1, 2, 4,
     * 6 and 7 have shapes; any other kind returns without drawing.
     */
    public static void paintDecoration(int x, int y, int kind, int variant, int[] pixels) {
        int primary = 0;
        int secondary = 0;
        switch (kind) {
            case 1: {
                int shade = (variant & 1) == 0 ? 3046706 : 3837759;
                secondary = 7031338;
                primary = shade;
                break;
            }
            case 2: {
                int shade = (variant & 1) == 0 ? 1920814 : 2449722;
                secondary = 7031338;
                primary = shade;
                break;
            }
            case 4: {
                primary = variant == 0 ? 9276813 : (variant == 1 ? 8355711 : 10132122);
                break;
            }
            case 6: {
                primary = variant == 0 ? 14930851 : 12560759;
                break;
            }
            case 7: {
                primary = (variant & 1) == 0 ? 7175490 : 5859386;
                break;
            }
            default: {
                return;
            }
        }
        for (int row = 0; row < 4; ++row) {
            int py = y + row;
            if (py < 0 || py >= 512) continue;
            for (int col = 0; col < 4; ++col) {
                int index;
                int px = x + col;
                // Pixels outside the 512 by 512 buffer are clipped, and pixels that are still 0
                // (nothing drawn there) are left empty, so decorations only land on painted
                // ground.
                if (px < 0 || px >= 512 || pixels[index = 512 * py + px] == 0) continue;
                int color = 0;
                if (kind == 1) {
                    // Kind 1 has a crown that is 2 pixels wide on rows 0 and 2 and 4 pixels wide
                    // on row 1, plus a trunk pixel in the secondary colour at row 3, column 2.
                    if (row == 0 && col >= 1 && col <= 2 || row == 1 && col >= 0 && col <= 3 || row == 2 && col >= 1 && col <= 2) {
                        color = primary;
                    } else if (row == 3 && col == 2) {
                        color = secondary;
                    }
                } else if (kind == 2) {
                    color = row == 0 && col == 2 || row == 1 && col >= 1 && col <= 2 || row == 2 && col >= 1 && col <= 3 ? primary : (row == 3 && col == 2 ? secondary : 0);
                } else if (kind == 4) {
                    boolean outside = row >= 3 || col < 1 || col > 2 || row == 1 && col == 1;
                    color = outside ? 0 : primary;
                } else if (kind == 6) {
                    // The variant picks both row and column: variant 2 draws row 2 % 3 + 1 = 3,
                    // columns 2 % 2 + 1 = 1 through 2; variant 1 draws row 2, columns 2 through 3.
                    color = row != variant % 3 + 1 ? 0 : (col < variant % 2 + 1 ? 0 : (col > variant % 2 + 2 ? 0 : primary));
                } else if (kind == 7) {
                    color = (col != 1 || row < 1 || row > 2) && (col != 3 || row != 2) ? 0 : primary;
                }
                // A colour of 0 means the shape does not cover this cell, so the existing pixel is
                // kept.
                if (color == 0) continue;
                pixels[index] = color;
            }
        }
    }

    /**
     * Copies one plane's tiles into the pixel buffer as 4 by 4 cells inside a 48-pixel margin,
     * since 104 * 4 + 2 * 48 = 512.
     */
    public static void drawTerrainPlane(ThreadContext map, int plane, int[] graphics, boolean texture) {
        for (int z = 0; z < 104; ++z) {
            // rows are drawn top-down, so the tile row is flipped
            int pixelIndex = ((103 - z) * 4 + 48) * 512 + 48;
            for (int x = 0; x < 104; ++x) {
                // A tile is drawn on its own plane only when neither flag bit 0x8 nor bit 0x10 is
                // set; a tile on the plane above with bit 0x8 set is also drawn here, on top of
                // it.
                if ((map.landFlags[plane][x][z] & 0x18) == 0) {
                    TileRenderer.drawTile(map.sceneBuffer.tiles, graphics, pixelIndex, plane, x, z, texture);
                }
                if (plane < 3 && (map.landFlags[plane + 1][x][z] & 8) != 0) {
                    TileRenderer.drawTile(map.sceneBuffer.tiles, graphics, pixelIndex, plane + 1, x, z, texture);
                }
                pixelIndex += 4;
            }
        }
    }

    /**
     * Returns the first non-zero tree kind found on the tile at (worldX, worldY). Slot entries are
     * checked first, and only those anchored at this exact tile count, so a large object spanning
     * several tiles is counted once. The tile's layers are checked after that.
     */
    public static int treeKindAt(Plane buffer, int plane, int worldX, int worldY) {
        Actor tile = buffer.tiles[plane][worldX][worldY];
        if (tile == null) {
            return 0;
        }
        for (int slot = 0; slot < tile.layerMask; ++slot) {
            SceneObject entry = tile.layerSlots[slot];
            if (entry == null || entry.tileX != worldX || entry.tileY != worldY) {
                continue;
            }
            int kind = treeKind(ItemDefinition.lookup(entry.id));
            if (kind != 0) {
                return kind;
            }
        }
        for (int layer = 0; layer < tile.layerCount; ++layer) {
            FrameInfo loc = tile.getLayer(layer);
            if (loc == null) {
                continue;
            }
            int kind = treeKind(ItemDefinition.lookup(loc.disposal));
            if (kind != 0) {
                return kind;
            }
        }
        return 0;
    }

    /**
     * Gives 0 for anything that is not a standing tree, 2 for names containing "pine" or
     * "evergreen", and 1 for other trees. For example, "Dead tree" gives 0 because of "dead ",
     * "Pine tree" gives 2, and "Willow" gives 1.
     */
    public static int treeKind(ItemDefinition def) {
        String lower;
        if (def == null || def.name == null || (lower = def.name.toLowerCase(Locale.ROOT)).contains("stump") || lower.contains("branch") || lower.contains("sapling") || lower.contains("seedling") || lower.contains("fallen") || lower.contains("felled") || lower.contains("rotten") || lower.contains("dead ")) {
            return 0;
        }
        // Only the exact listed names, or names ending in " tree", pass this check, so a name such
        // as "Tree stump" is already rejected by the keyword test above.
        if (!(lower.equals("tree") || lower.endsWith(" tree") || lower.equals("willow") || lower.equals("yew") || lower.equals("oak") || lower.equals("maple") || lower.equals("teak") || lower.equals("mahogany"))) {
            return 0;
        }
        return lower.contains("pine") || lower.contains("evergreen") ? 2 : 1;
    }

    /**
     * The area counts as ready when every slot either holds its data or has no file to wait for
     * (id -1).
     */
    public final synchronized boolean isReady() {
        if (this.terrainData == null || this.objectData == null || this.terrainFileIds == null || this.objectFileIds == null) {
            return false;
        }
        for (int index = 0; index < this.terrainData.length; ++index) {
            if (this.terrainData[index] == null && this.terrainFileIds[index] != -1 || this.objectData[index] == null && this.objectFileIds[index] != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores an arriving file's bytes in the first slot whose terrain or object id matches, and
     * then checks again whether the area is ready.
     */
    public final void onFileLoaded(ListEntry archive, boolean dispatch) {
        boolean schedule = false;
        synchronized (this) {
            if (this.disposed || this.terrainData == null) {
                return;
            }
            for (int index = 0; index < this.terrainData.length; ++index) {
                if (this.terrainFileIds[index] == archive.fileId) {
                    this.terrainData[index] = archive.data;
                    break;
                }
                if (this.objectFileIds[index] != archive.fileId) continue;
                this.objectData[index] = archive.data;
                break;
            }
            this.ready = this.isReady();
            // When dispatch is false, or the area is not ready yet, or a task is already pending,
            // the method returns here after updating ready.
            if (dispatch && this.ready && !this.pending) {
                this.pending = true;
                schedule = true;
            } else {
                return;
            }
        }
        // The task is submitted outside the lock so the executor never runs while this region's
        // monitor is held.
        if (schedule) {
            DispatchAdapter task = new DispatchAdapter(2, this);
            try {
                ThreadContextHolder.executor.submit(new DispatchTask(1, task));
            }
            catch (RejectedExecutionException e) {
                // Clearing pending when the submit is rejected lets a later file arrival try to
                // schedule the task again.
                synchronized (this) {
                    this.pending = false;
                }
            }
        }
    }

    /**
     * Runs only once. Incrementing the generation makes any build still running count as stale, so
     * its result is dropped in attachMinimap or onLoadFailed instead of bringing this region back
     * to life.
     */
    public final synchronized void dispose() {
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        this.ready = false;
        this.state = 3;
        ++this.generation;
        this.terrainData = null;
        this.objectData = null;
        this.terrainFileIds = null;
        this.objectFileIds = null;
        this.regionIds = null;
        WidgetSprite sprite = this.minimap;
        if (sprite != null) {
            // The sprite is released through EventBus and its pixel array is dropped before the
            // reference is cleared.
            EventBus.release(sprite);
            sprite.pixels = null;
        }
        this.minimap = null;
    }

    /**
     * A build starts only from state 0 on a ready region whose retry delay has passed; state 1 is
     * set under the lock, which stops two builds from starting at once.
     */
    public final void requestLoad() {
        int snapshot = 0;
        synchronized (this) {
            if (this.disposed || !this.ready || this.state != 0 || System.currentTimeMillis() < this.retryAfter) {
                return;
            }
            this.state = 1;
            snapshot = this.generation;
        }
        JsonCursor task = new JsonCursor(snapshot, this);
        try {
            ThreadContextHolder.executor.submit(new DispatchTask(1, task));
        }
        catch (RejectedExecutionException e) {
            // If the executor refuses the task, loader.updateChunk is called directly on the
            // calling thread with the same generation snapshot.
            this.loader.updateChunk(snapshot, this);
        }
    }

    /**
     * Installs a finished image only if its snapshot matches the current generation. For example,
     * a build started at generation 3 that returns after resetState raised it to 4 is dropped, and
     * state goes from 1 back to 0 so requestLoad can run a fresh build.
     */
    public final synchronized boolean attachMinimap(WidgetSprite sprite, int snapshot) {
        if (this.disposed) {
            return false;
        }
        if (snapshot != this.generation) {
            if (this.state == 1) {
                this.state = 0;
            }
            return false;
        }
        WidgetSprite previous = this.minimap;
        if (previous != null) {
            EventBus.release(previous);
            previous.pixels = null;
        }
        this.minimap = sprite;
        this.state = 2;
        this.retryCount = 0;
        return true;
    }

    /**
     * Drops the current image and raises the generation so the image will be built again.
     */
    public final synchronized void resetState() {
        if (this.disposed) {
            return;
        }
        boolean inFlight = this.state == 1;
        ++this.generation;
        this.retryCount = 0;
        this.retryAfter = 0L;
        // State stays at 1 while a build is running, so requestLoad cannot start a second one;
        // when the stale result comes back, attachMinimap or onLoadFailed sets the state back to
        // 0.
        if (!inFlight) {
            this.state = 0;
        }
        WidgetSprite sprite = this.minimap;
        if (sprite != null) {
            EventBus.release(sprite);
            sprite.pixels = null;
        }
        this.minimap = null;
    }

    /**
     * Decodes this area's chunks into the shared ThreadContext scene. The arrays are read under
     * the lock but used outside it, so a dispose that happens at the same time only nulls the
     * fields and does not touch these local references.
     */
    public final void draw(ThreadContext map, boolean terrainOnly) {
        byte[][] terrain;
        byte[][] objects;
        int[] ids;
        synchronized (this) {
            terrain = this.terrainData;
            objects = this.objectData;
            ids = this.regionIds;
        }
        if (terrain == null || objects == null || ids == null) {
            return;
        }
        for (int index = 0; index < terrain.length; ++index) {
            int regionId = ids[index];
            // regionId packs the chunk x into bits 8 and up and the chunk y into the low 8 bits.
            // With offsetX 3152, chunk x 49 gives baseX 49 * 64 - 3152 = -16, so only part of that
            // chunk falls inside the area.
            int baseX = (regionId >> 8) * 64 - this.offsetX;
            int baseY = (regionId & 255) * 64 - this.offsetY;
            byte[] data = terrain[index];
            if (data == null) continue;
            map.mapImage.decodeTerrain(data, baseY, baseX, this.offsetX, this.offsetY, map.entities);
        }
        // A terrain-only pass prepares the terrain layers and skips objects, spawns and the bridge
        // fix-up.
        if (terrainOnly) {
            map.mapImage.prepareTerrainLayers(map.entities, map.sceneBuffer);
            return;
        }
        for (int index = 0; index < terrain.length; ++index) {
            // Chunks with no terrain data are cleared to an empty 64 by 64 block, except when
            // regionY is 800 or more.
            if (terrain[index] != null || this.regionY >= 800) continue;
            int regionId = ids[index];
            int baseX = (regionId >> 8) * 64 - this.offsetX;
            int baseY = (regionId & 255) * 64 - this.offsetY;
            map.mapImage.clearArea(baseY, 64, 64, baseX);
        }
        // Spawns near the area are placed before the chunk objects, using object 6951 in place of
        // a negative id.
        for (LocEntry spawn : (ArrayList<LocEntry>) TileCache.tilesAround(this.offsetX, this.offsetY)) {
            int localX = spawn.x - this.offsetX;
            int localY = spawn.y - this.offsetY;
            int objectId = spawn.objectId;
            if (spawn.objectId < 0) {
                objectId = 6951;
            }
            map.mapImage.placeObject(localY, map.sceneBuffer, map.entities[spawn.plane], spawn.type, spawn.plane, localX, objectId, spawn.rotation, spawn.plane, false, true, true);
        }
        for (int index = 0; index < objects.length; ++index) {
            if (objects[index] == null) continue;
            int regionId = ids[index];
            int baseX = (regionId >> 8) * 64 - this.offsetX;
            int baseY = (regionId & 255) * 64 - this.offsetY;
            map.mapImage.decodeObjects(baseX, map.entities, baseY, map.sceneBuffer, objects[index], true);
        }
        // After the chunk objects are decoded, each spawn gets object 6951 placed again, and then
        // its own object, unless that object is negative, 6951 or 6952.
        for (LocEntry spawn : (ArrayList<LocEntry>) TileCache.tilesAround(this.offsetX, this.offsetY)) {
            int localX = spawn.x - this.offsetX;
            int localY = spawn.y - this.offsetY;
            map.mapImage.placeObject(localY, map.sceneBuffer, map.entities[spawn.plane], spawn.type, spawn.plane, localX, 6951, spawn.rotation, spawn.plane, false, true, true);
            int objectId = spawn.objectId;
            if (objectId < 0 || objectId == 6951 || objectId == 6952) continue;
            map.mapImage.placeObject(localY, map.sceneBuffer, map.entities[spawn.plane], spawn.type, spawn.plane, localX, objectId, spawn.rotation, spawn.plane, false, true, true);
        }
        Room mapImage = map.mapImage;
        Plane sceneBuffer = map.sceneBuffer;
        TileOverlay[] overlays = map.entities;
        int level = 0;
        while (level < 4) {
            // The outermost row and column are skipped, so resolvePlane only sees tiles that have
            // a neighbour on every side.
            for (int row = 1; row < mapImage.mapHeight - 1; ++row) {
                for (int col = 1; col < mapImage.mapWidth - 1; ++col) {
                    sceneBuffer.setTileLevel(level, col, row, mapImage.resolvePlane(row, level, col));
                }
            }
            ++level;
        }
        mapImage.prepareTerrainLayers(overlays, sceneBuffer);
        sceneBuffer.prepare();
        // Tiles flagged as bridges are shifted down one plane.
        for (int tileX = 0; tileX < mapImage.mapWidth; ++tileX) {
            for (int tileY = 0; tileY < mapImage.mapHeight; ++tileY) {
                int slot;
                int z;
                // Tiles with bit 2 set in the plane-1 tile flags have their stack moved down by
                // one plane. Entries anchored on the tile get their plane and startTick lowered to
                // match, the old ground tile is linked from the new plane-0 tile, and plane 3 is
                // left empty.
                if ((mapImage.tileFlags[1][tileX][tileY] & 2) != 2) continue;
                sceneBuffer.bridged = true;
                Actor groundTile = sceneBuffer.tiles[0][tileX][tileY];
                for (z = 0; z < 3; ++z) {
                    sceneBuffer.tiles[z][tileX][tileY] = sceneBuffer.tiles[z + 1][tileX][tileY];
                    if (sceneBuffer.tiles[z][tileX][tileY] == null) continue;
                    Actor shifted = sceneBuffer.tiles[z][tileX][tileY];
                    shifted.startTick--;
                    for (slot = 0; slot < shifted.layerMask; ++slot) {
                        SceneObject entry = shifted.layerSlots[slot];
                        if (entry == null || entry.tileX != tileX || entry.tileY != tileY) continue;
                        entry.plane--;
                    }
                }
                if (sceneBuffer.tiles[0][tileX][tileY] == null) {
                    sceneBuffer.tiles[0][tileX][tileY] = sceneBuffer.createTile(0, tileX, tileY);
                }
                Actor bottom = sceneBuffer.tiles[0][tileX][tileY];
                bottom.linkedActor = groundTile;
                sceneBuffer.tiles[3][tileX][tileY] = null;
                for (z = 0; z < sceneBuffer.tiles.length; ++z) {
                    // Bits 3 and above of the tile coordinates pick the 8 by 8 tile block that is
                    // marked dirty on each plane.
                    sceneBuffer.markDirty(z, tileX >> 3, tileY >> 3);
                }
            }
        }
        map.mapImage.prepareTerrainLayers(map.entities, map.sceneBuffer);
    }

    /**
     * Renders the scene already prepared in map into a new 512 by 512 sprite, using the same
     * 4-pixels-per-tile layout as drawTerrainPlane.
     */
    public final WidgetSprite buildMinimap(ThreadContext map, int plane, boolean texture, boolean shadow) {
        WidgetSprite sprite = new WidgetSprite(512, 512);
        sprite.hashId = GameClient.hashName("world-map-" + this.regionX + "-" + this.regionY);
        // The name hash is forced to be non-positive: a positive hash is negated, and zero or a
        // negative hash is kept as it is.
        if (sprite.hashId > 0L) {
            sprite.hashId = -sprite.hashId;
        }
        int[] pixels = sprite.pixels;
        // Other planes are drawn first and the selected plane last, so the selected plane's pixels
        // end up on top.
        for (int other = 0; other < 4; ++other) {
            if (other == plane) continue;
            MapRegion.drawTerrainPlane(map, other, pixels, texture);
        }
        MapRegion.drawTerrainPlane(map, plane, pixels, texture);
        if (texture) {
            // Classifies each tile by its averaged colour and paints decorations on it.
            byte[] kind = new byte[104 * 104];
            for (int tx2 = 0; tx2 < 104; ++tx2) {
                for (int tz2 = 0; tz2 < 104; ++tz2) {
                    int mox = tx2 * 4 + 48;
                    int moz = GlConstants.rowOffset(103, tz2, 4, 48);
                    int sr = 0;
                    int sg = 0;
                    int sb = 0;
                    for (int s = 0; s < 4; ++s) {
                        // Averages the central 2 by 2 pixels of the tile's 4 by 4 cell, at offsets
                        // 1 and 2 in each direction, so cell edges do not affect the result.
                        int col = pixels[(moz + (s >> 1) + 1) * 512 + mox + (s & 1) + 1];
                        sr += col >> 16 & 0xFF;
                        sg += col >> 8 & 0xFF;
                        sb += col & 0xFF;
                    }
                    int tid = tz2 * 104 + tx2;
                    sr >>= 2;
                    sg >>= 2;
                    sb >>= 2;
                    byte code = 0;
                    // The codes match paintDecoration kinds. For example, an average colour of
                    // (60, 100, 50) fails the blue and red tests, then has span 50 and passes
                    // every part of the code 7 test.
                    if (sb > sr + 8 && sb + 8 >= sg && sb > 64) {
                        code = 5;
                    } else if (sr > sg + 24 && sr > sb + 24) {
                        code = 0;
                    } else {
                        int mn = Math.min(sr, Math.min(sg, sb));
                        int mx = Math.max(sr, Math.max(sg, sb));
                        int span = mx - mn;
                        if (span < 18 && mn > 205) {
                            code = 0;
                        } else if (sr > 142 && sg > 118 && sb < 190 && sr >= sg && sr - sb > 28) {
                            code = 6;
                        } else if (sg > sb + 8 && sg > 68 && sr > sg - 42 && sr <= sg + 18 && span < 54) {
                            code = 7;
                        } else if (span < 24 && mn >= 68 && mn < 208) {
                            code = 4;
                        }
                    }
                    kind[tid] = code;
                }
            }
            for (int tx2 = 0; tx2 < 104; ++tx2) {
                for (int tz2 = 0; tz2 < 104; ++tz2) {
                    int mox = tx2 * 4 + 48;
                    int moz = GlConstants.rowOffset(103, tz2, 4, 48);
                    int tid = tz2 * 104 + tx2;
                    byte code = kind[tid];
                    if (code == 0 || code == 5) {
                        continue;
                    }
                    // The density comes from bits 40 to 47 of the multiplied hash, giving 0 to
                    // 255, so about 58 of every 256 code-4 tiles get a decoration; the variant
                    // comes from bits 48 and 49.
                    long hash = MapRegion.hashCoords(offsetX + tx2, offsetY + tz2, plane);
                    hash *= 6364136223846793005L;
                    int density = ((int) (hash >>> 40 & 0xFF));
                    int limit;
                    switch (code) {
                        case 4:
                            limit = 58;
                            break;
                        case 6:
                            limit = 74;
                            break;
                        case 7:
                            limit = 88;
                            break;
                        default:
                            limit = 0;
                            break;
                    }
                    if (density < limit) {
                        MapRegion.paintDecoration(mox, moz, code, ((int) (hash >>> 48)) & 3, pixels);
                    }
                }
            }
            Plane tiles = map.sceneBuffer;
            byte[][][] tflags = map.landFlags;
            for (int tx2 = 0; tx2 < 104; ++tx2) {
                for (int tz2 = 0; tz2 < 104; ++tz2) {
                    int kindV = 0;
                    // Tree lookup follows the same plane rules as drawTerrainPlane, and a tree on
                    // a tile pulled down from the plane above replaces this plane's tree.
                    if ((tflags[plane][tx2][tz2] & 24) == 0) {
                        kindV = MapRegion.treeKindAt(tiles, plane, tx2, tz2);
                    }
                    if (plane < 3 && (tflags[plane + 1][tx2][tz2] & 8) != 0) {
                        int over = MapRegion.treeKindAt(tiles, plane + 1, tx2, tz2);
                        if (over != 0) {
                            kindV = over;
                        }
                    }
                    if (kindV == 0) {
                        continue;
                    }
                    long hashV = MapRegion.hashCoords(offsetX + tx2, offsetY + tz2, plane);
                    // Trees are always painted, with no density check, and their variant comes
                    // from the unmultiplied hash.
                    MapRegion.paintDecoration(tx2 * 4 + 48, GlConstants.rowOffset(103, tz2, 4, 48), kindV, ((int) (hashV >>> 48)) & 3, pixels);
                }
            }
        }
        for (int tz = 0; tz < 104; ++tz) {
            for (int tx = 0; tx < 104; ++tx) {
                if ((map.landFlags[plane][tx][tz] & 0x18) == 0) {
                    // Note the argument order here: the row (tz) comes before the column (tx).
                    this.client.drawTileIcons(map.sceneBuffer, pixels, tz, tx, plane, true, true);
                }
                if (plane >= 3 || (map.landFlags[plane + 1][tx][tz] & 8) == 0) continue;
                this.client.drawTileIcons(map.sceneBuffer, pixels, tz, tx, plane + 1, true, true);
            }
        }
        if (shadow) {
            for (int tx = 0; tx < 104; ++tx) {
                for (int tz = 0; tz < 104; ++tz) {
                    int worldTileX = offsetX + tx;
                    int worldTileZ = offsetY + tz;
                    boolean mapped = false;
                    // A tile counts as mapped when a ChunkRequest covers it and that request
                    // applies to this plane or has a negative plane, which matches every plane.
                    for (ChunkRequest region : MapRegions.regions) {
                        if (region.plane >= 0 && region.plane != plane || !MapRegions.isWithin(worldTileX, worldTileZ, region.minX, region.minY, region.maxX, region.maxY)) {
                            continue;
                        }
                        mapped = true;
                        break;
                    }
                    boolean inArea = worldTileZ >= 3524 && worldTileX > 2940 && worldTileX < 3390 && worldTileZ <= 3975 || worldTileX >= 3010 && worldTileZ >= 10055 && worldTileX <= 3135 && worldTileZ <= 10175 || worldTileX >= 2850 && worldTileZ >= 3910 && worldTileX <= 2940 && worldTileZ <= 3960;
                    boolean excluded = !inArea || MapRegions.isWithin(worldTileX, worldTileZ, 3005, 3524, 3025, 3543) || MapRegions.isWithin(worldTileX, worldTileZ, 2996, 3524, 3033, 3528) || MapRegions.isWithin(worldTileX, worldTileZ, 2996, 3524, 3004, 3537) || MapRegions.isWithin(worldTileX, worldTileZ, 3026, 3528, 3029, 3533) || MapRegions.isWithin(worldTileX, worldTileZ, 2932, 3673, 2951, 3695);
                    excluded = excluded || worldTileZ < 3904 && worldTileX < 3198;
                    // A tile is tinted when it is mapped, or when it is not excluded: that is, it
                    // lies inside one of the listed areas, outside the carved-out rectangles, and
                    // not in the range where worldTileZ is below 3904 and worldTileX is below
                    // 3198.
                    if (!mapped && excluded) continue;
                    // Tint the tile red.
                    int px = tx * 4 + 48;
                    int py = GlConstants.rowOffset(103, tz, 4, 48);
                    for (int dy = 0; dy < 4; ++dy) {
                        int pi = StringCodes.pixelIndex(py, dy, 512, px);
                        for (int dx = 0; dx < 4; ++dx) {
                            int color = pixels[pi];
                            if (color != 0) {
                                // Each channel is blended 20% towards pure red: (100, 100, 100)
                                // becomes ((400 + 255) / 5, 80, 80) = (131, 80, 80). Pixels that
                                // are 0 stay empty.
                                int r = ((color >> 16 & 0xFF) * 4 + 255) / 5;
                                int g = (color >> 8 & 0xFF) * 4 / 5;
                                int b = (color & 0xFF) * 4 / 5;
                                pixels[pi] = g << 8 | r << 16 | b;
                            }
                            ++pi;
                        }
                    }
                }
            }
        }
        return sprite;
    }

    /**
     * Runs only while loader still considers this region current, and only once, since loading is
     * set and never cleared here.
     */
    public final synchronized void load(OnDemandFetcher maps) {
        if (this.disposed || this.loading || !this.loader.isCurrent(this)) {
            return;
        }
        this.loading = true;
        // floorDiv rounds down for negative values too. regionX 400 covers chunk x from 394 / 8 =
        // 49 to 406 / 8 = 50, and the same on y gives 2 by 2 = 4 slots.
        int regionXMin = Math.floorDiv(this.regionX - 6, 8);
        int regionXMax = Math.floorDiv(this.regionX + 6, 8);
        int regionYMin = Math.floorDiv(this.regionY - 6, 8);
        int regionYMax = Math.floorDiv(this.regionY + 6, 8);
        int count = (regionXMax - regionXMin + 1) * (regionYMax - regionYMin + 1);
        this.terrainData = new byte[count][];
        this.objectData = new byte[count][];
        this.regionIds = new int[count];
        this.terrainFileIds = new int[count];
        this.objectFileIds = new int[count];
        int slot = 0;
        for (int cx = regionXMin; cx <= regionXMax; ++cx) {
            for (int cy = regionYMin; cy <= regionYMax; ++cy) {
                // Slots are filled with chunk x in the outer loop and chunk y in the inner loop,
                // and regionIds uses the same packing that draw unpacks.
                this.regionIds[slot] = (cx << 8) + cy;
                this.terrainFileIds[slot] = maps.lookupFileIndex(0, cy, cx);
                this.objectFileIds[slot] = maps.lookupFileIndex(1, cy, cx);
                ++slot;
            }
        }
        for (int loaded = 0; loaded < count; ++loaded) {
            int ters = this.terrainFileIds[loaded];
            if (ters != -1) {
                // The slot is registered with loader before the fetch is requested, so a file that
                // comes back quickly can find the region waiting for it.
                this.loader.queueChunk(ters, this);
                maps.request(3, ters, true, false);
            }
            int objs = this.objectFileIds[loaded];
            if (objs == -1) continue;
            this.loader.queueChunk(objs, this);
            maps.request(3, objs, true, false);
        }
        // If every file id is -1, the region is ready straight away, with no file arrivals needed.
        this.ready = this.isReady();
    }

    /**
     * Stale failures behave like stale results in attachMinimap. A current failure is retried
     * twice, each time after a 3000 ms delay: retryCount goes 1 and 2 back to state 0, and the
     * third failure sets state 4 for good.
     */
    public final synchronized void onLoadFailed(int snapshot) {
        if (this.disposed) {
            return;
        }
        if (snapshot != this.generation) {
            if (this.state == 1) {
                this.state = 0;
            }
            return;
        }
        if (++this.retryCount <= 2) {
            this.state = 0;
            this.retryAfter = System.currentTimeMillis() + 3000L;
        } else {
            this.state = 4;
        }
    }
}
