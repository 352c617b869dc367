/*
 * List helpers.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    /** A read-only copy, so later changes to items do not reach it. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return Collections.unmodifiableList(new ArrayList<T>(items));
    }
}
