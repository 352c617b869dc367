/*
 * Stand-in for the lifecycle observer androidx.savedstate adds when a registry is attached; it
 * keeps the registry it belongs to.
 */
package app.savedstate;

public final class RegistryAttacher {
    public final StateRegistry registry;

    public RegistryAttacher(StateRegistry registry) {
        this.registry = registry;
    }
}
