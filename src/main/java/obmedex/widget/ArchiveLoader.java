/*
 * Loads archives of store 10 and returns their decompressed bytes, choosing among three paths in
 * loadArchive. If LegacyCache lists a generation entry for the archive, bytes are checked with
 * LegacyCache.matchesEntry. Otherwise, when SeasonHelper.isReady() is true, only the local store
 * is read; a miss or unreadable copy hands the id to schedulePrefetch and throws at once. In the
 * remaining case, cached bytes are checked against the manifest CRC and replaced by a verified
 * download when needed. The manifest map, the pending-id set and the single worker thread are
 * static and shared with PrefetchTask.
 */
package obmedex.widget;

import app.base.StringUtil;

import app.cache.CacheManager;
import app.cache.LegacyCache;
import app.cache.contiguous.ArchiveCodec;
import app.client.GameClient;
import app.runtime2.SeasonHelper;
import app.passkey.GlConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Downloads and caches individual Obmedex game data archives.
 *
 * <p>When debug mode is enabled and the archive is missing or corrupt, the
 * loader throws immediately while a single daemon worker fetches the archive
 * in the background.</p>
 *
 * <p>Otherwise a cache miss falls back to a download, and the compressed
 * archive is stored in the local cache.</p>
 *
 * <p>Downloads are verified against the manifest CRCs so that corrupted or
 * partial files are rejected rather than poisoning the cache.</p>
 */
public abstract class ArchiveLoader {

    /**
     * Archive URLs are built as BASE_URL + "10/" + id, so the joined base must end with a slash.
     */
    public static final String BASE_URL = StringUtil.join("https://cache.game-host.example", "/data/game/");
    public static final String MANIFEST_URL = GlConstants.appendString(BASE_URL, "update-config.php");

    /**
     * Guards only the first load of manifestCache; the volatile field lets later readers skip the
     * lock.
     */
    public static final Object lock = new Object();
    public static volatile HashMap manifestCache;

    /**
     * Returns null when there is no client, no store array, or fewer than 11 stores, so every
     * caller must handle a null store.
     */
    public static ArchiveCodec getStore() {
        final GameClient client = GameClient.instance;
        if (client == null) return null;
        final ArchiveCodec[] stores = client.cacheStores;
        return stores != null
            && stores.length > 10 ? stores[10]
                                            : null;
    }

    /**
     * Wrapped data is decoded by ArchiveCodec, gzip data is inflated, and anything else is
     * returned unchanged as already decoded.
     */
    public static byte[] decodeBytes(final byte[] compressed) throws IOException {
        if (ArchiveCodec.isWrapped(compressed)) {
            // Caps wrapped output at 64 MiB (67108864 bytes), the same limit gunzip enforces.
            return ArchiveCodec.decodeCapped(
                    67108864, compressed);
        }
        // Checks for the two gzip magic bytes; a buffer shorter than two bytes, such as an empty
        // one, comes back as it is.
        if (compressed.length < 2 || compressed[0] != 0x1f
                || compressed[1] != (byte) 0x8b) return compressed;
        return gunzip(compressed);
    }

    /**
     * Reads the named generation entry through CacheManager and refuses bytes that LegacyCache
     * does not recognise for that key, so only matching bytes reach callers.
     */
    public static byte[] readCached(final int archiveId)
            throws IOException {
        final String key = GlConstants.appendInt("game/10/", archiveId);
        final CacheManager manager = CacheManager.instance;
        if (manager == null)
            throw new IOException("cache request pool is unavailable");
        final byte[] generation = manager.loadByName(key);
        if (!LegacyCache.matchesEntry(key, generation))
            throw new IOException(GlConstants.joinIntString(archiveId,
                    "archive ", " generation identity mismatch"));
        return generation;
    }

    /**
     * Holds ids with a queued or running PrefetchTask; the task removes its id when it finishes,
     * so one id is fetched once at a time.
     */
    public static final ConcurrentHashMap.KeySetView pendingIds =
        ConcurrentHashMap.newKeySet();
    /**
     * A single thread runs prefetches one after another in submission order.
     */
    public static final ExecutorService prefetchExecutor =
        Executors.newSingleThreadExecutor(new PrefetchThreadFactory());

