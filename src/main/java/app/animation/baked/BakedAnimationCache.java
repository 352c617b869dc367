/*
 * Keeps skinned model meshes baked into rows of shared GL atlas textures, keyed by a string built
 * from model class, topology and sequence ids. getOrBake checks whether a model can be baked,
 * reserves a bake slot, claims an atlas row and either bakes and uploads at once or hands the work
 * to the shared worker pool. Queued CacheRequests are uploaded by flushPending on the GL thread,
 * which then returns the slot and pending count. initialize must run first on the GL thread,
 * because every public path returns null or does nothing until initialized is set. State is shared
 * through static concurrent maps and atomic counters.
 */
package app.animation.baked;

import app.keyinput.SignLink;

import android.opengl.GLES20;

import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.obmedex.client.render.terrain.ModelLoaderPool;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.EventBus;

import app.game.Model;
import app.client.GameClient;

import app.passkey.GlConstants;
import app.buffer.OffsetTable;
import anim.cache.AnimSequence;
import app.runtime2.SeasonHelper;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the atlas-based baked animation cache.
 * <p>
 * Concurrent bakes are limited by slots reserved per model-class bucket.
 */
public abstract class BakedAnimationCache {

	/** Max concurrent bakes permitted per model-class bucket. */
	public static final int bakeSlotsPerClass;
	/**
	 * Three times the per-class limit; used here only in the init log line.
	 */
	public static final int jobSlots;

	// ---- String key skinned-output cache (atlas-based) ----
	public static final ConcurrentHashMap entries = new ConcurrentHashMap();
	/**
	 * Only ever cleared here, in clear().
	 */
	public static final ConcurrentHashMap.KeySetView bakedKeys = ConcurrentHashMap.newKeySet();

	// ---- Fallback diagnostics ----
	public static final ConcurrentHashMap.KeySetView loggedFallbacks = ConcurrentHashMap.newKeySet();

	// ---- Pending GL uploads ----
	public static final ConcurrentLinkedQueue pendingRequests = new ConcurrentLinkedQueue();

	/**
	 * Bake-slot counters, one per stage: models up to 2048 vertices may use stage 0 or 1, while
	 * larger ones may use only stage 0.
	 */
	public static final AtomicInteger[] slotCounters = new AtomicInteger[] { new AtomicInteger(), new AtomicInteger() };

	static {
		// When the Intel check is false, 8 cores give max(4, min(12, 10)) = 10 slots, and 1 core
		// gives max(4, 3) = 4.
		int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
		if (SeasonHelper.isReady()) {
			bakeSlotsPerClass = GlConstants.clampDiff(cores, 2, 4, 2);
		} else {
			boolean intel = "unknown".toLowerCase().contains("intel");
			int base = Math.max(intel ? 2 : 4, Math.min(intel ? 4 : 12, cores + (intel ? 0 : 2)));
			bakeSlotsPerClass = base;
		}
		jobSlots = bakeSlotsPerClass * 3;
	}

	/**
	 * Set only on a successful atlas setup, so the too-small-device path leaves it false and
	 * getOrBake keeps returning null.
	 */
	public static volatile boolean initialized = false;
	public static volatile boolean atlasEnabled = false;
	public static volatile boolean cpuFallback = false;
	/** Atlas dimension, chosen from the GL texture size limit at init. */
	public static int maxAtlasDim = 4096;

	/**
	 * Texture ids last bound on units 14 and 15; -1 forces the next bindAtlasTextures call to
	 * rebind.
	 */
	public static int boundTexture0 = -1;
	public static int boundTexture1 = -1;

	public static final AtomicInteger evictions = new AtomicInteger();
	public static final AtomicInteger rejections = new AtomicInteger();
	/**
	 * Persistent bakes that have been admitted but not yet flushed; capped at MAX_PENDING.
	 */
	public static final AtomicInteger pendingCount = new AtomicInteger();

	private static final int MAX_PENDING = 2;

	/**
	 * Frames from persistent bakes, with lastUsedTimes giving their last access in milliseconds
	 * for pruning.
	 */
	public static final ConcurrentHashMap pinnedEntries = new ConcurrentHashMap();
	public static final ConcurrentHashMap lastUsedTimes = new ConcurrentHashMap();
	public static long lastPruneTime = 0;

