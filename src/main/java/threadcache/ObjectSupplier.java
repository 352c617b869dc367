package threadcache;

import java.util.function.Supplier;

public final class ObjectSupplier implements Supplier {
  public final int kind;

  public ObjectSupplier(int kind) {
    this.kind = kind;
  }

  /**
   * Kinds 0 and 1 hand out the shared ThreadLocal fields (the other kinds are in ObjectSupplierRoles).
   */
  @Override public final Object get() {
    switch (kind) {
      case 0:
        return ThreadLocalHolder.localBuffers;
      default:
        return ThreadLocalHolder.localDirect;
    }
  }
}
