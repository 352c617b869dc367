/*
 * Stand-in for androidx.fragment's FragmentManager under the shrunk build's name (androidx.fragment
 * is not served by Maven Central as a jar). y runs the pending transactions and reports whether
 * any ran; the game itself queues none. C holds the activities launched for a result, oldest
 * first, c the active fragments, and K marks the state as not saved.
 */
package androidx.fragment.app;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class C_2 {
    public final ArrayList<Runnable> pending = new ArrayList<>();
    public final ArrayDeque<z_2> C = new ArrayDeque<>();
    public final I_2 c = new I_2();
    public boolean stateSaved;

    public void K() {
        this.stateSaved = false;
    }

    public boolean y(boolean allowStateLoss) {
        ArrayList<Runnable> actions;
        synchronized (this.pending) {
            actions = new ArrayList<>(this.pending);
            this.pending.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
        return !actions.isEmpty();
    }
}
