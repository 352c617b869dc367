/*
 * Fetches numbered archives over HTTP, keeps each one's gzip bytes as a file in a local cache
 * folder, and returns them gunzipped. On desktop, loadArchive asks manifestCrcFor for the expected
 * CRC32, using the local file when its CRC matches and otherwise downloading, checking and saving
 * through persistLocal. On Android it only reads the local file and hands any miss or unreadable
 * copy to schedulePrefetch, which downloads on a single background thread so that a later call
 * finds the file. Two pieces of state are shared across threads: the manifest map, fetched at most
 * once, and the set of ids whose prefetch is pending. An expected CRC of 0 turns verification off
 * for that id.
 */
package com.taldafen.client.io.emps;

import com.taldafen.client.signlink;
import com.taldafen.client.view.opengl.GraphicsDisplay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Downloads game archives and caches them on disk under
 * {@code <signlink.findcachedir()>/empsarchives/} as the gzip-compressed bytes
 * straight from the server. CRC32 values from {@code update-config.php} are
 * checked against cached copies so partial or stale local copies are
 * re-fetched automatically.
 */
public final class EmpsGameArchiveLoader {

    private static final String MANIFEST_URL = "https://cache.game-host.example/data/game/update-config.php";
    private static final String CACHE_BASE = "https://cache.game-host.example/data/game/";

