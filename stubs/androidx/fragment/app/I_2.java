/*
 * Stand-in for androidx.fragment's store of active fragments under the shrunk build's name
 * (androidx.fragment is not served by Maven Central as a jar): g finds an active fragment by its
 * identifier, or gives null. The shrunk build also merged a list holder into this name: app.render2.ChunkJob
 * makes one with a kind (2) and terrain.cache.ShardTask reads the job's entries from its list `a`.
 */
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.HashMap;

public class I_2 {
    public final HashMap<String, n_2> active = new HashMap<>();
    public final ArrayList a = new ArrayList();
    public final int kind;

    public I_2() {
        this(0);
    }

    public I_2(int kind) {
        this.kind = kind;
    }

    public n_2 g(String who) {
        return this.active.get(who);
    }
}
