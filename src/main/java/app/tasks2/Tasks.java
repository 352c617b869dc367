/*
 * Holds one shared MainThreadExecutor that posts work to the main looper.
 */
package app.tasks2;

public abstract class Tasks {
    public static final MainThreadExecutor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();
}
