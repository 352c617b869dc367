/*
 * Stand-in for Kotlin's one-argument function type under the second name the shrunk Play-services
 * code gives it (app.result.ResultCallback is the same type where that code calls it onResult):
 * invoke takes the argument and returns the value.
 */
package app.callbacks;

public interface Callback {
    Object invoke(Object value);
}
