/*
 * Records where one baked frame lives in a TerrainTexturePool (its row and vertex count), its 2D
 * bounds, and two optional arrays that are searched linearly by atlasId. The enabled and ready
 * flags are volatile, so a value set on one thread is visible to readers on another.
 */
package app.animation.baked;

/**
 * A baked frame occupying one row of a {@link TerrainTexturePool}.
 */
public final class BakedFrame {
    public final TerrainTexturePool pool;
    public final String label;
    public final int frameIndex;
    public final int row;
    public final int verts;
    public WeightedVertex[] patches;
    public VertexSample[] quads;

    /** Bounding box. */
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;

    public volatile boolean enabled = true;
    public volatile boolean ready = false;

    public BakedFrame(TerrainTexturePool pool, int row, int verts, int frameIndex, String label) {
        this.pool = pool;
        this.row = row;
        this.verts = verts;
        this.frameIndex = frameIndex;
        this.label = label;
    }

    public void setBounds(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public void setPatches(WeightedVertex[] patches) {
        // An empty array is stored as null, so the single null check in findPatch covers both
        // cases.
        this.patches = (patches == null || patches.length == 0) ? null : patches;
    }

    public void setQuads(VertexSample[] quads) {
        this.quads = quads;
    }

    /**
     * Returns the first non-null entry whose atlasId matches, skipping null slots, or null when
     * nothing matches or no patches are set.
     */
    public WeightedVertex findPatch(int atlasId) {
        if (patches == null) {
            return null;
        }

        for (int i = 0; i < patches.length; i++) {
            WeightedVertex patch = patches[i];

            if (patch != null && patch.atlasId == atlasId) {
                return patch;
            }
        }

        return null;
    }

    /**
     * Same first-match scan as findPatch; an empty quads array is kept as given and simply yields
     * null.
     */
    public VertexSample findQuad(int atlasId) {
        if (quads == null) {
            return null;
        }

        for (int i = 0; i < quads.length; i++) {
            if (quads[i] != null && quads[i].atlasId == atlasId) {
                return quads[i];
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "BakedFrame[row=" + row + ", verts=" + verts + ", ready=" + ready + "]";
    }
}
