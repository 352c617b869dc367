package app.tasks2;

import app.connection.ApiStatusException;

import app.util.Assertions;

/**
 * Completing an internal {@link CacheBackend}.
 */
public final class TaskCompletionSource {
    /**
     * Internal task completed by this source.
     */
    public final CacheBackend task = new CacheBackend();
    
    /**
     * Complete the pending task with a given exception.
     * Does nothing if the task is already completed.
     */
    public final void setException(Exception ex) {
        // A null exception is refused because failure listeners require a non-null failure.
        Assertions.checkNotNull(ex, "Exception must not be null");
        // The flag and the failure change together under task.lock, the lock the failure is read
        // under; listeners are flushed only after it is released.
        synchronized(task.lock) {
            // Unlike setError and setResult, a second completion here is ignored rather than
            // checked.
            if(task.complete) {
                return;
            }
            task.complete = true;
            task.failure = ex;
        }
        ((ListenerQueue) task.listeners).flush(task);
    }
    
    /**
     * Complete the pending task with a given error.
     */
    public final void setError(ApiStatusException error) {
        synchronized(task.lock) {
            // Completing an already completed task is left to checkNotComplete instead of being
            // ignored.
            task.checkNotComplete();
            task.complete = true;
            task.failure = error;
        }
        ((ListenerQueue) task.listeners).flush(task);
    }
    
    /**
     * Complete the pending task with a given result or null.
     */
    public final void setResult(Object result) {
        synchronized(task.lock) {
            task.checkNotComplete();
            task.complete = true;
            task.result = result;
        }
        ((ListenerQueue) task.listeners).flush(task);
    }
    
    
}
