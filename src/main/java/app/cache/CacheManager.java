/*
 * Coordinates the client's asset cache: it admits load requests for (archive, file) pairs, tries
 * local generation storage, then a remote archive copy, then a socket or HTTPS fetch on executor
 * pools, and hands verified bytes to the on-demand fetcher for decoding. replaceInstance installs
 * a content generation from a downloaded or stored pointer and then builds the shared instance. A
 * background ModelLoadTask thread is tied to a generation counter; markComplete advances
 * per-archive done counts, which checkpoint persists to a 20-byte warmup file. Admitted keys,
 * pinned tokens, pending counters and pools are shared state: restartPools resets them, and close
 * tears them down once and must be called from a thread outside the cache.
 */
package app.cache;

import app.base.StringUtil;

import app.loader.NamedThreadFactory;
import app.loader.SpriteCache;
import app.journal.GameClient;
import app.journal.ModelData;
import terrain.cache.AssetStore;
import app.client.ModelLoadTask;
import app.buffer.JsonNode;
import app.buffer.JsonParser;
import app.cache.contiguous.ArchiveCodec;
import app.cache.contiguous.CacheFile;
import app.loader.OnDemandFetcher;
import app.cache.contiguous.ContiguousCache;
import app.asset.decode.DecodeUtils;
import app.cache2.CacheRequest;
import app.cache2.CacheSocketPool;
import app.keyinput.SignLink;
import app.loop.TextureRaster;
import app.passkey.SessionStore;
import app.runtime2.SeasonHelper;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Callers must hold no cache thread when closing; many methods check shutdownFlag first and return
 * null or false once it is set.
 */
public final class CacheManager implements Closeable {
    /**
     * Packed keys (see packKey) of loads that were admitted and have not finished. requestLoad
     * adds under this set's monitor; canAdmit caps its size at 512, or 4 when sockets are
     * disabled. Non-pinned loads remove their key on delivery or failure.
     */
    public final ConcurrentHashMap.KeySetView<Long, Boolean> admitted =
        ConcurrentHashMap.newKeySet();
    /**
     * Packed keys of requests made with playerModel set; awaitIdle scans these by archive prefix
     * to know when an archive's forced loads have drained.
     */
    public final ConcurrentHashMap.KeySetView<Long, Boolean> forcedKeys =
        ConcurrentHashMap.newKeySet();
    /**
     * Captured from GameClient.instance at construction; while it is null, reads, stores and
     * fetcher calls all return null or false.
     */
    public final GameClient provider;
    public final CacheMetaStore metaStore = new CacheMetaStore(this);
    /**
     * After createExecutors, requestPool is the same object as mainPool; queuePool has one thread
     * and a 512-slot queue, so a full queue makes execute throw RejectedExecutionException.
     */
    public ThreadPoolExecutor mainPool,
        requestPool,
        queuePool; // single thread loads warmup files
    /**
     * Bumped by startDownloader and stopDownloader; isPinned compares a loop's captured id against
     * it, so any bump makes older download loops see themselves as stale.
     */
    public final AtomicInteger generation = new AtomicInteger();
    public static volatile boolean downloading = false;
    public volatile Thread downloadThread;
    /**
     * Maps a pinned CacheFile to the identity token issued for it; a load whose token is no longer
     * the mapped one is stale and must not deliver. Guarded by its own monitor.
     */
    public final IdentityHashMap<CacheFile, Object> pinnedMap = new IdentityHashMap<>();
    /**
     * Rows pair a game archive number with a count; the rows for archives 4, 2 and 1 hold the same
     * values as the initial maps, anims and models totals, and initialize overwrites the archive 5
     * row with the runtime texture count.
     */
    public static final int[][] archiveSizes = {
        { 4, 6831 },
        { 2, 3781 },
        { 1, 65787 },
        { 3, 995 },
        { 5, 0 }, };
    /**
     * Five seconds, used both as the minimum gap between checkpoints and as the timeout for each
     * wait on warmLock.
     */
    public static final long waitNanos =
        TimeUnit.SECONDS.toNanos(5L);
    /**
     * Monitor that waitForIdle and awaitIdle wait on; wakeWaiters notifies it after every
     * delivery, release or stop so waiters recheck their conditions.
     */
    public final Object warmLock = new Object();
    public long lastCheckpointNanos = System.nanoTime();
    /**
     * Last counts written to or read from the warmup file; while null, the first checkpoint always
     * writes because Arrays.equals with null is false.
     */
    public int[] savedCounts;
    /**
     * Serializes checkpoint so two callers cannot race on the temporary file.
     */
    public final Object checkpointLock = new Object();
    /**
     * Set once by close; restartPools and socketClient refuse to act after it is set.
     */
    public final AtomicBoolean shutdownFlag = new AtomicBoolean();
    /**
     * Guards pool creation and replacement, and close's snapshot of pools, so no pool appears
     * after close has copied the set.
     */
    public final Object executorLock = new Object();
    /**
     * closing, closed and closeError are read and written only under this lock; concurrent close
     * calls wait here for the first one to finish.
     */
    public final Object closeLock = new Object();
    public boolean closing;
    public boolean closed;
    public IOException closeError;
    // Every executor created so far, so shutdown also reaches retired pools.
    public final Set<ExecutorService> poolSet = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Threads whose network work close and restartPools cancel through CacheNetwork.cancelOwner;
     * isCacheThread treats members as internal threads.
     */
    public final ConcurrentHashMap.KeySetView<Thread, Boolean> loaderThreads =
        ConcurrentHashMap.newKeySet();
    /**
     * Socket writer threads started by socketClient(); close joins each of them.
     */
    public final ConcurrentHashMap.KeySetView<Thread, Boolean> socketThreads =
        ConcurrentHashMap.newKeySet();
    /**
     * Every socket pool handed out, so close can shut down and await pools that were already
     * replaced.
     */
    public final ConcurrentHashMap.KeySetView<CacheSocketPool, Boolean> socketPools =
        ConcurrentHashMap.newKeySet();
    public static final AtomicLong requestCounter = new AtomicLong();

    public static final NamedThreadFactory lockPool =
        new NamedThreadFactory(2);

    /**
     * Eight loaders on the same base URL, used round robin by nextLoader to spread HTTPS requests.
     */
    public final LegacyCache[] loaders;
    /**
     * Four loaders on the music base, rotated by fetchResult with its own index.
     */
    public final LegacyCache[] musicLoaders;
    public SpriteCache pageStore = null;
    public int modelsDone = 0;
    /**
     * Capped at 65787 and zero when AssetStore.instance is null; initialize replaces it with the
     * fetcher's CRC table length.
     */
    public int modelsTotal = Math.min(AssetStore.instance == null ? 0 : AssetStore.instance.modelCount, 65787);
    public int animsDone = 0;
    public int animsTotal = 3781;
    public int musicDone = 0;
    public int mapsDone = 0;
    public int mapsTotal = 6831;
    public int texturesDone = 0;
    public int texturesTotal = 0;
    /**
     * Indexed by game archive number minus one; the music slot stays zero, so music progress never
     * advances in markComplete.
     */
    public int[] levelTotals = {
        modelsTotal,
        animsTotal,
        0,
        mapsTotal,
        texturesTotal, };
    /**
     * Same indexing as levelTotals; each entry is the count of indices completed without a gap
     * from the start.
     */
    public int[] levelDone = {
        modelsDone, 0, 0, 0, 0, };
    /**
     * progressText picks the name at levelIndex; the sixth entry is never reached there because
     * indices at or past levelDone's length return "finished" first.
     */
    public final String[] levelNames = {
        "models",
        "anims",
        "music",
        "maps",
        "textures",
        "finished", };
    public int levelIndex = 0;
    public boolean initialized = false;
    /**
     * restartPools replaces these three counters with new objects; anything that already holds the
     * old ones keeps updating those instead.
     */
    public AtomicInteger priorityPending = new AtomicInteger(0);
    public AtomicInteger pending = new AtomicInteger(0);
    public AtomicInteger secondaryPending = new AtomicInteger(0);
    /**
     * Together with downloading, makes startDownloader ignore a second start while either is set.
     */
    public volatile boolean downloaderActive = false;
    /**
     * Created lazily by socketClient() and set back to null by close and restartPools.
     */
    public CacheSocketPool socketClient = null;
    /**
     * Per-archive bits for indices completed ahead of the contiguous done count; markComplete
     * folds them in once the gap closes.
     */
    public final BitSet[] dirtyBits = new BitSet[5];
    public int loaderIndex = 0;
    public int musicLoaderIndex = 0;
    /**
     * Read once from a system property; when true, every socket path is skipped and the admission
     * cap drops to 4.
     */
    public static final boolean socketDisabled =
        Boolean.getBoolean("obmedex.cache.socket.disabled");
    public static volatile CacheManager instance;

