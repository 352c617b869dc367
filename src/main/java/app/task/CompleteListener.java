/*
 * Single-method callback that CompletionDispatcher hands the finished CharterTerms.
 */
package app.task;

/**
 * Listener called when a {@link CharterTerms} completes, whether it succeeded or failed.
 */
public interface CompleteListener {
    void onComplete(CharterTerms task);
}
