/*
 * Provides constant tables and static helpers for building low-poly models out of Quad and Box
 * parts, along with the empty cache slots that each instance carries. Ring generators produce
 * point arrays, buildStrip joins two rings with side quads, and addCap closes a ring; addCylinder
 * and addHexagonalFrustum combine these steps. Each mount-point method reads a ShipLayout from
 * ShipWorld.decks at state.layoutIndex and chooses a local offset. transformOnState or
 * transformOnSegment then turns that offset into a world point using the object's position,
 * height, angle, pitch and roll, and writes it into a caller-supplied three-element out array. The
 * key helpers pack ids, variants, scales and angles into 64-bit longs behind different high-bit
 * prefixes, and unpackScale and unpackAngle reverse packModelKey.
 */
package app.model;

import app.base.Utils;
import app.journal.ModelData;
import java.util.ArrayList;

public final class AircraftModels {
    public static final float[] OFFSETS = {-0.32F, -0.21F, -0.1F, 0.015F, 0.15F, 0.29F, 0.4F};
    public static final float[] SCALE_STEPS = {1.0F, 1.12F, 1.64F, 1.82F};
    public static final float[][] ARC_PARAMS = {
        {-1.34F, 0.106F, 0.108F},
        {-1.16F, 0.112F, 0.1F},
        {-0.37F, 0.075F, 0.074F},
        {-0.095F, 0.058F, 0.057F}
    };
    public static final float[][] PROFILE_ROWS = {
        {0.012F, -1.23F, -1.4F, 0.103F},
        {0.23F, -1.23F, -1.35F, 0.091F},
        {0.42F, -1.16F, -1.29F, 0.099F},
        {0.57F, -1.07F, -1.19F, 0.16F},
        {0.72F, -0.91F, -1.1F, 0.207F},
        {0.81F, -0.8F, -0.855F, 0.012F}
    };
    /**
     * Has eleven values, symmetric from -1.3 to 1.3. profilePoint and profileEdgePoint index it by
     * row and divide the absolute value by 1.3, which gives a ratio from 0 to 1, so row must be
     * 0..10.
     */
    public static final float[] ROLL_CURVE = {
        -1.3F, -1.15F, -0.93F, -0.67F, -0.34F, 0.0F, 0.35F, 0.68F, 0.96F, 1.17F, 1.3F
    };
    /**
     * Indexed by the same row as ROLL_CURVE, so it needs the same length of eleven; it is widest
     * at the centre row 5.
     */
    public static final float[] WIDTH_CURVE = {
        0.18F, 0.35F, 0.46F, 0.55F, 0.6F, 0.62F, 0.6F, 0.51F, 0.36F, 0.18F, 0.026F
    };
    /**
     * Indexed by column in profilePoint, where it scales the row width, so column must be 0..6.
     */
    public static final float[] DEPTH_CURVE = {0.1F, 0.36F, 0.58F, 0.76F, 0.88F, 0.96F, 1.0F};
    public static final int[][] FACE_INDICES;
    public static final int[] COLOR_IDS;
    public static final int[] PATTERN_IDS;
    public static final int[] PATTERN_IDS_B;
    public static final String[] GLYPH_ROWS;

    public ModelData bodyMesh;
    public ModelData roofMesh;
    public ModelData capstanMesh;
    public ModelData bowMesh;
    public int selectedKind;
    public int selectedVariant;
    public ModelData baseMesh;
    public ModelData wheelMesh;
    public ModelData hoodMesh;
    public ModelData bumperMesh;
    public ModelData cockpitModel;
    public ModelData mastMesh;
    public ModelData bodyPart;
    public ModelData cabinPart;
    public final ModelData[] cache = new ModelData[8];
    public final ModelData[][][] frameMeshes;
    public final ModelData[][][] cubeGrid;
    public final ModelData[][] detailCache;
    public final ModelData[][] edgeGrid;
    public final ModelData[] frameCache;
    public final ModelData[] bandMeshes;
    public final ModelData[] deckMeshes;
    public final ModelData[] jointParts;
    public final ModelData[][] arcMeshes;
    public final ModelData[] stayMeshes;
    public final ModelData[] plateParts;
    public final ModelData[] quadParts;
    public final ModelData[] grilleMeshes;
    public final ModelData[] mirrorMeshes;
    public final ModelData[] frontCache;
    public final ModelData[] bodyCache;
    public final ModelData[] chainCache;
    public final ModelData[][] axleCache;
    public final ModelData[][] emblemGrid;
    public final ModelData[][][][] gearGrid4;
    public final Projector[][][] anchorCache;
    public final ModelData[] hullMeshCache;
    public final ModelData[] frameModels;
    public final Utils.CachedShape[] effectSlots;

