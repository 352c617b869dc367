/*
 * Holds a shared executor instance that posts runnables onto the main looper.
 */
package app.task;

public abstract class TaskExecutors {

    public static final MainThreadExecutor MAIN_EXECUTOR = new MainThreadExecutor();
}
