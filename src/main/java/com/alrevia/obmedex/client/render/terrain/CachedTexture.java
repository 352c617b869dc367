/*
 * Wraps an already generated GL texture handle as a GlyphImage and loads it from the descriptor.
 * When the descriptor is managed, it also adds itself to the list kept in
 * GlyphImage.managedTextures under the current activity. release deletes the handle through the
 * stored unit.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.buffer.BufferFlags;
import app.buffer.OffsetTable;
import platform.AndroidActivityBase;
import texture.GlyphImage;
import texture.TextureDescriptor;

import java.util.HashMap;

public final class CachedTexture extends GlyphImage {

    public final int unit;

    public CachedTexture(final int handle, final TextureDescriptor desc, final int unit) {
        minFilter=1;
        magFilter=1;
        anisotropy=1.0f;
        super.glHandle = handle;
        load(desc);
        if (desc.isManaged()) {
            final AndroidActivityBase activity = OffsetTable.pageSource;
            final HashMap textures = GlyphImage.managedTextures;
            // The list for this activity is created on first use and put back into the map after
            // each add.
            BufferFlags managed = (BufferFlags) textures.get(activity);
            if (managed == null) {
                managed = new BufferFlags();
            }
            managed.add(this);textures.put(activity, managed);
        }
        this.unit = unit;
    }

    /**
     * Zeroing glHandle after deleting makes a second release call do nothing.
     */
    @Override
    public final void release() {if (glHandle != 0){BufferFactory.deleteTexture(unit, glHandle); glHandle = 0;}}
}
