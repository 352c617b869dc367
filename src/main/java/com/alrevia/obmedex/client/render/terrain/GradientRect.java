/*
 * Draw command for a rectangle shaded between four corner colors (ARGB), given top-left,
 * top-right, bottom-left and bottom-right as the journal panel's fillGradient names them; drawn
 * with InterfacePrimitiveRenderer.drawGradientQuad.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class GradientRect extends DrawCommand {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int topLeft;
    public final int topRight;
    public final int bottomLeft;
    public final int bottomRight;

    public GradientRect(int x, int y, int width, int height, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        // drawGradientQuad takes the corners as screen bottom-left, top-left, top-right and
        // bottom-right.
        interfacePrimitiveRenderer.drawGradientQuad(this.x, this.y, this.width, this.height,
                this.bottomLeft, this.topLeft, this.topRight, this.bottomRight);
    }

    @Override
    public String describe() {
        return "gradientRect(" + this.x + "," + this.y + "," + this.width + "x" + this.height + ")";
    }
}
