/*
 * Checks two cache jobs run through DispatchRunnable. The first test builds one LZ4-compressed
 * record, stores it in a ContiguousCache, and runs the same maintenance runnable twice. Between
 * the runs it moves the cache's pending clock back instead of sleeping, so the record is committed
 * only on the second run. The second test gives CacheNetwork.abortConnection a connection whose
 * disconnect releases a latch. It then polls the shared activeConnections set, under ownerLock,
 * until the connection leaves it or five seconds pass.
 */
package app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.CacheNetwork;
import app.cache.contiguous.ContiguousCache;
import app.cache.contiguous.Lz4FactoryHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cache jobs run by this task: the record cache's maintenance (kind 4) and the abort of a stuck download (kind 9). */
public class DispatchRunnableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pendingRecordsAreCommittedOnlyOnceTheyHaveWaited() throws IOException {
        // Three thousand equal bytes compress to a short block, which keeps the stored record
        // small.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 5);
        byte[] block = Lz4FactoryHolder.factory.fastCompressor().compress(data);
        // The buffer is sized exactly, so array() returns only the record: a 4-byte tag, the
        // uncompressed length (3000), the compressed length, then the block, giving 12 header
        // bytes.
        byte[] record = ByteBuffer.allocate(12 + block.length).put(new byte[] { 'X', 'L', 'C', '1' })
                .putInt(data.length).putInt(block.length).put(block).array();

        ContiguousCache cache = new ContiguousCache(folder.newFolder("records"));
        try {
            cache.put3("sprites", "icon", null, "icon", null, record);
            Runnable maintenance = new DispatchRunnable(4, cache);
            maintenance.run();
            // The first run comes straight after put, so the entry has not waited long enough and
            // stays pending.
            assertEquals(1, cache.pendingEntries.size());

            // Moving the start time back by one full interval makes the entry old enough for the
            // next run to commit it.
            cache.pendingSinceNanos -= ContiguousCache.COMPACT_INTERVAL_NANOS;
            maintenance.run();
            assertTrue(cache.pendingEntries.isEmpty());
            // Reading the record back checks that the committed bytes are the ones that were put.
            assertArrayEquals(record, (byte[]) cache.get("sprites", "icon", null, false));
        } finally {
            // Closing in finally releases the folder's files even when an assertion fails.
            cache.close();
        }
    }

    @Test
    public void anAbortedDownloadIsDisconnectedOffTheCallersThreadAndReleased() throws Exception {
        CountDownLatch disconnected = new CountDownLatch(1);
        // Only disconnect is observed; connect and usingProxy are overridden because the abstract
        // class requires them, and they do no network work.
        HttpURLConnection connection = new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public void disconnect() {
                disconnected.countDown();
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
        CacheNetwork.abortConnection(connection);
        // Waiting on the latch, rather than checking once, lets the disconnect happen on another
        // thread after abortConnection returns.
        assertTrue(disconnected.await(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + 5000L;
        boolean held;
        // The set is read under ownerLock and polled, because the release may land a little after
        // the disconnect.
        do {
            synchronized (CacheNetwork.ownerLock) {
                held = CacheNetwork.activeConnections.contains(connection);
            }
        } while (held && System.currentTimeMillis() < end);
        assertFalse(held);
    }
}
