/*
 * Draw command that fills a rectangle with a solid color by drawing TerrainAtlas's white texture
 * tinted by color.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.Texture;

public final class RectCommand extends DrawCommand {
    public final int clipX3;
    public final int clipY3;
    public final int width;
    public final int height;
    public final int color;

    public RectCommand(int x, int y, int width, int height, int color) {
        this.clipX3 = x;
        this.clipY3 = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        Texture white = TerrainAtlas.whiteTexture();
        // Without a white texture the rectangle is skipped silently.
        if (white != null) {
            interfacePrimitiveRenderer.drawRect(white, this.clipX3, this.clipY3, this.width, this.height, this.color, false);
        }
    }

    @Override
    public String describe() {
        // Integer.toHexString drops leading zeros, so 0x00FF00 prints as #ff00.
        return "rect(" + this.clipX3 + "," + this.clipY3 + "," + this.width + "x" + this.height + ",#" + Integer.toHexString(this.color) + ")";
    }

    @Override
    public String label() {
        return this.describe();
    }
}
