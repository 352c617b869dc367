/*
 * Holds global drawing state: surface size, clip rectangle, the UI scale range and a raster target
 * that can be switched to cached offscreen buffers. Callers pair beginOffscreen with endOffscreen;
 * between them the fill and line methods clip to the current rectangle and write row-major pixels
 * at x + y * surfaceWidth, and outside that window they become RectCommands through fillRectAlpha.
 * updateScale must run before setUiScale or getScalePercent have any effect, and it, setUiScale
 * and resetScale write the chosen scale into GameClient fields.
 */
package app.loop;

import app.passkey.GlConstants;

import com.alrevia.obmedex.client.render.terrain.ClipCommand;
import com.alrevia.obmedex.client.render.terrain.ClipResetCommand;
import com.alrevia.obmedex.client.render.terrain.RectCommand;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import app.journal.GameClient;

/**
 * Global raster state. While not offscreen, fills and clips go to TerrainAtlas as commands. While
 * offscreen, they write into targetPixels inside the clip rectangle.
 */
public abstract class SoftwareCanvas {
    /**
     * Row-major pixels indexed x + y * surfaceWidth; setSurface sets it to null and beginOffscreen
     * points it at the offscreen buffer.
     */
    public static int[] targetPixels;

    public static int surfaceWidth;

    public static int surfaceHeight;

    /**
     * clipLeft and clipTop are inclusive, clipRight and clipBottom exclusive: the fill loops stop
     * at clipRight - 1 and clipBottom - 1.
     */
    public static int clipTop;

    public static int clipBottom;

    public static int clipLeft;

    public static int clipRight;

    /**
     * Start as one-element arrays; setSurface sets them to null and beginOffscreen swaps in the
     * offscreen buffers.
     */
    public static float[] depth = new float[1];

    public static int[] stencil = new int[1];

    /**
     * halfWidth and halfHeight are half the right and bottom clip edges, not half the clip width
     * or height; e.g. a clip from 100 to 300 gives 150.
     */
    public static int halfWidth;

    public static int halfHeight;

    /**
     * Any positive value makes isRenderingOffscreen true even without beginOffscreen.
     */
    public static int pixelsDrawn;

    /**
     * Cached offscreen buffers, reallocated by beginOffscreen only when the requested size differs
     * from offscreenWidth by offscreenHeight.
     */
    public static int[] offscreenPixels;

    public static float[] offscreenDepth;

    public static int[] offscreenStencil;

    public static int offscreenWidth;

    public static int offscreenHeight;

    /**
     * Main-surface state saved by beginOffscreen and put back by endOffscreen, which then sets the
     * saved array fields to null.
     */
    public static int[] savedPixels;

    public static float[] savedDepth;

    public static int[] savedStencil;

    public static int savedWidth;

    public static int savedHeight;

    public static int savedClipLeft;

    public static int savedClipTop;

    public static int savedClipRight;

    public static int savedClipBottom;

    /**
     * True only between beginOffscreen and endOffscreen; while set, a second beginOffscreen
     * returns early and setSurface throws.
     */
    public static boolean offscreenActive;

    /**
     * Range and default for the user UI scale, computed by updateScale; all three stay 1 until
     * then, and resetScale puts only baseScale back to 1.
     */
    public static float minScale = 1.0f;

    public static float maxScale = 1.0f;

    public static float baseScale = 1.0f;

    /**
     * Set by updateScale and cleared by resetScale; while false, setUiScale does nothing and
     * getScalePercent returns 0.
     */
    public static boolean scaleApplied;