    /**
     * The read timeout limits each wait for data, not the whole transfer, so a slow but steady
     * download can take longer than 10 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    private static final String UA = "Demo-Client/1 (DemoClient2 EmpsGameArchiveLoader)";

    /**
     * Null until the first manifestCrcFor call, then set once and never replaced; volatile so the
     * unlocked first read in manifestCrcFor sees a fully built map.
     */
    private static volatile Map<Integer, Long> manifestCrcs;
    private static final Object manifestLock = new Object();
    /**
     * Holds ids with a queued or running prefetch, so at most one download task per id exists at a
     * time.
     */
    private static final Set<Integer> pendingPrefetches = ConcurrentHashMap.newKeySet();
    /**
     * One thread runs prefetches one after another in submission order; daemon so queued tasks do
     * not keep the JVM alive at exit.
     */
    private static final ExecutorService prefetchService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EMPSArchive-Prefetch");
        t.setDaemon(true);
        return t;
    });

    private EmpsGameArchiveLoader() {
    }

    /**
     * Load (download or read-from-disk) an archive and return the
     * UNCOMPRESSED bytes. The local file on disk holds the gzip version.
     *
     * Cache policy:
     *   1. If the local file exists, verify its CRC32 against the manifest.
     *   2. If verification fails or the file is missing, re-download.
     *   3. After verifying the compressed bytes, gunzip them and return that.
     *
     * Throws {@link IOException} if the download fails or its CRC does not
     * match. On Android only the local copy is read; a missing or unreadable
     * copy schedules an async prefetch and throws.
     */
    public static byte[] loadArchive(int groupId) throws IOException {
        long t0 = System.currentTimeMillis();
        if (GraphicsDisplay.isAndroidApp()) {
            return loadArchiveAndroidCacheFirst(groupId, t0);
        }

        // Gives 0 when the manifest lacks this id or could not be fetched, and then any non-empty
        // local file is accepted as is.
        long expectedCrc = manifestCrcFor(groupId);
        File localGz = localCacheFile(groupId);

        byte[] compressed = null;
        boolean cacheHit = false;

        // A zero-length file counts as missing, so an empty leftover is re-downloaded rather than
        // gunzipped.
        if (localGz.isFile() && localGz.length() > 0) {
            try {
                compressed = Files.readAllBytes(localGz.toPath());
                if (expectedCrc == 0 || crc32(compressed) == expectedCrc) {
                    cacheHit = true;
                } else {
                    compressed = null; // stale, refetch
                }
            } catch (IOException ignored) {
                compressed = null;
            }
        }

        if (compressed == null) {
            compressed = downloadArchive(groupId);
            // The CRC is checked before persistLocal, so a mismatching download throws and the
            // file already on disk is left as it was.
            if (expectedCrc != 0) {
                long got = crc32(compressed);
                if (got != expectedCrc) {
                    throw new IOException("archive " + groupId + " CRC mismatch: expected="
                            + Long.toHexString(expectedCrc) + " got=" + Long.toHexString(got));
                }
            }
            // Saving is best effort; if it fails the bytes are still returned and the next call
            // downloads again.
            persistLocal(localGz, compressed);
        }

        byte[] uncompressed;
        try {
            uncompressed = gunzip(compressed);
        } catch (IOException ioe) {
            // Drop an unreadable cached copy so the next load downloads it again.
            if (cacheHit) {
                localGz.delete();
            }
            throw ioe;
        }
        System.out.println("[EMPSArchive] archive=" + groupId + " source="
                + (cacheHit ? "cache" : "network")
                + " compressed=" + compressed.length
                + " uncompressed=" + uncompressed.length
                + " time=" + formatMs(System.currentTimeMillis() - t0));
        return uncompressed;
    }

    private static byte[] loadArchiveAndroidCacheFirst(int groupId, long t0) throws IOException {
        File localGz = localCacheFile(groupId);
        // No blocking download on this path: the caller gets an IOException at once and must call
        // again after the prefetch has written the file.
        if (!localGz.isFile() || localGz.length() <= 0) {
            schedulePrefetch(groupId, "missing-cache");
            throw new IOException("archive " + groupId + " is not cached; async prefetch scheduled");
        }
        try {
            byte[] compressed = Files.readAllBytes(localGz.toPath());
            byte[] uncompressed = gunzip(compressed);
            System.out.println("[EMPSArchive] archive=" + groupId + " source=cache-android compressed="
                    + compressed.length + " uncompressed=" + uncompressed.length
                    + " time=" + formatMs(System.currentTimeMillis() - t0));
            return uncompressed;
        } catch (IOException ioe) {
            // If the file cannot be deleted now, it is marked for removal when the JVM exits, so
            // the prefetch below can still replace it.
            if (!localGz.delete()) {
                localGz.deleteOnExit();
            }
            schedulePrefetch(groupId, "corrupt-cache");
            throw ioe;
        }
    }

    private static void schedulePrefetch(int groupId, String reason) {
        // add returns false when the id is already pending, so repeated misses for the same
        // archive queue only one download.
        if (!pendingPrefetches.add(groupId)) {
            return;
        }
        System.out.println("[EMPSArchive] archive=" + groupId + " source=async-prefetch reason=" + reason);
        prefetchService.submit(() -> {
            long t0 = System.currentTimeMillis();
            try {
                // The manifest fetch and the download both run on the prefetch thread, never on
                // the caller's.
                long expectedCrc = manifestCrcFor(groupId);
                byte[] compressed = downloadArchive(groupId);
                if (expectedCrc != 0) {
                    long got = crc32(compressed);
                    if (got != expectedCrc) {
                        throw new IOException("archive " + groupId + " CRC mismatch: expected="
                                + Long.toHexString(expectedCrc) + " got=" + Long.toHexString(got));
                    }
                }
                persistLocal(localCacheFile(groupId), compressed);
                System.out.println("[EMPSArchive] archive=" + groupId + " source=async-prefetch-done compressed="
                        + compressed.length + " time=" + formatMs(System.currentTimeMillis() - t0));
            } catch (IOException ioe) {
                System.err.println("[EMPSArchive] archive=" + groupId + " async-prefetch failed after "
                        + formatMs(System.currentTimeMillis() - t0) + ": "
                        + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
            } finally {
                // Runs on success and failure alike, so a later miss can schedule the id again
                // after a failed attempt.
                pendingPrefetches.remove(groupId);
            }
        });
    }

    /**
     * Double-checked locking: only the first caller fetches the manifest, and the others wait on
     * the lock, then reuse the stored map. After a failed fetch the empty map is stored for the
     * rest of the process, so every later lookup returns 0 and no CRC is checked.
     */
    private static long manifestCrcFor(int groupId) {
        Map<Integer, Long> m = manifestCrcs;
        if (m == null) {
            synchronized (manifestLock) {
                m = manifestCrcs;
                if (m == null) {
                    try {
                        m = fetchManifest();
                    } catch (IOException e) {
                        // Manifest fetch failed - archives still load,
                        // just without CRC verification.
                        m = new HashMap<>();
                    }
                    manifestCrcs = m;
                }
            }
        }
        Long v = m.get(groupId);
        return v == null ? 0L : v.longValue();
    }

    /**
     * Reads the body as a flat list of quoted strings taken four quotes at a time; for
     * {"12":"1a2b"} the key "12" and value "1a2b" give id 12 with CRC 0x1a2b = 6699. Escaped
     * quotes are not handled.
     */
    private static Map<Integer, Long> fetchManifest() throws IOException {
        byte[] body = httpGet(MANIFEST_URL);
        String json = new String(body, "UTF-8");

        // Hand-parse: { "id":"<hex crc>", ... }.
        Map<Integer, Long> out = new HashMap<>();
        int n = json.length();
        int i = 0;
        while (i < n) {
            int ks = json.indexOf('"', i);
            if (ks < 0) break;
            int ke = json.indexOf('"', ks + 1);
            if (ke < 0) break;
            int vs = json.indexOf('"', ke + 1);
            if (vs < 0) break;
            int ve = json.indexOf('"', vs + 1);
            if (ve < 0) break;
            String key = json.substring(ks + 1, ke);
            String value = json.substring(vs + 1, ve);
            try {
                int id = Integer.parseInt(key);
                // CRC32 values run from 0 to 2^32-1, so eight hex digits always fit in a long and
                // compare directly with crc32().
                long crc = Long.parseLong(value, 16);
                out.put(id, crc);
            } catch (NumberFormatException ignored) {
                // Skip pairs that are not a numeric id with a hex CRC.
            }
            // Resumes after the value's closing quote, so the next search starts at the following
            // key.
            i = ve + 1;
        }
        return out;
    }

    /** Sub-path is hard-coded to "10". */
    private static byte[] downloadArchive(int groupId) throws IOException {
        // For group id 5 the request path is the cache base followed by "10/5".
        return httpGet(CACHE_BASE + 10 + "/" + groupId);
    }

    private static byte[] httpGet(String url) throws IOException {
        long t0 = System.currentTimeMillis();
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", UA);
        // Ask for the body unencoded so the CRC check sees the raw bytes.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);

        InputStream in = null;
        try {
            in = conn.getInputStream();
            // getContentLength is -1 when the server sends no length, so the buffer starts at 8
            // KiB at least and grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8 * 1024, conn.getContentLength()));
            byte[] buf = new byte[8 * 1024];
            int n;
            // read returns -1 at end of stream; a 0 would also end the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] bytes = out.toByteArray();
            System.out.println("[EMPSArchive] GET " + u.getPath()
                    + " bytes=" + bytes.length
                    + " time=" + formatMs(System.currentTimeMillis() - t0));
            return bytes;
        } catch (IOException ioe) {
            System.err.println("[EMPSArchive] GET " + u.getPath()
                    + " failed after " + formatMs(System.currentTimeMillis() - t0)
                    + ": " + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
            throw ioe;
        } finally {
            // The stream is closed and the connection released whether the read succeeded or
            // threw.
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            conn.disconnect();
        }
    }

    private static long crc32(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    private static byte[] gunzip(byte[] gz) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(gz);
        GZIPInputStream gin = null;
        try {
            gin = new GZIPInputStream(bin);
            // The starting capacity is only a guess of four times the compressed size; the buffer
            // grows beyond it if needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(gz.length * 4);
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = gin.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closing the gzip stream also closes the wrapped byte stream.
            if (gin != null) try { gin.close(); } catch (IOException ignored) {}
        }
    }

    private static File localCacheFile(int groupId) {
        // The directory is checked and created on each call, so removing it while running only
        // makes the next save recreate it.
        File dir = new File(signlink.findcachedir(), "empsarchives");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // Group id 5 maps to 5.gz in that directory.
        return new File(dir, groupId + ".gz");
    }

    /**
     * The bytes are written to a temporary file and then moved over the target, so readers
     * never see a partly written file. A failed write leaves the previous file in place.
     */
    private static void persistLocal(File f, byte[] bytes) {
        OutputStream out = null;
        File tmp = null;
        try {
            // The temp file sits in the target's directory, so the move below is a rename within
            // one file system.
            tmp = File.createTempFile(f.getName(), ".tmp", f.getParentFile());
            out = new FileOutputStream(tmp);
            out.write(bytes);
            out.close();
            // Cleared after a successful close so the finally block does not close it a second
            // time.
            out = null;
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Cleared after the move so the finally block does not delete the file now living at
            // the target path.
            tmp = null;
        } catch (IOException ignored) {
            // Cache write failure is non-fatal.
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) {}
            if (tmp != null) tmp.delete();
        }
    }

    private static String formatMs(long ms) {
        // 1500 ms gives "1.5s" and 999 ms gives "999ms"; String.format uses the default locale, so
        // the decimal separator may differ.
        if (ms >= 1000) return String.format("%.1fs", ms / 1000.0);
        return ms + "ms";
    }
}
