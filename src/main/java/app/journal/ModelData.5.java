/*
 * Draws one triangle of a model into the shared raster, choosing a drawing path from per-face
 * data. rasterizeFace reads the face's three vertex indices, settles a shade and a texture id, and
 * then either hands the face to RenderConfig.drawTexturedTriangle or
 * RenderConfig.drawShadedTriangle, or scan-converts a flat-coloured triangle itself row by row
 * through RenderConfig.drawScanline into Raster.pixels. Per-vertex values come from the static
 * tables, indexed first by texIndex and then by vertex index, so those rows must be filled for the
 * given texIndex before the call. Per-face arrays are indexed by face, and a few branches write
 * back into them, so later calls see the changed values.
 */
package app.journal;

import animation.Renderable;
import app.loader.OnDemandFetcher;
import graphics.Raster;
import render.text.RenderConfig;

/**
 * Keeps one model's per-face arrays together with rasterizeFace, which draws a single face from
 * them; the static tables are shared by every instance.
 */
public class ModelData extends Renderable {

    public static OnDemandFetcher onDemand;
    /**
     * Per-vertex values passed as the second group of three floats; in the flat path they are
     * truncated to int and used as the horizontal column of each corner.
     */
    public static float[][] colorTable;
    /**
     * Per-vertex values passed as the first three floats; in the flat path they are truncated to
     * int and used as the row of each corner, which is clamped to Raster.clipBottom and indexes
     * RenderConfig.lineOffsets.
     */
    public static float[][] normalTable;
    /**
     * Per-vertex values passed as the third group of three floats and compared against 100000
     * before the untextured draws.
     */
    public static float[][] depthW;
    /**
     * Per-vertex ints passed to drawTexturedTriangle, read at the face's own corners or at
     * remapped corners taken from attrE, attrF and attrG.
     */
    public static int[][] faceTable;
    /**
     * Second per-vertex int table for drawTexturedTriangle, indexed the same way as faceTable.
     */
    public static int[][] textureV;
    /**
     * Third per-vertex int table for drawTexturedTriangle, indexed the same way as faceTable.
     */
    public static int[][] edgeTable;
    public ModelData next;
    public float animTime;
    public int triangleCount;
    public float[][] faceTransforms;
    /**
     * Mode byte per remap slot: 0 selects the remapped corners, 15 or more the face's own corners;
     * any other value draws nothing in the textured branch.
     */
    public byte[] faceTypes;
    /**
     * Per-face entry where -1 means no remap; otherwise its low 8 bits pick a slot in faceTypes
     * and attrE..G, so 0x105 gives slot 5.
     */
    public int[] boneWeights;
    /**
     * Per-face texture id; a negative value, or one not below RenderConfig.textureCount, leaves
     * the face untextured.
     */
    public int[] skins;
    /**
     * Shade for every face, or -1 to take each face's shade from faceAlphas instead.
     */
    public int defaultShade;
    /**
     * Upper bound that remapped corner indices must stay below in the first textured branch;
     * larger ones fall back to the face's own corner.
     */
    public int vertexCount;
    /**
     * First corner of each face, an index into the second dimension of the static tables.
     */
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    /**
     * Per-face value passed through to drawTexturedTriangle; a face whose value is 65536 is never
     * drawn.
     */
    public int[] attrA;
    /**
     * Per-face fallback shade used when defaultShade is -1; when the array is null the shade
     * becomes 0.
     */
    public int[] faceAlphas;
    /**
     * Per-face byte: the low two bits pick the face type 0 to 3, and for types 2 and 3 bits 2 to 7
     * pick the remap slot in attrE..G.
     */
    public int[] vertexGroups;
    public int[] attrD;
    /**
     * First corner of each remap triple; attrF and attrG hold the second and third, all indexed by
     * the same slot.
     */
    public int[] attrE;
    public int[] attrF;
    public int[] attrG;
    /**
     * Per-face colour values for the three corners; altTypesA alone supplies the single colour of
     * flat-coloured faces.
     */
    public int[] altTypesA;
    public int[] altTypesB;
    public int[] altTypesC;

