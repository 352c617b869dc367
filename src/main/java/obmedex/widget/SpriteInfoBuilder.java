/*
 * Mutable accumulator for one sprite name: sorted name and key sets plus three counters, later
 * frozen into a SpriteInfo.
 */
package obmedex.widget;

import java.util.TreeSet;

public final class SpriteInfoBuilder {
    public final String name;
    public final TreeSet names = new TreeSet<>();
    public final TreeSet keys = new TreeSet<>();
    public int primaryCount;
    public int secondaryCount;
    public int tertiaryCount;

    public SpriteInfoBuilder(String name) {
        this.name = name;
    }
}
