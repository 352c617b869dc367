package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

/**
 * Render command that disables the scissor test. Counterpart of {@link ClipRect}.
 */
public final class ClipReset extends RenderCommand {

    /**
     * Reported as a batch boundary because execute changes GL scissor state directly.
     */
    @Override
    public final boolean isBatchBoundary() {
        return true;
    }

    @Override
    public final String describeType() {
        return "clipReset";
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer r, int screenHeight) {
        // Clears the renderer's flag together with the GL state so the two agree.
        r.clipEnabled = false;
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }
}
