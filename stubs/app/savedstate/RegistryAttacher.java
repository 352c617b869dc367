/*
 * Stand-in for the lifecycle observer androidx.savedstate adds when a registry is attached; it
 * keeps the registry it belongs to.
 */
package app.savedstate;

import androidx.lifecycle.LifecycleObserver;

public final class RegistryAttacher implements LifecycleObserver {
    public final StateRegistry registry;

    public RegistryAttacher(StateRegistry registry) {
        this.registry = registry;
    }
}
