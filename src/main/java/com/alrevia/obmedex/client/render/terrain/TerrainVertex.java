/*
 * Draw command for a rectangle shaded between four corner colors (ARGB), queued by the interface's
 * color picker and drawn with InterfacePrimitiveRenderer.drawGradientQuad; the colors keep that
 * method's parameter order.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainVertex extends DrawCommand {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int[] colors;

    public TerrainVertex(int x, int y, int width, int height, int color1, int color2, int color3, int color4) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.colors = new int[] { color1, color2, color3, color4 };
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        interfacePrimitiveRenderer.drawGradientQuad(this.x, this.y, this.width, this.height,
                this.colors[0], this.colors[1], this.colors[2], this.colors[3]);
    }

    @Override
    public String describe() {
        return "gradient(" + this.x + "," + this.y + "," + this.width + "x" + this.height + ")";
    }
}
