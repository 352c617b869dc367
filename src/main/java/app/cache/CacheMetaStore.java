package app.cache;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The cache manager's bookkeeping per file, keyed by game archive and file index: which files a
 * load has reserved and not yet released, and the identity (hash or description) of each file
 * that a load has stored. Keys are CacheManager.packKey values.
 */
public final class CacheMetaStore {
    public final CacheManager manager;
    public final HashSet<Long> reserved = new HashSet<>();
    public final HashMap<Long, String> stored = new HashMap<>();

    public CacheMetaStore(CacheManager manager) {
        this.manager = manager;
    }

    public synchronized void reserve(int gameArchive, int index) {
        reserved.add(CacheManager.packKey(gameArchive, index));
    }

    public synchronized void release(int gameArchive, int index) {
        reserved.remove(CacheManager.packKey(gameArchive, index));
    }

    public synchronized boolean isPending(int gameArchive, int index) {
        return reserved.contains(CacheManager.packKey(gameArchive, index));
    }

    /** Records a stored file under its identity; a file stored again keeps the newer identity. */
    public synchronized void store(int gameArchive, int index, byte[] bytes, String identity) {
        if (bytes != null) {
            stored.put(CacheManager.packKey(gameArchive, index), identity == null ? "" : identity);
        }
    }

    public void put(int gameArchive, int index, byte[] bytes, String identity) {
        store(gameArchive, index, bytes, identity);
    }

    public synchronized boolean contains(int gameArchive, int index) {
        return stored.containsKey(CacheManager.packKey(gameArchive, index));
    }

    public boolean isMusic(int gameArchive) {
        return CacheManager.isMusic(gameArchive);
    }

    /** Forgets every reservation, so loads of the retired pools no longer count as pending. */
    public synchronized void clear() {
        reserved.clear();
    }

    /** Starts a new round on the fresh pools with nothing reserved; stored files stay known. */
    public void restart() {
        clear();
    }
}
