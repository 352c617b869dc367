/*
 * Stand-in for androidx.fragment's store of active fragments under the shrunk build's name
 * (androidx.fragment is not served by Maven Central as a jar): g finds an active fragment by its
 * identifier, or gives null.
 */
package androidx.fragment.app;

import java.util.HashMap;

public class I_2 {
    public final HashMap<String, n_2> active = new HashMap<>();

    public n_2 g(String who) {
        return this.active.get(who);
    }
}
