/*
 * Serves cache files (models, animations, music, maps, textures) requested by other threads, and
 * prefetches and prepares map data around the player. request() registers an entry keyed by
 * archive and file and hands it to the worker, which runs processLoop(): drainRequests() reads the
 * local cache or submits a network request through AssetStore, queueDecode() and drainDecoded()
 * unpack LZ4, gzip or raw bytes, and pollReady() gives results back to callers. updatePrefetch()
 * and prefetchMaps() warm the map files of the 3x3 regions ahead of the player. scheduleRegion()
 * and maintainMapPages() prepare map pages one at a time on SystemInfo.gameExecutor. init() must
 * run before the worker starts; monitor, requestsByKey and decodeLock guard the state shared
 * between threads.
 */
package app.loader;

import app.base.DeviceKeyCallback;
import app.input.SystemInfo;
import app.journal.GameClient;
import app.launcher.AppServices;
import app.render2.Camera;
import app.render2.LightBuffer;
import app.render2.SceneObjectManager;
import app.scene.MapRegionLoader;
import app.io.ByteReader;
import app.cache.contiguous.ArchiveCodec;
import terrain.cache.AssetStore;
import terrain.cache.CacheGeneration;
import terrain.cache.RenderState;
import app.base.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * The worker thread runs run(); request, pollReady, updatePrefetch, scheduleRegion and shutdown
 * are called from other threads and only touch volatile fields, the blocking queues or state held
 * under a lock.
 */
public final class OnDemandFetcher implements Runnable {

   // the client that owns the cache archives
   public GameClient cacheStore;
   // maps a region key to its 1-based slot in the map index tables
   public volatile char[] packedIndex;
   // map files to prefetch, each tagged with its type in the top byte; replaced,
   // never modified in place
   public volatile int[] activeKeys = EMPTY_INTS;
   // map page slots mapped to the absolute time (ms) before which they are not
   // tried again
   public final HashMap<Integer, Long> retryAfter = new HashMap<>();
   // cleared to stop the worker loop
   public volatile boolean running = true;
   // scratch buffer for gzip decoding, grown up to 16 MiB
   public byte[] decodeBuffer = new byte[999999];
   /**
    * One byte per model id, filled by init from model_index and as long as the model CRC table.
    */
   public byte[] modelIndex;
   // tracked requests by key; an entry is removed once its result is polled
   public final HashMap<Long, ListEntry> requestsByKey = new HashMap<>();
   /**
    * Set once by shutdown(). It makes run() return before registering, stops queueDecode from
    * publishing, and silences the exception logging in processLoop.
    */
   public volatile boolean shutdownRequested;
   /**
    * Each foreground request takes the next serial. pollReady and notifyStatus compare serials, so
    * a late result for a replaced request cannot end or overwrite the newer one.
    */
   public int requestSeq = 0;
   // the worker thread while run() is active
   public Thread worker;
   /**
    * Guards worker and the shutdown flags, and is the object processLoop waits on; wake() and
    * shutdown() notify it.
    */
   public final Object monitor = new Object();
   /**
    * Index 0 holds model CRCs, 1 animation, 2 midi and 3 map; init replaces index 3 with the CRCs
    * from the map index.
    */
   public final int[][] crcTables = new int[4][];
   /**
    * Per map index slot, the region key (regionX << 8 | regionY) that lookupFileIndex compares
    * against when packedIndex is null.
    */
   public int[] fileIds;
   /**
    * File id returned by lookupFileIndex for type 0; 65535 means no file.
    */
   public int[] unpackedSizes;
   /**
    * File id returned by lookupFileIndex for any type other than 0; 65535 means no file.
    */
   public int[] archiveIds;
   public int[] midiIds;

   public OnDemandFetcher() {
      ListHead head = new ListHead();
      head.next = head;
      head.prev = head;
   }

   /**
    * Returns the next finished entry, or null when none is waiting. The entry is always returned,
    * but only a completion whose key and serial still match the tracked request removes that
    * request, logs it and notifies AssetStore. For example, if archive 0 file 7 finished as serial
    * 3 and was then requested again as serial 4, serial 3's result is still returned, while serial
    * 4 stays tracked.
    */
   public final ListEntry pollReady() {
      ListEntry entry = completedRequests.poll();
      boolean changed = false;
      if (entry != null) {
         synchronized (requestsByKey) {
            // Only the completion of the request that is still tracked ends it.
            ListEntry current = requestsByKey.get(entry.key);
            if (current != null && current.serial == entry.serial) {
               requestsByKey.remove(entry.key);
               // A result counts as failed when it has no bytes, when decode set failed, or when
               // it is the five-byte missing sentinel.
               boolean failed = entry.data == null
                     || entry.failed || isMissingSentinel(entry.data);
               logEvent(current,
                     failed ? ("failed: " + current.detail)
                           : ("ready in " + (System.currentTimeMillis() - current.createdAt) + "ms"));
               if (failed) {
                  logFailure(current, "terminal", current.detail);
               }
               changed = true;
            }
         }
      }
      // The store is notified after the requestsByKey lock is released, so its listeners never run
      // while that lock is held.
      if (changed) {
         AssetStore store = AssetStore.instance;
         if (store != null)
            store.notifyChanged();
      }
      return entry;
   }

   /**
    * processLoop takes its entries each pass to advance their staleTicks.
    */
   public final AppServices recentlyUsed = new AppServices(5);

   /**
    * Filled by drainDecoded on the worker thread and drained by pollReady on the caller's thread.
    */
   public final LinkedBlockingQueue<ListEntry> completedRequests = new LinkedBlockingQueue<>();

   /**
    * Maximum heap size, read once at class load. It feeds memoryTier below: a 2 GiB heap gives
    * tier 8, an 8 GiB heap gives 32, capped to 25, and a 768 MiB heap gives 0, which turns off all
    * map page work.
    */
   public static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
   // 0 below 1 GiB of heap, else one level per 256 MiB, at most 25
   public static final int memoryTier =
         MAX_MEMORY >= 1024L * 1024L * 1024L
               ? (int) Math.min(25L, MAX_MEMORY / (256L * 1024L * 1024L)) : 0;

   /**
    * Compared against the headroom from usedMemory(). For example, a 1 GiB heap gives min(384,
    * 256) = 256 MiB, and a 4 GiB heap gives 384 MiB.
    */
   public static long memoryLimit() {
      // 384 MiB or a quarter of the heap, whichever is smaller
      return Math.min(384L << 20, MAX_MEMORY / 4L);
   }

   /**
    * The type is archiveId + 1, and the file index is shifted up by one except for types 0 and 5.
    * For example, archiveId 3 with file 10 gives type 4 and index 11, while archiveId 4 with file
    * 10 gives type 5 and index 10.
    */
   public static String archivePath(int archiveId, int fileId) {
      int type = archiveId + 1;
      return StringUtil.format(type, type != 0 && type != 5 ? fileId + 1 : fileId, "cache/", "/");
   }

