package threadcache;

/* The other version's floor-blend scratch kinds of ObjectSupplier (2, 3 and the four-sample row on its
 * TerrainLayer), moved as they stood out of ObjectSupplier: ThreadLocalHolder creates only kinds 0 and 1, and the
 * program's own scratch collections are app.tiles.TileCollectorFactory's. Left out of the build. */

import com.alrevia.obmedex.client.render.terrain.SparseWeights;
import com.alrevia.obmedex.client.render.terrain.TerrainLayer;

import app.buffer.BufferHolder;

import java.util.function.Supplier;

public final class ObjectSupplierRoles implements Supplier {
  public final int kind;

  public ObjectSupplierRoles(int kind) {
    this.kind = kind;
  }

  @Override public final Object get() {
    switch (kind) {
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
