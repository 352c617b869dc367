/*
 * Stand-in for androidx.core's Consumer, under the name the project's code gives it (androidx.core
 * is not served by Maven Central as a jar): accept takes one value.
 */
package app.callback;

public interface ValueConsumer {
    void accept(Object value);
}
