/*
 * Keeps the world map's camera, its grid of map sections and a journal side panel, and draws them
 * each frame. update() eases the view toward the pending pan in offsetX/offsetY, creates sections
 * for grid cells near the view, drops sections that left it, starts loads nearest the centre first
 * and draws images, markers, labels, the player marker, zoom buttons, the journal and the intro
 * tooltip. File data arrives through onChunkLoaded, which hands it to the sections registered in
 * chunkStates; the chunks map is the lock for that shared state. After close() clears active, most
 * entry points return without acting. A second constructor builds a dumping instance that creates
 * and loads a fixed grid of sections up front and counts delivered files instead of drawing.
 */
package app.worldmap;

import app.journal.CoatOption;
import app.journal.GameClient;
import app.loader.ListEntry;
import app.loop.SoftwareCanvas;
import app.passkey.GlConstants;
import app.sprite.WidgetSprite;
import app.runtime2.SeasonHelper;
import ui.tooltip.HarvestTooltip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import world.map.MapViewport;

/**
 * The in-game world map widget: a pannable/zoomable grid of map sections plus
 * interactive markers, with a journal panel at its left edge that lists the
 * locations or the results of a location search.
 */
public final class WorldMap {

    // Traces map open/close to stdout when the system property is set
    public static final boolean TRACE =
            Boolean.parseBoolean(System.getProperty("obmedex.worldMapTrace", "false"));

    /**
     * Used only by the dumping constructor, where the grid step is 6 * 8 * 2 = 96.
     */
    private static final int CHUNK_SIZE_REGIONS = 8;
    /** Chunk grid spacing used when placing map chunks. */
    private static final int PIXELS_PER_REGION = 96;
    /** Offset applied before snapping the camera to the chunk grid. */
    private static final int ANCHOR_WORLD_UNITS = 44;

    /** Milliseconds the intro tooltip keeps showing after the map opens. */
    private static final long INTRO_TOOLTIP_MILLIS = 5_000L;

    /**
     * Holds the shown centre, origin, size, zoom and minimum zoom. Its offsets are kept at four
     * times tile coordinates, which is why other code multiplies by 4 or 0.25. This class's own
     * offsetX/offsetY hold the pan not yet applied to it.
     */
    public final MapViewport view = new MapViewport();

    /** Pages of the layer list in the journal panel. */
    public static final int MAP_LAYER_PAGES = 4;
    /** Height of one row of the journal panel's lists, in pixels. */
    private static final int ROW_HEIGHT = 20;
    /** Height of the panel's search box above the lists. */
    private static final int SEARCH_BOX_HEIGHT = 40;

    // --- journal panel: location search and layers ---
    public int panelLeft;
    public boolean layersOpen;
    public int layerPage;
    /**
     * Index of the journal page on show; scrollPage clamps it and refreshSearch resets it to 0.
     */
    public int listPage;
    public String searchText = "";
    /** Query the results were last made for, and the results, best match first. */
    public String searchedText;
    /**
     * While searchText is blank, listed() returns LocationRegistry.locations instead of this list.
     */
    public List<MapObjectInfo> searchResults = Collections.emptyList();

    // --- camera ---
    public float offsetX, offsetY;
    /**
     * Marker drawn highlighted and labelled until focusExpiry. It is only cleared inside the zoom
     * >= 80 branch of update, so it survives while zoomed out.
     */
    public MapObjectInfo focusTarget;
    public long focusExpiry;

    // --- state ---
    public final GameClient client;
    /**
     * True only for the second constructor; update and the zoom buttons do nothing while it is
     * set.
     */
    public final boolean dumping;
    /**
     * Sections by key. This map is also the lock that guards chunks, chunkStates and bytesByFile.
     */
    public final HashMap chunks = new HashMap();
    /**
     * Maps a file id that is being fetched to the sections waiting for that file.
     */
    public final HashMap<Integer, ChunkState> chunkStates = new HashMap<>();
    /**
     * Map files that have arrived, by file id, so that sections asking later need no fetch.
     */
    public final HashMap<Integer, byte[]> bytesByFile = new HashMap<>();
    /**
     * Set when a section build hands over new images.
     */
    public boolean chunksDirty;
    /**
     * Counts files delivered to waiting sections in dumping mode, one per file id, not one per
     * section.
     */
    public int dumpCount;
    /**
     * Number of sections the dumping constructor created and started loading.
     */
    public int loadedCount;
    /**
     * Fixed when the map is constructed, so the intro tooltip shows for the first five seconds
     * only.
     */
    public final long introUntil = System.currentTimeMillis() + INTRO_TOOLTIP_MILLIS;
    /**
     * Volatile because onChunkLoaded reads it before taking the lock and rechecks it under the
     * lock.
     */
    public volatile boolean active = true;

    /**
     * These four sprites are built lazily by update the first time the view is big enough for the
     * buttons, and close() releases them.
     */
    public WidgetSprite buttonBackground;
    public WidgetSprite buttonBackgroundActive;
    public WidgetSprite zoomInIcon;
    public WidgetSprite zoomOutIcon;

