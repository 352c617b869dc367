/*
 * Stand-in for androidx.appcompat's cascading menu popup, under the name the project's code gives
 * it (androidx.appcompat is not served by Maven Central as a jar). hoverHandler runs the delayed
 * submenu switches, showingMenus lists the shown menus from the outermost in, busy is set while a
 * following menu is being closed, and treeObserver and layoutListener are its watch on the anchor's
 * layout.
 */
package menu;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import ui.menu.MenuEntry;

public class MenuHost {
    public final Handler hoverHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<MenuEntry> showingMenus = new ArrayList<>();
    public boolean busy;
    public ViewTreeObserver treeObserver;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
}
