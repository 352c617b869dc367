/*
 * Receives the outcome of a sprite pixel load and applies it to a WidgetSprite, but only if that
 * sprite still expects this generation. A failure, a null descriptor or one with flagB set asks
 * the sprite to retry.
 */
package obmedex.widget;

import app.sprites.WidgetSprite;
import java.util.function.BiConsumer;

public final class GenerationUpdater implements BiConsumer {
    public final WidgetSprite state;
    public final long generation;

    public GenerationUpdater(WidgetSprite state, long generation) {
        this.state = state;
        this.generation = generation;
    }

    @Override
    public final void accept(Object value, Object failure) {
        WidgetSprite state = this.state;
        long generation = this.generation;
        PayloadDescriptor descriptor = (PayloadDescriptor) value;
        if (failure != null || descriptor == null || descriptor.flagB) {
            state.onRetry(generation);
            return;
        }

        int width = descriptor.height;
        int height = descriptor.depth;
        // The pixels are copied before taking the lock, so the raster does not share the
        // descriptor's array.
        int[] rgb = descriptor.values.clone();
        boolean hasAlpha = descriptor.flagA;
        synchronized (state) {
            // A newer request supersedes this one; the check and the updates share the sprite's
            // monitor so a stale result cannot overwrite a newer raster.
            if (!state.isCurrentRequest(generation)) return;
            state.setRaster(width, height, rgb, hasAlpha);
            state.loading = false;
            state.retryCount = 0;
            state.retryAt = 0L;
        }
    }
}
