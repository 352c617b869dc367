/*
 * Builds a map scene on its own and then publishes it to the client. setData stores the region
 * buffers and allocates fresh ground arrays. process runs loadNewLandScape, which creates a
 * WorldController, four Clipping planes and an ObjectManager, and fills them from whole 64-tile
 * regions or from a 13×13 palette of 8-tile chunks. It then runs capped promotion passes over
 * pending placements. sceneReadyToApply turns true once promotion finishes, and apply swaps the
 * built world, clippings and ground arrays into the client.
 */
package com.taldafen.client.util.map;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.ground.Clipping;
import com.taldafen.client.proc.ObjectManager;
import com.taldafen.client.proc.WorldController;
import com.taldafen.client.render.terrain.TerrainRenderer;

import java.lang.reflect.Array;

public class MapLoader {
	/**
	 * Total managePlacements time allowed across all initial promotion passes; reaching it
	 * completes promotion with reason "budget" even while placements are still pending.
	 */
	private static final long EMPS_INITIAL_PROMOTION_WORK_CAP_MS = 500L;
	/**
	 * Pass cap for ordinary regions; constructed regions use 3 instead (see
	 * initialPromotionPassCap).
	 */
	private static final int EMPS_INITIAL_PROMOTION_PASSES = 20;

	/**
	 * Packed region ids, one per buffer index: value >> 8 is region x and the low 8 bits are
	 * region y; each is multiplied by 64 and offset by baseX or baseY to give a local tile origin.
	 */
	private int[] xyArray;

	private int mapRegionX = 0;
	private int mapRegionY = 0;

	/**
	 * Terrain buffers indexed like xyArray; a null entry means that region has no terrain data.
	 */
	private byte[][] mapBytes1;

	/**
	 * Object buffers indexed like xyArray; null entries are skipped during placement.
	 */
	private byte[][] mapBytes2;

	private boolean constructNewRegion;

	/**
	 * Per plane and 13×13 chunk grid, packed source-chunk bits, with -1 marking an empty chunk.
	 */
	private int[][][] paletteBits;

	private int baseX;
	private int baseY;

	private int plane;

	private boolean lowMem;

	/**
	 * Set only when a build completes without an exception; every readiness check requires it.
	 */
	private boolean finished = false;

	private int[][][] pixelHeightGroundArray;
	private byte[][][] byteGroundArray;

	/**
	 * Passed unchanged to placeConstructedRegionObjects.
	 */
	private boolean mode = true;

	private boolean extraFlag = false;

	private boolean finishingStep = false;

	public int getMapRegionX() {
		return mapRegionX;
	}

	public int getMapRegionY() {
		return mapRegionY;
	}

	public boolean isFinishingStep() {
		return finishingStep;
	}

	/**
	 * Returns -1 before any ObjectManager exists, so callers can tell that no build has run from a
	 * count of zero pending.
	 */
	public int pendingVisualPlacementCount() {
		return objectManager != null ? objectManager.pendingPlacementCount() : -1;
	}

	public boolean initialPromotionComplete() {
		return initialPromotionComplete;
	}

	private boolean dumpMode = false;

	private Clipping[] clippings = null;

	private WorldController worldController = null;

	private ObjectManager objectManager = null;

	public MapLoader(Client c) {
		if (debug)
			System.out.println("[MapLoadeer]: init");
		this.c = c;
	}

	/**
	 * Publishing step for a finished build; it dereferences worldController, which only
	 * loadNewLandScape creates.
	 */
	public void apply(Client c) {
		if (debug)
			System.out.println("[MapLoadeer]: apply");

		// Clears the cache on both the new world and the one the client still holds, before the
		// static reference is replaced.
		worldController.clearObj5Cache();
		Client.worldController.clearObj5Cache();

		Client.objectManager = objectManager;

		Client.worldController = worldController;
		c.clippings = clippings;
		c.pixelHeightGroundArray = pixelHeightGroundArray;
		c.byteGroundArray = byteGroundArray;
		// Marks terrain dirty only after the new ground arrays are installed on the client.
		com.taldafen.client.render.terrain.TerrainRenderer.markDirty();
		
		// The loader keeps no reference to the published ground arrays or input buffers; with
		// mapBytes1 null, loadNewLandScape does nothing until setData is called again.
		pixelHeightGroundArray = null;
		byteGroundArray = null;
		xyArray = null;
		mapBytes1 = null;
		mapBytes2 = null;
	}