	// -------------------------------------------------------------------------
	// Public interface
	// -------------------------------------------------------------------------

	/** Call once on the GL thread to set up the atlas pool. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		// Query GL_MAX_TEXTURE_SIZE; use 4096 if there is no GL context or the query fails
		int maxTexSize;
		try {
			maxTexSize = 4096;
			// GL is queried only when OffsetTable.readerHandle is set; otherwise the 4096 default
			// stands.
			if (OffsetTable.readerHandle != null) {
				IntBuffer tmp = BufferUtils.newIntBuffer(1);
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, tmp);
				maxTexSize = tmp.get(0);
				if (maxTexSize <= 0) maxTexSize = 4096;
			}
		} catch (Throwable ignored) {
			maxTexSize = 4096;
		}
		// floor: require at least 4096, prefer 8192
		int required = maxTexSize >= 8192 ? 8192 : 4096;
		boolean deviceTooSmall = maxTexSize < required;
		if (deviceTooSmall) {
			// Device limit too small; animation falls back to CPU skinning.
			atlasEnabled = true;
			cpuFallback = true;
			System.err.println("[BakedAnimationCache] device max texture size " + maxTexSize + " < required " + required + " — GPU animation disabled, CPU fallback");
			return;
		}
		maxAtlasDim = required;
		int initAtlases = SeasonHelper.isReady() ? 1 : 2;
		EventBus.createAtlases(maxAtlasDim, initAtlases);
		atlasEnabled = true;
		cpuFallback = false;
		initialized = true;
		int atlasCount;
		// The pool is read under EventBus.atlasLock, the lock every reader of the atlas list here
		// uses.
		synchronized (EventBus.atlasLock) {
			atlasCount = EventBus.atlases.size();
		}
		System.out.println("[BakedAnimationCache] init atlases=" + atlasCount + " maxDim=" + maxAtlasDim + " rowScale=" + initAtlases + " bakeSlotsPerClass=" + bakeSlotsPerClass + " sharedLoaderWorkers=" + ModelLoaderPool.slotCount + " jobSlots=" + jobSlots);
	}

	/**
	 * Disables frames before dropping them so callers still holding one see it as invalid, then
	 * drains queued requests so their slots and pending counts are returned; initialized stays as
	 * it was.
	 */
	public static synchronized void clear() {
		for (Iterator it = entries.values().iterator(); it.hasNext();)
			((BakedFrame) it.next()).enabled = false;
		entries.clear();
		bakedKeys.clear();
		CacheRequest req;
		while ((req = (CacheRequest) pendingRequests.poll()) != null) {
			releaseSlot(req.slotIndex);
			if (req.persistent) pendingCount.decrementAndGet();
		}
		// Reset every pooled atlas.
		synchronized (EventBus.atlasLock) {
			for (Iterator it = EventBus.atlases.iterator(); it.hasNext();)
				((TerrainTexturePool) it.next()).reset();
		}
		boundTexture0 = -1;
		boundTexture1 = -1;
		evictions.set(0);
		rejections.set(0);
	}

	/**
	 * Locks the atlas list first and then each atlas in turn.
	 */
	public static int countAtlasKeys() {
		int total = 0;
		synchronized (EventBus.atlasLock) {
			for (Iterator it = EventBus.atlases.iterator(); it.hasNext();) {
				TerrainTexturePool a = (TerrainTexturePool) it.next();
				synchronized (a) {
					total += a.slotsByKey.size();
				}
			}
		}
		return total;
	}

	/** Returns the first atlas wide enough for the given vertex count, or null. */
	public static TerrainTexturePool findAtlas(int vertexCount) {
		synchronized (EventBus.atlasLock) {
			for (Iterator it = EventBus.atlases.iterator(); it.hasNext();) {
				TerrainTexturePool atlas = (TerrainTexturePool) it.next();
				if (vertexCount <= atlas.width)
					return atlas;
			}
			return null;
		}
	}

	/**
	 * Appends the class, vertex count, triangle count, sequence id and flow id, in that order.
	 */
	public static String buildKey(Model model, int cls, int seqId, int flowId) {
		StringBuilder sb = GlConstants.newBuilderIntStrings(cls, "model_", "_");
		sb.append(model.vertexCount).append("_");
		GlConstants.appendFive(sb, model.triangleCount, "_", seqId, "_");
		sb.append(flowId);
		return sb.toString();
	}

