/*
 * Stand-in for Credential Manager's result callback, under the name the project's code gives it
 * (androidx.credentials is not served by Maven Central as a jar): onResult takes the provider's
 * answer.
 */
package app.taskfactory;

public interface Callback {
    void onResult(Object result);
}
