package com.alrevia.obmedex.client.render.terrain;

import app.animation.baked.BakedAnimationCache;
import app.cache.CacheManager;
import app.client.GameClient;
import app.client.MarkerState;
import app.client.Model;
import collect.CompactList;
import collect.EntryIterator;
import collect.IndexCollector;
import collect.IndexList;
import collect.MapEntry;
import collect.ValueIterator;
import collect.VertexWriter;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import credentials.playservices.tasks.TerrainEventBridge;
import gpu.GpuBuffer;
import platform.DeviceInfo;
import shared.PassState;
import app.bitmap.SpriteDef;
import texture.TextureBitmaps;
import world.TerrainData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static state for terrain and entity drawing. resetFrame zeroes the per-frame counters, and the
 * volatile stat fields are written here for reading from other threads.
 */
public abstract class TerrainRenderer {
	public static PassState currentPass;
	public static int bakedThisFrame;
	public static long cacheHits;
	public static int buildCount;
	public static volatile int statTilesVisible;
	public static long drawNanos;
	public static volatile int statTilesDrawn;
	public static long cullStamp;
	public static int entityCount;
	public static int lastCullIndex;
	public static long lastEvictLogTime;
	public static int pendingNodeCount;
	public static int decalCount;
	public static int frameIndex;
	public static int cullCount;
	public static int sortedCount;
	public static int plantCount;
	public static volatile int batchItemCount;
	public static int passCount;
	public static volatile int batchVertexCount;
	public static int flushCount;
	public static volatile int batchDrawCount;
	public static int copyCount;
	public static int bindCount;
	public static int cornerCount;
	public static boolean metaReady;
	public static int bufferedCount;
	public static int skippedCount;
	public static volatile int currentFrame;
	public static int mergedCount;
	public static volatile int statEntitiesVisible;
	public static long lastDrawStamp;
	public static volatile int statEntitiesDrawn;
	public static volatile long buildGeneration;
	public static volatile int statWaterTiles;
	public static int statLightCount;
	public static volatile long completedGeneration;
	public static volatile int statBakedMeshes;
	public static volatile long statUploadBytes;
	public static volatile int statPendingUploads;
	public static long lastStatsTime;
	public static volatile int statDrawCalls;
	public static long lastUploadTime;
	public static volatile int statTriangles;
	public static volatile int statShadowCasters;
	public static volatile int statAlphaTiles;
	public static boolean frameStarted;
	public static volatile int statOpaqueTiles;
	public static volatile int statDecals;
	public static volatile int statParticles;
	public static volatile int statSkippedTiles;
	public static long frameGeneration;
	public static volatile int statCulledTiles;
	public static TerrainData activeContext;
	public static volatile int statMergedBatches;
	public static volatile int statTextureBinds;
	public static int viewWidth;
	public static volatile int statShaderSwitches;
	public static int viewHeight;
	public static volatile int statRebuilds;
	public static boolean viewMatched;
	public static boolean regionDirty;
	public static int frameSkip;
	public static final int[] tierByLevel = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
	public static final int[] PALETTE_A = {13408512, 16772659, 65535, 16754785};
	public static final int[] PALETTE_B = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
	public static volatile int meshVersion = StaticAreaMesh.initialVersion;
	public static volatile int requestedLayer = Integer.MIN_VALUE;
	/**
	 * Starts as an empty snapshot with a zero stamp, so readers get empty lists instead of null
	 * before the first build.
	 */
	public static volatile RenderSnapshot snapshot = new RenderSnapshot(0L, null, null, new ArrayList<>(0), new int[0]);
	public static final ArrayList batchList = new ArrayList<>(2048);
	public static final HashSet dirtyPieceSet = new HashSet<>();
	public static final HashMap bufferMap = new HashMap<>();
	public static final IndexList frameIndices = new IndexList();
	public static final IndexList spareIndices = new IndexList();
	public static final HashSet visibleSet = new HashSet<>();
	public static final HashSet pendingSet = new HashSet<>();
	public static boolean allowSplit = true;
	public static boolean active = true;
	/**
	 * Integer.MIN_VALUE and Long.MIN_VALUE act as "none yet", so the first real value always
	 * differs from the stored one.
	 */
	public static long lastVersion = Long.MIN_VALUE;
	public static int lastCellX = Integer.MIN_VALUE;
	public static int lastCellY = Integer.MIN_VALUE;
	public static int lastCellZ = Integer.MIN_VALUE;
	public static float viewRange = 512.0F;
	public static final IdentityHashMap identityCache = new IdentityHashMap<>();
	public static final ConcurrentHashMap.KeySetView pendingKeys = ConcurrentHashMap.newKeySet();
	public static final CompactList freeSlots = new CompactList(128, false);
	public static final ArrayList overlayList = new ArrayList<>(8);
	public static final IndexCollector alphaStates = new IndexCollector(4096);
	public static volatile boolean reloadPending = false;
	public static volatile String reloadReason = null;
	public static int lastAnimationFrame = Integer.MIN_VALUE;
	public static final IndexCollector bakedMeshCache = new IndexCollector();
	public static int lastBakeTick = Integer.MIN_VALUE;

