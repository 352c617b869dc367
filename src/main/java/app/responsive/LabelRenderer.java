/*
 * Positions, scales and draws one WidgetSprite for a label, and reports how far to advance along x
 * afterwards. All placement depends on getScaleFactor and the integer alignment: 0 uses the
 * configured scale and insets, 2 shifts by the sprite's width relative to 24, and other values use
 * fixed one-pixel nudges. drawLabel and measureWidth compute the horizontal adjustment the same
 * way, so callers can measure a label and later draw it with matching spacing.
 */
package app.responsive;

import app.sprite.WidgetSprite;

public final class LabelRenderer {
    public final WidgetSprite sprite;
    public final int alignment;
    public final int viewWidth;
    public final float scale;
    public final int leftInset;
    public final int topInset;

    public LabelRenderer(WidgetSprite sprite, int alignment, int viewWidth, float scale, int leftInset, int topInset) {
        this.sprite = sprite;
        this.alignment = alignment;
        this.viewWidth = viewWidth;
        this.scale = scale;
        this.leftInset = leftInset;
        this.topInset = topInset;
    }

    public final int drawLabel(float scale, int x, int y, int height, int alpha) {
        // A non-positive width counts as 0, so an unloaded or empty sprite still gives a finite
        // advance.
        int spriteWidth = sprite.width <= 0 ? 0 : Math.round(sprite.width * getScaleFactor());
        int spriteHeight = sprite.height <= 0 ? 0 : Math.round(sprite.height * getScaleFactor());
        int leftAdjust;
        // With alignment 2 the adjustment is spriteWidth - 24, so a 16-pixel sprite gives -8 and
        // its effective width becomes 24.
        if (alignment == 2) leftAdjust = -(24 - spriteWidth);
        else if (alignment == 0) leftAdjust = leftInset;
        else leftAdjust = 0;
        // This is the width growth caused by scale, (w - adj) * (scale - 1); drawX uses 80% of it
        // to shift the sprite.
        float extra = (spriteWidth - leftAdjust) * scale - (spriteWidth - leftAdjust);
        // Despite its name, this is the scaled effective width clamped to 9..32, and it sets the
        // advance. Width 16, adjustment 0, scale 1.5 gives 24, so the method returns x + 26.
        float clampedScale = Math.max(9.0F, Math.min(32.0F, (spriteWidth - leftAdjust) * scale));
        // Centres the sprite vertically within height, then adds +1 for alignment 1 or topInset
        // for alignment 0.
        int drawY = Math.round(height * 0.5F - spriteHeight * 0.5F + y) + (alignment == 1 ? 1 : alignment == 0 ? topInset : 0);
        // The alignment-2 term uses integer division, so -leftAdjust / 2 drops any odd half pixel.
        int drawX = Math.round(extra * 0.8F + (x + (alignment == 2 ? -leftAdjust / 2 : alignment == 1 ? -1 : 0)));
        float pixelScale = scale * getScaleFactor();
        // Out-of-range alpha is clamped to 0..255 before drawing.
        int opacity = Math.max(0, Math.min(255, alpha));
        sprite.drawTransformed(drawX, drawY, 1.0F, 1.0F, pixelScale, pixelScale, opacity, 0, true, 16777215);
        return x + Math.round((clampedScale <= 0.0F ? 12.0F : clampedScale) + 2.0F);
    }

    public final int drawAndMeasure(float x, float scale, int y, int height, int alpha) {
        // Drawing is skipped while the sprite isn't loaded, but the measured width is still
        // returned, so layout doesn't depend on load state.
        if (sprite.ensureLoaded()) {
            float pixelScale = getScaleFactor() * scale;
            // Offsets are applied after centring, and unlike drawLabel this uses the raw
            // sprite.width and sprite.height.
            sprite.drawTransformed(
                Math.round((pixelScale - 1.0F) * sprite.width * 0.5F + x) - sprite.offsetX,
                Math.round((height - sprite.height) * 0.5F + y) - sprite.offsetY,
                1.0F,
                1.0F,
                pixelScale,
                pixelScale,
                alpha,
                0,
                true,
                16777215
            );
        }
        return measureWidth(scale);
    }

    public final int measureWidth(float scale) {
        int spriteWidth = sprite.width <= 0 ? 0 : Math.round(sprite.width * getScaleFactor());
        // An empty sprite is measured as 14 pixels, and one pixel of spacing is always added.
        // Width 16, alignment 1 and scale 1 gives 17.
        int visibleWidth = (spriteWidth == 0 ? 14 : spriteWidth) + 1;
        int adjust;
        // This is the same adjustment as in drawLabel, so width 16 with alignment 2 measures (17 +
        // 8) * scale.
        if (alignment == 2) adjust = -(24 - spriteWidth);
        else if (alignment == 0) adjust = leftInset;
        else adjust = 0;
        return Math.round((visibleWidth - adjust) * scale);
    }

    public final float getScaleFactor() {
        // Alignment 0 ignores the sprite's height and uses the fixed scale given to the
        // constructor.
        if (alignment == 0) return scale;
        if (sprite.height <= 0) return 1.0F;
        // The factor fits the sprite's height to viewWidth but never exceeds 1.125: height 16 with
        // viewWidth 32 gives 1.125, and viewWidth 12 gives 0.75.
        return Math.min((float) viewWidth / sprite.height, 1.125F);
    }
}
