/*
 * Poses a model's vertices by replaying one animation frame's skin transforms, or two frames
 * combined through a flow table, on float copies of its positions and area-weighted normals, then
 * packs the result into buffers for GPU upload. bake validates the model, gathers the per-label
 * vertex and triangle groups (taken from the model or built here), computes normals from the rest
 * pose, runs poseFrame or poseCombined, and finishes with encode. Each step goes through
 * applyTransform, which shares a PoseState pivot between the steps of one pass. Any failure
 * returns null instead of a partial result.
 */
package com.taldafen.client.render.terrain.anim;

import com.badlogic.gdx.utils.BufferUtils;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.animation.FrameReader;
import com.taldafen.client.model.animation.SkinList;
import com.taldafen.client.view.Rasterizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * CPU-side baker that poses a {@code Model} at an animation frame and encodes the resulting
 * object-space vertex positions (plus alpha) as half floats and the per-vertex normals as
 * signed bytes, ready for upload to the GPU.
 *
 * <p>This baker is stateless: it accepts a decoded {@code Model} plus animation IDs and
 * returns the encoded buffers.</p>
 */
public final class BakedAnimationBaker {

    /**
     * Only static entry points; the class holds no state and cannot be instantiated from outside.
     */
    private BakedAnimationBaker() {}

    /** Holder for the GPU-ready animation payload. */
    public static final class Encoded {
        /** RGBA16F pixel data encoded as 4 halfs per vertex. {@code limit() == 4 * vertexCount} */
        public final java.nio.ShortBuffer positionAlpha;
        /** Signed bytes, 4 per vertex: normal x, z, y and the no-interpolate flag. */
        public final ByteBuffer normals;
        /**
         * Number of vertices actually written; buffer capacity comes from maxVertexCount and may
         * be larger.
         */
        public final int vertexCount;
        /**
         * encode always passes 255 here.
         */
        public final float scaleFactor;
        /** Lowest and highest {@code -y / 4} over all posed vertices. */
        public final float minY;
        public final float maxY;
        /** Largest horizontal distance from the origin over all posed vertices, in quarter units. */
        public final float radiusXZ;

        Encoded(java.nio.ShortBuffer positionAlpha, ByteBuffer normals, int vertexCount,
                float scaleFactor, float minY, float maxY, float radiusXZ) {
            this.positionAlpha = positionAlpha;
            this.normals = normals;
            this.vertexCount = vertexCount;
            this.scaleFactor = scaleFactor;
            this.minY = minY;
            this.maxY = maxY;
            this.radiusXZ = radiusXZ;
        }
    }

    /**
     * Bake the model posed at {@code frameId} and encode the result for the GPU.
     *
     * @param model the source model
     * @param frameId skin list / animation frame id (negative for the unposed model)
     * @param maxVertexCount upper bound on vertex count - used to size the output buffers;
     *                       models with more vertices are not baked
     * @return encoded buffers, or {@code null} when the model cannot be baked
     */
    public static Encoded bake(Model model, int frameId, int maxVertexCount) {
        // Single-frame form: a secondary id of -1 and no flow table make the full overload take
        // the poseFrame path.
        return bake(model, frameId, -1, null, maxVertexCount);
    }

