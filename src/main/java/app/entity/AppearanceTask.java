/*
 * Builds a head-only model from a player's appearance bytes on a loader thread and offers it to
 * the shared ModelCache. build decodes the bytes into a throwaway Player, applies any head or body
 * override, and builds the model at minimum thread priority with boost mode on, restoring both in
 * finally. accept and fail hold the ModelCache.class lock, the same monitor as ModelCache's static
 * synchronized methods, and clear this job's pending entry first.
 */
package app.entity;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.ModelLoadJob;

import client.AtlasCacheEntry;
import client.Model;
import app.render.Plane;
import io.PacketBuffer;
import app.runtime2.SeasonHelper;

public final class AppearanceTask extends ModelLoadJob {

	public final byte[] appearance;
	public final int headStyle;
	public final int bodyStyle;
	public final long cacheKey;
	public final long slotKey;
	public final long version;
	public final Plane profile;

	public AppearanceTask(Player player, long inst, byte[] appearance, int head, int body, long cacheKey, long slotKey, long version, Plane profile) {
		this.appearance = appearance;
		this.headStyle = head;
		this.bodyStyle = body;
		this.cacheKey = cacheKey;
		this.slotKey = slotKey;
		this.version = version;
		this.profile = profile;
		super(player, "presence appearance");
	}

	@Override
	public final Object build() {
		Thread thread = Thread.currentThread();
		int priority = thread.getPriority();
		boolean prev = Model.setBoostMode(true);
		try {
			thread.setPriority(Thread.MIN_PRIORITY);
			Player probe = new Player();
			probe.simpleRender = true;
			probe.skipCacheWrite = true;
			probe.headOnly = true;
			probe.decodeAppearance(new PacketBuffer(appearance));
			// A negative head or body style keeps whatever the decoded appearance put in slot 3 or
			// 5.
			if (headStyle >= 0) {
				probe.equipmentSlots[3] = headStyle;
			}

			if (bodyStyle >= 0) {
				probe.equipmentSlots[5] = bodyStyle;
			}

			probe.previousHash = probe.appearanceHash;
			probe.appearanceHash = probe.computeAppearanceHash(-1, -1);
			probe.lastHash = probe.appearanceHash;
			return probe.buildAnimatedModel(true);
		} finally {
			Model.setBoostMode(prev);
			thread.setPriority(priority);
		}
	}

	@Override
	public final void fail(int id, Throwable error) {
		// The two-argument remove clears the entry only while it still maps to this job's slotKey,
		// so a newer request for the same cacheKey stays pending.
		synchronized (ModelCache.class) {
			ModelCache.pending.remove(Long.valueOf(cacheKey), Long.valueOf(slotKey));
		}
	}

	@Override
	public final boolean accept(Object asset) {
		boolean result;
		synchronized (ModelCache.class) {
			ModelCache.pending.remove(Long.valueOf(cacheKey), Long.valueOf(slotKey));
			// The model is dropped if the cache version or current plane changed since the
			// request, or if it alone exceeds the budget: 4 MiB (4194304 bytes) when SeasonHelper
			// is ready, else 8 MiB.
			if (asset == null || ModelCache.currentVersion != version || AtlasCacheEntry.currentPlane != profile || ModelCache.sizeOf((Model) asset) > (SeasonHelper.isReady() ? 4L : 8L) * 1024L * 1024L) {
				result = false;
			} else {
				Model prev = ((Model) ModelCache.cache.put(Long.valueOf(cacheKey), (Model) asset));
				ModelCache.totalBytes += ModelCache.sizeOf((Model) asset) - (prev == null ? 0L : ModelCache.sizeOf(prev));
				// The new model fits the budget by itself, so eviction stops before reaching it as
				// long as totalBytes matches the cached entries.
				var iter = ModelCache.cache.values().iterator();

				// Evict least recently used entries until the cache fits its budget again
				while (ModelCache.totalBytes > (SeasonHelper.isReady() ? 4L : 8L) * 1024L * 1024L && iter.hasNext()) {
					ModelCache.totalBytes -= ModelCache.sizeOf((Model) iter.next());
					iter.remove();
				}

				result = true;
			}
		}

		return result;
	}

}
