/*
 * A render command that draws a sprite's texture unscaled at an offset with colour 0xFFFFFFFF. It
 * skips the draw when no texture is available. describeType gives a label with position, size and,
 * when present, the name.
 */
package app.sprites;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import graphics.GlyphImage;

public final class SpriteTile extends RenderCommand {

    public final WidgetSprite sprite;
    public final int offsetX;
    public final int offsetY;

    public SpriteTile(int offsetX, int offsetY, WidgetSprite sprite) {
        super();
        this.sprite = sprite;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void execute(final InterfacePrimitiveRenderer renderer, final int frameNumber) {
        final WidgetSprite spriteRef = this.sprite;
        final GlyphImage texture = spriteRef.toTexture();
        if (texture == null) { return; }

        renderer.drawQuad(texture, offsetX, offsetY, spriteRef.width, spriteRef.height, 0xFFFFFFFF, false);
    }

    @Override
    public String describeType() {
        final WidgetSprite spriteRef = this.sprite;
        // The name is added only when non-null, as in sprite(4,6,16x16,icon).
        return "sprite(" + offsetX + "," + offsetY + "," + spriteRef.width + "x" + spriteRef.height + (spriteRef.name != null ? "," + spriteRef.name : "") + ")";
    }
}
