/*
 * Holds the movement and render state of a walking entity: a tile history with the newest tile at
 * index 0, a fine world position at 128 units per tile, eleven snapshot fields, and a queue of
 * timed moves. step and moveTo push tiles onto the history, applyOffset rebases it, and saveState,
 * copyStateTo and loadState move the snapshot fields to and from GameHost objects. renderModel
 * lets the superclass fill pendingFrames, then draws each part with its own key while temporarily
 * swapping TerrainRenderer's active terrain and layer.
 */
package app.entity;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

import client.AtlasCacheEntry;
import client.GameHost;
import client.Model;
import anim.cache.Animable;
import anim.cache.SeqFrameSet;

import java.util.LinkedList;

/**
 * Base class for entities that walk along a tile path.
 */
public abstract class Mobile extends Animable {

	public long targetId = -1L;
	public final int ownerId = -1;

	/** Absolute fine position in sub-tile units (tile * 128). */
	public int worldX;
	public int worldY;

	public int level;
	public int animFrame = 0;
	public int animSpeed = 0;
	public int moveTimer = 0;
	public int waitTicks;


	public boolean walking = false;

	public String name;

	public int overlay;

	public boolean flagged;

	public int pathLength;

	/**
	 * Tile history, newest at index 0; pathLength counts the older entries and is capped at 24, so
	 * index pathLength never passes the last slot.
	 */
	public final int[] historyX = new int[25];
	public final int[] historyY = new int[25];

	public int attackTarget = -1;
	public int followTarget = -1;
	public int interactTarget = -1;
	public int effectId = -1;
	public int faceDir;
	public int moveStep;
	public int stateId = -1;
	public int pathTarget = -1;

	public int respawnTime = -1000;
	public int walkSpeed = 100;
	public int tickScale = 1;
	public boolean frozen = false;


	/**
	 * Per-slot flag set by step's backtrack argument and shifted along with historyX and historyY.
	 */
	public final boolean[] backtracked = new boolean[25];
	public int turnDir;
	public int lastNode = -1;
	public int facing;
	public double speedMult = 1.0D;
	public int runSpeed;
	public int moveMode;
	public int shiftX;
	public int shiftTargetX;
	public int shiftY;
	public int shiftTargetY;
	public int tileSize = 32;
	public int messageTicks = 200;
	public double moveScale;
	public double turnRate;
	public double zoomRate;
	public double weight;
	public int skillLevel;
	public int tagCount;
	public int hitValue;
	public int hitType;
	public int currentAnim;
	public int currentAnimFrame;
	public int currentAnimDelay;
	public int currentAnimLoops;
	public int effectFrame;
	public int effectDelay;
	public int idleAnim;
	public int walkAnim;
	public int runAnim;
	public int turnAnim;
	public int height;
	public int offsetX;
	public int offsetY;
	public int pushTicks;
	public int pullTicks;
	public boolean locked;
	public int queueHead = -1;
	public int queueTail = -1;
	public int queueMid = -1;
	public int queueLast = -1;
	/**
	 * Pending moves from queueMove; only the untimed mode caps it, at 4 entries.
	 */
	public final LinkedList<QueuedMove> queuedMoves = new LinkedList<QueuedMove>();

	/**************************************************************************************
	 * Render/path state
	 **************************************************************************************/

	/** history of saved movement states */
	public final LinkedList<GameHost> path = new LinkedList<GameHost>();

	/** model parts collected during renderModel() */
	public final LinkedList<Model> pendingFrames = new LinkedList<Model>();

	public boolean dirty = false;
	public int dropCount = 0;
	public boolean hidden;

	/**************************************************************************************
	 * Public entry point
	 **************************************************************************************/

