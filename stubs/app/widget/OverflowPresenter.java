/*
 * Stand-in for androidx.appcompat's action menu presenter, under the names the project's code gives
 * it (androidx.appcompat is not served by Maven Central as a jar): controller is its menu, anchor
 * the view the overflow popup opens from, pending the popup that is open and token the open task
 * posted and not yet run. showOverflow opens the popup at the anchor unless one is open or about to
 * open.
 */
package app.widget;

import android.view.View;

import app.hook.HostAction;
import ui.menu.MenuController;

public class OverflowPresenter {
    public MenuController controller;
    public View anchor;
    public HostAction pending;
    public Runnable token;

    public boolean showOverflow() {
        if (this.anchor == null || this.pending != null || this.token != null) {
            return false;
        }
        HostAction popup = new HostAction(this.anchor);
        popup.show(0, 0, false, false);
        this.pending = popup;
        return true;
    }
}
