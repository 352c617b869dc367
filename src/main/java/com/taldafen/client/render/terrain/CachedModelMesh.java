/*
 * Caches one GPU mesh per model object, built from the model's geometry on a small daemon thread
 * pool and uploaded on the thread that calls drainRequestedClear. of() answers from CACHE, or
 * queues a build and returns null. drainRequestedClear later moves finished futures out of PENDING
 * into CACHE and counts empty results in MISS; after MAX_BUILD_RETRY of them it stores the EMPTY
 * sentinel. It then evicts meshes that have been idle past the stale time. The maps and counters
 * are plain statics used only by callers of of() and drainRequestedClear. Workers only run
 * buildMeshData and return its result through their Future. A clear is requested through volatile
 * flags and carried out on the next drain.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.util.map.MapLoader;
import com.taldafen.client.view.Rasterizer;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-model VBO cache built on background workers.
 * Memory budget: only touched models stay resident; unused meshes are evicted after
 * {@link #EMPS_DEFAULT_STALE_MS} (15 min).
 */
public final class CachedModelMesh {
	/**
	 * Null for EMPTY; otherwise uploaded once in drainCompletedBuilds, 15 floats per vertex.
	 */
	private final Mesh mesh;
	private final int vertexCount;
	/**
	 * Taken from hasPartialFaceAlpha when the mesh is built.
	 */
	private final boolean hasTransparency;

	/** Wall-clock ms of last use, for staleness eviction. */
	private long lastUsedTime;

	/** Meshes unused for 15 minutes are evicted. */
	private static final long EMPS_DEFAULT_STALE_MS = 15L * 60L * 1000L;

	/**
	 * Minimum gap between normal eviction passes, and also between eviction log lines.
	 */
	private static final long EMPS_EVICTION_INTERVAL_MS = 5_000L;
	/**
	 * A normal pass disposes at most 64 meshes; a forced pass allows 65536.
	 */
	private static final int EMPS_EVICTION_BATCH = 64;
	private static final int EMPS_FORCE_EVICTION_BATCH = 65536;
	
