package threadcache;

import com.alrevia.obmedex.client.render.terrain.SparseWeights;
import com.alrevia.obmedex.client.render.terrain.TerrainLayer;

import app.buffer.BufferHolder;

import java.util.function.Supplier;

public final class ObjectSupplier implements Supplier {
  public final int kind;

  public ObjectSupplier(int kind) {
    this.kind = kind;
  }

  /**
   * Kinds 0 and 1 hand out the shared ThreadLocal fields. Kinds 2 and 3 build a new object on
   * every call. Any other kind builds a four-element array.
   */
  @Override public final Object get() {
    switch (kind) {
      case 0:
        return ThreadLocalHolder.localBuffers;
      case 1:
        return ThreadLocalHolder.localDirect;
      case 2:
        return new BufferHolder();
      case 3:
        return new SparseWeights();
      default:
        return new SparseWeights[] {
            (SparseWeights) TerrainLayer.tileListHolder.get(),
            new SparseWeights(),
            new SparseWeights(),
            new SparseWeights()};
    }
  }
}