	/**
	 * Per-frame update. On a pending region reload all baked meshes and entity alpha states are
	 * dropped; then terrain and animation state advance and the atlas textures are requested again.
	 */
	public static void onRegionReload(GameClient client) {
		// Nothing runs, not even the upload flush, until there is a client and an active plane.
		if (client == null || GameClient.activePlane == null)
			return;
		UploadQueue.flush();
		StaticAreaMesh.trimCaches();
		// The flag and reason are cleared before the flush, so a reload requested during it is
		// kept for the next frame.
		if (reloadPending) {
			reloadPending = false;
			String reason = reloadReason;
			reloadReason = null;
			Player.clearModelCache();
			IndexCollector bakedCache = bakedMeshCache;
			ValueIterator iterator = bakedCache.values();
			while (iterator.hasNext()) {
				TerrainTileKey task = (TerrainTileKey) iterator.next();
				if (task == null)
					continue;
				// Each baked buffer is released before the cache is cleared; clearing alone would
				// drop the entries without releasing their buffers.
				if (task.buffer != null)
					EventBus.releaseBuffer(task.buffer);
			}
			bakedCache.clear();
			IndexCollector states;
			// alphaStates is cleared under the class lock, the same lock other writers must hold.
			synchronized (TerrainRenderer.class) {
				states = alphaStates;
				states.clear();
			}
			System.out.println("[ObmedexWorldRenderer] flushed baked draw meshes + entity alpha feedback on region reload reason="
					+ reason + " bakedMeshCache=0 alphaStates=" + states.size);
		}
		EventBus.endFrame();
		rebuildTerrain(0, client);
		int frame = currentFrame;
		// Animation caches are touched once per frame. Initialization happens only on the first
		// such frame.
		if (lastAnimationFrame != frame) {
			lastAnimationFrame = frame;
			if (!metaReady) {
				BakedAnimationCache.initialize();
				metaReady = true;
			}
			BakedAnimationCache.flushPending();
		}
		int[] pruneRefs;
		synchronized (EventBus.lock) {
			// Texture pruning runs only when the last build has completed, so half-built state is
			// never acted on.
			if (completedGeneration != buildGeneration)
				return;
			pruneRefs = EventBus.sentTextures;
		}
		if (pruneRefs != null && pruneRefs.length > 0)
			invalidateRegions(EventBus.atlas, pruneRefs);
	}

