/*
 * Downloads, verifies and stores cache files through OnDemandFetcher and AssetStore against a
 * CacheServer on loopback. Setup opens archive slots 10 to 22 over files in a temporary directory
 * and makes the store the shared instance. It then initialises the fetcher with the archive that
 * store.download(0, 5) returns and counts the stored files. Requests finish asynchronously and are
 * collected by polling.
 */
package terrain.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.contiguous.ArchiveCodec;
import app.journal.GameClient;
import app.journal.ModelLoadTask;
import app.loader.Archive;
import app.loader.ListEntry;
import app.loader.OnDemandFetcher;
import standin.CacheServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cache download and its verification, against the cache server stand-in on loopback. */
public class CacheDownloadTest {
    CacheServer server;
    OnDemandFetcher fetcher;
    AssetStore store;

    @Before
    public void start() throws Exception {
        server = CacheServer.start(0);
        File dir = Files.createTempDirectory("cache").toFile();
        GameClient client = new GameClient();
        // 23 slots make index 22 valid; slots 0 to 9 stay null.
        client.archiveSlots = new ArchiveCodec[23];
        for (int i = 10; i <= 22; i++) {
            client.archiveSlots[i] = ArchiveCodec.open(new File(dir, i + ".pkg"), new File(dir, i + ".idx"), i);
        }
        fetcher = new OnDemandFetcher();
        store = AssetStore.instance = new AssetStore(fetcher, client.archiveSlots);
        fetcher.init(new Archive(store.download(0, 5)), client);
        store.countFiles();
    }

    @After
    public void stop() {
        fetcher.shutdown();
        store.close();
        server.stop();
    }

    ListEntry await() throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep between tries, about five seconds in all, then
        // fails.
        for (int i = 0; i < 500; i++) {
            ListEntry entry = fetcher.pollReady();
            if (entry != null) {
                return entry;
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("no result");
    }

    @Test
    public void requestedMapIsDownloadedDecodedAndKept() throws Exception {
        // The asserts read a type-3 request back as store index 4 and archive slot 13.
        fetcher.request(3, 0, false, true);
        ListEntry entry = await();
        assertArrayEquals(CacheServer.terrain(), entry.data);
        assertTrue(store.isStored(4, 0));
        assertTrue(fetcher.verifyCrc(0, fetcher.cacheStore.archiveSlots[13].readArchive(0)));
    }

    @Test
    public void mapIndexNamesTheRegionsFiles() {
        assertEquals(0, fetcher.lookupFileIndex(0, 50, 50));
        assertEquals(1, fetcher.lookupFileIndex(1, 50, 50));
        // Region (51,50) is not in the map index, so the lookup gives -1.
        assertEquals(-1, fetcher.lookupFileIndex(0, 51, 50));
    }

    @Test
    public void fileTheServerLacksEndsAsMissing() throws Exception {
        fetcher.request(3, 9, false, true);
        ListEntry entry = await();
        // A missing file arrives as a sentinel in data rather than as no entry, and nothing is
        // stored.
        assertTrue(OnDemandFetcher.isMissingSentinel(entry.data));
        assertFalse(store.isStored(4, 9));
    }

    @Test
    public void fullDownloadReplacesDamagedFiles() {
        // Three stray bytes written as slot 13's file 1 do not count as stored.
        store.slots[13].writeArchive(1, new byte[] { 1, 2, 3 }, 3);
        assertFalse(store.isStored(4, 1));
        // run() executes on this thread, so its results are checked right after: files 0 and 1 are
        // stored, startIds[3] is 2 and loading is cleared.
        new ModelLoadTask(store, 1, 2).run();
        assertTrue(store.isStored(4, 0));
        assertTrue(store.isStored(4, 1));
        assertEquals(2, store.startIds[3]);
        assertFalse(store.loading);
    }
}
