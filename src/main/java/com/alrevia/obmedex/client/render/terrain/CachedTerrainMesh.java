/*
 * Caches one built terrain mesh per model, keyed by the model's creation stamp in the shared
 * static entries map. getInternal looks a model up and checks the cached mesh against the model's
 * vertex and triangle counts, the alpha-blending mode and the atlas ids and layers it was built
 * with; on a miss or a stale mesh, requestBuild queues an asynchronous build tracked in
 * pendingBuilds. maintain is meant to be called repeatedly: it either carries out a clear that
 * requestClear flagged, or at most every five seconds evicts idle meshes within a memory budget.
 * The static counters build up between calls and logStats resets them.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.base.StringUtil;
import app.loop.TextureRaster;
import app.journal.GameClient;
import app.journal.ModelData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import app.runtime2.SeasonHelper;
import app.scene.SceneBuilderJob;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.IntSet;

public final class CachedTerrainMesh {
   /**
    * Throttle stamp for eviction passes; a clear also sets it, and adjustedTime may move it to
    * reschedule the next pass.
    */
   public static long lastClearCheckTime;
   public static long lastEvictLogTime;
   /**
    * requestClear only sets these two volatile fields; the clear itself runs on the next maintain
    * call.
    */
   public static volatile boolean clearRequested;
   public static volatile String clearReason;
   public static long lastStatsLogTime;
   /**
    * Per-interval counters for the async stats line; logStats resets them.
    */
   public static int queuedCount;
   public static int installedCount;
   public static int emptyCount;
   public static int failedCount;
   public static int fullCount;
   public static int sceneLoadSkipCount;
   public static long buildNanos;
   public static long uploadNanos;
   /**
    * Shared marker entry with no vertex data; eviction and clear count it as "empty" and never
    * release a buffer for it.
    */
   public static final CachedTerrainMesh PLACEHOLDER = new CachedTerrainMesh(null, 0, null, null, 0, 0, TextureRaster.highDetail, null);
   public static final LongMap entries = new LongMap();
   /**
    * Also on when SeasonHelper is not ready, not only when the system property is set.
    */
   public static final boolean deepFrameTrace = !SeasonHelper.isReady() || Boolean.getBoolean("obmedex.deepFrameTrace");
   /**
    * Upper bound on pendingBuilds; requestBuild counts a full skip once it is reached.
    */
   public static final int maxPendingBuilds;
   /**
    * Keyed by ModelData identity, not equality, so each model instance has at most one build in
    * flight.
    */
   public static final IdentityHashMap pendingBuilds;
   /**
    * Always removed in step with entries, and counted together with pendingBuilds in pendingCount.
    */
   public static final LongMap pendingKeys;
   public final IndexedMeshRenderer data;
   public final BoundingBox info;
   public final int level;
   public final boolean hasAlpha;
   /**
    * A private copy of the atlas ids used at build time; an empty array is stored as null.
    */
   public final int[] keyIds;
   /**
    * The atlas layer index of each key id at build time; getInternal ignores a saved 0 when it
    * compares layers.
    */
   public final int[] keyStates;
   public final int sizeX;
   public final int sizeY;
   public long lastUsedTime;

   static {
      // For example, with 8 processors and SeasonHelper not ready on a non-Intel GPU, floor is 4
      // and ceiling 12, so buildSlots is max(4, min(12, 8 + 2)) = 10 before the final clamp.
      int queueSize = Math.max(1, Runtime.getRuntime().availableProcessors());
      int buildSlots;
      if (SeasonHelper.isReady()) {
         buildSlots = StringUtil.clamp(queueSize, 2, 4, 2);
      } else {
         boolean mobile = GlStateCache.INSTANCE != null && GlStateCache.isIntelGpu();
         int floor = mobile ? 2 : 4;
         int ceiling = mobile ? 4 : 12;
         buildSlots = Math.max(floor, Math.min(ceiling, queueSize + (mobile ? 0 : 2)));
      }

      maxPendingBuilds = StringUtil.clamp(buildSlots, 1, 6, 2);
      pendingBuilds = new IdentityHashMap();
      pendingKeys = new LongMap();
   }

   /**
    * Copies both arrays and turns empty arrays into null, so getInternal treats "no ids" the same
    * way however it was passed in.
    */
   public CachedTerrainMesh(IndexedMeshRenderer data, int level, int[] ids, int[] states, int sizeX, int sizeY, boolean hasAlpha, BoundingBox info) {
      this.data = data;
      this.info = info;
      this.level = level;
      this.hasAlpha = hasAlpha;
      this.keyIds = ids != null && ids.length != 0 ? Arrays.copyOf(ids, ids.length) : null;
      this.keyStates = states != null && states.length != 0 ? Arrays.copyOf(states, states.length) : null;
      this.sizeX = sizeX;
      this.sizeY = sizeY;
      this.lastUsedTime = System.currentTimeMillis();
   }

   public static int cachedCount() {
      return entries.size;
   }

   /**
    * Runs one of two branches per call: a full clear when one was requested, otherwise stats
    * logging plus a throttled eviction pass.
    */
   public static void maintain() {
      if (clearRequested) {
         String reason = clearReason;
         // The flags are reset before the work, so a clear requested during this pass triggers
         // another one on the next call.
         clearRequested = false;
         clearReason = null;
         int pendingSize = pendingBuilds.size();
         // Snapshots the in-flight builds before clearing the map, so their queue tickets can
         // still be cancelled afterwards.
         List<CacheStamp> pending = new ArrayList<>(pendingBuilds.values());
         pendingBuilds.clear();

         for (CacheStamp set : pending) {
            if (set != null) {
               TerrainAtlas.sceneRegistry.cancel(set.tileKey);
            }
         }

         int releasedVbos = 0;
         int emptyMarked = 0;
         LongMap.Values it = new LongMap.Values(entries);

         while (it.hasNext()) {
            CachedTerrainMesh mesh = (CachedTerrainMesh) it.next();
            if (mesh == PLACEHOLDER) {
               ++emptyMarked;
            } else if (mesh != null && mesh.data != null) {
               TerrainAtlas.releaseVertexBuffer(mesh.data);
               ++releasedVbos;
            }
         }

         // Read before the clear so the log line can report how many keys were dropped.
         int missCount = pendingKeys.size;
         entries.clear();
         pendingKeys.clear();
         lastClearCheckTime = System.currentTimeMillis();
         Runtime runtime = Runtime.getRuntime();
         long usedMemory = runtime.totalMemory() - runtime.freeMemory();
         // Clamped at zero so the free-memory figure never goes negative.
         long freeBytes = Math.max(0L, runtime.maxMemory() - usedMemory);
         StringBuilder builder = new StringBuilder("[CachedModelMesh] clear reason=");
         builder.append(reason).append(" meshes=").append(releasedVbos).append(" empty=");
         StringUtil.appendCounts(builder, emptyMarked, " miss=", missCount, " pending=");
         System.out.println(builder.append(pendingSize).append(" freeMb=").append(freeBytes >> 20).append(" usedMb=").append(usedMemory >> 20).append(" maxMb=").append(runtime.maxMemory() >> 20).toString());
      } else {
         logStats();
         if (entries.size != 0) {
            long now = System.currentTimeMillis();
            // Eviction is scanned at most once every 5000 ms.
            if (now - lastClearCheckTime < 5000L) {
               return;
            }

            lastClearCheckTime = now;
            Runtime runtime = Runtime.getRuntime();
            long usedBytes = runtime.totalMemory() - runtime.freeMemory();
            // 512 is passed as the entry-count target; the budget supplies the eviction limit, the
            // idle timeout and the over-target and memory-pressure flags.
            CacheBudget budget = TerrainRenderer2.computeCacheBudget(entries.size, 512, runtime.maxMemory(), usedBytes);
            LongMap.Entries it = new LongMap.Entries(entries);
            int staleRemoved = 0;
            int emptyRemoved = 0;

            // Drop idle meshes; empty placeholders only go under budget or memory pressure.
            while (it.hasNext() && staleRemoved < budget.evictionLimit) {
               LongMap.Entry entry = (LongMap.Entry) it.next();
               long key = entry.key;
               CachedTerrainMesh mesh = (CachedTerrainMesh) entry.value;
               // Null values are dropped along with their pending key.
               if (mesh == null) {
                  it.remove();
                  pendingKeys.remove(key);
               } else if (mesh != PLACEHOLDER) {
                  if (now - mesh.lastUsedTime > budget.maxIdleMillis) {
                     if (mesh.data != null) {
                        TerrainAtlas.releaseVertexBuffer(mesh.data);
                     }

                     it.remove();
                     pendingKeys.remove(key);
                     ++staleRemoved;
                  }
               } else if (budget.overTarget || budget.memoryPressure) {
                  it.remove();
                  pendingKeys.remove(key);
                  ++emptyRemoved;
               }
            }

            // Whatever part of the eviction limit the stale pass did not use goes to
            // least-recently-used eviction.
            int staleBudget = Math.max(0, budget.evictionLimit - staleRemoved);
            int oldestBudget = TerrainRenderer2.computeTileBudget(entries.size, 512, staleBudget, budget);

            // Evict the least recently used meshes one at a time.
            int oldestRemoved;
            // Each round rescans the whole map for the oldest mesh idle for more than 1000 ms; for
            // example, meshes last used 3000 and 1500 ms ago go first, and one used 500 ms ago is
            // never picked this pass.
            for (oldestRemoved = 0; oldestRemoved < oldestBudget; ++oldestRemoved) {
               LongMap.Entries itx = new LongMap.Entries(entries);
               long oldestKey = 0L;
               CachedTerrainMesh oldest = null;

               while (itx.hasNext()) {
                  LongMap.Entry entry = (LongMap.Entry) itx.next();
                  CachedTerrainMesh mesh = (CachedTerrainMesh) entry.value;
                  if (mesh != null && mesh != PLACEHOLDER && now - mesh.lastUsedTime > 1000L && (oldest == null || mesh.lastUsedTime < oldest.lastUsedTime)) {
                     oldest = mesh;
                     oldestKey = entry.key;
                  }
               }

               // Nothing idle enough is left, so the loop stops before using the whole budget.
               if (oldest == null) {
                  break;
               }

               entries.remove(oldestKey);
               pendingKeys.remove(oldestKey);
               if (oldest.data != null) {
                  TerrainAtlas.releaseVertexBuffer(oldest.data);
               }
            }

            int evicted = staleRemoved + oldestRemoved;
            // The next check time depends on how much was evicted against the limit, and on
            // whether the cache is above 512 entries or memory is tight.
            lastClearCheckTime = TerrainRenderer2.adjustedTime(evicted, budget.evictionLimit, now, entries.size > 512 || budget.memoryPressure);
            // Logs only when something was removed, and at most once every five seconds.
            if ((evicted > 0 || emptyRemoved > 0) && now - lastEvictLogTime >= 5000L) {
               lastEvictLogTime = now;
               System.out.println(StringUtil.countsBuilder(evicted, emptyRemoved, "[CachedModelMesh] evict meshes=", " empty=", " remaining=").append(entries.size).append(" force=false freeMb=").append(budget.freeBytes >> 20).append(" usedMb=").append(usedBytes >> 20).append(" maxMb=").append(runtime.maxMemory() >> 20).append(" overTarget=").append(budget.overTarget).append(" memoryPressure=").append(budget.memoryPressure).toString());
            }
         }
      }
   }

   /**
    * Logs only while tracing or when empty or failed builds occurred; a throttled or all-zero call
    * returns before the reset, so counters keep building up until a line is printed.
    */
   public static void logStats() {
      if (deepFrameTrace || emptyCount != 0 || failedCount != 0) {
         long now = System.currentTimeMillis();
         if (now - lastStatsLogTime < 1000L) {
            return;
         }

         if (queuedCount == 0 && installedCount == 0 && emptyCount == 0 && failedCount == 0 && fullCount == 0 && sceneLoadSkipCount == 0) {
            return;
         }

         lastStatsLogTime = now;
         System.out.println("[CachedModelMesh] async queued=" + queuedCount + " installed=" + installedCount + " empty=" + emptyCount + " failed=" + failedCount + " full=" + fullCount + " androidCadenceSkip=0 sceneLoadSkip=" + sceneLoadSkipCount + " pending=" + pendingBuilds.size() + " buildMs=" + String.format(Locale.US, "%.1f", (double)buildNanos / 1.0E6) + " uploadMs=" + String.format(Locale.US, "%.1f", (double)uploadNanos / 1.0E6));
      }

      // This reset also runs on every call while logging is off, so counters never grow across
      // calls in that state.
      queuedCount = 0;
      installedCount = 0;
      emptyCount = 0;
      failedCount = 0;
      fullCount = 0;
      sceneLoadSkipCount = 0;
      buildNanos = 0L;
      uploadNanos = 0L;
   }

   public static CachedTerrainMesh get(ModelData model, IntSet atlasIds) {
      return getInternal(model, atlasIds, false);
   }

   /**
    * Returns a mesh only when it is usable now; every other path returns null and may queue a
    * build.
    */
   public static CachedTerrainMesh getInternal(ModelData model, IntSet atlasIds, boolean allowAndroidBudget) {
      if (model == null) {
         return null;
      }

      long now = System.currentTimeMillis();
      long key = model.createdStamp;
      CachedTerrainMesh mesh = (CachedTerrainMesh) entries.get(key);
      // A change in vertex or triangle count means the model no longer matches the mesh, so the
      // entry and its buffer are dropped and the miss path below runs.
      if (mesh != null && mesh != PLACEHOLDER && (mesh.sizeX != model.vertexCount || mesh.sizeY != model.triangleCount)) {
         entries.remove(key);
         pendingKeys.remove(key);
         if (mesh.data != null) {
            TerrainAtlas.releaseVertexBuffer(mesh.data);
         }

         mesh = null;
      }

      if (mesh != null) {
         if (mesh != PLACEHOLDER) {
            boolean currentAlpha = TextureRaster.highDetail;
            // Fills atlasIds for the caller even when the cached mesh turns out to be current.
            TerrainMeshBuilder.collectIndices(model, atlasIds, currentAlpha);
            int[] currentIds = TerrainMeshBuilder.computeVisibleIndices(model, currentAlpha);
            // Leaving this block by break means the mesh matches the current alpha mode, ids and
            // layers.
            upToDate: {
               if (mesh.hasAlpha == currentAlpha) {
                  if (currentIds != null && currentIds.length != 0) {
                     // Current only when the ids are equal and every id still maps to the layer
                     // recorded at build time.
                     if (mesh.keyIds != null && Arrays.equals(mesh.keyIds, currentIds) && Arrays.equals(mesh.keyStates, mapIds(TerrainAtlas.wallFirstAtlas, currentIds))) {
                        break upToDate;
                     }
                  } else if (mesh.keyIds == null || mesh.keyIds.length <= 0) {
                     break upToDate;
                  }
               }

               // Outdated: queue a rebuild, and keep using the mesh only while its atlas layers still match.
               if (!pendingBuilds.containsKey(model)) {
                  requestBuild(model, atlasIds, allowAndroidBudget);
               }

               // Read again so the usability check below sees fresh values after the rebuild
               // request.
               currentAlpha = TextureRaster.highDetail;
               currentIds = TerrainMeshBuilder.computeVisibleIndices(model, currentAlpha);
               // Null keeps the caller from drawing a mesh whose alpha mode or id list no longer
               // matches.
               if (mesh.hasAlpha != currentAlpha || !Arrays.equals(mesh.keyIds, currentIds) || mesh.keyStates == null || mesh.keyStates.length != currentIds.length) {
                  return null;
               }

               Generation atlas = TerrainAtlas.wallFirstAtlas;

               for (int i = 0; i < currentIds.length; ++i) {
                  int saved = mesh.keyStates[i];
                  // A saved layer of 0 is not checked; any other layer that moved makes the mesh
                  // unusable until the rebuild lands.
                  if (saved != 0 && saved != atlas.layerIndexOf(currentIds[i])) {
                     return null;
                  }
               }
            }

            mesh.lastUsedTime = now;
            return mesh;
         }

         // A placeholder entry returns null and queues no build.
         return null;
      } else {
         // Models without vertices or triangles never get a build queued.
         if (model.vertexCount > 0 && model.triangleCount > 0) {
            if (pendingBuilds.containsKey(model)) {
               return null;
            }

            requestBuild(model, atlasIds, allowAndroidBudget);
         }

         return null;
      }
   }

   public static int pendingCount() {
      return pendingBuilds.size() + pendingKeys.size;
   }

   /**
    * Each guard counts why it skipped: scene load or eviction in progress, or no free slot, in the
    * map or in the queue.
    */
   public static void requestBuild(ModelData model, IntSet atlasIds, boolean allowAndroidBudget) {
      if (atlasIds == null) {
         return;
      }

      if (TerrainAtlas.evictionPending) {
         ++sceneLoadSkipCount;
         return;
      }

      // When allowed, builds wait until the active scene job has completed without being
      // cancelled.
      if (allowAndroidBudget) {
         SceneBuilderJob active = GameClient.activeSceneJob;
         if (active != null && (active.cancelled || !active.status.ready)) {
            ++sceneLoadSkipCount;
            return;
         }
      }

      if (pendingBuilds.size() >= maxPendingBuilds) {
         ++fullCount;
         return;
      }

      boolean currentAlpha = TextureRaster.highDetail;
      Generation currentAtlas = TerrainAtlas.wallFirstAtlas;
      // The atlas generation and alpha mode are captured so the finished build can be compared
      // with the state it was built for.
      long currentGeneration = currentAtlas.generation.get();
      int[] currentIds = TerrainMeshBuilder.computeVisibleIndices(model, currentAlpha);

      for (int i : currentIds) {
         atlasIds.add(i);
      }

      // Called after the ids are added to atlasIds.
      if (currentIds.length > 0) {
         TerrainAtlas.discardAtlasIds(currentIds);
      }

      int[] currentStates = mapIds(currentAtlas, currentIds);
      RenderStats queue = TerrainAtlas.sceneRegistry;
      long stamp = model.createdStamp;
      // Queue ticket: the stamp's low 55 bits under a fixed top byte, with bit 55 set for stamps whose top byte is 76.
      long ticket = ((stamp >>> 56 & 0xffL) == 76L ? 36028797018963968L : 0L) | 0x4d00000000000000L | stamp & 0x7fffffffffffffL;
      // A ticket the queue refuses to reserve counts as full, the same as reaching the slot cap.
      if (!queue.tryReserve(ticket, null, 0L, null, false, false)) {
         ++fullCount;
         return;
      }

      CacheStamp inFlight = new CacheStamp(ticket, currentGeneration, currentAlpha);
      // Registered before submit, so getInternal will not queue the same model twice while this
      // build runs.
      pendingBuilds.put(model, inFlight);

      try {
         queue.submit(ticket, new ResultMapper(model,
                 model.createdStamp,
                 currentAtlas,
                 model,
                 currentIds,
                 currentStates,
                 currentAlpha,
                 inFlight));
         ++queuedCount;
      } catch (RejectedExecutionException e) {
         // Rolls back only the entry this call created, leaving any newer one in place.
         if (pendingBuilds.get(model) == inFlight) {
            pendingBuilds.remove(model);
         }
      }
   }

   /**
    * Also rebuilds all static area meshes, or defers that rebuild with a reason while atlas
    * eviction is pending.
    */
   public static void requestClearAllGrids(String reason) {
      requestClear(reason);
      if (TerrainAtlas.evictionPending) {
         // Reads the reason as requestClear normalised it.
         String pendingReason = clearReason;
         if (pendingReason == null || pendingReason.isEmpty()) {
            pendingReason = "unknown";
         }

         StaticAreaMesh.clearReason = pendingReason;
         StaticAreaMesh.clearPending = true;
      } else {
         StaticAreaMesh.rebuildAll(clearReason);
      }
   }

   public static void requestClear(String reason) {
      // An empty reason is logged as "unknown".
      clearReason = reason.isEmpty() ? "unknown" : reason;
      clearRequested = true;
   }

   /**
    * Returns null for null or empty ids or a null atlas; for example, ids {5, 9} become
    * {layerIndexOf(5), layerIndexOf(9)}.
    */
   public static int[] mapIds(Generation atlas, int[] ids) {
      if (ids != null && ids.length != 0 && atlas != null) {
         int[] mapped = new int[ids.length];

         for(int i = 0; i < ids.length; ++i) {
            mapped[i] = atlas.layerIndexOf(ids[i]);
         }

         return mapped;
      } else {
         return null;
      }
   }

   public final BoundingBox getInfo() {
      return this.info;
   }

   public final IndexedMeshRenderer getData() {
      return this.data;
   }

   public final int getLevel() {
      return this.level;
   }
}
