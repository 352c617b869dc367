/*
 * Flags entries whose stored revision no longer equals the owner's sceneRevision. The revision is
 * read on every test, so entries go stale as soon as the owner's revision changes. Modes 0 and 1
 * expect RippleSource, and every other mode expects WaterEntry.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.function.Predicate;

/**
 * Matches entries whose revision differs from the owner's current scene revision.
 */
public final class OwnerFilter implements Predicate<Object> {
    public final WaterRegistry owner;
    public final int mode;

    public OwnerFilter(WaterRegistry owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public boolean test(Object item) {
        switch (mode) {
            case 0: // ripple sources: stale when the revision differs
                RippleSource entry = (RippleSource) item;
                return entry.revision != owner.sceneRevision;
            case 1: // same check as case 0
                RippleSource rippleEntry = (RippleSource) item;
                return rippleEntry.revision != owner.sceneRevision;
            default: // water entries: stale when the revision differs
                return ((WaterEntry) item).revision != owner.sceneRevision;
        }
    }
}
