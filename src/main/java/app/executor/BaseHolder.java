/*
 * Base of the process-wide task executors (AppDispatcher and the HandlerDispatcher it owns).
 */
package app.executor;

public abstract class BaseHolder {
}
