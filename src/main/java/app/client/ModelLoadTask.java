/*
 * Runs one queued unit of model or cache work, with the target object and an id given at
 * construction. The download branch walks CacheManager.archiveSizes level by level. It resumes
 * each level at its levelDone count and requests ids up to levelTotals while the given id stays
 * pinned, then resets the downloader state on both normal and failing exit. The model branch
 * builds ModelData for a CachedModel. On a runtime failure it replaces the entry and asks the
 * fetcher for it again.
 */
package app.client;

import app.connection.ConnectionManager;
import app.journal.GameClient;
import app.journal.ModelData;
import app.cache.CacheManager;
import app.loader.OnDemandFetcher;
import com.alrevia.obmedex.client.model.definition.CachedModel;

import java.util.concurrent.RejectedExecutionException;

/**
 * taskType 1 hands the id to a ConnectionManager, 0 builds a model for a CachedModel, and any other value
 * runs the CacheManager download loop; default sitting before case 0 does not affect dispatch.
 */
public final class ModelLoadTask implements Runnable {
    
    /**
     * Its runtime type must match taskType: ConnectionManager for 1, CachedModel for 0,
     * CacheManager otherwise. Any other type makes run throw ClassCastException.
     */
    public final Object candidate;
    public final int taskType;
    public final int args;

    public ModelLoadTask(Object modelCacheEntry, int modelId, int taskType) {
        this.taskType = taskType;
        this.candidate = modelCacheEntry;
        this.args = modelId;
    }

    /**
     * Shortcut for taskType 0.
     */
    public ModelLoadTask(int modelId, CachedModel modelCacheEntry) {
        this.taskType = 0;
        this.args = modelId;
        this.candidate = modelCacheEntry;
    }

    @Override
    public final void run() {
        switch(taskType) {
            case 1: {
                ((ConnectionManager) this.candidate).process(this.args);
                break;
            }
            default: {
                CacheManager self = (CacheManager) this.candidate;
                int modelId = this.args;
                boolean interrupted = false;
                try {
                    try {
                        boolean socket = CacheManager.socketDisabled;
                        // The same window value bounds both the initial prefetch and each
                        // waitForIdle call.
                        int window = socket ? 4 : 512;
                        self.prefetch(window, modelId);
                        outer:
                        for (int[] type : CacheManager.archiveSizes) {
                            // Losing the pin ends the whole pass, not just the current level.
                            if (!self.isPinned(modelId)) break outer;
                            int level = type[0];
                            int levelSlot = level - 1;
                            self.levelIndex = levelSlot;
                            // Each level resumes at its recorded progress. Level 5 never starts
                            // below 1: with levelDone 0 it begins at id 1 and, if it has any ids,
                            // records 1 as done.
                            int index = level == 5 ? Math.max(1, self.levelDone[levelSlot]) : self.levelDone[levelSlot];
                            if (level == 5 &&
                                self.levelDone[levelSlot] < 1 &&
                                self.levelTotals[levelSlot] > 0) {
                                    self.levelDone[levelSlot] = 1;
                            }
                            while(index < self.levelTotals[levelSlot]) {
                                // The pin is checked again after waitForIdle because it can be
                                // lost during the wait.
                                if (!self.isPinned(modelId)) break;
                                self.checkpointWhenDue();
                                self.waitForIdle(window, modelId);
                                if (!self.isPinned(modelId)) break;
                                int id = index;
                                // Missing ids and already cached ids are marked complete and fall
                                // through to the increment below. A successful request advances
                                // without marking the id here.
                                if (!self.exists(level, id)) {
                                    self.markComplete(level, id);
                                } else if (self.hasCached(level, id)) {
                                    self.markComplete(level, id);
                                } else if (self.requestLoad(level, id, modelId, true, true, false)) {
                                    ++index;
                                    continue;
                                } else {
                                    /* wait, then retry the same id; stop this level if the wait fails */
                                    --index;
                                    if (!self.waitInterruptibly(modelId)) break;
                                    ++index;
                                    continue;
                                }
                                // This is the same as ++index and is reached only after
                                // markComplete.
                                index = ++index;
                            }
                            // Each level is drained and checkpointed before the next one starts,
                            // even when its loop stopped early.
                            self.awaitIdle(level, modelId);
                            self.checkpointWhenDue();
                        }
                        // Setting levelIndex past the last slot records a finished pass. If the
                        // pin was lost, it stays at the level where the pass stopped.
                        if (self.isPinned(modelId)) self.levelIndex = self.levelTotals.length;
                    } catch (RejectedExecutionException ex) {
                        // A rejection is swallowed only during shutdown. Otherwise it goes through
                        // the outer handler like any other failure.
                        if (!self.shutdownFlag.get()) {
                            throw ex;
                        }
                    }
                } catch (Throwable th) {
                    // Clearing the interrupt flag lets the final checkpoint run without seeing it.
                    // The flag is restored after cleanup, and the original throwable is rethrown.
                    interrupted = Thread.interrupted();
                    try {
                        self.checkpointWhenDue();
                    } finally {
                        self.downloaderActive = false;
                        // Clearing downloadThread only when it is still this thread, under a lock
                        // on self, keeps a downloader that has taken its place registered.
                        synchronized (self) {
                            if (self.downloadThread == Thread.currentThread()) self.downloadThread = null;
                        }
                        if (interrupted) Thread.currentThread().interrupt();
                    }
                    throw th;
                }
                // Normal completion does the same cleanup as the failure path.
                interrupted = Thread.interrupted();
                try {
                    self.checkpointWhenDue();
                } finally {
                    self.downloaderActive = false;
                    synchronized (self) {
                        if (self.downloadThread == Thread.currentThread()) self.downloadThread = null;
                    }
                    if (interrupted) Thread.currentThread().interrupt();
                }
                break;
            }
            case 0: {
                CachedModel modelCacheEntry = (CachedModel) this.candidate;
                int modelId = this.args;
                try {
                    // evictable is cleared only when construction succeeds; on failure it keeps
                    // its value.
                    modelCacheEntry.setModel(new ModelData(modelId, modelCacheEntry.pinned, modelCacheEntry));
                    modelCacheEntry.evictable = false;
                } catch (RuntimeException ex) {
                    // Each id is logged only when errorIds.add reports it as new; the
                    // entry is still discarded every time.
                    if (ModelData.errorIds.add(modelId)) {
                        System.err.println("[Model.readModel] retryable pooled construction failure id="
                                + modelId + " animated=" + modelCacheEntry.pinned
                                + " sourceLen=" + (modelCacheEntry.rawModelData == null ? "null" : Integer.toString(modelCacheEntry.rawModelData.length))
                                + " sourceFirstBytes=" + GameClient.previewBytes(modelCacheEntry.rawModelData)
                                + " ex=" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    }
                    // The failed entry is replaced and, when a fetcher is set, the id is requested
                    // again.
                    ModelData.replaceEntry(modelId, modelCacheEntry);
                    OnDemandFetcher cacheIndex = ModelData.renderState;
                    if (cacheIndex != null) {
                        cacheIndex.request(0, modelId, true, false);
                    }
                }
                break;
            }
        }
    }
}
