/*
 * Turns a ModelData triangle mesh into interleaved float vertex records in a FloatArray. Colour
 * comes from the shared TextureRaster.colorTable, and texture layer and UVs come from a Generation
 * or a StaticMeshTextureBinding; one quad is appended for each node of the model's Transform2D
 * chain. renderTerrainFull is the main path: it first sums face normals per vertex, then filters
 * faces, picks colour and UVs, and hands each corner to emitVertex. renderTerrain and
 * renderTerrainSimple only fix some of its arguments, while renderTerrainFlat repeats the face
 * selection without normals, rotation or origin. computeVisibleIndices runs the same face filter
 * to list resolved face ids and caches that list on the model per wireFrame flag. writeTerrain
 * serialises the mesh arrays, the per-face resolved data and the node chain into a SessionStore in
 * a fixed order.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.StringUtil;

import app.loop.TextureRaster;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.FloatArray;
import java.util.concurrent.atomic.AtomicLong;
import app.journal.ModelData;
import app.journal.Transform2D;
import app.encoding.SessionStore;

/**
 * Holds only static members; the counters below are shared by every thread that calls into it.
 */
public abstract class TerrainMeshBuilder {
    /**
     * Counts writeTerrain calls across all threads; it is incremented once at the start of each
     * call.
     */
    public static final AtomicLong writeCount = new AtomicLong();
    public static final AtomicLong buildCount = new AtomicLong();

    /**
     * Draws with no texture binding and no index collector, passes reach as the shadeBase argument
     * and discards the translucency result.
     */
    public static void renderTerrain(
            FloatArray vertexBuf,
            ModelData model,
            int originX,
            int originY,
            int originZ,
            int angle,
            Generation atlas,
            boolean wireframe,
            int reach) {
        renderTerrainFull(vertexBuf, model, originX, originY, originZ, angle, atlas, null, wireframe, null, reach);
    }

