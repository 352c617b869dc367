/*
 * Groups a menu, its presenter and a position. DeferredTask refreshes the presenter through it.
 */
package ui.menu;

import ui.widget.DepthComparator;

public final class MenuEntry {
	public final DepthComparator menu;
	public final DeviceKeyService presenter;
	public final int position;

	public MenuEntry(DepthComparator menu, DeviceKeyService presenter, int position) {
		this.menu = menu;
		this.presenter = presenter;
		this.position = position;
	}
}
