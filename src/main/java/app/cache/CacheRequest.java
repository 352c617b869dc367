/*
 * Downloads one cache file over HTTPS for a CacheManager, checks the payload, and writes it to the
 * cache. The run loop retries until the loader closes, the network is canceled, the request
 * finishes, attempts run out, or an unlimited request's index stops being pinned. A switch on a
 * code derived from the result chooses between storing, marking complete, backing off and
 * retrying, or giving up. Urgent requests pass their bytes to the loader through tryStore, while
 * others write metadata and drop the bytes. The finally block releases the slot, counters,
 * admission entries and token in every case.
 */
package app.cache;

import app.cache.contiguous.ArchiveCodec;
import app.cache.contiguous.CacheFile;
import app.passkey.StringCodes;
import java.util.concurrent.atomic.AtomicInteger;

public final class CacheRequest implements Runnable {
    public final CacheManager loader;
    public final CacheFile request;
    public final AssetRef entry;
    public final boolean urgent;
    public final Object key;
    public final String name;
    public final AtomicInteger activeCount;
    public final boolean counted;
    public final AtomicInteger pendingCount;
    public final long id;

    public CacheRequest(CacheManager parent, CacheFile request, AssetRef entry, boolean priority, Object key, String name, AtomicInteger counter, boolean countWaiter, AtomicInteger extraCounter, long requestId) {
        this.loader = parent;
        this.request = request;
        this.entry = entry;
        this.urgent = priority;
        this.key = key;
        this.name = name;
        this.activeCount = counter;
        this.counted = countWaiter;
        this.pendingCount = extraCounter;
        this.id = requestId;
    }

