/*
 * Background job whose magic field picks one of three actions in run. Mode 0 builds a ModelData
 * for a CachedModel and, on failure, logs once per id, replaces the pool entry and requests the id
 * again. Mode 1 hands the id to a ConnectionManager. Any other mode walks an AssetStore through
 * every file type in its load order, fetching or marking each subfile, and stops as soon as the
 * store reports that a different load is current.
 */
package app.journal;

import app.connection.ConnectionManager;
import app.loader.OnDemandFetcher;
import terrain.cache.AssetStore;

import java.util.concurrent.RejectedExecutionException;

/**
 * Runnable that, depending on its mode, builds a pooled model, passes an id to
 * a connection manager, or runs an asset store load.
 */
public final class ModelLoadTask implements Runnable {
    public final int magic;
    public final int id;
    public final Object target;

    /**
     * Names differ from the fields: priority is stored as id and mode as magic.
     */
    public ModelLoadTask(final Object loader, final int priority, final int mode) {
        this.magic = mode;
        this.target = loader;
        this.id = priority;
    }

    public ModelLoadTask(final int id, final com.alrevia.obmedex.client.model.definition.CachedModel task) {
        this.magic = 0;
        this.id = id;
        this.target = task;
    }

    @Override
    public final void run() {
        switch (magic) {
            case 0: {
                final int attemptId = id;
                final com.alrevia.obmedex.client.model.definition.CachedModel cachedModel =
                        (com.alrevia.obmedex.client.model.definition.CachedModel) target;
                try {
                    final ModelData rebuilt = new ModelData(attemptId, cachedModel.pinned, cachedModel);
                    cachedModel.setModel(rebuilt);
                    // Reached only when construction and setModel succeed, so a failed build
                    // leaves evictable as it was.
                    cachedModel.evictable = false;
                } catch (RuntimeException ex) {
                    // Each id is reported only once.
                    if (ModelData.errorIds.add(attemptId)) {
                        // The logged line includes the raw data length (or null) and
                        // GameClient.previewBytes applied to that data.
                        final int errorId = attemptId;
                        final String message = "[Model.readModel] retryable pooled construction failure id=" + errorId
                                + " animated=" + cachedModel.pinned
                                + " sourceLen=" + (cachedModel.rawModelData == null ? "null" : Integer.toString(cachedModel.rawModelData.length))
                                + " sourceFirstBytes=" + GameClient.previewBytes(cachedModel.rawModelData)
                                + " ex=" + ex.getClass().getSimpleName() + ": " + ex.getMessage();
                        System.err.println(message);
                    }
                    // After any failure the entry is replaced and, if a fetcher exists, the id is
                    // requested again so a later attempt can rebuild it.
                    ModelData.replaceEntry(attemptId, cachedModel);
                    final OnDemandFetcher renderState = ModelData.renderState;
                    if (renderState != null) {
                        renderState.request(0, attemptId, true, false);
                    }
                }
                return;
            }
            case 1:
                ((ConnectionManager) target).process(id);
                return;
            default:
                final AssetStore store = (AssetStore) target;
                final int loadId = id;
                final boolean isClient = AssetStore.clientMode;
                try {
                    // Client mode uses 4 instead of 512; the same value goes to startLoad and
                    // every throttle call.
                    final int loadChunkSize = isClient ? 4 : 512;
                    store.startLoad(loadChunkSize, loadId);

                    for (final int[] loadSubfiles : AssetStore.loadOrder) {
                        // isCurrentLoad is checked before each type, before each subfile and again
                        // after throttle, since a newer load may begin while this thread waits;
                        // any mismatch abandons the walk.
                        if (!store.isCurrentLoad(loadId)) {
                            break;
                        }

                        final int fileType = loadSubfiles[0];
                        // File types are 1-based while startIds, fileCounts and currentTypeIndex
                        // are 0-based.
                        final int typeIndex = fileType - 1;
                        store.currentTypeIndex = typeIndex;
                        // Type 5 never starts at subfile 0: a start of 0 begins the walk at 1, and
                        // the store's start is raised to 1 when that type has files.
                        int currentSubfileId = fileType == 5 ? Math.max(1, store.startIds[typeIndex]) : store.startIds[typeIndex];

                        if (fileType == 5 && store.startIds[typeIndex] < 1 && store.fileCounts[typeIndex] > 0) {
                            store.startIds[typeIndex] = 1;
                        }

                        while (currentSubfileId < store.fileCounts[typeIndex]) {
                            if (!store.isCurrentLoad(loadId)) {
                                break;
                            }

                            store.beginStep();
                            store.throttle(loadChunkSize, loadId);

                            if (!store.isCurrentLoad(loadId)) {
                                break;
                            }
                            // Subfiles the store lacks or already holds are marked complete
                            // without fetching.
                            if (store.hasFile(fileType, currentSubfileId)) {
                                if (store.isStored(fileType, currentSubfileId)) {
                                    store.markComplete(fileType, currentSubfileId);
                                    currentSubfileId++;
                                } else if (store.fetch(fileType, currentSubfileId, loadId, true, true, false)) {
                                    currentSubfileId++;
                                } else {
                                    // After a failed fetch the id steps back one and, if
                                    // waitForRetry allows a retry, forward again, so the same
                                    // subfile is fetched once more. Example: fetching 7 fails, the
                                    // id drops to 6, the retry returns it to 7. Without a retry
                                    // this type ends.
                                    currentSubfileId--;
                                    if (store.waitForRetry(loadId)) {
                                        currentSubfileId++;
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                store.markComplete(fileType, currentSubfileId);
                                currentSubfileId++;
                            }
                        }

                        // finishType and flush run after every type, including one cut short by a
                        // break.
                        store.finishType(fileType, loadId);
                        store.flush();
                    }

                    if (store.isCurrentLoad(loadId)) {
                        // Setting the index one past the last marks that every type is done.
                        store.currentTypeIndex = store.fileCounts.length;
                    }
                } catch (RejectedExecutionException ex) {
                    // A rejected execution is swallowed only while the store is closing; otherwise
                    // it propagates.
                    if (!store.closing.get()) {
                        throw ex;
                    }
                } finally {
                    // Thread.interrupted clears the interrupt flag while flush runs; it is set
                    // again at the end.
                    final boolean interrupted = Thread.interrupted();
                    try {
                        store.flush();
                    } finally {
                        // Runs even if flush throws.
                        synchronized (store) {
                            if (store.currentLoad == loadId) {
                                store.loading = false;
                            }
                            // Cleared only if this thread is still the registered loader, so a
                            // newer loader's registration survives; the store's lock keeps the
                            // test and write together.
                            if (store.loaderThread == Thread.currentThread()) {
                                store.loaderThread = null;
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                return;
        }
    }
}
