/*
 * Hands out a new PoseScratch on every call, with its eight position, normal, alpha and presence
 * arrays set to empty rather than null.
 */
package app.mesh;

import java.util.function.Supplier;

public final class VertexDataSupplier implements Supplier {
  @Override
  public final Object get() {
    final PoseScratch data = new PoseScratch();
    data.posX = new float[0];
    data.posY = new float[0];
    data.posZ = new float[0];
    data.normalX = new float[0];
    data.normalY = new float[0];
    data.normalZ = new float[0];
    data.alpha = new float[0];
    data.bonePresence = new float[0];
    return data;
  }
}
