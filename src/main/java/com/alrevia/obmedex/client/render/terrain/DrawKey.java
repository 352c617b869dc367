package com.alrevia.obmedex.client.render.terrain;

// Ordered by depth, then tileX, tileY and layer.
public final class DrawKey implements Comparable {
    public final int tileX, tileY, layer, depth;
    public final boolean blended;

    /**
     * Arguments are stored out of name order: texture becomes tileX, deathAccent becomes tileY,
     * overlayTextureId becomes layer, and the last argument becomes depth.
     */
    public DrawKey(final boolean blended, final int texture, final int deathAccent, final int overlayTextureId, final int layer) {
        this.tileX = texture; this.tileY = deathAccent; this.layer = overlayTextureId; this.depth = layer; this.blended = blended;
    }

    @Override
    public final int compareTo(final Object object) {
        // blended takes no part in the ordering, so keys differing only there compare equal. A
        // non-DrawKey argument throws ClassCastException.
        final DrawKey chunkDrawKey2 = (DrawKey) object;
        int n = Integer.compare(this.depth, chunkDrawKey2.depth);
        if (n != 0) {
            return n;
        }
        else if ((n = Integer.compare(this.tileX, chunkDrawKey2.tileX)) != 0) {
            return n;
        }
        else if ((n = Integer.compare(this.tileY, chunkDrawKey2.tileY)) != 0) {
            return n;
        }
        else {
            return Integer.compare(this.layer, chunkDrawKey2.layer);
        }
    }
}
