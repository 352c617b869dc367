/*
 * Computes six texture coordinates per triangle, a u and v for each of its three corners, once per
 * model, and shares the result through the cached model so later calls reuse it. applyRecolor
 * walks the faces in order. For each face it may rewrite per-face attribute arrays for certain
 * layer ids and takes a slot from boneWeights. It then derives coordinates from a reference
 * triangle's plane basis, from explicit per-vertex coordinate tables, or from a projection built
 * from a lookup table and the bank arrays. Each distinct region returned by resolveFace is
 * recorded in groupList, and results land in faceTransforms, the same array held by the cached
 * model.
 */
package app.journal;

import androidx.fragment.app.I_2;
import animation.Renderable;
import render.text.RenderConfig;
import buffers.BufferPool;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import com.alrevia.obmedex.client.render.terrain.FaceFlags;
import engine.EngineState;
import java.util.LinkedList;
import lookup.BaseHolder;
import math.Easing;

// Recolor pass that computes per-face texture coordinates for a model.
// Members used here and declared in other parts of the class:
//   public static boolean isLargeId(int id)
//   public int resolveFace(int face, boolean highDetail)
//   public final float getY(int index)
//   public final float getVertexScale(int index)
public class ModelData extends Renderable {
    public static EngineState engineState;
    public static final BufferPool bufferPool;
    public static float[][] sharedCoordinates;
    public static float[][] sharedWeights;
    /**
     * In the explicit coordinate path this supplies the v value, read at the same index at which
     * floatData supplies u.
     */
    public float[] vertexWeights;
    public int faceCount;
    /**
     * Per-vertex base index into floatData and vertexWeights; a face's unsigned texIndex byte is
     * added to it.
     */
    public int[] indexData;
    /**
     * Per-face offset for the first corner, read as unsigned, so a stored byte of -56 gives 200;
     * texIndexB and texIndexC serve the other corners.
     */
    public byte[] texIndexA;
    public byte[] texIndexB;
    public byte[] texIndexC;
    public float[] floatData;
    public float lowerBound = -1.0F;
    public float upperBound = 1.0F;
    public int boneIndex;
    public int colorIndex;
    /**
     * Indexed by the face's slot, not by the face; a missing entry or a slot of -1 is treated as
     * type 16. Its length also becomes auxCount.
     */
    public byte[] faceTypes;
    /**
     * Zero, together with a slot under 32765, selects derived coordinates; any other value sends
     * faces with a usable slot to the explicit tables.
     */
    public int textureCoordinateMode;
    /**
     * Upper bound for reference vertex indices from attrE, attrF and attrG; anything at or above
     * it falls back to the face's own corner.
     */
    public int baseVertexCount;
    /**
     * Resynced to faceTypes.length before projection; projection is skipped while it is zero.
     */
    public int auxCount;
    /**
     * Per-face slot; -1 and 255 mean no slot, and other negative values are masked to 0..255.
     */
    public int[] boneWeights;
    /**
     * X coordinates; getY and getVertexScale supply the other two components for the same vertex
     * index throughout this pass.
     */
    public float[] vertexX;
    /**
     * One row of six floats per face, laid out as uA, vA, uB, vB, uC, vC; null means the pass has
     * not yet run for this instance.
     */
    public float[][] faceTransforms;
    /**
     * Number of faces iterated and the row count of faceTransforms; also caps the identity map
     * used to build the lookup table.
     */
    public int triangleCount;
    /**
     * Vertex index of each face's first corner; faceVertexB and faceVertexC hold the other two,
     * and all three index vertexX, indexData and the coordinate getters.
     */
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    /**
     * Distinct ids gathered by the last call; cleared at the start of every call, so the early
     * return leaves it empty.
     */
    public LinkedList groupList;
    public int boneCount2;
    public int[] vertexGroups;
    public int[] secondaryGroups;
    /**
     * Per-face ids; some layers write fixed values here, and when coordinates come from the cache
     * its non-negative entries rebuild groupList.
     */
    public int[] boneLinks;
    /**
     * Per-face value compared against fixed constants to choose faceAlphas for two layers.
     */
    public int[] attrA;
    public int[] faceAlphas;
    /**
     * Per-slot first reference vertex; attrF and attrG hold the second and third and are read
     * whenever attrE is non-null, so they must be at least as long.
     */
    public int[] attrE;
    public int[] attrF;
    public int[] attrG;
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;
    /**
     * Per-slot value divided by 256 to give slope, so 512 gives 2.0; when absent the slope is 1.0.
     */
    public int[] bankE;
    public int[] bankF;
    /**
     * Per-slot flags, 1 when absent; bit 0 decides whether the spherical seam step adjusts u
     * (clear) or v (set).
     */
    public int[] bankH;
    public int[] bankJ;
    public int[] animIds;

