/*
 * Runs each submitted Runnable by posting it to a Handler, so the work is queued on that handler's
 * looper instead of running in the caller. The no-argument form builds a LooperHandler on the
 * main looper and the other form wraps a supplied one. Both kinds post the same way.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import app.telemetry.LooperHandler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
        public final int kind;
        public final Handler handler;

        public MainThreadExecutor(LooperHandler handler) {
            this.kind = 1;
            this.handler = handler;
        }

        public MainThreadExecutor() {
            this.kind = 0;
            LooperHandler telemetryHandler = new LooperHandler(Looper.getMainLooper());
            Looper.getMainLooper();
            this.handler = telemetryHandler;
        }

        @Override
        public final void execute(Runnable runnable) {
            switch (this.kind) {
                case 0:
                    this.handler.post(runnable);
                    return;
                default:
                    this.handler.post(runnable);
                    return;
            }
        }
    }
