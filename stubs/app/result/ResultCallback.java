/*
 * Stand-in for Kotlin's one-argument function type as the shrunk Play-services code uses it (Kotlin's
 * library is not on this build's class path): onResult takes the argument and returns the value.
 */
package app.result;

public interface ResultCallback {
    Object onResult(Object value);
}