	/**
	 * One less than the processor count, clamped to 2..6: 8 cores give 6, 4 give 3, and 2 give 2
	 * (1 raised to the minimum). It also caps PENDING, so at most this many builds are in flight.
	 */
	private static final int EMPS_MODEL_LOADER_WORKERS = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));

	/**
	 * Sentinel for models whose builds stayed empty. It is compared by identity and is never
	 * touched or disposed.
	 */
	private static final CachedModelMesh EMPTY = new CachedModelMesh(null, 0, false);
	/**
	 * Identity keys mean two distinct Model objects with equal contents get separate meshes.
	 */
	private static final IdentityHashMap<Model, CachedModelMesh> CACHE = new IdentityHashMap<>();

	// Empty builds are retried this many times before the model is cached as EMPTY.
	private static final int MAX_BUILD_RETRY = 16;
	private static final AtomicInteger WORKER_ID = new AtomicInteger();
	/**
	 * Daemon threads, so the pool does not keep the JVM alive.
	 */
	private static final ExecutorService MODEL_BUILD_EXECUTOR = Executors.newFixedThreadPool(EMPS_MODEL_LOADER_WORKERS, runnable -> {
		Thread thread = new Thread(runnable, "obmedex-model-vbo-build-" + WORKER_ID.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});
	private static final IdentityHashMap<Model, BuildJob> PENDING = new IdentityHashMap<>();
	/**
	 * Consecutive empty builds per model. The entry lasts until a build succeeds, EMPTY is stored,
	 * or the entry is evicted or cleared.
	 */
	private static final IdentityHashMap<Model, Integer> MISS = new IdentityHashMap<>();
	private static int asyncQueuedSinceLog;
	private static int asyncInstalledSinceLog;
	private static int asyncEmptySinceLog;
	private static int asyncFailedSinceLog;
	private static int asyncQueueFullSinceLog;
	private static int asyncAndroidCadenceSkippedSinceLog;
	private static int asyncSceneLoadSkippedSinceLog;
	private static long asyncBuildNanosSinceLog;
	private static long asyncUploadNanosSinceLog;
	private static long lastAsyncLogMs;
	private static long lastEvictionMs;
	private static long lastEvictionLogMs;

	/** Set by requestClear; consumed by drainRequestedClear. */
	private static volatile boolean clearRequested;
	/**
	 * Written before clearRequested, so a drain that sees the volatile flag also sees the reason.
	 */
	private static volatile String clearReason;

	private CachedModelMesh(Mesh mesh, int vertexCount, boolean hasTransparency) {
		this.mesh = mesh;
		this.vertexCount = vertexCount;
		this.hasTransparency = hasTransparency;
		lastUsedTime = System.currentTimeMillis();
	}

	public Mesh mesh() {
		return mesh;
	}

	public int vertexCount() {
		return vertexCount;
	}

	public boolean hasTransparency() {
		return hasTransparency;
	}

	/**
	 * Returns the cached mesh for {@code model}, or null while its build is pending or
	 * it has no geometry; a cache miss queues an async build.
	 */
	public static CachedModelMesh of(Model model, IntSet texIdSink) {
		return of(model, texIdSink, false);
	}

	/**
	 * A hit refreshes lastUsedTime, except EMPTY, which maps to null. A model with no vertices or
	 * triangles is neither queued nor cached. A model already building is not queued again, so
	 * repeated calls return null until a drain installs its mesh.
	 */
	public static CachedModelMesh of(Model model, IntSet texIdSink, boolean worldStatic) {
		if (model == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		CachedModelMesh cached = CACHE.get(model);
		if (cached != null) {
			if (cached != EMPTY) {
				cached.touch(now);
			}
			return cached != EMPTY ? cached : null;
		}
		if (model.vertexCount <= 0 || model.triangleCount <= 0) {
			return null;
		}
		if(PENDING.containsKey(model)) {
			return null;
		}
		queueBuild(model, texIdSink, worldStatic);
		return null;
	}

	/**
	 * Only values 1 to 253 count. A model whose faces are all 0, 254 or 255 gives false; one face
	 * at 128 gives true. A null array also gives false.
	 */
	private static boolean hasPartialFaceAlpha(Model model) {
		if (model == null) return false;
		int[] faceAlpha = model.triangleAlphaValues;
		if (faceAlpha != null) {
			for (int ti = 0; ti < faceAlpha.length; ti++) {
				int av = faceAlpha[ti];
				if (av > 0 && av < 254) return true;
			}
		}
		return false;
	}

	/**
	 * Dropped requests (null sink, scene still loading, full queue) leave no record, so a later
	 * of() tries again. Texture ids are collected on the calling thread, and the submitted task
	 * does not capture the sink.
	 */
	private static void queueBuild(Model model, IntSet texIdSink, boolean worldStatic) {
		if (texIdSink == null) {
			return;
		}
		// Only world-static requests wait for the scene; a null map loader never defers them.
		if (worldStatic && shouldDeferWorldBuildForSceneLoad()) {
			asyncSceneLoadSkippedSinceLog++;
			return;
		}
		if (PENDING.size() >= EMPS_MODEL_LOADER_WORKERS) {
			asyncQueueFullSinceLog++;
			return;
		}
		ModelMeshBuilder.collectTextureIds(model, texIdSink);
		try {
			Future<BuildResult> future = MODEL_BUILD_EXECUTOR.submit(() -> buildMeshData(model));
			PENDING.put(model, new BuildJob(future, System.nanoTime()));
			asyncQueuedSinceLog++;
		} catch (RejectedExecutionException e) {
			asyncFailedSinceLog++;
		}
	}

	private static boolean shouldDeferWorldBuildForSceneLoad() {
		MapLoader loader = Client.mapLoader;
		return loader != null && !loader.sceneReadyForModelJobs();
	}

	private static BuildResult buildMeshData(Model model) {
		long start = System.nanoTime();
		int sourceVerts = model == null ? 0 : model.vertexCount;
		int sourceTris = model == null ? 0 : model.triangleCount;
		// Reserves 15 floats for each of three vertices per triangle, with a floor of 64 vertices.
		// For example, 100 triangles reserve 300 * 15 = 4500 floats, and 10 triangles reserve 64 *
		// 15 = 960.
		FloatArray out = new FloatArray(Math.max(64, sourceTris * 3) * 15);
		boolean threw = false;
		try {
			// Any Throwable is caught and reported as threw with zero vertices, so a failing model
			// takes the same retry path as an empty one.
			ModelMeshBuilder.appendModel(out, model, 0, 0, 0, 0, 0, 0,
				TerrainRenderer.sharedAtlas(), Rasterizer.modelsTextured, null);
		} catch (Throwable e) {
			threw = true;
		}
		int vc = threw ? 0 : out.size / 15;
		// Trimmed to exactly out.size floats, so the upload has no spare capacity.
		float[] verts = vc > 0 ? Arrays.copyOf(out.items, out.size) : null;
		return new BuildResult(verts, vc, hasPartialFaceAlpha(model), threw,
			System.nanoTime() - start, sourceVerts, sourceTris);
	}

	private static void drainCompletedBuilds() {
		if (PENDING.isEmpty()) {
			maybeLogAsync();
			return;
		}
		long uploadStart = System.nanoTime();
		Iterator<Map.Entry<Model, BuildJob>> it = PENDING.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Model, BuildJob> entry = it.next();
			BuildJob job = entry.getValue();
			// Jobs that are not done stay in PENDING and are checked again on the next drain.
			if (job == null || job.future == null || !job.future.isDone()) {
				continue;
			}
			Model model = entry.getKey();
			// Removed before get, so a failed job is not looked at again and the model can be
			// queued anew by of().
			it.remove();
			BuildResult result;
			try {
				result = job.future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				asyncFailedSinceLog++;
				continue;
			} catch (ExecutionException e) {
				asyncFailedSinceLog++;
				continue;
			}
			asyncBuildNanosSinceLog += result.buildNanos;
			if (result.vertexCount <= 0 || result.vertices == null) {
				// For example: the first empty result stores 1, and results 2 to 15 store 2..15.
				// The 16th makes misses 16, which is not below MAX_BUILD_RETRY, so EMPTY is cached
				// and of() stops queueing. Below the limit, the model is in neither CACHE nor
				// PENDING, so the next of() queues another try.
				int misses = 0;
				Integer prev = MISS.get(model);
				if (prev != null) {
					misses = prev;
				}
				if (++misses < MAX_BUILD_RETRY) {
					MISS.put(model, misses);
					asyncEmptySinceLog++;
				} else {
					MISS.remove(model);
					CACHE.put(model, EMPTY);
					asyncEmptySinceLog++;
					System.out.println("[CachedModelMesh] EMPTY after "
						+ MAX_BUILD_RETRY + " async tries: verts="
						+ result.sourceVertexCount + " tris="
						+ result.sourceTriangleCount + " threw="
						+ result.threw);
				}
				continue;
			}

			MISS.remove(model);
			// Mesh creation and vertex upload happen here rather than on the workers, because
			// LibGDX meshes need the GL context.
			Mesh m = TerrainRenderer.newWorldMesh(result.vertexCount);
			m.setVertices(result.vertices, 0, result.vertices.length);
			// With auto-bind off, rendering code must bind the mesh itself before drawing.
			m.setAutoBind(false);
			CachedModelMesh c = new CachedModelMesh(m, result.vertexCount, result.hasTransparency);
			c.touch(System.currentTimeMillis());
			CACHE.put(model, c);
			asyncInstalledSinceLog++;
		}
		asyncUploadNanosSinceLog += System.nanoTime() - uploadStart;
		maybeLogAsync();
	}

	private static void maybeLogAsync() {
		long now = System.currentTimeMillis();
		// Prints at most once per second, and only when a counter has moved. Counters reset after
		// printing, so each line covers the time since the previous one.
		if (now - lastAsyncLogMs < 1000L) {
			return;
		}
		if (asyncQueuedSinceLog == 0 && asyncInstalledSinceLog == 0
				&& asyncEmptySinceLog == 0 && asyncFailedSinceLog == 0
				&& asyncQueueFullSinceLog == 0
				&& asyncAndroidCadenceSkippedSinceLog == 0
				&& asyncSceneLoadSkippedSinceLog == 0) {
			return;
		}
		lastAsyncLogMs = now;
		System.out.println("[CachedModelMesh] async queued=" + asyncQueuedSinceLog
			+ " installed=" + asyncInstalledSinceLog
			+ " empty=" + asyncEmptySinceLog
			+ " failed=" + asyncFailedSinceLog
			+ " full=" + asyncQueueFullSinceLog
			+ " androidCadenceSkip=" + asyncAndroidCadenceSkippedSinceLog
			+ " sceneLoadSkip=" + asyncSceneLoadSkippedSinceLog
			+ " pending=" + PENDING.size()
			+ " buildMs=" + String.format(Locale.US,
				"%.1f", asyncBuildNanosSinceLog / 1_000_000.0)
			+ " uploadMs=" + String.format(Locale.US,
				"%.1f", asyncUploadNanosSinceLog / 1_000_000.0));
		asyncQueuedSinceLog = 0;
		asyncInstalledSinceLog = 0;
		asyncEmptySinceLog = 0;
		asyncFailedSinceLog = 0;
		asyncQueueFullSinceLog = 0;
		asyncAndroidCadenceSkippedSinceLog = 0;
		asyncSceneLoadSkippedSinceLog = 0;
		asyncBuildNanosSinceLog = 0L;
		asyncUploadNanosSinceLog = 0L;
	}

	private void touch(long now) {
		lastUsedTime = now;
	}

	/** Deferred clear; the cache is emptied on the next drainRequestedClear. */
	public static void requestClear() {
		requestClear("manual");
	}

	public static void requestClear(String reason) {
		// Null or empty becomes "unknown", and the same reason is passed to StaticAreaMesh.
		clearReason = reason == null || reason.isEmpty() ? "unknown" : reason;
		clearRequested = true;
		StaticAreaMesh.requestClear(clearReason);
	}

	/** Performs a requested clear, or otherwise installs finished builds and evicts stale meshes. */
	static void drainRequestedClear() {
		// On a clear pass, finished builds are not installed; they are dropped along with PENDING.
		if (clearRequested) {
			String reason = clearReason;
			clearRequested = false;
			clearReason = null;
			clearCacheNow(reason);
		} else {
			drainCompletedBuilds();
			evictStaleMeshes(false);
		}
	}

	static void clearCacheNow() {
		clearCacheNow("manual");
	}

	private static void clearCacheNow(String reason) {
		int disposedMeshes = 0;
		int emptyEntries = 0;
		int pendingEntries = PENDING.size();
		// cancel(false) does not interrupt builds already running. Their results are ignored
		// because PENDING is cleared.
		for (BuildJob job : PENDING.values()) {
			if (job != null && job.future != null) {
				job.future.cancel(false);
			}
		}
		PENDING.clear();
		for (CachedModelMesh c : CACHE.values()) {
			if (c == EMPTY) {
				emptyEntries++;
			} else if (c != null && c.mesh != null) {
				c.mesh.dispose();
				disposedMeshes++;
			}
		}
		int missEntries = MISS.size();
		CACHE.clear();
		MISS.clear();
		// Resetting the eviction clock delays the next normal pass by the full interval.
		lastEvictionMs = System.currentTimeMillis();
		Runtime rt = Runtime.getRuntime();
		// used is heap in use, and freeToLimit is how much more it can grow before maxMemory.
		// Shifting right by 20 turns bytes into MiB, so 268435456 bytes prints 256.
		long used = rt.totalMemory() - rt.freeMemory();
		long freeToLimit = Math.max(0, rt.maxMemory() - used);
		System.out.println("[CachedModelMesh] clear reason=" + reason
			+ " meshes=" + disposedMeshes
			+ " empty=" + emptyEntries
			+ " miss=" + missEntries
			+ " pending=" + pendingEntries
			+ " freeMb=" + (freeToLimit >> 20)
			+ " usedMb=" + (used >> 20)
			+ " maxMb=" + (rt.maxMemory() >> 20));
	}

	/** Evicts meshes unused for longer than the stale time, a batch per interval unless forced. */
	private static void evictStaleMeshes(boolean force) {
		if (CACHE.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!force && (now - lastEvictionMs) < EMPS_EVICTION_INTERVAL_MS) {
			return;
		}
		lastEvictionMs = now;

		int budget = force ? EMPS_FORCE_EVICTION_BATCH : EMPS_EVICTION_BATCH;
		int evictedMeshes = 0;
		int evictedEmpty = 0;
		Iterator<Map.Entry<Model, CachedModelMesh>> it = CACHE.entrySet().iterator();
		// The budget counts only disposed meshes, and IdentityHashMap order is arbitrary, so a
		// normal pass takes the first 64 stale entries it meets, not the oldest.
		while (it.hasNext() && evictedMeshes < budget) {
			Map.Entry<Model, CachedModelMesh> entry = it.next();
			Model key = entry.getKey();
			CachedModelMesh c = entry.getValue();
			if (c == null) {
				it.remove();
				MISS.remove(key);
				continue;
			}
			// Normal passes keep EMPTY entries, so known-empty models are not rebuilt; only a
			// forced pass drops them.
			if (c == EMPTY) {
				if (force) {
					it.remove();
					MISS.remove(key);
					evictedEmpty++;
				}
				continue;
			}
			// Stale means idle for strictly more than 15 minutes. A forced pass skips this test
			// and disposes every mesh within its budget.
			if (!force && (now - c.lastUsedTime) <= EMPS_DEFAULT_STALE_MS) {
				continue;
			}
			if (c.mesh != null) {
				c.mesh.dispose();
			}
			it.remove();
			MISS.remove(key);
			evictedMeshes++;
		}

		if (evictedMeshes > 0 || evictedEmpty > 0) {
			if ((now - lastEvictionLogMs) >= EMPS_EVICTION_INTERVAL_MS) {
				lastEvictionLogMs = now;
				Runtime rt = Runtime.getRuntime();
				long used = rt.totalMemory() - rt.freeMemory();
				long freeToLimit = Math.max(0, rt.maxMemory() - used);
				System.out.println("[CachedModelMesh] evict meshes=" + evictedMeshes
					+ " empty=" + evictedEmpty
					+ " remaining=" + CACHE.size()
					+ " force=" + force
					+ " freeMb=" + (freeToLimit >> 20)
					+ " usedMb=" + (used >> 20)
					+ " maxMb=" + (rt.maxMemory() >> 20));
			}
		}
	}

	/**
	 * Counts EMPTY sentinels as well as real meshes.
	 */
	public static int cachedEntryCount() {
		return CACHE.size();
	}

	/**
	 * A model being retried after an empty build can be in MISS and PENDING at once, so it counts
	 * twice.
	 */
	public static int pendingMissCount() {
		return MISS.size() + PENDING.size();
	}

	private static final class BuildJob {
		final Future<BuildResult> future;
		final long queuedAtNanos;

		BuildJob(Future<BuildResult> future, long queuedAtNanos) {
			this.future = future;
			this.queuedAtNanos = queuedAtNanos;
		}
	}

	/**
	 * vertices is null whenever vertexCount is 0. threw and the source counts are used only in the
	 * EMPTY log line.
	 */
	private static final class BuildResult {
		final float[] vertices;
		final int vertexCount;
		final boolean hasTransparency;
		final boolean threw;
		final long buildNanos;
		final int sourceVertexCount;
		final int sourceTriangleCount;

		BuildResult(float[] vertices, int vertexCount, boolean hasTransparency,
				boolean threw, long buildNanos, int sourceVertexCount,
				int sourceTriangleCount) {
			this.vertices = vertices;
			this.vertexCount = vertexCount;
			this.hasTransparency = hasTransparency;
			this.threw = threw;
			this.buildNanos = buildNanos;
			this.sourceVertexCount = sourceVertexCount;
			this.sourceTriangleCount = sourceTriangleCount;
		}
	}
}
