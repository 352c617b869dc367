/*
 * Holds the pivot offset that the rotation and scale transforms read.
 */
package app.mesh;

public final class Translation {
  public Translation() {
  }

  public float offsetX, offsetY, offsetZ;
}
