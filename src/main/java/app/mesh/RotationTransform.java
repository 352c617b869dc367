/*
 * Rotates one vertex and its normal in place about a shared Translation origin, applying up to
 * three table-driven rotations in the order angleY, angleX, angleZ. The arrays are held by
 * reference, so transform writes straight into the caller's mesh data and changes only index vi.
 * Calling it twice on the same index rotates that vertex twice.
 */
package app.mesh;

import app.base.StringUtil;
import app.loop.TextureRaster;

public final class RotationTransform implements VertexTransform {
  public final float[] vertexX;
  public final Translation origin;
  public final float[] vertexY;
  public final float[] vertexZ;
  public final int angleY;
  public final int angleX;
  public final int angleZ;
  public final float[] normalX;
  public final float[] normalZ;
  public final float[] normalY;

  /**
   * Stores the arrays by reference. Each nonzero angle must be a valid index into the sin and cos
   * tables.
   */
  public RotationTransform(
        final float[] vx, final Translation origin,
        final float[] vy, final float[] vz,
        final int ay, final int ax, final int az,
        final float[] nx, final float[] nz, final float[] ny) {
    this.vertexX = vx;
    this.origin = origin;
    this.vertexY = vy;
    this.vertexZ = vz;
    this.angleY = ay;
    this.angleX = ax;
    this.angleZ = az;
    this.normalX = nx;
    this.normalZ = nz;
    this.normalY = ny;
  }

  @Override
  public final void transform(final int vi) {
    // Positions are taken relative to the origin and the offset is added back afterwards, so the
    // rotation pivots on the origin rather than on zero.
    float x = vertexX[vi] - origin.offsetX;
    float y = vertexY[vi] - origin.offsetY;
    float z = vertexZ[vi] - origin.offsetZ;
    // Fixed-point rotation: table values are scaled by 65536
    if (angleY != 0) {
      final float s = TextureRaster.sinTable[angleY];
      final float c = TextureRaster.cosTable[angleY];
      // The cast to int drops the fraction and the shift floors, so rotated coordinates come out
      // whole. For example, y = 5, c = 65536 and s = 0 give 327680 >> 16 = 5, which leaves y
      // unchanged.
      final float ty = (int) (y * c - x * s) >> 16;
      final float tx = (int) (x * c + y * s) >> 16;
      x = tx;
      y = ty;
    }
    if (angleX != 0) {
      final float s = TextureRaster.sinTable[angleX];
      final float c = TextureRaster.cosTable[angleX];
      final float tz = (int) (z * c + y * s) >> 16;
      final float ty = (int) (y * c - z * s) >> 16;
      y = ty;
      z = tz;
    }
    if (angleZ != 0) {
      final float s = TextureRaster.sinTable[angleZ];
      final float c = TextureRaster.cosTable[angleZ];
      final float tz = (int) (z * c - x * s) >> 16;
      final float tx = (int) (x * c + z * s) >> 16;
      x = tx;
      z = tz;
    }
    vertexX[vi] = x + origin.offsetX;
    vertexY[vi] = y + origin.offsetY;
    vertexZ[vi] = z + origin.offsetZ;

    // Normals turn by the same angles but are not shifted by the origin. The factor 1.5258789E-5f
    // passed to blend and mix is 1/65536, matching the table scale.
    float nx = normalX[vi];
    float ny = normalY[vi];
    float nz = normalZ[vi];
    if (angleY != 0) {
      final float s = TextureRaster.sinTable[angleY];
      final float c = TextureRaster.cosTable[angleY];
      final float tx = StringUtil.mix(nx, c, ny * s, 1.5258789E-5f);
      final float ty = StringUtil.mix(nx, -s, ny * c, 1.5258789E-5f);
      nx = tx;
      ny = ty;
    }
    if (angleX != 0) {
      final float s = TextureRaster.sinTable[angleX];
      final float c = TextureRaster.cosTable[angleX];
      final float ty = StringUtil.mix(nz, -s, ny * c, 1.5258789E-5f);
      final float tz = StringUtil.mix(nz, c, ny * s, 1.5258789E-5f);
      ny = ty;
      nz = tz;
    }
    if (angleZ != 0) {
      final float s = TextureRaster.sinTable[angleZ];
      final float c = TextureRaster.cosTable[angleZ];
      final float tx = StringUtil.mix(nx, c, nz * s, 1.5258789E-5f);
      final float tz = StringUtil.mix(nx, -s, nz * c, 1.5258789E-5f);
      nx = tx;
      nz = tz;
    }
    normalX[vi] = nx;
    normalZ[vi] = nz;
    normalY[vi] = ny;
  }
}
