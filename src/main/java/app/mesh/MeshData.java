/*
 * One baked animation frame as MeshBaker packs it: four half floats per vertex (position and
 * inverted alpha) in primaryData, the byte normals in secondaryData, the vertex count, the mean
 * alpha, the vertical bounds and radius, and the sampled attachment faces and marked vertices.
 * BakeTask hands it to the atlas upload queue.
 */
package app.mesh;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class MeshData {
    public final ShortBuffer primaryData;
    public final ByteBuffer secondaryData;
    public final int length;
    public final float alpha;
    public final float minY;
    public final float maxY;
    public final float radius;
    public final FaceSample[] nodeFrames;
    public final VertexSample[] morphFrames;

    public MeshData(ShortBuffer primaryData, ByteBuffer secondaryData, int length, float alpha, float minY, float maxY,
            float radius, FaceSample[] nodeFrames, VertexSample[] morphFrames) {
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
        this.length = length;
        this.alpha = alpha;
        this.minY = minY;
        this.maxY = maxY;
        this.radius = radius;
        this.nodeFrames = nodeFrames;
        this.morphFrames = morphFrames;
    }
}
