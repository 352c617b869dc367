/*
 * The arrays of one model read from the compact format (CompactModelCodec). Vertices are a flat
 * x, y, z sequence; the face arrays hold one entry per triangle, and faceMaterials, when present,
 * six texture coordinates (u, v for each corner) per triangle.
 */
package app.journal;

public final class DecodedModel {
    public int formatVersion;
    public int vertexCount;
    public int triangleCount;
    public float[] vertices;
    public int[] faceVertexA;
    public int[] faceVertexB;
    public int[] faceVertexC;
    public int[] faceColors;
    public int[] facePriorities;
    public int[] faceRenderTypes;
    public int[] faceAlphas;
    /** Texture-coordinate index of each face, -1 for none. */
    public int[] textureCoordinates;
    /** Texture id of each face, -1 for none. */
    public int[] faceTextures;
    public float[][] faceMaterials;
}
