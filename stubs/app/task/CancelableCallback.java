/*
 * Stand-in for Play services' task failure listener, under the name the project's code gives it
 * (Play services is not served by Maven Central): onFailure takes the exception a task failed with.
 */
package app.task;

public interface CancelableCallback {
    void onFailure(Exception e);
}
