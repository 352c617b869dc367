/*
 * One box of a procedural ship part: where it rests (originZ is its base), its full extents
 * across, along and up, its packed face attribute and its rotations. AircraftModels.createMesh
 * turns each box into 8 vertices and 12 triangles, written with setFace.
 */
package app.model;

import app.journal.ModelData;

public final class Box {
    public final float originX;
    public final float originY;
    public final float originZ;
    public final float halfWidth;
    public final float halfHeight;
    public final float halfDepth;
    public final int packedAttr;
    public final float pitch;
    public final float yaw;
    public final float roll;

    public Box(float originX, float originY, float originZ, float halfWidth, float halfHeight, float halfDepth,
               int packedAttr) {
        this(originX, originY, originZ, halfWidth, halfHeight, halfDepth, packedAttr, 0.0F, 0.0F, 0.0F);
    }

    public Box(float originX, float originY, float originZ, float halfWidth, float halfHeight, float halfDepth,
               int packedAttr, float pitch, float yaw, float roll) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.halfDepth = halfDepth;
        this.packedAttr = packedAttr;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** Writes triangle face of mesh from vertices a, b and c with the given attribute. */
    public static void setFace(ModelData mesh, int face, int a, int b, int c, int attr) {
        mesh.faceVertexA[face] = a;
        mesh.faceVertexB[face] = b;
        mesh.faceVertexC[face] = c;
        mesh.attrA[face] = attr;
    }
}