    /**
     * Returns null for a null model, zero or too many vertices, fewer stored positions than
     * vertexCount, no usable vertex skin groups, a frame id that resolves to nothing, or any
     * exception while posing or encoding. The two frames are combined only when secondaryFrameId
     * is non-negative and a flow table is given; otherwise only frameId is applied, and a negative
     * frameId encodes the rest pose.
     */
    public static Encoded bake(Model model, int frameId, int secondaryFrameId, int[] flowControl,
                               int maxVertexCount) {
        if (model == null) return null;
        int vertexCount = model.vertexCount;
        if (vertexCount <= 0 || vertexCount > maxVertexCount) return null;
        if (model.getVertexLen() < vertexCount) return null;
        // Uses the model's prebuilt label-to-vertex groups when present, otherwise builds them
        // from per-vertex labels; with neither, the bake fails even when no frame is applied.
        int[][] vertexSkin = (model.vertexSkin != null) ? model.vertexSkin : buildVertexSkin(model, vertexCount);
        if (vertexSkin == null) return null;
        // Posing works on these float copies, so the model's vertex data is not written here.
        // alpha and disableX start at 0 for every vertex.
        float[] x = new float[vertexCount];
        float[] y = new float[vertexCount];
        float[] z = new float[vertexCount];
        float[] normalX = new float[vertexCount];
        float[] normalY = new float[vertexCount];
        float[] normalZ = new float[vertexCount];
        float[] alpha = new float[vertexCount];
        float[] disableX = new float[vertexCount];

        for (int i = 0; i < vertexCount; i++) {
            x[i] = model.getVertexX(i);
            y[i] = model.getVertexY(i);
            z[i] = model.getVertexZ(i);
        }
        // Normals come from the rest-pose positions read from the model, so they are built before
        // posing; rotation steps then turn them with the positions.
        buildVertexNormals(model, normalX, normalY, normalZ, vertexCount);
        // May stay null; only alpha steps (opcode 5) need triangle groups, and they do nothing
        // without them.
        int[][] triangleSkin = (model.triangleSkin != null) ? model.triangleSkin : buildTriangleSkin(model);
        try {
            if (frameId >= 0) {
                boolean applied = (secondaryFrameId >= 0 && flowControl != null)
                        ? poseCombined(model, vertexSkin, frameId, secondaryFrameId, flowControl, x, y, z,
                                   normalX, normalY, normalZ, alpha, disableX, triangleSkin)
                        : poseFrame(model, vertexSkin, frameId, x, y, z, normalX, normalY, normalZ,
                                   alpha, disableX, triangleSkin);
                // A frame that cannot be resolved aborts the whole bake rather than falling back
                // to the rest pose.
                if (!applied) return null;
            }
            return encode(model, x, y, z, normalX, normalY, normalZ, alpha, disableX,
                    vertexCount, maxVertexCount);
        } catch (Throwable e) {
            // A malformed skin/animation must never escape the bake.
            return null;
        }
    }

    /**
     * Bucket-sorts vertices by skin label into an array indexed by label. Labels outside 0..255
     * are dropped. counts first holds bucket sizes, then is reset and reused as per-bucket write
     * cursors. Example: labels [2, 0, 2] give maxSpan 2 and out[0] = {1}, out[1] = {}, out[2] =
     * {0, 2}. Returns null when no vertex has a usable label.
     */
    private static int[][] buildVertexSkin(Model model, int vertexCount) {
        if (model.vertexSkins == null) return null;
        int[] counts = new int[256];
        int maxSpan = -1;

        for (int v = 0; v < vertexCount; v++) {
            int s = model.vertexSkins[v];
            if (s < 0 || s >= counts.length) continue;
            counts[s]++;
            if (s > maxSpan) maxSpan = s;
        }
        if (maxSpan < 0) return null;

        int[][] out = new int[maxSpan + 1][];
        for (int i = 0; i <= maxSpan; i++) {
            out[i] = new int[counts[i]];
            counts[i] = 0;
        }
        for (int v = 0; v < vertexCount; v++) {
            int s = model.vertexSkins[v];
            if (s < 0 || s > maxSpan) continue;
            out[s][counts[s]++] = v;
        }
        return out;
    }

    /**
     * Same bucket sort as buildVertexSkin over triangle labels; only the first min(triangleCount,
     * label array length) triangles are read, so a short label array is tolerated.
     */
    private static int[][] buildTriangleSkin(Model model) {
        if (model.triangleSkins == null || model.triangleCount <= 0) return null;
        int[] counts = new int[256];
        int maxSpan = -1;
        int triangleCount = Math.min(model.triangleCount, model.triangleSkins.length);
        for (int f = 0; f < triangleCount; f++) {
            int s = model.triangleSkins[f];
            if (s < 0 || s >= counts.length) continue;
            counts[s]++;
            if (s > maxSpan) maxSpan = s;
        }
        if (maxSpan < 0) return null;

        int[][] out = new int[maxSpan + 1][];
        for (int i = 0; i <= maxSpan; i++) {
            out[i] = new int[counts[i]];
            counts[i] = 0;
        }
        for (int f = 0; f < triangleCount; f++) {
            int s = model.triangleSkins[f];
            if (s < 0 || s > maxSpan) continue;
            out[s][counts[s]++] = f;
        }
        return out;
    }