   /** Requests shutdown and wakes the worker so no caller blocks forever on wait(). */
   public final void shutdown() {
      Thread worker;
      // The flags are set and worker is read under monitor, so run() either sees shutdownRequested
      // before it registers, or its thread is captured here and interrupted.
      synchronized (this.monitor) {
         this.shutdownRequested = true;
         this.running = false;
         worker = this.worker;
         this.monitor.notifyAll();
      }
      // Both calls synchronize on this rather than monitor, so they run after the monitor is
      // released.
      clearPrefetch();
      clearRegion();
      // A thread never interrupts itself when the worker calls shutdown.
      if (worker != null && worker != Thread.currentThread()) {
         RenderState.interruptThread(worker);
      }
   }

   /**
    * Returns headroom, which is the maximum heap minus the heap currently in use. For example, a
    * max of 2048 MiB with 1024 MiB total and 300 MiB free gives 2048 - 724 = 1324 MiB. Callers
    * skip work when this falls below a threshold.
    */
   public static long usedMemory() {
      Runtime runtime = Runtime.getRuntime();
      return MAX_MEMORY - (runtime.totalMemory() - runtime.freeMemory());
   }

   /**
    * Each pass waits briefly, then processes requests, map prefetch, map pages and entry aging in
    * that order. An exception ends only the current pass; the loop stops when running is cleared
    * or the thread is interrupted.
    */
   public final void processLoop() {
      while (this.running) {
         try {
            // Wait time in milliseconds: 20 ms while archive slot 10 is absent, 50 ms once it is
            // loaded.
            int count = this.cacheStore.archiveSlots[10] == null ? 20 : 50;
            try {
               synchronized (this.monitor) {
                  // Sleep only while every pending entry is finished or already
                  // waiting on the network.
                  while (this.running && this.incomingRequests.isEmpty()
                        && this.decodedQueue.isEmpty()
                        && this.pendingRequests.stream().allMatch(entry -> entry.done || entry.networkRequested)) {
                     // The wait happens at most once per pass, and wake() can end it early. The
                     // pass then runs even on timeout, so network timeouts and page deadlines are
                     // rechecked regularly.
                     this.monitor.wait(count);
                     break;
                  }
               }
            } catch (InterruptedException ex) {
               // The interrupt flag is restored before the loop ends, so awaitWorker and shutdown
               // see the thread stop.
               Thread.currentThread().interrupt();
               return;
            }
            // Checked again after waking, because shutdown clears running and then notifies.
            if (!this.running) {
               return;
            }
            drainRequests();
            prefetchMaps();
            maintainMapPages();
            // Age the foreground entries; if there are none, age every entry.
            ListEntry listentry = (ListEntry) recentlyUsed.takeNode();
            boolean closedUi = false;
            for (; listentry != null; listentry = (ListEntry) recentlyUsed.takeFreeNode()) {
               if (listentry.foreground) {
                  // The counter cycles from 0 to 51 and back to 0, so it stays within 0..50
                  // between passes.
                  listentry.staleTicks++;
                  if (listentry.staleTicks > 50) {
                     listentry.staleTicks = 0;
                  }
                  closedUi = true;
               }
            }
            if (!closedUi) {
               listentry = (ListEntry) recentlyUsed.takeNode();
               while (listentry != null) {
                  listentry.staleTicks++;
                  if (listentry.staleTicks > 50) {
                     listentry.staleTicks = 0;
                  }
                  listentry = (ListEntry) recentlyUsed.takeFreeNode();
                  closedUi = true;
               }
            }
            if (closedUi) {
               if (++idleTicks > 750) {
                  try {
                     // raises a NullPointerException that is swallowed here
                     throw null;
                  } catch (Exception e) {
                  }
               }
            } else {
               // idleTicks counts consecutive passes in which recentlyUsed yielded an entry, and
               // restarts at zero on a pass where it yielded none.
               idleTicks = 0;
            }
            int stage = GameClient.animationMarker;
         } catch (Exception e) {
            // During shutdown, failures such as interrupted reads are expected and are not logged.
            if (!this.shutdownRequested) {
               e.printStackTrace();
               SystemInfo.logError("od_ex " + e.getMessage());
            }
         }
      }
   }

   /**
    * Labels the archive ids used in requests; the same ids 0..4 are mapped to archive slots 11,
    * 12, 15, 13 and 18 in fetchOrRequest.
    */
   public static String typeName(int type) {
      switch (type) {
         case 0: return "model";
         case 1: return "animation";
         case 2: return "music";
         case 3: return "map";
         case 4: return "texture";
         default: return "archive " + type;
      }
   }

   /**
    * Serialises decode(), which reuses decodeBuffer, across the worker (drainDecoded,
    * prefetchMaps) and the executor tasks (loadMapArchive).
    */
   public final Object decodeLock = new Object();
   /**
    * Copies of entries whose bytes have arrived, waiting for drainDecoded.
    */
   public final LinkedBlockingQueue<ListEntry> decodedQueue = new LinkedBlockingQueue<>();
   /**
    * Holds at most 40 events and 80 failures, because logEvent and logFailure drop the oldest
    * first.
    */
   public final ArrayDeque<String> recentEvents = new ArrayDeque<>(40);
   public final ArrayDeque<String> recentFailures = new ArrayDeque<>(80);

   /**
    * Matches only an array of exactly five bytes 0, 1, 2, 3, 4; any other length never matches.
    */
   public static boolean isMissingSentinel(byte[] bytes) {
      return bytes != null && bytes.length == 5 && bytes[0] == 0 && bytes[1] == 1
            && bytes[2] == 2 && bytes[3] == 3 && bytes[4] == 4;
   }

