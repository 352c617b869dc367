/*
 * The monitor app.game.RandomCache's LRU variant locks for every map and counter update. It is
 * made with the number of waiters it expects (RandomCache passes 20), which it keeps.
 */
package app.sync;

public final class SyncLock {
    public final int expectedWaiters;

    public SyncLock(int expectedWaiters) {
        this.expectedWaiters = expectedWaiters;
    }
}
