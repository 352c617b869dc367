/*
 * Runs terrain model loads on a fixed pool of slots: tryStart decides whether a tile key may take
 * a free slot and reserve fills it, submit hands the job to the shared worker pool, and sweep
 * retires slots in phase 5 or 6 by passing their result to the job or discarding it, and flags
 * slots running longer than 15 seconds. A slot's phase field drives this: 1 free, 2 reserved, 3
 * submitted, 7 collected by sweep. slotsByKey and all slot fields are read and written under lock,
 * while job callbacks and future cancellation run after the lock is released.
 */
package com.alrevia.obmedex.client.render.terrain;

import client.ClientGateway;
import app.runtime2.SeasonHelper;
import engine.GameContext;
import app.keyinput.SignLink;
import app.bitmap.SpriteDef;
import texture.TextureBitmaps;
import app.passkey.GlConstants;
import app.passkey.StringCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Bounded pool for pooled model-loader work. It reserves slots, submits loads to the worker pool, and retires results.
 * The top byte of a key tags the kind of load.
 */
public final class BatchRenderer {

    /**
     * Number of slots, fixed once by the static block; it sizes slots and the initial capacity of
     * sweep's two lists.
     */
    public static final int slotCount;

    /**
     * Guards slotsByKey and the fields of every slot; reserve does not lock and relies on its
     * caller holding it.
     */
    public final Object lock = new Object();

    /**
     * Maps each active key to its slot; its size is the count of occupied slots that tryStart
     * compares with slots.length.
     */
    public final HashMap<Long, ModelLoadSlot> slotsByKey = new HashMap<>();

    /**
     * Fixed pool filled once by the constructor; slots are reused through reset and never
     * replaced.
     */
    public final ModelLoadSlot[] slots = new ModelLoadSlot[slotCount];

    static {

        // At least one core is assumed even if the runtime reports none.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        int raw;
        if (SeasonHelper.isReady()) {
            raw = GlConstants.clampDiff(cores, 2, 4, 2);
        } else {
            boolean isIntel = "unknown".toLowerCase().contains("intel");
            final int intelCap = 4;
            int intelMin = 2;
            int intelBonus = 0;
            final int amdCap = 12;
            int amdMin = 4;
            int amdBonus = 2;
            // The picked floor, cap and bonus give raw = max(base, min(cap, cores + bonus)); with
            // the second set and 8 cores that is max(4, min(12, 10)) = 10, and with 16 cores
            // min(12, 18) stops it at 12.
            int base = isIntel ? intelMin : amdMin;
            int cap = isIntel ? intelCap : amdCap;
            int bonus = isIntel ? intelBonus : amdBonus;
            raw = Math.min(cap, cores + bonus);
            raw = Math.max(base, raw);
        }
        slotCount = GlConstants.clampDiff(raw, 1, 6, 2);
    }

    /**
     * Starts every slot in the free phase 1 with the same state and lod that reset() leaves, so
     * reserve can take any of them.
     */
    public BatchRenderer() {
        for (int index = 0; index < this.slots.length; index++) {
            ModelLoadSlot slot = new ModelLoadSlot();
            slot.state = 6;
            slot.phase = 1;
            slot.lod = Integer.MIN_VALUE;
            this.slots[index] = slot;
        }
    }

    /**
     * Tells whether a chunk snapshot has the same pool and stamp as a request and already holds
     * it: with lod equal to Integer.MIN_VALUE the tile key itself is looked up, otherwise the lod
     * value as a block. A null chunk never matches.
     */
    public static boolean matches(MeshSnapshot chunk, long tileId, TerrainAtlas request, long v, int lod) {
        if (chunk == null) {
            return false;
        }
        if (request != chunk.pool) {
            return false;
        }
        if (v != chunk.poolStamp) {
            return false;
        }
        return lod == Integer.MIN_VALUE ? chunk.containsEntry(tileId) : chunk.containsBlock(lod);
    }

    /**
     * Runs the job's failure handler and only logs what it throws, so one failing handler cannot
     * stop the rest of sweep, cancel or submit. Reason codes used here: 1 cancelled, 2 timed out,
     * 3 no job or a recorded failure, 4 accept threw, 5 worker pool refused the job.
     */
    public static void discardJob(ModelLoadJob job, int reason, Throwable error) {
        try {
            job.discard(reason, error);
        } catch (final Throwable t) {
            System.err.println("[PooledModelLoader] discard failed type=" + job.getDescription() + " reason=" + StringCodes.getFailureName(reason) + ": " + t);
        }
    }

