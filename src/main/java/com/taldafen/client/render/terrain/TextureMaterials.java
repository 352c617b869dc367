/*
 * Builds lazily, once, a set of per-texture lookup tables indexed by texture id 0 to 1420, and
 * mirrors one table into a GPU texture for the terrain shader. remap folds a texture id onto the
 * id whose data is used, and for a few ids the choice depends on an info value. ensureInit fills a
 * four-float material row, a UV scale and several flags per id, and uvScale reads the UV scale.
 * ensureMaterialTexture must run before packMaterial or bindMaterial do anything, because they
 * return early while the shared materialTex handle is 0. packMaterial then writes one
 * byte-quantised row per layer, and disposeMaterialTexture resets the handle so the texture can be
 * allocated again.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Per-texture material parameters for the terrain shader: a texture id remap, a per-texture
 * UV scale and a four-channel material row uploaded into a {@code MATERIAL_DIM x 1} RGBA texture
 * bound to texture unit 9.
 */
public final class TextureMaterials {

    /**
     * Private constructor: the class is used only through its static members.
     */
    private TextureMaterials() {}

    // Per-texture material row: [0] = scale, [1] = shading, [2] = height shift, [3] = unused.
    private static final float[][] matRow = new float[1421][4];
    // Per-texture UV scale consumed by the shader.
    private static final float[] uvScaleArr = new float[1421];
    /**
     * Copied from the alpha flag in ensureInit, and later forced true for any id with a positive
     * height shift.
     */
    private static final boolean[] needsSample = new boolean[1421];
    /**
     * Copied from the requireAlpha flag that ensureInit works out for each id.
     */
    private static final boolean[] alphaTested = new boolean[1421];
    // Textures with a non-zero height shift.
    private static final boolean[] hasLift = new boolean[1421];
    // Textures that get no shading term (row channel 1 is 0).
    private static final boolean[] unlit = new boolean[1421];

    /**
     * Linear scan that returns on the first match; an empty array yields false, and repeated
     * entries change nothing.
     */
    private static boolean contains(int[] arr, int v) {
        for (int x : arr) if (x == v) return true;
        return false;
    }
    /** Texture ids whose scale is halved. */
    private static final int[] HALF_SCALE_IDS = {524, 524, 621, 526, 526};
    /**
     * Ids that reach the branch at the end of the scale chain in ensureInit get scale 0.5, unless
     * an id-specific override inside that branch sets another value.
     */
    private static final int[] WORLD_SETTINGS_TEX = {
            1, 24, 25, 31, 61, 137, 138, 174, 336, 598, 638, 639, 650, 651, 668, 669,
            670, 671, 701, 763, 781, 782, 786, 895, 896, 1096
    };

