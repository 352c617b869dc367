/*
 * Performs one deferred action on target, chosen by kind, so a single Runnable type can carry many
 * small posted jobs. Kinds 0 to 8 report a selector launch failure, hide the soft keyboard,
 * invalidate a menu, call androidx.activity.g_2.a, flush a cache on a timer, disconnect a
 * connection, run a logger session, or wrap another Runnable. Any other kind disconnects and
 * untracks a CacheNetwork connection, and target must match the type its kind casts to.
 */
package app.tasks;

import androidx.credentials.CredentialManagerCallback;

import app.android.SoftKeyboard;

import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import app.hook.ActivityHook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import app.cache.contiguous.ContiguousCache;
import app.session.PendingErrorJournal;
import account.LogClient;

import app.cache.CacheNetwork;

import app.runtime.CancelCheck;

import androidx.credentials.exceptions.GetCredentialUnknownException;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run; values outside 0 to 8 fall to the default connection branch.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * The thread-local points at this logger only while sendLoop runs. It is removed first in
     * finally, so a reused thread never keeps a closed logger.
     */
    private void runSession() {
        PendingErrorJournal pendingErrorJournal = LogClient.pendingStore;
        LogClient remoteLogger = (LogClient) this.target;
        ThreadLocal threadLocal = (ThreadLocal) remoteLogger.apiClient.value;
        threadLocal.set(remoteLogger);
        try {
            // If sendLoop throws, the finally block still does its cleanup and the exception then
            // propagates out of run.
            remoteLogger.sendLoop();
        } finally {
            threadLocal.remove();
            remoteLogger.close();
            // load, pruneExpired and persist run in that order under the journal's monitor, so
            // other code locking the same journal cannot interleave between them.
            synchronized (pendingErrorJournal) {
                pendingErrorJournal.load();
                pendingErrorJournal.pruneExpired();
                pendingErrorJournal.persist();
            }
        }
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                CredentialManagerCallback authCallback = ((CancelCheck) this.target).getCallback();
                GetCredentialUnknownException failureResult = new GetCredentialUnknownException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.");
                authCallback.onError(failureResult);
                return;
            case 1:
                SoftKeyboard softKeyboard = (SoftKeyboard) this.target;
                // The only effect is a null check: a null target throws NullPointerException here,
                // outside the try that would otherwise catch it.
                softKeyboard.getClass();
                try {
                    // With no view there is nothing to hide, yet the hide line is still printed.
                    if (softKeyboard.view != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) softKeyboard.activity.getSystemService("input_method");
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(softKeyboard.view.getWindowToken(), 0);
                        }
                        softKeyboard.view.clearFocus();
                    }
                    System.out.println("[ObmedexSoftKeyboard] hide");
                } catch (Throwable th) {
                    System.out.println("[ObmedexSoftKeyboard] hide failed: " + th);
                }
                return;
            case 2:
                ((SignInHubActivity) this.target).invalidateOptionsMenu();
                return;
            case 3:
                androidx.activity.g_2.a((androidx.activity.g_2) this.target);
                return;
            case 4:
                ContiguousCache contiguousCache = (ContiguousCache) this.target;
                // Flushes only when the cache is open, holds pending entries, and at least
                // COMPACT_INTERVAL_NANOS have passed since pendingSinceNanos. Otherwise it does nothing,
                // and a flush IOException is dropped.
                synchronized (contiguousCache.monitor) {
                    if (!contiguousCache.closed) {
                        if (!contiguousCache.pendingEntries.isEmpty()) {
                            // Subtracting nanoTime values keeps the elapsed check correct across
                            // wraparound; e.g. with pendingSinceNanos = 100 and now = 100 +
                            // COMPACT_INTERVAL_NANOS, the difference equals the interval and the
                            // flush runs.
                            if (System.nanoTime() - contiguousCache.pendingSinceNanos >= ContiguousCache.COMPACT_INTERVAL_NANOS) {
                                try {
                                    // flush() can throw IOException without declaring it
                                    if (false) {
                                        throw (IOException) null;
                                    }
                                    contiguousCache.flush();
                                    return;
                                } catch (IOException unused) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            case 5:
                ((HttpURLConnection) this.target).disconnect();
                return;
            case 6:
                runSession();
                return;
            case 7:
                ((ActivityHook) this.target).getClass();
                return;
            case 8:
                Runnable runnable = (Runnable) this.target;
                try {
                    runnable.run();
                    return;
                } finally {
                    // Clears the thread's canceled mark even when the wrapped task throws, so a
                    // reused thread starts clean.
                    CacheNetwork.clearCanceled(Thread.currentThread());
                }
            default:
                URLConnection connection = (URLConnection) this.target;
                try {
                    ((HttpURLConnection) connection).disconnect();
                } catch (RuntimeException e) {
                    System.err.println("[CacheNetwork] disconnect failed: " + e.getClass().getSimpleName());
                } finally {
                    synchronized (CacheNetwork.ownerLock) {
                        // Removal happens under ownerLock whether or not disconnect succeeded, so
                        // a failed disconnect does not leave the connection in activeConnections.
                        CacheNetwork.activeConnections.remove(connection);
                    }
                }
                return;
        }
    }
}