    public WorldMap(GameClient client) {
        this.client = client;
        this.dumping = false;

        // The player's world coordinate minus 6, shifted right by 7 (floor division by 128), plus
        // the base. For example, worldX 1286 gives 1280 >> 7 = 10, plus GameClient.baseX.
        int regionY = GameClient.baseX + (GameClient.localPlayer.worldX - 6 >> 7);
        int regionX = GameClient.baseY + (GameClient.localPlayer.worldY - 6 >> 7);

        // Multiplying by 4 puts the tile coordinate into the view's offset units.
        this.view.offsetX = regionY * 4.0f;
        this.view.offsetY = regionX * 4.0f;

        int bounds = GameClient.screenWidth;
        int panelHeight = GameClient.screenHeight;

        // Until setViewBounds is called, the view covers the whole screen, with width and height
        // at least 1.
        this.view.originX = 0;
        this.view.originY = 0;
        this.view.width = Math.max(1, bounds);
        this.view.height = Math.max(1, panelHeight);

        if (TRACE) System.out.println("[WorldMap] " + GlConstants.joinIntsWithStrings(regionY, regionX, "opened player=", "/"));
    }

    /**
     * Builds the dumping instance: the view starts at offset 0 and every section of a fixed grid
     * is created and loaded at once.
     */
    public WorldMap(int scrollX, GameClient client) {
        this.client = client;
        this.dumping = true;

        int startOffset = 0;

        this.view.offsetX = startOffset * 4f;
        this.view.offsetY = startOffset * 4f;

        int availableHeight = GameClient.screenWidth;
        int availableWidth = GameClient.screenHeight;

        this.view.originX = 0;
        this.view.originY = 0;
        this.view.width = Math.max(1, availableHeight);
        this.view.height = Math.max(1, availableWidth);

        // Both loops step by 96: x takes 63 values (0 to 5952) and y takes 146 (0 to 13920), so
        // 9198 sections are created.
        for (int x = 0; x <= 6000; x += 6 * CHUNK_SIZE_REGIONS * 2) {
            for (int y = 0; y <= 14000; y += 6 * CHUNK_SIZE_REGIONS * 2) {
                // x / 8 - 6 moves 12 section units per step, which is the same cell spacing update
                // uses. For example, x = 96 gives cx = 6.
                int cx = (x >> 3) - 6;
                int cy = (y >> 3) - 6;
                // cx goes into the high 32 bits and cy into the low 32. The mask keeps a negative
                // cy from sign-extending over cx; cx 6 and cy -6 give high word 6 and low word
                // 0xFFFFFFFA.
                long key = (long) cx << 32 ^ cy & 0xffffffffL;
                Long re = Long.valueOf(key);
                WorldMapSection chunk = new WorldMapSection(client, key, cx, cy, this);
                this.chunks.put(re, chunk);
                chunk.startLoad(GameClient.onDemandFetcher, false);
                ++this.loadedCount;
            }
        }
    }

    /** The "World map" key binding: opens the map on the player, or closes the one on show. */
    public static void toggle(GameClient client) {
        // The static reference is cleared before close() runs, so code reading GameClient.worldMap
        // no longer sees the map being closed.
        WorldMap map = GameClient.worldMap;
        if (map != null) {
            GameClient.worldMap = null;
            map.close();
        } else {
            GameClient.worldMap = new WorldMap(client);
        }
    }

    /**
     * Colour for a marker type, used for markers, their labels and journal rows; any type not
     * listed gets white.
     */
    public static int categoryColor(int type) {
        switch (type) {
            case 12:
                return 0xFF5555;
            case 5:
                return 0xC59B3A;
            case 19:
                return 0x66AAFF;
            case 9:
                return 0xFFAA33;
            case 56:
                return 0x33DDCC;
            case 57:
                return 0xC266FF;
            case 58:
                return 0x66DD66;
            default:
                return 0xffffff;
        }
    }

    /**
     * The zoom-in button (direction < 0) sits 48 px above the zoom-out button. With originY 0 and
     * height 600, zoom out is at y 544 and zoom in at 496. Both are 44 px tall, so they are 4 px
     * apart.
     */
    public final int zoomButtonY(int direction) {
        int offset = 56 + (direction < 0 ? 48 : 0);
        return this.view.originY + this.view.height - offset;
    }

    // ==================== interaction ====================
    public final void dragBy(int distance, int strength) {
        if (!this.active) {
            return;
        }
        // Screen pixels become view units by scaling with 100 / zoom: a 10 px drag is 10 units at
        // zoom 100 and 20 at zoom 50. The amount is only queued, and update eases it in.
        float px = distance * 100.0f / this.view.zoom;
        float py = strength * 100.0f / this.view.zoom;
        this.offsetX += px;
        this.offsetY += py;
    }

    public final void focusOn(MapObjectInfo marker) {
        int ox = marker.x;
        int oy = marker.y;
        // The jump replaces any pan still pending, so the eased motion cannot carry the view off
        // the marker. The focus and its 3-second expiry are set even when the map is closed.
        if (this.active) {
            this.offsetY = 0;
            this.offsetX = 0;
            this.view.offsetX = ox * 4.0f;
            this.view.offsetY = oy * 4.0f;
        }

        this.focusTarget = marker;
        this.focusExpiry = System.currentTimeMillis() + 3000L;
    }

