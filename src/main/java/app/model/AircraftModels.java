/*
 * Provides constant tables and static helpers for building low-poly models out of Quad and Box
 * parts, along with the empty cache slots that each instance carries. Ring generators produce
 * point arrays, addRing joins two rings with side quads, and addCap closes a ring; addSpindle
 * and addRingSegments combine these steps. Each mount-point method reads a ShipLayout from
 * ShipWorld.DECK_LAYOUTS at state.crewTotal and chooses a local offset. transformOnState or
 * transformOnSegment then turns that offset into a world point using the object's position,
 * height, angle, pitch and roll, and writes it into a caller-supplied three-element out array. The
 * key helpers pack ids, variants, scales and angles into 64-bit longs behind different high-bit
 * prefixes, and unpackScale and unpackAngle reverse packModelKey.
 */
package app.model;

import app.base.CachedShape;
import app.base.StringUtil;
import app.base.Utils;
import app.journal.ModelData;
import app.loop.TextureRaster;
import rig.NativeRig;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AircraftModels {
    /**
     * Per-variant layer value read by getMirrorMesh: it narrows the wing spread and sets the z of
     * each panel vertex, so valid mirror indices are 0 to 6.
     */
    public static final float[] LAYER_SURFACE = {-0.32F, -0.21F, -0.1F, 0.015F, 0.15F, 0.29F, 0.4F};
    /**
     * Indexed 0 to 3 by scaleFor, which multiplies each step by 1.4, so index 2 gives 1.64 * 1.4 =
     * 2.296; any other index throws.
     */
    public static final float[] SCALE_STEPS = {1.0F, 1.12F, 1.64F, 1.82F};
    /**
     * Each row is {axial position, first radius, second radius} for one ring of the central shell
     * in getBodyMesh, all three multiplied by the chosen scale. Rows are used in order, so the
     * first row gets the opening cap and the last the closing cap.
     */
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
     * Has eleven values, symmetric from -1.3 to 1.3. bladeVertex and profileEdgePoint index it by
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
     * Indexed by column in bladeVertex, where it scales the row width, so column must be 0..6.
     */
    public static final float[] DEPTH_CURVE = {0.1F, 0.36F, 0.58F, 0.76F, 0.88F, 0.96F, 1.0F};
    // corner indices (within a box's 8 vertices) of each of its 6 faces
    public static final int[][] FACE_INDICES;
    // per-face shade offset added to a box's colour lightness
    public static final int[] COLOR_IDS;
    public static final int[] PATTERN_IDS;
    public static final int[] PATTERN_IDS_B;
    public static final String[] GLYPH_ROWS;

    public ModelData bodyMesh;
    public ModelData beaconMesh;
    public ModelData capstanMesh;
    public ModelData bowMesh;
    /**
     * Round-robin cursor into effectSlots, used only when no slot already holds the requested
     * species; it wraps modulo the slot count.
     */
    public int frameCount;
    /**
     * Bumped once per text shape built; only its low 18 bits reach the key, so the key part wraps
     * after 0x3FFFF.
     */
    public int idCounter;
    public ModelData sparMesh;
    public ModelData wheelMesh;
    public ModelData hoodMesh;
    public ModelData bumperMesh;
    public ModelData cockpitModel;
    public ModelData mastMesh;
    public ModelData bodyPart;
    public ModelData roofMesh;
    /**
     * Holds rig models. Slot id*2 is the plain variant and id*2+1 the alternate, so ids 0 to 3
     * fill all eight entries.
     */
    public final ModelData[] cache = new ModelData[8];
    /**
     * Indexed [deck][quality][negateLift] by getPartMesh; every request with negateLift 0 is
     * stored under quality 0.
     */
    public final ModelData[][][] frameMeshes;
    /**
     * Indexed as [type][level][aft << 2 | fore], as filled by getSegmentMesh.
     */
    public final ModelData[][][] cubeGrid;
    /**
     * Indexed [part][aggressive] by buildWheelMesh; each inner array must be long enough for every
     * aggressive value passed in.
     */
    public final ModelData[][] detailCache;
    public final ModelData[][] edgeGrid;
    public final ModelData[] frameCache;
    public final ModelData[] rackMeshes;
    public final ModelData[] bodyCache;
    /**
     * Cache for getMirrorMesh, indexed the same way as LAYER_SURFACE.
     */
    public final ModelData[] jointParts;
    public final ModelData[][] arcMeshes;
    public final ModelData[] helmMeshes;
    public final ModelData[] plateParts;
    public final ModelData[] quadParts;
    public final ModelData[] grilleMeshes;
    /**
     * Cache for getTailMesh, where slot k holds tail variant k + 1.
     */
    public final ModelData[] mirrorMeshes;
    /**
     * Cache for getBodyMesh, indexed by size step.
     */
    public final ModelData[] frontCache;
    /**
     * Cache for getWingMesh, indexed by size step.
     */
    public final ModelData[] stayMeshes;
    /**
     * Cache for getChainMesh keyed by link count; counts are clamped to 1..24, so slot 0 is never
     * used and the array needs at least 25 entries.
     */
    public final ModelData[] chainCache;
    public final ModelData[][] bandMeshes;
    public final ModelData[][] standMeshes;
    /**
     * Indexed as [fixed ? 1 : 0][type][slot][variant].
     */
    public final ModelData[][][][] gearGrid4;
    /**
     * Indexed as [fixed ? 1 : 0][type][slot], holding mount frames built by getMount.
     */
    public final Projector[][][] anchorCache;
    /**
     * Indexed by deck type, filled by getDeckMesh.
     */
    public final ModelData[] hullMeshCache;
    public final ModelData[] frameModels;
    public final CachedShape[] effectSlots;
    // Characters that have a row pattern in GLYPH_ROWS, in the same order.
    private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -'";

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
        this.rackMeshes = new ModelData[3];
        this.bodyCache = new ModelData[4];
        this.jointParts = new ModelData[7];
        this.arcMeshes = new ModelData[3][7];
        this.helmMeshes = new ModelData[4];
        this.plateParts = new ModelData[2];
        this.quadParts = new ModelData[2];
        this.grilleMeshes = new ModelData[2];
        this.mirrorMeshes = new ModelData[3];
        this.frontCache = new ModelData[4];
        this.stayMeshes = new ModelData[4];
        this.chainCache = new ModelData[25];
        this.bandMeshes = new ModelData[2][3];
        this.standMeshes = new ModelData[4][2];
        this.gearGrid4 = new ModelData[2][4][6][4];
        this.anchorCache = new Projector[2][4][6];
        this.hullMeshCache = new ModelData[4];
        this.frameModels = new ModelData[7];
        this.effectSlots = new CachedShape[8];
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
    public static void addRingSegments(ArrayList quads, float x, float y, float z, float radiusX, float radiusY,
            float height, int color, int capColor, float scale) {
        float[][] lower = makePolygonRing(x, y, z, radiusX, radiusY, 6);
        float top = z + height;
        // The top ring is about half the base radius, is moved 0.11*scale toward -y, and sits
        // height above the base.
        float[][] upper = makePolygonRing(x, y - 0.11F * scale, top, radiusX * 0.52F, radiusY * 0.53F, 6);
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

    public static void addDoubleSided(ArrayList quads, float[] a, float[] b, float[] c, float[] d, int frontColor,
            int backColor, boolean front) {
        // The same four corners are added twice with the front flag flipped, so the face shows
        // from both sides in two colours.
        quads.add(new Quad(a, b, c, d, frontColor, front));
        quads.add(new Quad(a, b, c, d, backColor, !front));
    }

    /** Ten points on an ellipse in the XZ plane, with separate radii above and below the centre. */
    public static float[][] makeCirclePoints3(float x, float y, float z, float radiusX, float radiusUp, float radiusDown) {
        float[][] points = new float[10][3];
        for (int i = 0; i < points.length; i++) {
            double angle = i * 2 * Math.PI / points.length;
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
        int layoutIndex = state.crewTotal;
        ShipLayout layout = ShipWorld.DECK_LAYOUTS[layoutIndex];
        // 0.465 of the length is just inside the half-length, which puts the point near the front
        // end. Its height follows layout.heightAt at that spot plus 0.36.
        double forward = 0.4650000035762787 * layout.length;
        transformOnState(world, state, 0.0, forward, 0.36000001430511475 + layout.deckHeightAt(0.0, forward), out);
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

    public static Segment linkedSegment(ShipWorld world, EntityInfo attachment) {
        Segment result = null;
        // Only attachments of type 4 link to a segment. Any other type, or null, returns null.
        if (attachment != null && attachment.role == 4) {
            Segment segment = world.findCrewById(attachment.shipId);
            // A segment found by id still returns null unless its serial equals the one stored on
            // the attachment.
            if (segment != null && segment.startFrame == attachment.id) {
                result = segment;
            }
        }
        return result;
    }

    public static float curveDown(float t) {
        // Example: t = 1 gives 0.52, and t = -1 gives 0.295.
        return (t < 0.0F ? 0.065F : 0.16F) * t + 0.36F;
    }

    public static float tiltFor(ShipWorld world, EntityInfo attachment) {
        int motion = attachment.action;
        // Motion 10 traces a downward sine arc and motion 14 an upward one. Both are 0 at progress
        // 0 and 1 and reach ±1 at 0.5. Any other motion gives 0.
        if (motion == 10) {
            return -(float) Math.sin(world.computeThreatLevel(attachment) * Math.PI);
        }
        if (motion == 14) {
            return (float) Math.sin(world.computeThreatLevel(attachment) * Math.PI);
        }
        return 0.0F;
    }

    public static void transformOnState(ShipWorld world, ShipState state, double x, double y, double z, float[] out) {
        // Collects the state's position, height, angle index, pitch and roll from the world so
        // that the local offset is placed like the object itself.
        transformPoint(x, y, z, world.interpolatedX(state), world.interpolatedY(state), world.computeTargetAltitude(state),
                world.computeSpriteIndex(state), world.interpolatedPitch(state), world.interpolatedRoll(state), out);
    }

    public static ModelData buildRackModel(ShipLayout layout, int kind, int levels, int smallCount, int panelCount) {
        double[] anchors = layout.bounds;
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
                        addGrille(parts, x, y, itemZ);
                    } else if (level < smallCount + panelCount) {
                        addCockpit(parts, lights, x, y, itemZ, 0.48F);
                    } else {
                        addWheelRims(parts, x, y, itemZ + 0.0893F, 0.47F);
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
        // lights only gains entries through addCockpit, so for kinds other than 5 it is passed
        // empty.
        return createMesh(parts, lights);
    }

    public static double smoothBlend(double a, double b, double c, double d, double e, double f, double t) {
        // Runs clipRayToBox twice. The first result becomes the t of the second call, which uses
        // different trailing parameters, reshaping the curve.
        return clipRayToBox(a, b, c, d, e, f, clipRayToBox(a, b, c, d, e, f, t, 0.54, -0.08, 0.25), 0.26, 0.25, 1.25);
    }

    public static void upperMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.crewTotal;
        double[][] frames = ShipWorld.DECK_LAYOUTS[layoutIndex].keepOut;
        double[] frame = frames[1];
        // Layouts with more than one level move the point further out in x (0.27 instead of 0.15)
        // and lower it (0.835 instead of 0.947).
        boolean multiLevel = ShipWorld.stationCount(layoutIndex) > 1;
        transformOnState(world, state, frame[0] + (multiLevel ? 0.27 : 0.15), frame[2] + 0.111,
                multiLevel ? 0.835 : 0.947, out);
    }

    public static long baseKey(int id) {
        // Only the id is packed. Bits 32 up to the prefix stay zero, unlike layerKey and
        // overlayKey.
        return id & 0xffffffffL | 0x6b08000000000000L;
    }

    public static void centerMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.crewTotal;
        ShipLayout layout = ShipWorld.DECK_LAYOUTS[layoutIndex];
        transformOnState(world, state, 0.0, layout.bounds[2] - 0.132, 0.3 * layout.draft, out);
    }

    /** Points on an ellipse in the XY plane at height z. */
    public static float[][] makePolygonRing(float x, float y, float z, float radiusX, float radiusY, int count) {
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
        int layoutIndex = state.crewTotal;
        double[] frame = ShipWorld.DECK_LAYOUTS[layoutIndex].keepOut[1];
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

    public static float[] bladeVertex(int side, int row, int column, boolean inset) {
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
        int amount = state.ammo;
        int capacity = state.ammoCapacity;
        // Example: amount 5 with capacity 10 gives 2. Capacity 0 gives 0 whatever the amount, and
        // an amount above capacity gives 3.
        return capacity <= 0 ? 0 : amount <= 0 ? 1 : amount < capacity ? 2 : 3;
    }

    public static void innerArmPoint(int side, float swing, float lift, float[] out) {
        armPoint(side, swing, lift, -0.365F, out);
    }

    public static void rackMountPoint(ShipWorld world, ShipState state, float[] out) {
        int layoutIndex = state.crewTotal;
        double[] anchors = ShipWorld.DECK_LAYOUTS[layoutIndex].bounds;
        // x matches the rack centre from buildRackModel. y lies 0.27 behind it, and z 1.16 is near
        // the 1.28 leg height.
        transformOnState(world, state, anchors[1] - 0.36, anchors[3] - 0.535, 1.159999966621399, out);
    }

    /** Maps the segment's angle to an index in 0..2047. */
    public static int angleIndex(ShipWorld world, Segment segment) {
        // 325.9493 is 2048/(2π), so one full turn in radians spans 2048 steps. The mask wraps
        // negative values and full turns into 0..2047. Example: π/2 gives 512.
        return Math.round(world.interpolatedCrewHeading(segment) * 325.9493F) & 0x7ff;
    }

    public static float segmentHeight(ShipWorld world, Segment segment) {
        // When isVisible is true the height is fixed at 0.055. Otherwise it is the ground height
        // at the segment's position.
        return segment.isVisible() ? 0.055F
                : sampleHeight(world, world.interpolatedCrewX(segment), world.interpolatedCrewY(segment));
    }

    public static long detailKey(int id, int variant) {
        return id & 0xffffffffL | ((long) variant << 32 | 0x6b80000000000000L);
    }

    /** Packs the secondary and tertiary fill levels, each 0..3, into one value. */
    public static int fillLevels(ShipState state) {
        int secondaryAmount = state.repairs;
        int secondaryCapacity = state.repairCapacity;
        int secondary = secondaryCapacity <= 0 ? 0
                : secondaryAmount <= 0 ? 1 : secondaryAmount < secondaryCapacity ? 2 : 3;
        int tertiaryAmount = state.loadedMaskPacked;
        int tertiaryCapacity = state.pilotSkill;
        int tertiary = tertiaryCapacity <= 0 ? 0
                : tertiaryAmount <= 0 ? 1 : tertiaryAmount < tertiaryCapacity ? 2 : 3;
        // Tertiary sits in bits 2-3 and secondary in bits 0-1. Example: secondary 2 and tertiary 3
        // give 14.
        return tertiary << 2 | secondary;
    }

    public static void armPoint(int side, float swing, float lift, float length, float[] out) {
        float swingAngle = easedValue(side, swing);
        double elevation = dipAtPhase(swing, lift);
        // The pivot is the point that armBasePoint returns. reach is the arm's horizontal
        // projection, which the swing angle splits into x and y measured from +y.
        float reach = (float) Math.cos(elevation) * length;
        double swingRadians = swingAngle;
        out[0] = (float) Math.sin(swingRadians) * reach + side * 0.59F;
        out[1] = reach * (float) Math.cos(swingRadians) + 0.045F;
        out[2] = length * (float) Math.sin(elevation) + 0.46F;
    }

    /** Adds a box of the given thickness stretched between two points. */
    public static void addQuad(ArrayList parts, float x0, float y0, float z0, float x1, float y1, float z1,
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
        return segment.startFrame >= 0;
    }

    /** Joins two rings of equal size with side quads. */
    public static void addRing(ArrayList quads, float[][] lower, float[][] upper, int color, boolean front) {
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
        double angle = world.interpolatedCrewHeading(segment);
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
        transformPoint(x, y, z, world.interpolatedCrewX(segment), world.interpolatedCrewY(segment), segmentHeight(world, segment),
                angleIndex(world, segment), segmentPitch(world, segment), segmentRoll(world, segment), out);
    }

    public static float segmentRoll(ShipWorld world, Segment segment) {
        if (segment.isVisible()) {
            return -0.045F;
        }
        double angle = world.interpolatedCrewHeading(segment);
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
        return 3 + (int) Math.round(Math.sin(phase * 4.0 * Math.PI) * 3);
    }

    public static void armBasePoint(int side, float[] out) {
        // The same pivot that armPoint adds, with zero reach.
        out[0] = side * 0.59F;
        out[1] = 0.045F;
        out[2] = 0.46F;
    }

    /** Adds a closed eight-sided cylinder around the Z axis. */
    public static void addSpindle(ArrayList quads, float scale, float base, float radius, float height, int color) {
        // base and height are scaled along with the radius. The bottom cap faces away with
        // color-5, and the top cap faces out with color+5.
        float scaledRadius = radius * scale;
        float[][] bottom = makePolygonRing(0.0F, 0.0F, base * scale, scaledRadius, scaledRadius, 8);
        float[][] top = makePolygonRing(0.0F, 0.0F, (base + height) * scale, scaledRadius, scaledRadius, 8);
        addRing(quads, bottom, top, color, true);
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
        // Uses the same lift as bladeVertex. Here x has no side factor and z is raised by 0.112.
        float lift = ratio * ratio * ratio * ratio * (roll > 0.0F ? 0.18F : 0.12F);
        return new float[]{WIDTH_CURVE[row] * 0.805F * scale, roll, lift + 0.112F};
    }

    /*
     * Builds low-poly vehicle meshes out of boxes and quads and supplies the geometry helpers that
     * place, steer and test against them. The add* and buildTorus helpers append Box and Quad parts to
     * caller-owned lists, and createMesh packs both lists into one ModelData. Box corners are rotated
     * and scaled by 128, while quad corners are only remapped and scaled, so parts must be given in
     * the same model units. Other static helpers sample wave height, clip rays against fixed boxes,
     * trace grid coverage and rotate points or offsets; they share no state and can be called in any
     * order.
     */
    public static float scaleFor(int i)         { return SCALE_STEPS[i] * 1.4f; }

    /**
     * Example: a beam of 2 gives -1.0 - 0.54 = -1.54.
     */
    public static float heightOffset(ShipLayout layout) { return -(float)layout.beam * 0.5f - 0.54f; }

    public static double clipRayToBoxA(double ox, double oy, double oz, double dx, double dy, double dz, double max) {
        // Fixed extents for clipRayToBox: x and y span ±0.445, z spans -0.23 to 0.706.
        return clipRayToBox(ox, oy, oz, dx, dy, dz, max, 0.4449999928474426, -0.23000000417232513, 0.7060000152587891);
    }

    public static float centerOffset(ShipLayout layout) { return (float)layout.deckHeightAt(0.0, centerY(layout)) + 0.52f; }

    /**
     * Central difference: samples the wave height a step (tx, ty) either side of the crew point
     * and takes atan2 of the rise over the 2 * hypot(tx, ty) run. With a rise of 1 over a 1.0 run
     * the angle is π/4 ≈ 0.785, which a maxSteer of 0.5 clamps to 0.5. A zero step gives atan2(0,
     * 0), which is 0.
     */
    public static float segmentTilt(ShipWorld world, Segment seg, float tx, float ty, float maxSteer) {
        float e = world.interpolatedCrewX(seg), f = world.interpolatedCrewY(seg);
        return Math.max(-maxSteer, Math.min(maxSteer, (float)Math.atan2((double)(sampleHeight(world, e + tx, f + ty) - sampleHeight(world, e - tx, f - ty)), Math.hypot(tx, ty) * 2.0)));
    }

    /**
     * Sweeps a circle of radius tr around an ellipse with radii rd and rh. (ca/rd, sa/rh) is the
     * ellipse normal direction, and dividing by its length n keeps the in-plane offset at cos(a2)
     * * tr. The radial coordinate is shifted by cx and multiplied by sd. rotated swaps the first
     * and third coordinates.
     */
    public static void buildTorus(ArrayList<Quad> boxes, float cx, float rd, float rh, float tr, float sd, int segs, int rings, boolean rotated) {
        float[][][] g = new float[segs][rings][3];
        for (int i = 0; i < g.length; i++) {
            double a = Math.PI * 2.0 / g.length * i, ca = Math.cos(a), sa = Math.sin(a);
            double dx = ca / rd, dy = sa / rh, n = Math.hypot(dx, dy);
            for (int j = 0; j < rings; j++) {
                double a2 = Math.PI * 2.0 / rings * j, r = Math.cos(a2) * tr / n;
                float d = (cx + (float)(r * dx + rd * ca)) * sd;
                float h = (float)(r * dy + rh * sa);
                float w = (float)Math.sin(a2) * tr;
                g[i][j][0] = rotated ? h : w;
                g[i][j][1] = d;
                g[i][j][2] = rotated ? w : h;
            }
        }
        // The modulo joins the last ring back to the first and closes the tube.
        for (int k = 0; k < g.length; k++) addRing(boxes, g[k], g[(k + 1) % g.length], 39212, rotated);
    }

    public static float sampleHeight(ShipWorld world, float u, float v) {
        return world.waveModel.sampleHeight(world.smoothedTime, u, v);
    }

    public static ModelData buildModel(ArrayList<Box> boxes) {
        return createMesh(boxes, Collections.emptyList());
    }

    /**
     * Three hexagonal rings stacked in z and joined by two bands of quads, then three capping
     * boxes on top. All sizes are fractions of s.
     */
    public static void addSpoiler(ArrayList<Box> panels, ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        float[][] r0 = makePolygonRing(ax, ay, az, s * 0.056f, s * 0.061f, 6);
        float rxo = s * 0.071f, ryo = rxo;
        float[][] r1 = makePolygonRing(ax, ay, az + 0.067f * s, s * 0.068f, ryo, 6);
        float[][] r2 = makePolygonRing(ax, ay, az + 0.105f * s, s * 0.035f, s * 0.042f, 6);
        
        for (int i = 0; i < 6; i++) {
            // (i % 3 - 1) * 7 cycles the colour by -7, 0, +7 around the ring. The upper band adds
            // a further 6.
            int j = (i + 1) % 6, c = 8904 + (i % 3 - 1) * 7;
            qs.add(new Quad(r0[i], r0[j], r1[j], r1[i], c, true));
            qs.add(new Quad(r1[i], r1[j], r2[j], r2[i], c + 6, true));
        }
        
        panels.add(new Box(ax, ay, az + 0.099f * s, rxo, s * 0.084f, s * 0.021f, 2474));
        panels.add(new Box(ax - 0.009f * s, ay, az + 0.119f * s, s * 0.053f, s * 0.047f, s * 0.032f, 8917, 0.31f, 0.0f, 0.0f));
        panels.add(new Box(0.015f * s + ax, ay - 0.019f * s, az + 0.124f * s, s * 0.03f, s * 0.064f, s * 0.018f, 2474, 0.24f, 0.0f, 0.0f));
    }

    public static double clipRayToBoxB(double ox, double oy, double oz, double dx, double dy, double dz, double max) {
        return clipRayToBox(ox, oy, oz, dx, dy, dz, max, 0.46, -0.15, 0.55);
    }

    /**
     * Each box adds 8 vertices and 12 triangles, and each quad adds 4 vertices and 2 triangles.
     * Box data fills the arrays first, and quads start at voff and foff. Example: 2 boxes and 3
     * quads give 28 vertices and 30 triangles.
     */
    public static ModelData createMesh(List<Box> boxes, List<Quad> quads) {
        ModelData mesh = new ModelData();
        int voff = boxes.size() * 8;
        int foff = boxes.size() * 12;
        mesh.vertexCount = voff + quads.size() * 4;
        mesh.triangleCount = foff + quads.size() * 2;
        mesh.allocateVertices(mesh.vertexCount);
        mesh.faceVertexA = new int[mesh.triangleCount];
        mesh.faceVertexB = new int[mesh.triangleCount];
        mesh.faceVertexC = new int[mesh.triangleCount];
        mesh.attrA = new int[mesh.triangleCount];
        
        for (int bi = 0; bi < boxes.size(); bi++) {
            Box b = boxes.get(bi);
            int vi = bi * 8;
            double cy = Math.cos(b.yaw), sy = Math.sin(b.yaw);
            double cp = Math.cos(b.pitch), sp = Math.sin(b.pitch);
            double cr = Math.cos(b.roll), sr = Math.sin(b.roll);
            
            // Corner ci gives x = +0.5 when ci & 3 is 1 or 2, y = +0.5 when ci >= 4, and z = +0.5
            // when ci & 2 is set. This walks 0-1-2-3 around the bottom rectangle and 4-7 around
            // the top, which FACE_INDICES relies on. The half* fields are multiplied by ±0.5, so
            // each is the box's full extent.
            for (int ci = 0; ci < 8; ci++) {
                double xf = (ci & 3) != 0 && (ci & 3) != 3 ? 0.5 : -0.5;
                double yf = ci < 4 ? -0.5 : 0.5;
                double zf = (ci & 2) != 0 ? 0.5 : -0.5;
                double x0 = xf * b.halfWidth;
                double y0 = yf * b.halfHeight;
                double z0 = zf * b.halfDepth;
                // Pitch turns the y and z pair first, then roll mixes in x, then yaw mixes x and
                // the rotated z. Each vertex is then offset by the box origin and scaled by 128.
                double y1 = y0 * sp + z0 * cp;
                double z1 = y0 * cp - z0 * sp;
                double x1 = x0 * cr - y1 * sr;
                int idx = vi + ci;
                mesh.vertexX[idx] = (float)(z1 * sy + (x1 * cy + b.originX)) * 128.0f;
                // The -halfDepth / 2 term shifts the box so that, with no rotation, this
                // coordinate runs from -originZ - halfDepth to -originZ; the box rests on originZ
                // and is not centred on it.
                mesh.setY(idx, (float)(-b.originZ - b.halfDepth / 2.0f - x0 * sr - y1 * cr) * 128.0f);
                mesh.setZ(idx, (float)(z1 * cy + (b.originY - x1 * sy)) * 128.0f);
            }
            
            int fi = bi * 12;
            for (int f = 0; f < 6; f++) {
                int[] fd = FACE_INDICES[f];
                // Only the low 7 bits take the face shade offset, clamped to 2 to 126 so the sum
                // can never carry into the upper bits. Example: 91 keeps base 0, and an offset of
                // +5 gives 96.
                int base = b.packedAttr & -128;
                int val = (b.packedAttr & 127) + COLOR_IDS[f];
                int attr = base | Math.max(2, Math.min(126, val));
                Box.setFace(mesh, fi++, vi + fd[0], vi + fd[1], vi + fd[2], attr);
                Box.setFace(mesh, fi++, vi + fd[0], vi + fd[2], vi + fd[3], attr);
            }
        }
        
        for (int qi = 0; qi < quads.size(); qi++) {
            Quad q = quads.get(qi);
            int fi = foff + qi * 2;
            int vi = voff + qi * 4;
            // Quad corners use the same axis mapping as box vertices (x, then -z, then y), but
            // they are not rotated.
            for (float[] p : q.corners) {
                mesh.vertexX[vi] = p[0] * 128.0f;
                mesh.setY(vi, -p[2] * 128.0f);
                mesh.setZ(vi, p[1] * 128.0f);
                vi++;
            }
            vi -= 4;
            Box.setFace(mesh, fi, vi, vi + 1, vi + 2, q.layer);
            Box.setFace(mesh, fi + 1, vi, vi + 2, vi + 3, q.layer);
        }
        
        // The three alternate attribute arrays start as independent copies of attrA, so later
        // edits to one do not touch the others.
        mesh.altTypesA = mesh.attrA.clone();
        mesh.altTypesB = mesh.attrA.clone();
        mesh.altTypesC = mesh.attrA.clone();
        // Bounds are computed only after every box and quad vertex is written.
        mesh.computeBounds();
        return mesh;
    }

    public static void addCockpit(ArrayList<Box> panels, ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        panels.add(new Box(ax, ay, az, s * 0.91f, s * 0.68f, s * 0.30f, 27039));
        panels.add(new Box(ax, ay, az + 0.29f * s, s * 0.99f, s * 0.73f, s * 0.18f, 7600));
        panels.add(new Box(ax, ay + 0.37f * s, az + 0.18f * s, s * 0.20f, s * 0.08f, s * 0.24f, 11214));
        panels.add(new Box(ax, ay + 0.413f * s, az + 0.241f * s, s * 0.077f, s * 0.023f, s * 0.096f, 91));
        
        // The three addQuad calls trace an arch: up from the low left, across the top, and down to
        // the low right, each ht thick.
        float top = az + 0.67f * s, low = az + 0.47f * s;
        float hl = s * 0.14f, hr = s * 0.085f, ht = s * 0.053f;
        addQuad(panels, ax - hl, ay, low, ax - hr, ay, top, ht, 11214);
        addQuad(panels, ax - hr, ay, top, ax + hr, ay, top, ht, 11214);
        addQuad(panels, ax + hr, ay, top, ax + hl, ay, low, ht, 11214);
        
        addRingSegments(qs, ax, ay - 0.19f * s, az + 0.46f * s, s * 0.23f, s * 0.12f, s * 0.058f, 27336, 10222, s);
    }

    public static boolean isKnownTag(long tag) {
        // Clears the low 56 bits so that only the top byte is compared against the two accepted
        // values.
        long o = tag & ~0xffffffffffffffL;
        return o == 8358680908399640576L || o == 8430738502437568512L;
    }

    public static void addWheelRims(ArrayList<Box> boxes, float cx, float cy, float cz, float s) {
        // Ten spokes at π/5 steps, each built from three boxes at radius factors 0.274, 0.309 and
        // 0.312 of s. The spoke angle a is passed to every box.
        for (int i = 0; i < 10; i++) {
            float a = (float)(i * Math.PI / 5.0);
            float rx = (float)Math.sin(a) * s, ry = (float)Math.cos(a) * s;
            // The colour cycles through three values, and ten does not divide by three, so spokes
            // 9 and 0 share the first colour.
            int c = (i % 3 == 0) ? 8353 : ((i % 3 == 1) ? 9397 : 9374);
            boxes.add(new Box(cx + 0.274f * rx, cy + 0.274f * ry, cz - 0.19f * s, s * 0.183f, s * 0.069f, s * 0.65f, c, a, 0.0f, 0.0f));
            boxes.add(new Box(cx + 0.309f * rx, cy + 0.309f * ry, cz + 0.02f * s, s * 0.202f, s * 0.045f, s * 0.071f, 91, a, 0.0f, 0.0f));
            boxes.add(new Box(cx + 0.312f * rx, cy + 0.312f * ry, cz + 0.335f * s, s * 0.201f, s * 0.049f, s * 0.075f, 11214, a, 0.0f, 0.0f));
        }
        
        // Java's -1 % 2 is -1, so i = ±1 also gets the odd colour and the strip alternates evenly
        // across -2 to 2.
        for (int i = -2; i <= 2; i++)
            boxes.add(new Box(Utils.offsetAlong(i, 0.105f, s, cx), cy, cz + 0.426f * s, s * 0.103f, Utils.taperedLength(Math.abs(i), 0.075f, 0.51f, s), s * 0.041f, i % 2 == 0 ? 9392 : 9405));
        
        boxes.add(new Box(cx, cy - 0.315f * s, cz + 0.106f * s, s * 0.18f, s * 0.045f, s * 0.151f, 10974));
        boxes.add(new Box(cx - 0.057f * s, cy, cz + 0.467f * s, s * 0.074f, s * 0.24f, s * 0.057f, 9916, 0.0f, 0.07f, 0.06f));
    }

    /**
     * Three octagons: a middle ring of radius s and narrower rings of radius 0.58s at ±0.81s along
     * z, bridged by two bands.
     */
    public static void addWheelArches(ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        int n = 8;
        float r = s * 0.58f, bulge = s * 0.81f;
        float zf = az - bulge, zb = az + bulge;
        float[][] front = makePolygonRing(ax, ay, zf, r, r, n);
        float[][] mid = makePolygonRing(ax, ay, az, s, s, n);
        float[][] back = makePolygonRing(ax, ay, zb, r, r, n);
        
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n, c = 35860 + (i % 3) * 2;
            qs.add(new Quad(front[i], front[j], mid[j], mid[i], c, true));
            qs.add(new Quad(mid[i], mid[j], back[j], back[i], c + 17, true));
            // On even i, one quad fans from the ring centre over two edges (i to i+2), so four
            // caps close each end. The front and back caps take opposite flags.
            if ((i & 1) == 0) {
                int k = (i + 2) % n;
                qs.add(new Quad(new float[]{ax, ay, zf}, front[i], front[j], front[k], 35857, false));
                qs.add(new Quad(new float[]{ax, ay, zb}, back[i], back[j], back[k], 35893, true));
            }
        }
    }

    /**
     * Fixed sizes that are not scaled: a three-layer plate, two posts mirrored at ±0.207 in x, and
     * two small boxes below, the last turned by 0.785.
     */
    public static void addGrille(ArrayList<Box> boxes, float cx, float cy, float cz) {
        boxes.add(new Box(cx, cy, cz, 0.56f, 0.35f, 0.049f, 91));
        boxes.add(new Box(cx, cy, cz + 0.046f, 0.51f, 0.341f, 0.23f, 9388));
        boxes.add(new Box(cx, cy, cz + 0.271f, 0.516f, 0.294f, 0.048f, 9390));
        
        for (float sx : new float[]{-0.207f, 0.207f}) {
            float px = cx + sx;
            boxes.add(new Box(px, cy, cz + 0.052f, 0.056f, 0.373f, 0.044f, 13267));
            boxes.add(new Box(px, cy, cz + 0.287f, 0.056f, 0.358f, 0.044f, 13267));
            boxes.add(new Box(px, cy - 0.171f, cz + 0.081f, 0.056f, 0.031f, 0.216f, 13267));
        }
        
        boxes.add(new Box(cx, cy - 0.183f, cz + 0.149f, 0.175f, 0.022f, 0.087f, 25544));
        boxes.add(new Box(cx, cy - 0.196f, cz + 0.157f, 0.055f, 0.024f, 0.071f, 13267, 0.0f, 0.0f, 0.785f));
    }

    /**
     * Intensity times 0.85 is clamped to [0, 1], so the result stays within -0.19 ± 0.36. Example:
     * intensity 2 at the phase where the sine is 1 gives -0.55, and intensity 0 gives a constant
     * -0.19.
     */
    public static float dipAtPhase(float staggerOffset, float intensity) {
        return -0.19f - Math.max(0.0f, Math.min(1.0f, intensity * 0.85f)) * 0.36f
                * (float)Math.sin(staggerOffset * Math.PI * 2.0 - 0.3);
    }

    /**
     * The third argument sets the hexagon's radius, and the ring and its centre sit at a fixed
     * 0.544. Stepping i by 2 gives three fan quads, each covering two edges.
     */
    public static void addRoofRing(ArrayList<Quad> boxes, float cx, float cy, float cz) {
        float r = 0.544f, radius = cz;
        float[][] ring = makePolygonRing(cx, cy, r, radius, radius, 6);
        float[] center = new float[] {cx, cy, r};
        
        for (int i = 0; i < ring.length; i += 2)
            boxes.add(new Quad(center, ring[i], ring[i + 1], ring[(i + 2) % ring.length], 53, true));
    }

    public static float easedValue(int easing, float t) {
        return StringUtil.mix((float)Math.cos(t * Math.PI * 2.0), 0.47f, 1.5707964f, easing);
    }

    /**
     * Projects the query point into the 128-scale plane of getZ and getY, and skips
     * triangles whose bounding rectangle misses it.
     */
    public static float surfaceHeight(ModelData mesh, float x, float y, int heightScale) {
        float px = x * 128.0f, py = -y * 128.0f;
        float best = Float.NEGATIVE_INFINITY;
        
        for (int fi = 0; fi < mesh.triangleCount; fi++) {
            int a = mesh.faceVertexA[fi], b = mesh.faceVertexB[fi], c = mesh.faceVertexC[fi];
            float ax = mesh.getZ(a), ay = mesh.getY(a);
            float bx = mesh.getZ(b), by = mesh.getY(b);
            float cx = mesh.getZ(c), cy = mesh.getY(c);
            
            // AABB check
            if (px < Math.min(ax, Math.min(bx, cx))) continue;
            if (px > Math.max(ax, Math.max(bx, cx))) continue;
            if (py < Math.min(ay, Math.min(by, cy))) continue;
            if (py > Math.max(ay, Math.max(by, cy))) continue;
            
            float det = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
            // Near-zero area in this plane means the triangle is seen edge-on, so it is skipped to
            // avoid dividing by almost zero.
            if (Math.abs(det) < 0.001f) continue;
            
            float u = ((cy - ay) * (px - ax) - (cx - ax) * (py - ay)) / det;
            float v = ((bx - ax) * (py - ay) - (px - ax) * (by - ay)) / det;
            
            // Barycentric test with a 0.001 tolerance, so points on shared edges still hit.
            // vertexX is interpolated as the height, and only positive heights count.
            if (!(u < -0.001f) && !(v < -0.001f) && !(u + v > 1.001f)) {
                float height = ((1.0f - u - v) * mesh.vertexX[a] + u * mesh.vertexX[b] + v * mesh.vertexX[c]) * heightScale;
                if (height > 0.0f) best = Math.max(best, height);
            }
        }
        
        // NaN marks that no triangle with a positive height covers the point.
        return best == Float.NEGATIVE_INFINITY ? Float.NaN : best * heightScale / 128.0f;
    }

    public static void computeOffset(int scaleIndex, int turnIndex, int sideIndex, float[] out) {
        float[] corner = ShipWorld.harborPosition(scaleIndex, turnIndex);
        double angle = angleFor(scaleIndex, turnIndex);
        double sin = Math.sin(angle), cos = Math.cos(angle);
        // Deck scale 4 chooses the wide layout: side offset ±9.25 and reach 15.25. Other scales
        // use ±3.25 and 4.75, and sideIndex 0 takes the negative side.
        boolean smallSide = ShipWorld.shipScale(turnIndex) == 4;
        double offset = (sideIndex == 0 ? -1 : 1) * (smallSide ? 9.25 : 3.25);
        double reach = smallSide ? 15.25 : 4.75;
        // Rotates (offset, reach) by the angle from angleFor. Example: an angle of 0 and sideIndex
        // 0 give corner + (-3.25, 4.75).
        out[0] = (float)(reach * sin + (offset * cos + corner[0]));
        out[1] = (float)(reach * cos + (corner[1] - offset * sin));
    }

    public static void transformPoint(double ux, double uy, double uz, float cx, float cy, float cz, int deckScale, float yaw, float pitch, float[] out) {
        double x1 = Math.sin(yaw) * uy + uz * Math.cos(yaw);
        double x2 = Math.cos(pitch) * ux - x1 * Math.sin(pitch);
        double y1 = Math.cos(yaw) * uy - Math.sin(yaw) * uz;
        // The sine and cosine tables are fixed point with 65536 as one, and deckScale indexes them
        // directly.
        double sv = TextureRaster.sinTable[deckScale] / 65536.0;
        double cv = TextureRaster.cosTable[deckScale] / 65536.0;
        out[0] = cx + (float)(x2 * cv + y1 * sv);
        out[1] = cy + (float)(y1 * cv - x2 * sv);
        out[2] = cz + (float)(x1 * Math.cos(pitch) + ux * Math.sin(pitch));
    }

    public static double angleFor(int scaleIndex, int turnIndex) {
        // Four fixed headings: π or -π/2 for deck scale 4, and π/2 or 0 otherwise, picked by
        // whether scaleIndex is 1.
        return ShipWorld.shipScale(turnIndex) == 4 ? (scaleIndex == 1 ? Math.PI : -Math.PI / 2.0) : (scaleIndex == 1 ? Math.PI / 2.0 : 0.0);
    }

    public static boolean isLineVisible(float dx, float dy, float sx, float sy) {
        float tx = sx - dx, ty = sy - dy;
        // Takes four samples per unit of length, endpoints included. A length of 1 gives progress
        // 0, 0.25, 0.5, 0.75 and 1.
        int overdraw = (int)Math.ceil(Math.hypot(tx, ty) * 4.0);
        
        for (int i = 0; i <= overdraw; i++) {
            // Math.max avoids dividing by zero when the points coincide, and then only the start
            // cell is checked.
            float progress = i / (float)Math.max(1, overdraw);
            int cx = (int)Math.floor(dx + tx * progress);
            int cy = (int)Math.floor(dy + ty * progress);
            if (ShipWorld.coverage(cx, cy) != 1) return false;
        }
        return true;
    }

    /**
     * Slab test. Axes 0 and 1 both use [-xHalf, xHalf], and axis 2 uses [yHalf, zHalf]. Any miss
     * returns max.
     */
    public static double clipRayToBox(double ox, double oy, double oz, double dx, double dy, double dz, double max, double xHalf, double yHalf, double zHalf) {
        double tNear = 0.0, tFar = max;
        
        for (int axis = 0; axis < 3; axis++) {
            double org = axis == 0 ? ox : (axis == 1 ? oy : oz);
            double dir = axis == 0 ? dx : (axis == 1 ? dy : dz);
            double min = axis == 2 ? yHalf : -xHalf;
            double maxVal = axis == 2 ? zHalf : xHalf;
            
            // A ray parallel to a slab misses unless its origin already lies inside that slab.
            if (Math.abs(dir) < 1.0E-9) {
                if (org < min || org > maxVal) return max;
            } else {
                double t1 = (min - org) / dir, t2 = (maxVal - org) / dir;
                tNear = Math.max(tNear, Math.min(t1, t2));
                tFar = Math.min(tFar, Math.max(t1, t2));
                if (tFar < tNear) return max;
            }
        }
        // An origin inside the box leaves tNear at 0, which also returns max, so only a strictly
        // positive entry distance below max is reported.
        return tNear > 0.0 && tNear < max ? tNear : max;
    }

    public static long encodeValue(int idx, int extra, float value, double time) {
        // The index and the extra flag share one field as idx * 2 + extra, so idx 3 with extra 1
        // packs as 7.
        return packModelKey(8502796096475496448L, idx * 2 + extra, value, time);
    }

    /*
     * Builds ship meshes from Box and Quad primitives (deck, spar, helm, mount, segment and beacon)
     * and reads rig data from a binary stream. Each getter checks its own cache field or array slot
     * first. On the first request it builds the mesh from the layout in ShipWorld.DECK_LAYOUTS and stores it,
     * so later calls return the same instance. getMountMesh and placeAtMount depend on getMount, which
     * samples the hull mesh for non-fixed mounts. readRig is static; it validates counts, mast pivots,
     * face tags and damage codes and throws IOException naming the model id.
     */
	/**
	 * Stream order is fixed: face count, part count, then eight floats per part, then twelve hinge
	 * floats and face tags, then damage bytes; hinge and damage are present only from version 3.
	 * Reading out of this order misaligns every later field.
	 */
	public static NativeRig readRig(DataInputStream stream, int modelId, int version) throws IOException {
		int faceCount = stream.readInt();
		int partCount = stream.readUnsignedByte();
		// Counts are checked before any allocation, which caps the part arrays at 96 floats and
		// the face arrays at 65535 bytes.
		if (faceCount < 1 || faceCount > 65535 || partCount < 1 || partCount > 24) {
			throw new IOException(Utils.concat("Rig limits for sailing model ", modelId));
		}
		// Each part fills four consecutive floats: offset 2 holds the pivot and offset 3 holds the
		// kind.
		int valueCount = partCount * 4;
		float[] partData = new float[valueCount];
		float[] partInfo = new float[valueCount];
		for (int part = 0; part < partCount; part++) {
			for (int k = 0; k < 4; k++) {
				partData[part * 4 + k] = stream.readFloat();
			}
			for (int k = 0; k < 4; k++) {
				partInfo[part * 4 + k] = stream.readFloat();
			}
		}
		// All main masts must share a single pivot.
		float mainPivot = Float.NaN;
		for (int base = 0; base < valueCount; base += 4) {
			int kindIndex = base + 3;
			float kind = partData[kindIndex];
			// A mast is main when its partInfo kind slot is not at most 0.5, so a NaN flag also
			// counts as main.
			if ((kind == 1.0F || kind == 2.0F) && !(partInfo[kindIndex] <= 0.5F)) {
				float pivot = partData[base + 2];
				// mainPivot stays NaN until the first main mast is found, so the comparison is
				// skipped for it; a second main mast at another pivot throws.
				if (!Float.isFinite(pivot) || Float.isFinite(mainPivot) && mainPivot != pivot) {
					throw new IOException(Utils.concat("Main mast pivot for sailing model ", modelId));
				}
				mainPivot = pivot;
			}
		}
		if (!Float.isFinite(mainPivot)) {
			throw new IOException(Utils.concat("Missing main mast for sailing model ", modelId));
		}
		// Classify every mast against the main pivot: 0 on it, 1 below it, 2 above it.
		for (int base = 0; base < valueCount; base += 4) {
			int kindIndex = base + 3;
			float kind = partData[kindIndex];
			if (kind == 1.0F || kind == 2.0F) {
				float pivot = partData[base + 2];
				if (!Float.isFinite(pivot)) {
					throw new IOException(Utils.concat("Mast pivot for sailing model ", modelId));
				}
				partInfo[kindIndex] = pivot == mainPivot ? 0.0F : pivot < mainPivot ? 1.0F : 2.0F;
			}
		}
		float[] hinge;
		// Older versions yield a null hinge, which is passed to NativeRig unchanged.
		if (version >= 3) {
			hinge = new float[12];
			for (int k = 0; k < 12; k++) {
				float value = stream.readFloat();
				if (!Float.isFinite(value)) {
					throw new IOException(Utils.concat("Mast hinge for sailing model ", modelId));
				}
				hinge[k] = value;
			}
		} else {
			hinge = null;
		}
		byte[] faceTags = new byte[faceCount];
		stream.readFully(faceTags);
		for (int face = 0; face < faceCount; face++) {
			byte tag = faceTags[face];
			// Allowed tags run from 0 to partCount inclusive, so there is one more valid tag than
			// there are parts.
			if (tag < 0 || tag > partCount) {
				throw new IOException(Utils.concat("Rig face tag for sailing model ", modelId));
			}
		}
		byte[] faceDamage;
		if (version >= 3) {
			faceDamage = new byte[faceCount];
			stream.readFully(faceDamage);
			for (int face = 0; face < faceCount; face++) {
				byte damage = faceDamage[face];
				// The high nibble is the group and the low nibble the code. Zero is always
				// accepted. Codes 1 to 7 are accepted only in groups 0 to 2, codes 8, 9 and 12
				// only in group 3, and codes 10 and 11 only in group 4. So 0x4A passes, while 0x28
				// fails.
				int group = (damage & 0xff) >>> 4;
				int code = damage & 0xf;
				if (damage != 0 && !(code >= 1 && code <= 7 && group < 3)
						&& !((code == 8 || code == 9 || code == 12) && group == 3)
						&& !((code == 10 || code == 11) && group == 4)) {
					throw new IOException(Utils.concat("Fitting damage face for sailing model ", modelId));
				}
			}
		} else {
			faceDamage = null;
		}
		return new NativeRig(modelId, faceTags, partData, partInfo, faceDamage, hinge);
	}

	public static int damageStage(boolean destroyed, float damage) {
		// Negative damage clamps to 0 and there is no upper clamp. Damage 0.5 gives round(2.5) =
		// 3, 1.0 gives 5 and 2.0 gives 10, while destroyed always gives 6.
		return destroyed ? 6 : Math.round(Math.max(0.0F, damage) * 5.0F);
	}

	// Adds quads fanning out from a point between the first and the opposite outline point.
	public static void addFan(ArrayList list, float[][] outline, int color, boolean flag) {
		// Each quad uses points k, k + 1 and k + 2, wrapping at the end, so the outline needs an
		// even number of points. Eight points give four quads, the last closing on outline[0]. The
		// centre's x is the midpoint of the first and middle points; its y and z come from the
		// first point.
		float[] first = outline[0];
		float[] center = {(first[0] + outline[outline.length / 2][0]) * 0.5F, first[1], first[2]};
		for (int k = 0; k < outline.length; k += 2) {
			list.add(new Quad(center, outline[k], outline[k + 1], outline[(k + 2) % outline.length], color, flag));
		}
	}

	public static long packKey(int low, int middle, int high) {
		// low is masked to its 32 bits, middle is shifted to bit 32 and high to bit 48, and 0x7d
		// is ORed into the top byte. middle and high are not masked, so their set bits can
		// overlap.
		return (long) middle << 32 | ((long) high << 48 | 0x7d00000000000000L) | low & 0xffffffffL;
	}

	public static float[][] sailCorners(float x, float yStart, float yEnd, float z, float height) {
		// yMid lies 42 percent of the way from yStart to yEnd; with start 0 and end 1 it is 0.42.
		// The four points are the start at z, a peak at z + height, the end a quarter height
		// below, and a back point 0.66 height below.
		float yMid = 0.42F * yEnd + 0.58F * yStart;
		return new float[][]{{x, yStart, z}, {x, yMid, z + height}, {x, yEnd, z - 0.25F * height},
				{x, yMid, z - height * 0.66F}};
	}

	public static float centerY(ShipLayout layout) {
		double[] bounds = layout.bounds;
		return (float) ((bounds[2] + bounds[3]) * 0.5);
	}

	public static float waveOffset(double time, int phase, int mode) {
		float wave;
		float offset;
		if (mode == 2) {
			wave = (float) Math.sin(time * 6.0 + phase) * 0.08F;
			offset = 0.23F;
		} else if (mode == 3) {
			wave = (float) Math.sin(time * 8.0 + phase) * 0.14F;
			offset = 0.55F;
		} else if (mode == 4) {
			return 0.0F;
		} else {
			wave = (float) Math.sin(time * 3.4 + phase) * 0.09F;
			offset = -0.12F;
		}
		return wave + offset;
	}

	public final ModelData getDeckMesh(int type) {
		// Length comes from bounds[1] inset by 0.059; width comes from the bounds[2]..bounds[3]
		// extent, halved and inset by 0.061.
		ModelData[] cache = hullMeshCache;
		ModelData cached = cache[type];
		if (cached != null) {
			return cached;
		}
		double[] bounds = ShipWorld.DECK_LAYOUTS[type].bounds;
		float halfLength = (float) bounds[1] - 0.059F;
		float halfWidth = (float) (bounds[3] - bounds[2]) * 0.5F - 0.061F;
		ArrayList list = new ArrayList();
		// y0 steps through -1, -0.5, 0 and 0.5 times halfWidth, so the four strips tile the full
		// width from -halfWidth to +halfWidth.
		for (int strip = 0; strip < 4; strip++) {
			float y0 = (strip * 0.5F - 1.0F) * halfWidth;
			float y1 = ((strip + 1) * 0.5F - 1.0F) * halfWidth;
			float back = -halfLength;
			list.add(new Quad(new float[]{back, y0, 0.0F}, new float[]{halfLength, y0, 0.0F},
					new float[]{halfLength, y1, 0.0F}, new float[]{back, y1, 0.0F}, strip * 2 + 36146, true));
		}
		// Six marks form two rows of three: mark % 3 picks the column and mark / 3 the row. Each
		// sits 0.007 above the deck plane.
		for (int mark = 0; mark < 6; mark++) {
			float column = mark % 3;
			float x = (0.63F * column - 0.68F) * halfLength;
			float y = (column * 0.22F - 0.22F) * halfWidth + (mark / 3 * 0.91F - 0.45F) * halfWidth;
			float length = StringUtil.mix(column, 0.05F, 0.31F, halfLength);
			list.add(new Quad(new float[]{x, y, 0.007F}, new float[]{0.39F * length + x, y + 0.037F, 0.007F},
					new float[]{x + length, y + 0.054F, 0.007F}, new float[]{length * 0.42F + x, y + 0.011F, 0.007F},
					mark + 35793, true));
		}
		ModelData mesh = createMesh(Collections.emptyList(), list);
		// Because the strips are added to the list first, they come before the marks; faces below
		// index 8 get layer 70 and the rest 145.
		mesh.boneLinks = new int[mesh.triangleCount];
		for (int face = 0; face < mesh.triangleCount; face++) {
			mesh.boneLinks[face] = face < 8 ? 70 : 145;
		}
		cache[type] = mesh;
		return mesh;
	}

	public final ModelData getSparMesh() {
		// Two unit-length boxes along y, built once and kept in sparMesh.
		if (sparMesh == null) {
			ArrayList list = new ArrayList();
			list.add(new Box(0.0F, 0.0F, -0.025F, 0.052F, 1.0F, 0.05F, 9916));
			list.add(new Box(0.01F, 0.0F, 0.008F, 0.029F, 1.0F, 0.018F, 11214));
			sparMesh = buildModel(list);
		}
		return sparMesh;
	}

	public final ModelData getHelmMesh(int type) {
		ModelData[] cache = helmMeshes;
		ModelData cached = cache[type];
		if (cached != null) {
			return cached;
		}
		ShipLayout layout = ShipWorld.DECK_LAYOUTS[type];
		// Hull class 1 sets the wheel a little further along the span and later shrinks the whole
		// helm.
		boolean small = ShipWorld.shipScale(type) == 1;
		float y = (float) layout.length * (small ? 0.448F : 0.433F);
		float z = (float) layout.deckHeightAt(0.0, y);
		ArrayList list = new ArrayList();
		list.add(new Box(0.0F, y, z, 0.72F, 0.48F, 0.095F, 9373));
		float[] sides = {-0.28F, 0.28F};
		for (int s = 0; s < 2; s++) {
			float x = sides[s];
			list.add(new Box(x, y, z + 0.08F, 0.11F, 0.32F, 0.44F, 9373));
			list.add(new Box(x, y, z + 0.21F, 0.15F, 0.34F, 0.21F, 91));
			list.add(new Box(x, y, z + 0.31F, 0.18F, 0.11F, 0.11F, 11214));
		}
		list.add(new Box(0.0F, y, z + 0.317F, 0.82F, 0.095F, 0.095F, 91));
		// Wheel spokes.
		for (int spoke = 0; spoke < 8; spoke++) {
			float angle = (float) (spoke * Math.PI / 4.0);
			double radians = angle;
			float dy = (float) Math.sin(radians) * 0.13F;
			float dz = (float) Math.cos(radians) * 0.13F;
			list.add(new Box(0.0F, y + dy, 0.35F + z + dz, 0.46F, 0.112F, 0.06F, spoke % 2 == 0 ? 9916 : 11214,
					0.0F, -angle, 0.0F));
		}
		list.add(new Box(-0.43F, y, z + 0.34F, 0.055F, 0.06F, 0.28F, 91, 0.0F, -0.3F, 0.0F));
		list.add(new Box(-0.5F, y - 0.03F, z + 0.58F, 0.2F, 0.081F, 0.084F, 9373));
		// Every box added so far is scaled by 0.59: x about 0, and y and z about the helm point.
		// The stand added below is not scaled.
		if (small) {
			for (int k = 0; k < list.size(); k++) {
				Box box = (Box) list.get(k);
				list.set(k,
						new Box(box.originX * 0.59F, Utils.scaleAbout(box.originY, y, 0.59F, y), Utils.scaleAbout(box.originZ, z, 0.59F, z),
								box.halfWidth * 0.59F, box.halfHeight * 0.59F, box.halfDepth * 0.59F, box.packedAttr, box.pitch, box.yaw,
								box.roll));
			}
		}
		// The stand has its own span fraction and samples its own deck height.
		float standY = (float) layout.length * 0.465F;
		float standZ = (float) layout.deckHeightAt(0.0, standY);
		list.add(new Box(0.0F, standY, standZ, 0.25F, 0.22F, 0.34F, 9373));
		list.add(new Box(0.0F, standY, standZ + 0.29F, 0.3F, 0.26F, 0.09F, 11214));
		return cache[type] = buildModel(list);
	}

	public final ModelData getMountMesh(int type, int slot, int variant, boolean fixed) {
		ModelData[] cache = gearGrid4[fixed ? 1 : 0][type][slot];
		ModelData cached = cache[variant];
		if (cached != null) {
			return cached;
		}
		Projector mount = getMount(type, slot, fixed);
		ModelData mesh;
		// A missing mount returns null without caching it.
		if (mount == null) {
			mesh = null;
		} else {
			float scale = ShipWorld.shipScale(type) == 4 ? 1.37F : 1.0F;
			ArrayList list = new ArrayList();
			// Variant 0 builds three plank rows; the middle row has full width and the outer rows
			// 87 percent. Fixed mounts use a constant row step instead of a scaled one.
			if (variant == 0) {
				float halfWidth = scale * 0.3F;
				float step = fixed ? 0.084F : scale * 0.11F;
				for (int row = 0; row < 3; row++) {
					// For rows 0 to 2, y0 is -1.5, -0.5 and 0.5 times step, and each row stops
					// 0.009 short of the next.
					float y0 = (row - 1.5F) * step;
					float half = halfWidth * (row == 1 ? 1.0F : 0.87F);
					float y1 = y0 + step - 0.009F;
					list.add(mount.buildForwardQuad(-half, half, y0, y0, y1, y1, 0.03F, row * 4 + 8361));
					for (int side = -1; side <= 1; side += 2) {
						float x = (half - 0.042F) * side;
						float yA = 0.4F * step + y0;
						float yB = 0.73F * step + y0;
						list.add(mount.buildForwardQuad(x - 0.013F, x + 0.013F, yA, yA, yB, yB, 0.042F, 91));
					}
				}
				if (fixed) {
					list.add(mount.buildBackwardQuad(-halfWidth, halfWidth, -0.08F, 0.024F, 0.209F, 8368));
					for (int side = -1; side <= 1; side += 2) {
						float x = (halfWidth - 0.06F) * side;
						list.add(mount.buildBackwardQuad(x - 0.019F, x + 0.019F, -0.044F, -0.009F, 0.216F, 91));
					}
				}
			} else {
				// The profile index wraps, so segment 3 runs from profile[3] back to profile[0].
				// x0 steps through -1, -0.5, 0 and 0.5 times width, so the segments span -width to
				// +width.
				float count = variant;
				float width = StringUtil.mix(count, 0.049F, 0.17F, scale);
				float depth = fixed ? count * 0.023F + 0.055F : StringUtil.mix(count, 0.032F, 0.062F, scale);
				float[] profile = {0.11F, 0.53F, 0.83F, 0.36F};
				for (int seg = 0; seg < 4; seg++) {
					float segment = seg;
					float x0 = (segment * 0.5F - 1.0F) * width;
					float depth0 = depth * profile[seg];
					float depth1 = depth * profile[(seg + 1) % 4];
					float back1 = -depth1;
					float back0 = -depth0;
					float x1 = 0.5F * width + x0;
					list.add(mount.buildForwardQuad(x0, x1, back0, back1, depth0, depth1, segment * 0.002F + 0.024F, seg * 2 + 5643));
					list.add(mount.buildForwardQuad(x0, x1, depth0, depth1, depth0 + 0.037F, depth1 + 0.027F, 0.032F, seg * 4 + 8334));
					list.add(mount.buildForwardQuad(x0, x1, back0 - 0.027F, back1 - 0.042F, back0, back1, 0.034F, 8334 - seg * 3));
				}
				if (fixed) {
					// Fixed mounts add one panel and one slanted quad for each unit of variant.
					for (int k = 0; k < variant; k++) {
						float x = Utils.stride(k, width, 0.56F, -width);
						list.add(mount.buildBackwardQuad(x, width * 0.44F + x, -0.076F, 0.017F, 0.21F, k * 4 + 8327));
					}
					list.add(mount.buildBackwardQuad(-width * 0.58F, width * 0.64F, -0.054F, 0.027F, 0.217F, 5643));
					for (int k = 0; k < variant; k++) {
						// With variant 3, x is -0.074, 0 and 0.074, and the top rises by 0.078 per
						// step.
						float x = (k - 1) * 0.074F;
						float top = k * 0.078F + 0.35F;
						list.add(new Quad(mount.projectPoint(x - 0.018F, -0.016F, 0.038F), mount.projectPoint(0.016F + x, -0.022F, 0.038F),
								mount.projectPoint(0.044F + x, -0.19F, top), mount.projectPoint(x + 0.007F, -0.183F, top), k * 4 + 35793,
								true));
					}
				}
			}
			mesh = createMesh(Collections.emptyList(), list);
			cache[variant] = mesh;
		}
		return mesh;
	}

	public final boolean placeAtMount(ShipWorld world, ShipState state, int slot, boolean fixed, float[] out) {
		// The ship's kind serves as the layout type. When there is no mount, the method returns
		// false and leaves out untouched.
		Projector mount = getMount(state.crewTotal, slot, fixed);
		if (mount == null) {
			return false;
		}
		transformOnState(world, state, mount.originX, mount.originY, mount.spacing, out);
		return true;
	}

	public final Projector getMount(int type, int slot, boolean fixed) {
		ShipLayout layout = ShipWorld.DECK_LAYOUTS[type];
		// Slots 0 to 2 lie on side -1 and higher slots on side +1.
		int side = slot < 3 ? -1 : 1;
		Projector[] cache = anchorCache[fixed ? 1 : 0][type];
		Projector cached = cache[slot];
		if (cached != null) {
			return cached;
		}
		// Fixed mounts need no hull: they sit at height 0.245 with zero slopes and take -side as
		// their last value.
		if (fixed) {
			return cache[slot] = new Projector(ShipWorld.cannonX(layout, slot), ShipWorld.cannonY(layout, slot), 0.245F, 0.0F,
					0.0F, -side);
		}
		ModelData hull = loadRig(type, false);
		if (hull == null) {
			return null;
		}
		// slot % 3 gives -1, 0 or 1 thirds of the span, so slots 0 and 3 share the same y on
		// opposite sides.
		float y = (float) (slot % 3 - 1) * (float) layout.length / 3.0F;
		float z = type < 2 ? -0.22F : -0.53F;
		float surface = surfaceHeight(hull, y, z, side);
		// A non-finite sample returns null without caching, so the hull is sampled again on the
		// next request.
		if (!Float.isFinite(surface)) {
			return null;
		}
		// Sample the hull slightly further along each axis to get its slope.
		float surfaceAlongY = surfaceHeight(hull, y + 0.08F, z, side);
		float surfaceAlongZ = surfaceHeight(hull, y, z + 0.08F, side);
		// The surface point is pushed 0.026 outward toward the mount's side. Each slope is a
		// difference over 0.08; for example, surfaces of 1.0 and 1.02 give 0.25. A non-finite
		// neighbour gives slope 0.
		return cache[slot] = new Projector(side * 0.026F + surface, y, z,
				Float.isFinite(surfaceAlongY) ? (surfaceAlongY - surface) / 0.08F : 0.0F,
				Float.isFinite(surfaceAlongZ) ? (surfaceAlongZ - surface) / 0.08F : 0.0F, side);
	}

	public final ModelData getSegmentMesh(int type, int level, int fore, int aft) {
		// This case bypasses the range check below and is served from the base segment cache.
		if (fore == 0 && aft == 0) {
			return getPartMesh(type, 5, level);
		}
		// Since fore + aft is at most level, which is at most 3, each fits in two bits and the
		// slot stays below 16; fore 1 and aft 2 give slot 9. Input out of range returns null.
		if (level >= 0 && level <= 3 && fore >= 0 && aft >= 0 && fore + aft <= level && type >= 0 && type < 4) {
			int slot = aft << 2 | fore;
			ModelData[] row = cubeGrid[type][level];
			if (row[slot] == null) {
				row[slot] = buildRackModel(ShipWorld.DECK_LAYOUTS[type], 5, level, fore, aft);
			}
			return row[slot];
		}
		return null;
	}

	public final ModelData getBeaconMesh() {
		ModelData cached = beaconMesh;
		if (cached != null) {
			return cached;
		}
		ArrayList boxes = new ArrayList();
		ArrayList quads = new ArrayList();
		// The rings are indexed as eight points, wrapping with & 7.
		float[][] bottom = makePolygonRing(0.0F, 0.0F, -0.72F, 0.54F, 0.54F, 8);
		float[][] middle = makePolygonRing(0.0F, 0.0F, 0.1F, 0.47F, 0.47F, 8);
		float[][] top = makePolygonRing(0.0F, 0.0F, 0.23F, 0.39F, 0.39F, 8);
		float[] topCenter = {0.0F, 0.0F, 0.23F};
		for (int k = 0; k < 8; k++) {
			int next = (k + 1) & 7;
			int color = k % 3 == 0 ? 38019 : 38030;
			quads.add(new Quad(bottom[k], bottom[next], middle[next], middle[k], color, true));
			quads.add(new Quad(middle[k], middle[next], top[next], top[k], color + 8, true));
			// Each even k adds a cap quad from the centre over three consecutive top points, so
			// four quads cover the top.
			if ((k & 1) == 0) {
				quads.add(new Quad(topCenter, top[k], top[next], top[(k + 2) & 7], 38042, true));
			}
		}
		boxes.add(new Box(0.0F, 0.0F, 0.17F, 0.35F, 0.36F, 0.14F, 91, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.24F, 0.26F, 0.28F, 0.53F, 7098, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.42F, 0.279F, 0.292F, 0.096F, 2486, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.642F, 0.335F, 0.34F, 0.102F, 11214, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.718F, 0.28F, 0.22F, 0.12F, 91));
		// Ring of beams on top.
		for (int k = 0; k < 8; k++) {
			// Beam ends lie on a circle of radius 0.212 in the xz plane centred at z 0.99. Each
			// beam joins neighbouring points, and the first four use one colour, the rest another.
			double angle0 = k * Math.PI / 4.0;
			double angle1 = (k + 1) * Math.PI / 4.0;
			float x0 = (float) Math.cos(angle0) * 0.212F;
			float x1 = (float) Math.cos(angle1) * 0.212F;
			addQuad(boxes, x0, 0.0F, (float) Math.sin(angle0) * 0.212F + 0.99F, x1, 0.0F,
					(float) Math.sin(angle1) * 0.212F + 0.99F, 0.06F, k < 4 ? 11214 : 91);
		}
		return beaconMesh = createMesh(boxes, quads);
	}

    /*
     * Builds 3D models procedurally from lists of boxes and quads, turns each list into a ModelData
     * through buildModel or createMesh, and stores the result in an instance cache array so each
     * variant is built at most once. Sizes come from ShipWorld deck data such as keep-out rectangles,
     * bounds, deck scale and layout heights, so the cache indices (deck, scale family, variant, size)
     * must fit the arrays they index. getTextShape works differently: it keeps a small ring of
     * CachedShape slots keyed by species and rebuilds a slot when the text or deck changes, using
     * frameCount as the round-robin cursor and idCounter to make each new key distinct.
     */
    /**
     * Maps hatType to a family (1 to 0, 2 or 3 to 1, 4 or 5 to 2) and caches per deck and family
     * in edgeGrid; any other hatType returns null and caches nothing.
     */
    public final ModelData getHatShape(int deckIndex, int hatType) {
        int family = switch (hatType) {
            case 1 -> 0;
            case 2, 3 -> 1;
            case 4, 5 -> 2;
            default -> -1;
        };
        if (family < 0) return null;
        if (edgeGrid[deckIndex][family] != null) return edgeGrid[deckIndex][family];

        // The deck's keepOut[1] is read as an x range in f[0..1] and a y range in f[2..3]; the
        // plate takes 86% of the x span and 54% of the y span, so an x span of 1.0 gives w = 0.86.
        double[] f = ShipWorld.DECK_LAYOUTS[deckIndex].keepOut[1];
        float w = (float) (f[1] - f[0]) * 0.86f, d = (float) (f[3] - f[2]) * 0.54f;
        ArrayList<Box> boxes = new ArrayList<>();
        // Base plate at z = 0; the later parts start near z = 0.025, which puts them on its top
        // surface.
        boxes.add(new Box(0, 0, 0, w, d, 0.026f, 10464));
        if (family == 0) {
            boxes.add(new Box(0, d * 0.32f, 0.025f, w * 0.93f, d * 0.31f, 0.019f, 10448));
            // Three strips at y = -0.155d, 0 and +0.155d; only the i == 1 strip is longer, at
            // 0.62w instead of 0.47w.
            for (int i = -1; i <= 1; i++) {
                boxes.add(new Box(-w * 0.09f, i * d * 0.155f, 0.025f, w * (i == 1 ? 0.62f : 0.47f), 0.015f, 0.010f, 7600));
            }
            boxes.add(new Box(w * 0.27f, -d * 0.24f, 0.026f, 0.07f, 0.07f, 0.023f, 1728, 0.785f, 0, 0));
        } else if (family == 1) {
            float cy = -d * 0.2f;
            // Three segments chained end to end, each starting at the previous one's end point,
            // form a single bent line at z = 0.035.
            addQuad(boxes, -w * 0.34f, cy, 0.035f, -w * 0.11f, -d * 0.07f, 0.035f, 0.023f, 0x8D32);
            addQuad(boxes, -w * 0.11f, -d * 0.07f, 0.035f, -w * 0.2f, d * 0.19f, 0.035f, 0.023f, 0x8D32);
            addQuad(boxes, -w * 0.2f, d * 0.19f, 0.035f, w * 0.11f, d * 0.33f, 0.035f, 0.023f, 0x8D32);
            boxes.add(new Box(w * 0.21f, -d * 0.13f, 0.026f, 0.065f, 0.065f, 0.024f, 0x2BCE, 0.785f, 0, 0));
            // Both coordinates are multiplied by side, so the pair lands on opposite diagonal
            // corners, (-0.41w, -0.38d) and (+0.41w, +0.38d).
            for (int side = -1; side <= 1; side += 2) {
                boxes.add(new Box(side * w * 0.41f, side * d * 0.38f, 0.024f, 0.058f, 0.052f, 0.026f, 0x2BCE));
            }
        } else {
            // Five layers stacked by z (0.026, 0.043, 0.069, 0.085, 0.102), each starting at or
            // just below the top of the one beneath it.
            float hatW = w * 0.77f, hatD = d * 0.87f;
            boxes.add(new Box(0, 0, 0.026f, hatW, hatD, 0.019f, 0x699F));
            boxes.add(new Box(0, 0, 0.043f, hatW * 0.96f, hatD * 0.91f, 0.028f, 0x28E0));
            boxes.add(new Box(0, 0, 0.069f, hatW, hatD, 0.017f, 0x699F));
            boxes.add(new Box(0, 0, 0.085f, hatW * 0.92f, hatD * 0.28f, 0.021f, 0x21BC));
            boxes.add(new Box(hatW * 0.23f, 0, 0.102f, 0.091f, 0.091f, 0.026f, 1728, 0.785f, 0, 0));
        }
        edgeGrid[deckIndex][family] = buildModel(boxes);
        return edgeGrid[deckIndex][family];
    }

    /**
     * Only two variants exist, chosen by whether the deck scale exceeds 1, so every deck of the
     * same scale family shares one cached mesh in frameCache.
     */
    public final ModelData buildHelmet(int deckIndex) {
        int scaleFamily = ShipWorld.shipScale(deckIndex) > 1 ? 1 : 0;
        if (frameCache[scaleFamily] != null) return frameCache[scaleFamily];
        float w = scaleFamily == 0 ? 0.155f : 0.207f;
        float d = scaleFamily == 0 ? 0.236f : 0.380f;
        ArrayList<Box> boxes = new ArrayList<>();
        // d is passed as the x size and w as the y size, so the long side runs along x; the badge
        // and end parts below are placed by fractions of d along x.
        boxes.add(new Box(0, 0, 0, d, w, 0.022f, 0x92AD));
        boxes.add(new Box(0.008f, 0, 0.021f, d - 0.027f, w - 0.018f, 0.045f, 0x28E0));
        boxes.add(new Box(0, 0, 0.065f, d, w, 0.024f, 0x92AD));
        boxes.add(new Box(-d * 0.465f, 0, 0.008f, 0.036f, w - 0.011f, 0.081f, 0x20A1));
        // Mirrored pairs at y = ±0.375w, one near each end along x.
        for (float s : new float[]{-0.375f, 0.375f}) {
            float y = s * w;
            boxes.add(new Box(-d * 0.46f, y, 0.079f, 0.038f, 0.023f, 0.013f, 0x21BC));
            boxes.add(new Box(d * 0.40f, y, 0.081f, 0.033f, 0.029f, 0.016f, 0x2BCE));
        }
        float badge = d * 0.05f;
        boxes.add(new Box(badge, 0, 0.083f, 0.077f, 0.072f, 0.019f, 0x21BC, 0.785f, 0, 0));
        boxes.add(new Box(badge, 0, 0.101f, 0.036f, 0.036f, 0.008f, 0x2BCE, 0.785f, 0, 0));
        boxes.add(new Box(d * 0.22f, -w * 0.52f, 0.040f, 0.022f, 0.045f, 0.012f, 0x06C0));
        frameCache[scaleFamily] = buildModel(boxes);
        return frameCache[scaleFamily];
    }

    /**
     * The first loop looks only at the first slot holding this species and returns it when both
     * deck and text match; otherwise it stops, and that same slot is found again below and
     * overwritten, so a species rebuilt here keeps a single slot.
     */
    public final CachedShape getTextShape(String text, int species, int deckIndex) {
        for (int i = 0; i < effectSlots.length; i++) {
            CachedShape shape = effectSlots[i];
            // The cast keeps the low 32 bits of the key, which hold the species as set below.
            if (shape != null && (int) shape.key == species) {
                if (shape.deckIndex == deckIndex && shape.text.equals(text)) return shape;
                break;
            }
        }
        int slot = -1;
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] != null && (int) effectSlots[i].key == species) {
                slot = i;
                break;
            }
        }
        // With no slot for this species, the slot at frameCount is taken and whatever it held is
        // evicted.
        if (slot < 0) {
            slot = frameCount;
            frameCount = (frameCount + 1) % effectSlots.length;
        }
        // Fixed tag in the top bits, a running counter above bit 32 and the species in the low bits.
        long key = 0x6B04000000000000L | ((long) (++idCounter & 0x3FFFF) << 32) | (species & 0xFFFFFFFFL);
        boolean large = ShipWorld.shipScale(deckIndex) > 1;
        float characterH = large ? 0.330f : 0.205f;
        float characterD = large ? 0.036f : 0.023f;
        // The text may span at most 1.72 times the deck's bounds[1].
        float maxWidth = (float) ShipWorld.DECK_LAYOUTS[deckIndex].bounds[1] * 1.72f;
        String normalized = text.toUpperCase(Locale.ROOT);
        // Each glyph takes its width plus one spacing column; the trailing spacing is not counted.
        int charactersWide = -1;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            charactersWide += (c == 'M' || c == 'W' ? 5 : 4) + 1;
        }
        // Pitch is capped at 0.029 (0.047 on large decks) and shrinks so the columns plus an 8 *
        // characterD margin fit maxWidth; for example, maxWidth 0.5 with characterD 0.023 over 10
        // columns gives 0.0316, which the cap limits to 0.029.
        float pitch = Math.min(large ? 0.047f : 0.029f, (maxWidth - characterD * 8f) / charactersWide);
        // The backing never goes below 0.78 (1.55 on large decks), even for short text.
        float backingW = Math.max(large ? 1.55f : 0.78f, charactersWide * pitch + characterD * 8f);
        ArrayList<Box> boxes = new ArrayList<>();
        boxes.add(new Box(0, 0, -characterH * 0.5f, backingW, 0.080f, characterH, 0x2BCE));
        // The inset face sits 0.042 forward (negative y) and is smaller than the backing by 2 *
        // characterD on each dimension.
        boxes.add(new Box(0, -0.042f, -characterH * 0.5f + characterD, backingW - characterD * 2f, 0.024f, characterH - characterD * 2f, 0x8528));
        // Four corner studs, inset 2 * characterD from the backing's edges.
        for (int side = -1; side <= 1; side += 2) {
            for (int top = -1; top <= 1; top += 2) {
                boxes.add(new Box(side * (backingW * 0.5f - characterD * 2f), -0.059f,
                        top * (characterH * 0.5f - characterD * 2f) - 0.46f * characterD, characterD * 0.92f, 0.018f, characterD * 0.92f, 0x2BD7));
            }
        }

        ArrayList<Quad> quads = new ArrayList<>();
        // Starting half the total width to the left centres the text on x = 0.
        float cursor = -charactersWide * pitch * 0.5f;
        for (int p = 0; p < normalized.length(); p++) {
            char c = normalized.charAt(p);
            int width = c == 'M' || c == 'W' ? 5 : 4;
            float nextX = cursor + (width + 1) * pitch;
            // Characters outside GLYPHS still advance the cursor but draw nothing; lowercase
            // letters already match because the text was uppercased.
            int glyphIndex = GLYPHS.indexOf(c);
            if (glyphIndex >= 0) {
                String rows = GLYPH_ROWS[glyphIndex];
                // Each row is a single base-36 digit whose highest of width bits is the leftmost
                // column, so each GLYPH_ROWS entry needs at least five characters.
                int bitMask = 1 << (width - 1);
                for (int row = 0; row < 5; row++) {
                    int bits = Character.digit(rows.charAt(row), 36);
                    int column = 0;
                    // Lit columns next to each other merge into one quad; for example, bits 0b0110
                    // at width 4 give one quad spanning columns 1 to 3.
                    while (column < width) {
                        if ((bits & (bitMask >> column)) == 0) { column++; continue; }
                        int runStart = column;
                        while (column < width && (bits & (bitMask >> column)) != 0) column++;
                        float left = cursor + runStart * pitch;
                        float right = cursor + column * pitch;
                        // Row 0's top is at 2.5 * pitch and row 4's bottom is at -2.5 * pitch,
                        // which centres the glyphs vertically on z = 0.
                        float top = (2.5f - row) * pitch;
                        float bottom = top - pitch;
                        // Glyph quads sit at y = -0.064, further forward than the face box centred
                        // at -0.042.
                        quads.add(new Quad(new float[]{left, -0.064f, bottom}, new float[]{right, -0.064f, bottom},
                                new float[]{right, -0.064f, top}, new float[]{left, -0.064f, top}, 0x28DD, true));
                    }
                }
            }
            cursor = nextX;
        }
        // The new shape replaces the slot outright, including any older shape with a different
        // species that lived there.
        effectSlots[slot] = new CachedShape(createMesh(boxes, quads), key, deckIndex, text);
        return effectSlots[slot];
    }

    /**
     * Cached per detailed flag and finishType; finishType indexes bandMeshes directly, so it must
     * be within range. Only 1 adds wheels and only 2 adds a grille.
     */
    public final ModelData getBodyShape(int finishType, boolean detailed) {
        if (bandMeshes[detailed ? 1 : 0][finishType] != null) return bandMeshes[detailed ? 1 : 0][finishType];

        ArrayList<Box> boxes = new ArrayList<>();
        ArrayList<Quad> quads = new ArrayList<>();

        // Shell panels on both sides, each with an inner lining.
        for (int side = -1; side <= 1; side += 2) {
            // A 10 by 6 grid of shell panels per side comes from bladeVertex, each outer panel
            // paired with an inner lining panel whose last Quad argument is the opposite of the
            // outer one.
            for (int y = 0; y < 10; y++) {
                for (int z = 0; z < 6; z++) {
                    float[] a = bladeVertex(side, y, z, false), b = bladeVertex(side, y + 1, z, false), c = bladeVertex(side, y + 1, z + 1, false), d = bladeVertex(side, y, z + 1, false);
                    // Top-row panels share one colour; the others vary by y % 3 and z * 4 from the
                    // base 27039.
                    int color = z == 5 ? 0x28D3 : 27039 + y % 3 + z * 4;
                    quads.add(new Quad(a, b, c, d, color, side > 0));
                    float[] ai = bladeVertex(side, y, z, true), bi = bladeVertex(side, y + 1, z, true), ci = bladeVertex(side, y + 1, z + 1, true), di = bladeVertex(side, y, z + 1, true);
                    quads.add(new Quad(ai, bi, ci, di, 7600 + z * 3 + y % 4, side < 0));
                    // Along the top row, an extra quad joins the outer top edge (d, c) to the
                    // inner one (ci, di) and closes the gap between shell and lining.
                    if (z == 5) quads.add(new Quad(d, c, ci, di, 0x1DC2, side > 0));
                    // Ribs run along the top edge of every panel above z = 1, lowered by 0.018,
                    // and are twice as thick on the top row.
                    if (z > 1) addQuad(boxes, d[0], d[1], d[2] - 0.018f, c[0], c[1], c[2] - 0.018f, z == 5 ? 0.048f : 0.024f, z == 5 ? 0x20A1 : 0x69A2);
                }
            }
            for (int y = 2; y < 10; y++) {
                // The plates hang off the inner vertex at z = 6, the top edge, for y = 2 through
                // 9.
                float[] plate = bladeVertex(side, y, 6, true);
                addQuad(boxes, plate[0] * 0.61f, plate[1], 0.170f, plate[0], plate[1], plate[2] - 0.045f, 0.051f, 0x1DA8);
                boxes.add(new Box(plate[0] + side * 0.042f, plate[1], plate[2] - 0.079f, 0.023f, 0.029f, 0.031f, 0x21BC));
            }
            float vx = side * 0.59f;
            boxes.add(new Box(vx, 0.045f, 0.351f, 0.104f, 0.146f, 0.073f, 0x20A1));
            for (int top = -1; top <= 1; top += 2) boxes.add(new Box(vx, 0.045f + top * 0.068f, 0.426f, 0.048f, 0.044f, 0.095f, 0x21BC));
        }

        // Bottom panel and its banding.
        for (int y = 0; y < 10; y++) {
            quads.add(new Quad(bladeVertex(-1, y, 0, false), bladeVertex(-1, y + 1, 0, false),
                    bladeVertex(1, y + 1, 0, false), bladeVertex(1, y, 0, false), 0x20A1, true));
            // Five bands split profileEdgePoint's -1 to 1 parameter into steps of 0.4, each with its own
            // colour offset of b * 3.
            for (int b = 0; b < 5; b++) {
                float a = -1f + b * 0.4f, c = -1f + (b + 1) * 0.4f;
                quads.add(new Quad(profileEdgePoint(y, a), profileEdgePoint(y + 1, a), profileEdgePoint(y + 1, c), profileEdgePoint(y, c), 0x1DA3 + b * 3, false));
            }
        }
        // End caps at both ends.
        for (int y : new int[]{0, 10}) {
            for (int z = 0; z < 6; z++) {
                float[] a = bladeVertex(-1, y, z, false), b = bladeVertex(1, y, z, false), c = bladeVertex(1, y, z + 1, false), d = bladeVertex(-1, y, z + 1, false);
                quads.add(new Quad(a, b, c, d, z == 5 ? 0x28D3 : 27039 + z * 4, y == 0));
                quads.add(new Quad(a, b, c, d, 0x1DB0 + z * 3, y != 0));
            }
        }
        // Five boxes spaced 0.117 apart that shorten by 0.14 per step from the centre: 2.0 at i =
        // 0 and 1.72 at i = ±2.
        for (int i = -2; i <= 2; i++) boxes.add(new Box(i * 0.117f, 0, 0.117f, 0.108f, 2.0f - Math.abs(i) * 0.14f, 0.053f, 0x1DB0 + i * 3));

        boxes.add(new Box(0, -0.025f, 0.332f, 1.060f, 0.255f, 0.068f, 0x1DBF));
        boxes.add(new Box(0, -0.880f, 0.325f, 0.650f, 0.243f, 0.059f, 0x1DBC));
        boxes.add(new Box(0, 0.860f, 0.288f, 0.650f, 0.260f, 0.059f, 0x1DB9));
        for (float x : new float[]{-0.370f, 0.370f}) boxes.add(new Box(x, -0.025f, 0.170f, 0.052f, 0.145f, 0.165f, 0x20A1));

        boxes.add(new Box(0, -0.075f, -0.258f, 0.084f, 2.47f, 0.160f, 0x20A1));
        boxes.add(new Box(0, 1.233f, 0.405f, 0.099f, 0.132f, 0.160f, 0x1DB0));
        boxes.add(new Box(0, 1.270f, 0.505f, 0.096f, 0.055f, 0.067f, 0x21BC));
        // Ring of ten segments.
        for (int y = 0; y < 10; y++) {
            // Ten steps of π/5 (36°) make a full turn on an ellipse with radius 0.106 in x and
            // 0.080 in y, centred at y = 0.985.
            float a = (float) (y * Math.PI / 5), b = (float) ((y + 1) * Math.PI / 5);
            addQuad(boxes, (float) Math.cos(a) * 0.106f, 0.985f + (float) Math.sin(a) * 0.080f, 0.369f,
                    (float) Math.cos(b) * 0.106f, 0.985f + (float) Math.sin(b) * 0.080f, 0.369f, 0.032f, 0x20B7);
        }
        if (detailed) {
            for (int side = -1; side <= 1; side += 2) {
                addQuad(boxes, side * 0.19f, -1.01f, 0.43f, side * 0.34f, 0.57f, 0.43f, 0.042f, 0x1DBD);
                // The extra Box argument is side * 0.091, so the two detailed boxes mirror each
                // other.
                boxes.add(new Box(side * 0.322f, 0.687f, 0.414f, 0.132f, 0.275f, 0.044f, 0x28D3, side * 0.091f, 0, 0));
            }
        }

        if (finishType == 1) {
            addWheelRims(boxes, 0, 0.61f, 0.275f, 0.54f);
        } else if (finishType == 2) {
            addGrille(boxes, 0, 0.51f, 0.17f);
        }

        // The assignment stores the mesh in the cache and returns it in one step.
        return bandMeshes[detailed ? 1 : 0][finishType] = createMesh(boxes, quads);
    }

    /**
     * Cached per deck and braced flag; rise, the deck's layout top minus its base, shifts the
     * upper part of each leg in y.
     */
    public final ModelData getStandShape(int deckIndex, boolean braced) {
        ModelData cached = standMeshes[deckIndex][braced ? 1 : 0];
        if (cached != null) return cached;
        ShipLayout deck = ShipWorld.DECK_LAYOUTS[deckIndex];
        float rise = heightOffset(deck) - baseOffset(deck);
        ArrayList<Box> boxes = new ArrayList<>();
        // Two mirrored legs at x = ±0.79, each a chain of segments joined end to end through z
        // 0.02, 1.4, 1.48 and 1.33.
        for (float x : new float[]{-0.79f, 0.79f}) {
            boxes.add(new Box(x, 0, 0, 0.246f, 0.263f, 0.076f, 91));
            addQuad(boxes, x, 0, 0.02f, x, -0.045f, 1.4f, 0.137f, 0x20A1);
            addQuad(boxes, x, 0.37f, 0.06f, x, -0.037f, 0.87f, 0.098f, 0x1DB0);
            // The crest sits 0.19 beyond rise, so the leg bends out and back before the top box at
            // rise.
            float crest = rise + 0.19f;
            addQuad(boxes, x, -0.045f, 1.4f, x, crest, 1.48f, 0.111f, 0x1DB0);
            addQuad(boxes, x, crest, 1.48f, x, rise, 1.33f, 0.093f, 0x1DB0);
            boxes.add(new Box(x, rise, 1.257f, 0.117f, 0.122f, 0.192f, 0x21BC));
            // Braced legs get two diagonals per leg running down to z = 0.47 at rise ± 0.25;
            // unbraced legs get one straight strut from z = 1.33 down to 1.03.
            if (braced) {
                for (int side = -1; side <= 1; side += 2) {
                    float mid = 0.36f * side + rise;
                    addQuad(boxes, x, rise, 1.33f, x, mid, 0.87f, 0.027f, 0x20B7);
                    addQuad(boxes, x, mid, 0.87f, x, side * 0.25f + rise, 0.47f, 0.027f, 0x20B7);
                }
            } else {
                addQuad(boxes, x, rise, 1.33f, x, rise, 1.03f, 0.027f, 0x20B7);
            }
        }
        return standMeshes[deckIndex][braced ? 1 : 0] = buildModel(boxes);
    }

    /**
     * size maps to rackMeshes[size - 1], so it must be at least 1 and within the array's length.
     */
    public final ModelData getRackShape(int size) {
        int index = size - 1;
        if (rackMeshes[index] != null) return rackMeshes[index];
        ArrayList<Box> boxes = new ArrayList<>();
        ArrayList<Quad> quads = new ArrayList<>();
        for (int side : new int[]{-1, 1}) {
            float x = side * 0.213f;
            addQuad(boxes, x, 0.057f, 0.15f, x, -0.055f, 0.03f, 0.025f, 91);
            boxes.add(new Box(x, 0, 0.03f, 0.033f, 0.16f, 0.057f, 0x1DB0));
        }
        boxes.add(new Box(0, 0, 0, 0.45f, 0.162f, 0.037f, 9373));
        boxes.add(new Box(0, -0.076f, 0.035f, 0.45f, 0.022f, 0.055f, 0x1DB0));
        boxes.add(new Box(0, -0.091f, 0.042f, 0.098f, 0.016f, 0.041f, 2474));
        boxes.add(new Box(0, -0.101f, 0.053f, 0.045f, 0.009f, 0.012f, 0x2BCE));
        // Size 3 gets four panels, size 2 gets two, and any other size gets none.
        int panels = size == 3 ? 4 : size == 2 ? 2 : 0;
        for (int i = 0; i < panels; i++) {
            // i % 2 * 0.013 offsets every second panel by 0.013, staggering the row.
            addSpoiler(boxes, quads, StringUtil.easeBlend(panels - 1, 0.5f, i, 0.093f), i % 2 * 0.013f, 0.037f, 0.67f);
        }
        return rackMeshes[index] = createMesh(boxes, quads);
    }

    /*
     * Builds aircraft part meshes on demand and memoizes each one: every getter first checks its own
     * cache slot, and only on a miss assembles lists of Box and Quad primitives, hands them to
     * createMesh or buildModel, and stores the result before returning it. Later calls with the same
     * arguments therefore return the same ModelData. Variants are chosen by small integer indices that
     * either index the shared tables SCALE_STEPS and LAYER_SURFACE or are range-checked. The wheel and
     * frame builders also read layout from ShipWorld.DECK_LAYOUTS.
     */
    /**
     * Returns the wheel assembly mesh for one deck, built once per (part, aggressive) pair and
     * memoized in detailCache. The base boxes are placed relative to an axle point taken from the
     * deck's bounds, and aggressive selects optional hub and rail detail; a negative or too-large
     * aggressive fails at the cache lookup before any geometry is built.
     */
    public final ModelData buildWheelMesh(int part, int aggressive) {
        ModelData[] configs = detailCache[part];
        ModelData cached = configs[aggressive];
        if (cached != null) {
            return cached;
        }
        // Only entries 1 and 3 of the bounds are read; each is shifted by a fixed amount to give
        // the axle position that every later coordinate is offset from.
        double[] layout = ShipWorld.DECK_LAYOUTS[part].bounds;
        float axleX = (float) layout[1] - 0.36f;
        float axleY = (float) layout[3] - 0.265f;
        ArrayList<Box> blocks = new ArrayList<>();
        ArrayList<Quad> tris = new ArrayList<>();

        float midZ = 1.285f;
        float wallY = 0.694f;
        float extra = 0.45f;
        float margin = 0.043f;
        int bearingSize = 9373;
        blocks.add(new Box(axleX, axleY, midZ, wallY, extra, margin, bearingSize));

        float spineY = axleY - 0.221f;
        float spineZ = 1.299f;

        float spineWidth = 0.694f;
        float spinePair = 0.012f;
        float spinePairZ = 0.048f;
        int colA = 7600;
        blocks.add(new Box(axleX, spineY, spineZ, spineWidth, spinePair, spinePairZ, colA));
        float footLeft = axleX - 0.31f;
        float footRight = axleX + 0.31f;
        float[] footX = {footLeft, footRight};

        float lowerY = axleY + 0.211f;
        float lowerTrackZ = 1.117f;
        float upperY = axleY - 0.156f;
        float upperTrackZ = 1.291f;

        float trackHeight = 0.037f;
        int trackAlt = 8353;

        float post2Y = axleY + 0.21f;
        float post2Z = 1.118f;

        float post2Planes = 0.052f;
        float post2Size = 0.177f;
        int colD = 9373;

        // Two feet, 0.31 either side of the axle, each get a slanted strip from the lower track up
        // to the upper track plus a post box.
        for (int i : new int[]{0, 1}) {
            float footX2 = footX[i];
            addQuad(blocks, footX2, lowerY, lowerTrackZ, footX2, upperY, upperTrackZ, trackHeight, trackAlt);
            blocks.add(new Box(footX2, post2Y, post2Z, post2Planes, 0.029f, post2Size, colD));
        }
        // The low two bits pick the hub variant, the higher bits the rail variant.
        int hubStyle = aggressive & 3;
        // For example aggressive 6 gives hubStyle 2 and railStyle 1, while 13 gives hubStyle 1 and
        // railStyle 3.
        int railStyle = aggressive >> 2;
        if (hubStyle != 0) {
            float hubX = axleX - 0.172f;
            float hubZ = axleY + 0.007f;
            float cExtra = 1.347f, rimStart = 0.121f, rimZ = 0.143f;
            int nPoints = 10;
            // Five 10-point rings share the hub centre; they are walked in lockstep below, so they
            // must all have the same point count.
            float[][] rim = makePolygonRing(hubX, hubZ, cExtra, rimStart, rimZ, nPoints);
            float hubLift = 1.4679999f;
            float hubSweep = 0.148f;
            float hubDepth = 0.172f;
            float[][] groove = makePolygonRing(hubX, hubZ, hubLift, hubSweep, hubDepth, nPoints);
            float bevel = 1.413f;
            float bevelStart = 0.137f;
            float bevelZ = 0.159f;
            float[][] bevelRing = makePolygonRing(hubX, hubZ, bevel, bevelStart, bevelZ, nPoints);
            float face = 1.464f;
            float faceStart = 0.132f;
            float faceZ = 0.155f;
            float[][] ridge = makePolygonRing(hubX, hubZ, face, faceStart, faceZ, nPoints);
            float outer = 1.357f;
            float outerStart = 0.107f;
            float outerZ = 0.126f;
            float[][] outerRing = makePolygonRing(hubX, hubZ, outer, outerStart, outerZ, nPoints);
            for (int i = 0; i < groove.length; i++) {
                // j wraps to 0 after the last point, closing each ring band.
                int j = (i + 1) % groove.length;
                int parity = i % 2;
                int color = (parity == 0) ? 7600 : 9373;
                tris.add(new Quad(rim[i], rim[j], groove[j], groove[i], color, true));
                tris.add(new Quad(outerRing[i], outerRing[j], ridge[j], ridge[i], 8353, false));
                float[] grooveFrom = groove[i];
                float[] grooveTo = groove[j];
                addQuad(blocks, grooveFrom[0], grooveFrom[1], grooveFrom[2], grooveTo[0], grooveTo[1], grooveTo[2],
                        0.025f, 8375);
                float[] bevelFrom = bevelRing[i];
                float[] bevelTo = bevelRing[j];
                addQuad(blocks, bevelFrom[0], bevelFrom[1], bevelFrom[2], bevelTo[0], bevelTo[1], bevelTo[2],
                        0.013f, parity == 0 ? 8371 : 7600);
                float[] rimFrom = rim[i];
                addQuad(blocks, rimFrom[0], rimFrom[1], rimFrom[2], grooveFrom[0], grooveFrom[1], grooveFrom[2],
                        0.015f, 7608);
                // On even points only, a quad from the hub centre through three consecutive
                // outer-ring points covers two segments, so five quads cap all ten.
                if ((i & 1) == 0) {
                    tris.add(new Quad(new float[]{hubX, hubZ, 1.3549999f}, outerRing[i], outerRing[j],
                            outerRing[(j + 1) % groove.length], 8353, true));
                }
            }
            float[] dockSide = {-1, 1};
            // Pads are laid on both sides of the hub, at hubZ minus and plus 0.169, each as three
            // joined strips rising to the pad plane and back.
            for (int side = 0; side < 2; side++) {

                float padX = hubX - 0.033f;
                float padPlane = 1.52f;
                float padThick = 0.021f;
                float padZ = 0.169f;
                float sign = dockSide[side];
                float padY = hubZ + sign * padZ;
                int padColor = 8375;
                addQuad(blocks, hubX - 0.046f, padY, 1.466f, padX, padY, padPlane, padThick, padColor);
                addQuad(blocks, padX, padY, padPlane, hubX + 0.033f, padY, padPlane, padThick, padColor);
                addQuad(blocks, hubX + 0.033f, padY, padPlane, hubX + 0.046f, padY, 1.466f, padThick, padColor);
            }
            // Hub styles are cumulative: style 2 adds two arches, and style 3 keeps those and adds
            // three more.
            if (hubStyle >= 2) {
                float arcR = 0.056f;
                float arcRz = 0.062f;
                float arcZ = 1.42f;
                addWheelArches(tris, hubX - arcR, hubZ - arcR, arcZ, arcRz);
                addWheelArches(tris, hubX + 0.053f, hubZ + 0.067f, 1.425f, 0.066f);
            }
            if (hubStyle == 3) {
                addWheelArches(tris, hubX + 0.061f, hubZ - 0.066f, 1.423f, 0.063f);
                addWheelArches(tris, hubX - 0.057f, hubZ + 0.063f, 1.4239999f, 0.064f);
                addWheelArches(tris, hubX - 0.006f, hubZ + 0.004f, 1.523f, 0.067f);
            }
        }
        if (railStyle != 0) {
            float railX = axleX + 0.162f;
            float railZ = axleY - 0.007f;
            // Rail style 3 stacks five lanes and style 2 stacks two; style 1 and any larger value
            // get only the rim, tie and clamp parts with no lanes.
            int lanes = (railStyle == 3) ? 5 : ((railStyle == 2) ? 2 : 0);
            float[] rimOffsets = {-0.105f, 0.105f};
            for (float rimOffset : rimOffsets) {
                blocks.add(new Box(railX, railZ + rimOffset, 1.328f, 0.241f, 0.045f, 0.03f, 8353));
            }
            for (int lane = 0; lane < lanes; lane++) {
                float zd = lane * 0.044f + 1.357f;
                // station cycles 0, 1, 2, so lanes shift by -0.014, 0 and +0.014 and their height
                // shrinks from 0.379 to 0.337; lane 3 repeats lane 0's placement.
                int station = lane % 3;
                float offset = (station - 1) * 0.014f;
                float laneY = 0.379f - station * 0.021f;
                int plateColor = (lane % 2 == 0) ? 7605 : 7597;
                blocks.add(new Box(railX + offset, railZ + offset, zd, 0.201f, laneY, 0.042f, plateColor));
                blocks.add(new Box(railX + offset, railZ + offset - laneY * 0.5f, zd + 0.011f, 0.184f, 0.008f, 0.023f, 8364));
            }
            // Top of the lane stack: with five lanes it is 1.357 + 5 * 0.044 = 1.577, with none it
            // stays 1.357, and the ties and clamp heights follow it.
            float mirrorZ = 1.357f + lanes * 0.044f;
            float[] deckTieYPadding = {-0.101f, 0.102f};
            for (int ty = 0; ty < deckTieYPadding.length; ty++) {
                float tieY = railZ + deckTieYPadding[ty];
                blocks.add(new Box(railX, tieY, mirrorZ, 0.22f, 0.026f, 0.012f, 8361));
                int[] clampSides = {-1, 1};
                for (int til : clampSides) {
                    // Each clamp's depth of mirrorZ - 1.328 makes it reach from the rim level up
                    // to the tie level.
                    blocks.add(new Box(til * 0.11f + railX, tieY, 1.341f, 0.013f, 0.026f, mirrorZ - 1.328f, 8361));
                }
            }
            blocks.add(new Box(railX - 0.071f, railZ - 0.101f, mirrorZ + 0.01f, 0.042f, 0.031f, 0.014f, 11214));
        }
        // Stores and returns in one expression, so a second call with the same arguments takes the
        // early return.
        return configs[aggressive] = createMesh(blocks, tris);
    }

    /**
     * Lazily builds a five-box piece laid out along the y axis at x = 0; it has boxes only, so it
     * goes through buildModel rather than createMesh.
     */
    public final ModelData getBumperMesh() {
        if (bumperMesh == null) {
            ArrayList<Box> parts = new ArrayList<>();
            parts.add(new Box(0.0F, 0.181F, -0.021F, 0.043F, 1.207F, 0.042F, 7612));
            parts.add(new Box(0.0F, -0.391F, -0.027F, 0.056F, 0.192F, 0.055F, 8353));
            parts.add(new Box(0.0F, 0.0F, -0.031F, 0.063F, 0.109F, 0.062F, 8375));
            parts.add(new Box(0.0F, 0.795F, -0.023F, 0.147F, 0.298F, 0.046F, 10451));
            parts.add(new Box(0.0F, 0.954F, -0.024F, 0.107F, 0.062F, 0.044F, 8636));
            bumperMesh = buildModel(parts);
        }
        return bumperMesh;
    }

    /**
     * Returns null for any argument out of range (index 0..3, quality 0..5, negateLift 0..3) and
     * for a nonzero negateLift with quality 0. When negateLift is 0 the quality is ignored, so (2,
     * 4, 0) and (2, 1, 0) share slot [2][0][0], whereas (2, 3, 2) gets its own slot.
     */
    public final ModelData getPartMesh(int index, int quality, int negateLift) {
        if (index >= 0 && index < 4 && quality >= 0 && quality <= 5 && negateLift >= 0 && negateLift <= 3) {
            if (negateLift > 0 && quality == 0) {
                return null;
            } else {
                if (negateLift == 0) {
                    quality = 0;
                }

                ModelData[] options = frameMeshes[index][quality];
                if (options[negateLift] == null) {
                    options[negateLift] = buildRackModel(ShipWorld.DECK_LAYOUTS[index], quality, negateLift, 0, 0);
                }

                return options[negateLift];
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the cockpit once around the origin with radius 0.56 and keeps it in bodyMesh; the
     * first two position arguments are both cx.
     */
    public final ModelData getCabinMesh() {
        if (bodyMesh == null) {
            ArrayList<Box> parts = new ArrayList<>();
            ArrayList<Quad> tris = new ArrayList<>();
            float cx = 0.0f;
            float cz = 0.0f;
            float cabinR = 0.56f;
            addCockpit(parts, tris, cx, cx, cz, cabinR);
            bodyMesh = createMesh(parts, tris);
        }
        return bodyMesh;
    }

    /**
     * Returns a chain of r alternating links scaled to a unit overall length. r is clamped to
     * 1..24 first, so zero or negative counts give one link and counts above 24 give 24.
     */
    public final ModelData getChainMesh(int r) {
        r = Math.max(1, Math.min(24, r));
        ModelData[] chains = chainCache;
        if (chains[r] != null) {
            return chains[r];
        } else {
            float r1 = 0.169f;
            float r2 = 0.062f;
            float r3 = 0.021f;
            // Links are spaced 0.3 apart and centred on 0: for r = 3, halfLength is 0.3 and the
            // links sit at -0.3, 0 and 0.3.
            float halfLength = (r - 1) * 0.3f * 0.5f;
            // Full extent including r1 and r3 at each end: for r = 3 it is (0.3 + 0.169 + 0.021) *
            // 2 = 0.98, giving a scale of about 1.02, and for r = 1 it is 0.38, giving about 2.63.
            float bbox = (halfLength + 0.169f + r3) * 2.0f;
            float scale = 1.0f / bbox;

            // Capacity is r times 6 * 3, the two segment counts passed to buildTorus for each
            // link.
            ArrayList<Quad> mesh = new ArrayList<>(r * 18);
            for (int i = 0; i < r; i++) {
                float position = i * 0.3f - halfLength;
                // The flag alternates per link and is true on even indices.
                boolean bv = (i & 1) == 0;
                buildTorus(mesh, position, r1, r2, r3, scale, 6, 3, bv);
            }
            return chains[r] = createMesh(Collections.emptyList(), mesh);
        }
    }

    /**
     * Builds the part for layer variant i once and caches it in jointParts; i must be a valid
     * index into both jointParts and LAYER_SURFACE.
     */
    public final ModelData getMirrorMesh(int i) {
        if (jointParts[i] != null) {
            return jointParts[i];
        } else {
            ArrayList<Box> parts = new ArrayList<>();
            ArrayList<Quad> faces = new ArrayList<>();
            float[][][] rings = new float[][][]{hexagonRingXZ(-0.197f, 0.024f, 0.021f, 0.0f), hexagonRingXZ(-0.065f, 0.073f, 0.047f, 0.0f), hexagonRingXZ(0.062f, 0.063f, 0.06f, 0.009f), hexagonRingXZ(0.169f, 0.041f, 0.042f, 0.015f), hexagonRingXZ(0.208f, 0.021f, 0.021f, 0.012f)};

            // Stitches each of the first four hex rings to the next, giving four bands, so ring 4
            // is only ever a far edge. The first three points of the two front bands take a
            // different colour.
            for (int ring = 0; ring < 4; ring++) {
                for (int point = 0; point < rings[ring].length; point++) {
                    int next = (point + 1) % rings[ring].length;
                    int colour = ring < 2 && point < 3 ? 39103 : 8421;
                    faces.add(new Quad(rings[ring][point], rings[ring][next], rings[ring + 1][next], rings[ring + 1][point], colour, false));
                }
            }
            float svx = 0.039f;
            float svy = 0.065f;
            float svz = 0.027f;
            float scx = 0.0f;
            float scy = 0.224f;
            float scz = 0.002f;
            int mountColour = 9665;
            parts.add(new Box(scx, scy, scz, svx, svy, svz, mountColour, 0.0f, -0.12f, 0.0f));

            int[] screwXOff = new int[]{-1, 1};
            // Everything in this loop is built once for x sign -1 and once for +1; the final
            // addDoubleSided flag is true only on the -1 side, distinguishing the two halves.
            for (int side : screwXOff) {
                float bx = side;

                int pinTopColour = 91;
                parts.add(new Box(bx * 0.035f, 0.174f, 0.031f, 0.01f, 0.022f, 0.014f, pinTopColour));
                float[] sw1 = new float[]{0.026f * bx, -0.15f, 0.013f};
                float[] sw2 = new float[]{0.089f * bx, -0.292f, 0.025f};
                float[] sw3 = new float[]{0.0f, -0.258f, 0.018f};
                float[] sw4 = new float[]{0.0f, -0.15f, 0.014f};
                addDoubleSided(faces, sw1, sw2, sw3, sw4, 39103, 8421, side < 0);
                float flt = LAYER_SURFACE[i];
                // Signed lateral spread, narrowing as the layer moves away from the middle.
                float lateral = (1.0f - Math.abs(flt) * 0.52f) * bx;
                float xInner = bx * 0.048f;
                // For i = 0, flt is -0.32 and lateral is (1 - 0.1664) * bx = 0.8336 * bx, so the
                // outer tip lands at x of about 0.538 in magnitude; for i = 3 (flt 0.015) the
                // factor is about 0.992.
                float xMid = 0.323f * lateral;
                float xLower = 0.535f * lateral;
                float xOuter = 0.645f * lateral;
                float xOuterLow = 0.475f * lateral;
                float xInnerLow = 0.251f * lateral;
                float y1 = 0.069f;
                float y2 = 0.088f;
                float y3 = 0.013f;
                float y4 = -0.134f;
                float y5 = -0.205f;
                float y6 = -0.145f;
                float z1 = 0.029f;
                // The z values grow with flt at different rates, so the layer tilts the panel: the
                // outer tip z4 = flt + 0.027 goes from -0.293 for i = 0 to 0.427 for i = 6, while
                // the inner point stays at z 0.029.
                float z2 = 0.57f * flt + 0.042f;
                float z3 = 0.84f * flt + 0.046f;
                float z4 = flt + 0.027f;
                float z5 = 0.84f * flt + 0.017f;
                float z6 = 0.42f * flt + 0.018f;
                float[] inner = {xInner, y1, z1};
                float[] mid = {xMid, y2, z2};
                float[] lower = {xLower, y3, z3};
                float[] outer = {xOuter, y4, z4};
                float[] outerLow = {xOuterLow, y5, z5};
                float[] innerLow = {xInnerLow, y6, z6};
                float xRoot = bx * 0.058f;
                float innerDepth = -0.108f;
                addDoubleSided(faces, inner, mid, innerLow, new float[]{xRoot, innerDepth, 0.014f}, 39103, 8421, side < 0);
                addDoubleSided(faces, mid, lower, outerLow, innerLow, 39109, 8415, side < 0);
                float xPad = lateral * 0.579f;
                float arm0z = flt * 0.96f + 0.024f;
                float arm1z = -0.174f;
                addDoubleSided(faces, lower, outer, new float[]{xPad, arm1z, arm0z}, outerLow, 37923, 37930, side < 0);
            }

            return jointParts[i] = createMesh(parts, faces);
        }
    }

    /**
     * Returns the tail variant for i = 1..mirrorMeshes.length, cached at slot i - 1, or null for
     * any other i. Values 1 and 2 select the two special variants; every other valid i uses the
     * default accent and gets no roof rings.
     */
    public final ModelData getTailMesh(int i) {
        int slot = i - 1;
        if (slot >= 0 && slot < mirrorMeshes.length) {
            if (mirrorMeshes[slot] != null) {
                return mirrorMeshes[slot];
            }
            boolean jetMode = i == 1;
            boolean turboFan = i == 2;
            int accent = jetMode ? 27070 : (turboFan ? 36541 : 6850);
            // Seven 12-point rings along z from -0.23 to 0.536 form six bands; their radii widen
            // to 0.422 and close back to 0.336.
            float[][][] rows = {makePolygonRing(0.0f, 0.0f, -0.23f, 0.325f, 0.325f, 12), makePolygonRing(0.0f,
                            0.0f, 0.015f, 0.395f, 0.395f, 12), makePolygonRing(0.0f, 0.0f, 0.078f, 0.422f, 0.422f, 12),
                    makePolygonRing(0.0f, 0.0f, 0.148f, 0.42f, 0.42f, 12), makePolygonRing(0.0f, 0.0f, 0.344f, 0.406f,
                            0.406f, 12), makePolygonRing(0.0f, 0.0f, 0.4f, 0.396f, 0.396f, 12), makePolygonRing(0.0f,
                            0.0f, 0.536f, 0.336f, 0.336f, 12)};

            ArrayList<Quad> surfaces = new ArrayList<>();
            ArrayList<Box> hullBoxes = new ArrayList<>();
            for (int s = 0; s < 12; s++) {
                int s2 = (s + 1) % 12;
                // Every third segment shares a shade offset, giving a banded look.
                int shade = s % 3 * 4;
                // Six entries, one per band; the fourth entry shifts by the shade in the opposite
                // direction to the first and last.
                int[] pal = {shade + 8608, 62, 67, accent - shade, 76, shade + 8622};
                for (int layer = 0; layer < 6; layer++) {
                    surfaces.add(new Quad(rows[layer][s], rows[layer][s2], rows[layer + 1][s2], rows[layer + 1][s], pal[layer], true));
                }
                // Even segments cap both open ends with a quad from the axis through three
                // consecutive points, so six quads per end close all twelve gaps; s3 wraps like
                // s2.
                if ((s & 1) == 0) {
                    int s3 = (s + 2) % 12;
                    surfaces.add(new Quad(new float[]{0.0f, 0.0f, -0.23f}, rows[0][s], rows[0][s2], rows[0][s3], 8353, false));
                    surfaces.add(new Quad(new float[]{0.0f, 0.0f, 0.536f}, rows[6][s], rows[6][s2], rows[6][s3], shade + 8630, true));
                }
            }
            int[] ss = new int[]{-1, 1};
            // Struts at x = ±0.203: one runs along y at z 0.56, and for each y sign a second drops
            // to z 0.363 at y ±0.365, then a third runs inward to 0.7 of px at z 0.082.
            for (int side : ss) {
                float px = side * 0.203f;
                float rotZ = 0.56f;
                float edgeY = -0.264f;
                addQuad(hullBoxes, px, edgeY, rotZ, px, 0.264f, rotZ, 0.044f, 9931);
                for (int pl : ss) {
                    float py = pl * 0.264f;
                    float rotZB = 0.363f;
                    float rotYB = pl * 0.365f;
                    addQuad(hullBoxes, px, py, rotZ, px, rotYB, rotZB, 0.044f, 9931);
                    addQuad(hullBoxes, px, rotYB, rotZB, px * 0.7f, pl * 0.388f, 0.082f, 0.046f, 9931);
                }
            }
            if (jetMode || turboFan) {
                // Variant 1 places its two rings at 0.098 and variant 2 at 0.056; variant 2 also
                // gets a third ring at x 0.
                float nz = jetMode ? 0.098f : 0.056f;
                float nw = 0.043f;
                addRoofRing(surfaces, -0.066f, nz, nw);
                addRoofRing(surfaces, 0.066f, nz, nw);
                if (turboFan) {
                    addRoofRing(surfaces, 0.0f, -0.08f, 0.047f);
                }
            }
            // Every valid variant except 2 gets the pair of tilted boxes; variant 1 uses different
            // offset and size values from the default.
            if (!turboFan) {
                float ty = jetMode ? -0.101f : 0.0f;
                float ty2 = jetMode ? 0.088f : 0.181f;
                int[] r = new int[]{-1, 1};
                for (int px : r) {
                    float rx = px * 0.048f;
                    hullBoxes.add(new Box(rx, ty, 0.537f, 0.052f, ty2, 0.018f, 10469,
                            0.38f, 0f, 0f));
                }
            }
            float finZ0 = 0.55f;
            float finZ1 = 0.684f;
            float finX0 = 0.056f;
            float finX1 = 0.086f;
            float finW = 0.042f;
            // Three strips form an arch: up from x -0.086 at z 0.55 to -0.056 at z 0.684, across
            // to +0.056, and down again.
            addQuad(hullBoxes, -finX1, 0.0f, finZ0, -finX0, 0.0f, finZ1, finW, 9931);
            addQuad(hullBoxes, -finX0, 0.0f, finZ1, finX0, 0.0f, finZ1, finW, 9931);
            addQuad(hullBoxes, finX0, 0.0f, finZ1, finX1, 0.0f, finZ0, finW, 9931);
            return mirrorMeshes[slot] = createMesh(hullBoxes, surfaces);
        }
        return null;
    }

    /**
     * Builds the size-step i body once into frontCache[i]; i must be 0..3 to index SCALE_STEPS. A
     * central shell is lofted from ARC_PARAMS, detail is added, then two side pods are lofted from
     * PROFILE_ROWS, all as Quads only.
     */
    public final ModelData getBodyMesh(int i) {
        if (frontCache[i] != null) {
            return frontCache[i];
        } else {
            float scale = SCALE_STEPS[i];
            ArrayList<Quad> faces = new ArrayList<>();
            float[][] prev = null;

            // Each row gives an 8-point ring centred on the axis at position parms[0] * scale;
            // with scale 1.12 the first ring sits at -1.5008 with radii 0.11872 and 0.12096. prev
            // carries the last ring out of the loop to the closing cap.
            for (float[] parms : ARC_PARAMS) {
                float x = parms[0] * scale;
                float py = 0.0f;
                float pz = 0.0f;
                float dy = parms[1] * scale;
                float dz = parms[2] * scale;
                int c0 = 39204;
                int c1 = 39212;
                float[][] loop = makePolygonRing(py, pz, x, dy, dz, 8);
                if (prev == null) {
                    addFan(faces, loop, c0, false);
                } else {
                    addRing(faces, prev, loop, c1, true);
                }

                prev = loop;
            }

            addFan(faces, prev, 39228, true);
            float z = -0.315f;
            float x = 0.103f;
            float x0 = 0.13f;
            int z1 = 8636;
            // These three calls receive scale and the raw numbers, unlike the torus below, whose
            // sizes are multiplied by scale before the call and whose own scale argument is 1.
            addSpindle(faces, scale, z, x, x0, z1);
            float y = -0.322f;
            float y0 = 0.11f;
            float y1 = 0.028f;
            int z2 = 11214;
            addSpindle(faces, scale, y, y0, y1, z2);
            float x2 = -0.195f;
            float z3 = 0.106f;
            float y2 = 0.022f;
            int z4 = 11214;
            addSpindle(faces, scale, x2, z3, y2, z4);
            float zn = 0.0f;
            float xn = scale * 0.11f;
            float z2n = scale * 0.119f;
            float x0n = scale * 0.031f;
            int i0 = 8;
            int i1 = 4;
            boolean flag = false;
            buildTorus(faces, zn, xn, z2n, x0n, 1.0f, i0, i1, flag);
            int[] sides = new int[]{-1, 1};
            for (int side : sides) {

                // prev is reset so each side starts with a fresh opening cap instead of stitching
                // to the central shell's last ring.
                prev = null;
                for (int rowIndex = 0; rowIndex < 6; rowIndex++) {
                    // PROFILE_ROWS must have at least six rows of at least four values: row[0]
                    // sets the side offset, row[1] and row[2] the vertical bounds, and row[3] the
                    // ring's other radius.
                    float[] row = PROFILE_ROWS[rowIndex];
                    // yCtr and hr are the midpoint and half-span of row[1] and row[2]; for row
                    // values 0.2 and 0.1 at scale 1 they are 0.15 and 0.05.
                    float yCtr = (row[1] + row[2]) * 0.5f * scale;
                    float hr = (row[1] - row[2]) * 0.5f * scale;
                    float x3 = 0.0F;
                    float y4 = 0.0f;
                    float z5 = 0.0f;
                    float sx = row[3] * scale;
                    float sy = hr;
                    int segments = 8;
                    float[][] ring = makePolygonRing(x3, y4, z5, sx, sy, segments);

                    // Turn the flat ring upright and move it out to this side.
                    for (float[] point : ring) {
                        // point[1] must be read into z before it is overwritten with the side
                        // offset; swapping these two lines would set every z to yCtr minus that
                        // offset.
                        point[2] = yCtr - point[1];
                        point[1] = side * row[0] * scale;
                    }

                    // Winding flags flip with side: the opening fan uses side < 0, while the rings
                    // and closing fan use side > 0, so each pod's flags are the reverse of the
                    // other pod's.
                    if (prev == null) {
                        addFan(faces, ring, 39204, side < 0);
                    } else {
                        // Bands ending at rows 4 and 5 take the closing-cap colour.
                        int ringColour = rowIndex >= 4 ? 39228 : 39212;
                        addRing(faces, prev, ring, ringColour, side > 0);
                    }

                    prev = ring;
                }

                addFan(faces, prev, 39228, side > 0);
            }

            return frontCache[i] = createMesh(Collections.emptyList(), faces);
        }
    }

    /**
     * Builds the size-step i frame once into stayMeshes[i]; every coordinate and size is
     * multiplied by SCALE_STEPS[i], so i must be 0..3.
     */
    public final ModelData getWingMesh(int i) {
        if (stayMeshes[i] != null) {
            return stayMeshes[i];
        } else {
            float scale = SCALE_STEPS[i];
            ArrayList<Box> frame = new ArrayList<>();
            ArrayList<Quad> envelope = new ArrayList<>();

            float x = 0;
            float y = -0.235f;
            float z = -0.235f;
            float wx = 0.455f;
            float wy = 0.535f;
            float wz = 0.08f;
            int c = 8353;
            // Here y, z and the sizes are raw and scaled inside the call, while x is either 0 or
            // already scaled; the variables are reused for every box, so each block must set all
            // of them before its add.
            frame.add(new Box(x, scale * y, scale * z, scale * wx, scale * wy, scale * wz, c));

            y = -0.231f;
            z = -0.164f;
            wx = 0.398f;
            wy = 0.505f;
            wz = 0.033f;
            c = 8636;
            frame.add(new Box(x, scale * y, scale * z, scale * wx, scale * wy, scale * wz, c));

            float[] sides = new float[]{-1, 1};

            for (float side : sides) {
                x = side * 0.169f * scale;
                y = -0.104f;
                z = -0.14f;
                wx = 0.092f;
                wy = 0.248f;
                wz = 0.158f;
                c = 39212;
                frame.add(new Box(x, scale * y, scale * z, scale * wx, scale * wy, scale * wz, c));

                y = -0.109f;
                z = 0.017f;
                wx = 0.097f;
                wy = 0.253f;
                wz = 0.028f;
                c = 11214;
                frame.add(new Box(x, scale * y, scale * z, scale * wx, scale * wy, scale * wz, c));

                // Inside this loop position and size are scaled before the Box call, and the three
                // extra arguments 0.785, 0, 0 are passed unscaled.
                for (float braceY : new float[]{-0.414f, -0.3f}) {
                    x = side * 0.169f * scale;
                    y = braceY * scale;
                    z = -0.135f * scale;
                    c = 91;
                    float cornerWidth = 0.052f * scale;
                    float cornerHeight = 0.052f * scale;
                    float cornerDepth = 0.027f * scale;
                    float diagonalX = 0.785f;
                    float diagonalY = 0.0f;
                    float diagonalZ = 0.0f;
                    frame.add(new Box(x, y, z, cornerWidth, cornerHeight, cornerDepth, c, diagonalX, diagonalY,
                            diagonalZ));
                }
            }

            float[][] left = new float[8][3];
            float[][] right = new float[8][3];

            // Eight points at 45-degree steps; their y and z come from StringUtil.mix over the
            // cosine and sine, and the left and right rings share them at x = -0.142 * scale and
            // +0.142 * scale.
            for (int r = 0; r < 8; r++) {
                double a = r * (Math.PI / 4);
                float bottomY = 0.086f;
                float topY = -0.036f;
                float bottomZ = 0.086f;
                float topZ = -0.086f;
                float ringY = StringUtil.mix((float) Math.cos(a), bottomY, topY, scale);
                float ringZ = StringUtil.mix((float) Math.sin(a), bottomZ, topZ, scale);
                left[r] = new float[]{-0.142f * scale, ringY, ringZ};
                right[r] = new float[]{0.142f * scale, ringY, ringZ};
            }

            c = 39228;
            // The band joins the two rings point by point, and the two end fans take opposite
            // flags.
            addRing(envelope, left, right, c, true);
            addFan(envelope, left, 39212, false);
            addFan(envelope, right, 39212, true);
            return stayMeshes[i] = createMesh(frame, envelope);
        }
    }

    /*
     * Builds the scene's procedural meshes on demand and keeps each one in a field or array slot, so
     * later calls return the same ModelData instance. Each procedural getter fills an ArrayList of Box
     * parts, directly or through helpers, hands it to buildModel once and stores the result. Numbered
     * variants use slot n-1, and the two rudder variants use slots 0 and 1. loadRig works differently:
     * it loads a named model through ModelData.load, attaches the per-slot arrays from RigData and
     * keeps the model in cache.
     */
    /**
     * Built once from the parts that addWheelRims adds when called with 0,0,0 and 1.0f.
     */
    public final ModelData mastMesh() {
        if (mastMesh == null) {
            ArrayList<Box> p=new ArrayList<>();
            addWheelRims(p,0,0,0,1.0f);
            mastMesh=buildModel(p);
        }
        return mastMesh;
    }

    /**
     * n is 1-based: variant n lives in grilleMeshes[n-1], so an n of 0 or less throws
     * ArrayIndexOutOfBoundsException.
     */
    public final ModelData hull(int n) {
        if (grilleMeshes[n-1]==null) {
            ArrayList<Box> p=new ArrayList<>();
            p.add(new Box(0,0,-0.430f,0.250f,3.540f,0.440f, 8353, 0,0.09f,0));
            for (int i=0;i<7;i++) {
                // Row i sits at gy=(i-3)*0.49, and its width shrinks by 0.23 per step away from
                // the middle: i=3 gives gy=0 and gw=1.67, while i=0 gives gy=-1.47 and gw=0.98.
                float gy=(i-3)*0.49f, gw=1.67f-Math.abs(i-3)*0.23f, gz=-0.190f+(i-3)*0.035f; p.add(new Box(0,gy,gz,gw,0.124f,0.17f,8353));
                for (int side : new int[]{-1,1}) {
                    // Length mixes row, side and n so that the variants differ. For i=0, side=-1,
                    // n=1 the index is (0-1+1+3)%5=3, so len=0.47+3*0.114=0.812; because
                    // (0-1+1)%4==0, it is then cut to 0.812*0.49, about 0.398.
                    float len=0.47f+((i*7+side+n+3)%5)*0.114f;
                    // every fourth side piece is cut short
                    if ((i+side+n)%4==0) len*=0.49f;
                    // The trailing -side*0.38f flips sign with side, so the left and right pieces
                    // mirror each other.
                    p.add(new Box(side*gw*0.44f,gy,gz,0.183f,0.147f,len,9375, 0,0,-side*0.38f));
                    p.add(new Box(StringUtil.mix(len,0.14f,gw*0.44f,side),gy-0.039f,len*0.88f+gz,0.12f,0.17f,0.11f,11214, 0,0.12f,-side*0.42f));
                }
            }
            // Four stepped bars on the negative-x side. Each one is 0.18 lower in y, 0.16 higher
            // in z and 0.36 shorter than the one before, and they alternate between two color
            // codes.
            for (int i=0;i<4;i++) { float gy=-0.47f-i*0.18f, gz=-0.08f+i*0.16f; p.add(new Box(-0.74f-i*0.025f,gy,gz,0.11f,1.84f-i*0.36f,0.139f,i%2==0?9373:8353, -0.14f,0.08f,0.15f)); }
            for (int i=0;i<3;i++) { p.add(new Box(0.58f+i*0.038f,0.75f+i*0.1f,i*0.14f,0.11f,1.43f-i*0.36f,0.13f,9373, -0.22f,-0.14f,-0.1f)); }
            p.add(new Box(0.17f,-0.51f,-0.140f,0.240f,0.240f,1.8f,8353, 0,0.46f,0.24f));
            p.add(new Box(0,-0.65f,1.14f,0.29f,0.27f,0.17f,9916,0,0.46f,0.24f));
            p.add(new Box(0.17f,-1.11f,0.20f,0.16f,1.13f,0.13f,9375,0.85f,-0.13f,0));
            grilleMeshes[n-1] = buildModel(p);
        }
        return grilleMeshes[n-1];
    }

    // Loads the native rig model of a slot; the plain variant also preloads its paired alternate model.
    public final ModelData loadRig(int id, boolean alternate) {
        // alpha stays null unless some face is masked, so a model with no masked faces keeps its
        // faceAlphas untouched.
        int[] alpha = null;
        // Ids outside 0 to 3 return null without touching the cache.
        if (id >= 0 && id < 4) {
            // For id=2, base=4: a plain request uses slot 4 and an alternate request uses slot 5.
            int base = id * 2;
            int slot = base + (alternate ? 1 : 0);
            int altSlot = base + 1;
            int v = 0;
            // A plain request with an empty alternate slot loads the alternate model by name and
            // discards the result. cache[altSlot] stays null, so this load repeats on every such
            // call until an alternate request fills the slot.
            if (!alternate && cache[altSlot] == null) {
                ModelData.grabModel(RigData.rigs[altSlot].modelId, false, true);
            }
            if (cache[slot] == null) {
                NativeRig rig = RigData.rigs[slot];
                ModelData model = ModelData.grabModel(rig.modelId, false, true);
                // A null load leaves the slot empty, so the method returns null and tries again on
                // the next call.
                if (model != null) {
                    byte[] topology = (byte[]) rig.topology;
                    // Topology carries one byte per face. A length mismatch throws
                    // IllegalStateException before any rig array is attached.
                    if (model.triangleCount != topology.length) {
                        throw new IllegalStateException("Native rig topology for sailing model " + rig.modelId);
                    }
                    model.rigTopology = topology;
                    model.rigPivots = (float[]) rig.positions;
                    model.rigShapes = (float[]) rig.normals;
                    model.rigGroups = (byte[]) rig.groups;
                    model.damageMasts = (float[]) rig.weights;
                    model.rigMask = RigData.liveries[slot];
                    // masked faces get alpha 255
                    for (; v < model.triangleCount; v++) {
                        // The first masked face clones the existing alpha array, or starts a
                        // zeroed one, so the loaded array is never changed in place.
                        if (model.rigMask[v] == 1) {
                            if (alpha == null) {
                                int[] existing = model.faceAlphas;
                                alpha = existing == null ? new int[model.triangleCount] : existing.clone();
                            }
                            alpha[v] = 255;
                        }
                    }
                    if (alpha != null) {
                        model.faceAlphas = alpha;
                    }
                    // Current, blend and target colors start as separate copies of the base colors
                    // (attrA). computeBounds runs only after every array is set, and the model is
                    // cached after that.
                    model.altTypesA = model.attrA.clone();
                    model.altTypesB = model.attrA.clone();
                    model.altTypesC = model.attrA.clone();
                    model.computeBounds();
                    cache[slot] = model;
                }
            }
            return cache[slot];
        }
        return null;
    }

    /**
     * Stored in hoodMesh and built on the first call from the parts addGrille adds at the origin.
     */
    public final ModelData pennant() {
        if (hoodMesh == null) {
            ArrayList<Box> p = new ArrayList<>();
            addGrille(p, 0, 0, 0);
            hoodMesh = buildModel(p);
        }
        return hoodMesh;
    }

    /**
     * Makes a plain-variant load and drops the return value. It fills cache[id*2] and triggers the
     * alternate preload.
     */
    public final void preloadRig(int id) {
        loadRig(id, false);
    }

public final ModelData capstan() {
    if (capstanMesh == null) {
        ArrayList<Box> p = new ArrayList<>();
        // eight alternating spokes around the hub
        for (int i = 0; i < 8; i++) {
            // Spokes step by a quarter of π at radius 0.225. For example, i=2 gives a=π/2, which
            // places that spoke at (0, -0.225).
            float a = (float)(i * Math.PI / 4.0);
            p.add(new Box((float)Math.cos(a) * 0.225f,(float)-Math.sin(a) * 0.225f, -0.045f, 0.096f, 0.185f, 0.110f,
                    i % 2 == 0 ? 0x33D3 : 10434, a, 0f, 0f));
        }
        p.add(new Box(0, 0, -0.260f, 0.041f, 0.043f, 0.360f, 9916));

        p.add(new Box(0, 0, 0.042f, 0.058f, 0.058f, 0.105f, 0x005B));

        p.add(new Box(0, 0, 0.137f, 0.151f, 0.142f, 0.075f, 0x63C9, 0.785f, 0, 0));
        capstanMesh = buildModel(p);
    }
    return capstanMesh;
}

    public final ModelData ship(int n) {
        // Variant n (1-based) returns its cached plate at once; otherwise the whole mesh is
        // assembled below.
        if (plateParts[n-1]!=null) return plateParts[n-1];
        ArrayList<Box> p=new ArrayList<>();
        // n==1 picks one set of hull, trim and gold color codes, and every other n shares the
        // second set. Later parts add small offsets to these bases.
        int hull=n==1?9380:7337, trim=n==1?27549:3514, gold=n==1?13262:11724;
        // Five boundaries split the length into four plank segments.
        float[] tr={-3.5f,-1.82f,-0.14f,1.64f,3.48f};
        p.add(new Box(0,-0.02f,-0.35f,0.49f,7.21f,0.31f,8353));
        // staggered planking: odd rows shift their joints
        for (int r=0;r<9;r++) { float x=(r-4)*0.368f; for (int c=0;c<4;c++) { float zhi=tr[c+1], zlo=tr[c]; if ((r&1)==1) { if(c>0)zlo+=0.28f; if(c<3)zhi+=0.28f; } int g=(n*11+(c*29+r*17))%18; float centre=(zlo+zhi)*0.5f, span=zhi-zlo; p.add(new Box(x,centre,-0.105f,0.351f,span-0.017f,0.105f,hull+g)); for (int s : new int[]{-1,1}) p.add(new Box(x+0.118f,centre+s*(span*0.5f-0.087f),-0.007f,0.031f,0.031f,0.017f,91)); }}
        // Nine stations bound eight bays along the length.
        float[] yb={-3.49f,-2.77f,-1.82f,-0.86f,0.28f,1.29f,2.32f,3.03f,3.51f};
        for (int b=0;b<8;b++) {
// One bay per side becomes a door that keeps only the two lowest of its five boards; for n=1 these
// are bay 2 on the +1 side and bay 5 on the -1 side. Boards with |cy| beyond 2.4 are pulled
// inward, the top board uses trim, and the middle board gets a cap.
float d0=yb[b], d1=yb[b+1], cy=(d0+d1)*0.5f; for (int s : new int[]{-1,1}) { boolean door=(b==n+1&&s>0)||(b==6-n&&s<0); for (int a=0;a<5;a++) { if (!door || a<=1) { float x=s*(1.61f+a*0.087f-Math.max(0f,Math.abs(cy)-2.4f)*0.16f), z=0.095f+a*0.214f, lid=(d1-d0-0.038f); int g=(a*11+b*7+s+n)%15; p.add(new Box(x,cy,z,0.132f,lid,0.212f,a==4?trim:hull+g, -cy*s*0.085f,0,-s*0.31f)); if (a==2) p.add(new Box(x+s*0.013f,cy,z+0.201f,0.157f,lid,0.039f,8353, -cy*s*0.085f,0,-s*0.31f)); }}
    // Door bays get a short 0.63 post. Other bays vary with (b+n)%4: for example, b=0 and n=1 give
    // 1.24+0.076=1.316.
    float post=door?0.63f:((b+n)%4)*0.076f+1.24f;
    p.add(new Box(s*1.59f,d0,0.020f,0.210f,0.150f,post,hull+19, 0,0,s*0.19f));
    p.add(new Box(StringUtil.mix(n,0.098f,1.58f,s),d0,post-0.02f,0.2f,0.151f,0.124f,hull+12, 0,s*0.24f,s*0.34f));
    p.add(new Box(s*1.38f,d0,0.04f,0.3f,0.18f,0.12f,91)); }}
for (int s : new int[]{-1,1}) {
    for (int k=0;k<5;k++) p.add(new Box(s*1.11f,0.28f,k*0.23f+0.044f,0.91f,0.19f,0.223f,(k*9+n)%13+(hull+13)));
    p.add(new Box(s*0.7f,0.28f,0.025f,0.102f,0.234f,1.61f,trim));
    p.add(new Box(s*1.44f,0.28f,0.025f,0.16f,0.24f,1.58f,trim));
    for (float z : new float[]{0.2f,0.69f,1.34f}) p.add(new Box(s*0.705f,0.155f,z,0.163f,0.066f,0.084f,gold));
    p.add(new Box(s*1.17f,-3.5f,0.04f,0.190f,0.15f,1.75f,hull+9));
    p.add(new Box(s*1.25f,-3.48f,1.52f,0.72f,0.18f,0.15f,hull+18, s*0.095f,0.12f,s*0.17f));
    p.add(new Box(s*1.51f,3.4f,0.01f,0.38f,0.42f,1.03f,hull));
    // odd is 0 or 1 as a float, so alternate k values get the taller 0.58 piece and a different
    // scaleOffset input.
    for (int k=0;k<4;k++) { float odd=k%2; p.add(new Box(StringUtil.mix(odd,0.26f,1.03f,s),s*0.087f+(k*0.46f+-1.76f),0.015f,0.11f,odd*0.21f+0.37f,0.08f,k*3+(hull+5), s*0.47f,0,s*0.11f)); }
}
        p.add(new Box(0,0.28f,1.62f,3.23f,0.189f,0.195f,hull+17));
        p.add(new Box(0,3.43f,0.07f,2.81f,0.235f,0.24f,trim));
        p.add(new Box(-1.22f,2.43f,0.02f,0.61f,0.62f,0.51f,hull+9, 0,0.07f,0.11f));
        p.add(new Box(-1.14f,2.22f,0.32f,0.49f,0.11f,0.067f,gold, 0,0,-0.05f));
        float[][] rail={{-0.38f,-3.08f,0.13f},{-0.49f,-2.32f,0.047f},{-0.35f,-1.53f,0.037f},
                {-0.46f,-0.66f,0.043f},{-0.34f,0.12f,0.046f},{-0.46f,0.87f,0.04f},{-0.27f,1.28f,0.058f},
                {0.02f,1.68f,0.043f},{0.55f,1.98f,0.051f}};
        // Passes each consecutive pair of the nine rail points to addQuad, eight calls in all.
        for (int k=1;k<9;k++) { float[] a0=rail[k-1], a1=rail[k]; addQuad(p,a0[0],a0[1],a0[2],a1[0],a1[1],a1[2],0.041f,9916); }
        for (float y : new float[]{-2.78f,-1.26f,-0.46f,0.91f,1.78f}) {
            // The parity of round(100y)+n picks the side, and Java's % keeps the sign. With
            // y=-2.78 and n=1, -277%2 is -1, so side=+1; with n=2 the result is 0, so side=-1.
            float side=(Math.round(100.0f*y)+n)%2==0?-1.0f:1.0f;
            addQuad(p,side*1.41f,y,0.14f,side*1.78f,y+0.28f,0.77f,0.051f,hull+13);
        }
        for (float y : new float[]{-2.93f,1.91f}) {
            float x=y<0.0f?-1.44f:1.48f;
            p.add(new Box(x,y,0.68f,0.23f,0.24f,0.38f,91));
            p.add(new Box(x,y,0.74f,0.186f,0.269f,0.235f,gold+7));
            p.add(new Box(x,y,0.74f,0.269f,0.186f,0.235f,gold+9));
            p.add(new Box(x,y,1.04f,0.263f,0.269f,0.075f,91));
        }
        int patch=n==1?25506:23205;
        int[] strandColors={21920,23973,26536};
        // scattered patches, kept clear of the centre line
        for (int k=0;k<19;k++) {
            // For k=1: x=17*0.261-3.0=1.437 and y=23*0.25-3.88=1.87.
            float x=k*17%23*0.261f+-3.0f, y=k*23%31*0.25f+-3.88f;
            // The k=1 patch falls inside ±1.74, so it moves to 1.437*0.35+1.74, about 2.243,
            // keeping its sign.
            if (Math.abs(x)<1.74f) x=Math.copySign(Math.abs(x)*0.35f+1.74f,x);
            p.add(new Box(x,y,-0.28f,k%4*0.18f+0.71f,k%3*0.21f+0.56f,0.24f,k*5%19+patch, k*0.41f,0.17f,-0.13f));
            if (k%2==0) {
                // Even k add five strands around the patch, colored by (k+j+n)%3 from the
                // three-entry palette.
                for (int j=0;j<5;j++) { float dx=(j-2)*0.09f; addQuad(p,dx*0.34f+x,y,-0.09f,dx*1.4f+x,j*0.032f+(y-0.12f),(j*3+k)%5*0.104f+0.29f,0.056f,strandColors[(k+j+n)%3]); }
            }
        }
        p.add(new Box(0.02f,-3.64f,-0.31f,4.05f,1.22f,0.22f,patch+8, 0.04f,0,0));
        p.add(new Box(0.01f,3.62f,-0.31f,3.85f,1.04f,0.21f,patch+7, -0.07f,0,0));
        return plateParts[n-1]=buildModel(p);
    }

   public final ModelData rudder(boolean fatigue) {
        // fatigue selects quadParts[1], otherwise quadParts[0]; each variant is built once.
        if (quadParts[fatigue ? 1 : 0] == null) {
            ArrayList<Box> p = new ArrayList<>();
            if (!fatigue) {
                p.add(new Box(0, 0, 0.010f, 1.010f, 0.670f, 0.089f, 91));
                p.add(new Box(0, 0, 0.095f, 0.960f, 0.585f, 0.063f, 8353));
                float[] s0 ={-1f,1f};
for (float sx : s0) {
    p.add(new Box(sx*0.442f,0,0.145f,0.097f,0.630f,0.310f, 9384));
    p.add(new Box(0,sx*0.282f,0.145f,0.891f,0.088f,0.310f, 9385));
    p.add(new Box(0.340f*sx,0.280f,0.351f, 0.104f,0.092f,0.138f,91));
}
p.add(new Box( 0,0.440f,0.422f, 0.976f,0.606f,0.086f, 9388, 0, 1.12f,0));
p.add(new Box( 0,-0.339f,0.254f, 0.282f,0.061f,0.155f, 91));
            } else {
                p.add(new Box(0, 0, 0.020f, 1.030f, 0.670f, 0.085f, 91));
                p.add(new Box(0, 0, 0.095f, 0.980f, 0.620f, 0.390f, 9386));
                // Five slats, i=-2..2. Depth shrinks by 0.031 per step away from the middle, the
                // color code rises by 4 per step, and the value i*0.12 varies by slat.
                for (int i = -2; i <= 2; i++)
                p.add(new Box(0,i*0.145f,0.480f,0.980f,0.145f,0.150f-Math.abs(i)*0.031f, Math.abs(i)*4+9388, 0,i*0.120f,0));
                float[] s ={-1f,1f};
 for (float sx : s) {
    p.add(new Box(sx*0.400f, 0,0.095f, 0.126f, 0.679f,0.061f, 13267));
    p.add(new Box(sx*0.400f, -0.320f,0.152f, 0.105f,0.052f,0.344f,13267));
    // Side caps follow the same slat spacing, depth taper and i*0.12 value as the loop above.
    for (int i=-2;i<=2;i++) p.add(new Box(sx*0.400f, i*0.145f, 0.629f-Math.abs(i)*0.031f, 0.103f,0.153f,0.038f, 13267, 0,i*0.12f,0));
}
                p.add(new Box( 0, -0.344f, 0.244f, 0.430f, 0.059f, 0.192f, 91));
                p.add(new Box( 0, -0.383f, 0.251f, 0.269f, 0.059f, 0.183f, 25544));
                p.add(new Box( 0, -0.429f, 0.316f, 0.096f, 0.032f, 0.086f, 13267, 0,0,0.780f));
p.add(new Box( 0,-0.430f,0.246f, 0.057f,0.034f,0.082f, 91));
                p.add(new Box( 0,  0.004f,0.647f, 0.173f,0.173f,0.032f, 25544,0.785f,0,0));
                p.add(new Box( 0,  0.004f,0.679f, 0.068f,0.112f,0.017f, 13267, 0,0,0));
            }
            quadParts[fatigue ? 1 : 0] = buildModel(p);
        }
        return quadParts[fatigue ? 1 : 0];
    }

    public final ModelData wheel() {
        if (wheelMesh==null) {
            ArrayList<Box> p=new ArrayList<>();
            for (int i=0;i<8;i++) {
                float a=(float)(i*Math.PI/4);
                // Eight segments at radius 0.235 with matching bands at 0.281. The angle a sets
                // both their position and the first of the trailing Box arguments, and the
                // segments alternate between two color codes.
                p.add(new Box((float)Math.sin(a)*0.235f,(float)Math.cos(a)*0.235f,-0.040f,0.210f,0.140f,0.300f,i%2==0?8353:9373, a,0,0));
                p.add(new Box((float)Math.sin(a)*0.281f,(float)Math.cos(a)*0.281f,0.032f,0.235f,0.050f,0.074f,91, a,0,0)); }
            
                p.add(new Box(0,0,0.118f,0.400f,0.400f,0.090f,10962,0.785f,0,0));
            p.add(new Box(0,0,0.266f,0.106f,0.107f,0.270f,11214));
            p.add(new Box(0,0,0.305f,0.114f,0.116f,0.061f,10451));
            for (float x:new float[]{-0.055f,0.055f}) p.add(new Box(x,0,0.424f,0.032f,0.057f,0.108f,91));
            p.add(new Box(0,0,0.470f,0.142f,0.057f,0.037f,91));
            wheelMesh=buildModel(p);
        }
        return wheelMesh;
    }

    /*
     * Builds and caches ModelData meshes for aircraft parts out of lists of Box and Quad primitives.
     * Each public method first checks its own field or array slot. Only when that slot is empty does
     * it assemble primitives, pass them to buildModel or createMesh, store the result and return it,
     * so later calls with the same arguments get the same instance. Ring-shaped parts come from point
     * rings made by makePolygonRing or makeCirclePoints3: point p and its wrapped successor on two
     * neighbouring rings become one quad. Some frame and wing variants move their vertices after
     * creation and call computeBounds before the result is cached.
     */
	
	/**
	 * Builds the model once from seven- and ten-argument Box entries only, with no Quad list, and
	 * caches it in cockpitModel.
	 */
	public final ModelData buildCockpitModel()
	{
		if (cockpitModel == null)
		{
			ArrayList<Box> colored = new ArrayList<Box>();
			colored.add(new Box(0, 0, 0.012F, 0.71F, 0.455F, 0.04F, 27039));
			
			colored.add(new Box(0.022F, 0, 0.052F, 0.654F, 0.407F, 0.105F, 10454));
			colored.add(new Box(0, 0, 0.157F, 0.71F, 0.455F, 0.045F, 27039));
			colored.add(new Box(-0.328F, 0, 0.018F, 0.089F, 0.463F, 0.197F, 27027));
			
			// side takes only -1 and 1, so each box in the loop is added twice, once per mirrored
			// offset.
			for (int side = -1; side <= 1; side += 2)
			{
				float s = side;
				colored.add(new Box(-0.276F, 0.164F * s, 0.199F, 0.142F, 0.107F, 0.025F, 8636));
				colored.add(new Box(0.309F, 0.146F * s, 0.199F, 0.094F, 0.067F, 0.031F, 11214));
				colored.add(new Box(0.349F, 0.146F * s, 0.066F, 0.042F, 0.067F, 0.153F, 8636));
			}
			
			// These two boxes pass three extra arguments, 0.785 in the first; the boxes after them
			// use the plain seven-argument form again.
			colored.add(new Box(-0.035F, 0, 0.201F, 0.188F, 0.188F, 0.021F, 11214, 0.785F, 0, 0));
			colored.add(new Box(-0.035F, 0, 0.221F, 0.147F, 0.147F, 0.012F, 27039, 0.785F, 0, 0));
			colored.add(new Box(-0.035F, 0, 0.233F, 0.042F, 0.183F, 0.011F, 10464));
			colored.add(new Box(-0.035F, 0, 0.234F, 0.139F, 0.034F, 0.011F, 11214));
			
			cockpitModel = buildModel(colored);
		}
		
		return cockpitModel;
	}

	
	
	/**
	 * Caches in bowMesh, not in a field named after the method; callers of buildCanopyModel
	 * and any direct reader of bowMesh share the one instance.
	 */
	public final ModelData buildCanopyModel()
	{
		if (bowMesh == null)
		{
			ArrayList<Box> colored = new ArrayList<Box>();
			colored.add(new Box(0, 0, 0.03F, 0.215F, 0.12F, 0.06F, 91));
			colored.add(new Box(0, 0, 0.129F, 0.088F, 0.078F, 0.2F, 11214));
			colored.add(new Box(0, 0, 0.225F, 0.256F, 0.072F, 0.052F, 91));
			bowMesh = buildModel(colored);
		}
		return bowMesh;
	}

	
	
	/**
	 * Valid indices run from 1 to bodyCache.length and map to slot index - 1; anything outside
	 * returns null without building. Index 1, 2 and 3 pick the colors 27039, 35896 and 10945; any
	 * other valid index, 4 included, gets 2474. Index 4 alone adds the extra spoilers, and indices
	 * above 4 get none of the optional parts.
	 */
	public final ModelData getIndexedModel(int index)
	{
		if (index < 1 || index > bodyCache.length)
			return null;
		
		int cacheIndex = index - 1;
		ModelData frameModel = bodyCache[cacheIndex];
		
		if (frameModel != null)
			return frameModel;
		
		boolean coil = index == 1;
		boolean mandala = index == 2;
		boolean orb = index == 3;
		boolean strider = index == 4;
		int aircraft = coil ? 27039 : mandala ? 35896 : orb ? 10945 : 2474;
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		aircraftColored.add(new Box(0, 0, 0.012F, 0.51F, 0.365F, 0.048F, 8353));
		for (int side = -1; side <= 1; side += 2)
		{
			float s = side;
			for (int i = 0; i < 3; i++)
			{
				// the top row takes the model's own color
				int color = i * 3 + (i == 2 ? aircraft : 9373);
				
				aircraftColored.add(new Box(0, 0.165F * s, 0.063F + i * 0.082F, 0.492F, 0.035F, 0.077F, color));
				aircraftColored.add(new Box(0.235F * s, 0, 0.063F + i * 0.082F, 0.04F, 0.337F, 0.077F, color - 4));
			}
			
			aircraftColored.add(new Box(0.246F * s, 0, 0.284F, 0.034F, 0.366F, 0.036F, aircraft));
			aircraftColored.add(new Box(0, 0.174F * s, 0.284F, 0.511F, 0.036F, 0.036F, aircraft));
			
			for (int end = -1; end <= 1; end += 2)
			{
				float y = end * 0.17F;
				float x = s * 0.208F;
				aircraftColored.add(new Box(x, y, 0.035F, 0.068F, 0.057F, 0.29F, 7600));
				// Pushes the small box outward to 1.18 times the post's y, so ±0.17 becomes about
				// ±0.2006; index 2 uses color 91 here, the others 11214.
				aircraftColored.add(new Box(x, y * 1.18F, 0.231F, 0.032F, 0.014F, 0.032F, mandala ? 91 : 11214));
			}
			
			
			float tipX = s * 0.264F;
			float tipY = 0.095F;
			float tipSpread = 0.068F;
			float tipThickness = 0.029F;
			// These three calls chain end to end (-tipY to -tipSpread, across to +tipSpread, then
			// to +tipY) to form one bent strip at each side's tipX.
			addQuad(aircraftColored, tipX, -tipY, 0.25F, tipX, -tipSpread, 0.152F, tipThickness, 8375);
			addQuad(aircraftColored, tipX, -tipSpread, 0.152F, tipX, tipSpread, 0.152F, tipThickness, 8375);
			addQuad(aircraftColored, tipX, tipSpread, 0.152F, tipX, tipY, 0.25F, tipThickness, 8375);
		}
		
		if (coil || mandala)
		{
			addWheelArches(aircraftTriangle, -0.127F, 0.027F, 0.277F, 0.08F);
			if (mandala)
			{
				addWheelArches(aircraftTriangle, 0.044F, -0.062F, 0.264F, 0.084F);
				addWheelArches(aircraftTriangle, 0.112F, 0.085F, 0.295F, 0.079F);
			}
			
		}
		
		if (coil || orb)
		{
			// Index 1 gets 2 boxes and index 3 gets 5. Colors cycle through 7609, 7615 and 7621
			// via i % 3 * 6, so i = 3 repeats 7609. Only index 3 passes the 0.24 rotation
			// argument.
			int mandalaCount = coil ? 2 : 5;
			for (int i = 0; i < mandalaCount; i++)
				aircraftColored.add(new Box(0.111F - i * 0.043F, (i % 2) * 0.03F - 0.02F, 0.247F + i * 0.023F, 0.08F, 0.335F, 0.04F, i % 3 * 6 + 7609, orb ? 0.24F : 0.0F, 0, 0));
		}
		
		if (coil || strider)
		{
			addSpoiler(aircraftColored, aircraftTriangle, 0.033F, -0.076F, 0.233F, 0.95F);
			if (strider)
			{
				addSpoiler(aircraftColored, aircraftTriangle, -0.13F, -0.05F, 0.239F, 1);
				addSpoiler(aircraftColored, aircraftTriangle, 0.128F, 0.068F, 0.23F, 1.03F);
				addSpoiler(aircraftColored, aircraftTriangle, -0.045F, 0.091F, 0.27F, 0.91F);
			}
		}
		
		
		// createMesh receives both the box list and the quad list, even when no arches or spoilers
		// added any quads.
		frameModel = createMesh(aircraftColored, aircraftTriangle);
		bodyCache[cacheIndex] = frameModel;
		return frameModel;
	}

	
	
	/**
	 * Two mirrored side boxes, three slats at y = -0.145, 0 and 0.145 colored 7596, 7600 and 7604,
	 * and one edge box, built once into bodyPart.
	 */
	public final ModelData buildTailModel()
	{
		if (bodyPart != null)
			return bodyPart;
		
		ArrayList<Box> colored = new ArrayList<Box>();
		
		for (int side = -1; side <= 1; side += 2)
			colored.add(new Box(0.205F * side, 0, 0, 0.093F, 0.51F, 0.055F, 8353));
		for (int i = -1; i <= 1; i++)
			colored.add(new Box(0, i * 0.145F, 0.055F, 0.651F, 0.139F, 0.047F, i * 4 + 7600));
		
		colored.add(new Box(0, -0.226F, 0.027F, 0.647F, 0.034F, 0.046F, 27039));
		bodyPart = buildModel(colored);
		return bodyPart;
	}

	

	/**
	 * archetype indexes frameModels directly, with no range check here. Archetypes 0 and 6 are
	 * cached as built; every other archetype is built the same way and then tilted before caching.
	 * Only 6 uses the wider tail ring and the two-tone nose cap.
	 */
	public final ModelData getFrameModel(int archetype)
	{
		if (frameModels[archetype] != null)
			return frameModels[archetype];
		
		float[][] frontRing5 = makePolygonRing(0, 0, 0.02F, 0.155F, 0.155F, 8);
		float[][] frontRing3 = makePolygonRing(0, 0, 0.057F, 0.171F, 0.171F, 8);
		float[][] midFrontRing = makePolygonRing(0, 0, 0.297F, 0.205F, 0.205F, 8);
		float[][] midRearRing = makePolygonRing(0, 0, 0.345F, 0.213F, 0.213F, 8);
		float[][] rearRing = makePolygonRing(0, 0, 0.345F, 0.177F, 0.177F, 8);
		boolean wide = archetype == 6;
		float tailX = wide ? 0.284F : 0.059F;
		float tailY = wide ? 0.168F : 0.128F;
		float[][] bowRing = makePolygonRing(0, 0, tailX, tailY, tailY, 8);
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		for (int i = 0; i < 8; i++)
		{
			// Wraps the last ring point back to the first, so 8 points give 8 quads per band and
			// the surface closes.
			int next = (i + 1) % 8;
			aircraftTriangle.add(new Quad(frontRing5[i], frontRing5[next], frontRing3[next], frontRing3[i], 91, true));
			int color = i % 2 == 0 ? 9373 : 8353;
			
			aircraftTriangle.add(new Quad(frontRing3[i], frontRing3[next], midFrontRing[next], midFrontRing[i], color, true));
			aircraftTriangle.add(new Quad(midFrontRing[i], midFrontRing[next], midRearRing[next], midRearRing[i], 11214, true));
			aircraftTriangle.add(new Quad(midRearRing[i], midRearRing[next], rearRing[next], rearRing[i], 11214, true));
			// The last band passes false where the other bands pass true, as do the tail cap quads
			// below.
			aircraftTriangle.add(new Quad(rearRing[i], rearRing[next], bowRing[next], bowRing[i], 8353, false));
		}
		
		// The nose point takes its z from bowRing and the tail point from frontRing5, and both sit
		// on the axis at x = y = 0.
		float[] nose = {0, 0, bowRing[0][2]};
		float[] tail = {0, 0, frontRing5[0][2]};
		// each cap quad spans three ring points, so step by two
		for (int i = 0; i < 8; i += 2)
		{
			// i = 0, 2, 4, 6 gives four fan quads that cover all 8 ring points; at i = 6 the third
			// point wraps to index 0. When wide, only the i = 2 quad gets 35793.
			aircraftTriangle.add(new Quad(nose, bowRing[i], bowRing[i + 1], bowRing[(i + 2) % 8], wide ? (i == 2 ? 35793 : 36146) : 8353, true));
			aircraftTriangle.add(new Quad(tail, frontRing5[i], frontRing5[i + 1], frontRing5[(i + 2) % 8], 8353, false));
		}
		
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		aircraftColored.add(new Box(-0.215F, 0, 0.257F, 0.05F, 0.074F, 0.059F, 91));
		aircraftColored.add(new Box(0.215F, 0, 0.257F, 0.05F, 0.074F, 0.059F, 91));
		addQuad(aircraftColored, -0.219F, 0, 0.29F, -0.134F, 0, 0.465F, 0.028F, 91);
		addQuad(aircraftColored, -0.134F, 0, 0.465F, 0.134F, 0, 0.465F, 0.03F, 91);
		addQuad(aircraftColored, 0.134F, 0, 0.465F, 0.219F, 0, 0.29F, 0.028F, 91);
		
		ModelData frameModel = createMesh(aircraftColored, aircraftTriangle);
		
		if (wide || archetype == 0)
		{
			frameModels[archetype] = frameModel;
			return frameModel;
		}
		
		// tilt the frame about a pivot at -61.44 by an angle that grows with the archetype
		double tilt = archetype * 1.68D / 5;
		double sin = Math.sin(tilt);
		double cos = Math.cos(tilt);
		for (int i = 0; i < frameModel.vertexCount; i++)
		{
			// Derivation check: at zero tilt, y = -61.44 - (-getY - 61.44) = getY and z = the
			// old z, so the formula leaves vertices unchanged and only the sin and cos
			// terms move them.
			float y = -frameModel.getY(i) - 61.44F;
			float z = frameModel.getZ(i);
			frameModel.setY(i, (float) (-61.44F - y * cos + z * sin));
			frameModel.setZ(i, (float) (y * sin + z * cos));
		}
		
		// Called only after the vertex loop, so bounds are computed from the moved vertices and
		// not from the freshly built mesh.
		frameModel.computeBounds();
		frameModels[archetype] = frameModel;
		return frameModel;
	}

	
	
	/**
	 * Archetype 4 ignores flight and always returns the single roofMesh. Other archetypes use
	 * arcMeshes[archetype - 1][flight], so archetype 0 would index -1. Archetype 2 is wide,
	 * archetype 3 is strider, and archetype 1 takes the default branches.
	 */
	public final ModelData getWingModel(int archetype, int flight)
	{
		if (archetype == 4)
		{
			if (roofMesh != null)
				return roofMesh;
			
			ArrayList<Box> aircraftColored = new ArrayList<Box>();
			ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
			
			int[] sideSigns = {-1, 1};
			for (int i = 0; i < 2; i++)
			{
				float x = sideSigns[i] * 0.53F;
				float[][] roofRing1 = makeCirclePoints3(x, -0.73F, -0.05F, 0.11F, 0.1F, 0.11F);
				float[][] roofRing2 = makeCirclePoints3(x, -0.55F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing3 = makeCirclePoints3(x, -0.44F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing4 = makeCirclePoints3(x, 0.44F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing5 = makeCirclePoints3(x, 0.55F, -0.05F, 0.2F, 0.18F, 0.2F);
				float[][] roofRing6 = makeCirclePoints3(x, 0.73F, -0.05F, 0.11F, 0.1F, 0.11F);
				float[][][] ribs = {
						roofRing1, roofRing2, roofRing3, roofRing4, roofRing5, roofRing6
				};
				
				// Six ribs give five bands. Bands 1 and 3 use 9924 and the rest use 7591, each
				// shifted by 0, 3 or 6 as p cycles.
				for (int j = 0; j < ribs.length - 1; j++)
				{
					for (int p = 0; p < ribs[j].length; p++)
					{
						int index = (p + 1) % ribs[j].length;
						int color = j == 1 || j == 3 ? 9924 : 7591;
						
						color += p % 3 * 3;
						aircraftTriangle.add(new Quad(ribs[j][p], ribs[j][index], ribs[j + 1][index], ribs[j + 1][p], color, false));
					}
				}
				
				addFan(aircraftTriangle, roofRing1, 8353, true);
				addFan(aircraftTriangle, roofRing6, 8353, false);
				aircraftColored.add(new Box(sideSigns[i] * 0.37F, 0, 0.13F, 0.12F, 0.72F, 0.46F, 6855));
			}
			
			// Added after the side loop, so the center box and cockpit appear once rather than per
			// side.
			aircraftColored.add(new Box(0, 0, 0.03F, 1.13F, 0.86F, 0.13F, 91));
			addCockpit(aircraftColored, aircraftTriangle, 0, 0, 0.13F, 1);
			roofMesh = createMesh(aircraftColored, aircraftTriangle);
			return roofMesh;
		}
		
		if (arcMeshes[archetype - 1][flight] != null)
			return arcMeshes[archetype - 1][flight];
		
		boolean wide = archetype == 2;
		boolean strider = archetype == 3;
		// flight 3 gives angle 0, flight 0 gives -1 and flight 6 gives 1. For archetype 1 at
		// flight 6, sweep is 0.19 + 0.27 = 0.46; strider at flight 0 gives -0.08 - 0.51 = -0.59.
		float angle = (flight - 3) / 3.0F;
		float sweep = wide ? 0.57F + angle * 0.11F : strider ? -0.08F + angle * 0.51F : 0.19F + angle * 0.27F;
		ArrayList<Box> aircraftColored = new ArrayList<Box>();
		ArrayList<Quad> aircraftTriangle = new ArrayList<Quad>();
		
		// Only the first three rings use angle as their x, so flight bends just the thin end of
		// the body while the seven later rings stay centered.
		float[][][] arcRings = {
				makeCirclePoints3(angle * 0.76F, -2.98F, -0.04F, 0.032F, 0.032F, 0.027F), makeCirclePoints3(angle * 0.53F, -2.4F, -0.12F, 0.085F, 0.067F, 0.067F), makeCirclePoints3(angle * 0.27F, -1.77F, -0.1F, 0.16F, 0.14F, 0.12F),
				makeCirclePoints3(0, -1.08F, -0.1F, 0.34F, 0.27F, 0.2F), makeCirclePoints3(0, -0.38F, -0.08F, 0.62F, 0.47F, 0.27F), makeCirclePoints3(0, 0.35F, -0.02F, 0.78F, 0.55F, 0.32F), makeCirclePoints3(0, 0.97F, 0.02F, 0.76F, 0.49F, 0.32F),
				makeCirclePoints3(0, 1.48F, 0.06F, 0.61F, 0.35F, 0.24F), makeCirclePoints3(0, 1.8F, 0.08F, 0.42F, 0.19F, 0.14F),
				makeCirclePoints3(0, 1.93F, 0.08F, 0.23F, 0.095F, 0.07F)
		};
		
		for (int i = 0; i < arcRings.length - 1; i++)
		{
			for (int p = 0; p < arcRings[i].length; p++)
			{
				int index = (p + 1) % arcRings[i].length;
				// Points 0 to 4 of each ring use 34095 and later points use 35995; (i + p) % 3 * 5
				// adds 0, 5 or 10 and staggers the shade diagonally.
				int color = p < 5 ? 34095 : 35995;
				
				color += (i + p) % 3 * 5;
				aircraftTriangle.add(new Quad(arcRings[i][p], arcRings[i][index], arcRings[i + 1][index], arcRings[i + 1][p], color, false));
			}
		}
		
		addFan(aircraftTriangle, arcRings[0], 34095, true);
		addFan(aircraftTriangle, arcRings[arcRings.length - 1], 34095, false);
		
		int trimColor = wide ? 10222 : strider ? 6870 : 6855;
		
		for (int i = 0; i < 5; i++)
		{
			float t = i;
			// Five segments step 0.61 along y from -1.44. Their z rises by 0.17 for the first
			// three and then holds at 0.36. For wide models, segments 3 and 4 take trimColor
			// instead of 27336.
			addRingSegments(aircraftTriangle, 0, -1.44F + t * 0.61F, i < 3 ? -0.03F + t * 0.17F : 0.36F, 0.19F + t * 0.1F, 0.39F, 0.34F + t * 0.052F, i % 2 == 0 ? 38589 : 38577, wide && i > 2 ? trimColor : 27336,
					1);
		}
		
		for (int side = -1; side <= 1; side += 2)
		{
			// Strider lowers the outer four sail sections by 0.34 in y, and the last one in z as
			// well; dip is 0 otherwise.
			float dip = strider ? 0.34F : 0.0F;
			
			
			float[][][] sails = {
					sailCorners(side * 0.49F, 1.1F, -0.89F, 0.09F, 0.28F), sailCorners(side * 1.02F, 0.91F - dip, -1.03F, 0.14F + 0.28F * sweep, 0.18F), sailCorners(side * 1.58F, 0.42F - dip, -1.16F, 0.14F + 0.51F * sweep, 0.12F),
					sailCorners(side * 2.09F, -0.22F - dip, -1.36F, 0.13F + 0.82F * sweep, 0.074F), sailCorners(side * 2.54F, -1.43F - dip, -1.57F - dip, 0.12F + sweep, 0.031F)
			};
			
			for (int i = 0; i < sails.length - 1; i++)
			{
				for (int p = 0; p < 4; p++)
				{
					// Parsed as (p + 1) & 3, which wraps corner 3 back to 0 so each pair of sails
					// joins all four edges.
					int index = p + 1 & 0x3;
					int color = (p == 0 ? 27336 : p == 1 ? 34107 : 35995) + (i * 3);
					
					// side > 0 makes this flag true on the +1 side only, so the two mirrored
					// halves get opposite values.
					aircraftTriangle.add(new Quad(sails[i][p], sails[i][index], sails[i + 1][index], sails[i + 1][p], color, side > 0));
				}
			}
			
			// Closes the outermost sail with one quad across its four corners.
			aircraftTriangle.add(new Quad(sails[4][0], sails[4][1], sails[4][2], sails[4][3], 27336, side > 0));
			
			addRingSegments(aircraftTriangle, side * 0.43F, 0.07F, 0.18F, 0.28F, 0.48F, 0.34F, 38582, 27327, 1);
			addRingSegments(aircraftTriangle, side * 0.42F, 0.75F, 0.22F, 0.32F, 0.4F, 0.35F, 38589, 27336, 1);
			
			for (int i = 0; i < 3; i++)
			{
				float foldZ = 0.82F - i * 0.24F;
				// Three folds step down 0.24 in z each time and darken by 5 from trimColor: 6855,
				// 6850 and 6845 for archetype 1.
				addQuad(aircraftColored, side * 0.74F, foldZ, 0.04F, side * 0.68F, foldZ + 0.16F, 0.2F, 0.046F, trimColor - i * 5);
			}
			
			float hubX = side * 0.48F;
			float[][] hullRing = makePolygonRing(hubX, 1.48F, 0.25F, 0.122F, 0.163F, 8);
			float[][] trimRing = makePolygonRing(hubX - side * 0.011F, 1.5F, 0.333F, 0.078F, 0.104F, 8);
			float[][] deckRing = makePolygonRing(hubX - side * 0.015F, 1.512F, 0.345F, 0.033F, 0.054F, 8);
			float[] bracketTip = {
					hubX - side * 0.015F, 1.512F, 0.348F
			};
			
			for (int p = 0; p < 8; p++)
			{
				int next = (p + 1) % 8;
				aircraftTriangle.add(new Quad(hullRing[p], hullRing[next], trimRing[next], trimRing[p], 35995, true));
				aircraftTriangle.add(new Quad(trimRing[p], trimRing[next], deckRing[next], deckRing[p], p % 3 * 6 + 6855, true));
				// Caps are added only for even p, so four fan quads cover the deck ring's 8 points
				// as in getFrameModel.
				if ((p & 1) != 0)
					continue;
				
				int capColor = p == 2 ? 10222 : 35986;
				
				aircraftTriangle.add(new Quad(bracketTip, deckRing[p], deckRing[next], deckRing[(p + 2) % 8], capColor, true));
			}
		}
		
		
		aircraftColored.add(new Box(0, 1.81F, 0.035F, 0.4F, 0.18F, 0.067F, 35995));
		
		ModelData wingModel = createMesh(aircraftColored, aircraftTriangle);
		
		if (wide || strider)
		{
			// shear the wing along its length by its height
			float xOffset = wide ? 0.14F : 0.22F;
			for (int i = 0; i < wingModel.vertexCount; i++)
			{
				// The new y depends only on getY and getZ; for wide, a vertex at z
				// 1 moves by 0.14, and for strider by 0.22. Archetype 1 skips this step.
				float x = wingModel.getY(i);
				float z = wingModel.getZ(i);
				wingModel.setY(i, x - z * xOffset);
			}
			
			wingModel.computeBounds();
		}
		
		// Cached after any shear, so later calls return the already-sheared mesh and never shear
		// it twice.
		arcMeshes[archetype - 1][flight] = wingModel;
		return wingModel;
	}
}