   /**
    * Must run before the worker exists. It fills the CRC tables, the model, map and midi indexes,
    * then sets cacheStore and running and only after that starts the loader thread.
    */
   public final void init(Archive js5, GameClient client2) {
      // Read the four CRC tables before the worker thread is started.
      String[] crcKeys = { "model_crc", "anim_crc", "midi_crc", "map_crc" };
      for (int i = 0; i < 4; i++) {
         byte[] data = js5.getByName(crcKeys[i]);
         // Each CRC takes four bytes, and trailing bytes are dropped: a 10-byte file gives 2
         // entries.
         int count = data.length / 4;
         ByteReader buffer = new ByteReader(data);
         crcTables[i] = new int[count];
         for (int j = 0; j < count; j++) {
            crcTables[i][j] = buffer.readInt();
         }
      }

      // The model index is sized by the model CRC table and padded with zeros.
      byte[] tempModelIndex = js5.getByName("model_index");
      int modelCount = crcTables[0].length;
      modelIndex = new byte[modelCount];
      for (int i = 0; i < modelCount; i++) {
         // For example, 1000 model CRCs and a 900-byte model_index leave entries 900..999 at zero;
         // a longer index is cut off at 1000.
         modelIndex[i] = i < tempModelIndex.length ? tempModelIndex[i] : (byte) 0;
      }

      // Read the map index
      DeviceKeyCallback mapIndex = new DeviceKeyCallback(js5);
      // Replaces the map CRC table read from map_crc above with the one carried by the map index.
      crcTables[3] = DeviceKeyCallback.getCrcs(mapIndex);
      int hashCount = DeviceKeyCallback.getHashes(mapIndex).length;
      int[] _id = DeviceKeyCallback.getValues(mapIndex);
      int[] _size = DeviceKeyCallback.getSlots(mapIndex);
      int[] _hash = DeviceKeyCallback.getHashes(mapIndex);
      char[] _slot = DeviceKeyCallback.getChars(mapIndex);

      // packedIndex is assigned last, after the slot arrays it points into.
      fileIds = _id;
      unpackedSizes = _size;
      archiveIds = _hash;
      packedIndex = _slot;
      // midiIds is filled from midi_index, read as shorts.
      byte[] tempMidiIndex = js5.getByName("midi_index");
      ByteReader midiBuffer = new ByteReader(tempMidiIndex);
      int midiCount = tempMidiIndex.length / 2;
      midiIds = new int[midiCount];
      for (int i = 0; i < midiCount; i++) {
         midiIds[i] = midiBuffer.readShort();
      }

      // cacheStore is set before the thread starts, because drainRequests and the map code
      // dereference it.
      this.cacheStore = client2;
      this.running = true;
      GameClient.startLoader(this, 2);
   }

   // Records a stage on the tracked entry, but only while it is still the
   // request with the same key and serial, so stale completions cannot
   // overwrite a newer state.
   public final void notifyStatus(ListEntry entry, String stage, String reason) {
      synchronized (requestsByKey) {
         ListEntry current = requestsByKey.get(entry.key);
         if (current != null && current.serial == entry.serial) {
            current.record(stage, reason);
         }
      }
   }

   // decoded map archives by file id, least recently used first
   public final LinkedHashMap<Integer, byte[]> mapCache = new LinkedHashMap<>(32, 0.75F, true);
   /**
    * Sum of the lengths held in mapCache, kept at or below 4 MiB by loadMapArchive.
    */
   public int cachedBytes;
   /**
    * The region seen by the previous maintainMapPages call; a difference means the pages must be
    * reconciled.
    */
   public MapRegion lastRegion;
   /**
    * Incremented by clearRegion and copied into each new region as its version, so pages started
    * for a cleared region are recognised and dropped.
    */
   public int regionEpoch;
   /**
    * Published snapshot of residentMap's values; it is replaced, never changed in place, so other
    * threads can read it without locking.
    */
   public volatile Camera[] residentRegions = EMPTY_REGIONS;
   public static final Camera[] EMPTY_REGIONS = new Camera[0];
   /**
    * Prepared pages by slot in insertion order; only the worker thread touches it.
    */
   public final LinkedHashMap<Integer, Camera> residentMap = new LinkedHashMap<>();
   /**
    * At most one page in preparation. Its source is the executor Future, key is the loader, slot
    * is the page, and count is the region version at creation.
    */
   public ExpiringEntry pendingMapPage;
   /**
    * Limits page starts to one every 80 ms.
    */
   public long nextRegionCheck;
   public volatile MapRegion region;
   /**
    * scheduleRegion ignores calls until this time; it is set 5 s ahead when headroom runs low.
    */
   public volatile long regionBackoffUntil;
   /**
    * Set when page preparation ran out of memory; from then on scheduleRegion refuses every
    * region.
    */
   public volatile boolean outOfMemory;

   /**
    * x and y are tile coordinates in 0..16383. Calls are ignored below memory tier 1, after an
    * out-of-memory, during backoff, or before init.
    */
   public final synchronized void scheduleRegion(int x, int y, int radius, int clientBaseX, int clientBaseY) {
      if (memoryTier == 0 || outOfMemory || System.currentTimeMillis() < regionBackoffUntil
            || fileIds == null || x < 0 || y < 0 || x > 16383 || y > 16383) {
         return;
      }
      // Snaps to the centre of the 8-tile block: x = 1003 becomes 1000 + 4 = 1004.
      x = (x & ~7) + 4;
      y = (y & ~7) + 4;
      // The radius is clamped at 0, then to half of GameClient.maxBudget, then 4 is added. For
      // example, radius 10 with a large maxBudget gives 14.
      int budget = Math.max(0, radius);
      budget = Math.min(GameClient.maxBudget(Integer.MAX_VALUE) / 2, budget) + 4;
      String generation = CacheGeneration.current();
      MapRegion current = region;
      // A change of cache generation drops the old region, because its pages came from other data.
      if (current != null && !Objects.equals(current.name, generation)) {
         clearRegion();
         current = null;
      }
      // A new region is only started while enough memory is free.
      if (current == null && usedMemory() < memoryLimit()) {
         return;
      }
      // An identical request keeps the current region and does not wake the worker.
      if (current != null && current.centerX == x && current.centerY == y
            && current.radius == budget && current.baseX == clientBaseX
            && current.baseY == clientBaseY) {
         return;
      }
      // The new region takes the current regionEpoch as its version.
      region = new MapRegion(x, y, budget, clientBaseX, clientBaseY,
            regionEpoch, generation);
      wake();
   }

   /**
    * Executor tasks use this to check that their slot is still wanted. It is true only for the
    * same version, a covered slot and an unchanged cache generation.
    */
   public final boolean regionQueued(int slot, int version) {
      MapRegion current = region;
      return current != null && current.version == version && current.contains(slot)
            && Objects.equals(current.name, CacheGeneration.current());
   }

   public final void wake() {
      synchronized (monitor) {
         monitor.notifyAll();
      }
   }

   /**
    * When a generation record exists for the path, that record alone decides. Otherwise a CRC32 of
    * the data is compared to crcTables[3][fileId]. For example, 100 bytes are checked over their
    * first 98. An id out of range or fewer than two bytes gives false.
    */
   public final boolean verifyCrc(int fileId, byte[] data) {
      String path = archivePath(3, fileId);
      if (CacheGeneration.exists(path)) {
         return CacheGeneration.matches(path, data);
      }
      int[] checksums = crcTables[3];
      if (checksums == null || fileId < 0 || fileId >= checksums.length) {
         return false;
      }
      int index = checksums[fileId];
      if (data == null || data.length < 2) {
         return false;
      }
      // the last two bytes are not covered by the checksum
      int location = data.length - 2;
      CRC32 crc = new CRC32();
      crc.update(data, 0, location);
      return (int) crc.getValue() == index;
   }

   /**
    * Entries being worked on by the worker; only the worker thread touches it.
    */
   public final ArrayDeque<ListEntry> pendingRequests = new ArrayDeque<>();
   /**
    * Thread-safe handoff from request() to the worker.
    */
   public final LinkedBlockingQueue<ListEntry> incomingRequests = new LinkedBlockingQueue<>();