    public final void handleClick(int mouseX, int mouseY, int mouseButton) {
        // Button 0 is ignored. The order of checks matters: zoom buttons first, then a row of the
        // journal with button 1, then button 2 for a tile menu.
        if (!this.active || mouseButton == 0 || !this.isInsideMap(mouseX, mouseY)) {
            return;
        }
        if (this.handleZoomButton(mouseX, mouseY, mouseButton)) {
            return;
        }
        if (mouseButton == 1 && this.isJournalVisible() && !this.isOverMap(mouseX, mouseY)) {
            // A tap on a row of the result list shows that location on the map.
            MapObjectInfo picked = this.resultAt(mouseY);
            // An entry with a negative x is listed but does not move the map.
            if (picked != null && picked.x >= 0) {
                this.focusOn(picked);
            }
            return;
        }
        if (mouseButton == 2 && this.client.isMembers()) {
            // The cursor's pixel distance from the view centre, scaled by 100 / zoom, is added to
            // the view offset and then multiplied by 0.25 to give a tile. With zoom 100, width
            // 800, mouseX 500 and offsetX 4000, this gives (4000 + 100) * 0.25 = 1025. Y subtracts
            // because screen y grows in the opposite direction to offsetY.
            int tileX = Math.round((this.view.offsetX + (mouseX - (this.view.originX + this.view.width / 2)) * 100.0f / this.view.zoom) * 0.25f);
            int tileY = Math.round((this.view.offsetY - (mouseY - (this.view.originY + this.view.height / 2)) * 100.0f / this.view.zoom) * 0.25f);
            this.client.addMenuOption(515, 0, tileX, tileY, GlConstants.joinIntsWithStrings(tileX, tileY, "Teleport to @lre@", "@whi@/@lre@"));
            this.client.addMenuOption(1712, 0, tileX, tileY, GlConstants.joinIntsWithStrings(tileX, tileY, "Get coords @lre@", "@whi@/@lre@"));
        }
    }

    public final boolean handleZoomButton(int mouseX, int mouseY, int mouseButton) {
        // Returns true whenever button 1 or 2 lands on a zoom button, which consumes the click.
        // Only button 1 changes the zoom.
        if (!this.active || this.dumping) {
            return false;
        }
        if (mouseButton != 1 && mouseButton != 2) {
            return false;
        }
        int result = this.zoomButtonAt(mouseX, mouseY);
        if (result == 0) {
            return false;
        }
        if (mouseButton == 1) {
            this.offsetY = 0;
            this.offsetX = 0;
            // 64 * result makes setZoomLevel scale by 1 ± 64/640. The zoom-in button (-1) turns
            // zoom 100 into 110, and zoom-out turns it into 90. The pending pan is dropped first.
            this.setZoomLevel(64 * result);
        }
        return true;
    }

    // ==================== lifecycle ====================
    public final void close() {
        // close() is idempotent. active is cleared under the lock first, so requestFiles and
        // onChunkLoaded return without acting once it has run.
        synchronized (this.chunks) {
            if (!this.active) {
                return;
            }
            this.active = false;
            // The size is taken before the clear, for the trace line.
            int disposed = this.chunks.size();
            Iterator<WorldMapSection> it = this.chunks.values().iterator();
            while (it.hasNext()) {
                WorldMapSection chunk = it.next();
                chunk.dispose();
            }
            this.chunks.clear();
            this.chunkStates.clear();
            this.bytesByFile.clear();
            WorldMapSection.releaseImage(this.buttonBackground);
            WorldMapSection.releaseImage(this.buttonBackgroundActive);
            WorldMapSection.releaseImage(this.zoomInIcon);
            WorldMapSection.releaseImage(this.zoomOutIcon);
            // Any pan still pending is discarded along with the sections.
            this.offsetX = 0.0f;
            this.offsetY = 0.0f;
            if (TRACE) System.out.println("[WorldMap] " + ("closed releasedChunks=" + disposed));
        }
    }

    public final boolean isInsideMap(int mouseX, int mouseY) {
        // Always false after close(), so clicks and hover tests stop there.
        return this.active && this.view.containsPoint(mouseX, mouseY);
    }

    // ==================== loading ====================
    public final void onChunkLoaded(ListEntry file) {
        // This unlocked check is a fast exit only. close() can run before the lock is taken, so
        // active is checked again inside.
        if (!this.active) {
            return;
        }
        synchronized (this.chunks) {
            if (!this.active) {
                return;
            }
            // The state is removed rather than read, so the sections waiting on a file are notified
            // only once for it; the bytes are kept for sections that ask for the file later.
            ChunkState pending = this.chunkStates.remove(file.fileId);
            if (pending == null) {
                return;
            }
            // Bytes are stored only for files some section was waiting on. A file id with no
            // pending state is ignored entirely.
            this.bytesByFile.put(file.fileId, file.data);
            for (WorldMapSection chunk : pending.waiters) {
                chunk.onFileLoaded(file, this.dumping);
            }
            // The dump ends when this per-file count reaches 4456; GameClient.finishDumping is
            // then called from inside the lock.
            if (this.dumping) {
                ++this.dumpCount;
                if (this.dumpCount == 4456) {
                    this.client.log("[MapDumper]: finished.");
                    GameClient.finishDumping();
                }
            }
        }
    }

