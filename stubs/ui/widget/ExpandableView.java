/*
 * Stand-in for androidx.appcompat's drop-down list view, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar). pendingHover is the hover update
 * waiting to run; drawableStateChanged is opened up so that the queued update can refresh the
 * list's drawable state.
 */
package ui.widget;

import android.content.Context;
import android.widget.ListView;

public class ExpandableView extends ListView {
    public Runnable pendingHover;

    public ExpandableView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
