/*
 * Runnable whose untyped fields are read according to kind; only kind 0 is handled, and any other
 * kind returns without doing anything. For kind 0, owner is the SpriteRegistry, key is the sprite
 * key, info and data are the decodeSprite inputs, and payload is the future; ResolveCompletion
 * creates these tasks.
 */
package obmedex.widget;

import app.responsive.DepthComparator;
import app.responsive.PayloadInfo;
import app.responsive.WidgetSpriteInfo;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Worker task of widget pixel building (kind 0); the minimap bake of any other kind stands in MinimapBakeTask, left out. */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object key;
    public final Object info;
    public final Object data;
    public final Object payload;

    public WorkerTask(Object owner, Object key, Object info, Object data, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.info = info;
        this.data = data;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Kind 0 is a widget pixel build. retain receives the built pixels with the
                // future.
                SpriteRegistry registry = (SpriteRegistry) owner;
                ConcurrentHashMap pending = registry.pendingFutures;
                CompletableFuture future = (CompletableFuture) payload;
                DepthComparator spriteKey = (DepthComparator) key;
                // decodeSprite runs before retain, and any throwable from either one fails the
                // future. The finally block clears this future's pendingFutures entry on every
                // path, success included, so the key can be requested again.
                try {
                    SpriteRegistry.retain(registry, spriteKey,
                            SpriteRegistry.decodeSprite(spriteKey, (WidgetSpriteInfo) info, (PayloadInfo) data),
                            future);
                } catch (Throwable error) {
                    pending.remove(spriteKey, future);
                    future.completeExceptionally(error);
                } finally {
                    pending.remove(spriteKey, future);
                }
                return;
            }
        }
    }
}