    /**
     * Counts occupied keys per kind under the lock and joins the counts with the labels F, S, M, W
     * and U.
     */
    public final String statsString() {
        int firstFloor = 0;
        int firstScenery = 0;
        int firstObject = 0;
        int firstWall = 0;
        int firstOther = 0;
        synchronized (this.lock) {
            for (Long key : this.slotsByKey.keySet()) {
                if (key != null) {
                    // Keeps only the top byte, the kind tag; keys matching none of the four tags
                    // below, and null keys, go to the U count.
                    long k = key.longValue() & ~0xffffffffffffffL;
                    if (k == 5044031582654955520L) {
                        ++firstFloor;
                        continue;
                    }
                    if (k == 5980780305148018688L) {
                        ++firstScenery;
                        continue;
                    }
                    if (k == 5548434740920451072L) {
                        ++firstObject;
                        continue;
                    }
                    if (k == 6269010681299730432L) {
                        ++firstWall;
                        continue;
                    }
                }
                ++firstOther;
            }
        }
        StringBuilder str = GlConstants.buildMixed("F", firstFloor, "/S", firstScenery, "/M");
        GlConstants.appendFive(str, firstObject, "/W", firstWall, "/U");
        return str.append(firstOther).toString();
    }

    public final int size() {
        synchronized (this.lock) {
            return this.slotsByKey.size();
        }
    }

    /**
     * Works in two passes: under the lock it only collects and updates slots, then it reports
     * timeouts and calls into jobs after releasing it, so job callbacks run while other threads
     * can still use the pool.
     */
    public final void sweep() {
        long now = System.currentTimeMillis();
        ArrayList<TaskSnapshot> timedOut = new ArrayList<TaskSnapshot>(slotCount);
        ArrayList<TaskSnapshot> reclaimed = new ArrayList<TaskSnapshot>(slotCount);
        synchronized (this.lock) {
            ModelLoadSlot slot;
            for (int index = 0; index < this.slots.length; ++index) {
                slot = this.slots[index];
                int phase = slot.phase;
                // Phases 5 and 6 become 7 so a later sweep does not queue the same slot twice;
                // cancel only flags a slot in phase 7.
                if (phase == 5 || phase == 6) {
                    slot.phase = 7;
                    reclaimed.add(new TaskSnapshot(slot, now));
                    continue;
                }
                // Free slots are skipped, and so is any other slot younger than 15000 ms; e.g. a
                // slot started at t=1000 is first reported at t=16001.
                if (phase == 1 || now - slot.startedAt <= 15000L) {
                    continue;
                }
                // The snapshot is built before job and owner are cleared. The slot keeps its key
                // and phase, and startedAt becomes now, so it is reported again only after another
                // 15 seconds.
                timedOut.add(new TaskSnapshot(slot, now));
                slot.cancelled = true;
                slot.job = null;
                slot.owner = null;
                slot.error = null;
                slot.startedAt = now;
            }
        }
        for (int index = 0; index < timedOut.size(); ++index) {
            TaskSnapshot record = timedOut.get(index);
            ModelLoadJob snapshot = record.kind;
            String type = snapshot != null ? snapshot.getDescription() : "unknown";
            System.out.println("[PooledModelLoader]: job timeout 15s: state=" + StringCodes.getSurfaceName(record.count) + ", type=" + type + ", elapsed=" + record.elapsed + "ms");
            ClientGateway client = ClientGateway.instance;
            if (client != null) {
                client.showMessage("Map loading timeout error. Try restarting game or type ::reloadmap");
            }
            // Timed-out jobs are discarded with reason 2.
            if ((snapshot = record.kind) == null) continue;
            BatchRenderer.discardJob(snapshot, 2, null);
        }
        for (int i = 0; i < reclaimed.size(); ++i) {
            TaskSnapshot r = reclaimed.get(i);
            boolean accepted = false;
            int surfaceCode;
            Throwable d = r.failure;
            // surfaceCode ends as 0 when accept ran, 1 when the slot was cancelled first, 3 when
            // there is no job or a failure was recorded, and 4 when accept threw; e.g. a job whose
            // accept returns false still gives 0, so the slot ends in phase 9 with no discard.
            try {
                ModelLoadJob snapshot = r.kind;
                surfaceCode = 3;
                if (snapshot != null && d == null) {
                    if (r.source.cancelled) {
                        surfaceCode = 1;
                    } else {
                        accepted = r.kind.tryAccept(r.payload);
                        surfaceCode = 0;
                    }
                }
            } catch (final Throwable t) {
                surfaceCode = 4;
                d = t;
            } finally {
                // Frees the slot only if its key still maps to this very slot, leaving any newer
                // mapping for that key untouched.
                synchronized (this.lock) {
                    if (this.slotsByKey.get(r.time) == r.source) {
                        this.slotsByKey.remove(r.time);
                        ModelLoadSlot retired = r.source;
                        // reset then returns the slot to phase 1 for reserve.
                        retired.phase = accepted ? 8 : 9;
                        retired.reset();
                    }
                }
            }
            ModelLoadJob job = r.kind;
            // Only results that accept handled, code 0, skip the discard.
            if (surfaceCode == 0 || job == null) continue;
            BatchRenderer.discardJob(job, surfaceCode, d);
        }
    }

