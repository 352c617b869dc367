/*
 * Stand-in for androidx.appcompat's ActionMenuView (androidx.appcompat is not served by Maven
 * Central as a jar): a row of menu items whose overflow presenter is u.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import app.widget.OverflowPresenter;

public class ActionMenuView extends LinearLayout {
    public OverflowPresenter u;

    public ActionMenuView(Context context) {
        super(context);
    }
}
