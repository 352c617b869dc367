/*
 * Unchecked IllegalStateException subtype built from a message and cause; DEFAULT_CODE is 0.
 */
package app.task;

public final class TaskStateException extends IllegalStateException {

    public static final int DEFAULT_CODE = 0;

    public TaskStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
