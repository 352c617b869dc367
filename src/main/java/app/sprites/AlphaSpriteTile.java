/*
 * A render command that draws a sprite's texture at its natural size and at an offset, with colour
 * white and a chosen alpha. describeType gives a text label of the parameters.
 */
package app.sprites;

import graphics.GlyphImage;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

public final class AlphaSpriteTile extends RenderCommand {

    public final WidgetSprite sprite;
    public final int offsetX;
    public final int offsetY;
    public final int alpha;

    public AlphaSpriteTile(WidgetSprite sprite,
                           int offsetX,
                           int offsetY,
                           int alpha) {
        super();
        this.sprite = sprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.alpha = alpha;
    }

    @Override
    public void execute(final InterfacePrimitiveRenderer renderer, final int frameNumber) {
        final WidgetSprite spriteRef = this.sprite;
        // A sprite without a texture draws nothing for this frame.
        final GlyphImage texture = spriteRef.toTexture();
        if (texture == null) { return; }

        // Out-of-range alpha is clamped rather than wrapped, so 300 draws as 255 and -5 as 0.
        final int clampedAlpha = Math.max(0, Math.min(255, this.alpha));
        // Puts alpha in the top byte over white RGB, so alpha 128 gives 0x80FFFFFF.
        final int rgba = (clampedAlpha << 24) | 0xFFFFFF;
        renderer.drawQuad(texture, offsetX, offsetY, spriteRef.width, spriteRef.height, rgba, false);
    }

    @Override
    public String describeType() {
        final WidgetSprite spriteRef = this.sprite;
        return "spriteA(" + offsetX + "," + offsetY + "," + spriteRef.width + "x" + spriteRef.height + ",a" + alpha + (spriteRef.name != null ? "," + spriteRef.name : "") + ")";
    }
}
