/*
 * Keeps a static material table for tile ids 0 to 2047, built once by ensureInitialized from
 * hard-coded id rules, and exposes it as per-tile flags, scales and four float parameters.
 * createTexture makes a 2048×1 RGBA texture on unit 9, and uploadTileColor writes one tile's four
 * parameters into that tile's texel. loadMaterialData clears and rebuilds the whole table, applies
 * ModelTable-driven values to ids 1429 and up, then reads a JSON redirect list that copies another
 * tile's material onto those ids. resolveRedirect follows those redirects only after a load has
 * completed. remapTileId is a separate lookup that folds related tile ids onto one id, in places
 * depending on a map id.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import definitions.ModelTable;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

public abstract class TerrainTypes {
    /**
     * One row of four floats per tile id. Column 0 is filled from the metallic value, column 1
     * from the liquid value, column 2 from glow, and column 3 is 1.0 only for tile 1428;
     * uploadTileColor turns the row into one RGBA texel.
     */
    public static final float[][] tileParams = new float[2048][4];
    /**
     * Per-tile scale, read only through getTileScale; it is never written into the texture.
     */
    public static final float[] tileScales = new float[2048];

    public static final boolean[] collidableFlags = new boolean[2048];
    public static final boolean[] cutoutFlags = new boolean[2048];
    public static final boolean[] glowFlags = new boolean[2048];
    public static final boolean[] liquidFlags = new boolean[2048];
    /**
     * After loadMaterialData runs, -1 means no redirect. Before any load, every slot holds Java's
     * default 0, but resolveRedirect ignores the array while imported is false.
     */
    public static final int[] redirects = new int[2048];

    /**
     * First id of the range that loadImportedTextures overwrites and that JSON redirects may
     * target as a source; ids below it can never be redirected.
     */
    private static final int IMPORTED_START = 1429;
    /**
     * Only records an id; unbindIfCurrent and resetBinding clear it without touching GL state.
     */
    public static int boundTexture = 0;
    public static boolean initialized = false;
    public static boolean imported = false;

    /**
     * Only tested for membership in the fallback branch of ensureInitialized, so the repeated ids
     * change nothing.
     */
    public static final int[] fixedIds = {524, 524, 621, 526, 526};
    /**
     * Tested for membership after fixedIds and the 422/441/276/324 checks; a match picks one of
     * several fixed metallic values.
     */
    public static final int[] specialIds = {
        1, 24, 25, 31, 61, 137, 138, 174, 336, 598,
        638, 639, 650, 651, 668, 669, 670, 671, 701, 763,
        781, 782, 786, 895, 896, 1096
    };

    /**
     * One reused 4-byte texel buffer, shared by every uploadTileColor call.
     */
    public static final ByteBuffer colorBuffer;

    static {
        // A direct buffer in native order is what the GLES20 upload calls read from.
        colorBuffer = ByteBuffer.allocateDirect(4);
        colorBuffer.order(ByteOrder.nativeOrder());
    }

    // The material lookup texture lives on texture unit 9; unit 0 is restored afterwards.
    public static void bindTexture(GL20 gl, int texId) {
        // Zero or negative ids both count as no texture, and in that case nothing is bound.
        boundTexture = texId > 0 ? texId : 0;
        // gl is only checked for null; the actual calls go through the static GLES20 methods.
        if (gl != null && boundTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    /**
     * Clears whatever is bound on unit 9 even if it was not this class's texture, then makes unit
     * 0 active again.
     */
    public static void unbindTexture(GL20 gl) {
        boundTexture = 0;
        if (gl != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    public static int createTexture(GL20 gl) {
        // A null gl returns 0, the same value that signals a failed creation.
        if (gl == null) return 0;

        // The table is built here, before any texel can be uploaded from it.
        ensureInitialized();

        // Unit 9 is made active before the texture is created and bound, so the bind does not
        // replace whatever is on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
        int texId = TerrainAtlas.createTexture(0);
        // A zero id from TerrainAtlas.createTexture counts as failure; unit 0 is restored before
        // returning so the caller's state matches the success path.
        if (texId == 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            return 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

        // 8192 bytes is 2048 texels × 4 RGBA bytes, one texel per tile id.
        ByteBuffer data = ByteBuffer.allocateDirect(8192);
        data.order(ByteOrder.nativeOrder());
        for (int i = 0; i < 8192; i++) {
            data.put((byte) 0);
        }
        // flip sets position 0 and limit 8192, so glTexImage2D reads the whole zero-filled buffer.
        data.flip();

        // The texture starts all zero; uploadTileColor later replaces one texel at a time at x
        // equal to the tile id.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 2048, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        // Nearest filtering and edge clamping make a lookup return exactly one tile's texel, never
        // a blend with the neighbouring id.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return texId;
    }

    /**
     * Forgets the tracked id without any GL call.
     */
    public static void resetBinding() {
        boundTexture = 0;
    }

    // Builds the per-tile material table once: four parameters and a scale for each tile id.
    public static synchronized void ensureInitialized() {
        // Runs the loop only once. loadMaterialData resets the flag to force a rebuild, and since
        // liquidFlags and glowFlags are only ever set to true in this loop, that caller clears
        // them first.
        if (initialized) return;

        for (int i = 0; i < 2048; i++) {
            boolean collidable;
            boolean cutout;
            float metallic;

            // First stage: each id gets a base metallic value and collidable and cutout flags. The
            // ids listed here are liquid with metallic 0.06; all others start at 0.02.
            if (i == 678 || (i >= 930 && i <= 967) || i == 971 || (i >= 1348 && i <= 1354)
                    || (i >= 1314 && i <= 1316) || (i >= 1321 && i <= 1339)
                    || i == 1170 || i == 1171 || i == 1173 || i == 809
                    || i == 14 || i == 30 || i == 29 || i == 8 || i == 1110) {
                liquidFlags[i] = true;
                collidable = true;
                metallic = 0.06f;
                cutout = false;
            } else {
                metallic = 0.02f;
                // Because && binds tighter than ||, this reads as (id ≤ 50, excluding 26, 15, 39
                // and 10) or 55 or 1409. Those ids are also marked liquid.
                if (i <= 50 && i != 26 && i != 15 && i != 39 && i != 10 || i == 55 || i == 1409) {
                    liquidFlags[i] = true;
                    collidable = true;
                    cutout = false;
                } else if (i == 375 || i == 564 || i == 377 || i == 555 || i == 565 || i == 824) {
                    collidable = false;
                    cutout = true;
                } else {
                    // Outside the listed cases, only 922 and 1227 start out collidable.
                    collidable = i == 922 || i == 1227;
                    cutout = false;
                }
            }

            // Second stage: glow defaults to 0.2 and is replaced in every branch except those for
            // 1421, 61/62/325 and 110, which keep it. Several branches also force collidable.
            float glow = 0.2f;
            float scale;
            if (i == 1384 || i == 1420) {
                scale = 1.0f;
                collidable = true;
            } else if (i == 17) {
                scale = 1.0f;
                glow = 0.1f;
                collidable = true;
            } else if (i == 1423) {
                scale = 1.0f;
                glow = 0.05f;
                collidable = true;
            } else if (i == 1424 || i == 1425 || i == 1428 || i == 1426 || i == 1427) {
                scale = 1.0f;
                glow = 0.0f;
                collidable = true;
            } else if (i == 40) {
                scale = 1.0f;
                glow = 0.1f;
                collidable = true;
            } else if (i == 1421) {
                // 1421 is the only id whose scale goes below 1, at 0.01.
                scale = 0.01f;
                metallic = 0.3f;
            } else if (i == 34) {
                metallic = 0.25f;
                scale = 1.0f;
                glow = 0.1f;
                collidable = true;
            } else if (i == 824) {
                scale = 1.0f;
                glow = 0.1f;
            } else if (i == 1109 || i == 1285 || i == 615) {
                scale = 1.0f;
                glow = 0.1f;
                collidable = true;
            } else if (i == 1193) {
                scale = 1.0f;
                glow = 0.1f;
            } else if (i == 61 || i == 62 || i == 325) {
                metallic = 0.5f;
                scale = 2.0f;
                glow = 0.05f;
            } else if (i == 110) {
                metallic = 0.5f;
                scale = 2.0f;
            } else {
                scale = 1.0f;
                glow = 0.0f;
            }

            // Third stage: at most one branch in this else-if chain adjusts metallic, scale or
            // cutout, and many branches multiply the base value. For example, 0 gets 0.875 × 0.02
            // = 0.0175.
            if (i == 0) metallic = 0.875f * metallic;
            else if (i == 2) metallic *= 0.75f;
            else if (i == 228 || i == 185 || i == 247 || i == 249 || i == 426) { metallic *= 2.0f; scale = 4.0f; }
            else if (i == 268) scale = 2.0f;
            else if (i == 374) { metallic *= 2.0f; scale = 2.0f; }
            else if (i == 502 || i == 407) { scale = 2.0f; metallic = 0.0375f; }
            else if (i == 42 || i == 84) metallic *= 0.25f;
            else if (i == 236 || i == 239) { scale = 2.0f; metallic = 0.15f; }
            else if (i == 121) { scale = 3.0f; cutout = true; }
            else if (i == 283 || i == 308 || i == 344) scale = 2.0f;
            else if (i == 385) scale = 8.0f;
            else if (i == 96 || i == 294 || i == 225 || i == 103 || i == 145 || i == 86
                    || i == 377 || i == 133 || i == 379) scale = 2.0f;
            else if (i == 458) { metallic = 0.3f; scale = 2.0f; }
            else if (i == 695) { metallic = 0.075f; scale = 3.0f; }
            else if (i == 421) scale = 3.0f;
            else if (i == 325) { scale = 4.0f; metallic = 0.15f; }
            else if (i == 1305 || i == 1306) metallic = 0.13125001f;
            else if (i == 418 || i == 70) metallic = 0.0f;
            else if (i == 177 || i == 127 || i == 264 || i == 258) scale = 4.0f;
            else if (i == 81 || i == 69 || i == 196 || i == 430 || i == 376 || i == 75
                    || i == 202 || i == 203 || i == 245 || i == 398 || i == 134 || i == 123
                    || i == 238 || i == 401 || i == 253 || i == 115 || i == 390 || i == 131) {
                // Within this group, 69 and 134 are set directly; every other member gets scale 2,
                // and 123 also doubles its metallic value.
                if (i == 69) { scale = 2.0f; metallic = 0.06f; }
                else if (i == 134) scale = 4.0f;
                else {
                    if (i == 123) metallic *= 2.0f;
                    scale = 2.0f;
                }
            }
            else if (i == 77 || i == 78) { scale = 2.0f; cutout = true; }
            else if (i == 166) cutout = true;
            else if (i == 396) scale = 2.0f;
            else if (i == 195) scale = 3.0f;
            else if (i >= 724 && i <= 728) { metallic = 0.3f; scale = 2.0f; }
            else if (i >= 731 && i <= 734) { metallic *= 1.3f; scale = 1.5f; }
            else if (i == 321 || i == 346) metallic *= 3.5f;
            else if (i == 767 || i == 778 || i == 831) {
                // 767 and 778 get 0.15 × 2 = 0.3; 831 gets 0.15 × 1.5 = 0.225.
                float boost = 1.5f;
                if (i == 767 || i == 778) boost = 2.0f;
                metallic = 0.15f * boost;
            }
            else if (i == 894 || i == 1295) { metallic = 1.5f; scale = 4.0f; }
            else if (i == 969) metallic = 0.0375f;
            else if (i == 741 || i == 746 || i == 747) metallic *= 1.25f;
            else if (i == 179 || i == 111 || i == 90 || i == 91) {
                if (i == 111) scale = 4.0f;
                metallic = 0.15f;
            }
            else if (i == 713 || i == 714) { scale = 2.0f; metallic = 0.15f; }
            else if (i == 125) { scale = 3.0f; metallic = 0.0375f; }
            else if (i >= 238 && i <= 241 || i == 287) { metallic = 0.075f; scale = 2.0f; }
            else if (i == 249 || i == 303 || i == 39 || i == 244) {
                // 303, 39 and 244 get 0.5 × 0.15 = 0.075, and scale 3 for 303 or 2 for the others.
                float factor = 0.25f;
                if (i != 249) factor = 0.5f;
                metallic = factor * 0.15f;
                scale = i == 303 ? 3.0f : 2.0f;
            }
            else if (i == 139 || i == 57) {
                // Scale is multiplied, not set: 57 goes 1 → 4 and 139 goes 1 → 2.
                float multiplier = 4.0f;
                if (i != 57) multiplier = 2.0f;
                scale *= multiplier;
                metallic = 0.15f;
            }
            else if (i == 290) { scale *= 2.0f; metallic = 0.3f; }
            else if (i == 607) { scale *= 2.2f; metallic = 0.3f; }
            else if (i == 82) { scale = 2.0f; metallic = 0.15f; }
            else if (i == 26 || i == 1311 || i == 1312) metallic *= 1.75f;
            else if (i >= 972 && i <= 978 || i == 1239) metallic *= 1.5f;
            else if (i == 98 || i == 1109 || i == 1410 || i == 41 || i == 593 || i == 1184) {
                if (i == 593) { metallic = 0.105000004f; scale = 2.0f; }
                else metallic = 0.060000002f;
            }
            else if (i == 235 || i == 455 || i == 679) metallic = 0.075f;
            else if (i == 6 || i == 21 || i == 27 || i == 44 || i == 352) metallic = 0.112500004f;
            else if (i == 45 || i == 50 || i == 55) metallic = 0.0375f;
            else if (i == 600 || i == 608 || i == 681 || i >= 737 && i <= 739
                    || i >= 764 && i <= 776 || i >= 851 && i <= 886) metallic *= 2.0f;
            else if (i == 505 || i == 507 || i == 617 || i == 1132 || i == 492 || i == 43) metallic *= 3.0f;
            else {
                // Fallback for ids not matched above: fixedIds halves metallic, a few single ids
                // get fixed values, and specialIds chooses from a short list with a default of
                // 0.5.
                boolean fixed = false;
                for (int id : fixedIds) {
                    if (id == i) {
                        fixed = true;
                        break;
                    }
                }
                if (fixed) metallic *= 0.5f;
                else if (i == 422 || i == 441) metallic *= 1.25f;
                else if (i == 276) metallic = 0.06f;
                else if (i == 324) metallic = 0.75f;
                else {
                    boolean special = false;
                    for (int id : specialIds) {
                        if (id == i) {
                            special = true;
                            break;
                        }
                    }
                    if (special) {
                        if (i == 1096 || i == 61 || i == 31) metallic = 0.1f;
                        else if (i == 670) metallic = 1.0f;
                        else if (i == 174) metallic = 0.25f;
                        else if (i == 651) metallic = 0.75f;
                        else if (i == 668 || i == 598) metallic = 0.04f;
                        else metallic = 0.5f;
                    }
                }
            }

            // The flags are stored before the glow test below, which can still switch collidable
            // on afterwards.
            collidableFlags[i] = collidable;
            cutoutFlags[i] = cutout;
            // Applied after the whole chain. Traced: 638 is in specialIds and gets 0.5, so here it
            // becomes 1.5 with glow 0.03 and scale 2. The upload later clamps 1.5 to a full byte.
            if (i == 638) {
                metallic *= 3.0f;
                glow = 0.03f;
                scale = 2.0f;
            }

            // Column 1 is 0 for liquid tiles and 0.1 for all others; ids 40, 1384, 1420 and 0 are
            // forced back to 0.1 even though they are liquid.
            float liquid = liquidFlags[i] ? 0.0f : 0.1f;
            if (i == 40 || i == 1384 || i == 1420) liquid = 0.1f;
            if (i == 0) liquid = 0.1f;
            if (i == 1424 || i == 1426 || i == 1425 || i == 1427) metallic = 0.0f;
            // The imported range is reset to neutral values here; loadImportedTextures and
            // redirects then fill it in.
            if (i >= IMPORTED_START) {
                liquidFlags[i] = false;
                scale = 1.0f;
                metallic = 0.0f;
                glow = 0.0f;
                liquid = 0.1f;
            }

            tileParams[i][0] = metallic;
            tileParams[i][1] = liquid;
            tileParams[i][2] = glow;
            tileParams[i][3] = i == 1428 ? 1.0f : 0.0f;
            tileScales[i] = scale;
            // Any positive glow marks the tile as glowing and collidable. Traced: 17 is liquid
            // with metallic 0.02, then gets glow 0.1, giving the row [0.02, 0, 0.1, 0] and both
            // flags set.
            if (glow > 0.0f) {
                glowFlags[i] = true;
                collidableFlags[i] = true;
            }
        }
        initialized = true;
    }

    /**
     * isCollidable, isGlowing and isLiquid build the table on first use and return false for any
     * id outside 0 to 2047.
     */
    public static boolean isCollidable(int tileId) {
        ensureInitialized();
        return tileId >= 0 && tileId < 2048 && collidableFlags[tileId];
    }

    public static boolean isGlowing(int tileId) {
        ensureInitialized();
        return tileId >= 0 && tileId < 2048 && glowFlags[tileId];
    }

    public static boolean isLiquid(int tileId) {
        ensureInitialized();
        return tileId >= 0 && tileId < 2048 && liquidFlags[tileId];
    }

    /**
     * Unlike the other queries, this one does not build the table first. It returns the id
     * unchanged until a load completes, for ids out of range, and for ids with no redirect.
     */
    public static int resolveRedirect(int tileId) {
        if (!imported) return tileId;
        if (tileId < 0 || tileId >= 2048) return tileId;
        int redirect = redirects[tileId];
        return redirect >= 0 ? redirect : tileId;
    }

    /**
     * tileId picks the texel column to write, while redirectType picks which parameter row to
     * read. A redirectType outside 0 to 2047 falls back to row 0.
     */
    public static void uploadTileColor(GL20 gl, int texId, int tileId, int redirectType) {
        if (gl == null || texId == 0) return;
        if (tileId < 0 || tileId >= 2048) return;

        ensureInitialized();
        float[] params;
        if (redirectType >= 0 && redirectType < 2048) {
            params = tileParams[redirectType];
        } else {
            params = tileParams[0];
        }

        // Each float is clamped to [0,1] and scaled to a byte. For example, 0.06 becomes
        // round(15.3) = 15, and 1.5 becomes 255.
        colorBuffer.clear();
        for (int i = 0; i < 4; i++) {
            float c = params[i];
            if (c < 0.0f) c = 0.0f;
            if (c > 1.0f) c = 1.0f;
            colorBuffer.put((byte) Math.round(c * 255.0f));
        }
        colorBuffer.flip();

        // Writes a single texel at x = tileId on unit 9, then makes unit 0 active again, as
        // bindTexture does.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE9);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, tileId, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, colorBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Only columns 2 and 3 and the collidable and glow flags are overwritten for ids 1429 to 2047;
     * columns 0 and 1 keep the neutral values set by ensureInitialized.
     */
    public static synchronized void loadImportedTextures() {
        ensureInitialized();

        ModelTable[] owners = ModelTable.entries;

        for (int i = IMPORTED_START; i < 2048; i++) {
            // Ids with no ModelTable entry, or beyond the array, count as mode 0 and strength 0.
            ModelTable owner = (owners != null && i < owners.length) ? owners[i] : null;

            int mode = owner == null ? 0 : (owner.direction & 255);
            int strength = owner == null ? 0 : (owner.value & 255);

            // A mode above 4 throws partway through the range, leaving the ids before it already
            // updated.
            if (mode > 4) {
                throw new IllegalArgumentException("Invalid imported texture direction " + i);
            }

            // With mode 0, column 2 is 0 whatever the strength. Otherwise it is strength/255, so
            // 128 gives about 0.502. Column 3 is mode/10, so mode 3 gives 0.3.
            float metalness = mode == 0 ? 0.0f : (strength / 255.0f);
            float roughness = mode / 10.0f;

            tileParams[i][2] = metalness;
            tileParams[i][3] = roughness;
            // Only ids with both a nonzero mode and a nonzero strength are collidable; none of
            // these ids glow.
            collidableFlags[i] = mode != 0 && strength != 0;
            glowFlags[i] = false;
        }
    }

    public static synchronized void loadMaterialData(byte[] data) {
        // Every earlier redirect and flag is cleared first, so a new load never inherits the
        // previous one, and imported stays false until the whole load succeeds.
        Arrays.fill(redirects, -1);
        imported = false;
        Arrays.fill(collidableFlags, false);
        Arrays.fill(cutoutFlags, false);
        Arrays.fill(glowFlags, false);
        Arrays.fill(liquidFlags, false);

        initialized = false;
        // The table is rebuilt from the hard-coded rules and the ModelTable values are applied
        // before any JSON is read, so redirects copy up-to-date source rows.
        ensureInitialized();
        loadImportedTextures();

        // A null array leaves the rebuilt table in place with no redirects.
        if (data == null) return;
        // Input longer than 65536 bytes is rejected before it is parsed.
        if (data.length > 65536) throw new IllegalArgumentException("Native material capacity");

        JsonValue root = new JsonReader().parse(new String(data, StandardCharsets.UTF_8));
        // The root must have schema equal to 1 and exactly two children.
        if (root.get("schema").asInt() != 1 || root.size != 2) {
            throw new IllegalArgumentException("Native material schema");
        }

        JsonValue material = root.get("textures");
        Iterator iterator = material.iterator();

        while (iterator.hasNext()) {
            JsonValue entry = (JsonValue) iterator.next();
            // The key must read back as the same text: "+1429" or "01429" parse to 1429, but
            // Integer.toString gives "1429", so such keys are rejected.
            int id = Integer.parseInt(entry.name);
            int redirect = entry.asInt();
            // The source id must be in the imported range and the target must be in 0 to 2047 and
            // differ from the source. If any entry fails, the method throws with imported still
            // false, so resolveRedirect keeps ignoring the redirects already stored.
            if (id < IMPORTED_START || id >= 2048 || redirect < 0 || redirect >= 2048 || redirect == id
                    || !entry.name.equals(Integer.toString(id))) {
                throw new IllegalArgumentException("Native material identity");
            }
            // If the same id appears twice, the entry seen later in iteration wins.
            redirects[id] = redirect;
        }

        for (int id = IMPORTED_START; id < 2048; id++) {
            int redirect = redirects[id];
            if (redirect < 0) continue;
            // Only one hop is allowed: a target that is itself redirected is rejected. Targets
            // below 1429 can never carry redirects, so they always pass this check.
            if (redirects[redirect] >= 0) throw new IllegalArgumentException("Native material chain");
            // Because chains are rejected, no source row is ever overwritten before it is copied,
            // and the loop order does not matter.
            System.arraycopy(tileParams[redirect], 0, tileParams[id], 0, 4);
            tileScales[id] = tileScales[redirect];
            collidableFlags[id] = collidableFlags[redirect];
            cutoutFlags[id] = cutoutFlags[redirect];
            glowFlags[id] = glowFlags[redirect];
            liquidFlags[id] = liquidFlags[redirect];
        }

        imported = true;
    }

    /**
     * Clears only the tracked id, and only when it matches; no GL call is made.
     */
    public static void unbindIfCurrent(int texId) {
        if (boundTexture == texId) {
            boundTexture = 0;
        }
    }

    // Maps tile ids that share a material onto one representative id; some mappings depend on the map id.
    public static int remapTileId(int tileId, int mapId) {
        // The first else-if chain maps each listed id in one step, and the result is not looked up
        // again. For example, 1 returns 638.
        int result = tileId;

        if (tileId == 1) result = 638;
        else if (tileId == 288 || tileId == 291) result = 244;
        else if (tileId == 65) result = 303;
        else if (tileId == 92) result = 94;
        else if (tileId == 360) result = 63;
        else if (tileId == 315) result = 502;
        else if (tileId == 740) result = 1405;
        else if (tileId == 894) result = 303;
        else if (tileId == 435) result = 169;
        else if (tileId == 380) result = 335;
        else if (tileId == 481) result = 330;
        else if (tileId == 429) result = 96;
        else if (tileId == 434 || tileId == 443) result = 128;
        else if (tileId == 216 || tileId == 182 || tileId == 599 || tileId == 347 || tileId == 329) result = 128;
        else if (tileId == 299 || tileId == 129 || tileId == 370 || tileId == 232 || tileId == 353 || tileId == 150) result = 128;
        else if (tileId == 436 || tileId == 362) result = 352;
        else if (tileId == 271) result = 123;
        else if (tileId == 537) result = 164;
        else if (tileId == 188) result = 145;
        else if (tileId == 433) result = 199;
        else if (tileId == 780) result = 779;
        else if (tileId == 743 || tileId == 752 || tileId == 753 || tileId == 754 || tileId == 755) result = 745;
        else if (tileId == 750 || tileId == 751) result = 749;
        else if (tileId == 713) result = 714;
        else if (tileId == 558 || tileId == 569) result = 553;
        else if (tileId == 568) result = 419;
        else if (tileId == 559) result = 388;
        else if (tileId == 306) result = 222;
        else if (tileId == 488) result = 198;
        else if (tileId == 346) result = 172;
        else if (tileId == 528) result = 426;
        else if (tileId == 549) result = 427;
        else if (tileId == 542) result = 153;
        else if (tileId == 104) result = 105;
        else if (tileId == 551) result = 126;
        else if (tileId == 577) result = 75;
        else if (tileId == 97) result = 95;
        else if (tileId == 117) result = 119;
        else if (tileId == 342) result = 196;
        else if (tileId == 319) result = 320;
        else if (tileId == 316) result = 318;
        else if (tileId == 313) result = 314;
        else if (tileId == 338) result = 337;
        else if (tileId == 413) result = 412;
        else if (tileId == 572) result = 434;
        else if (tileId == 472) result = 473;
        else if (tileId == 604) result = 603;
        else if (tileId == 704) result = 674;
        else if (tileId == 746 || tileId == 747) result = 741;
        else if (tileId == 733) result = 732;
        else if (tileId == 726) result = 724;
        else if (tileId == 727) result = 728;
        else if (tileId == 708) result = 709;
        else if (tileId == 703) result = 702;
        else if (tileId == 535) result = 540;
        else if (tileId == 536) result = 539;
        else if (tileId == 557) result = 552;
        else if (tileId == 420) result = 417;
        else if (tileId == 392) result = 393;
        else if (tileId == 1162) result = 1163;
        else if (tileId == 1120) result = 1118;
        else if (tileId == 1106 || tileId == 1107) result = 1108;
        else if (tileId == 976) result = 977;
        else if (tileId == 548) result = 554;
        else if (tileId == 231) result = 256;
        else if (tileId == 242) result = 243;
        else if (tileId == 282) result = 237;
        else if (tileId == 260 || tileId == 261 || tileId == 263) result = 264;
        else if (tileId == 208) result = 206;
        else if (tileId == 210) result = 132;
        else if (tileId == 221 || tileId == 226 || tileId == 227) result = 234;
        else if (tileId == 36) result = 39;
        else if (tileId == 146) result = 148;
        else if (tileId == 116) result = 57;
        else if (tileId == 215) result = 216;
        else if (tileId == 696) result = 80;
        else if (tileId == 1136) result = 1132;
        else if (tileId == 113) result = 114;
        else if (tileId == 531) result = 532;
        else if (tileId == 118) result = 398;
        else if (tileId == 90 || tileId == 109) result = 91;
        else if (tileId == 161) result = 132;
        else if (tileId == 85) result = 84;
        else if (tileId == 428) result = 430;
        else if (tileId == 217) result = 175;
        else if (tileId == 476 || tileId == 120) result = 122;
        else if (tileId == 64) result = 63;
        else if (tileId == 340) result = 341;
        else if (tileId == 343) result = 344;
        else if (tileId == 200) result = 199;
        else if (tileId == 369) result = 228;
        else if (tileId == 693 || tileId == 694) result = 695;
        else if (tileId == 184) result = 185;
        else if (tileId == 432 || tileId == 438) result = 379;
        else if (tileId == 327 || tileId == 286) result = 207;
        else if (tileId == 211) result = 1163;
        else if (tileId == 386) result = 387;
        else if (tileId == 538) result = 133;
        else if (tileId == 167) result = 75;
        else if (tileId == 101) result = 102;
        else if (tileId == 874) result = 1295;
        else if (tileId == 477) result = 374;
        else if (tileId == 351) result = 170;
        else if (tileId == 68) result = 69;
        else if (tileId == 270) result = 133;
        else if (tileId == 273) result = 277;
        else if (tileId == 141) result = 143;
        else if (tileId == 255) result = 251;
        else if (tileId == 59) result = 147;
        else if (tileId == 67) result = 70;
        else if (tileId == 159) result = 163;
        else if (tileId == 140) result = 125;
        else if (tileId == 204) result = 179;
        else if (tileId == 241) result = 238;
        else if (tileId == 293) result = 247;
        else if (tileId == 404 || tileId == 574) result = 372;
        else if (tileId == 576) result = 220;
        else if (tileId == 457) result = 456;
        else if (tileId == 296) result = 297;
        else if (tileId == 298) result = 299;
        else if (tileId == 124) result = 125;
        else if (tileId == 527 || tileId == 414 || tileId == 304 || tileId == 259) result = 262;
        else if (tileId == 307) result = 743;
        else if (tileId == 384 || tileId == 73) result = 132;
        else if (tileId == 139) result = 111;
        else if (tileId == 364 || tileId == 439) result = 366;
        else if (tileId == 466 || tileId == 467) result = 397;
        else if (tileId == 471 || tileId == 397) result = 399;
        else if (tileId == 767) result = 778;
        else if (tileId == 402) result = 401;
        else if (tileId == 265 || tileId == 267) result = 82;
        else if (tileId == 371) result = 374;
        else if (tileId == 302) result = 303;

        // The second chain only runs when the first left the id unchanged.
        if (result == tileId) {
            if (tileId == 291) result = 249;
            else if (tileId == 240) result = 239;
            else if (tileId == 1384) result = 741;
            else if (tileId == 979) result = 923;
            else if (tileId == 78) result = 77;
            else if (tileId == 475 || tileId == 478) result = 106;
            else if (tileId == 149) result = 147;
            else if (tileId == 565) result = 177;
            else if (tileId == 555) result = 421;
            else if (tileId == 567) result = 376;
            else if (tileId == 561 || tileId == 563) result = 624;
            else if (tileId == 160) result = 132;
            else if (tileId == 229 || tileId == 230) result = 228;
            else if (tileId == 257) result = 203;
            else if (tileId == 233) result = 202;
            else if (tileId == 252) result = 253;
            else if (tileId == 176) result = 127;
            else if (tileId == 254) result = 258;
            else if (tileId == 483) result = 144;
            else if (tileId == 375) result = 377;
            else if (tileId == 152) result = 80;
            else if (tileId == 83) result = 72;
            else if (tileId == 61 || tileId == 62) {
                // 61 and 62 map to 61 only on maps 34133, 34250 and 34251; on every other map they
                // map to 62.
                result = mapId != 34133 && mapId != 34250 && mapId != 34251 ? 62 : 61;
            }
            else if (tileId == 415 && mapId == 34137) result = 308;
            else if ((tileId == 318 || tileId == 447) && mapId == 10322) result = 447;
            else if (tileId == 65 || mapId == 26699) result = 1158;
            else if (tileId == 359) result = 142;
            else if (tileId >= 657 && tileId <= 667) result = -1;
            else if (tileId == 187 || tileId == 970 || tileId == 921 || tileId == 166) result = 134;
            else if (tileId == 309) result = 96;
            else if (tileId == 550) result = 390;
            else if (tileId == 562) result = 131;
            else if (tileId == 87) result = 86;
            else if (tileId == 533) result = 225;
            else if (tileId == 914) result = 77;
            else if (tileId == 675) result = 1273;
            else if (tileId == 729 || tileId == 730) result = 731;
            else if (tileId == 180 || tileId == 534) result = 177;
            else if (tileId == 295) result = 294;
        }

        // Any id in 657 to 667 returns -1, so callers may get a negative id back.
        return result;
    }

    /**
     * Ids whose redirect lands in the imported range count as extended. Otherwise the collidable
     * flag of the id as given is used, not that of its redirect target.
     */
    public static boolean isExtended(int typeId) {
        int resolved = resolveRedirect(typeId);
        if (resolved >= IMPORTED_START && resolved < 2048) {
            return true;
        }
        return isCollidable(typeId);
    }

    /**
     * Ids out of range return 1.0 instead of failing; in-range ids return the scale computed by
     * ensureInitialized or copied by a redirect.
     */
    public static float getTileScale(int tileId) {
        ensureInitialized();
        if (tileId < 0 || tileId >= 2048) {
            return 1.0f;
        }
        return tileScales[tileId];
    }
}
