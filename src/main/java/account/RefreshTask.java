/*
 * Persists the session file off the caller's thread: with refresh set it writes the session via
 * writeSessionFile, otherwise it deletes the stored file.
 */
package account;

public final class RefreshTask implements Runnable {
    public final boolean refresh;
    public final SessionManager owner;
    public final ClientSession session;
    public final long generation;
    public final long timestamp;

    public RefreshTask(SessionManager owner, boolean refresh, ClientSession session, long version, long timestamp) {
        this.owner = owner;
        this.refresh = refresh;
        this.session = session;
        generation = version;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        var owner = this.owner;
        if (refresh) owner.persistSessionData(session, generation, timestamp);
        else synchronized (owner.lock) {
            // Deletion runs under owner.lock and only if the generation is unchanged, so a newer
            // session's file is not removed.
            if (generation == owner.generation) owner.store.clear();
        }
    }
}
