/*
 * Builds 3D models procedurally from lists of boxes and quads, turns each list into a ModelData
 * through buildModel or createMesh, and stores the result in an instance cache array so each
 * variant is built at most once. Sizes come from ShipWorld deck data such as keep-out rectangles,
 * bounds, deck scale and layout heights, so the cache indices (deck, scale family, variant, size)
 * must fit the arrays they index. getTextShape works differently: it keeps a small ring of
 * CachedShape slots keyed by species and rebuilds a slot when the text or deck changes, using
 * frameCount as the round-robin cursor and idCounter to make each new key distinct.
 */
package app.model;

import app.journal.ModelData;
import app.base.CachedShape;
import app.mesh.MeshMath;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Procedurally built models, each baked once into a mesh and cached for reuse.
 */
public final class AircraftModels {

    public static final float[] OFFSETS = { -0.32f, -0.21f, -0.1f, 0.015f, 0.15f, 0.29f, 0.4f };
    public static final int[] COLOR_IDS;
    public static final String[] GLYPH_ROWS;

    // Characters that have a row pattern in GLYPH_ROWS, in the same order.
    private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 -'";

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
    public ModelData bodyMesh;
    public final ModelData[] cache = new ModelData[8];
    public final ModelData[][] emblemGrid;
    public final ModelData[][] edgeGrid;
    public final ModelData[] frameCache;
    public final ModelData[] rackMeshes;
    public final ModelData[][] detailCache;
    public final ModelData[] frameCache2;
    public final ModelData[][] bandMeshes;
    public final ModelData[][] standMeshes;
    public final CachedShape[] effectSlots;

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
        double[] f = ShipWorld.decks[deckIndex].keepOut[1];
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
        int scaleFamily = ShipWorld.deckScale(deckIndex) > 1 ? 1 : 0;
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
        boolean large = ShipWorld.deckScale(deckIndex) > 1;
        float characterH = large ? 0.330f : 0.205f;
        float characterD = large ? 0.036f : 0.023f;
        // The text may span at most 1.72 times the deck's bounds[1].
        float maxWidth = (float) ShipWorld.decks[deckIndex].bounds[1] * 1.72f;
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
            // Five bands split barPoint's -1 to 1 parameter into steps of 0.4, each with its own
            // colour offset of b * 3.
            for (int b = 0; b < 5; b++) {
                float a = -1f + b * 0.4f, c = -1f + (b + 1) * 0.4f;
                quads.add(new Quad(barPoint(y, a), barPoint(y + 1, a), barPoint(y + 1, c), barPoint(y, c), 0x1DA3 + b * 3, false));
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
            addWheels(boxes, 0, 0.61f, 0.275f, 0.54f);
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
        ShipLayout deck = ShipWorld.decks[deckIndex];
        float rise = layoutTop(deck) - layoutBase(deck);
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
            addPanel(boxes, quads, MeshMath.spread(panels - 1, 0.5f, i, 0.093f), i % 2 * 0.013f, 0.037f, 0.67f);
        }
        return rackMeshes[index] = createMesh(boxes, quads);
    }
}