    /**
     * Fills faceTransforms when the cached model has none, otherwise adopts the cached rows. A
     * second call on the same instance finds faceTransforms set, prints a message and returns with
     * groupList empty. In the cached branch groupList is rebuilt from boneLinks rather than from
     * resolveFace regions, so its contents depend on which branch ran.
     */
    public final void applyRecolor(int layerId, CachedModel cachedModel) {
        groupList.clear();
        if (faceTransforms != null) {
            System.out.println("uv already calced");
            return;
        }
        if (cachedModel.transforms == null) {
            // The chained assignment makes the cache and this instance share one array, so every
            // row written below is visible through cachedModel.transforms.
            cachedModel.transforms = faceTransforms = new float[triangleCount][6];
            // Both are built the first time a face needs projection and then reused for every
            // later face in this call.
            I_2 table = null;
            int[] recolorMap = null;

            for (int face = 0; face < triangleCount; face++) {
                int group = (vertexGroups != null && face < vertexGroups.length) ? vertexGroups[face] : 0;
                int va = faceVertexA[face];
                int vb = faceVertexB[face];
                int vc = faceVertexC[face];
                // Without boneWeights every face uses slot 0.
                int weightSlot = boneWeights == null ? 0 : boneWeights[face];
                // Negative slots other than the -1 sentinel are masked into 0..255, so -2 becomes
                // 254 while -1 keeps its meaning.
                if (weightSlot < 0 && weightSlot != -1) {
                    weightSlot &= 255;
                }

                // These layer-specific rewrites happen before coordinates are computed and change
                // the arrays in place, so the new values persist after the call.
                if (layerId == 10253 || layerId == 10247) {
                    if (attrA[face] == 37798) {
                        attrA[face] = 64192;
                        if (boneLinks != null) {
                            boneLinks[face] = 91;
                        }
                        if (altTypesA != null) {
                            altTypesA[face] = 64192;
                            altTypesB[face] = 64192;
                            altTypesC[face] = 64192;
                        }
                        faceAlphas[face] = 210;
                    } else if (attrA[face] == 64192 || attrA[face] == 64178) {
                        faceAlphas[face] = 50;
                    } else {
                        boneLinks[face] = 1389;
                    }
                } else if (layerId == 44733) {
                    if (face == 1973) {
                        faceAlphas[face] = 255;
                    }
                } else if (layerId == 56224) {
                    if (attrA[face] >= 43086) {
                        faceAlphas[face] = 80;
                    }
                } else if (layerId == 65558 || layerId == 65560) {
                    // Allocated on first use and sized to the face count, so entries for faces not
                    // yet reached stay zero.
                    if (boneLinks == null) {
                        boneLinks = new int[triangleCount];
                    }
                    boneLinks[face] = 91;
                } else if (layerId >= 65518 && !isLargeId(layerId)) {
                    if (boneLinks == null) {
                        boneLinks = new int[triangleCount];
                    }
                    boneLinks[face] = 91;
                }

                // Uses the slot before the sentinel reset below, so slot -1 always yields 16, as
                // does a slot past the end of faceTypes.
                byte faceTypeBase = (faceTypes != null && weightSlot < faceTypes.length && weightSlot != -1)
                        ? faceTypes[weightSlot]
                        : 16;

                // Regions below -1 are made positive, so -1500 becomes 1500 and falls in the
                // recolor range; -1 and zero are kept.
                int recolorRegion = resolveFace(face, RenderConfig.highDetail);
                if (recolorRegion < -1) {
                    recolorRegion *= -1;
                }
                boolean inRecolorRange = recolorRegion >= 1429 && recolorRegion < 2048;
                // Taken before the sentinel slots are reset, so a face in 1429..2047 with slot -1
                // or 255 keeps the default coordinates even though its slot becomes 0.
                boolean missingBone = inRecolorRange && (boneWeights == null || weightSlot == -1 || weightSlot == 255);

                // The linear search keeps the list free of duplicates, at a cost that grows with
                // the number of distinct regions.
                if (groupList.indexOf(Integer.valueOf(recolorRegion)) == -1) {
                    groupList.add(Integer.valueOf(recolorRegion));
                }
                if (recolorRegion > 0) {
                    FaceFlags.isSmooth(recolorRegion);
                }
                // From here on, sentinel slots act as slot 0 with type 16.
                if (weightSlot == 255 || weightSlot == -1) {
                    faceTypeBase = 16;
                    weightSlot = 0;
                }

                // Defaults of (0,1), (1,1) and (0,0) stand whenever no path below replaces them,
                // for example when missingBone is set.
                float uA = 0.0f;
                float vA = 1.0f;
                float uB = 1.0f;
                float vB = 1.0f;
                float uC = 0.0f;
                float vC = 0.0f;
                // Set when the face still needs a projection from the texture mapping table.
                boolean needsProjection = false;

                if (!missingBone && weightSlot != -1 && weightSlot != 255) {
                    // A slot under 32765 with mode zero takes the derived path; otherwise
                    // coordinates are read from the explicit per-vertex tables.
                    if (weightSlot < 32765 && textureCoordinateMode == 0) {
                        // Type 0 builds a planar basis from a reference triangle of three slot
                        // vertices, and the face's corners are measured relative to the first
                        // reference vertex.
                        if (faceTypeBase == 0 && attrE != null && weightSlot < attrE.length) {
                            int idx0 = attrE[weightSlot];
                            int idx1 = attrF[weightSlot];
                            int idx2 = attrG[weightSlot];
                            // A reference index at or past baseVertexCount is replaced by the
                            // matching corner of the face itself.
                            if (idx0 >= baseVertexCount) {
                                idx0 = va;
                            }
                            if (idx1 >= baseVertexCount) {
                                idx1 = vb;
                            }
                            if (idx2 >= baseVertexCount) {
                                idx2 = vc;
                            }
                            float baseUx = vertexX[idx0];
                            float baseUy = getY(idx0);
                            float baseUz = getVertexScale(idx0);
                            float uxA = vertexX[idx1] - baseUx;
                            float uyA = getY(idx1) - baseUy;
                            float uzA = getVertexScale(idx1) - baseUz;
                            float uxB = vertexX[idx2] - baseUx;
                            float uyB = getY(idx2) - baseUy;
                            float uzB = getVertexScale(idx2) - baseUz;
                            float uxA2 = vertexX[va] - baseUx;
                            float uyA2 = getY(va) - baseUy;
                            float uzA2 = getVertexScale(va) - baseUz;
                            float uxB2 = vertexX[vb] - baseUx;
                            float uyB2 = getY(vb) - baseUy;
                            float uzB2 = getVertexScale(vb) - baseUz;
                            float uxC = vertexX[vc] - baseUx;
                            float uyC = getY(vc) - baseUy;
                            float uzC = getVertexScale(vc) - baseUz;

                            // n is the reference normal, edge one cross edge two; p, edge two
                            // cross n, lies in the plane at right angles to edge two, so p·d /
                            // p·e1 is 1 at the second reference vertex and 0 at the third.
                            // Collinear reference vertices make n zero and invA infinite.
                            float nx = uyA * uzB - uzA * uyB;
                            float ny = uzA * uxB - uxA * uzB;
                            float nz = uxA * uyB - uyA * uxB;
                            float px = uyB * nz - uzB * ny;
                            float py = uzB * nx - uxB * nz;
                            float pz = uxB * ny - uyB * nx;
                            float invA = 1.0f / (px * uxA + py * uyA + pz * uzA);
                            float UA = Easing.interpolate(pz, uzA2, py * uyA2 + px * uxA2, invA);
                            float UB = Easing.interpolate(pz, uzB2, py * uyB2 + px * uxB2, invA);
                            float UC = Easing.interpolate(pz, uzC, py * uyC + px * uxC, invA);

                            // a, edge one cross n, mirrors p for the second axis: a·d / a·e2 is 1
                            // at the third reference vertex and 0 at the second.
                            float ax = uyA * nz - uzA * ny;
                            float ay = uzA * nx - nz * uxA;
                            float az = uxA * ny - uyA * nx;
                            float invB = 1.0f / (ax * uxB + ay * uyB + az * uzB);
                            float V0 = Easing.interpolate(az, uzA2, uyA2 * ay + uxA2 * ax, invB);
                            float V1 = Easing.interpolate(az, uzB2, uyB2 * ay + uxB2 * ax, invB);
                            float V2 = Easing.interpolate(az, uzC, ay * uyC + ax * uxC, invB);

                            if (!inRecolorRange && recolorRegion > 0 && FaceFlags.isSmooth(recolorRegion)) {
                                // Smooth faces swap the u and v axes.
                                uA = V0;
                                vA = UA;
                                uB = V1;
                                vB = UB;
                                uC = V2;
                                vC = UC;
                            } else if (!inRecolorRange && (recolorRegion <= 0 || !FaceFlags.isOverlay(recolorRegion)
                                    || recolorRegion == 11)) {
                                // Non-positive regions, non-overlay regions and region 11 flip
                                // both axes, so a computed (0.25, 0.1) becomes (0.75, 0.9).
                                uA = 1.0f - UA;
                                uB = 1.0f - UB;
                                uC = 1.0f - UC;
                                vA = 1.0f - V0;
                                vB = 1.0f - V1;
                                vC = 1.0f - V2;
                            } else {
                                // Faces in the recolor range also reach this branch but skip the
                                // clamp and keep unclamped values.
                                if (!inRecolorRange) {
                                    // Overlay faces keep their coordinates within [0, 1].
                                    if (UA < 0.0f) {
                                        UA = 0.0f;
                                    }
                                    if (UA > 1.0f) {
                                        UA = 1.0f;
                                    }
                                    if (UB < 0.0f) {
                                        UB = 0.0f;
                                    }
                                    if (UB > 1.0f) {
                                        UB = 1.0f;
                                    }
                                    if (UC < 0.0f) {
                                        UC = 0.0f;
                                    }
                                    if (UC > 1.0f) {
                                        UC = 1.0f;
                                    }
                                    if (V0 < 0.0f) {
                                        V0 = 0.0f;
                                    }
                                    if (V0 > 1.0f) {
                                        V0 = 1.0f;
                                    }
                                    if (V1 < 0.0f) {
                                        V1 = 0.0f;
                                    }
                                    if (V1 > 1.0f) {
                                        V1 = 1.0f;
                                    }
                                    if (V2 < 0.0f) {
                                        V2 = 0.0f;
                                    }
                                    if (V2 > 1.0f) {
                                        V2 = 1.0f;
                                    }
                                }
                                // Both kinds of face then keep u as computed and flip v.
                                uA = UA;
                                uB = UB;
                                uC = UC;
                                vA = 1.0f - V0;
                                vB = 1.0f - V1;
                                vC = 1.0f - V2;
                            }
                        } else {
                            // Types of 4 or more reuse the same reference-triangle basis with the
                            // slot masked to its low byte but store U and V unflipped; types 1 to
                            // 3 and bytes of 128 or more, which read as negative, keep the
                            // defaults.
                            if (faceTypeBase >= 4 && attrE != null) {
                                weightSlot &= 255;
                                if (weightSlot < attrE.length) {
                                    int idx0 = attrE[weightSlot];
                                    int idx1 = attrF[weightSlot];
                                    int idx2 = attrG[weightSlot];
                                    if (idx0 >= baseVertexCount) {
                                        idx0 = va;
                                    }
                                    if (idx1 >= baseVertexCount) {
                                        idx1 = vb;
                                    }
                                    if (idx2 >= baseVertexCount) {
                                        idx2 = vc;
                                    }
                                    float baseUx = vertexX[idx0];
                                    float baseUy = getY(idx0);
                                    float baseUz = getVertexScale(idx0);
                                    float uxA = vertexX[idx1] - baseUx;
                                    float uyA = getY(idx1) - baseUy;
                                    float uzA = getVertexScale(idx1) - baseUz;
                                    float uxB = vertexX[idx2] - baseUx;
                                    float uyB = getY(idx2) - baseUy;
                                    float uzB = getVertexScale(idx2) - baseUz;
                                    float uxA2 = vertexX[va] - baseUx;
                                    float uyA2 = getY(va) - baseUy;
                                    float uzA2 = getVertexScale(va) - baseUz;
                                    float uxB2 = vertexX[vb] - baseUx;
                                    float uyB2 = getY(vb) - baseUy;
                                    float uzB2 = getVertexScale(vb) - baseUz;
                                    float uxC = vertexX[vc] - baseUx;
                                    float uyC = getY(vc) - baseUy;
                                    float uzC = getVertexScale(vc) - baseUz;

                                    float nx = uyA * uzB - uzA * uyB;
                                    float ny = uzA * uxB - uxA * uzB;
                                    float nz = uxA * uyB - uyA * uxB;
                                    float px = uyB * nz - uzB * ny;
                                    float py = uzB * nx - uxB * nz;
                                    float pz = uxB * ny - uyB * nx;
                                    float invA = 1.0f / (px * uxA + py * uyA + pz * uzA);
                                    float UA = Easing.interpolate(pz, uzA2, py * uyA2 + px * uxA2, invA);
                                    float UB = Easing.interpolate(pz, uzB2, py * uyB2 + px * uxB2, invA);
                                    float UC = Easing.interpolate(pz, uzC, py * uyC + px * uxC, invA);

                                    float ax = uyA * nz - uzA * ny;
                                    float ay = uzA * nx - nz * uxA;
                                    float az = uxA * ny - uyA * nx;
                                    float invB = 1.0f / (ax * uxB + ay * uyB + az * uzB);
                                    float V0 = Easing.interpolate(az, uzA2, ay * uyA2 + uxA2 * ax, invB);
                                    float V1 = Easing.interpolate(az, uzB2, uyB2 * ay + uxB2 * ax, invB);
                                    float V2 = Easing.interpolate(az, uzC, ay * uyC + ax * uxC, invB);

                                    uA = UA;
                                    uB = UB;
                                    uC = UC;
                                    vA = V0;
                                    vB = V1;
                                    vC = V2;
                                }
                            }
                            // Every face on this branch is marked for projection, including those
                            // that kept the defaults; projection overwrites them only when a
                            // coefficient row exists.
                            needsProjection = true;
                        }
                    } else {
                        // Each corner reads its coordinates at the vertex's base index plus the
                        // face's unsigned offset; for example, indexData 40 plus offset 3 reads
                        // entry 43 of floatData for u and of vertexWeights for v.
                        int offsetA = texIndexA[face] & 0xFF;
                        int offsetB = texIndexB[face] & 0xFF;
                        int offsetC = texIndexC[face] & 0xFF;
                        int ia = offsetA + indexData[va];
                        int ib = offsetB + indexData[vb];
                        int ic = offsetC + indexData[vc];
                        uA = floatData[ia];
                        vA = vertexWeights[ia];
                        uB = floatData[ib];
                        vB = vertexWeights[ib];
                        uC = floatData[ic];
                        vC = vertexWeights[ic];
                    }
                }

                if (needsProjection) {
                    byte[] types = faceTypes;
                    if (types != null && types.length != auxCount) {
                        auxCount = types.length;
                    }
                    // Projection needs slots and a non-empty type table; otherwise the coordinates
                    // chosen above stand.
                    if (boneWeights != null && auxCount > 0) {
                        if (recolorMap == null) {
                            // The identity map is capped at 16384 entries and never negative, so
                            // 20000 faces give entries 0..16383.
                            int mapLen = Math.max(0, Math.min(triangleCount, 16384));
                            recolorMap = new int[mapLen];
                            for (int x = 0; x < mapLen; x++) {
                                recolorMap[x] = x;
                            }
                            table = BaseHolder.buildLookup(this, recolorMap);
                        }

                        // Scratch arrays are allocated per face: uv receives each projected
                        // corner, and us and vs collect all three corners.
                        float[] uv = new float[2];
                        float[] us = new float[3];
                        float[] vs = new float[3];
                        // Slots past the lookup's length fall back to slot 0.
                        if (weightSlot >= ((int[]) table.c).length) {
                            weightSlot = 0;
                        }
                        if (weightSlot <= 0) {
                            weightSlot &= 255;
                        }
                        int id = weightSlot;
                        // Corner positions are scaled by 4 before projection.
                        float x0 = vertexX[va] * 4.0f;
                        float y0 = getY(va) * 4.0f;
                        float z0 = getVertexScale(va) * 4.0f;
                        float x1 = vertexX[vb] * 4.0f;
                        float y1 = getY(vb) * 4.0f;
                        float z1 = getVertexScale(vb) * 4.0f;
                        float x2 = vertexX[vc] * 4.0f;
                        float y2 = getY(vc) * 4.0f;
                        float z2 = getVertexScale(vc) * 4.0f;
                        int aa = ((int[]) table.c)[id];
                        int ab = ((int[]) table.d)[id];
                        int ac = ((int[]) table.a)[id];
                        float[] coeffs = ((float[][]) table.b)[id];
                        // Absent banks give flags 1 and slope 1.0, so bit 0 is set by default.
                        int flags = bankH == null ? 1 : bankH[id];
                        float slope = bankE == null ? 1.0f : bankE[id] / 256.0f;
                        // Regions 61, 62 and 1187 use projectSpherical; every other region uses
                        // projectPlanar.
                        int mode = 2;
                        if (recolorRegion == 61 || recolorRegion == 62 || recolorRegion == 1187) {
                            mode = 3;
                        }
                        // With no coefficient row for the slot, the face keeps the coordinates
                        // chosen before projection.
                        if (coeffs != null) {
                            if (mode == 1) {
                                float wrap = bankF == null ? 1.0f : (short) bankF[id] / 1024.0f;
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y0, wrap, ac, z0, uv, x0);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y1, wrap, ac, z1, uv, x1);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectCylindrical(aa, coeffs, flags, slope, ab, y2, wrap, ac, z2, uv, x2);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                                float hw = wrap / 2.0f;
                                if ((flags & 1) == 0) {
                                    if (us[1] - us[0] > hw) {
                                        us[1] -= wrap;
                                    } else if (us[0] - us[1] > hw) {
                                        us[1] += wrap;
                                    }
                                    if (us[2] - us[0] > hw) {
                                        us[2] -= wrap;
                                    } else if (us[0] - us[2] > hw) {
                                        us[2] += wrap;
                                    }
                                } else {
                                    if (vs[1] - vs[0] > hw) {
                                        vs[1] -= wrap;
                                    } else if (vs[0] - vs[1] > hw) {
                                        vs[1] += wrap;
                                    }
                                    if (vs[2] - vs[0] > hw) {
                                        vs[2] -= wrap;
                                    } else if (vs[0] - vs[2] > hw) {
                                        vs[2] += wrap;
                                    }
                                }
                            } else if (mode == 2) {
                                float swirl = bankJ == null ? 0.0f : bankJ[id] / 256.0f;
                                float zoom = bankJ == null ? 0.0f : animIds[id] / 256.0f;
                                float dx0 = x1 - x0;
                                float dy0 = y1 - y0;
                                float dz0 = z1 - z0;
                                float dx1 = x2 - x0;
                                float dy1 = y2 - y0;
                                float dz1 = z2 - z0;
                                // Normal of the scaled face is rotated by the first nine
                                // coefficients taken as a row-major 3 by 3 matrix, so the row
                                // needs at least nine entries.
                                float nX = dy0 * dz1 - dy1 * dz0;
                                float nY = dz0 * dx1 - dz1 * dx0;
                                float nZ = dx0 * dy1 - dx1 * dy0;
                                float ux = nX * coeffs[0] + nY * coeffs[1] + nZ * coeffs[2];
                                float uy = nX * coeffs[3] + nY * coeffs[4] + nZ * coeffs[5];
                                float uz = nX * coeffs[6] + nY * coeffs[7] + nZ * coeffs[8];
                                // Dividing by -0.15625 is multiplying by -6.4, which reverses each
                                // component's sign before selectAxis reduces the three values to
                                // the int passed to each corner's projection.
                                float sx = ux / -0.15625f;
                                float sy = uy / -0.15625f;
                                float sz = uz / -0.15625f;
                                int top = UvProjector.selectAxis(sx, sy, sz);
                                // All three corners use the same axis value, so a face is never
                                // split across axes.
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x0, aa, coeffs, zoom, z0, y0, slope, swirl);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x1, aa, coeffs, zoom, z1, y1, slope, swirl);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectPlanar(top, uv, flags, ab, ac, x2, aa, coeffs, zoom, z2, y2, slope, swirl);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                            } else if (mode == 3) {
                                UvProjector.projectSpherical(uv, aa, x0, ab, z0, y0, coeffs, ac, flags, slope);
                                us[0] = uv[0];
                                vs[0] = uv[1];
                                UvProjector.projectSpherical(uv, aa, x1, ab, z1, y1, coeffs, ac, flags, slope);
                                us[1] = uv[0];
                                vs[1] = uv[1];
                                UvProjector.projectSpherical(uv, aa, x2, ab, z2, y2, coeffs, ac, flags, slope);
                                us[2] = uv[0];
                                vs[2] = uv[1];
                                // Seam step: a corner more than half a unit from the first is
                                // shifted by one so the face does not stretch across the texture;
                                // for us of 0.95 and 0.05 the difference is 0.9, so the second
                                // becomes 1.05.
                                if ((flags & 1) == 0) {
                                    if (us[1] - us[0] > 0.5f) {
                                        us[1] -= 1.0f;
                                    } else if (us[0] - us[1] > 0.5f) {
                                        us[1] += 1.0f;
                                    }
                                    if (us[2] - us[0] > 0.5f) {
                                        us[2] -= 1.0f;
                                    } else if (us[0] - us[2] > 0.5f) {
                                        us[2] += 1.0f;
                                    }
                                } else {
                                    if (vs[1] - vs[0] > 0.5f) {
                                        vs[1] -= 1.0f;
                                    } else if (vs[0] - vs[1] > 0.5f) {
                                        vs[1] += 1.0f;
                                    }
                                    if (vs[2] - vs[0] > 0.5f) {
                                        vs[2] -= 1.0f;
                                    } else if (vs[0] - vs[2] > 0.5f) {
                                        vs[2] += 1.0f;
                                    }
                                }
                            }

                            // Projected corners replace any values set earlier for this face.
                            uA = us[0];
                            uB = us[1];
                            uC = us[2];
                            vA = vs[0];
                            vB = vs[1];
                            vC = vs[2];
                        }
                    }

                }

                // Only layers accepted by isLargeId get this guard; there, infinite or NaN values,
                // such as those from a degenerate reference triangle, become the default triangle,
                // while other layers store them unchanged.
                if (isLargeId(layerId)) {
                    if (!Float.isFinite(uA) || !Float.isFinite(vA) || !Float.isFinite(uB) || !Float.isFinite(vB) || !Float.isFinite(uC) || !Float.isFinite(vC)) {
                        uC = 0.0f;
                        vC = 0.0f;
                        vB = 1.0f;
                        uB = 1.0f;
                        uA = 0.0f;
                        vA = 1.0f;
                    }
                }

                // Each face's row is written in place into the shared array in corner order A, B,
                // C.
                float[] out = faceTransforms[face];
                out[0] = uA;
                out[1] = vA;
                out[2] = uB;
                out[3] = vB;
                out[4] = uC;
                out[5] = vC;
            }
            return;
        }

        // Cached path: the shared rows are adopted without recomputing and without applying the
        // layer rewrites above.
        faceTransforms = cachedModel.transforms;
        if (boneLinks != null) {
            // Negative ids are skipped and duplicates added once, so here groupList holds
            // boneLinks values rather than regions.
            for (int id : boneLinks) {
                if (id < 0) {
                    continue;
                }
                if (groupList.indexOf(Integer.valueOf(id)) == -1) {
                    groupList.add(Integer.valueOf(id));
                }
            }
        }
    }

}
