/*
 * Base for queued draw commands, holding ordering keys, a depth band, a dirty flag, a per-instance
 * value taken at construction and an optional clip rectangle, while subclasses supply execute.
 * getDescription goes through describeType, so an override of describeType changes both.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.welbelio.WelbeLio;
import app.loop.GlyphAlphaCommand;

public abstract class RenderCommand {
    public int priority;
    public int sortKey;
    public float depthNear = 0.5f;
    public float depthFar = 0.5f;
    public boolean dirty;
    public final long createdNanos = WelbeLio.currentCorrelation();
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean clipOwned;

    public abstract void execute(InterfacePrimitiveRenderer owner, int phase);

    public String describeType() {
        return this.getClass().getSimpleName();
    }

    public final String describeClip() {
        // When clipOwned is false, the stored rectangle is not printed.
        if (!this.clipOwned) {
            return "clip=command-owned";
        }
        return "clip=" + this.clipX + "," + this.clipY + "," + this.clipWidth + "x" + this.clipHeight;
    }

    public String getDescription() {
        return this.describeType();
    }

    public boolean isFramePass() {
        return this instanceof ClipRect;
    }

    public boolean isSpecial() {
        return this instanceof GlyphAlphaCommand;
    }

    /** Base value minus a drop scaled by y over max(1, slice); the inner band uses smaller constants. */
    public static float scaleFor(float y, int slice, boolean inner) {
        float span = inner ? 0.1f : 0.95f;
        float drop = inner ? 0.08f : 0.75f;
        int n = Math.max(1, slice);
        // With y 10 and slice 50, the outer band gives 0.95 - 0.75*10/50 = 0.8; a slice of 0 or
        // less divides by 1.
        return span - (drop * y) / (float) n;
    }
}
