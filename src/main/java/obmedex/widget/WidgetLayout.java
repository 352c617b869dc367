/*
 * Draws a sprite-backed widget glyph scaled and positioned according to one of three modes and
 * returns the x position after it. computeScale gives the base scale that drawWidget uses for the
 * size, the position and the draw call.
 */
package obmedex.widget;

import app.sprites.WidgetSprite;

public final class WidgetLayout {
    public final WidgetSprite font;
    public final int mode;

    public final int referenceSize;

    public final float scale;
    public final int offset;
    public final int baselineShift;

    public WidgetLayout(WidgetSprite font, int mode, int referenceSize, float scale,
                        int offset, int baselineShift) {
        this.font = font;
        this.mode = mode;
        this.referenceSize = referenceSize;
        this.scale = scale;
        this.offset = offset;
        this.baselineShift = baselineShift;
    }

    public final int drawWidget(float zoom, int x, int y, int containerHeight) {
        int fontWidth = font.width;
        int baseWidth = fontWidth <= 0 ? 0 : Math.round(computeScale() * fontWidth);
        int fontHeight = font.height;
        int baseHeight = fontHeight <= 0 ? 0 : Math.round(computeScale() * fontHeight);

        // In mode 2 trim is baseWidth - 24, so visibleWidth is always 24; for example baseWidth 30
        // gives trim 6.
        int trim = mode == 2 ? -(24 - baseWidth) : mode == 0 ? offset : 0;
        float visibleWidth = baseWidth - trim;
        float visibleDelta = visibleWidth * zoom - visibleWidth;
        // The advance size is clamped to 9..32, so with visibleWidth 24 and zoom 1 the result is x
        // + 26.
        float size = Math.max(9.0f, Math.min(32.0f, visibleWidth * zoom));
        int drawY = Math.round(containerHeight * 0.5f - baseHeight * 0.5f + y)
                + (mode == 1 ? 1 : mode == 0 ? baselineShift : 0);
        // Part of the extra zoomed width shifts the glyph right: visibleWidth 24 at zoom 1.5 adds
        // 12 × 0.8 = 9.6 before rounding.
        int drawX = Math.round((mode == 2 ? -trim / 2 : mode == 1 ? -1 : 0)
                + x + visibleDelta * 0.8f);
        float drawScale = computeScale() * zoom;
        int alpha = Math.max(0, Math.min(255, 255));
        font.drawTransformed(drawX, drawY, 1.0f, 1.0f, drawScale, drawScale,
                alpha, 0, true);
        float contentSize = size <= 0.0f ? 12.0f : size;
        return Math.round(contentSize + 2.0f) + x;
    }

    /**
     * Mode 0 uses the fixed scale; other modes fit referenceSize to the sprite height, capped at
     * 1.125, for example 12/16 = 0.75 but 12/8 = 1.5 becomes 1.125.
     */
    public final float computeScale() {
        if (mode == 0) return scale;
        int fontHeight = font.height;
        if (fontHeight <= 0) return 1.0f;
        return Math.min((float) referenceSize / fontHeight, 1.125f);
    }
}
