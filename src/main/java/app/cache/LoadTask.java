/*
 * Runs one queued load for a CacheManager. It does nothing if the loader is closed or an urgent
 * request no longer holds its token. When removeOnFail is set and the file is already cached, it
 * drops the admitted key and wakes waiters instead of loading. Otherwise it calls processLoad, and
 * runtime exceptions go to handleFailure.
 */
package app.cache;

import app.cache.contiguous.CacheFile;

public final class LoadTask implements Runnable {
    public final CacheManager loader;
    public final boolean urgent;
    public final CacheFile request;
    public final Object key;
    public final boolean removeOnFail;
    public final boolean skipCheck;

    public LoadTask(CacheManager parent, boolean urgent, CacheFile request, Object key, boolean async, boolean forward) {
        this.loader = parent;
        this.urgent = urgent;
        this.request = request;
        this.key = key;
        this.removeOnFail = async;
        this.skipCheck = forward;
    }

    @Override
    public void run() {
        CacheManager parent = this.loader;
        boolean isUrgent = this.urgent;
        CacheFile request = this.request;
        Object key = this.key;
        boolean removeOnFail = this.removeOnFail;
        boolean forward = this.skipCheck;
        if (CacheManager.closedFlagOf(parent).get()) {
            return;
        }
        if (isUrgent && !parent.isCurrentToken(request, key)) {
            return;
        }
        try {
            if (!removeOnFail || !parent.hasCached(request.archiveId + 1, request.fileId)) {
                parent.processLoad(request, isUrgent, forward, true, key);
                return;
            }
            // The key is packed from the archive id one above request.archiveId, the same id
            // hasCached was checked with.
            parent.admitted.remove(CacheManager.packKey(request.archiveId + 1, request.fileId));
            parent.wakeWaiters();
        } catch (RuntimeException e) {
            parent.handleFailure(request, isUrgent, key, e);
        }
    }
}