	/**
	 * Returns the cached baked mesh for a model, dropping it when its textures changed.
	 * <p>
	 * <b>Async (allowAsync=true):</b> a miss schedules a background bake and returns null.
	 * <b>Synchronous (allowAsync=false):</b> a miss builds the mesh on the calling thread.
	 */
	public static GpuBuffer getBakedMesh(int requestedModelId, Model model, boolean allowAsync) {
		long now = System.currentTimeMillis();
		// FNV-1 hash of model id, model id field and vertex budget
		long cacheKey = (((0xcbf29ce484222325L ^ requestedModelId) * 1099511628211L ^ model.id) * 1099511628211L
				^ model.vertexBudget) * 1099511628211L;
		int pendingCount = 0;
		IndexList indices = new IndexList(0);
		boolean texturesReady = TextureBitmaps.readyFlag;
		MeshBaker.collectIndices(model, indices, texturesReady);
		int[] tileIndices = MeshBaker.textureIds(model, texturesReady);
		IndexCollector bakedCache = bakedMeshCache;
		TerrainTileKey task = (TerrainTileKey) bakedCache.get(cacheKey);
		// A cached mesh is dropped when the model, texture readiness, atlas generation, texture
		// ids or any texture version changed since it was baked.
		if (task != null && (!task.matches(requestedModelId, model)
				|| task.texturesReady != texturesReady
				|| task.generation != EventBus.atlas.generation.get()
				|| !Arrays.equals(task.textureIds, tileIndices)
				|| !sameTiles(task.textureIds, task.textureVersions))) {
			if (task.buffer != null)
				EventBus.releaseBuffer(task.buffer);
			bakedCache.remove(cacheKey);
			task = null;
		}
		if (task != null) {
			task.lastUsed = now;
			// A pending entry with no buffer is a background bake still running or not yet
			// uploaded.
			if (task.pending && task.buffer == null) {
				if (allowAsync) {
					// at most one finished background bake is uploaded per frame
					if (task.vertices != null && lastBakeTick != currentFrame) {
						lastBakeTick = currentFrame;
						// 15 floats make one quad, so a 1500-float bake allocates a 100-quad
						// buffer.
						GpuBuffer buffer = task.buffer = EventBus.allocateBuffer(task.vertices.length / 15);
						float[] vertices = task.vertices;
						int length = vertices.length;
						buffer.vertices.upload(vertices, length);
						task.vertices = null;
					}
					return task.buffer;
				}
				// A synchronous caller does not wait for the background bake. It drops the entry
				// and bakes on this thread below.
				bakedCache.remove(cacheKey);
				task = null;
			}
		}
		if (task != null) {
			recordCacheUse(now, cacheKey);
			return task.buffer;
		}
		// Textures are pinned for synchronous bakes, or when the atlas is not ready yet.
		if (!allowAsync || !EventBus.atlas.isReady())
			EventBus.pinTextures(tileIndices);
		TerrainAtlas atlas = EventBus.atlas;
		TileSnapshot texVersion = snapshotTextures(model, texturesReady);
		if (allowAsync) {
			long pendingBytes = 0L;
			EntryIterator scan = bakedCache.entries();
			while (scan.hasNext()) {
				TerrainTileKey t = (TerrainTileKey) ((MapEntry) scan.next()).value;
				if (!t.pending)
					continue;
				// Pending entries unused for over 3000 ms are evicted and their buffers released.
				if (now - t.lastUsed > 3000L) {
					if (t.buffer != null)
						EventBus.releaseBuffer(t.buffer);
					scan.remove();
					continue;
				}
				// Estimated bytes are vertexBudget × 3 quads × 15 floats × 4 bytes = 180 per
				// budget unit. This is doubled to 4 for a bake not yet uploaded, and 2 once it has
				// a buffer.
				pendingBytes += t.vertexBudget * 180L * (t.buffer == null ? 4 : 2);
				if (t.buffer == null)
					pendingCount++;
			}
			// The cap is 4 MiB (4194304 bytes) on low-memory devices and 8 MiB otherwise.
			long memCap = (DeviceInfo.isLowMemory() ? 4L : 8L) * 1048576L;
			// limit background bakes by count and estimated memory
			if (pendingCount < 2 && model.vertexBudget * 720L + pendingBytes <= memCap && texVersion.complete) {
				TerrainTileKey pending = new TerrainTileKey(null, now, requestedModelId, model, texVersion);
				pending.pending = true;
				long serial = buildGeneration;
				// The low 32 bits come from the identity hash and the top bits carry a fixed tag.
				long pendingId = System.identityHashCode(pending) & 0xffffffffL | 0x5000000000000000L;
				ModelLoaderPool uploadPool = EventBus.loaders;
				// The entry is cached only when the pool accepts the reservation. Otherwise
				// nothing is stored and a later call tries again.
				if (uploadPool.tryReserve(pendingId, null, 0L, null, false, true)) {
					bakedMeshCache.put(cacheKey, pending);
					uploadPool.submit(pendingId, new PresenceMeshTask(model, serial, model, texVersion, cacheKey, pending, serial));
				}
			}
			// An async miss always returns null, whether or not a bake was scheduled.
			return null;
		}
		// Capacity is three quads of 15 floats per budget unit, with a floor of 64 quads.
		VertexWriter writer = new VertexWriter(Math.max(64, model.vertexBudget * 3) * 15);
		MeshBaker.bake(writer, model, atlas, texturesReady, indices);
		// If textures changed while baking, the result is discarded and nothing is cached.
		if (!isBakeValid(texVersion))
			return null;
		int floatCount = writer.size;
		int builtQuadCount = floatCount / 15;
		// An empty bake is not cached, so every call for that model bakes again.
		if (builtQuadCount <= 0)
			return null;
		// This copies to an exact-length array, because the writer's buffer may be larger than
		// what was written.
		float[] baked = new float[floatCount];
		System.arraycopy(writer.data, 0, baked, 0, floatCount);
		GpuBuffer created = EventBus.allocateBuffer(builtQuadCount);
		created.setVertices(baked, floatCount);
		bakedCache.put(cacheKey, new TerrainTileKey(created, now, requestedModelId, model, texVersion));
		recordCacheUse(now, cacheKey);
		return created;
	}

