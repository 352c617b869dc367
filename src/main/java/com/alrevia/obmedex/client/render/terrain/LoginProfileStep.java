/*
 * A draw command holding one mesh, with its cell coordinates, scale, base model, indices and
 * vertex data. execute draws it through ListEntry.renderPlacedModel inside the renderer's pass with a
 * narrowed depth range.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import app.journal.ModelData;

public final class LoginProfileStep extends DrawCommand {
    public final int cellX;
    public final int cellY;
    public final float scale;
    public final ModelEntry layout;
    public final float depthBias;
    public final int vertexCount;
    public final float[] vertexData;
    public final ModelData baseModel;
    public final int[] indices;
    public final int primaryFlags;
    public final int secondaryFlags;

    public LoginProfileStep(int cellX, int cellY, float scale, ModelData baseModel,
            int[] indices, float[] vertexData, int vertexCount, ModelEntry layout) {
        this.cellX = cellX;
        this.cellY = cellY;
        // The flag values and depth bias are the same for every instance; only the other fields
        // come from the caller.
        this.primaryFlags = 2112;
        this.secondaryFlags = 1984;
        this.depthBias = -7000.0f;
        this.scale = scale;
        this.baseModel = baseModel;
        // Null indices become an empty array, so indices is never null.
        this.indices = indices == null ? new int[0] : indices;
        this.vertexData = vertexData;
        this.vertexCount = vertexCount;
        this.layout = layout;
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer renderer, int currentYaw) {
        if (renderer != null) {
            renderer.unbindMesh();
        }
        try {
            // The depth range comes from the inherited anchorX and anchorY and is reset to 0..1 in
            // finally, even when the draw throws; the pass is ended there too.
            GLES20.glDepthRangef(this.anchorX, this.anchorY);
            ListEntry.renderPlacedModel(this, currentYaw);
        } finally {
            GLES20.glDepthRangef(0.0f, 1.0f);
            if (renderer != null) {
                renderer.prepareState();
            }
        }
    }

    @Override
    public final String describe() {
        return "loginProfile(" + this.cellX + "," + this.cellY
                + ",verts=" + this.vertexCount
                + ",scale=" + this.scale
                + ",z=" + this.depthBias + ")";
    }
}
