package obmedex.widget;

import app.loader.OnDemandFetcher;
import terrain.cache.AssetStore;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live copies of whole game archives (22: the widget archive) as the cache server holds them,
 * read through the client's AssetStore as file 0 of the archive's type. load keeps the first copy
 * it reads; refresh reads the archive again and replaces that copy, so the next load sees it.
 */
public final class ArchiveCache {
    public static final ConcurrentHashMap<Integer, byte[]> records = new ConcurrentHashMap<>();

    public static byte[] load(int archive) throws IOException {
        byte[] record = records.get(archive);
        if (record == null) {
            record = fetch(archive);
            records.put(archive, record);
        }
        return record;
    }

    /** A failed read keeps the copy already held; force reads even when no copy was ever loaded. */
    public static void refresh(int archive, String reason, boolean force) {
        if (!force && !records.containsKey(archive)) {
            return;
        }
        try {
            records.put(archive, fetch(archive));
        } catch (IOException e) {
            System.err.println("[ArchiveCache] " + reason + " of archive " + archive + " failed: " + e.getMessage());
        }
    }

    public static byte[] fetch(int archive) throws IOException {
        AssetStore store = AssetStore.instance;
        if (store == null) {
            throw new IOException("archive " + archive + ": the cache is not open");
        }
        byte[] record = store.download(archive, 0);
        if (OnDemandFetcher.isMissingSentinel(record)) {
            throw new IOException("archive " + archive + " is not on the cache server");
        }
        return record;
    }
}
