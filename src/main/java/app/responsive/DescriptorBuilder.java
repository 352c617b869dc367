/*
 * A mutable accumulator for one sprite descriptor. The TreeSets keep names and slots sorted and
 * free of repeats until WidgetSpriteInfo takes a snapshot.
 */
package app.responsive;

import java.util.TreeSet;

public final class DescriptorBuilder {
    public final String key;
    public int type;
    public int frameCount;
    public int tagCount;
    public final TreeSet names = new TreeSet();
    public final TreeSet slots = new TreeSet();

    public DescriptorBuilder(String key) {
        this.key = key;
    }
}
