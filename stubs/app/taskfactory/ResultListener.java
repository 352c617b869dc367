/*
 * Stand-in for Play services' task success listener, under the name the project's code gives it
 * (Play services is not served by Maven Central): onResult takes the task's result.
 */
package app.taskfactory;

public interface ResultListener {
    void onResult(Object result);
}
