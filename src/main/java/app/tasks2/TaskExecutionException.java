/*
 * Unchecked exception carrying a message and cause, extending IllegalStateException.
 */
package app.tasks2;

public final class TaskExecutionException extends IllegalStateException {
    public static final int DEFAULT_CODE = 0;
    
    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
