/*
 * Completes the CharterTerms it owns by storing either a result or an exception under the task's
 * lock. It then drains the task's dispatcher queue outside that lock so the waiting
 * CompletionDispatchers are notified. setResult and setException run checkNotDone first, while
 * trySetException rejects a null exception and returns quietly if the task has already completed.
 */
package app.task;

import app.util.Assertions;

public final class TaskCompletionSource {
    public final CharterTerms task = new CharterTerms();

    public final void setException(Exception exception) {
        synchronized (this.task.lock) {
            this.task.checkNotDone();
            this.task.completed = true;
            this.task.exception = exception;
        }
        ((CallbackQueue) this.task.dispatcher).drain(this.task);
    }

    public final void setResult(Object result) {
        synchronized (this.task.lock) {
            this.task.checkNotDone();
            this.task.completed = true;
            this.task.result = result;
        }
        ((CallbackQueue) this.task.dispatcher).drain(this.task);
    }

    public final void trySetException(Exception exception) {
        Assertions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.task.lock) {
            if (this.task.completed) {
                return;
            }
            this.task.completed = true;
            this.task.exception = exception;
        }
        ((CallbackQueue) this.task.dispatcher).drain(this.task);
    }
}
