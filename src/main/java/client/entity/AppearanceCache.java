/*
 * Stores finished appearance models under caller-chosen long keys, tracks their estimated total
 * size, and starts AppearanceTask jobs. Each job is recorded in pending as key to requestKey, and
 * at most two jobs run at once.
 */
package client.entity;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.RenderStats;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import app.render2.Camera;
import app.journal.GameClient;
import app.journal.ModelData;

import java.util.HashMap;
import java.util.LinkedHashMap;

// Cache and async requester for player appearance models.
public abstract class AppearanceCache {

	/**
	 * With access order set to true, getEntry moves a hit to the tail, which delays that entry's
	 * eviction.
	 */
	public static final LinkedHashMap<Long, ModelData> cache = new LinkedHashMap<>(64, 0.75F, true);
	public static final HashMap<Long, Long> pending = new HashMap<>();
	public static long cacheBytes;
	public static long cacheEpoch;
	public static long keyCounter;

	public static synchronized ModelData getEntry(long key) {
		return cache.get(key);
	}

	public static synchronized void requestAppearance(Player player, long key, int headModelId, int bodyModelId) {
		// Nothing is started if the player has no raw data, if the key already has a request in
		// flight, or if two requests are already running.
		if (player.rawAppearanceData == null || pending.containsKey(key) || pending.size() >= 2) {
			return;
		}
		if (!Player.canLoadAppearance(player, headModelId, bodyModelId)) {
			return;
		}
		long epoch = cacheEpoch;
		Camera settings = GameClient.activeScene;
		// The high byte is fixed at 0x50 and the low 56 bits come from the counter.
		long requestKey = 0x5000000000000000L | ((++keyCounter) & 0x00FFFFFFFFFFFFFFL);
		RenderStats stats = TerrainAtlas.sceneRegistry;
		if (!stats.tryReserve(requestKey, null, 0L, null, false, true)) {
			return;
		}
		pending.put(key, requestKey);
		// The task gets its own copy, so later writes to the player's array do not reach the
		// worker.
		byte[] data = player.rawAppearanceData.clone();
		stats.submit(requestKey, new AppearanceTask(player, epoch, data, headModelId, bodyModelId,
				key, requestKey, epoch, settings));
	}

	/**
	 * The estimate is 1 KiB plus 128 bytes per vertex plus 192 per triangle; 500 vertices and 800
	 * triangles give 218,624.
	 */
	public static long sizeOf(ModelData model) {
		return 1024L + model.vertexCount
				* 128L + model.triangleCount * 192L;
	}
}