    public final void drawMarker(MapObjectInfo marker, int centerX, int centerY, int color, boolean highlighted) {
        int iconId = marker.type;

        // The icon comes from client.mapIcons, indexed by the marker type. A missing, out-of-range
        // or zero-sized icon falls through to the drawn square below.
        WidgetSprite sprite = null;
        if (this.client.mapIcons != null && iconId >= 0 && iconId < this.client.mapIcons.length) {
            sprite = this.client.mapIcons[iconId];
        }

        if (sprite != null && sprite.width > 0 && sprite.height > 0) {
            int width = Math.max(1, sprite.width);
            int height = Math.max(1, sprite.height);

            if (highlighted) {
                // draw an outline around the icon
                SoftwareCanvas.drawRectOutline(centerX - width / 2 - 2, width + 4, height + 4, 0xC59B3A, centerY - height / 2 - 2);
            }

            sprite.draw(centerX - width / 2, centerY - height / 2, false);
            return;
        }

        // The fallback is a black square with a coloured square 1 px inside it. With radius 3,
        // that is a 6x6 outline at centre - 3 and a 4x4 one at centre - 2; a highlight grows the
        // radius to 4.
        int radius = highlighted ? 4 : 3;
        SoftwareCanvas.drawRectOutline(centerX - radius, radius * 2, radius * 2, 0, centerY - radius);
        SoftwareCanvas.drawRectOutline(centerX - radius + 1, radius * 2 - 2, radius * 2 - 2, color, centerY - radius + 1);
    }

    public final int getDumpCount() {
        return this.dumpCount;
    }

    public final int getLoadedCount() {
        return this.loadedCount;
    }

    /**
     * Clears every section whose 104-wide square from its offset contains the point. The lower
     * edges are included and the upper edges excluded, so a point on a shared edge hits only one
     * section.
     */
    public final void refreshChunkAt(int originX, int originY) {
        synchronized (this.chunks) {
            for (WorldMapSection mapRegion : (Collection<WorldMapSection>) this.chunks.values()) {
                if (originX < mapRegion.offsetX || originX >= mapRegion.offsetX + 104 ||
                        originY < mapRegion.offsetY || originY >= mapRegion.offsetY + 104) {
                    continue;
                }
                mapRegion.clearAll();
            }
        }
    }

    public final void refreshAll() {
        synchronized (this.chunks) {
            for (WorldMapSection mapRegion : (Collection<WorldMapSection>) this.chunks.values()) {
                mapRegion.clearAll();
            }
        }
    }

    public final boolean isChunkCurrent(WorldMapSection mapRegion) {
        boolean getId = false;
        synchronized (this.chunks) {
            if (!this.active) {
                return false;
            }
            // Identity comparison: true only while the map still holds this exact instance under
            // its key, so a removed or replaced section reads as stale.
            getId = this.chunks.get(mapRegion.hashKey) == mapRegion;
        }
        return getId;
    }

    public final boolean isDumping() {
        return this.dumping;
    }

    /**
     * Same conversion as dragBy, but with the x distance negated.
     */
    public final void dragByInvertedX(int distanceX, int distanceY) {
        if (!this.active) {
            return;
        }
        float px = -(float) distanceX * 100.0f / this.view.zoom;
        float py = (float) distanceY * 100.0f / this.view.zoom;
        this.offsetX += px;
        this.offsetY += py;
    }

