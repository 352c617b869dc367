/*
 * Scales one vertex position about the shared origin, where a scale of 128 leaves it unchanged,
 * and may set that vertex's weight.
 */
package app.mesh;

public final class ScaleTransform implements VertexTransform {
  public final float[] vertexX;
  public final Translation origin;
  public final float scaleX;
  public final float[] vertexY;
  public final float scaleY;
  public final float[] vertexZ;
  public final float scaleZ;
  public final float[] weights;

  public ScaleTransform(
        final float[] vx, final Translation origin,
        final float sx, final float[] vy,
        final float sy, final float[] vz,
        final float sz, final float[] wt) {
    this.vertexX = vx;
    this.origin = origin;
    this.scaleX = sx;
    this.vertexY = vy;
    this.scaleY = sy;
    this.vertexZ = vz;
    this.scaleZ = sz;
    this.weights = wt;
  }

  @Override
  public final void transform(final int vi) {
    // The distance from the origin is multiplied by scale/128. With origin 2, vertex 10 and scale
    // 64, the result is 2 + 8 * 64 / 128 = 6.
    vertexX[vi] = origin.offsetX + (vertexX[vi] - origin.offsetX) * scaleX / 128.0F;
    vertexY[vi] = origin.offsetY + (vertexY[vi] - origin.offsetY) * scaleY / 128.0F;
    vertexZ[vi] = origin.offsetZ + (vertexZ[vi] - origin.offsetZ) * scaleZ / 128.0F;
    // A vertex scaled to nothing on every axis gets full weight
    if ((int) scaleX == 0 && (int) scaleY == 0 && (int) scaleZ == 0) {
      weights[vi] = 1.0F;
    }
  }
}
