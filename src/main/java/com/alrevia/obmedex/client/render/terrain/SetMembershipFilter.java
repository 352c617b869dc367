/*
 * Tests Long keys with StaticAreaMesh.isPendingKey against a set held by reference, so later
 * changes to the set affect later tests. Both modes run the same check.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.HashSet;
import java.util.function.Predicate;

/**
 * Key predicates checked against a shared set.
 */
public final class SetMembershipFilter implements Predicate<Object> {
    public final HashSet keys;
    public final int mode;

    public SetMembershipFilter(HashSet keys, int mode) {
        this.mode = mode;
        this.keys = keys;
    }

    @Override
    public boolean test(Object key) {
        switch (mode) {
            case 0:
                return StaticAreaMesh.isPendingKey((Long) key, keys);
            default: // same check as case 0
                return StaticAreaMesh.isPendingKey((Long) key, keys);
        }
    }
}