    /**
     * Counts occupied slots in phase 3, those handed to the worker pool.
     */
    public final int countSubmitted() {
        int submitted = 0;
        synchronized (this.lock) {
            for (ModelLoadSlot state : this.slotsByKey.values()) {
                if (state.phase != 3) continue;
                ++submitted;
            }
        }
        return submitted;
    }

    /**
     * An unknown key is ignored. The future and job are read under the lock, but the future is
     * interrupted and the job discarded with reason 1 only after the lock is released.
     */
    public final void cancel(long key) {
        Future c;
        ModelLoadJob b;
        synchronized (this.lock) {
            ModelLoadSlot slot = this.slotsByKey.get(key);
            if (slot == null) {
                return;
            }
            int phase = slot.phase;
            // A slot in phase 7 is already queued by sweep; the flag makes sweep report code 1
            // instead of calling accept.
            if (phase == 7) {
                slot.cancelled = true;
                return;
            }
            c = slot.future;
            b = slot.job;
            // In phase 4 the slot stays mapped and is only flagged; sweep discards its job. Any
            // other phase frees the slot at once.
            if (phase == 4) {
                slot.cancelled = true;
                b = null;
            } else {
                slot.phase = 10;
                this.slotsByKey.remove(key);
                slot.reset();
            }
        }
        // Only a future still running is cancelled, with interruption.
        if (c != null && !c.isDone()) {
            c.cancel(true);
        }
        if (b != null) {
            BatchRenderer.discardJob(b, 1, null);
        }
    }

