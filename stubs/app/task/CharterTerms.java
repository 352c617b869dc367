/*
 * Stand-in for Play services' task, under the name the project's code gives it (Play services is
 * not served by Maven Central). TaskCompletionSource completes it once with a result or an
 * exception under lock and then drains dispatcher, the queue of listeners waiting for it.
 */
package app.task;

public final class CharterTerms {
    public final Object lock = new Object();
    public final CallbackQueue dispatcher = new CallbackQueue();
    public boolean completed;
    public Object result;
    public Exception exception;

    /** Throws when the task was already completed; a task completes only once. */
    public void checkNotDone() {
        if (this.completed) {
            throw new TaskStateException("Task is already complete", this.exception);
        }
    }

    public boolean isSuccessful() {
        synchronized (this.lock) {
            return this.completed && this.exception == null;
        }
    }

    /** The result of a successful task; a failed one throws its exception wrapped. */
    public Object getResult() {
        synchronized (this.lock) {
            if (!this.completed) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.exception != null) {
                throw new TaskStateException("Task failed", this.exception);
            }
            return this.result;
        }
    }
}
