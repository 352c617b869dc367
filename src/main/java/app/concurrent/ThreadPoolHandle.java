/*
 * The state of a worker pool that app.journal.WorkerPredicate (kind 1) checks for idleness: the
 * pool's lock, its shutdown flag and its worker threads. Readers hold the lock while they look at
 * the flag and the threads.
 */
package app.concurrent;

import java.util.ArrayList;

public final class ThreadPoolHandle {
    public final Object lock = new Object();
    public boolean shutdown;
    public final ArrayList<Thread> threads = new ArrayList<>();
}