	@Override
	public final void renderModel(int cameraX, int cameraY, int cameraZ,
								  int yawSin, int yawCos,
								  int pitchSin, int pitchCos,
								  int lightSin, int lightCos,
								  int renderX, int renderY, int renderZ,
								  long slotMask) {
		// Gather model parts from Animable first
		pendingFrames.clear();
		// pendingFrames was just cleared, so only parts added during this call are drawn below.
		super.renderModel(cameraX, cameraY, cameraZ, yawSin, yawCos, pitchSin, pitchCos,
				lightSin, lightCos, renderX, renderY, renderZ, slotMask);

		// Render all collected frame models
		if (pendingFrames.isEmpty()) return;

		// Counts parts actually drawn, skipping nulls, and stands in as the layer for parts with a
		// negative sortIndex.
		int counter = 0;
		for (Model part : pendingFrames) {
			if (part == null) continue;

			part.drawn = true;
			part.drawMode = 1;

			// Only the low 4 bits of layer enter the key, so layers 1 and 17 collide; the slot
			// mask keeps bits 14 to 31, so 0x12345678 becomes 0x12344000.
			int layer = part.sortIndex < 0 ? counter : part.sortIndex;

			// Render key: upper bits of the slot mask, part id, layer index and flag bit 54
			long key = (slotMask & 0xFFFF_C000L)
					| ((long)(part.slotId & 0xFFFFL) << 32)
					| ((long)(layer & 0xF) << 48)
					| (1L << 54);

			// Parts with their own state render with it; others render one layer above their index
			var savedContext = TerrainRenderer.activeTerrain;
			int savedLayer = TerrainRenderer.activeLayer;
			GameHost state = part.state;
			// The key was built before the increment, so a stateless part with sortIndex -1 at
			// counter 2 is keyed as layer 2 but drawn with active layer 3; parts with a state draw
			// at layer 0.
			if (state != null) {
				TerrainRenderer.activeTerrain = state;
				TerrainRenderer.activeLayer = Math.max(0, 0);
			} else {
				layer++;
				TerrainRenderer.activeLayer = Math.max(0, layer);
			}
			try {
				part.renderPart(
						cameraX, cameraY, cameraZ,
						yawSin, yawCos,
						pitchSin, pitchCos,
						lightSin, lightCos,
						renderX, renderY,
						key,
						0,
						true
				);
			} finally {
				// Restored in finally so a throwing part does not leave its terrain or layer
				// active for the next part or later rendering.
				TerrainRenderer.activeTerrain = savedContext;
				TerrainRenderer.activeLayer = Math.max(0, savedLayer);
			}
			counter++;
		}
	}

	/**************************************************************************************
	 * Helpers
	 **************************************************************************************/

	/** Appends a snapshot of the current movement state to the path. */
	public final void saveState() {
		// saveState, copyStateTo and loadState list the same eleven fields; a field added to one
		// must be added to all three or snapshots lose it.
		GameHost saved = new GameHost();
		saved.moveMode = moveMode;
		saved.turnDir = turnDir;
		saved.lastNode = lastNode;
		saved.facing = facing;
		saved.runSpeed = runSpeed;
		saved.stateId = stateId;
		saved.hidden = hidden;
		saved.turnRate = turnRate;
		saved.zoomRate = zoomRate;
		saved.locked = locked;
		saved.weight = weight;
		path.add(saved);
	}

	public final void applyOffset(boolean clearOnly) {
		if (clearOnly && (offsetX != 0 || offsetY != 0)) {
			// Only live history entries, at most all 25 slots, are shifted; fine coordinates move
			// 128 units per tile, so offsetX 2 lowers worldX by 256.
			int len = Math.min(historyX.length, Math.max(0, pathLength) + 1);
			for (int i = 0; i < len; i++) {
				historyX[i] -= offsetX;
				historyY[i] -= offsetY;
			}
			worldX -= offsetX * 128;
			worldY -= offsetY * 128;
			if (this instanceof Player && (pushTicks > 0 || pullTicks > 0)) {
				shiftX -= offsetX;
				shiftTargetX -= offsetY;
				shiftY -= offsetX;
				shiftTargetY -= offsetY;
			}
		}
		// Cleared on both paths, so with clearOnly false any pending offset is discarded without
		// moving the entity.
		offsetX = 0;
		offsetY = 0;
	}

	public final LinkedList<GameHost> copyPath() {
		LinkedList<GameHost> out = new LinkedList<GameHost>();
		// The snapshots themselves are shared with path, not copied, so changing one is visible
		// through both lists.
		for (int i = 0; i < path.size(); i++) out.add(path.get(i));
		return out;
	}


	public abstract boolean canMove();

