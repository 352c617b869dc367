/*
 * Turns the ground tiles of a range of planes into one flat float array of triangle vertices, 15
 * floats per vertex and six vertices per square tile. buildPlanes sizes a FloatArray and calls
 * appendPlane for each plane. appendPlane builds a WaterColorBlendMap for that plane, then walks
 * each tile, filters it by TileAlpha and pass, and emits cut or square tiles through vertex. When
 * Client.waterReflectionQuality is positive, water tiles raise vertex heights and tint nearby
 * vertices with a blended water floor colour; otherwise colours come from Rasterizer.hsl2rgb. An
 * optional BooleanSupplier is polled throughout, and cancellation at any point returns the shared
 * empty array. collectTextureIds walks the same tile ranges to gather distinct texture ids.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.ground.Ground;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.unknown.CutTile;
import com.taldafen.client.unknown.SquareTile;
import com.taldafen.client.view.Rasterizer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Builds a flat triangle mesh for a region's terrain from the ground tiles of a
 * range of planes. Square tiles become two triangles, cut tiles emit their own
 * triangle lists; colours come from the Rasterizer HSL lookup table or, near
 * water, from a blended water floor colour.
 */
public final class TerrainMeshBuilder {

    /** floats per vertex: position(3) + rgba(4) + normal(3) + uv(2) + texture layer(1) + two zeros(2). */
    public static final int FLOATS_PER_VERTEX = 15;

    /**
     * World units per tile edge; emitCutTile's >> 7 divides by this to get a tile index, and the
     * water map uses TILE / 4, or 32 units, as its cell size.
     */
    private static final int TILE = 128;
    /**
     * Caps the initial capacity at 8192 vertices (122880 / 15); the FloatArray still grows past
     * this when a range needs more.
     */
    private static final int MAX_INITIAL_FLOAT_CAPACITY = 122880;
    /**
     * Shared by every early and cancelled return, so callers get this same zero-length instance.
     */
    private static final float[] EMPTY_FLOATS = new float[0];

    /** Colour value marking a transparent tile colour. */
    private static final int TRANSPARENT = 12345678;

    /**
     * Only static members, so no instances are made.
     */
    private TerrainMeshBuilder() {
    }

    /** Convenience for single-plane meshes. */
    public static int[] collectTextureIds(WorldController wc, int plane) {
        // Passes the same plane as both ends of an inclusive range.
        return collectTextureIds(wc, plane, plane);
    }

