package com.taldafen.client.render.terrain.anim;

/**
 * One cached, baked animation frame: pointers into a {@link BakedFrameTexture}
 * row plus the per-frame scale/bounds.
 */
public final class BakedFrame {

    /**
     * texture and row fix this frame's atlas slot for its whole life.
     */
    public final BakedFrameTexture texture;
    public final int row;
    public final int vertexCount;
    public final int triangleCount;
    public final String key;

    /** scale factor for this frame */
    public float scaleFactor;
    /** bounds of this frame */
    public float minY, maxY, radiusXZ;

    /** set true after the GL thread uploads this frame's texture data */
    public volatile boolean ready = false;
    /** false once evicted/cleared */
    public volatile boolean alive = true;

    public BakedFrame(BakedFrameTexture texture, int row, int vertexCount,
                      int triangleCount, String key) {
        this.texture = texture;
        this.row = row;
        this.vertexCount = vertexCount;
        this.triangleCount = triangleCount;
        this.key = key;
    }

    /**
     * Written on a bake thread before the frame is queued. ready and alive are volatile because
     * bake threads and the GL thread both read them.
     */
    public void setBounds(float scaleFactor, float minY, float maxY, float radiusXZ) {
        this.scaleFactor = scaleFactor;
        this.minY = minY;
        this.maxY = maxY;
        this.radiusXZ = radiusXZ;
    }

    @Override
    public String toString() {
        return "BakedFrame[row=" + row + ", verts=" + vertexCount + ", ready=" + ready + "]";
    }
}
