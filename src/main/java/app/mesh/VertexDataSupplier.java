/*
 * Hands out a new PoseScratch on every call, with its eight vertex, normal, weight and colour
 * arrays set to empty rather than null.
 */
package app.mesh;

import java.util.function.Supplier;

public final class VertexDataSupplier implements Supplier {
  @Override
  public final Object get() {
    final PoseScratch data = new PoseScratch();
    data.vertexX = new float[0];
    data.vertexY = new float[0];
    data.vertexZ = new float[0];
    data.normalX = new float[0];
    data.normalY = new float[0];
    data.normalZ = new float[0];
    data.weights = new float[0];
    data.colors = new float[0];
    return data;
  }
}