    /**
     * Returns the decompressed contents of archive {@code archiveId} from store 10.
     * In debug mode a cache miss throws and schedules a background fetch instead
     * of blocking the caller; otherwise a miss is downloaded and persisted before
     * decompressing.
     */
    public static byte[] loadArchive(final int archiveId) throws IOException {
        final long startMs = System.currentTimeMillis();
        // The generation path applies whenever LegacyCache has an entry for the key, whatever
        // SeasonHelper reports.
        if (LegacyCache.hasEntry("game/10/" + archiveId)) {
            final String key = GlConstants.appendInt("game/10/", archiveId);
            final ArchiveCodec store = getStore();
            // Tries the generation copy first and falls back to the plain archive slot only if
            // that returns null.
            byte[] compressed = store == null ? null : store.fetchGeneration(
                    LegacyCache.currentBaseUrl(), key, null);
            if (compressed == null && store != null)
                compressed = store.readArchive(archiveId);
            // Bytes are used only if they match the generation entry; a miss and a mismatch are
            // handled alike.
            if (compressed == null || !LegacyCache.matchesEntry(key,
                    compressed)) {
                // When ready, the caller gets an exception instead of a blocking read, and the
                // worker repairs the cache with refresh set.
                if (SeasonHelper.isReady()) {
                    schedulePrefetch(archiveId, "generation-missing-cache", true);
                    throw new IOException(GlConstants.joinIntString(archiveId,
                            "archive ",
                            " is not cached for this generation; async prefetch scheduled"));
                }
                // readCached throws if the cache pool is missing or the entry does not match, so
                // nothing unverified is decoded here.
                final byte[] verified = readCached(archiveId);
                final byte[] decoded = decodeBytes(verified);
                // Runs after decodeBytes, so bytes that fail to decode throw first and are never
                // persisted.
                storeGeneration(archiveId, verified);
                return decoded;
            }
            final byte[] decompressed = decodeBytes(compressed);
            final long elapsed = System.currentTimeMillis() - startMs;
            System.out.println(GlConstants
                    .newBuilderIntStrings(archiveId, "[OBMEDEXArchive] archive=",
                            " source=cache-generation compressed=")
                    .append(compressed.length).append(" uncompressed=")
                    .append(decompressed.length).append(" time=")
                    .append(formatDuration(elapsed)).toString());
            return decompressed;
        }

        // This path inflates with gunzip directly and does not consult the manifest CRC.
        if (SeasonHelper.isReady()) {
            // Fail fast: schedule a background fetch instead of blocking here.
            final ArchiveCodec store = getStore();
            final byte[] compressed = store == null
                ? null : store.readArchive(archiveId);
            if (compressed == null) {
                schedulePrefetch(archiveId, "missing-cache", false);
                throw new IOException(GlConstants.joinIntString(archiveId,
                        "archive ", " is not cached; async prefetch scheduled"));
            }
            try {
                final byte[] decompressed = gunzip(compressed);
                final long elapsed = System.currentTimeMillis() - startMs;
                System.out.println("[OBMEDEXArchive] archive=" + archiveId + " source=cache-android compressed="
                        + compressed.length + " uncompressed=" + decompressed.length
                        + " time=" + formatDuration(elapsed));
                return decompressed;
            } catch (final IOException corrupt) {
                // Decompression failures, including the 64 MiB limit, mark the copy as corrupt; a
                // worker refetches it and the original exception is rethrown.
                schedulePrefetch(archiveId, "corrupt-cache", false);
                throw corrupt;
            }
        }

        // Read from local cache if available.
        final long expectedCrc = getManifestCrc(archiveId);
        // An expectedCrc of 0 means the manifest gave no CRC; the cached copy is then accepted
        // unchecked and a download is stored unchecked.
        byte[] compressed = null;
        boolean fromCache = false;
        final ArchiveCodec store = getStore();
        final byte[] cached = store == null ? null : store.readArchive(archiveId);
        if (cached != null) {
            if (expectedCrc == 0) {
                compressed = cached;
                fromCache = true;
            } else {
                final CRC32 crc = new CRC32();
                crc.update(cached);
                // On a mismatch compressed stays null, so the code below downloads a fresh copy
                // instead of using the stale one.
                if (crc.getValue() == expectedCrc) {
                    compressed = cached;
                    fromCache = true;
                }
            }
        }

        // Download if not cached or CRC mismatched
        if (compressed == null) {
            // Reached only when compressed is null, so fromCache is still false and the log below
            // reports the network source.
            compressed = download(BASE_URL + "10/" + archiveId);

            if (expectedCrc != 0) {
                final CRC32 crc = new CRC32();
                crc.update(compressed);
                final long downloadCrc = crc.getValue();
                if (downloadCrc != expectedCrc) {
                    throw new IOException(GlConstants
                            .newBuilderIntStrings(archiveId, "archive ",
                                    " CRC mismatch: expected=")
                            .append(Long.toHexString(expectedCrc)).append(" got=")
                            .append(Long.toHexString(downloadCrc)).toString());
                }
            }

            // Persisted only after the CRC check passes, so a rejected download never overwrites
            // the store.
            storeArchive(archiveId, compressed);
        }

        final byte[] decompressed = gunzip(compressed);
        final long elapsed = System.currentTimeMillis() - startMs;
        System.out.println(GlConstants
                .newBuilderIntStrings(archiveId, "[OBMEDEXArchive] archive=", " source=")
                .append(fromCache ? "cache" : "network")
                .append(" compressed=")
                .append(compressed.length).append(" uncompressed=").append(decompressed.length)
                .append(" time=").append(formatDuration(elapsed)).toString());

        return decompressed;
    }

