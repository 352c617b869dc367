/*
 * Immutable 2D transform node with a cosine and sine pair, scale, offsets, a flag BitSet and an
 * optional parent. resolve, rotate and mirror each return a new node and rebuild the whole parent
 * chain the same way, leaving the original untouched, while hasFlag searches the chain. Copies
 * share the same flags BitSet object, so changing its bits affects every copy.
 */
package app.journal;

import java.util.BitSet;

/**
 * Immutable 2D transform with an optional parent chain.
 */
public final class Transform2D {
    public final int id;
    public final int group;

    public final Transform2D parent;

    public final BitSet flags;
    public final float cosAngle;
    public final float sinAngle;
    public final float scale;
    public final float offsetX;
    public final float offsetY;

    /**
     * Same as the main constructor; the final int is not stored.
     */
    public Transform2D(final int id, final int group, final BitSet flags, final float cosAngle,
                     final float scale, final float sinAngle, final float offsetX, final float offsetY,
                     final Transform2D parent, final int unusedMarker) {
        this(id, group, flags, cosAngle, scale, sinAngle, offsetX, offsetY, parent);
    }

    /**
     * Arguments come as cosAngle, scale, sinAngle, not cosine then sine.
     */
    public Transform2D(final int id, final int group, final BitSet flags, final float cosAngle,
                     final float scale, final float sinAngle, final float offsetX, final float offsetY,
                     final Transform2D parent) {
        this.id = id;
        this.group = group;
        this.flags = flags;
        this.cosAngle = cosAngle;
        this.scale = scale;
        this.sinAngle = sinAngle;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.parent = parent;
    }

    /**
     * Delegates to rotate with dx as the horizontal and dy as the vertical step; offsetX and
     * offsetY are copied unchanged.
     */
    public static Transform2D translate(final Transform2D transform, final float dx, final float dy) {
        return transform.rotate(dx, dy);
    }

    /**
     * Delegates to mirror, passing vertical as its upright flag.
     */
    public static Transform2D flip(final Transform2D transform, final boolean vertical) {
        return transform.mirror(vertical);
    }

    /**
     * Returns a copy of this chain whose scales are taken from the supplied model.
     */
    public final Transform2D resolve(final ModelData model) {
        // Each link takes its scale from model.getFaceDepth for that link; the parent chain is
        // resolved first and attached to the new node.
        final float focalDepth = model.getFaceDepth(this);
        final Transform2D rebasedParent = parent == null ? null : parent.resolve(model);
        return new Transform2D(id, group, flags, cosAngle, focalDepth, sinAngle, offsetX, offsetY, rebasedParent);
    }

    /** Recursive bit lookup across this transform and its parent chain. */
    public final boolean hasFlag(final int index) {
        Transform2D current = this;
        while (current != null) {
            // Returns at the first link with the bit set; a bit set nowhere walks to the root and
            // yields false.
            if (current.flags.get(index)) {
                return true;
            }
            current = current.parent;
        }
        return false;
    }

    /** Rotates this transform and every parent by the given step. */
    public final Transform2D rotate(final float horizontalStep, final float verticalStep) {
        // Example: cos 1, sin 0 with horizontal 0 and vertical 1 stays (1, 0); with horizontal 1
        // and vertical 0 it becomes (0, -1). Scale and offsets are copied unchanged.
        final float newCos = cosAngle * verticalStep + sinAngle * horizontalStep;
        final float newSin = sinAngle * verticalStep - cosAngle * horizontalStep;
        final Transform2D rotatedParent = parent == null ? null : parent.rotate(horizontalStep, verticalStep);
        return new Transform2D(id, group, flags, newCos, scale, newSin, offsetX, offsetY, rotatedParent);
    }

    /** Swaps and negates factors through the parent chain. */
    public final Transform2D mirror(final boolean upright) {
        // Upright keeps cos and negates sin; otherwise cos takes the old sin and sin takes the
        // negated old cos. Example: cos 0.6, sin 0.8 gives (0.6, -0.8) upright and (0.8, -0.6)
        // otherwise.
        final float newCos = upright ? cosAngle : sinAngle;
        final float newSin = upright ? -sinAngle : -cosAngle;
        final Transform2D mirroredParent = parent == null ? null : parent.mirror(upright);
        return new Transform2D(id, group, flags, newCos, scale, newSin, offsetX, offsetY, mirroredParent);
    }
}