    static {
        // Each row names four of eight corner indices, and every corner appears in exactly three
        // rows, which matches the six faces of a box.
        FACE_INDICES = new int[][]{
            {0, 1, 2, 3},
            {5, 4, 7, 6},
            {4, 0, 3, 7},
            {1, 5, 6, 2},
            {3, 2, 6, 7},
            {4, 5, 1, 0}};
        COLOR_IDS = new int[]{-7, 1, -5, 2, 9, -13};
        // buildRackModel indexes this array and PATTERN_IDS_B by kind on its non-5 branch, so that
        // kind must be 0..4.
        PATTERN_IDS = new int[]{0, 9392, 10423, 10955, 9401};
        PATTERN_IDS_B = new int[]{0, 30284, 40277, 4808, 17052};
        GLYPH_ROWS = new String[]{"699F9", "E9E9E", "78887", "E999E", "F8E8F", "F8E88", "788B7",
                "99F99", "E444E", "31196", "9ACA9", "8888F", "HRLHH", "9DB99",
                "69996", "E9E88", "699B7", "E9EA9", "7861E", "F6666", "99996",
                "99966", "HHLLA", "99699", "99622", "F124F", "6BBD6", "2644E",
                "6912F", "E161E", "99F11", "F8E1E", "68E96", "F1224", "69696",
                "69F16", "00000", "00E00", "44000"};
    }

    /**
     * Allocates every cache array at a fixed size. All slots start null, as do the single-mesh
     * fields.
     */
    public AircraftModels() {
        this.frameMeshes = new ModelData[4][6][4];
        this.cubeGrid = new ModelData[4][4][16];
        this.detailCache = new ModelData[4][16];
        this.edgeGrid = new ModelData[4][3];
        this.frameCache = new ModelData[2];
        this.bandMeshes = new ModelData[3];
        this.deckMeshes = new ModelData[4];
        this.jointParts = new ModelData[7];
        this.arcMeshes = new ModelData[3][7];
        this.stayMeshes = new ModelData[4];
        this.plateParts = new ModelData[2];
        this.quadParts = new ModelData[2];
        this.grilleMeshes = new ModelData[2];
        this.mirrorMeshes = new ModelData[3];
        this.frontCache = new ModelData[4];
        this.bodyCache = new ModelData[4];
        this.chainCache = new ModelData[25];
        this.axleCache = new ModelData[2][3];
        this.emblemGrid = new ModelData[4][2];
        this.gearGrid4 = new ModelData[2][4][6][4];
        this.anchorCache = new Projector[2][4][6];
        this.hullMeshCache = new ModelData[4];
        this.frameModels = new ModelData[7];
        this.effectSlots = new Utils.CachedShape[8];
    }

    public static int waveLevel(double time, int index, int mode) {
        // The rounded sine times 3, plus 3, always lands in 0..6. index shifts the phase by 1.9
        // rad per step, and mode 3 uses the faster 7.7 rate. Example: time 0 and index 0 give sin
        // 0, so the result is 3.
        return (int) Math.round(Math.sin(index * 1.9 + time * (mode == 3 ? 7.7 : 3.6)) * 3.0) + 3;
    }

    public static float sizeRadius(int size) {
        // Example: size 100 gives sqrt(1)*0.35+0.022 = 0.372, and size 0 gives 0.022. A negative
        // size makes sqrt return NaN.
        return (float) Math.sqrt(size * 0.01F) * 0.35F + 0.022F;
    }

