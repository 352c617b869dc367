/*
 * Base type for queued interface draw commands. submit is the entry point: it sets the renderer's
 * alpha for non-clip commands, applies the command's own clip if hasClip, and calls execute. When
 * tracing is on, it wraps these steps in a WelbeLio trace span. Subclasses supply execute and may
 * override describe, label and isClipCommand.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.welbelio.WelbeLio;
import render.text.EmojiGlyph;

public abstract class DrawCommand {
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean hasClip;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;
    public int ownerId;
    public int layerOrder;
    public boolean clipOwned;
    /**
     * Captured at construction; a value of zero turns off tracing for this command.
     */
    public final long traceId = WelbeLio.currentCorrelation();

    public DrawCommand() {
    }

    public abstract void execute(InterfacePrimitiveRenderer renderer, int viewportHeight);

    public final void submit(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        if (!this.isClipCommand()) {
            // Depth is the mean of the two anchors, so the 0.5 defaults give 0.5; clip-type
            // commands keep the current depth.
            interfacePrimitiveRenderer.depth = (this.anchorX + this.anchorY) * 0.5f;
        }
        if (this.traceId != 0L && WelbeLio.isEnabled()) {
            long traceToken = WelbeLio.swapCorrelation(this.traceId);
            try {
                if (this.hasClip) {
                    interfacePrimitiveRenderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                }
                WelbeLio.logEvent(this.traceId, "gl.command.submit", "owner=" + this.label() + " " + this.clipDescription() + " viewportH=" + viewportHeight + " afterModels=" + this.isPassCommand(), "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
                this.execute(interfacePrimitiveRenderer, viewportHeight);
            }
            finally {
                // end runs even if execute throws, which keeps begin and end paired.
                WelbeLio.setCorrelation(traceToken);
            }
            return;
        }
        // The untraced path does the same clip-then-execute steps.
        if (this.hasClip) {
            interfacePrimitiveRenderer.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        }
        this.execute(interfacePrimitiveRenderer, viewportHeight);
    }

    public String describe() {
        return this.getClass().getSimpleName();
    }

    /**
     * Subclasses that must not touch alpha override this to return true.
     */
    public boolean isClipCommand() {
        return this instanceof ClipCommand;
    }

    public boolean isPassCommand() {
        return this instanceof EmojiGlyph;
    }

    public final String clipDescription() {
        if (!this.hasClip) {
            return "clip=command-owned";
        }
        return "clip=" + this.clipX + "," + this.clipY + "," + this.clipWidth + "x" + this.clipHeight;
    }

    public String label() {
        return this.describe();
    }

    public static float computeAlpha(float statusAlpha, int maxSlots, boolean showHealth) {
        float base = showHealth ? 0.1f : 0.95f;
        float j = showHealth ? 0.08f : 0.75f;
        // A non-positive maxSlots counts as 1. For example, statusAlpha 2 with 4 slots gives 0.95
        // - 0.75*2/4 = 0.575, or 0.1 - 0.08*2/4 = 0.06 with showHealth.
        return base - j * statusAlpha / (float)Math.max(1, maxSlots);
    }
}