    /**
     * Uses double-checked locking: the volatile read skips the lock once the map exists, and the
     * second read inside the lock stops two threads from both downloading the manifest.
     */
    public static long getManifestCrc(final int archiveId) {
        HashMap map = manifestCache;
        if (map == null) {
            synchronized (lock) {
                map = manifestCache;
                if (map == null) {
                    try {
                        map = loadManifest();
                    } catch (final IOException e) {
                        // A failed manifest download is kept as an empty map, so for the rest of
                        // the process every lookup returns 0 without retrying.
                        map = new HashMap();
                    }
                    manifestCache = map;
                }
            }
        }
        // Ids missing from the manifest yield 0, which callers treat as no CRC to check.
        final Long crc = (Long) map.get(Integer.valueOf(archiveId));
        return crc != null ? crc.longValue() : 0;
    }

    /**
     * A write failure is only logged and not thrown, because the caller already holds decoded data
     * to return.
     */
    public static void storeGeneration(final int archiveId, final byte[] verifiedGeneration) {
        final ArchiveCodec store = getStore();
        if (store != null && !store.writeGeneration(LegacyCache.currentBaseUrl(),
                GlConstants.appendInt("game/10/", archiveId), null,
                verifiedGeneration)) {
            System.err.println(
                    "[OBMEDEXArchive] unable to persist generation archive " + archiveId);
        }
    }

    /**
     * A missing store skips the write silently; a refused write is logged and the method returns
     * normally.
     */
    public static void storeArchive(final int archiveId, final byte[] compressed) {
        final ArchiveCodec store = getStore();
        if (store != null && !store.writeArchive(compressed.length, compressed, archiveId))
            System.err.println("[OBMEDEXArchive] unable to persist archive " + archiveId
                    + " in physical store 10");
    }

    public static void schedulePrefetch(final int archiveId, final String reason, final boolean refresh) {
        // Set.add returns false when the id is already pending, so repeated misses neither log
        // again nor queue a second task.
        if (!pendingIds.add(Integer.valueOf(archiveId))) return;
        System.out.println("[OBMEDEXArchive] archive=" + archiveId + " source=async-prefetch reason=" + reason);
        prefetchExecutor.submit(new PrefetchTask(archiveId, refresh));
    }

