/*
 * Immutable record of an icon's kind, key and transform, saved by registerCombatIcon when
 * keepForCache is set.
 */
package app.responsive;

public final class PendingSprite {
    public final int kind;
    public final String key;
    public final FrameTransform transform;

    public PendingSprite(int kind, String key, FrameTransform transform) {
        this.kind = kind;
        this.key = key;
        this.transform = transform;
    }
}
