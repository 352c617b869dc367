/*
 * Tracks terrain and model builder jobs in a fixed pool of loader slots and moves each job through
 * a numeric state machine. tryReserve picks a free slot through claimSlot and records it in jobs
 * by key. submit then hands the loader to the worker pool as a PooledLoadTask. sweepTimeouts, run
 * from the caller's thread, finalizes slots that a worker has handed back, optionally within a
 * per-frame byte and time budget, and cancels slots that have been busy for more than 15 seconds.
 * cancel can withdraw a job at any point. All slot and map changes happen under lock, and loader
 * callbacks and discards run outside it.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import com.badlogic.gdx.Gdx;
import definitions.TextureDefinition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import app.journal.GameClient;
import app.input.SystemInfo;
import app.runtime2.SeasonHelper;

import app.base.DeviceKeyUtil;
import app.base.StringUtil;

/**
 * Owns the pooled loader slots, Future lifecycle, timeout cancellation, and
 * per-frame finalization budget for terrain/model builder jobs.
 */
public final class RenderStats {
    /**
     * Number of pooled slots, fixed at class load. It is the length of slots and the upper bound
     * on concurrent entries in jobs.
     */
    public static final int SLOT_COUNT;

    static {
        int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
        List caps = GlStateCache.capsSummary;
        int limit;
        if (SeasonHelper.isReady()) {
            limit = StringUtil.clamp(processors, 2, 4, 2);
        } else {
            boolean intel = GlStateCache.INSTANCE != null && GlStateCache.isIntelGpu();
            // For non-Intel GPUs this expression lies in [4, 12]; for Intel GPUs it lies in [2,
            // 4]. For example, 8 processors on a non-Intel GPU give max(4, min(12, 10)) = 10
            // before the final clamp.
            limit = Math.max(intel ? 2 : 4, Math.min(intel ? 4 : 12, processors + (intel ? 0 : 2)));
        }
        SLOT_COUNT = StringUtil.clamp(limit, 1, 6, 2);
    }

    /**
     * Guards jobs, every slot's state and flag fields, and the generation counter; scanCursor and
     * the budget fields are touched outside it.
     */
    public final Object lock = new Object();
    /**
     * Maps a job key to its PooledLoadEntry. A slot is in this map from claimSlot until it is
     * finalized, cancelled or rolled back.
     */
    public final HashMap jobs = new HashMap();
    public final PooledLoadEntry[] slots = new PooledLoadEntry[SLOT_COUNT];
    /**
     * Slot index where a budget-limited sweep starts, so slots skipped for budget reasons get
     * first turn next frame.
     */
    public int scanCursor;
    /**
     * Frame for which budgetBytes and budgetNanos were last reset; the MIN_VALUE start forces a
     * reset on the first limited sweep.
     */
    public int lastFrameId = Integer.MIN_VALUE;
    public long budgetBytes;
    public long budgetNanos;

    /**
     * Every slot starts free (state 1) with the lowest priority and no slot index.
     */
    public RenderStats() {
        for (int i = 0; i < slots.length; i++) {
            PooledLoadEntry entry = new PooledLoadEntry();
            entry.priority = 6;
            // state 1 marks a free slot
            entry.state = 1;
            // Integer.MIN_VALUE means "no tile id"; matches then falls back to key membership.
            entry.slotIndex = Integer.MIN_VALUE;
            slots[i] = entry;
        }
    }

    /**
     * True when the entry was built for this same snapshot: same texture cache, same stamp, and
     * the key (or tile id, when one was given) is still part of the snapshot. A null snapshot
     * never matches.
     */
    public static boolean matches(TerrainSnapshot snapshot, long key, Generation owner,
            long stamp, int slotIndex) {
        return snapshot != null
                && owner == snapshot.atlas
                && stamp == snapshot.atlasStamp
                && (slotIndex == Integer.MIN_VALUE ? snapshot.containsKey(key) : snapshot.containsId(slotIndex));
    }

