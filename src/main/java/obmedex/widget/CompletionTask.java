/*
 * Runnable that loads one sprite through SpriteLoader.loadSprite for its key and settles the
 * shared future with the result or with the thrown error. Whether the load succeeds or fails, it
 * then removes the key's entry from the owner's entries, so a later request for the key starts a
 * fresh load.
 */
package obmedex.widget;

import java.util.concurrent.CompletableFuture;

public final class CompletionTask implements Runnable {
	public final SpriteLoader owner;
	public final CompletableFuture future;
	public final TripleKey key;

	public CompletionTask(SpriteLoader owner, CompletableFuture future, TripleKey key) {
		this.owner = owner;
		this.future = future;
		this.key = key;
	}

	@Override
	public final void run() {
		SpriteLoader owner = this.owner;
		CompletableFuture future = this.future;
		TripleKey key = this.key;
		try {
			CacheIdentity identity = SpriteLoader.loadSprite(owner, key);
			future.complete(identity);
		} catch (Throwable t) {
			owner.entries.remove(key, future);
			future.completeExceptionally(t);
		} finally {
			// The finally block runs on both paths. The two-argument remove drops the key only
			// while it still points to this future.
			owner.entries.remove(key, future);
		}
	}
}
