/*
 * Stand-in for androidx.fragment's host callback under the shrunk build's name (androidx.fragment
 * is not served by Maven Central as a jar): n is the fragment manager of the hosting activity.
 */
package androidx.fragment.app;

public class p_2 {
    public final C_2 n = new C_2();
}