    /**
     * Any Throwable from discard is caught and only logged, so one failing loader cannot abort a
     * sweep, cancel or submit rollback.
     */
    public static void discardSafely(AbstractTaggedRecord loader, int reason, Throwable error) {
        try {
            loader.fail(reason, error);
        } catch (Throwable discardError) {
            System.err.println("[PooledModelLoader] discard failed type=" + loader.getTag()
                    + " reason=" + DeviceKeyUtil.describeFailure(reason) + ": " + discardError);
        }
    }

    /**
     * Counts live jobs by the top byte of their key, under lock, and formats them through
     * StringUtil; null keys and unrecognized top bytes both go to the last count.
     */
    public final String describeCounts() {
        int totalPartial = 0;
        int hugePartial = 0;
        int gpuHugeChunk = 0;
        int building = 0;
        int other = 0;
        synchronized (lock) {
            for (Long key : (Set<Long>) jobs.keySet()) {
                if (key == null)
                    other++;
                else {
                    // Only the highest byte of the key selects the job category; the lower 56 bits
                    // are ignored here.
                    long cacheType = key & 0xFF00000000000000L;
                    if (cacheType == 0x46_00000000000000L)
                        totalPartial++;
                    else if (cacheType == 0x53_00000000000000L)
                        hugePartial++;
                    else if (cacheType == 0x4d_00000000000000L)
                        gpuHugeChunk++;
                    else if (cacheType == 0x57_00000000000000L)
                        building++;
                    else
                        other++;
                }
            }
        }
        StringBuilder out = StringUtil.joinCounts(totalPartial, hugePartial, "F", "/S", "/M");
        StringUtil.appendCounts(out, gpuHugeChunk, "/W", building, "/U");
        out.append(other);
        return out.toString();
    }

    public final int jobCount() {
        synchronized (lock) {
            return jobs.size();
        }
    }

