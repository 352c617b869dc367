/*
 * Render command that draws one rectangle of a single colour by stretching the renderer's white
 * texture through drawQuad, and prints its fields for debugging.
 */
package com.alrevia.obmedex.client.render.terrain;

import gfx.GlyphImage;

/**
 * Render command that fills a solid coloured rectangle using the renderer's white texture.
 */
public final class RectFill extends RenderCommand {

    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public final int color;

    public RectFill(int x, int y, int width, int height, int color) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    @Override
    public final String describeType() {
        // Integer.toHexString drops leading zeros, so 0x0000ff prints as #ff while 0xff000000
        // prints in full.
        return "rect(" + this.x + "," + this.y + "," + this.width + "x" + this.height + ",#" + Integer.toHexString(this.color) + ")";
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer r, int screenHeight) {
        GlyphImage white = InterfacePrimitiveRenderer.getWhiteTexture();
        // Without a white texture the rectangle is skipped rather than failing.
        if (white != null) {
            r.drawQuad(white, this.x, this.y, this.width, this.height, this.color, false);
        }
    }

    @Override
    public final String describe() {
        return describeType();
    }
}