    /**
     * Returns true when any drawn face has an alpha between 1 and 253, or when the model has a
     * root Transform2D node. Returns false when nothing could be drawn. Each emitted triangle
     * writes three 15-float vertex records, and after all faces drawDecalQuad adds six records per
     * chain node.
     */
    public static boolean renderTerrainFull(
            FloatArray buf,
            ModelData model,
            int ox, int oy, int oz,
            int angle,
            Generation atlas,
            StaticMeshTextureBinding atlas2d,
            boolean wireFrame,
            IntSet collector,
            int shadeBase) {
        // An empty or missing model returns before any write, so the buffer is left untouched.
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return false;

        int[] ia = model.faceVertexA;
        int[] ib = model.faceVertexB;
        int[] ic = model.faceVertexC;
        int[] altTypesA = model.altTypesA;
        int[] altTypesB = model.altTypesB;
        int[] altTypesC = model.altTypesC;
        int[] attrA = model.attrA;
        int[] vertexGroups = model.vertexGroups;
        int[] faceAlphasArr = model.faceAlphas;

        // The palette and both trig tables are global; all three must be loaded even for an
        // unrotated draw, or nothing is emitted.
        int[] palette = TextureRaster.colorTable;
        if (ia == null || ib == null || ic == null || altTypesA == null
                || palette == null || TextureRaster.cosTable == null || TextureRaster.sinTable == null) return false;

        Transform2D root = model.getRootNode();
        // A present root node alone makes the result true, before any face alpha is examined.
        boolean anyTranslucent = root != null;

        // Angles wrap to 2048 steps: 2048 becomes 0 and -1 becomes 2047.
        int effectiveAngle = angle & 2047;
        boolean hasRotation = effectiveAngle != 0;
        // For angle 0 the pair is cos 0 and sin 65536. emitVertex skips rotation in that case, but
        // the chain loop below still uses the pair, giving cosFx 0 and sinFx 1.
        int cosA = hasRotation ? TextureRaster.cosTable[effectiveAngle] : 0;
        int sinA = hasRotation ? TextureRaster.sinTable[effectiveAngle] : 65536;

        boolean hasAtlas = atlas != null || atlas2d != null;
        float baseTextureLayer;
        // A StaticMeshTextureBinding takes precedence over the atlas. Id 65535 gives the layer
        // used by faces without a resolved texture, and the layer is 0 when neither source is
        // given.
        if (atlas2d != null) {
            baseTextureLayer = (float) atlas2d.getHandle(65535);
        } else {
            baseTextureLayer = atlas != null ? (float) atlas.layerIndexOf(65535) : 0;
        }

        int[] faceBoneSkin = model.boneWeights;
        byte[] faceTypesArr = model.faceTypes;

        // Reused for every face to receive computeTriangleUvs output, so its contents are valid
        // only right after a call that returned true.
        float[] uvScratch = new float[6];
        int vc = model.vertexCount;
        int tc = model.triangleCount;

        // The 272-vertex, 448-face shape with label 120000 gets projected UVs on faces 200-247.
        boolean isDecal = (vc == 272 && tc == 448)
                && model.getLabelId() == 120000;

        // First pass: accumulate each face's unnormalised normal into its three vertices.
        float[] acX = new float[vc], acY = new float[vc], acZ = new float[vc];
        // Each face adds the same vector to its three corners, so a vertex ends up with the sum
        // over every face that uses it. The cross product's length is twice the face area, so
        // larger faces weigh more. Faces with out-of-range indices are skipped here and again in
        // the emit loop.
        for (int i = 0; i < tc; i++) {
            int a = ia[i], b = ib[i], c2 = ic[i];
            if (a < 0 || b < 0 || c2 < 0) continue;
            if (a >= vc || b >= vc || c2 >= vc) continue;
            // vertexX, getY and getZ serve as the x, y and z components. The normals
            // always use getY, even when emitVertex positions use getVertexDepth.
            float abx = model.vertexX[a], aby = model.getY(a), abz = model.getZ(a);
            float adx = model.vertexX[b] - abx, ady = model.getY(b) - aby, adz = model.getZ(b) - abz;
            float acdx = model.vertexX[c2] - abx, acdy = model.getY(c2) - aby, acdz = model.getZ(c2) - abz;
            // Cross product (c - a) × (b - a)
            float cx = adz * acdy - ady * acdz;
            float cy = acdz * adx - adz * acdx;
            float cz = ady * acdx - adx * acdy;
            acX[a] += cx; acY[a] += cy; acZ[a] += cz;
            acX[b] += cx; acY[b] += cy; acZ[b] += cz;
            acX[c2] += cx; acY[c2] += cy; acZ[c2] += cz;
        }

        // Second pass: emit triangles
        for (int i = 0; i < tc; i++) {
            int a = ia[i], b = ib[i], c = ic[i];
            if (a < 0 || b < 0 || c < 0) continue;
            if (a >= vc || b >= vc || c >= vc) continue;
            // Faces that the root node flags are dropped here and in every other face loop of this
            // class, including renderTerrainFlat and computeVisibleIndices.
            if (root != null && root.hasFlag(i)) continue;

            // Faces with alpha 254 or above are not drawn.
            if (faceAlphasArr != null && i < faceAlphasArr.length && faceAlphasArr[i] >= 254) continue;

            // Any partly transparent face marks the result as translucent.
            if (faceAlphasArr != null && i < faceAlphasArr.length) {
                int aa = faceAlphasArr[i];
                // With alpha 128, for example, the face counts as translucent and splatAlpha below
                // is (255 - 128) / 255, about 0.498; alpha 0 stays opaque and gives exactly 1.
                if (aa > 0 && aa < 254) anyTranslucent = true;
            }

            // Face alpha: 0=opaque, 255=transparent → convert to splat alpha
            float splatAlpha = faceAlphasArr != null && i < faceAlphasArr.length
                    ? (255 - faceAlphasArr[i]) * 0.003921569F
                    : 1f;

            // Colour per vertex from altTypesA/B/C; vertex group 1 uses altTypesA for all three,
            // and a negative altTypesA falls back to attrA (face skipped if that is negative too).
            int vgGroup = (vertexGroups != null && i < vertexGroups.length) ? (vertexGroups[i] & 3) : 0;
            // Only the low two bits of the vertex group count, so a group of 5 also takes the
            // single-colour path.
            int altA, altB, altC;
            if (vgGroup == 1) {
                altA = altTypesA[i]; altB = altA; altC = altA;
            } else {
                altA = altTypesA[i];
                // A missing B or C array repeats the A colour on that corner.
                altB = altTypesB != null ? altTypesB[i] : altA;
                altC = altTypesC != null ? altTypesC[i] : altA;
            }
            // The attrA fallback replaces all three corners, even when altTypesB or altTypesC held
            // valid colours. A face with no usable colour emits nothing and is not reported to the
            // collector.
            if (altA < 0) {
                altA = attrA != null && i < attrA.length ? attrA[i] : -1;
                if (altA < 0) continue;
                altB = altA; altC = altA;
            }

            float u0, v0, u1, v1, u2, v2, texLayer;
            int faceId;
            boolean offsetOnly;
            // Faces 200 to 247 of the flagged shape use planar UVs from x and y instead of the
            // atlas, and faces 224 and up mirror u. For x = 70.4 the first half gives u = 70.4 /
            // 140.8 + 0.5 = 1.0 and the mirrored half gives 0.0; y = -211.2 gives v = 0.
            if (isDecal && i >= 200 && i < 248) {
                float decalScale = 1f;
                if (i >= 224) {
                    decalScale = -1f;
                }
                u0 = (model.vertexX[a] * decalScale / 140.8f + 0.5f);
                u1 = (model.vertexX[b] * decalScale / 140.8f + 0.5f);
                u2 = (model.vertexX[c] * decalScale / 140.8f + 0.5f);
                v0 = (model.getY(a) + 211.2f) / 180.48f;
                v1 = (model.getY(b) + 211.2f) / 180.48f;
                v2 = (model.getY(c) + 211.2f) / 180.48f;
                // The layer sits a quarter above the fallback layer, and the face reports id
                // 65535.
                texLayer = baseTextureLayer + 0.25f;
                faceId = 65535;
                offsetOnly = false;
            } else {
                int resolved;
                // resolveFace returns -1 for no texture. Any other negative value marks an
                // offset-only face whose corners then lose their palette colour, and its absolute
                // value is the face id.
                if (hasAtlas && (resolved = model.resolveFace(i, wireFrame)) != -1) {
                    int rawFace = Math.abs(resolved);
                    float[][] faceTrans = model.faceTransforms;

                    // A stored per-face UV set is used only if it has at least six entries and the
                    // first six are all finite; otherwise the UVs are derived below.
                    if (faceTrans != null && i < faceTrans.length && faceTrans[i] != null
                            && faceTrans[i].length >= 6 && hasFiniteValues(faceTrans[i])) {
                        float[] du = faceTrans[i];
                        u0 = du[0]; v0 = du[1];
                        u1 = du[2]; v1 = du[3];
                        u2 = du[4]; v2 = du[5];
                    } else {
                        // The texture reference comes from boneWeights, and a face without one
                        // gets -1. A missing faceTypes entry defaults to 16, so only an explicit
                        // type 0 triggers the projected fit.
                        int texRef = decodeTextureIndex(faceBoneSkin, i);
                        byte ftVal = faceTypesArr != null && texRef >= 0 && texRef < faceTypesArr.length
                                ? faceTypesArr[texRef] : 16;
                        boolean fitComputed = false;
                        if (ftVal == 0 && model.attrE != null && texRef >= 0 && texRef < model.attrE.length) {
                            fitComputed = computeTriangleUvs(model, texRef, a, b, c, vc, uvScratch);
                        }
                        // When the fit is skipped or fails, the three corners get (0,1), (1,1) and
                        // (0,0).
                        if (fitComputed) {
                            u0 = uvScratch[0]; v0 = uvScratch[1];
                            u1 = uvScratch[2]; v1 = uvScratch[3];
                            u2 = uvScratch[4]; v2 = uvScratch[5];
                        } else {
                            // Fallback corner UVs.
                            u0 = 0; u1 = 1; u2 = 0;
                            v0 = 1; v1 = 1; v2 = 0;
                        }
                    }
                    // Math.abs leaves only Integer.MIN_VALUE negative, so the else branch is
                    // reached for that value alone. It then takes the fallback layer and id 65535
                    // while keeping the UVs chosen above.
                    if (rawFace >= 0) {
                        // Scale pattern UVs by the face's UV scale
                        float scale = FaceFlags.uvScale(rawFace);
                        // The scale multiplies all six coordinates, whether stored, fitted or
                        // fallback; a scale of exactly 1 skips the work.
                        if (scale != 1.0f) {
                            u0 *= scale; u1 *= scale; u2 *= scale;
                            v0 *= scale; v1 *= scale; v2 *= scale;
                        }
                        // atlas2d wins again here; when only atlas2d is set, atlas is null and is
                        // never touched.
                        texLayer = atlas2d != null
                                ? (float) atlas2d.getHandle(rawFace)
                                : (float) atlas.layerIndexOf(rawFace);
                        faceId = rawFace;
                        offsetOnly = resolved < 0;
                    } else {
                        texLayer = baseTextureLayer;
                        faceId = 65535;
                        offsetOnly = false;
                    }
                } else {
                    // With no atlas or no resolved texture, every corner gets UV (0,0) on the
                    // fallback layer.
                    u0 = v0 = u1 = v1 = u2 = v2 = 0;
                    texLayer = baseTextureLayer;
                    faceId = 65535;
                    offsetOnly = false;
                }
            }

            // Report the face id used by this face (65535 when it has none).
            if (collector != null) {
                // The collector receives one id per emitted face in face order, so its length
                // matches the number of faces actually drawn.
                collector.add(faceId);
            }

            // Normal for this triangle from accumulated vertex normals
            float aNx = acX[a], aNy = acY[a], aNz = acZ[a];
            float bNx = acX[b], bNy = acY[b], bNz = acZ[b];
            float cNx = acX[c], cNy = acY[c], cNz = acZ[c];

            // The bias is added to each corner's z in emitVertex before rotation; see getDepthBias
            // for its values.
            float depthOffset = getDepthBias(i, model);
            // Per-face shading parameter packed from the colour bytes; shadeBase when both parts are zero.
            byte[] ft = model.colorData;
            // colorData, bakedLowBytes and bakedHighBytes are read at index i without a length
            // check, so when present they must cover every face.
            byte baseFt = ft != null ? ft[i] : 0;
            byte[] lowByteArr = model.bakedLowBytes;
            int lowByte = lowByteArr != null ? (lowByteArr[i] & 0xFF) : 0;
            byte[] highByteArr = model.bakedHighBytes;
            int highByte = highByteArr != null ? (highByteArr[i] & 0xFF) : 0;
            // Example: baseFt 3, highByte 2 and lowByte 128 give 3 | 64 = 67 and a parameter of
            // -(128/256 + 67) = -67.5. A negative colour byte sign-extends and so fills the high
            // bits of packedAlphaMajor.
            int packedAlphaMajor = baseFt | highByte << 5;
            float encodedParam = (packedAlphaMajor | lowByte) != 0
                    ? -((float) lowByte / 256 + (float) packedAlphaMajor)
                    : shadeBase;
            // Offset-only faces pass -1, which emitVertex draws as white instead of a palette
            // colour.
            int vA = offsetOnly ? -1 : altA;
            int vB = offsetOnly ? -1 : altB;
            int vC = offsetOnly ? -1 : altC;
            // Each corner carries its own accumulated normal, so vertices shared between faces
            // shade smoothly. hasRotation is passed into emitVertex's wireFrame parameter, which
            // gates the rotation there.
            emitVertex(buf, model, a, vA, palette, ox, oy, oz, hasRotation, cosA, sinA, depthOffset, u0, v0, texLayer, splatAlpha, aNx, aNy, aNz, encodedParam, model.getFaceType(i));
            emitVertex(buf, model, b, vB, palette, ox, oy, oz, hasRotation, cosA, sinA, depthOffset, u1, v1, texLayer, splatAlpha, bNx, bNy, bNz, encodedParam, model.getFaceType(i));
            emitVertex(buf, model, c, vC, palette, ox, oy, oz, hasRotation, cosA, sinA, depthOffset, u2, v2, texLayer, splatAlpha, cNx, cNy, cNz, encodedParam, model.getFaceType(i));
        }

        // Emit decal quads from the Transform2D chain
        for (; root != null; root = root.parent) {
            // The chain is walked from the root through parent links, one quad per node. With
            // angle 0, cosFx is 0 and sinFx is 1, so the quad lands at x = cosAngle + ox and z =
            // sinAngle + oz.
            float cosFx = cosA / 65536f;
            float sinFx = sinA / 65536f;
            float qx = sinFx * root.cosAngle + ox;
            float qz = cosFx * root.sinAngle + qx;
            // Only the y position comes from the model, through getFaceDepth for the node.
            float qy = model.getFaceDepth(root) + oy;
            float qw = sinFx * root.sinAngle + oz;
            float qh = qw - cosFx * root.cosAngle;
            // shadeBase travels into the quad's integer shade slot unchanged.
            drawDecalQuad(buf, root, qz, qy, qh, shadeBase);
        }

        return anyTranslucent;
    }

