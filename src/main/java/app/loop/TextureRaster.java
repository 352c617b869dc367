/*
 * Software rasteriser that draws triangles into SoftwareCanvas.targetPixels, backed by a 16-bit
 * HSL colour palette and a texture cache with a byte budget. drawTriangle fills a triangle with a
 * palette index interpolated down its edges and hands each row to drawTexturedSpan.
 * drawTexturedTriangle draws a perspective-textured triangle row by row through drawAlphaSpan, and
 * falls back to drawTriangle when it has no usable texture. loadTexture builds 128 × 128 ARGB
 * images and keeps them in textureCache or alphaTextureCache under cacheLock, while cacheIndex
 * keeps least-recently-used order so trimCache can evict down to computeCacheBudget. setViewport
 * must run before any triangle is drawn, and updatePalette or setBrightness fills colorTable,
 * which drawTexturedSpan reads.
 */
package app.loop;

import definitions.ModelTable;
import definitions.TextureDefinition;
import app.journal.GameClient;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainTypes;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * All members are static, so the class acts as a holder for shared rasteriser state and routines.
 */
public abstract class TextureRaster
{
    /**
     * Monitor guarding cacheIndex, cacheBytes and both texture caches in loadTexture,
     * isTextureCached and evictUnpinned; evictTexture and trimCache take no lock of their own and
     * are called here only while it is held.
     */
    public static final Object cacheLock = new Object();
    /**
     * Access-ordered map (third argument true): each get or put moves a key to the end, and
     * iteration starts at the least recently used key. Keys are textureId << 1 plus 1 for the
     * alpha cache, so id 5 gives 10 for textureCache and 11 for alphaTextureCache. Values are
     * always Boolean.TRUE; only the key order matters.
     */
    public static final LinkedHashMap cacheIndex = new LinkedHashMap(64, 0.75F, true);
    /**
     * Bytes charged for cached images, 4 per pixel plus 16 per entry, which is 65552 for each
     * 16384-pixel texture; loadTexture adds to it, and evictTexture and trimCache subtract from
     * it.
     */
    public static long cacheBytes;
    /**
     * Counts images dropped by trimCache to meet a budget; evictTexture does not add to it.
     */
    public static long evictions;
    /**
     * Texture id that drawTexturedTriangle draws twice (shaded triangle, then the texture over it)
     * and that evictUnpinned never drops.
     */
    public static int pinnedIndex = 598;
    public static boolean defaultEnabled = true;
    /** Whether faces resolve their materials for the detailed (clip) pass; a graphics setting. */
    public static volatile boolean highDetail = true;
    public static boolean debugMode = false;
    /**
     * Set to 600 after each palette build and to 0 by setBrightness; updatePalette rebuilds
     * whenever it is not 600.
     */
    public static int paletteSize;
    /**
     * The lightLimit value in force at the last palette build.
     */
    public static int appliedPaletteSize;
    /**
     * Screen centre set by setViewport; drawAlphaSpan measures columns from centerX and
     * drawTexturedTriangle measures rows from centerY when it sets up perspective numerators.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Start index of each screen row in the surface pixel array, filled by setViewport; the
     * rasterisers index it by clipped row, so it must reach the deepest row drawn.
     */
    public static int[] rowOffsets;
    /**
     * Number of texture ids; loadTexture returns null outside 0..2047, and evictUnpinned walks
     * this many slots.
     */
    public static final int textureCount = 2048;
    /**
     * amount × 1000, truncated, from the last setBrightness call that changed the palette; changes
     * smaller than this step are ignored.
     */
    public static int lastLightStep = 0;
    /**
     * Gamma exponent for palette colours once positive; updatePalette uses 0.6 while it is 0 or
     * below.
     */
    public static double lightAmount = 0.0D;
    /**
     * Scales every palette saturation before it is clamped to 0..0.9999.
     */
    public static double lightLevel = 1.0D;
    /**
     * Compared with appliedPaletteSize, so assigning a new value makes the next updatePalette call
     * rebuild.
     */
    public static int lightLimit = 10000;
    /**
     * Selects drawTexturedSpan's block path, which samples one colour per 4 pixels, instead of its
     * per-pixel path.
     */
    public static boolean useFastPath = true;
    /** When set, scene tiles with an overlay but no underlay are drawn with forcedTextureId. */
    public static boolean forceTexture;
    public static int forcedTextureId;
    /** The owner of the current draw pass, if one is set. */
    public static Object context;

    /**
     * Incremented once for each palette rebuild in updatePalette.
     */
    public static volatile long generation;
    /**
     * Regular textures by id, each 16384 ARGB pixels (128 × 128) in source row order; loadTexture
     * stores only ids marked in keepAlive here.
     */
    public static final int[][] textureCache = new int[2048][];
    /**
     * Images built with forAlphaTriangle true, stored with rows flipped vertically; every
     * successful alpha build is cached here.
     */
    public static final int[][] alphaTextureCache = new int[2048][];
    /**
     * Ids whose regular textures loadTexture caches and evictUnpinned leaves in place.
     */
    public static final boolean[] keepAlive = new boolean[2048];
    /**
     * A colour and a texture id per material id (0 to 2047), which StaticAreaMesh.serializeGeometry
     * writes into its geometry digest. Nothing fills them yet, so every entry stays 0.
     */
    public static final int[] materialColors = new int[2048], materialTextures = new int[2048];
    /**
     * Palette of 65536 RGB colours indexed by a 16-bit code. It is all zero until updatePalette
     * replaces the whole array by assignment, never by writing into the current one.
     */
    public static volatile int[] colorTable = new int[65536];

    /**
     * invTable15[i] = 32768 / i, so multiplying by it and shifting right by 15 divides by i; entry
     * 0 stays 0.
     */
    public static int[] invTable15;
    /**
     * invTable16[i] = 65536 / i, the same reciprocal lookup with 16 fraction bits; entry 0 stays
     * 0.
     */
    public static final int[] invTable16;
    /**
     * Sine and cosine at 2048 evenly spaced steps, scaled by 65536.
     */
    public static int[] sinTable;
    public static int[] cosTable;

    /**
     * Treats each 8-bit channel as a fraction of 256, raises it to gamma and scales it back.
     * Channel 128 with gamma 0.6 gives 0.5^0.6 × 256 ≈ 168.9, truncated to 168. Gamma below 1
     * brightens and above 1 darkens, and because c/256 < 1 no channel passes 255. The red term
     * takes every bit above bit 15, so the input must be a 24-bit colour with no alpha byte.
     */
    public static int adjustGamma(int rgb, double gamma)
    {
        int r = (int)(Math.pow((rgb >>> 16) / 256.0D, gamma) * 256.0D);
        int g = (int)(Math.pow((rgb >>> 8 & 0xff) / 256.0D, gamma) * 256.0D);
        int b = (int)(Math.pow((rgb & 0xff) / 256.0D, gamma) * 256.0D);
        return r << 16 | g << 8 | b;
    }
    /**
     * Fills the lookup tables once at class load; the reciprocal loops start at 1, so index 0
     * stays 0 and nothing divides by zero.
     */
    static
    {
        invTable15 = new int[512];
        invTable16 = new int[2048];
        sinTable = new int[2048];
        cosTable = new int[2048];
        for (int i = 1; i < invTable15.length; i++)
        {
            invTable15[i] = 32768 / i;
        }
        for (int i = 1; i < invTable16.length; i++)
        {
            invTable16[i] = 65536 / i;
        }
        for (int i = 0; i < sinTable.length; i++)
        {
            // Each entry is the sine or cosine of i times a fixed angle step, in 16.16 fixed point
            // and truncated toward zero.
            sinTable[i] = ((int)(Math.sin(i * 0.0030679615757712823D) * 65536.0D));
            cosTable[i] = ((int)(Math.cos(i * 0.0030679615757712823D) * 65536.0D));
        }
    }

