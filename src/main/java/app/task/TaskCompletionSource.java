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
        CharterTerms termsVar = this.task;
        synchronized (termsVar.lock) {
            termsVar.checkNotDone();
            termsVar.completed = true;
            termsVar.exception = exception;
        }
        ((CallbackQueue) termsVar.dispatcher).drain(termsVar);
    }

    public final void setResult(Object obj) {
        CharterTerms termsVar = this.task;
        synchronized (termsVar.lock) {
            termsVar.checkNotDone();
            termsVar.completed = true;
            termsVar.result = obj;
        }
        ((CallbackQueue) termsVar.dispatcher).drain(termsVar);
    }

    public final void trySetException(Exception exc) {
        CharterTerms termsVar = this.task;
        Assertions.checkNotNull(exc, "Exception must not be null");
        synchronized (termsVar.lock) {
            if (termsVar.completed) {
                return;
            }
            termsVar.completed = true;
            termsVar.exception = exc;
        }
        ((CallbackQueue) termsVar.dispatcher).drain(termsVar);
    }
}