    /**
     * Unrotated draw at the origin with shade 0 that still reports face ids and the translucency
     * result.
     */
    public static boolean renderTerrainSimple(FloatArray vertexBuf, ModelData model, Generation atlas,
                                        boolean wireframe, IntSet collector) {
        return renderTerrainFull(vertexBuf, model, 0, 0, 0, 0, atlas, null, wireframe, collector, 0);
    }

    /**
     * Uses the same face selection, colour and UV rules as renderTerrainFull. Positions are
     * untransformed, the normal is fixed, no depth bias or shading parameter is written, and
     * nothing is returned; only the Generation can supply layers.
     */
    public static void renderTerrainFlat(FloatArray buf, ModelData model, Generation atlas, boolean wireFrame) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return;

        int[] ia = model.faceVertexA;
        int[] ib = model.faceVertexB;
        int[] ic = model.faceVertexC;
        int[] altTypesA = model.altTypesA;
        int[] altTypesB = model.altTypesB;
        int[] altTypesC = model.altTypesC;
        int[] attrA = model.attrA;
        int[] vertexGroups = model.vertexGroups;
        int[] faceAlphasArr = model.faceAlphas;

        int[] palette = TextureRaster.colorTable;
        // Unlike renderTerrainFull, this path needs no trig tables, because it never rotates.
        if (ia == null || ib == null || ic == null || altTypesA == null || palette == null) return;

