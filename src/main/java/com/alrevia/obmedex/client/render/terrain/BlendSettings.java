/*
 * Captures the current blend mode, whether blend strength is above zero, and the shared texture
 * color table when it is constructed; colorFor then looks colors up in that captured table.
 */
package com.alrevia.obmedex.client.render.terrain;

import game.RenderSettings;
import textures.TextureBitmaps;

public final class BlendSettings {
    public final int mode;
    public final boolean hasBlend;
    public final int[] colorTable;

    public BlendSettings() {
        this.mode = RenderSettings.blendMode();
        this.hasBlend = RenderSettings.blendStrength > 0;
        this.colorTable = TextureBitmaps.colorTable;
    }

    /**
     * Only the low 16 bits of blockId index the table, and a null table yields color 0.
     */
    public final int colorFor(int blockId) {
        return this.colorTable == null ? 0 : this.colorTable[blockId & 0xFFFF];
    }
}