    /** Collects every distinct non-negative ground texture id used by a plane range. */
    public static int[] collectTextureIds(WorldController wc, int planeLo, int planeHi) {
        // Integer.MAX_VALUE ends are clamped per plane and per column to the real array sizes.
        return collectTextureIds(wc, planeLo, planeHi, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Ends are exclusive; the returned order is IntSet iteration order, not sorted, and each id
     * appears once.
     */
    public static int[] collectTextureIds(WorldController wc, int planeLo, int planeHi, int startX, int endX,
                                          int startY, int endY) {
        IntSet ids = new IntSet();
        if (wc == null || wc.groundArray == null) {
            return new int[0];
        }
        // Negative plane bounds start at 0, and the loop stops at the ground array's length, so an
        // out-of-range planeHi is safe.
        for (int p = Math.max(0, planeLo); p <= planeHi && p < wc.groundArray.length; p++) {
            Ground[][] gp;
            try {
                gp = wc.groundArray[p];
            } catch (ArrayIndexOutOfBoundsException e) {
                continue;
            }
            if (gp == null) {
                continue;
            }
            int sx = clamp(startX, 0, gp.length);
            // Using sx as the lower bound makes the range empty instead of reversed when endX is
            // at or below startX.
            int ex = clamp(endX, sx, gp.length);
            for (int x = sx; x < ex; x++) {
                Ground[] col = gp[x];
                if (col == null) {
                    continue;
                }
                // Y bounds are clamped per column because each column has its own length.
                int sy = clamp(startY, 0, col.length);
                int ey = clamp(endY, sy, col.length);
                for (int y = sy; y < ey; y++) {
                    Ground g = col[y];
                    if (g == null) {
                        continue;
                    }
                    // Negative texture ids are skipped and never added.
                    if (g.squareTile != null && g.squareTile.groundTexture >= 0) {
                        ids.add(g.squareTile.groundTexture);
                    }
                    if (g.cutTile != null && g.cutTile.groundTextures != null) {
                        for (int texture : g.cutTile.groundTextures) {
                            if (texture >= 0) ids.add(texture);
                        }
                    }
                }
            }
        }
        IntArray out = ids.iterator().toArray();
        return out.toArray();
    }

    /** Convenience for single-plane meshes. */
    public static float[] buildPlane(WorldController wc, int plane, TerrainAtlas atlas) {
        return buildPlanes(wc, plane, plane, atlas);
    }

    /** Builds one mesh from all planes in the given range. */
    public static float[] buildPlanes(WorldController wc, int planeLo, int planeHi, TerrainAtlas atlas) {
        // With a null TileAlpha every tile has alpha 1, so only the opaque pass emits anything.
        return buildPlanes(wc, planeLo, planeHi, atlas, null, false);
    }

    /**
     * With a null tileAlpha and translucentPass true the result is empty, because every tile is
     * then opaque and fails the pass check in appendPlane.
     */
    public static float[] buildPlanes(WorldController wc, int planeLo, int planeHi, TerrainAtlas atlas,
                                      TileAlpha tileAlpha, boolean translucentPass) {
        return buildPlanes(wc, planeLo, planeHi, atlas, tileAlpha, translucentPass,
            0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    public static float[] buildPlanes(WorldController wc, int planeLo, int planeHi, TerrainAtlas atlas,
                                      TileAlpha tileAlpha, boolean translucentPass,
                                      int startX, int endX, int startY, int endY) {
        return buildPlanes(wc, planeLo, planeHi, atlas, tileAlpha, translucentPass,
            startX, endX, startY, endY, null);
    }

    /**
     * The result length is always a multiple of FLOATS_PER_VERTEX, and three consecutive vertices
     * form one triangle.
     */
    public static float[] buildPlanes(WorldController wc, int planeLo, int planeHi, TerrainAtlas atlas,
                                      TileAlpha tileAlpha, boolean translucentPass,
                                      int startX, int endX, int startY, int endY,
                                      BooleanSupplier cancelled) {
        if (wc == null || wc.groundArray == null || wc.pixelHeightGroundArray == null
            || atlas == null) {
            return EMPTY_FLOATS;
        }
        if (Rasterizer.hsl2rgb == null) {
            // Rasterizer colour lookup table not loaded yet.
            return EMPTY_FLOATS;
        }
        if (isCancelled(cancelled)) return EMPTY_FLOATS;
        // Estimates the tile count from the range width, capped at 104; the default full range
        // gives 104.
        int activeMinX = Math.max(1, Math.min(104, endX - startX));
        int activeMinY = Math.max(1, Math.min(104, endY - startY));
        // Example: an 8x8 range gives 8*8*6*15 = 5760 floats, while 104x104 gives 973440, which
        // the cap below cuts to 122880; the floor is 1024.
        int activePlaneFloats = activeMinX * activeMinY * 6 * FLOATS_PER_VERTEX;
        FloatArray out = new FloatArray(Math.max(1024,
            Math.min(activePlaneFloats, MAX_INITIAL_FLOAT_CAPACITY)));
        for (int p = Math.max(0, planeLo); p <= planeHi && p < wc.groundArray.length; p++) {
            // Checks run before and after each plane, so a cancel discards any planes already
            // built rather than returning a partial mesh.
            if (isCancelled(cancelled)) return EMPTY_FLOATS;
            appendPlane(out, wc, p, atlas, tileAlpha, translucentPass, startX, endX, startY, endY, cancelled);
            if (isCancelled(cancelled)) return EMPTY_FLOATS;
        }
        if (isCancelled(cancelled)) return EMPTY_FLOATS;
        // FloatArray.items is usually larger than size, so only the filled part is copied.
        float[] data = new float[out.size];
        System.arraycopy(out.items, 0, data, 0, out.size);
        return data;
    }

    /**
     * A null supplier means the build is never cancelled.
     */
    private static boolean isCancelled(BooleanSupplier cancelled) {
        return cancelled != null && cancelled.getAsBoolean();
    }

    private static void appendPlane(FloatArray out, WorldController wc, int plane, TerrainAtlas atlas,
                                    TileAlpha tileAlpha, boolean translucentPass,
                                    int startX, int endX, int startY, int endY,
                                    BooleanSupplier cancelled) {
        Ground[][] planeGround;
        int[][] pixelHeights;
        try {
            // groundArray's length is checked by the caller's loop, but pixelHeightGroundArray may
            // be shorter, which this catch handles.
            planeGround = wc.groundArray[plane];
            pixelHeights = wc.pixelHeightGroundArray[plane];
        } catch (ArrayIndexOutOfBoundsException e) {
            return; // plane not present
        }
        if (planeGround == null || pixelHeights == null) {
            return;
        }
        // Taken once into a local, so every vertex in this plane uses the same lookup table.
        int[] hsl2rgb = Rasterizer.hsl2rgb;
        if (hsl2rgb == null) {
            return; // Rasterizer colour lookup table not initialised
        }
        int gpDimX = planeGround.length;
        int hDimX = pixelHeights.length;         // height array bound; square tiles read x+1
        int startXClamped = clamp(startX, 0, gpDimX);
        int endXClamped = clamp(endX, startXClamped, gpDimX);
        // Only X is clamped here; build clamps Y per column and widens both ranges by the
        // diffusion radius.
        WaterColorBlendMap waterColors = WaterColorBlendMap.build(planeGround, startXClamped, endXClamped,
            startY, endY, cancelled);
        for (int x = startXClamped; x < endXClamped; x++) {
            if (isCancelled(cancelled)) return;
            Ground[] column = planeGround[x];
            if (column == null) {
                continue;
            }
            int sy = clamp(startY, 0, column.length);
            int ey = clamp(endY, sy, column.length);
            for (int y = sy; y < ey; y++) {
                if (isCancelled(cancelled)) return;
                Ground ground = column[y];
                if (ground == null) {
                    continue;
                }

                // Alpha at or below 0.001 drops the tile, below 0.999 makes it translucent, and
                // anything else is opaque; e.g. 0.5 is emitted only when translucentPass is true.
                float tileAlphaValue = tileAlpha != null ? tileAlpha.alpha(ground, x, y) : 1f;
                if (tileAlphaValue <= 0.001f) {
                    continue;
                }

                boolean translucent = tileAlphaValue < 0.999f;
                if (translucentPass != translucent) {
                    continue;
                }

                // A cut tile takes precedence when a Ground has both tile kinds.
                if (ground.cutTile != null) {
                    emitCutTile(out, planeGround, waterColors, ground, ground.cutTile, x, y, hsl2rgb, atlas, tileAlphaValue);
                } else if (ground.squareTile != null) {
                    emitSquareTile(out, planeGround, waterColors, ground, ground.squareTile, pixelHeights, hDimX, x, y, hsl2rgb, atlas, tileAlphaValue);
                }
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Used to cap the water floor offset.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * A flat textured quad, emitted as two triangles: the corners at uv (1,1), (0,1), (0,0)
     * and (1,1), (0,0), (1,0).
     */
    private static void emitSquareTile(FloatArray out, Ground[][] planeGround,
                                       WaterColorBlendMap waterColors, Ground ground, SquareTile t,
                                       int[][] ph, int hDimX, int x, int y, int[] hsl2rgb, TerrainAtlas atlas, float tileAlpha) {
        // Heights are corner samples, so tile (x, y) needs rows x and x+1 and index y+1 in both.
        if (x + 1 >= hDimX) return;            // defensive vs. a malformed/short region
        int[] hRowX = ph[x];
        int[] hRowX1 = ph[x + 1];
        if (hRowX == null || hRowX1 == null || y + 1 >= hRowX.length || y + 1 >= hRowX1.length) {
            return;
        }
        // Each corner's water offset uses the tile at that corner's own index, so the far corners
        // take the neighbouring tiles' water settings.
        float hTL = hRowX[y] + waterFloorHeightOffset(planeGround, x, y);                   // (x0, z0)
        float hTR = hRowX1[y] + waterFloorHeightOffset(planeGround, x + 1, y);               // (x1, z0)
        float hBR = hRowX1[y + 1] + waterFloorHeightOffset(planeGround, x + 1, y + 1);       // (x1, z1)
        float hBL = hRowX[y + 1] + waterFloorHeightOffset(planeGround, x, y + 1);           // (x0, z1)

        // Example: tile x = 3 spans world x 384 to 512.
        int x0 = x * TILE, x1 = x0 + TILE;
        int z0 = y * TILE, z1 = z0 + TILE;

        float layer = atlas.layerFor(t.groundTexture);

        // A transparent top-right colour skips the tile; other transparent corners take its colour.
        if (t.colorTR == TRANSPARENT) return;
        // By position, colorTR goes to (x1, z1), colorTL to (x0, z1), colorBL to (x0, z0) and
        // colorBR to (x1, z0).
        int colorTR = t.colorTR;
        int colorTL = t.colorTL != TRANSPARENT ? t.colorTL : colorTR;
        int colorBL = t.colorBL != TRANSPARENT ? t.colorBL : colorTR;
        int colorBR = t.colorBR != TRANSPARENT ? t.colorBR : colorTR;
        // triangle 1: uv (1,1) (0,1) (0,0)
        vertex(out, x1, hBR, z1, colorTR, hsl2rgb, 1f, 1f, layer, tileAlpha, waterColors.rgbAt(x1, z1));
        vertex(out, x0, hBL, z1, colorTL, hsl2rgb, 0f, 1f, layer, tileAlpha, waterColors.rgbAt(x0, z1));
        vertex(out, x0, hTL, z0, colorBL, hsl2rgb, 0f, 0f, layer, tileAlpha, waterColors.rgbAt(x0, z0));
        // triangle 2: uv (1,1) (0,0) (1,0)
        vertex(out, x1, hBR, z1, colorTR, hsl2rgb, 1f, 1f, layer, tileAlpha, waterColors.rgbAt(x1, z1));
        // Both triangles share the diagonal from (x1, z1) to (x0, z0), so those two vertices are
        // written twice and each tile takes six vertices with no index buffer.
        vertex(out, x0, hTL, z0, colorBL, hsl2rgb, 0f, 0f, layer, tileAlpha, waterColors.rgbAt(x0, z0));
        vertex(out, x1, hTR, z0, colorBR, hsl2rgb, 1f, 0f, layer, tileAlpha, waterColors.rgbAt(x1, z0));
    }

    /**
     * Emits the cut tile's triangle lists as stored. Colours and textures are per triangle;
     * UVs are derived from the world XZ relative to the tile origin.
     */
    private static void emitCutTile(FloatArray out, Ground[][] planeGround,
                                    WaterColorBlendMap waterColors, Ground ground, CutTile t, int tileX, int tileY, int[] hsl2rgb, TerrainAtlas atlas,
                                    float tileAlpha) {
        // Vertex coordinates are world units; the triangle arrays hold indices into them, and
        // color1..color3 give each triangle's corner colours by the same index i.
        int[] vx = t.verticesX;
        int[] vy = t.verticesY;
        int[] vz = t.verticesZ;
        int[] triA = t.trianglePoints1;
        int[] triB = t.trianglePoints2;
        int[] triC = t.trianglePoints3;
        int[] ca = t.color1;
        int[] cb = t.color2;
        int[] cc = t.color3;
        int[] tex = t.groundTextures;
        if (vx == null || triA == null || ca == null) {
            return;
        }
        // World origin of this tile, used as the UV origin for its vertices.
        int regOrigX = tileX * TILE;
        int regOrigZ = tileY * TILE;
        for (int i = 0; i < triA.length; i++) {
            // Triangles whose first colour is transparent are skipped.
            if (ca[i] == TRANSPARENT) continue;
            int pa = triA[i], pb = triB[i], pc = triC[i];
            // Skip triangles that reference vertices this tile doesn't have.
            if (pa < 0 || pb < 0 || pc < 0
                || pa >= vx.length || pb >= vx.length || pc >= vx.length) {
                continue;
            }
            // A triangle with no texture entry passes -1 to layerFor.
            int face = (tex != null && i < tex.length) ? tex[i] : -1;
            float layer = atlas.layerFor(face);
            // vx >> 7 picks the tile holding the vertex for its water offset; a vertex on the far
            // edge, e.g. x = 512 in tile 3, samples tile 4.
            vertex(out, vx[pa], vy[pa] + waterFloorHeightOffset(planeGround, vx[pa] >> 7, vz[pa] >> 7), vz[pa],
                ca[i], hsl2rgb, uv(vx[pa], regOrigX), uv(vz[pa], regOrigZ), layer, tileAlpha, waterColors.rgbAt(vx[pa], vz[pa]));
            vertex(out, vx[pb], vy[pb] + waterFloorHeightOffset(planeGround, vx[pb] >> 7, vz[pb] >> 7), vz[pb],
                cb[i], hsl2rgb, uv(vx[pb], regOrigX), uv(vz[pb], regOrigZ), layer, tileAlpha, waterColors.rgbAt(vx[pb], vz[pb]));
            vertex(out, vx[pc], vy[pc] + waterFloorHeightOffset(planeGround, vx[pc] >> 7, vz[pc] >> 7), vz[pc],
                cc[i], hsl2rgb, uv(vx[pc], regOrigX), uv(vz[pc], regOrigZ), layer, tileAlpha, waterColors.rgbAt(vx[pc], vz[pc]));
        }
    }

    /**
     * Extra height added to a vertex over water: zero with reflections off, a non-water tile or
     * zero strength, and full strength when the radius is zero; otherwise a weighted count of
     * water around the tile.
     */
    private static float waterFloorHeightOffset(Ground[][] planeGround, int x, int y) {
        if (Client.waterReflectionQuality <= 0) return 0f;
        Ground ground = groundAt(planeGround, x, y);
        if (ground == null || ground.waterOverlayTexture <= 0) return 0f;
        float floorHeightStrength = ground.waterProfileFloorHeightStrength;
        if (floorHeightStrength <= 0f) return 0f;
        int heightRadius = ground.waterProfileHeightRadius;
        if (heightRadius <= 0) return floorHeightStrength;

        float averageRadius = 0f;
        float totalWeight = 0f;
        // Samples (2r+1)^2 tiles; the centre weighs 1, others falloff / distance, and each is
        // divided by r and added for water or subtracted for land.
        for (int dx = -heightRadius; dx <= heightRadius; dx++) {
            for (int dy = -heightRadius; dy <= heightRadius; dy++) {
                float weight = dx == 0 && dy == 0
                    ? 1f
                    : ground.waterProfileFloorHeightFalloff / (float) Math.sqrt(dx * dx + dy * dy);
                float contribution = weight / heightRadius;
                averageRadius += isWaterGround(planeGround, x + dx, y + dy) ? contribution : -contribution;
                // Counts samples, not weights; e.g. r = 1, falloff 1, all water gives (1 + 4 +
                // 4*0.707) / 9 = 0.87, so the result is 0.87 times strength.
                totalWeight += 1f;
            }
        }
        if (totalWeight <= 0f) return 0f;
        averageRadius /= totalWeight;
        // A mostly land neighbourhood gives a negative average, which becomes zero rather than
        // lowering the vertex.
        if (averageRadius < 0f) averageRadius = 0f;
        // The result never exceeds eight times strength.
        return clamp(averageRadius * floorHeightStrength, 0f, floorHeightStrength * 8f);
    }

    /**
     * Tiles outside the plane count as land, which pulls the average down at region edges.
     */
    private static boolean isWaterGround(Ground[][] planeGround, int x, int y) {
        Ground ground = groundAt(planeGround, x, y);
        return ground != null && ground.waterOverlayTexture > 0;
    }

    /**
     * Bounds-checked lookup that returns null outside the plane or for a missing column.
     */
    private static Ground groundAt(Ground[][] planeGround, int x, int y) {
        if (planeGround == null || x < 0 || x >= planeGround.length) return null;
        Ground[] column = planeGround[x];
        if (column == null || y < 0 || y >= column.length) return null;
        return column[y];
    }

    /** Texture coordinate in tile units: (coordinate - origin) / 128. */
    private static float uv(int coordinate, int origin) {
        // Example: x = 448 with origin 384 gives u = 0.5.
        return (coordinate - origin) / (float) TILE;
    }

    /**
     * One vertex with a constant +Y normal. Colour is the Rasterizer lookup table shade
     * (hsl2rgb[hsl & 0xFFFF]) unless an explicit RGB is given.
     */
    private static void vertex(FloatArray out, int x, float y, int z,
                               int hsl, int[] hsl2rgb, float u, float v, float texLayer, float alpha) {
        // Passes -1 so the colour always comes from the HSL table.
        vertex(out, x, y, z, hsl, hsl2rgb, u, v, texLayer, alpha, -1);
    }

    private static void vertex(FloatArray out, int x, float y, int z,
                               int hsl, int[] hsl2rgb, float u, float v, float texLayer, float alpha,
                               int explicitRgb) {
        // A non-negative explicitRgb from the water map wins; otherwise 0xFF00FF stays when the
        // HSL index is out of table range or is 24910.
        int rgb = explicitRgb >= 0 ? explicitRgb : 0xFF00FF;
        // Masking to the low 16 bits makes idx non-negative.
        int idx = hsl & 0xFFFF;
        if (explicitRgb < 0 && idx != 24910 && idx >= 0 && idx < hsl2rgb.length) {
            // HSL 24910 is not looked up and keeps the fallback colour.
            rgb = hsl2rgb[idx];
        }
        // Exactly 15 adds per vertex, in this order, to match FLOATS_PER_VERTEX; the normal is
        // always (0, 1, 0).
        out.add(x);
        out.add(y);
        out.add(z);
        out.add(((rgb >> 16) & 0xFF) / 255f);
        out.add(((rgb >> 8) & 0xFF) / 255f);
        out.add((rgb & 0xFF) / 255f);
        out.add(alpha);
        out.add(0f);
        out.add(1f);
        out.add(0f);
        out.add(u);
        out.add(v);
        out.add(texLayer);
        out.add(0f);
        out.add(0f);
    }

    /**
     * Per-tile opacity used by appendPlane to skip tiles and pick the opaque or translucent pass.
     */
    public interface TileAlpha {
        float alpha(Ground ground, int tileX, int tileY);
    }

    /**
     * Spreads the water floor colour of water tiles over a grid of 32-unit cells around them, so
     * that nearby terrain vertices take a weighted average water colour.
     */
    private static final class WaterColorBlendMap {
        private static final float EMPS_DEFAULT_TEXTURE_BLEND = 0.5F;
        private static final float EMPS_WATER_COLOR_WEIGHT = 0.125F;
        /**
         * Radius in 32-unit cells: each water tile seeds a 5x5 block of cells reaching 64 units,
         * half a tile, from its corner.
         */
        private static final int EMPS_WATER_DIFFUSION_RADIUS = 2;
        /**
         * Inactive shared instance whose rgbAt always returns -1.
         */
        private static final WaterColorBlendMap EMPTY = new WaterColorBlendMap(false);

        private final boolean active;
        /**
         * Keyed by packed 32-unit cell coordinates; each entry sums the water colours that reached
         * it.
         */
        private final Map<Long, ColorWeight> weights;
        private WaterColorBlendMap(boolean active) {
            this.active = active;
            this.weights = active ? new HashMap<>() : null;
        }

        static WaterColorBlendMap build(Ground[][] planeGround, int startX, int endX, int startY, int endY,
                                        BooleanSupplier cancelled) {
            if (Client.waterReflectionQuality <= 0 || planeGround == null) {
                return EMPTY;
            }
            if (isCancelled(cancelled)) return EMPTY;
            WaterColorBlendMap map = new WaterColorBlendMap(true);
            // Widened by radius + 1 tiles so water just outside the range still tints edge
            // vertices; the long math keeps an Integer.MAX_VALUE end from overflowing.
            int x0 = TerrainMeshBuilder.clamp(startX - EMPS_WATER_DIFFUSION_RADIUS - 1, 0, planeGround.length);
            int x1 = TerrainMeshBuilder.clamp((int) Math.min((long) endX + EMPS_WATER_DIFFUSION_RADIUS + 1,
                Integer.MAX_VALUE), x0, planeGround.length);
            for (int x = x0; x < x1; x++) {
                if (isCancelled(cancelled)) return EMPTY;
                Ground[] column = planeGround[x];
                if (column == null) {
                    continue;
                }
                int y0 = TerrainMeshBuilder.clamp(startY - EMPS_WATER_DIFFUSION_RADIUS - 1, 0, column.length);
                int y1 = TerrainMeshBuilder.clamp((int) Math.min((long) endY + EMPS_WATER_DIFFUSION_RADIUS + 1,
                    Integer.MAX_VALUE), y0, column.length);
                for (int y = y0; y < y1; y++) {
                    if (isCancelled(cancelled)) return EMPTY;
                    Ground ground = column[y];
                    // A negative floor colour means none, and the mask drops any high byte.
                    if (ground == null || ground.waterOverlayTexture <= 0 || ground.waterProfileFloorColor < 0) {
                        continue;
                    }
                    // Seeded at the tile's world origin corner, so the spread centres on that
                    // corner.
                    map.seedWaterFloor(x * TILE, y * TILE, ground.waterProfileFloorColor & 0xFFFFFF);
                }
            }
            // A map with no seeds is replaced by EMPTY, so rgbAt returns -1 at once.
            return map.weights.isEmpty() ? EMPTY : map;
        }

        /**
         * Tries the point's own cell first, then the 3x3 cells 32 units around it, taking the
         * first hit in dx-then-dy order; -1 means fall back to the HSL colour.
         */
        int rgbAt(int localX, int localZ) {
            if (!active) return -1;
            ColorWeight weight = weights.get(key(localX, localZ));
            if (weight == null) {
                for (int dx = -1; dx <= 1 && weight == null; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        weight = weights.get(key(localX + dx * TILE / 4, localZ + dy * TILE / 4));
                        if (weight != null) {
                            break;
                        }
                    }
                }
            }
            return weight != null ? weight.rgb() : -1;
        }

        private void seedWaterFloor(int x, int y, int rgb) {
            for (int xOffset = -EMPS_WATER_DIFFUSION_RADIUS; xOffset <= EMPS_WATER_DIFFUSION_RADIUS; xOffset++) {
                for (int yOffset = -EMPS_WATER_DIFFUSION_RADIUS; yOffset <= EMPS_WATER_DIFFUSION_RADIUS; yOffset++) {
                    // Centre weight is 1/64; offset (1,0) gives divisor 3 and about 0.0052, and
                    // (2,2) gives divisor 9 and about 0.0017.
                    float divisor = (Math.abs(xOffset) + Math.abs(yOffset)) * 2f + 1f;
                    float weight = 0.015625f;
                    if (xOffset != 0 || yOffset != 0) {
                        weight = 0.015625f / divisor;
                    }

                    // Offsets step by 32 units, one cell each.
                    long key = key(x + xOffset * TILE / 4, y + yOffset * TILE / 4);
                    ColorWeight bucket = weights.get(key);
                    if (bucket == null) {
                        bucket = new ColorWeight();
                        weights.put(key, bucket);
                    }
                    bucket.add(rgb, weight);
                }
            }
        }

        private static long key(int localX, int localZ) {
            // Integer division truncates toward zero for negative coordinates.
            long gridX = localX / (TILE / 4);
            long gridZ = localZ / (TILE / 4);
            // gridX fills the high 32 bits; the mask stops a negative gridZ from sign-extending
            // over them.
            return (gridX << 32) ^ (gridZ & 0xFFFFFFFFL);
        }
    }

    /**
     * Running weighted sums of red, green and blue, plus the total weight, for one cell.
     */
    private static final class ColorWeight {
        private float red;
        private float green;
        private float blue;
        private float weight;

        void add(int rgb, float blendWeight) {
            red += ((rgb >> 16) & 0xFF) * blendWeight;
            green += ((rgb >> 8) & 0xFF) * blendWeight;
            blue += (rgb & 0xFF) * blendWeight;
            weight += blendWeight;
        }

        /**
         * Weighted mean: red 255 at weight 0.015625 plus blue 255 at 0.0052 gives r = 191 and b =
         * 64; with no weight it returns -1.
         */
        int rgb() {
            if (weight <= 0f) return -1;
            int r = TerrainMeshBuilder.clamp(Math.round(red / weight), 0, 255);
            int g = TerrainMeshBuilder.clamp(Math.round(green / weight), 0, 255);
            int b = TerrainMeshBuilder.clamp(Math.round(blue / weight), 0, 255);
            return (r << 16) | (g << 8) | b;
        }
    }

}
