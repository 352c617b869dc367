/*
 * A static lookup from a rights level to a crown sprite. It is filled once when the class loads,
 * with levels 1 through 11.
 */
package app.sprites;

import java.util.HashMap;

public abstract class CrownTable {

    @SuppressWarnings("rawtypes")
    public static final HashMap CROWNS = new HashMap();

    static {
        CROWNS.put(1, new CrownSprite("crowns/silver_crown"));
        CROWNS.put(2, new CrownSprite("crowns/gold_crown"));
        CROWNS.put(3, new CrownSprite("crowns/ironman_chat_badge"));
        CROWNS.put(4, new CrownSprite("crowns/1super"));
        CROWNS.put(5, new CrownSprite("crowns/2super"));
        CROWNS.put(6, new CrownSprite("crowns/3super"));
        CROWNS.put(7, new CrownSprite("crowns/4super"));
        CROWNS.put(8, new CrownSprite("crowns/5super"));
        CROWNS.put(9, new CrownSprite("crowns/6super"));
        // Levels 10 and 11 are separate keys holding two distinct sprites with the same name.
        CROWNS.put(10, new CrownSprite("crowns/7super"));
        CROWNS.put(11, new CrownSprite("crowns/7super"));
    }

    /**
     * Boxes rights for the lookup, so any level outside 1..11 returns null.
     */
    public static CrownSprite crownFor(int rights) {
        return (CrownSprite) CROWNS.get(Integer.valueOf(rights));
    }
}