	/**
	 * Returns a cached or newly baked frame for the given model and sequence,
	 * or null. Priorities above 1 bake on the worker pool.
	 */
	public static BakedFrame getOrBake(Model model, int cls, int seqId, int flowId, int[] secondaryFrame, int priority) {
		// A frame counts as current only if it is enabled and both its vertex count and its stored
		// triangle count (kept in frameIndex) match the model.
		if (!initialized || seqId < 0 || model == null)
			return null;
		boolean persistent = priority >= 3;

		String key = buildKey(model, cls, seqId, flowId);
		// Fast path: already baked and current
		BakedFrame existing = (BakedFrame) entries.get(key);
		if (existing != null && existing.enabled) {
			if (existing.vertexCount == model.vertexCount && existing.frameIndex == model.triangleCount) {
				// A persistent hit refreshes the pin timestamp, while a non-persistent hit unpins
				// the frame but leaves it cached.
				if (pinnedEntries.containsKey(key)) {
					if (persistent) {
						lastUsedTimes.put(key, System.currentTimeMillis());
					} else {
						pinnedEntries.remove(key);
						lastUsedTimes.remove(key);
					}
				}
				return existing;
			}
			// Topology changed under same flowId — release stale atlas slot before fallthrough.
			existing.enabled = false;
			// The removals compare against this exact frame, so a newer frame stored under the key
			// in the meantime is left in place, and the atlas row is released only once.
			if (pinnedEntries.remove(key, existing))
				lastUsedTimes.remove(key);
			if (entries.remove(key, existing))
				existing.pool.release(existing.label);
		}

		if (!canBake(model, seqId, flowId, secondaryFrame) || !initialized || findAtlas(model.vertexCount) == null)
			return null;
		if (!isFrameReady(seqId))
			return null;
		if (flowId >= 0 && (secondaryFrame == null || !isFrameReady(flowId)))
			return null;

		int vertexCount = model.vertexCount;
		TerrainTexturePool atlas = findAtlas(vertexCount);
		if (atlas == null)
			return null;

		int slotIndex = -1;
		// Slots are reserved with a compare-and-set loop so concurrent callers can never push a
		// counter past bakeSlotsPerClass; when both usable stages are full, the call counts a
		// rejection.
		if (priority > 1) {
			int maxStage = (vertexCount <= 2048) ? 1 : 0;
			for (int i = 0; i <= maxStage; i++) {
				AtomicInteger counter = slotCounters[i];
				while (true) {
					int current = counter.get();
					if (current >= bakeSlotsPerClass) break;
					if (counter.compareAndSet(current, current + 1)) {
						slotIndex = i;
						break;
					}
				}
				if (slotIndex != -1) break;
			}
			if (slotIndex == -1) {
				rejections.incrementAndGet();
				return null;
			}
		}

		if (persistent) {
			long now = System.currentTimeMillis();
			// At most once per second, drops pinned frames that are disabled or unused for over
			// 3000 ms.
			if (now - lastPruneTime > 1000) {
				lastPruneTime = now;
				for (Iterator it = pinnedEntries.entrySet().iterator(); it.hasNext();) {
					java.util.Map.Entry e = (java.util.Map.Entry) it.next();
					boolean tooOld = now - (Long) lastUsedTimes.getOrDefault(e.getKey(), 0L) > 3000;
					if (!((BakedFrame) e.getValue()).enabled || tooOld) {
						if (pinnedEntries.remove(e.getKey(), e.getValue())) {
							lastUsedTimes.remove(e.getKey());
							removeEntry((BakedFrame) e.getValue());
						}
					}
				}
			}

			// Memory is estimated at 32 bytes per atlas column for each pinned frame plus the new
			// one. With 4096-wide atlases that is 131072 bytes each, so a 4 MB limit admits 32
			// frames.
			long usedBytes = atlas.width * 32L;
			for (Iterator it = pinnedEntries.values().iterator(); it.hasNext();)
				usedBytes += ((BakedFrame) it.next()).pool.width * 32L;

			long limitMb = SeasonHelper.isReady() ? 2 : 4;
			// Admit only within the memory limit, with at least 8 free rows and few active bakes.
			boolean admitted = false;
			if (usedBytes <= limitMb * 1024 * 1024) {
				int freeCount;
				synchronized (atlas) {
					freeCount = atlas.freeSlots.size();
				}
				if (freeCount >= 8) {
					int active = 0;
					for (AtomicInteger c : slotCounters) active += c.get();
					// Active includes the slot this call just took.
					admitted = active <= 2;
				}
			}
			if (!admitted) {
				releaseSlot(slotIndex);
				return null;
			}
			// Only persistent bakes are capped by the pending count.
			long maxPendingMem = MAX_PENDING;
			// A compare-and-set loop keeps pendingCount at no more than MAX_PENDING even under
			// concurrent calls.
			while (true) {
				int c = pendingCount.get();
				if (c >= maxPendingMem) {
					releaseSlot(slotIndex);
					return null;
				}
				if (pendingCount.compareAndSet(c, c + 1)) break;
			}
		}

		// Claim an atlas row; non-persistent bakes may evict another key's row.
		JsonCursor claim = null;
		Integer reservedSlot;
		// Persistent bakes reuse the key's row or take a free one and never evict; when neither
		// exists, claim stays null and the call is rejected below.
		if (persistent) {
			synchronized (atlas) {
				reservedSlot = (Integer) atlas.slotsByKey.get(key);
				if (reservedSlot != null) {
					claim = new JsonCursor((String) null, reservedSlot.intValue());
				} else {
					reservedSlot = (Integer) atlas.freeSlots.poll();
					if (reservedSlot != null) {
						atlas.slotsByKey.put(key, reservedSlot);
						claim = new JsonCursor((String) null, reservedSlot.intValue());
					}
				}
			}
		} else {
			synchronized (atlas) {
				reservedSlot = (Integer) atlas.slotsByKey.get(key);
				if (reservedSlot != null) {
					claim = new JsonCursor((String) null, reservedSlot.intValue());
				} else {
					reservedSlot = (Integer) atlas.freeSlots.poll();
					if (reservedSlot != null) {
						atlas.slotsByKey.put(key, reservedSlot);
						claim = new JsonCursor((String) null, reservedSlot.intValue());
					} else {
						// With no free row, the first key in the map's iteration order gives up
						// its row to this key; the row moves directly, without being released.
						Iterator iterator = atlas.slotsByKey.entrySet().iterator();
						if (iterator.hasNext()) {
							Map.Entry entry = (Map.Entry) iterator.next();
							String oldKey = (String) entry.getKey();
							Integer oldSlot = (Integer) entry.getValue();
							iterator.remove();
							atlas.slotsByKey.put(key, oldSlot);
							claim = new JsonCursor(oldKey, oldSlot.intValue());
						}
					}
				}
			}
		}

		if (claim == null) {
			releaseSlot(slotIndex);
			if (persistent) pendingCount.decrementAndGet();
			rejections.incrementAndGet();
			return null;
		}

		String evictedKey = claim.label;
		if (evictedKey != null) {
			// The evicted frame is disabled so its holders and any bake still writing to it stop
			// treating it as valid.
			BakedFrame evicted = (BakedFrame) entries.remove(evictedKey);
			if (evicted != null)
				evicted.enabled = false;
			evictions.incrementAndGet();
		}

		BakedFrame entry = new BakedFrame(atlas, claim.pos, vertexCount, model.triangleCount, key);
		entries.put(key, entry);

		if (persistent) {
			pinnedEntries.put(key, entry);
			lastUsedTimes.put(key, System.currentTimeMillis());
		}

		// Async bakes return the entry at once, before ready is set; the slot and pending count
		// pass to the task. If the pool is missing or refuses the task, every reservation made
		// above is undone.
		if (priority > 1) {
			try {
				ExecutorService pool = SignLink.workerPool;
				if (pool == null || pool.isShutdown()) {
					throw new RejectedExecutionException("OBMEDEX WorkerPool unavailable for baked animation");
				}
				SignLink.workerPool.execute(new SkinTask(persistent, model, seqId, flowId, secondaryFrame, atlas, entry, slotIndex));
				return entry;
			} catch (Throwable ex) {
				removeEntry(entry);
				releaseSlot(slotIndex);
				if (persistent)
					pendingCount.decrementAndGet();
				return null;
			}
		}

		boolean baked = false;
		try {
			BakeResult bakeData = SkinningUtil.buildMesh(model, seqId, flowId, secondaryFrame, atlas.width);
			// Checking enabled drops the result if the row was evicted or cleared during the bake.
			if (bakeData != null && entry.enabled) {
				entry.setBounds(bakeData.minY, bakeData.maxY, bakeData.radius, bakeData.diameter);
				entry.setPatches(bakeData.patches);
				entry.setQuads(bakeData.quads);

				// The short-data row is uploaded before the byte-data row, the same order
				// flushPending uses; ready is set only after both uploads.
				atlas.uploadShortRow(claim.pos, bakeData.shortData, bakeData.rowLength);
				atlas.uploadRow(claim.pos, bakeData.byteData, bakeData.rowLength);

				entry.ready = true;
				baked = true;
			} else
				removeEntry(entry);
		} catch (Throwable ex) {
			try {
				removeEntry(entry);
			} finally {
				TerrainTexturePool.unbindBuffer();
			}
			return null;
		}
		TerrainTexturePool.unbindBuffer();

		return baked ? entry : null;
	}