    /**
     * This is called from update() while the chunks lock is held. Emptied waiter lists are
     * dropped so that no file id is left mapped to an empty list.
     */
    public final void removeChunk(WorldMapSection chunk) {
        chunk.dispose();
        Long key = chunk.hashKey;
        this.chunks.remove(key);
        Iterator<Map.Entry<Integer, ChunkState>> iterator = this.chunkStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ChunkState> entry = iterator.next();
            // A section can wait on several files, so every pending entry is searched rather than
            // one looked up by id.
            entry.getValue().waiters.remove(chunk);
            if (!entry.getValue().waiters.isEmpty()) continue;
            iterator.remove();
        }
    }

    // ==================== composition ====================
    public final void update() {
        if (this.dumping) {
            return;
        }
        if (!this.active) {
            return;
        }

        // Clamped first so the zoom bounds follow the current membership before anything is
        // placed.
        this.clampZoom();

        // frameScale is limited to 0.05–4. The easing fraction is 1/8 when SeasonHelper.isReady()
        // holds and 1/4 otherwise.
        float dt = Math.max(0.05f, Math.min(4.0f, (float) GameClient.frameScale));
        float speed = SeasonHelper.isReady() ? 0.125f : 0.25f;
        if (Math.abs(this.offsetX) > 1.0f) {
            float dx = this.offsetX;
            float absDx = Math.abs(dx);
            // Each frame moves a fraction of the remaining pan, at least 1 unit and never past the
            // remainder. With speed 0.25, dt 1 and 40 pending, the steps run 10, 7.5 and so on.
            // Once at most 1 unit is left, it is dropped without moving the view.
            float step = Math.min(Math.max(absDx * speed * dt, 1.0f), absDx);
            step *= Math.signum(dx);
            this.view.offsetX += step;
            this.offsetX -= step;
        } else {
            this.offsetX = 0.0f;
        }
        if (Math.abs(this.offsetY) > 1.0f) {
            float dy = this.offsetY;
            float absDy = Math.abs(dy);
            float step = Math.min(Math.max(absDy * speed * dt, 1.0f), absDy);
            step *= Math.signum(dy);
            this.view.offsetY += step;
            this.offsetY -= step;
        } else {
            this.offsetY = 0.0f;
        }

        if (!this.dumping && this.active) {
            // Counts visible columns at 8 units per cell. Width 800 at zoom 100 gives 100 columns,
            // then ceil(100 / 96) + 2 = 4, so cells -4 to 4 are tried.
            int visibleColumns = (int) Math.ceil(this.view.width * 100.0 / (this.view.zoom * 8.0));
            int visibleRows = (int) Math.ceil(this.view.height * 100.0 / (this.view.zoom * 8.0));
            int regionSpanX = (int) Math.ceil((double) visibleColumns / (double) PIXELS_PER_REGION) + 2;
            int regionSpanY = (int) Math.ceil((double) visibleRows / (double) PIXELS_PER_REGION) + 2;

            // Snaps the view tile, offset by 44, down to a multiple of 96 and scales it to section
            // units; floorDiv keeps negative tiles flooring too. offsetX 12800 gives tile 3200,
            // then 3244 / 96 = 33, then 396.
            int chunkBaseTileX = Math.floorDiv(Math.round(this.view.offsetX * 0.25f) + ANCHOR_WORLD_UNITS, PIXELS_PER_REGION) * 12;
            int chunkBaseTileY = Math.floorDiv(Math.round(this.view.offsetY * 0.25f) + ANCHOR_WORLD_UNITS, PIXELS_PER_REGION) * 12;
            // A section spans zoom * 512 / 100 screen pixels, which is 512 px at zoom 100.
            int screenRegionSize = Math.max(1, this.view.zoom * 512 / 100);
            synchronized (this.chunks) {
                for (int ly = -regionSpanY; ly <= regionSpanY; ++ly) {
                    for (int lx = -regionSpanX; lx <= regionSpanX; ++lx) {
                        int wx = chunkBaseTileX + lx * 12;
                        int wy = chunkBaseTileY + ly * 12;
                        int sx = this.view.tileToScreenX((wx - 6) * 8);
                        int sy = this.view.tileToScreenY((wy - 6) * 8);
                        if (!this.view.overlaps(sx, sy, screenRegionSize, screenRegionSize)) {
                            continue;
                        }
                        // Keys are packed the same way as in the dumping constructor, so a cell
                        // maps to one key in both modes.
                        long key = (long) wx << 32 ^ wy & 0xffffffffL;
                        if (this.chunks.containsKey(key)) {
                            continue;
                        }
                        // New sections are only registered here; loading is started in the next
                        // block.
                        this.chunks.put(key, new WorldMapSection(this.client, key, wx, wy, this));
                    }
                }
            }
        }

        synchronized (this.chunks) {
            int screenRegionSize = Math.max(1, this.view.zoom * 512 / 100);
            Collection<WorldMapSection> mapRegions = this.chunks.values();
            // Iteration is over a copy because removeChunk edits the chunks map. The copy also
            // becomes the ordered list used for loading and drawing.
            ArrayList<WorldMapSection> orderedRegions = new ArrayList<>(mapRegions);
            Iterator<WorldMapSection> it = orderedRegions.iterator();
            while (it.hasNext()) {
                WorldMapSection region = it.next();
                int sx = this.view.tileToScreenX(region.offsetX);
                int sy = this.view.tileToScreenY(region.offsetY);
                // The same overlap test is used for three decisions with different last arguments:
                // screenRegionSize * 2 to keep a section, screenRegionSize / 2 to load it, and 0
                // to draw it.
                if (this.view.overlaps(sx, sy, screenRegionSize, screenRegionSize * 2)) {
                    continue;
                }
                it.remove();
                this.removeChunk(region);
            }
            // Loads are issued nearest to the view centre first, and drawing walks the same list
            // backwards.
            int centreX = this.view.originX + this.view.width / 2;
            int centreY = this.view.originY + this.view.height / 2;
            // Sorts by squared screen distance from each section's centre to the view centre. The
            // values are computed as longs so the squares do not overflow int.
            orderedRegions.sort(Comparator.comparingLong(region -> {
                long dx = this.view.tileToScreenX(region.offsetX) + screenRegionSize / 2 - centreX;
                long dy = this.view.tileToScreenY(region.offsetY) + screenRegionSize / 2 - centreY;
                return dx * dx + dy * dy;
            }));
            for (WorldMapSection mapRegion : orderedRegions) {
                int sx = this.view.tileToScreenX(mapRegion.offsetX);
                int sy = this.view.tileToScreenY(mapRegion.offsetY);
                if (this.view.overlaps(sx, sy, screenRegionSize, screenRegionSize / 2)) {
                    // Both calls are made every frame for each section that passes this test,
                    // using the current plane.
                    mapRegion.startLoad(GameClient.onDemandFetcher, false);
                    mapRegion.requestLoad(GameClient.plane, false);
                }
            }
            // Walking backwards draws the farthest sections first, so the nearer ones land on top.
            for (int i = orderedRegions.size() - 1; i >= 0; --i) {
                WorldMapSection mapRegion = orderedRegions.get(i);
                int sx = this.view.tileToScreenX(mapRegion.offsetX);
                int sy = this.view.tileToScreenY(mapRegion.offsetY);
                if (!this.view.overlaps(sx, sy, screenRegionSize, 0)) {
                    continue;
                }
                int zoom = this.view.zoom;
                // Skips sections that were disposed or dropped from the map since the list was
                // copied.
                if (mapRegion.disposed || !mapRegion.cache.isChunkCurrent(mapRegion)) {
                    continue;
                }
                WidgetSprite minimap = mapRegion.mainImage;
                if (minimap != null) {
                    // The image is resized to the current section size on every frame before
                    // drawing.
                    int size = zoom * 512 / 100;
                    minimap.height = size;
                    minimap.width = size;
                    minimap.draw(sx, sy, true);
                    if (minimap.hashKey < 0L) {
                        minimap.hashKey *= -1L;
                    }
                }
            }
        }
        // Markers and the focus expiry are handled only at zoom 80 and above.
        if (this.view.zoom >= 80) {
            long now = System.currentTimeMillis();
            if (this.focusTarget != null && now >= this.focusExpiry) {
                this.focusTarget = null;
            }

            for (MapObjectInfo marker : LocationRegistry.locations) {
                int sx = this.view.screenX(marker.x);
                int sy = this.view.screenY(marker.y);
                if (!this.view.containsPoint(sx, sy)) {
                    continue;
                }
                int color = categoryColor(marker.type);
                // Markers are matched to the focus by identity, not by equality.
                boolean isFocused = marker == this.focusTarget;
                // Hover is decided by comparing client.mouseX/Y with the marker's screen
                // position, within 6 pixels on each axis.
                boolean isHovered = Math.abs(this.client.mouseX - sx) <= 6
                        && Math.abs(this.client.mouseY - sy) <= 6;
                this.drawMarker(marker, sx, sy, color, isFocused);

                if (isFocused || isHovered) {
                    this.client.regularFont.drawText(color, sy - 14, sx, marker.describe(), false);
                }

                // add tooltip
                if (isHovered) {
                    this.client.tooltips.add(new HarvestTooltip(sx + 4, sy - 34, marker.describe(), false, true));
                }
            }
            // A focus target that is not one of the registry's own instances is still drawn
            // highlighted with its label.
            if (this.focusTarget != null && !LocationRegistry.locations.contains(this.focusTarget)) {
                int sx = this.view.screenX(this.focusTarget.x);
                int sy = this.view.screenY(this.focusTarget.y);
                if (this.view.containsPoint(sx, sy)) {
                    int color = categoryColor(this.focusTarget.type);
                    this.drawMarker(this.focusTarget, sx, sy, color, true);
                    this.client.regularFont.drawText(color, sy - 14, sx, this.focusTarget.describe(), false);
                }
            }
        }
        if (GameClient.showHarvestTooltips) {
            int levelStart;
            int levelEnd;
            // levelEnd is the lowest font style shown and levelStart the highest. Below zoom 40
            // only style 2 is shown, from 40 to 79 styles 1–2, and from 80 up styles 0–1.
            if (this.view.zoom < 40) {
                levelEnd = 2;
                levelStart = 2;
            } else if (this.view.zoom >= 80) {
                levelEnd = 0;
                levelStart = 1;
            } else {
                levelEnd = 1;
                levelStart = 2;
            }
            // A label's font style is its size class, the level tested here.
            for (CoatOption task : SpriteRegistry.sprites) {
                if (task.fontStyle < levelEnd || task.fontStyle > levelStart) {
                    continue;
                }
                int sx = this.view.screenX(task.x);
                int sy = this.view.screenY(task.y);
                if (!this.view.containsPoint(sx, sy)) {
                    continue;
                }
                int color = task.fontStyle == 2 ? 0xCC9900 : 0xffffff;
                // Each '/'-separated part of the name is drawn as its own line, 14 px below the
                // previous one.
                String[] strings = task.name.split("/");
                for (String s : strings) {
                    int lineColor = color;
                    this.client.regularFont.drawText(lineColor, sy, sx, s, false);
                    sy += 14;
                }
            }
        }
        if (GameClient.showPlayerMarker) {
            // Same player-position formula as the first constructor.
            int tileX = GameClient.baseX + (GameClient.localPlayer.worldX - 6 >> 7);
            int tileY = GameClient.baseY + (GameClient.localPlayer.worldY - 6 >> 7);
            int sx = this.view.screenX(tileX);
            int sy = this.view.screenY(tileY);
            WidgetSprite widgetSprite = this.client.markerIcons[0];
            if (widgetSprite != null) {
                // The marker is kept inside the view, inset by at least 4 px or half the sprite's
                // size. If the view is smaller than that inset, it is pinned to the minimum.
                int halfWidth = Math.max(4, widgetSprite.width / 2);
                int halfHeight = Math.max(4, widgetSprite.height / 2);
                int minX = this.view.originX + halfWidth;
                int maxX = this.view.originX + this.view.width - halfWidth;
                int clampedX = minX;
                if (maxX >= minX) {
                    clampedX = Math.max(minX, Math.min(maxX, sx));
                }
                int minY = this.view.originY + halfHeight;
                int maxY = this.view.originY + this.view.height - halfHeight;
                int clampedY = minY;
                if (maxY >= minY) {
                    clampedY = Math.max(minY, Math.min(maxY, sy));
                }
                // The sprite blinks, drawn on 15 of every 30 ticks, but the tooltip is added on
                // every frame.
                if (GameClient.frameTick % 30 < 15) {
                    widgetSprite.draw(clampedX - halfWidth, clampedY - halfHeight, false);
                }
                this.client.tooltips.add(new HarvestTooltip(clampedX + 4, clampedY - 34, "You are here", false, true));
            }
        }
        // The 72 by 116 px minimum is the same test zoomButtonAt makes, so buttons are drawn only
        // where they can be hit.
        if (this.view.width >= 72 && this.view.height >= 116) {
            if (this.buttonBackground == null) {
                float scaleX = 1.2f;
                float scaleY = 1.2222222f;
                float iconScale = 2.0f;
                this.buttonBackground = new WidgetSprite("GE/new_30", scaleX, scaleY);
                this.buttonBackgroundActive = new WidgetSprite("GE/new_31", scaleX, scaleY);
                this.zoomInIcon = new WidgetSprite("GE/new_27", iconScale, iconScale);
                this.zoomOutIcon = new WidgetSprite("GE/new_29", iconScale, iconScale);
            }
            int hoveredButton = this.zoomButtonAt(this.client.mouseX, this.client.mouseY);
            this.drawZoomButton(-1, hoveredButton, this.zoomInIcon);
            this.drawZoomButton(1, hoveredButton, this.zoomOutIcon);
            // Shows the zoom as a percentage to the left of the zoom-in button's top.
            this.client.regularFont.drawText(0xffffff, this.zoomButtonY(-1) - 7, this.zoomButtonX() + 24, GlConstants.appendIntString(this.view.zoom, "%", new StringBuilder()), false);
        }
        if (this.isJournalVisible()) {
            this.drawJournal();
        }
        if (System.currentTimeMillis() < this.introUntil) {
            this.client.tooltips.add(new HarvestTooltip(this.view.originX + this.view.width / 2,
                    this.view.originY + 4, "World Map\nUse camera controls or drag to navigate.\nZoom with the + / - buttons, mouse wheel or pinch gesture.\n", true, true));
        }
    }

    public final void drawZoomButton(int direction, int hoveredDirection, WidgetSprite icon) {
        int bx = this.zoomButtonX();
        int by = this.zoomButtonY(direction);
        // The zoom-in limit is 200. The zoom-out limit is the minimum clampZoom sets: 10 for
        // members and 32 otherwise. A button at its limit is drawn at alpha 110.
        int limit = direction < 0 ? 200 : this.client.isMembers() ? 10 : 32;
        boolean enabled = this.view.zoom != limit;
        boolean hovered = hoveredDirection == direction;
        int alpha = enabled ? 255 : 110;
        (hovered && enabled ? this.buttonBackgroundActive : this.buttonBackground).drawFaded(bx, by, alpha);
        icon.drawFaded(bx + 11, by + 9, alpha);
        if (hovered) {
            String tip = direction < 0 ? "Zoom in" : "Zoom out";
            if (!enabled) {
                tip += " (limit reached)";
            }
            this.client.tooltips.add(new HarvestTooltip(bx, by - 34, tip, false, true));
        }
    }

    public final void setViewBounds(int ox, int oy, int w, int h) {
        if (!this.active) {
            return;
        }
        this.view.originX = ox;
        this.view.originY = oy;
        this.view.width = Math.max(1, w);
        this.view.height = Math.max(1, h);
        // The journal panel covers the map's left edge.
        this.panelLeft = ox;
    }

    public final void setZoomLevel(int direction) {
        if (!this.active) {
            return;
        }
        this.clampZoom();
        if (direction == 0) {
            return;
        }
        // scaling = 1 - direction / 640. At zoom 100, direction 64 gives 90 and -64 gives 110,
        // while direction 1 gives 99.84, which rounds back to 100 and leaves the zoom unchanged.
        // The result is clamped to tileSize–200.
        float scaling = 1.0f - direction / 5.0f / 128.0f;
        int zoom = Math.round(scaling * this.view.zoom);
        zoom = Math.max(this.view.tileSize, Math.min(200, zoom));
        if (zoom != this.view.zoom) {
            this.view.zoom = zoom;
            return;
        }
    }

    public final void clampZoom() {
        int maxScale = this.client.isMembers() ? 10 : 32;
        // tileSize becomes 10 for members and 32 otherwise, then the zoom is clamped to that value
        // and 200.
        this.view.tileSize = Math.max(10, Math.min(32, maxScale));
        this.view.zoom = Math.max(this.view.tileSize, Math.min(200, this.view.zoom));
    }

    public final int zoomButtonAt(int mouseX, int mouseY) {
        // Returns -1 over the zoom-in button, 1 over zoom out and 0 elsewhere. Each button is 48
        // px wide and 44 px tall.
        boolean getId = this.view.width >= 72 && this.view.height >= 116;
        if (!getId || !this.view.containsPoint(mouseX, mouseY)) {
            return 0;
        }
        if (mouseX < this.zoomButtonX() || mouseX >= this.zoomButtonX() + 48) {
            return 0;
        }
        if (mouseY >= this.zoomButtonY(-1) && mouseY < this.zoomButtonY(-1) + 44) {
            return -1;
        }
        if (mouseY >= this.zoomButtonY(1) && mouseY < this.zoomButtonY(1) + 44) {
            return 1;
        }
        return 0;
    }

    public final int zoomButtonX() {
        return this.view.originX + this.view.width - 60;
    }

    // ==================== journal panel ====================
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean containsWheelPoint(int x, int y, int left, int top, int width, int height) {
        // Half-open test: the left and top edges are inside, the right and bottom edges are not.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /** Squared tile distance between two map entries. */
    public static int distanceSquared(MapObjectInfo a, MapObjectInfo b) {
        int dx = a.x - b.x;
        int dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    /** The panel shows only when it gets at least the 156 px of an ordinary side panel. */
    public final boolean isJournalVisible() {
        return this.panelWidth() >= 156;
    }

    public final int panelTop() {
        return this.view.originY;
    }

    /** The world-map side panel of ScreenLayout: 222 px, at most 38% of the view. */
    public final int panelWidth() {
        // At 38% the panel reaches the 156 px visibility threshold once the view is 411 px wide
        // (38 * 411 / 100 = 156); at 410 px it is 155 and the journal hides.
        return Math.min(222, 38 * this.view.width / 100);
    }

    public final int panelHeight() {
        return this.view.height;
    }

    /** True when the layer list does not fit the panel at once and is paged. */
    public final boolean isSmallHeight() {
        // The threshold is 40 + 4 * 3 * 20 = 280 px.
        return this.panelHeight() < SEARCH_BOX_HEIGHT + MAP_LAYER_PAGES * 3 * ROW_HEIGHT;
    }

    /** Inside the map and not over the journal panel that covers its left edge. */
    public final boolean isOverMap(int x, int y) {
        return this.isInsideMap(x, y) && !(this.isJournalVisible()
                && containsWheelPoint(x, y, this.panelLeft, this.panelTop(), this.panelWidth(), this.panelHeight()));
    }

    public final int rowsPerPage() {
        // Rows below the search box, at least 1. A height of 600 gives (600 - 40) / 20 = 28 rows.
        return Math.max(1, (this.panelHeight() - SEARCH_BOX_HEIGHT) / ROW_HEIGHT);
    }

    /** The journal panel: the search box at its top, then a page of the listed locations. */
    public final synchronized void drawJournal() {
        int left = this.panelLeft;
        int top = this.panelTop();
        int width = this.panelWidth();
        SoftwareCanvas.fillRectAlpha(left, top, width, this.panelHeight(), 0x2B2B2B, 220);
        SoftwareCanvas.drawRectOutline(left + 4, width - 8, SEARCH_BOX_HEIGHT - 12, 0x8A7A5A, top + 6);
        boolean blank = this.searchText.isEmpty();
        this.client.regularFont.drawText(blank ? 0x8A8A8A : 0xFFFFFF, top + 26, left + 10, blank ? "Search" : this.searchText, false);
        // Searching here keeps the rows in step with any keys typed since the last frame.
        this.refreshSearch();
        List<MapObjectInfo> entries = this.listed();
        int first = this.listPage * this.rowsPerPage();
        for (int row = 0; row < this.rowsPerPage() && first + row < entries.size(); row++) {
            MapObjectInfo entry = entries.get(first + row);
            int color = entry == this.focusTarget ? 0xFFFF00 : categoryColor(entry.type);
            this.client.regularFont.drawText(color, top + SEARCH_BOX_HEIGHT + row * ROW_HEIGHT + 15, left + 10, entry.describe(), false);
        }
    }

    /** A key typed while the map shows edits its search: keyState 8 deletes the last character, a printable one is added. */
    public final synchronized void typeKey(int keyState, int c) {
        if (keyState == 8) {
            if (!this.searchText.isEmpty()) {
                this.searchText = this.searchText.substring(0, this.searchText.length() - 1);
            }
        } else if (c >= 32 && c != 127) {
            // Control characters below 32 and 127 are dropped. Character.toChars also appends code
            // points beyond the 16-bit range, and it throws for values above
            // Character.MAX_CODE_POINT.
            this.searchText += new String(Character.toChars(c));
        }
    }

    /** Searches again when the search text changed; a new search starts on its first page. */
    public final void refreshSearch() {
        // searchedText starts null, so the first call always searches. A changed query sends the
        // current focus along and returns to page 0.
        if (this.searchText.equals(this.searchedText)) {
            return;
        }
        this.searchedText = this.searchText;
        this.searchResults = LocationRegistry.search(this.searchText, this.focusTarget);
        this.listPage = 0;
    }

    public final int getListPageCount() {
        // Ceiling division with a floor of 1, so an empty list still has one page. 57 entries at
        // 28 rows give 3 pages.
        return Math.max(1, (this.listed().size() + this.rowsPerPage() - 1) / this.rowsPerPage());
    }

    /** Pages through the list of all locations that a blank search shows. */
    public final void scrollPage(int delta) {
        this.listPage = clamp(this.listPage + delta, 0, this.getListPageCount() - 1);
    }

    /** The results of the search, or every location while the search is blank. */
    public final List<MapObjectInfo> listed() {
        // Whitespace-only text counts as blank here and shows all locations, even though
        // refreshSearch still searches for it.
        return this.searchText.trim().isEmpty() ? LocationRegistry.locations : this.searchResults;
    }

    /** The listed entry on the row at screen y of the current page, or null. */
    public final MapObjectInfo resultAt(int y) {
        // Refreshing first makes the row map onto the list that is drawn. With top 0 and y 95, row
        // is (95 - 40) / 20 = 2; a y above the list, a row past the page or an index past the end
        // gives null.
        this.refreshSearch();
        int row = (y - this.panelTop() - SEARCH_BOX_HEIGHT) / ROW_HEIGHT;
        int index = this.listPage * this.rowsPerPage() + row;
        List<MapObjectInfo> entries = this.listed();
        return y < this.panelTop() + SEARCH_BOX_HEIGHT || row >= this.rowsPerPage() || index >= entries.size() ? null : entries.get(index);
    }
}