    /**
     * Maps a texture id onto the id whose file and material are actually used. A few ids
     * depend on the model's face count; -1 means no face count is known.
     */
    public static int remap(int dtex, int info) {
        // The first matching branch decides the result, and ids that no branch matches are
        // returned unchanged; for example, remap(1, -1) gives 638.
        if (dtex == 1) {
            dtex = 638;
        } else if (dtex == 288 || dtex == 291) {
            dtex = 244;
        } else if (dtex == 65) {
            dtex = 303;
        } else if (dtex == 92) {
            dtex = 94;
        } else if (dtex == 360) {
            dtex = 63;
        } else if (dtex == 315) {
            dtex = 502;
        } else if (dtex == 740) {
            dtex = 1405;
        } else if (dtex == 894) {
            dtex = 303;
        } else if (dtex == 435) {
            dtex = 169;
        } else if (dtex == 380) {
            dtex = 335;
        } else if (dtex == 481) {
            dtex = 330;
        } else if (dtex == 429) {
            dtex = 96;
        } else if (dtex == 434 || dtex == 443 || dtex == 216 || dtex == 182 || dtex == 599 || dtex == 347
                || dtex == 329 || dtex == 299 || dtex == 129 || dtex == 370 || dtex == 232 || dtex == 353
                || dtex == 150) {
            dtex = 128;
        } else if (dtex == 436 || dtex == 362) {
            dtex = 352;
        } else if (dtex == 271) {
            dtex = 123;
        } else if (dtex == 537) {
            dtex = 164;
        } else if (dtex == 188) {
            dtex = 145;
        } else if (dtex == 433) {
            dtex = 199;
        } else if (dtex == 780) {
            dtex = 779;
        } else if (dtex == 743 || dtex == 752 || dtex == 753 || dtex == 754 || dtex == 755) {
            dtex = 745;
        } else if (dtex == 750 || dtex == 751) {
            dtex = 749;
        } else if (dtex == 713) {
            dtex = 714;
        } else if (dtex == 558 || dtex == 569) {
            dtex = 553;
        } else if (dtex == 568) {
            dtex = 419;
        } else if (dtex == 559) {
            dtex = 388;
        } else if (dtex == 306) {
            dtex = 222;
        } else if (dtex == 488) {
            dtex = 198;
        } else if (dtex == 346) {
            dtex = 172;
        } else if (dtex == 528) {
            dtex = 426;
        } else if (dtex == 549) {
            dtex = 427;
        } else if (dtex == 542) {
            dtex = 153;
        } else if (dtex == 104) {
            dtex = 105;
        } else if (dtex == 551) {
            dtex = 126;
        } else if (dtex == 577) {
            dtex = 75;
        } else if (dtex == 97) {
            dtex = 95;
        } else if (dtex == 117) {
            dtex = 119;
        } else if (dtex == 342) {
            dtex = 196;
        } else if (dtex == 319) {
            dtex = 320;
        } else if (dtex == 316) {
            dtex = 318;
        } else if (dtex == 313) {
            dtex = 314;
        } else if (dtex == 338) {
            dtex = 337;
        } else if (dtex == 413) {
            dtex = 412;
        } else if (dtex == 572) {
            dtex = 434;
        } else if (dtex == 472) {
            dtex = 473;
        } else if (dtex == 604) {
            dtex = 603;
        } else if (dtex == 704) {
            dtex = 674;
        } else if (dtex == 746 || dtex == 747) {
            dtex = 741;
        } else if (dtex == 733) {
            dtex = 732;
        } else if (dtex == 726) {
            dtex = 724;
        } else if (dtex == 727) {
            dtex = 728;
        } else if (dtex == 708) {
            dtex = 709;
        } else if (dtex == 703) {
            dtex = 702;
        } else if (dtex == 535) {
            dtex = 540;
        } else if (dtex == 536) {
            dtex = 539;
        } else if (dtex == 557) {
            dtex = 552;
        } else if (dtex == 420) {
            dtex = 417;
        } else if (dtex == 392) {
            dtex = 393;
        } else if (dtex == 1162) {
            dtex = 1163;
        } else if (dtex == 1120) {
            dtex = 1118;
        } else if (dtex == 1106 || dtex == 1107) {
            dtex = 1108;
        } else if (dtex == 976) {
            dtex = 977;
        } else if (dtex == 548) {
            dtex = 554;
        } else if (dtex == 231) {
            dtex = 256;
        } else if (dtex == 242) {
            dtex = 243;
        } else if (dtex == 282) {
            dtex = 237;
        } else if (dtex == 260 || dtex == 261 || dtex == 263) {
            dtex = 264;
        } else if (dtex == 208) {
            dtex = 206;
        } else if (dtex == 210) {
            dtex = 132;
        } else if (dtex == 221 || dtex == 226 || dtex == 227) {
            dtex = 234;
        } else if (dtex == 36) {
            dtex = 39;
        } else if (dtex == 146) {
            dtex = 148;
        } else if (dtex == 116) {
            dtex = 57;
        } else if (dtex == 215) {
            dtex = 216;
        } else if (dtex == 696) {
            dtex = 80;
        } else if (dtex == 1136) {
            dtex = 1132;
        } else if (dtex == 113) {
            dtex = 114;
        } else if (dtex == 531) {
            dtex = 532;
        } else if (dtex == 118) {
            dtex = 398;
        } else if (dtex == 90 || dtex == 109) {
            dtex = 91;
        } else if (dtex == 161) {
            dtex = 132;
        } else if (dtex == 85) {
            dtex = 84;
        } else if (dtex == 428) {
            dtex = 430;
        } else if (dtex == 217) {
            dtex = 175;
        } else if (dtex == 476 || dtex == 120) {
            dtex = 122;
        } else if (dtex == 64) {
            dtex = 63;
        } else if (dtex == 340) {
            dtex = 341;
        } else if (dtex == 343) {
            dtex = 344;
        } else if (dtex == 200) {
            dtex = 199;
        } else if (dtex == 369) {
            dtex = 228;
        } else if (dtex == 693 || dtex == 694) {
            dtex = 695;
        } else if (dtex == 184) {
            dtex = 185;
        } else if (dtex == 432 || dtex == 438) {
            dtex = 379;
        } else if (dtex == 327 || dtex == 286) {
            dtex = 207;
        } else if (dtex == 211) {
            dtex = 1163;
        } else if (dtex == 386) {
            dtex = 387;
        } else if (dtex == 538) {
            dtex = 133;
        } else if (dtex == 167) {
            dtex = 75;
        } else if (dtex == 101) {
            dtex = 102;
        } else if (dtex == 874) {
            dtex = 1295;
        } else if (dtex == 477) {
            dtex = 374;
        } else if (dtex == 351) {
            dtex = 170;
        } else if (dtex == 68) {
            dtex = 69;
        } else if (dtex == 270) {
            dtex = 133;
        } else if (dtex == 273) {
            dtex = 277;
        } else if (dtex == 141) {
            dtex = 143;
        } else if (dtex == 255) {
            dtex = 251;
        } else if (dtex == 59) {
            dtex = 147;
        } else if (dtex == 67) {
            dtex = 70;
        } else if (dtex == 159) {
            dtex = 163;
        } else if (dtex == 140) {
            dtex = 125;
        } else if (dtex == 204) {
            dtex = 179;
        } else if (dtex == 241) {
            dtex = 238;
        } else if (dtex == 293) {
            dtex = 247;
        } else if (dtex == 404 || dtex == 574) {
            dtex = 372;
        } else if (dtex == 576) {
            dtex = 220;
        } else if (dtex == 457) {
            dtex = 456;
        } else if (dtex == 296) {
            dtex = 297;
        } else if (dtex == 298) {
            dtex = 299;
        } else if (dtex == 124) {
            dtex = 125;
        } else if (dtex == 527 || dtex == 414 || dtex == 304 || dtex == 259) {
            dtex = 262;
        } else if (dtex == 307) {
            // Returns at once; this gives the same result as assigning 743 and falling through to
            // the final return.
            return 743;
        } else if (dtex == 384 || dtex == 73) {
            dtex = 132;
        } else if (dtex == 139) {
            dtex = 111;
        } else if (dtex == 364 || dtex == 439) {
            dtex = 366;
        } else if (dtex == 466 || dtex == 467) {
            dtex = 397;
        } else if (dtex == 471 || dtex == 397) {
            dtex = 399;
        } else if (dtex == 767) {
            dtex = 778;
        } else if (dtex == 402) {
            dtex = 401;
        } else if (dtex == 265 || dtex == 267) {
            dtex = 82;
        } else if (dtex == 371) {
            dtex = 374;
        } else if (dtex == 302) {
            dtex = 303;
        } else if (dtex == 291) {
            dtex = 249;
        } else if (dtex == 240) {
            dtex = 239;
        } else if (dtex == 1384) {
            dtex = 741;
        } else if (dtex == 979) {
            dtex = 923;
        } else if (dtex == 78) {
            dtex = 77;
        } else if (dtex == 475 || dtex == 478) {
            dtex = 106;
        } else if (dtex == 149) {
            dtex = 147;
        } else if (dtex == 565) {
            dtex = 177;
        } else if (dtex == 555) {
            dtex = 421;
        } else if (dtex == 567) {
            dtex = 376;
        } else if (dtex == 561 || dtex == 563) {
            dtex = 624;
        } else if (dtex == 160) {
            dtex = 132;
        } else if (dtex == 229 || dtex == 230) {
            dtex = 228;
        } else if (dtex == 257) {
            dtex = 203;
        } else if (dtex == 233) {
            dtex = 202;
        } else if (dtex == 252) {
            dtex = 253;
        } else if (dtex == 176) {
            dtex = 127;
        } else if (dtex == 254) {
            dtex = 258;
        } else if (dtex == 483) {
            dtex = 144;
        } else if (dtex == 375) {
            dtex = 377;
        } else if (dtex == 152) {
            dtex = 80;
        } else if (dtex == 83) {
            dtex = 72;
        } else if (dtex == 61 || dtex == 62) {
            // Face-count dependent choice between the two variants.
            dtex = info == 34133 || info == 34250 || info == 34251 ? 61 : 62;
        } else if (dtex == 415 && info == 34137) {
            // Id 415 is remapped only when info is 34137; with any other info it falls through to
            // the later branches.
            dtex = 308;
        } else if ((dtex == 318 || dtex == 447) && info == 10322) {
            // Ids 318 and 447 both become 447, but only when info is 10322.
            dtex = 447;
        } else if (dtex == 65 || info == 26699) {
            // Whenever info is 26699, any id not caught by an earlier branch becomes 1158.
            dtex = 1158;
        } else if (dtex == 359) {
            dtex = 142;
        } else if (dtex >= 657 && dtex <= 667) {
            // Ids 657 to 667 map to -1. uvScale then returns 1.0 for them, and packMaterial falls
            // back to row 0.
            dtex = -1;
        } else if (dtex == 187 || dtex == 970 || dtex == 921 || dtex == 166) {
            dtex = 134;
        } else if (dtex == 309) {
            dtex = 96;
        } else if (dtex == 550) {
            dtex = 390;
        } else if (dtex == 562) {
            dtex = 131;
        } else if (dtex == 87) {
            dtex = 86;
        } else if (dtex == 533) {
            dtex = 225;
        } else if (dtex == 914) {
            dtex = 77;
        } else if (dtex == 675) {
            dtex = 1273;
        } else if (dtex == 729 || dtex == 730) {
            dtex = 731;
        } else if (dtex == 180 || dtex == 534) {
            dtex = 177;
        } else if (dtex == 295) {
            dtex = 294;
        }
        // Only one mapping step is applied and the result is not fed back in. For example, 466
        // gives 397 even though 397 itself maps to 399, and 572 gives 434 although 434 maps to
        // 128.
        return dtex;
    }

