/*
 * The client's side of the cache server. Foreground requests of OnDemandFetcher are fetched at
 * once and handed back through queueDecode; background requests (map prefetch, models, the full
 * download) queue here, regions touched last first, and their bodies are written into the local
 * stores as they arrive (backing.poll()). The full download (ModelLoadTask, mode 2) walks every
 * file type in loadOrder and fetches each file the stores lack or hold with a wrong checksum.
 * The server is reached over HTTP: GET <address><archive path> ("cache/4/12") answers the file's
 * body, 404 a file it does not have; packLoader asks for interface sprites the same way
 * ("Sprites/name.png"). The address is the setting obmedex.cacheServer.
 */
package terrain.cache;

import app.cache.contiguous.ArchiveCodec;
import app.loader.ListEntry;
import app.loader.OnDemandFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public final class AssetStore {
    public static volatile AssetStore instance;
    /** In client mode the full download yields every 4 files instead of every 512. */
    public static boolean clientMode;
    /** File types (archive id + 1) in the order the full download walks them. */
    public static final int[][] loadOrder = { { 4 }, { 1 }, { 2 }, { 5 }, { 3 } };
    /** Archive slot of each file type, as OnDemandFetcher.fetchOrRequest maps them. */
    public static final int[] SLOTS = { 10, 11, 12, 15, 13, 18 };

    public final OnDemandFetcher fetcher;
    public final ArchiveCodec[] slots;
    // the server's address, ending in '/'; null when there is none
    public final String address;
    public final Backing backing = new Backing();
    public final PackLoader packLoader = new PackLoader();
    /** Baked floor textures (Generation reads them before decoding a texture). */
    public final TextureStore store = new TextureStore();
    public final AtomicBoolean closing = new AtomicBoolean();
    public final ExecutorService network = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Obmedex-cache-net");
        thread.setDaemon(true);
        return thread;
    });
    /** True while background requests are accepted. */
    public volatile boolean pending = true;
    public volatile boolean loadingEnabled = true;
    public int modelCount;
    // full download: per type (0-based) the files it has and the first one not yet complete
    public int[] fileCounts = new int[5];
    public int[] startIds = new int[5];
    public volatile int currentTypeIndex;
    public volatile boolean loading;
    public Thread loaderThread;
    public volatile int currentLoad = -1;
    public int steps;
    public int retries;
    /** Bumped by notifyChanged whenever a tracked request ends. */
    public volatile int revision;

    public AssetStore(OnDemandFetcher fetcher, ArchiveCodec[] slots) {
        String address = System.getProperty("obmedex.cacheServer");
        this.fetcher = fetcher;
        this.slots = slots;
        this.address = address == null || address.isEmpty() ? null : address.endsWith("/") ? address : address + "/";
        countFiles();
    }

    /** Takes the file counts from the fetcher's CRC tables, which its init fills. */
    public final void countFiles() {
        int[][] crcs = fetcher.crcTables;
        for (int type = 0; type < 4; type++) {
            fileCounts[type] = crcs[type] == null ? 0 : crcs[type].length;
        }
        modelCount = fileCounts[0];
    }

    public final boolean isOnline() {
        return address != null && !closing.get();
    }

    public final boolean isReady() {
        return isOnline() && modelCount > 0;
    }

    public final void notifyChanged() {
        revision++;
    }

    /** Reads one file from the server: its body, a 5-byte missing sentinel on 404, or IOException. */
    public final byte[] download(int type, int fileId) throws IOException {
        byte[] body = get(OnDemandFetcher.archivePath(type - 1, fileId));
        return body == null ? new byte[] { 0, 1, 2, 3, 4 } : body;
    }

    /** GET of a path under the server's address: the body, null on 404, or IOException. */
    public final byte[] get(String path) throws IOException {
        if (!isOnline()) {
            throw new IOException("cache server offline");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        synchronized (RenderState.lock) {
            RenderState.openConnections.put(connection, Thread.currentThread());
        }
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(20_000);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toByteArray();
            }
        } finally {
            synchronized (RenderState.lock) {
                RenderState.openConnections.remove(connection);
            }
            connection.disconnect();
        }
    }

    /**
     * Fetches a foreground request on the network threads and hands the answer (the file, or the
     * missing sentinel) back to the fetcher. A failed transfer hands nothing back: the fetcher asks
     * again once the request has stalled past its timeout.
     */
    public final void submitRequest(ListEntry entry, boolean foreground, boolean chunkedRange, boolean retry) {
        if (closing.get()) {
            return;
        }
        entry.record("requesting", (chunkedRange ? "range request" : "request") + " attempt " + (entry.attempts + 1));
        network.execute(() -> {
            try {
                byte[] data = download(entry.archiveId + 1, entry.fileId);
                entry.record("received", "network bytes=" + data.length);
                fetcher.queueDecode(entry, data);
            } catch (IOException e) {
                entry.record("network failed", e.getMessage());
            }
        });
    }

    // -- background requests

    public final boolean hasArchive(int type, int fileId) {
        return backing.isQueued(type, fileId) || isStored(type, fileId);
    }

    /** Queues a background download; false when the file is already stored or queued, or the store is offline. */
    public final boolean requestArchive(int type, int fileId, int loadId, boolean urgent, boolean force, boolean model) {
        if (!pending || !isOnline() || fileId < 0 || (!force && hasArchive(type, fileId))) {
            return false;
        }
        return backing.queue(type, fileId, urgent);
    }

    /** Writes what the server sent into the local store of its type. */
    public final boolean store(int type, int fileId, byte[] data) {
        if (data == null || OnDemandFetcher.isMissingSentinel(data)) {
            return false;
        }
        ArchiveCodec slot = slots[SLOTS[type]];
        String generation = CacheGeneration.current();
        if (generation != null && type != 3) {
            return slot.writeGeneration(generation, OnDemandFetcher.archivePath(type - 1, fileId), null, data);
        }
        return slot.writeArchive(fileId, data, data.length);
    }

    // -- the full download

    public final void startLoad(int chunkSize, int loadId) {
        synchronized (this) {
            currentLoad = loadId;
            loaderThread = Thread.currentThread();
        }
        countFiles();
        loading = true;
        retries = 0;
        steps = 0;
        System.out.println("[AssetStore] full download " + loadId + " started, chunk " + chunkSize);
    }

    public final boolean isCurrentLoad(int loadId) {
        return currentLoad == loadId && !closing.get() && !Thread.currentThread().isInterrupted();
    }

    public final void beginStep() {
        steps++;
    }

    /** Foreground requests go first: the walk waits while they are tracked, and yields every chunkSize steps. */
    public final void throttle(int chunkSize, int loadId) {
        try {
            while (isCurrentLoad(loadId) && fetcher.getPendingOnDemandCount() > 0) {
                Thread.sleep(10L);
            }
            if (steps % chunkSize == 0) {
                Thread.sleep(1L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether the server has the file: its CRC entry is set (types 1-4); textures are counted only. */
    public final boolean hasFile(int type, int fileId) {
        int[] crcs = type <= 4 ? fetcher.crcTables[type - 1] : null;
        return crcs == null ? fileId < fileCounts[type - 1] : fileId < crcs.length && crcs[fileId] != 0;
    }

    /** Whether the local store holds the file and, for the types with a CRC table, with the right checksum. */
    public final boolean isStored(int type, int fileId) {
        byte[] data = slots[SLOTS[type]].readArchive(fileId);
        if (data == null) {
            return false;
        }
        int[] crcs = type <= 4 ? fetcher.crcTables[type - 1] : null;
        return crcs == null || fileId < crcs.length && checksumMatches(crcs[fileId], data);
    }

    /** CRC32 over all bytes but the last two (the file's version). */
    public static boolean checksumMatches(int expected, byte[] data) {
        if (data.length < 2) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length - 2);
        return (int) crc.getValue() == expected;
    }

    public final boolean fetch(int type, int fileId, int loadId, boolean keep, boolean verify, boolean urgent) {
        try {
            byte[] data = download(type, fileId);
            int[] crcs = type <= 4 ? fetcher.crcTables[type - 1] : null;
            if (verify && crcs != null && !checksumMatches(crcs[fileId], data)) {
                System.err.println("[AssetStore] checksum mismatch " + type + "-" + fileId);
                return false;
            }
            if (keep && !store(type, fileId, data)) {
                return false;
            }
            markComplete(type, fileId);
            retries = 0;
            return true;
        } catch (IOException e) {
            System.err.println("[AssetStore] fetch " + type + "-" + fileId + " failed: " + e.getMessage());
            return false;
        }
    }

    /** After a failed fetch: waits a second and allows up to three retries in a row. */
    public final boolean waitForRetry(int loadId) {
        if (++retries > 3) {
            return false;
        }
        try {
            Thread.sleep(1_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return isCurrentLoad(loadId);
    }

    /** Files complete in order move the type's start, so a later download resumes after them. */
    public final synchronized void markComplete(int type, int fileId) {
        if (startIds[type - 1] == fileId) {
            startIds[type - 1] = fileId + 1;
        }
    }

    public final void finishType(int type, int loadId) {
        System.out.println("[AssetStore] type " + type + " done to " + startIds[type - 1] + " of "
                + fileCounts[type - 1] + (isCurrentLoad(loadId) ? "" : " (superseded)"));
    }

    /** Forces what the stores wrote to disk. */
    public final void flush() {
        for (ArchiveCodec slot : slots) {
            if (slot != null) {
                try {
                    slot.data.getChannel().force(false);
                    slot.index.getChannel().force(false);
                } catch (IOException e) {
                    System.err.println("[AssetStore] flush: " + e.getMessage());
                }
            }
        }
    }

    public final void close() {
        closing.set(true);
        network.shutdownNow();
    }

    /**
     * Background downloads: queued requests, the most recently touched region's maps first, fetched
     * one at a time on the network threads, and written into the stores by poll().
     */
    public final class Backing {
        public final ArrayDeque<int[]> queued = new ArrayDeque<>();
        public final HashSet<Long> keys = new HashSet<>();
        public final ConcurrentLinkedQueue<Object[]> received = new ConcurrentLinkedQueue<>();
        public boolean running;

        public final synchronized boolean isQueued(int type, int fileId) {
            return keys.contains(((long) type << 32) + fileId);
        }

        public final synchronized boolean queue(int type, int fileId, boolean urgent) {
            if (!keys.add(((long) type << 32) + fileId)) {
                return false;
            }
            if (urgent) {
                queued.addFirst(new int[] { type, fileId });
            } else {
                queued.addLast(new int[] { type, fileId });
            }
            if (!running) {
                running = true;
                network.execute(this::drain);
            }
            return true;
        }

        public final void drain() {
            while (!closing.get()) {
                int[] next;
                synchronized (this) {
                    next = queued.pollFirst();
                    if (next == null) {
                        running = false;
                        return;
                    }
                }
                byte[] data = null;
                try {
                    data = download(next[0], next[1]);
                } catch (IOException e) {
                    System.err.println("[AssetStore] background " + next[0] + "-" + next[1] + ": " + e.getMessage());
                }
                received.add(new Object[] { next, data });
                poll();
                fetcher.wake();
            }
        }

        /** Moves the queued map files of a region (regionX << 8 | regionY) to the front. */
        public final synchronized void touchRegion(int region) {
            for (int type = 0; type < 2; type++) {
                int fileId = fetcher.fileIds == null ? -1 : lookup(type, region);
                if (fileId < 0) {
                    continue;
                }
                for (Iterator<int[]> it = queued.iterator(); it.hasNext();) {
                    int[] request = it.next();
                    if (request[0] == 4 && request[1] == fileId) {
                        it.remove();
                        queued.addFirst(request);
                        break;
                    }
                }
            }
        }

        public final int lookup(int type, int region) {
            char[] index = fetcher.packedIndex;
            int slot = index != null && region < index.length ? index[region] - 1 : -1;
            if (slot < 0) {
                return -1;
            }
            int fileId = type == 0 ? fetcher.unpackedSizes[slot] : fetcher.archiveIds[slot];
            return fileId != 65535 ? fileId : -1;
        }

        /** A foreground request's bytes, stored for the next start; a missing sentinel is not. */
        public final void write(int type, int fileId, byte[] data, int checksum) {
            store(type, fileId, data);
        }

        /** Writes the finished background downloads into the stores. */
        public final void poll() {
            Object[] done;
            while ((done = received.poll()) != null) {
                int[] request = (int[]) done[0];
                store(request[0], request[1], (byte[]) done[1]);
                synchronized (this) {
                    keys.remove(((long) request[0] << 32) + request[1]);
                }
            }
        }
    }

    /**
     * Interface sprites the packaged resources lack: "name.png" is fetched from the server's
     * Sprites/ folder once and kept under its "/Sprites/name.png" key until evict drops it (a copy
     * that failed to decode), so the next load fetches it again. null when the server has none.
     */
    public final class PackLoader {
        public final HashMap<String, byte[]> loaded = new HashMap<>();

        public final byte[] load(String name) throws IOException {
            String key = "/Sprites/" + name;
            synchronized (this) {
                byte[] data = loaded.get(key);
                if (data != null) {
                    return data;
                }
            }
            byte[] data = get(key.substring(1));
            if (data != null) {
                synchronized (this) {
                    loaded.put(key, data);
                }
            }
            return data;
        }

        public final synchronized void evict(String key) {
            loaded.remove(key);
        }
    }
}
