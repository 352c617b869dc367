/*
 * Acts as one of several unrelated helpers, depending on which constructor filled handle. It can
 * be a fixed-point position generator over a Vector3, a 1024-bucket table of circular linked lists
 * used by insertEntry, a result sink that forwards codes to a ProfileInstallReceiver, or a socket
 * callback for a CacheManager. Each method casts handle to the type it expects, so it must only be
 * called on an instance built with that type, or it throws ClassCastException. Once past its
 * shutdown and token checks, onSocketData releases the metadata entry and the token and wakes
 * waiters whether storing succeeds, fails or throws.
 */
package app.passkey;

import app.cache.AssetRef;
import app.cache.CacheManager;
import app.cache.contiguous.CacheFile;
import app.cache.contiguous.CacheNode;
import app.cache.contiguous.Sentinel;
import app.cache2.CacheRequest;
import app.keyinput.SignLink;
import app.startup.ResultSink;

import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;

import java.io.IOException;
import java.io.Serializable;
import java.util.Random;

import app.math.Vector3;

import snow.PositionGenerator;

public class SessionStore
        implements ResultSink, PositionGenerator
{
    // what this holds depends on the constructor used
    public Object handle;

    public SessionStore(Vector3 point)
    {
        Vector3 copy = new Vector3();
        copy.set(point);
        this.handle = copy;
    }

    /**
     * Logs like the other result sinks and then forwards the code to the ProfileInstallReceiver
     * held in handle, so it works only on an instance constructed with one.
     */
    @Override
    public void onResult(int resultCode, Serializable data) {
        // Codes with no case, such as 9, keep the empty text and are logged with an empty message.
        String resultCodeText = "";
        switch (resultCode) {
            case 1:
                resultCodeText = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultCodeText = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultCodeText = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultCodeText = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultCodeText = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultCodeText = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultCodeText = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultCodeText = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultCodeText = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultCodeText = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }

        // For codes 6–8, data must be a Throwable or null, because it is cast for Log.e.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultCodeText, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", resultCodeText);
        }

        ((ProfileInstallReceiver) handle).setResultCode(resultCode);
    }

    @Override
    public void logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }


    @Override
    public Vector3 generate(Random rng) {
        return new Vector3((Vector3) handle);
    }

    @Override
    public float getRadius() {
        return 0.0f;
    }

    public SessionStore(int mode) {

    }

    /**
     * Builds 1024 bucket heads, each an empty circular list linked to itself, so insertEntry never
     * meets a null neighbour.
     */
    public SessionStore() {
        handle = new CacheNode[1024];
        for (int i = 0; i < 1024; i++) {
            Object array = handle;
            CacheNode entry = ((CacheNode[]) array)[i] = new CacheNode();
            entry.next = entry;
            entry.prev = entry;
        }
    }

    public SessionStore(Object store) {
        this.handle = store;
    }


    /**
     * Moves entry into the bucket chosen by the low ten bits of hashKey, unlinking it first if it
     * is already in a list. For example, hashKey 0x1405 masks to bucket 5. The mask also keeps
     * negative keys within 0..1023.
     */
    public void insertEntry(Sentinel entry, long hashKey) {
        try {
            if (entry.prev != null) entry.unlink();
            CacheNode bucket = ((CacheNode[]) this.handle)[(int) (0x3FF & hashKey)];

            // Splicing the entry in before the bucket head places it at the tail of the circular
            // list, just ahead of the sentinel.
            entry.prev = bucket.prev;
            entry.next = bucket;
            entry.prev.next = entry;
            entry.next.prev = entry;
            entry.key = hashKey;

        } catch (RuntimeException e) {
            // Any runtime failure is printed and reported through SignLink with the entry and key,
            // then replaced by a bare RuntimeException.
            e.printStackTrace();
            SignLink.logError("91499, " + entry + ", " + hashKey + ", " + 7 + ", " + e.toString());
            throw new RuntimeException();
        }
    }


    /**
     * Handles bytes arriving for a request. It ignores them after shutdown or when the listener is
     * gone, and for cacheable requests it acts only if request.tag still matches the listener's
     * current token.
     */
    public void onSocketData(CacheRequest request, byte[] populated) {
        CacheFile proxy = request.listener;
        if (proxy != null) proxy.record("socket received", "bytes=" + (populated == null ? 0 : populated.length));
        CacheManager manager = (CacheManager) handle;
        manager.getClass();
        CacheFile proxy2 = request.listener;
        if (manager.shutdownFlag.get() || proxy2 == null) return;
        if (!request.cacheable || manager.isCurrentToken(proxy2, request.tag)) {
            boolean cacheable = request.cacheable;
            // The archive id is shifted up by one into the manager's index space; index and file
            // id together form the key used for the admitted and forced sets.
            int index = proxy2.archiveId + 1;
            int crc = proxy2.fileId;
            long key = CacheManager.packKey(index, crc);
            boolean pinned = false;
            try {
                proxy2.data = populated;
                AssetRef expected = request.source;
                // With an expected asset, the bytes must pass its tail check; without one, they go
                // through putBytes. A false result short-circuits the condition below, so
                // storeWithKey is not attempted.
                boolean stored = expected != null ? expected.verifyTail(populated) : manager.putBytes(index, populated, crc);
                if (!stored || !manager.storeWithKey(index, crc, populated, expected)) {
                    proxy2.record("store failed", "socket bytes invalid or physical cache write failed");
                    manager.handleAdmissionLog(proxy2, cacheable, "socket store", proxy2.label);
                    if (cacheable) System.err.println("[LoadingQueue] " + proxy2.archiveId + "-" + proxy2.fileId + " socket store failed bytes=" + (populated == null ? 0 : populated.length));
                    proxy2.data = null;
                    // For an unlimited listener, a failed store also stops the downloader.
                    if (proxy2.unlimited)
                        manager.stopDownloader();
                } else {
                    if (expected != null) proxy2.description = expected.describe();
                    // Non-cacheable results are kept in metaStore together with their description,
                    // and the listener's data is cleared instead.
                    if (!cacheable) manager.metaStore.put(index, crc, populated, proxy2.description);
                    if (proxy2.forced) manager.markComplete(index, crc);
                    if (cacheable) {
                        proxy2.verified = expected != null;
                        proxy2.record("stored", "socket bytes=" + populated.length);
                        // The result of writeVerified decides whether the listener keeps its
                        // bytes; unpinned data is dropped during the cleanup below.
                        pinned = manager.writeVerified(proxy2, populated);
                    } else proxy2.data = null;
                }
            } catch (Throwable throwable) {
                // The error path runs the same cleanup as the normal path before rethrowing, so
                // the token is released and waiters wake even when storing throws.
                manager.metaStore.release(index, crc);
                if (cacheable) {
                    proxy2.data = null;
                    manager.writeVerified(proxy2, null);
                }
                if (!cacheable) {
                    manager.admitted.remove(key);
                    if (proxy2.forced) manager.forcedKeys.remove(key);
                }
                manager.releaseToken(proxy2, request.tag);
                manager.wakeWaiters();
                throw throwable;
            }
            manager.metaStore.release(index, crc);
            if (cacheable && !pinned) {
                proxy2.data = null;
                manager.writeVerified(proxy2, null);
            }
            if (!cacheable) {
                manager.admitted.remove(key);
                if (proxy2.forced) manager.forcedKeys.remove(key);
            }
            manager.releaseToken(proxy2, request.tag);
            manager.wakeWaiters();
        }
    }

    public void onSocketError(CacheRequest request, IOException exception) {
        CacheFile proxy = request.listener;
        if (proxy != null) proxy.record("socket failed", exception == null ? "unknown socket error" : exception.getClass().getSimpleName() + ": " + exception.getMessage());
        CacheManager manager = (CacheManager) handle;
        CacheFile proxy2 = request.listener;
        // The failure is logged before the shutdown check, so it is recorded even during shutdown.
        // A missing listener is logged under a fixed label.
        manager.handleAdmissionLog(proxy2, request.cacheable, "socket", proxy2 != null ? proxy2.label : "unknown socket error");
        CacheManager manager2 = (CacheManager) handle;
        manager2.getClass();
        CacheFile proxy3 = request.listener;
        if (manager2.shutdownFlag.get() || proxy3 == null) return;
        try {
            proxy3.record("fallback queued", proxy3.label);
            if (!request.cacheable || manager2.isCurrentToken(proxy3, request.tag)) {
                // Retries the load through processLoad with the request's flags and false as the
                // fourth argument. The cleanup below runs only if that call throws a
                // RuntimeException.
                manager2.processLoad(proxy3, request.cacheable, request.prefetch, false, request.tag);
            }
        } catch (RuntimeException throwable) {
            manager2.releaseToken(proxy3, request.tag);
            manager2.metaStore.release(proxy3.archiveId + 1, proxy3.fileId);
            // Cacheable requests clear the listener's bytes through writeVerified. Other requests
            // drop their key from both the admitted and forced sets, whereas onSocketData removes
            // the forced key only for forced listeners.
            if (request.cacheable) {
                proxy3.data = null;
                manager2.writeVerified(proxy3, null);
            } else {
                long key = CacheManager.packKey(proxy3.archiveId + 1, proxy3.fileId);
                manager2.admitted.remove(key);
                manager2.forcedKeys.remove(key);
            }
            manager2.wakeWaiters();
        }
    }



}
