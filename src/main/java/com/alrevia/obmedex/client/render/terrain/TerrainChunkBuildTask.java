/*
 * Builds the floor vertices and a splat blend texture for one terrain chunk request, then decides
 * whether that result replaces the chunk held in a shared cache. build reads the request's tile
 * and height planes and writes three vertices per imported mesh triangle or six per flat tile. It
 * then shifts x and z to the chunk origin and, in blend mode 5 or above, fills two texel arrays
 * from distance-weighted nearby color sources. It checks for interruption throughout and marks the
 * result stale on cancellation or when the atlas revision changed. accept checks the
 * ChunkBuildResult that build returns against the current generation, settings and the cache's
 * pending and in-flight maps, then keeps or uploads a mesh, editing the cache's shared maps as it
 * goes.
 */
package com.alrevia.obmedex.client.render.terrain;

import buffers.VertexWriter;
import app.passkey.GlConstants;
import meshes.TileMesh;
import meshes.TileSurface;
import settings.RenderSettings;
import textures.TextureBitmaps;
import tiles.TerrainTile;
import worlddata.TerrainData;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Builds the floor vertices and blend textures of one terrain chunk in {@link #build()}.
 * {@link #accept(Object)} drops results built under an older generation or with other
 * render settings and uploads the rest.
 */
public final class TerrainChunkBuildTask extends ModelLoadJob {
    /**
     * Shared cache whose token, in-flight, request and resident maps accept reads and clears, and
     * to which fail reports errors.
     */
    public final TerrainChunkAsync cache;
    /**
     * Atlas that maps terrain types to texture layers; build compares its revision at start and
     * end, and accept compares its generation with the one captured here.
     */
    public final TerrainAtlas world;
    /**
     * Settings snapshot taken with the request. build reads mode and the sampler from it, and
     * accept drops the built data unless its mode, blend flag and color table still match the
     * current global values.
     */
    public final BlendSettings renderSettings;
    /**
     * Must equal the cache's pendingStamps entry for this chunk's key, or accept returns false
     * without touching the cache.
     */
    public final long requestToken;
    public final ChunkRequest chunk;
    public final long buildId;
    /**
     * Handed to the result unchanged; accept requires the result's textureIds to equal
     * TerrainChunkAsync.hashOf of these ids.
     */
    public final int[] floorVertexIds;
    public final int[] textureIds;
    public final int tileCount;
    public final String debugName;
    /**
     * Compared with world.generation in accept; a mismatch discards the built data but still
     * clears the in-flight bookkeeping for the key.
     */
    public final long generation;
    /**
     * Reference time for the request; build reports the gap between it and its own start as
     * waitNanos.
     */
    public final long startNanos;

    public TerrainChunkBuildTask(TerrainChunkAsync cache, Object role, long priority, TerrainAtlas world, long startNanos, ChunkRequest chunk, BlendSettings renderSettings, long buildId, int[] floorVertexIds, int[] textureIds, int tileCount, String debugName, long generation, long requestToken) {
        // Passes the role and a fixed job label to ModelLoadJob.
        super(role, "FLOOR_AREA");
        this.cache = cache;
        this.world = world;
        this.startNanos = startNanos;
        this.chunk = chunk;
        this.renderSettings = renderSettings;
        this.buildId = buildId;
        this.floorVertexIds = floorVertexIds;
        this.textureIds = textureIds;
        this.tileCount = tileCount;
        this.debugName = debugName;
        this.generation = generation;
        this.requestToken = requestToken;
    }

    /**
     * Runs the floor pass, the origin shift and the optional blend pass in that order, and returns
     * a ChunkBuildResult in every case, with the stale flag set instead of throwing when work is
     * cut short. The floor pass only reads the request's data and shared tables; all output goes
     * into local arrays owned by the returned result.
     */
    @Override
    public final Object build() {
        int revision;
        // Read before any work so a revision change during the build can be detected at the final
        // return and the result flagged stale.
        revision = world.revision;
        long buildStart;
        buildStart = System.nanoTime();
        long waitNanos;
        waitNanos = buildStart - startNanos;
        float[] floor;
        // Stays TerrainUtil.emptyVertices when data is missing, the area is not loaded or the
        // thread is interrupted; the offset and blend passes then skip work because they test
        // floor.length.
        floor = TerrainUtil.emptyVertices;
        int layer;
        TerrainAtlas world;
        int startCx;
        int endCx;
        int startCy;
        int endCy;
        BlendSettings settings;
        layer = chunk.layer;
        TerrainData terrain;
        terrain = chunk.data;
        world = this.world;
        startCx = chunk.startChunkX;
        endCx = chunk.endChunkX;
        startCy = chunk.startChunkY;
        endCy = chunk.endChunkY;
        settings = renderSettings;
        boolean hasAreaData;
        // Each input the floor pass dereferences must be present, and an already interrupted
        // thread does no work at all.
        hasAreaData = terrain != null && terrain.tiles != null && terrain.heights != null
                && TextureBitmaps.colorTable != null && !Thread.currentThread().isInterrupted();
        // The same layer is passed as both bounds, so only that single plane has to be loaded for
        // the chunk's column and row range.
        if (hasAreaData && TerrainUtil.isAreaLoaded(terrain, layer, layer, startCx, endCx, startCy, endCy)) {
            int columns;
            columns = GlConstants.clampDiff(endCx, startCx, 104, 1);
            int rows;
            // Rows clamp to 1..104; for example start 10 and end 20 gives 10, and an end at or
            // before the start gives 1.
            rows = Math.max(1, Math.min(104, endCy - startCy));
            int preferredWriterCapacity;
            // The writer capacity guess is 90 per tile, kept within 1024..122880: 10 by 10 tiles
            // gives 9000, while 104 by 104 gives 973440 and is cut to 122880.
            preferredWriterCapacity = rows * columns * 90;
            VertexWriter scratchVertices;
            scratchVertices = new VertexWriter(Math.max(1024, Math.min(preferredWriterCapacity, 122880)));
            TerrainColorSampler blendSampler;
            // One sampler serves every vertex color in this chunk, and its options.mode decides
            // the shade values below.
            blendSampler = TerrainLayer.obtain(terrain.tiles, settings);
            // This loop runs at most once, for the request's own layer: it starts at max(0, layer)
            // and stops after layer. A negative layer or one beyond the tile planes gives no
            // iterations.
            for (int sampleLayer = Math.max(0, layer); sampleLayer <= layer
                    && sampleLayer < terrain.tiles.length; sampleLayer++) {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                TerrainTile[][] planeColumns;
                int[][] planeHeights;
                // The heights array can be shorter than the tiles array, so its lookup may throw
                // even when the tile plane exists.
                try {
                    planeColumns = terrain.tiles[sampleLayer];
                    planeHeights = terrain.heights[sampleLayer];
                } catch (ArrayIndexOutOfBoundsException ignored) {
                    // A plane missing from the arrays is skipped.
                    planeColumns = null;
                    planeHeights = null;
                }
                int[] colorTable;
                colorTable = TextureBitmaps.colorTable;
                if (planeColumns != null && planeHeights != null && colorTable != null) {
                    WaterRegistry waterRegistry;
                    int columnCount;
                    columnCount = planeColumns.length;
                    int heightColumnCount;
                    heightColumnCount = planeHeights.length;
                    // Clamping against the plane's column count keeps the column loop inside
                    // planeColumns, and cxEnd is clamped from cx so an inverted range gives no
                    // iterations.
                    int cx = TerrainUtil.clampIndex(startCx, 0, columnCount);
                    int cxEnd = TerrainUtil.clampIndex(endCx, cx, columnCount);
                    waterRegistry = terrain.waterRegistry;
                    // Labelled so an interruption found in the row loop can leave both loops at
                    // once.
                    columnLoop: for (; cx < cxEnd && !Thread.currentThread().isInterrupted(); cx++) {
                        TerrainTile[] column;
                        column = planeColumns[cx];
                        if (column == null) {
                            continue;
                        }
                        // Rows are clamped per column because each column array may have its own
                        // length.
                        int cy = TerrainUtil.clampIndex(startCy, 0, column.length);
                        int cyEnd = TerrainUtil.clampIndex(endCy, cy, column.length);
                        for (; cy < cyEnd; cy++) {
                            if (Thread.currentThread().isInterrupted()) {
                                break columnLoop;
                            }
                            TerrainTile mesh;
                            mesh = column[cy];
                            if (mesh == null) {
                                continue;
                            }
                            // Tiles with an imported mesh emit their own triangles and then
                            // continue, so the flat surface path below never runs for them.
                            if (mesh.mesh != null) {
                                TileMesh import_;
                                import_ = mesh.mesh;
                                int[] importedXs;
                                int[] importedYs;
                                int[] importedZs;
                                int[] triangleA;
                                int[] triangleB;
                                int[] triangleC;
                                int[] importTextureA;
                                int[] importTextureB;
                                int[] importTextureC;
                                importedXs = import_.xs;
                                importedYs = import_.ys;
                                importedZs = import_.offsets;
                                triangleA = import_.indexA;
                                triangleB = import_.indexB;
                                triangleC = import_.indexC;
                                importTextureA = import_.textureIdA;
                                importTextureB = import_.textureIdB;
                                importTextureC = import_.textureIdC;
                                int baseX;
                                // Tile origin in world units, 128 per tile; cx 3 gives 384, and
                                // localCoord measures each vertex against it to build texture
                                // coordinates.
                                baseX = cx * 128;
                                int baseY;
                                baseY = cy * 128;
                                // The triangle count comes from indexA; the B and C index and
                                // texture arrays are read with the same index.
                                for (int triangleIndex = 0; triangleIndex < triangleA.length; triangleIndex++) {
                                    int firstTextureId;
                                    firstTextureId = importTextureA[triangleIndex];
                                    // A first texture id of 12345678 skips the whole triangle,
                                    // unlike the flat path, which substitutes colorA for that
                                    // value in the other corners.
                                    if (firstTextureId == 12345678) {
                                        continue;
                                    }
                                    int firstVertexId;
                                    firstVertexId = triangleA[triangleIndex];
                                    int secondVertexId;
                                    secondVertexId = triangleB[triangleIndex];
                                    int thirdVertexId;
                                    thirdVertexId = triangleC[triangleIndex];
                                    // Ids are bounded only by the xs length; ys and offsets are
                                    // read with the same ids.
                                    if (firstVertexId < 0
                                            || secondVertexId < 0
                                            || thirdVertexId < 0
                                            || firstVertexId >= importedXs.length
                                            || secondVertexId >= importedXs.length
                                            || thirdVertexId >= importedXs.length) {
                                        continue;
                                    }
                                    int importedTerrainType;
                                    // The triangle index lets pickTile choose a per-triangle
                                    // terrain type; a negative type looks up layer 65535, and a
                                    // type of zero or below keeps a tile scale of 1.
                                    importedTerrainType = TerrainLayer.pickTile(mesh, triangleIndex, settings);
                                    float topTileLayer;
                                    topTileLayer = world.textureLayer(importedTerrainType < 0 ? 65535 : importedTerrainType);
                                    float tileScale;
                                    tileScale = importedTerrainType > 0 ? TextureIds.getTileScale(importedTerrainType) : 1.0F;
                                    float topShade;
                                    // Shade is 0 only when the sampler mode is 5 or more, the type
                                    // is positive and its weight for the tile's shade is not above
                                    // zero; otherwise it is 1, and the trailing factor leaves it
                                    // unchanged.
                                    topShade = (blendSampler.options.mode >= 5 && importedTerrainType > 0
                                            && TerrainLayer.weightOf(importedTerrainType, mesh.shade) <= 0.0F
                                            ? 0.0F : 1.0F) * 1.0F;
                                    float worldVertexHeight;
                                    // Height is the mesh y plus water depth at the vertex's tile,
                                    // found by dropping 7 bits: x 400 and z 900 sample tile (3,
                                    // 7).
                                    worldVertexHeight = importedYs[firstVertexId]
                                            + WaterRegistry.sampleDepth(
                                            planeColumns, waterRegistry,
                                            sampleLayer, importedXs[firstVertexId] >> 7,
                                            importedZs[firstVertexId] >> 7);
                                    float u0 = TerrainUtil.localCoord(
                                            importedXs[firstVertexId], baseX)
                                            * tileScale;
                                    // v is flipped so that local z of 0 maps to the top of the
                                    // texture before scaling.
                                    float v0 = (1.0F
                                            - TerrainUtil.localCoord(importedZs[firstVertexId],
                                            baseY))
                                            * tileScale;
                                    int rgba0;
                                    // The first corner colors with the triangle's first texture id
                                    // and the next two with textureIdB and textureIdC, while all
                                    // three share the triangle's terrain type, layer, scale and
                                    // shade.
                                    rgba0 = blendSampler.sampleColor(mesh, triangleIndex,
                                            importedXs[firstVertexId], importedZs[firstVertexId],
                                            firstTextureId, importedTerrainType);
                                    TerrainUtil.writeVertex(scratchVertices, importedXs[firstVertexId],
                                            worldVertexHeight, importedZs[firstVertexId],
                                            firstTextureId, colorTable, u0, v0, topTileLayer,
                                            topShade, rgba0);
                                    worldVertexHeight = importedYs[secondVertexId]
                                            + WaterRegistry.sampleDepth(
                                            planeColumns, waterRegistry,
                                            sampleLayer, importedXs[secondVertexId] >> 7,
                                            importedZs[secondVertexId] >> 7);
                                    u0 = TerrainUtil.localCoord(importedXs[secondVertexId], baseX)
                                            * tileScale;
                                    v0 = (1.0F
                                            - TerrainUtil.localCoord(importedZs[secondVertexId], baseY))
                                            * tileScale;
                                    rgba0 = blendSampler.sampleColor(mesh, triangleIndex,
                                            importedXs[secondVertexId], importedZs[secondVertexId],
                                            importTextureB[triangleIndex], importedTerrainType);
                                    TerrainUtil.writeVertex(scratchVertices, importedXs[secondVertexId],
                                            worldVertexHeight, importedZs[secondVertexId],
                                            importTextureB[triangleIndex], colorTable, u0, v0,
                                            topTileLayer, topShade, rgba0);
                                    worldVertexHeight = importedYs[thirdVertexId]
                                            + WaterRegistry.sampleDepth(
                                            planeColumns, waterRegistry,
                                            sampleLayer, importedXs[thirdVertexId] >> 7,
                                            importedZs[thirdVertexId] >> 7);
                                    u0 = TerrainUtil.localCoord(importedXs[thirdVertexId], baseX)
                                            * tileScale;
                                    v0 = (1.0F
                                            - TerrainUtil.localCoord(importedZs[thirdVertexId], baseY))
                                            * tileScale;
                                    rgba0 = blendSampler.sampleColor(mesh, triangleIndex,
                                            importedXs[thirdVertexId], importedZs[thirdVertexId],
                                            importTextureC[triangleIndex], importedTerrainType);
                                    TerrainUtil.writeVertex(scratchVertices, importedXs[thirdVertexId],
                                            worldVertexHeight, importedZs[thirdVertexId],
                                            importTextureC[triangleIndex], colorTable, u0, v0,
                                            topTileLayer, topShade, rgba0);
                                }
                                // Skips the flat surface path for a tile already emitted from its
                                // mesh.
                                continue;
                            }
                            int heightX;
                            int heightY;
                            TileSurface sourceTile;
                            sourceTile = mesh.surface;
                            if (sourceTile == null) {
                                continue;
                            }
                            // The flat path needs heights at cx+1 and cy+1, so tiles in the last
                            // column or row of the heights array, or with short height columns,
                            // are skipped.
                            heightX = cx + 1;
                            if (heightX >= heightColumnCount) {
                                continue;
                            }
                            int[] heightsX;
                            heightsX = planeHeights[cx];
                            int[] heightsNext;
                            heightsNext = planeHeights[heightX];
                            if (heightsX == null || heightsNext == null) {
                                continue;
                            }
                            heightY = cy + 1;
                            if (heightY >= heightsX.length || heightY >= heightsNext.length) {
                                continue;
                            }
                            float baseHeight;
                            // Each of the four corner heights adds the water depth of that
                            // corner's tile coordinate, so neighbouring tiles share the same
                            // corner height.
                            baseHeight = heightsX[cy]
                                    + WaterRegistry.sampleDepth(
                                    planeColumns, waterRegistry,
                                    sampleLayer, cx, cy);
                            float heightEast;
                            heightEast = heightsNext[cy]
                                    + WaterRegistry.sampleDepth(
                                    planeColumns, waterRegistry,
                                    sampleLayer, heightX, cy);
                            float heightNorthEast;
                            heightNorthEast = heightsNext[heightY]
                                    + WaterRegistry.sampleDepth(
                                    planeColumns, waterRegistry,
                                    sampleLayer, heightX, heightY);
                            float heightSouth;
                            heightSouth = heightsX[heightY]
                                    + WaterRegistry.sampleDepth(
                                    planeColumns, waterRegistry,
                                    sampleLayer, cx, heightY);
                            int wx;
                            // Corner positions in world units: tile (2, 5) spans x 256..384 and z
                            // 640..768.
                            wx = cx * 128;
                            int wx1;
                            wx1 = heightX * 128;
                            int wy;
                            wy = cy * 128;
                            int wy1;
                            wy1 = heightY * 128;
                            int defaultTerrainType;
                            // Passing -1 asks pickTile for the tile-wide type, because the flat
                            // path has no triangle index.
                            defaultTerrainType = TerrainLayer.pickTile(mesh, -1, settings);
                            float fallbackTileLayer;
                            fallbackTileLayer = world.textureLayer(defaultTerrainType < 0 ? 65535 : defaultTerrainType);
                            float fallbackTextureW;
                            fallbackTextureW = defaultTerrainType > 0 ? TextureIds.getTileScale(defaultTerrainType)
                                    : 1.0F;
                            float fallbackShade;
                            fallbackShade = (blendSampler.options.mode >= 5 && defaultTerrainType > 0
                                    && TerrainLayer.weightOf(defaultTerrainType, mesh.shade) <= 0.0F
                                    ? 0.0F : 1.0F) * 1.0F;
                            int t0;
                            t0 = sourceTile.colorA;
                            // A colorA of 12345678 drops the tile; the same value in the other
                            // three corners is replaced by colorA so every written corner has a
                            // usable id.
                            if (t0 == 12345678) {
                                continue;
                            }
                            int t1;
                            t1 = sourceTile.colorB == 12345678 ? t0 : sourceTile.colorB;
                            int t2;
                            t2 = sourceTile.colorC == 12345678 ? t0 : sourceTile.colorC;
                            int t3;
                            t3 = sourceTile.colorD == 12345678 ? t0 : sourceTile.colorD;
                            int rgba0;
                            // Writes two triangles sharing the diagonal from (wx1, wy1) to (wx,
                            // wy): first NE, south and base, then NE, base and east. UVs run
                            // (w,0), (0,0), (0,w), (w,w), where w is the tile scale.
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx1, wy1, t0, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx1, heightNorthEast, wy1, t0,
                                    colorTable, fallbackTextureW, 0.0F,
                                    fallbackTileLayer, fallbackShade, rgba0);
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx, wy1, t1, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx, heightSouth, wy1, t1,
                                    colorTable, 0.0F, 0.0F,
                                    fallbackTileLayer, fallbackShade, rgba0);
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx, wy, t2, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx, baseHeight, wy, t2,
                                    colorTable, 0.0F, fallbackTextureW,
                                    fallbackTileLayer, fallbackShade, rgba0);
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx1, wy1, t0, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx1, heightNorthEast, wy1, t0,
                                    colorTable, fallbackTextureW, 0.0F,
                                    fallbackTileLayer, fallbackShade, rgba0);
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx, wy, t2, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx, baseHeight, wy, t2,
                                    colorTable, 0.0F, fallbackTextureW,
                                    fallbackTileLayer, fallbackShade, rgba0);
                            rgba0 = blendSampler.sampleColor(mesh, -1, wx1, wy, t3, defaultTerrainType);
                            TerrainUtil.writeVertex(scratchVertices, wx1, heightEast, wy, t3,
                                    colorTable, fallbackTextureW, fallbackTextureW,
                                    fallbackTileLayer, fallbackShade, rgba0);
                        }
                    }
                }
                // Stops the layer loop as soon as an interruption was seen inside it.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
            // Only the filled part of the writer is copied, so the result does not share the
            // writer's array; an interrupted build keeps the empty floor.
            if (!Thread.currentThread().isInterrupted()) {
                floor = Arrays.copyOf(scratchVertices.data, scratchVertices.count);
            }
        }
        long buildNanos;
        buildNanos = System.nanoTime() - buildStart;
        boolean cancelled;
        // A cancelled build returns straight away with blendNanos 0 and the stale flag set, and
        // skips the offset and blend passes.
        cancelled = Thread.currentThread().isInterrupted();
        SplatTile splat;
        splat = SplatTile.EMPTY;
        if (cancelled) {
            return new ChunkBuildResult(chunk, buildId, floorVertexIds, textureIds, tileCount,
                    debugName, startNanos, waitNanos, buildNanos, 0L, System.nanoTime(),
                    floor, splat, true);
        }
        boolean stopped;
        // Read again because the interrupt flag can be set between the two checks; a late stop
        // still skips both passes and marks the result stale.
        stopped = Thread.currentThread().isInterrupted();
        if (!stopped) {
            // Shift the vertices from world tiles to the chunk origin.
            int offsetX;
            // The offset is counted in tiles and scaled by 128 below; minX 48 and originX 32 give
            // 16 tiles, so 2048 is subtracted from each x.
            offsetX = chunk.minX - chunk.originX;
            int offsetY;
            offsetY = chunk.minY - chunk.originY;
            if (floor.length != 0) {
                float centerOffsetX;
                centerOffsetX = offsetX * 128.0F;
                float centerOffsetY;
                centerOffsetY = offsetY * 128.0F;
                // Vertices are read as 15-float records with x at 0 and z at 2; the i+2 bound
                // keeps a short trailing record from being indexed out of range.
                for (int i = 0; i + 2 < floor.length; i += 15) {
                    floor[i] -= centerOffsetX;
                    floor[i + 2] -= centerOffsetY;
                }
            }
        }
        long blendNanos;
        if (!stopped && floor.length > 0) {
            long blendStart;
            blendStart = System.nanoTime();
            int minX;
            // The blend grid uses the same origin-relative tile coordinates as the shifted floor,
            // so texels line up with vertices.
            minX = chunk.minX - chunk.originX;
            int minY;
            minY = chunk.minY - chunk.originY;
            TerrainTile[][][] render;
            render = chunk.data.tiles;
            byte[][][] flags;
            flags = chunk.tileFlags;
            int requestLayer;
            requestLayer = chunk.layer;
            int maxX;
            // Both spans are 16, so gridSide below is 16 and size is 64 texels per side, four per
            // tile.
            maxX = minX + 16;
            int maxY;
            maxY = minY + 16;
            // Blending runs only at mode 5 or above with tile data present; otherwise splat stays
            // SplatTile.EMPTY.
            if (settings.mode >= 5 && render != null) {
                int plane;
                // The request layer is passed through TerrainLayer.clamp with the last plane
                // index, and that plane is used for both the type lookup and the result.
                plane = TerrainLayer.clamp(requestLayer, render.length - 1);
                int gridSide;
                gridSide = Math.max(maxX - minX, maxY - minY);
                if (gridSide > 0) {
                    int size;
                    size = gridSide * 4;
                    TerrainColorSampler colorSampler;
                    colorSampler = TerrainLayer.obtain(render, settings);
                    // The sampler's spare grid must have entries and the chunk must overlap its
                    // tile extent, otherwise no splat is produced.
                    if (colorSampler.spareGrid.entryCount > 0
                            && maxX > 0
                            && maxY > 0
                            && minX < colorSampler.tileWidth
                            && minY < colorSampler.tileHeight) {
                        int[] tileTypes;
                        // Holds one type bitmask per tile at index x * gridSide + y, and mask
                        // collects the union of all of them.
                        tileTypes = new int[gridSide * gridSide];
                        int mask;
                        mask = 0;
                        for (int x = 0; x < gridSide; x++) {
                            for (int y = 0; y < gridSide; y++) {
                                int tt;
                                tt = minX + x;
                                int tt1;
                                tt1 = minY + y;
                                TerrainTile[][] planeTiles;
                                TerrainTile[] tileColumn;
                                TerrainTile terrainTile;
                                // Any coordinate outside the plane or a missing column gives a
                                // null tile, and the type then falls back to the clamped plane
                                // number.
                                if (plane >= 0 && plane < render.length && (planeTiles = render[plane]) != null
                                        && tt >= 0 && tt < planeTiles.length
                                        && (tileColumn = planeTiles[tt]) != null
                                        && tt1 >= 0 && tt1 < tileColumn.length) {
                                    terrainTile = tileColumn[tt1];
                                } else {
                                    terrainTile = null;
                                }
                                int terrainType;
                                terrainType = terrainTile != null
                                        ? TerrainLayer.clamp(terrainTile.tileType, 3)
                                        : TerrainLayer.clamp(plane, 3);
                                int tileTypeMask;
                                tileTypeMask = 1 << terrainType;
                                // For planes below 3, the first 3 by 3 neighbour in flags[1] with
                                // bit 2 set adds the bits for type+1 and plane+1 and stops the
                                // search.
                                if (plane < 3 && flags != null && flags.length > 1 && flags[1] != null) {
                                    neighbours:
                                    for (int nextX = -1; nextX <= 1; nextX++) {
                                        int cx1;
                                        cx1 = tt + nextX;
                                        if (cx1 >= 0 && cx1 < flags[1].length && flags[1][cx1] != null) {
                                            for (int nextY = -1; nextY <= 1; nextY++) {
                                                int ty1;
                                                ty1 = tt1 + nextY;
                                                if (ty1 >= 0 && ty1 < flags[1][cx1].length
                                                        && (flags[1][cx1][ty1] & 2) == 2) {
                                                    tileTypeMask = tileTypeMask | 1 << TerrainLayer.clamp(terrainType + 1, 3)
                                                            | 1 << TerrainLayer.clamp(plane + 1, 3);
                                                    break neighbours;
                                                }
                                            }
                                        }
                                    }
                                }
                                tileTypes[x * gridSide + y] = tileTypeMask;
                                mask |= tileTypeMask;
                            }
                        }
                        int typeBits;
                        // Only the low four type bits matter; if none are set there is nothing to
                        // blend and splat stays empty.
                        typeBits = mask & 0xf;
                        if (typeBits != 0) {
                            int texelCount;
                            // Four bytes per texel: 64 by 64 by 4 gives 16384 bytes in each of the
                            // two arrays.
                            texelCount = size * size * 4;
                            byte[] texelsOne;
                            texelsOne = new byte[texelCount];
                            byte[] texelsTwo;
                            texelsTwo = new byte[texelCount];
                            SplatGrid g;
                            g = colorSampler.spareGrid;
                            // Whether a changed color source lies near this chunk.
                            boolean touched;
                            // Blending is done only if some type present here is also dirty in the
                            // grid and has sources near the chunk. The chunk is converted to
                            // 32-unit cells with a 4-cell margin: minX 16 gives start 2048, end
                            // 2048 + 63*32 = 4064, cells 60..131 before origin.
                            if ((g.dirtyMask & typeBits) != 0 && size > 0) {
                                long blendStartX;
                                blendStartX = minX * 128L;
                                long blendStartY;
                                blendStartY = minY * 128L;
                                long span;
                                span = (size - 1) * 32L;
                                long blendEndX;
                                blendEndX = blendStartX + span;
                                long blendEndY;
                                blendEndY = span + blendStartY;
                                // If the cell range could overflow an int, the nearness test is
                                // skipped and the chunk counts as touched.
                                if (blendStartX >= Integer.MIN_VALUE && blendStartY >= Integer.MIN_VALUE
                                        && blendEndX <= Integer.MAX_VALUE && blendEndY <= Integer.MAX_VALUE) {
                                    long startX;
                                    startX = blendStartX / 32L - 4 - g.originX;
                                    long endX;
                                    endX = blendEndX / 32L + 4 - g.originX;
                                    long startY;
                                    startY = blendStartY / 32L - 4 - g.originY;
                                    long endY;
                                    endY = blendEndY / 32L + 4 - g.originY;
                                    touched = false;
                                    // Each type column stores the row bounds of its sources, so
                                    // one overlap of [minRow, maxRow] with [top, bottom] in any
                                    // clamped column is enough.
                                    if (endX >= 0L && endY >= 0L && startX < g.width && startY < g.height) {
                                        int left;
                                        left = (int) Math.max(0L, startX);
                                        int right;
                                        right = (int) Math.min(g.width - 1, endX);
                                        int top;
                                        top = (int) Math.max(0L, startY);
                                        int bottom;
                                        bottom = (int) Math.min(g.height - 1, endY);
                                        typeCheck:
                                        for (int typeBit = 0; typeBit < 4; typeBit++) {
                                            if ((g.dirtyMask & typeBits & 1 << typeBit) != 0) {
                                                for (int x = left; x <= right; x++) {
                                                    int sourceIndex;
                                                    sourceIndex = typeBit * g.width + x;
                                                    if (g.minRow[sourceIndex] <= bottom
                                                            && g.maxRow[sourceIndex] >= top) {
                                                        touched = true;
                                                        break typeCheck;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    touched = true;
                                }
                            } else {
                                touched = false;
                            }
                            // When nothing is touched both texel arrays stay zero, yet a SplatTile
                            // is still built below.
                            if (touched) {
                                SparseWeights[] effers;
                                effers = (SparseWeights[]) TerrainLayer.scratchHolder.get();
                                for (int sourceY = 0; sourceY < size; sourceY++) {
                                    int lodSampleOffset;
                                    // Each tile covers four texels per axis: sourceY 13 reads tile
                                    // row 3, and each sourceX step of 4 fills four lanes in one
                                    // go.
                                    lodSampleOffset = sourceY / 4;
                                    for (int sourceX = 0; sourceX < size; sourceX += 4) {
                                        int cornerTypeMask;
                                        cornerTypeMask = tileTypes[lodSampleOffset * gridSide + sourceX / 4];
                                        int laneOffset;
                                        // Byte offset of the first of four texels; lane k adds 4 *
                                        // k, so lanes fill consecutive texels in the row.
                                        laneOffset = (sourceY * size + sourceX) * 4;
                                        SplatGrid grid;
                                        grid = colorSampler.spareGrid;
                                        int blendSampleStartX;
                                        // Texels are 32 world units apart and tiles 128, so texel
                                        // 5 of a chunk at tile 2 lies at 160 + 256 = 416.
                                        blendSampleStartX = sourceY * 32 + minX * 128;
                                        int blendSampleStartY;
                                        blendSampleStartY = sourceX * 32 + minY * 128;
                                        int[] heads;
                                        heads = grid.bucketHeads;
                                        int[] maxRows;
                                        maxRows = grid.maxRow;
                                        int[] minRows;
                                        minRows = grid.minRow;
                                        int height;
                                        height = grid.height;
                                        int typeCellsX;
                                        typeCellsX = grid.width;
                                        int originY;
                                        originY = grid.originY;
                                        int originX;
                                        originX = grid.originX;
                                        // Fast path: positions are non-negative, aligned to 32 and
                                        // small enough, and the grid origin is -2 on both axes, so
                                        // the cell is position / 32 + 2 and all four lanes share
                                        // one scan of the neighbourhood.
                                        if (blendSampleStartX >= 0
                                                && blendSampleStartY >= 0
                                                && blendSampleStartY <= 2147483551
                                                && (blendSampleStartX & 0x1f) == 0
                                                && (blendSampleStartY & 0x1f) == 0
                                                && originX == -2
                                                && originY == -2) {
                                            // Aligned samples: gather the four lanes in one pass.
                                            SparseWeights weightsEa;
                                            weightsEa = effers[0];
                                            SparseWeights weightsEb;
                                            weightsEb = effers[1];
                                            SparseWeights weightsEzc;
                                            weightsEzc = effers[2];
                                            SparseWeights weightsEzd;
                                            weightsEzd = effers[3];
                                            // The four scratch accumulators are reused for every
                                            // group of texels, so each must be reset before new
                                            // weights are added.
                                            weightsEa.reset();
                                            weightsEb.reset();
                                            weightsEzc.reset();
                                            weightsEzd.reset();
                                            int poolCx;
                                            poolCx = blendSampleStartX / 32 - originX;
                                            int poolCy;
                                            poolCy = blendSampleStartY / 32 - originY;
                                            int left;
                                            left = Math.max(0, poolCx - 4);
                                            int right;
                                            right = Math.min(typeCellsX - 1, poolCx + 4);
                                            int top;
                                            top = Math.max(0, poolCy - 4);
                                            int bottom;
                                            // The rows reach 7 below poolCy because lanes sit at
                                            // poolCy..poolCy+3 and each reads 4 rows either way: 3
                                            // + 4 = 7.
                                            bottom = Math.min(height - 1, poolCy + 7);
                                            for (int type = 0; type < 4; type++) {
                                                if ((grid.dirtyMask & cornerTypeMask & 1 << type) == 0) {
                                                    continue;
                                                }
                                                for (int dx = left; dx <= right; dx++) {
                                                    int distX;
                                                    distX = Math.abs(dx - poolCx);
                                                    int typeColumn;
                                                    typeColumn = type * typeCellsX + dx;
                                                    int src;
                                                    src = Math.max(top, minRows[typeColumn]);
                                                    int yEnd;
                                                    yEnd = Math.min(bottom, maxRows[typeColumn]);
                                                    int index;
                                                    index = typeColumn * height + src;
                                                    while (src <= yEnd) {
                                                        int head;
                                                        head = heads[index];
                                                        if (head >= 0) {
                                                            int row0;
                                                            row0 = src - poolCy;
                                                            float distA;
                                                            // Lane k uses the row offset row0 - k. Weight is
                                                            // divided by distX + 1 + |dy|, and 0 marks a source
                                                            // outside that lane's 4-row window. distX 2 and row0
                                                            // 1 give 4, 3, 4 and 5 for lanes A to D.
                                                            distA = Math.abs(row0) <= 4
                                                                    ? distX + 1.0F + Math.abs(row0) : 0.0F;
                                                            float distB;
                                                            distB = Math.abs(row0 - 1) <= 4
                                                                    ? distX + 1.0F + Math.abs(row0 - 1) : 0.0F;
                                                            float distC;
                                                            distC = Math.abs(row0 - 2) <= 4
                                                                    ? distX + 1.0F + Math.abs(row0 - 2) : 0.0F;
                                                            float distD;
                                                            distD = Math.abs(row0 - 3) <= 4
                                                                    ? distX + 1.0F + Math.abs(row0 - 3) : 0.0F;
                                                            // A cell's entries form a linked list through
                                                            // nextEntry, ending at a negative index.
                                                            for (int entry = head; entry >= 0; entry = grid.nextEntry[entry]) {
                                                                int source;
                                                                source = grid.entryKeys[entry];
                                                                float base;
                                                                base = grid.entryWeights[entry];
                                                                if (distA > 0.0F) {
                                                                    weightsEa.addWeight(source, base / distA);
                                                                }
                                                                if (distB > 0.0F) {
                                                                    weightsEb.addWeight(source, base / distB);
                                                                }
                                                                if (distC > 0.0F) {
                                                                    weightsEzc.addWeight(source, base / distC);
                                                                }
                                                                if (distD > 0.0F) {
                                                                    weightsEzd.addWeight(source, base / distD);
                                                                }
                                                            }
                                                        }
                                                        src++;
                                                        index++;
                                                    }
                                                }
                                            }
                                            // Each lane's accumulated weights go into both texel
                                            // arrays at its own 4-byte slot.
                                            for (int lane2 = 0; lane2 < 4; lane2++) {
                                                SplatGrid.writeBlendWeights(texelsOne, texelsTwo,
                                                        lane2 * 4 + laneOffset, world, effers[lane2]);
                                            }
                                        } else {
                                            // General path: each lane scans its own ±4 cell window
                                            // separately, clipped to the grid through originX and
                                            // originY.
                                            for (int lane = 0; lane < 4; lane++) {
                                                int texelOffset;
                                                texelOffset = lane * 4 + laneOffset;
                                                SparseWeights blend;
                                                blend = effers[lane];
                                                blend.reset();
                                                int cellX;
                                                cellX = blendSampleStartX / 32;
                                                int cellY;
                                                cellY = (lane * 32 + blendSampleStartY) / 32;
                                                int fromDx;
                                                // The dx range is clipped to the grid: originX -2
                                                // and cellX 0 give fromDx -2, so the scan starts at
                                                // the grid's first column.
                                                fromDx = Math.max(-4, originX - cellX);
                                                int toDx;
                                                toDx = Math.min(4, originX + typeCellsX - 1 - cellX);
                                                int fromDy;
                                                fromDy = Math.max(-4, originY - cellY);
                                                int toDy;
                                                toDy = Math.min(4, originY + height - 1 - cellY);
                                                for (int type = 0; type < 4; type++) {
                                                    if ((cornerTypeMask & grid.dirtyMask & 1 << type) == 0) {
                                                        continue;
                                                    }
                                                    for (int dx = fromDx; dx <= toDx; dx++) {
                                                        int distX;
                                                        distX = Math.abs(dx);
                                                        int typeColumn;
                                                        typeColumn = type * typeCellsX + cellX + dx - originX;
                                                        int rowBase;
                                                        rowBase = cellY - originY;
                                                        int dy;
                                                        // The dy range is also trimmed to the rows where
                                                        // this type column has sources, and index walks the
                                                        // same rows in the bucket array.
                                                        dy = Math.max(fromDy, minRows[typeColumn] - rowBase);
                                                        int dyEnd;
                                                        dyEnd = Math.min(toDy, maxRows[typeColumn] - rowBase);
                                                        int index;
                                                        index = typeColumn * height + rowBase + dy;
                                                        while (dy <= dyEnd) {
                                                            float distSum;
                                                            distSum = distX + 1.0F + Math.abs(dy);
                                                            for (int entry = heads[index]; entry >= 0; entry = grid.nextEntry[entry]) {
                                                                blend.addWeight(grid.entryKeys[entry],
                                                                        grid.entryWeights[entry] / distSum);
                                                            }
                                                            dy++;
                                                            index++;
                                                        }
                                                    }
                                                }
                                                SplatGrid.writeBlendWeights(texelsOne, texelsTwo, texelOffset,
                                                        world, blend);
                                            }
                                        }
                                    }
                                }
                            }
                            // The splat records its texel size, tile count and world-unit origin
                            // (tiles times 128) and the plane it was built from.
                            splat = new SplatTile(true, size, gridSide, minX * 128, minY * 128, plane,
                                    texelsOne, texelsTwo);
                        }
                    }
                }
            }
            blendNanos = System.nanoTime() - blendStart;
        } else {
            blendNanos = 0L;
        }
        long doneNanos;
        doneNanos = System.nanoTime();
        // The result is stale if the thread was stopped or the atlas revision moved during the
        // build; accept then forgets the key instead of uploading.
        return new ChunkBuildResult(chunk, buildId, floorVertexIds, textureIds, tileCount,
                debugName, startNanos, waitNanos, buildNanos, blendNanos, doneNanos,
                floor, splat,
                stopped || revision != this.world.revision);
    }

    /**
     * Reports the failure to the cache with this request's key and token so it can match the
     * failure to the request in flight.
     */
    @Override
    public final void fail(int code, Throwable error) {
        cache.reportFailure(chunk.key, requestToken, chunk, code, error);
    }

    /**
     * Returns true only when the result was uploaded or the existing chunk kept. Once the token
     * check passes, every false return first forgets the key, and the key's in-flight, request and
     * token entries are cleared in every case.
     */
    @Override
    public final boolean accept(Object result) {
        ChunkBuildResult testResult;
        boolean hasBlends;

        testResult = (ChunkBuildResult) result;
        // Settings are compared only when the generation still matches; hasBlends is true only
        // when mode, blend flag and color table all match current values.
        if (generation == world.generation.get()) {
            BlendSettings settings;
            settings = renderSettings;
            int mode = RenderSettings.currentMode();
            boolean blendActive = RenderSettings.activeClients > 0;
            int[] colorTable = TextureBitmaps.colorTable;
            hasBlends = settings.mode == mode
                    && settings.hasBlend == blendActive
                    && settings.colorTable == colorTable;
        } else {
            hasBlends = false;
        }
        ChunkRequest currentRequest;
        long key;
        currentRequest = chunk;
        key = currentRequest.key;
        // A mismatch discards only the data; the bookkeeping below still runs so the key leaves
        // the in-flight sets.
        if (!hasBlends) {
            testResult = null;
        }
        Long expectedToken;
        expectedToken = (Long) cache.pendingStamps.get(key);
        // Ownership check: if the token differs or another request now holds the key, this job
        // returns false and leaves the cache entries alone.
        if (expectedToken == null || expectedToken.longValue() != requestToken
                || !cache.inFlightKeys.contains(key) || cache.inFlightRequests.get(key) != currentRequest) {
            return false;
        }
        // These four entries are removed before any data checks, so a rejected result does not
        // leave the key marked in flight.
        cache.inFlightKeys.remove(key);
        cache.inFlightRequests.remove(Long.valueOf(key));
        ChunkRequest mappedRequest;
        mappedRequest = (ChunkRequest) cache.requestsByKey.remove(Long.valueOf(key));
        cache.pendingStamps.remove(Long.valueOf(key));
        cache.changed = true;
        TerrainData plane;
        plane = RenderSettings.currentPlane;
        // With unloading allowed, a pending current plane that TerrainChunkAsync.isStale rejects
        // causes the key to be forgotten.
        if (cache.allowUnload && plane != null && plane.pending && TerrainChunkAsync.isStale(plane)) {
            cache.forget(key, false);
            return false;
        }
        if (testResult == null
                || testResult.request != currentRequest
                || testResult.stale) {
            cache.forget(key, false);
            return false;
        }
        int[] keys;
        keys = testResult.floorVertexIds;
        // The texture ids carried in the result must equal the hash of its floor vertex ids.
        if (!Arrays.equals(testResult.textureIds, TerrainChunkAsync.hashOf(keys))) {
            cache.forget(key, false);
            return false;
        }
        // The result must match the cache's expected revision and generation, each checked
        // separately.
        if (testResult.revision != cache.expectedRevision) {
            cache.forget(key, false);
            return false;
        }
        if (testResult.request.generation != cache.expectedGeneration) {
            cache.forget(key, false);
            return false;
        }
        // The mapped request must still match the key and the cache's expected generation, lod and
        // data, or a replacement is built.
        if (mappedRequest == null
                || mappedRequest.key != testResult.request.key
                || mappedRequest.generation != cache.expectedGeneration
                || mappedRequest.lod != cache.expectedLod
                || mappedRequest.data != cache.expectedData) {
            // The mapped request is outdated; derive one from the current plane if possible.
            ChunkRequest built;
            built = testResult.request;
            plane = cache.expectedData;
            // A replacement is built only for a zero-priority request whose expected plane has
            // loadToken 0, is not pending, and when the cache allows a refresh.
            if (built.priority == 0L && plane != null && plane.loadToken == 0L
                    && !plane.pending && cache.canRequestRefresh()) {
                int requestLayer = built.layer;
                int chunkMinX = built.minX;
                int chunkMinY = built.minY;
                int planeWidth = PlaneGeometry.widthOf(plane);
                int planeHeight = PlaneGeometry.heightOf(plane);
                int focusX = plane.baseX + cache.focusX;
                int focusY = plane.baseY + cache.focusY;
                long expectedGeneration = cache.expectedGeneration;
                int localX = chunkMinX - plane.baseX;
                int localY = chunkMinY - plane.baseY;
                int fromX = Math.max(0, localX);
                int fromY = Math.max(0, localY);
                // The chunk's 16-tile span must overlap the plane: baseX 100, width 64 and
                // chunkMinX 150 give localX 50 and the range 50..64.
                int toX = Math.min(planeWidth, localX + 16);
                int toY = Math.min(planeHeight, localY + 16);
                if (toX > fromX && toY > fromY) {
                    // The new request's priority is the squared distance from the chunk centre
                    // (minX + 8) to the focus: dx 3 and dy 4 give 25.
                    int dx = chunkMinX + 8 - focusX;
                    int dy = chunkMinY + 8 - focusY;
                    mappedRequest = TerrainChunkAsync.buildPartialRequest(
                            plane,
                            requestLayer,
                            chunkMinX,
                            chunkMinY,
                            planeWidth,
                            planeHeight,
                            expectedGeneration,
                            dy * dy + dx * dx,
                            false);
                } else {
                    mappedRequest = null;
                }
            } else {
                mappedRequest = null;
            }
        }
        // Without a mapping, only a zero-priority result may continue, using its own request as
        // the mapping.
        if (mappedRequest == null
                && testResult.request.priority != 0L) {
            cache.forget(key, false);
            return false;
        }
        if (mappedRequest == null) {
            mappedRequest = testResult.request;
        }
        long token;
        token = System.nanoTime();
        boolean uploadedNewMesh;
        long discard;
        // Time from the end of the build until this acceptance, shown only in the trace output.
        discard = Math.max(0L, token - testResult.doneNanos);
        ChunkRequest builtRequest;
        builtRequest = testResult.request;
        // An empty result that canSkipUpload allows keeps the existing chunk and still counts as
        // applied.
        if (testResult.floorVertices.length == 0
                && testResult.blendVertices.length == 0
                && TerrainChunkAsync.canSkipUpload(builtRequest)) {
            cache.keepExisting(builtRequest, mappedRequest);
            uploadedNewMesh = true;
        } else {
            TerrainChunk3 uploadedMesh;
            uploadedMesh = new TerrainChunk3(builtRequest, mappedRequest);
            // On upload failure the new mesh is released and the key forgotten, and any chunk
            // already in the map stays in place.
            try {
                uploadedMesh.upload(testResult);
            } catch (RuntimeException error) {
                uploadedMesh.release();
                cache.forget(builtRequest.key, false);
                System.err.println(
                        "[TerrainChunkAsync] upload failed key="
                                + builtRequest.key
                                + ": "
                                + error);
                return false;
            }
            uploadedMesh.extraCount = cache.uploadCount;
            TerrainChunk3 oldChunk;
            // The old chunk is released only after the new one is in the map and the key has left
            // the dirty, stale and blocked sets.
            oldChunk = (TerrainChunk3) cache.chunks.put(builtRequest.key, uploadedMesh);
            cache.dirtyKeys.remove(builtRequest.key);
            cache.staleKeys.remove(builtRequest.key);
            cache.blockedKeys.remove(Long.valueOf(builtRequest.key));
            if (oldChunk != null) {
                oldChunk.release();
            }
            uploadedNewMesh = true;
            cache.forget(builtRequest.key, true);
            cache.notifyChanged();
        }
        long uploadNanos;
        uploadNanos = System.nanoTime() - token;
        UploadTiming timing;
        timing = cache.timing;
        // Upload, build and blend times add up in the cache's shared timing totals.
        timing.uploadNanos += uploadNanos;
        timing.buildNanos += testResult.buildNanos;
        timing.blendNanos += testResult.blendNanos;
        if (TerrainChunkAsync.traceTiming) {
            int vertexCount;
            // Vertices are 15 floats each, as in the origin shift in build.
            vertexCount = testResult.floorVertices.length / 15;
            PrintStream out;
            out = System.out;
            Object[] values;
            // The 15 values fill the format's 15 specifiers in order; times are turned from
            // nanoseconds into milliseconds.
            values = new Object[15];
            values[0] = testResult.debugName;
            values[1] = testResult.waitNanos / 1E06;
            values[2] = testResult.buildNanos / 1E06;
            values[3] = testResult.blendNanos / 1E06;
            values[4] = discard / 1E06;
            values[5] = (System.nanoTime() - testResult.startNanos) / 1E06;
            values[6] = uploadNanos / 1E06;
            values[7] = vertexCount;
            values[8] = testResult.request.layer;
            values[9] = testResult.request.startChunkX;
            values[10] = testResult.request.endChunkX;
            values[11] = testResult.request.startChunkY;
            values[12] = testResult.request.endChunkY;
            values[13] = testResult.tileCount;
            boolean staleTexture;
            staleTexture = cache.isResident(mappedRequest)
                    && cache.staleKeys.contains(testResult.request.key);
            values[14] = staleTexture;
            out.println(
                    String.format(
                            Locale.US,
                            "[TerrainChunkAsync] applied reason=%s startWait=%.1fms buildFloor=%.1fms blend=%.1fms drainWait=%.1fms wait=%.1fms upload=%.1fms verts=%d plane=%d chunk=%d..%d,%d..%d texIds=%d emptyCached=%s",
                            values));
        }
        return uploadedNewMesh;
    }
}