	/**
	 * True when a listed tile still needs work: it is smoothing, or its mesh reports a hit while
	 * water is enabled and markers are present.
	 */
	public static boolean hasPendingRipples() {
		if (GameClient.isLoading())
			return false;
		ArrayList<TerrainTile> pending;
		synchronized (EventBus.lock) {
			// While a build is in progress nothing is reported as pending.
			if (completedGeneration != buildGeneration)
				return false;
			pending = EventBus.pendingList;
		}
		HashSet markerSlots = MarkerState.slots;
		boolean waterRippleQueued;
		synchronized (MarkerState.class) {
			// Markers are only checked for emptiness, under the MarkerState lock.
			waterRippleQueued = !MarkerState.globalMarkers.isEmpty();
		}
		for (int i = 0; i < pending.size(); i++) {
			TerrainTile r = pending.get(i);
			if (r == null)
				continue;
			// Any smoothing tile answers true at once, without checking ripples.
			if (r.smooth)
				return true;
			if (!r.hasBuffer())
				continue;
			boolean rippleHits = false;
			StaticAreaMesh buffer = r.buffer;
			if (buffer != null && GameClient.waterEnabled && waterRippleQueued) {
				// A one-element array lets the visitor report a hit back to this method.
				boolean[] space = new boolean[1];
				buffer.forEachVisible(new TerrainEventBridge(4, space));
				rippleHits = space[0];
			}
			if (rippleHits) {
				return true;
			}
		}
		return false;
	}

	/** Color of a palette slot; slots outside the palette get a fallback color. */
	public static int paletteColor(int paletteId) {
		// Only slots 0 to 3 read PALETTE_A; negative or larger ids get the fallback.
		return paletteId >= 0 && paletteId < 4 ? PALETTE_A[paletteId] : 12691573;
	}

