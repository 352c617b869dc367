/*
 * Stand-in for androidx.activity's ComponentActivity helper under the shrunk build's name
 * (androidx.activity is not served by Maven Central as a jar). e runs the platform's own back
 * handling for the activity, as the back-pressed dispatcher's fallback does.
 */
package androidx.activity;

import android.app.Activity;

public final class f_2 {
    private f_2() {
    }

    public static void e(Activity activity) {
        activity.onBackPressed();
    }
}