    /**
     * Fills pixels xStart..xEnd-1 of the row that starts at rowOff with one colour, four pixels
     * per loop pass and then the remaining 0–3. With alpha 0 the colour is written as it is.
     * Otherwise alpha is the share out of 256 that the existing pixel keeps. An empty or reversed
     * span draws nothing, and the caller must keep the span inside buf.
     */
    public static void fillSpan(int[] buf, int rowOff, int color, int xStart, int xEnd, int alpha)
    {
        if (xStart >= xEnd)
        {
            return;
        }
        int offset = rowOff + xStart;
        int width = xEnd - xStart;
        int blocks = width >> 2;
        if (alpha == 0)
        {
            while (--blocks >= 0)
            {
                buf[(offset++)] = color;
                buf[(offset++)] = color;
                buf[(offset++)] = color;
                buf[(offset++)] = color;
            }
            // Remaining pixels after the blocks: width 10 gives 2 blocks of 4 and then 2 single
            // pixels.
            blocks = width & 0x3;
            while (--blocks >= 0)
            {
                buf[(offset++)] = color;
            }
        }
        else
        {
            // The source colour is scaled once by (256 - alpha) / 256, with red and blue
            // multiplied together in one int and green on its own so the channels do not spill
            // into each other. Alpha 64 keeps 192/256 of the colour and adds 64/256 of each
            // existing pixel.
            int inv = 256 - alpha;
            int base = ((color & 0xFF00FF) * inv >> 8 & 0xFF00FF) + ((color & 0xFF00) * inv >> 8 & 0xFF00);
            while (--blocks >= 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    int existing = buf[offset];
                    buf[(offset++)] = (base + ((existing & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((existing & 0xFF00) * alpha >> 8 & 0xFF00));
                }
            }
            blocks = width & 0x3;
            while (--blocks >= 0)
            {
                int existing = buf[offset];
                buf[(offset++)] = (base + ((existing & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((existing & 0xFF00) * alpha >> 8 & 0xFF00));
            }
        }
    }

    /**
     * Fills a span with colorTable entries picked by a palette index interpolated from uStart to
     * uEnd, both with 8 fraction bits (index = value >> 8). Alpha 0 writes the colours as they
     * are; any other alpha leaves alpha/256 of the existing pixel, as in fillSpan. A span whose
     * first pixel falls at or before buffer index 0 is skipped whole.
     */
    public static void drawTexturedSpan(int[] buf, int rowOff, int xStart, int xEnd, int uStart, int uEnd, int alpha)
    {
        if (xStart >= xEnd)
        {
            return;
        }
        int offset = rowOff + xStart;
        if (offset <= 0)
        {
            return;
        }
        // Block path: one colour per 4 pixels, with the index step per block found by dividing the
        // total change by the block count through invTable15. Width 16 gives 4 blocks, and uStart
        // 0x1000 to uEnd 0x5000 gives (0x4000 × 8192) >> 15 = 4096 per block, which is 16 palette
        // entries.
        if (useFastPath)
        {
            int width = xEnd - xStart;
            int blocks = width >> 2;
            int uStep;
            if (blocks > 0)
            {
                uStep = (uEnd - uStart) * invTable15[blocks] >> 15;
            }
            else
            {
                uStep = 0;
            }
            if (alpha == 0)
            {
                if (blocks > 0)
                {
                    while (blocks-- > 0)
                    {
                        int color = colorTable[(uStart >> 8 & 0xFFFF)];
                        uStart += uStep;
                        // Only the first pixel of each block is checked against the end of the
                        // buffer.
                        if (offset >= buf.length)
                        {
                            return;
                        }
                        for (int i = 0; i < 4; i++)
                        {
                            buf[(offset++)] = color;
                        }
                    }
                }
                // The last 0–3 pixels reuse the colour at the current index, and they stay undrawn
                // when that index is 0 or below.
                blocks = width & 0x3;
                if (blocks > 0)
                {
                    int colorIdx = uStart >> 8;
                    if (colorIdx > 0)
                    {
                        int color = colorTable[colorIdx];
                        do
                        {
                            buf[(offset++)] = color;
                        } while (--blocks > 0);
                    }
                }
            }
            else
            {
                // Alpha path: the same block stepping, but each block's colour is scaled by (256 -
                // alpha) and blended over the four existing pixels.
                int inv = 256 - alpha;
                if (blocks > 0)
                {
                    while (blocks-- > 0)
                    {
                        int color = colorTable[(uStart >> 8)];
                        uStart += uStep;
                        int base = ((color & 0xFF00FF) * inv >> 8 & 0xFF00FF) + ((color & 0xFF00) * inv >> 8 & 0xFF00);
                        for (int i = 0; i < 4; i++)
                        {
                            int existing = buf[offset];
                            buf[(offset++)] = (base + ((existing & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((existing & 0xFF00) * alpha >> 8 & 0xFF00));
                        }
                    }
                }
                blocks = width & 0x3;
                if (blocks > 0)
                {
                    int colorIdx = uStart >> 8;
                    if (colorIdx > 0)
                    {
                        int color = colorTable[colorIdx];
                        int base = ((color & 0xFF00FF) * inv >> 8 & 0xFF00FF) + ((color & 0xFF00) * inv >> 8 & 0xFF00);
                        do
                        {
                            int existing = buf[offset];
                            buf[(offset++)] = (base + ((existing & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((existing & 0xFF00) * alpha >> 8 & 0xFF00));
                        } while (--blocks > 0);
                    }
                }
            }
        }
        else
        {
            // Per-pixel path: every pixel takes the colour at uStart >> 8, uEnd is not read, and
            // pixels past the buffer end are skipped.
            int width = xEnd - xStart;
            if (alpha == 0)
            {
                do
                {
                    if (offset < buf.length)
                    {
                        buf[offset] = colorTable[(uStart >> 8)];
                    }
                    offset++;
                } while (--width > 0);
            }
            else
            {
                // Blended per-pixel path; it stops at the first offset past the buffer end.
                int inv = 256 - alpha;
                do
                {
                    int color = colorTable[(uStart >> 8)];
                    int base = ((color & 0xFF00FF) * inv >> 8 & 0xFF00FF) + ((color & 0xFF00) * inv >> 8 & 0xFF00);
                    if (offset >= buf.length)
                    {
                        break;
                    }
                    int existing = buf[offset];
                    buf[offset] = (base + ((existing & 0xFF00FF) * alpha >> 8 & 0xFF00FF) + ((existing & 0xFF00) * alpha >> 8 & 0xFF00));
                    offset++;
                } while (--width > 0);
            }
        }
    }

    /**
     * Rasterises a screen triangle into SoftwareCanvas.targetPixels, interpolating a palette index
     * down its edges: u0, v0 and u1 are the values at vertices 0, 1 and 2, and z0–z2 are not read.
     * The branch taken depends on which vertex is highest on screen. Each branch clips rows to
     * 0..clipBottom, walks the upper part from the top vertex to the middle one and then the lower
     * part, and orders each row's two edges by comparing slopes before calling drawTexturedSpan.
     */
    public static void drawTriangle(int y0, int y1, int y2, int x0, int x1, int x2, float z0, float z1, float z2, int u0, int v0, int u1, int alpha)
    {
        int yMid = y1;
        int yEnd = y2;
        int midRow = 0;
        int dxAB = 0;
        int duAB = 0;
        // Edge gradients per screen row: x in 16.16 fixed point and the shade value with 15
        // fraction bits, for edges 0→1, 1→2 and 2→0. A flat edge keeps gradient 0, so nothing
        // divides by zero. For example, x0 = 10 and x1 = 30 over rows 0..40 give dxAB = (20 << 16)
        // / 40 = 32768, half a pixel per row.
        if (y1 != y0)
        {
            dxAB = (x1 - x0 << 16) / (y1 - y0);
            duAB = (v0 - u0 << 15) / (y1 - y0);
        }
        int dxBC = 0;
        int duBC = 0;
        if (y2 != y1)
        {
            dxBC = (x2 - x1 << 16) / (y2 - y1);
            duBC = (u1 - v0 << 15) / (y2 - y1);
        }
        int dxCA = 0;
        int duCA = 0;
        if (y2 != y0)
        {
            dxCA = (x0 - x2 << 16) / (y0 - y2);
            duCA = (u0 - u1 << 15) / (y0 - y2);
        }
        // Vertex 0 is highest. yMid becomes min(y1, clipBottom), and clip becomes y2 when y2 lies
        // within clipBottom. yMid < clip then means vertex 1 is the middle vertex; otherwise
        // vertex 2 is.
        if ((y0 <= y1) && (y0 <= y2))
        {
            int clip = SoftwareCanvas.clipBottom;
            // The whole triangle lies at or below the clip bottom, so nothing is drawn.
            if (y0 >= clip)
            {
                return;
            }
            if (y1 > clip)
            {
                yMid = clip;
            }
            if (y2 <= clip)
            {
                clip = yEnd;
            }
            if (yMid < clip)
            {
                // Both edges from vertex 0 start at x0 in 16.16 fixed point and at u0 with 15
                // fraction bits.
                int xAB = x0 << 16;
                int uAB = u0 << 15;
                int xCA;
                int uCA;
                // When the top lies above row 0, both edges from vertex 0 are moved forward by -y0
                // rows so drawing starts at row 0; y0 = -5 adds 5 × dxAB to xAB.
                if (y0 < 0)
                {
                    xCA = xAB - dxCA * y0;
                    xAB -= dxAB * y0;
                    uCA = uAB - duCA * y0;
                    uAB -= y0 * duAB;
                    y0 = 0;
                }
                else
                {
                    xCA = xAB;
                    uCA = uAB;
                }
                int xBC = x1 << 16;
                int uBC = v0 << 15;
                // midRow stays 0 when the middle vertex is above the screen. The upper loop then
                // runs for no rows, and the 1→2 edge has already been moved forward to row 0.
                if (yMid < 0)
                {
                    xBC -= dxBC * yMid;
                    uBC -= yMid * duBC;
                }
                else
                {
                    midRow = yMid;
                }
                // Picks the left edge: with distinct top and middle rows, the 2→0 edge is on the
                // left when its slope is smaller; with a flat top, the slopes of 2→0 and 1→2
                // decide.
                if ((y0 != midRow) && (dxCA < dxAB) || ((y0 == midRow) && (dxCA > dxBC)))
                {
                    // upper counts rows from the top to the middle vertex, and lower counts rows
                    // from the middle vertex to the clipped bottom. The pre-decrement loops run
                    // exactly that many times and do nothing for 0 or a negative count.
                    int lower = clip - midRow;
                    int upper = midRow - y0;
                    // Each row shifts x right by 16 to whole pixels and the shade right by 7 to
                    // the 8 fraction bits drawTexturedSpan expects, then moves one surfaceWidth
                    // down.
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xAB >> 16, uCA >> 7, uAB >> 7, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xBC >> 16, uCA >> 7, uBC >> 7, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = clip - midRow;
                    int upper = midRow - y0;
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xCA >> 16, uAB >> 7, uCA >> 7, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xCA >> 16, uBC >> 7, uCA >> 7, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
            else
            {
                // Vertex 2 is the middle one. The upper part runs between edges 0→1 and 0→2 down
                // to row clip, and the lower part replaces 0→2 with the 1→2 edge, which starts at
                // x2 and ends at yMid.
                int xAB = x0 << 16;
                int uAB = u0 << 15;
                int xCA;
                int uCA;
                if (y0 < 0)
                {
                    xCA = xAB - dxCA * y0;
                    xAB -= dxAB * y0;
                    uCA = uAB - duCA * y0;
                    uAB -= y0 * duAB;
                    y0 = 0;
                }
                else
                {
                    xCA = xAB;
                    uCA = uAB;
                }
                int xBC = x2 << 16;
                int uBC = u1 << 15;
                if (clip < 0)
                {
                    xBC -= dxBC * clip;
                    uBC -= clip * duBC;
                }
                else
                {
                    midRow = clip;
                }
                if ((y0 != midRow) && (dxCA < dxAB) || ((y0 == midRow) && (dxBC > dxAB)))
                {
                    int lower = yMid - midRow;
                    int upper = midRow - y0;
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xAB >> 16, uCA >> 7, uAB >> 7, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xAB >> 16, uBC >> 7, uAB >> 7, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = yMid - midRow;
                    int upper = midRow - y0;
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xCA >> 16, uAB >> 7, uCA >> 7, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xBC >> 16, uAB >> 7, uBC >> 7, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
        }
        else if (y1 <= y2)
        {
            // Vertex 1 is highest: the first branch with the vertices rotated. yMid serves as the
            // top row (y1, or 0 once clipped), yEnd is y2 cut to clipBottom, and clip ends up as
            // y0 when y0 is within the clip.
            int clip = SoftwareCanvas.clipBottom;
            if (y1 >= clip)
            {
                return;
            }
            if (y2 > clip)
            {
                yEnd = clip;
            }
            if (y0 <= clip)
            {
                clip = y0;
            }
            // yEnd < clip means vertex 2 is the middle vertex; both edges leave vertex 1, and the
            // 2→0 edge takes over below vertex 2.
            if (yEnd < clip)
            {
                int xAB = x1 << 16;
                int uBC = v0 << 15;
                int uAB;
                int xBC;
                if (y1 < 0)
                {
                    uAB = uBC - duAB * y1;
                    yMid = 0;
                    xBC = xAB - dxBC * y1;
                    xAB -= dxAB * y1;
                    uBC -= y1 * duBC;
                }
                else
                {
                    uAB = uBC;
                    xBC = xAB;
                }
                int xCA = x2 << 16;
                int uCA = u1 << 15;
                if (yEnd < 0)
                {
                    xCA -= dxCA * yEnd;
                    uCA -= yEnd * duCA;
                }
                else
                {
                    midRow = yEnd;
                }
                if ((yMid != midRow) && (dxAB < dxBC) || ((yMid == midRow) && (dxAB > dxCA)))
                {
                    int lower = clip - midRow;
                    int upper = midRow - yMid;
                    int row = rowOffsets[yMid];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xBC >> 16, uAB >> 7, uBC >> 7, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xCA >> 16, uAB >> 7, uCA >> 7, alpha);
                        xAB += dxAB;
                        xCA += dxCA;
                        uAB += duAB;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = clip - midRow;
                    int upper = midRow - yMid;
                    int row = rowOffsets[yMid];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xAB >> 16, uBC >> 7, uAB >> 7, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xAB >> 16, uCA >> 7, uAB >> 7, alpha);
                        xAB += dxAB;
                        xCA += dxCA;
                        uAB += duAB;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
            else
            {
                // Vertex 0 is the middle one: edges 1→0 and 1→2 run to row clip, and then the 0→2
                // edge, starting at x0, replaces 1→0.
                int xBC = x1 << 16;
                int uBC = v0 << 15;
                int xAB;
                int uAB;
                if (y1 < 0)
                {
                    xAB = xBC - dxAB * y1;
                    xBC -= dxBC * y1;
                    uAB = uBC - duAB * y1;
                    uBC -= y1 * duBC;
                    yMid = 0;
                }
                else
                {
                    xAB = xBC;
                    uAB = uBC;
                }
                int xCA = x0 << 16;
                int uCA = u0 << 15;
                if (clip < 0)
                {
                    xCA -= dxCA * clip;
                    uCA -= clip * duCA;
                }
                else
                {
                    midRow = clip;
                }
                if (dxAB < dxBC)
                {
                    int lower = yEnd - midRow;
                    int upper = midRow - yMid;
                    int row = rowOffsets[yMid];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xBC >> 16, uAB >> 7, uBC >> 7, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xBC >> 16, uCA >> 7, uBC >> 7, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = yEnd - midRow;
                    int upper = midRow - yMid;
                    int row = rowOffsets[yMid];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xAB >> 16, uBC >> 7, uAB >> 7, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xCA >> 16, uBC >> 7, uCA >> 7, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
        }
        else
        {
            // Vertex 2 is highest, the remaining case; y0 is cut to clipBottom in place, and yEnd
            // is the top row (y2, or 0 once clipped).
            int clip = SoftwareCanvas.clipBottom;
            if (y2 >= clip)
            {
                return;
            }
            if (y0 > clip)
            {
                y0 = clip;
            }
            if (y1 <= clip)
            {
                clip = yMid;
            }
            // y0 < clip means vertex 0 is the middle vertex, with clip holding y1 or the clip
            // bottom.
            if (y0 < clip)
            {
                int xBC = x2 << 16;
                int uCA = u1 << 15;
                int uBC;
                int xCA;
                if (y2 < 0)
                {
                    uBC = uCA - duBC * y2;
                    yEnd = 0;
                    xCA = xBC - dxCA * y2;
                    xBC -= dxBC * y2;
                    uCA -= y2 * duCA;
                }
                else
                {
                    uBC = uCA;
                    xCA = xBC;
                }
                int xAB = x0 << 16;
                int uAB = u0 << 15;
                if (y0 < 0)
                {
                    xAB -= dxAB * y0;
                    uAB -= y0 * duAB;
                }
                else
                {
                    midRow = y0;
                }
                if (dxBC < dxCA)
                {
                    int lower = clip - midRow;
                    int upper = midRow - yEnd;
                    int row = rowOffsets[yEnd];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xCA >> 16, uBC >> 7, uCA >> 7, alpha);
                        xBC += dxBC;
                        xCA += dxCA;
                        uBC += duBC;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xAB >> 16, uBC >> 7, uAB >> 7, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = clip - midRow;
                    int upper = midRow - yEnd;
                    int row = rowOffsets[yEnd];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xBC >> 16, uCA >> 7, uBC >> 7, alpha);
                        xBC += dxBC;
                        xCA += dxCA;
                        uBC += duBC;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xBC >> 16, uAB >> 7, uBC >> 7, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
            else
            {
                // Vertex 1 is the middle one: edges 2→0 and 2→1 run to row clip, and then the 1→0
                // edge from x1 replaces 2→1 down to y0.
                int xBC = x2 << 16;
                int uCA = u1 << 15;
                int uBC;
                int xCA;
                if (y2 < 0)
                {
                    uBC = uCA - duBC * y2;
                    yEnd = 0;
                    xCA = xBC - dxCA * y2;
                    xBC -= dxBC * y2;
                    uCA -= y2 * duCA;
                }
                else
                {
                    uBC = uCA;
                    xCA = xBC;
                }
                int xAB = x1 << 16;
                int uAB = v0 << 15;
                if (clip < 0)
                {
                    xAB -= dxAB * clip;
                    uAB -= clip * duAB;
                }
                else
                {
                    midRow = clip;
                }
                if (dxBC < dxCA)
                {
                    int lower = y0 - midRow;
                    int upper = midRow - yEnd;
                    int row = rowOffsets[yEnd];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xBC >> 16, xCA >> 16, uBC >> 7, uCA >> 7, alpha);
                        xBC += dxBC;
                        xCA += dxCA;
                        uBC += duBC;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xAB >> 16, xCA >> 16, uAB >> 7, uCA >> 7, alpha);
                        xAB += dxAB;
                        xCA += dxCA;
                        uAB += duAB;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
                else
                {
                    int lower = y0 - midRow;
                    int upper = midRow - yEnd;
                    int row = rowOffsets[yEnd];
                    while (--upper >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xBC >> 16, uCA >> 7, uBC >> 7, alpha);
                        xBC += dxBC;
                        xCA += dxCA;
                        uBC += duBC;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                    while (--lower >= 0)
                    {
                        drawTexturedSpan(SoftwareCanvas.targetPixels, row, xCA >> 16, xAB >> 16, uCA >> 7, uAB >> 7, alpha);
                        xAB += dxAB;
                        xCA += dxCA;
                        uAB += duAB;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                    }
                }
            }
        }
    }

    /**
     * Draws one row of a perspective-textured span from a 128 × 128 texel array. lightU, lightV
     * and lightW are the u and v numerators and the depth denominator at column centerX, and
     * lightI, lightIU and lightIV are their change over 8 columns. Exact coordinates come from a
     * division at every eighth pixel and are stepped linearly in between. A texel with alpha 0 is
     * skipped, a partly transparent texel is first mixed over skipColor when skipColor ≥ 0, and
     * the result is blended into buf under the span alpha.
     */
    public static void drawAlphaSpan(int[] buf, int[] textureData, int rowOff, int xStart, int xEnd, int uStart, int uEnd, int lightU, int lightV, int lightW, int lightI, int lightIU, int lightIV, int skipColor, int alpha)
    {
        if (xStart >= xEnd)
        {
            return;
        }
        int width = xEnd - xStart;
        int blocks;
        int uStep;
        // Spans of 8 or more pixels are walked in blocks of 8, and uStep spreads uEnd - uStart
        // over the blocks with 9 extra fraction bits to match uPos. Shorter spans are drawn by the
        // tail loop alone.
        if (width > 7)
        {
            blocks = width >> 3;
            uStep = (uEnd - uStart) * invTable15[blocks] >> 6;
        }
        else
        {
            blocks = 0;
            uStep = 0;
        }
        int uPos = uStart << 9;
        int offset = rowOff + xStart;
        int inv = 256 - alpha;
        // col is the first column relative to the screen centre, and each numerator is moved by
        // one eighth of its 8-column step per column; col = -40 moves each back by five full steps
        // from its centre value.
        int col = xStart - centerX;
        // perspective-correct texture coordinates are sampled every 8 pixels
        int numU = (lightI >> 3) * col + lightU;
        int numV = (lightIU >> 3) * col + lightV;
        int numW = (lightIV >> 3) * col + lightW;
        // Depth is the denominator with its low 14 bits dropped, and a zero depth gives
        // coordinates 0 instead of a division. u is clamped to 0..16256, which keeps its column (u
        // >> 7) within 0..127; v is not clamped and is masked at lookup.
        int depth = numW >> 14;
        int texU;
        int texV;
        if (depth != 0)
        {
            texU = numU / depth;
            texV = numV / depth;
            if (texU >= 0)
            {
                if (texU > 16256)
                {
                    texU = 16256;
                }
            }
            else
            {
                texU = 0;
            }
        }
        else
        {
            texV = 0;
            texU = 0;
        }
        // Exact coordinates at the end of the first block, with the end u clamped to 7..16256;
        // stepU and stepV are one eighth of the change and are added once per pixel.
        numU += lightI;
        numV += lightIU;
        numW += lightIV;
        depth = numW >> 14;
        int texU2;
        int texV2;
        if (depth != 0)
        {
            texU2 = numU / depth;
            texV2 = numV / depth;
            if (texU2 < 7)
            {
                texU2 = 7;
            }
            else if (texU2 > 16256)
            {
                texU2 = 16256;
            }
        }
        else
        {
            texU2 = 0;
            texV2 = 0;
        }
        int stepU = texU2 - texU >> 3;
        int stepV = texV2 - texV >> 3;
        int idx = texU + (uPos & 0x600000);
        while (--blocks >= 0)
        {
            for (int i = 0; i < 8; i++)
            {
                // Texel index: texV & 0x3F80 keeps a row start (a multiple of 128 up to 16256),
                // idx >> 7 adds the column, and % 16384 keeps non-negative sums inside the 128 ×
                // 128 array.
                int color = textureData[((texV & 0x3F80) + (idx >> 7)) % 16384];
                int srcAlpha = color >>> 24;
                // blend equals the span alpha, since inv = 256 - alpha.
                int blend = 256 - inv;
                if (srcAlpha != 0)
                {
                    // A partly transparent texel over a backdrop colour is mixed with skipColor by
                    // its own alpha and then treated as opaque; srcAlpha 128 gives roughly half
                    // texel and half skipColor.
                    if (srcAlpha != 255 && skipColor >= 0)
                    {
                        if (srcAlpha == 0)
                        {
                            color = skipColor;
                        }
                        else
                        {
                            int invAlpha = 255 - srcAlpha;
                            color = (((color & 0xff00ff) * srcAlpha & ~0xff00ff | (color & 0xff00) * srcAlpha & 0xff0000) >>> 8)
                                    + ((invAlpha * (skipColor & 0xff00ff) & ~0xff00ff | (skipColor & 0xff00) * invAlpha & 0xff0000) >>> 8);
                        }
                        srcAlpha = 255;
                    }
                    // A non-zero span alpha scales the texel alpha by (alpha + 1) / 256: span
                    // alpha 127 with an opaque texel gives 128 × 255 >>> 8 = 127, so the pixel is
                    // roughly half blended. Span alpha 0 leaves the texel alpha unchanged.
                    if (blend > 0)
                    {
                        srcAlpha = (257 - inv) * srcAlpha >>> 8;
                    }
                    if (srcAlpha != 0)
                    {
                        // Source-over blend into the existing pixel by srcAlpha / 255, with red
                        // and blue computed together and green apart; an opaque texel is written
                        // directly, and the stored pixel never keeps an alpha byte.
                        if (srcAlpha != 255)
                        {
                            int dst = buf[offset];
                            int invAlpha = 255 - srcAlpha;
                            color = (((color & 0xff00ff) * srcAlpha & ~0xff00ff | (color & 0xff00) * srcAlpha & 0xff0000) >>> 8)
                                    + (((dst & 0xff00) * invAlpha & 0xff0000 | invAlpha * (dst & 0xff00ff) & ~0xff00ff) >>> 8);
                        }
                        buf[offset] = color & 0xFFFFFF;
                    }
                }
                offset++;
                idx += stepU;
                texV += stepV;
            }
            // Next block: each numerator moves by one 8-column step and is divided again. A zero
            // depth repeats the previous end point, which gives zero steps.
            numU += lightI;
            numV += lightIU;
            numW += lightIV;
            depth = numW >> 14;
            int nextU;
            int nextV;
            if (depth != 0)
            {
                nextU = numU / depth;
                nextV = numV / depth;
                if (nextU < 7)
                {
                    nextU = 7;
                }
                else if (nextU > 16256)
                {
                    nextU = 16256;
                }
            }
            else
            {
                nextU = texU2;
                nextV = texV2;
            }
            // Moves the block window along: the old end becomes the new start through idx and
            // texV, and the new division gives the next end.
            stepU = nextU - texU2 >> 3;
            stepV = nextV - texV2 >> 3;
            uPos += uStep;
            idx = texU2 + (uPos & 0x600000);
            texU2 = nextU;
            texV = texV2;
            texV2 = nextV;
        }
        // Tail of 0–7 pixels using the last steps; it stops at the first index past the end of
        // textureData.
        int tail = xEnd - xStart & 0x7;
        while (--tail >= 0)
        {
            int texIdx = ((texV & 0x3F80) + (idx >> 7)) % 16384;
            if (texIdx >= textureData.length)
            {
                return;
            }
            int color = textureData[texIdx];
            int srcAlpha = color >>> 24;
            int blend = 256 - inv;
            if (srcAlpha != 0)
            {
                if (srcAlpha != 255 && skipColor >= 0)
                {
                    if (srcAlpha == 0)
                    {
                        color = skipColor;
                    }
                    else
                    {
                        int invAlpha = 255 - srcAlpha;
                        color = (((color & 0xff00) * srcAlpha & 0xff0000 | (color & 0xff00ff) * srcAlpha & ~0xff00ff) >>> 8)
                                + (((skipColor & 0xff00) * invAlpha & 0xff0000 | invAlpha * (skipColor & 0xff00ff) & ~0xff00ff) >>> 8);
                    }
                    srcAlpha = 255;
                }
                if (blend > 0)
                {
                    srcAlpha = (257 - inv) * srcAlpha >>> 8;
                }
                if (srcAlpha != 0)
                {
                    int out;
                    if (srcAlpha == 255)
                    {
                        out = color & 0xFFFFFF;
                    }
                    else
                    {
                        int dst = buf[offset];
                        int invAlpha = 255 - srcAlpha;
                        out = (((color & 0xff00) * srcAlpha & 0xff0000 | (color & 0xff00ff) * srcAlpha & ~0xff00ff) >>> 8)
                                + ((invAlpha * (dst & 0xff00ff) & ~0xff00ff | (dst & 0xff00) * invAlpha & 0xff0000) >>> 8)
                                & 0xFFFFFF;
                    }
                    buf[offset] = out;
                }
            }
            offset++;
            idx += stepU;
            texV += stepV;
        }
    }

    /**
     * Draws a perspective-textured triangle from float screen coordinates, truncated to ints.
     * worldX/worldY/worldZ, tX/tY/tZ and tW/tH/tD each hold one quantity taken at three points,
     * and screenU, screenV and screenW are per-vertex shade values. Fallback: drawTriangle with
     * the low 16 bits of those shades when the id is 0 or less or past ModelTable.entries, the
     * entry is null, no image is built, or (except the pinned id) the entry is not textured. Rows
     * are clipped as in drawTriangle, and each row gets its starting numerators for drawAlphaSpan.
     */
    public static void drawTexturedTriangle(float sy0, float sy1, float sy2, float sx0, float sx1, float sx2, float z0, float z1, float z2, int screenU, int screenV, int screenW, int worldX, int worldY, int worldZ, int tX, int tY, int tZ, int tW, int tH, int tD, int textureId, int skipColor, int alpha)
    {
        // The body runs only when every z is below 100000. Otherwise the call draws nothing.
        if ((z0 < 100000.0F) && (z1 < 100000.0F) && (z2 < 100000.0F))
        {
            // Truncation goes toward zero, so -0.5 and 0.5 both become row 0.
            int y0 = (int)sy0;
            int y1 = (int)sy1;
            int y2 = (int)sy2;
            int x0 = (int)sx0;
            int x1 = (int)sx1;
            int x2 = (int)sx2;
            // Only the low 16 bits form a palette index, and 65535 then stands for no backdrop
            // (-1).
            skipColor &= 0xFFFF;
            ModelTable sprite = null;
            // ModelTable entry for the id, or null when the id is 0 or less or past the table.
            if (textureId > 0) {
                ModelTable[] owners = ModelTable.entries;
                if (textureId < owners.length) sprite = owners[textureId];
            }
            boolean missingTexture = textureId <= 0;
            if (skipColor >= 65535)
            {
                skipColor = -1;
            }
            boolean untextured = skipColor == 16711422 ? false : missingTexture;
            if (((textureId < 0) || (textureId >= ModelTable.entries.length)) || (untextured))
            {
                drawTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, screenU & 0xFFFF, screenV & 0xFFFF, screenW & 0xFFFF, alpha);
                return;
            }
            if (sprite == null)
            {
                drawTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, screenU & 0xFFFF, screenV & 0xFFFF, screenW & 0xFFFF, alpha);
                return;
            }
            // Only the regular cache path is used here; a null result, for example while a
            // definition is still loading, leads to the shaded fallback.
            int[] texture = loadTexture(textureId, false);
            if (texture == null)
            {
                drawTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, screenU & 0xFFFF, screenV & 0xFFFF, screenW & 0xFFFF, alpha);
                return;
            }
            // The pinned id gets both passes: the shaded triangle is drawn first, then the texture
            // over it with shade 255 at every vertex and no backdrop.
            if (textureId == pinnedIndex)
            {
                drawTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, screenU & 0xFFFF, screenV & 0xFFFF, screenW & 0xFFFF, alpha);
                screenU = 255;
                screenV = 255;
                screenW = 255;
                skipColor = -1;
            }
            else if (!sprite.textured)
            {
                drawTriangle(y0, y1, y2, x0, x1, x2, z0, z1, z2, screenU & 0xFFFF, screenV & 0xFFFF, screenW & 0xFFFF, alpha);
                return;
            }
            // A backdrop index is turned into its RGB colour through colorTable before any span
            // uses it.
            if (skipColor >= 0) {
                skipColor = colorTable[skipColor];
            }
            // Bu, Bv and Bw pair the first point with the second on each quantity; Cu, Cv and Cw
            // pair the third point with the first.
            int Bu = worldX - worldY;
            int Bv = tX - tY;
            int Bw = tW - tH;
            int Cu = worldZ - worldX;
            int Cv = tZ - tX;
            int Cw = tD - tW;
            // Cross products of these differences give three values for each numerator: a base
            // (lightU, lightI, lightIW), a step per row (lightW, lightIV, lightI2V) and a step per
            // 8 columns (lightV, lightIU, lightI2U). The base is shifted by projectionShift + 5,
            // the column step by 8 and the row step by 5.
            int cross = Cu * tX - Cv * worldX;
            int shift = GameClient.projectionShift + 5;
            int lightU = cross << shift;
            int lightV = Cv * tW - Cw * tX << 8;
            int lightW = Cw * worldX - Cu * tW << 5;
            int lightI = Bu * tX - Bv * worldX << shift;
            int lightIU = Bv * tW - Bw * tX << 8;
            int lightIV = Bw * worldX - Bu * tW << 5;
            int lightIW = Bv * Cu - Bu * Cv << shift;
            int lightI2U = Cv * Bw - Bv * Cw << 8;
            int lightI2V = Bu * Cw - Bw * Cu << 5;
            int dxAB = 0;
            int duAB = 0;
            // Edge gradients as in drawTriangle, except that the shade values carry 16 fraction
            // bits and reach the spans shifted right by 8.
            if (y1 != y0)
            {
                dxAB = (x1 - x0 << 16) / (y1 - y0);
                duAB = (screenV - screenU << 16) / (y1 - y0);
            }
            int dxBC = 0;
            int duBC = 0;
            if (y2 != y1)
            {
                dxBC = (x2 - x1 << 16) / (y2 - y1);
                duBC = (screenW - screenV << 16) / (y2 - y1);
            }
            int dxCA = 0;
            int duCA = 0;
            if (y2 != y0)
            {
                dxCA = (x0 - x2 << 16) / (y0 - y2);
                duCA = (screenU - screenW << 16) / (y0 - y2);
            }
            // Vertex 0 is highest; y1 and y2 are cut to clipBottom in place, and y1 < y2 makes
            // vertex 1 the middle vertex.
            if ((y0 <= y1) && (y0 <= y2))
            {
                int clip = SoftwareCanvas.clipBottom;
                if (y0 >= clip)
                {
                    return;
                }
                if (y1 > clip)
                {
                    y1 = clip;
                }
                if (y2 > clip)
                {
                    y2 = clip;
                }
                if (y1 < y2)
                {
                    int xAB = x0 << 16;
                    int uAB = screenU << 16;
                    int xCA;
                    int uCA;
                    if (y0 < 0)
                    {
                        xCA = xAB - dxCA * y0;
                        xAB -= dxAB * y0;
                        uCA = uAB - duCA * y0;
                        uAB -= y0 * duAB;
                        y0 = 0;
                    }
                    else
                    {
                        uCA = uAB;
                        xCA = xAB;
                    }
                    // The 1→2 edge starts at vertex 1 and is moved forward to row 0 when that
                    // vertex is above the screen.
                    int xBC = x1 << 16;
                    int uBC = screenV << 16;
                    if (y1 < 0)
                    {
                        xBC -= dxBC * y1;
                        uBC -= y1 * duBC;
                        y1 = 0;
                    }
                    // The numerators start at the top row's offset from centerY and advance by the
                    // per-row steps after each span; top row 100 with centerY 150 starts numU at
                    // lightU - 50 × lightW.
                    int screenDist = y0 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    // Spans here always run from the 0→1 side to the 0→2 side without a slope
                    // test, and drawAlphaSpan skips any row whose start is not left of its end, so
                    // only one winding fills.
                    int lower = y2 - y1;
                    int upper = y1 - y0;
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xAB >> 16, xCA >> 16, uAB >> 8, uCA >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                    while (--lower >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xBC >> 16, xCA >> 16, uBC >> 8, uCA >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                }
                else
                {
                    // Vertex 2 is the middle one; the lower part runs from the 0→1 edge to the 1→2
                    // edge, which starts at x2.
                    int xAB = x0 << 16;
                    int uAB = screenU << 16;
                    int xCA;
                    int uCA;
                    if (y0 < 0)
                    {
                        xCA = xAB - dxCA * y0;
                        xAB -= dxAB * y0;
                        uCA = uAB - duCA * y0;
                        uAB -= y0 * duAB;
                        y0 = 0;
                    }
                    else
                    {
                        xCA = xAB;
                        uCA = uAB;
                    }
                    int xBC = x2 << 16;
                    int uBC = screenW << 16;
                    if (y2 < 0)
                    {
                        xBC -= dxBC * y2;
                        uBC -= y2 * duBC;
                        y2 = 0;
                    }
                    int screenDist = y0 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    int lower = y1 - y2;
                    int upper = y2 - y0;
                    int row = rowOffsets[y0];
                    while (--upper >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xAB >> 16, xCA >> 16, uAB >> 8, uCA >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xCA += dxCA;
                        xAB += dxAB;
                        uCA += duCA;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                    while (--lower >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xAB >> 16, xBC >> 16, uAB >> 8, uBC >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                }
            }
            else if (y1 <= y2)
            {
                // Vertex 1 is highest, the rotated case; y2 < y0 makes vertex 2 the middle vertex.
                int clip = SoftwareCanvas.clipBottom;
                if (y1 >= clip)
                {
                    return;
                }
                if (y2 > clip)
                {
                    y2 = clip;
                }
                if (y0 > clip)
                {
                    y0 = clip;
                }
                if (y2 < y0)
                {
                    int xAB = x1 << 16;
                    int uBC = screenV << 16;
                    int uAB;
                    int xBC;
                    if (y1 < 0)
                    {
                        xBC = xAB - dxBC * y1;
                        xAB -= dxAB * y1;
                        uAB = uBC - duAB * y1;
                        uBC -= y1 * duBC;
                        y1 = 0;
                    }
                    else
                    {
                        uAB = uBC;
                        xBC = xAB;
                    }
                    int xCA = x2 << 16;
                    int uCA = screenW << 16;
                    if (y2 < 0)
                    {
                        xCA -= dxCA * y2;
                        uCA -= y2 * duCA;
                        y2 = 0;
                    }
                    int screenDist = y1 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    int lower = y0 - y2;
                    int upper = y2 - y1;
                    int row = rowOffsets[y1];
                    while (--upper >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xBC >> 16, xAB >> 16, uBC >> 8, uAB >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                    while (--lower >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xCA >> 16, xAB >> 16, uCA >> 8, uAB >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xAB += dxAB;
                        xCA += dxCA;
                        uAB += duAB;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                }
                else
                {
                    // Vertex 0 is the middle one; the lower part uses the 0→2 edge starting at x0.
                    int xBC = x1 << 16;
                    int uBC = screenV << 16;
                    int xAB;
                    int uAB;
                    if (y1 < 0)
                    {
                        xAB = xBC - dxAB * y1;
                        xBC -= dxBC * y1;
                        uAB = uBC - duAB * y1;
                        uBC -= y1 * duBC;
                        y1 = 0;
                    }
                    else
                    {
                        xAB = xBC;
                        uAB = uBC;
                    }
                    int xCA = x0 << 16;
                    int uCA = screenU << 16;
                    if (y0 < 0)
                    {
                        xCA -= dxCA * y0;
                        uCA -= y0 * duCA;
                        y0 = 0;
                    }
                    int screenDist = y1 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    int lower = y2 - y0;
                    int upper = y0 - y1;
                    int row = rowOffsets[y1];
                    while (--upper >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xBC >> 16, xAB >> 16, uBC >> 8, uAB >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xAB += dxAB;
                        xBC += dxBC;
                        uAB += duAB;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                    while (--lower >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xBC >> 16, xCA >> 16, uBC >> 8, uCA >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xCA += dxCA;
                        xBC += dxBC;
                        uCA += duCA;
                        uBC += duBC;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                }
            }
            else
            {
                // Vertex 2 is highest; y0 < y1 makes vertex 0 the middle vertex.
                int clip = SoftwareCanvas.clipBottom;
                if (y2 >= clip)
                {
                    return;
                }
                if (y0 > clip)
                {
                    y0 = clip;
                }
                if (y1 > clip)
                {
                    y1 = clip;
                }
                if (y0 < y1)
                {
                    int xBC = x2 << 16;
                    int uCA = screenW << 16;
                    int uBC;
                    int xCA;
                    if (y2 < 0)
                    {
                        xCA = xBC - dxCA * y2;
                        xBC -= dxBC * y2;
                        uBC = uCA - duBC * y2;
                        uCA -= y2 * duCA;
                        y2 = 0;
                    }
                    else
                    {
                        uBC = uCA;
                        xCA = xBC;
                    }
                    int xAB = x0 << 16;
                    int uAB = screenU << 16;
                    if (y0 < 0)
                    {
                        xAB -= dxAB * y0;
                        uAB -= y0 * duAB;
                        y0 = 0;
                    }
                    int screenDist = y2 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    int lower = y1 - y0;
                    int upper = y0 - y2;
                    int row = rowOffsets[y2];
                    while (--upper >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xCA >> 16, xBC >> 16, uCA >> 8, uBC >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xBC += dxBC;
                        xCA += dxCA;
                        uBC += duBC;
                        uCA += duCA;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                    while (--lower >= 0)
                    {
                        drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xAB >> 16, xBC >> 16, uAB >> 8, uBC >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                        xBC += dxBC;
                        xAB += dxAB;
                        uBC += duBC;
                        uAB += duAB;
                        row += SoftwareCanvas.surfaceWidth;
                        numU += lightW;
                        numV += lightIV;
                        numW += lightI2V;
                    }
                }
                else
                {
                    // Vertex 1 is the middle one; both edges leave vertex 2, and the 0→1 edge
                    // starts at x1 for the lower part.
                    int xBC = x2 << 16;
                    int uTop = screenW << 16;
                    int uBC;
                    int uCA;
                    int xCA;
                    if (y2 < 0)
                    {
                        uBC = uTop - duBC * y2;
                        uCA = uTop - y2 * duCA;
                        xCA = xBC - dxCA * y2;
                        xBC -= dxBC * y2;
                        y2 = 0;
                    }
                    else
                    {
                        uBC = uTop;
                        xCA = xBC;
                        uCA = uBC;
                    }
                    int xAB = x1 << 16;
                    int uAB = screenV << 16;
                    if (y1 < 0)
                    {
                        xAB -= dxAB * y1;
                        uAB -= y1 * duAB;
                        y1 = 0;
                    }
                    int screenDist = y2 - centerY;
                    int numU = lightW * screenDist + lightU;
                    int numV = lightIV * screenDist + lightI;
                    int numW = screenDist * lightI2V + lightIW;
                    if (dxBC < dxCA)
                    {
                        // this winding is left unfilled
                        int row = rowOffsets[y2];
                    }
                    else
                    {
                        int lower = y0 - y1;
                        int upper = y1 - y2;
                        int row = rowOffsets[y2];
                        while (--upper >= 0)
                        {
                            drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xCA >> 16, xBC >> 16, uCA >> 8, uBC >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                            xBC += dxBC;
                            xCA += dxCA;
                            uBC += duBC;
                            uCA += duCA;
                            row += SoftwareCanvas.surfaceWidth;
                            numU += lightW;
                            numV += lightIV;
                            numW += lightI2V;
                        }
                        while (--lower >= 0)
                        {
                            drawAlphaSpan(SoftwareCanvas.targetPixels, texture, row, xCA >> 16, xAB >> 16, uCA >> 8, uAB >> 8, numU, numV, numW, lightV, lightIU, lightI2U, skipColor, alpha);
                            xAB += dxAB;
                            xCA += dxCA;
                            uAB += duAB;
                            uCA += duCA;
                            row += SoftwareCanvas.surfaceWidth;
                            numU += lightW;
                            numV += lightIV;
                            numW += lightI2V;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gamma-corrects one channel on the 0..255 scale with rounding, capped at 255: value 128 with
     * gamma 0.85 gives (128/255)^0.85 × 255 + 0.5 ≈ 142.4, so 142.
     */
    public static int applyGamma(int value, float gamma)
    {
        return Math.min((int)(Math.pow(value / 255.0D, gamma) * 255.0D + 0.5D), 255);
    }

    /**
     * Returns the 16384-pixel ARGB image for a texture id, building it from TextureDefinition.all
     * on a cache miss. With forAlphaTriangle set, the build applies per-id tone settings and flips
     * rows; the regular build gamma-adjusts and keeps row order. Null is returned for an id
     * outside 0..2047, a definition that is missing or not loaded, a regular build outside load
     * stage 2 or while a terrain rebuild is pending, or any exception while reading pixels.
     */
    public static int[] loadTexture(int textureId, boolean forAlphaTriangle)
    {
        if ((textureId < 0) || (textureId >= textureCount)) {
            return null;
        }
        // The two builds of one id are stored in separate caches under separate keys.
        int[][] cache = forAlphaTriangle ? alphaTextureCache : textureCache;
        synchronized (cacheLock) {
            // The cache is trimmed to the current budget on every call, hit or miss, before the
            // lookup.
            trimCache(computeCacheBudget());
            if ((cache != null) && (cache[textureId] != null)) {
                // The get only refreshes this key's place in the access order, so trimCache
                // reaches it later.
                cacheIndex.get(textureId << 1 | (forAlphaTriangle ? 1 : 0));
                return cache[textureId];
            }
        }
        TextureDefinition sprite;
        if (forAlphaTriangle)
        {
            TextureDefinition[] sprites = TextureDefinition.all;
            // Alpha builds use only a definition that is already loaded and never request one.
            if ((sprites != null) && (textureId >= 0) && (textureId < sprites.length))
            {
                sprite = sprites[textureId];
                if ((sprite == null) || (!sprite.loaded))
                {
                    sprite = null;
                }
            }
            else
            {
                sprite = null;
            }
        }
        else
        {
            TextureDefinition[] sprites = TextureDefinition.all;
            // Regular textures are built only in load stage 2 while no scene rebuild is pending.
            // A missing or unloaded sprite is requested from the loader, and null is returned for
            // now.
            if ((sprites != null) && (textureId >= 0) && (textureId < sprites.length) && (GameClient.loadStage == 2 && !TerrainRenderer.needsRebuild()))
            {
                TextureDefinition[] current = TextureDefinition.all;
                if ((current == null) || (textureId < 0) || (textureId >= current.length) || ((sprite = current[textureId]) == null) || (!sprite.loaded))
                {
                    sprite = null;
                }
                if (sprite == null)
                {
                    TextureDefinition.fetcher.request(4, textureId, false, false);
                    sprite = null;
                }
            }
            else
            {
                sprite = null;
            }
        }
        if (sprite == null)
        {
            return null;
        }
        // The output is always 128 × 128 texels, whatever the source size.
        int[] image = new int[16384];
        ModelTable entry = null;
        ModelTable[] entries = ModelTable.entries;
        if ((entries != null) && (textureId >= 0) && (textureId < entries.length)) {
            entry = entries[textureId];
        }
        // Translucency mode from the ModelTable entry; any value other than 1 or 2 counts as 0.
        // Mode 1 makes every non-zero pixel opaque and zero pixels transparent, and the other
        // modes take alpha from the pixel's top byte.
        int translucency = entry != null ? entry.alphaMode : 0;
        if (translucency != 1 && translucency != 2) {
            translucency = 0;
        }
        TerrainParams terrainParams = null;
        if (forAlphaTriangle)
        {
            // Alpha builds start from TerrainParams defaults, take materialType from the entry (-1
            // when there is none), and apply fixed grey or brightness settings for the listed ids;
            // liquid ids get gamma 0.85 and brightness 1.1.
            terrainParams = new TerrainParams();
            terrainParams.materialType = (entry != null ? (int)entry.materialType : -1);
            if (textureId == 42)
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = 30.0F;
                terrainParams.greyScale = 5.0F;
            }
            else if ((textureId == 502) || (textureId == 315))
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = 80.0F;
                terrainParams.greyScale = 5.0F;
            }
            else if (textureId == 524)
            {
                terrainParams.brightness = 1.05F;
            }
            else if ((textureId == 249) || (textureId == 303))
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = -20.0F;
                terrainParams.greyScale = 3.0F;
            }
            else if (textureId == 1295)
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = 40.0F;
                terrainParams.greyScale = 6.0F;
            }
            else if ((textureId == 1305) || (textureId == 1306))
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = 40.0F;
                terrainParams.greyScale = 5.0F;
            }
            else if (textureId == 15)
            {
                terrainParams.materialType = 0;
                terrainParams.greyOffset = 40.0F;
                terrainParams.greyScale = 10.0F;
            }
            else if ((textureId == 61) || (textureId == 62) || (textureId == 325))
            {
                terrainParams.brightness = 1.25F;
            }
            else if ((textureId == 494) || (textureId == 79))
            {
                terrainParams.brightness = 2.2F;
            }
            else if ((textureId == 57) || (textureId == 40))
            {
                terrainParams.brightness = 1.5F;
            }
            else if (TerrainTypes.isLiquid(textureId))
            {
                terrainParams.gamma = 0.85F;
                terrainParams.brightness = 1.1F;
            }
        }
        for (int i = 0; i < 16384; i++)
        {
            try {
                // A size-64 source is scaled up by repeating each texel over a 2 × 2 block: output
                // i = 130 (row 1, column 2) reads texel 1 (row 0, column 1). Other sizes are read
                // one to one.
                int texIndex = sprite.size == 64 ? ((i & 0x7F) >> 1) + (i >> 8 << 6) : i;

                int pixel = sprite.pixelAt(texIndex);
                // outAlpha stays 255 for pixels replaced by grey; otherwise it takes the source
                // alpha.
                int outAlpha = 255;
                int alpha;
                if (translucency == 2 || translucency != 1) {
                    alpha = pixel >>> 24;
                } else {
                    alpha = (pixel != 0) ? 255 : 0;
                }
                int rgb = pixel & 0xFFFFFF;
                if (!forAlphaTriangle) {
                    // Regular build: colour with gamma 0.6, the low 3 bits of red and green
                    // cleared by the mask, alpha in the top byte, and rows in source order.
                    image[i] = alpha << 24 | adjustGamma(rgb, 0.6D) & 0xF8F8FF;
                } else {
                    int r = (rgb >>> 16) & 0xFF, g = (rgb >>> 8) & 0xFF, b = pixel & 0xFF;
                    // Alpha build: a per-channel gamma when it differs from 1 by more than 0.01,
                    // then adjustGamma with brightness as the exponent, then the same 3-bit mask
                    // unless translucency is 2.
                    if (Math.abs(terrainParams.gamma - 1.0f) > 0.01f) {
                        r = applyGamma(r, terrainParams.gamma); g = applyGamma(g, terrainParams.gamma);
                        b = applyGamma(b, terrainParams.gamma);
                    }
                    int shaded = adjustGamma(r << 16 | g << 8 | b, terrainParams.brightness);
                    if (translucency != 2) shaded &= 0xF8F8FF;
                    // Brightness also scales each channel linearly, clamped to 0..255; 1.5 turns
                    // 120 into 180 and 200 into 255.
                    float scale = terrainParams.brightness;
                    if (scale != 1.0f) {
                        int rs = (int)(((shaded >>> 16) & 0xFF) * scale);
                        int rBits = (rs < 0 ? 0 : Math.min(rs, 255)) << 16;
                        int gs = (int)(((shaded >>> 8) & 0xFF) * scale);
                        int rgBits = rBits | (gs < 0 ? 0 : Math.min(gs, 255)) << 8;
                        int bs = (int)((shaded & 0xFF) * scale);
                        shaded = (bs < 0 ? 0 : Math.min(bs, 255)) | rgBits;
                    }
                    int type;
                    // Grey replacement applies only with an entry, material type 0, translucency 0
                    // and depth 2 or more; the pixel's alpha then sets the grey level and the
                    // output stays opaque. greyScale 5 and greyOffset 30 turn alpha 10 into grey
                    // 80, which is 0x505050.
                    if ((entry != null) && ((type = terrainParams.materialType) != -1) && (type != 25) && (type == 0) && (translucency == 0) && (sprite.depth >= 2)) {
                        int grey = Math.round(Math.min(alpha * terrainParams.greyScale + terrainParams.greyOffset, 255.0F));
                        shaded = grey | (grey << 16 | grey << 8);
                    } else {
                        outAlpha = alpha;
                    }
                    // Rows are stored flipped, source row r going to row 127 - r: i = 130 lands at
                    // 2 + 126 × 128 = 16130.
                    image[((i & 0x7F) + (127 - (i >> 7) << 7))] = (shaded | (outAlpha << 24));
                }
            } catch (Exception e) {
                // A failure on any pixel abandons the whole build, and nothing is cached.
                e.printStackTrace();
                return null;
            }
        }
        // Only alpha builds and keepAlive ids are stored; any other regular image is returned
        // unstored and rebuilt on every call. An older copy is evicted first and the cache trimmed
        // to the budget minus the 65552 bytes being added, so the total stays within budget
        // whenever trimming can free enough.
        if ((forAlphaTriangle) || (keepAlive[textureId]))
            synchronized (cacheLock)
            {
                evictTexture(textureId, forAlphaTriangle);
                long needed = 16384 * 4L + 16L;
                long budget = computeCacheBudget();
                trimCache(Math.max(0L, budget - needed));
                if (cache != null)
                {
                    cache[textureId] = image;
                    cacheBytes += needed;
                    // The put makes this key the most recently used one.
                    cacheIndex.put(textureId << 1 | (forAlphaTriangle ? 1 : 0), Boolean.TRUE);
                }
            }
        // After an alpha build, or a regular build of an id already in the alpha cache, the
        // definition slot is cleared, so any later build for this id needs the definition loaded
        // again.
        if ((forAlphaTriangle) || (isTextureCached(textureId)))
        {
            TextureDefinition[] sprites = TextureDefinition.all;
            if ((sprites != null) && (textureId >= 0) && (textureId < sprites.length)) {
                if (sprites[textureId] != null) sprites[textureId] = null;
            }
        }
        return image;
    }

    /**
     * Checks the alpha cache, not the regular one; ids out of range give false.
     */
    public static boolean isTextureCached(int textureId)
    {
        synchronized (cacheLock) {
            int[][] cache = alphaTextureCache;
            if ((cache != null) && (textureId >= 0) && (textureId < cache.length)) return cache[textureId] != null;
            return false;
        }
    }

    /**
     * rowOffsets[y] = surfaceWidth × y, so width 512 puts row 3 at 1536, and the centre uses
     * integer halves, so width 765 gives centerX 382. A new array replaces the old one, so this
     * must run before drawing and again whenever the surface size changes.
     */
    public static void setViewport(int surfaceWidth, int surfaceHeight)
    {
        rowOffsets = new int[surfaceHeight];
        for (int y = 0; y < surfaceHeight; y++)
        {
            rowOffsets[y] = (surfaceWidth * y);
        }
        centerX = surfaceWidth / 2;
        centerY = surfaceHeight / 2;
    }

    /**
     * Builds the 65536-entry palette as index = hue step × 1024 + saturation step × 128 +
     * lightness, with 64 hue, 8 saturation and 128 lightness steps, each converted from HSL to RGB
     * and then gamma-adjusted. The method is synchronized, builds into a new array and publishes
     * it with one assignment, so a drawing thread reads either the old table or the new one whole.
     */
    public static synchronized void updatePalette()
    {
        // Rebuilds only when no table exists, lightLimit has changed since the last build or
        // setBrightness asked for a new one.
        if ((colorTable != null) && (600 == paletteSize) && (lightLimit == appliedPaletteSize)) return;
        int[] table = new int[65536];
        int idx = 0;
        for (int hue = 0; hue < 512; hue++)
        {
            // Hue and saturation are taken at the middle of their steps: hue step k gives k/64 +
            // 1/128, and saturation step j gives j/8 + 1/16 before scaling by lightLevel. Index 0
            // therefore has hue 1/128, saturation 0.0625 and lightness 0.
            double h = hue / 8 / 64.0D + 0.0078125D;
            double s = Math.max(0.0D, Math.min(0.9999D, ((hue & 0x7) / 8.0D + 0.0625D) * lightLevel));
            for (int lig = 0; lig < 128; lig++)
            {
                double l = lig / 128.0D;
                double red;
                double green;
                double blue;
                // HSL conversion: high and low bound the channel range, and each channel reads a
                // piecewise-linear ramp at hue + 1/3 (red), hue (green) and hue - 1/3 (blue),
                // wrapped into 0..1.
                if (s != 0.0D)
                {
                    double high;
                    if (l < 0.5D) {
                        high = (s + 1.0D) * l;
                    } else {
                        high = l + s - l * s;
                    }
                    double low = l * 2.0D - high;
                    double t = h + 0.3333333333333333D;
                    if (t > 1.0D) t -= 1.0D;
                    double t3 = h - 0.3333333333333333D;
                    if (t3 < 0.0D) t3 += 1.0D;
                    red = t * 6.0D < 1.0D ? (high - low) * 6.0D * t + low
                            : t * 2.0D < 1.0D ? high
                            : t * 3.0D < 2.0D ? (0.6666666666666666D - t) * (high - low) * 6.0D + low : low;
                    green = h * 6.0D < 1.0D ? (high - low) * 6.0D * h + low
                            : h * 2.0D < 1.0D ? high
                            : h * 3.0D < 2.0D ? (0.6666666666666666D - h) * (high - low) * 6.0D + low : low;
                    blue = t3 * 6.0D < 1.0D ? (high - low) * 6.0D * t3 + low
                            : t3 * 2.0D < 1.0D ? high
                            : 3.0D * t3 < 2.0D ? (0.6666666666666666D - t3) * (high - low) * 6.0D + low : low;
                }
                else
                {
                    red = l;
                    blue = l;
                    green = blue;
                }
                // The brightness set through setBrightness is the exponent; 0.6 until one is set.
                int color = adjustGamma(((int)(red * 256.0D) << 16) + ((int)(green * 256.0D) << 8) + (int)(blue * 256.0D), lightAmount > 0.0D ? lightAmount : 0.6D);
                // Black is stored as 1, so no palette entry is 0.
                if (color == 0) {
                    color = 1;
                }
                table[(idx++)] = color;
            }
        }
        colorTable = table;
        generation += 1L;
        paletteSize = 600;
        appliedPaletteSize = lightLimit;
    }

    /**
     * Drops one cached image and its key, subtracting the same 4 bytes per pixel plus 16 that
     * loadTexture added; the key is removed even when no image is stored, and evictions is not
     * counted.
     */
    public static void evictTexture(int textureId, boolean forAlphaTriangle) {
        int[][] cache = forAlphaTriangle ? alphaTextureCache : textureCache;
        if (cache != null && cache[textureId] != null) {
            int[] data = cache[textureId];
            cacheBytes -= ((long) data.length * 4 + 16);
            cache[textureId] = null;
        }
        cacheIndex.remove(textureId << 1 | (forAlphaTriangle ? 1 : 0));
    }

    /**
     * Empties the regular cache except the pinned id and keepAlive ids; the alpha cache is left
     * untouched.
     */
    public static void evictUnpinned() {
        synchronized (cacheLock) {
            for (int i = 0; i < textureCount; i++) {
                if (i != pinnedIndex && !keepAlive[i]) evictTexture(i, false);
            }
        }
    }

    /**
     * Rebuilds the palette with amount as the gamma exponent when amount × 1000, truncated,
     * differs from the last stored value. 0.5 and then 0.5004 both give 500, so the second call
     * returns false. Zeroing paletteSize forces updatePalette past its early return. Because
     * lastLightStep starts at 0, any amount below 0.001 returns false until a larger value has
     * been set.
     */
    public static boolean setBrightness(double amount) {
        int levelKey = (int) (amount * 1000.0D);
        if (levelKey == lastLightStep) return false;
        lastLightStep = levelKey;
        lightAmount = amount;
        paletteSize = 0;
        updatePalette();
        return true;
    }

    /**
     * The budget is the smaller of 32 MiB and one sixteenth of the maximum heap, cut to a quarter
     * when less than an eighth of the heap is free, and never below 2 MiB. A 256 MiB heap gives 16
     * MiB, or 4 MiB with 240 MiB in use; a 1 GiB heap gives 32 MiB.
     */
    public static long computeCacheBudget() {
        long max = java.lang.Runtime.getRuntime().maxMemory();
        long cap = Math.min(32L * 1024 * 1024, max / 16);
        long used = java.lang.Runtime.getRuntime().totalMemory() - java.lang.Runtime.getRuntime().freeMemory();
        // Heap not yet committed counts as free here, since used is taken from the committed
        // total.
        long freeApprox = max - used;
        if (freeApprox < max / 8) cap /= 4;
        return Math.max(2L * 1024 * 1024, cap);
    }

    /**
     * Evicts images in cacheIndex order, least recently used first, until cacheBytes is at most
     * the budget or no keys remain. Each image counts 65552 bytes, so the 2 MiB floor holds at
     * most 31 textures: 31 × 65552 = 2032112 fits, and 32 would need 2097664.
     */
    public static void trimCache(long budget) {
        Iterator keys = cacheIndex.keySet().iterator();
        while (cacheBytes > budget && keys.hasNext()) {
            int key = (Integer) keys.next();
            int[][] cache = (key & 1) != 0 ? alphaTextureCache : textureCache;
            int idx = key >>> 1;
            int[] data = cache[idx];
            // A key whose image is already gone is removed without changing the byte count.
            if (data != null) {
                cacheBytes -= ((long) data.length * 4 + 16);
                cache[idx] = null;
                evictions++;
            }
            // Removing through the iterator keeps the walk valid; removing through the map inside
            // this loop would make the next step throw ConcurrentModificationException.
            keys.remove();
        }
    }
}
