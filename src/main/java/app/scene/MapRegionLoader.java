/*
 * Builds a region's scene from preloaded map files: paintMaps or paintConstructedMaps lay terrain,
 * placeMaps or placeConstructedMaps add locs, markEmptyTiles and markMissingMaps smooth tiles that
 * have no data, and refresh rebuilds the terrain tiles. Ordinary regions are positioned by packed
 * region id times 64 minus a base tile. Constructed regions copy rotated 8x8 source chunks into a
 * 13x13 chunk grid on each of 4 planes. Placements queue in the shared SceneObjectManager, tryDraw
 * or complete drain that queue, and isReady reports when every object is in. Once load runs, the
 * scene is disposed and loaded stays true, so drawing and completion stop.
 */
package app.scene;

import com.alrevia.obmedex.client.model.definition.LocDefinition;

import app.journal.GameClient;

import app.map.TileRotation;
import app.io.ByteReader;
import app.render.Entity;
import app.render2.Camera;
import app.render2.SceneObjectManager;

public final class MapRegionLoader {

    public final SceneObjectManager scene;
    public final Camera worldView;
    public final Entity[] planes;
    /**
     * Set only by load, after the scene is disposed; once it is true, tryDraw and complete do
     * nothing and isReady returns true.
     */
    public volatile boolean loaded;
    /**
     * Set by complete for a deferred camera once every object is loaded; in that case isReady
     * reads this flag instead of polling the scene.
     */
    public volatile boolean ready;

    public MapRegionLoader(SceneObjectManager scene, Camera worldView, Entity[] planes) {
        this.scene = scene;
        this.worldView = worldView;
        this.planes = planes;
    }

    public final boolean isReady() {
        // A disposed loader counts as ready. Otherwise a deferred camera relies on the flag that
        // complete sets, and any other camera asks the scene directly.
        return loaded || (this.worldView.deferred ? this.ready : this.scene.areAllObjectsLoaded());
    }

    /** Entity planes 0..3. */
    public final Entity[] getPlanes() {
        return planes;
    }

    /**
     * Idempotent: a second call is a no-op.
     */
    public final synchronized void load() {
        // The check and the flag update share a lock with complete, so the scene is disposed at
        // most once and never while complete is draining it.
        if (loaded) return;
        scene.dispose();

        loaded = true;
    }
    public boolean tryDraw(GameClient client) {
        if (loaded) return false;
        // Returns whatever the scene reports from draining its placement queue with this client,
        // and returns false once the loader is disposed.
        return scene.drainPlacementQueue(client, this.worldView, planes, true);
    }

    /**
     * Only for a deferred camera: drains the pending placements and, once every object is loaded,
     * finishes the camera.
     */
    public final synchronized void complete() {
        if (loaded || !this.worldView.deferred || ready) {
            return;
        }
        // Unlike tryDraw, this drain passes no client.
        scene.drainPlacementQueue(null, this.worldView, planes, true);
        if (scene.areAllObjectsLoaded()) {
            // finishLoading runs at most once, because ready is set right after it and the guard
            // above returns early while ready is true.
            this.worldView.finishLoading();
            ready = true;
        }
    }

