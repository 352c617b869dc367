/*
 * Stand-in for androidx.activity's ComponentActivity under the shrunk build's name (androidx.activity
 * is not served by Maven Central as a jar). a redraws the activity's menu, as its menu host does when
 * a menu provider changes.
 */
package androidx.activity;

import android.app.Activity;

public class g_2 extends Activity {
    public static void a(g_2 activity) {
        activity.invalidateOptionsMenu();
    }
}