    /**
     * Runs in two phases: first it walks all slots under lock, collecting handed-back slots and
     * timed-out slots into local lists; then it processes those lists without the lock, so loader
     * code never runs while lock is held.
     */
    public final void sweepTimeouts() {
        long cpTime = System.currentTimeMillis();
        // Budget limiting is active only when profiling at level 2 with the
        // obmedex.profileUploadBudget system property set.
        boolean limited = GameClient.isProfiling && GameClient.profileLevel == 2
                && Boolean.getBoolean("obmedex.profileUploadBudget");
        int currentFrame = GameClient.frameTick;
        // Budgets are reset once per render frame, on the first limited sweep that sees a new
        // frameIndex.
        if (limited && lastFrameId != currentFrame) {
            lastFrameId = currentFrame;
            budgetBytes = 0L;
            budgetNanos = 0L;
        }
        ArrayList timeouts = new ArrayList(SLOT_COUNT);
        ArrayList expired = new ArrayList(SLOT_COUNT);
        synchronized (lock) {
            // Without limiting, the walk always starts at slot 0; with limiting, it starts at
            // scanCursor and wraps with modulo.
            int start = limited ? scanCursor : 0;
            for (int offset = 0; offset < slots.length; offset++) {
                int slot = (start + offset) % slots.length;
                PooledLoadEntry slotEntry = slots[slot];

                // slots handed back by a worker (5 or 6) are finalized below as state 7
                if (slotEntry.state == 5 || slotEntry.state == 6) {
                    slotEntry.state = 7;
                    expired.add(new CacheEntrySnapshot(slotEntry, cpTime, slot));
                    continue;
                }

                // Any non-free slot older than 15000 ms counts as timed out, including
                // reserved-but-unsubmitted ones. Its timestamp is refreshed so it is not reported
                // again on the next sweep.
                if (slotEntry.state != 1 && cpTime - slotEntry.timestamp > 15000L) {
                    CacheEntrySnapshot candidate = new CacheEntrySnapshot(slotEntry, cpTime, slot);
                    slotEntry.cancelled = true;
                    // The snapshot taken on the previous line still holds the loader, so the
                    // slot's references can be cleared before the discard below.
                    slotEntry.loader = null;
                    slotEntry.result = null;
                    slotEntry.error = null;
                    slotEntry.timestamp = cpTime;

                    timeouts.add(candidate);
                }
            }
        }
        // Timeout handling logs, shows an in-game error, and discards with reason 2, all outside
        // the lock.
        for (int cur = 0; cur < timeouts.size(); cur++) {
            CacheEntrySnapshot statusError = (CacheEntrySnapshot) timeouts.get(cur);
            AbstractTaggedRecord loader = statusError.loader;
            String type = loader == null ? "unknown" : loader.getTag();
            System.out.println("[PooledModelLoader]: job timeout 15s: state="
                    + DeviceKeyUtil.describeSurfaceType(statusError.flags)
                    + ", type=" + type + ", elapsed=" + statusError.age + "ms");
            GameClient vanillaClient = GameClient.instance;
            if (vanillaClient != null) {
                vanillaClient.showMessage("Map loading timeout error. Try restarting game or type ::reloadmap");
            }
            if (statusError.loader != null)
                discardSafely(statusError.loader, 2, null);
        }

        for (int ci = 0; ci < expired.size(); ci++) {
            CacheEntrySnapshot statusError = (CacheEntrySnapshot) expired.get(ci);
            Throwable error = statusError.error;
            long bytes = 0L;
            long children = 0L;
            boolean deferred = false;
            boolean finished = false;
            int reason;
            try {
                // Reason codes, in priority order: 3 when there is no loader or the worker stored
                // an error, 1 when the job was cancelled meanwhile, and otherwise 0. A throw from
                // the budget check or from tryFinish becomes reason 4.
                if (statusError.loader == null || error != null) {
                    reason = 3;
                } else if (statusError.source.cancelled) {
                    reason = 1;
                } else {
                    if (limited) {
                        bytes = Math.max(0L, statusError.loader.sizeOf(statusError.result));
                        long usedBytes = budgetBytes;
                        // over the per-frame budget: hand the slot back for a later frame
                        if (bytes != 0L && usedBytes != 0L
                                && (bytes > 1048576L - usedBytes || budgetNanos >= 2000000L)) {
                            // Deferral puts the slot back into state 5, so the next sweep picks it
                            // up again; a cancel that arrived during finalization wins, and the
                            // job then finishes normally.
                            synchronized (lock) {
                                if (!statusError.source.cancelled) {
                                    statusError.source.state = 5;
                                    deferred = true;
                                }
                            }
                        }
                    }
                    if (!deferred) {
                        if (bytes > 0L)
                            children = System.nanoTime();
                        finished = statusError.loader.test(statusError.result);
                    }
                    reason = 0;
                }
            } catch (Throwable e) {
                error = e;
                finished = false;
                reason = 4;
            }
            // Only budgeted jobs that actually ran update the budgets, and they advance scanCursor
            // past their slot.
            if (children != 0L) {
                budgetBytes += bytes;
                budgetNanos = StringUtil.accumulate(children, budgetNanos);
                scanCursor = (statusError.slot + 1) % slots.length;
            }
            if (!deferred) {
                synchronized (lock) {
                    // The entry is retired only if the map still points at this exact slot; if
                    // cancel already removed it, nothing is reset twice. State 8 or 9 records
                    // whether tryFinish succeeded.
                    if (jobs.get(statusError.key) == statusError.source) {
                        jobs.remove(Long.valueOf(statusError.key));
                        statusError.source.state = finished ? 8 : 9;
                        statusError.source.reset();
                    }
                }
            }

            // Successful jobs keep their loader; every failed, cancelled or erroring job has it
            // discarded with its reason code.
            if (reason != 0 && statusError.loader != null)
                discardSafely(statusError.loader, reason, error);
        }
    }

    /**
     * Counts jobs in state 3, which submit sets when it hands a loader to the executor.
     */
    public final int countRunning() {
        int nRunning = 0;
        synchronized (lock) {
            for (Iterator it = jobs.values().iterator(); it.hasNext();) {
                PooledLoadEntry candidate = (PooledLoadEntry) it.next();
                if (candidate.state == 3)
                    nRunning++;
            }
        }
        return nRunning;
    }