    /** Adds a six-sided frustum whose top face is closed by raised triangles. */
    public static void addHexagonalFrustum(ArrayList quads, float x, float y, float z, float radiusX, float radiusY,
            float height, int color, int capColor, float scale) {
        float[][] lower = ellipseRingXY(x, y, z, radiusX, radiusY, 6);
        float top = z + height;
        // The top ring is about half the base radius, is moved 0.11*scale toward -y, and sits
        // height above the base.
        float[][] upper = ellipseRingXY(x, y - 0.11F * scale, top, radiusX * 0.52F, radiusY * 0.53F, 6);
        for (int side = 0; side < 6; side++) {
            int next = (side + 1) % 6;
            // (side % 3 - 1) * 8 cycles through -8, 0 and +8, so neighbouring faces are shaded
            // differently.
            quads.add(new Quad(lower[side], lower[next], upper[next], upper[side], (side % 3 - 1) * 8 + color, true));
            // Only sides 0, 2 and 4 add a roof quad, from an apex slightly above the top to three
            // consecutive top points. The three quads (0-1-2, 2-3-4, 4-5-0) cover the hexagon, and
            // the one at side 2 takes capColor.
            if ((side & 1) == 0) {
                quads.add(new Quad(new float[]{x, y - 0.12F * scale, 0.045F * scale + top}, upper[side], upper[next],
                        upper[(side + 2) % 6], side == 2 ? capColor : color + 11, true));
            }
        }
    }

    public static void addDoubleSidedQuad(ArrayList quads, float[] a, float[] b, float[] c, float[] d, int frontColor,
            int backColor, boolean front) {
        // The same four corners are added twice with the front flag flipped, so the face shows
        // from both sides in two colours.
        quads.add(new Quad(a, b, c, d, frontColor, front));
        quads.add(new Quad(a, b, c, d, backColor, !front));
    }

    /** Ten points on an ellipse in the XZ plane, with separate radii above and below the centre. */
    public static float[][] ellipseRing(float x, float y, float z, float radiusX, float radiusUp, float radiusDown) {
        float[][] points = new float[10][3];
        for (int i = 0; i < points.length; i++) {
            double angle = i * 2 * 3.141592653589793 / points.length;
            float sin = (float) Math.sin(angle);
            float px = (float) Math.cos(angle) * radiusX + x;
            // The upper half (sin >= 0, angles 0..π) uses radiusUp and the lower half uses
            // radiusDown. y stays fixed, so the ring lies in the XZ plane.
            float pz = sin * (sin >= 0.0F ? radiusUp : radiusDown) + z;
            points[i] = new float[]{px, y, pz};
        }
        return points;
    }

    public static float[][] hexagonRingXZ(float y, float radiusX, float radiusZ, float z) {
        float[][] points = new float[6][3];
        for (int i = 0; i < points.length; i++) {
            // The angle step is π/3. x is not offset, so the ring is centred on x = 0, while z is
            // offset.
            double angle = i * 1.0471975511965976;
            points[i][0] = (float) Math.cos(angle) * radiusX;
            float[] point = points[i];
            point[1] = y;
            point[2] = (float) Math.sin(angle) * radiusZ + z;
        }
        return points;
    }

    public static long gridKey(int row, int column, int cell) {
        // cell occupies the low bits, column starts at bit 4 and row at bit 8, all unmasked. The
        // fields stay separate only while cell and column are below 16. Example: row 1, column 2,
        // cell 3 gives 0x123 under the prefix.
        return column << 4 | (row << 8 | 0x7c00000000000000L) | cell;
    }

