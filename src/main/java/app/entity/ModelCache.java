/*
 * Shared LRU cache of appearance models with a byte budget, plus bookkeeping for at most two
 * in-flight AppearanceTask jobs. request starts a job and records it in pending; the job's accept
 * inserts the result and evicts under the same class lock these static synchronized methods use.
 */
package app.entity;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.EventBus;
import com.alrevia.obmedex.client.render.terrain.ModelLoaderPool;

import client.AtlasCacheEntry;
import client.Model;
import app.render.Plane;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class ModelCache {

	/**
	 * Access order (third argument true) makes get move an entry to the end, so iteration starts
	 * at the least recently used model.
	 */
	public static final LinkedHashMap<Long, Model> cache = new LinkedHashMap<Long, Model>(64, 0.75F, true);
	/**
	 * Maps a cacheKey to the slotKey of the job building it.
	 */
	public static final HashMap<Long, Long> pending = new HashMap<Long, Long>();
	public static long totalBytes;
	public static long currentVersion;
	public static long idCounter;

	public static synchronized Model get(long cacheKey) {
		return cache.get(cacheKey);
	}

	public static synchronized void request(Player player, long cacheKey, int head, int body) {
		if (player.rawAppearanceBytes != null && !pending.containsKey(cacheKey) && pending.size() < 2) {
			if (!Player.tryReserveModels(player, head, body)) {
				return;
			}

			// This version is checked again in accept, so changing currentVersion discards the
			// results of jobs already running.
			long id = currentVersion;
			Plane profile = AtlasCacheEntry.currentPlane;
			idCounter += 1L;
			// Job key: counter in the low 56 bits, tag 0x5 in the top bits
			long slotKey = (idCounter & 72057594037927935L) | 5764607523034234880L;
			ModelLoaderPool modelLoaderPool = EventBus.instance;
			if (!modelLoaderPool.tryStart(slotKey, null, 0L, null, false, true)) {
				return;
			}

			pending.put(cacheKey, slotKey);
			// The job gets its own copy, so later changes to the player's bytes do not reach the
			// loader thread.
			byte[] bytes = player.rawAppearanceBytes.clone();
			modelLoaderPool.submit(slotKey, new AppearanceTask(player, id, bytes, head, body, cacheKey, slotKey, id, profile));
		}
	}

	public static long sizeOf(Model asset) {
		// Estimated bytes: 100 vertices and 50 faces give 1024+12800+9600 = 23424.
		return 1024L + (long) asset.vertexCount * 128L + (long) asset.faceCount * 192L;
	}

}
