/*
 * Stand-in for Kotlin's one-argument function type as the shrunk Play-services code uses it:
 * onResult takes the argument and returns the value.
 */
package app.result;

public interface ResultCallback {
    Object onResult(Object value);
}
