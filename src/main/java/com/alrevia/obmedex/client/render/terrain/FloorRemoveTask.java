/*
 * Queued render command that carries one sprite; its execute ignores the renderer and entry
 * arguments.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.sprite.WidgetSprite;

// Removes its sprite from BufferFactory's pending set and recycles it.
public final class FloorRemoveTask extends RenderCommand {
    public final WidgetSprite floorData;

    public FloorRemoveTask(final WidgetSprite sprite) {
        this.floorData = sprite;
    }

    @Override
    public final boolean isFramePass() {
        return true;
    }

    @Override
    public final void execute(final InterfacePrimitiveRenderer renderer, final int entry) {
        // A null sprite makes the command a no-op.
        if (this.floorData != null) {
            // Removal and recycling happen together under BufferFactory.lock, so no other holder
            // of that lock sees the sprite recycled while still pending.
            synchronized (BufferFactory.lock) {
                BufferFactory.pending.remove(this.floorData);
                BufferFactory.recycle(this.floorData);
            }
        }
    }
}