    /**
     * Adds each triangle's unnormalised cross product (a - b) x (a - c) to its three vertices, so
     * larger triangles weigh more, then normalises each sum. triangleViewSpaceX, Y and Z are read
     * as the first, second and third vertex index of each triangle; triangles with an out-of-range
     * index are skipped. The arrays must start zeroed, as the fresh arrays from bake are.
     */
    private static void buildVertexNormals(Model model, float[] normalX, float[] normalY, float[] normalZ, int vertexCount) {
        int[] faceA = model.triangleViewSpaceX;
        int[] faceB = model.triangleViewSpaceY;
        int[] faceC = model.triangleViewSpaceZ;
        if (faceA == null || faceB == null || faceC == null || model.triangleCount <= 0) {
            fillUpNormals(normalX, normalY, normalZ, vertexCount);
            return;
        }
        // Bounds the loop by the shortest index array so mismatched lengths cannot overrun.
        int triangleCount = Math.min(model.triangleCount, Math.min(faceA.length, Math.min(faceB.length, faceC.length)));
        for (int triangle = 0; triangle < triangleCount; triangle++) {
            int a = faceA[triangle];
            int b = faceB[triangle];
            int c = faceC[triangle];
            if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount) {
                continue;
            }
            float ax = model.getVertexX(a);
            float ay = model.getVertexY(a);
            float az = model.getVertexZ(a);
            float bx = model.getVertexX(b);
            float by = model.getVertexY(b);
            float bz = model.getVertexZ(b);
            float cx = model.getVertexX(c);
            float cy = model.getVertexY(c);
            float cz = model.getVertexZ(c);

            float abx = ax - bx;
            float abz = az - bz;
            float aby = ay - by;
            float acx = ax - cx;
            float acz = az - cz;
            float acy = ay - cy;
            float normalXValue = abz * acy - aby * acz;
            float normalYValue = aby * acx - abx * acy;
            float normalZValue = abx * acz - abz * acx;
            normalX[a] += normalXValue;
            normalY[a] += normalYValue;
            normalZ[a] += normalZValue;
            normalX[b] += normalXValue;
            normalY[b] += normalYValue;
            normalZ[b] += normalZValue;
            normalX[c] += normalXValue;
            normalY[c] += normalYValue;
            normalZ[c] += normalZValue;
        }
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            float len = (float) Math.sqrt(normalX[vertex] * normalX[vertex]
                    + normalY[vertex] * normalY[vertex]
                    + normalZ[vertex] * normalZ[vertex]);
            // Near-zero sums, such as a vertex in no triangle or only in zero-area ones, get the
            // up vector (0, 1, 0) instead of dividing by zero.
            if (len > 0.000001f) {
                normalX[vertex] /= len;
                normalY[vertex] /= len;
                normalZ[vertex] /= len;
            } else {
                normalX[vertex] = 0;
                normalY[vertex] = 1;
                normalZ[vertex] = 0;
            }
        }
    }

    /**
     * Fallback when the model has no triangle indices: every vertex faces straight up.
     */
    private static void fillUpNormals(float[] normalX, float[] normalY, float[] normalZ, int vertexCount) {
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            normalX[vertex] = 0;
            normalY[vertex] = 1;
            normalZ[vertex] = 0;
        }
    }

    /**
     * Replays the frame's steps in order: each step's link entry selects an index into the
     * reader's parallel opcode and skin lists, and the step's modifiers are its parameters. Steps
     * with an out-of-range link are skipped. Returns false only when the frame or its reader is
     * missing; a frame whose steps all skip still succeeds with the pose unchanged.
     */
    private static boolean poseFrame(Model model, int[][] vertexSkin,
                                     int frameId,
                                     float[] x, float[] y, float[] z,
                                     float[] normalX, float[] normalY, float[] normalZ,
                                     float[] alpha, float[] disableX,
                                     int[][] triangleSkin) {
        SkinList frame = SkinList.forID(frameId);
        if (frame == null || frame.frameReader == null) return false;
        FrameReader reader = frame.frameReader;
        // One pivot shared by all steps of this frame; rotations and scales that run before any
        // pivot step use the origin.
        PoseState pose = new PoseState();
        for (int step = 0; step < frame.stepCount; step++) {
            int skinIndex = frame.opcodeLinkTable[step];
            if (skinIndex < 0 || skinIndex >= reader.opcode.length || skinIndex >= reader.skinList.length) continue;
            applyTransform(model, pose, vertexSkin, triangleSkin,
                    x, y, z, normalX, normalY, normalZ, alpha, disableX, reader.opcode[skinIndex],
                    reader.skinList[skinIndex], frame.modifierX[step], frame.modifierY[step], frame.modifierZ[step]);
        }
        return true;
    }

    // Combined sequence: overlays secondary frame B's transforms on primary frame A, with the
    // FlowControl table choosing which step groups are driven by B instead of A.
    private static boolean poseCombined(Model model, int[][] vertexSkin,
                                        int primaryFrameId, int secondaryFrameId, int[] flowControl,
                                        float[] x, float[] y, float[] z,
                                        float[] normalX, float[] normalY, float[] normalZ,
                                        float[] alpha, float[] disableX,
                                        int[][] triangleSkin) {
        // Pass A applies the primary frame except steps whose group is in the flow table with a
        // non-pivot opcode. Pass B applies the secondary frame only for groups in the flow table
        // or groups where the primary reader has opcode 0. B runs second on the same arrays, so
        // its transforms act on A's result. Each pass has its own PoseState, so B's rotations and
        // scales use pivots set in pass B. Returns false if either frame or reader is missing.
        SkinList skinA = SkinList.forID(primaryFrameId);
        SkinList skinB = SkinList.forID(secondaryFrameId);
        if (skinA == null || skinA.frameReader == null || skinB == null || skinB.frameReader == null) return false;
        FrameReader readerA = skinA.frameReader;
        FrameReader readerB = skinB.frameReader;
        PoseState poseA = new PoseState();
        // A fresh cursor per pass, because a cursor only moves forward.
        FlowCursor flowSkip = new FlowCursor(flowControl);
        for (int step = 0; step < skinA.stepCount; step++) {
            int group = skinA.opcodeLinkTable[step];
            // Returns the first flow entry at or above group; equality means this group is listed
            // in the table.
            int skipGroup = flowSkip.advanceTo(group);
            if (!validLink(readerA, group)) continue;
            int opcode = readerA.opcode[group];
            if (group == skipGroup && opcode != 0) continue; // FlowControl entry with a non-pivot opcode: B drives this step
            applyTransform(model, poseA, vertexSkin, triangleSkin,
                    x, y, z, normalX, normalY, normalZ, alpha, disableX, opcode,
                    readerA.skinList[group], skinA.modifierX[step], skinA.modifierY[step], skinA.modifierZ[step]);
        }
        PoseState poseB = new PoseState();
        FlowCursor flowAll = new FlowCursor(flowControl);
        for (int step = 0; step < skinB.stepCount; step++) {
            int group = skinB.opcodeLinkTable[step];
            int skipGroup = flowAll.advanceTo(group);
            // -1 marks a group the primary reader cannot resolve; it is not a pivot, so such a
            // group goes to B only when listed in the flow table.
            int opcodeA = validLink(readerA, group) ? readerA.opcode[group] : -1;
            if (group != skipGroup && opcodeA != 0) continue; // not a FlowControl entry and A has a non-pivot opcode: A keeps this step
            if (!validLink(readerB, group)) continue;
            applyTransform(model, poseB, vertexSkin, triangleSkin,
                    x, y, z, normalX, normalY, normalZ, alpha, disableX, readerB.opcode[group],
                    readerB.skinList[group], skinB.modifierX[step], skinB.modifierY[step], skinB.modifierZ[step]);
        }
        return true;
    }

    /**
     * True only when group indexes both of the reader's parallel arrays; a null reader counts as
     * invalid.
     */
    private static boolean validLink(FrameReader reader, int group) {
        return reader != null && group >= 0 && group < reader.opcode.length && group < reader.skinList.length;
    }

    // Walks the ascending FlowControl table, returning the first entry not below the requested group.
    private static final class FlowCursor {
        private final int[] flowControl;
        /**
         * Index of the next entry to read.
         */
        private int index;
        /**
         * Last entry read; Integer.MAX_VALUE for a null or empty table, so no group ever matches.
         */
        private int current;

        FlowCursor(int[] flowControl) {
            this.flowControl = flowControl;
            if (flowControl == null || flowControl.length == 0) {
                this.current = Integer.MAX_VALUE;
                this.index = 0;
            } else {
                this.current = flowControl[0];
                this.index = 1;
            }
        }

        /**
         * Moves forward while group exceeds the current entry and entries remain, returning the
         * first entry not below group, or the last entry if all are smaller. It never moves back,
         * so results hold only when calls pass non-decreasing groups. Example: table [3, 7]:
         * advanceTo(3) returns 3, advanceTo(5) returns 7, advanceTo(9) returns 7.
         */
        int advanceTo(int group) {
            while (group > current && flowControl != null && index < flowControl.length) {
                current = flowControl[index++];
            }
            return current;
        }
    }

    /**
     * Pivot carried between the steps of one pass: set by opcode 0, read by opcodes 2 and 3, and
     * starting at the origin.
     */
    static final class PoseState {
        int pivotX;
        int pivotY;
        int pivotZ;

        private PoseState() {}
    }

    /**
     * Runs one step over the vertices of the listed skin groups: opcode 0 sets the pivot, 1
     * translates, 2 rotates about the pivot, 3 scales about the pivot, 5 changes triangle alpha;
     * other opcodes do nothing.
     */
    private static void applyTransform(Model model, PoseState pose, int[][] vertexSkin, int[][] triangleSkin,
                                       float[] x, float[] y, float[] z,
                                       float[] normalX, float[] normalY, float[] normalZ,
                                       float[] alpha, float[] disableX,
                                       int opcode, int[] skin, int modifierX, int modifierY, int modifierZ) {
        if (skin == null || vertexSkin == null) return;
        if (opcode == 0) {
            // The pivot is the integer average of the listed vertices, each coordinate truncated
            // to int, plus the modifiers. Example: x values 10, 20 and 31 sum to 61, 61 / 3 = 20,
            // and modifierX 5 gives pivotX 25. A vertex listed in several groups counts once per
            // listing.
            int verts = 0, pivotX = 0, pivotY = 0, pivotZ = 0;
            for (int s : skin) {
                if (s < 0 || s >= vertexSkin.length) continue;
                int[] group = vertexSkin[s];
                for (int v : group) {
                    pivotX += (int) x[v];
                    pivotY += (int) y[v];
                    pivotZ += (int) z[v];
                    verts++;
                }
            }
            if (verts > 0) {
                pose.pivotX = pivotX / verts + modifierX;
                pose.pivotY = pivotY / verts + modifierY;
                pose.pivotZ = pivotZ / verts + modifierZ;
            } else {
                // No vertices: the modifiers alone become the pivot.
                pose.pivotX = modifierX;
                pose.pivotY = modifierY;
                pose.pivotZ = modifierZ;
            }
        } else if (opcode == 1) {
            forEachVertex(vertexSkin, skin, v -> {
                x[v] += modifierX;
                y[v] += modifierY;
                z[v] += modifierZ;
            });
        } else if (opcode == 2) {
            // Angles are masked to 0..2047 to index the Rasterizer sine and cosine tables; an
            // angle of 0 skips that axis.
            int spinX = modifierX & 0x7FF;
            int spinY = modifierY & 0x7FF;
            int spinZ = modifierZ & 0x7FF;
            forEachVertex(vertexSkin, skin, v -> {
                // Positions are rotated about the pivot in Z, X, Y order. Each product is
                // truncated to int and shifted right by 16, treating the table entries as fixed
                // point with 16 fraction bits, so rotated offsets land on whole units.
                float positionXValue = x[v] - pose.pivotX;
                float positionYValue = y[v] - pose.pivotY;
                float positionZValue = z[v] - pose.pivotZ;
                if (spinZ != 0) {
                    float sin = Rasterizer.SINE[spinZ];
                    float cos = Rasterizer.COSINE[spinZ];
                    float nextY = (int) (positionYValue * cos - positionXValue * sin) >> 16;
                    float nextX = (int) (positionYValue * sin + positionXValue * cos) >> 16;
                    positionXValue = nextX;
                    positionYValue = nextY;
                }
                if (spinX != 0) {
                    float sin = Rasterizer.SINE[spinX];
                    float cos = Rasterizer.COSINE[spinX];
                    float nextZ = (int) (positionYValue * sin + positionZValue * cos) >> 16;
                    float nextY = (int) (positionYValue * cos - positionZValue * sin) >> 16;
                    positionYValue = nextY;
                    positionZValue = nextZ;
                }
                if (spinY != 0) {
                    float sin = Rasterizer.SINE[spinY];
                    float cos = Rasterizer.COSINE[spinY];
                    float nextZ = (int) (positionZValue * cos - positionXValue * sin) >> 16;
                    float nextX = (int) (positionZValue * sin + positionXValue * cos) >> 16;
                    positionXValue = nextX;
                    positionZValue = nextZ;
                }
                x[v] = pose.pivotX + positionXValue;
                y[v] = pose.pivotY + positionYValue;
                z[v] = pose.pivotZ + positionZValue;
                // Rotate the normal with the vertex so lighting follows the posed geometry.
                float nx = normalX[v], ny = normalY[v], nz = normalZ[v];
                // Same angles and Z, X, Y order, but scaled by 1/65536 in float without
                // truncation, since truncating unit-length components would zero them.
                if (spinZ != 0) {
                    float sin = Rasterizer.SINE[spinZ];
                    float cos = Rasterizer.COSINE[spinZ];
                    float nextX = (nz * sin + nx * cos) * (1F / 65536F);
                    float nextZ = (nz * cos - nx * sin) * (1F / 65536F);
                    nx = nextX;
                    nz = nextZ;
                }
                if (spinX != 0) {
                    float sin = Rasterizer.SINE[spinX];
                    float cos = Rasterizer.COSINE[spinX];
                    float nextZ = (nz * cos - ny * sin) * (1F / 65536F);
                    float nextY = (nz * sin + ny * cos) * (1F / 65536F);
                    nz = nextZ;
                    ny = nextY;
                }
                if (spinY != 0) {
                    float sin = Rasterizer.SINE[spinY];
                    float cos = Rasterizer.COSINE[spinY];
                    float nextX = (ny * sin + nx * cos) * (1F / 65536F);
                    float nextY = (ny * cos - nx * sin) * (1F / 65536F);
                    nx = nextX;
                    ny = nextY;
                }
                normalX[v] = nx;
                normalY[v] = ny;
                normalZ[v] = nz;
            });
        } else if (opcode == 3) {
            forEachVertex(vertexSkin, skin, v -> {
                // Scales about the pivot by modifier / 128 per axis: 128 keeps the vertex, 256
                // doubles its distance, 64 halves it, 0 collapses it onto the pivot.
                x[v] = pose.pivotX + (x[v] - pose.pivotX) * modifierX / 128f;
                y[v] = pose.pivotY + (y[v] - pose.pivotY) * modifierY / 128f;
                z[v] = pose.pivotZ + (z[v] - pose.pivotZ) * modifierZ / 128f;
                // A collapse on all three axes also sets the vertex's flag, which encode writes as
                // the fourth normal byte.
                if (modifierX == 0 && modifierY == 0 && modifierZ == 0) disableX[v] = 1f;
            });
        } else if (opcode == 5) {
            // Alpha steps use modifierX only.
            applyAlphaTransform(model, triangleSkin, skin, alpha, modifierX);
        }
    }

    /**
     * For each listed triangle group, adds modifierX * 8 to every triangle's base alpha from the
     * model, clamps to 0..255 and writes the normalised value to all three corners. Example: base
     * 100 and modifierX 10 give 100 + 80 = 180, about 0.706. A vertex shared by triangles keeps
     * the last value written. Each step starts from the model's base alpha, so repeated steps do
     * not accumulate.
     */
    private static void applyAlphaTransform(Model model, int[][] triangleSkin, int[] group, float[] alpha, int modifierX) {
        if (model == null || triangleSkin == null || model.triangleAlphaValues == null) return;
        int[] faceA = model.triangleViewSpaceX;
        int[] faceB = model.triangleViewSpaceY;
        int[] faceC = model.triangleViewSpaceZ;
        if (faceA == null || faceB == null || faceC == null) return;
        int delta = modifierX * 8;
        for (int s : group) {
            if (s < 0 || s >= triangleSkin.length) continue;
            int[] faces = triangleSkin[s];
            for (int packed : faces) {
                // Only the low 16 bits of each entry are used as the triangle index.
                int f = packed & 0xFFFF;
                if (f < 0 || f >= model.triangleCount
                        || f >= model.triangleAlphaValues.length
                        || f >= faceA.length
                        || f >= faceB.length
                        || f >= faceC.length) {
                    continue;
                }
                int newAlpha = clamp255(model.triangleAlphaValues[f] + delta);
                float normalizedAlpha = newAlpha * (1f / 255f);
                setAlpha(alpha, faceA[f], normalizedAlpha);
                setAlpha(alpha, faceB[f], normalizedAlpha);
                setAlpha(alpha, faceC[f], normalizedAlpha);
            }
        }
    }

    private static void setAlpha(float[] alpha, int vertex, float value) {
        // Skips corner indices outside the vertex range.
        if (vertex < 0 || vertex >= alpha.length) return;
        alpha[vertex] = value;
    }

    private static int clamp255(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }

    /**
     * Lambda target for per-vertex work in forEachVertex.
     */
    interface VertexConsumer { void accept(int v); }

    /**
     * Visits every vertex of each listed group in order, skipping group numbers outside
     * vertexSkin; a vertex in several listed groups is visited once per group, so a translation
     * applies to it that many times.
     */
    private static void forEachVertex(int[][] vertexSkin, int[] group, VertexConsumer consumer) {
        for (int s : group) {
            if (s < 0 || s >= vertexSkin.length) continue;
            int[] vs = vertexSkin[s];
            for (int v : vs) consumer.accept(v);
        }
    }

    /**
     * Encode posed object-space positions (plus inverted alpha) as half floats and the
     * per-vertex normals as signed bytes, and compute the vertical and horizontal bounds.
     */
    private static Encoded encode(Model model,
                                  float[] x, float[] y, float[] z,
                                  float[] normalX, float[] normalY, float[] normalZ,
                                  float[] alpha, float[] disableX,
                                  int vertexCount, int maxVertexCount) {
        // Capacity follows maxVertexCount, so every bake with the same bound gets buffers of the
        // same size; the flips below set each limit to the 4 * vertexCount entries written.
        ShortBuffer out = BufferUtils.newShortBuffer(maxVertexCount * 4);
        ByteBuffer signedNormals = BufferUtils.newByteBuffer(maxVertexCount * 4);

        // maxPositionAlphaX tracks the lowest -y / 4, maxPositionAlphaY the highest, and
        // maxPositionAlphaZ the largest squared horizontal distance; 99999 and -99999 are starting
        // sentinels.
        float maxPositionAlphaX = 99999f;
        float maxPositionAlphaY = -99999f;
        float maxPositionAlphaZ = 0f;
        for (int i = 0; i < vertexCount; i++) {
            float xv = x[i];
            float yv = y[i];
            float zv = z[i];
            // Stored alpha is inverted: an untouched vertex (alpha 0) encodes 1, and an alpha
            // step's 0.706 encodes about 0.294.
            float alphaV = 1f - alpha[i];
            out.put(floatToHalf(xv));
            out.put(floatToHalf(yv));
            out.put(floatToHalf(zv));
            out.put(floatToHalf(alphaV));

            // Bounds use quarter units and negated y. Example: x 8 and z 6 become 2 and 1.5,
            // squared distance 6.25, radius 2.5.
            float xc = xv * (1f / 4f);
            float yc = yv * (1f / 4f);
            float zc = zv * (1f / 4f);
            if (-yc > maxPositionAlphaY) maxPositionAlphaY = -yc;
            if (-yc < maxPositionAlphaX) maxPositionAlphaX = -yc;
            float radius = xc * xc + zc * zc;
            if (radius > maxPositionAlphaZ) maxPositionAlphaZ = radius;
            // Normal bytes go out in x, z, y order, followed by the flag set by zero scales.
            signedNormals.put(signedNormalByte(normalX[i]));
            signedNormals.put(signedNormalByte(normalZ[i]));
            signedNormals.put(signedNormalByte(normalY[i]));
            signedNormals.put(signedNormalByte(disableX[i]));
        }
        ((Buffer) out).flip();
        ((Buffer) signedNormals).flip();

        // No vertices were seen: collapse the vertical bounds to zero.
        if (maxPositionAlphaX > maxPositionAlphaY) {
            maxPositionAlphaX = 0f;
            maxPositionAlphaY = 0f;
        }

        // The square root is taken once here, since the loop compares squared distances.
        float radiusXZ = (float) Math.sqrt(maxPositionAlphaZ);
        return new Encoded(out, signedNormals, vertexCount, 255f, maxPositionAlphaX, maxPositionAlphaY, radiusXZ);
    }

    /**
     * Clamps to [-1, 1], scales by 127 and truncates toward zero: 1 gives 127, 0.5 gives 63, -1
     * gives -127.
     */
    private static byte signedNormalByte(float value) {
        if (value < -1f) value = -1f;
        else if (value > 1f) value = 1f;
        return (byte) (value * 127f);
    }

    /** Float32 to IEEE binary16 encoding with rounding; finite values too large clamp to the largest finite half. */
    static short floatToHalf(float f) {
        int bits = Float.floatToIntBits(f);
        int sign = bits >>> 16 & 0x8000;
        // Adding 0x1000 rounds half up at the highest of the 13 mantissa bits a half drops.
        // Thresholds below compare single-precision bit patterns: 0x47800000 is 65536, 0x38800000
        // is 2^-14 (smallest normal half), 0x33000000 is 2^-25.
        int rounded = (bits & 0x7FFFFFFF) + 0x1000;
        // Magnitudes of 65536 or more before rounding become signed infinity, or keep NaN payload
        // bits; values that reach 65536 only through rounding clamp to 0x7BFF, which is 65504.
        if (rounded >= 0x47800000) {
            if ((bits & 0x7FFFFFFF) >= 0x47800000) {
                // Out of half range: infinity, or infinity/NaN keeping the top mantissa bits.
                return rounded < 0x7F800000
                        ? (short) (sign | 0x7C00)
                        : (short) (sign | 0x7C00 | (bits & 0x7FFFFF) >>> 13);
            }
            // Rounding carried past the largest finite half.
            return (short) (sign | 0x7BFF);
        }
        // Subtracting 0x38000000 moves the exponent from bias 127 to 15 before 13 mantissa bits
        // are dropped. Example: 1.0f is 0x3F800000, rounded 0x3F801000, minus 0x38000000 is
        // 0x07801000, and shifting right 13 gives 0x3C00.
        if (rounded >= 0x38800000) {
            // Normal half: re-bias the exponent from 127 to 15.
            return (short) (rounded - 0x38000000 >>> 13 | sign);
        }
        if (rounded < 0x33000000) {
            // Too small: signed zero.
            return (short) sign;
        }
        // Subnormal half.
        int exp = (bits & 0x7FFFFFFF) >>> 23;
        // Restores the implicit leading bit, adds a rounding bit just below the lowest bit kept,
        // and shifts right by 126 - exp. Example: 2^-24 has exp 103, so (0x800000 + 0x400000) >>>
        // 23 = 1, the smallest subnormal half.
        return (short) ((bits & 0x7FFFFF | 0x800000) + (0x800000 >>> exp - 102) >>> 126 - exp | sign);
    }

    /** Inverse of {@link #floatToHalf}. */
    static float halfToFloat(short h) {
        // Rebuilds a float bit pattern from the binary16 fields: exponent 0 is zero or subnormal,
        // 31 is infinity or NaN, and any other exponent is re-biased by adding 112.
        int hex = h & 0xFFFF;
        int sign = (hex & 0x8000) << 16;
        int exp = (hex >>> 10) & 0x1F;
        int mant = hex & 0x03FF;
        int bits;
        if (exp == 0) {
            if (mant == 0) {
                bits = sign;
            } else {
                // Subnormal, normalise it.
                int e = -1;
                // Shifts the mantissa until bit 10, the implicit one, is set; e counts the extra
                // shifts. Example: 0x0001 needs 10 shifts, e ends at 9, and the exponent 127 - 15
                // - 9 = 103 gives 2^-24.
                do {
                    e++;
                    mant <<= 1;
                } while ((mant & 0x0400) == 0);
                mant &= 0x03FF;
                bits = sign | ((127 - 15 - e) << 23) | (mant << 13);
            }
        } else if (exp == 31) {
            bits = sign | 0x7F800000 | (mant << 13);
        } else {
            bits = sign | ((exp + (127 - 15)) << 23) | (mant << 13);
        }
        return Float.intBitsToFloat(bits);
    }

}
