/*
 * Runs one of three background jobs chosen by kind: kind 0 hands a kind 1 task to a new
 * single-thread executor, kind 1 runs the profile install with daemon threads, and any other kind
 * runs an update check and then clears the updater's running flag.
 */
package app.startup;

import app.android.ApkUpdater;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    // kind selects which task run() performs
    public final int kind; public final Object target;
    public BackgroundTask(int kind, Object target) { this.kind=kind; this.target=target; }
    @Override public final void run() {
        switch (kind) {
            case 0: new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new BackgroundTask(1, (Context)target)); break;
            case 1: ProfileInstallTask.install((Context)target, new DaemonThreadFactory(), ProfileInstallTask.defaultCallback, false); break;
            default: {
                ApkUpdater u = (ApkUpdater)target;
                AtomicBoolean running = u.checkRunning;
                // The finally sets the flag back to false whether the check returns or throws.
                try { u.checkForUpdate(); } finally { running.set(false); }
                break;
            }
        }
    }
}
