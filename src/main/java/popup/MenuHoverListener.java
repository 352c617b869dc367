/*
 * Told when the pointer enters or leaves an item of a shown menu.
 */
package popup;

import menu.MenuItemModel;
import menu.MenuModel;

public interface MenuHoverListener {
    void onItemHoverEnter(MenuModel menu, MenuItemModel item);

    void onItemHoverExit(MenuModel menu, MenuItemModel item);
}