    /**
     * Closes the previous instance before building the next; if that close fails, no new instance
     * is created. The generation install below runs at most once per process and only for https
     * base URLs. It is guarded by LegacyCache.enabled under the LegacyCache class lock.
     */
    public static void replaceInstance(
        String baseUrl,
        String path) {
        // The old instance is closed first so its pools and threads stop before new ones start; a
        // failed close aborts the replacement.
        Closeable old = instance;
        if (old != null) {
            try {
                old.close();
            } catch (IOException exception) {
                throw new IllegalStateException(
                    "could not retire previous cache pool",
                    exception);
            }
        }
        // The class lock plus the enabled flag make the generation setup run only for the first
        // caller in the process, and only for https base URLs.
        synchronized (LegacyCache.class) {
            if (!LegacyCache.enabled) {
                LegacyCache.enabled = true;
                if (baseUrl.startsWith("https://")) {
                    File directory = new File(SignLink.getGameDirPath(), "obmedex-cache/v1");
                    // Pin the published generation; fall back to the locally stored pointer.
                    install: {
                        // A pointer of up to 4096 bytes names the manifest hash; a missing remote
                        // pointer means the generation was withdrawn, which clears the backend and
                        // deletes the stored pointer instead of falling back to it.
                        try {
                            byte[] pointer;
                            try {
                                pointer = GenerationCache.download(
                                    baseUrl.concat("obmedex-cache/v1/current.json"),
                                    4096);
                            } catch (FileNotFoundException exception) {
                                LegacyCache.backend = null;
                                try {
                                    Files.deleteIfExists(new File(directory, "current.json").toPath());
                                } catch (IOException deleteFailure) {
                                    System.err.println(
                                        "[ObmedexFUP] unable to retire local generation pointer: "
                                            + deleteFailure.getMessage());
                                }
                                System.out.println(
                                    "[ObmedexFUP] generation retired; using legacy cache transition");
                                break install;
                            }
                            JsonNode pointerJson = GenerationCache.parseMetadata(pointer);
                            // Only schema 1 with the lz4-block-hc12 codec is accepted; anything
                            // else throws into the fallback below.
                            GenerationCache.require(
                                pointerJson.getInt("schema") == 1
                                    && "lz4-block-hc12".equals(pointerJson.getString("codec")));
                            String manifestHash = pointerJson.getString("manifest");
                            // The hash must be exactly 64 lowercase hex digits because it is
                            // spliced into file names and download URLs.
                            GenerationCache.require(manifestHash.matches("[0-9a-f]{64}"));
                            byte[] manifest;
                            // The stored manifest is used only if its SHA-256 matches the hash; an
                            // IOException while reading or checking it switches to downloading up
                            // to 1 MiB.
                            try {
                                manifest = GenerationCache.readFile(
                                    new File(directory, "manifests/" + manifestHash + ".json"),
                                    1048576);
                                GenerationCache.require(
                                    GenerationCache.sha256Hex(manifest).equals(manifestHash));
                            } catch (IOException exception) {
                                manifest = GenerationCache.download(
                                    baseUrl + "obmedex-cache/v1/manifests/" + manifestHash + ".json",
                                    1048576);
                            }
                            // The backend is installed before the manifest and pointer are
                            // written; if a write fails, the fallback may replace it with the
                            // stored generation.
                            LegacyCache.backend =
                                new GenerationCache(baseUrl, manifestHash, manifest, directory);
                            GenerationCache.writeAtomically(
                                new File(directory, "manifests/" + manifestHash + ".json"),
                                manifest);
                            GenerationCache.writeAtomically(new File(directory, "current.json"), pointer);
                            System.out.println(
                                "[ObmedexFUP] generation=" + manifestHash + " assets="
                                    + LegacyCache.backend.metadata.getInt("asset_count"));
                        } catch (Exception exception) {
                            // Any failure other than a missing pointer reads the stored pointer
                            // and manifest instead, re-checking the same hash, schema and codec
                            // rules.
                            try {
                                JsonNode cached = GenerationCache.parseMetadata(
                                    GenerationCache.readFile(new File(directory, "current.json"), 4096));
                                String manifestHash = cached.getString("manifest");
                                GenerationCache.require(
                                    manifestHash.matches("[0-9a-f]{64}")
                                        && cached.getInt("schema") == 1
                                        && "lz4-block-hc12".equals(cached.getString("codec")));
                                LegacyCache.backend = new GenerationCache(
                                    baseUrl,
                                    manifestHash,
                                    GenerationCache.readFile(
                                        new File(directory, "manifests/" + manifestHash + ".json"),
                                        1048576),
                                    directory);
                                System.out.println("[ObmedexFUP] cached generation=".concat(manifestHash));
                            } catch (Exception fallbackFailure) {
                                // When the fallback fails too, the backend keeps its current value
                                // and only the original exception's class name is logged.
                                System.out.println(
                                    "[ObmedexFUP] legacy cache transition: "
                                        .concat(exception.getClass().getSimpleName()));
                            }
                        }
                    }
                }
            }
        }
        // The new instance is built whatever the generation setup ended with.
        instance = new CacheManager(baseUrl, path);
    }

    /**
     * Archive 3 is music: it never reads local storage, skips the socket path and uses only the
     * Ogg check in putBytes.
     */
    public static boolean isMusic(int archiveIndex) {
        return archiveIndex == 3;
    }

    public static boolean isValidPayload(
        int archiveIndex,
        byte[] bytes) {
        // A payload needs at least two bytes, and music must also start with the Ogg magic; for
        // example a one-byte array is rejected in every archive.
        return bytes != null && bytes.length > 1
            && (!isMusic(archiveIndex) || DecodeUtils
                .hasOggMagic(bytes));
    }

    public static int remoteIndex(
        int archiveIndex,
        int index) {
        // Archives 0 and 5 keep the index as is, the others shift it by one; for example model 10
        // in archive 1 is requested as cache/1/11.
        return archiveIndex == 0 || archiveIndex == 5 ? index
            : index + 1;
    }

    public static long packKey(int gameArchive, int index) {
        // Archive goes in the high 32 bits and the index in the low 32 bits; masking stops a
        // negative index from sign-extending over the archive. For example (1, 10) packs to
        // 0x1_0000000A, which awaitIdle matches by its high half.
        return (long) gameArchive << 32
            | index & 0xffffffffL;
    }

    public static void requireValid(boolean valid)
        throws IOException {
        if (!valid) {
            throw new IOException("invalid prepared data");
        }
    }