	private Client c = null;

	private boolean reloadStep;

	private boolean debug = false;

	/**
	 * Only sets a flag. process checks it on entry and the promotion loop checks it between
	 * passes, so a build already inside loadNewLandScape runs to its end.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Stricter than sceneReadyToApply: it waits until ObjectManager reports every object loaded,
	 * and logs progress at most every 2 seconds while waiting.
	 */
	public boolean allObjectsLoaded() {
		if (!isFinished() || objectManager == null) {
			return false;
		}
		if (objectManager.areAllObjectsLoaded()) {
			return true;
		}
		long now = System.currentTimeMillis();
		if (now - lastWaitLog > 2000L) {
			lastWaitLog = now;
			System.out.println("[MapLoader] waitingForObjects elapsed=" + (now - started)
					+ "ms pending=" + objectManager.pendingPlacementCount()
					+ " clippings=" + objectManager.clippingsFinished());
		}
		return false;
	}

	/**
	 * Ready when the build finished, the ObjectManager placed its initial scene and initial
	 * promotion completed; placements may still be pending at that point. Waiting is logged at
	 * most once a second, and the ready line only once.
	 */
	public boolean sceneReadyToApply() {
		if (!isFinished() || objectManager == null) {
			return false;
		}
		if (!objectManager.initialScenePlaced()) {
			return false;
		}
		if (!initialPromotionComplete) {
			long now = System.currentTimeMillis();
			if (now - lastWaitLog > 1000L) {
				lastWaitLog = now;
				System.out.println("[MapLoader] waitingInitialPromotion elapsed=" + (now - started)
						+ "ms passes=" + initialPromotionPasses + " workMs=" + initialPromotionWorkMillis
						+ " pending=" + objectManager.pendingPlacementCount()
						+ " clippings=" + objectManager.clippingsFinished()
						+ " empsSceneBuilder=true");
			}
			return false;
		}
		if (!sceneReadyLogged) {
			sceneReadyLogged = true;
			int pending = objectManager.pendingPlacementCount();
			System.out.println("[MapLoader] sceneReady pendingVisualPlacements=" + pending
					+ " initialPasses=" + initialPromotionPasses + " initialWorkMs=" + initialPromotionWorkMillis
					+ " elapsed=" + (System.currentTimeMillis() - started) + "ms empsInitialPromotion=true empsPostPublishDrain=true");
		}
		return true;
	}

	/**
	 * Same conditions as sceneReadyToApply, with no logging.
	 */
	public boolean sceneReadyForModelJobs() {
		return finished && objectManager != null && objectManager.initialScenePlaced() && initialPromotionComplete;
	}

	private boolean cancelled = false;

	/**
	 * Set when the loader is constructed, so the elapsed times in the logs count from
	 * construction, not from setData.
	 */
	private long started = System.currentTimeMillis();

	private boolean sceneReadyLogged = false;

	private int initialPromotionPasses = 0;

	private long initialPromotionWorkMillis = 0L;

	private boolean initialPromotionComplete = false;

	private long lastInitialPromotionLog = 0L;

	/**
	 * Shared throttle for the waiting logs of allObjectsLoaded and sceneReadyToApply.
	 */
	private long lastWaitLog = 0L;

	/**
	 * Returns false only once cancelled; true means the caller should keep calling. The first call
	 * runs the whole build synchronously and then the promotion window in the same call.
	 */
	public boolean process() {
		if (cancelled) {
			return false;
		}
		if (!isFinished()) {
			loadNewLandScape();
			// A build that threw leaves finished false, so the next call runs loadNewLandScape
			// again from scratch.
			if (cancelled || !isFinished() || objectManager == null) {
				return true;
			}
		}
		if (objectManager == null) {
			return true;
		}
		runInitialPromotionWindow();
		return true;
	}

