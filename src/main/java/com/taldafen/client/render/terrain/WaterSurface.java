/*
 * Builds a single triangle mesh covering a set of water tiles, with positions in 128-unit steps
 * relative to a chunk origin. prepareHeightData reads ground heights at each tile's four corners
 * from the world for this plane, lifts them and keeps distinct values per corner. build averages
 * those samples over a neighborhood per corner and emits two triangles per tile, with color, alpha
 * and atlas layer taken from the profile and quality settings. Changing the tile set clears both
 * the built and prepared flags so the next build redoes both steps.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.taldafen.client.model.Client;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.light.LightManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One merged water mesh for a set of tiles, positioned relative to a chunk origin.
 */
public final class WaterSurface {

    /* pos(3) + RGBA(4) + normal(3) + uv(2) + texture layer(1) + two unused zeros. */
    private static final int FLOATS = 15;
    /**
     * World units along one tile edge; local tile coordinates are multiplied by it to get vertex X
     * and Z.
     */
    private static final int TILE = 128;

    public final int plane;
    public final int chunkOriginX;
    public final int chunkOriginY;
    public final int overlayTextureId;
    public final int areaColor;
    public final WaterAreaRegistry.WaterProfile profile;

    /**
     * Each tile is packed as X in the high 16 bits and Y in the low 16; decoding uses >>> 16 and &
     * 0xFFFF, so coordinates must lie in 0..65535.
     */
    private final IntArray tiles = new IntArray(64);
    /**
     * Keyed by a packed local corner; each list holds the distinct heights recorded at that
     * corner.
     */
    private final Map<Integer, FloatArray> heightSamples = new HashMap<Integer, FloatArray>();
    private Mesh mesh;
    private int vertexCount;
    private boolean built;
    private boolean heightPrepared;
    /**
     * Running sum and count over every distinct sample at all corners, used by
     * averageRegisteredHeight.
     */
    private float registeredHeightSum;
    private int registeredHeightCount;

    public WaterSurface(int plane, int chunkOriginX, int chunkOriginY, int overlayTextureId,
                        int areaColor, WaterAreaRegistry.WaterProfile profile) {
        this.plane = plane;
        this.chunkOriginX = chunkOriginX;
        this.chunkOriginY = chunkOriginY;
        this.overlayTextureId = overlayTextureId;
        this.areaColor = areaColor;
        this.profile = profile;
    }

    public void addTile(int absTileX, int absTileY) {
        // No duplicate check: a repeated tile emits its two triangles twice.
        tiles.add((absTileX << 16) | (absTileY & 0xFFFF));
        built = false;
        heightPrepared = false;
    }

    /**
     * Replaces the tile set; the mesh and height data are rebuilt only when the new set differs.
     */
    public void replaceTiles(IntArray newTiles) {
        // Order-sensitive: the same tiles in a different order count as a change and force a
        // rebuild.
        boolean same = tiles.size == newTiles.size;
        if (same) {
            for (int i = 0; i < tiles.size; i++) {
                if (tiles.get(i) != newTiles.get(i)) {
                    same = false;
                    break;
                }
            }
        }
        if (same) return;
        tiles.clear();
        for (int i = 0; i < newTiles.size; i++) {
            tiles.add(newTiles.get(i));
        }
        built = false;
        heightPrepared = false;
    }

    public int tileCount() { return tiles.size; }

    /**
     * Build the merged water mesh. Returns false when no height samples or no vertices are available.
     */
    public boolean build(WorldController world) {
        // A failed build leaves built false, so the next call tries again.
        if (built && mesh != null) return vertexCount > 0;
        if (!prepareHeightData(world)) return false;
        // Capacity hint: six vertices per tile.
        FloatArray out = new FloatArray(tiles.size * 6 * FLOATS);
        for (int i = 0; i < tiles.size; i++) {
            int packed = tiles.get(i);
            emitTile(out, packed >>> 16, packed & 0xFFFF);
        }
        // Tiles skipped during height preparation still emit six vertices, so this equals six
        // times the tile count.
        vertexCount = out.size / FLOATS;
        if (vertexCount <= 0) return false;
        // The mesh is reused when it is large enough and replaced only when it must grow.
        if (mesh == null || mesh.getMaxVertices() < vertexCount) {
            if (mesh != null) mesh.dispose();
            mesh = TerrainRenderer.newWorldMesh(vertexCount);
        }
        mesh.setVertices(out.items, 0, out.size);
        built = true;
        return true;
    }

