/*
 * Stand-in for androidx.fragment's record of an activity launched for a result, under the shrunk
 * build's name (androidx.fragment is not served by Maven Central as a jar): c is the launching
 * fragment's identifier and d its request code.
 */
package androidx.fragment.app;

public class z_2 {
    public String c;
    public int d;
}
