/*
 * Runs one of several unrelated jobs on an executor, chosen by kind and applied to target, which
 * each case casts to its own type. The jobs include reporting a sign-in UI failure, ending a
 * client transition, hiding the soft keyboard, refreshing a menu, cleaning up a connection pool,
 * and closing HTTP connections. Others run a log client's send loop, a reachability ping, or a
 * tracked runnable. A target of the wrong type for its kind fails with a ClassCastException.
 */
package app.runtime;

import app.android.SoftKeyboard;
import app.journal.GameClient;
import app.loader.ConnectionPool;
import app.net.PingResult;
import app.net.PingTask;
import account.LogClient;
import app.session.PendingErrorJournal;
import terrain.cache.RenderState;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.g_2;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.GetCredentialUnknownException;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public final class TaskRunner implements Runnable {
    /**
     * Selects the job in run. Kind 8 does nothing, and any value outside 0 to 10 disconnects a
     * URLConnection.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((CredentialManagerCallback) ((CancelCheck) target).getCallback()).onError(new GetCredentialUnknownException(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context."));
                break;
            case 1: {
                GameClient client = (GameClient) target;
                client.transitionActive = false;
                client.transitionProgress = 0.0F;
                break;
            }
            case 2:
                SoftKeyboard k = (SoftKeyboard) target;
                // Failures while hiding the keyboard are only logged, so this case never throws.
                try {
                    if (k.view != null) {
                        android.view.inputmethod.InputMethodManager imm =
                                (android.view.inputmethod.InputMethodManager) k.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.hideSoftInputFromWindow(k.view.getWindowToken(), 0);
                        k.view.clearFocus();
                    }
                    System.out.println("[ObmedexSoftKeyboard] hide");
                } catch (Throwable t) {
                    System.out.println("[ObmedexSoftKeyboard] hide failed: " + t);
                }
                break;
            case 3: ((com.google.android.gms.auth.api.signin.internal.SignInHubActivity) target).invalidateOptionsMenu(); break;
            case 4: g_2.a((g_2) target); break;
            case 5: callConnectionCleanup((ConnectionPool) target); break;
            case 6: ((HttpURLConnection) target).disconnect(); break;
            case 7: runGuarded(); break;
            // nothing to run for this kind
            case 8: break;
            case 9: runTimeoutChecker((PingTask) target); break;
            case 10: runTracked((Runnable) target); break;
            default: runDisconnectConnection((URLConnection) target);
        }
    }

    private void runGuarded() {
        PendingErrorJournal threadPool = LogClient.pendingStore;
        LogClient logClient = (LogClient) target;
        // The log client sits in the thread-local for the whole of sendLoop and is removed
        // afterwards, even if sendLoop throws.
        ThreadLocal hook = (ThreadLocal) logClient.apiClient.value;
        hook.set(logClient);

        try {
            logClient.sendLoop();
        }
        finally {
            hook.remove();
            logClient.close();
            // Pruning, trimming and saving run together under the pool's lock, so other threads see
            // the pool only before or after all three.
            synchronized (threadPool) {
                threadPool.pruneExpired();
                threadPool.trimToLimits();
                threadPool.persist();
            }
        }
    }

    private void callConnectionCleanup(ConnectionPool pool) {
        synchronized (pool.lock) {
            // Cleanup runs only when the pool is open, holds connections, and at least
            // intervalNanos have passed since lastRunNanos.
            if (!pool.shutdown && !pool.connections.isEmpty()
                    && System.nanoTime() - pool.lastRunNanos >= ConnectionPool.intervalNanos) {
                try {
                    pool.cleanup();
                } catch (Exception e) {
                    // only I/O failures are ignored
                    if (!(e instanceof IOException)) throw e;
                }
            }
        }
    }

    private void runTimeoutChecker(PingTask task) {
        try {
            if (!task.closed) {
                long t0 = System.nanoTime();
                // Waits up to 2000 ms for a reply from the socket's remote address.
                boolean ok = task.socket.getInetAddress().isReachable(2000);
                long t1 = System.nanoTime();
                // Rounds latency down to milliseconds with a floor of 1, so a 300-microsecond
                // reply records 1; an unreachable host leaves null.
                task.lastResult = ok ? new PingResult(t1, (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(t1 - t0))) : null;
            }
        } catch (IOException | SecurityException e) {
            task.lastResult = null;
        } finally {
            // running is cleared on every path, including a closed task or an exception.
            task.running = false;
        }
    }

    private void runTracked(Runnable delegate) {
        try {
            delegate.run();
        } finally {
            // The render state is told the thread has finished even when the delegate throws.
            RenderState.threadFinished(Thread.currentThread());
        }
    }

    private void runDisconnectConnection(URLConnection connection) {
        try {
            ((HttpURLConnection) connection).disconnect();
        }
        catch (RuntimeException e) {
            System.err.println("[CacheNetwork] disconnect failed: " + e.getClass().getSimpleName());
        } finally {
            synchronized (RenderState.lock) {
                // The connection is removed from the open set whether or not disconnect failed.
                RenderState.openConnections.remove(connection);
            }
        }
    }
}