    /**
     * Passes info -1, so info matches none of the specific values above; ids 61 and 62 therefore
     * both resolve to 62.
     */
    public static int remap(int textureId) {
        return remap(textureId, -1);
    }

    /**
     * Read and written only inside the synchronized ensureInit, so the tables are built at most
     * once even if several threads call it.
     */
    private static boolean initialised = false;
    /**
     * Equals the length of every per-id array, so the valid ids are 0 to 1420.
     */
    private static final int MAX = 1421;
    private static final int UNIT9 = 33993;          // GL_TEXTURE9
    /**
     * A value of 0 means no texture is allocated; isMaterialReady, packMaterial and bindMaterial
     * all test for it.
     */
    private static int materialTex = 0;             // MATERIAL_DIM x1 RGBA8
    /**
     * Width of the material texture, and therefore the range of layers, 0 to 2047, that
     * packMaterial can address; layers are independent of texture ids.
     */
    public static final int MATERIAL_DIM = 2048;

    /**
     * For each id, starts from the defaults scale 0.03, UV 1 and no height shift, then runs three
     * independent if/else chains: shading and alpha, height shift, and scale and UV. In each chain
     * only the first matching branch applies, and a later chain can overwrite or multiply what an
     * earlier one set. Example for id 0: it is caught by the second unlit branch, then the scale
     * becomes 0.03 × 0.875 = 0.02625, and the shading is forced to 0.1 near the end, giving the
     * row [0.02625, 0.1, 0, 0].
     */
    public static synchronized void ensureInit() {
        if (initialised) return;
        for (int i = 0; i < MAX; i++) {
            boolean alpha = false;
            boolean requireAlpha = false;
            float hs = 0.0f;
            float scH = 0.03f;
            float uv = 1.0f;

            // Unshaded surfaces; the first group also triples the scale.
            if (i == 678 || (i >= 930 && i <= 967) || i == 971
                    || (i >= 1348 && i <= 1354)
                    || (i >= 1314 && i <= 1316)
                    || (i >= 1321 && i <= 1339)
                    || i == 1170 || i == 1171 || i == 1173 || i == 809
                    || i == 14 || i == 30 || i == 29 || i == 8 || i == 1110) {
                // In this first group the scale is tripled to 0.09 before the later chains adjust
                // it further.
                unlit[i] = true;
                alpha = true;
                scH *= 3.0f;
            } else if ((i <= 50 && i != 26 && i != 15 && i != 39 && i != 10) || i == 55 || i == 1409) {
                unlit[i] = true;
                alpha = true;
            } else if (i == 375 || i == 564 || i == 377 || i == 555 || i == 565 || i == 824) {
                // These ids need alpha testing, but they are not marked unlit.
                requireAlpha = true;
            } else if (i == 1227) {
                alpha = true;
            } else if (i == 922) {
                alpha = true;
            }

            // Height shift.
            if (i == 1384 || i == 1420) {
                // Each height-shift branch except the ones for 824 and 1193 also sets alpha; for
                // those two, needsSample is still set after the loop because their shift is
                // positive.
                hs = 0.2f;
                alpha = true;
            } else if (i == 17) {
                hs = 0.1f;
                alpha = true;
            } else if (i == 40) {
                hs = 0.1f;
                alpha = true;
            } else if (i == 34) {
                hs = 0.1f;
                // Id 34 takes an absolute scale here; no scale-chain branch below matches 34, so
                // 0.25 is kept.
                scH = 0.25f;
                alpha = true;
            }
            else if (i == 824)
                hs = 0.1f;
            else if (i == 1109) {
                hs = 0.1f;
                alpha = true;
            } else if (i == 1285) {
                hs = 0.1f;
                alpha = true;
            } else if (i == 615) {
                hs = 0.1f;
                alpha = true;
            } else if (i == 1193) {
                hs = 0.1f;
            } else if (i == 61 || i == 62 || i == 325) {
                // The scale chain can override these values. Id 325 ends at scale 0.15 with UV 4.
                // Id 61 is in WORLD_SETTINGS_TEX, so its scale becomes 0.1 while UV 2 is kept. Id
                // 62 keeps scale 0.5 and UV 2.
                hs = 0.05f;
                scH = 0.5f;
                uv = 2.0f;
            }

            // Scale and UV scale.
            if (i == 0) {
                // Multiplicative branches scale whatever the first two chains left; id 0 was not
                // tripled, so the result is 0.02625.
                scH *= 0.875f;
            } else if (i == 2) {
                scH *= 0.75f;
            } else if (i == 228 || i == 185 || i == 247 || i == 249 || i == 426) {
                uv = 4.0f;
                scH *= 2.0f;
            } else if (i == 268) {
                uv = 2.0f;
            } else if (i == 502 || i == 407) {
                scH = 0.0375f;
                uv = 2.0f;
            } else if (i == 42 || i == 84) {
                scH *= 0.25f;
            } else if (i == 236 || i == 239) {
                scH = 0.15f;
                uv = 2.0f;
            } else if (i == 121) {
                requireAlpha = true;
                uv = 3.0f;
            } else if (i == 283 || i == 308 || i == 344) {
                uv = 2.0f;
            } else if (i == 385) {
                uv = 8.0f;
            } else if (i == 96) {
                uv = 2.0f;
            }

            else if (i == 294) {
                uv = 2.0f;
            }

            else if (i == 225 || i == 103 || i == 145) {
                uv = 2.0f;
            }

            else if (i == 86) {
                uv = 2.0f;
            }

            else if (i == 377 || i == 133 || i == 379) {
                uv = 2.0f;
            }

            else if (i == 458) {
                uv = 2.0f;
                scH = 0.3f;
            }

            else if (i == 695) {
                scH = 0.075f;
                uv = 3.0f;
            }

            else if (i == 421) {
                uv = 3.0f;
            }

            else if (i == 325) {
                scH = 0.15f;
                uv = 4.0f;
            }

            else if (i == 1305 || i == 1306) {
                scH = 0.13125001f;
            } else if (i == 418 || i == 70) {
                // A scale of 0 makes channel 0 of the packed texel byte 0.
                scH = 0;
            } else if (i == 177 || i == 127 || i == 264 || i == 258) {
                uv = 4.0f;
            } else if (i == 81 || i == 69 || i == 196 || i == 430 || i == 376 || i == 75
                    || i == 202 || i == 203 || i == 245 || i == 398 || i == 134 || i == 123
                    || i == 185 || i == 238 || i == 401 || i == 253 || i == 115) {
                // Shared UV 2 group with inner overrides: 69 and 134 get scale 0.1, and 123 gets
                // 0.03 × 1.5 = 0.045 with its UV set back to 1.
                uv = 2.0f;
                if (i == 69) {
                    scH = 0.1f;
                } else if (i == 134) {
                    scH = 0.1f;
                } else if (i == 123) {
                    scH *= 1.5f;
                    uv = 1.0f;
                }
            } else if (i == 77 || i == 78) {
                uv = 2.0f;
                requireAlpha = true;
            } else if (i == 166) {
                requireAlpha = true;
            } else if (i == 396) {
                uv = 2.0f;
            } else if (i == 195) {
                uv = 3.0f;
            } else if (i >= 724 && i <= 728) {
                scH = 0.3f;
                uv = 2.0f;
            } else if (i >= 731 && i <= 734) {
                scH *= 1.3f;
                uv = 1.5f;
            } else if (i == 321 || i == 346) {
                scH *= 3.5f;
            } else if (i == 767 || i == 778 || i == 831) {
                // Gives 0.3 for 767 and 778, and 0.225 for 831.
                scH = 0.15f * (i == 767 || i == 778 ? 2.0f : 1.5f);
            } else if ((i == 894) || (i == 1295)) {
                scH = 1.5f;
                uv = 4.0f;
            } else if (i == 969) {
                scH = 0.0375f;
            } else if (i == 741 || i == 746 || i == 747) {
                scH *= 1.25f;
            } else if (i == 179 || i == 111 || i == 90 || i == 91) {
                scH = 0.15f;
                if (i == 111) {
                    uv = 4.0f;
                }
            } else if (i == 713 || i == 714) {
                scH = 0.15f;
                uv = 2.0f;
            } else if (i == 125) {
                scH = 0.0375f;
                uv = 3.0f;
            } else if (i >= 238 && i <= 241 || i == 287) {
                scH = 0.075f;
                uv = 2.0f;
            } else if (i == 249 || i == 303 || i == 39 || i == 244) {
                // Scale is 0.0375 for 249 and 0.075 for the others; UV is 3 for 303 and 2
                // otherwise.
                scH = (i == 249 ? 0.25f : 0.5f) * 0.15f;
                uv = (i == 303 ? 3.0f : 2.0f);
            } else if (i == 139 || i == 57) {
                scH = 0.15f;
                // Multiplies the current UV, which is 1 here, giving UV 4 for id 57 and UV 2 for
                // id 139.
                uv *= (i == 57 ? 4.0f : 2.0f);
            } else if (i == 290) {
                scH = 0.3f;
                uv *= 2.0f;
            } else if (i == 607) {
                uv *= 2.2f;
                scH = 0.3f;
            } else if (i == 82) {
                scH = 0.15f;
                uv = 2.0f;
            } else if (i == 26 || i == 1311 || i == 1312) {
                scH *= 1.75f;
            } else if ((i >= 972 && i <= 978) || i == 1239) {
                scH *= 1.5f;
            }

            else if (i == 98 || i == 1109 || i == 1410 || i == 41 || i == 593 || i == 1184) {
                // Id 1109 also keeps the 0.1 height shift set in the height chain; id 593 then
                // overrides to scale 0.105 and UV 2.
                scH = 0.060000002f;
                if (i == 593) {
                    uv = 2.0f;
                    scH = 0.105000004f;
                }
            }

            else if (i == 235 || i == 455 || i == 679) {
                scH = 0.075f;
            }

            else if (i == 6 || i == 21 || i == 27 || i == 44 || i == 352) {
                scH = 0.112500004f;
            } else if (i == 45 || i == 50 || i == 55) {
                scH = 0.0375f;
            } else if (i == 600 || i == 608 || i == 681 || (i >= 737 && i <= 739) || (i >= 764 && i <= 776) || (i >= 851 && i <= 886)) {
                // Doubles the base scale, so ids untouched by the first chain get 0.06.
                scH *= 2.0f;
            } else if (i == 505 || i == 507 || i == 617 || i == 1132 || i == 492) {
                scH *= 3.0f;
            } else if (i == 43)
                scH *= 3;
            else if (contains(HALF_SCALE_IDS, i)) {
                // Halves the scale for ids in HALF_SCALE_IDS, for example 0.03 becomes 0.015.
                scH *= 0.5f;
            }
            else if (i == 422)
                scH *= 1.25f;
            else if (i == 441)
                scH *= 1.25f;
            else if (i == 276)
                scH = 0.1f;
            else if (i == 324)
                scH = 0.75f;
            else if (contains(WORLD_SETTINGS_TEX, i)) {
                // Base 0.5 for this list, with overrides for 1096, 61 and 31 (0.1), 670 (1.0), 174
                // (0.25), 651 (0.75), and 668 and 598 (0.04).
                scH = 0.5f;
                if (i == 1096 || i == 61 || i == 31)
                    scH = 0.1f;
                else if (i == 670)
                    scH = 1.0f;
                else if (i == 174) {
                    scH = 0.25f;
                } else if (i == 651) {
                    scH = 0.75f;
                } else if (i == 668) {
                    scH = 0.04f;
                } else if (i == 598) {
                    scH = 0.04f;
                }
            }

            // The flags are captured here, before the id 638 adjustment below; needsSample can
            // still be raised by the height-shift check after this point.
            needsSample[i] = alpha;
            alphaTested[i] = requireAlpha;

            // Applied after all chains, so it overrides them. Id 638, which remap(1) produces,
            // goes from 0.5 to 1.5, gets height shift 0.03 and UV 2; it then also gets hasLift and
            // needsSample.
            if (i == 638) {
                scH *= 3;
                hs = 0.03f;
                uv = 2.0f;
            }
            // The shading channel is 0 for unlit ids and 0.1 otherwise.
            float shaded;
            if (unlit[i])
                shaded = 0.0f;
            else
                shaded = 0.1f;
            // Ids 0 and 40 are flagged unlit above, yet they get shading 0.1 here; the unlit array
            // itself stays true for them.
            if (i == 40 || i == 1384 || i == 1420)
                shaded = 0.1f;
            if (i == 0)
                shaded = 0.1f;

            // Channel 3 of every row is 0, so the fourth byte of every packed texel is 0.
            matRow[i][0] = scH;
            matRow[i][1] = shaded;
            matRow[i][2] = hs;
            matRow[i][3] = 0;
            uvScaleArr[i] = uv;
            // Any positive height shift marks the id as lifted and as needing a sample, including
            // id 824, which never set alpha.
            if (hs > 0) {
                hasLift[i] = true;
                needsSample[i] = true;
            }
        }
        // Set only after every id is filled, so later calls skip straight to complete tables.
        initialised = true;
    }