	public final void step(int direction, boolean backtrack) {
		// Direction values outside 0 to 7 leave the tile unchanged but still push it as a new
		// history entry.
		int nextX = historyX[0];
		int nextY = historyY[0];

		if (direction == 0) { nextX--; nextY++; } // NW
		if (direction == 1) { nextY++; }          // N
		if (direction == 2) { nextX++; nextY++; } // NE
		if (direction == 3) { nextX--; }          // W
		if (direction == 4) { nextX++; }          // E
		if (direction == 5) { nextX--; nextY--; } // SW
		if (direction == 6) { nextY--; }          // S
		if (direction == 7) { nextX++; nextY--; } // SE

		// A pathTarget whose frame set has priority 1 is dropped whenever the entity moves.
		if (pathTarget != -1 && SeqFrameSet.frames[pathTarget].priority == 1) {
			pathTarget = -1;
		}

		// At the cap the shift below overwrites index 24, so the oldest tile is lost.
		if (pathLength < 24) pathLength++;

		for (int i = pathLength; i > 0; i--) {
			historyX[i] = historyX[i - 1];
			historyY[i] = historyY[i - 1];
			backtracked[i] = backtracked[i - 1];
		}

		historyX[0] = nextX;
		historyY[0] = nextY;
		backtracked[0] = backtrack;
	}

	public final void loadState(GameHost saved) {
		moveMode = saved.moveMode;
		turnDir = saved.turnDir;
		lastNode = saved.lastNode;
		facing = saved.facing;
		runSpeed = saved.runSpeed;
		stateId = saved.stateId;
		hidden = saved.hidden;
		turnRate = saved.turnRate;
		zoomRate = saved.zoomRate;
		locked = saved.locked;
		weight = saved.weight;
	}

	public final void moveTo(int tileX, int tileY, boolean reset, boolean append) {
		if (pathTarget != -1 && SeqFrameSet.frames[pathTarget].priority == 1) {
			pathTarget = -1;
		}

		// A jump of more than 8 tiles on either axis snaps instead of walking; from (10,10),
		// target (19,10) gives dx 9 and snaps.
		boolean snap = reset;
		if (!snap) {
			int dx = tileX - historyX[0];
			int dy = tileY - historyY[0];
			if (dx < -8 || dx > 8 || dy < -8 || dy > 8) snap = true;
		}

		if (snap) {
			pathLength = 0;
			moveStep = 0;
			waitTicks = 0;
			historyX[0] = tileX;
			historyY[0] = tileY;

			// Centres the entity on its footprint: with tickScale 1, tile 10 gives 10*128+64 =
			// 1344.
			worldX = historyX[0] * 128 + tickScale * 64;
			worldY = historyY[0] * 128 + tickScale * 64;

			pushTicks = 0;
			pullTicks = 0;
			return;
		}

		// Without append, pathLength stays put and the shift still runs, so the new tile pushes
		// out the oldest one instead of lengthening the history.
		if (append) {
			if (pathLength < 24) pathLength++;
		}

		for (int i = pathLength; i > 0; i--) {
			historyX[i] = historyX[i - 1];
			historyY[i] = historyY[i - 1];
			backtracked[i] = backtracked[i - 1];
		}

		historyX[0] = tileX;
		historyY[0] = tileY;
		backtracked[0] = false;
	}

	public final void copyStateTo(GameHost out) {
		out.moveMode = moveMode;
		out.turnDir = turnDir;
		out.lastNode = lastNode;
		out.facing = facing;
		out.runSpeed = runSpeed;
		out.stateId = stateId;
		out.hidden = hidden;
		out.turnRate = turnRate;
		out.zoomRate = zoomRate;
		out.locked = locked;
		out.weight = weight;
	}

	public final void queueMove(int packed, int x, int ts) {
		// Low 4 bits hold the direction and the rest the speed: packed 0x23 gives dir 3 and speed
		// 2.
		int dir = packed & 0xf;
		int speed = packed >> 4;
		int adj = 0;
		if (AtlasCacheEntry.timedMoves) {
			int gap = moveTimer - ts;
			moveTimer = ts;
			// Repeated timestamps are spaced out: with moveTimer and ts both 1000, the first move
			// gets delay 1143 and moveTimer 1069, the second sees gap 69, gets delay 1189 and
			// resets moveTimer to 1000. A negative gap adds nothing.
			if (gap == 0) {
				adj = 23;
				moveTimer += 69;
			} else if (gap >= 0) {
				adj = gap;
			}
			queuedMoves.add(new QueuedMove(x, dir, ts + 120 + adj, speed));
		} else {
			// Keeps at most 4 untimed moves by dropping the oldest before adding.
			if (queuedMoves.size() >= 4) {
				queuedMoves.remove(0);
			}

			queuedMoves.add(new QueuedMove(x, dir, ts + 70, speed));
		}

	}

}
