/*
 * Groups a menu, its presenter and a position. DeferredTask refreshes the presenter through it.
 */
package ui.menu;

import menu.MenuModel;
import ui.widget.DepthComparator;

public final class MenuEntry {
	public final DepthComparator menu;
	public final MenuModel presenter;
	public final int position;

	public MenuEntry(DepthComparator menu, MenuModel presenter, int position) {
		this.menu = menu;
		this.presenter = presenter;
		this.position = position;
	}
}
