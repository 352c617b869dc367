/*
 * A texture attachment that remembers the TerrainAtlas slot it came from; release deletes the
 * texture through that slot and zeroes glId, so repeated calls do nothing.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.gl.Attachment;
import app.gl.TextureParams;

public final class SlotAttachment extends Attachment {
    public final int slot;

    public SlotAttachment(int glId, TextureParams params, int slot) {
        super(glId, params);
        this.slot = slot;
    }

    @Override
    public final void release() {
        if (glId == 0) {
            return;
        }
        TerrainAtlas.deleteTexture(slot, glId);
        glId = 0;
    }
}
