/*
 * Pairs a thread with a volatile cancelled flag shared across threads.
 */
package app.cache;

public final class CancelToken {
    public volatile boolean cancelled;
    public final Thread thread;

    public CancelToken(Thread thread) {
        this.thread = thread;
    }
}
