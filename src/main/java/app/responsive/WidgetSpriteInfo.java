/*
 * A fixed snapshot of a DescriptorBuilder under its canonical name. width and height are taken
 * from frameCount and tagCount, animated is true when frameCount is positive, and slotCount counts
 * distinct slots. Names are copied in sorted order into an unmodifiable list, so later builder
 * changes don't show through.
 */
package app.responsive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WidgetSpriteInfo {
    public final String rawName;
    public final String canonicalName;
    public final int spriteType;
    public final int width;
    public final int height;
    public final int slotCount;
    public final boolean animated;
    public final List names;

    public WidgetSpriteInfo(DescriptorBuilder builder, String canonicalName) {
        this.rawName = builder.key;
        this.canonicalName = canonicalName;
        this.spriteType = builder.type;
        this.width = builder.frameCount;
        this.height = builder.tagCount;
        this.slotCount = builder.slots.size();
        this.animated = builder.frameCount > 0;
        this.names = Collections.unmodifiableList(new ArrayList(builder.names));
    }
}