    public static void shutdownService(
        ExecutorService service) {
        if (service == null) {
            return;
        }
        // shutdown stops new work but would still run queued tasks, so the queue is drained and
        // each drained Future is cancelled without interrupting; running tasks carry on.
        service.shutdown();
        if (service instanceof ThreadPoolExecutor pool) {
            ArrayList<Runnable> list =
                new ArrayList<>();
            pool.getQueue().drainTo(list);
            for (Runnable task : list) {
                if (task instanceof Future) {
                    ((Future) task).cancel(false);
                }
            }
        }
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder builder = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, giving the same 64-character format that
            // manifest hashes are checked against.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                builder.append(Character.forDigit((value & 0xff) >>> 4, 16));
                builder.append(Character.forDigit(value & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(exception);
        }
    }

    public static byte[] readLimited(
        InputStream stream,
        int limit) throws IOException {
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buffer = new byte[8192];
        while (true) {
            // Cancellation is checked around each blocking read so a cancelled owner stops even
            // after a long read returns.
            CacheNetwork.throwIfCanceled();
            int read = stream.read(buffer);
            CacheNetwork.throwIfCanceled();
            if (read == -1) {
                return output.toByteArray();
            }
            // Throws before buffering past the limit; for example with a 4096 limit, 4000 buffered
            // bytes plus a 200-byte read throws.
            requireValid(output.size() + read <= limit);
            output.write(buffer, 0, read);
        }
    }

    public static JsonNode parseJson(byte[] bytes) {
        return new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8));
    }

    public static File warmupFile() {
        String baseUrl = LegacyCache.currentBaseUrl();
        // Without a base URL progress goes to cache.dat in the cache path; otherwise each base URL
        // gets its own file named after it plus .dat, so generations from different servers do not
        // share counts.
        return baseUrl == null ? new File(SignLink.getCachePath(), "cache.dat")
            : new File(new File(SignLink.getCachePath(), "obmedex-warmup-v1"), baseUrl.concat(".dat"));
    }

    /**
     * Pools are created first; the provider, the eight main loaders and the four music loaders all
     * use fixed counts.
     */
    public CacheManager(String baseUrl, String path) {
        for (int i = 0; i < 5; i++) {
            // Every archive slot needs a BitSet before markComplete can run.
            dirtyBits[i] = new BitSet();
        }
        createExecutors();

        provider = GameClient.instance;
        loaders = new LegacyCache[8];
        for (int i = 0; i < loaders.length; i++) {
            loaders[i] = new LegacyCache(baseUrl, path);
        }
        musicLoaders = new LegacyCache[4];
        // Music loaders use this fixed base both as their base URL and as their path.
        String musicBase =
            StringUtil.join("https://cdn.game.example", "/data/music/");
        for (int i = 0; i < musicLoaders.length; i++) {
            musicLoaders[i] =
                new LegacyCache(musicBase, musicBase);
        }
        pageStore = new SpriteCache();
    }

    /**
     * Called from the constructor and restartPools; old pools stay in poolSet unless the IdleCheck
     * predicate drops them, so close can still reach them.
     */
    public void createExecutors() {
        synchronized (executorLock) {
            poolSet.removeIf(new IdleCheck(1));
            // Four fixed threads take work from a BoundedPriorityQueue; pinned loads and HTTPS
            // fetches go here.
            mainPool = new ThreadPoolExecutor(
                4,
                4,
                0L,
                TimeUnit.MILLISECONDS,
                new BoundedPriorityQueue(),
                new WorkerThreadFactory(this));
            requestPool = mainPool;
            poolSet.add(mainPool);

            // A single thread handles non-pinned admissions in order; at most 512 may wait.
            queuePool = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(512),
                new WorkerThreadFactory(this));
            poolSet.add(queuePool);
        }
    }

    /**
     * Only decides whether bytes are acceptable for the cache and stores nothing; it returns false
     * once the cache is closed.
     */
    public boolean putBytes(
        int archiveIndex,
        byte[] bytes,
        int index) {
        if (shutdownFlag.get()) {
            return false;
        }
        if (isMusic(archiveIndex)) {
            // Music is judged by payload shape alone, with no manifest or CRC check.
            return isValidPayload(archiveIndex, bytes);
        }
        String cacheKey =
            StringUtil.newBuilderIntStrings(
                archiveIndex,
                "cache/",
                "/")
                .append(remoteIndex(archiveIndex, index))
                .toString();
        // When the manifest has an entry for this path, that entry alone decides.
        if (LegacyCache.hasEntry(cacheKey)) {
            return LegacyCache.matchesEntry(cacheKey, bytes);
        }
        if (!isValidPayload(archiveIndex, bytes)) {
            return false;
        }
        // Without a manifest entry, archive 4 also needs a CRC match from the on-demand fetcher,
        // so it is rejected while no fetcher is available.
        OnDemandFetcher index2 = provider == null ? null : GameClient.onDemandFetcher;
        return archiveIndex != 4
            || (index2 != null && index2.verifyCrc(index, bytes));
    }

    /**
     * Checks local generation storage first, then a raw archive read that must pass putBytes.
     */
    public boolean hasCached(int archiveIndex, int index) {
        if (readLocal(archiveIndex, index) != null) {
            return true;
        }
        byte[] bytes = readRemote(archiveIndex, index);
        return putBytes(archiveIndex, bytes, index);
    }

    /**
     * Membership in the loader, socket writer or download sets, or in any socket pool's thread set
     * (read under that pool's lock), counts as a cache thread.
     */
    public boolean isCacheThread() {
        Thread callingThread = Thread.currentThread();
        if (loaderThreads.contains(callingThread)
            || socketThreads.contains(callingThread)
            || callingThread == downloadThread) {
            return true;
        }
        for (CacheSocketPool pool : socketPools) {
            synchronized (pool.lock) {
                if (pool.threads.contains(Thread.currentThread())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean exists(int archiveIndex, int index) {
        // With a base URL, existence means a manifest entry found without blocking; a
        // not-yet-ready manifest throws IllegalStateException, which counts as absent.
        if (LegacyCache.currentBaseUrl() != null) {
            String requestUrl =
                StringUtil.newBuilderIntStrings(
                    archiveIndex,
                    "cache/",
                    "/")
                    .append(
                        remoteIndex(archiveIndex, index))
                    .toString();
            try {
                return LegacyCache.lookupChecked(
                    requestUrl,
                    false) != null;
            } catch (IllegalStateException exception) {
                return false;
            }
        }
        return metaStore.contains(archiveIndex, index);
    }

    /**
     * True only while the downloader runs and no stop or start has bumped the generation since the
     * caller captured its id.
     */
    public boolean isPinned(int generationId) {
        return downloading
            && generation.get() == generationId;
    }

    /**
     * Returns null for music, after close, without a base URL, provider slots or codec, and when
     * the codec read throws IOException, so every failure reads as a miss.
     */
    public byte[] readLocal(int archiveIndex, int index) {
        if (isMusic(archiveIndex)) {
            return null;
        }
        String baseUrl = LegacyCache.currentBaseUrl();
        ArchiveCodec[] codecs =
            provider == null ? null : provider.archiveSlots;
        if (shutdownFlag.get()
            || baseUrl == null
            || codecs == null) {
            return null;
        }
        int id =
            SignLink.getLegacyArchiveId(archiveIndex);
        ArchiveCodec codec = codecs[id];
        if (codec == null) {
            return null;
        }
        try {
            String requestUrl =
                "cache/" + archiveIndex + "/"
                    + remoteIndex(archiveIndex, index);
            return codec.fetchGeneration(baseUrl, requestUrl, null);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Reads the raw archive entry; unlike readLocal it needs no base URL and does not exclude
     * music.
     */
    public byte[] readRemote(int archiveIndex, int index) {
        ArchiveCodec[] codecs =
            provider == null ? null : provider.archiveSlots;
        if (shutdownFlag.get() || codecs == null) {
            return null;
        }
        int id =
            SignLink.getLegacyArchiveId(archiveIndex);
        ArchiveCodec codec = codecs[id];
        return codec == null ? null : codec.readArchive(index);
    }

    /**
     * Synchronized so checkpoint's snapshot of levelDone is never taken mid-update.
     */
    public synchronized void markComplete(
        int archiveIndex,
        int index) {
        int id = archiveIndex - 1;
        int current = levelDone[id];
        // For archive 5, index 0 counts as already done, so the count starts from 1.
        if (archiveIndex == 5
            && current == 0) {
            current = 1;
        }
        // Indices below the contiguous count are already counted.
        if (index < current) {
            return;
        }

        dirtyBits[id].set(index);
        int total = levelTotals[id];
        // Folds in parked completions while they continue the prefix. Example with done 3:
        // completing 5 only sets bit 5; completing 3 then moves the count to 4 and stops at the
        // unset bit 4; completing 4 later moves it through 5 to 6.
        while (current < total && dirtyBits[id].get(current)) {
            dirtyBits[id].clear(current);
            current++;
        }

        levelDone[id] = current;
        // Wakes waiters so the downloader sees the new progress.
        wakeWaiters();
    }

    public boolean isCurrentToken(
        CacheFile key,
        Object token) {
        synchronized (pinnedMap) {
            // A null token is never current, and the check is by identity, so a re-pinned key with
            // a new token makes older loads stale.
            return token != null
                && pinnedMap.get(key) == token;
        }
    }

    public boolean storeWithKey(
        int archiveIndex,
        int index,
        byte[] bytes,
        AssetRef keyData) {
        ArchiveCodec[] codecs =
            provider == null ? null : provider.archiveSlots;
        if (shutdownFlag.get() || codecs == null) {
            return false;
        }
        int archive =
            SignLink.getLegacyArchiveId(archiveIndex);
        ArchiveCodec codec = codecs[archive];
        if (codec == null) {
            return false;
        }
        // With asset metadata, store the verified block in prepared form
        if (keyData != null
            && ArchiveCodec.isArchive(bytes)) {
            if (!keyData.verifyTail(bytes)) {
                return false;
            }
            String entryKey = keyData.name();
            String dataPath = keyData.filePath();
            String identity = keyData.hash();
            ContiguousCache ws3 = codec.store;
            // The prepared store takes indices from 0 to 0x1fffd, filed under the default section
            // with the decimal index as name.
            if (ws3 != null
                && index >= 0
                && index < 0x1fffe) {
                try {
                    ws3.put3(
                        entryKey,
                        dataPath,
                        "default",
                        Integer.toString(index),
                        identity,
                        bytes);
                    return true;
                } catch (IOException exception) {
                    if (ArchiveCodec.debug) {
                        exception.printStackTrace();
                    }
                }
            }
            // The metadata path never falls back to a raw write, even after an IOException.
            return false;
        }
        // Otherwise write the raw archive entry
        return bytes != null && codec.writeArchive(
            index,
            bytes,
            bytes.length);
    }

    public boolean requestLoad(
        int archiveIndex,
        int index,
        int priority,
        boolean enforceLimit,
        boolean playerModel,
        boolean forcePanic) {
        // A file the meta store already marks as pending is not admitted twice.
        if (metaStore.isPending(archiveIndex, index)) {
            return false;
        }
        long asset = packKey(archiveIndex, index);
        // The cap check and the add share the admitted monitor so two callers cannot both pass a
        // nearly full cap; add also rejects a duplicate key.
        synchronized (admitted) {
            if (!canAdmit() || !admitted.add(asset)) {
                return false;
            }
        }
        // CacheFile uses a zero-based archive id, so one is subtracted here and added back
        // everywhere the game archive number is needed.
        CacheFile key =
            new CacheFile(archiveIndex - 1, index);
        key.warmup = enforceLimit;
        key.priority = priority;
        key.forced = playerModel;
        if (playerModel) {
            forcedKeys.add(asset);
        }
        try {
            // Queues as a non-pinned load on queuePool; forcePanic is passed as queueAdmission's
            // priority argument.
            queueAdmission(key, false, false, forcePanic);
            return true;
        } catch (RuntimeException exception) {
            // A rejected queue undoes the admission and the forced mark before rethrowing, so the
            // same asset can be requested again.
            admitted.remove(asset);
            forcedKeys.remove(asset);
            throw exception;
        }
    }

    /**
     * archiveIndex is passed to waitForIdle as its admission limit; the loop stops as soon as the
     * generation changes, checking before and after each wait.
     */
    public void prefetch(int archiveIndex, int generationId) {
        int[] objectIds =
            com.alrevia.obmedex.client.model.definition.LocDefinition.preloadIds;
        if (objectIds == null) {
            objectIds = new int[0];
        }
        for (int objectId : objectIds) {
            if (!isPinned(generationId)) {
                return;
            }
            waitForIdle(archiveIndex, generationId);
            if (!isPinned(generationId)) {
                return;
            }
            // Only model ids strictly between 0 and modelsTotal that are not already cached are
            // requested, at priority 0.
            if (objectId > 0
                && objectId < modelsTotal
                && !hasCached(1, objectId)) {
                requestLoad(
                    1,
                    objectId,
                    0,
                    false,
                    false,
                    false);
            }
        }
    }

    /**
     * Must run after the on-demand fetcher has its CRC tables and the texture count is set, since
     * all totals are read from them.
     */
    public void initialize(boolean autoStart) {
        levelTotals = new int[] {
            modelsTotal = GameClient.onDemandFetcher.crcTables[0].length,
            animsTotal  = GameClient.onDemandFetcher.crcTables[1].length,
            0,
            mapsTotal   = GameClient.onDemandFetcher.crcTables[3].length,
            texturesTotal = TextureRaster.textureCount,
        };
        // The texture count is only known at runtime.
        archiveSizes[4][1] = texturesTotal;

        synchronized (this) {
            File warmupFile = warmupFile();
            // A valid file is exactly five 4-byte ints (20 bytes); any other length is logged and
            // ignored, leaving counts at zero.
            if (warmupFile.exists()) {
                try {
                    if (warmupFile.length() != 20L) {
                        System.err.println(
                            "[Cache] Ignoring invalid cache.dat length "
                                + warmupFile.length());
                    } else {
                        RandomAccessFile raf =
                            new RandomAccessFile(
                                warmupFile,
                                "r");
                        modelsDone = raf.readInt();
                        animsDone = raf.readInt();
                        musicDone = raf.readInt();
                        mapsDone = raf.readInt();
                        texturesDone = raf.readInt();
                        raf.close();
                        // Stored counts are clamped to the current totals; for example 70000
                        // models against 65787 becomes 65787, a negative value becomes 0, and
                        // music always becomes 0.
                        modelsDone =
                            clamp(modelsDone, modelsTotal);
                        animsDone =
                            clamp(animsDone, animsTotal);
                        musicDone =
                            clamp(musicDone, 0);
                        mapsDone = clamp(mapsDone, mapsTotal);
                        texturesDone =
                            clamp(
                                texturesDone,
                                texturesTotal);
                        levelDone = new int[] {
                            modelsDone,
                            animsDone,
                            musicDone,
                            mapsDone,
                            texturesDone, };
                        // Remembering the loaded counts means the first checkpoint writes only
                        // after real progress.
                        savedCounts = levelDone.clone();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Set even when the warmup file could not be read.
        initialized = true;
        if (autoStart) {
            startDownloader();
        }
    }

    public void handleAdmissionLog(
        CacheFile key,
        boolean panic,
        String stage,
        String label) {
        OnDemandFetcher index =
            provider == null ? null : GameClient.onDemandFetcher;
        // Only pinned loads report status, and only while the cache is open and a fetcher exists.
        if (!shutdownFlag.get() && panic && key != null && index != null) {
            index.notifyStatus(key, stage, label);
        }
    }

    public void releaseToken(
        CacheFile key,
        Object token) {
        // Removes only if the map still holds this token, so an older load cannot unpin a newer
        // pinning of the same key.
        synchronized (pinnedMap) {
            if (token != null
                && pinnedMap.get(key) == token) {
                pinnedMap.remove(key);
            }
        }
        // Always wakes waiters, even when nothing was removed.
        wakeWaiters();
    }

    public byte[] loadByName(String relativePath) {
        if (shutdownFlag.get()) {
            return null;
        }
        // Only cache/ and game/ paths are served; anything else, or null, returns null.
        if (relativePath == null || !relativePath.startsWith("cache/") && !relativePath.startsWith("game/")) {
            return null;
        }
        @SuppressWarnings("PMD.PrematureDeclaration")
        AssetRef target;
        try {
            // Blocks until the manifest is ready; if it still is not, the load gives up.
            target = LegacyCache.lookupChecked(
                relativePath,
                true);
        } catch (IllegalStateException exception) {
            return null;
        }
        String assetName = target == null ? relativePath : target.key();
        // The socket is tried first; its bytes count only if they verify against the manifest
        // entry, or, with no entry, if the manifest has no entry for this path at all.
        if (!socketDisabled && !Thread.currentThread().isInterrupted()) {
            byte[] verified = socketClient().fetchBlocking(assetName, true);
            if (verified != null && (target != null ? isVerified(target, verified) : !LegacyCache.hasEntry(relativePath))) {
                return verified;
            }
        }
        // Up to three HTTPS attempts. Code 1 is success; code 3 waits for the result's timestamp
        // clamped between 3000 and 60000 (120000 becomes 60000, 500 becomes 3000) and retries when
        // CacheNetwork.waitForCancel returns true; any other outcome returns null.
        for (int attempt = 0; attempt < 3 && !Thread.currentThread().isInterrupted(); attempt++) {
            // cache/ paths load relative to the loader root; other paths use the loader's own path.
            DownloadResult result;
            if (relativePath.startsWith("cache/")) {
                // The six-character cache/ prefix is stripped because these loaders resolve
                // against their own root.
                result = nextLoader().loadAsset(relativePath.substring(6));
            } else {
                LegacyCache loader = nextLoader();
                result = loader.load(relativePath, loader.path, false, null);
            }
            if (result.code != 1) {
                if (result.code == 3
                    && CacheNetwork.waitForCancel(
                        Math.max(3000L, Math.min(result.timestamp, 60000L)))) {
                    continue;
                }
                return null;
            }
            // HTTPS bytes are returned only if they verify against the manifest entry when one
            // exists.
            return target == null || isVerified(target, result.bytes) ? result.bytes : null;
        }
        return null;
    }

    public byte[] loadLegacy(String legacyPath) {
        if (shutdownFlag.get()) {
            return null;
        }
        if (!socketDisabled) {
            String stripped = legacyPath;
            // Leading slashes are removed so the prefix test and the manifest key see a relative
            // path; legacy/ paths map to game/, the rest to cache/.
            while (stripped.startsWith("/")) {
                stripped = stripped.substring(1);
            }
            String prefix = stripped.startsWith("legacy/") ? "game/" : "cache/";
            String assetKey = prefix.concat(stripped);
            AssetRef asset = null;
            boolean manifestReady = true;
            try {
                // A non-blocking lookup; a manifest that is not ready skips the socket attempt
                // entirely.
                asset = LegacyCache.lookupChecked(assetKey, false);
            } catch (IllegalStateException exception) {
                manifestReady = false;
            }
            String assetName = asset == null ? assetKey : asset.key();
            byte[] verified = manifestReady ? socketClient().fetchBlocking(assetName, true) : null;
            // Socket bytes need more than one byte and must match the manifest entry, or, with no
            // entry, the manifest must have none for the key.
            if (verified != null && verified.length > 1 && (asset != null ? isVerified(asset, verified) : !LegacyCache.hasEntry(assetKey))) {
                return verified;
            }
        }
        // The HTTPS fallback uses the path as given and follows the same three-attempt rule as
        // loadByName.
        for (int attempt = 0; attempt < 3; attempt++) {
            DownloadResult result = nextLoader().loadAsset(legacyPath);
            if (result.code == 1) {
                return result.bytes;
            }
            if (result.code != 3) {
                return null;
            }
            if (!CacheNetwork.waitForCancel(Math.max(3000L, Math.min(result.timestamp, 60000L)))) {
                return null;
            }
        }
        return null;
    }

    /**
     * Synchronized and idempotent: nothing starts after close or while a downloader is already
     * flagged.
     */
    public synchronized void startDownloader() {
        if (shutdownFlag.get()) {
            return;
        }
        if (downloading || downloaderActive) return;
        // The new generation id is taken before the thread starts, so the task sees itself as
        // current from its first check.
        int generationId = generation.incrementAndGet();
        downloading = true;
        downloaderActive = true;
        Thread thread =
            new Thread(
                new ModelLoadTask(
                    this,
                    generationId,
                    2),
                "CacheBackgroundDownloader");
        // Daemon so the download thread never keeps the process alive.
        thread.setDaemon(true);
        downloadThread = thread;
        thread.start();
    }

    /**
     * Bumping the generation makes isPinned false for the running task; waking waiters lets it
     * notice at once instead of after its five-second wait.
     */
    public synchronized void stopDownloader() {
        downloading = false;
        generation.incrementAndGet();
        wakeWaiters();
    }

    @Override
    public void close() {
        try {
            // close joins the cache's own threads, so calling it from one of them would wait on
            // itself; it is refused instead.
            if (isCacheThread()) {
                throw new IOException(
                    "cache close requires an external lifecycle owner");
            }
            // The interrupt status is cleared so the waits below do not fail at once, and it is
            // restored before returning.
            boolean interrupted = Thread.interrupted();
            IOException closeFailure = null;
            synchronized (closeLock) {
                // A second caller waits for the first close to finish, then returns or rethrows
                // the error that close recorded.
                while (closing && !closed) {
                    try {
                        closeLock.wait();
                    } catch (InterruptedException exception) {
                        interrupted = true;
                    }
                }
                if (closed) {
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    if (closeError != null) {
                        throw closeError;
                    }
                    return;
                }
                closing = true;
            }
            try {
                ArrayList executors;
                ArrayList sockets;
                Thread warmupThread;
                synchronized (executorLock) {
                    // The shutdown flag is set in the same critical section that copies the pools,
                    // and restartPools checks it under executorLock, so no pool can be added after
                    // this copy.
                    synchronized (this) {
                        shutdownFlag.set(true);
                        if (mainPool != null) {
                            poolSet.add(mainPool);
                        }
                        if (requestPool != null) {
                            poolSet.add(requestPool);
                        }
                        if (queuePool != null) {
                            poolSet.add(queuePool);
                        }
                        executors = new ArrayList(poolSet);
                        sockets = new ArrayList(socketPools);
                        warmupThread = downloadThread;
                        // Clearing the client makes socketClient() throw from now on instead of
                        // creating a new pool.
                        socketClient = null;
                    }
                }
                // Teardown order: stop the downloader, drop stored state and pins, shut down
                // sockets and executors, cancel network owners, interrupt sockets, then wake
                // waiters so blocked loops notice the shutdown flag.
                stopDownloader();
                metaStore.clear();
                synchronized (pinnedMap) {
                    pinnedMap.clear();
                }
                Iterator iterator = sockets.iterator();
                while (iterator.hasNext()) {
                    ((CacheSocketPool) iterator.next()).shutdown();
                }
                iterator = executors.iterator();
                while (iterator.hasNext()) {
                    shutdownService((ExecutorService) iterator.next());
                }
                iterator = loaderThreads.iterator();
                while (iterator.hasNext()) {
                    CacheNetwork.cancelOwner((Thread) iterator.next());
                }
                iterator = sockets.iterator();
                while (iterator.hasNext()) {
                    ((CacheSocketPool) iterator.next()).interrupt();
                }
                if (warmupThread != null) {
                    CacheNetwork.cancelOwner(warmupThread);
                }
                wakeWaiters();
                iterator = sockets.iterator();
                while (iterator.hasNext()) {
                    CacheSocketPool pool = (CacheSocketPool) iterator.next();
                    boolean completed = false;
                    // The waits below ignore interrupts and retry, only remembering them, so close
                    // never returns while cache threads may still run.
                    while (!completed) {
                        try {
                            pool.await();
                            completed = true;
                        } catch (InterruptedException exception) {
                            interrupted = true;
                        }
                    }
                }
                iterator = executors.iterator();
                while (iterator.hasNext()) {
                    ExecutorService executor = (ExecutorService) iterator.next();
                    boolean completed = false;
                    while (!completed) {
                        // Loader threads are cancelled again every 100 ms because a task can start
                        // a new network wait after an earlier cancel.
                        Iterator threads = loaderThreads.iterator();
                        while (threads.hasNext()) {
                            CacheNetwork.cancelOwner((Thread) threads.next());
                        }
                        try {
                            completed = executor.awaitTermination(
                                100L,
                                TimeUnit.MILLISECONDS);
                        } catch (InterruptedException exception) {
                            interrupted = true;
                        }
                    }
                }
                // Iterates over a copy because socket writer threads may leave the set while being
                // joined.
                iterator = new ArrayList(socketThreads).iterator();
                while (iterator.hasNext()) {
                    Thread thread = (Thread) iterator.next();
                    while (thread.isAlive()) {
                        try {
                            thread.join();
                        } catch (InterruptedException exception) {
                            interrupted = true;
                        }
                    }
                }
                if (warmupThread != null) {
                    // The downloader is cancelled again before each 100 ms join for the same
                    // reason as the loader threads.
                    while (warmupThread.isAlive()) {
                        CacheNetwork.cancelOwner(warmupThread);
                        try {
                            warmupThread.join(100L);
                        } catch (InterruptedException exception) {
                            interrupted = true;
                        }
                    }
                }
                admitted.clear();
                forcedKeys.clear();
                if (pageStore != null) {
                    pageStore.close();
                }
            } catch (IOException exception) {
                closeFailure = exception;
            } catch (RuntimeException exception) {
                closeFailure = new IOException(
                    "cache terminal shutdown failed",
                    exception);
            } finally {
                // closed is set even on failure, so later calls return the recorded error instead
                // of running teardown again.
                synchronized (closeLock) {
                    closeError = closeFailure;
                    closed = true;
                    closeLock.notifyAll();
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            if (closeFailure != null) {
                throw closeFailure;
            }
        } catch (Throwable thrown) {
            // close() declares no checked exception, so the failure is rethrown unchecked through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from close() without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Waits up to five seconds on warmLock while the generation is current and returns true after
     * a timeout or a notify; it returns false if the generation is stale or the thread is
     * interrupted, restoring the interrupt.
     */
    public boolean waitInterruptibly(int generationId) {
        synchronized (warmLock) {
            if (isPinned(generationId)) {
                try {
                    warmLock.wait(
                        TimeUnit.NANOSECONDS.toMillis(waitNanos));
                    return true;
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return false;
    }

    public void awaitIdle(int archiveIndex, int generationId) {
        // Forced keys use the packKey layout, so the archive is matched on the high 32 bits; for
        // example archive 1 gives prefix 0x1_00000000.
        long prefix = (long) archiveIndex << 32;
        while (isPinned(generationId)) {
            checkpointWhenDue();
            boolean scoped = false;
            // A quick check without the lock lets the common case return without contending for
            // warmLock.
            for (long key : forcedKeys) {
                if ((key & 0xffffffff00000000L) == prefix) {
                    scoped = true;
                    break;
                }
            }
            if (!scoped) {
                return;
            }
            synchronized (warmLock) {
                // The recheck under warmLock closes the gap between the check and the wait: a
                // removal followed by wakeWaiters cannot notify before this thread is waiting.
                boolean stillScoped = false;
                for (long key : forcedKeys) {
                    if ((key & 0xffffffff00000000L) == prefix) {
                        stillScoped = true;
                        break;
                    }
                }
                if (!stillScoped || !waitInterruptibly(generationId)) {
                    return;
                }
            }
        }
    }

    /**
     * Returns once fewer than limit loads are admitted and the fetcher has nothing pending, or
     * when the generation changes or the wait is interrupted.
     */
    public void waitForIdle(int limit, int generationId) {
        while (isPinned(generationId)) {
            // Progress is checkpointed while waiting so a long wait does not delay persistence.
            checkpointWhenDue();
            synchronized (warmLock) {
                if (admitted.size() < limit && pendingCount() == 0) {
                    return;
                }
                if (!waitInterruptibly(generationId)) {
                    return;
                }
            }
        }
    }

    public void checkpointWhenDue() {
        // Checkpoints at most once every five seconds.
        if (System.nanoTime() - lastCheckpointNanos >= waitNanos) {
            checkpoint();
        }
    }

    public void checkpoint() {
        synchronized (checkpointLock) {
            // The timestamp is updated first so a slow write does not trigger back-to-back
            // checkpoints.
            lastCheckpointNanos = System.nanoTime();
            int[] snapshot;
            // The snapshot is taken under the same monitor as markComplete so it never mixes
            // counts from a half-finished update.
            synchronized (this) {
                snapshot = levelDone.clone();
            }
            if (!Arrays.equals(snapshot, savedCounts)) {
                writeCheckpoint(snapshot);
            }
        }
    }

    public void writeCheckpoint(int[] snapshot) {
        File output = warmupFile();
        File temporary = new File(output.getPath() + ".tmp");
        try {
            File parent = output.getParentFile();
            // mkdirs can fail when another thread creates the directory at the same time, so
            // isDirectory is checked again before giving up.
            if (!parent.isDirectory()
                && !parent.mkdirs()
                && !parent.isDirectory()) {
                throw new IOException(
                    "could not create generation warmup directory");
            }
            ArchiveCodec[] codecs =
                provider == null ? null : provider.archiveSlots;
            if (codecs != null) {
                // Codec stores are flushed first so the stored data reaches disk before counts
                // that describe it are persisted.
                for (ArchiveCodec codec : codecs) {
                    if (codec != null && codec.store != null) {
                        codec.store.flush();
                    }
                }
            }
            // The 20-byte file is written to a temporary file and synced, so a crash leaves either
            // the old file or the complete new one.
            try (RandomAccessFile raf =
                new RandomAccessFile(temporary, "rw")) {
                raf.setLength(0L);
                for (int value : snapshot) {
                    raf.writeInt(value);
                }
                raf.getFD().sync();
            }
            try {
                // An atomic replace is used where supported; otherwise a plain replacing move is
                // used.
                java.nio.file.Files.move(
                    temporary.toPath(),
                    output.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                java.nio.file.Files.move(
                    temporary.toPath(),
                    output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            // savedCounts changes only after a successful move, so a failed write is retried at
            // the next checkpoint.
            savedCounts = snapshot;
            System.out.println(
                "[CacheWarmup] checkpoint models="
                    + snapshot[0]
                    + " animations="
                    + snapshot[1]
                    + " maps="
                    + snapshot[3]
                    + " textures="
                    + snapshot[4]);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Any leftover temporary file from a failed write is removed.
            if (temporary.exists()
                && !temporary.equals(output)) {
                temporary.delete();
            }
        }
    }

    /**
     * Returns silently once closed; rejected execution is routed to handleFailure before any
     * rethrow.
     */
    public void queueAdmission(
        CacheFile key,
        boolean playerModel,
        boolean forcePanic,
        boolean priority) {
        if (shutdownFlag.get()) {
            return;
        }
        Object token = null;
        // A pinned load is skipped if the key is already pinned; otherwise it gets a fresh
        // identity token in the same critical section so two callers cannot both pin it.
        synchronized (pinnedMap) {
            if (playerModel
                && (key.pinned || pinnedMap.containsKey(key))) {
                return;
            }
            token = playerModel ? new Object() : null;
            if (playerModel) {
                pinnedMap.put(key, token);
            }
        }
        key.record("admission queued", "checking pinned cache identity");

        try {
            @SuppressWarnings("PMD.PrematureDeclaration")
            ThreadPoolExecutor pool;
            // Pinned loads run on the four-thread main pool; all others run one at a time on
            // queuePool.
            if (playerModel) {
                pool = mainPool;
            } else {
                pool = queuePool;
            }
            LoadTask queuedTask = new LoadTask(
                this,
                playerModel,
                key,
                token,
                priority,
                forcePanic);
            pool.execute(
                new PriorityTask(queuedTask, playerModel));
        } catch (RuntimeException exception) {
            // handleFailure undoes reservations and tokens. Only non-pinned rejections are
            // rethrown, and only while the cache is open, so restartPools can re-queue pinned keys
            // without throwing.
            handleFailure(
                key,
                playerModel,
                token,
                exception);
            if (!playerModel && !shutdownFlag.get()) {
                throw exception;
            }
        }
    }

    public void processLoad(
        CacheFile key,
        boolean panic,
        boolean priority,
        boolean forcePanic,
        Object token) {
        // Stale pinned loads are dropped before any work is done.
        if (shutdownFlag.get() || panic && !isCurrentToken(key, token)) {
            return;
        }
        int gameArchive = key.archiveId + 1;
        // The reservation is released on each early exit below; the two queued paths return with
        // it still held.
        metaStore.reserve(gameArchive, key.fileId);
        int publicArchiveId = key.archiveId + 1;
        int assetIndex = key.fileId;
        long asset = packKey(
            key.archiveId + 1,
            key.fileId);
        @SuppressWarnings("PMD.PrematureDeclaration")
        Executor pool = requestPool;
        // Archive 3 with file index -1 is released and dropped at once.
        if (key.archiveId + 1 == 3
            && key.fileId + 1 == 0) {
            releaseToken(key, token);
            metaStore.release(gameArchive, key.fileId);
            if (!panic) {
                admitted.remove(asset);
            }
            return;
        }
        // Non-pinned loads start from no data.
        if (!panic) {
            key.data = null;
        }
        String url =
            "cache/"
                + (key.archiveId + 1)
                + "/"
                + remoteIndex(
                    key.archiveId + 1,
                    key.fileId);
        // Local generation storage is skipped for music, for keys marked skipLocal, and once a
        // remote check has already run on this key.
        if (!isMusic(key.archiveId + 1)
            && !key.skipLocal
            && !key.remoteChecked) {
            byte[] bytes =
                readLocal(
                    key.archiveId + 1,
                    key.fileId);
            if (bytes != null) {
                key.localCacheHit = true;
                deliver(key, panic, token, bytes);
                return;
            }
        }
        AssetRef metadata =
            key.asset;
        boolean manifestReady = true;
        // The manifest is looked up once per key and blocks only when both panic and forcePanic
        // are set; a not-ready manifest disables the socket path for this load.
        if (!isMusic(key.archiveId + 1)
            && !key.assetLoaded) {
            boolean safeToBlock = panic && forcePanic;
            try {
                metadata =
                    LegacyCache.lookupChecked(
                        url,
                        safeToBlock);
                key.asset = metadata;
                key.assetLoaded = true;
            } catch (IllegalStateException exception) {
                manifestReady = false;
                key.record(
                    "metadata unavailable",
                    exception.getMessage());
            }
        }
        // The manifest key is used as the transfer name when known; otherwise the cache URL is
        // used.
        String name = metadata == null ? url : metadata.key();
        // The raw archive copy is used only when it passes full verification; remoteChecked is set
        // either way so a re-queued key does not read it again.
        if (!isMusic(key.archiveId + 1)
            && !key.skipLocal
            && metadata != null
            && !key.remoteChecked) {
            byte[] cached =
                readRemote(
                    key.archiveId + 1,
                    key.fileId);
            key.remoteChecked = true;
            if (metadata.verifyFull(cached)) {
                key.description = metadata.describe();
                key.localCacheHit = true;
                deliver(key, panic, token, cached);
                return;
            }
        }
        // Rechecks after the lookups above, which may have blocked while the cache closed or the
        // pin was replaced.
        if (shutdownFlag.get()
            || panic && !isCurrentToken(key, token)) {
            metaStore.release(gameArchive, key.fileId);
            if (!panic) {
                admitted.remove(asset);
            }
            return;
        }
        // Prefer the socket pipeline; fall back to HTTPS when it is not used or refuses the request.
        boolean queued = false;
        // The socket path needs a ready manifest, forcePanic, sockets enabled and a non-music
        // archive; a refused submit falls through to HTTPS.
        if (manifestReady
            && forcePanic
            && !socketDisabled
            && !isMusic(key.archiveId + 1)) {
            // This is the socket request type from app.cache2, unlike the HTTPS task below, which
            // is app.cache.CacheRequest.
            CacheRequest request =
                new CacheRequest(
                    key.archiveId + 1,
                    remoteIndex(
                        key.archiveId + 1,
                        key.fileId),
                    panic,
                    priority,
                    key);
            request.setPath(name);
            request.attachSource(metadata);
            request.tag = token;
            queued = socketClient().submit(request);
            if (queued) {
                key.record(
                    "socket queued",
                    "archive="
                    + (key.archiveId + 1)
                    + " remote="
                    + remoteIndex(
                        key.archiveId + 1,
                        key.fileId));
            }
        }
        if (!queued) {
            key.record(
                "HTTPS queued",
                "archive="
                    + (key.archiveId + 1)
                    + " remote="
                    + remoteIndex(
                        key.archiveId + 1,
                        key.fileId));
            // Non-pinned loads use mainPool with pending; pinned loads of archive 4, or of archive
            // 1 when models are prioritized, use mainPool with priorityPending; other pinned loads
            // keep requestPool with pending.
            AtomicInteger counter;
            boolean polymorphism = false;
            if (!panic) {
                pool = mainPool;
                counter = pending;
            } else if (publicArchiveId == 4
                || publicArchiveId == 1
                    && GameClient.prioritizeModels) {
                counter = priorityPending;
                pool = mainPool;
            } else {
                counter = pending;
            }

            // The counter is raised before execute and lowered again if execute rejects, so it
            // counts exactly the tasks that were queued.
            counter.incrementAndGet();
            AtomicInteger polymorphismCounter =
                secondaryPending;
            // Pinned non-priority model loads whose index has an entry in
            // ModelData.definitionCache are also counted in secondaryPending.
            if (publicArchiveId == 1) {
                HashMap polymorphs = ModelData.definitionCache;
                if (polymorphs != null
                    && polymorphs.get(
                        assetIndex)
                    != null
                    && panic
                    && !priority) {
                    polymorphismCounter.incrementAndGet();
                    polymorphism = true;
                }
            }

            try {
                pool.execute(
                    new PriorityTask(
                        new app.cache.CacheRequest(
                            this,
                            key,
                            metadata,
                            panic,
                            token,
                            url,
                            counter,
                            polymorphism,
                            polymorphismCounter,
                            asset),
                        panic,
                        true));
            } catch (RuntimeException exception) {
                // A rejection undoes the token, reservation, counters and admission, reports the
                // failure for pinned loads, and rethrows.
                releaseToken(key, token);
                key.record(
                    "queue rejected",
                    exception.getClass()
                        .getSimpleName()
                        + ": "
                        + exception.getMessage());
                handleAdmissionLog(
                    key,
                    panic,
                    "HTTPS admission",
                    key.label);
                metaStore.release(gameArchive, key.fileId);
                counter.decrementAndGet();
                if (polymorphism) {
                    polymorphismCounter
                        .decrementAndGet();
                }
                if (!panic) {
                    admitted.remove(asset);
                }
                throw exception;
            }
        }
    }

    /**
     * Notifies every waiter on warmLock; each of them rechecks its own condition.
     */
    public void wakeWaiters() {
        synchronized (warmLock) {
            warmLock.notifyAll();
        }
    }

    public void restartPools() {
        synchronized (executorLock) {
            // Does nothing once closed, and holds executorLock throughout so close cannot snapshot
            // the pools mid-swap.
            if (!shutdownFlag.get()) {
                metaStore.clear();
                shutdownService(mainPool);
                ThreadPoolExecutor requests = requestPool;
                // requestPool is shut down separately only if it is a different pool from
                // mainPool.
                if (requests != mainPool) {
                    shutdownService(requests);
                }
                shutdownService(queuePool);
                for (Thread thread : loaderThreads) {
                    CacheNetwork.cancelOwner(thread);
                }
                admitted.clear();
                forcedKeys.clear();
                // Pinned keys are collected before the map is cleared so they can be re-queued on
                // the new pools.
                ArrayList<CacheFile> pinned;
                synchronized (pinnedMap) {
                    pinned = new ArrayList<>(pinnedMap.keySet());
                    pinnedMap.clear();
                }
                CacheSocketPool client = socketClient;
                if (client != null) {
                    client.shutdown();
                    socketClient.interrupt();
                    socketClient = null;
                }
                // Fresh counters keep the new pools' counts apart from work that still holds the
                // old ones.
                priorityPending = new AtomicInteger();
                pending = new AtomicInteger();
                secondaryPending = new AtomicInteger();
                createExecutors();
                metaStore.restart();
                // Each pinned key is re-queued as a pinned load and gets a new token, since the
                // map was cleared.
                for (CacheFile key : pinned) {
                    queueAdmission(key, true, false, false);
                }
            }
        }
    }

    public void deliver(
        CacheFile key,
        boolean panic,
        Object token,
        byte[] bytes) {
        // After close, bytes are dropped without touching reservations or tokens.
        if (shutdownFlag.get()) {
            return;
        }
        int gameArchive = key.archiveId + 1;
        try {
            // A stale pinned load returns here, but the finally block still releases its
            // reservation and wakes waiters.
            if (panic && !isCurrentToken(key, token)) {
                return;
            }
            metaStore.store(
                gameArchive,
                key.fileId,
                bytes,
                key.description);
            // Only forced keys advance warmup progress.
            if (key.forced) {
                markComplete(gameArchive, key.fileId);
            }
            // Pinned loads are also handed to the fetcher's decode queue.
            if (panic) {
                key.record(
                    "local",
                    "verified pinned generation, bytes="
                        + bytes.length);
                writeVerified(key, bytes);
            }
        } finally {
            // Runs on every path past the shutdown check: releases the reservation, the admission
            // and forced mark of non-pinned loads, and the token, then wakes waiters so awaitIdle
            // and waitForIdle recheck.
            metaStore.release(gameArchive, key.fileId);
            if (!panic) {
                long asset =
                    packKey(gameArchive, key.fileId);
                admitted.remove(asset);
                forcedKeys.remove(asset);
            }
            releaseToken(key, token);
            wakeWaiters();
        }
    }

    /**
     * Queues the bytes for decoding and returns false only when closed or without a fetcher;
     * handleFailure calls it with null bytes for current pinned loads.
     */
    public boolean writeVerified(
        CacheFile key,
        byte[] bytes) {
        OnDemandFetcher index =
            provider == null ? null : GameClient.onDemandFetcher;
        if (shutdownFlag.get() || index == null) {
            return false;
        }
        index.queueDecode(key, bytes);
        return true;
    }

    /**
     * Synchronized, so concurrent callers share one lazily built pool; after close it throws
     * RejectedExecutionException.
     */
    public synchronized CacheSocketPool socketClient() {
        if (shutdownFlag.get()) {
            throw new RejectedExecutionException(
                "cache pool is closed");
        }
        if (socketClient != null) {
            return socketClient;
        }
        socketClient =
            new CacheSocketPool(
                new SessionStore(this));
        // The pool shares the current counters, which restartPools replaces before a new pool is
        // built.
        socketClient.priorityCounter = priorityPending;
        socketClient.defaultCounter = pending;
        socketClient.prefetches = secondaryPending;
        socketClient.sizer = new LengthFunction(0);
        // Pool byte limits shrink on low-memory devices.
        CacheSocketPool limited = socketClient;
        // When SeasonHelper.isReady() is true the window is 4 MiB and the byte cap 8 MiB;
        // otherwise both are 16 MiB.
        boolean lowMemory = SeasonHelper.isReady();
        synchronized (limited.lock) {
            limited.maxWindow = (lowMemory ? 4L : 16L) * 1048576L;
            limited.maxBytes = (lowMemory ? 8L : 16L) * 1048576L;
            // Limits are set under the pool's lock and waiters are notified so threads blocked on
            // the old limits recheck.
            limited.lock.notifyAll();
        }
        socketClient.readyCheck =
            new PendingSupplier(this);
        CacheSocketPool client = socketClient;
        // Pools matched by IdleCheck are dropped before the new one is registered for close.
        socketPools.removeIf(new IdleCheck(0));
        socketPools.add(client);
        Thread prefetchWriter =
            new Thread(
                new ThreadRunner(this, client),
                "CacheSocket-writer");
        // The writer thread is registered before it starts, so isCacheThread and close already see
        // it.
        socketThreads.add(prefetchWriter);
        prefetchWriter.setDaemon(true);
        prefetchWriter.start();
        return socketClient;
    }

    public void handleFailure(
        CacheFile key,
        boolean panic,
        Object token,
        RuntimeException error) {
        int gameArchive = key.archiveId + 1;
        // Whether the load is current is decided before the token is released at the end.
        boolean current =
            !panic || isCurrentToken(key, token);
        key.record(
            "admission failed",
            error.getClass().getSimpleName()
                + ": "
                + error.getMessage());
        handleAdmissionLog(
            key,
            panic,
            "admission",
            key.label);
        metaStore.release(gameArchive, key.fileId);
        // Only a current pinned load reports the failure to the decoder as null bytes.
        if (panic && current) {
            writeVerified(key, null);
        }
        if (!panic) {
            long asset =
                packKey(gameArchive, key.fileId);
            admitted.remove(asset);
            forcedKeys.remove(asset);
            // A failed warmup admission stops the downloader; the message is logged only while the
            // cache is open.
            if (key.warmup) {
                stopDownloader();
                if (!shutdownFlag.get()) {
                    System.err.println(
                        "[CacheWarmup] admission failed: "
                            .concat(key.label));
                }
            }
        }
        releaseToken(key, token);
    }

    public int pendingCount() {
        OnDemandFetcher index =
            provider == null ? null : GameClient.onDemandFetcher;
        // Reports zero after close or without a fetcher, which lets canAdmit and waitForIdle pass
        // in those cases.
        return shutdownFlag.get() || index == null
            ? 0
            : index.getPendingOnDemandCount();
    }

    /**
     * requestLoad calls this under the admitted monitor, so the size check and the following add
     * cannot interleave with another admission.
     */
    public boolean canAdmit() {
        return !shutdownFlag.get()
            && admitted.size()
                < (socketDisabled ? 4 : 512)
            && pendingCount() == 0;
    }

    public String progressText() {
        // Indices at or past the level count, or a completed last level, read as finished.
        if (levelIndex >= levelDone.length) {
            return "finished";
        }
        int done = levelDone[levelIndex];
        int total = levelTotals[levelIndex];
        if (levelIndex == levelTotals.length - 1
            && done >= total) {
            return "finished";
        }

        StringBuilder sb = new StringBuilder()
            .append(levelNames[levelIndex])
            .append(": ")
            .append(done)
            .append("/");
        // Totals below 10,000 print in full, below 10,000,000 in truncated thousands, else in
        // millions; for example levelIndex 0 with 1200 of 65787 gives "models: 1200/65K".
        if (total < 10000) {
            sb.append(total);
        } else if (total < 10000000) {
            sb.append(total / 1000).append("K");
        } else {
            sb.append(total / 1000000).append("M");
        }
        return sb.toString();
    }

    /**
     * Synchronized round robin; with eight loaders, index 7 is followed by 0.
     */
    public synchronized LegacyCache nextLoader() {
        LegacyCache loader = loaders[loaderIndex];
        loaderIndex = (loaderIndex + 1) % loaders.length;
        return loader;
    }

    /**
     * Static accessors that let other classes reach this instance's flags and methods without a
     * direct reference.
     */
    public static AtomicBoolean closedFlagOf(
        CacheManager cacheManager) {
        return cacheManager.shutdownFlag;
    }

    public static boolean verifyCopy(
        AssetRef key,
        byte[] bytes) {
        return isVerified(key, bytes);
    }

    public static boolean tryStore(
        CacheManager cacheManager,
        CacheFile key,
        byte[] bytes) {
        return cacheManager.writeVerified(key, bytes);
    }

    public static boolean storeRaw(
        CacheManager cacheManager,
        int archiveIndex,
        int index,
        byte[] bytes) {
        return cacheManager.putBytes(
            archiveIndex,
            bytes,
            index);
    }

    public static boolean isVerified(
        AssetRef key,
        byte[] bytes) {
        // Cheap checks come first: null, exact manifest length and archive form before the full
        // verification.
        return bytes != null
            && bytes.length == key.length()
            && ArchiveCodec.isArchive(
                bytes)
            && key.verifyFull(bytes);
    }

    public static boolean isPinnedIndex(
        CacheManager cacheManager,
        int generationId) {
        return cacheManager.isPinned(generationId);
    }

    public static boolean isPinnedEntry(
        CacheManager cacheManager,
        CacheFile key,
        Object token) {
        return cacheManager.isCurrentToken(key, token);
    }

    public static boolean storeBytes(
        CacheManager cacheManager,
        int archiveIndex,
        int index,
        byte[] bytes,
        AssetRef keyData) {
        return cacheManager.storeWithKey(
            archiveIndex,
            index,
            bytes,
            keyData);
    }

    public static DownloadResult fetchResult(
        CacheManager cacheManager,
        int archiveIndex,
        int index,
        AssetRef keyData) {
        int remoteIndex =
            remoteIndex(archiveIndex, index);
        // Music rotates through its own four loaders under the manager's monitor and requests only
        // the shifted index; for example music file 9 is requested as 10.
        if (isMusic(archiveIndex)) {
            LegacyCache loader;
            synchronized (cacheManager) {
                int selected =
                    cacheManager.musicLoaderIndex;
                cacheManager.musicLoaderIndex++;
                if (cacheManager.musicLoaderIndex >= cacheManager.musicLoaders.length)
                    cacheManager.musicLoaderIndex =
                        0;
                loader =
                    cacheManager.musicLoaders[selected];
            }
            return loader.loadAsset(
                Integer.toString(remoteIndex));
        }
        // With metadata, the request uses the data and path recorded in the AssetRef and carries
        // its key.
        if (keyData != null) {
            LegacyCache loader =
                cacheManager.nextLoader();
            return loader.runLoad(
                AssetRef.dataOf(keyData),
                AssetRef.pathOf(keyData),
                false,
                null,
                keyData.key());
        }
        // Otherwise the path is archive/remoteIndex; for example archive 2 file 5 becomes 2/6.
        LegacyCache loader = cacheManager.nextLoader();
        return loader.loadAsset(
            archiveIndex + "/" + remoteIndex);
    }

    public static int clamp(
        int value,
        int maximum) {
        // A maximum of zero or less forces 0, which is how the music count is always reset;
        // negative values also become 0.
        if (maximum <= 0) {
            return 0;
        }
        if (value < 0) {
            return 0;
        }
        return Math.min(value, maximum);
    }

}
