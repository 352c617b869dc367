/*
 * The faces of a shaped floor tile: vertex positions (xs, ys, zs in world units), three vertex
 * indices and three colours per face, each face's floor type, texture and tag, and, for a flat
 * tile, its four corner colours and fill colour.
 */
package app.ui;

public final class FaceData {
    public int[] xs;
    public int[] ys;
    public int[] zs;
    public int[] indexA;
    public int[] indexB;
    public int[] indexC;
    public int[] faceColorA;
    public int[] faceColorB;
    public int[] faceColorC;
    public int[] typeIds;
    public int[] faceTextures;
    public int[] tags;
    public int cornerA;
    public int cornerB;
    public int cornerC;
    public int cornerD;
    public int fillColor;
}