   /**
    * Counts every tracked request until pollReady removes it, including finished ones not yet
    * polled.
    */
   public final int getPendingOnDemandCount() {
      synchronized (requestsByKey) {
         return requestsByKey.size();
      }
   }

   /**
    * Requires init, since crcTables[0] is null before it runs.
    */
   public final int getModelCount() {
      return crcTables[0].length;
   }

   /**
    * Returns a copy, so callers can iterate it without holding the lock; sorting by serial gives
    * request order.
    */
   public final ArrayList<ListEntry> snapshotRequests() {
      synchronized (requestsByKey) {
         ArrayList<ListEntry> list = new ArrayList<>(requestsByKey.values());
         list.sort(Comparator.comparingInt(entry -> entry.serial));
         return list;
      }
   }

   /**
    * Note the argument order is (type, regionY, regionX). The key is regionX << 8 + regionY, so
    * region 50,50 gives 12850. packedIndex stores slot + 1, with 0 meaning no slot. Without
    * packedIndex, fileIds is scanned linearly. Type 0 reads unpackedSizes and other types read
    * archiveIds.
    */
   public final int lookupFileIndex(int type, int regionY, int regionX) {
      int key = (regionX << 8) + regionY;
      AssetStore store = AssetStore.instance;
      if (store != null) {
         store.backing.touchRegion(key);
      }
      char[] index = this.packedIndex;
      if (index != null) {
         int slot;
         if (key >= 0 && key < index.length) {
            slot = index[key] - 1;
         } else {
            slot = -1;
         }
         if (slot < 0) {
            return -1;
         }
         int fileId = type == 0 ? unpackedSizes[slot] : archiveIds[slot];
         // 65535 marks a missing file
         return fileId != 65535 ? fileId : -1;
      }
      for (int slot = 0; slot < this.fileIds.length; slot++) {
         if (this.fileIds[slot] == key) {
            int fileId = type == 0 ? unpackedSizes[slot] : archiveIds[slot];
            return fileId != 65535 ? fileId : -1;
         }
      }
      return -1;
   }

   /**
    * x and y are tile coordinates. Nothing happens while the position stays in the same 8-tile
    * block. Otherwise up to 18 file ids are collected for the 3x3 regions around the point, two
    * types per region, and published as a new activeKeys array.
    */
   public final void updatePrefetch(int x, int y, boolean moving) {
      if (fileIds == null || x < 0 || y < 0) {
         return;
      }
      int previousX = lastX;
      if (x >> 3 == previousX >> 3 && y >> 3 == lastY >> 3) {
         return;
      }
      // While moving in small steps, look one step ahead in the direction of travel.
      boolean lookAhead = moving && previousX >= 0 && Math.abs(x - previousX) <= 32
            && Math.abs(y - lastY) <= 32;
      // For example, moving from x = 3200 to 3208 gives signum 1, so aheadX = 3240 and the centre
      // region x = 3240 >> 6 = 50.
      int aheadX = (lookAhead ? Integer.signum(x - lastX) * 32 : 0) + x;
      int aheadY = (lookAhead ? Integer.signum(y - lastY) * 32 : 0) + y;
      lastX = x;
      lastY = y;
      int[] keys = new int[18];
      int[] offsets = {0, -1, 1};
      int count = 0;
      for (int i = 0; i < 3; i++) {
         int offsetX = offsets[i];
         for (int j = 0; j < 3; j++) {
            int offsetY = offsets[j];
            int regionX = (aheadX >> 6) + offsetX;
            int regionY = (aheadY >> 6) + offsetY;
            if (regionX >= 0 && regionY >= 0 && regionX <= 255 && regionY <= 255) {
               AssetStore store = AssetStore.instance;
               if (store != null) {
                  store.backing.touchRegion(regionX << 8 | regionY);
               }
               for (int type = 0; type < 2; type++) {
                  int fileId = lookupFileIndex(type, regionY, regionX);
                  if (fileId >= 0) {
                     // The top byte tags the type, and prefetchMaps reads it back with >>> 24 and
                     // & 0xFFFFFF, so file ids must fit in 24 bits.
                     keys[count] = fileId | type << 24;
                     count++;
                  }
               }
            }
         }
      }
      // A fresh array is published, so prefetchMaps detects the change by reference.
      activeKeys = Arrays.copyOf(keys, count);
      wake();
   }

   /**
    * The key puts archiveId in the high 32 bits: archive 2, file 5 gives 0x200000005. A negative
    * fileId is ignored. An existing entry absorbs the call (and becomes urgent if still pending)
    * unless it is done and useRange is true; only then is it replaced with a new serial.
    */
   public final void request(int archiveId, int fileId, boolean useRange, boolean urgent) {
      if (fileId < 0) {
         return;
      }
      synchronized (requestsByKey) {
         final long key = ((long) archiveId << 32) + fileId;
         ListEntry entry = requestsByKey.get(key);
         if (entry != null && (!entry.done || !useRange)) {
            if (urgent && !entry.done) {
               entry.urgent = true;
            }
            return;
         }
         entry = new ListEntry();
         entry.archiveId = archiveId;
         entry.fileId = fileId;
         entry.foreground = true;
         entry.key = key;
         entry.serial = requestSeq++;
         entry.urgent = urgent;
         entry.tracked = true;
         entry.record("queued", "foreground request #" + entry.serial);
         // The entry is queued and mapped inside one lock, so pollReady and snapshotRequests never
         // see half of it.
         incomingRequests.add(entry);
         requestsByKey.put(key, entry);
      }
      // The worker is woken after the lock is released.
      wake();
   }

