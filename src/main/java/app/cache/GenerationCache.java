/*
 * Holds one cache generation, described by a JSON metadata blob whose SHA-256 must equal the given
 * digest, and looks up CacheEntry2 records by path. The constructor checks the metadata, may
 * unpack a bootstrap bundle of shard blobs into the metadata directory, then prewarms the pinned
 * shards on four daemon threads. resolve() looks in the hot asset map first, then in a numeric
 * shard's compact index file, then loads the whole shard through loadShard(), which lets
 * concurrent callers share one load through pendingLoads. loadBlob reads blobs from disk, or
 * fetches them through the socket client or over HTTP, checks their hashes, writes them atomically
 * and decodes them. The LRU maps and byte counters are shared state, accessed under the instance
 * lock.
 */
package app.cache;

import app.buffer.JsonNode;
import app.buffer.JsonParser;
import app.cache.contiguous.ArchiveCodec;
import app.journal.GameClient;
import app.runtime2.SeasonHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class GenerationCache {
    /**
     * Size caps: compact and bootstrap shard data 2 MiB, encoded blobs 64 MiB, decoded blobs 8
     * MiB.
     */
    private static final int MAX_SHARD_BYTES = 2_097_152;
    private static final int MAX_BLOB_BYTES = 67_108_864;
    private static final int MAX_AGGREGATE_BYTES = 8_388_608;
    /**
     * Must be the first int of a bootstrap payload; the shard count follows it.
     */
    private static final int COMPACT_BOOTSTRAP_MAGIC = 0x584d4231;

    public final String baseUrl;
    public final String digest;
    public final File directory;
    public final JsonNode metadata;
    /**
     * Only names with the n-, c0- or g10- prefix. These are prewarmed in the constructor, and
     * evict() never drops them.
     */
    public final Set<String> shardNames;
    /**
     * A caller whose putIfAbsent loses does not start a second load; it waits on the task that is
     * already in the map.
     */
    public final ConcurrentHashMap<String, FutureTask<CachePack>> pendingLoads =
            new ConcurrentHashMap<String, FutureTask<CachePack>>();

    /**
     * All four maps are access-ordered (third constructor argument true), so iteration starts at
     * the least recently used key, and the trimming loops remove that key first.
     */
    public final LinkedHashMap<String, CacheEntry2> assetCache =
            new LinkedHashMap<String, CacheEntry2>(64, 0.75F, true);
    public final LinkedHashMap<String, CachePack> shardCache =
            new LinkedHashMap<String, CachePack>(8, 0.75F, true);
    /**
     * Parsed compact index files for numeric shards, at most 32. Each one is charged a flat 32,768
     * bytes to totalBytes.
     */
    public final LinkedHashMap<String, ShardIndex> fileCache =
            new LinkedHashMap<String, ShardIndex>(16, 0.75F, true);
    /**
     * Encoded sizes recorded by recordSize, at most 2048 entries.
     */
    public final LinkedHashMap<String, Integer> sizes =
            new LinkedHashMap<String, Integer>(256, 0.75F, true);
    /**
     * evict() compares totalBytes against the memory budget. It covers assetCache costs, the flat
     * ShardIndex charges and shard totalSize values. hotBytes covers only assetCache and is held
     * to 512 KiB.
     */
    public long totalBytes;
    public long hotBytes;

    public GenerationCache(String baseUrl, String digest, byte[] metadataBytes, File directory) throws IOException {
        // The digest must be 64 lowercase hex characters and equal the SHA-256 of the raw bytes,
        // and both are checked before any parsing.
        require(digest.matches("[0-9a-f]{64}") && sha256Hex(metadataBytes).equals(digest));
        this.baseUrl = baseUrl;
        this.digest = digest;
        this.directory = directory;
        metadata = parseMetadata(metadataBytes);
        // Only schema 1 with these record and codec identifiers is accepted; anything else throws
        // IOException through require.
        require(metadata.getInt("schema") == 1
                && "XLC1".equals(metadata.getString("record"))
                && "lz4-block-hc12".equals(metadata.getString("codec")));
        HashSet<String> names = new HashSet<String>();
        JsonNode shards = metadata.get("shards");
        require(shards != null && shards.isObject());
        // Children of the shards object form a linked list. Names without a pinned prefix can
        // still be loaded on demand, but they are neither prewarmed nor protected from eviction.
        for (JsonNode shard = shards.child; shard != null; shard = shard.next) {
            if (shard.name.startsWith("n-")
                    || shard.name.startsWith("c0-")
                    || shard.name.startsWith("g10-")) {
                names.add(shard.name);
            }
        }
        shardNames = Collections.unmodifiableSet(names);
        // Bootstrap is best effort. Any IOException or RuntimeException inside is swallowed, and
        // the catch calls CacheNetwork.throwIfCanceled before falling through.
        try {
            JsonNode bootstrap = metadata.get("bootstrap_metadata");
            if (bootstrap != null && bootstrap.isObject()
                    && shardNames.size() >= 2 && shardNames.size() <= 64) {
                JsonNode format = bootstrap.get("format");
                if (format != null && format.isString() && "XMB1".equals(format.asString())) {
                    // Bootstrap only when no shard blob is cached yet.
                    boolean cached = false;
                    for (String shard : shardNames) {
                        // shardMetadata may return a nested compact descriptor, so this probes the
                        // .lz4 file named by whichever descriptor applies. One cached file is
                        // enough to skip the whole bundle.
                        File cachedFile = new File(this.directory, "metadata/"
                                + shardMetadata(shard).getString("sha256") + ".lz4");
                        if (cachedFile.isFile()) { cached = true; break; }
                    }
                    if (!cached) {
                        // loadBlob is called with allowNetwork false. That skips only the socket
                        // client; a bundle missing from disk is still downloaded over HTTP, and it
                        // is checked against both hashes.
                        require(bootstrap.getInt("encoded_bytes") <= MAX_SHARD_BYTES
                                && bootstrap.getInt("decoded_bytes") <= MAX_SHARD_BYTES);
                        byte[] payload = loadBlob(bootstrap, false);
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                        // Payload layout: the magic int, the shard count, then for each shard a
                        // readUTF name, an int length and that many encoded bytes.
                        require(in.readInt() == COMPACT_BOOTSTRAP_MAGIC
                                && in.readInt() == shardNames.size());
                        HashSet<String> seen = new HashSet<String>();
                        ArrayList<String> digests = new ArrayList<String>();
                        ArrayList<byte[]> encodedShards = new ArrayList<byte[]>();
                        for (int index = 0; index < shardNames.size(); ++index) {
                            String name = in.readUTF();
                            // Each name must be a pinned shard that has not been seen before, so N
                            // distinct names cover shardNames exactly.
                            require(name.length() <= 64 && shardNames.contains(name) && seen.add(name));
                            JsonNode shard = shardMetadata(name);
                            int encodedBytes = in.readInt();
                            // The length must equal the metadata value and fit in the bytes that
                            // remain before the array is allocated. A bad length therefore cannot
                            // allocate past the 2 MiB payload.
                            require(encodedBytes >= 13
                                    && encodedBytes == shard.getInt("encoded_bytes")
                                    && encodedBytes <= in.available());
                            byte[] encodedShard = new byte[encodedBytes];
                            in.readFully(encodedShard);
                            String expectedDigest = shard.getString("sha256");
                            require(expectedDigest.matches("[0-9a-f]{64}")
                                    && sha256Hex(encodedShard).equals(expectedDigest));
                            // Every shard is decoded and checked against its decoded size and hash
                            // here, so nothing is written unless the whole bundle verifies.
                            byte[] decodedShard = ArchiveCodec.decodeArchive(MAX_SHARD_BYTES, encodedShard);
                            require(decodedShard.length == shard.getInt("decoded_bytes")
                                    && sha256Hex(decodedShard).equals(shard.getString("decoded_sha256")));
                            digests.add(expectedDigest);
                            encodedShards.add(encodedShard);
                        }
                        // Trailing bytes after the last shard reject the whole bundle.
                        require(in.available() == 0 && seen.equals(shardNames));
                        CacheNetwork.throwIfCanceled();
                        // Writes start only after every shard has verified. A cancel between
                        // writes can leave some files written; loadBlob hash-checks them whenever
                        // it reads them.
                        for (int index = 0; index < encodedShards.size(); ++index) {
                            CacheNetwork.throwIfCanceled();
                            writeAtomically(new File(this.directory, "metadata/"
                                    + digests.get(index) + ".lz4"), encodedShards.get(index));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            CacheNetwork.throwIfCanceled();
            // Bootstrap metadata is optional; failures are ignored.
        }
        // The set is given to DaemonThreadFactory. The finally passes each member to
        // CacheNetwork.cancelOwner while it waits for the pool to stop.
        final ConcurrentHashMap.KeySetView<Thread, Boolean> owners = ConcurrentHashMap.newKeySet();
        ExecutorService prewarmExecutor = Executors.newFixedThreadPool(
                4, new DaemonThreadFactory(owners));
        ArrayList<Future<CachePack>> warmups = new ArrayList<Future<CachePack>>();
        try {
            // Each pinned shard is loaded with the network allowed. A warmup that yields null
            // fails the whole constructor.
            for (String shard : shardNames) warmups.add(prewarmExecutor.submit(() -> loadShard(shard, true)));
            for (Future<CachePack> warmup : warmups) {
                require(CacheNetwork.await(warmup) != null);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("generation initialization interrupted", interrupted);
        } catch (ExecutionException failed) {
            throw new IOException("generation initialization failed", failed);
        } finally {
            // Clears the interrupt flag so that awaitTermination can block, and restores the flag
            // at the end. The loop calls cancelOwner again every 100 ms, so the constructor does
            // not return until the pool has terminated.
            boolean interruptState = Thread.interrupted();
            prewarmExecutor.shutdown();
            // cancel(false) stops only queued warmups; running ones are signalled through
            // cancelOwner below.
            for (Future<CachePack> warmup : warmups) if (!warmup.isDone()) warmup.cancel(false);
            boolean terminated = false;
            while (!terminated) {
                for (Thread owner : owners) CacheNetwork.cancelOwner(owner);
                try {
                    terminated = prewarmExecutor.awaitTermination(100L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException retry) { interruptState = true; }
            }
            if (interruptState) Thread.currentThread().interrupt();
        }
    }

    /**
     * Same lookup as resolve, but every shard load it triggers runs with allowNetwork false.
     */
    public CacheEntry2 find(String path) { return resolve(path, false); }

    /**
     * Returns the entry for path, or null if there is none. Lookup order is the hot asset map,
     * then, for a numeric shard not yet loaded, one slot of its .xgm1 compact index file, then a
     * full shard load. The lock is held only around map access, never during file or network work.
     */
    public CacheEntry2 resolve(String path, boolean allowNetwork) {
        if (path == null) return null;
        synchronized (this) {
            CacheEntry2 cached = assetCache.get(path);
            if (cached != null) return cached;
        }
        String shardName = shardNameFor(path);
        CachePack shard;
        synchronized (this) {
            shard = shardCache.get(shardName);
        }
        CacheEntry2 reference = null;
        // isValidName picks out the numeric shard names. If the compact path throws IOException,
        // the reference stays null and the code falls back to loading the whole shard.
        if (shard == null && CachePack.isValidName(shardName)) {
            // Numeric shards can be served straight from the compact index file.
            JsonNode compactShard = metadata.get("shards").get(shardName);
            if (compactShard != null) {
                ShardIndex cachedShard;
                synchronized (this) { cachedShard = fileCache.get(shardName); }
                // A cached ShardIndex remembers its file. Otherwise the file is named from the
                // shard's sha256.
                File compactFile = cachedShard == null ? new File(directory,
                        "metadata/" + compactShard.getString("sha256") + ".xgm1") : cachedShard.file;
                try {
                    BasicFileAttributes attributes = Files.readAttributes(
                            compactFile.toPath(), BasicFileAttributes.class);
                    byte[] digestsOnly = null;
                    // The file is read and parsed again when nothing is cached or its attributes
                    // have changed since it was indexed. The value CachePack.read returns is
                    // discarded; only its failure matters.
                    if (cachedShard == null || !cachedShard.matches(attributes)) {
                        digestsOnly = readFile(compactFile, MAX_SHARD_BYTES);
                        CachePack.read(shardName, compactShard, digestsOnly);
                        ByteArrayOutputStream header = new ByteArrayOutputStream();
                        // The header is written into a byte buffer only so that its length can be
                        // stored in the index.
                        CachePack.writeHeader(new DataOutputStream(header), shardName, compactShard);
                        cachedShard = new ShardIndex(compactFile, attributes,
                                header.size(), compactShard.getInt("count"), digestsOnly);
                        // Attributes are read again after the read. A change in between means the
                        // bytes may come from another version of the file, so the index is
                        // rejected.
                        require(cachedShard.matches(Files.readAttributes(
                                compactFile.toPath(), BasicFileAttributes.class)));
                        synchronized (this) {
                            // Only a new key adds the flat charge. The least recently used indexes
                            // beyond 32 are dropped, then evict trims shards if the total is still
                            // over budget.
                            if (fileCache.put(shardName, cachedShard) == null) totalBytes += 32_768L;
                            while (fileCache.size() > 32) {
                                fileCache.remove(fileCache.keySet().iterator().next());
                                totalBytes -= 32_768L;
                            }
                            evict(null);
                        }
                    }
                    // Example: shard c1-00002a holds ids 0x2a times 4096, which is 172032 through
                    // 176127; for path cache/1/172040 this gives slot 8.
                    int shardStart = shardName.indexOf('-');
                    int pathEnd = path.lastIndexOf('/');
                    long start = parseHex(shardName, shardStart + 1,
                            shardName.length()) * 4096L;
                    long id = parseDecimal(path, pathEnd + 1, path.length());
                    // Rejects ids outside the page, and ids with a leading zero other than a lone
                    // 0, so each id has only one spelling and one cache key.
                    require(id >= start && id - start < 4096
                            && (path.length() == pathEnd + 2
                            || path.charAt(pathEnd + 1) != '0'));
                    int slot = (int) (id - start);
                    // Passes the bytes just read, or null when the cached index was reused.
                    reference = cachedShard.readEntry(slot, path, digestsOnly);
                    // Checked again after the slot read, so an entry taken from a file that was
                    // replaced in the meantime is discarded.
                    require(cachedShard.matches(Files.readAttributes(
                            compactFile.toPath(), BasicFileAttributes.class)));
                } catch (IOException corrupt) {
                    reference = null;
                }
            }
        }
        if (reference == null && shard == null) shard = loadShard(shardName, allowNetwork);
        if (reference == null && shard != null) {
            CacheEntry2 entry = shard.getEntry(path);
            // Entries from a shard without pageIndices are returned as they are and never enter
            // assetCache; only paged shards feed the hot map.
            if (entry == null || shard.pageIndices == null) return entry;
            reference = entry;
        }
        if (reference == null) return null;
        synchronized (this) {
            if (assetCache.put(path, reference) == null) {
                // Estimated cost is two bytes per character of path and digest plus a fixed 384.
                // For example, a 20-character path with a 64-character digest costs 40 + 384 + 128
                // = 552.
                long cost = reference.path.length() * 2L + 384L
                        + reference.digest.length() * 2L;
                hotBytes += cost; totalBytes += cost;
            }
            // Removes least recently used entries until at most 1024 remain and hotBytes is at
            // most 512 KiB.
            while (assetCache.size() > 1024 || hotBytes > 512L * 1024L) {
                CacheEntry2 old = assetCache.remove(assetCache.keySet().iterator().next());
                long cost = old.path.length() * 2L + 384L
                        + old.digest.length() * 2L;
                hotBytes -= cost; totalBytes -= cost;
            }
            evict(null);
            return reference;
        }
    }

    /**
     * A get on an access-ordered map reorders it, so even this read needs the lock. An unknown
     * path gives -1.
     */
    public synchronized long sizeOf(String path) {
        Integer encodedSize = sizes.get(path);
        return encodedSize == null ? -1L : encodedSize.intValue();
    }

    /**
     * Looks only at memory, meaning the hot map and shards already loaded. A path whose shard is
     * not loaded answers false.
     */
    public synchronized boolean contains(String path) {
        if (path == null) return false;
        if (assetCache.containsKey(path)) return true;
        CachePack shard = shardCache.get(shardNameFor(path));
        if (shard == null) return false;
        return shard.entriesByName != null ? shard.entriesByName.containsKey(path)
                : shard.findIndex(path) >= 0;
    }

    public synchronized CacheEntry2 peek(String path) {
        if (path == null) return null;
        CacheEntry2 cached = assetCache.get(path);
        if (cached != null) return cached;
        CachePack shard = shardCache.get(shardNameFor(path));
        return shard == null ? null : shard.getEntry(path);
    }

    /**
     * Returns null if the name is not in metadata, if the load fails, or if the thread is
     * interrupted; in the last case the interrupt flag is restored. The caller whose task wins
     * putIfAbsent runs it on its own thread, and every other caller waits on that same task.
     */
    public CachePack loadShard(String shardName, boolean allowNetwork) {
        JsonNode shard = metadata.get("shards").get(shardName);
        if (shard == null) return null;
        synchronized (this) {
            CachePack existing = shardCache.get(shardName);
            if (existing != null) return existing;
        }
        FutureTask<CachePack> load = new CacheFuture(this,
                new LoadShardCallable(this, shard, shardName, allowNetwork), shardName);
        FutureTask<CachePack> previous = pendingLoads.putIfAbsent(shardName, load);
        if (previous == null) load.run(); else load = previous;
        try {
            return (CachePack) CacheNetwork.await(load);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return null;
        } catch (InterruptedIOException | ExecutionException failed) {
            return null;
        }
    }

    /**
     * True when metadata lists the shard but shardCache does not hold it.
     */
    public synchronized boolean isUnloaded(String path) {
        String shardName = shardNameFor(path);
        return metadata.get("shards").get(shardName) != null
                && !shardCache.containsKey(shardName);
    }

    /**
     * Reads until end of stream and checks for cancellation around each read. Going over maxBytes
     * throws IOException. For example, with maxBytes 10000 a second 8192-byte chunk fails, since
     * 8192 > 10000 - 8192.
     */
    public static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(8192, Math.max(0, maxBytes)));
        byte[] chunk = new byte[8192];
        while (true) {
            CacheNetwork.throwIfCanceled();
            int read = in.read(chunk);
            CacheNetwork.throwIfCanceled();
            if (read == -1) return output.toByteArray();
            require(read <= maxBytes - output.size());
            output.write(chunk, 0, read);
        }
    }

    // Numeric paths map to pages of 4096 ids; other paths hash into small buckets.
    public static String shardNameFor(String path) {
        // The numeric form needs exactly cache/<digits>/<digits> or game/<digits>/<digits>. The
        // name is the first letter, the middle number, a dash and the page number in hex padded to
        // six digits. For example, game/3/10000 is on page 2 and gets g3-000002.
        int slash = path.indexOf('/');
        int separator = slash < 0 ? -1 : path.indexOf('/', slash + 1);
        if (separator > slash && path.indexOf('/', separator + 1) < 0
                && (path.startsWith("cache/") || path.startsWith("game/"))
                && parseDecimal(path, slash + 1, separator) >= 0
                && parseDecimal(path, separator + 1, path.length()) >= 0) {
            long page = parseDecimal(path, separator + 1, path.length()) / 4096L;
            String hex = Long.toHexString(page);
            StringBuilder name = new StringBuilder(separator + 8);
            name.append(path.charAt(0))
                    .append(path, slash + 1, separator)
                    .append('-');
            for (int i = hex.length(); i < 6; ++i) name.append('0');
            return name.append(hex).toString();
        }
        // Any other path hashes its UTF-8 bytes. Paths under the prepared prefix go to one of 256
        // p- buckets, chosen by two hex characters; all other paths go to one of 16 n- buckets.
        String hash = sha256Hex(path.getBytes(StandardCharsets.UTF_8));
        return path.startsWith("cache/obmedex-prepared/")
                ? "p-" + hash.substring(0, 2) : "n-" + hash.substring(0, 1);
    }

    /**
     * Returns -1 for an empty range, for any non-digit and for overflow past Long.MAX_VALUE, so
     * callers test the result with >= 0.
     */
    public static long parseDecimal(String value, int start, int end) {
        if (start >= end) return -1L;
        long result = 0L;
        for (int index = start; index < end; ++index) {
            int digit = value.charAt(index) - '0';
            if (digit < 0 || digit > 9 || result > (Long.MAX_VALUE - digit) / 10L)
                return -1L;
            result = result * 10L + digit;
        }
        return result;
    }

    /**
     * Same contract as parseDecimal, but only lowercase hex digits are accepted.
     */
    public static long parseHex(String value, int start, int end) {
        if (start >= end) return -1L;
        long result = 0L;
        for (int index = start; index < end; ++index) {
            int digit = hexDigit(value.charAt(index));
            if (digit < 0 || result > (Long.MAX_VALUE - digit) / 16L) return -1L;
            result = result * 16L + digit;
        }
        return result;
    }

    /**
     * For a numeric shard, when the metadata declares the compact numeric format and the shard has
     * a compact node, that node is returned instead of the shard's own.
     */
    public final JsonNode shardMetadata(String shardName) {
        JsonNode shard = metadata.get("shards").get(shardName);
        JsonNode numeric = metadata.get("numeric_metadata");
        return CachePack.isValidName(shardName) && numeric != null && numeric.isString()
                && "XGM1".equals(numeric.asString()) && shard.get("compact") != null
                ? shard.get("compact") : shard;
    }

    /**
     * Returns the decoded bytes of the blob a descriptor names. It tries metadata/<sha256>.lz4 on
     * disk first. Next comes the socket client, but only if allowed and this instance is
     * LegacyCache.backend. Last is HTTP from baseUrl. Each source is checked for length and
     * SHA-256.
     */
    public final byte[] loadBlob(JsonNode shard, boolean allowNetwork) throws IOException {
        String blobDigest = shard.getString("sha256");
        int encodedBytes = shard.getInt("encoded_bytes");
        int decodedBytes = shard.getInt("decoded_bytes");
        // The bounds are checked before any file or network access, so later allocations are
        // bounded too.
        require(blobDigest.matches("[0-9a-f]{64}")
                && encodedBytes >= 13 && encodedBytes <= MAX_BLOB_BYTES
                && decodedBytes >= 0 && decodedBytes <= MAX_AGGREGATE_BYTES);
        File cached = new File(directory, "metadata/" + blobDigest + ".lz4");
        byte[] payload = null;
        try {
            payload = readFile(cached, encodedBytes);
            // A wrong size, a wrong hash or an unreadable file counts as a miss, not an error.
            if (payload.length != encodedBytes || !sha256Hex(payload).equals(blobDigest))
                payload = null;
        } catch (IOException corrupt) { payload = null; }
        if (payload == null) {
            byte[] downloaded = null;
            if (allowNetwork && LegacyCache.backend == this) {
                String renewedPath = "cache/obmedex-cache/v1/blobs/"
                        + blobDigest + ".lz4";
                // The expected size is recorded under the socket path before the fetch, so sizeOf
                // can answer for that path.
                recordSize(renewedPath, encodedBytes);
                String renewedBase = digest;
                CacheManager manager = CacheManager.instance;
                CacheNetwork.throwIfCanceled();
                CacheManager currentManager = CacheManager.instance;
                // The socket path is used only while the manager is running and sockets are
                // enabled, and only when LegacyCache.currentBaseUrl() equals this generation's
                // digest.
                if (currentManager != null && !currentManager.shutdownFlag.get()
                        && !CacheManager.socketDisabled
                        && renewedBase.equals(LegacyCache.currentBaseUrl())) {
                    try {
                        downloaded = currentManager.socketClient()
                                .fetchBlocking(renewedPath, true);
                        CacheNetwork.throwIfCanceled();
                    } catch (RejectedExecutionException cookieShutdown) {
                        // A rejection during manager shutdown is swallowed and falls through to
                        // HTTP; any other rejection propagates.
                        if (!currentManager.shutdownFlag.get()) throw cookieShutdown;
                        CacheNetwork.throwIfCanceled();
                    }
                    // A socket payload that fails its checks is dropped, and HTTP is tried
                    // instead.
                    if (downloaded != null
                            && (downloaded.length != encodedBytes
                            || !sha256Hex(downloaded).equals(blobDigest)))
                        downloaded = null;
                }
                payload = downloaded;
            }
            if (payload == null) payload = download(baseUrl
                    + "obmedex-cache/v1/blobs/" + blobDigest + ".lz4", encodedBytes);
            require(payload.length == encodedBytes
                    && sha256Hex(payload).equals(blobDigest));
            // Only verified bytes reach the disk from here.
            writeAtomically(cached, payload);
        }
        // The decoded output must match both the declared size and the decoded hash.
        byte[] decoded = ArchiveCodec.decodeArchive(MAX_AGGREGATE_BYTES, payload);
        require(decoded.length == decodedBytes
                && sha256Hex(decoded).equals(shard.getString("decoded_sha256")));
        return decoded;
    }

    /**
     * Rejects non-files and files over maxBytes before allocating. It also fails if the file
     * shrinks during the read (readFully hits end of stream) or grows (the extra read is not -1).
     */
    public static byte[] readFile(File file, int maxBytes) throws IOException {
        long size = file.length();
        require(file.isFile() && size <= maxBytes);
        byte[] data = new byte[(int) size];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
            require(input.read() == -1);
        }
        return data;
    }

    /**
     * Writes to a temp file in the target's directory, fsyncs it, then renames it over the target.
     * With an atomic move, readers see either the old file or the whole new one. After a
     * successful move the final delete does nothing; after a failure it removes the temp file.
     */
    public static void writeAtomically(File target, byte[] data) throws IOException {
        File targetParent = target.getParentFile();
        if (!targetParent.isDirectory() && !targetParent.mkdirs()) {
            throw new IOException("metadata directory unavailable");
        }
        File scratch = File.createTempFile("fup-", ".tmp", targetParent);
        try {
            try (FileOutputStream output = new FileOutputStream(scratch)) {
                output.write(data); output.getFD().sync();
            }
            try {
                Files.move(scratch.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(scratch.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { scratch.delete(); }
    }

    /**
     * Fetches with a 3 s connect timeout, a 5 s read timeout, no redirects and identity encoding.
     * Statuses 404 and 410 become FileNotFoundException; any other non-200 status becomes
     * IOException. A declared length over maxBytes is rejected early, and readBounded applies the
     * cap when the length is unknown.
     */
    public static byte[] download(String location, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        CacheNetwork.registerConnection(connection);
        try {
            connection.setConnectTimeout(3_000); connection.setReadTimeout(5_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Obmedex-Client/" + GameClient.clientVersion);
            connection.setRequestProperty("Accept-Encoding", "identity");
            CacheNetwork.throwIfCanceled();
            int status = (Integer) CacheNetwork.runNetworkOperation(connection::getResponseCode);
            CacheNetwork.throwIfCanceled();
            if (status == 404 || status == 410) {
                throw new FileNotFoundException("immutable cache HTTP " + status);
            }
            require(status == 200);
            long length = connection.getContentLengthLong();
            require(length < 0 || length <= maxBytes);
            try (SafeInputStream input = CacheNetwork.openStream(connection)) {
                return readBounded(input, maxBytes);
            }
        } finally {
            // The nested finally unregisters the connection even if abortConnection throws.
            try {
                CacheNetwork.abortConnection(connection);
            } finally {
                CacheNetwork.unregisterConnection(connection);
            }
        }
    }

    /**
     * Every failed check becomes the same IOException, so callers catch just one type.
     */
    public static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("invalid ObmedexFUP generation");
    }

    public static JsonNode parseMetadata(byte[] data) throws IOException {
        try {
            return new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
        } catch (RuntimeException cause) {
            throw new IOException("invalid generation metadata", cause);
        }
    }

    /**
     * Uppercase letters give -1, so digests are accepted only in lowercase.
     */
    public static int hexDigit(int value) {
        if (value >= '0' && value <= '9') return value - '0';
        if (value >= 'a' && value <= 'f') return value - 'a' + 10;
        return -1;
    }

    /**
     * Recording a path again moves it to most recent; the least recently used entries beyond 2048
     * are dropped.
     */
    public synchronized void recordSize(String path, int encodedBytes) {
        sizes.put(path, encodedBytes);
        while (sizes.size() > 2048) sizes.remove(sizes.keySet().iterator().next());
    }

    /**
     * Drops the least recently used loaded shards while totalBytes is over budget: 8 MiB once
     * SeasonHelper.isReady(), 16 MiB before. Pinned shards and requiredShard are skipped. The
     * method takes no lock itself; every caller in this file already holds the instance lock.
     */
    public void evict(String requiredShard) {
        for (Iterator<Map.Entry<String, CachePack>> iterator = shardCache.entrySet().iterator();
                totalBytes > (SeasonHelper.isReady() ? 8L : 16L) * 1024L * 1024L
                        && iterator.hasNext(); ) {
            Map.Entry<String, CachePack> entry = iterator.next();
            if (!shardNames.contains(entry.getKey())
                    && !entry.getKey().equals(requiredShard)) {
                totalBytes -= entry.getValue().totalSize; iterator.remove();
            }
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex of the SHA-256; null gives an empty string.
     */
    public static String sha256Hex(byte[] data) {
        if (data == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            char[] chars = new char[digest.length * 2];
            for (int i = 0; i < digest.length; ++i) {
                chars[i * 2] = HEX[(digest[i] >>> 4) & 15];
                chars[i * 2 + 1] = HEX[digest[i] & 15];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }

    /**
     * Hashes all of data and compares the result with the 32 bytes of expected that start at
     * offset.
     */
    public static boolean digestMatches(byte[] data, byte[] expected, int offset) {
        byte[] actual = sha256(data.length, data);
        for (int i = 0; i < 32; ++i) if (actual[i] != expected[offset + i]) return false;
        return true;
    }

    /**
     * Encodes the 32 bytes from offset as 64 lowercase hex characters.
     */
    public static String toHex(int offset, byte[] digest) {
        char[] chars = new char[64];
        for (int i = 0; i < 32; ++i) {
            int value = digest[offset + i] & 255;
            chars[i * 2] = HEX[value >>> 4]; chars[i * 2 + 1] = HEX[value & 15];
        }
        return new String(chars);
    }

    /**
     * The reverse of toHex. It needs exactly 64 lowercase hex characters, and bytes written before
     * a bad pair are left in place.
     */
    public static void fromHex(int offset, String value, byte[] digest) throws IOException {
        require(value.length() == 64);
        for (int i = 0; i < 32; ++i) {
            int high = hexDigit(value.charAt(i * 2)), low = hexDigit(value.charAt(i * 2 + 1));
            require(high >= 0 && low >= 0);
            digest[offset + i] = (byte) ((high << 4) | low);
        }
    }

    /**
     * Hashes only the first length bytes of data.
     */
    public static byte[] sha256(int length, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length); return digest.digest();
        } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }
}