    /**
     * Places the locs of every constructed chunk. Locs whose id is in the restricted range or list
     * are only placed when {@code includeRestricted} is set.
     */
    public final void placeConstructedMaps(byte[][] preLoadedMaps, int[] mapRegionIds, int[][][] objectMapIds,
                                           boolean includeRestricted) {
        // Walks 4 planes of 13x13 chunks. Each entry other than -1 packs its source chunk: the
        // plane in bits 24-25, chunk X in bits 14-23, chunk Y in bits 3-13 and the rotation in
        // bits 1-2.
        for (int plane = 0; plane < 4; plane++) {
            for (int chunkX = 0; chunkX < 13; chunkX++) {
                for (int chunkY = 0; chunkY < 13; chunkY++) {
                    int chunk = objectMapIds[plane][chunkX][chunkY];
                    if (chunk == -1) continue;
                    int sourcePlane = chunk >> 24 & 3;
                    int rotation = chunk >> 1 & 3;
                    int sourceX = chunk >> 14;
                    int sourceY = chunk >> 3;
                    // Dividing the source chunk coordinates by 8 gives the region, with region X
                    // in the high byte. For example, chunk X 400 and chunk Y 402 give 50 + (50 <<
                    // 8) = 12850.
                    int regionId = (sourceY & 0x7ff) / 8 + ((sourceX & 0x3ff) / 8 << 8);
                    // Every loaded region with a matching id is scanned, not only the first one.
                    for (int i = 0; i < mapRegionIds.length; i++) {
                        if (mapRegionIds[i] != regionId) continue;
                        byte[] locs = preLoadedMaps[i];
                        if (locs == null) continue;
                        int offsetX = chunkX * 8;
                        // Finds where the source chunk starts inside its 64-tile region: chunk Y
                        // 402 gives 402 & 7 = 2, so it covers rows 16 to 23.
                        int sourceChunkY = (sourceY & 7) * 8;
                        int sourceChunkX = (sourceX & 7) * 8;
                        int offsetY = chunkY * 8;
                        ByteReader reader = new ByteReader(locs);
                        // Loc ids are delta coded starting from -1, so a first delta of 1 names id
                        // 0; a zero delta ends the data.
                        int locId = -1;
                        while (true) {
                            int idDelta = reader.readSmart();
                            if (idDelta == 0) break;
                            locId += idDelta;
                            int position = 0;
                            while (true) {
                                int positionDelta = reader.readSmart();
                                if (positionDelta == 0) break;
                                // Positions are delta coded with an offset of one, because zero
                                // ends the list for this loc. Bits 0-5 hold Y, bits 6-11 hold X,
                                // and bit 12 upward holds the plane.
                                position += positionDelta - 1;
                                int localY = position & 0x3f;
                                int localX = position >> 6 & 0x3f;
                                // The attribute byte is read before the filter below, so the
                                // reader stays aligned even for entries that are skipped.
                                int attributes = reader.readUnsignedByte();
                                int type = attributes >> 2;
                                int locRotation = attributes & 3;
                                // Only entries on the source plane that fall inside the source 8x8
                                // chunk are copied.
                                if (position >> 12 != sourcePlane || localX < sourceChunkX
                                        || localX >= sourceChunkX + 8 || localY < sourceChunkY
                                        || localY >= sourceChunkY + 8) {
                                    continue;
                                }
                                boolean restricted = locId >= 15305 && locId <= 15317;
                                for (int k = 0; !restricted && k < SceneObjectManager.restrictedLocIds.length; k++) {
                                    if (SceneObjectManager.restrictedLocIds[k] == locId) restricted = true;
                                }
                                if (restricted && !includeRestricted) continue;
                                LocDefinition definition = LocDefinition.forId(locId);
                                int sizeY = definition.sizeY;
                                int tileX = localX & 7;
                                int tileY = localY & 7;
                                int sizeX = definition.sizeX;
                                int x;
                                // Rotates the loc's corner within the chunk, subtracting its size
                                // so a multi-tile loc stays inside. For example, rotation 1 with
                                // tile (2,5) and sizeX 2 gives x = 5 and y = 7 - 2 - 1 = 4.
                                if (rotation == 0) x = tileX;
                                else if (rotation == 1) x = tileY;
                                else if (rotation == 2) x = 7 - tileX - (sizeX - 1);
                                else x = 7 - tileY - (sizeY - 1);
                                x += offsetX;
                                int y;
                                if (rotation == 0) y = tileY;
                                else if (rotation == 1) y = 7 - tileX - (sizeX - 1);
                                else if (rotation == 2) y = 7 - tileY - (sizeY - 1);
                                else y = tileX;
                                y += offsetY;
                                // Skips the outermost row and column on each side of the 104-tile
                                // area, and anything beyond it.
                                if (x > 0 && y > 0 && x < 103 && y < 103) {
                                    int renderPlane = plane;
                                    if (LocDefinition.adjustsForBridge(locId)) {
                                        // Where the plane-1 tile flag has bit 2 set, the loc
                                        // renders one plane lower; on plane 0 this gives -1 and a
                                        // null entity.
                                        renderPlane = plane - ((scene.tileFlags[1][x][y] & 2) != 0 ? 1 : 0);
                                    }
                                    Entity entity = renderPlane >= 0 ? planes[renderPlane] : null;
                                    while (true) {
                                        try {
                                            scene.placeObject(y, this.worldView, entity, type, plane, x, locId,
                                                    locRotation + rotation & 3, renderPlane, true, true, false);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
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
     * preLoadedMaps and mapRegionIds are parallel arrays, and null map entries are skipped.
     */
    public final void placeMaps(byte[][] preLoadedMaps, int[] mapRegionIds, int baseTileX, int baseTileY) {
        final int count = preLoadedMaps.length;
        for (int i = 0; i < count; i++) {
            byte[] loc = preLoadedMaps[i];
            if (loc == null) continue;
            int packed = mapRegionIds[i];
            // Takes region X from the high byte and region Y from the low byte, each 64 tiles
            // wide. For example, id 12850 with baseTileX 3136 gives originX = 50 * 64 - 3136 = 64.
            int originX = (packed >> 8) * 64 - baseTileX;
            int originY = (packed & 0xff) * 64 - baseTileY;
            scene.placeTileObjects(originX, planes, originY, this.worldView, loc, false);
        }
    }

    /**
     * Uses the same origins as placeMaps. The scene also receives (player3dX - 6) * 8 and
     * (player3dY - 6) * 8, so a value of 406 gives 3200.
     */
    public final void paintMaps(byte[][] preLoadedMaps, int[] mapRegionIds, int baseTileX, int baseTileY, int player3dX, int player3dY) {
        final int count = preLoadedMaps.length;
        for (int i = 0; i < count; i++) {
            int packed = mapRegionIds[i];
            int originX = (packed >> 8) * 64 - baseTileX;
            int originY = (packed & 0xff) * 64 - baseTileY;
            byte[] section = preLoadedMaps[i];
            if (section == null) continue;
            scene.loadTerrainRegion(section, originY, originX,
                    (player3dX - 6) * 8, (player3dY - 6) * 8, planes);
        }
    }

    /**
     * Paints the terrain of every constructed chunk from the first loaded region that matches its source.
     */
    public final void paintConstructedMaps(byte[][] preLoadedMaps, int[] mapRegionIds, int[][][] objectMapIds) {
        for (int plane = 0; plane < 4; plane++) {
            for (int chunkX = 0; chunkX < 13; chunkX++) {
                for (int chunkY = 0; chunkY < 13; chunkY++) {
                    int chunk = objectMapIds[plane][chunkX][chunkY];
                    if (chunk == -1) continue;
                    int sourcePlane = chunk >> 24 & 3;
                    int rotation = chunk >> 1 & 3;
                    int sourceX = chunk >> 14;
                    int sourceY = chunk >> 3;
                    int regionId = (sourceY & 0x7ff) / 8 + ((sourceX & 0x3ff) / 8 << 8);
                    for (int i = 0; i < mapRegionIds.length; i++) {
                        if (mapRegionIds[i] != regionId) continue;
                        byte[] section = preLoadedMaps[i];
                        if (section == null) continue;
                        int offsetX = chunkX * 8;
                        int sourceChunkX = (sourceX & 7) * 8;
                        int sourceChunkY = (sourceY & 7) * 8;
                        int offsetY = chunkY * 8;
                        // clear bit 24 of the chunk's tiles before repainting them
                        for (int dx = 0; dx < 8; dx++) {
                            for (int dy = 0; dy < 8; dy++) {
                                int x = offsetX + dx;
                                if (x > 0 && x < 103) {
                                    int y = offsetY + dy;
                                    if (y > 0 && y < 103) {
                                        ((int[][]) planes[plane].flags)[x][y] &= 0xfeffffff;
                                    }
                                }
                            }
                        }
                        ByteReader reader = new ByteReader(section);
                        // The header flag is read once per file and passed to every tile read.
                        boolean headerFlag = SceneObjectManager.checkTerrainHeader(reader);
                        // every tile of the file is read; only the source chunk is applied
                        for (int tilePlane = 0; tilePlane < 4; tilePlane++) {
                            for (int tileX = 0; tileX < 64; tileX++) {
                                for (int tileY = 0; tileY < 64; tileY++) {
                                    if (tilePlane == sourcePlane && tileX >= sourceChunkX
                                            && (tileX < sourceChunkX + 8 && tileY >= sourceChunkY && tileY < sourceChunkY + 8)) {
                                        Entity entity = planes[plane];
                                        int localY = tileY & 7;
                                        int localX = tileX & 7;
                                        // The entity and the scene receive the same rotated
                                        // position inside the target chunk.
                                        entity.applyTile(TileRotation.rotatedX(rotation, localY, localX) + offsetX,
                                                TileRotation.rotatedY(localY, rotation, localX) + offsetY, headerFlag);
                                        scene.readTile(TileRotation.rotatedY(localY, rotation, localX) + offsetY, 0, reader,
                                                TileRotation.rotatedX(rotation, localY, localX) + offsetX,
                                                plane, rotation, 0, headerFlag);
                                    } else {
                                        // Tiles are stored in sequence, so tiles outside the chunk
                                        // still go through readTile with -1 coordinates to move
                                        // the reader forward.
                                        scene.readTile(-1, 0, reader, -1, 0, 0, 0, headerFlag);
                                    }
                                }
                            }
                        }
                        // Only the first matching region with data is painted, whereas
                        // placeConstructedMaps scans all of them.
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each plane-0 chunk with no source (-1), smooths its 8x8 tiles. smoothEdgeTiles takes Y
     * first and X last.
     */
    public final void markEmptyTiles(int[][][] objectMapIds) {
        for (int mapLocX = 0; mapLocX < 13; mapLocX++) {
            for (int mapLocY = 0; mapLocY < 13; mapLocY++) {
                if (objectMapIds[0][mapLocX][mapLocY] == -1) {
                    scene.smoothEdgeTiles(mapLocY * 8, 8, 8, mapLocX * 8);
                }
            }
        }
    }

    /**
     * Smooths the full 64x64 area of each region whose map is null, but only while worldDebugMode
     * is below 800.
     */
    public final void markMissingMaps(byte[][] preLoadedMaps, int[] mapRegionIds,
                                       int baseTileX, int baseTileY, int worldDebugMode) {
        final int count = preLoadedMaps.length;
        for (int i = 0; i < count; i++) {
            int packed = mapRegionIds[i];
            int originX = (packed >> 8) * 64 - baseTileX;
            int originY = (packed & 0xff) * 64 - baseTileY;
            if (preLoadedMaps[i] == null && worldDebugMode < 800) {
                scene.smoothEdgeTiles(originY, 64, 64, originX);
            }
        }
    }

    /**
     * Rebuilds the scene's terrain tiles for all planes from the painted and placed data.
     */
    public final void refresh() {
        scene.buildTerrainTiles(planes, this.worldView);
    }

    public final SceneObjectManager getScene() { return scene; }
    public final Camera getWorldView() { return worldView; }
}