   /**
    * Repeatedly interrupts the worker and joins for 100 ms until run() clears worker. It returns
    * at once when there is no worker or when called from the worker, and re-raises any interrupt
    * received while waiting.
    */
   public final void awaitWorker() {
      boolean interrupted = false;
      while (true) {
         Thread thread;
         synchronized (monitor) {
            thread = worker;
         }
         if (thread == null || thread == Thread.currentThread()) {
            break;
         }
         RenderState.interruptThread(thread);
         try {
            thread.join(100L);
         } catch (InterruptedException exception) {
            interrupted = true;
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Last tile position used by updatePrefetch; -1 means none, so the next call always recomputes.
    */
   public int lastX = -1;
   public int lastY = -1;
   public int cursor = -1;

   /**
    * Bumping generation makes prefetchMaps discard carried-over progress even if the same keys
    * come back.
    */
   public final synchronized void clearPrefetch() {
      generation++;
      activeKeys = EMPTY_INTS;
      lastY = -1;
      lastX = -1;
   }

   /**
    * Does nothing when no region is set. Bumping regionEpoch invalidates any pending page.
    * residentRegions empties at once for readers, while the worker clears residentMap on its next
    * maintainMapPages pass.
    */
   public final synchronized void clearRegion() {
      if (region == null) {
         return;
      }
      regionEpoch++;
      region = null;
      residentRegions = EMPTY_REGIONS;
      wake();
   }

   /**
    * The bytes go to the backing store first. Under the entry's lock, a copy carrying the key,
    * serial, flags and data is queued once. Marking the original done makes later calls no-ops and
    * lets drainRequests drop it.
    */
   public final void queueDecode(ListEntry entry, byte[] data) {
      if (shutdownRequested) {
         return;
      }
      AssetStore store = AssetStore.instance;
      if (store != null) {
         store.backing.write(entry.archiveId + 1, entry.fileId, data, entry.checksum);
      }
      synchronized (entry) {
         if (entry.done) {
            return;
         }
         ListEntry result = new ListEntry(entry.archiveId, entry.fileId);
         result.key = entry.key;
         result.serial = entry.serial;
         result.createdAt = entry.createdAt;
         result.urgent = entry.urgent;
         result.failed = entry.failed;
         result.foreground = entry.foreground;
         result.tracked = entry.tracked;
         result.data = data;
         result.checksum = entry.checksum;
         result.verifier = entry.verifier;
         result.extraFlags = entry.extraFlags;
         result.localCacheHit = entry.localCacheHit;
         String detail = entry.detail;
         if (data == null) {
            logEvent(entry, "null response: " + detail);
         }
         entry.record("decode queued", data == null
               ? "no bytes after " + detail : "bytes=" + data.length);
         result.record("decode queued", entry.detail);
         entry.done = true;
         decodedQueue.add(result);
      }
      wake();
   }

   /**
    * Each entry is decoded under decodeLock and published to completedRequests right after, so
    * callers can receive results before the batch ends.
    */
   public final void drainDecoded() {
      // Decode at most 32 entries, or for about 2 ms, per call.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2L);
      for (int decoded = 0; decoded < 32; decoded++) {
         ListEntry entry = decodedQueue.poll();
         if (entry == null) {
            break;
         }
         LinkedBlockingQueue<ListEntry> completions = completedRequests;
         synchronized (decodeLock) {
            decode(entry);
         }
         completions.add(entry);
         if (System.nanoTime() >= deadline) {
            break;
         }
      }
   }

   /**
    * Marks the entry done, then checks in order: no bytes, missing sentinel, LZ4, an HTML page,
    * gzip, and raw. A failure leaves data null. LZ4 and gzip failures also set failed. The same
    * entry is returned.
    */
   public final ListEntry decode(ListEntry entry) {
      entry.done = true;
      if (entry.data == null) {
         String reason;
         if (entry.detail.isEmpty()) {
            reason = "transport returned no bytes";
         } else {
            reason = entry.detail;
         }
         notifyStatus(entry, "failed", reason);
         logFailure(entry, "no bytes", reason);
         System.err.println("[LoadingQueue] null buffer " + entry.archiveId + "-" + entry.fileId + " reason=" + reason);
         return entry;
      }
      if (entry.data.length == 5 && isMissingSentinel(entry.data)) {
         entry.record("failed", "cache returned missing sentinel");
         notifyStatus(entry, "failed", entry.detail);
         logFailure(entry, "missing sentinel", entry.detail);
         System.out.println("[OnDemandFetcher]: File not found: " + entry.archiveId + "-" + entry.fileId);
         return entry;
      }
      entry.record("decoding", "encoded bytes=" + entry.data.length);
      notifyStatus(entry, "decoding", entry.detail);
      // LZ4 data is checked unless it came from the local cache: with the verifier when present,
      // otherwise against an existing generation record. Output is limited to 16 MiB.
      boolean lz4 = ArchiveCodec.isArchive(entry.data);
      if (lz4) {
         try {
            String path = archivePath(entry.archiveId, entry.fileId);
            if (!entry.localCacheHit && (entry.verifier != null ? !entry.verifier.matches(entry.data)
                  : CacheGeneration.exists(path) && !CacheGeneration.matches(path, entry.data))) {
               throw new IOException("cache generation identity mismatch");
            }
            entry.data = ArchiveCodec.decodeArchive(16777216, entry.data);
            entry.record("ready", "LZ4 decoded bytes=" + entry.data.length);
            notifyStatus(entry, "ready", entry.detail);
            return entry;
         } catch (IOException e) {
            entry.record("failed", "LZ4 decode: " + e.getMessage());
            notifyStatus(entry, "failed", entry.detail);
            logFailure(entry, "LZ4 decode", entry.detail);
            entry.failed = true;
            entry.data = null;
            return entry;
         }
      }
      // 60 is '<', the start of an HTML page
      if (entry.data.length >= 1 && entry.data[0] == 60) {
         entry.record("failed", "HTML payload instead of cache data, bytes=" + entry.data.length);
         notifyStatus(entry, "failed", entry.detail);
         logFailure(entry, "HTML payload", entry.detail);
         System.out.println("[OnDemandFetcher]: HTML response for " + entry.archiveId + "-" + entry.fileId
               + " (len=" + entry.data.length + ") \u2014 treating as missing");
         entry.data = null;
         return entry;
      }
      // gzip magic 0x1f 0x8b
      if (entry.data.length >= 2 && entry.data[0] == 31 && (entry.data[1] & 0xff) == 139) {
         GZIPInputStream stream = null;
         int length;
         try {
            stream = new GZIPInputStream(new ByteArrayInputStream(entry.data));
            length = 0;
            while (true) {
               // decodeBuffer starts at 999999 bytes and doubles each time it fills, for example
               // 999999, 1999998, 3999996, 7999992, 15999984, and then the cap of 16777216. At the
               // cap one more read shows whether data remains.
               byte[] buffer = this.decodeBuffer;
               if (length == buffer.length) {
                  if (length == 16777216) {
                     if (stream.read() != -1) {
                        throw new IOException("decoded archive exceeds 16777216");
                     }
                     break;
                  }
                  this.decodeBuffer = Arrays.copyOf(buffer, Math.min(16777216, buffer.length * 2));
               }
               byte[] target = this.decodeBuffer;
               int read = stream.read(target, length, target.length - length);
               if (read == -1) {
                  break;
               }
               length += read;
            }
         } catch (IOException | RuntimeException e) {
            entry.record("failed", "gzip decode: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            notifyStatus(entry, "failed", entry.detail);
            logFailure(entry, "gzip decode", entry.detail);
            System.err.println("len: " + entry.data.length);
            entry.failed = true;
            entry.data = null;
            e.printStackTrace();
            return entry;
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
         // The result is copied out because decodeBuffer is reused by the next decode.
         entry.data = new byte[length];
         System.arraycopy(this.decodeBuffer, 0, entry.data, 0, length);
         entry.record("ready", "decoded bytes=" + length);
         notifyStatus(entry, "ready", entry.detail);
         return entry;
      }
      // Anything else passes through unchanged as raw bytes.
      entry.record("ready", "raw bytes=" + entry.data.length);
      notifyStatus(entry, "ready", entry.detail);
      return entry;
   }

   @Override
   public final void run() {
      // Registration and the shutdown check share the monitor, so a shutdown that came first makes
      // run() return without looping.
      synchronized (monitor) {
         if (shutdownRequested) {
            return;
         }
         worker = Thread.currentThread();
      }
      try {
         processLoop();
      } finally {
         // Clearing worker and notifying lets awaitWorker and shutdown see that the loop has
         // ended.
         synchronized (monitor) {
            worker = null;
            monitor.notifyAll();
         }
      }
   }

   /**
    * Worker-only. It reconciles residentMap with the current region, collects a finished page, and
    * starts at most one new page preparation per call.
    */
   public final void maintainMapPages() {
      if (memoryTier == 0) {
         return;
      }
      long now = System.currentTimeMillis();
      if (!GameClient.prefetchEnabled && region != null) {
         clearRegion();
      }
      // Drop the region and back off for a while when free memory runs low.
      if (region != null && usedMemory() < Math.min(192L << 20, MAX_MEMORY / 8L)) {
         // For example, a 4 GiB heap drops the region when headroom falls below min(192, 512) =
         // 192 MiB.
         regionBackoffUntil = now + 5_000L;
         clearRegion();
      }
      MapRegion currentRegion = region;
      MapRegion previousRegion = lastRegion;
      if (currentRegion != previousRegion) {
         lastRegion = currentRegion;
         // A different version means a different epoch, so no old page can be kept.
         if (currentRegion == null || previousRegion == null || previousRegion.version != currentRegion.version) {
            residentMap.clear();
            retryAfter.clear();
         } else {
            // Keep the pages that the new region still covers.
            residentMap.keySet().removeIf(slot -> !currentRegion.contains(slot));
            retryAfter.keySet().removeIf(slot -> !currentRegion.contains(slot));
         }
         refreshResident(currentRegion);
      }
      // Pages disposed elsewhere are dropped and the snapshot is republished.
      if (!residentMap.isEmpty() && residentMap.values().removeIf(Camera::isDisposed)) {
         refreshResident(currentRegion);
      }

      ExpiringEntry pendingPage = pendingMapPage;
      if (pendingPage != null) {
         // Once the task is done, its loader result is stored in key.
         Future<?> source = (Future<?>) pendingPage.source;
         if (source != null && source.isDone()) {
            try {
               pendingPage.key = (MapRegionLoader) source.get();
            } catch (InterruptedException ex) {
               Thread.currentThread().interrupt();
               return;
            } catch (ExecutionException ex) {
               // Running out of memory drops all page state and sets outOfMemory, which stops
               // future regions.
               if (ex.getCause() instanceof OutOfMemoryError) {
                  outOfMemory = true;
                  clearRegion();
                  residentMap.clear();
                  retryAfter.clear();
                  mapCache.clear();
                  cachedBytes = 0;
                  pendingMapPage = null;
                  return;
               }
               System.err.println("[MapPage] preparation failed for " + pendingPage.slot + ": " + ex.getCause());
               // For other task failures, the loader the page already carried is finished with
               // load() and dropped.
               MapRegionLoader failedLoader = (MapRegionLoader) pendingPage.key;
               if (failedLoader != null) {
                  failedLoader.load();
               }
               pendingPage.key = null;
            }
            pendingPage.source = null;
            // count holds the region version captured when the page was created.
            if (currentRegion != null && currentRegion.version == pendingPage.count && currentRegion.contains(pendingPage.slot)) {
               MapRegionLoader loader = (MapRegionLoader) pendingPage.key;
               // A ready loader makes the page resident if it is usable. A loader that is missing
               // or past its timestamp bars the slot for 2.5 s. In both cases the pending page is
               // cleared.
               if (loader != null && loader.isReady()) {
                  Camera page = loader.getWorldView();
                  if (page.isUsable()) {
                     residentMap.put(pendingPage.slot, page);
                     refreshResident(currentRegion);
                     if (Boolean.getBoolean("obmedex.deepFrameTrace")) {
                        System.out.println("[MapPage] ready region=" + (pendingPage.slot >> 8)
                              + "," + (pendingPage.slot & 0xff) + " resident=" + residentMap.size());
                     }
                  }
                  loader.load();
                  pendingMapPage = null;
                  pendingPage = null;
               } else if (loader == null || now >= pendingPage.timestamp) {
                  retryAfter.put(pendingPage.slot, now + 2_500L);
                  if (loader != null) {
                     loader.load();
                  }
                  pendingMapPage = null;
                  pendingPage = null;
               }
            }
         }
      }
      // A task that is still running is left for a later pass.
      if (pendingPage != null && pendingPage.source != null) {
         return;
      }
      // A page for a region that has since changed or been cleared is released.
      if (pendingPage != null && (currentRegion == null
            || currentRegion.version != pendingPage.count || !currentRegion.contains(pendingPage.slot))) {
         MapRegionLoader staleLoader = (MapRegionLoader) pendingPage.key;
         if (staleLoader != null) {
            staleLoader.load();
         }
         pendingMapPage = null;
         pendingPage = null;
      }
      if (currentRegion == null && cachedBytes != 0) {
         mapCache.clear();
         cachedBytes = 0;
      }
      // Page work waits while prefetch is off, the network is slow, a session is active, or less
      // than 80 ms has passed since the last start.
      if (currentRegion == null || !GameClient.prefetchEnabled
            || GameClient.slowNetwork || GameClient.activeSession != null || now < nextRegionCheck) {
         return;
      }
      // Headroom below memoryLimit() skips page work this pass.
      if (usedMemory() < memoryLimit()) {
         return;
      }
      ExecutorService executor = SystemInfo.gameExecutor;
      if (executor == null || executor.isShutdown()) {
         return;
      }
      AssetStore store = AssetStore.instance;
      if (store == null || !store.isOnline()) {
         return;
      }
      nextRegionCheck = now + 80L;
      if (pendingPage != null) {
         if (now >= pendingPage.timestamp) {
            retryAfter.put(pendingPage.slot, now + 2_500L);
            ((MapRegionLoader) pendingPage.key).load();
            pendingMapPage = null;
            return;
         }
         // Resume a page whose preparation has not finished yet.
         final MapRegionLoader loader = (MapRegionLoader) pendingPage.key;
         final int slot = pendingPage.slot;
         final int version = pendingPage.count;
         pendingPage.source = SystemInfo.gameExecutor.submit(new ReadOrLoadTask(this, slot, version, loader));
         return;
      }
      // Slots are taken in pageIndices order; each one resident or barred until later is skipped,
      // and the first with a map file is submitted.
      for (int slot : currentRegion.pageIndices) {
         if (residentMap.containsKey(slot) || retryAfter.getOrDefault(slot, 0L) > now) {
            continue;
         }
         // A slot packs regionX << 8 | regionY, so slot 12850 looks up region 50,50.
         if (lookupFileIndex(0, slot & 255, slot >> 8) >= 0) {
            ExpiringEntry page = new ExpiringEntry(now, slot, currentRegion.version);
            page.source = SystemInfo.gameExecutor.submit(new MapPageLoader(this, slot, currentRegion, store));
            pendingMapPage = page;
            return;
         }
         // Remember slots without a map file so they are not looked up again.
         retryAfter.put(slot, Long.MAX_VALUE);
      }
   }

   /**
    * Synchronized with clearRegion, so a snapshot is never published for a region that was just
    * cleared. Pages are compared by identity in order, and a new array is built only when the
    * contents differ.
    */
   public final synchronized void refreshResident(MapRegion expected) {
      if (region != expected) {
         return;
      }
      if (residentMap.size() == residentRegions.length) {
         int matches = 0;
         Iterator<Camera> iterator = residentMap.values().iterator();
         while (iterator.hasNext() && iterator.next() == residentRegions[matches]) {
            ++matches;
         }
         if (matches == residentRegions.length) {
            return;
         }
      }
      residentRegions = residentMap.isEmpty() ? EMPTY_REGIONS : residentMap.values().toArray(new Camera[0]);
   }

   /**
    * Runs on executor threads. A cache hit returns the shared array. Otherwise the legacy file
    * from archive slot 13 must pass verifyCrc, or the store is asked for it and null is returned.
    * Decoding treats the bytes as a local cache hit, so the LZ4 identity check is skipped.
    */
   public final byte[] loadMapArchive(int slot, AssetStore store) {
      if (slot < 0) {
         return null;
      }
      byte[] cached = mapCache.get(slot);
      if (cached != null) {
         return cached;
      }
      byte[] data = cacheStore.archiveSlots[13].readArchive(slot);
      if (data == null || !verifyCrc(slot, data)) {
         if (slot >= 0 && store.pending && store.isOnline() && !store.hasArchive(4, slot)) {
            store.requestArchive(4, slot, 0, false, false, false);
         }
         return null;
      }
      ListEntry entry = new ListEntry(3, slot);
      entry.data = data;
      entry.localCacheHit = true;
      synchronized (decodeLock) {
         decode(entry);
      }
      if (entry.failed || entry.data == null || isMissingSentinel(entry.data)) {
         return null;
      }
      int size = entry.data.length;
      // Keep at most 32 archives and 4 MiB, evicting the least recently used.
      if (size <= (4 << 20)) {
         while (mapCache.size() >= 32 || cachedBytes + size > (4 << 20)) {
            Iterator<byte[]> oldest = mapCache.values().iterator();
            cachedBytes -= oldest.next().length;
            oldest.remove();
         }
         mapCache.put(slot, entry.data);
         cachedBytes += size;
      }
      return entry.data;
   }

   /**
    * Bumped by clearPrefetch; prefetchMaps compares it with lastGeneration.
    */
   public volatile int generation;
   /**
    * The arrays are parallel to prefetchKeys: whether each key is finished, and its decoded
    * placements.
    */
   public boolean[] prefetchDone = new boolean[0];
   public int[] prefetchKeys;
   public int lastGeneration;
   public int prefetchCursor;
   public long prefetchDeadline;
   public LightBuffer[] prefetchedMaps;

   /**
    * Prefetch steps are spaced at least 100 ms apart.
    */
   public long nextPrefetchTime;

   public int idleTicks;

   public static final int[] EMPTY_INTS = {};

   /**
    * Advances at most one prefetch key per call, and only while the keys are under 10 s old,
    * headroom is adequate, the store is online and no foreground requests are tracked. When
    * prefetch is off, all prefetch state is dropped.
    */
   public final void prefetchMaps() {
      if (GameClient.prefetchEnabled && cacheStore != null) {
         long currentTime = System.nanoTime();
         final int currentGeneration = generation;
         int[] keys = activeKeys;
         int[] previousKeys = prefetchKeys;
         // Progress is carried over only within the same generation; matching is by key value, at
         // most 18 by 18 comparisons.
         if (keys != previousKeys || currentGeneration != lastGeneration) {
            boolean[] oldDone = prefetchDone;
            LightBuffer[] oldMaps = prefetchedMaps;
            boolean preserved = currentGeneration == lastGeneration && previousKeys != null && oldMaps != null;
            prefetchKeys = keys;
            lastGeneration = currentGeneration;
            prefetchCursor = 0;
            prefetchDone = new boolean[keys.length];
            prefetchedMaps = new LightBuffer[keys.length];
            if (preserved) {
               // Carry over the progress of keys that are still wanted.
               for (int newIndex = 0; newIndex < keys.length; newIndex++) {
                  for (int oldIndex = 0; oldIndex < previousKeys.length; oldIndex++) {
                     if (keys[newIndex] == previousKeys[oldIndex]) {
                        prefetchDone[newIndex] = oldDone[oldIndex];
                        prefetchedMaps[newIndex] = oldMaps[oldIndex];
                        break;
                     }
                  }
               }
            }
            prefetchDeadline = currentTime + TimeUnit.SECONDS.toNanos(10);
         }
         if (keys.length != 0 && currentTime < prefetchDeadline) {
            // Headroom must reach min(64 MiB, heap / 8).
            if (usedMemory() < Math.min(64L << 20, MAX_MEMORY / 8L)) {
               return;
            }
            AssetStore localStore = AssetStore.instance;
            if (localStore != null && localStore.isOnline() && getPendingOnDemandCount() == 0) {
               if (currentTime < nextPrefetchTime) {
                  return;
               }
               nextPrefetchTime = currentTime + TimeUnit.MILLISECONDS.toNanos(100);
               localStore.backing.poll();
               int prefetchIndex = -1;
               // Round robin over keys. For example, with 4 keys and the cursor at 5, the scan
               // starts at index 1 and takes the first unfinished one.
               for (int scan = 0; scan < keys.length; scan++) {
                  int candidate = prefetchCursor++ % keys.length;
                  if (!prefetchDone[candidate]) {
                     prefetchIndex = candidate;
                     break;
                  }
               }
               if (prefetchIndex < 0) {
                  return;
               }
               int keyValue = keys[prefetchIndex];
               int index = keyValue & 0xFFFFFF;
               try {
                  // updatePrefetch may have replaced activeKeys on another thread; stale work is
                  // abandoned before it is recorded.
                  if (keys != activeKeys) {
                     return;
                  }
                  LightBuffer prefetched = prefetchedMaps[prefetchIndex];
                  if (prefetched != null) {
                     prefetchDone[prefetchIndex] = prefetched.fillModelLights();
                     return;
                  }
                  // When the store accepts a request for the file, this step ends and the key is
                  // tried again later.
                  if (index >= 0 && localStore.pending && localStore.isOnline()
                        && !localStore.hasArchive(4, index)
                        && localStore.requestArchive(4, index, 0, false, false, false)) {
                     return;
                  }
                  byte[] data = cacheStore.archiveSlots[13].readArchive(index);
                  if (data != null && keys == activeKeys) {
                     if (!verifyCrc(index, data)) {
                        return;
                     }
                     // A type 0 key only needs its file present and valid locally. A type 1 key is
                     // decoded into placements, and stays unfinished until fillModelLights reports
                     // true.
                     if (keyValue >>> 24 == 0) {
                        prefetchDone[prefetchIndex] = true;
                        return;
                     }
                     ListEntry entry = new ListEntry(3, index);
                     entry.data = data;
                     synchronized (decodeLock) {
                        decode(entry);
                     }
                     if (keys != activeKeys) {
                        return;
                     }
                     if (!entry.failed && entry.data != null) {
                        prefetchedMaps[prefetchIndex] = new LightBuffer(SceneObjectManager.decodeCachedPlacements(entry.data));
                        prefetchDone[prefetchIndex] = prefetchedMaps[prefetchIndex].fillModelLights();
                        return;
                     }
                     prefetchDone[prefetchIndex] = true;
                  }
               } catch (RuntimeException exception) {
                  // Any runtime failure marks the key finished so it is not retried.
                  prefetchDone[prefetchIndex] = true;
                  System.out.println("[MapPrefetch] skipped invalid recipe file=" + index);
               }
            }
         }
         return;
      }
      if (activeKeys.length > 0) {
         clearPrefetch();
      }
      prefetchKeys = null;
      prefetchedMaps = null;
   }

   /**
    * Moves up to 64 new entries into pendingRequests, then works through up to 32 within about 2
    * ms. Decode output is drained before and after.
    */
   public final void drainRequests() {
      drainDecoded();
      for (int index = 0; index < 64; index++) {
         ListEntry entry = incomingRequests.poll();
         if (entry == null) {
            break;
         }
         entry.record("local cache", "checking physical store");
         pendingRequests.add(entry);
      }
      // The batch size is fixed before the loop, so with 32 or fewer pending entries, each is
      // visited at most once per call even though unfinished ones are re-added.
      int batchSize = Math.min(32, pendingRequests.size());
      // Stop issuing work as soon as decode has something to publish.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2L);
      for (int issued = 0; issued < batchSize; issued++) {
         ListEntry entry = pendingRequests.poll();
         if (entry == null) {
            break;
         }
         try {
            if (!entry.done) {
               fetchOrRequest(entry);
            }
         } finally {
            if (!entry.done) {
               // unfinished entries go back to the end of the queue
               pendingRequests.add(entry);
            }
         }
         if (!decodedQueue.isEmpty() || System.nanoTime() >= deadline) {
            break;
         }
      }
      drainDecoded();
   }

   /**
    * Non-music files are read through the cache generation record, and music through the legacy
    * reader; legacy data must pass validation. Without bytes, a network request is submitted once
    * and submitted again after a timeout. For example, maps wait 2.5 s and archive 4 waits 20 s.
    * After two timeouts, attempts reaches 2 and the request is made as a chunked range.
    */
   public final void fetchOrRequest(ListEntry entry) {
      byte[] data = null;
      boolean localCacheHit = false;
      // Urgent entries and entries already on the network skip the local cache.
      if (!entry.urgent && !entry.networkRequested) {
         int slot;
         switch (entry.archiveId) {
            case 0: slot = 11; break;
            case 1: slot = 12; break;
            case 2: slot = 15; break;
            case 3: slot = 13; break;
            case 4: slot = 18; break;
            default: throw new IllegalArgumentException("unknown on-demand cache type " + entry.archiveId);
         }
         ArchiveCodec cache = cacheStore.archiveSlots[slot];
         // An unreadable generation record leaves data null, and the entry falls through to the
         // network.
         String generation = entry.archiveId == 2 ? null : CacheGeneration.current();
         if (generation != null) {
            try {
               data = cache.fetchGeneration(generation, archivePath(entry.archiveId, entry.fileId), null);
               localCacheHit = data != null;
               entry.localCacheHit = localCacheHit;
            } catch (IOException exception) {
               entry.record("local cache", "generation record unreadable; checking legacy source");
            }
         }
         if (data == null && generation == null) {
            data = cache.readArchive(entry.fileId);
         }
      }
      // Legacy music and map files are checked before they are used.
      if (data != null && !localCacheHit
            && (entry.archiveId == 2
            ? entry.archiveId != 2 || !Archive.isValidArchive(data)
            : entry.archiveId == 3 && !verifyCrc(entry.fileId, data))) {
         data = null;
         entry.record("local cache", "cache identity changed; fetching current archive");
      }
      if (data == null) {
         // The default timeout is 5 s, or 15 s when the network is flagged slow.
         int responseTimeout = GameClient.slowNetwork ? 15_000 : 5_000;
         if (entry.archiveId == 3) {
            responseTimeout = 2_500;
         } else if (entry.archiveId == 4) {
            responseTimeout = 20_000;
         }
         boolean stalled = System.currentTimeMillis()
               - entry.stageStartedAt > responseTimeout;
         if (!entry.networkRequested || stalled) {
            if (stalled) {
               String timedOutStage = entry.stage;
               String timedOutReason = entry.detail;
               logFailure(entry, "timeout after " + timedOutStage,
                     timedOutReason + "; waiting more than " + responseTimeout + "ms");
               System.err.println("[LoadingQueue] timeout " + entry.archiveId + "-"
                     + entry.fileId + " attempt=" + (entry.attempts + 1)
                     + " stage=" + timedOutStage + " reason=" + timedOutReason);
               entry.attempts++;
               entry.stageStartedAt = System.currentTimeMillis();
               if (GameClient.verboseLogging) {
                  System.out
                        .println("[OnDemandFetcher]: re-requesting: " + entry.archiveId + "-" + entry.fileId);
               }
            }
            boolean chunkedRange = entry.attempts >= 2;
            if (!entry.networkRequested) {
               entry.record("requesting", "network admission");
            }
            entry.networkRequested = true;
            AssetStore loader = AssetStore.instance;
            loader.submitRequest(entry, true, chunkedRange, false);
         }
      }
      if (data == null) {
         return;
      }
      // Local bytes go straight to decode without any network request.
      entry.record("received", "local cache bytes=" + data.length);
      queueDecode(entry, data);
   }

   /**
    * Only tracked foreground requests are recorded; prefetch and map page entries are not.
    */
   public final synchronized void logFailure(ListEntry entry, String stage, String reason) {
      if (entry != null && entry.tracked) {
         if (recentFailures.size() == 80) {
            recentFailures.removeFirst();
         }
         recentFailures.addLast(entry.archiveId + "-" + entry.fileId + " +"
               + (System.currentTimeMillis() - entry.createdAt) + "ms " + stage + ": "
               + (reason == null ? "unknown failure" : reason));
      }
   }

   /**
    * Synchronized on this because both the worker and pollReady callers append here.
    */
   public final synchronized void logEvent(ListEntry entry, String message) {
      if (recentEvents.size() == 40) {
         recentEvents.removeFirst();
      }
      recentEvents.addLast(entry.archiveId + "-" + entry.fileId + " " + message);
   }
}
