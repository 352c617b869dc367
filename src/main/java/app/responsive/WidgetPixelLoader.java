/*
 * Starts or joins a pixel fetch for a sprite's source and applies the result to the sprite through
 * ResultApplier. It uses the registry's blank sprite for the fallback source and a completed
 * future for a cached result. Otherwise it registers one in-flight future per source, generation
 * and budget key, so concurrent callers for the same key share a single fetch.
 */
package app.responsive;

import app.sprite.WidgetSprite;
import obmedex.widget.PayloadDescriptor;
import obmedex.widget.SpriteRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongConsumer;

public final class WidgetPixelLoader implements LongConsumer {

	public final SpriteRegistry batch;
	public final WidgetSpriteInfo cache;
	public final WidgetSprite sprite;

	public WidgetPixelLoader(SpriteRegistry batch, WidgetSpriteInfo cache, WidgetSprite sprite) {
		this.batch = batch;
		this.cache = cache;
		this.sprite = sprite;
	}

	@Override
	public final void accept(long requestId) {
		SpriteRegistry batch = this.batch;
		String source = obmedex.widget.SpriteLoader.normalizeSpriteName(cache.rawName);
		CompletableFuture future;
		resolved: {
			// The fallback source skips lookup, caching and fetching entirely.
			if (batch.sourceId.equals(source)) {
				future = CompletableFuture.completedFuture(batch.blankSprite);
			} else {
				SpriteBindings spriteBindings = batch.bindings;
				String name = obmedex.widget.SpriteLoader.normalizeSpriteName(source);
				WidgetSpriteInfo resolvedCache = (WidgetSpriteInfo) spriteBindings.bindingsByName.get(name);
				if (resolvedCache == null) {
					// An unknown source throws here, before any future exists, so no retry is
					// scheduled.
					throw new IllegalArgumentException("Unknown OBMEDEX widget pixel source: ".concat(source));
				}
				DepthComparator resourceKey;
				CompletableFuture ownedFuture;
				CompletableFuture sharedFuture;
				synchronized (batch.lock) {
					// The cache lookup and the in-flight registration share one lock, so two
					// callers cannot both miss and both register.
					PayloadDescriptor cached = (PayloadDescriptor) batch.retainedSprites.get(source);
					if (cached != null) {
						future = CompletableFuture.completedFuture(cached);
						break resolved;
					}
					resourceKey = new DepthComparator(source, batch.generation, resolvedCache.canonicalName);
					ownedFuture = new CompletableFuture();
					CompletableFuture previousFuture = (CompletableFuture) batch.pendingFutures.putIfAbsent(resourceKey,
							ownedFuture);
					// A caller that finds an existing entry just waits on it and never starts its
					// own fetch.
					sharedFuture = previousFuture != null ? previousFuture : ownedFuture;
					if (previousFuture != null) {
						future = sharedFuture.thenApply(new CastFunction(1));
						break resolved;
					}
				}
				// The fetch is started outside the lock by the caller that registered the in-flight entry
				CompletableFuture spriteFuture;
				try {
					spriteFuture = batch.bindings.resolveSprite(source);
				} catch (Throwable throwable) {
					// Removal only succeeds while the entry is still this caller's future, and
					// completing it exceptionally lets any waiters and this sprite's retry
					// proceed.
					batch.pendingFutures.remove(resourceKey, ownedFuture);
					ownedFuture.completeExceptionally(throwable);
					future = ownedFuture.thenApply(new CastFunction(1));
					break resolved;
				}
				// The handler gets the key and owned future so it can settle them when the fetch
				// completes.
				spriteFuture.whenComplete(new SpriteCompletionHandler(batch, resourceKey, ownedFuture, resolvedCache));
				future = sharedFuture.thenApply(new CastFunction(1));
			}
		}
		// Every path except the unknown-source throw ends here, so each request either applies
		// pixels or schedules a retry.
		future.whenComplete(new ResultApplier(sprite, requestId));
	}
}