	/**
	 * Clears per-frame collections and counters and records the view size and plane stamp for this
	 * frame.
	 */
	public static void resetFrame(boolean allowLocking, boolean view3d) {
		batchList.clear();
		dirtyPieceSet.clear();
		bufferMap.clear();
		frameIndices.clear();
		visibleSet.clear();
		pendingSet.clear();
		cacheHits = 0L;
		buildCount = 0;
		drawNanos = 0L;
		cullStamp = 0L;
		entityCount = 0;
		lastCullIndex = 0;
		lastEvictLogTime = 0L;
		pendingNodeCount = 0;
		decalCount = 0;
		frameIndex = 0;
		cullCount = 0;
		sortedCount = 0;
		plantCount = 0;
		passCount = 0;
		flushCount = 0;
		copyCount = 0;
		bindCount = 0;
		cornerCount = 0;
		bufferedCount = 0;
		skippedCount = 0;
		mergedCount = 0;
		lastDrawStamp = 0L;
		allowSplit = allowLocking;
		active = view3d;
		TerrainData parent = GameClient.activePlane;
		activeContext = parent;
		int viewW = GameClient.viewMaxX - GameClient.viewMinX;
		int viewH = GameClient.viewMaxY - GameClient.viewMinY;
		boolean viewDirty = GameClient.viewportDirty;
		// The view matches when it is not dirty, or when the plane is ready and has exactly the
		// view's width and height.
		boolean viewMatches = parent != null && GameClient.activePlane == parent && (!viewDirty
				|| (parent.ready && parent.width == viewW && parent.height == viewH));
		// Generation and view fields are written together under EventBus.lock, so a reader holding
		// it sees one consistent frame.
		synchronized (EventBus.lock) {
			frameGeneration = buildGeneration;
			lastVersion = parent != null ? parent.stamp : Long.MIN_VALUE;
			viewWidth = viewW;
			viewHeight = viewH;
			viewMatched = viewMatches;
		}
		regionDirty = false;
		currentPass = null;
		bakedThisFrame = 0;
		// The sentinel cell forces the first cell visited this frame to count as a change.
		lastCellX = Integer.MIN_VALUE;
		lastCellY = Integer.MIN_VALUE;
		lastCellZ = Integer.MIN_VALUE;
		frameStarted = true;
	}

	/**
	 * Folds in id, num, the hashState result and state with the FNV prime. An id of 0 starts from
	 * the offset basis instead.
	 */
	public static long hashCombine(long id, long num, int seed1, int seed2, int hash, int state) {
		long h = id != 0L ? id : 1469598103934665603L;
		h = (h ^ num) * 1099511628211L;
		h = (h ^ TerrainRenderer.hashState(num, seed1, seed2, hash)) * 1099511628211L;
		h = (h ^ (long) state) * 1099511628211L;
		// Zero is mapped to 1, so the result is never zero.
		return h == 0L ? 1L : h;
	}

	public static void drawWaterRipples(TerrainShader tileShader, TerrainTile scene) {
		if (!tileShader.getProgram().settings.isEnabled("WaterRippleCount")) {
			return;
		}
		TerrainChunkAsync ripples = EventBus.chunkAsync;
		// The deferred level and camera are used only when the chunk loader has a level for this
		// frame.
		TerrainData deferredPlane = ripples.hasLevel(currentFrame) ? ripples.level : GameClient.activePlane;
		// Ripples are cleared when there is no plane, the ripple count is zero or negative, or the
		// tile is locked.
		if (deferredPlane == null ? true : (GameClient.rippleCount <= 0 ? true : scene.locked)) {
			tileShader.clearWaterRipples();
			return;
		}

		Model model = scene.texture != null ? scene.texture : scene.parent;
		boolean ready = scene.hasBuffer() ? scene.buffer.flagged
				: model != null && model.isLoaded();
		if (!ready) {
			tileShader.clearWaterRipples();
			return;
		}

		int cameraX = ripples.hasLevel(currentFrame) ? ripples.camX : GameClient.viewMaxX;
		int cameraZ = ripples.hasLevel(currentFrame) ? ripples.camZ : GameClient.viewMaxY;

		int tileLayer = layerOf(scene);
		// A tile with no layer falls back to the default layer.
		if (tileLayer == Integer.MIN_VALUE) {
			tileLayer = defaultLayer();
		}
		long rippleSeed = scene.fixedKey != 0L ? scene.fixedKey : entityCacheKey(scene);

		// The ripple area spans 2048 units each side of the tile. A tile at x = 100 covers -1948
		// to 2148.
		deferredPlane.water.drawRipples(
				tileShader.getProgram(),
				tileLayer,
				scene.x - 2048.0F,
				scene.z - 2048.0F,
				scene.x + 2048.0F,
				scene.z + 2048.0F,
				cameraX,
				cameraZ,
				rippleSeed);
		tileShader.markWaterRipples();
	}

