/*
 * Names of the accounts remembered on this device, least recently registered first; the legacy
 * vault's names are registered as it is migrated.
 */
package app.base;

import java.util.LinkedHashSet;

public abstract class NameRegistry {
    public static final LinkedHashSet<String> names = new LinkedHashSet<>();

    public static synchronized void register(String name) {
        names.remove(name);
        names.add(name);
    }
}