    /**
     * Fetches the whole response body with 10-second connect and read timeouts, checks its length
     * against Content-Length, and rethrows any IOException after logging it.
     */
    public static byte[] download(final String urlString) throws IOException {
        final long t0 = System.currentTimeMillis();
        final URL url = new URL(urlString);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Obmedex-Client/1 (ObmedexClient2 ObmedexGameArchiveLoader)");
        // Asks for the body without content encoding, so the bytes received are the archive bytes
        // that callers CRC-check and gunzip.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Becomes true only after a complete, length-checked read; otherwise the finally block
        // disconnects instead of leaving the connection open for reuse.
        boolean retainConnection = false;
        InputStream in = null;

        try {
            in = conn.getInputStream();
            final int contentLength = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown, so the initial capacity is
            // at least 8192.
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(8192, contentLength));
            final byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                if (n == 0) continue;
                buf.write(chunk, 0, n);
            }
            final byte[] result = buf.toByteArray();

            // Done only when the server sent a length; for example, Content-Length 5000 with 4096
            // bytes read throws a short-response error.
            if (contentLength >= 0 && result.length != contentLength) {
                throw new IOException("short response: expected=" + contentLength
                        + " actual=" + result.length);
            }
            retainConnection = true;

            final long elapsed = System.currentTimeMillis() - t0;
            System.out.println("[OBMEDEXArchive] GET " + url.getPath() + " bytes=" + result.length
                    + " time=" + formatDuration(elapsed));
            return result;
        } catch (final IOException e) {
            final long elapsed = System.currentTimeMillis() - t0;
            System.err.println("[OBMEDEXArchive] GET " + url.getPath() + " failed after "
                    + formatDuration(elapsed) + ": " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException closeFailure) {
                    // If closing the stream fails, the connection is disconnected rather than kept
                    // for reuse.
                    retainConnection = false;
                }
            }
            if (!retainConnection) {
                conn.disconnect();
            }
        }
    }

    /**
     * Inflates gzip data with a 64 MiB ceiling on output and always closes the gzip stream,
     * ignoring errors on close.
     */
    public static byte[] gunzip(final byte[] compressed) throws IOException {
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipIn = null;
        try {
            gzipIn = new GZIPInputStream(byteIn);
            final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            final byte[] buf = new byte[8192];
            int n;
            while ((n = gzipIn.read(buf)) > 0) {
                // Compares against the remaining room to avoid overflow: with 67108000 bytes
                // written, 864 remain, so an 8192-byte chunk throws.
                if (n > 67108864 - out.size()) {
                    throw new IOException("game archive exceeds decoded limit");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (gzipIn != null) {
                try { gzipIn.close(); } catch (final IOException ignored) {}
            }
        }
    }

    /**
     * Downloads the manifest and reads quoted strings four at a time as "decimal id":"hex CRC";
     * for example "12":"ff" maps 12 to 255.
     */
    public static HashMap loadManifest() throws IOException {
        final byte[] data = download(MANIFEST_URL);
        final String html = new String(data, "UTF-8");
        final HashMap map = new HashMap();

        // Parse "id":"crc_hex" pairs from the manifest
        final int len = html.length();
        int pos = 0;
        while (pos < len) {
            final int q1 = html.indexOf('"', pos);
            if (q1 < 0) break;
            final int q2 = html.indexOf('"', q1 + 1);
            if (q2 < 0) break;
            final int q3 = html.indexOf('"', q2 + 1);
            if (q3 < 0) break;
            final int q4 = html.indexOf('"', q3 + 1);
            if (q4 < 0) break;

            try {
                // A group of four quotes that does not parse as a number pair is skipped.
                final int id = Integer.parseInt(html.substring(q1 + 1, q2));
                final long crc = Long.parseLong(html.substring(q3 + 1, q4), 16);
                map.put(Integer.valueOf(id), Long.valueOf(crc));
            } catch (final NumberFormatException ignored) {}

            // Moves past the fourth quote either way, so parsing resumes after the group whether
            // or not it held valid numbers.
            pos = q4 + 1;
        }
        return map;
    }

    /**
     * Durations of 1000 ms or more are shown in seconds with one decimal, e.g. 1500 gives "1.5s",
     * and shorter ones in ms, e.g. 999 gives "999ms".
     */
    public static String formatDuration(final long ms) {
        if (ms >= 1000) {
            return String.format("%.1fs", ms / 1000.0);
        }
        return ms + "ms";
    }
}
