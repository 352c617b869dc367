/*
 * Returns a File's last-modified time as a long; a non-File argument fails the cast.
 */
package app.cache;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedFunction
implements ToLongFunction {
    public LastModifiedFunction() {
    }

    @Override
    public long applyAsLong(Object object) {
        return ((File)object).lastModified();
    }
}
