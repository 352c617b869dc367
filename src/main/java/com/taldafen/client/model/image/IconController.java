/*
 * Maps small integer ids to icons. The table is built once by a static block when the class loads,
 * and get only reads it.
 */
package com.taldafen.client.model.image;

import java.util.HashMap;
import java.util.Map;

public class IconController
{
    private static final Map<Integer, Icon> ICON_MAP = new HashMap<>();

    static {
        // Ids 1 to 3 are STAFF icons, and ids 4 to 11 are PREMIUM icons.
        ICON_MAP.put(1, new Icon(IconType.STAFF, "crowns/silver_crown"));
        ICON_MAP.put(2, new Icon(IconType.STAFF, "crowns/gold_crown"));
        ICON_MAP.put(3, new Icon(IconType.STAFF,"crowns/ironman_chat_badge"));
        ICON_MAP.put(4, new Icon(IconType.PREMIUM, "crowns/1super"));
        ICON_MAP.put(5, new Icon(IconType.PREMIUM, "crowns/2super"));
        ICON_MAP.put(6, new Icon(IconType.PREMIUM, "crowns/3super"));
        ICON_MAP.put(7, new Icon(IconType.PREMIUM, "crowns/4super"));
        ICON_MAP.put(8, new Icon(IconType.PREMIUM, "crowns/5super"));
        ICON_MAP.put(9, new Icon(IconType.PREMIUM, "crowns/6super"));
        ICON_MAP.put(10, new Icon(IconType.PREMIUM, "crowns/7super"));
        // Ids 10 and 11 each get their own Icon, built from the same path.
        ICON_MAP.put(11, new Icon(IconType.PREMIUM, "crowns/7super"));
    }

    /**
     * Returns null for any id without an entry, such as 0 or 12.
     */
    public static Icon get(int id)
    {
        return ICON_MAP.get(id);
    }
}