    private boolean prepareHeightData(WorldController world) {
        // Once prepared, a run that found no usable tiles keeps returning false until the tile set
        // changes. The early returns below leave the flag unset, so those cases are retried.
        if (heightPrepared) return registeredHeightCount > 0;
        heightSamples.clear();
        registeredHeightSum = 0f;
        registeredHeightCount = 0;
        if (world == null || world.pixelHeightGroundArray == null || tiles.size == 0) return false;

        int[][] heights;
        // A plane outside the array, including a negative one, ends preparation with false.
        try {
            heights = world.pixelHeightGroundArray[plane];
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        if (heights == null) return false;

        for (int i = 0; i < tiles.size; i++) {
            int packed = tiles.get(i);
            int absTileX = packed >>> 16;
            int absTileY = packed & 0xFFFF;
            // Four corners are read, so both X+1 and Y+1 must be inside the height arrays.
            if (absTileX + 1 >= heights.length) continue;
            int[] colA = heights[absTileX];
            int[] colB = heights[absTileX + 1];
            if (colA == null || colB == null) continue;
            if (absTileY + 1 >= colA.length || absTileY + 1 >= colB.length) continue;

            int localTileX = absTileX - chunkOriginX;
            int localTileY = absTileY - chunkOriginY;
            // Every sample is lifted by the profile offset plus 2.
            float lift = profile.heightOffset + 2f;
            registerHeightSample(localTileX, localTileY, colA[absTileY] + lift);
            registerHeightSample(localTileX + 1, localTileY, colB[absTileY] + lift);
            registerHeightSample(localTileX + 1, localTileY + 1, colB[absTileY + 1] + lift);
            registerHeightSample(localTileX, localTileY + 1, colA[absTileY + 1] + lift);
        }
        heightPrepared = true;
        return registeredHeightCount > 0;
    }

    private void registerHeightSample(int localTileX, int localTileY, float height) {
        // Masking wraps negative local coordinates (for example -1 becomes 0xFFFF);
        // sampleWaterHeight applies the same mask, so lookups stay consistent.
        int key = ((localTileX & 0xFFFF) << 16) | (localTileY & 0xFFFF);
        FloatArray vals = heightSamples.get(key);
        if (vals == null) {
            vals = new FloatArray(2);
            heightSamples.put(key, vals);
        }
        // Exact float equality deduplicates shared corners. Two neighboring tiles reporting the
        // same height count once; differing heights are all kept.
        for (int i = 0; i < vals.size; i++) {
            if (vals.get(i) == height) return;
        }
        vals.add(height);
        registeredHeightSum += height;
        registeredHeightCount++;
    }

    /**
     * Averages every sample in the square of the given radius plus one extra term, heightBoost
     * plus the maximum. With radius 0, samples 10 and 14 and boost 2, this gives (10+14+2+14)/3 ≈
     * 13.33.
     */
    private float sampleWaterHeight(int localTileX, int localTileY) {
        float sum = 0f;
        float maxHeight = -Float.MAX_VALUE;
        int count = 0;
        int radius = profile.heightSampleRadius;
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oy = -radius; oy <= radius; oy++) {
                int key = (((localTileX + ox) & 0xFFFF) << 16) | ((localTileY + oy) & 0xFFFF);
                FloatArray vals = heightSamples.get(key);
                if (vals == null) continue;
                for (int i = 0; i < vals.size; i++) {
                    float h = vals.get(i);
                    sum += h;
                    count++;
                    if (h > maxHeight) maxHeight = h;
                }
            }
        }
        // With no samples nearby, the corner sits at height 0.
        if (count <= 0) return 0f;
        sum += profile.heightBoost + maxHeight;
        return sum / (count + 1);
    }

    private void emitTile(FloatArray out, int absTileX, int absTileY) {
        int localTileX = absTileX - chunkOriginX;
        int localTileY = absTileY - chunkOriginY;
        float h00 = sampleWaterHeight(localTileX, localTileY);
        float h10 = sampleWaterHeight(localTileX + 1, localTileY);
        float h11 = sampleWaterHeight(localTileX + 1, localTileY + 1);
        float h01 = sampleWaterHeight(localTileX, localTileY + 1);
        int x0 = localTileX * TILE, x1 = (localTileX + 1) * TILE;
        int z0 = localTileY * TILE, z1 = (localTileY + 1) * TILE;

        // Two triangles, (x1,z1)-(x0,z1)-(x0,z0) and (x1,z1)-(x0,z0)-(x1,z0), with UVs running
        // 0..1 across the tile.
        vertex(out, x1, h11, z1, 1f, 1f);
        vertex(out, x0, h01, z1, 0f, 1f);
        vertex(out, x0, h00, z0, 0f, 0f);
        vertex(out, x1, h11, z1, 1f, 1f);
        vertex(out, x0, h00, z0, 0f, 0f);
        vertex(out, x1, h10, z0, 1f, 0f);
    }

    private void vertex(FloatArray out, int wx, float wy, int wz, float u, float v) {
        // An override of -1 means the area color is used.
        int color = profile.surfaceColorOverride == -1 ? areaColor : profile.surfaceColorOverride;
        float r = ((color >> 16) & 0xFF) * (1f / 255f);
        float g = ((color >> 8) & 0xFF) * (1f / 255f);
        float b = (color & 0xFF) * (1f / 255f);
        // Lowest light quality adds a flat alpha boost; low reflection quality scales the profile alpha by its fresnel weight.
        int qualityBoost = LightManager.instance().qualityIndex() <= 0 ? 75 : 0;
        float fresnelWeight = Client.waterReflectionQuality <= 1 ? profile.fresnelWeight : 1f;
        // For example, at light quality index 0 with reflection quality 1, waterAlpha 100 and
        // fresnelWeight 0.5, alpha becomes 75+50 = 125, clamped to 0..255.
        int alpha = clamp(Math.round(qualityBoost + profile.waterAlpha * fresnelWeight), 0, 255);
        float a = alpha * (1f / 255f);
        // UVs repeat by the texture's scale; a negative atlas layer falls back to layer 0.
        float scale = TextureMaterials.uvScale(overlayTextureId);
        int texLayer = Math.max(0, TerrainRenderer.worldAtlasLayerFor(overlayTextureId));

        // [x,y,z, r,g,b,a, nx,ny,nz, u,v, layer, 0, 0]
        out.add(wx);
        out.add(wy);
        out.add(wz);
        out.add(r);
        out.add(g);
        out.add(b);
        out.add(a);
        // Every vertex has a flat up normal (0,1,0).
        out.add(0f);
        out.add(1f);
        out.add(0f);
        out.add(u * scale);
        out.add(v * scale);
        out.add(texLayer);
        out.add(0f);
        out.add(0f);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Average registered height or NaN if no samples have registered yet. */
    public float averageRegisteredHeight(WorldController world) {
        // Gives NaN when preparation fails or no sample was registered.
        if (prepareHeightData(world) && registeredHeightCount > 0) {
            return registeredHeightSum / registeredHeightCount;
        }
        return Float.NaN;
    }

    /** Squared distance from the chunk center tile to a tile position. */
    public float distanceSqToTile(float tileX, float tileY) {
        // The reference point is the origin offset by 4 tiles on each axis, in tile units.
        float cx = chunkOriginX + 4f;
        float cy = chunkOriginY + 4f;
        float dx = cx - tileX;
        float dy = cy - tileY;
        return dx * dx + dy * dy;
    }

    public float modelX() { return chunkOriginX * TILE; }
    /**
     * Rounds half the wave strength; for example, 5 gives 2.5, which rounds to 3.
     */
    public float modelY() { return Math.round(profile.waveStrength * 0.5f); }
    public float modelZ() { return chunkOriginY * TILE; }

    public void render(ShaderProgram shader) {
        // Draws nothing until a build has produced vertices.
        if (mesh == null || vertexCount <= 0) return;
        mesh.render(shader, com.badlogic.gdx.graphics.GL20.GL_TRIANGLES, 0, vertexCount);
    }

    public int vertexCount() { return vertexCount; }

    public boolean isBuilt() { return built && mesh != null && vertexCount > 0; }

    public void dispose() {
        if (mesh != null) {
            mesh.dispose();
            mesh = null;
        }
        // Height data is kept, so a later build re-emits the mesh without reading the world again.
        built = false;
        vertexCount = 0;
    }
}