	public static boolean canBake(Model model, int seqId, int flowId, int[] secondaryFrame) {
		return checkBakeable(model, seqId, flowId, secondaryFrame) == null;
	}

	/**
	 * Skips rebinding when the tracked id already matches, and leaves texture unit 0 active for
	 * the code that follows.
	 */
	public static void bindAtlasTextures(TerrainTexturePool atlas) {
		if (boundTexture0 != atlas.shortTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE14);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlas.shortTextureId);
			boundTexture0 = atlas.shortTextureId;
		}
		if (boundTexture1 != atlas.byteTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE15);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlas.byteTextureId);
			boundTexture1 = atlas.byteTextureId;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	/** Uploads the pending baked rows to their atlases. Call from the GL thread. */
	public static void flushPending() {
		if (initialized && !pendingRequests.isEmpty()) {
			boolean isLowEnd = SeasonHelper.isReady();
			// On low-end or Intel devices, only flush on some frames.
			if (isLowEnd || "unknown".toLowerCase().contains("intel")) {
				// When throttled, graphics level 2 or below flushes only on frames where frameTick
				// % 4 == 1, and higher levels on frames where it is odd.
				int modFrames = GameClient.graphicsLevel <= 2 ? 4 : 2;
				if (app.journal.GameClient.frameTick % modFrames != 1) return;
			}
			ArrayList all = new ArrayList();
			CacheRequest polled;
			while ((polled = (CacheRequest) pendingRequests.poll()) != null) all.add(polled);
			// Sorting by short-texture id puts uploads to the same texture next to each other.
			all.sort(new KeyComparator(0));

			boolean[] anyUploaded = new boolean[all.size()];
			boolean didUpload = false;
			try {
				// Phase 1: short-texture rows, grouped by texture
				for (int i = 0; i < all.size(); i++) {
					CacheRequest req = (CacheRequest) all.get(i);
					if (req.entry.enabled) {
						try {
							req.entry.pool.uploadShortRow(req.entry.row, req.bakeData.shortData, req.bakeData.rowLength);
							anyUploaded[i] = true;
						} catch (Throwable e) {
							removeEntry(req.entry);
						}
						didUpload = true;
					}
				}

				// Phase 2: byte-texture rows; every request releases its slot
				for (int i = 0; i < all.size(); i++) {
					CacheRequest req = (CacheRequest) all.get(i);
					try {
						// Byte rows are written only where the short row succeeded. The finally
						// block returns the slot and pending count for every request, including
						// disabled or failed ones, so none of them leak.
						if (anyUploaded[i] && req.entry.enabled) {
							req.entry.pool.uploadRow(req.entry.row, req.bakeData.byteData, req.bakeData.rowLength);
							req.entry.ready = true;
						}
					} catch (Throwable e) {
						removeEntry(req.entry);
					} finally {
						releaseSlot(req.slotIndex);
						if (req.persistent)
							pendingCount.decrementAndGet();
					}
				}
			} finally {
				if (didUpload) {
					TerrainTexturePool.unbindBuffer();
				}
			}
		}
	}

	/**
	 * Identity-conditional removal leaves a newer frame under the same label untouched, and the
	 * row is released only by the call that actually removed the frame.
	 */
	public static void removeEntry(BakedFrame entry) {
		if (entry == null)
			return;
		entry.enabled = false;
		pinnedEntries.remove(entry.label, entry);
		lastUsedTimes.remove(entry.label);
		if (entries.remove(entry.label, entry))
			entry.pool.release(entry.label);
	}

	public static void logCpuFallback(String path, Model model, int seqId, int flowId, int[] secondaryFrame) {
		String reason = describeFallback(model, seqId, flowId, secondaryFrame);
		int vertices = model == null ? 0 : model.vertexCount;
		int triangles = model == null ? 0 : model.triangleCount;
		String identity = path + ":" + reason + ":" + vertices + ":" + triangles + ":" + seqId + ":" + flowId;
		// Each distinct combination of path, reason, topology and ids is logged once.
		if (loggedFallbacks.add(identity)) {
			StringBuilder sb = new StringBuilder("[BakedAnimCPUFallback] path=");
			sb.append(path).append(" reason=").append(reason);
			sb.append(" primaryFrame=");
			GlConstants.appendFive(sb, seqId, " secondaryFrame=", flowId, " vertices=");
			GlConstants.appendFive(sb, vertices, " triangles=", triangles, " bakedCacheInitialized=");
			sb.append(initialized).append(" nativeScene=").append(GameClient.isNativeScene());
			System.out.println(sb.toString());
		}
	}

	// -------------------------------------------------------------------------
	// Internal helpers
	// -------------------------------------------------------------------------

	public static String describeFallback(Model model, int seqId, int flowId, int[] secondaryFrame) {
		String reason = checkBakeable(model, seqId, flowId, secondaryFrame);
		if (reason != null)
			return reason;
		if (!initialized)
			return "cache-not-initialized";
		if (findAtlas(model.vertexCount) == null)
			return "atlas-unavailable";
		if (!isFrameReady(seqId))
			return "primary-frame-unavailable";
		if (flowId >= 0 && !isFrameReady(flowId))
			return "secondary-frame-unavailable";
		return "queueable";
	}

	public static String checkBakeable(Model model, int seqId, int flowId, int[] secondaryFrame) {
		if (seqId < 0)
			return "primary-frame-invalid";
		if (AnimSequence.isPriorityFrame(seqId) || AnimSequence.isPriorityFrame(flowId))
			return "sampled-face-alpha-requires-cpu";
		if (model == null)
			return "model-null";
		int vertexCount = model.vertexCount;
		if (vertexCount <= 0 || model.triangleCount <= 0)
			return "topology-empty";
		if (model.vertexCapacity < vertexCount)
			return "vertex-buffer-short";
		if (atlasEnabled && cpuFallback)
			return "device-atlas-unsupported";
		// Before initialization sets atlasEnabled, models up to 8192 vertices pass this check.
		int vertexLimit = atlasEnabled ? maxAtlasDim : 8192;
		if (vertexCount > vertexLimit)
			return "topology-exceeds-atlas";

		if (vertexCount > 0) {
			boolean foundSkin = false;
			// Non-null skinGroups is enough; otherwise at least one of the first vertexCount skin
			// indices must lie in 0..255.
			if (model.skinGroups != null) foundSkin = true;
			else if (model.vertexSkins != null && model.vertexSkins.length >= vertexCount) {
				for (int i = 0; i < vertexCount; i++) {
					int sk = model.vertexSkins[i];
					if (sk >= 0 && sk < 256) {
						foundSkin = true;
						break;
					}
				}
			}
			if (!foundSkin) return "vertex-skin-missing";
		} else {
			return "vertex-skin-missing";
		}
		if (flowId >= 0 && secondaryFrame == null)
			return "secondary-flow-missing";
		return null;
	}

	public static boolean isFrameReady(int seqId) {
		AnimSequence seq = AnimSequence.getSequence(seqId);
		return seq != null && seq.skeleton != null && seq.boneCount > 0;
	}

	/**
	 * Ignores -1, the index for unslotted synchronous bakes, and never lets a counter go below
	 * zero.
	 */
	public static void releaseSlot(int slotIndex) {
		if (slotIndex == -1)
			return;
		AtomicInteger counter = slotCounters[slotIndex];
		while (true) {
			int current = counter.get();
			if (current <= 0)
				return;
			if (counter.compareAndSet(current, current - 1))
				return;
		}
	}

}
