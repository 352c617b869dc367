/*
 * Supplies a new FileRecord whose eight per-particle float arrays all start at length zero, so
 * each call yields its own separate, empty state.
 */
package app.animation.baked;

import java.util.function.Supplier;

public final class ArrayStateFactory implements Supplier {
    @Override // java.util.function.Supplier
    public final Object get() {
        FileRecord arrayState = new FileRecord();
        arrayState.xs = new float[0];
        arrayState.ys = new float[0];
        arrayState.zs = new float[0];
        arrayState.vxs = new float[0];
        arrayState.vys = new float[0];
        arrayState.vzs = new float[0];
        arrayState.scales = new float[0];
        arrayState.weights = new float[0];
        return arrayState;
    }
}
