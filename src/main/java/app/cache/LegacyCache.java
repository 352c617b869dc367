/*
 * Resolves cache and game files against a volatile GenerationCache backend and downloads them
 * through a CacheNetwork. The static helpers read the backend once into a local, so each call sees
 * a single generation even if it is swapped during the call. load turns a file name into a key and
 * uses the generation's entry when there is one, otherwise it falls back to a plain fetch. runLoad
 * makes concurrent non-queued loads of the same key share one task through inFlight.
 */
package app.cache;

import app.journal.GameClient;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class LegacyCache {

    public static volatile GenerationCache backend;
    
    public static boolean enabled;

    /**
     * Returns the backend's digest, or null when no backend is set.
     */
    public static String currentBaseUrl() {
        GenerationCache g = backend;
        return g == null ? null : g.digest;
    }

    public static boolean hasEntry(String path) {
        GenerationCache g = backend;
        return g != null && g.contains(path);
    }

    public static boolean matchesEntry(String path, byte[] data) {
        GenerationCache g = backend;
        CacheEntry2 e = g == null ? null : g.peek(path);
        return e != null && e.matchesContent(data);
    }

    public static AssetRef getEntry(String path) {
        GenerationCache g = backend;
        CacheEntry2 e = g == null ? null : g.peek(path);
        return e == null ? null : new AssetRef(g.digest, g.baseUrl, e);
    }

    /**
     * Reads four bytes little-endian, so bytes 01 02 00 00 give 513; offset + 3 must be inside the
     * array.
     */
    public static long readUint32(int offset, byte[] data) {
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Examples: "/legacy/x" becomes "game/legacy/x", "a.dat" becomes "cache/a.dat", and null
     * becomes "cache/".
     */
    public static String normalizeKey(String name) {
        if (name == null) name = "";
        while (name.startsWith("/")) name = name.substring(1);
        if (name.startsWith("cache/") || name.startsWith("game/")) return name;
        return (name.startsWith("legacy/") ? "game/" : "cache/") + name;
    }

    public static AssetRef lookup(String path) {
        return lookupChecked(path, false);
    }

    /**
     * A missing entry throws when the generation reports the path as unloaded and returns null
     * otherwise; a found entry records its encoded size under the ref's key.
     */
    public static AssetRef lookupChecked(String path, boolean requireMetadata) {
        GenerationCache g = backend;
        CacheEntry2 entry = g == null ? null : g.resolve(path, requireMetadata);
        if (entry == null) {
            if (g != null && g.isUnloaded(path)) {
                throw new IllegalStateException("ExampleSync metadata unavailable");
            }
            return null;
        }
        AssetRef ref = new AssetRef(g.digest, g.baseUrl, entry);
        g.recordSize(ref.key(), entry.encodedSize);
        return ref;
    }

    public final String baseUrl;
    public final String path;
    public final CacheNetwork fetcher;

    public LegacyCache(String baseUrl, String path) {
        LinkedList listeners = new LinkedList();
        fetcher = new CacheNetwork();
        this.baseUrl = baseUrl;
        // Removes every "data/", so "/data/cache/" becomes "/cache/".
        this.path = path.replace("data/", "");
        int flags = GameClient.FLAGS;
        baseUrl.replace("http://", "https://");
        listeners.add(new CacheNetwork());
    }

    public DownloadResult load(String fileName, String path, boolean partial, ResumableDownload pendingRequest) {
        // Bases containing "/data/cache/" use normalizeKey; other names keep a "game/" prefix or
        // gain one after leading slashes are stripped, so "/x.jag" becomes "game/x.jag".
        String name = path.contains("/data/cache/") ? normalizeKey(fileName)
                : fileName.startsWith("game/") ? fileName
                : "game/" + fileName.replaceFirst("^/+", "");
        GenerationCache g = backend;
        CacheEntry2 entry = g == null ? null : g.find(name);
        if (entry == null) {
            if (g != null && g.isUnloaded(name)) {
                // Code 3 with a 1000 ms retry value is returned when the generation lacks metadata
                // for the name.
                return new DownloadResult(3, null, 0, new IOException("ExampleSync generation metadata unavailable"), 1000L);
            }
            // Without a generation entry, partial loads pass false and the pending download, and
            // full loads pass true with none.
            return partial
                    ? (pendingRequest == null ? fetcher.fetch(fileName, path, false, (ResumableDownload) null)
                        : fetcher.fetch(fileName, path, false, pendingRequest))
                    : fetcher.fetch(fileName, path, true, (ResumableDownload) null);
        }
        String cacheKey = entry.blobPath();
        g.recordSize(cacheKey, entry.encodedSize);
        return runLoad(entry, g.baseUrl, partial, pendingRequest, cacheKey);
    }

    public DownloadResult runLoad(CacheEntry2 entry, String requestUrl, boolean queue, ResumableDownload listener, String cacheKey) {
        // Drops the first six characters, so "cache/abc" shows as "abc"; cacheKey must be at least
        // six long.
        String displayName = cacheKey.substring(6);
        FetchTask fetchTask = new FetchTask(this, queue, listener, displayName, requestUrl, entry);
        // Queued loads run on the calling thread, outside inFlight, and any exception becomes code
        // 3.
        if (queue) {
            try {
                return (DownloadResult) fetchTask.call();
            } catch (Exception e) {
                return new DownloadResult(3, null, 0, e, 1000L);
            }
        }
        // Concurrent requests for the same key share one task
        FutureTask task = new KeyedTask(fetchTask, cacheKey);
        // Only the thread whose putIfAbsent inserts the task runs it; the others wait on the
        // existing task.
        FutureTask existing = (FutureTask) inFlight.putIfAbsent(cacheKey, task);
        if (existing == null) {
            task.run();
        } else {
            task = existing;
        }
        try {
            return (DownloadResult) CacheNetwork.await(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new DownloadResult(5, null, 0, e, 0L);
        } catch (InterruptedIOException e) {
            return new DownloadResult(5, null, 0, e, 0L);
        } catch (ExecutionException e) {
            return new DownloadResult(3, null, 0, e, 1000L);
        }
    }

    /**
     * Static, so every instance shares one table of in-flight tasks keyed by cache key.
     */
    public static final ConcurrentHashMap inFlight = new ConcurrentHashMap();

    /**
     * Expects "[a,b,...]" with exactly expectedLength non-negative integers, so "[10, 0, 7]" with
     * 3 gives {10,0,7}. "[]" matches only 0, and "[1,]" fails on the empty part; any failure is
     * logged and returns null.
     */
    public int[] fetchLegacyManifest(int expectedLength) {
        if (expectedLength < 0) return null;
        try {
            DownloadResult r = loadAsset("update-config.php");
            byte[] data = r.bytes;
            if (data == null) return null;
            String s = new String(data, StandardCharsets.UTF_8).trim();
            if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']') {
                throw new IOException("manifest is not bracketed");
            }
            String body = s.substring(1, s.length() - 1).trim();
            String[] parts = body.isEmpty() ? new String[0] : body.split(",", -1);
            if (parts.length != expectedLength) {
                throw new IOException("manifest length count=" + parts.length + " expected=" + expectedLength);
            }
            int[] sizes = new int[expectedLength];
            for (int i = 0; i < parts.length; i++) {
                int value = Integer.parseInt(parts[i].trim());
                if (value < 0) throw new IOException("negative archive length at " + i);
                sizes[i] = value;
            }
            return sizes;
        } catch (Exception e) {
            System.err.println("[Cache] Legacy update manifest unavailable: " + e.getMessage());
            return null;
        }
    }

    public DownloadResult loadAsset(String fileName) {
        String url2 = this.baseUrl;
        // Music bases go straight to the fetcher; all other bases resolve through load as full
        // loads.
        boolean music = url2.endsWith("/data/music/");
        if (!music) return load(fileName, url2, false, (ResumableDownload) null);
        return fetcher.fetch(fileName, url2, true, (ResumableDownload) null);
    }
}
