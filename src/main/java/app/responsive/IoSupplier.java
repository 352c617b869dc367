/*
 * Yields one result from an action that may throw IOException.
 */
package app.responsive;

import java.io.IOException;

public interface IoSupplier {
    public Object run() throws IOException;
}
