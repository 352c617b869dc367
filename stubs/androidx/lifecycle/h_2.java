/*
 * Stand-in for androidx.lifecycle's Lifecycle.State under the shrunk build's name (androidx.lifecycle
 * is not served by Maven Central as a jar with these names); states in lifecycle order.
 */
package androidx.lifecycle;

public enum h_2 {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