    /**
     * Draws face number face using row texIndex of the static tables, and returns after at most
     * one draw call. The textured branch is tried first; a face with no usable texture, or one
     * whose mode byte matches no case, falls through to the untextured draws chosen by face type.
     * Only attrA is bounds-checked, so every other per-face array must be at least as long as the
     * face index.
     */
    public final void rasterizeFace(int face, int texIndex) {
        // A face index past attrA returns quietly, before any other array is read with it.
        if (face >= attrA.length)
            return;

        // Rewrites the face's texture id in place: a face whose attrA is 40 and whose skin is 0
        // gets skin 40, and later calls see that value.
        if (attrA[face] == 40 && skins != null && skins[face] == 0) {
            attrA[face] = 40;
            skins[face] = 40;
        }

        int a = faceVertexA[face];
        int b = faceVertexB[face];
        int c = faceVertexC[face];
        // Kept in a local because the textured and flat draws pass it as the per-face value.
        int depth = attrA[face];

        if (depth == 65536)
            return;

        // Null faceAlphas gives every face an alpha of 0.
        int alpha = faceAlphas == null ? 0 : faceAlphas[face];
        // With defaultShade 12 every face gets shade 12; with -1 and faceAlphas[face] equal to 7
        // this face gets shade 7.
        int shade = this.defaultShade;
        if (shade == -1)
            shade = alpha;

        // Masking with 3 keeps only the face type, so 0x0D gives type 1 and 0x0E gives type 2;
        // null vertexGroups makes every face type 0.
        int faceType = vertexGroups == null ? 0 : vertexGroups[face] & 3;
        boolean flag = faceType == -1;
        int textureId = -1;
        // The range check below makes the textureUsed write safe to index: 5 with a textureCount
        // of 10 is kept, while 10 or -2 becomes -1.
        if (skins != null && skins[face] >= 0) {
            textureId = skins[face];
        }
        if (textureId < 0 || textureId >= RenderConfig.textureCount)
            textureId = -1;

        if (flag == false && textureId >= 0) {
            // Faces with texture id 922 are never drawn and are not marked as used, because the
            // return comes first.
            if (textureId == 922)
                return;
            // Records that the texture is needed for this frame before any draw, including the
            // cases that later fall through without drawing.
            RenderConfig.textureUsed[textureId] = true;
            // Types 0, 2 and 3 draw with the three per-face colours; type 1 goes to the
            // single-colour branch below.
            if (faceType != 1) {
                if (boneWeights != null && boneWeights[face] != -1) {
                    int boneIndex = boneWeights[face] & 0xff;
                    // A missing faceTypes array or a slot past its end reads as mode 0, the remap
                    // mode.
                    byte draw16 = faceTypes != null && boneIndex < faceTypes.length
                            ? faceTypes[boneIndex]
                            : 0;

                    // Without a remap triple for the slot, the mode is forced to 16 so the face
                    // draws with its own corners instead of reading attrE out of range.
                    if (attrE == null || boneIndex >= attrE.length) {
                        draw16 = 16;
                    }

                    // Modes 15 and above ignore the remap and draw with the face's own corners.
                    if (draw16 >= 15) {
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int texCoordU = altTypesA[face];
                        int texCoordV = altTypesB[face];
                        int texCoordW = altTypesC[face];
                        RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, texCoordU, texCoordV, texCoordW, faceTable[texIndex][a],
                                faceTable[texIndex][b], faceTable[texIndex][c], textureV[texIndex][a],
                                textureV[texIndex][b], textureV[texIndex][c], edgeTable[texIndex][a],
                                edgeTable[texIndex][b], edgeTable[texIndex][c], textureId, attrA[face],
                                shade);
                        return;
                    }

                    // Modes 1 to 14 and negative modes match neither test, so control leaves the
                    // textured branch and the face is drawn by the untextured code further down.
                    if (draw16 == 0) {
                        int vI = attrE[boneIndex];
                        int vJ = attrF[boneIndex];
                        int vK = attrG[boneIndex];

                        // Remapped corners at or past vertexCount fall back one by one: with
                        // vertexCount 100, an attrE entry of 120 becomes corner a while the other
                        // two keep their remapped values.
                        if (vI >= this.vertexCount)
                            vI = a;

                        if (vJ >= this.vertexCount)
                            vJ = b;

                        if (vK >= this.vertexCount)
                            vK = c;

                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int texCoordU = altTypesA[face];
                        int texCoordV = altTypesB[face];
                        int texCoordW = altTypesC[face];
                        // Position and depth still come from the face's own corners; only
                        // faceTable, textureV and edgeTable are read at the remapped corners.
                        RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, texCoordU, texCoordV, texCoordW, faceTable[texIndex][vI],
                                faceTable[texIndex][vJ], faceTable[texIndex][vK],
                                textureV[texIndex][vI], textureV[texIndex][vJ], textureV[texIndex][vK],
                                edgeTable[texIndex][vI], edgeTable[texIndex][vJ],
                                edgeTable[texIndex][vK], textureId, attrA[face], shade);
                        return;
                    }
                } else {
                    // A face with no remap entry draws with its own corners and the depth read at
                    // the start.
                    float bcsPitch = normalTable[texIndex][a];
                    float bcsRoll = normalTable[texIndex][b];
                    float bcsYaw = normalTable[texIndex][c];
                    float x = colorTable[texIndex][a];
                    float y = colorTable[texIndex][b];
                    float z = colorTable[texIndex][c];
                    float texCoordX = depthW[texIndex][a];
                    float texCoordY = depthW[texIndex][b];
                    float texCoordZ = depthW[texIndex][c];
                    int texCoordU = altTypesA[face];
                    int texCoordV = altTypesB[face];
                    int texCoordW = altTypesC[face];
                    RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                            texCoordU, texCoordV, texCoordW, faceTable[texIndex][a], faceTable[texIndex][b],
                            faceTable[texIndex][c], textureV[texIndex][a], textureV[texIndex][b],
                            textureV[texIndex][c], edgeTable[texIndex][a], edgeTable[texIndex][b],
                            edgeTable[texIndex][c], textureId, depth, shade);
                    return;
                }
            } else {
                // Flat-coloured textured face: one colour for all three corners
                if (boneWeights != null && boneWeights[face] != -1) {
                    int boneIndex = boneWeights[face] & 0xff;
                    // Mode lookup as in the branch above: a missing faceTypes array or a slot past
                    // its end reads as 0, and a missing remap triple forces 16.
                    byte draw16 = faceTypes != null && boneIndex < faceTypes.length
                            ? faceTypes[boneIndex]
                            : 0;

                    if (attrE == null || boneIndex >= attrE.length) {
                        draw16 = 16;
                    }

                    if (draw16 == 0) {
                        // Here the remapped corners are used as read and also select the depth
                        // values, while screen positions stay at corners a, b and c.
                        int vI = attrE[boneIndex];
                        int vJ = attrF[boneIndex];
                        int vK = attrG[boneIndex];
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][vI];
                        float texCoordY = depthW[texIndex][vJ];
                        float texCoordZ = depthW[texIndex][vK];
                        // One colour from altTypesA is passed for all three corners, so the face
                        // draws in a single colour.
                        int flatColor = altTypesA[face];
                        RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, flatColor, flatColor, flatColor, faceTable[texIndex][vI],
                                faceTable[texIndex][vJ], faceTable[texIndex][vK],
                                textureV[texIndex][vI], textureV[texIndex][vJ], textureV[texIndex][vK],
                                edgeTable[texIndex][vI], edgeTable[texIndex][vJ],
                                edgeTable[texIndex][vK], textureId, attrA[face], shade);
                        return;
                    }

                    // Modes 15 and above draw with the face's own corners and the single colour;
                    // other modes fall through to the untextured code.
                    if (draw16 >= 15) {
                        float bcsPitch = normalTable[texIndex][a];
                        float bcsRoll = normalTable[texIndex][b];
                        float bcsYaw = normalTable[texIndex][c];
                        float x = colorTable[texIndex][a];
                        float y = colorTable[texIndex][b];
                        float z = colorTable[texIndex][c];
                        float texCoordX = depthW[texIndex][a];
                        float texCoordY = depthW[texIndex][b];
                        float texCoordZ = depthW[texIndex][c];
                        int flatColor = altTypesA[face];
                        RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY,
                                texCoordZ, flatColor, flatColor, flatColor, faceTable[texIndex][a],
                                faceTable[texIndex][b], faceTable[texIndex][c], textureV[texIndex][a],
                                textureV[texIndex][b], textureV[texIndex][c], edgeTable[texIndex][a],
                                edgeTable[texIndex][b], edgeTable[texIndex][c], textureId, depth,
                                shade);
                        return;
                    }
                } else {
                    // A face with no remap entry draws with its own corners and the single colour.
                    float bcsPitch = normalTable[texIndex][a];
                    float bcsRoll = normalTable[texIndex][b];
                    float bcsYaw = normalTable[texIndex][c];
                    float x = colorTable[texIndex][a];
                    float y = colorTable[texIndex][b];
                    float z = colorTable[texIndex][c];
                    float texCoordX = depthW[texIndex][a];
                    float texCoordY = depthW[texIndex][b];
                    float texCoordZ = depthW[texIndex][c];
                    int flatColor = altTypesA[face];
                    RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                            flatColor, flatColor, flatColor, faceTable[texIndex][a], faceTable[texIndex][b],
                            faceTable[texIndex][c], textureV[texIndex][a], textureV[texIndex][b],
                            textureV[texIndex][c], edgeTable[texIndex][a], edgeTable[texIndex][b],
                            edgeTable[texIndex][c], textureId, depth, shade);
                    return;
                }
            }
        }

        // Reached when the face has no usable texture or its texture mode did not draw it
        if (flag == false) {
            // Type 0 goes to drawShadedTriangle with positions truncated to int, colours cut to 16
            // bits and the shade cut to 8 bits; a colour of 0x12345 passes as 0x2345 and a shade
            // of 300 passes as 44.
            if (faceType == 0) {
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int texCoordU = altTypesA[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesC[face];
                Object context = RenderConfig.context;

                if (!(texCoordX < 100000.0F) || !(texCoordY < 100000.0F)
                        || !(texCoordZ < 100000.0F)) {
                    RenderConfig.drawShadedTriangle((int) bcsPitch, (int) bcsRoll, (int) bcsYaw, (int) x, (int) y,
                            (int) z, (int) texCoordX, (int) texCoordY, (int) texCoordZ,
                            texCoordU & 0xffff, texCoordV & 0xffff, texCoordW & 0xffff,
                            shade & 0xff);
                }
                return;
            }
            // Type 1 is filled here with one RGB colour; masking altTypesA to 16 bits keeps the
            // hslToRgb index within 0 to 65535.
            if (faceType == 1) {
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int color = RenderConfig.hslToRgb[altTypesA[face] & 0xffff];

                if (!(texCoordX < 100000.0F) || !(texCoordY < 100000.0F) || !(texCoordZ < 100000.0F)) {
                    // Flat-shaded triangle, scan-converted row by row with 16.16 fixed-point edges
                    int dX0 = (int) bcsPitch;
                    // The dX values are the rows of the corners and the dY values their columns;
                    // below, the edges are 0 to 1, 1 to 2 and 2 to 0.
                    int dX1 = (int) bcsRoll;
                    int dX2 = (int) bcsYaw;
                    int dY0 = (int) x;
                    int dY1 = (int) y;
                    int dY2 = (int) z;
                    // The shade reaches drawScanline cut to 8 bits.
                    int cA = shade & 0xff;
                    int deltaX = dX1 - dX0;
                    int deltaY = dY1 - dY0;
                    int deltaXD = dX2 - dX1;
                    int deltaYD = dY2 - dY1;
                    int deltaXD2 = dX0 - dX2;
                    int deltaYD2 = dY0 - dY2;

                    // Each slope is the change in column per row in 16.16 fixed point: corners at
                    // row 5 column 10 and row 15 column 30 give (20 << 16) / 10 = 131072, which is
                    // 2.0 pixels per row.
                    int slope01;
                    if (deltaX != 0) {
                        slope01 = (deltaY << 16) / deltaX;
                    } else {
                        // An edge with no row span gets slope 0 instead of dividing by zero; such
                        // an edge covers no rows, so the value is never stepped through.
                        slope01 = 0;
                    }

                    int slope12;
                    if (deltaXD != 0) {
                        slope12 = (deltaYD << 16) / deltaXD;
                    } else {
                        slope12 = 0;
                    }

                    int slope20;
                    if (deltaXD2 != 0) {
                        slope20 = (deltaYD2 << 16) / deltaXD2;
                    } else {
                        slope20 = 0;
                    }

                    // Three cases by topmost corner: corner 0 here, corner 1 in the next branch,
                    // and corner 2 in the last, which is reached only when corner 2 is strictly
                    // highest.
                    if (dX0 <= dX1 && dX0 <= dX2) {
                        // A triangle whose top row is at or below clipBottom is skipped; otherwise
                        // the lower corners are clamped to clipBottom so the row loops stop there.
                        if (dX0 < Raster.clipBottom) {
                            if (dX1 > Raster.clipBottom) {
                                dX1 = Raster.clipBottom;
                            }
                            if (dX2 > Raster.clipBottom) {
                                dX2 = Raster.clipBottom;
                            }
                            // Corner 1 is reached first, so the triangle splits at row dX1: rows
                            // above it lie between edges 0 to 1 and 2 to 0, and rows below it
                            // between edges 1 to 2 and 2 to 0.
                            if (dX1 < dX2) {
                                // Both upper edges start at corner 0's column in 16.16; when the
                                // top lies above row 0 they are advanced by the hidden rows so
                                // drawing starts at row 0, e.g. dX0 = -3 with slope01 of 2.0 moves
                                // edgeA right by 6 columns.
                                int edgeA = dY0 << 16;
                                int edgeB;
                                if (dX0 < 0) {
                                    edgeB = edgeA - slope20 * dX0;
                                    edgeA -= dX0 * slope01;
                                    dX0 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                // The edge from corner 1 starts at its column and is advanced the
                                // same way when corner 1 lies above row 0.
                                int edgeC = dY1 << 16;
                                if (dX1 < 0) {
                                    edgeC -= dX1 * slope12;
                                    dX1 = 0;
                                }
                                // Picks which edge is on the left, since drawScanline takes the
                                // left column first: with distinct top rows the smaller slope of
                                // edges 2 to 0 and 0 to 1 is left, and with a flat top, where
                                // edgeA is unused, edge 2 to 0 is compared with edge 1 to 2.
                                if (dX0 != dX1 && slope20 < slope01 || dX0 == dX1 && slope20 > slope12) {
                                    int rowsSecond = dX2 - dX1;
                                    int rowsFirst = dX1 - dX0;
                                    // The row start comes from lineOffsets and moves down by
                                    // Raster.width each row; the row loops run exactly as many
                                    // times as their count, and a count of zero draws nothing.
                                    int offset = RenderConfig.lineOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        // Shifting right by 16 turns the 16.16 accumulators back
                                        // into whole pixel columns.
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                    // The lower part keeps edge 2 to 0 on one side and continues
                                    // from corner 1 along edge 1 to 2 on the other.
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                                edgeC >> 16, cA);
                                        edgeB += slope20;
                                        edgeC += slope12;
                                        offset += Raster.width;
                                    }
                                } else {
                                    int rowsSecond = dX2 - dX1;
                                    int rowsFirst = dX1 - dX0;
                                    int offset = RenderConfig.lineOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeC += slope12;
                                        offset += Raster.width;
                                    }
                                }
                            } else {
                                // Corner 2 is reached no later than corner 1, so the split is at
                                // row dX2 and the lower part runs between edge 2 to 1 and edge 0
                                // to 1.
                                int edgeA = dY0 << 16;
                                int edgeB;
                                if (dX0 < 0) {
                                    edgeB = edgeA - slope20 * dX0;
                                    edgeA -= dX0 * slope01;
                                    dX0 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                // This accumulator starts at corner 2 and follows edge 1 to 2
                                // toward corner 1 in the lower part.
                                int edgeC = dY2 << 16;
                                if (dX2 < 0) {
                                    edgeC -= dX2 * slope12;
                                    dX2 = 0;
                                }
                                // Left or right choice as above, with the flat-top case comparing
                                // edge 1 to 2 against edge 0 to 1.
                                if (dX0 != dX2 && slope20 < slope01 || dX0 == dX2 && slope12 > slope01) {
                                    int rowsSecond = dX1 - dX2;
                                    int rowsFirst = dX2 - dX0;
                                    int offset = RenderConfig.lineOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                    // Edge 0 to 1 continues across the split while the other side
                                    // switches from edge 2 to 0 to edge 1 to 2.
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeC += slope12;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                } else {
                                    int rowsSecond = dX1 - dX2;
                                    int rowsFirst = dX2 - dX0;
                                    int offset = RenderConfig.lineOffsets[dX0];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope20;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeC += slope12;
                                        edgeA += slope01;
                                        offset += Raster.width;
                                    }
                                }
                            }
                        }
                    } else if (dX1 <= dX2) {
                        // Corner 1 is topmost here; the same clamping and splitting are applied
                        // with the corners rotated, so corners 1 and 2 take the places of corners
                        // 0 and 1.
                        if (dX1 < Raster.clipBottom) {
                            if (dX2 > Raster.clipBottom) {
                                dX2 = Raster.clipBottom;
                            }
                            if (dX0 > Raster.clipBottom) {
                                dX0 = Raster.clipBottom;
                            }
                            if (dX2 < dX0) {
                                // Corner 2 comes before corner 0: edgeA follows edge 0 to 1 and
                                // edgeB edge 1 to 2 down to the split, then edgeC runs from corner
                                // 2 along edge 2 to 0.
                                int edgeA = dY1 << 16;
                                int edgeB;
                                if (dX1 < 0) {
                                    edgeB = edgeA - dX1 * slope12;
                                    edgeA -= slope01 * dX1;
                                    dX1 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                int edgeC = dY2 << 16;
                                if (dX2 < 0) {
                                    edgeC -= dX2 * slope20;
                                    dX2 = 0;
                                }
                                // Left or right choice, with a flat top between corners 1 and 2
                                // decided by comparing edges 0 to 1 and 2 to 0.
                                if (dX1 != dX2 && slope01 < slope12 || dX1 == dX2 && slope01 > slope20) {
                                    int rowsSecond = dX0 - dX2;
                                    int rowsFirst = dX2 - dX1;
                                    int offset = RenderConfig.lineOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeA += slope01;
                                        edgeB += slope12;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeA += slope01;
                                        edgeC += slope20;
                                        offset += Raster.width;
                                    }
                                } else {
                                    int rowsSecond = dX0 - dX2;
                                    int rowsFirst = dX2 - dX1;
                                    int offset = RenderConfig.lineOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeA += slope01;
                                        edgeB += slope12;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeA += slope01;
                                        edgeC += slope20;
                                        offset += Raster.width;
                                    }
                                }
                            } else {
                                // Corner 0 comes before corner 2: here edgeA follows edge 1 to 2
                                // and edgeB edge 0 to 1, and edgeC starts at corner 0 and follows
                                // edge 2 to 0 below the split.
                                int edgeA = dY1 << 16;
                                int edgeB;
                                if (dX1 < 0) {
                                    edgeB = edgeA - slope01 * dX1;
                                    edgeA -= dX1 * slope12;
                                    dX1 = 0;
                                } else {
                                    edgeB = edgeA;
                                }
                                int edgeC = dY0 << 16;
                                if (dX0 < 0) {
                                    edgeC -= dX0 * slope20;
                                    dX0 = 0;
                                }
                                // The left edge is chosen by comparing the slopes of the two edges
                                // leaving corner 1.
                                if (slope01 < slope12) {
                                    int rowsSecond = dX2 - dX0;
                                    int rowsFirst = dX0 - dX1;
                                    int offset = RenderConfig.lineOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                                edgeA >> 16, cA);
                                        edgeB += slope01;
                                        edgeA += slope12;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                                edgeA >> 16, cA);
                                        edgeC += slope20;
                                        edgeA += slope12;
                                        offset += Raster.width;
                                    }
                                } else {
                                    int rowsSecond = dX2 - dX0;
                                    int rowsFirst = dX0 - dX1;
                                    int offset = RenderConfig.lineOffsets[dX1];
                                    while (--rowsFirst >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeB >> 16, cA);
                                        edgeB += slope01;
                                        edgeA += slope12;
                                        offset += Raster.width;
                                    }
                                    while (--rowsSecond >= 0) {
                                        RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                                edgeC >> 16, cA);
                                        edgeC += slope20;
                                        edgeA += slope12;
                                        offset += Raster.width;
                                    }
                                }
                            }
                        }
                    } else if (dX2 < Raster.clipBottom) {
                        // Corner 2 is topmost; corners 0 and 1 are clamped to clipBottom before
                        // the split row is chosen.
                        if (dX0 > Raster.clipBottom) {
                            dX0 = Raster.clipBottom;
                        }
                        if (dX1 > Raster.clipBottom) {
                            dX1 = Raster.clipBottom;
                        }
                        // Corner 0 comes before corner 1: edgeA follows edge 1 to 2 and edgeB edge
                        // 2 to 0, then edgeC runs from corner 0 along edge 0 to 1.
                        if (dX0 < dX1) {
                            int edgeA = dY2 << 16;
                            int edgeB;
                            if (dX2 < 0) {
                                edgeB = edgeA - dX2 * slope20;
                                edgeA -= slope12 * dX2;
                                dX2 = 0;
                            } else {
                                edgeB = edgeA;
                            }
                            int edgeC = dY0 << 16;
                            if (dX0 < 0) {
                                edgeC -= dX0 * slope01;
                                dX0 = 0;
                            }
                            // The left edge is chosen by comparing the slopes of the two edges
                            // leaving corner 2.
                            if (slope12 < slope20) {
                                int rowsSecond = dX1 - dX0;
                                int rowsFirst = dX0 - dX2;
                                int offset = RenderConfig.lineOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                            edgeB >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                                while (--rowsSecond >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                            edgeC >> 16, cA);
                                    edgeA += slope12;
                                    edgeC += slope01;
                                    offset += Raster.width;
                                }
                            } else {
                                int rowsSecond = dX1 - dX0;
                                int rowsFirst = dX0 - dX2;
                                int offset = RenderConfig.lineOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                                while (--rowsSecond >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeC += slope01;
                                    offset += Raster.width;
                                }
                            }
                        } else {
                            // Corner 1 comes no later than corner 0: edgeC starts at corner 1 and
                            // follows edge 0 to 1 in the lower part, while edgeB keeps following
                            // edge 2 to 0.
                            int edgeA = dY2 << 16;
                            int edgeB;
                            if (dX2 < 0) {
                                edgeB = edgeA - dX2 * slope20;
                                edgeA -= slope12 * dX2;
                                dX2 = 0;
                            } else {
                                edgeB = edgeA;
                            }
                            int edgeC = dY1 << 16;
                            if (dX1 < 0) {
                                edgeC -= dX1 * slope01;
                                dX1 = 0;
                            }
                            if (slope12 < slope20) {
                                int rowsSecond = dX0 - dX1;
                                int rowsFirst = dX1 - dX2;
                                int offset = RenderConfig.lineOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeA >> 16,
                                            edgeB >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                                while (--rowsSecond >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeC >> 16,
                                            edgeB >> 16, cA);
                                    edgeC += slope01;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                            } else {
                                int rowsSecond = dX0 - dX1;
                                int rowsFirst = dX1 - dX2;
                                int offset = RenderConfig.lineOffsets[dX2];
                                while (--rowsFirst >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                            edgeA >> 16, cA);
                                    edgeA += slope12;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                                while (--rowsSecond >= 0) {
                                    RenderConfig.drawScanline(Raster.pixels, offset, color, edgeB >> 16,
                                            edgeC >> 16, cA);
                                    edgeC += slope01;
                                    edgeB += slope20;
                                    offset += Raster.width;
                                }
                            }
                        }
                    }
                }
                // Type 1 faces return here whether or not any row was drawn.
                return;
            }
            // Type 2 takes its remap slot from bits 2 to 7 of vertexGroups, so 0x0E gives slot 3,
            // and it reads attrE..G with no null or range check.
            if (faceType == 2) {
                int l = (vertexGroups[face] & 0xff) >> 2;
                int i1 = attrE[l];
                int j1 = attrF[l];
                int k1 = attrG[l];
                // Writes back into the model: a face whose attrA is 50 and whose altTypesA is
                // above 50 gets all three colours set to 50 for this and every later call.
                if (attrA[face] == 50 && (altTypesA[face] > 50)) {
                    altTypesA[face] = 50;
                    altTypesB[face] = 50;
                    altTypesC[face] = 50;
                }
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                // altTypesB alone is passed for all three corners.
                int texCoordU = altTypesB[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesB[face];

                RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                        texCoordU, texCoordV, texCoordW, faceTable[texIndex][i1], faceTable[texIndex][j1],
                        faceTable[texIndex][k1], textureV[texIndex][i1], textureV[texIndex][j1],
                        textureV[texIndex][k1], edgeTable[texIndex][i1], edgeTable[texIndex][j1],
                        edgeTable[texIndex][k1], attrA[face], -1, shade);
                return;
            }
            // Type 3 draws like type 2, with the slot from bits 2 to 7 of vertexGroups and
            // altTypesB for all three corners, but without the colour write-back.
            if (faceType == 3) {
                int i2 = (vertexGroups[face] & 0xff) >> 2;
                int l2 = attrE[i2];
                int ik1 = attrF[i2];
                int lk1 = attrG[i2];
                float bcsPitch = normalTable[texIndex][a];
                float bcsRoll = normalTable[texIndex][b];
                float bcsYaw = normalTable[texIndex][c];
                float x = colorTable[texIndex][a];
                float y = colorTable[texIndex][b];
                float z = colorTable[texIndex][c];
                float texCoordX = depthW[texIndex][a];
                float texCoordY = depthW[texIndex][b];
                float texCoordZ = depthW[texIndex][c];
                int texCoordU = altTypesB[face];
                int texCoordV = altTypesB[face];
                int texCoordW = altTypesB[face];

                RenderConfig.drawTexturedTriangle(bcsPitch, bcsRoll, bcsYaw, x, y, z, texCoordX, texCoordY, texCoordZ,
                        texCoordU, texCoordV, texCoordW, faceTable[texIndex][l2], faceTable[texIndex][ik1],
                        faceTable[texIndex][lk1], textureV[texIndex][l2], textureV[texIndex][ik1],
                        textureV[texIndex][lk1], edgeTable[texIndex][l2], edgeTable[texIndex][ik1],
                        edgeTable[texIndex][lk1], attrA[face], -1, shade);
                return;
            }
        }
    }

}
