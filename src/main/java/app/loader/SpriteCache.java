/*
 * Keeps downloaded sprite bytes on disk in two stores and serves them by path. The contiguous
 * record store is checked first. Behind it is an append-only legacy pair: a data file, and an
 * index of name and length records whose offsets are running sums. Both kinds of read are checked
 * against the LegacyCache generation backend when one is set. On a miss, loadSprite either fetches
 * synchronously and writes back through append2 or replace, or queues a task on the shared
 * four-thread pool. pendingKeys allows one queued fetch per key across all instances. Each
 * successful read leaves its entry in a per-thread map, so discard can evict exactly what the
 * current thread last used. close cancels outstanding fetches before releasing the files.
 */
package app.loader;

import app.cache.CacheEntry2;
import app.cache.CacheManager;
import app.cache.GenerationCache;
import app.cache.LegacyCache;
import app.cache.contiguous.ArchiveCodec;
import app.cache.contiguous.ContiguousCache;
import app.cache.contiguous.TransferableRecord;
import app.journal.GameClient;
import app.keyinput.SignLink;
import app.passkey.GlConstants;
import app.sprite.WidgetSprite;
import threadcache.ThreadLocalHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SpriteCache implements Closeable {
    /**
     * Keys with a fetch already submitted, shared by every instance; submit skips a key while it
     * is present.
     */
    public static final ConcurrentHashMap.KeySetView pendingKeys = ConcurrentHashMap.newKeySet();
    /**
     * One pool shared by every instance, so at most four fetches run at a time across all of them.
     */
    public static final ExecutorService fetchExecutor = Executors.newFixedThreadPool(4, new NamedThreadFactory(0));
    /**
     * Hashes of sprite paths that loadSprite has already refreshed once; a pinned hash is not
     * refreshed again.
     */
    public static final ConcurrentHashMap.KeySetView pinnedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Per-thread map holding only the entry the thread last read or wrote (a legacy range or a
     * record marker), which discard uses.
     */
    public final ScratchLocal threadEntries = new ScratchLocal(0);
    /**
     * Cleared when opening fails or the index is damaged; append then refuses every write.
     */
    public boolean appendable = true;
    public RandomAccessFile dataFile = null;
    public RandomAccessFile indexFile = null;
    /**
     * Tasks submitted and not yet finished; close loops until this set is empty.
     */
    public final HashSet activeFetches = new HashSet();
    public boolean closing;
    public boolean closed;
    public IOException closeError;
    /**
     * Legacy index in memory: name to a {start, end} byte range in the data file.
     */
    public HashMap entries = null;
    public ContiguousCache records;
    /**
     * Mirrors the count in the index header; append increments it before rewriting the header.
     */
    public int entryCount = 0;

    public SpriteCache() {
        String base = SignLink.getGameDirPath() + "/";

        try {
            // Set before the files are opened, so entries is non-null even when opening fails; an
            // open failure is printed and turns appending off.
            this.entries = new HashMap();
            this.dataFile = new RandomAccessFile(base + "20.pkg", "rw");
            this.indexFile = new RandomAccessFile(base + "20.idx", "rw");
            this.records = new ContiguousCache(new File(new File(base, "obmedex-records-v1"), "20"));
            this.loadIndex();
        } catch (IOException e) {
            // If either file fails to open, records is never assigned, which readRecord allows for
            // by checking for null.
            this.appendable = false;
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds entries from the index file. The layout is a four-byte entry count followed by
     * records of an unsigned-byte name length, the name bytes and a four-byte data length. Each
     * entry's range starts where the previous one ended in the data file, and an empty index file
     * means an empty cache.
     */
    public final void loadIndex() throws IOException {
        HashMap entries = this.entries;
        entries.clear();
        ((Map) this.threadEntries.get()).clear();
        this.entryCount = 0;
        RandomAccessFile index = this.indexFile;
        index.seek(0L);
        if (index.length() == 0L) {
            return;
        }

        long indexLength;
        int declaredCount;
        HashMap<String, long[]> parsed = new HashMap<>();
        long dataLength;
        try {
            indexLength = index.length();
            if (indexLength < 4L) {
                throw invalidIndex("header is incomplete");
            }

            declaredCount = index.readInt();
            // Every record takes at least five bytes (one length byte plus the four-byte size), so
            // the loop is capped by what the file can hold; a 24-byte index allows at most 4
            // records whatever count it declares.
            long maxEntries = (indexLength - 4L) / 5L;
            if (declaredCount < 0) {
                throw invalidIndex("entry count is out of bounds: " + declaredCount);
            }

            dataLength = this.dataFile.length();

            long offset = 0L;
            for (int i = 0; (long) i < Math.min((long) declaredCount, maxEntries); i++) {
                if (indexLength - index.getFilePointer() < 1L) {
                    throw invalidIndex("entry " + i + " identifier length is missing");
                }
                int nameLength = index.readUnsignedByte();
                // The name and its four-byte length must both fit in what is left of the file.
                if (indexLength - index.getFilePointer() < (long) nameLength + 4L) {
                    throw invalidIndex("entry " + i + " is incomplete");
                }

                byte[] nameBytes = new byte[nameLength];
                index.readFully(nameBytes);
                String name = new String(nameBytes, io.PacketBuffer.CHARSET);
                int size = index.readInt();
                // Rejects a range that would run past the data file; comparing offset with
                // dataLength - size avoids overflowing the sum.
                if (size < 0 || offset > dataLength - (long) size) {
                    throw invalidIndex("entry " + i + " data range is invalid: offset=" + offset + " length=" + size + " data=" + dataLength);
                }

                long end = offset + (long) size;
                // A repeated name keeps the later range.
                parsed.put(name, new long[]{offset, end});
                offset = end;
            }
            // Bytes left after the declared records mean an append wrote its record but not its
            // new count, or the file is otherwise damaged.
            if (index.getFilePointer() != indexLength) {
                throw invalidIndex("uncommitted index tail: parsed=" + index.getFilePointer() + " actual=" + indexLength);
            }
            // The ranges must cover the data file exactly, so extra data from an interrupted
            // append is caught here.
            if (offset != dataLength) {
                throw invalidIndex("data length mismatch: indexed=" + offset + " actual=" + dataLength);
            }
        } catch (IOException e) {
            // Keep the entries parsed so far and stop appending to the damaged index.
            entries.putAll(parsed);
            // Here entryCount is the number of distinct names kept, not the header value.
            this.entryCount = parsed.size();
            this.appendable = false;
            System.err.println("[FileLoader]: Ignoring invalid legacy sprite index tail: " + e.getMessage());
            return;
        }

        entries.putAll(parsed);
        this.entryCount = declaredCount;
    }

    public static IOException invalidIndex(String reason) {
        return new IOException(GlConstants.concatBuilder("[FileLoader]: Invalid sprite cache index: ", reason));
    }

    /**
     * Tries the record store first, then the legacy index. A failing legacy read evicts that entry
     * before rethrowing, so the next call misses instead of failing again.
     */
    public final synchronized byte[] readCached(String name) throws IOException {
        if (this.closing) {
            return null;
        } else {
            byte[] record = this.readRecord(name);
            if (record != null) {
                return record;
            } else {
                long[] entry = (long[]) this.entries.get(name);
                if (entry == null) {
                    return null;
                } else {
                    try {
                        return this.readEntry(name, entry);
                    } catch (IOException e) {
                        this.evict(name, entry);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Writes the data bytes at the end of the data file, then the index record, then the new count
     * at the start of the index, and syncs both files. Rewriting the count last commits the entry;
     * a crash before that leaves a tail that loadIndex rejects. Returns false when closing, when
     * not appendable, or when the encoded name is 255 bytes or longer.
     */
    public final boolean append(String key, byte[] data) throws IOException {
        if (this.closing || !this.appendable) {
            return false;
        }
        RandomAccessFile index = this.indexFile;
        // A fresh index gets its four-byte count header before the first record.
        if (index.length() == 0L) {
            index.writeInt(0);
        }
        RandomAccessFile dat = this.dataFile;
        long offset = dat.length();
        int size = data.length;
        byte[] nameBuf = key.getBytes(io.PacketBuffer.CHARSET);
        if (nameBuf.length >= 255) {
            System.err.println("[FileLoader]: Invalid identifier: ".concat(key));
            return false;
        }
        dat.seek(dat.length());
        index.seek(index.length());
        dat.write(data);
        index.writeByte(nameBuf.length);
        index.write(nameBuf);
        index.writeInt(size);
        index.seek(0L);
        ++this.entryCount;
        index.writeInt(this.entryCount);
        dat.getFD().sync();
        index.getFD().sync();
        long[] range = new long[]{offset, offset + (long) size};
        this.entries.put(key, range);
        // Also marks the record under this key stale, as readRecord does when a record fails its
        // check.
        this.records.markStale(key);
        WidgetSprite.completePendingByPath(key);
        return true;
    }

    /**
     * Archive-format data goes to the record store and drops any legacy range for the key. Other
     * data is gzipped into the legacy files, unless the key already has a legacy range, in which
     * case the existing copy counts as success. Empty data or closing returns false, and an I/O
     * failure is printed and returns false.
     */
    public final synchronized boolean append2(String key, byte[] data) {
        if (!this.closing && data.length != 0) {
            try {
                if (ArchiveCodec.isArchive(data)) {
                    this.records.put3("default", key, null, null, null, data);
                    this.entries.remove(key);
                    WidgetSprite.completePendingByPath(key);
                    return true;
                } else if (this.entries.containsKey(key)) {
                    WidgetSprite.completePendingByPath(key);
                    return true;
                } else {
                    return this.append(key, gzip(data));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Drops a cached entry only if it is still the one the caller read. A five-long array starting
     * with Long.MIN_VALUE is a record marker from stashMetadata; anything else is a legacy range
     * and is matched by identity against entries.
     */
    public final synchronized void evict(String key, long[] entry) {
        if (!this.closing) {
            if (entry.length == 5 && entry[0] == Long.MIN_VALUE) {
                // Record entries carry a 32-byte hash that must match before the record is dropped.
                ByteBuffer buffer = ByteBuffer.allocate(32);
                for (int i = 1; i < 5; ++i) {
                    buffer.putLong(entry[i]);
                }

                StringBuilder hex = new StringBuilder(64);
                byte[] bytes = buffer.array();
                int length = bytes.length;
                // Each byte becomes two lowercase hex digits of its unsigned value, so byte -1
                // gives 255 and "ff", and the 32 bytes give 64 characters.
                for (int i = 0; i < length; ++i) {
                    byte b = bytes[i];
                    hex.append(String.format(Locale.ROOT, "%02x", new Object[]{Integer.valueOf(b & 255)}));
                }

                try {
                    this.records.evictIfMatches("default", key, hex.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (this.entries.get(key) == entry) {
                try {
                    this.records.delete("default", key);
                    this.entries.remove(key);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Compare-and-set on the legacy entry: it proceeds only if entries still holds the same array
     * as previous, so when two refreshes race on a key, only the first wins. Archive data moves
     * the key to the record store; other data is gzipped and appended as a new range, leaving the
     * old bytes unreferenced in the data file.
     */
    public final synchronized boolean replace(String code, long[] previous, byte[] data) {
        if (!this.closing && data.length != 0) {
            if (this.entries.get(code) != previous) {
                return false;
            } else {
                try {
                    if (ArchiveCodec.isArchive(data)) {
                        this.records.put3("default", code, null, null, null, data);
                        this.entries.remove(code);
                        WidgetSprite.completePendingByPath(code);
                        return true;
                    } else {
                        this.entries.remove(code);
                        return this.append(code, gzip(data));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Checks the {start, end} range against the current data file, and requires the length to fit
     * an int array, before reading the bytes.
     */
    public final byte[] readEntry(String name, long[] indexEntry) throws IOException {
        long offset = indexEntry[0];
        long end = indexEntry[1];
        long len = end - offset;
        if (len < 0L || len > Integer.MAX_VALUE || end > this.dataFile.length()) {
            throw new IOException("Invalid cached entry for " + name + ": " + offset + "-" + end);
        } else {
            byte[] data = new byte[(int) len];
            this.dataFile.seek(offset);
            this.dataFile.readFully(data);
            GenerationCache backend = LegacyCache.backend;
            CacheEntry2 cacheEntry;
            if (backend == null) {
                cacheEntry = null;
            } else {
                cacheEntry = backend.peek(LegacyCache.normalizeKey(name));
            }
            // When the generation backend knows this name and the stored bytes no longer match,
            // the read fails so callers evict the entry.
            if (cacheEntry != null && !cacheEntry.matchesContent(data)) {
                throw new IOException(GlConstants.concatBuilder("named cache generation changed for ", name));
            } else {
                // Replaces the thread's remembered entry with this range, so a later discard on
                // this thread evicts exactly it.
                Map map = (Map) this.threadEntries.get();
                map.clear();
                map.put(name, indexEntry);
                return data;
            }
        }
    }

    /**
     * Returns a record's bytes or null. With a backend entry, a record whose hash is valid is
     * taken only if it matches the backend's encoded size, checksum and decoded size; otherwise
     * its data is compared with matchesContent. A record that fails is marked stale and reads as a
     * miss, and a hit stashes its 32-byte metadata for discard.
     */
    public final byte[] readRecord(String name) throws IOException {
        if (this.closing) {
            return null;
        }
        ContiguousCache cache = this.records;
        if (cache != null) {
            TransferableRecord rec = (TransferableRecord) cache.get("default", name, null, true);
            if (rec != null) {
                byte[] meta = rec.getSnapshot();
                GenerationCache backend = LegacyCache.backend;
                CacheEntry2 cacheEntry;
                if (backend == null) {
                    cacheEntry = null;
                } else {
                    cacheEntry = backend.peek(LegacyCache.normalizeKey(name));
                }
                byte[] data;
                if (cacheEntry != null) {
                    if (rec.isHashValid()) {
                        data = rec.takeIfMatches(cacheEntry.encodedSize, cacheEntry.checksum, cacheEntry.decodedSize);
                    } else {
                        data = rec.takeData();
                        if (!cacheEntry.matchesContent(data)) {
                            data = null;
                        }
                    }
                } else {
                    data = rec.takeData();
                }
                if (data == null) {
                    this.records.markStale(name);
                    return null;
                }
                this.stashMetadata(name, meta);
                return data;
            }
            // A deleted record also hides the legacy range under that name.
            if (this.records.isDeleted(name)) {
                this.entries.remove(name);
            }
        }
        return null;
    }

    /**
     * Packs the first 32 bytes of meta into a five-long marker: Long.MIN_VALUE followed by four
     * big-endian longs, the form evict recognises and turns back into 64 hex digits. meta shorter
     * than 32 bytes throws BufferUnderflowException.
     */
    public final void stashMetadata(String name, byte[] meta) {
        ByteBuffer buf = ByteBuffer.wrap(meta);
        long word0 = buf.getLong();
        long word1 = buf.getLong();
        long word2 = buf.getLong();
        long word3 = buf.getLong();
        long[] entry = new long[]{Long.MIN_VALUE, word0, word1, word2, word3};
        Map map = (Map) this.threadEntries.get();
        map.clear();
        map.put(name, entry);
    }

    /**
     * Queues a fetch unless the cache is closing or the key is already pending in any instance.
     * The wrapper joins activeFetches before it runs, so close can find and cancel it.
     */
    public final void submit(String key, Runnable task) {
        synchronized (this) {
            if (this.closing || !pendingKeys.add(key)) return;
            CancellableTask wrapper = new CancellableTask(this, key, task);
            this.activeFetches.add(wrapper);
            try {
                fetchExecutor.execute(wrapper);
            } catch (RejectedExecutionException e) {
                CancellableTask.releaseTask(wrapper);
            }
        }
    }

    @Override
    public final void close() throws IOException {
        // The interrupt flag is cleared so the waits below do not end early, and it is restored on
        // every exit.
        boolean interrupted = Thread.interrupted();
        synchronized (this) {
            // Closing from one of this cache's own fetch threads would wait for that thread to
            // finish, so it is refused.
            for (CancellableTask task : (HashSet<CancellableTask>) this.activeFetches) {
                if (CancellableTask.getThread(task) == Thread.currentThread()) {
                    if (interrupted) Thread.currentThread().interrupt();
                    throw sneakyThrow(new IOException("named cache must be closed outside its fetch worker"));
                }
            }
            // A second caller waits for the first close to finish, then returns or rethrows the
            // same stored error.
            while (this.closing && !this.closed) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (this.closed) {
                if (interrupted) Thread.currentThread().interrupt();
                IOException err = this.closeError;
                if (err != null) throw sneakyThrow(err);
                return;
            }
            this.closing = true;
        }

        // Cancels from a snapshot taken outside the lock, so task code needing the monitor can
        // run. It then waits up to 100 ms and repeats until activeFetches is empty.
        while (true) {
            ArrayList snapshot;
            synchronized (this) {
                if (this.activeFetches.isEmpty()) break;
                snapshot = new ArrayList(this.activeFetches);
            }
            for (CancellableTask task : (ArrayList<CancellableTask>) snapshot) {
                CancellableTask.cancel(task);
            }
            synchronized (this) {
                if (this.activeFetches.isEmpty()) break;
                try {
                    this.wait(100L);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        IOException failure;
        // Closes the record store, then the data and index files; the first failure is thrown and
        // later ones are attached as suppressed.
        synchronized (this) {
            failure = null;
            if (this.records != null) {
                try {
                    this.records.close();
                } catch (IOException e) {
                    failure = e;
                }
            }
            RandomAccessFile[] files = new RandomAccessFile[]{this.dataFile, this.indexFile};
            int count = files.length;
            for (int i = 0; i < count; ++i) {
                RandomAccessFile file = files[i];
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        if (failure == null) {
                            failure = e;
                        } else {
                            failure.addSuppressed(e);
                        }
                    }
                }
            }
            // Storing the outcome and notifying wakes any close callers waiting above.
            this.closeError = failure;
            this.closed = true;
            this.notifyAll();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure != null) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Returns a sprite's decoded bytes for a path that is normalized and prefixed with /Sprites/.
     * pinHash hashes the path without its leading slash: "a//b.png" becomes "/Sprites/a/b.png",
     * and pinHash is "Sprites/a/b.png".hashCode(). Hits return at once unless a refresh is due.
     * With async fetching it queues a CacheLoadTask and returns null; otherwise it fetches now and
     * returns the fetched data even if storing it failed.
     */
    public final byte[] loadSprite(String name) throws IOException {
        name = "/Sprites/" + normalizePath(name);
        int pinHash = (name.startsWith("/") ? name.substring(1) : name).hashCode();
        boolean refresh;
        long[] entry;
        synchronized (this) {
            if (this.closing) return null;
            // Sprites listed in the shared set are fetched again once, even when cached.
            refresh = !pinnedKeys.contains(pinHash) && ThreadLocalHolder.sharedSet.contains(pinHash);
            byte[] cachedData = this.readRecord(name);
            if (cachedData != null && !refresh) {
                return gunzip(cachedData);
            } else {
                entry = (long[]) this.entries.get(name);
                if (entry != null && !refresh) {
                    try {
                        return gunzip(this.readEntry(name, entry));
                    } catch (IOException e) {
                        // A failed legacy read evicts the entry and falls through to fetching.
                        this.evict(name, entry);
                    }
                }
            }
        }

        if (GameClient.asyncFetch) {
            this.submit(name, new CacheLoadTask(this, name, refresh, entry, pinHash));
        } else {
            byte[] fetched = CacheManager.instance.loadLegacy(name);
            // A refresh with an existing range goes through replace, so a concurrent write to the
            // key is not overwritten; otherwise append2 stores the data.
            if (fetched != null && (refresh && entry != null ? this.replace(name, entry, fetched) : this.append2(name, fetched))) {
                // Pinning only after a successful store keeps the refresh to once.
                if (refresh) pinnedKeys.add(pinHash);
                synchronized (this) {
                    if (ArchiveCodec.isArchive(fetched)) {
                        try {
                            // SHA-256 yields exactly 32 bytes, the size stashMetadata reads, so
                            // the thread's marker carries the hash form evict uses for records.
                            byte[] hash = MessageDigest.getInstance("SHA-256").digest(fetched);
                            this.stashMetadata(name, hash);
                        } catch (NoSuchAlgorithmException e) {
                            throw new AssertionError(e);
                        }
                    }
                    // For non-archive data, the new legacy range replaces the thread's remembered
                    // entry; archive data has no range here.
                    long[] written = (long[]) this.entries.get(name);
                    if (written != null) ((Map) this.threadEntries.get()).put(name, written);
                }
            }
            return gunzip(fetched);
        }
        return null;
    }

    /**
     * Non-blocking lookup that returns cached decoded bytes or null and never fetches on the
     * calling thread. A record that fails to read is deleted, a failing legacy range is evicted,
     * and any miss queues a PreloadTask.
     */
    public final byte[] peekSprite(String name) {
        name = "/Sprites/" + normalizePath(name);
        (name.startsWith("/") ? name.substring(1) : name).hashCode();

        synchronized (this) {
            if (this.closing) {
                return null;
            } else {
                try {
                    byte[] cached = this.readRecord(name);
                    if (cached != null) return gunzip(cached);
                } catch (IOException readError) {
                    try {
                        this.records.delete("default", name);
                    } catch (IOException deleteError) {
                        deleteError.addSuppressed(readError);
                    }
                }
                long[] entry = (long[]) this.entries.get(name);
                if (entry != null) {
                    try {
                        return gunzip(this.readEntry(name, entry));
                    } catch (IOException e) {
                        this.evict(name, entry);
                    }
                }
            }
        }
        this.submit(name, new PreloadTask(this, name));
        return null;
    }

    public final void discard(String key) {
        synchronized (this) {
            if (this.closing) return;
            // Acts only when the calling thread's remembered entry is for this key. That entry is
            // taken out of the thread's map and passed to evict, which drops it only if the store
            // still holds that same entry.
            long[] cached = (long[]) ((Map) this.threadEntries.get()).remove(key);
            if (cached == null) return;
            this.evict(key, cached);
        }
    }

    public static boolean isGzip(byte[] data) {
        // -117 is the signed form of 0x8b, so this is the same two-byte gzip magic that
        // Archive.isValidArchive tests.
        return data != null && data.length >= 2 && data[0] == 31 && data[1] == -117;
    }

    /**
     * Archive-format data is decoded by ArchiveCodec, gzip data is inflated, and anything else is
     * returned unchanged.
     */
    public static byte[] gunzip(byte[] data) throws IOException {
        if (ArchiveCodec.isArchive(data)) return ArchiveCodec.decodeArchive(67108864, data);
        if (!isGzip(data)) {
            return data;
        } else {
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(data));
            // Starting capacity is four times the input, kept between 1024 and 8388608 bytes: 100
            // bytes gives 1024, 1,000,000 gives 4,000,000, and 3,000,000 is capped at 8,388,608.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, Math.min(8388608, data.length * 4)));
            byte[] chunk = new byte[8192];

            while (true) {
                int read = gzipInputStream.read(chunk);
                if (read == -1) break;
                buffer.write(chunk, 0, read);
            }

            gzipInputStream.close();
            return buffer.toByteArray();
        }
    }

    public static byte[] gzip(byte[] data) throws IOException {
        // Only plain data is compressed; gzip or archive input is returned as is, so data is never
        // wrapped twice and gunzip reverses either form.
        if (!isGzip(data) && !ArchiveCodec.isArchive(data)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output);
            gzipOutputStream.write(data);
            gzipOutputStream.finish();
            gzipOutputStream.close();
            return output.toByteArray();
        } else {
            return data;
        }
    }

    /**
     * Collapses runs of slashes to one and strips leading slashes, keeping a trailing slash:
     * "//a///b/" becomes "a/b/". Null or empty input gives "".
     */
    public static String normalizePath(String path) {
        if (path != null && path.length() != 0) {
            StringBuilder result = new StringBuilder(path.length());
            boolean lastSlash = false;

            for (int i = 0; i < path.length(); ++i) {
                char c = path.charAt(i);
                if (c == '/') {
                    if (lastSlash) continue;
                    lastSlash = true;
                } else {
                    lastSlash = false;
                }
                result.append(c);
            }

            while (result.length() > 0 && result.charAt(0) == '/') {
                result.deleteCharAt(0);
            }
            return result.toString();
        } else {
            return "";
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
