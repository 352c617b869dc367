/*
 * Provides one lazily created, shared HandlerCompat through a double-checked getInstance.
 */
package compat;

import cache2.AuthBase;

public final class CompatSingleton extends AuthBase {

    /**
     * volatile so a thread that sees a non-null instance outside the lock also sees its
     * constructed handler.
     */
    public static volatile CompatSingleton instance;

    public final HandlerCompat handler;

    public CompatSingleton() {
        super(0);
        handler = new HandlerCompat();
    }

    public static CompatSingleton getInstance() {
        if (instance == null)
            synchronized (CompatSingleton.class) {
                if (instance == null)
                    instance = new CompatSingleton();
            }
         return instance;
    }

}
