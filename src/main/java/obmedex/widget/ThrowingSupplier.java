/*
 * Supplier-style callback whose run may throw IOException; RunSupplier adapts it.
 */
package obmedex.widget;

import java.io.IOException;

public interface ThrowingSupplier {
    Object run() throws IOException;
}
