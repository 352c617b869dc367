/*
 * Holds one listener with the executor it should run on and decides, for each task, whether that
 * listener gets a callback; the call itself is made by a TaskRunnable of the same kind. Kind 0
 * wraps a CompleteListener and fires for every task. Kind 1 wraps a CancelableCallback and fires
 * only when isSuccessful() is false, and kind 2 wraps a Query and fires only when it is true. Each
 * instance has its own lock, which TaskRunnable holds while invoking the listener.
 */
package app.task;

import app.taskfactory.Query;

import java.util.concurrent.Executor;

public final class CompletionDispatcher {
        public final int kind;
        public final Object lock;
        public final Executor executor;
        public final Object listener;

        public CompletionDispatcher(MainThreadExecutor executor, Query listenerExecutor) {
            this.kind = 2;
            this.lock = new Object();
            this.executor = executor;
            this.listener = listenerExecutor;
        }

    public CompletionDispatcher(MainThreadExecutor executor, CancelableCallback receiverbinderCallback) {
            this.kind = 1;
            this.lock = new Object();
            this.executor = executor;
            this.listener = receiverbinderCallback;
        }

        public CompletionDispatcher(Executor executor, CompleteListener listener) {
            this.kind = 0;
            this.lock = new Object();
            this.executor = executor;
            this.listener = listener;
        }

        /**
         * Kind 0 skips scheduling when no listener is set, and TaskRunnable checks again at run
         * time in case the listener was cleared meanwhile.
         */
        public final void notifyListener(CharterTerms task) {
            switch (this.kind) {
                case 0:
                    synchronized (this.lock) {
                        if ((CompleteListener) this.listener == null) {
                            return;
                        }
                    }
                    executor.execute(new TaskRunnable(this, task, 0));
                    return;
                case 1:
                    if (task.isSuccessful()) {
                        return;
                    }
                    synchronized (this.lock) {
                    }
                    ((MainThreadExecutor) this.executor).execute(new TaskRunnable(this, task, 1));
                    return;
                default:
                    if (!task.isSuccessful()) {
                        return;
                    }
                    synchronized (this.lock) {
                    }
                    ((MainThreadExecutor) this.executor).execute(new TaskRunnable(this, task, 2));
                    return;
            }
        }
    }