    /**
     * Builds the tables on first use. Ids outside 0 to 1420, including the -1 that remap can
     * return, get UV scale 1.0.
     */
    public static float uvScale(int id) {
        ensureInit();
        return id >= 0 && id < MAX ? uvScaleArr[id] : 1.0f;
    }

    /** True once the per-layer material texture exists (ensureMaterialTexture ran). */
    public static boolean isMaterialReady() { return materialTex != 0; }

    /** Allocate (lazily, once) the MATERIAL_DIM x 1 RGBA texture. Safe to call with a null gl (no-op).
     *  Created on unit 9, then the active unit is reset to unit 0. */
    public static void ensureMaterialTexture(GL30 gl) {
        // Returns early when the texture is already allocated or gl is null, so repeated calls
        // cost only this check.
        if (materialTex != 0 || gl == null) return;
        // Builds the tables first so that packMaterial has rows ready once the texture exists.
        ensureInit();
        // Makes unit 9 active so the new texture's binding lands on that unit.
        gl.glActiveTexture(UNIT9);
        materialTex = gl.glGenTexture();
        gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
        // 2048 × 4 = 8192 zero bytes, so every layer reads as an all-zero row until packMaterial
        // writes it.
        ByteBuffer zero = BufferUtils.newByteBuffer(MATERIAL_DIM * 4);
        for (int i = 0; i < MATERIAL_DIM * 4; i++) zero.put((byte) 0);
        ((Buffer) zero).flip();
        // A single row of RGBA bytes, one texel per layer.
        gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA, MATERIAL_DIM, 1, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, zero);
        // Nearest filtering with edge clamping returns each texel exactly, without blending it
        // with neighbouring layers.
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        // Restores unit 0 as the active unit so that later binds by other code do not land on unit
        // 9.
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    /** Upload one texel (the material row of {@code textureId}) at texture layer {@code layer}. */
    private static final ByteBuffer ONE_TEXEL = BufferUtils.newByteBuffer(4);
    /**
     * Does nothing when gl is null, before ensureMaterialTexture has allocated the texture, or
     * when the layer is outside 0 to 2047. It reuses the single static ONE_TEXEL buffer, clearing
     * it, filling four bytes and flipping it on each call. Example for id 638: the row [1.5, 0.1,
     * 0.03, 0] is clamped and scaled to the bytes 255, 26, 8 and 0.
     */
    public static void packMaterial(GL30 gl, int layer, int textureId) {
        if (gl == null || materialTex == 0 || layer < 0 || layer >= MATERIAL_DIM) return;
        ensureInit();
        // Ids outside the table fall back to the row of texture 0; channels are clamped to [0, 1].
        float[] r = (textureId >= 0 && textureId < MAX) ? matRow[textureId] : matRow[0];
        ((Buffer) ONE_TEXEL).clear();
        // Each channel is clamped to [0, 1] and scaled to 0–255. A cast of 255 gives Java byte -1,
        // but its bit pattern 0xFF is read by GL as unsigned 255.
        for (int c = 0; c < 4; c++) {
            float v = r[c];
            if (v < 0.0f) v = 0.0f; else if (v > 1.0f) v = 1.0f;
            ONE_TEXEL.put((byte) Math.round(v * 255.0f));
        }
        ((Buffer) ONE_TEXEL).flip();
        // Binds on unit 9 for the upload and then restores unit 0, as ensureMaterialTexture does.
        gl.glActiveTexture(UNIT9);
        gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
        // Overwrites one texel at x = layer, y = 0, leaving the other layers unchanged.
        gl.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, layer, 0, 1, 1, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, ONE_TEXEL);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    /** Bind the material texture to texture unit 9. */
    public static void bindMaterial(GL30 gl) {
        // Does nothing until ensureMaterialTexture has created the texture.
        if (gl == null || materialTex == 0) return;
        gl.glActiveTexture(UNIT9);
        gl.glBindTexture(GL30.GL_TEXTURE_2D, materialTex);
        gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    /** Dispose the material texture. */
    public static void disposeMaterialTexture() {
        // The GL delete runs only when Gdx.gl30 is available, but the handle is reset to 0 in both
        // cases. packMaterial and bindMaterial then do nothing until ensureMaterialTexture
        // allocates a new texture.
        if (materialTex != 0 && Gdx.gl30 != null) Gdx.gl30.glDeleteTexture(materialTex);
        materialTex = 0;
    }
}