	public static long entityCacheKey(TerrainTile obj) {
		// Kinds 1 and 2 are keyed by entity id. Others are keyed by model hash, position and
		// rotation.
		if (obj.kind == 1 || obj.kind == 2) {
			return entityKey(obj.kind, obj.entityId);
		}
		long key = hashState(obj.modelHash, obj.x, obj.y, obj.z) ^ obj.rotation;
		key *= 1099511628211L;

		// A zero key falls back to fixedKey, then to 1, so the result is never zero.
		return key != 0L ? key : (obj.fixedKey != 0L ? obj.fixedKey : 1L);
	}

	/**
	 * Requests the given textures from the atlas they belong to. For any other atlas of the current
	 * context the request is skipped when every texture is bound and none of them needs a refresh.
	 */
	public static void invalidateRegions(TerrainAtlas store, int[] textureIndex) {
		if (store == null || textureIndex == null || textureIndex.length == 0)
			return;
		if (store == EventBus.atlas) {
			EventBus.pinTextures(textureIndex);
			return;
		}
		// atlases[3] always gets the request, without the bound check.
		TerrainAtlas otherStore = EventBus.atlases[3];
		if (store == otherStore) {
			if (otherStore != null)
				otherStore.requestTextures(textureIndex);
			return;
		}
		if (store.context == TerrainAtlas.currentContext() && store.width != 0 && store.height != 0) {
			boolean allBound = true;
			for (int bi = 0; bi < textureIndex.length; bi++) {
				int bind = TerrainAtlas.slotFor(textureIndex[bi]);
				// && binds tighter than ||, so an unmapped slot alone is enough to force the
				// request.
				if (bind >= 0 && !store.slotsByTexture.containsKey(bind)
						|| bind >= 0 && store.dirtyTextures.contains(bind)
						&& (!store.unavailableTextures.contains(bind) && SpriteDef.pending != null
						|| bind != 65535 && (SpriteDef.hasSprite(bind)
						|| TextureBitmaps.isTextureCached(bind)
						|| CacheManager.instance != null && CacheManager.instance.metaStore.isMusic(bind)))) {
					allBound = false;
					break;
				}
			}
			if (allBound)
				return;
		}
		store.requestTextures(textureIndex);
	}

	/** True when {@code snap} still matches {@link TextureBitmaps}' readiness and the atlas state. */
	public static boolean isBakeValid(TileSnapshot snap) {
		if (!snap.complete) return false;
		if (snap.texturesReady != TextureBitmaps.readyFlag) return false;
		TerrainAtlas atlas = EventBus.atlas;
		if (snap.generation != atlas.generation.get()) {
			return false;
		}
		if (snap.revision != atlas.revision) {
			return false;
		}
		if (!sameTiles(snap.textureIds, snap.textureVersions)) {
			return false;
		}
		return true;
	}

	public static boolean sameTiles(int[] value, int[] key) {
		// No texture ids counts as unchanged. A missing or shorter version list counts as changed.
		if (value == null || value.length == 0)
			return true;
		if (key == null || key.length != value.length)
			return false;
		TerrainAtlas var = EventBus.atlas;
		for (int x = 0; x < value.length; ++x) {
			if (var.textureVersion(value[x]) != key[x])
				return false;
		}
		return true;
	}

	/**
	 * Writes the tile's yaw rotation, scale and translation into the matrix, then applies
	 * {@link #applyTransform}.
	 */
	public static void buildMatrix(Matrix4 m, TerrainTile t) {
		// Angles wrap at 2048 table entries. Table values are fixed point over 65536, so 32768 is
		// 0.5. Angle 0 skips the lookup.
		int ay = t.rotation & 2047;
		float sy = ay != 0 ? TextureBitmaps.sinTable[ay] * (1.0F / 65536.0F) : 0.0F;
		float cy = ay != 0 ? TextureBitmaps.cosTable[ay] * (1.0F / 65536.0F) : 1.0F;
		float sx = t.scaleX, sw = t.scaleY, sh = t.scaleZ;
		float[] v = m.val;
		// Matrix4.val is column-major, so each group of four is one scaled axis and v[12..14] is
		// the translation.
		v[0] = sx * cy;  v[1] = 0.0F;       v[2] = -sy * sx; v[3] = 0.0F;
		v[4] = 0.0F;     v[5] = sw;         v[6] = 0.0F;     v[7] = 0.0F;
		v[8] = sy * sh;  v[9] = 0.0F;       v[10] = cy * sh; v[11] = 0.0F;
		v[12] = t.x;     v[13] = t.y;       v[14] = t.z;     v[15] = 1.0F;
		applyTransform(m, t);
	}