    public static void frontMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.layoutIndex;
        ShipLayout layout = ShipWorld.decks[layoutIndex];
        // 0.465 of the length is just inside the half-length, which puts the point near the front
        // end. Its height follows layout.heightAt at that spot plus 0.36.
        double forward = 0.4650000035762787 * layout.length;
        transformOnState(world, state, 0.0, forward, 0.36000001430511475 + layout.heightAt(0.0, forward), out);
    }

    /** Reads the scale packed by {@link #packModelKey}. */
    public static float unpackScale(long key) {
        // Example: a field value of 256 gives 2.0. The largest value, 4095, gives about 31.99.
        return (key >>> 32 & 0xfffL) / 128.0F;
    }

    /** Reads the signed angle packed by {@link #packModelKey}. */
    public static float unpackAngle(long key) {
        // The 12 bits are read as two's complement, so raw 4095 becomes -1, which is -1/1024.
        int raw = (int) (key >>> 44) & 0xfff;
        return (raw >= 2048 ? raw - 4096 : raw) / 1024.0F;
    }

    public static long primaryModelKey(int id, float scale, double angle) {
        // The fixed prefix keeps these keys apart from the ones secondaryModelKey builds with its
        // own prefix.
        return packModelKey(7998392938210000896L, id, scale, angle);
    }

    /** Packs id (low 32 bits), scale (12 bits at 32) and angle (12 bits at 44) into a key. */
    public static long packModelKey(long prefix, int id, float scale, double angle) {
        // The scale is multiplied by 128 and clamped to 1..4095, so 0 packs as 1/128. The angle is
        // multiplied by 1024 and masked to 12 bits, so values outside about -2..2 wrap around. The
        // id is masked so that a negative int cannot spread into the upper bits. Example: angle
        // -0.5 gives -512 & 0xfff = 3584, which unpacks to -0.5.
        return prefix | (long) Math.min(4095, Math.max(1, Math.round(scale * 128.0F))) << 32
                | (Math.round(angle * 1024.0) & 0xfffL) << 44 | id & 0xffffffffL;
    }

    public static float heightCurve(float t) {
        // Piecewise linear through 0.79 at t = 0, with slope 0.39 below zero and 0.14 above. t =
        // -1 gives 0.4, and t = 1 gives 0.93.
        return (t < 0.0F ? 0.39F : 0.14F) * t + 0.79F;
    }

    public static Segment linkedSegment(ShipWorld world, Attachment attachment) {
        Segment result = null;
        // Only attachments of type 4 link to a segment. Any other type, or null, returns null.
        if (attachment != null && attachment.type == 4) {
            Segment segment = world.segmentById(attachment.targetId);
            // A segment found by id still returns null unless its serial equals the one stored on
            // the attachment.
            if (segment != null && segment.serial == attachment.targetSerial) {
                result = segment;
            }
        }
        return result;
    }

    public static float curveDown(float t) {
        // Example: t = 1 gives 0.52, and t = -1 gives 0.295.
        return (t < 0.0F ? 0.065F : 0.16F) * t + 0.36F;
    }

    public static float tiltFor(ShipWorld world, Attachment attachment) {
        int motion = attachment.motion;
        // Motion 10 traces a downward sine arc and motion 14 an upward one. Both are 0 at progress
        // 0 and 1 and reach ±1 at 0.5. Any other motion gives 0.
        if (motion == 10) {
            return -(float) Math.sin(world.progressOf(attachment) * 3.141592653589793);
        }
        if (motion == 14) {
            return (float) Math.sin(world.progressOf(attachment) * 3.141592653589793);
        }
        return 0.0F;
    }

    public static void transformOnState(ShipWorld world, ShipState state, double x, double y, double z, float[] out) {
        // Collects the state's position, height, angle index, pitch and roll from the world so
        // that the local offset is placed like the object itself.
        transformPoint(x, y, z, world.stateX(state), world.stateY(state), world.stateHeight(state),
                world.stateAngleIndex(state), world.statePitch(state), world.stateRoll(state), out);
    }

    public static ModelData buildRackModel(ShipLayout layout, int kind, int levels, int smallCount, int panelCount) {
        double[] anchors = layout.anchors;
        // Centres the rack on layout anchors. rackMountPoint uses the same x offset.
        float x = (float) anchors[1] - 0.36F;
        float y = (float) anchors[3] - 0.265F;
        ArrayList parts = new ArrayList<>();
        ArrayList lights = new ArrayList<>();
        // Four legs sit at ±0.309 in x and ±0.19 in y, each topped by a wider cap box at z 1.23.
        float[] legXs = {x - 0.309F, 0.309F + x};
        for (int i = 0; i < 2; i++) {
            float legX = legXs[i];
            float[] legYs = {y - 0.19F, 0.19F + y};
            for (int j = 0; j < 2; j++) {
                float legY = legYs[j];
                parts.add(new Box(legX, legY, 0.0F, 0.072F, 0.068F, 1.28F, 9373));
                parts.add(new Box(legX, legY, 1.23F, 0.082F, 0.078F, 0.055F, 91));
            }
        }
        for (int level = 0; level < 3; level++) {
            // Three shelves are always built, at z 0.035, 0.44 and 0.845. Only the first levels of
            // them receive items.
            float shelfZ = level * 0.405F + 0.035F;
            parts.add(new Box(x, y, shelfZ, 0.69F, 0.445F, 0.054F, 9373));
            if (level < levels) {
                // Items sit 0.056 above the shelf's base, just over its 0.054 thickness.
                float itemZ = shelfZ + 0.056F;
                if (kind == 5) {
                    // For kind 5, shelves are filled in order: smallCount small parts, then
                    // panelCount lit panels, then round parts. Example: levels 3, smallCount 1 and
                    // panelCount 1 give small, panel, round.
                    if (level < smallCount) {
                        addSmallPart(parts, x, y, itemZ);
                    } else if (level < smallCount + panelCount) {
                        addLitPanel(parts, lights, x, y, itemZ, 0.48F);
                    } else {
                        addRoundPart(parts, x, y, itemZ + 0.0893F, 0.47F);
                    }
                } else {
                    parts.add(new Box(x, y, itemZ, 0.524F, 0.338F, 0.297F, PATTERN_IDS[kind]));
                    float[] sideOffsets = {-0.196F, 0.196F};
                    for (int i = 0; i < 2; i++) {
                        float offset = sideOffsets[i];
                        parts.add(new Box(x + offset, y, itemZ - 0.001F, 0.045F, 0.352F, 0.311F, 91));
                    }
                    parts.add(new Box(x - 0.264F, y, itemZ + 0.108F, 0.015F, 0.123F, 0.105F, PATTERN_IDS_B[kind]));
                    parts.add(new Box(x - 0.273F, y, itemZ + 0.155F, 0.009F, 0.054F, 0.012F, 9373));
                }
            }
        }
        // lights only gains entries through addLitPanel, so for kinds other than 5 it is passed
        // empty.
        return mergeModel(parts, lights);
    }

    public static double smoothBlend(double a, double b, double c, double d, double e, double f, double t) {
        // Runs blendCurve twice. The first result becomes the t of the second call, which uses
        // different trailing parameters, reshaping the curve.
        return blendCurve(a, b, c, d, e, f, blendCurve(a, b, c, d, e, f, t, 0.54, -0.08, 0.25), 0.26, 0.25, 1.25);
    }

    public static void upperMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.layoutIndex;
        double[][] frames = ShipWorld.decks[layoutIndex].frames;
        double[] frame = frames[1];
        // Layouts with more than one level move the point further out in x (0.27 instead of 0.15)
        // and lower it (0.835 instead of 0.947).
        boolean multiLevel = ShipWorld.levelCount(layoutIndex) > 1;
        transformOnState(world, state, frame[0] + (multiLevel ? 0.27 : 0.15), frame[2] + 0.111,
                multiLevel ? 0.835 : 0.947, out);
    }

    public static long baseKey(int id) {
        // Only the id is packed. Bits 32 up to the prefix stay zero, unlike layerKey and
        // overlayKey.
        return id & 0xffffffffL | 0x6b08000000000000L;
    }

    public static void centerMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.layoutIndex;
        ShipLayout layout = ShipWorld.decks[layoutIndex];
        transformOnState(world, state, 0.0, layout.anchors[2] - 0.132, 0.3 * layout.scale, out);
    }

    /** Points on an ellipse in the XY plane at height z. */
    public static float[][] ellipseRingXY(float x, float y, float z, float radiusX, float radiusY, int count) {
        float[][] points = new float[count][3];
        for (int i = 0; i < count; i++) {
            // The points are spread evenly, starting at angle 0 on the +x side. A count of 0
            // returns an empty array.
            double angle = 6.283185307179586 / count * i;
            points[i][0] = (float) Math.cos(angle) * radiusX + x;
            points[i][1] = (float) Math.sin(angle) * radiusY + y;
            points[i][2] = z;
        }
        return points;
    }

    public static void rearMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.layoutIndex;
        double[] frame = ShipWorld.decks[layoutIndex].frames[1];
        double x = (frame[0] + frame[1]) * 0.5;
        double start = frame[2];
        // x is the midpoint of frame[0] and frame[1]. y lies 64% of the way from frame[2] to
        // frame[3]. Example: 0 to 2 gives 1.28.
        transformOnState(world, state, x, start + (frame[3] - start) * 0.64, 0.877, out);
    }

    public static long layerKey(int id, int variant) {
        // The variant starts at bit 32 and is unmasked. layerKey, overlayKey and detailKey differ
        // only in their prefix constant.
        return id & 0xffffffffL | ((long) variant << 32 | 0x6b40000000000000L);
    }

    public static void outerArmPoint(int side, float swing, float lift, float[] out) {
        // A length of 0.83 reaches outward. innerArmPoint's negative length points the reach and
        // the vertical part back through the base.
        armPoint(side, swing, lift, 0.83F, out);
    }

    public static long overlayKey(int id, int variant) {
        return id & 0xffffffffL | ((long) variant << 32 | 0x6b20000000000000L);
    }

    public static float[] profilePoint(int side, int row, int column, boolean inset) {
        float roll = ROLL_CURVE[row];
        float ratio = Math.abs(roll) / 1.3F;
        // lift is ratio^4 scaled by 0.18 on the positive-roll side and 0.12 otherwise. Example:
        // row 0 has roll -1.3, ratio 1 and lift 0.12, while row 5 gives 0.
        float lift = ratio * ratio * ratio * ratio * (roll > 0.0F ? 0.18F : 0.12F);
        float width = WIDTH_CURVE[row] * DEPTH_CURVE[column];
        // side multiplies x, so ±1 mirrors the profile. inset pulls the width in by 0.036 but
        // never below 0.
        float x = side * (inset ? Math.max(0.0F, width - 0.036F) : width);
        return new float[]{x, roll, Utils.MathUtil.interpolate(column, 0.111F, -0.203F, lift)};
    }

    /** 0 without capacity, 1 when empty, 2 when partly filled, 3 when full. */
    public static int fillLevel(ShipState state) {
        int amount = state.primaryAmount;
        int capacity = state.primaryCapacity;
        // Example: amount 5 with capacity 10 gives 2. Capacity 0 gives 0 whatever the amount, and
        // an amount above capacity gives 3.
        return capacity <= 0 ? 0 : amount <= 0 ? 1 : amount < capacity ? 2 : 3;
    }

    public static void innerArmPoint(int side, float swing, float lift, float[] out) {
        armPoint(side, swing, lift, -0.365F, out);
    }

    public static void rackMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.layoutIndex;
        double[] anchors = ShipWorld.decks[layoutIndex].anchors;
        // x matches the rack centre from buildRackModel. y lies 0.27 behind it, and z 1.16 is near
        // the 1.28 leg height.
        transformOnState(world, state, anchors[1] - 0.36, anchors[3] - 0.535, 1.159999966621399, out);
    }

    /** Maps the segment's angle to an index in 0..2047. */
    public static int angleIndex(ShipWorld world, Segment segment) {
        // 325.9493 is 2048/(2π), so one full turn in radians spans 2048 steps. The mask wraps
        // negative values and full turns into 0..2047. Example: π/2 gives 512.
        return Math.round(world.interpolatedCrewGrowth(segment) * 325.9493F) & 0x7ff;
    }

    public static float segmentHeight(ShipWorld world, Segment segment) {
        // When isVisible is true the height is fixed at 0.055. Otherwise it is the ground height
        // at the segment's position.
        return segment.isVisible() ? 0.055F
                : groundHeight(world, world.segmentX(segment), world.segmentY(segment));
    }

    public static long detailKey(int id, int variant) {
        return id & 0xffffffffL | ((long) variant << 32 | 0x6b80000000000000L);
    }

    /** Packs the secondary and tertiary fill levels, each 0..3, into one value. */
    public static int fillLevels(ShipState state) {
        int secondaryAmount = state.secondaryAmount;
        int secondaryCapacity = state.secondaryCapacity;
        int secondary = secondaryCapacity <= 0 ? 0
                : secondaryAmount <= 0 ? 1 : secondaryAmount < secondaryCapacity ? 2 : 3;
        int tertiaryAmount = state.tertiaryAmount;
        int tertiaryCapacity = state.tertiaryCapacity;
        int tertiary = tertiaryCapacity <= 0 ? 0
                : tertiaryAmount <= 0 ? 1 : tertiaryAmount < tertiaryCapacity ? 2 : 3;
        // Tertiary sits in bits 2-3 and secondary in bits 0-1. Example: secondary 2 and tertiary 3
        // give 14.
        return tertiary << 2 | secondary;
    }

    public static void armPoint(int side, float swing, float lift, float length, float[] out) {
        float swingAngle = swingAngle(side, swing);
        double elevation = elevationAngle(swing, lift);
        // The pivot is the point that armBasePoint returns. reach is the arm's horizontal
        // projection, which the swing angle splits into x and y measured from +y.
        float reach = (float) Math.cos(elevation) * length;
        double swingRadians = swingAngle;
        out[0] = (float) Math.sin(swingRadians) * reach + side * 0.59F;
        out[1] = reach * (float) Math.cos(swingRadians) + 0.045F;
        out[2] = length * (float) Math.sin(elevation) + 0.46F;
    }

    /** Adds a box of the given thickness stretched between two points. */
    public static void addBeam(ArrayList parts, float x0, float y0, float z0, float x1, float y1, float z1,
            float thickness, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        // The beam is centred on the segment's midpoint, with its z centre lowered by half the
        // thickness. Its length is the 3D distance, its yaw is measured from +y and its pitch
        // comes from the rise over the flat distance. Example: (0,0,0) to (0,3,4) gives length 5,
        // yaw 0 and pitch atan2(4,3), about 0.93.
        double flat = Math.hypot(dx, dy);
        double dz = z1 - z0;
        parts.add(new Box((x0 + x1) * 0.5F, (y0 + y1) * 0.5F, (z0 + z1 - thickness) * 0.5F, thickness,
                (float) Math.hypot(flat, dz), thickness, color, (float) Math.atan2(dx, dy),
                (float) Math.atan2(dz, flat), 0.0F));
    }

    public static boolean isAssigned(Segment segment) {
        return segment.serial >= 0;
    }

    /** Joins two rings of equal size with side quads. */
    public static void buildStrip(ArrayList quads, float[][] lower, float[][] upper, int color, boolean front) {
        for (int i = 0; i < lower.length; i++) {
            int next = (i + 1) % lower.length;
            int phase = i % 4;
            // Shading repeats every four sides as +8, 0, -8, 0. The last quad wraps back to point
            // 0.
            int shade = phase == 0 ? 8 : phase == 2 ? -8 : 0;
            quads.add(new Quad(lower[i], lower[next], upper[next], upper[i], color + shade, front));
        }
    }

    public static long tripleKey(int id, int value, int flags) {
        // value takes 16 bits at 32, and flags start at bit 48 unmasked. An id of 0 uses a fixed
        // constant in place of both the 0x6b10 prefix and the id.
        long key = (long) (value & 0xffff) << 32 | (long) flags << 48;
        long low;
        if (id == 0) {
            low = 8795530072254578688L;
        } else {
            key |= 0x6b10000000000000L;
            low = id & 0xffffffffL;
        }
        return key | low;
    }

    public static float segmentPitch(ShipWorld world, Segment segment) {
        // When isVisible is true the pitch is a fixed 0.07. Otherwise segmentTilt gets the sine
        // and cosine of the segment's angle.
        if (segment.isVisible()) {
            return 0.07F;
        }
        double angle = world.interpolatedCrewGrowth(segment);
        return segmentTilt(world, segment, (float) Math.sin(angle), (float) Math.cos(angle), 0.16F);
    }

    /** Closes a ring with a fan of quads around its first point. */
    public static void addCap(ArrayList quads, float[][] ring, int color, boolean front) {
        // Quads fan out from ring[0], two points at a time. An eight-point ring gives (0,1,2,3),
        // (0,3,4,5) and (0,5,6,7), which covers the whole octagon.
        for (int i = 1; i + 2 < ring.length; i += 2) {
            quads.add(new Quad(ring[0], ring[i], ring[i + 1], ring[i + 2], color, front));
        }
    }

    public static void transformOnSegment(ShipWorld world, Segment segment, double x, double y, double z,
            float[] out) {
        // The same transform as transformOnState, with each input taken from this class's segment
        // helpers.
        transformPoint(x, y, z, world.segmentX(segment), world.segmentY(segment), segmentHeight(world, segment),
                angleIndex(world, segment), segmentPitch(world, segment), segmentRoll(world, segment), out);
    }

    public static float segmentRoll(ShipWorld world, Segment segment) {
        if (segment.isVisible()) {
            return -0.045F;
        }
        double angle = world.interpolatedCrewGrowth(segment);
        // Passes the pitch's sine and cosine swapped, with the sine negated, both scaled by 0.48
        // and with 0.17 as the last argument.
        return segmentTilt(world, segment, (float) Math.cos(angle) * 0.48F, -(float) Math.sin(angle) * 0.48F, 0.17F);
    }

    public static long secondaryModelKey(int id, float scale, double angle) {
        return packModelKey(7493989779944505344L, id, scale, angle);
    }

    public static int pulseLevel(double time) {
        // The cycle lasts 2.75. For the first 1.5 of it, sin(phase*4π) swings three times through
        // levels 0..6, and the rest of the cycle holds at 3. Example: time 0.125 gives 6. Negative
        // times keep their sign under %, so they stay on the sine branch.
        double phase = time % 2.75;
        if (phase >= 1.5) {
            return 3;
        }
        return 3 + (int) Math.round(Math.sin(phase * 4.0 * 3.141592653589793) * 3);
    }

    public static void armBasePoint(int side, float[] out) {
        // The same pivot that armPoint adds, with zero reach.
        out[0] = side * 0.59F;
        out[1] = 0.045F;
        out[2] = 0.46F;
    }

    /** Adds a closed eight-sided cylinder around the Z axis. */
    public static void addCylinder(ArrayList quads, float scale, float base, float radius, float height, int color) {
        // base and height are scaled along with the radius. The bottom cap faces away with
        // color-5, and the top cap faces out with color+5.
        float scaledRadius = radius * scale;
        float[][] bottom = ellipseRingXY(0.0F, 0.0F, base * scale, scaledRadius, scaledRadius, 8);
        float[][] top = ellipseRingXY(0.0F, 0.0F, (base + height) * scale, scaledRadius, scaledRadius, 8);
        buildStrip(quads, bottom, top, color, true);
        addCap(quads, bottom, color - 5, false);
        addCap(quads, top, color + 5, true);
    }

    public static float baseOffset(ShipLayout layout) {
        // A point 0.28 in from the -length/2 end. Example: length 4 gives -1.72.
        return -(float) layout.length * 0.5F + 0.28F;
    }

    public static float[] profileEdgePoint(int row, float scale) {
        float roll = ROLL_CURVE[row];
        float ratio = Math.abs(roll) / 1.3F;
        // Uses the same lift as profilePoint. Here x has no side factor and z is raised by 0.112.
        float lift = ratio * ratio * ratio * ratio * (roll > 0.0F ? 0.18F : 0.12F);
        return new float[]{WIDTH_CURVE[row] * 0.805F * scale, roll, lift + 0.112F};
    }
}
