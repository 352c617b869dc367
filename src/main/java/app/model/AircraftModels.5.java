/*
 * Builds aircraft part meshes on demand and memoizes each one: every getter first checks its own
 * cache slot, and only on a miss assembles lists of Box and Quad primitives, hands them to
 * createMesh or buildModel, and stores the result before returning it. Later calls with the same
 * arguments therefore return the same ModelData. Variants are chosen by small integer indices that
 * either index the shared tables SCALE_STEPS and LAYER_SURFACE or are range-checked. The wheel and
 * frame builders also read layout from ShipWorld.decks.
 */
package app.model;

import app.journal.ModelData;
import app.math.Easing;
import java.util.ArrayList;
import java.util.Collections;

public final class AircraftModels {
    /**
     * Per-variant layer value read by getMirrorMesh: it narrows the wing spread and sets the z of
     * each panel vertex, so valid mirror indices are 0 to 6.
     */
    public static final float[] LAYER_SURFACE = {-0.32f, -0.21f, -0.1f, 0.015f, 0.15f, 0.29f, 0.4f};
    /**
     * Uniform scale per size step, shared by getBodyMesh and getWingMesh; its four entries limit
     * their index to 0..3.
     */
    public static final float[] SCALE_STEPS = {1.0f, 1.12f, 1.64f, 1.82f};
    /**
     * Each row is {axial position, first radius, second radius} for one ring of the central shell
     * in getBodyMesh, all three multiplied by the chosen scale. Rows are used in order, so the
     * first row gets the opening cap and the last the closing cap.
     */
    public static final float[][] ARC_PARAMS = {
            {-1.34f, 0.106f, 0.108f},
            {-1.16f, 0.112f, 0.1f},
            {-0.37f, 0.075f, 0.074f},
            {-0.095f, 0.058f, 0.057f}
    };
    public static final int[] PATTERN_IDS;
    public final ModelData[] cache = new ModelData[8];
    /**
     * Indexed [deck][quality][negateLift] by getPartMesh; every request with negateLift 0 is
     * stored under quality 0.
     */
    public final ModelData[][][] frameMeshes;
    public final ModelData[][][] cubeGrid;
    /**
     * Indexed [part][aggressive] by buildWheelMesh; each inner array must be long enough for every
     * aggressive value passed in.
     */
    public final ModelData[][] detailCache;
    public final ModelData[] frameCache;
    public final ModelData[] bodyCache;
    /**
     * Cache for getMirrorMesh, indexed the same way as LAYER_SURFACE.
     */
    public final ModelData[] jointParts;
    public final ModelData[][] arcMeshes;
    public final ModelData[] deckMeshes;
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
    public final ModelData[][] axleCache;

    public ModelData wheelMesh;
    public ModelData bodyMesh;
    public ModelData roofMesh;
    public ModelData cabinPart;
    public ModelData bumperMesh;
    public int idCounter;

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
        double[] layout = ShipWorld.decks[part].bounds;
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
                    options[negateLift] = buildModelParts(ShipWorld.decks[index], quality, negateLift, 0, 0);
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
            float[][][] rings = new float[][][]{makeHexPoints(-0.197f, 0.024f, 0.021f, 0.0f), makeHexPoints(-0.065f, 0.073f, 0.047f, 0.0f), makeHexPoints(0.062f, 0.063f, 0.06f, 0.009f), makeHexPoints(0.169f, 0.041f, 0.042f, 0.015f), makeHexPoints(0.208f, 0.021f, 0.021f, 0.012f)};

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

            // Eight points at 45-degree steps; their y and z come from Easing.interpolate over the
            // cosine and sine, and the left and right rings share them at x = -0.142 * scale and
            // +0.142 * scale.
            for (int r = 0; r < 8; r++) {
                double a = r * (Math.PI / 4);
                float bottomY = 0.086f;
                float topY = -0.036f;
                float bottomZ = 0.086f;
                float topZ = -0.086f;
                float ringY = Easing.interpolate((float) Math.cos(a), bottomY, topY, scale);
                float ringZ = Easing.interpolate((float) Math.sin(a), bottomZ, topZ, scale);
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

}
