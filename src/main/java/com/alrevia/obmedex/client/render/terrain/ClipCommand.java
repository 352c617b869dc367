/*
 * Draw command that narrows the renderer's clip to a stored x, y, width and height; viewportHeight
 * is not used.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class ClipCommand extends DrawCommand {
    public final int clipX2;
    public final int clipY2;
    public final int clipWidth2;
    public final int clipHeight2;

    public ClipCommand(int x, int y, int width, int height) {
        this.clipX2 = x;
        this.clipY2 = y;
        this.clipWidth2 = width;
        this.clipHeight2 = height;
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        interfacePrimitiveRenderer.setClip(this.clipX2, this.clipY2, this.clipWidth2, this.clipHeight2);
    }

    @Override
    public String describe() {
        // Produces text such as clip(10,20,300x40).
        return new StringBuilder().append("clip(").append(this.clipX2).append(",").append(this.clipY2).append(",").append(this.clipWidth2).append("x").append(this.clipHeight2).append(")").toString();
    }

    @Override
    public String label() {
        return this.describe();
    }
}
