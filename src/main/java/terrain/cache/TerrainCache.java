/*
 * The shards of one cache generation, loaded on demand. source is the generation's root metadata:
 * {"shards": {key: entry}}, each entry naming the SHA-256 digest ("sha256") and sizes
 * ("encoded_bytes", "decoded_bytes") of the shard's metadata and its entry "count". load() hands a
 * shard to a MetadataLoadTask on the metadata threads, at most one task per key at a time, and
 * keeps what it returns in entries, least recently used first. decode() reads the bytes an entry
 * names: from blobs/ under the cache directory, else from the cache server (GET
 * <address>cache/blobs/<sha256>), always checked against the digest.
 */
package terrain.cache;

import app.buffer.JsonNode;
import app.buffer.JsonParser;
import app.cache.contiguous.ArchiveCodec;
import app.runtime2.SeasonHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TerrainCache {
    public final File directory;
    public final JsonNode source;
    // the cache server's address, ending in '/'; null when there is none
    public final String address;
    public final LinkedHashMap<String, ShardData> entries = new LinkedHashMap<>(16, 0.75F, true);
    public long totalSize;
    public final ConcurrentHashMap<String, CacheFutureTask> inFlight = new ConcurrentHashMap<>();
    public final ConcurrentHashMap.KeySetView<Thread, Boolean> threads = ConcurrentHashMap.newKeySet();
    public final ExecutorService executor = Executors.newFixedThreadPool(2, new MetadataThreadFactory(threads));

    public TerrainCache(File directory, JsonNode source, String address) {
        this.directory = directory;
        this.source = source;
        this.address = address == null || address.isEmpty() || address.endsWith("/") ? address : address + "/";
    }

    public static void require(boolean valid) throws IOException {
        if (!valid) {
            throw new IOException("invalid cache generation metadata");
        }
    }

    /** A decimal number of 1 to 18 digits in text[start..end). */
    public static long parseNumber(String text, int start, int end) throws IOException {
        require(start < end && end - start <= 18);
        long value = 0L;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            require(c >= '0' && c <= '9');
            value = value * 10L + (c - '0');
        }
        return value;
    }

    /** A shard's generation number, written as parseNumber reads it, without leading zeros. */
    public static long parseGeneration(String text, int start, int end) throws IOException {
        require(end - start == 1 || start < end && text.charAt(start) != '0');
        return parseNumber(text, start, end);
    }

    public static JsonNode parseRoot(byte[] data) throws IOException {
        try {
            JsonNode root = new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
            require(root != null && root.isObject());
            return root;
        } catch (RuntimeException e) {
            throw new IOException("unreadable cache metadata", e);
        }
    }

    /**
     * The shard that lists a key: "cache/12/20483" is in generation shard "c12-5" (4096 files a
     * shard), "game/3/7" in "g3-0"; any other key is in the logical shard of its first path part,
     * "Sprites/a.png" in "n-Sprites".
     */
    public static String shardKeyOf(String key) throws IOException {
        int first = key.indexOf('/');
        int second = first < 0 ? -1 : key.indexOf('/', first + 1);
        String head = first < 0 ? key : key.substring(0, first);
        if (second > first + 1 && ("cache".equals(head) || "game".equals(head))) {
            long number = parseNumber(key, second + 1, key.length());
            return head.charAt(0) + key.substring(first + 1, second) + "-" + number / 4096L;
        }
        return "n-" + head;
    }

    /** The whole file, which must exist and hold at most limit bytes. */
    public static byte[] readFile(File file, int limit) throws IOException {
        long length = file.length();
        require(file.isFile() && length <= limit);
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = in.readNBytes(limit + 1);
            require(data.length <= limit);
            return data;
        }
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    public static void writeFile(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("could not create " + parent);
        }
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
            out.getFD().sync();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The bytes an entry names, unpacked when they are a packed file. They must match the entry's
     * digest and packed size; strict also holds them to the unpacked size.
     */
    public final byte[] decode(JsonNode entry, boolean strict) throws IOException {
        String sha256 = entry.getString("sha256");
        require(sha256 != null && sha256.matches("[0-9a-f]{64}"));
        int encodedBytes = entry.getInt("encoded_bytes");
        require(encodedBytes >= 0 && encodedBytes <= 67108864);
        File blob = new File(directory, "blobs/" + sha256);
        byte[] data = blob.isFile() ? readFile(blob, encodedBytes) : download(sha256, encodedBytes);
        require(data.length == encodedBytes && sha256.equals(hex(ShardData.digest(data, data.length))));
        if (!blob.isFile()) {
            writeFile(blob, data);
        }
        if (ArchiveCodec.isArchive(data)) {
            data = ArchiveCodec.decodeArchive(67108864, data);
        }
        require(!strict || data.length == entry.getInt("decoded_bytes"));
        return data;
    }

    public final byte[] download(String sha256, int limit) throws IOException {
        require(address != null);
        HttpURLConnection connection = (HttpURLConnection) new URL(address + "cache/blobs/" + sha256).openConnection();
        synchronized (RenderState.lock) {
            RenderState.openConnections.put(connection, Thread.currentThread());
        }
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(20_000);
            require(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int read; (read = in.read(chunk)) != -1;) {
                    body.write(chunk, 0, read);
                    require(body.size() <= limit);
                }
                return body.toByteArray();
            }
        } finally {
            synchronized (RenderState.lock) {
                RenderState.openConnections.remove(connection);
            }
            connection.disconnect();
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return text.toString();
    }

    /** The shard, loaded by one MetadataLoadTask however many threads ask for it at once. */
    public final ShardData load(String key, boolean strict) throws IOException {
        synchronized (this) {
            ShardData loaded = entries.get(key);
            if (loaded != null) {
                return loaded;
            }
        }
        JsonNode shards = source.get("shards");
        JsonNode entry = shards == null ? null : shards.get(key);
        require(entry != null && entry.isObject());
        CacheFutureTask task = new CacheFutureTask(this, new MetadataLoadTask(this, entry, key, strict), key);
        CacheFutureTask running = inFlight.putIfAbsent(key, task);
        if (running == null) {
            running = task;
            executor.execute(task);
        }
        try {
            return (ShardData) running.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("shard load interrupted");
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException("shard load failed", e.getCause());
        }
    }

    /**
     * Called after a shard is stored (which makes it the most recently used): drops the least
     * recently used other shards while the shards take more than the limit. The caller holds this
     * cache's lock.
     */
    public final void touch(String key) {
        long limit = (SeasonHelper.isReady() ? 8L : 16L) * 1048576L;
        for (Iterator<Map.Entry<String, ShardData>> it = entries.entrySet().iterator(); totalSize > limit && it.hasNext();) {
            Map.Entry<String, ShardData> oldest = it.next();
            if (!oldest.getKey().equals(key)) {
                totalSize -= oldest.getValue().byteSize;
                it.remove();
            }
        }
    }

    public final void close() {
        executor.shutdownNow();
    }
}
