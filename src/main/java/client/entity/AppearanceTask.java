/*
 * Builds one player appearance model on a worker thread and then offers the result to
 * AppearanceCache. createValue decodes a private copy of the appearance bytes into a fresh
 * Player and returns that player's base model. matches (the completion hook) and onFailure both clear the pending
 * entry, but only while it still maps to this task's requestKey, so a newer request under the same
 * cache key stays pending.
 */
package client.entity;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.AbstractTaggedRecord;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;

import app.io.ByteReader;
import app.render2.Camera;
import app.runtime2.SeasonHelper;
import app.journal.GameClient;
import app.journal.ModelData;

import java.util.Iterator;
import java.util.List;

// Worker task that decodes/builds appearance models off the main thread.
public final class AppearanceTask extends AbstractTaggedRecord {
	public final long cacheKey;
	public final long epoch;
	public final byte[] appearanceData;
	public final long requestKey;
	public final Camera settings;
	public final int headModelId;
	public final int bodyModelId;
	public AppearanceTask(Player player, long cacheEpoch, byte[] data, int headModel, int bodyModel,
						  long key, long request, long epochValue, Camera cam) {
		super(player, "presence appearance");
		this.appearanceData = data;
		this.headModelId = headModel;
		this.bodyModelId = bodyModel;
		this.cacheKey = key;
		this.requestKey = request;
		this.epoch = epochValue;
		this.settings = cam;
	}

	@Override
	public final Object createValue() {
		// The thread priority and the suppress flag are saved so the finally block can restore
		// both, even when decoding throws.
		Thread thread = Thread.currentThread();
		int priority = thread.getPriority();
		boolean suppress = ModelData.setSuppressRemove(true);
		try {
			thread.setPriority(Thread.MIN_PRIORITY);
			Player player = new Player();
			player.renderSnapshot = true;
			player.forceRebuild = true;
			player.skipModelDraw = true;
			player.decodeAppearance(new ByteReader(this.appearanceData));
			// A negative id leaves the decoded equipment in slots 3 and 5 unchanged, and any other
			// id overrides it.
			if (this.headModelId >= 0) {
				player.equipmentIds[3] = this.headModelId;
			}
			if (this.bodyModelId >= 0) {
				player.equipmentIds[5] = this.bodyModelId;
			}
			player.previousHash = player.lastAppearanceHash;
			player.lastAppearanceHash = player.computeAppearanceHash(-1, -1);
			player.cachedModelHash = player.lastAppearanceHash;
			return player.buildBaseModel(true);
		} finally {
			ModelData.setSuppressRemove(suppress);
			thread.setPriority(priority);
		}
	}

	@Override
	public final void onFailure(int budgets, Throwable error) {
		// Locking the class object uses the same monitor as AppearanceCache's static synchronized
		// methods.
		synchronized (AppearanceCache.class) {
			AppearanceCache.pending.remove(cacheKey, requestKey);
		}
	}

	@Override
	public final boolean matches(Object result) {
		ModelData model = (ModelData) result;
		synchronized (AppearanceCache.class) {
			AppearanceCache.pending.remove(cacheKey, requestKey);
			boolean stored = false;
			// A result is dropped, and false is returned, if cacheEpoch changed or
			// GameClient.activeScene points to another object since the request was made.
			if (model != null && AppearanceCache.cacheEpoch == epoch && GameClient.activeScene == settings) {
				long modelBytes = AppearanceCache.sizeOf(model);
				List capsSummary = GlStateCache.capsSummary;
				// The limit is 4 MiB when SeasonHelper.isReady() and 8 MiB otherwise; a model with
				// 10000 vertices and 20000 triangles estimates at 5,121,024 bytes, which fits only
				// the larger limit.
				long capBytes = (SeasonHelper.isReady() ? 4L : 8L) * 1024 * 1024;
				if (modelBytes <= capBytes) {
					ModelData old = AppearanceCache.cache.put(cacheKey, model);
					long lastTrackUpdate = AppearanceCache.cacheBytes;
					// Replacing an existing key subtracts the old model's size, so cacheBytes
					// changes by the difference between the two sizes.
					AppearanceCache.cacheBytes = lastTrackUpdate + AppearanceCache.sizeOf(model)
							- (old == null ? 0L : AppearanceCache.sizeOf(old));
					// The map is access-ordered, so iteration starts with the least recently used
					// entries; the newly put model comes last and fits the limit on its own, so it
					// is kept.
					Iterator<ModelData> iterator = AppearanceCache.cache.values().iterator();
					while (true) {
						long currentBytes = AppearanceCache.cacheBytes;
						List currentCaps = GlStateCache.capsSummary;
						if (currentBytes <= (SeasonHelper.isReady() ? 4L : 8L) * 1024 * 1024 || !iterator.hasNext()) {
							break;
						}
						ModelData evicted = iterator.next();
						AppearanceCache.cacheBytes -= AppearanceCache.sizeOf(evicted);
						iterator.remove();
					}
					stored = true;
				}
			}
			return stored;
		}
	}
}
