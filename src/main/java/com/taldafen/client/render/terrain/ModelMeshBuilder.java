package com.taldafen.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.Rasterizer;

/**
 * Converts the CPU {@link Model} format into raw vertex data, including
 * per-face texture coordinates.
 *
 * A textured triangle gets its UVs in one of two ways:
 *  • PER-FACE UVs: valid, finite entries in {@code model.uv} are used
 *    directly and take precedence.
 *  • PLANAR (texture type 0): the triangle indexes a texture-triangle
 *    (P/M/N) whose three points define a plane; U,V for each corner
 *    vertex are solved from it.
 *
 * The texture id comes from {@code model.getTexture(fi)}. Ids -1 and 0 are
 * treated as untextured.
 */
public final class ModelMeshBuilder {

    private ModelMeshBuilder() {
    }

    /**
     * Untextured entry point.
     */
    public static void appendModel(FloatArray out, Model model,
                                   int worldX, int worldHeight, int worldZ,
                                   int xRot, int yRot, int zRot) {
        // With a null atlas, textured is false, so every vertex gets u = v = 0 and layer 0.
        appendModel(out, model, worldX, worldHeight, worldZ, xRot, yRot, zRot,
                null, false, null);
    }

    /**
     * Textured-capable entry point. When {@code withTextures} is true the
     * model is emitted with per-face UVs + atlas layer; any texture id
     * actually referenced is added to {@code texIdSink}.
     */
    public static void appendModel(FloatArray out, Model model,
                                   int worldX, int worldHeight, int worldZ,
                                   int xRot, int yRot, int zRot,
                                   TerrainAtlas atlas, boolean withTextures,
                                   IntSet texIdSink) {
        // An empty or null model appends nothing.
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return;

        final int[] tx = model.triangleViewSpaceX;
        final int[] ty = model.triangleViewSpaceY;
        final int[] tz = model.triangleViewSpaceZ;
        final int[] c1 = model.colorValues1;
        final int[] c2 = model.colorValues2;
        final int[] c3 = model.colorValues3;
        final int[] ca = model.colorValues;
        final int[] drawTypes = model.drawTypes;
        final int[] fa = model.triangleAlphaValues;
        final int[] hsl = Rasterizer.hsl2rgb;

        // A missing required array leaves out untouched. Missing c2 or c3 arrays fall back to
        // colorValues1.
        if (tx == null || ty == null || tz == null || c1 == null || hsl == null
                || Rasterizer.SINE == null || Rasterizer.COSINE == null) {
            return;
        }

        // The heading is masked to 0..2047 so it always indexes the sine and cosine tables, and it
        // wraps: xRot 2048 becomes 0 (no rotation) and xRot -1 becomes 2047.
        final int heading = xRot & 0x7ff;
        final boolean doHeading = heading != 0;
        final int hSin = doHeading ? Rasterizer.SINE[heading] : 0;
        // 65536 is 1.0 in the 16.16 fixed point that emit undoes with >> 16 and 1/65536.
        final int hCos = doHeading ? Rasterizer.COSINE[heading] : 65536;

        // Textured models need per-face UVs + an atlas to map into. The
        // per-face UV table (model.uv) is honoured when valid; planar
        // texture-triangle mapping is the fallback.
        final boolean textured = withTextures && atlas != null
                && model.texturePointers != null && model.textureTrianglePIndex != null;
        final int[] texturePointers = model.texturePointers;
        final byte[] textureTypes = model.textureTypes;
        // The buffer is reused for every face. Its contents are only meaningful right after
        // computeFaceUV returns true.
        final float[] uvBuf = new float[6];

        final int vc = model.vertexCount;
        final int fc = model.triangleCount;

        // ── Smooth-normal support ──
        // First pass: triangles without drawType bit 0 accumulate their face
        // cross product into each corner vertex. Triangles with that bit set
        // skip accumulation; they get their face normal computed in-place
        // during the emit pass below.
        float[] nAccX = new float[vc];
        float[] nAccY = new float[vc];
        float[] nAccZ = new float[vc];
        for (int fi = 0; fi < fc; fi++) {
            // A drawTypes array shorter than the face count treats the remaining faces as smooth.
            if (drawTypes != null && fi < drawTypes.length) {
                if ((drawTypes[fi] & 1) != 0) continue;
            }
            int ia = tx[fi], ib = ty[fi], ic = tz[fi];
            if (ia < 0 || ib < 0 || ic < 0 || ia >= vc || ib >= vc || ic >= vc) continue;
            float ax = model.getVertexX(ia), ay = model.getVertexY(ia), az = model.getVertexZ(ia);
            float ex1 = model.getVertexX(ib) - ax;
            float ey1 = model.getVertexY(ib) - ay;
            float ez1 = model.getVertexZ(ib) - az;
            float ex2 = model.getVertexX(ic) - ax;
            float ey2 = model.getVertexY(ic) - ay;
            float ez2 = model.getVertexZ(ic) - az;
            float cx = ey1 * ez2 - ez1 * ey2;
            float cy = ez1 * ex2 - ex1 * ez2;
            float cz = ex1 * ey2 - ey1 * ex2;
            nAccX[ia] += cx; nAccY[ia] += cy; nAccZ[ia] += cz;
            nAccX[ib] += cx; nAccY[ib] += cy; nAccZ[ib] += cz;
            nAccX[ic] += cx; nAccY[ic] += cy; nAccZ[ic] += cz;
        }

        for (int fi = 0; fi < fc; fi++) {
            int ia = tx[fi], ib = ty[fi], ic = tz[fi];
            if (ia < 0 || ib < 0 || ic < 0 || ia >= vc || ib >= vc || ic >= vc) continue;

            // Fully transparent → skip
            if (fa != null && fi < fa.length && fa[fi] >= 254) continue;

            // Per-face opacity. Alpha values stored inverted (255 = transparent, 0 = opaque).
            float opacity = (fa != null && fi < fa.length)
                    ? ((255 - fa[fi]) * 0.003921569f) : 1f; // 1/255

            // Only the low two bits select the colour mode. Mode 1 paints all corners with
            // colorValues1.
            int type = drawTypes != null && fi < drawTypes.length ? (drawTypes[fi] & 3) : 0;

            int ha, hb, hc;
            if (type == 1) {
                ha = hb = hc = c1[fi];
            } else {
                ha = c1[fi];
                hb = (c2 != null) ? c2[fi] : c1[fi];
                hc = (c3 != null) ? c3[fi] : c1[fi];
            }

            // Only the first corner's colour is checked. A negative value switches all three
            // corners to colorValues, and the face is dropped if that is also missing or negative.
            if (ha < 0) {
                int flat = (ca != null && fi < ca.length) ? ca[fi] : -1;
                if (flat < 0) continue;
                ha = hb = hc = flat;
            }

            // ── Per-face texture UV ──
            float au = 0, av = 0, bu = 0, bv = 0, cu = 0, cv = 0;
            boolean hasUv = false;
            float layer = 0f; // single flat/untextured layer when this face has no texture
            boolean flatShaded = false; // negative texture ids draw with white vertex colour
            if (textured) {
                int texId = model.getTexture(fi);
                if (texId != -1 && texId != 0) {
                    // The sign of the texture id is a flag; the atlas lookup uses the
                    // absolute id.
                    final int rawId = texId < 0 ? -texId : texId;
                    final int tid = TextureMaterials.remap(rawId, fc);
                    // Per-face UVs from model.uv take precedence when present and
                    // finite. Otherwise derive planar UVs for texture type 0.
                    float[][] uvTable = model.uv;
                    if (uvTable != null && fi < uvTable.length && uvTable[fi] != null
                            && uvTable[fi].length >= 6 && isFiniteUV(uvTable[fi])) {
                        au = uvTable[fi][0]; av = uvTable[fi][1];
                        bu = uvTable[fi][2]; bv = uvTable[fi][3];
                        cu = uvTable[fi][4]; cv = uvTable[fi][5];
                        hasUv = true;
                    } else {
                        int p = fi < texturePointers.length ? texturePointers[fi] : -1;
                        int type2 = (textureTypes != null && p >= 0 && p < textureTypes.length)
                                ? textureTypes[p] : 16;
                        if (type2 == 0 && p < model.textureTrianglePIndex.length) {
                            if (computeFaceUV(model, p, ia, ib, ic, vc, uvBuf)) {
                                au = uvBuf[0]; av = uvBuf[1];
                                bu = uvBuf[2]; bv = uvBuf[3];
                                cu = uvBuf[4]; cv = uvBuf[5];
                                hasUv = true;
                            }
                        }
                    }
                    // UVs found for a face whose remapped id is not positive are still emitted,
                    // but with layer 0 and no scale.
                    if (hasUv && tid > 0) {
                        // Per-texture UV scale, applied before sampling the atlas.
                        float uvScale = TextureMaterials.uvScale(tid);
                        if (uvScale != 1f) {
                            au *= uvScale; av *= uvScale;
                            bu *= uvScale; bv *= uvScale;
                            cu *= uvScale; cv *= uvScale;
                        }
                        layer = atlas.layerFor(tid);
                        // The white-vertex flag is only set once UVs and a layer resolved. A
                        // negative id without UVs keeps its vertex colours.
                        flatShaded = (texId < 0);
                        // The sink receives the remapped id, not the raw one.
                        if (texIdSink != null) texIdSink.add(tid);
                    }
                }
            }

            // Normals: faces with drawType bit 0 use their own face normal.
            // Everything else uses the accumulated smooth per-vertex normals.
            float nax, nay, naz, nbx, nby, nbz, ncx, ncy, ncz;
            // This uses the same cross-product order as the first pass, so hard and smooth normals
            // face the same way.
            if (drawTypes != null && fi < drawTypes.length && (drawTypes[fi] & 1) != 0) {
                float ax = model.getVertexX(ia), ay = model.getVertexY(ia), az = model.getVertexZ(ia);
                float ex1 = model.getVertexX(ib) - ax, ey1 = model.getVertexY(ib) - ay, ez1 = model.getVertexZ(ib) - az;
                float ex2 = model.getVertexX(ic) - ax, ey2 = model.getVertexY(ic) - ay, ez2 = model.getVertexZ(ic) - az;
                float cx = ey1*ez2 - ez1*ey2, cy = ez1*ex2 - ex1*ez2, cz = ex1*ey2 - ey1*ex2;
                nax = nbx = ncx = cx; nay = nby = ncy = cy; naz = nbz = ncz = cz;
            } else {
                nax = nAccX[ia]; nay = nAccY[ia]; naz = nAccZ[ia];
                nbx = nAccX[ib]; nby = nAccY[ib]; nbz = nAccZ[ib];
                ncx = nAccX[ic]; ncy = nAccY[ic]; ncz = nAccZ[ic];
            }

            // Faces with a negative texture id pass hsl -1, which emits white.
            emit(out, model, ia, flatShaded ? -1 : ha, hsl, worldX, worldHeight, worldZ,
                    doHeading, hSin, hCos, au, av, layer, opacity, nax, nay, naz);
            emit(out, model, ib, flatShaded ? -1 : hb, hsl, worldX, worldHeight, worldZ,
                    doHeading, hSin, hCos, bu, bv, layer, opacity, nbx, nby, nbz);
            emit(out, model, ic, flatShaded ? -1 : hc, hsl, worldX, worldHeight, worldZ,
                    doHeading, hSin, hCos, cu, cv, layer, opacity, ncx, ncy, ncz);
        }
    }

