/*
 * Stand-in for androidx.savedstate's Recreator (not served by Maven Central as a jar): the
 * lifecycle observer that recreates registered components for its owner.
 */
package androidx.savedstate;

import androidx.lifecycle.LifecycleObserver;

import app.savedstate.RegistryOwner;

public final class Recreator implements LifecycleObserver {
    public final RegistryOwner owner;

    public Recreator(RegistryOwner owner) {
        this.owner = owner;
    }
}
