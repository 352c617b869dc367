/*
 * Stand-in for androidx.savedstate's SavedStateRegistry under the project's name: the registered
 * components by key, the restored bundle and the attach/restore marks.
 */
package app.savedstate;

import android.os.Bundle;

import collect.LinkedEntryMap;

public final class StateRegistry {
    public final LinkedEntryMap components = new LinkedEntryMap();
    public Bundle restoredState;
    public boolean attached;
    public boolean restored;
}
