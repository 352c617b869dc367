/*
 * Stand-in for androidx.appcompat's overflow popup, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar): show opens it at an offset from
 * anchorView, and isAttached tells whether it is open.
 */
package app.hook;

import android.view.View;

public class HostAction {
    public final View anchorView;
    public boolean showing;
    public int offsetX;
    public int offsetY;

    public HostAction(View anchorView) {
        this.anchorView = anchorView;
    }

    public boolean isAttached() {
        return this.showing;
    }

    public void show(int offsetX, int offsetY, boolean useOffsets, boolean showTitle) {
        if (this.anchorView == null) {
            return;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.showing = true;
    }
}
