/*
 * Stand-in for androidx.activity's ActivityResultCallback under the shrunk build's name
 * (androidx.activity is not served by Maven Central as a jar): e receives the result.
 */
package androidx.activity.result;

public interface b {
    void e(Object result);
}
