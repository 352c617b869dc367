/*
 * Stand-in for androidx.lifecycle's LiveData under the shrunk build's name (androidx.lifecycle's
 * LiveData is not served by Maven Central as a jar). a guards f, the value posted from another
 * thread, which holds k while nothing is pending; i sets the current value.
 */
package androidx.lifecycle;

public class q_2 {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;
    public volatile Object value;

    public void i(Object newValue) {
        this.value = newValue;
    }
}
