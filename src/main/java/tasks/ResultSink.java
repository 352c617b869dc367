/*
 * Receives the result of a remote call.
 */
package tasks;

public interface ResultSink {
    void complete(Object result);
}
