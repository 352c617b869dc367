/*
 * Render command holding a fixed rectangle that it hands unchanged to the renderer's setClip and
 * prints for debugging.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.passkey.GlConstants;

/**
 * Render command that applies a scissor clip rectangle.
 */
public final class ClipRect extends RenderCommand {

    public final int left;

    public final int top;

    public final int width;

    public final int height;

    public ClipRect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final String describeType() {
        StringBuilder builder = new StringBuilder("clip(").append(this.left).append(",").append(this.top).append(",").append(this.width).append("x");
        return GlConstants.appendIntString(this.height, ")", builder);
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer r, int screenHeight) {
        // screenHeight is unused; the stored rectangle is passed as is, with no vertical flip.
        r.setClip(this.left, this.top, this.width, this.height);
    }

    @Override
    public final String describe() {
        return describeType();
    }
}
