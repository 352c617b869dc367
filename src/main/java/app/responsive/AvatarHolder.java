/*
 * One named-sprite binding of a widget slot, as SpriteBindings.createBinding makes it: which
 * widget field it fills (fieldKind 1 overlay sprite, 2 overlay model, 3 a sprite texture at
 * textureIndex), the raw and canonical sprite names, the two scales and whether it is eager or
 * skipped. ResponsiveLayouts.buildWidgetRange applies the bindings of each slot.
 */
package app.responsive;

public final class AvatarHolder {
    public final int slot;
    public final int sourceSlot;
    public final int type;
    public final int fieldKind;
    public final int textureIndex;
    public final String label;
    public final String sourceName;
    public final String spriteName;
    public final float scaleX;
    public final float scaleY;
    public final boolean eager;
    /** The suppressed head-icon binding: it names no sprite handle and is skipped. */
    public final boolean skip;

    public AvatarHolder(int slot, int sourceSlot, int type, int fieldKind, int textureIndex, String label,
            String sourceName, String spriteName, float scaleX, float scaleY, boolean eager, boolean skip) {
        this.slot = slot;
        this.sourceSlot = sourceSlot;
        this.type = type;
        this.fieldKind = fieldKind;
        this.textureIndex = textureIndex;
        this.label = label;
        this.sourceName = sourceName;
        this.spriteName = spriteName;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.eager = eager;
        this.skip = skip;
    }
}