	/**
	 * Like {@link #buildMatrix}, but adds a tilt about the X axis and an extra yaw; falls back to
	 * {@link #buildMatrix} when both are zero.
	 */
	public static void buildRotatedMatrix(Matrix4 m, TerrainTile t) {
		int gx = t.group & 2047;
		int gz = t.layer & 2047;
		if (gx == 0 && gz == 0) {
			buildMatrix(m, t);
			return;
		}
		// The extra yaw is added to the tile's rotation before wrapping.
		int yEff = (t.rotation + gz) & 2047;
		float sy = yEff != 0 ? TextureBitmaps.sinTable[yEff] * (1.0F / 65536.0F) : 0.0F;
		float cy = yEff != 0 ? TextureBitmaps.cosTable[yEff] * (1.0F / 65536.0F) : 1.0F;
		float sx = TextureBitmaps.sinTable[gx] * (1.0F / 65536.0F);
		float cx = TextureBitmaps.cosTable[gx] * (1.0F / 65536.0F);
		float sxs = t.scaleX, sw = t.scaleY, sh = t.scaleZ;
		float[] v = m.val;
		v[0] = sxs * cy;          v[1] = 0.0F;              v[2] = -sy * sxs;        v[3] = 0.0F;
		v[4] = sy * sx * sw;      v[5] = cx * sw;           v[6] = sx * cy * sw;     v[7] = 0.0F;
		v[8] = sy * cx * sh;      v[9] = -sx * sh;          v[10] = cy * cx * sh;    v[11] = 0.0F;
		v[12] = t.x;              v[13] = t.y;              v[14] = t.z;             v[15] = 1.0F;
		applyTransform(m, t);
	}

	/** Splits the batches over at most four worker groups and publishes the per-group totals. */
	public static ArrayList[] distributeBatches(ArrayList batches, ArrayList extraBatches) {
		ArrayList[] lists = newBatchLists();
		boolean empty = batches.isEmpty();
		boolean noExtra = extraBatches == null || extraBatches.isEmpty();
		// With nothing to split, or no batch workers, the totals are zeroed and fresh zero arrays
		// are published.
		if (empty && noExtra || GameClient.batchWorkers <= 0) {
			batchItemCount = 0;
			batchVertexCount = 0;
			batchDrawCount = 0;
			EventBus.itemsPerWorker = new int[4];
			EventBus.verticesPerWorker = new int[4];
			return lists;
		}
		// At most four groups are used. The per-worker arrays always have four slots.
		int workers = Math.min(WorkerPool.threadCount(), 4);
		int[] items = new int[4];
		int[] vertices = new int[4];
		PartitionTotals totals = new PartitionTotals(0);
		Set[] sets = new Set[workers];
		for (int i = 0; i < workers; i++) {
			sets[i] = Collections.newSetFromMap(new IdentityHashMap<>());
		}
		// Both lists go through the same sets and totals, so the extra batches add to the main
		// ones.
		partition(batches, lists, workers, items, vertices, totals, sets, RenderConfig.partitionWidth, RenderConfig.partitionHeight);
		partition(extraBatches, lists, workers, items, vertices, totals, sets, RenderConfig.partitionWidth, RenderConfig.partitionHeight);
		batchItemCount = totals.items;
		batchVertexCount = totals.vertices;
		batchDrawCount = totals.batches;
		EventBus.itemsPerWorker = items;
		EventBus.verticesPerWorker = vertices;
		return lists;
	}
}
