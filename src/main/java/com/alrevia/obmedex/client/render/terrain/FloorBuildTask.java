/*
 * Builds the floor mesh and, at high quality, the colour-blend data for one terrain chunk, then
 * hands that result to the chunk manager. createValue() makes two passes over the chunk's blocks. The
 * first counts vertices per material into four counters. The second renders into four writers that
 * share one byte array. It then samples a blend grid four times per tile and returns a
 * TerrainChunk with timings, mesh, blend data and a discard flag. matches() takes that TerrainChunk
 * as its argument and checks it against the current settings and the manager's pending bookkeeping
 * before uploading it; estimateSize() sizes the same value.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.StringUtil;

import app.journal.GameClient;
import app.render2.Camera;
import world.TerrainTile;
import app.loop.TextureRaster;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public final class FloorBuildTask extends AbstractTaggedRecord {
    public final TerrainChunkManager manager;
    public final TerrainChunkRequest chunk;
    /**
     * Its revision is captured at the start of build and compared again at the end; its generation
     * counter is compared with epoch in matches.
     */
    public final Generation level;
    public final long generation;
    public final IntMapCursor params;
    public final int[] tileIndices;
    public final int[] tileCounts;
    public final int lodLevel;
    public final String label;
    public final long epoch;
    /**
     * Must equal the manager's keyStamps entry for the chunk key, or matches drops the result
     * without touching any state.
     */
    public final long requestId;
    public final long startNanos;
    /**
     * Compared in matches with params.nested and used to work out whether blending should be on.
     */
    public final boolean useCache;

    public FloorBuildTask(TerrainChunkManager manager, Object loader, long taskId, Generation level, long startNanos, TerrainChunkRequest chunk, IntMapCursor params, long generation, int[] tileIndices, int[] tileCounts, int lodLevel, String label, long epoch, boolean useCache, long requestId) {
        super(loader, "FLOOR_AREA");
        this.manager = manager;
        this.chunk = chunk;
        this.level = level;
        this.generation = generation;
        this.tileIndices = tileIndices;
        this.tileCounts = tileCounts;
        this.lodLevel = lodLevel;
        this.label = label;
        this.epoch = epoch;
        this.requestId = requestId;
        this.startNanos = startNanos;
        this.params = params;
        this.useCache = useCache;
    }

    @Override
    public final Object createValue() {
        // Captured first so that a settings change made while the build runs marks the returned
        // chunk as needing discard.
        int capturedSettingsGeneration = this.level.revision;
        InterruptCheck cancelCheck = new InterruptCheck();
        long floorStart = System.nanoTime();
        // Time between the task being scheduled (startNanos) and the build actually starting.
        long queueWait = floorStart - this.startNanos;
        TerrainChunkRequest meta = this.chunk;
        // The chunk's tile offset from its base; it becomes the world origin at 128 units per tile
        // for the writers and the blend samples.
        int spanTilesX = meta.tileX - meta.originX;
        int spanTilesZ = meta.tileZ - meta.originZ;
        Camera render = meta.state;
        int floor = meta.plane;
        Generation level = this.level;
        int minX = meta.minX;
        int maxX = meta.maxX;
        int minZ = meta.minZ;
        int maxZ = meta.maxZ;
        IntMapCursor params = this.params;
        MeshData2 cachedFloorMesh = MeshData2.EMPTY;
        // Stays EMPTY when there is nothing to build; null marks a failed or cancelled build
        MeshData2 result = cachedFloorMesh;
        // The mesh is built only when the floor is 0..3, render data and the tile table exist, the
        // build is not cancelled and some block lies in range; otherwise result stays EMPTY unless
        // the cause was cancellation.
        if (floor >= 0 && floor < 4 && render != null && render.tiles != null && render.heights != null
                && TextureRaster.colorTable != null && !cancelCheck.getAsBoolean()
                && TerrainRenderer2.hasBlocksInRange(render, floor, floor, minX, maxX, minZ, maxZ)) {
            // Reset to null so that a false return from either pass, or an incomplete write,
            // leaves the build marked as failed.
            result = null;
            FloorCounter[] counters = new FloorCounter[]{new FloorCounter(), new FloorCounter(), new FloorCounter(), new FloorCounter()};
            // First pass: fills one counter per material slot with the number of vertices that
            // slot will need (FloorCounter.reserve refuses nothing, so renderTerrainBlocks emits nothing).
            if (TerrainRenderer2.renderTerrainBlocks(counters, render, floor, floor, level, minX, maxX, minZ, maxZ, cancelCheck, params, null)) {
                int[] matCounts = new int[4];
                int total = 0;
                int m = 0;
                // Sums the per-material counts; for example counts 10, 0, 5, 0 give a total of 15.
                while (m < 4) {
                    matCounts[m] = counters[m].count;
                    total += matCounts[m];
                    ++m;
                }
                int stride = TerrainAtlas.floorVertexStride;
                // multiplyExact throws ArithmeticException rather than wrapping on a huge total; a
                // zero total reuses the empty mesh's array.
                byte[] vertexData = total == 0 ? cachedFloorMesh.data : new byte[Math.multiplyExact(total, stride)];
                VertexWriter[] writers = new VertexWriter[4];
                m = 0;
                int offsetBytes = 0;
                // Cuts the shared array into consecutive slices, one per material; with stride s
                // and counts 10, 0, 5, 0 the slices start at 0, 10s, 10s and 15s, and the second
                // and fourth are empty.
                while (m < 4) {
                    int byteLen = matCounts[m] * stride;
                    // Each buffer sees only its own slice, in native byte order, so one writer
                    // cannot spill into the next material's bytes.
                    ByteBuffer buf = ByteBuffer.wrap(vertexData, offsetBytes, byteLen).order(ByteOrder.nativeOrder());
                    writers[m] = new VertexWriter(buf, (float)spanTilesX * 128.0f, (float)spanTilesZ * 128.0f);
                    offsetBytes += byteLen;
                    ++m;
                }
                // Second pass: writes vertices through the writers, with colours taken from a
                // colorizer built from the tiles and params.
                if (TerrainRenderer2.renderTerrainBlocks(writers, render, floor, floor, level, minX, maxX, minZ, maxZ, cancelCheck, params, TerrainUtil.getColorizer(render.tiles, params))) {
                    boolean bufferLimitReached = false;
                    boolean complete = true;
                    m = 0;
                    // Every writer must fill its slice exactly; overflow or leftover bytes mean
                    // the two passes disagreed, and result stays null.
                    while (m < 4) {
                        VertexWriter writer = writers[m];
                        if (writer.overflowed || writer.buffer.hasRemaining()) {
                            complete = false;
                            break;
                        }
                        // The mesh's limit flag is set if any writer reports finished.
                        bufferLimitReached |= writer.finished;
                        ++m;
                    }
                    if (complete) {
                        // A zero total still succeeds, but returns the shared empty mesh instead
                        // of a new one.
                        result = total == 0 ? cachedFloorMesh : new MeshData2(vertexData, matCounts, bufferLimitReached);
                    }
                }
            }
        } else if (cancelCheck.getAsBoolean()) {
            result = null;
        }
        long floorMs = System.nanoTime() - floorStart;
        long shellMs = 0L;
        TerrainData floorBlend = TerrainData.EMPTY;
        // Failed or cancelled builds return at once with empty blend data, zero blend time and the
        // discard flag set to true.
        if (result == null || cancelCheck.getAsBoolean()) {
            return new TerrainChunk(this.chunk, this.generation, this.tileIndices, this.tileCounts, this.lodLevel, this.label, this.startNanos, queueWait, floorMs, 0L, System.nanoTime(), result, floorBlend, true);
        }
        // Blending runs only when the mesh actually has vertex bytes.
        if (result.data.length > 0) {
            long shellStart = System.nanoTime();
            TerrainChunkRequest chunkRef = this.chunk;
            TerrainTile[][][] tiles = chunkRef.state.tiles;
            byte[][][] blockData = chunkRef.state.flags;
            int basePlane = chunkRef.plane;
            Generation blendLevel = this.level;
            // The blend area is 16 tiles from the chunk origin on each axis, so size below is
            // always 16.
            int endX = spanTilesX + 16;
            int endZ = spanTilesZ + 16;
            IntMapCursor blendParams = this.params;
            // Blend data is produced only for non-cached params at quality level 5 or above;
            // otherwise floorBlend stays EMPTY.
            if (!blendParams.nested && blendParams.index >= 5 && tiles != null) {
                // Limits the plane with TerrainUtil.clamp against the highest tile plane index.
                int plane = TerrainUtil.clamp(basePlane, tiles.length - 1);
                int size = Math.max(endX - spanTilesX, endZ - spanTilesZ);
                if (size > 0) {
                    // Four samples per tile per axis: 16 tiles give 64 samples.
                    int samples = size * 4;
                    ColorProvider colorizer = TerrainUtil.getColorizer(tiles, blendParams);
                    SplatGrid grid = colorizer.lightGrid;
                    // Needs a non-empty grid and an area origin that falls inside the colorizer's
                    // width and depth.
                    if (grid != null && grid.entryCount > 0 && endX > 0 && endZ > 0 && spanTilesX < colorizer.sectionX && spanTilesZ < colorizer.sectionZ) {
                        // One bit per plane that each tile of the area blends with
                        int[] cellMasks = new int[size * size];
                        int combinedMask = 0;
                        for (int cellX = 0; cellX < size; cellX++) {
                            for (int cellZ = 0; cellZ < size; cellZ++) {
                                int tileX = spanTilesX + cellX;
                                int tileZ = spanTilesZ + cellZ;
                                TerrainTile[][] planeTiles;
                                TerrainTile[] tileColumn;
                                TerrainTile tile;
                                // Bounds-checked lookup; a missing plane, row or column, or an
                                // index out of range, leaves tile null, and the area plane is used
                                // instead.
                                if (plane >= 0 && plane < tiles.length && (planeTiles = tiles[plane]) != null && tileX >= 0
                                        && tileX < planeTiles.length && (tileColumn = planeTiles[tileX]) != null && tileZ >= 0 && tileZ < tileColumn.length) {
                                    tile = tileColumn[tileZ];
                                } else {
                                    tile = null;
                                }
                                int tilePlane;
                                if (tile != null) {
                                    tilePlane = TerrainUtil.clamp(tile.plane, 3);
                                } else {
                                    tilePlane = TerrainUtil.clamp(plane, 3);
                                }
                                // One bit per plane; for example tilePlane 1 gives 0b0010.
                                int mask = 1 << tilePlane;
                                // Neighbours flagged with bit 2 in the second layer also blend with the plane above
                                if (plane < 3 && blockData != null && blockData.length > 1 && blockData[1] != null) {
                                    // Scans the 3x3 neighbourhood and stops at the first flagged
                                    // neighbour; with tilePlane 1 and plane 1 the mask becomes
                                    // 0b0110.
                                    search:
                                    for (int offsetX = -1; offsetX <= 1; offsetX++) {
                                        int neighbourX = tileX + offsetX;
                                        if (neighbourX >= 0) {
                                            byte[][] flagRows = blockData[1];
                                            if (neighbourX < flagRows.length && flagRows[neighbourX] != null) {
                                                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                                                    int neighbourZ = tileZ + offsetZ;
                                                    if (neighbourZ >= 0) {
                                                        byte[] flagRow = blockData[1][neighbourX];
                                                        if (neighbourZ < flagRow.length && (flagRow[neighbourZ] & 2) == 2) {
                                                            mask = mask | 1 << TerrainUtil.clamp(tilePlane + 1, 3)
                                                                    | 1 << TerrainUtil.clamp(plane + 1, 3);
                                                            break search;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Stored by cellX first, then cellZ; the sampling loops read it
                                // back with the same layout.
                                cellMasks[cellX * size + cellZ] = mask;
                                combinedMask |= mask;
                            }
                        }
                        // Only the four plane bits count; with none set, no blend arrays are made
                        // and floorBlend stays EMPTY.
                        int activeMask = combinedMask & 0xf;
                        if (activeMask != 0) {
                            // Four bytes per sample: 64 x 64 x 4 = 16384 bytes for each of the two
                            // arrays.
                            int byteCount = samples * samples * 4;
                            byte[] primary = new byte[byteCount];
                            byte[] secondary = new byte[byteCount];
                            SplatGrid sourceGrid = colorizer.lightGrid;
                            // Checks whether any grid column near the area holds entries for the active planes
                            boolean hasSources = false;
                            // A quick pre-check over the grid's per-column Z ranges. If it finds
                            // nothing, both arrays stay zero-filled but are still stored below.
                            if ((sourceGrid.rowMask & activeMask) != 0 && samples > 0) {
                                // World units: 128 per tile and 32 per sample, so 64 samples span
                                // 63 x 32 = 2016 units.
                                long worldMinX = spanTilesX * 128L;
                                long worldMinZ = spanTilesZ * 128L;
                                long extent = (samples - 1) * 32L;
                                long worldMaxX = worldMinX + extent;
                                long worldMaxZ = extent + worldMinZ;
                                // Outside the int range the pruning is skipped and sources are
                                // assumed to exist.
                                if (worldMinX >= Integer.MIN_VALUE && worldMinZ >= Integer.MIN_VALUE && worldMaxX <= Integer.MAX_VALUE
                                        && worldMaxZ <= Integer.MAX_VALUE) {
                                    long margin = 4;
                                    long bias = -2;
                                    // Subtracting margin and bias gives cell/32 - 2 to cell/32 +
                                    // 6; with spanTilesX 0 the range is -2..69, the same reach as
                                    // the aligned sampling path.
                                    long cellMinX = worldMinX / 32L - margin - bias;
                                    long cellMaxX = worldMaxX / 32L + margin - bias;
                                    long cellMinZ = worldMinZ / 32L - margin - bias;
                                    long cellMaxZ = worldMaxZ / 32L + margin - bias;
                                    // An area wholly before or past the grid leaves hasSources
                                    // false.
                                    if (cellMaxX >= 0L && cellMaxZ >= 0L) {
                                        int gridWidth = sourceGrid.width;
                                        if (cellMinX < gridWidth) {
                                            int gridDepth = sourceGrid.height;
                                            if (cellMinZ < gridDepth) {
                                                int fromX = (int) Math.max(0L, cellMinX);
                                                int toX = (int) Math.min(gridWidth - 1, cellMaxX);
                                                int fromZ = (int) Math.max(0L, cellMinZ);
                                                int toZ = (int) Math.min(gridDepth - 1, cellMaxZ);
                                                scan:
                                                for (int layer = 0; layer < 4; layer++) {
                                                    if ((sourceGrid.rowMask & activeMask & 1 << layer) != 0) {
                                                        for (int x = fromX; x <= toX; x++) {
                                                            int columnIndex = layer * gridWidth + x;
                                                            // A column counts when its occupied Z range overlaps
                                                            // fromZ..toZ.
                                                            if (sourceGrid.rowMin[columnIndex] <= toZ && sourceGrid.rowMax[columnIndex] >= fromZ) {
                                                                hasSources = true;
                                                                break scan;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    hasSources = true;
                                }
                            }
                            if (hasSources) {
                                // Scratch accumulators from TerrainUtil; four are used and each is
                                // reset before use, so earlier contents do not matter.
                                WeightAccumulator[] accumulators = (WeightAccumulator[]) TerrainUtil.ENTRY_SCRATCH.get();
                                for (int sampleX = 0; sampleX < samples; sampleX++) {
                                    int cellX = sampleX / 4;
                                    // sampleZ steps by four: each pass produces the four Z samples
                                    // of one tile, so sampleZ / 4 indexes that tile's mask.
                                    for (int sampleZ = 0; sampleZ < samples; sampleZ += 4) {
                                        int mask = cellMasks[cellX * size + sampleZ / 4];
                                        // For example sampleX 1 and sampleZ 4 give (64 + 4) x 4 =
                                        // 272.
                                        int outOffset = (sampleX * samples + sampleZ) * 4;
                                        SplatGrid cellGrid = colorizer.lightGrid;
                                        int worldX = sampleX * 32 + spanTilesX * 128;
                                        int worldZ = sampleZ * 32 + spanTilesZ * 128;
                                        int[] columnMaxZ = cellGrid.rowMax;
                                        int[] columnMinZ = cellGrid.rowMin;
                                        int gridDepth = cellGrid.height;
                                        int gridWidth = cellGrid.width;
                                        // The fast path needs non-negative, 32-aligned
                                        // coordinates, and worldZ at most Integer.MAX_VALUE - 96
                                        // so that the fourth sample at worldZ + 96 cannot
                                        // overflow; otherwise each sample is computed on its own.
                                        if (worldX >= 0 && worldZ >= 0
                                                && (worldZ <= 2147483551 && (worldX & 0x1f) == 0 && (worldZ & 0x1f) == 0)) {
                                            // Aligned samples: one pass over the grid feeds all four samples of the row
                                            WeightAccumulator first = accumulators[0];
                                            WeightAccumulator second = accumulators[1];
                                            WeightAccumulator third = accumulators[2];
                                            WeightAccumulator fourth = accumulators[3];
                                            first.clear();
                                            second.clear();
                                            third.clear();
                                            fourth.clear();
                                            int gridX = worldX / 32;
                                            // Grid columns sit two cells off world cells, hence
                                            // the +2. X spans centerX - 4 to centerX + 4; Z runs
                                            // from centerZ - 4 to centerZ + 7, the last sample's
                                            // centre plus 4.
                                            int centerX = gridX + 2;
                                            int gridZ = worldZ / 32;
                                            int centerZ = gridZ + 2;
                                            int fromX = Math.max(0, gridX - 2);
                                            int toX = Math.min(gridWidth - 1, gridX + 6);
                                            int fromZ = Math.max(0, gridZ - 2);
                                            int toZ = Math.min(gridDepth - 1, gridZ + 9);
                                            for (int layer = 0; layer < 4; layer++) {
                                                if ((cellGrid.rowMask & mask & 1 << layer) != 0) {
                                                    for (int x = fromX; x <= toX; x++) {
                                                        int distX = Math.abs(x - centerX);
                                                        int columnIndex = layer * gridWidth + x;
                                                        int z = Math.max(fromZ, columnMinZ[columnIndex]);
                                                        int lastZ = Math.min(toZ, columnMaxZ[columnIndex]);
                                                        int cell = columnIndex * gridDepth + z;
                                                        while (z <= lastZ) {
                                                            int entry = cellGrid.findSlot(cell);
                                                            if (entry >= 0) {
                                                                int distZ = z - centerZ;
                                                                float firstFalloff;
                                                                // The falloff is distX + 1 + |distZ| within four
                                                                // rows, and 0 outside, which means skip; distX 1 and
                                                                // distZ -2 give 4, so the weight is divided by 4.
                                                                if (Math.abs(distZ) <= 4) {
                                                                    firstFalloff = distX + 1.0F + Math.abs(distZ);
                                                                } else {
                                                                    firstFalloff = 0.0F;
                                                                }
                                                                // Each later sample sits one cell further along Z,
                                                                // so its distance is one less than the previous
                                                                // sample's.
                                                                int secondDistZ = distZ - 1;
                                                                float secondFalloff;
                                                                if (Math.abs(secondDistZ) <= 4) {
                                                                    secondFalloff = distX + 1.0F + Math.abs(secondDistZ);
                                                                } else {
                                                                    secondFalloff = 0.0F;
                                                                }
                                                                int thirdDistZ = distZ - 2;
                                                                float thirdFalloff;
                                                                if (Math.abs(thirdDistZ) <= 4) {
                                                                    thirdFalloff = distX + 1.0F + Math.abs(thirdDistZ);
                                                                } else {
                                                                    thirdFalloff = 0.0F;
                                                                }
                                                                distZ -= 3;
                                                                float fourthFalloff;
                                                                if (Math.abs(distZ) <= 4) {
                                                                    fourthFalloff = distX + 1.0F + Math.abs(distZ);
                                                                } else {
                                                                    fourthFalloff = 0.0F;
                                                                }
                                                                // Follows the cell's entry chain through next until
                                                                // it reaches a negative index.
                                                                for (; entry >= 0; entry = cellGrid.entryNext[entry]) {
                                                                    int color = cellGrid.entryStamp[entry];
                                                                    float weight = cellGrid.entryWeight[entry];
                                                                    if (firstFalloff > 0.0F) {
                                                                        first.addWeight(color, weight / firstFalloff);
                                                                    }
                                                                    if (secondFalloff > 0.0F) {
                                                                        second.addWeight(color, weight / secondFalloff);
                                                                    }
                                                                    if (thirdFalloff > 0.0F) {
                                                                        third.addWeight(color, weight / thirdFalloff);
                                                                    }
                                                                    if (fourthFalloff > 0.0F) {
                                                                        fourth.addWeight(color, weight / fourthFalloff);
                                                                    }
                                                                }
                                                            }
                                                            z++;
                                                            cell++;
                                                        }
                                                    }
                                                }
                                            }
                                            for (int sample = 0; sample < 4; sample++) {
                                                // Each sample takes a 4-byte slot after outOffset in
                                                // both output arrays.
                                                SplatGrid.encodeTopWeights(primary, secondary, sample * 4 + outOffset, blendLevel, accumulators[sample]);
                                            }
                                        } else {
                                            for (int sample = 0; sample < 4; sample++) {
                                                int sampleOffset = sample * 4 + outOffset;
                                                WeightAccumulator accumulator = accumulators[sample];
                                                accumulator.clear();
                                                int gridX = worldX / 32;
                                                int gridZ = (sample * 32 + worldZ) / 32;
                                                // The offsets are kept within ±4, and the column
                                                // index gridX + offsetX + 2 is kept within
                                                // 0..width-1; Z is bounded the same way against
                                                // depth.
                                                int fromX = Math.max(-4, -2 - gridX);
                                                int toX = Math.min(4, gridWidth - 3 - gridX);
                                                int fromZ = Math.max(-4, -2 - gridZ);
                                                int toZ = Math.min(4, gridDepth - 3 - gridZ);
                                                for (int layer = 0; layer < 4; layer++) {
                                                    if ((mask & cellGrid.rowMask & 1 << layer) != 0) {
                                                        for (int offsetX = fromX; offsetX <= toX; offsetX++) {
                                                            int distX = Math.abs(offsetX);
                                                            int columnIndex = layer * gridWidth + gridX + offsetX + 2;
                                                            int originZ = gridZ + 2;
                                                            // Narrowed further to the part of the column that
                                                            // holds entries, measured from originZ.
                                                            int offsetZ = Math.max(fromZ, columnMinZ[columnIndex] - originZ);
                                                            int lastOffsetZ = Math.min(toZ, columnMaxZ[columnIndex] - originZ);
                                                            // The starting cell comes from StringUtil.gridIndex
                                                            // and then moves forward by one for each Z offset.
                                                            int cell = StringUtil.gridIndex(columnIndex, gridDepth, originZ, offsetZ);
                                                            while (offsetZ <= lastOffsetZ) {
                                                                // Same falloff as the fast path; the ±4 bounds
                                                                // already keep every offset in range.
                                                                float falloff = distX + 1.0F + Math.abs(offsetZ);
                                                                for (int entry = cellGrid.findSlot(cell); entry >= 0; entry = cellGrid.entryNext[entry]) {
                                                                    accumulator.addWeight(cellGrid.entryStamp[entry], cellGrid.entryWeight[entry] / falloff);
                                                                }
                                                                offsetZ++;
                                                                cell++;
                                                            }
                                                        }
                                                    }
                                                }
                                                SplatGrid.encodeTopWeights(primary, secondary, sampleOffset, blendLevel, accumulator);
                                            }
                                        }
                                    }
                                }
                            }
                            // Stores the samples with their count, tile size, world origin and
                            // plane; this is reached whether or not any source was found.
                            floorBlend = new TerrainData(true, samples, size, spanTilesX * 128, spanTilesZ * 128, plane, primary, secondary);
                        }
                    }
                }
            }
            shellMs = System.nanoTime() - shellStart;
        }
        long completedAt = System.nanoTime();
        // The discard flag is set when the build was cancelled or when the level's revision
        // changed after the start.
        return new TerrainChunk(this.chunk, this.generation, this.tileIndices, this.tileCounts, this.lodLevel, this.label, this.startNanos, queueWait, floorMs, shellMs, completedAt, result, floorBlend, cancelCheck.getAsBoolean() || capturedSettingsGeneration != this.level.revision);
    }

    @Override
    public final void onFailure(int renderTileIndex, Throwable failure) {
        // Passes the chunk key and request id so the manager can match the failure to its pending
        // entry.
        this.manager.onBuildFailed(this.chunk.key, this.requestId, this.chunk, renderTileIndex, failure);
    }

    @Override
    public final boolean matches(Object value) {
        TerrainChunk chunk = (TerrainChunk)value;
        boolean matches = false;
        // A result from an older generation, or built with settings that differ from the current
        // quality, blend, cache or tile-table settings, is treated as null below.
        if (this.epoch == this.level.generation.get()) {
            IntMapCursor params = this.params;
            boolean useCache = this.useCache;
            int qualityLevel = GameClient.getDetailLevel();
            // Blending is expected on only for non-cached builds with a positive render option.
            boolean blendEnabled = !useCache && GameClient.renderOption > 0;
            int[] tileTable = TextureRaster.colorTable;
            // The tile table is compared by reference, so a reloaded table makes the result not
            // match.
            matches = params.index == qualityLevel && params.hasNext == blendEnabled && params.nested == useCache && params.data == tileTable;
        }
        TerrainChunkManager m = this.manager;
        TerrainChunkRequest chunkRef = this.chunk;
        long key = chunkRef.key;
        long requestId = this.requestId;
        TerrainChunkRequest scheduledChunk = chunkRef;
        // A mismatched result is dropped, but the bookkeeping below still runs so the key can be
        // finished.
        if (!matches) {
            chunk = null;
        }
        Long currentRequest = (Long) m.keyStamps.get(key);
        // Only the latest request still pending for this exact chunk may apply; superseded results
        // return false and leave the manager's state unchanged.
        if (currentRequest == null || currentRequest != requestId || !m.loadingKeys.contains(key) || m.chunksByKey.get(key) != scheduledChunk) {
            return false;
        }
        // Clears every pending entry for the key and keeps any replacement state that was queued
        // for it.
        m.loadingKeys.remove(key);
        m.chunksByKey.remove(key);
        TerrainChunkRequest replacement = (TerrainChunkRequest) m.requestedChunks.remove(key);
        m.keyStamps.remove(key);
        m.snapshotDirty = true;
        Camera cameraRender = GameClient.focusRender;
        // With the fast path on and a suspended, camera-locked focus render, the key is finished
        // as unsuccessful and nothing is uploaded.
        if (m.fastPath && cameraRender != null && cameraRender.paused && TerrainChunkManager.isCameraLocked(cameraRender)) {
            m.releaseAndRetire(key, false);
            return false;
        }
        // Rejects null, mismatched, default-data or invalid-count results, and results whose stamp
        // or epoch no longer matches the manager.
        if (chunk == null || chunk.chunk != scheduledChunk || chunk.usesDefaultData || !TerrainChunkManager.keysMatch(chunk.primaryIndices, chunk.secondaryIndices) || chunk.stamp != m.generation || chunk.chunk.writeEpoch != m.writeEpoch) {
            m.releaseAndRetire(key, false);
            return false;
        }
        // A replacement is usable only for the same key and the current epoch.
        boolean replacementOk = replacement != null && replacement.key == chunk.chunk.key && replacement.writeEpoch == m.writeEpoch;
        boolean sameScene = replacementOk && replacement.stateId == m.currentStateKey && replacement.state == m.currentState;
        boolean sameLoadedRegion = false;
        if (replacementOk) {
            Camera replacementRender = replacement.state;
            // The region counts only if the replacement shares the scheduled render state, that
            // state is loaded and loadable, and it appears among the visible renders.
            if (replacementRender == scheduledChunk.state && replacementRender.built && m.isActive()) {
                for (Camera visible : GameClient.loadedStates()) {
                    if (visible == replacementRender) {
                        sameLoadedRegion = true;
                        break;
                    }
                }
            }
        }
        TerrainChunkRequest uploadTarget = replacement;
        // With neither condition met, a fresh region chunk is built against the live render,
        // provided the render is neither loading nor suspended.
        if (!sameScene && !sameLoadedRegion) {
            TerrainChunkRequest pc = chunk.chunk;
            Camera liveRender = m.currentState;
            if (pc.pendingSince != 0L || liveRender == null || !liveRender.built || liveRender.paused || !m.isActive()) {
                uploadTarget = null;
            } else {
                int plane = pc.plane;
                int tileX = pc.tileX;
                int tileZ = pc.tileZ;
                int rw = GridMath.regionWidth(liveRender);
                int rd = GridMath.regionDepth(liveRender);
                int absOX = liveRender.originX + m.focusTileX;
                int absOZ = liveRender.originY + m.focusTileZ;
                long epoch = m.writeEpoch;
                // Clips the 16-tile chunk to the region; with tileX = originX + 10 and rw 20 this
                // gives columns 10..20.
                int rx0 = Math.max(0, tileX - liveRender.originX);
                int rz0 = Math.max(0, tileZ - liveRender.originY);
                int rx1 = Math.min(rw, tileX + 16 - liveRender.originX);
                int rz1 = Math.min(rd, tileZ + 16 - liveRender.originY);
                if (rx1 <= rx0 || rz1 <= rz0) {
                    uploadTarget = null;
                } else {
                    // Squared distance from the chunk centre (tile + 8) to the offset origin; dx 3
                    // and dz 4 give 25.
                    int dx = tileX + 8 - absOX;
                    int dz = tileZ + 8 - absOZ;
                    uploadTarget = TerrainChunkManager.makeChunk(liveRender, plane, tileX, tileZ, rw, rd, epoch, dx * dx + dz * dz, 0);
                }
            }
        }
        // A chunk that is still pending and has no target cannot be placed, so the key is finished
        // as unsuccessful.
        if (uploadTarget == null && chunk.chunk.pendingSince != 0L) {
            m.releaseAndRetire(key, false);
            return false;
        }
        // Otherwise the built chunk itself becomes the target.
        if (uploadTarget == null) {
            uploadTarget = chunk.chunk;
        }
        TerrainChunkRequest uploadMeta = chunk.chunk;
        long uploadStart = System.nanoTime();
        // Clamped at zero so that the drain wait is never negative.
        long drainWait = Math.max(0L, uploadStart - chunk.completedAt);
        // An empty result on a chunk with tile data is cached as empty (markFailed), with no new
        // TerrainRenderState2.
        if (chunk.isEmpty() && TerrainChunkManager.hasTileData(uploadMeta)) {
            m.markFailed(uploadMeta, uploadTarget);
        } else {
            TerrainRenderState2 state = new TerrainRenderState2(uploadMeta, uploadTarget);
            // Only RuntimeException is caught: the partial state is released, the key is finished
            // as failed and false is returned.
            try {
                state.upload(chunk);
            } catch (RuntimeException ex) {
                state.release();
                m.releaseAndRetire(uploadMeta.key, false);
                System.err.println("[TerrainChunkAsync] upload failed key=" + uploadMeta.key + ": " + String.valueOf(ex));
                return false;
            }
            // Marks the new state with the manager's current frame counter.
            state.pendingCount = m.frameCounter;
            // The new state takes the map slot before the old one is released, and the key leaves
            // all loading bookkeeping.
            TerrainRenderState2 old = (TerrainRenderState2) m.chunkStates.put(uploadMeta.key, state);
            m.chunksByKey.remove(uploadMeta.key);
            m.loadingKeys.remove(uploadMeta.key);
            m.keyStamps.remove(uploadMeta.key);
            if (old != null) {
                old.release();
            }
            m.releaseAndRetire(uploadMeta.key, true);
            m.trimFailedCache();
        }
        long uploadElapsed = System.nanoTime() - uploadStart;
        // Adds upload, floor and blend times into the running stats fields.
        FrameTiming s = m.frameTiming;
        s.elapsed += uploadElapsed;
        s.startTime += chunk.floorNanos;
        s.endTime += chunk.blendNanos;
        if (TerrainChunkManager.DEEP_TRACE) {
            // The vertex count is the vertex bytes divided by the floor vertex stride.
            int vertexCount = chunk.vertexBytes.length / TerrainAtlas.floorVertexStride;
            System.out.println(String.format(Locale.US, "[TerrainChunkAsync] applied reason=%s startWait=%.1fms buildFloor=%.1fms blend=%.1fms drainWait=%.1fms wait=%.1fms upload=%.1fms verts=%d plane=%d chunk=%d..%d,%d..%d texIds=%d emptyCached=%s", chunk.materialName, (double)chunk.queueWait / 1000000.0, (double)chunk.floorNanos / 1000000.0, (double)chunk.blendNanos / 1000000.0, (double)drainWait / 1000000.0, (double)(System.nanoTime() - chunk.startNanos) / 1000000.0, (double)uploadElapsed / 1000000.0, vertexCount, chunk.chunk.plane, chunk.chunk.minX, chunk.chunk.maxX, chunk.chunk.minZ, chunk.chunk.maxZ, chunk.indexCount, m.isBuilt(uploadTarget) && m.loadingKeys.contains(chunk.chunk.key)));
        }
        return true;
    }

    @Override
    public final long estimateSize(Object value) {
        TerrainChunk chunk = (TerrainChunk)value;
        long total = 0L;
        // A null result or default data counts as 0 bytes. Otherwise vertex bytes plus 4 per
        // float, plus both blend arrays when valid; for 64 samples those add 2 x 16384.
        if (chunk != null && !chunk.usesDefaultData) {
            total = chunk.vertexBytes.length + chunk.floatData.length * 4L;
            TerrainData blend = chunk.floorBlend;
            if (blend.valid) {
                total += (long)blend.primaryData.length + (long)blend.secondaryData.length;
            }
        }
        return total;
    }
}
