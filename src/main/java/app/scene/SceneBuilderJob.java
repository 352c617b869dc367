/*
 * Builds one map region's scene on a worker, promotes its object placements over a bounded series
 * of passes, and then either swaps the result into the GameClient globals or frees it. The worker
 * calls promoteObjects repeatedly: the first call runs buildScene, and later calls continue
 * promotion until it returns false. publishStatus turns the mutable fields into an immutable
 * PromotionStatus, and tryApply succeeds only once that snapshot says ready. requestCancel can
 * come at any point; the claimed flag lets only one of apply and cancel win, and dispose does
 * nothing once the scene is applied or already disposed.
 */
package app.scene;

import app.input.SystemInfo;

import app.render.Entity;

import app.render2.Camera;
import app.render2.SceneObjectManager;

import app.journal.GameClient;
import app.journal.WeightedLruCache;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainSync;
import com.alrevia.obmedex.client.render.terrain.GridMath;

import world.TerrainTile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SceneBuilderJob {
	// diagnostics
	/** Coarse stage indicator naming the current build step. */
	public volatile String stage = "queued on scene worker";
	/** Wall-clock at the last stage change. */
	public volatile long stageStartMs = System.currentTimeMillis();
	/** Set once the cancel task has been submitted. */
	public final AtomicBoolean submitted = new AtomicBoolean(false);
	/** Claimed once, either by the scene swap or by cancellation. */
	public final AtomicBoolean claimed = new AtomicBoolean(false);
	/** Latest promotion status. */
	public volatile PromotionStatus status = new PromotionStatus(false, false, false, -1);
	/**
	 * Always true; passed to placeConstructedMaps when a constructed region is decoded.
	 */
	public final boolean constructed = true;
	public boolean buildStarted = false;
	public GameClient world = null;
	public boolean sceneBuilt = false;
	/**
	 * regionX and regionY must still match GameClient's current map region, or tryApply refuses
	 * the job.
	 */
	public int baseX, baseY, regionX = 0, regionY = 0;
	public Entity[] entities = null;
	public int[] heightMap;
	public int[][][] constructedCells;
	public Camera scene = null;
	public MapRegionLoader terrainBuilder = null;
	public SceneObjectManager visualPlacements = null;
	public byte[][] terrainData, objectData;
	public boolean constructNewRegion;
	public boolean fullRegionReload;
	public boolean requireDestination;
	/**
	 * Volatile so the promotion loop sees a cancel set by requestCancel; every stage of
	 * promoteObjects checks it and disposes.
	 */
	public volatile boolean cancelled = false;
	public boolean sceneApplied;
	public boolean disposed;
	public final long createdMs = System.currentTimeMillis();
	public boolean readyLogged = false;

	public int[][][] objectLayout;
	public byte[][][] terrainCache;
	public int visualGeneration;
	/**
	 * promotionPasses counts tryDraw passes and promotionWorkMs their summed time, including the
	 * pauses between passes; they are limited by promotionBudget and by the 500 ms cap in
	 * promoteObjects.
	 */
	public int promotionPasses = 0;
	public long promotionWorkMs = 0L;
	public boolean initialPromotionDone = false;
	/**
	 * Throttles the per-pass progress log to at most one line per second.
	 */
	public long lastLogMs;

	public SceneBuilderJob(GameClient world) {
		this.world = world;
	}

	/** Swaps the built scene in when the job is still current for its world and region. */
	public final boolean tryApply(final GameClient expectedWorld) {
		// Every check must pass before claimed is taken: ready status, no cancel or disposal, not
		// yet applied, still the current job for this world and region, and all three built parts
		// present. The compareAndSet comes last, so a failed check never claims the job, and a
		// cancel that already claimed it makes this return false.
		if (!this.status.ready || this.cancelled || this.disposed
				|| this.sceneApplied
				|| GameClient.activeSceneJob != this || this.world != expectedWorld
				|| this.regionX != GameClient.mapRegionX || this.regionY != GameClient.mapRegionY
				|| this.scene == null || this.terrainBuilder == null
				|| this.visualPlacements == null
				|| !this.claimed.compareAndSet(false, true)) {
			return false;
		}
		final Camera oldView = GameClient.activeScene;
		final MapRegionLoader oldTerrain = GameClient.activeTerrainBuilder;
		final Camera newView = this.scene;
		// Visual pages are rejected by throwing rather than returning false, and by this point the
		// job is already claimed.
		if (newView.visualPage) {
			throw new IllegalStateException("Visual map pages cannot own gameplay");
		}
		// The new camera is activated and its pending change list emptied before it becomes the
		// active scene.
		newView.active = true;
		newView.ownsGameplay = true;
		newView.released = false;
		newView.pendingChanges.clear();
		GameClient.activeTerrainBuilder = this.terrainBuilder;
		GameClient.activePlacements = this.visualPlacements;
		GameClient.activeScene = this.scene;
		this.world.sceneEntities = this.entities;
		this.world.sceneObjectLayout = this.objectLayout;
		this.world.sceneTerrainCache = this.terrainCache;
		// Raising the version and the dirty flags tells GridMath and the terrain atlas that the
		// scene was swapped.
		GridMath.sceneVersion++;
		GridMath.sceneChanged = true;
		TerrainAtlas.terrainPools.resetFlag = true;
		this.sceneApplied = true;
		// The previous camera and terrain builder are retired only after their replacements are
		// installed, so the globals always hold a scene.
		TerrainSync.retire(oldView, oldTerrain, "sceneApply");
		// The large build inputs are dropped after the swap; the scene and builders stay
		// referenced, and sceneApplied stops dispose from freeing what is now live.
		this.objectLayout = null;
		this.terrainCache = null;
		this.heightMap = null;
		this.terrainData = null;
		this.objectData = null;
		return true;
	}

	/** Marks the job cancelled and queues its disposal on the game executor. */
	public final void requestCancel() {
		// claimed is set first so any later tryApply fails its compareAndSet, and cancelled is
		// volatile so the running promotion loop sees it.
		if (!this.claimed.compareAndSet(false, true)) {
			return;
		}
		this.cancelled = true;
		// submitted ensures at most one disposal task is queued, however often cancel is called.
		// If the executor is missing, shut down or rejects the task, nothing is queued and
		// disposal falls to the cancelled checks in promoteObjects.
		if (this.submitted.compareAndSet(false, true)) {
			final ExecutorService executor = SystemInfo.gameExecutor;
			if (executor != null && !executor.isShutdown()) {
				try {
					SystemInfo.gameExecutor.execute(new TaskRunnable(0, this));
				} catch (RuntimeException ignored) {
				}
			}
		}
	}

	public final void logInitialPromotion(final String reason, final int pending) {
		// Setting initialPromotionDone ends the promotion loop and lets publishStatus report
		// ready; the logged work cap is the same 500 ms limit that promoteObjects checks.
		this.initialPromotionDone = true;
		System.out.println("[SceneBuilderJob] initialPromotion complete reason="
			+ reason + " passes=" + this.promotionPasses + " workMs="
			+ this.promotionWorkMs + " pending=" + pending
			+ " obmedexPassCap=" + this.promotionBudget()
			+ " obmedexWorkCapMs=500"
			+ " constructNewRegion=" + this.constructNewRegion
			+ " fullRegionReload=" + this.fullRegionReload
			+ " obmedexSceneBuilder=true");
	}

	/** Builds the terrain and scene graph for this job's region. */
	public final void buildScene() {
		final long sceneBuildStartedMs = System.currentTimeMillis();
		// Only non-null region arrays are counted, so missing terrainData or objectData logs as
		// zero regions.
		final int terrainEntries = this.terrainData == null ? 0 : countNonNullEntries(this.terrainData);
		final int objectEntries = this.objectData == null ? 0 : countNonNullEntries(this.objectData);
		System.out.println("[SceneBuilderJob] sceneBuildStart region=("
			+ this.regionX + "," + this.regionY + ") base=(" + this.baseX + ","
			+ this.baseY + ") construct=" + this.constructNewRegion
			+ " terrainRegions=" + terrainEntries + " objectRegions="
			+ objectEntries + " obmedexWorkerSceneBuilder=true");

		final long clearStartedNs = System.nanoTime();
		LocDefinition.resetCaches(true);

		final WeightedLruCache definitionCache = LocDefinition.definitionCache;
		if (definitionCache != null) {
			synchronized (definitionCache) {
				definitionCache.cleanThreshold = 0;
				definitionCache.trimByCount();
			}
		}
		final WeightedLruCache cachedModels = LocDefinition.modelCache;
		if (cachedModels != null) {
			synchronized (cachedModels) {
				// Java monitors are reentrant, so locking the same cache again cannot deadlock;
				// the stats snapshot is read while the outer lock is still held.
				synchronized (cachedModels) {
					cachedModels.cleanThreshold = 0;
					cachedModels.trimByCount();
				}
				final long[] stats = cachedModels.getStats();
				System.out.println("[ModelCache] entries=" + stats[0]
					+ " estimatedBytes=" + stats[1]
					+ " budgetBytes=" + stats[2]
					+ " hits=" + stats[3] + " misses=" + stats[4]
					+ " evictions=" + stats[5]
					+ " rejected=" + stats[6]);
			}
		}
		world.resetScene();
		final long prepareNs = System.nanoTime() - clearStartedNs;

		// phase timings, in nanoseconds
		long renderModelNs;
		// Each timing is assigned in both branches below, so all are definitely assigned before
		// the finish log; the constructed-region branch adds onto the zeros set by the else
		// branch.
		long placeTerrainNs;
		long markMissingNs;
		long refreshNs;
		long waterNs;
		long decodeObjectsNs;
		long finishStartedNs;
		long finishEndedNs;
		try {
			setStage("initializing scene");
			scene.initialise(heightMap, terrainData, objectData);
			final long renderModelStartedNs = System.nanoTime();
			scene.buildRenderModel();
			renderModelNs = System.nanoTime() - renderModelStartedNs;
			SceneObjectManager.decodeCount = visualGeneration;

			// A normal region decodes terrain and objects by base coordinates, while a constructed
			// region goes through constructedCells in the next block. Both follow the same order:
			// terrain, missing fill, refresh, water, objects.
			if (!constructNewRegion) {
				setStage("decoding terrain");
				final long phaseStartNs = System.nanoTime();
				terrainBuilder.paintMaps(terrainData,
					heightMap, baseX, baseY, regionX, regionY);
				placeTerrainNs = System.nanoTime() - phaseStartNs;
				final long missingStartedNs = System.nanoTime();
				setStage("filling missing terrain");
				terrainBuilder.markMissingMaps(terrainData,
					heightMap, baseX, baseY, regionY);
				markMissingNs = System.nanoTime() - missingStartedNs;
				final long refreshStartedNs = System.nanoTime();
				setStage("finalizing terrain");
				terrainBuilder.refresh();
				refreshNs = System.nanoTime() - refreshStartedNs;
				final long waterStartedNs = System.nanoTime();
				setStage("applying water heights");
				scene.water.rebuildCells(scene);
				waterNs = System.nanoTime() - waterStartedNs;
				final long objectsStartedNs = System.nanoTime();
				setStage("decoding objects");
				terrainBuilder.placeMaps(objectData,
					heightMap, baseX, baseY);
				decodeObjectsNs = System.nanoTime() - objectsStartedNs;
			} else {
				placeTerrainNs = 0L;
				decodeObjectsNs = 0L;
				refreshNs = 0L;
				waterNs = 0L;
				markMissingNs = 0L;
			}

			if (constructNewRegion) {
				final long phaseStartNs = System.nanoTime();
				setStage("decoding constructed terrain");
				terrainBuilder.paintConstructedMaps(terrainData, heightMap, constructedCells);
				placeTerrainNs += System.nanoTime() - phaseStartNs;
				final long missingStartedNs = System.nanoTime();
				setStage("filling constructed terrain");
				terrainBuilder.markEmptyTiles(constructedCells);
				markMissingNs += System.nanoTime() - missingStartedNs;
				final long refreshStartedNs = System.nanoTime();
				setStage("finalizing constructed terrain");
				terrainBuilder.refresh();
				refreshNs += System.nanoTime() - refreshStartedNs;
				final long waterStartedNs = System.nanoTime();
				setStage("applying water heights");
				scene.water.rebuildCells(scene);
				waterNs += System.nanoTime() - waterStartedNs;
				final long objectsStartedNs = System.nanoTime();
				setStage("decoding constructed objects");
				terrainBuilder.placeConstructedMaps(objectData, heightMap,
					constructedCells, constructed);
				decodeObjectsNs += System.nanoTime() - objectsStartedNs;
			}

			finishStartedNs = System.nanoTime();
			setStage("finalizing scene");
			final Camera terrainSurface = scene;
			// A non-zero refresh mask is turned into the full-refresh flag before the mask is
			// cleared.
			if (terrainSurface.refreshMask != 0) {
				terrainSurface.fullRefresh = true;
			}
			terrainSurface.refreshMask = 0;
			// Any level-0 cell that decoding left null gets a fresh tile, so level 0 has no null
			// tiles when the build ends; higher levels stay as decoded.
			for (int lx = 0; lx < terrainSurface.width; lx++) {
				for (int ly = 0; ly < terrainSurface.length; ly++) {
					TerrainTile[] levelTiles = terrainSurface.tiles[0][lx];
					// create any tile still missing on level 0
					if (levelTiles[ly] == null) {
						levelTiles[ly] = terrainSurface.createTile(0, lx, ly);
					}
				}
			}
			finishEndedNs = System.nanoTime();
		} catch (Exception e) {
			// A failure in any phase records a FAILED stage for diagnostics and is rethrown
			// wrapped with the region, leaving sceneBuilt false.
			this.setStage("FAILED: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			throw new IllegalStateException("Scene build failed for region "
				+ this.regionX + "," + this.regionY, e);
		}
		// sceneBuilt is set only after every phase succeeded; promoteObjects uses it to avoid
		// building twice.
		sceneBuilt = true;
		setStage("initial object promotion");
		System.out.println("[SceneBuilderJob] sceneBuildFinish"
			+ " region=(" + this.regionX + "," + this.regionY + ")"
			+ " elapsedMs="
			+ (System.currentTimeMillis() - sceneBuildStartedMs)
			+ " construct=" + this.constructNewRegion
			+ " terrainRegions=" + terrainEntries
			+ " objectRegions=" + objectEntries
			+ " phaseMs=(prepare=" + prepareNs / 1_000_000L
			+ ",terrain=" + placeTerrainNs / 1_000_000L
			+ ",missing=" + markMissingNs / 1_000_000L
			+ ",floor=" + refreshNs / 1_000_000L
			+ ",objects=" + decodeObjectsNs / 1_000_000L
			+ ",water=" + waterNs / 1_000_000L
			+ ",finalize=" + (finishEndedNs - finishStartedNs + renderModelNs) / 1_000_000L + ")"
			+ " obmedexWorkerSceneBuilder=true");
	}

	/**
	 * Counts non-null rows; an empty outer array gives 0.
	 */
	private static int countNonNullEntries(final byte[][] values) {
		int count = 0;
		for (byte[] value : values) {
			if (value != null) { count++; }
		}
		return count;
	}

	/** Releases the built scene unless it was applied or already disposed. */
	public final synchronized void dispose(final String reason) {
		// An applied scene now belongs to GameClient, and a repeat disposal would release twice,
		// so both cases return early; synchronized stops two disposals from interleaving.
		if (this.sceneApplied || this.disposed) {
			return;
		}
		if (this.scene != null) {
			this.scene.dispose();
		}
		if (this.terrainBuilder != null) {
			this.terrainBuilder.load();
		}
		// With every reference cleared and disposed set, the publishStatus call below reports
		// built false and pending -1.
		this.scene = null;
		this.terrainBuilder = null;
		this.visualPlacements = null;
		this.entities = null;
		this.objectLayout = null;
		this.terrainCache = null;
		this.heightMap = null;
		this.terrainData = null;
		this.objectData = null;
		this.constructedCells = null;
		this.disposed = true;
		System.out.println("[SceneLifecycle] unpublishedPairDisposed reason=".concat(reason));
		this.publishStatus();
	}

	/** Maximum number of initial promotion passes. */
	public final int promotionBudget() {
		// Checked both before and after each pass in promoteObjects, so the loop never runs more
		// passes than this.
		return this.constructNewRegion || this.fullRegionReload ? 3 : 20;
	}

	/** Marks a distinct worker phase. Repeated identical stages keep their original timestamp. */
	public final void setStage(final String newStage) {
		if (newStage.equals(this.stage)) { return; }
		this.stage = newStage;
		this.stageStartMs = System.currentTimeMillis();
	}

	/** Builds the scene if needed, then runs initial promotion passes; returns true while promotion is unfinished. */
	public final boolean promoteObjects() {
		// A cancel seen before building disposes at once and reports no further work.
		if (this.cancelled) {
			this.dispose("cancel-before-build");
			return false;
		}
		if (!this.sceneBuilt) {
			// Without terrainData no build runs, so an unbuilt job goes on to the
			// publishable-scene check below and throws.
			if (this.terrainData != null) {
				// size the load cache to the memory currently free
				final WeightedLruCache loadCache = LocDefinition.loadCache;
				if (loadCache != null) {
					final Runtime rt = Runtime.getRuntime();
					final long maxBytes = rt.maxMemory();
					final long usedBytes = rt.totalMemory() - rt.freeMemory();
					// The quota starts at maxMemory/16 clamped between 4 and 32 MB, then shrinks
					// with free headroom. With 512 MB max it is 32 MB; under 64 MB available it
					// drops to 4 MB, and under 128 MB it halves to 16 MB.
					long loadQuota = Math.max(4L * 1024 * 1024L,
						Math.min(32L * 1024 * 1024L, maxBytes / 16));
					final long availableBytes = Math.max(0L, maxBytes - usedBytes);
					if (availableBytes < maxBytes / 8) { loadQuota = 4L * 1024 * 1024L; }
					else if (availableBytes < maxBytes / 4) {
						loadQuota = Math.max(4L * 1024 * 1024L, loadQuota / 2);
					}
					loadCache.setMaxWeight(loadQuota);
				}
				try { this.buildScene(); }
				finally {
					// The finally restores the 4 MB limit even when buildScene throws, so the
					// larger quota lasts only for the build.
					final WeightedLruCache confinedLoadCache = LocDefinition.loadCache;
					if (confinedLoadCache != null) {
						confinedLoadCache.setMaxWeight(4L * 1024 * 1024L);
					}
				}
			}
			if (this.cancelled) {
				this.dispose("cancel-after-build");
				return false;
			}
			// A build that returns without sceneBuilt or placements is treated as an error, not
			// retried.
			if (!this.sceneBuilt || this.visualPlacements == null) {
				throw new IllegalStateException("Scene builder ended without a publishable scene");
			}
		}
		if (this.visualPlacements == null) {
			return false;
		}
		this.setStage("promoting object placements");
		// The first call starts a pass before the loop, and every iteration starts another before
		// tryDraw.
		if (this.promotionPasses == 0) {
			LocDefinition.beginPass();
		}
		while (!this.initialPromotionDone && !this.cancelled) {
			final SceneObjectManager placements = this.visualPlacements;
			// Breaking here leaves initialPromotionDone false, so the method returns true and
			// promotion resumes on the next call, for example once clippings are placed.
			if (placements == null || this.terrainBuilder == null
				|| !placements.clippingsPlaced) {
				break;
			}
			final int pendingBefore = placements.pendingCount();
			if (this.promotionPasses >= this.promotionBudget()) {
				this.logInitialPromotion("budget", pendingBefore);
				break;
			}
			final long passStartedMs = System.currentTimeMillis();
			LocDefinition.beginPass();
			// A true result from tryDraw ends promotion at once with reason heap-reserve, and only
			// that pass's own time is added.
			final boolean passCompleted = this.terrainBuilder.tryDraw(this.world);
			final long passElapsedMs = System.currentTimeMillis() - passStartedMs;
			this.promotionPasses++;
			final int pendingAfter = this.visualPlacements.pendingCount();
			if (passCompleted) {
				this.promotionWorkMs += passElapsedMs;
				this.logInitialPromotion("heap-reserve", pendingAfter);
				break;
			}
			if (pendingAfter <= 0
				|| this.visualPlacements.areAllObjectsLoaded()) {
				this.logInitialPromotion("ready", pendingAfter);
				break;
			}
			// finish once no chunk around the destination still has pending placements
			destination:
			if (this.requireDestination) {
				final SceneObjectManager destinationPlacements = this.visualPlacements;
				for (int chunkX = 4; chunkX <= 9; chunkX++) {
					for (int chunkY = 4; chunkY <= 9; chunkY++) {
						if (destinationPlacements.hasPendingAt(chunkX, chunkY)) {
							break destination;
						}
					}
				}
				this.logInitialPromotion("destination", pendingAfter);
				break;
			}
			// Once accumulated work passes 500 ms, promotion finishes with reason budget; a cancel
			// breaks without logging and is disposed after the loop.
			if (this.cancelled
				|| this.promotionWorkMs > 500L) {
				if (!this.cancelled) {
					this.logInitialPromotion("budget", pendingAfter);
				}
				break;
			}
			if (this.promotionPasses < this.promotionBudget()) {
				// short pause between passes
				try {
					// The pause is 15 ms minus the pass time, but at least 5 ms: a 3 ms pass
					// sleeps 12 ms and a 12 ms pass sleeps 5. It is skipped once the pass count
					// has reached the budget.
					Thread.sleep(Math.max(5L, 15L - passElapsedMs));
				}
				catch (final InterruptedException ignored) {
					// An interrupt restores the thread's flag and leaves the loop unfinished, so
					// the method returns true.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Work time is measured from the start of the pass, so it includes the sleep.
			this.promotionWorkMs += System.currentTimeMillis()
				- passStartedMs;
			if (this.promotionPasses >= this.promotionBudget()) {
				this.logInitialPromotion("budget", pendingAfter);
				break;
			}
			final long nowMs = System.currentTimeMillis();
			if (nowMs - this.lastLogMs > 1_000L) {
				this.lastLogMs = nowMs;
				System.out.println("[SceneBuilderJob] initialPromotion pass="
					+ this.promotionPasses + " workMs="
					+ this.promotionWorkMs + " pendingBefore="
					+ pendingBefore + " pendingAfter=" + pendingAfter
					+ " obmedexPassCap=" + this.promotionBudget()
					+ " complete=false obmedexSceneBuilder=true");
			}
		}
		if (this.cancelled) {
			this.dispose("cancel-during-promotion");
			return false;
		}
		// True means initial promotion is still unfinished and the caller should invoke this
		// method again.
		return !this.initialPromotionDone;
	}

	/** Publishes a fresh status snapshot and logs the first time the scene is ready. */
	public final void publishStatus() {
		final SceneObjectManager placements = this.visualPlacements;
		// built requires a finished build whose placements still exist and that has not been
		// disposed.
		final boolean built = this.sceneBuilt && placements != null && !this.disposed;
		final int pending = placements == null ? -1 : placements.pendingCount();
		// ready also requires no cancel, placed clippings and finished initial promotion; tryApply
		// refuses the job until this is true.
		final boolean ready = !this.cancelled && built
			&& placements.clippingsPlaced
			&& this.initialPromotionDone;
		final boolean allLoaded = built && placements.areAllObjectsLoaded();
		if (ready && !this.readyLogged) {
			this.readyLogged = true;
			System.out.println("[SceneBuilderJob] sceneReady pendingVisualPlacements="
				+ pending + " initialPasses=" + this.promotionPasses
				+ " initialWorkMs=" + this.promotionWorkMs
				+ " elapsed=" + (System.currentTimeMillis()
					- this.createdMs) + "ms obmedexInitialPromotion=true"
					+ " obmedexPostPublishDrain=true");
		}
		// A new snapshot replaces the volatile field as a whole, so a reader never sees old and
		// new values mixed.
		this.status = new PromotionStatus(this.sceneBuilt, this.initialPromotionDone, ready, pending);
	}

}
