/*
 * Stand-in for androidx.appcompat's menu, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar). refresh closes the menu; dispatchItem
 * performs an item's action, which here is opening its submenu, and tells whether anything was done.
 */
package menu;

public class MenuModel {
    public boolean open;

    public void refresh(boolean allMenus) {
        this.open = false;
    }

    public boolean dispatchItem(MenuItemModel item, Object presenter, int flags) {
        if (item == null || !item.isEnabled() || !item.hasSubMenu()) {
            return false;
        }
        item.subMenu.open = true;
        return true;
    }
}
