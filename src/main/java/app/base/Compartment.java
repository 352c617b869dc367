/*
 * Process-wide slot for the platform callbacks that PlatformSession.activate installs, with a cache
 * of values derived from them that is cleared whenever new callbacks are installed. Both are
 * written under this class's lock.
 */
package app.base;

import java.util.HashMap;

public abstract class Compartment {
   public static BuildListener listener;
   public static final HashMap<Object, Object> cache = new HashMap<>();
}
