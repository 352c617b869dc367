/*
 * A texture attachment that remembers the TerrainAtlas slot it came from; dispose deletes the
 * texture through that slot and zeroes glHandle, so repeated calls do nothing.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;

public final class SlotAttachment extends Texture {
    public final int slot;

    public SlotAttachment(int glId, TextureData params, int slot) {
        super(GL20.GL_TEXTURE_2D, glId, params);
        this.slot = slot;
    }

    @Override
    public final void dispose() {
        if (glHandle == 0) {
            return;
        }
        TerrainAtlas.deleteTexture(slot, glHandle);
        glHandle = 0;
    }
}