        boolean hasAtlas = atlas != null;
        float baseTextureLayer = atlas != null ? (float) atlas.layerIndexOf(65535) : 0;

        int[] faceBoneSkin = model.boneWeights;
        byte[] faceTypesArr = model.faceTypes;

        float[] uvScratch = new float[6];
        int vc = model.vertexCount;
        int tc = model.triangleCount;

        // The root node both filters faces and, after the loop, supplies the chain quads.
        Transform2D root = model.getRootNode();

        for (int i = 0; i < tc; i++) {
            int a = ia[i], b = ib[i], c = ic[i];
            if (a < 0 || b < 0 || c < 0) continue;
            if (a >= vc || b >= vc || c >= vc) continue;
            if (root != null && root.hasFlag(i)) continue;

            // Faces with alpha 254 or above are not drawn.
            if (faceAlphasArr != null && i < faceAlphasArr.length && faceAlphasArr[i] >= 254) continue;

            // Face alpha: 0=opaque, 255=transparent → convert to splat alpha
            float splatAlpha = faceAlphasArr != null && i < faceAlphasArr.length
                    ? (255 - faceAlphasArr[i]) * 0.003921569F
                    : 1f;

            // Colour per vertex — same selection as renderTerrainFull.
            int vgGroup = (vertexGroups != null && i < vertexGroups.length) ? (vertexGroups[i] & 3) : 0;
            int altA, altB, altC;
            if (vgGroup == 1) {
                altA = altTypesA[i]; altB = altA; altC = altA;
            } else {
                altA = altTypesA[i];
                altB = altTypesB != null ? altTypesB[i] : altA;
                altC = altTypesC != null ? altTypesC[i] : altA;
            }
            if (altA < 0) {
                altA = attrA != null && i < attrA.length ? attrA[i] : -1;
                if (altA < 0) continue;
                altB = altA; altC = altA;
            }

            float u0, v0, u1, v1, u2, v2;
            float texLayer;
            boolean offsetOnly;

            int resolved;
            if (hasAtlas && (resolved = model.resolveFace(i, wireFrame)) != -1) {
                int rawFace = Math.abs(resolved);
                float[][] faceTrans = model.faceTransforms;

                if (faceTrans != null && i < faceTrans.length && faceTrans[i] != null
                        && faceTrans[i].length >= 6 && hasFiniteValues(faceTrans[i])) {
                    float[] du = faceTrans[i];
                    u0 = du[0]; v0 = du[1];
                    u1 = du[2]; v1 = du[3];
                    u2 = du[4]; v2 = du[5];
                } else {
                    int texRef = decodeTextureIndex(faceBoneSkin, i);
                    byte ftVal = faceTypesArr != null && texRef >= 0 && texRef < faceTypesArr.length
                            ? faceTypesArr[texRef] : 16;
                    boolean fitComputed = false;
                    if (ftVal == 0 && model.attrE != null && texRef >= 0 && texRef < model.attrE.length) {
                        fitComputed = computeTriangleUvs(model, texRef, a, b, c, vc, uvScratch);
                    }
                    if (fitComputed) {
                        u0 = uvScratch[0]; v0 = uvScratch[1];
                        u1 = uvScratch[2]; v1 = uvScratch[3];
                        u2 = uvScratch[4]; v2 = uvScratch[5];
                    } else {
                        u0 = 0; u1 = 1; u2 = 0;
                        v0 = 1; v1 = 1; v2 = 0;
                    }
                }
                // As in renderTerrainFull, only Integer.MIN_VALUE from resolveFace can reach the
                // else branch.
                if (rawFace >= 0) {
                    float scale = FaceFlags.uvScale(rawFace);
                    if (scale != 1.0f) {
                        u0 *= scale; u1 *= scale; u2 *= scale;
                        v0 *= scale; v1 *= scale; v2 *= scale;
                    }
                    // atlas is non-null here, because hasAtlas is true only when it is set.
                    texLayer = (float) atlas.layerIndexOf(rawFace);
                    offsetOnly = resolved < 0;
                } else {
                    texLayer = baseTextureLayer;
                    offsetOnly = false;
                }
            } else {
                u0 = u1 = u2 = 0; v0 = v1 = v2 = 0;
                texLayer = baseTextureLayer;
                offsetOnly = false;
            }

            // Flat vertices: fixed up-normal, no depth bias and no rotation.
            int vA2 = offsetOnly ? -1 : altA;
            int vB2 = offsetOnly ? -1 : altB;
            int vC2 = offsetOnly ? -1 : altC;
            // The face type is passed per corner; emitFlatVertex folds it into the vertex-index
            // slot.
            emitFlatVertex(buf, model, a, vA2, palette, splatAlpha, u0, v0, texLayer, model.getFaceType(i));
            emitFlatVertex(buf, model, b, vB2, palette, splatAlpha, u1, v1, texLayer, model.getFaceType(i));
            emitFlatVertex(buf, model, c, vC2, palette, splatAlpha, u2, v2, texLayer, model.getFaceType(i));
        }