    /**
     * Ignores unknown keys. A slot in state 7 is being finalized by sweepTimeouts, so it is only
     * flagged, and that sweep then discards the loader with reason 1.
     */
    public final void cancel(long key) {
        Future future = null;
        AbstractTaggedRecord loader = null;
        synchronized (lock) {
            PooledLoadEntry entry = (PooledLoadEntry) jobs.get(key);
            if (entry == null)
                return;
            if (entry.state == 7) {
                entry.cancelled = true;
                return;
            }
            future = entry.future;
            loader = entry.state == 4 ? null : entry.loader;
            // State 4 entries are flagged and left in place; every other state is removed from
            // jobs and reset at once.
            if (entry.state == 4)
                entry.cancelled = true;
            else {
                entry.state = 10;
                jobs.remove(Long.valueOf(key));
                entry.reset();
            }
        }
        // The future is cancelled with interruption outside the lock, and only if it has not
        // completed.
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        if (loader != null)
            discardSafely(loader, 1, null);
    }

    /**
     * Must be called while holding lock, as every caller here does. It takes the first free slot,
     * bumps its generation so that older tasks and futures for the slot can detect reuse, and puts
     * it in state 2. Returns false when all slots are busy.
     */
    public final boolean claimSlot(Long key, Generation ref, long forceFlush, TerrainChunkState priorityKey,
            int evictId, boolean waterLoader) {
        for (int index = 0; index < slots.length; index++) {
            PooledLoadEntry entry = slots[index];
            if (entry.state != 1)
                continue;
            long keyValue = key.longValue();
            long cpTime = System.currentTimeMillis();
            entry.generation++;
            entry.key = keyValue;
            long cacheType = keyValue & 0xFF00000000000000L;
            // Lower numbers are assigned to the categories counted in describeCounts; any other
            // top byte gets 5 or the default 6.
            entry.priority = cacheType == 0x46_00000000000000L ? 1
                    : cacheType == 0x53_00000000000000L ? 2
                            : cacheType == 0x4d_00000000000000L ? 3
                                    : cacheType == 0x57_00000000000000L ? 4
                                            : cacheType == 0x54_00000000000000L ? 5 : 6;
            entry.pendingValue = null;
            entry.state = 2;
            entry.result = null;
            entry.error = null;
            entry.future = null;
            entry.timestamp = cpTime;
            entry.cancelled = false;
            entry.inUse = waterLoader;
            entry.owner = ref;
            entry.lastUsed = forceFlush;
            entry.slotIndex = evictId;
            entry.node = priorityKey;
            jobs.put(key, entry);
            return true;
        }
        return false;
    }

    /**
     * Requires a prior reservation: throws if the key has no entry or the entry has already left
     * state 2. The loader is published and the state set to 3 before the executor is touched.
     */
    public final void submit(long key, AbstractTaggedRecord loader) {
        PooledLoadEntry entry;
        long generation;
        synchronized (lock) {
            entry = (PooledLoadEntry) jobs.get(key);
            if (entry == null)
                throw new IllegalStateException(
                        "Pooled model-loader build submitted without a reserved key: " + key);
            if (entry.state != 2)
                throw new IllegalStateException("Pooled model-loader key already submitted: " + key);
            entry.loader = loader;
            entry.pendingValue = loader.getPayload();
            entry.state = 3;
            generation = entry.generation;
        }
        ExecutorService executor = SystemInfo.gameExecutor;
        RuntimeException submitError;
        try {
            if (executor == null || executor.isShutdown())
                throw new RejectedExecutionException(
                        "OBMEDEX worker pool unavailable for pooled model-loader key: " + key);
            Future future = executor.submit(new PooledLoadTask(this, key, entry, generation, loader));
            // Between the two lock sections, cancel or a timeout may have recycled the slot; the
            // generation check catches that, and the freshly submitted future is then cancelled
            // instead of stored.
            synchronized (lock) {
                if (jobs.get(key) == entry && entry.generation == generation)
                    entry.future = future;
                else
                    future.cancel(true);
            }
            return;
        } catch (RuntimeException e) {
            submitError = e;
        }
        // Submission failed: the reservation is rolled back only if it is still ours, the loader
        // is discarded with reason 5, and the original exception is always rethrown.
        boolean removed = false;
        synchronized (lock) {
            if (jobs.get(key) == entry && entry.generation == generation) {
                jobs.remove(Long.valueOf(key));
                entry.state = 10;
                entry.reset();
                removed = true;
            }
        }
        if (removed)
            discardSafely(loader, 5, submitError);
        throw submitError;
    }

