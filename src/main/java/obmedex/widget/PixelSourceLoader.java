/*
 * Starts the pixel load for a widget's sprite and routes the result, tagged with a generation, to
 * a GenerationUpdater. The sprite name matching the registry's sourceId resolves at once to the
 * blank sprite. A retained descriptor is reused. Concurrent requests for the same key share one
 * pending future held in pendingFutures. Only the request that registers the future calls
 * resolveSprite.
 */
package obmedex.widget;

import app.sprites.WidgetSprite;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongConsumer;

public final class PixelSourceLoader implements LongConsumer {
    public final SpriteRegistry source;
    public final SpriteInfo widget;
    public final WidgetSprite state;

    public PixelSourceLoader(SpriteRegistry source, SpriteInfo widget, WidgetSprite state) {
        this.source = source;
        this.widget = widget;
        this.state = state;
    }

    @Override
    public final void accept(long generation) {
        SpriteRegistry self = this.source;
        String spriteName = SpriteLoader.normalizeSpriteName(this.widget.name);
        CompletableFuture resolved;
        resolve:
        {
            // The blank and retained cases complete immediately and skip the LoadTask step that
            // the other paths apply.
            if (self.sourceId.equals(spriteName)) {
                resolved = CompletableFuture.completedFuture(self.blankSprite);
                break resolve;
            }
            SpriteBindings bindings = self.bindings;
            String spriteKey = SpriteLoader.normalizeSpriteName(spriteName);
            SpriteInfo binding = (SpriteInfo) bindings.sprites.get(spriteKey);
            if (binding == null) {
                // An unknown name throws synchronously from accept, and no result reaches the
                // updater.
                throw new IllegalArgumentException(
                        "Unknown OBMEDEX widget pixel source: ".concat(spriteName));
            }
            SpriteKey key;
            CompletableFuture pending;
            synchronized (self.lock) {
                PayloadDescriptor descriptor
                        = (PayloadDescriptor) self.retainedSprites.get(spriteName);
                if (descriptor != null) {
                    resolved = CompletableFuture.completedFuture(descriptor);
                    break resolve;
                }
                key = new SpriteKey(
                        spriteName, self.generation, binding.source);
                pending = new CompletableFuture();
                // putIfAbsent under the lock makes exactly one caller own the load for a given
                // name, generation and source; later callers chain onto the existing future.
                CompletableFuture active
                        = (CompletableFuture) self.pendingFutures.putIfAbsent(key, pending);
                if (active != null) {
                    resolved = active.thenApply(new LoadTask(1));
                    break resolve;
                }
            }
            CompletableFuture target;
            try {
                // Resolution runs outside the lock; if it throws, the entry is removed only while
                // it still maps to this pending future, and the failure flows to the updater.
                target = self.bindings.resolveSprite(spriteName);
            } catch (Throwable e) {
                self.pendingFutures.remove(key, pending);
                pending.completeExceptionally(e);
                resolved = pending.thenApply(new LoadTask(1));
                break resolve;
            }
            target.whenComplete(new ResolveCompletion(self, key, pending, binding));
            resolved = pending.thenApply(new LoadTask(1));
        }
        // The generation captured here lets GenerationUpdater drop results from superseded
        // requests.
        resolved.whenComplete(new GenerationUpdater(this.state, generation));
    }
}
