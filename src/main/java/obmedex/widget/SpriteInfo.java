/*
 * Immutable snapshot of a SpriteInfoBuilder plus the source string that SpriteResultCheck compares
 * with a resolved sprite's bundle hashes. Entry names are copied in the builder's sorted order,
 * and keys contribute only their count. hasSecondary is true when secondaryCount is positive.
 */
package obmedex.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpriteInfo {
    public final String name;
    public final String source;
    public final int primary;
    public final int secondary;
    public final int tertiary;
    public final int keyCount;
    public final boolean hasSecondary;
    public final List entryNames;

    public SpriteInfo(SpriteInfoBuilder builder, String source) {
        this.name = builder.name;
        this.source = source;
        this.primary = builder.primaryCount;
        this.secondary = builder.secondaryCount;
        this.tertiary = builder.tertiaryCount;
        this.keyCount = builder.keys.size();
        this.hasSecondary = builder.secondaryCount > 0;
        this.entryNames = Collections.unmodifiableList(new ArrayList(builder.names));
    }
}
