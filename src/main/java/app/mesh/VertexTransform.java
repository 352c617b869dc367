/*
 * Changes one vertex, chosen by index, in arrays the implementation holds.
 */
package app.mesh;

public interface VertexTransform {
  void transform(final int vi);
}
