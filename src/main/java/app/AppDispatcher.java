/*
 * Lazily created process-wide singleton that owns one HandlerDispatcher. Double-checked locking
 * keeps creation to a single instance, and the volatile field makes sure other threads see it
 * fully built.
 */
package app;

import app.executor.BaseHolder;

public final class AppDispatcher extends BaseHolder {
    public static volatile AppDispatcher instance;
    public final HandlerDispatcher main = new HandlerDispatcher();

    public static AppDispatcher getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppDispatcher.class) {
            if (instance == null) {
                instance = new AppDispatcher();
            }
        }
        return instance;
    }
}
