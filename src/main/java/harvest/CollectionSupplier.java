/*
 * Function that ignores the value of its argument and returns a new empty collection picked by
 * kind: a list for 0, a hash set for 1, an identity-based set for 2, and an ArrayDeque for any
 * other kind.
 */
package harvest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.function.Function;

public final class CollectionSupplier implements Function {
    public final int kind;

    public CollectionSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (kind) {
            case 0: {
                Integer id = (Integer) value;
                return new ArrayList<>();
            }
            case 1: {
                Thread thread = (Thread) value;
                return new HashSet<>();
            }
            case 2: {
                Thread thread = (Thread) value;
                // Membership uses reference identity, so two equal but distinct objects are both
                // kept.
                return Collections.newSetFromMap(new IdentityHashMap<>());
            }
            default: {
                String name = (String) value;
                return new ArrayDeque<>();
            }
        }
    }
}