    /**
     * Collects every texture id any face of this model would actually draw —
     * mirroring the inclusion rules in {@link #appendModel} (skip invisible
     * faces, honour attached UVs, fall back to planar derivation) but
     * writing nothing into a mesh.
     */
    public static void collectTextureIds(Model model, IntSet texIdSink) {
        if (model == null || texIdSink == null || model.vertexCount <= 0
                || model.triangleCount <= 0) return;
        // These are the same two tables appendModel needs before it treats a model as textured.
        if (model.texturePointers == null || model.textureTrianglePIndex == null) return;

        final int[] tx = model.triangleViewSpaceX;
        final int[] ty = model.triangleViewSpaceY;
        final int[] tz = model.triangleViewSpaceZ;
        if (tx == null || ty == null || tz == null) return;
        final int[] fa = model.triangleAlphaValues;
        final int[] texturePointers = model.texturePointers;
        final byte[] textureTypes = model.textureTypes;
        final int vc = model.vertexCount;
        final int fc = model.triangleCount;
        final float[] uvBuf = new float[6];

        for (int fi = 0; fi < fc; fi++) {
            int ia = tx[fi], ib = ty[fi], ic = tz[fi];
            if (ia < 0 || ib < 0 || ic < 0 || ia >= vc || ib >= vc || ic >= vc) continue;
            // Fully transparent → would not be drawn.
            if (fa != null && fi < fa.length && fa[fi] >= 254) continue;

            int texId = model.getTexture(fi);
            if (texId == -1 || texId == 0) continue;
            // Use the absolute id — see appendModel.
            int tid = TextureMaterials.remap(texId < 0 ? -texId : texId, fc);
            // This matches appendModel, which only adds an id to the sink when the remapped id is
            // positive.
            if (tid <= 0) continue;

            boolean hasUv = false;
            float[][] uvTable = model.uv;
            if (uvTable != null && fi < uvTable.length && uvTable[fi] != null
                    && uvTable[fi].length >= 6 && isFiniteUV(uvTable[fi])) {
                hasUv = true;
            } else {
                int p = fi < texturePointers.length ? texturePointers[fi] : -1;
                int type = (textureTypes != null && p >= 0 && p < textureTypes.length)
                        ? textureTypes[p] : 16;
                if (type == 0 && p < model.textureTrianglePIndex.length
                        && computeFaceUV(model, p, ia, ib, ic, vc, uvBuf)) {
                    hasUv = true;
                }
            }
            if (hasUv) texIdSink.add(tid);
        }
    }

