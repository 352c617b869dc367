/*
 * Draw command that clears the renderer's clip. It reports itself as a clip command, which keeps
 * submit from changing the renderer's alpha.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class ClipResetCommand extends DrawCommand {
    public ClipResetCommand() {
    }

    @Override
    public String describe() {
        return "clipReset";
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        interfacePrimitiveRenderer.resetClip();
    }

    @Override
    public boolean isClipCommand() {
        return true;
    }
}