    /**
     * Switches to a command-only surface: drops the raster, depth and stencil arrays and sets the
     * clip to the whole surface, which enqueues a ClipCommand. It refuses while offscreen because
     * endOffscreen would then restore the saved state over the new surface.
     */
    public static void setSurface(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(GlConstants.joinIntsWithStrings(width, height, "invalid drawing surface ", "x"));
        }
        if (isRenderingOffscreen()) {
            throw new IllegalStateException("cannot replace an active offscreen raster target");
        }
        targetPixels  = null;
        depth         = null;
        stencil       = null;
        surfaceWidth  = width;
        surfaceHeight = height;
        setClip(height, 0, width, 0);
    }

    /**
     * Needs no clamping since the bounds are the surface itself; outside offscreen mode it
     * enqueues a ClipResetCommand rather than a ClipCommand.
     */
    public static void resetClipToSurface() {
        clipLeft   = 0;
        clipTop    = 0;
        clipRight  = surfaceWidth;
        clipBottom = surfaceHeight;
        halfWidth  = clipRight / 2;
        if (!isRenderingOffscreen()) {
            TerrainAtlas.enqueueCommand(new ClipResetCommand());
        }
    }

    /**
     * Parameters come in the order bottom, left, right, top. Edges are clamped only to the
     * surface, so left may exceed right; the ClipCommand then gets width 0, e.g. left 40 and right
     * 30 give max(0, -10) = 0, while clipLeft and clipRight keep 40 and 30.
     */
    public static void setClip(int bottomExcl, int left, int right, int top) {
        if (left < 0)              left = 0;
        if (top < 0)               top = 0;
        if (right > surfaceWidth)  right = surfaceWidth;
        if (bottomExcl > surfaceHeight) bottomExcl = surfaceHeight;
        clipLeft   = left;
        clipTop    = top;
        clipRight  = right;
        clipBottom = bottomExcl;
        halfWidth  = clipRight  / 2;
        halfHeight = clipBottom / 2;
        if (!isRenderingOffscreen()) {
            int clipWidth = Math.max(0, right - left);
            int clipHeight = Math.max(0, bottomExcl - top);
            TerrainAtlas.enqueueCommand(new ClipCommand(left, top, clipWidth, clipHeight));
        }
    }

    /**
     * Returns lower for values below it, then upper for values above it; NaN passes through
     * unchanged because both comparisons are false.
     */
    public static float clamp(float value, float lower, float upper) {
        if (value < lower) return lower;
        if (value > upper) return upper;
        return value;
    }

    /**
     * Derives the scale range from the window's short side in steps of 0.1. Desktop, 1920 by 1080:
     * 1080 / 570 = 1.89 rounds to 1.9, so maxScale 1.9, minScale max(1.9 - 3, 1) = 1 and baseScale
     * 1.9 * 0.75 = 1.425. On a phone the divisor is 430 and the range is at most 1 wide: 1080 /
     * 430 gives 2.5, minScale 1.5 and baseScale 2.5 * 0.95 = 2.375.
     */
    public static void updateScale(int width, int height, boolean isPhoneUi) {
        float baseResolution = isPhoneUi ? 430.0f : 570.0f;
        float shortSide = Math.min((float) width, (float) height);
        float snappedScale = Math.round((shortSide / baseResolution) * 10.0f) * 0.1f;
        float maxUserScale = clamp(snappedScale, 1.0f, 10.0f);
        maxScale = maxUserScale;
        float minUserScale = Math.max(maxUserScale - (isPhoneUi ? 1.0f : 3.0f), 1.0f);
        minScale = minUserScale;
        float defaultUserScale = isPhoneUi ? (snappedScale * 0.95f) : (snappedScale * 0.75f);
        baseScale = clamp(defaultUserScale, minUserScale, maxUserScale);
        boolean preserveUserScale = false;
        float currentUserScale = GameClient.userUiScale;
        // A stored user scale is kept only if it is positive and finite. On a phone it is also
        // dropped when it lies within 0.005 of the base the desktop formula gives for the same
        // size, e.g. 1.425 for a 1080 short side, so that value falls back to the phone base
        // 2.375.
        if (currentUserScale > 0.0f
            && !Float.isNaN(currentUserScale)
            && !Float.isInfinite(currentUserScale)) {
            if (!isPhoneUi) {
                preserveUserScale = true;
            }
            else {
                float phoneSnapped = Math.round((shortSide / 570.0f) * 10.0f) * 0.1f;
                float phoneMaxScale = clamp(phoneSnapped, 1.0f, 10.0f);
                float phoneMinScale = Math.max(phoneMaxScale - 3.0f, 1.0f);
                float phoneBaseScale = clamp(phoneSnapped * 0.75f, phoneMinScale, phoneMaxScale);
                if (Math.abs(currentUserScale - phoneBaseScale) >= 0.005f) {
                    preserveUserScale = true;
                }
            }
        }
        // A kept user scale is clamped into the new range, e.g. 3.0 becomes 1.9 in the desktop
        // example; userUiScale itself is left unchanged.
        float userScale = preserveUserScale ? clamp(GameClient.userUiScale, minUserScale, maxUserScale) : baseScale;
        GameClient.scaled = userScale;
        scaleApplied = true;
    }

    /**
     * Returns to scale 1 and clears the stored user choice to 0, which updateScale treats as no
     * choice; minScale and maxScale keep their last values.
     */
    public static void resetScale() {
        GameClient.scaled = 1.0;
        GameClient.userUiScale = 0.0f;
        scaleApplied = false;
        baseScale = 1.0f;
    }

    /**
     * Maps a slider position to a scale in 0.1 steps, rounding down. Positions are read as
     * (position + 1) percent, so -1 and below give minScale. With range 1 to 1.9, position 49
     * gives 0.5 * 0.9 * 100 = 45, snapped to 40, so 1.4.
     */
    public static float getScaledValue(int position) {
        int clampedPosition = Math.max(-2, Math.min(100, position));
        float percentage = clamp((clampedPosition + 1) * 0.01f, 0.0f, 1.0f);
        float userRange = Math.max(0.0f, maxScale - minScale);
        int scaledRange = Math.round(userRange * percentage * 100.0f);
        int snappedRange = scaledRange / 10 * 10;
        float scaledValue = minScale + snappedRange * 0.01f;
        return clamp(scaledValue, minScale, maxScale);
    }

    /**
     * Stores the clamped value both as the user choice and as the live scale, and logs only when
     * the live scale changes; before updateScale has run the request is dropped.
     */
    public static void setUiScale(float scale) {
        if (!scaleApplied) {
            return;
        }
        double oldScale = GameClient.scaled;
        float clamped = clamp(scale, minScale, maxScale);
        GameClient.userUiScale = clamped;
        GameClient.scaled = clamped;
        if (oldScale != GameClient.scaled) {
            System.out.println("[UiScale] user scale " + oldScale + " -> " + GameClient.scaled
                + " (requested " + scale + ", range " + minScale + ".." + maxScale + ")");
        }
    }

    /**
     * Falls back to 1 when the stored scale is zero, negative or NaN, so scaleToPixels never
     * divides by zero.
     */
    public static float getUiScale() {
        double scale = GameClient.scaled;
        return scale > 0.0 ? (float) scale : 1.0f;
    }

    /**
     * Divides by the UI scale and rounds to the nearest integer, e.g. 100 at scale 1.5 is
     * round(66.67) = 67.
     */
    public static int scaleToPixels(int unitSpaceValue) {
        return Math.round((unitSpaceValue)/(getUiScale()));
    }

    /**
     * Position of the live scale within the range as 0 to 100: with range 1 to 1.9 and scale
     * 1.425, (0.425 / 0.9) * 100 rounds to 47. An empty range returns 0 before the division.
     */
    public static int getScalePercent() {
        if (!scaleApplied || maxScale <= minScale) {
            return 0;
        }
        float userScale = clamp((float) GameClient.scaled, minScale, maxScale);
        return Math.max(0, Math.min(100, Math.round((userScale - minScale) / (maxScale - minScale) * 100.0f)));
    }

    /**
     * The fill, line and clip methods all check this to choose between writing pixels and
     * enqueueing commands.
     */
    public static boolean isRenderingOffscreen() {
        return pixelsDrawn > 0 || offscreenActive;
    }

    /**
     * Only one offscreen pass can be open: a second call, or a non-positive size, returns without
     * saving anything. The buffers are not cleared, so a pass of the same size starts with the
     * previous pass's pixels, depth and stencil.
     */
    public static void beginOffscreen(int width, int height) {
        if (offscreenActive || width <= 0 || height <= 0) {
            return;
        }
        // Saves the main target, depth, stencil, size and clip so endOffscreen can restore them.
        savedPixels    = targetPixels;
        savedDepth     = depth;
        savedStencil   = stencil;
        savedWidth     = surfaceWidth;
        savedHeight    = surfaceHeight;
        savedClipLeft  = clipLeft;
        savedClipTop   = clipTop;
        savedClipRight = clipRight;
        savedClipBottom = clipBottom;
        if (offscreenPixels == null
            || offscreenWidth != width
            || offscreenHeight != height) {
            // Reached only on the first call or a size change; the pixel array holds width *
            // height + 1 entries, the depth and stencil arrays exactly width * height.
            int pixelCount = width * height;
            offscreenPixels = new int[pixelCount + 1];
            offscreenDepth = new float[pixelCount];
            offscreenStencil = new int[pixelCount];
            offscreenWidth = width;
            offscreenHeight = height;
        }
        depth = offscreenDepth;
        stencil = offscreenStencil;
        // Must be set before setClip so that the offscreen clip is not submitted to TerrainAtlas.
        offscreenActive = true;
        targetPixels = offscreenPixels;
        surfaceWidth = width;
        surfaceHeight = height;
        setClip(height, 0, width, 0);
    }

    /**
     * Does nothing unless a pass is open. The surface size is restored before the clip so that
     * setClip clamps the saved clip against the main surface, not the offscreen one.
     */
    public static void endOffscreen() {
        if (!offscreenActive)
            return;
        targetPixels  = savedPixels;
        depth         = savedDepth;
        stencil       = savedStencil;
        surfaceWidth  = savedWidth;
        surfaceHeight = savedHeight;
        // offscreenActive is still true here, so restoring the clip submits no ClipCommand.
        setClip(savedClipBottom, savedClipLeft, savedClipRight, savedClipTop);
        // Only the saved references are cleared; the offscreen buffers stay cached for the next
        // pass.
        savedPixels   = null;
        savedDepth    = null;
        savedStencil  = null;
        offscreenActive = false;
    }

    /**
     * Combines colour and alpha into one ARGB value and picks the path. A colour with its top bit
     * set brings its own alpha, which replaces the argument: 0x80FF0000 with alpha 255 draws red
     * at 128. A top byte of 0x01 to 0x7F is dropped instead, so 0x40FF0000 with alpha 255 draws
     * opaque red. A resulting alpha of 0 draws nothing.
     */
    public static void fillRectAlpha(int deviceX, int deviceY, int deviceWidth, int deviceHeight, int argb, int alpha) {
        if (deviceWidth <= 0 || deviceHeight <= 0) return;
        int a = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha);
        int c = argb;
        if (c < 0) {
            a = (c >>> 24) & 0xFF;
            c &= 0xFFFFFF;
        }
        c = (c & 0xFFFFFF) | (a << 24);
        if ((c >>> 24) == 0) return;
        if (!isRenderingOffscreen()) {
            TerrainAtlas.enqueueCommand(new RectCommand(deviceX, deviceY, deviceWidth, deviceHeight, c));
            return;
        }
        int rgb = c & 0xFFFFFF;
        // Alpha 255 overwrites pixels; 1 to 254 goes to the blend.
        if ((c >>> 24) >= 255){
            fillRectUnblended(deviceHeight, deviceY, deviceX, rgb, deviceWidth);
        } else {
            blendRect(rgb, deviceY, deviceWidth, deviceHeight, c >>> 24, deviceX);
        }
    }

    /**
     * Parameter order is height, y, x, colour, width. The rectangle is clipped, then rgb is stored
     * unchanged row by row: offset starts at x + y * surfaceWidth, moves by width within a row and
     * by surfaceWidth - width between rows. A rectangle wholly outside the clip ends with width or
     * height at or below 0, so nothing is written.
     */
    public static void fillRectUnblended(int deviceHeight, int deviceY, int deviceX, int rgb, int deviceWidth) {
        // Outside offscreen mode this becomes an opaque TerrainAtlas fill.
        if (!isRenderingOffscreen()) {
            fillRectAlpha(deviceX, deviceY, deviceWidth, deviceHeight, rgb, 255);
            return;
        }
        int x = deviceX;
        int y = deviceY;
        int width = deviceWidth;
        int height = deviceHeight;
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
        }
        if (x + width > clipRight) {
            width = clipRight - x;
        }
        if (y + height > clipBottom) {
            height = clipBottom - y;
        }
        int stride = surfaceWidth;
        int skip = stride - width;
        int offset = x + y * stride;
        int h = -height;
        while (h < 0) {
            for(int w = -width; w < 0; ++offset) {
                targetPixels[offset] = rgb;
                ++w;
            }

            offset += skip;
            ++h;
        }
    }

    /**
     * Same clipping, row walk and parameter order as fillRectUnblended.
     */
    public static void fillOpaqueRect(int deviceHeight, int deviceY, int deviceX, int rgb, int deviceWidth) {
        if (!isRenderingOffscreen()) {
            fillRectAlpha(deviceX, deviceY, deviceWidth, deviceHeight, rgb, 255);
            return;
        }
        int x = deviceX;
        int y = deviceY;
        int width = deviceWidth;
        int height = deviceHeight;
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
        }
        if (x + width > clipRight) {
            width = clipRight - x;
        }
        if (y + height > clipBottom) {
            height = clipBottom - y;
        }
        int stride = surfaceWidth;
        int skip = stride - width;
        int offset = x + y * stride;
        int h = -height;
        while (h < 0) {
            for(int w = -width; w < 0; ++offset) {
                targetPixels[offset] = rgb;
                ++w;
            }

            offset += skip;
            ++h;
        }
    }

    /**
     * Mixes rgb over each clipped pixel with weights alpha and 256 - alpha per channel: red 100 at
     * alpha 128 over red 200 gives (200 * 128 + 100 * 128) >> 8 = 150. The source products are
     * computed once before the loop, and every written pixel has a top byte of 0.
     */
    public static void blendRect(int rgb, int deviceY, int deviceWidth, int deviceHeight, int alpha, int deviceX) {
        if (!isRenderingOffscreen()) {
            fillRectAlpha(deviceX, deviceY, deviceWidth, deviceHeight, rgb, alpha);
            return;
        }
        int x = deviceX;
        int y = deviceY;
        int width = deviceWidth;
        int height = deviceHeight;
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
        }
        if (x + width > clipRight) {
            width = clipRight - x;
        }
        if (y + height > clipBottom) {
            height = clipBottom - y;
        }
        int inverseAlpha = 256 - alpha;
        int rBlend = (rgb >> 16 & 255) * alpha;
        int gBlend = (rgb >> 8 & 255) * alpha;
        int bBlend = (rgb & 255) * alpha;
        int stride = surfaceWidth;
        int skip = stride - width;
        int offset = x + y * stride;
        int h = 0;
        while (h < height) {
            for(int w = -width; w < 0; ++offset) {
                int dest = targetPixels[offset];
                int r = ((dest >> 16 & 255) * inverseAlpha + rBlend >> 8) << 16;
                int g = ((dest >> 8 & 255) * inverseAlpha + gBlend >> 8) << 8;
                int b = (dest & 255) * inverseAlpha + bBlend >> 8;
                dest = r + g + b;

                targetPixels[offset] = dest;
                ++w;
            }

            offset += skip;
            ++h;
        }

    }

    /**
     * Draws the four one-pixel edges inside the box, so the right and bottom edges sit at x +
     * width - 1 and y + height - 1, e.g. x 10 and width 5 put the right edge at column 14; corner
     * pixels are drawn twice. Parameter order is x, width, height, colour, y.
     */
    public static void drawRectOutline(int deviceX, int deviceWidth, int deviceHeight, int rgb, int deviceY) {
        drawHLine(deviceY, rgb, deviceWidth, deviceX);
        drawHLine(deviceY + deviceHeight - 1, rgb, deviceWidth, deviceX);
        drawVLine(deviceY, rgb, deviceHeight, deviceX);
        drawVLine(deviceY, rgb, deviceHeight, deviceX + deviceWidth - 1);
    }

    /**
     * Outside offscreen mode a colour with its top bit set keeps its own alpha through
     * fillRectAlpha. In raster mode the row is drawn only when y lies in [clipTop, clipBottom),
     * the span is clipped horizontally, and argb is stored unchanged with no blending.
     */
    public static void drawHLine(int deviceY, int argb, int deviceWidth, int deviceX) {
        if (!isRenderingOffscreen()) {
            fillRectAlpha(deviceX, deviceY, deviceWidth, 1, argb, 255);
            return;
        }

        int x = deviceX;
        int width = deviceWidth;
        int y = deviceY;
        if (y >= clipTop && y < clipBottom) {
            if (x < clipLeft) {
                width -= clipLeft - x;
                x = clipLeft;
            }

            if (x + width > clipRight) {
                width = clipRight - x;
            }

            int offset = x + y * surfaceWidth;
            for(int w = 0; w < width; ++w) {
                targetPixels[offset + w] = argb;
            }

        }
    }

    /**
     * Column counterpart of drawHLine: drawn only when x lies in [clipLeft, clipRight) and clipped
     * vertically, after which x is reused as the start offset and each step adds surfaceWidth.
     */
    public static void drawVLine(int deviceY, int argb, int deviceHeight, int deviceX) {
        if (!isRenderingOffscreen()) {
            fillRectAlpha(deviceX, deviceY, 1, deviceHeight, argb, 255);
            return;
        }

        int x = deviceX;
        int y = deviceY;
        int height = deviceHeight;
        if (x >= clipLeft && x < clipRight) {
            if (y < clipTop) {
                height -= clipTop - y;
                y = clipTop;
            }

            if (y + height > clipBottom) {
                height = clipBottom - y;
            }

            x += y * surfaceWidth;
            for(int h = 0; h < height; ++h) {
                targetPixels[x + h * surfaceWidth] = argb;
            }
        }
    }
}