    /**
     * Emits a {@link Model}'s vertices in model space, coloured with the
     * per-triangle HSL colours looked up in {@code Rasterizer.hsl2rgb}.
     * No heading or world offset is applied and no textures are used.
     */
    public static void appendModelBaked(FloatArray out, Model model) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return;

        final int[] tx = model.triangleViewSpaceX, ty = model.triangleViewSpaceY, tz = model.triangleViewSpaceZ;
        final int[] c1 = model.colorValues1, c2 = model.colorValues2, c3 = model.colorValues3;
        final int[] ca = model.colorValues;
        final int[] drawTypes = model.drawTypes;
        final int[] fa = model.triangleAlphaValues;
        final int[] hsl = Rasterizer.hsl2rgb;
        if (tx == null || ty == null || tz == null || c1 == null || hsl == null) return;

        final int vc = model.vertexCount, fc = model.triangleCount;

        for (int fi = 0; fi < fc; fi++) {
            int ia = tx[fi], ib = ty[fi], ic = tz[fi];
            if (ia < 0 || ib < 0 || ic < 0 || ia >= vc || ib >= vc || ic >= vc) continue;
            if (fa != null && fi < fa.length && fa[fi] >= 254) continue; // fully hidden
            float opacity = (fa != null && fi < fa.length) ? ((255 - fa[fi]) * 0.003921569f) : 1f;

            int type = drawTypes != null && fi < drawTypes.length ? (drawTypes[fi] & 3) : 0;
            int ha, hb, hc;
            if (type == 1) {
                ha = hb = hc = c1[fi];
            } else {
                ha = c1[fi];
                hb = (c2 != null) ? c2[fi] : c1[fi];
                hc = (c3 != null) ? c3[fi] : c1[fi];
            }
            if (ha < 0) {
                int flat = (ca != null && fi < ca.length) ? ca[fi] : -1;
                if (flat < 0) continue;
                ha = hb = hc = flat;
            }

            // emitBaked writes x,y,z, rgb, alpha, an up normal, four zeros,
            // the vertex index and a trailing zero.
            emitBaked(out, model, ia, ha, hsl, opacity);
            emitBaked(out, model, ib, hb, hsl, opacity);
            emitBaked(out, model, ic, hc, hsl, opacity);
        }
    }

    /**
     * Unlike emit, there is no white path for a negative hsl; its low 16 bits are used as the
     * index.
     */
    private static void emitBaked(FloatArray out, Model model, int vi, int hsl, int[] hsl2rgb, float alphaF) {
        float x = model.getVertexX(vi), y = model.getVertexY(vi), z = model.getVertexZ(vi);
        int col;
        // Only the low 16 bits index the table. The TRANSPARENT marker and indices past the table
        // both come out magenta.
        int idx = 0xffff & hsl;
        col = (hsl == TRANSPARENT || idx >= hsl2rgb.length) ? 0xff00ff : hsl2rgb[idx];
        out.add(x); out.add(y); out.add(z);
        out.add(((col >> 16) & 0xff) / 255f);
        out.add(((col >> 8) & 0xff) / 255f);
        out.add((col & 0xff) / 255f);
        out.add(alphaF);
        // Normal: pure +Y.
        out.add(0f); out.add(1f); out.add(0f);
        out.add(0f); out.add(0f); out.add(0f); out.add(0f);
        // Vertex index, then a trailing zero.
        out.add(vi);
        out.add(0f);
    }

    private static final int TRANSPARENT = 0xbc614e;

    private static boolean isFiniteUV(float[] uv) {
        // Only the first six entries are checked. Callers confirm the length first.
        for (int i = 0; i < 6; i++) if (!Float.isFinite(uv[i])) return false;
        return true;
    }

    /**
     * Builds the planar basis for texture mapping triangle {@code p},
     * then solves U,V for each of the three mesh vertices (ia,ib,ic). Writes
     * six floats [aU,aV,bU,bV,cU,cV] into {@code out}. Returns false if the
     * texture triangle is degenerate or its anchors are invalid.
     *
     * With M' = M - P, N' = N - P and X' = X - P for a mesh vertex X:
     *   U = X' · (N' × (M' × N')) / (M' · (N' × (M' × N')))
     *   V = X' · (M' × (M' × N')) / (N' · (M' × (M' × N')))
     */
    private static boolean computeFaceUV(Model model, int p, int ia, int ib, int ic, int vc, float[] out) {
        final int[] tm = model.textureTriangleMIndex;
        final int[] tn = model.textureTriangleNIndex;
        if (tm == null || tn == null || p >= tm.length || p >= tn.length) return false;

        int pIdx = model.textureTrianglePIndex[p];
        int mIdx = tm[p];
        int nIdx = tn[p];
        // Out-of-range anchor indices fall back to the mesh triangle.
        if (pIdx >= vc) pIdx = ia;
        if (mIdx >= vc) mIdx = ib;
        if (nIdx >= vc) nIdx = ic;
        if (pIdx < 0 || mIdx < 0 || nIdx < 0) return false;

        float px = model.getVertexX(pIdx), py = model.getVertexY(pIdx), pz = model.getVertexZ(pIdx);
        // basis
        float ux1 = model.getVertexX(mIdx) - px, uy1 = model.getVertexY(mIdx) - py, uz1 = model.getVertexZ(mIdx) - pz;
        float vx1 = model.getVertexX(nIdx) - px, vy1 = model.getVertexY(nIdx) - py, vz1 = model.getVertexZ(nIdx) - pz;

        // Per-corner vector from P to each mesh vertex.
        float ax = model.getVertexX(ia) - px, ay = model.getVertexY(ia) - py, az = model.getVertexZ(ia) - pz;
        float bx = model.getVertexX(ib) - px, by = model.getVertexY(ib) - py, bz = model.getVertexZ(ib) - pz;
        float cx = model.getVertexX(ic) - px, cy = model.getVertexY(ic) - py, cz = model.getVertexZ(ic) - pz;

        // Shared cross products: M' × N', then N' × (M' × N').
        float crossVxV_x = uy1 * vz1 - uz1 * vy1;
        float crossVxV_y = uz1 * vx1 - ux1 * vz1;
        float crossVxV_z = ux1 * vy1 - uy1 * vx1;
        float crossV2xVxV_x = vy1 * crossVxV_z - vz1 * crossVxV_y;
        float crossV2xVxV_y = vz1 * crossVxV_x - vx1 * crossVxV_z;
        float crossV2xVxV_z = vx1 * crossVxV_y - vy1 * crossVxV_x;

        // U: numerators and denominator against N' × (M' × N').
        float denomU = crossV2xVxV_x * ux1 + crossV2xVxV_y * uy1 + crossV2xVxV_z * uz1;
        // The denominator is exactly zero when M' and N' are parallel or zero-length. Such a face
        // then gets no planar UVs.
        if (denomU == 0) return false;
        float inv = 1f / denomU;
        out[0] = (crossV2xVxV_x * ax + crossV2xVxV_y * ay + crossV2xVxV_z * az) * inv; // aU
        out[2] = (crossV2xVxV_x * bx + crossV2xVxV_y * by + crossV2xVxV_z * bz) * inv; // bU
        out[4] = (crossV2xVxV_x * cx + crossV2xVxV_y * cy + crossV2xVxV_z * cz) * inv; // cU

        // V: numerators and denominator against M' × (M' × N').
        float crossV1xVxV_x = uy1 * crossVxV_z - uz1 * crossVxV_y;
        float crossV1xVxV_y = uz1 * crossVxV_x - ux1 * crossVxV_z;
        float crossV1xVxV_z = ux1 * crossVxV_y - uy1 * crossVxV_x;
        float denomV = crossV1xVxV_x * vx1 + crossV1xVxV_y * vy1 + crossV1xVxV_z * vz1;
        if (denomV == 0) return false;
        inv = 1f / denomV;
        out[1] = (crossV1xVxV_x * ax + crossV1xVxV_y * ay + crossV1xVxV_z * az) * inv; // aV
        out[3] = (crossV1xVxV_x * bx + crossV1xVxV_y * by + crossV1xVxV_z * bz) * inv; // bV
        out[5] = (crossV1xVxV_x * cx + crossV1xVxV_y * cy + crossV1xVxV_z * cz) * inv; // cV
        return true;
    }

    private static void emit(FloatArray out, Model model, int vi, int hsl, int[] hsl2rgb,
                             int worldX, int worldHeight, int worldZ,
                             boolean doHeading, int hSin, int hCos,
                             float u, float v, float layer, float alpha,
                             float nx, float ny, float nz) {
        // Vertex coordinates are truncated to int before rotation and world offset. emitBaked
        // keeps them as floats.
        int x = (int) model.getVertexX(vi);
        int y = (int) model.getVertexY(vi);
        int z = (int) model.getVertexZ(vi);

        if (doHeading) {
            // rx is held in a temporary because the new z still needs the original x.
            int rx = (z * hSin + x * hCos) >> 16;
            z = (z * hCos - x * hSin) >> 16;
            x = rx;
        }

        // hsl -1 yields white, which lets textured faces with a negative id sample the texture
        // untinted.
        int col = 0xffffff; // white when no colour is given (hsl < 0)
        if (hsl >= 0) {
            int idx = 0xffff & hsl;
            col = (hsl == TRANSPARENT || idx >= hsl2rgb.length) ? 0xff00ff : hsl2rgb[idx];
        }

        out.add(worldX + x); out.add(worldHeight + y); out.add(worldZ + z);
        out.add(((col >> 16) & 0xff) / 255f);
        out.add(((col >> 8) & 0xff) / 255f);
        out.add((col & 0xff) / 255f);
        out.add(alpha); // per-vertex opacity (opaque=1.0, fades to 0.0)

        // Normal: rotate by heading, then normalize (fallback +Y).
        float rnx = nx, rny = ny, rnz = nz;
        if (doHeading) {
            // This uses the same sine, cosine and sign pattern as the position rotation, so
            // normals turn with the geometry.
            float rx = (rnx * hCos + rnz * hSin) * (1f / 65536f);
            float rz = (rnz * hCos - rnx * hSin) * (1f / 65536f);
            rnx = rx; rnz = rz;
        }
        float nlen = (float) Math.sqrt(rnx * rnx + rny * rny + rnz * rnz);
        // A zero-length normal, from a degenerate face or accumulated normals that cancel, falls
        // back to +Y.
        if (nlen > 1e-6f) {
            out.add(rnx / nlen); out.add(rny / nlen); out.add(rnz / nlen);
        } else {
            out.add(0f); out.add(1f); out.add(0f);
        }

        out.add(u); out.add(v); out.add(layer);
        out.add(0f);
        out.add(0f);
    }

}
