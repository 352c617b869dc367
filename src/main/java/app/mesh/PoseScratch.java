/*
 * Per-thread working arrays of MeshBaker (handed out by VertexDataSupplier): posed positions,
 * normals, alpha and bone presence of each vertex, and the running alpha sum over the sampled
 * vertices. The arrays only grow.
 */
package app.mesh;

public final class PoseScratch {
    public float[] posX;
    public float[] posY;
    public float[] posZ;
    public float[] normalX;
    public float[] normalY;
    public float[] normalZ;
    public float[] alpha;
    public float[] bonePresence;
    public float alphaSum;
    public int sampleCount;
}