        // Decal quads from the Transform2D chain
        for (; root != null; root = root.parent) {
            // Flat quads use the node's raw cosAngle and sinAngle as x and z, with no origin or
            // rotation, and shade 0.
            float qx = root.cosAngle;
            float qy = model.getFaceDepth(root);
            float qz = root.sinAngle;
            drawDecalQuad(buf, root, qx, qy, qz, 0);
        }
    }

    // Corner coordinates of the two triangles that make up a decal quad.
    public static final float[] QUAD_UVS = {
        0, 0, 1, 0, 1, 1,
        0, 0, 1, 1, 0, 1,
    };

    /** Emits the two triangles of a decal quad for one Transform2D node. */
    public static void drawDecalQuad(FloatArray buf, Transform2D node,
                                       float x, float y, float z, int shade) {
        // group packs colour as 0xRRGGBB, and the red shift is not masked, so bits above 24 push r
        // past 1. Example: 0x80FF00 gives r of about 0.502, g = 1 and b = 0.
        int group = node.group;
        float r = (group >>> 16) / 255f;
        float g = ((group >>> 8) & 255) / 255f;
        float b = (group & 255) / 255f;
        float alpha = 1.0f;

        // Six records of 15 floats, one per QUAD_UVS pair, each holding position, colour, node
        // offset, the corner UV with a constant -2 third component, a zero face type and the
        // integer shade. Every corner gets the same position; only the UV pair differs between
        // them.
        for (int i = 0; i < QUAD_UVS.length; i += 2) {
            buf.add(x, y, z);
            buf.add(r, g, b, alpha);
            buf.add(node.offsetX, node.offsetY, 0);
            buf.add(QUAD_UVS[i], QUAD_UVS[i + 1], -2.0f);
            buf.add(0, shade);
        }
    }

    public static void collectVisibleIndices(ModelData model, IntSet collector) {
        // Uses the global default flag, so the result comes from the matching cache slot.
        collectIndices(model, collector, TextureRaster.highDetail);
    }

    public static void collectIndices(ModelData model, IntSet collector, boolean wireFrame) {
        // A null collector returns before any work, so no cache is filled.
        if (collector == null) return;
        int[] indices = computeVisibleIndices(model, wireFrame);
        for (int idx : indices) collector.add(idx);
    }

    /**
     * Returns the shared EMPTY_INDICES for an empty or incomplete model.
     */
    public static int[] computeVisibleIndices(ModelData model, boolean wireFrame) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return EMPTY_INDICES;

        // Results are cached per flag in two model fields and returned as they are on later calls.
        // Nothing here clears them, so later changes to faces, alphas or root flags are not
        // reflected until those fields are reset.
        int[] cached = wireFrame ? model.cachedIndexMap : model.cachedSkinGroups;
        if (cached != null) return cached;

        int[] ia = model.faceVertexA;
        int[] ib = model.faceVertexB;
        int[] ic = model.faceVertexC;
        if (ia == null || ib == null || ic == null) return EMPTY_INDICES;

        IntSet collector = new IntSet(0);
        Transform2D root = model.getRootNode();
        int[] faceAlphasArr = model.faceAlphas;
        int[] faceBoneSkin = model.boneWeights;
        byte[] faceTypesArr = model.faceTypes;

        // Same face filtering as renderTerrainFull; collect each drawn face's resolved id.
        float[] cacheUvsScratch = new float[6];
        int vcVis = model.vertexCount;
        int tcVis = model.triangleCount;
        // Unlike renderTerrainFull, this loop checks no colour, so a face skipped there for a
        // negative colour still appears here.
        for (int i = 0; i < tcVis; i++) {
            int a = ia[i], b = ib[i], c2 = ic[i];
            if (a < 0 || b < 0 || c2 < 0) continue;
            if (a >= vcVis || b >= vcVis || c2 >= vcVis) continue;
            if (root != null && root.hasFlag(i)) continue;
            if (faceAlphasArr != null && i < faceAlphasArr.length && faceAlphasArr[i] >= 254) continue;
            int resolved = model.resolveFace(i, wireFrame);
            // An untextured face records 0xFFFF, the same 65535 that renderTerrainFull reports for
            // it.
            if (resolved == -1) {
                collector.add(0xFFFF);
                continue;
            }
            // Offset-only ids are stored as their absolute value.
            if (resolved < 0) resolved = -resolved;
            if (resolved >= 0) {
                float[][] faceTrans = model.faceTransforms;
                boolean hasFitTransform = faceTrans != null && i < faceTrans.length
                        && faceTrans[i] != null && faceTrans[i].length >= 6
                        && hasFiniteValues(faceTrans[i]);
                if (!hasFitTransform) {
                    int texRef = decodeTextureIndex(faceBoneSkin, i);
                    byte ftVal = faceTypesArr != null && texRef >= 0 && texRef < faceTypesArr.length
                            ? faceTypesArr[texRef] : 16;
                    if (ftVal == 0 && model.attrE != null && texRef >= 0 && texRef < model.attrE.length) {
                        computeTriangleUvs(model, texRef, a, b, c2, vcVis, cacheUvsScratch);
                    }
                }
                collector.add(resolved);
            }
        }

        // Copies through the collector's cursor, then trims the array if the cursor yields fewer
        // than size entries.
        int n = collector.size;
        int[] arr;
        if (n == 0) {
            arr = EMPTY_INDICES;
        } else {
            arr = new int[n];
            IntSet.IntSetIterator cur = collector.iterator();
            int j = 0;
            while (cur.hasNext) arr[j++] = cur.next();
            if (j != arr.length) {
                int[] trimmed = new int[j];
                System.arraycopy(arr, 0, trimmed, 0, j);
                arr = trimmed;
            }
        }

        // The array is stored on the model and shared with every later caller.
        if (wireFrame) model.cachedIndexMap = arr;
        else model.cachedSkinGroups = arr;
        return arr;
    }

    /**
     * True only when every face has alpha 254 or above, so that renderTerrainFull would draw no
     * face, and every face index and array is in range. It also requires the palette and both trig
     * tables.
     */
    public static boolean isSimpleMesh(ModelData model) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return false;
        int[] faceAlphas = model.faceAlphas;
        if (faceAlphas == null || faceAlphas.length < model.triangleCount) return false;
        if (model.faceVertexA == null || model.faceVertexB == null || model.faceVertexC == null) return false;
        if (model.altTypesA == null) return false;
        if (model.faceVertexA.length < model.triangleCount || model.faceVertexB.length < model.triangleCount ||
            model.faceVertexC.length < model.triangleCount || model.altTypesA.length < model.triangleCount) return false;
        if (TextureRaster.colorTable == null || TextureRaster.cosTable == null ||
            TextureRaster.sinTable == null) return false;

        for (int i = 0; i < model.triangleCount; i++) {
            int a = model.faceVertexA[i], b = model.faceVertexB[i], c = model.faceVertexC[i];
            if (faceAlphas[i] < 254 || a < 0 || b < 0 || c < 0) return false;
            if (a >= model.vertexCount || b >= model.vertexCount || c >= model.vertexCount) return false;
        }
        return true;
    }

    /**
     * Reads only the first six entries, so callers must pass at least six; NaN and infinities
     * fail.
     */
    public static boolean hasFiniteValues(float[] values) {
        for (int i = 0; i < 6; i++) {
            if (!Float.isFinite(values[i])) return false;
        }
        return true;
    }

    /**
     * Projects the face's three vertices onto the frame given by the attrE/attrF/attrG
     * vertices and writes the UVs to {@code out}; returns false if that frame is degenerate.
     */
    public static boolean computeTriangleUvs(ModelData model, int attrIdx,
                                        int ia, int ib, int ic, int vertexCount, float[] out) {
        // attrF and attrG must cover attrIdx; the callers have already checked attrE.
        if (model.attrF == null || model.attrG == null ||
            attrIdx >= model.attrF.length || attrIdx >= model.attrG.length) return false;

        int baseVertex = model.attrE[attrIdx];
        int v1 = model.attrF[attrIdx];
        int v2 = model.attrG[attrIdx];
        // A frame index past the vertex count falls back to the face's own corner, so a frame with
        // all three indices out of range maps the face onto itself. A negative index makes the fit
        // fail.
        if (baseVertex >= vertexCount) baseVertex = ia;
        if (v1 >= vertexCount) v1 = ib;
        if (v2 >= vertexCount) v2 = ic;
        if (baseVertex < 0 || v1 < 0 || v2 < 0) return false;

        float ax = model.vertexX[baseVertex], ay = model.getY(baseVertex), az = model.getZ(baseVertex);
        float e1x = model.vertexX[v1] - ax, e1y = model.getY(v1) - ay, e1z = model.getZ(v1) - az;
        float e2x = model.vertexX[v2] - ax, e2y = model.getY(v2) - ay, e2z = model.getZ(v2) - az;
        float c1x = model.vertexX[ia] - ax, c1y = model.getY(ia) - ay, c1z = model.getZ(ia) - az;
        float c2x = model.vertexX[ib] - ax, c2y = model.getY(ib) - ay, c2z = model.getZ(ib) - az;
        float c3x = model.vertexX[ic] - ax, c3y = model.getY(ic) - ay, c3z = model.getZ(ic) - az;

        // cross is the frame's normal. It is zero when e1 and e2 are parallel or either is zero,
        // which zeroes both axis vectors below and returns false.
        float crossX = e1y * e2z - e1z * e2y;
        float crossY = e1z * e2x - e1x * e2z;
        float crossZ = e1x * e2y - e1y * e2x;

        // U axis: e2 × (e1 × e2), normalised against e1.
        float perpUX = e2y * crossZ - e2z * crossY;
        float perpUY = e2z * crossX - e2x * crossZ;
        float perpUZ = e2x * crossY - e2y * crossX;

        // perpU lies in the frame plane at right angles to e2, so u measures distance along e1
        // with no contribution from e2. For e1 = (1,0,0) and e2 = (0,1,0), cross is (0,0,1), perpU
        // is (1,0,0) and this denominator is 1.
        float v1Sq = perpUZ * e1z + (perpUY * e1y + perpUX * e1x);
        if (v1Sq == 0) return false;
        v1Sq = 1.0f / v1Sq;
        out[0] = StringUtil.mix(perpUZ, c1z, perpUY * c1y + perpUX * c1x, v1Sq);
        out[2] = StringUtil.mix(perpUZ, c2z, perpUY * c2y + perpUX * c2x, v1Sq);
        out[4] = StringUtil.mix(perpUZ, c3z, perpUY * c3y + perpUX * c3x, v1Sq);

        // V axis: e1 × (e1 × e2), normalised against e2.
        float perpVX = e1y * crossZ - e1z * crossY;
        float perpVY = e1z * crossX - crossZ * e1x;
        float perpVZ = e1x * crossY - e1y * crossX;

        // For the same example frame, perpV is (0,-1,0) and this denominator is -1, so the sign of
        // perpV cancels out.
        float v2Sq = perpVZ * e2z + (perpVY * e2y + e2x * perpVX);
        if (v2Sq == 0) return false;
        v2Sq = 1.0f / v2Sq;
        out[1] = StringUtil.mix(perpVZ, c1z, perpVY * c1y + c1x * perpVX, v2Sq);
        out[3] = StringUtil.mix(perpVZ, c2z, c2y * perpVY + perpVX * c2x, v2Sq);
        out[5] = StringUtil.mix(perpVZ, c3z, perpVY * c3y + perpVX * c3x, v2Sq);
        return true;
    }

    /**
     * Returns -1 for a null array or an out-of-range face. A negative entry other than -1 keeps
     * only its low byte, so -2 becomes 254, while -1 passes through unchanged.
     */
    public static int decodeTextureIndex(int[] boneSkinGroups, int i) {
        if (boneSkinGroups == null || i < 0 || i >= boneSkinGroups.length) return -1;
        int v = boneSkinGroups[i];
        if (v < 0 && v != -1) return v & 0xFF;
        return v;
    }

    /**
     * attrD entries are cast to a signed byte and scaled by -0.005: 10 gives -0.05, and 200, read
     * as -56, gives 0.28. Faces beyond attrD, or a null attrD, use colorCount instead: 4 gives
     * -0.02, and the bias is 0 when that count is not positive.
     */
    public static float getDepthBias(int i, ModelData model) {
        int[] faceDepthColor = model.attrD;
        return faceDepthColor != null && i >= 0 && i < faceDepthColor.length
                ? ((byte) faceDepthColor[i]) * -0.005F : model.colorCount > 0 ? model.colorCount * -0.005F : 0.0F;
    }

    public static void emitVertex(
            FloatArray vb, ModelData model, int vertexIdx,
            int colorIdx, int[] palette,
            int originX, int originY, int originZ,
            boolean wireFrame, int cosA, int sinA, float depthOffset,
            float texU, float texV, float texLayer, float splatAlpha,
            float normalX, float normalY, float normalZ, float encodedByte,
            int faceType) {
        // Positions use getVertexDepth for y when the model has bounds.
        float x = model.vertexX[vertexIdx];
        float y = model.hasBounds ? model.getVertexDepth(vertexIdx) : model.getY(vertexIdx);
        float z = model.getZ(vertexIdx) + depthOffset;
        // Rotate in the XZ plane by the 16.16 fixed-point angle pair.
        if (wireFrame) {
            // The pair is 16.16 fixed point, so each product is scaled by 1/65536. rotX is held
            // separately because z still needs the original x.
            float rotX = StringUtil.mix(x, sinA, z * cosA, 1f / 65536f);
            z = StringUtil.mulSubScale(x, cosA, z * sinA, 1f / 65536f);
            x = rotX;
        }
        int rgb;
        // Colour ids keep their low 16 bits for the lookup, so 0x10005 reads palette[5]. The value
        // 12345678 and ids past the palette are drawn magenta 0xFF00FF, and negative ids are drawn
        // white.
        if (colorIdx >= 0) {
            int paletteIdx = 0xFFFF & colorIdx;
            if (colorIdx != 12345678 && paletteIdx < palette.length) {
                rgb = palette[paletteIdx];
            } else {
                rgb = 0xFF00FF;
            }
        }
        else
        {
            rgb = 0xFFFFFF;
        }

        // Position, then RGBA colour.
        vb.add(originX + x);
        vb.add(originY + y);
        vb.add(originZ + z);
        // Channels are unpacked from 0xRRGGBB; for example 0x336699 gives 0.2, 0.4 and 0.6.
        vb.add(((rgb >> 16) & 255) / 255.0F);
        vb.add(((rgb >> 8) & 255) / 255.0F);
        vb.add((rgb & 255) / 255.0F);
        vb.add(splatAlpha);

        // Normalize normal
        if (wireFrame) {
            // The normal is turned by the same pair, so lighting follows the rotated geometry.
            float rotX = StringUtil.mix(normalX, sinA, normalZ * cosA, 1f / 65536f);
            normalZ = StringUtil.mulSubScale(normalX, cosA, sinA * normalZ, 1f / 65536f);
            normalX = rotX;
        }
        // A vertex used by no emitted face, or whose face normals cancel, has a length at or below
        // 1e-6 and gets the up vector instead.
        float len = (float) Math.sqrt(normalZ * normalZ + (normalY * normalY + normalX * normalX));
        if (len > 1e-06F) {
            vb.add(normalX / len); vb.add(normalY / len); vb.add(normalZ / len);
        } else {
            vb.add(0); vb.add(1); vb.add(0);
        }

        // Texture UV
        vb.add(texU); vb.add(texV); vb.add(texLayer);

        // Face type, then the packed shading parameter.
        vb.add((faceType & 3) * 0.25f + (faceType == 4 ? 0.875f : 0));
        // The face-type value above keeps the low two bits in quarter steps, and type 4 maps to
        // 0.875; types 2 and 6 both give 0.5. A record totals 15 floats: position 3, colour 4,
        // normal 3, UV and layer 3, then these two.
        vb.add(encodedByte);
    }

    /**
     * Writes the same 15-float layout as emitVertex, but with the raw model position, no bias or
     * rotation, a fixed up normal, the vertex index in the face-type slot and a zero last value.
     */
    public static void emitFlatVertex(
            FloatArray vb, ModelData model, int vertexIdx,
            int colorIdx, int[] palette,
            float splatAlpha,
            float texU, float texV, float texLayer,
            int faceType) {
        float x = model.vertexX[vertexIdx];
        // Always uses getY, unlike emitVertex, which may switch to getVertexDepth.
        float y = model.getY(vertexIdx);
        float z = model.getZ(vertexIdx);

        int rgb;
        if (colorIdx >= 0) {
            int paletteIdx = 0xFFFF & colorIdx;
            if (colorIdx != 12345678 && paletteIdx < palette.length)
                rgb = palette[paletteIdx];
            else
                rgb = 0xFF00FF;
        } else
            rgb = 0xFFFFFF;

        vb.add(x);
        vb.add(y);
        vb.add(z);
        vb.add(((rgb >> 16) & 255) / 255.0F);
        vb.add(((rgb >> 8) & 255) / 255.0F);
        vb.add((rgb & 255) / 255.0F);
        vb.add(splatAlpha);

        vb.add(0); vb.add(1); vb.add(0);

        vb.add(texU); vb.add(texV); vb.add(texLayer);

        // Vertex index plus the face-type fraction (no fraction from index 2097152 on).
        vb.add(vertexIdx + (vertexIdx >= 2097152 ? 0.0F : faceType == 4 ? 0.875F : (faceType & 3) * 0.25F));
        // In the value above, vertex 10 with face type 2 is written as 10.5. From 2097152 (2^21)
        // on, a float's spacing is 0.25, so a 0.875 fraction could no longer be held exactly.
        vb.add(0);
    }

    /**
     * Shared zero-length result, returned and cached for models that have nothing to list.
     */
    public static final int[] EMPTY_INDICES = new int[0];

    /**
     * Records follow a fixed order that a reader must mirror. Null arrays inside the per-face
     * sections are signalled by -1 lengths, but the 120000 marker and the node chain carry no
     * length or flag of their own and appear only when their conditions hold.
     */
    public static void writeTerrain(SessionStore page, ModelData model, boolean wireFrame) {
        writeCount.incrementAndGet();
        page.writeInt(model.vertexCount);
        page.writeInt(model.triangleCount);
        // Marker for the 272-vertex, 448-face shape with label 120000.
        if (model.vertexCount == 272 && model.triangleCount == 448
                && model.getLabelId() == 120000) {
            page.writeInt(120000);
        }
        // Four ints per vertex: x, y, then either y again or the vertex depth, then
        // getZ, each as raw float bits so that NaN payloads survive.
        for (int i = 0; i < model.vertexCount; i++) {
            page.writeInt(Float.floatToRawIntBits(model.vertexX[i]));
            page.writeInt(Float.floatToRawIntBits(model.getY(i)));
            float depthOrY = model.hasBounds ? model.getVertexDepth(i)
                    : model.getY(i);
            page.writeInt(Float.floatToRawIntBits(depthOrY));
            page.writeInt(Float.floatToRawIntBits(model.getZ(i)));
        }
        page.writeIntArray(model.faceVertexA);
        page.writeIntArray(model.faceVertexB);
        page.writeIntArray(model.faceVertexC);
        // attrA and the three colour arrays go through writePackedIntArray; the other per-face
        // arrays use writeIntArray.
        page.writePackedIntArray(model.attrA);
        page.writePackedIntArray(model.altTypesA);
        page.writePackedIntArray(model.altTypesB);
        page.writePackedIntArray(model.altTypesC);
        page.writeIntArray(model.vertexGroups);
        page.writeIntArray(model.faceAlphas);
        page.writeIntArray(model.boneWeights);
        page.writeIntArray(model.attrE);
        page.writeIntArray(model.attrF);
        page.writeIntArray(model.attrG);
        // faceTypes bytes are widened to one int each, sign included, after a length, or -1 for
        // null.
        page.writeInt(model.faceTypes == null ? -1 : model.faceTypes.length);
        if (model.faceTypes != null) {
            for (byte faceType : model.faceTypes) {
                page.writeInt(faceType);
            }
        }
        // Nested lengths mark null rows with -1, so rows of different lengths round-trip.
        page.writeInt(model.faceTransforms == null ? -1 : model.faceTransforms.length);
        if (model.faceTransforms != null) {
            for (float[] faceTransform : model.faceTransforms) {
                page.writeInt(faceTransform == null ? -1 : faceTransform.length);
                if (faceTransform != null) {
                    for (float value : faceTransform) {
                        page.writeInt(Float.floatToRawIntBits(value));
                    }
                }
            }
        }
        // Per face: the resolved id, its uvScale bits only when the id is not -1, the face type
        // and the depth bias. An offset-only id is written negative, with its scale looked up by
        // absolute value.
        for (int i = 0; i < model.triangleCount; i++) {
            int face = model.resolveFace(i, wireFrame);
            page.writeInt(face);
            if (face != -1) {
                page.writeInt(Float.floatToRawIntBits(
                        FaceFlags.uvScale(Math.abs(face))));
            }
            page.writeInt(model.getFaceType(i));
            page.writeInt(Float.floatToRawIntBits(getDepthBias(i, model)));
        }
        Transform2D root = model.getRootNode();
        if (root != null) {
            // Seven ints per node, root first, followed by one root flag per face.
            for (Transform2D node = root; node != null; node = node.parent) {
                page.writeInt(node.id);
                page.writeInt(node.group);
                page.writeInt(Float.floatToRawIntBits(node.cosAngle));
                page.writeInt(Float.floatToRawIntBits(model.getFaceDepth(node)));
                page.writeInt(Float.floatToRawIntBits(node.sinAngle));
                page.writeInt(Float.floatToRawIntBits(node.offsetX));
                page.writeInt(Float.floatToRawIntBits(node.offsetY));
            }
            for (int i = 0; i < model.triangleCount; i++) {
                page.writeInt(root.hasFlag(i) ? 1 : 0);
            }
        }
    }
}
