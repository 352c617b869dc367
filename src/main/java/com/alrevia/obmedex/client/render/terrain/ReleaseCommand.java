/*
 * Command that draws nothing. Under TerrainAtlas.resetLock, it drops its sprite from
 * evictionMeshes and evicts it from the atlas.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.sprite.WidgetSprite;

public final class ReleaseCommand extends DrawCommand {
    public final WidgetSprite target;

    public ReleaseCommand(WidgetSprite target) {
        this.target = target;
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        // A null target makes this command a no-op.
        if (this.target != null) {
            synchronized (TerrainAtlas.resetLock) {
                TerrainAtlas.evictionMeshes.remove(this.target);
                TerrainAtlas.evictSprite(this.target);
            }
        }
    }

    /**
     * Counting as a clip command keeps submit from changing the renderer's alpha.
     */
    @Override
    public boolean isClipCommand() {
        return true;
    }
}
