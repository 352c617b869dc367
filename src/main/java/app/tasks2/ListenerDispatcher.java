/*
 * Pairs one listener with the executor it runs on and decides, when a CacheBackend finishes,
 * whether that listener is told. Each constructor fixes kind from the listener type: success
 * listeners hear of every outcome, failure listeners only of unsuccessful tasks, and completion
 * bridges only of successful ones. No listener is called here; dispatchResult posts a
 * DispatchRunnable of the same kind to the executor, and that runnable invokes the listener under
 * this object's lock.
 */
package app.tasks2;

import credentials.playservices.tasks.TerrainEventBridge;

import java.util.concurrent.Executor;

public final class ListenerDispatcher {
    public final int kind;
    public final Executor executor;
    public final Object listener;
    /**
     * Shared with DispatchRunnable, which holds it while the listener is invoked.
     */
    public final Object lock = new Object();
    
    public ListenerDispatcher(MainThreadExecutor executor, TerrainEventBridge completeListener) {
        this.kind = DispatchRunnable.ON_RESULT_LISTENER;
        this.executor = executor;
        this.listener = completeListener;
    }
    
    public ListenerDispatcher(MainThreadExecutor executor, OnFailureListener onFailureListener) {
        this.kind = DispatchRunnable.ON_FAILURE_LISTENER;
        this.executor = executor;
        this.listener = onFailureListener;
    }
    
    public ListenerDispatcher(Executor executor, OnSuccessListener onSuccessListener) {
        this.kind = DispatchRunnable.ON_SUCCESS_LISTENER;
        this.executor = executor;
        this.listener = onSuccessListener;
    }
    
    public final void dispatchResult(CacheBackend task) {
        // Hand the task to the success listener, whatever its outcome.
        if(kind == DispatchRunnable.ON_SUCCESS_LISTENER) {
            synchronized(lock) {
                if(listener == null) {
                    return;
                }
            }
            // this is passed as owner so the runnable can reach listener and lock.
            executor.execute(new DispatchRunnable(this, task, DispatchRunnable.ON_SUCCESS_LISTENER));
            
        }
        
        // Invoke the failure listener to handle the case where the task has failed.
        else if(kind == DispatchRunnable.ON_FAILURE_LISTENER) {
            if(task.isSuccessful()) {
                return;
            }
        
            synchronized(lock) {
          
            }
            executor.execute(new DispatchRunnable(this, task, DispatchRunnable.ON_FAILURE_LISTENER));
        }
        
        // Invoke the result listener when the task has succeeded.
        else {
            if(!task.isSuccessful()) {
                return;
            }
            
            synchronized(lock) {
            
            }
            executor.execute(new DispatchRunnable(this, task, DispatchRunnable.ON_RESULT_LISTENER));
        }
    }
}
