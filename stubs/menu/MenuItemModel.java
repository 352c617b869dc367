/*
 * Stand-in for androidx.appcompat's menu item, under the name the project's code gives it
 * (androidx.appcompat is not served by Maven Central as a jar): an enabled item may open a submenu.
 */
package menu;

public class MenuItemModel {
    public boolean enabled = true;
    public MenuModel subMenu;

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean hasSubMenu() {
        return this.subMenu != null;
    }
}