    /**
     * Takes the first free (phase 1) slot for the key and returns false when none is free; both
     * calls in tryStart hold lock around it.
     */
    public final boolean reserve(Long tileHandle, TerrainAtlas controller, long variant, TileSlot task, int lod, boolean pinned) {
        int index = 0;
        while (index < this.slots.length) {
            ModelLoadSlot reserved = this.slots[index];
            if (reserved.phase == 1) {
                long tileId = tileHandle.longValue();
                long now = System.currentTimeMillis();
                // generation rises on every reservation and reset never clears it, so submit can
                // tell a reused slot from the one it reserved.
                reserved.generation += 1L;
                reserved.key = tileId;
                long tag = tileId & ~0xffffffffffffffL;
                // state follows the key's top byte: the five known tags give 1 to 5, any other tag
                // 6.
                int i = tag == 5044031582654955520L ? 1 : (tag == 5980780305148018688L ? 2 : (tag == 5548434740920451072L ? 3 : (tag == 6269010681299730432L ? 4 : (tag == 6052837899185946624L ? 5 : 6))));
                reserved.state = i;
                reserved.job = null;
                reserved.result = null;
                reserved.phase = 2;
                reserved.owner = null;
                reserved.error = null;
                reserved.future = null;
                reserved.startedAt = now;
                reserved.cancelled = false;
                reserved.pinned = pinned;
                reserved.request = controller;
                reserved.variant = variant;
                reserved.lod = lod;
                reserved.task = task;
                this.slotsByKey.put(tileHandle, reserved);
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Attaches the job to a key reserved in phase 2 and moves it to phase 3; a missing or already
     * submitted key throws IllegalStateException. The generation seen here goes to the task and is
     * checked again after submitting.
     */
    public final void submit(long tileId, ModelLoadJob builder) {
        int index;
        long d;
        ModelLoadSlot slot;
        synchronized (this.lock) {
            slot = this.slotsByKey.get(tileId);
            if (slot == null) {
                throw new IllegalStateException("Pooled model-loader build submitted without a reserved key: " + tileId);
            }
            if (slot.phase != 2) {
                throw new IllegalStateException("Pooled model-loader key already submitted: " + tileId);
            }
            slot.job = builder;
            slot.result = builder.getKey();
            slot.phase = 3;
            d = slot.generation;
        }
        ExecutorService executor = SignLink.workerPool;
        try {
            // A missing or shut-down pool is raised as RejectedExecutionException, so the catch
            // below frees the slot the same way as a refusal.
            if (executor == null || executor.isShutdown()) {
                throw new RejectedExecutionException("OBMEDEX worker pool unavailable for pooled model-loader key: " + tileId);
            }
            Future f = executor.submit(new PooledLoadTask(this, tileId, slot, d, builder));
            synchronized (this.lock) {
                // The slot may have been cancelled or reused while the lock was released; then the
                // new future is cancelled and never recorded.
                if (this.slotsByKey.get(tileId) != slot || slot.generation != d) {
                    f.cancel(true);
                    return;
                }
                slot.future = f;
            }
        } catch (final RuntimeException t) {
            // Only a slot still mapped with the same generation is freed and its job discarded
            // with reason 5; the exception is rethrown in every case.
            synchronized (this.lock) {
                index = 0;
                if (this.slotsByKey.get(tileId) == slot && slot.generation == d) {
                    index = 1;
                    this.slotsByKey.remove(tileId);
                    slot.phase = 10;
                    slot.reset();
                }
            }
            if (index != 0) {
                BatchRenderer.discardJob(builder, 5, t);
            }
            throw t;
        }
    }

    /**
     * Reserves a slot for the key when allowed; returns false when loading is suspended, a rebuild
     * is pending, the key is already active or the checks below refuse. Pinned and limited
     * requests never read the chunk snapshot.
     */
    public final boolean tryStart(long tileHandle, TerrainAtlas controller, long variant, final TileSlot task, boolean pinned, boolean limited) {
        if (BufferFactory.suspended || TerrainRenderer.needsRebuild()) {
            return false;
        }
        // lodGate is the task's tileX, or Integer.MIN_VALUE without a task, in which case matches
        // looks up the tile key instead.
        int lodGate = task == null ? Integer.MIN_VALUE : task.tileX;
        MeshSnapshot loadedChunk;
        if (!pinned && !limited) {
            loadedChunk = BufferFactory.chunkAsync.currentSnapshot();
        } else {
            loadedChunk = null;
        }
        Long tileHandleLong = tileHandle;
        if (loadedChunk != null) {
            synchronized (this.lock) {
                if (this.slotsByKey.containsKey(tileHandleLong)) {
                    return false;
                }
                if (this.slotsByKey.size() >= this.slots.length) {
                    return false;
                }
                // Fast path while at least two slots are free: with 4 slots and 2 occupied, 2 < 3
                // reserves at once; with 3 occupied the request falls through to the checks for
                // the last slot.
                if (this.slotsByKey.size() < this.slots.length - 1) {
                    return this.reserve(tileHandleLong, controller, variant, task, lodGate, pinned);
                }
            }
        }
        boolean unlockChunkGate = false;
        if (loadedChunk != null) {
            TerrainChunkAsync m = BufferFactory.chunkAsync;
            if (m.ownerThread == Thread.currentThread()) {
                ExecutorService worker = SignLink.workerPool;
                // The chunk gate is only weighed on the chunk owner's thread with a nonzero root
                // key and a live pool; while SeasonHelper is ready, only on even frame ticks.
                if (loadedChunk.rootKey != 0L && worker != null && !worker.isShutdown() && SunLighting.isReady() && (!SeasonHelper.isReady() || (app.journal.GameClient.frameTick & 1) == 0)) {
                    int active = m.pendingUploads.size();
                    // While SeasonHelper is ready the pending-upload limit is also capped by
                    // slotCount, and never drops below 1.
                    int chunkUploadLimit = SeasonHelper.isReady() ? Math.max(1, Math.min(TerrainChunkAsync.maxPendingUploads, BatchRenderer.slotCount)) : TerrainChunkAsync.maxPendingUploads;
                    unlockChunkGate = active < chunkUploadLimit;
                    if (unlockChunkGate && TerrainChunkAsync.frameThrottleEnabled()) {
                        int gpuUploadFrame = app.journal.GameClient.frameTick;
                        // A chunk uploaded this frame or the previous one keeps the gate closed.
                        for (Object value : m.uploadFrames.values()) {
                            Integer lastUploadFrame = (Integer) value;
                            // Example: at tick 100 an entry of 99 closes the gate, since 100 > 100
                            // is false, while 98 does not.
                            if (lastUploadFrame == null || gpuUploadFrame > lastUploadFrame + 1) continue;
                            unlockChunkGate = false;
                            break;
                        }
                    }
                }
            }
        }
        // True only when the pool's reserved texture slot belongs to this chunk and context, is
        // marked dirty, fits the frame's and pool's upload budgets, is past its retry wait and has
        // its texture present, unless its mipmap chain already matches the chunk's stamp and
        // context.
        boolean sceneReadyForUnlock = false;
        if (loadedChunk != null) {
            TerrainAtlas rPool = loadedChunk.pool;
            if (BufferFactory.chunkAsync.ownerThread == Thread.currentThread()) {
                TileSlot slot = rPool.reservedSlot;
                ExecutorService worker = SignLink.workerPool;
                if (slot != null && loadedChunk.pool == rPool && loadedChunk.containsBlock(slot.tileX) && GameContext.renderContext != null && rPool.textureId != 0) {
                    int maxActiveUploads = 2;
                    if (slot.tileY > 0 && slot.tileY < rPool.layerCapacity && !slot.dirty && rPool.reservedStamp == loadedChunk.poolStamp && rPool.reservedContext == TerrainAtlas.currentContextId() && rPool.slotsByTexture.get(slot.tileX) == slot && slot.createdNanos == 0L && rPool.dirtyTextures.contains(slot.tileX) && (TerrainAtlas.budgetFrameIndex != app.journal.GameClient.frameTick || TerrainAtlas.uploadsThisFrame < (SeasonHelper.isReady() ? 1 : 2)) && (slot.attempts <= 0 || ClientGateway.tick - slot.emptyTries >= 0) && rPool.activeUploads < maxActiveUploads && worker != null && !worker.isShutdown()) {
                        MipmapChain pinnedChain = slot.chain;
                        sceneReadyForUnlock = (pinnedChain == null || pinnedChain.sourceHandle != loadedChunk.poolStamp || !TerrainAtlas.matchesContext(pinnedChain.pinnedLevel)) && (SpriteDef.hasTexture(slot.tileX) || TextureBitmaps.isTextureCached(slot.tileX));
                    }
                }
            }
        }
        synchronized (this.lock) {
            if (this.slotsByKey.containsKey(tileHandleLong)) {
                return false;
            }
            // Pinned and limited requests never take the last free slot.
            if ((pinned || limited) && this.slotsByKey.size() >= this.slots.length - 1) {
                return false;
            }
            int limitedCount = 0;
            boolean matchingActive = false;
            for (ModelLoadSlot reserved : this.slots) {
                // At most one pinned slot may exist, and at most two slots whose key carries the
                // limited tag.
                if (pinned && reserved.pinned) {
                    return false;
                }
                if (limited && (reserved.key & ~0xffffffffffffffL) == 5764607523034234880L) {
                    ++limitedCount;
                }
                if (loadedChunk != null) {
                    int phase = reserved.phase;
                    // An occupied, uncancelled slot whose request the loaded chunk already holds
                    // sets matchingActive; a slot with a lod counts only while its task still
                    // records this slot's key.
                    if (phase != 1 && phase != 6 && !reserved.cancelled) {
                        int lod = reserved.lod;
                        if (lod != Integer.MIN_VALUE) {
                            TileSlot reservedTask = reserved.task;
                            if (reservedTask == null) {
                                continue;
                            }
                            if (reservedTask.lastUsedNanos != reserved.key) {
                                continue;
                            }
                        }
                        if (BatchRenderer.matches(loadedChunk, reserved.key, reserved.request, reserved.variant, lod)) {
                            matchingActive = true;
                        }
                    }
                }
            }
            if (limited && limitedCount >= 2) {
                return false;
            }
            // Refuses only when the scene is ready, or the chunk gate is open and the root key is
            // not loading, and no active slot matches the chunk, one slot is left and this request
            // does not match the chunk. With no snapshot both flags are false, so the first clause
            // holds before loadedChunk is dereferenced.
            if ((!sceneReadyForUnlock && (!unlockChunkGate || this.slotsByKey.containsKey(loadedChunk.rootKey)))
                    || matchingActive || this.slotsByKey.size() < this.slots.length - 1
                    || BatchRenderer.matches(loadedChunk, tileHandle, controller, variant, lodGate)) {
                return this.reserve(tileHandleLong, controller, variant, task, lodGate, pinned);
            }
            return false;
        }
    }
}
