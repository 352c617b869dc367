/*
 * Stand-in for androidx.appcompat's font-loaded callback of a text view, under the name the
 * project's code gives it (androidx.appcompat is not served by Maven Central as a jar):
 * applyTypeface sets the loaded typeface on its view.
 */
package app.hook;

import android.graphics.Typeface;

public interface ActivityHook {
    void applyTypeface(Typeface typeface);
}
