/*
 * Stand-in for androidx.core's ViewCompat statics under the shrunk build's name (androidx.core is not
 * served by Maven Central as a jar): a is the reflected field it caches, null while nothing has
 * looked it up.
 */
package x;

import java.lang.reflect.Field;

public final class s {
    public static Field a;

    private s() {
    }
}
