/*
 * Caches animated model frames baked into rows of shared atlas textures, keyed by model shape and
 * frame ids. acquireFrame checks the frames map and validates support through unsupportedReason.
 * It then picks an atlas with findAtlas, claims or evicts a row, and bakes either immediately or
 * on the game executor. jobQueue holds SortEntry results that drainBakeQueue uploads on a later
 * frame. Static counters throttle concurrent bakes, while resident and lastUsedMillis track
 * distant frames for time-based pruning. initialize must succeed before any frame is baked, and
 * reset returns everything to empty.
 */
package app.mesh;

import app.journal.GameClient;
import android.opengl.GLES20;

import animation.AnimationCache;

import app.base.StringUtil;
import com.badlogic.gdx.Gdx;
import app.input.SystemInfo;
import app.journal.ModelData;
import app.runtime2.SeasonHelper;

import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.RenderStats;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import java.io.PrintStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("all")
public abstract class BakedAnimationCache {
	/**
	 * Maps each buildKey string to its current BakedFrame; most removals are conditional on the
	 * same instance, so a stale frame does not remove a newer one stored under the same key.
	 */
	public static final ConcurrentHashMap frames = new ConcurrentHashMap();
	public static final ConcurrentHashMap.KeySetView keys = ConcurrentHashMap.newKeySet();
	public static final ConcurrentHashMap.KeySetView loggedFallbacks = ConcurrentHashMap.newKeySet();
	/**
	 * Holds SortEntry jobs awaiting GPU upload; each entry carries the tier index it reserved,
	 * which drainBakeQueue or reset must release.
	 */
	public static final ConcurrentLinkedQueue jobQueue = new ConcurrentLinkedQueue();
	/**
	 * Per-tier limit on concurrent background bakes, fixed once in the static initializer.
	 */
	public static final int bakeSlotsPerClass;
	public static final int jobSlots;
	/**
	 * Indexes 0 and 1 count bakes reserved in each size tier; acquireFrame raises them by
	 * compare-and-set and releaseSlot lowers them, never below zero.
	 */
	public static final AtomicInteger[] slotCounters;
	public static volatile boolean initialized;
	public static volatile boolean gpuDisabled;
	public static volatile boolean cpuFallback;
	/**
	 * Atlas dimension chosen by initialize, 4096 or 8192; it is also the vertex limit
	 * unsupportedReason applies while gpuDisabled is set.
	 */
	public static int maxDim;
	/**
	 * Texture ids last bound on the two atlas units, or -1 to force bindAtlas to rebind.
	 */
	public static int boundTexture0;
	public static int boundTexture1;
	public static final AtomicInteger evictions;
	public static final AtomicInteger rejectedCount;
	/**
	 * Counts distant bakes in flight; acquireFrame admits at most two at once.
	 */
	public static final AtomicInteger pendingJobs;
	/**
	 * resident holds distant frames subject to pruning, and lastUsedMillis holds their last access
	 * time; both use the same keys as frames.
	 */
	public static final ConcurrentHashMap resident;
	public static final ConcurrentHashMap lastUsedMillis;
	public static long lastPruneMillis;

	static {
		int availCores = Runtime.getRuntime().availableProcessors();
		int bakeCores = Math.max(1, availCores);
		int bakeRough;
		if (SeasonHelper.isReady()) {
			bakeRough = StringUtil.clampAdjusted(bakeCores, 2, 4, 2);
		} else {
			boolean intelGpu = GlStateCache.INSTANCE != null && GlStateCache.isIntelGpu();
			// Example: without SeasonHelper ready, on a non-Intel GPU with 8 cores this gives
			// max(4, min(12, 8 + 2)) = 10 and jobSlots 30, while an Intel GPU with 8 cores gets
			// max(2, min(4, 8)) = 4.
			bakeRough = Math.max(intelGpu ? 2 : 4, Math.min(intelGpu ? 4 : 12, bakeCores + (intelGpu ? 0 : 2)));
		}
		bakeSlotsPerClass = bakeRough;
		jobSlots = bakeSlotsPerClass * 3;
		slotCounters = new AtomicInteger[] { new AtomicInteger(), new AtomicInteger() };
		initialized = false;
		gpuDisabled = false;
		cpuFallback = false;
		maxDim = 4096;
		boundTexture0 = -1;
		boundTexture1 = -1;
		evictions = new AtomicInteger();
		rejectedCount = new AtomicInteger();
		pendingJobs = new AtomicInteger();
		resident = new ConcurrentHashMap();
		lastUsedMillis = new ConcurrentHashMap();
	}

