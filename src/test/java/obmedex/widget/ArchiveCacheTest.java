/*
 * Runs ArchiveCache against a CacheServer on loopback: load keeps the first bytes it fetched for
 * archive 22 until a refresh, a refresh fetches them again, and a refresh that fails keeps the
 * copy already held.
 */
package obmedex.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import app.loader.OnDemandFetcher;
import standin.CacheServer;
import terrain.cache.AssetStore;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The live archive-22 record that the widget boot reads, fetched from the cache server stand-in on loopback. */
public class ArchiveCacheTest {
    CacheServer server;
    OnDemandFetcher fetcher;
    AssetStore store;

    @Before
    public void start() throws Exception {
        server = CacheServer.start(0);
        fetcher = new OnDemandFetcher();
        store = AssetStore.instance = new AssetStore(fetcher, null);
        // ArchiveCache.records is static, so it is cleared before and after each test; otherwise a
        // copy held from one test would answer another test's load.
        ArchiveCache.records.clear();
    }

    @After
    public void stop() {
        fetcher.shutdown();
        store.close();
        server.stop();
        ArchiveCache.records.clear();
    }

    @Test
    public void loadKeepsTheServersCopyUntilARefresh() throws IOException {
        // The server serves archive 22 under this path.
        server.files.put("cache/22/1", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, ArchiveCache.load(22));

        server.files.put("cache/22/1", new byte[] {4, 5});
        assertArrayEquals(new byte[] {1, 2, 3}, ArchiveCache.load(22));

        ArchiveCache.refresh(22, "manifest-refresh", true);
        assertArrayEquals(new byte[] {4, 5}, ArchiveCache.load(22));
    }

    @Test
    public void anArchiveTheServerLacksFailsAndAFailedRefreshKeepsTheCopy() throws IOException {
        // With no copy held and no file on the server, load throws instead of returning bytes.
        assertThrows(IOException.class, () -> ArchiveCache.load(22));

        server.files.put("cache/22/1", new byte[] {7});
        ArchiveCache.load(22);
        server.files.remove("cache/22/1");
        // The refresh finds no file but throws nothing here, and load still returns {7}.
        ArchiveCache.refresh(22, "manifest-refresh", true);
        assertArrayEquals(new byte[] {7}, ArchiveCache.load(22));
    }
}