	/**
	 * Runs passes back to back and paces each to about 15 ms: a 4 ms pass is followed by an 11 ms
	 * sleep, and a 12 ms pass by the 5 ms minimum. It stops when promotion completes, a pass made
	 * no progress, a cap is hit, or the thread is interrupted.
	 */
	private void runInitialPromotionWindow() {
		while (!initialPromotionComplete && !cancelled) {
			int passesBefore = initialPromotionPasses;
			long passStarted = System.currentTimeMillis();
			runInitialPromotionPass();
			// An unchanged pass count means the pass returned early, for example before the
			// initial scene was placed, so looping again would only spin.
			if (initialPromotionComplete || initialPromotionPasses == passesBefore) {
				break;
			}
			if (initialPromotionPasses >= initialPromotionPassCap()
					|| initialPromotionWorkMillis >= EMPS_INITIAL_PROMOTION_WORK_CAP_MS) {
				break;
			}
			long elapsed = System.currentTimeMillis() - passStarted;
			long sleep = 15L - elapsed;
			try {
				Thread.sleep(Math.max(5L, sleep));
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * One promotion step. It completes with "empty" when nothing is pending, and with "budget"
	 * when a cap was already reached. Otherwise it runs managePlacements once, adds the time to
	 * the work total, and may then complete. Example: with the 20-pass cap and 130 ms per pass,
	 * work reaches 520 ms at pass 4 and ends with "budget".
	 */
	private void runInitialPromotionPass() {
		if (initialPromotionComplete || objectManager == null) {
			return;
		}
		if (!objectManager.initialScenePlaced()) {
			return;
		}
		int pendingBefore = objectManager.pendingPlacementCount();
		if (pendingBefore <= 0 || objectManager.areAllObjectsLoaded()) {
			completeInitialPromotion("empty", pendingBefore);
			return;
		}
		if (initialPromotionPasses >= initialPromotionPassCap()
				|| initialPromotionWorkMillis >= EMPS_INITIAL_PROMOTION_WORK_CAP_MS) {
			completeInitialPromotion("budget", pendingBefore);
			return;
		}
		// This local shadows the field of the same name; the field keeps the loader's creation
		// time used by the logs.
		long started = System.currentTimeMillis();
		objectManager.managePlacements(c, worldController, clippings, true);
		long elapsed = System.currentTimeMillis() - started;
		initialPromotionPasses++;
		initialPromotionWorkMillis += elapsed;
		int pendingAfter = objectManager.pendingPlacementCount();
		boolean done = pendingAfter <= 0 || objectManager.areAllObjectsLoaded()
				|| initialPromotionPasses >= initialPromotionPassCap()
				|| initialPromotionWorkMillis >= EMPS_INITIAL_PROMOTION_WORK_CAP_MS;
		if (done) {
			// "ready" takes priority when placements drained, even if a cap was hit in the same
			// pass.
			completeInitialPromotion(pendingAfter <= 0 || objectManager.areAllObjectsLoaded() ? "ready" : "budget", pendingAfter);
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastInitialPromotionLog > 1000L) {
			lastInitialPromotionLog = now;
			System.out.println("[MapLoader] initialPromotion pass=" + initialPromotionPasses
					+ " workMs=" + initialPromotionWorkMillis
					+ " pendingBefore=" + pendingBefore
					+ " pendingAfter=" + pendingAfter
					+ " empsPassCap=" + initialPromotionPassCap()
					+ " complete=false empsSceneBuilder=true");
		}
	}

	/**
	 * Constructed regions get 3 passes instead of 20; the 500 ms work cap applies to both.
	 */
	private int initialPromotionPassCap() {
		return constructNewRegion ? 3 : EMPS_INITIAL_PROMOTION_PASSES;
	}

	/**
	 * Sets the flag that unblocks sceneReadyToApply and sceneReadyForModelJobs. Its only caller
	 * checks the flag first, so this runs at most once per loader.
	 */
	private void completeInitialPromotion(String reason, int pending) {
		initialPromotionComplete = true;
		System.out.println("[MapLoader] initialPromotion complete reason=" + reason
				+ " passes=" + initialPromotionPasses
				+ " workMs=" + initialPromotionWorkMillis
				+ " pending=" + pending
				+ " empsPassCap=" + initialPromotionPassCap()
				+ " empsWorkCapMs=" + EMPS_INITIAL_PROMOTION_WORK_CAP_MS
				+ " constructNewRegion=" + constructNewRegion
				+ " empsSceneBuilder=true");
	}

	/**
	 * Must precede process. Stores the inputs and allocates new 5×105×105 height and 5×104×104
	 * ground arrays, which the build fills and apply hands to the client.
	 */
	public void setData(boolean reloadStep, boolean dumpMode, boolean finishingStep, byte[][] mapBytes1, byte[][] mapBytes2, int[][][] pixelHeightGroundArray, boolean constructNewRegion, int[] xyArray, int baseX, int baseY, int mapRegionX, int mapRegionY, int[][][] paletteBits, int plane, boolean lowMem, boolean extraFlag, byte[][][] byteGroundArray) {
		if (debug)
			System.out.println("[MapLoadeer]: data");
		this.reloadStep = reloadStep;
		this.dumpMode = dumpMode;
		this.finishingStep = finishingStep;
		this.mapBytes1 = mapBytes1;
		this.mapBytes2 = mapBytes2;
		this.constructNewRegion = constructNewRegion;
		this.xyArray = xyArray;
		this.baseX = baseX;
		this.baseY = baseY;
		this.mapRegionX = mapRegionX;
		this.mapRegionY = mapRegionY;
		this.paletteBits = paletteBits;
		this.plane = plane;
		this.lowMem = lowMem;
		this.extraFlag = extraFlag;
		this.pixelHeightGroundArray = (int[][][]) Array.newInstance(int.class, 5, 105, 105);
		this.byteGroundArray = (byte[][][]) Array.newInstance(byte.class, 5, 104, 104);
	}

	/**
	 * Runs the whole build synchronously. A reload reuses any existing ObjectManager and only
	 * places objects. Otherwise a new ObjectManager loads terrain and objects per 64×64 region or
	 * per 8×8 palette chunk, and then prepares floor data.
	 */
	public void loadNewLandScape() {
		// Without data there is nothing to build, and finished stays false.
		if (mapBytes1 == null) return;
		long buildStarted = System.currentTimeMillis();
		// These counts are used only in the log lines.
		int terrainRegions = countNonNull(mapBytes1);
		int objectRegions = countNonNull(mapBytes2);
		System.out.println("[MapLoader] sceneBuildStart region=(" + mapRegionX + "," + mapRegionY
				+ ") base=(" + baseX + "," + baseY + ") construct=" + constructNewRegion
				+ " reload=" + reloadStep
				+ " terrainRegions=" + terrainRegions + " objectRegions=" + objectRegions
				+ " empsWorkerSceneBuilder=true");
		if (debug)
			System.out.println("[MapLoader]: load");
		worldController = new WorldController(pixelHeightGroundArray);
		clippings = new com.taldafen.client.model.ground.Clipping[4];
		for (int j = 0; j < 4; j++) {
			clippings[j] = new com.taldafen.client.model.ground.Clipping(j);
		}
		// Runs before any object placement in both paths.
		c.loadCustomMapObjects();
		// The reload path skips terrain loading and floor preparation. Object buffers are placed
		// twice, with method174 called between the two passes for regions that lack terrain.
		if (reloadStep) {
			if (objectManager == null) {
				objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
				ObjectManager.anInt131 = plane;
			}
			worldController.initToReload();
			int regionCount = mapBytes1.length;
			for (int index = 0; index < regionCount; index++) {
				byte[] objectData = mapBytes2[index];
				if (objectData != null) {
					// Example: entry 0x3232 is region (50, 50); with baseX 3136 this gives 50 * 64
					// - 3136 = 64.
					int regionX = (xyArray[index] >> 8) * 64 - baseX;
					int regionY = (xyArray[index] & 0xff) * 64 - baseY;
					objectManager.placeRegionObjects(regionX, clippings, regionY, worldController, objectData, Model.DEFAULT_POOL);
				}
			}
			for (int index = 0; index < regionCount; index++) {
				int regionX = (xyArray[index] >> 8) * 64 - baseX;
				int regionY = (xyArray[index] & 0xff) * 64 - baseY;
				byte[] terrainData = mapBytes1[index];
				// Applies only to regions with no terrain buffer while mapRegionY is below 800.
				if (terrainData == null && mapRegionY < 800)
					objectManager.method174(regionY, 64, 64, regionX);
			}
			for (int index = 0; index < regionCount; index++) {
				byte[] objectData = mapBytes2[index];
				if (objectData != null) {
					int regionX = (xyArray[index] >> 8) * 64 - baseX;
					int regionY = (xyArray[index] & 0xff) * 64 - baseY;
					objectManager.placeRegionObjects(regionX, clippings, regionY, worldController, objectData, Model.DEFAULT_POOL);
				}
			}
			finished = true;
			System.out.println("[MapLoader] sceneBuildFinish region=(" + mapRegionX + "," + mapRegionY + ") elapsedMs="
					+ (System.currentTimeMillis() - buildStarted) + " reload=true empsWorkerSceneBuilder=true");
			return;
		}
		try {
			// An exception anywhere in the main build is printed and abandons it with finished
			// still false.
			worldController.initToNull(3);
			objectManager = new ObjectManager(byteGroundArray, pixelHeightGroundArray);
			ObjectManager.anInt131 = plane;
			int regionCount = mapBytes1.length;
			if (!constructNewRegion) {
				for (int index = 0; index < regionCount; index++) {
					byte[] terrainData = mapBytes1[index];
					if (terrainData != null) {
						int regionX = (xyArray[index] >> 8) * 64 - baseX;
						int regionY = (xyArray[index] & 0xff) * 64 - baseY;
						// For mapRegionX 56 and mapRegionY 59, the last tile arguments are (56 -
						// 6) * 8 = 400 and (59 - 6) * 8 = 424.
						objectManager.loadRegion(terrainData, regionY, regionX, (mapRegionX - 6) * 8, (mapRegionY - 6) * 8, clippings);
					}
				}
				for (int index = 0; index < regionCount; index++) {
					int regionX = (xyArray[index] >> 8) * 64 - baseX;
					int regionY = (xyArray[index] & 0xff) * 64 - baseY;
					byte[] terrainData = mapBytes1[index];
					if (terrainData == null && mapRegionY < 800)
						objectManager.method174(regionY, 64, 64, regionX);
				}

				for (int index = 0; index < regionCount; index++) {
					byte[] objectData = mapBytes2[index];
					if (objectData != null) {
						int regionX = (xyArray[index] >> 8) * 64 - baseX;
						int regionY = (xyArray[index] & 0xff) * 64 - baseY;
						objectManager.placeRegionObjects(regionX, clippings, regionY, worldController, objectData, Model.DEFAULT_POOL);
					}
				}
			}

			// Constructed maps assemble, per plane, a 13×13 grid of 8×8-tile chunks; each chunk
			// names the source chunk it copies in packed bits.
			if (constructNewRegion) {
				for (int p = 0; p < 4; p++) {
					for (int x = 0; x < 13; x++) {
						for (int y = 0; y < 13; y++) {
							int chunkBits = paletteBits[p][x][y];
							if (chunkBits != -1) {
								// Bit layout: source plane in bits 24-25, rotation in bits 1-2,
								// chunk x in bits 14-23, chunk y in bits 3-13.
								int plane = chunkBits >> 24 & 0x3;
								int rotation = chunkBits >> 1 & 0x3;
								int chunkX = chunkBits >> 14 & 0x3ff;
								int chunkY = chunkBits >> 3 & 0x7ff;
								// Uses the same packing as xyArray. Chunk (402, 410) lies in
								// region (50, 51) = 0x3233, two chunks in on each axis, so its
								// tile offset inside that region is (16, 16).
								int mapRegion = (chunkX / 8 << 8) + chunkY / 8;

								for (int i = 0; i < xyArray.length; i++) {
									if (xyArray[i] == mapRegion && mapBytes1[i] != null) {
										objectManager.constructRegion(plane, rotation, clippings, x * 8, (chunkX & 0x7) * 8, mapBytes1[i], (chunkY & 0x7) * 8, p, y * 8);
										// Only the first matching terrain buffer is used.
										break;
									}
								}
							}
						}
					}
				}
				for (int x = 0; x < 13; x++) {
					for (int y = 0; y < 13; y++) {
						// Only plane 0 is checked; each empty chunk covers the 8×8 tile area
						// starting at (x * 8, y * 8).
						if (paletteBits[0][x][y] == -1) {
							objectManager.method174(y * 8, 8, 8, x * 8);
						}
					}
				}
				for (int p = 0; p < 4; p++) {
					for (int x = 0; x < 13; x++) {
						for (int y = 0; y < 13; y++) {
							int chunkBits = paletteBits[p][x][y];
							if (chunkBits != -1) {
								int plane = chunkBits >> 24 & 0x3;
								int rotation = chunkBits >> 1 & 0x3;
								int chunkX = chunkBits >> 14 & 0x3ff;
								int chunkY = chunkBits >> 3 & 0x7ff;
								int mapRegion = (chunkX / 8 << 8) + chunkY / 8;
								for (int i = 0; i < xyArray.length; i++) {
									if (xyArray[i] == mapRegion && mapBytes2[i] != null) {
										objectManager.placeConstructedRegionObjects(clippings, worldController, plane, x * 8, (chunkY & 0x7) * 8, p, mapBytes2[i], (chunkX & 0x7) * 8, rotation, y * 8, mode, Model.DEFAULT_POOL);
									}
								}
							}
						}
					}
				}
			}
			// Runs after all terrain and object placement for both region and palette builds.
			objectManager.prepareFloorData(clippings, worldController);

			int effectivePlane = ObjectManager.anInt145;

			if (effectivePlane > plane)
				effectivePlane = plane;
			if (effectivePlane < plane - 1)
				effectivePlane = plane - 1;

			// In low-memory mode the world gets ObjectManager.anInt145; otherwise it always gets
			// 0.
			if (lowMem) {
				worldController.method275(ObjectManager.anInt145);
			} else {
				worldController.method275(0);
			}

			// Region bounds around the map centre; currently unused
			int minRegionX = (mapRegionX - 6) / 8 - 1;
			int maxRegionX = (mapRegionX + 6) / 8 + 1;
			int minRegionY = (mapRegionY - 6) / 8 - 1;
			int maxRegionY = (mapRegionY + 6) / 8 + 1;
			boolean extraFlag = this.extraFlag;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reached only when the build threw nothing; this unblocks promotion in process.
		finished = true;
		System.out.println("[MapLoader] sceneBuildFinish region=(" + mapRegionX + "," + mapRegionY + ") elapsedMs="
				+ (System.currentTimeMillis() - buildStarted) + " construct=" + constructNewRegion
				+ " terrainRegions=" + terrainRegions + " objectRegions=" + objectRegions
				+ " empsWorkerSceneBuilder=true");
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * A null array counts as zero, and null entries are skipped.
	 */
	private static int countNonNull(byte[][] buffers) {
		if (buffers == null) {
			return 0;
		}
		int count = 0;
		for (byte[] buffer : buffers) {
			if (buffer != null) {
				count++;
			}
		}
		return count;
	}

}
