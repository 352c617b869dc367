/*
 * Accepts only names of exactly 64 lowercase hex digits followed by ".gz", ignoring the directory.
 */
package app.cache;

import java.io.File;
import java.io.FilenameFilter;

public final class GzFileFilter
implements FilenameFilter {
    public GzFileFilter() {
    }

    @Override
    public boolean accept(File file, String string) {
        return string.matches("[0-9a-f]{64}\\.gz");
    }
}