    /**
     * Decides whether a new build may take a slot. It refuses while eviction is pending or the
     * frame is locked. Regular jobs (neither water nor palo) are checked against the current
     * terrain snapshot, and the last free slot is kept for work that matches that snapshot.
     */
    public final boolean tryReserve(long key, Generation ref, long forceFlush, TerrainChunkState priorityKey,
            boolean waterLoader, boolean paloSlot) {
        if (TerrainAtlas.evictionPending || TerrainRenderer.isFrameLocked())
            return false;
        // The tile id of the priority node is used as the slot index; with no node, MIN_VALUE
        // makes matches compare by key.
        int evictId = priorityKey == null ? Integer.MIN_VALUE : priorityKey.tileX;
        TerrainSnapshot job = !waterLoader && !paloSlot ? TerrainAtlas.terrainPools.acquireSnapshot() : null;
        Long initialKey = Long.valueOf(key);
        if (job != null) {
            synchronized (lock) {
                if (jobs.containsKey(initialKey) || jobs.size() >= slots.length)
                    return false;
                // Fast path while at least two slots stay free. With 4 slots, a regular job is
                // claimed directly at 0 to 2 jobs, falls through to the checks below at 3 jobs,
                // and is refused at 4.
                if (jobs.size() < slots.length - 1)
                    return claimSlot(initialKey, ref, forceFlush, priorityKey, evictId, waterLoader);
            }
        }
        // Set when the snapshot's water job could still start on this thread, that is, when it is
        // below the active-build limit and no recent frame is pending.
        boolean would2DSlots = false;
        if (job != null) {
            TerrainChunkManager emProp32 = TerrainAtlas.terrainPools;
            if (emProp32.renderThread == Thread.currentThread()) {
                ExecutorService executor = SystemInfo.gameExecutor;
                if (job.waterKey != 0L && executor != null && !executor.isShutdown() && GridMath.isEnabled()) {
                    List caps = GlStateCache.capsSummary;
                    // When SeasonHelper is ready, this is checked only on even frames, and the
                    // active limit is capped at SLOT_COUNT.
                    if (!SeasonHelper.isReady() || (GameClient.frameTick & 1) == 0) {
                        int active = emProp32.loadingKeys.size();
                        boolean ready = SeasonHelper.isReady();
                        int maxActive = TerrainChunkManager.MAX_LOADERS;
                        if (ready)
                            maxActive = Math.max(1, Math.min(maxActive, SLOT_COUNT));
                        if (active < maxActive) {
                            would2DSlots = true;
                            // Without presentation, would2DSlots stays true without the
                            // retired-frame scan.
                            if (TerrainChunkManager.isPresentationActive()) {
                                int emProp31 = GameClient.frameTick;
                                // a key retired at most one frame ago blocks the extra slot
                                for (Iterator it = emProp32.retiredKeys.values().iterator(); it.hasNext();) {
                                    Integer pendingFrame = (Integer) it.next();
                                    if (pendingFrame != null && emProp31 <= pendingFrame.intValue() + 1) {
                                        would2DSlots = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Set when a pending LOD slice of the current texture cache is ready to build. Every guard
        // must hold, including the per-frame quota (1 build when SeasonHelper is ready, otherwise
        // 2), fewer than 2 preparing tasks and a live executor.
        boolean lodActive = false;
        if (job != null) {
            Generation textureCache = job.atlas;
            if (TerrainAtlas.terrainPools.renderThread == Thread.currentThread()) {
                TerrainChunkState node = textureCache.pendingEntry;
                ExecutorService executor = SystemInfo.gameExecutor;
                if (node != null
                        && job.atlas == textureCache
                        && job.containsId(node.tileX)
                        && Gdx.gl20 != null
                        && textureCache.atlasTexture != 0
                        && node.tileZ > 0
                        && node.tileZ < textureCache.layerCapacity
                        && !node.failed
                        && textureCache.pendingRevision == job.atlasStamp
                        && textureCache.pendingContext == Generation.currentContextId()
                        && textureCache.residentEntries.get(node.tileX) == node
                        && node.startedAt == 0L
                        && textureCache.needsUpload.contains(node.tileX)) {
                    boolean quotaSpent = false;
                    if (Generation.uploadBudgetFrame == GameClient.frameTick) {
                        int used = Generation.uploadBudgetUsed;
                        List caps = GlStateCache.capsSummary;
                        quotaSpent = used >= (SeasonHelper.isReady() ? 1 : 2);
                    }
                    if (!quotaSpent
                            && (node.priority <= 0 || GameClient.frameTick - node.retries >= 0)
                            && textureCache.inFlightDecodes < 2
                            && executor != null
                            && !executor.isShutdown()) {
                        TerrainTexture record = node.task;
                        // A build is wanted only when the node has no data for this stamp or its
                        // context is gone, and the texture is dynamic or generated.
                        lodActive = (record == null || record.key != job.atlasStamp
                                || !Generation.isContextValid(record.flags))
                                && (TextureDefinition.isDynamic(node.tileX) || TextureRaster.isTextureCached(node.tileX));
                    }
                }
            }
        }
        synchronized (lock) {
            // The lock was released after the fast path, so the duplicate check is repeated here.
            if (jobs.containsKey(initialKey))
                return false;
            // Water and palo jobs never take the last free slot.
            if (paloSlot || waterLoader) {
                if (jobs.size() >= slots.length - 1)
                    return false;
            }
            PooledLoadEntry[] entries = slots;
            int bg = 0;
            int postLink = 0;
            for (PooledLoadEntry entry : entries) {
                // At most one water loader may hold a slot at a time.
                if (waterLoader && entry.inUse)
                    return false;
                // Palo jobs are capped at two slots whose key has this top byte; the count is
                // checked after the loop.
                if (paloSlot && (entry.key & 0xFF00000000000000L) == 0x50_00000000000000L) {
                    postLink++;
                }
                // bg becomes 1 when any live, non-cancelled slot still matches the snapshot. Slots
                // in state 1 or 6, and slots whose node version no longer equals their key, are
                // skipped.
                if (job != null) {
                    if (entry.state == 1
                            || entry.state == 6
                            || entry.cancelled) {
                        continue;
                    } else {
                        int staleValue = entry.slotIndex;
                        if (staleValue != Integer.MIN_VALUE && (entry.node == null
                                || entry.node.version != entry.key)) {
                            continue;
                        } else
                            bg = matches(job, entry.key, entry.owner, entry.lastUsed, staleValue) ? 1
                                    : bg;
                    }
                }
            }
            if (paloSlot && postLink >= 2)
                return false;

            // When the request does not involve a pending LOD slice, it is claimed unless the
            // water job still needs the last slot and is not yet in jobs. Water and palo requests
            // always reach claimSlot here, because both flags stay false without a snapshot.
            if (!lodActive) {
                if (!would2DSlots)
                    return claimSlot(initialKey, ref, forceFlush, priorityKey, evictId, waterLoader);
                else if (jobs.containsKey(job.waterKey))
                    return claimSlot(initialKey, ref, forceFlush, priorityKey, evictId, waterLoader);
            }

            // The last free slot is given only if some running slot matches the snapshot or this
            // request itself does.
            if (bg == 0 && jobs.size() >= slots.length - 1
                    && !matches(job, key, ref, forceFlush, evictId))
                return false;
            return claimSlot(initialKey, ref, forceFlush, priorityKey, evictId, waterLoader);
        }
    }
}