    @Override
    public final void run() {
        boolean stored = false;
        try {
            try {
                // A request with archiveId 2 and fileId -1 returns at once; the finally block
                // still releases its counters and token.
                if (this.request.archiveId + 1 == 3 && this.request.fileId + 1 == 0) {
                    return;
                }
                // Unlimited requests are effectively unbounded here; case 2 also resets their
                // attempt count.
                int maxAttempts = this.request.unlimited ? Integer.MAX_VALUE : 3;
                boolean done = false;
                int attempt = 0;
                while (!CacheManager.closedFlagOf(this.loader).get()
                        && !CacheNetwork.isCanceled()
                        && !done
                        && attempt < maxAttempts
                        && (!this.request.unlimited || CacheManager.isPinnedIndex(this.loader, this.request.pinnedIndex))) {
                    attempt++;
                    // The loader, metaStore and archive checks all use the id one above
                    // request.archiveId, so archiveId 3 becomes 4, the archive the map check
                    // tests.
                    int archiveId = this.request.archiveId + 1;
                    this.request.record("HTTPS active", "attempt=" + attempt);
                    DownloadResult result = CacheManager.fetchResult(this.loader, archiveId, this.request.fileId, this.entry);
                    // An urgent request that no longer holds the pinned entry drops its result; in
                    // finally, current is then false, so no null result is sent through tryStore.
                    if (this.urgent && !CacheManager.isPinnedEntry(this.loader, this.request, this.key)) {
                        return;
                    }
                    if (result.code != 1) {
                        Throwable error = result.getError();
                        String detail = "attempt=" + attempt + " result=" + StringCodes.getResultName(result.code)
                                + " status=" + result.getCount()
                                + (error == null ? "" : " " + error.getClass().getSimpleName() + ": " + error.getMessage())
                                + " retryAfter=" + result.timestamp + "ms";
                        this.request.record("HTTPS " + StringCodes.getResultName(result.code), detail);
                        this.loader.handleAdmissionLog(this.request, this.urgent, "HTTPS", detail);
                        if (this.urgent) {
                            System.err.println("[LoadingQueue] " + this.request.archiveId + "-" + this.request.fileId + " " + detail);
                        }
                    }
                    // Only the branches that reach the closing done = true end the loop; the
                    // continue paths re-test the loop condition instead.
                    switch (androidx.fragment.app.M_2.d(result.code)) {
                        case 0: {
                            byte[] body = result.getBytes();
                            this.request.data = body;
                            AssetRef asset = this.entry;
                            // For non-music archives without an entry, the asset is taken from the
                            // legacy generation by name, and looked up fully only when the body
                            // parses as an archive.
                            if (asset == null && !CacheManager.isMusic(archiveId)) {
                                asset = LegacyCache.getEntry(this.name);
                                if (asset == null && ArchiveCodec.isArchive(body)) {
                                    asset = LegacyCache.lookup(this.name);
                                }
                            }
                            // A body made of exactly the five bytes 0,1,2,3,4 is rejected as
                            // invalid.
                            boolean sentinel = body != null && body.length == 5 && body[0] == 0 && body[1] == 1 && body[2] == 2 && body[3] == 3 && body[4] == 4;
                            boolean badMusic = CacheManager.isMusic(archiveId) && !CacheManager.isValidPayload(archiveId, body);
                            boolean verified = asset != null && CacheManager.verifyCopy(asset, body);
                            // For archive 4, a body that was not verified goes through storeRaw,
                            // and a false return marks it as a bad map; verified bodies skip that
                            // call.
                            boolean badMap = archiveId == 4 && !verified && !CacheManager.storeRaw(this.loader, archiveId, this.request.fileId, body);
                            // With an asset, a mismatch means verification failed; without one, it
                            // counts only if the legacy cache has the name and the content
                            // differs, so unknown names pass.
                            boolean hashMismatch = !CacheManager.isMusic(archiveId)
                                    && (asset != null ? !verified : LegacyCache.hasEntry(this.name) && !LegacyCache.matchesEntry(this.name, body));
                            if (body == null || sentinel || badMusic || badMap || hashMismatch) {
                                // When several checks fail, the first matching label in this order
                                // is recorded, with invalid music as the fallback.
                                this.request.record("invalid response",
                                        body == null ? "null body"
                                        : sentinel ? "missing sentinel"
                                        : hashMismatch ? "asset hash does not match pinned generation"
                                        : badMap ? "map checksum does not match current index"
                                        : "invalid music payload");
                                this.loader.handleAdmissionLog(this.request, this.urgent, "HTTPS payload", this.request.label);
                                this.request.data = null;
                                // Only bad payloads are retried, after a pause, while attempts remain
                                boolean stop = !badMusic && !badMap && !hashMismatch || attempt >= maxAttempts
                                        || !CacheNetwork.waitForCancel(Math.max(3000L, Math.min(3000L, 60000L)));
                                // Unlimited requests call stopDownloader on every invalid payload,
                                // including ones that will be retried.
                                if (this.request.unlimited) {
                                    this.loader.stopDownloader();
                                }
                                // The continue skips the closing done = true, so a retry happens
                                // only when stop is false. Null and sentinel bodies always stop,
                                // and the wait expression always evaluates to 3000 ms.
                                done = stop;
                                continue;
                            }
                            // The pinned hash is replaced only for verified bodies; otherwise the
                            // existing value is what metaStore receives.
                            if (verified) {
                                this.request.pinnedHash = asset.hash();
                            }
                            if (!this.urgent) {
                                this.loader.metaStore.store(archiveId, this.request.fileId, body, this.request.pinnedHash);
                            }
                            // If the physical write fails, persistent requests are not marked
                            // complete and urgent callers get a null result from finally.
                            if (!CacheManager.storeBytes(this.loader, archiveId, this.request.fileId, body, asset)) {
                                this.request.record("store failed", "physical cache write returned false; bytes=" + body.length);
                                this.loader.handleAdmissionLog(this.request, this.urgent, "HTTPS store", this.request.label);
                                if (this.urgent) {
                                    System.err.println("[LoadingQueue] " + this.request.archiveId + "-" + this.request.fileId + " HTTPS store failed bytes=" + body.length);
                                }
                                this.request.data = null;
                                if (this.request.unlimited) {
                                    this.loader.stopDownloader();
                                }
                            } else {
                                if (this.request.persistent) {
                                    this.loader.markComplete(archiveId, this.request.fileId);
                                }
                                // Setting stored here stops finally from sending a second, null
                                // result for an urgent request.
                                if (this.urgent) {
                                    this.request.verified = verified;
                                    this.request.record("stored", "HTTPS bytes=" + body.length);
                                    stored = CacheManager.tryStore(this.loader, this.request, body);
                                } else {
                                    this.request.data = null;
                                }
                            }
                            break;
                        }
                        // This code carries no body; persistent requests are still marked
                        // complete.
                        case 1:
                            this.request.data = null;
                            if (this.request.persistent) {
                                this.loader.markComplete(archiveId, this.request.fileId);
                            }
                            break;
                        // Backoff and retry: unlimited requests reset the attempt count, and
                        // limited ones stop at the cap. The wait is clamped to 3000..60000 ms, so
                        // a timestamp of 500 waits 3000 and one of 120000 waits 60000.
                        case 2:
                            if (this.request.unlimited) {
                                attempt = 0;
                            } else if (attempt >= maxAttempts) {
                                done = true;
                            }
                            // If done, continue leaves the loop with done already true; if
                            // waitForCancel returns true, the request retries; otherwise break
                            // falls through to done = true.
                            if (done || CacheNetwork.waitForCancel(Math.max(3000L, Math.min(result.timestamp, 60000L)))) {
                                continue;
                            }
                            break;
                        case 3:
                            this.request.data = null;
                            if (this.request.unlimited) {
                                this.loader.stopDownloader();
                            }
                            break;
                        case 4:
                            this.request.data = null;
                            // Restores the interrupt flag on the worker thread instead of clearing
                            // it.
                            Thread.currentThread().interrupt();
                            break;
                        default:
                            this.request.data = null;
                            break;
                    }
                    done = true;
                }
            } catch (Exception e) {
                this.request.record("HTTPS failed", e.getClass().getSimpleName() + ": " + e.getMessage());
                this.loader.handleAdmissionLog(this.request, this.urgent, "HTTPS exception", this.request.label);
                System.out.println("e1 in CacheRequest");
                e.printStackTrace();
                if (this.request.unlimited) {
                    this.loader.stopDownloader();
                }
            }
        } finally {
            // Pin ownership is read before any release, so the null result below goes only to a
            // request that still owns its entry.
            boolean current = !this.urgent || CacheManager.isPinnedEntry(this.loader, this.request, this.key);
            this.loader.metaStore.release(this.request.archiveId + 1, this.request.fileId);
            if (this.urgent && current && !stored) {
                this.request.data = null;
                CacheManager.tryStore(this.loader, this.request, null);
            }
            // activeCount drops once per run; pendingCount drops only for requests created as
            // counted.
            this.activeCount.decrementAndGet();
            if (this.counted) {
                this.pendingCount.decrementAndGet();
            }
            // Only non-urgent requests were entered in admitted by id, and persistent ones also in
            // forcedKeys.
            if (!this.urgent) {
                this.loader.admitted.remove(this.id);
                if (this.request.persistent) {
                    this.loader.forcedKeys.remove(this.id);
                }
            }
            // The token is released last, after every counter and map has been updated.
            this.loader.releaseToken(this.request, this.key);
        }
    }
}
