/*
 * A render command that draws a sprite scaled, stretched about its centre, cropped from the top
 * and faded by alpha. Each factor is clamped first. The quad's position and size then come from
 * the scaled sprite size and the stretch. The crop goes to the renderer as a fraction of the
 * sprite height. isSpecial reports the flipped flag.
 */
package app.sprites;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import graphics.GlyphImage;

import cache2.AuthBase;

public final class ObmedexSpriteTile extends RenderCommand {

    public final WidgetSprite sprite;
    public final int offsetX;
    public final int offsetY;
    public final float scaleX;
    public final float scaleY;
    public final float stretchX;
    public final float stretchY;
    public final int alpha;
    public final int cropHeight;
    public final boolean flipped;

    public ObmedexSpriteTile(final WidgetSprite sprite, int offsetX, int offsetY, float scaleX, float scaleY,
                             float stretchX, float stretchY, int alpha, int cropHeight, boolean flipped) {
        super();
        this.sprite = sprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.stretchX = stretchX;
        this.stretchY = stretchY;
        this.alpha = alpha;
        this.cropHeight = cropHeight;
        this.flipped = flipped;
    }

    @Override
    public boolean isSpecial() {
        return flipped;
    }

    @Override
    public void execute(final InterfacePrimitiveRenderer renderer, final int frameNumber) {
        final WidgetSprite spriteRef = this.sprite;
        final GlyphImage texture = spriteRef.toTexture();
        // Zero-sized or texture-less sprites draw nothing, which also keeps the later division by
        // height away from zero.
        if (texture == null || spriteRef.width <= 0 || spriteRef.height <= 0) { return; }

        // Negative factors clamp to 0. Math.max passes NaN through unchanged, so the ternaries
        // below turn NaN scale and stretch into 0 for the position.
        final float normalizedWidthScale = Math.max(0f, scaleX);
        final float normalizedHeightScale = Math.max(0f, scaleY);
        final float normalizedWidthStretch = Math.max(0f, stretchX);
        final float normalizedHeightStretch = Math.max(0f, stretchY);
        // The crop is held within 0..height rows.
        final int normalizedCropHeight = Math.max(0, Math.min(spriteRef.height, cropHeight));

        final float stretchedW = AuthBase.scaledLength(spriteRef.width, normalizedWidthScale, normalizedWidthStretch);
        AuthBase.scaledLength(spriteRef.height, normalizedHeightScale, normalizedHeightStretch);

        // the stretched quad stays centred on the scaled sprite; NaN factors count as 0
        final float scaledW = (!(normalizedWidthScale > 0f) ? 0f : normalizedWidthScale) * Math.max(0, spriteRef.width);
        // Shifts left by half the extra width from stretching. Example: width 10, scale 2, stretch
        // 1.5 gives scaledW 20 and drawX = offsetX - 5, so the 30-wide quad is centred on the
        // 20-wide sprite.
        final float drawX = offsetX - ((!(normalizedWidthStretch > 0f) ? 0f : normalizedWidthStretch) * scaledW - scaledW) * 0.5f;
        final float scaledH = (normalizedHeightScale > 0f ? normalizedHeightScale : 0f) * Math.max(0, spriteRef.height);
        final float cropOffset = normalizedCropHeight;
        // Centres vertically in the same way, then moves the top edge down by the cropped rows
        // times both height factors. Example: crop 4, scale 2, stretch 1 moves it 8 pixels.
        final float drawY = offsetY - ((normalizedHeightStretch > 0f ? normalizedHeightStretch : 0f) * scaledH - scaledH) * 0.5f
            + cropOffset * normalizedHeightScale * normalizedHeightStretch;
        final float drawW = stretchedW;
        // The height covers only the rows left after the crop. Example: height 16, crop 4, scale
        // 2, stretch 1 gives 24.
        final float drawH = normalizedHeightStretch * ((spriteRef.height - normalizedCropHeight) * normalizedHeightScale);

        final int clampedAlpha = Math.max(0, Math.min(255, this.alpha));
        // Skips the draw when either size is zero or negative, or when alpha clamps to 0.
        if (!(drawW <= 0f) && !(drawH <= 0f) && clampedAlpha != 0) {
            final int rgba = (clampedAlpha << 24) | 0xFFFFFF;
            // The next-to-last argument is the cropped share of the sprite height, so 4 of 16 rows
            // passes 0.25.
            renderer.drawClippedQuad(texture, drawX, drawY, drawW, drawH, rgba,
                cropOffset / spriteRef.height, false);
        }
    }

    @Override
    public String describeType() {
        final WidgetSprite spriteRef = this.sprite;
        return "spriteObmedex(" + offsetX + "," + offsetY + "," + spriteRef.width + "x" + spriteRef.height + ",d=" + scaleX + "x" + scaleY + ",w=" + stretchX + "x" + stretchY + ",a=" + alpha + ",crop=" + cropHeight + ")";
    }

}