	/**
	 * Returns the first pool, in sizedPools order, whose maxVertices is at least vertexCount, or
	 * null when none fits or no pools exist; a model of exactly maxVertices still fits.
	 */
	public static BakeParams findAtlas(int vertexCount) {
		synchronized (TerrainAtlas.poolLock) {
			Iterator it = TerrainAtlas.sizedPools.iterator();
			BakeParams baked;
			do {
				if (!it.hasNext()) {
					return null;
				}
				baked = (BakeParams) it.next();
			} while (vertexCount > baked.maxVertices);
			return baked;
		}
	}

	/**
	 * Compares against the cached ids, so a repeat call for the same atlas issues only the final
	 * glActiveTexture. Each getClass call throws NullPointerException
	 * before a GL call if Gdx.gl is null.
	 */
	public static void bindAtlas(BakeParams atlas) {
		// Atlas textures live on units 14 and 15; unit 0 is left active afterwards.
		if (boundTexture0 != atlas.primaryTexture) {
			Gdx.gl.getClass();
			GLES20.glActiveTexture(GLES20.GL_TEXTURE14);
			Gdx.gl.getClass();
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlas.primaryTexture);
			boundTexture0 = atlas.primaryTexture;
		}
		if (boundTexture1 != atlas.secondaryTexture) {
			Gdx.gl.getClass();
			GLES20.glActiveTexture(GLES20.GL_TEXTURE15);
			Gdx.gl.getClass();
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlas.secondaryTexture);
			boundTexture1 = atlas.secondaryTexture;
		}
		Gdx.gl.getClass();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	/**
	 * Marks every frame invalid before clearing the map, so callers still holding a BakedFrame see
	 * it as dead. It drains queued jobs so their counts are returned, clears atlas pools under
	 * poolLock, and resets the texture cache so the next bindAtlas rebinds; loggedFallbacks is
	 * kept.
	 */
	public static synchronized void reset() {
		Iterator it = frames.values().iterator();
		while (it.hasNext()) {
			((BakedFrame) it.next()).valid = false;
		}
		frames.clear();
		MeshBaker.clearCache();
		resident.clear();
		lastUsedMillis.clear();
		keys.clear();
		while (true) {
			SortEntry job = (SortEntry) jobQueue.poll();
			if (job == null)
				break;
			// Each dropped job gives back its tier slot, and translucent ones also their
			// pendingJobs count, or those counters would stay raised and refuse later bakes.
			releaseSlot(job.index);
			if (job.translucent) {
				pendingJobs.decrementAndGet();
			}
		}
		synchronized (TerrainAtlas.poolLock) {
			Iterator poolIt = TerrainAtlas.sizedPools.iterator();
			while (poolIt.hasNext()) {
				BakeParams atlas = (BakeParams) poolIt.next();
				atlas.clear();
			}
		}
		boundTexture0 = -1;
		boundTexture1 = -1;
		evictions.set(0);
		rejectedCount.set(0);
	}

	/**
	 * Removals are conditional on this exact instance, so a newer frame under the key survives,
	 * and the atlas row is released only if this call actually removed the frame, which prevents a
	 * double release.
	 */
	public static void discardFrame(BakedFrame frame) {
		if (frame == null) {
			return;
		}
		frame.valid = false;
		resident.remove(frame.key, frame);
		lastUsedMillis.remove(frame.key);
		boolean removed = frames.remove(frame.key, frame);
		if (removed) {
			frame.atlas.releaseRow(frame.key);
		}
	}

	/**
	 * Returns a frame that is ready or still baking, or null when the model cannot be baked now.
	 * lod 1 or less bakes and uploads synchronously; lod 2 bakes in the background after reserving
	 * a tier slot; lod 3 and above counts as distant, with extra memory, row and concurrency
	 * limits, and is tracked in resident for pruning.
	 */
	public static BakedFrame acquireFrame(ModelData d, int animationId, int frameId, int frame2, int[] flow, int lod) {
		boolean bakeable;
		if (initialized && frameId >= 0 && d != null) {
			boolean isDistant = lod >= 3;
			String key = buildKey(d, animationId, frameId, frame2);
			BakedFrame existing = (BakedFrame) frames.get(key);
			if (existing != null && existing.valid && existing.vertexCount == d.vertexCount
					&& existing.triangleCount == d.triangleCount) {
				// A near request takes a resident frame out of pruning for good; a distant request
				// only refreshes its timestamp.
				if (resident.containsKey(key)) {
					if (isDistant) {
						lastUsedMillis.put(key, System.currentTimeMillis());
					} else {
						resident.remove(key);
						lastUsedMillis.remove(key);
					}
				}
				BakeParams ar = existing.atlas;
				synchronized (ar) {
					ar.rowsByKey.get(key);
				}
				return existing;
			}
			// A valid frame under the key whose counts differ is discarded, and its row released,
			// before a new bake.
			if (existing != null && existing.valid) {
				discardFrame(existing);
			}
			if (!canBake(d, frameId, frame2, flow) || !initialized) {
				bakeable = false;
			} else {
				bakeable = findAtlas(d.vertexCount) != null;
			}
			AnimationCache primary;
			if (bakeable && (primary = AnimationCache.get(frameId)) != null && primary.modelInfo != null
					&& primary.frameCount > 0) {
				// A secondary frame needs both flow data and a loaded AnimationCache entry;
				// otherwise nothing is baked.
				if (frame2 >= 0) {
					if (flow == null) {
						return null;
					}
					AnimationCache secondary = AnimationCache.get(frame2);
					if (secondary == null || secondary.modelInfo == null || secondary.frameCount <= 0) {
						return null;
					}
				}
				int vertexCount = d.vertexCount;
				BakeParams atlas = findAtlas(vertexCount);
				if (atlas == null) {
					return null;
				}
				// Background bakes reserve a slot in one of two size tiers; small models may use either.
				int slotTier = -1;
				// Example: a 1500-vertex model tries tier 0, then tier 1 if tier 0 already holds
				// bakeSlotsPerClass bakes; a 3000-vertex model tries only tier 0. If every
				// eligible tier is full, the request is counted as rejected.
				if (lod > 1) {
					int maxTier = vertexCount <= 2048 ? 1 : 0;
					int tier = 0;
					while (true) {
						if (tier > maxTier) {
							break;
						}
						AtomicInteger counter = slotCounters[tier];
						while (true) {
							int current = counter.get();
							if (current < bakeSlotsPerClass) {
								if (counter.compareAndSet(current, current + 1)) {
									slotTier = tier;
									break;
								}
							} else {
								break;
							}
						}
						if (slotTier != -1)
							break;
						tier++;
					}
					if (slotTier == -1) {
						rejectedCount.incrementAndGet();
						return null;
					}
				}
				// Distant bakes are admitted only when every limit below passes; each refusal
				// first returns the tier slot reserved above.
				if (isDistant) {
					long now = System.currentTimeMillis();
					// Pruning runs at most once per second and drops resident frames that are
					// invalid or unused for over 3 seconds; a frame with no timestamp counts as
					// time 0 and is dropped.
					if (now - lastPruneMillis > 1000L) {
						lastPruneMillis = now;
						for (Map.Entry entry : (Set<Map.Entry>) resident.entrySet()) {
							if (!((BakedFrame) entry.getValue()).valid
									|| now - ((Long) lastUsedMillis.getOrDefault(entry.getKey(), 0L)).longValue() > 3000L) {
								if (resident.remove(entry.getKey(), entry.getValue())) {
									lastUsedMillis.remove(entry.getKey());
									discardFrame((BakedFrame) entry.getValue());
								}
							}
						}
					}
					// Counts the new frame plus every resident one at 32 bytes per atlas vertex.
					// Example: with maxVertices 4096 each frame counts 131072 bytes, so under the
					// 4194304 cap at most 31 resident frames may already exist.
					long residentBytes = (32L * atlas.maxVertices);
					for (BakedFrame f : (Collection<BakedFrame>) resident.values()) {
						residentBytes += 32L * f.atlas.maxVertices;
					}
					long cap = SeasonHelper.isReady() ? 2097152L : 4194304L;
					if (residentBytes > cap) {
						releaseSlot(slotTier);
						return null;
					}
					int freeRowCount;
					synchronized (atlas) {
						freeRowCount = atlas.freeRows.size();
					}
					// At least 8 free rows must remain, because distant bakes never evict.
					if (freeRowCount < 8) {
						releaseSlot(slotTier);
						return null;
					}
					// Reserved slots across both tiers, including this request's own, must not
					// exceed 2.
					int active = 0;
					for (AtomicInteger slot : slotCounters) {
						active += slot.get();
					}
					if (active > 2) {
						releaseSlot(slotTier);
						return null;
					}
					// The compare-and-set loop stops concurrent callers from pushing pendingJobs
					// past 2.
					while (true) {
						int pending = pendingJobs.get();
						if (pending >= 2) {
							releaseSlot(slotTier);
							return null;
						}
						if (pendingJobs.compareAndSet(pending, pending + 1)) {
							break;
						}
					}
				}
				AtlasSlot slot = null;
				// A key that already owns a row reuses it, otherwise a free row is taken; distant
				// requests stop there, so slot stays null when the atlas is full.
				if (isDistant) {
					synchronized (atlas) {
						Integer cachedSlot = (Integer) atlas.rowsByKey.get(key);
						if (cachedSlot != null) {
							slot = new AtlasSlot(null, cachedSlot.intValue());
						} else {
							Integer freeSlot = (Integer) atlas.freeRows.poll();
							if (freeSlot != null) {
								atlas.rowsByKey.put(key, freeSlot);
								slot = new AtlasSlot(null, freeSlot.intValue());
							}
						}
					}
				} else {
					synchronized (atlas) {
						Integer cachedSlot = (Integer) atlas.rowsByKey.get(key);
						if (cachedSlot != null) {
							slot = new AtlasSlot(null, cachedSlot.intValue());
						} else {
							Integer freeSlot = (Integer) atlas.freeRows.poll();
							if (freeSlot != null) {
								atlas.rowsByKey.put(key, freeSlot);
								slot = new AtlasSlot(null, freeSlot.intValue());
							} else {
								// No free row: take over the first mapped row.
								Iterator it = atlas.rowsByKey.entrySet().iterator();
								if (it.hasNext()) {
									Map.Entry entry = (Map.Entry) it.next();
									String evictedKey = (String) entry.getKey();
									int evictedSlot = ((Integer) entry.getValue()).intValue();
									it.remove();
									atlas.rowsByKey.put(key, Integer.valueOf(evictedSlot));
									slot = new AtlasSlot(evictedKey, evictedSlot);
								}
							}
						}
					}
				}
				// Every refusal undoes the reservations made above so the counters stay balanced.
				if (slot == null) {
					releaseSlot(slotTier);
					if (isDistant) {
						pendingJobs.decrementAndGet();
					}
					rejectedCount.incrementAndGet();
					return null;
				}
				String evictKey = slot.key;
				// An evicted key's frame has lost its row, so it leaves frames and is marked
				// invalid; evictions is counted even when no frame was found.
				if (evictKey != null) {
					BakedFrame evicted = (BakedFrame) frames.remove(evictKey);
					if (evicted != null) {
						evicted.valid = false;
					}
					evictions.incrementAndGet();
				}
				// The frame is published before baking so callers find it; ready stays false until
				// both uploads finish, and every failure goes through discardFrame.
				BakedFrame frame = new BakedFrame(atlas, slot.slot, vertexCount, d.triangleCount, key);
				frames.put(key, frame);
				if (isDistant) {
					resident.put(key, frame);
					lastUsedMillis.put(key, System.currentTimeMillis());
				}
				// Synchronous path: slotTier is always -1 here, so nothing needs releasing. If the
				// frame was invalidated while baking, the result is dropped, and finishUpload
				// always runs.
				if (lod <= 1) {
					try {
						MeshData bd = MeshBaker.bakeMesh(d, frameId, frame2, flow, atlas.maxVertices);
						if (bd == null || !frame.valid) {
							discardFrame(frame);
							return null;
						}
						frame.setOffsetScale(bd.alpha, bd.minY, bd.maxY, bd.radius);
						frame.setNodeFrames(bd.nodeFrames);
						frame.setMorphFrames(bd.morphFrames);
						boolean bronze2 = atlas.uploadPrimary(slot.slot, bd.primaryData, bd.length);
						if (!bronze2) {
							discardFrame(frame);
							return null;
						}
						atlas.uploadSecondary(slot.slot, bd.secondaryData, bd.length);
						frame.ready = true;
						return frame;
					} catch (Throwable th) {
						discardFrame(frame);
						return null;
					} finally {
						BakeParams.finishUpload();
					}
				}
				// Background path: returns the frame while it is not yet ready, handing the
				// reserved tier and distant flag to BakeTask. A missing or shut-down executor is
				// treated like a rejection, and every reservation is undone.
				try {
					ExecutorService pool = SystemInfo.gameExecutor;
					if (pool == null || pool.isShutdown()) {
						throw new RejectedExecutionException("OBMEDEX WorkerPool unavailable for baked animation");
					}
					SystemInfo.gameExecutor
							.execute(new BakeTask(isDistant, d, frameId, frame2, flow, atlas, frame, slotTier));
					return frame;
				} catch (Throwable submitError) {
					discardFrame(frame);
					releaseSlot(slotTier);
					if (isDistant) {
						pendingJobs.decrementAndGet();
					}
					return null;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Queries GL_MAX_TEXTURE_SIZE, using 4096 when there is no GL context, the query throws, or it
	 * returns 0 or less. It requests 8192 when available and 4096 otherwise, so a reported 2048
	 * requests 4096 and switches to the CPU fallback. Otherwise it builds the pools, sets
	 * initialized and logs the setup. Once gpuDisabled is set, later calls return at once.
	 */
	public static synchronized void initialize() {
		int maxTex;
		if (gpuDisabled) {
			return;
		}
		try {
			if (Gdx.gl != null) {
				IntBuffer buf = BufferUtils.newIntBuffer(1);
				Gdx.gl.getClass();
				// GL_MAX_TEXTURE_SIZE
				GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf);
				int queried = buf.get(0);
				maxTex = queried > 0 ? queried : 4096;
			} else {
				maxTex = 4096;
			}
		} catch (Throwable e) {
			maxTex = 4096;
		}
		int requested = maxTex >= 8192 ? 8192 : 4096;
		if (maxTex < requested) {
			gpuDisabled = true;
			cpuFallback = true;
			System.err.println("[BakedAnimationCache] device max texture size " + maxTex
					+ " < required " + requested + " \u2014 GPU animation disabled, CPU fallback");
			return;
		}
		maxDim = requested;
		// rowScale is 1 when SeasonHelper is ready and 2 otherwise, and is passed to
		// createSizedPools together with maxDim.
		int rowScale = SeasonHelper.isReady() ? 1 : 2;
		TerrainAtlas.createSizedPools(maxDim, rowScale);
		gpuDisabled = true;
		cpuFallback = false;
		initialized = true;
		PrintStream printStream = System.out;
		StringBuilder append = new StringBuilder().append("[BakedAnimationCache] init atlases=");
		int atlasCount;
		synchronized (TerrainAtlas.poolLock) {
			atlasCount = TerrainAtlas.sizedPools.size();
		}
		printStream.println(append.append(atlasCount).append(" maxDim=").append(maxDim).append(" rowScale=")
				.append(rowScale).append(" bakeSlotsPerClass=").append(bakeSlotsPerClass)
				.append(" sharedLoaderWorkers=").append(RenderStats.SLOT_COUNT).append(" jobSlots=")
				.append(jobSlots).toString());
	}

	/**
	 * Builds the key from animationId, vertexCount, triangleCount, frameId and frame2 using
	 * StringUtil helpers, so each distinct combination maps to its own frame and row.
	 */
	public static String buildKey(ModelData d, int animationId, int frameId, int frame2) {
		StringBuilder builder = StringUtil.builderOf(animationId, "model_", "_");
		builder.append(d.vertexCount);
		builder.append("_");
		StringUtil.appendPair(builder, d.triangleCount, "_", frameId, "_");
		return builder.append(frame2).toString();
	}

	/**
	 * Prints why a model falls back to the CPU, once per distinct combination of caller, reason,
	 * counts and frame ids; a null model logs zero counts.
	 */
	public static void logCpuFallback(String caller, ModelData d, int frameId, int frame2,
			int[] flow) {
		String reason = queueStatus(d, frameId, frame2, flow);
		int vertexCount = d != null ? d.vertexCount : 0;
		int triangleCount = d != null ? d.triangleCount : 0;
		String reasonKey = caller + ":" + reason + ":" + vertexCount + ":" + triangleCount + ":" + frameId + ":"
				+ frame2;
		if (loggedFallbacks.add(reasonKey)) {
			System.out.println("[BakedAnimCPUFallback] path=" + caller + " reason=" + reason + " primaryFrame="
					+ frameId + " secondaryFrame=" + frame2 + " vertices=" + vertexCount
					+ " triangles=" + triangleCount + " bakedCacheInitialized=" + initialized
					+ " nativeScene=" + GameClient.isNativeScene());
		}
	}

	/**
	 * Returns the first static reason the model cannot be baked, or null when it can. Checks run
	 * in order, so a null model with frameId -1 reports primary-frame-invalid. Initialization,
	 * atlases and loaded animation data are left to queueStatus.
	 */
	public static String unsupportedReason(ModelData d, int frameId, int frame2, int[] flow) {
		if (frameId < 0) {
			return "primary-frame-invalid";
		}
		if (AnimationCache.usesSampledFaceAlpha(frameId) || AnimationCache.usesSampledFaceAlpha(frame2)) {
			return "sampled-face-alpha-requires-cpu";
		}
		if (d == null) {
			return "model-null";
		}
		if (d.vertexCount <= 0 || d.triangleCount <= 0) {
			return "topology-empty";
		}
		if (d.baseVertexCount < d.vertexCount) {
			return "vertex-buffer-short";
		}
		if (gpuDisabled && cpuFallback) {
			return "device-atlas-unsupported";
		}
		// While gpuDisabled is set the limit is maxDim, otherwise 8192.
		if (d.vertexCount > (gpuDisabled
				? maxDim
				: 8192)) {
			return "topology-exceeds-atlas";
		}
		if (d.vertexCount <= 0) {
			return "vertex-skin-missing";
		}
		// Skin data counts as present when frameOffsets exists, or when any of the first
		// vertexCount faceColors lies in 0 to 255.
		boolean hasSkin = d.frameOffsets != null;
		if (!hasSkin && d.faceColors != null && d.faceColors.length >= d.vertexCount) {
			for (int vi = 0; vi < d.vertexCount; vi++) {
				int fc = d.faceColors
						[vi];
				if (fc >= 0 && fc < 256) {
					hasSkin = true;
					break;
				}
			}
		}
		if (!hasSkin) {
			return "vertex-skin-missing";
		}
		if (frame2 >= 0 && flow == null) {
			return "secondary-flow-missing";
		}
		return null;
	}

	/**
	 * Uploads all queued results in one batch, in RenderOrderComparator order. All primary uploads
	 * run first; secondaries follow only for jobs whose primary succeeded and whose frame is still
	 * valid. Every job's slot and pending count are released whether it succeeded or not.
	 */
	public static void drainBakeQueue() {
		if (!initialized || jobQueue.isEmpty()) {
			return;
		}
		// On constrained setups the queue is only drained on some frames.
		GlStateCache glState = GlStateCache.INSTANCE;
		// Example: with detailLevel 2 the divisor is 4, so draining happens only when frameIndex %
		// 4 == 1, one frame in four; meanwhile jobs wait in the queue.
		boolean iris = SeasonHelper.isReady()
				|| (glState != null && GlStateCache.isIntelGpu());
		if (iris) {
			int divisor = GameClient.detailLevel <= 2 ? 4 : 2;
			int phase = GameClient.frameTick % divisor;
			if (phase != 1) {
				return;
			}
		}
		ArrayList batch = new ArrayList();
		SortEntry first = null;
		while (true) {
			SortEntry job = (SortEntry) jobQueue.poll();
			if (job == null)
				break;
			batch.add(job);
		}
		batch.sort(new RenderOrderComparator(0));
		boolean[] bakeSucceeded = new boolean[batch.size()];
		int bakeIndex = 0;
		// finishUpload runs once at the end, and only if at least one upload was attempted.
		boolean atlasBound = false;
		try {
			while (bakeIndex < batch.size()) {
				first = (SortEntry) batch.get(bakeIndex);
				if (first.state.valid) {
					atlasBound = true;
					try {
						boolean uploaded = first.state.atlas.uploadPrimary(first.state.row,
								first.bucket.primaryData,
								first.bucket.length);
						bakeSucceeded[bakeIndex] = uploaded;
						if (!uploaded) {
							discardFrame(first.state);
						}
					} catch (Throwable bakeError) {
						discardFrame(first.state);
					}
				}
				bakeIndex++;
			}
			for (int i = 0; i < batch.size(); i++) {
				first = (SortEntry) batch.get(i);
				try {
					if (bakeSucceeded[i] && first.state.valid) {
						first.state.atlas.uploadSecondary(first.state.row,
								first.bucket.secondaryData, first.bucket.length);
						first.state.ready = true;
					}
				} catch (Throwable st) {
					try {
						discardFrame(first.state);
					} finally {
						releaseSlot(first.index);
						if (first.translucent) {
							pendingJobs.decrementAndGet();
						}
					}
					continue;
				}
				releaseSlot(first.index);
				if (first.translucent) {
					pendingJobs.decrementAndGet();
				}
			}
		} finally {
			if (atlasBound) {
				BakeParams.finishUpload();
			}
		}
	}

	/**
	 * Adds runtime checks to unsupportedReason: initialization, an atlas large enough, and loaded
	 * primary and secondary AnimationCache data; it returns queueable when all pass.
	 */
	public static String queueStatus(ModelData d, int frameId, int frame2, int[] flow) {
		String unsupported = unsupportedReason(d, frameId, frame2, flow);
		if (unsupported != null) {
			return unsupported;
		}
		if (!initialized) {
			return "cache-not-initialized";
		}
		BakeParams atlas = findAtlas(d.vertexCount);
		if (atlas == null) {
			return "atlas-unavailable";
		}
		AnimationCache primary = AnimationCache.get(frameId);
		if (primary == null || primary.modelInfo == null || primary.frameCount <= 0) {
			return "primary-frame-unavailable";
		}
		if (frame2 >= 0) {
			AnimationCache secondary = AnimationCache.get(frame2);
			if (secondary == null || secondary.modelInfo == null || secondary.frameCount <= 0) {
				return "secondary-frame-unavailable";
			}
		}
		return "queueable";
	}

	/**
	 * Lowers a tier counter by compare-and-set, ignoring -1 (no slot reserved) and never going
	 * below zero, so an extra release changes nothing.
	 */
	public static void releaseSlot(int slot) {
		if (slot == -1) {
			return;
		}
		AtomicInteger counter = slotCounters[slot];
		while (true) {
			int current = counter.get();
			if (current <= 0) {
				return;
			}
			if (counter.compareAndSet(current, current - 1)) {
				return;
			}
		}
	}

	/**
	 * Covers only the static checks; queueStatus adds the runtime ones.
	 */
	public static boolean canBake(ModelData d, int frameId, int frame2, int[] flow) {
		return unsupportedReason(d, frameId, frame2, flow) == null;
	}

	/**
	 * Sums mapped rows across all pools, taking each atlas lock inside poolLock.
	 */
	public static int countCachedEntries() {
		int count = 0;
		synchronized (TerrainAtlas.poolLock) {
			Iterator atlasIt = TerrainAtlas.sizedPools.iterator();
			while (atlasIt.hasNext()) {
				BakeParams atlas = (BakeParams) atlasIt.next();
				synchronized (atlas) {
					count += atlas.rowsByKey.size();
				}
			}
			return count;
		}
	}
}
