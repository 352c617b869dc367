/*
 * Stand-in for androidx.appcompat's Toolbar (androidx.appcompat is not served by Maven Central as a
 * jar): c_3 is its menu view, null until a menu is shown.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    public ActionMenuView c_3;

    public Toolbar(Context context) {
        super(context);
    }
}
