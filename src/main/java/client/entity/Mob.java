/*
 * Tracks a moving unit's trail of tiles and draws the models attached to it. Index 0 of historyX,
 * historyY and isTeleport is the current tile, and stepCount older tiles follow it.
 * updatePositionInternal and moveInDirection push new tiles onto that trail, and
 * appendCurrentFrame shifts the whole trail when a region offset is pending. storeCurrentFrame,
 * copyCurrentFrame and restoreFrame move the same eleven animation and orientation fields between
 * the mob and MobFrame records. renderModel draws each attached model under a packed tree id, and
 * addHitMark queues HitMark entries that carry an expiry cycle.
 */
package client.entity;

import animation.AnimationSequence;
import animation.Renderable;
import app.base.BuildListener;
import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import app.journal.GameClient;
import model.MobFrame;
import app.journal.ModelData;
import app.loop.TextureRaster;
import app.render2.Camera;

import java.util.Iterator;
import java.util.LinkedList;

// Base class for moving world units that keep a walk history and attached models.
public abstract class Mob extends Renderable {

    public int useEndTime;

    public int combatState;

    public int typeId;

    public long teleportTime = -1L;

    public int previousRotation;

    /**
     * Holds the snapshots that storeCurrentFrame appends; copySnapshot hands out a new list that
     * holds the same MobFrame objects.
     */
    public final LinkedList<MobFrame> path = new LinkedList<>();

    public int combatAnimation;

    public final void updatePositionInternal(int destX, int destY, boolean immediate, boolean updateWalkPointer) {
        // Any position change cancels a walk sequence whose priority is 1; -1 in walkFrame means
        // no sequence, which is the constructor default.
        if (walkFrame != -1 && AnimationSequence.sequences[walkFrame].priority == 1)
            walkFrame = -1;
        // A forced move, or a jump of more than 8 tiles on either axis (x from 10 to 19, say), is
        // not walked: the trail collapses to the destination tile alone and interpolation is
        // cleared.
        if (immediate || destX - historyX[0] < -8 || destX - historyX[0] > 8 || destY - historyY[0] < -8
                || destY - historyY[0] > 8) {
            stepCount = 0;
            stepProgress = 0;
            startStepCounter = 0;
            historyX[0] = destX;
            historyY[0] = destY;
            // World coordinates run 128 units per tile and are centred by scale2 * 64, so tile 10
            // with scale2 1 gives 1344.
            worldX = historyX[0] * 128 + scale2 * 64;
            worldY = historyY[0] * 128 + scale2 * 64;
            interpolationStartTicks = 0;
            interpolationEndTicks = 0;
            return;
        }
        // When updateWalkPointer is false the count stays the same, so the shift below overwrites
        // the oldest kept entry instead of growing the trail.
        if (updateWalkPointer) {
            // The cap of 24 keeps index stepCount inside the 25-entry arrays.
            if (stepCount < 24)
                stepCount++;
        }
        // The copy runs from the tail toward the head, so each entry is moved before it is
        // overwritten.
        for (int i = stepCount; i > 0; i--) {
            historyX[i] = historyX[i - 1];
            historyY[i] = historyY[i - 1];
            isTeleport[i] = isTeleport[i - 1];
        }

        historyX[0] = destX;
        historyY[0] = destY;
        // Tiles reached through this method are never marked as teleports.
        isTeleport[0] = false;
    }

    // Takes one step from the current tile in one of eight directions.
    public final void moveInDirection(int direction, boolean teleported) {
        // Direction codes map to (dx, dy) as 0 (-1,+1), 1 (0,+1), 2 (+1,+1), 3 (-1,0), 4 (+1,0), 5
        // (-1,-1), 6 (0,-1) and 7 (+1,-1); any other value keeps the same tile but still pushes a
        // history entry.
        int destX = historyX[0];
        int destY = historyY[0];
        if (direction == 0) {
            destX--;
            destY++;
        }
        if (direction == 1)
            destY++;
        if (direction == 2) {
            destX++;
            destY++;
        }
        if (direction == 3)
            destX--;
        if (direction == 4)
            destX++;
        if (direction == 5) {
            destX--;
            destY--;
        }
        if (direction == 6)
            destY--;
        if (direction == 7) {
            destX++;
            destY--;
        }
        if (walkFrame != -1 && AnimationSequence.sequences[walkFrame].priority == 1)
            walkFrame = -1;
        // Unlike updatePositionInternal, every step grows the trail up to 24 entries, and the new
        // head stores the teleport flag that the caller passes.
        if (stepCount < 24)
            stepCount++;
        for (int i = stepCount; i > 0; i--) {
            historyX[i] = historyX[i - 1];
            historyY[i] = historyY[i - 1];
            isTeleport[i] = isTeleport[i - 1];
        }

        historyX[0] = destX;
        historyY[0] = destY;
        isTeleport[0] = teleported;
    }

    /**
     * Reads back exactly the fields that copyCurrentFrame and storeCurrentFrame write.
     */
    public final void restoreFrame(MobFrame frame) {
        seqId = frame.seqId;
        currentFrameDelay = frame.currentFrameDelay;
        actionReleaseDelay = frame.actionReleaseDelay;
        headColor = frame.headColor;
        animationStart = frame.animationStart;
        actualStepSize = frame.actualStepSize;
        secondaryVisible = frame.secondaryVisible;
        pitch = frame.pitch;
        yaw = frame.yaw;
        visible = frame.visible;
        roll = frame.roll;
    }

    public final LinkedList<MobFrame> copySnapshot() {
        LinkedList<MobFrame> copy = new LinkedList<>();
        for (int i = 0; i < path.size(); i++) {
            copy.add(path.get(i));
        }

        return copy;
    }

    /**
     * isTeleport is sized 25 to match historyX and historyY, and slot is final, so the -1 set here
     * is its only value in this class.
     */
    public Mob() {
        slot = -1;
        size = 32;
        npcId = -1;
        useEndTime = 200;
        requestingPlayerID = -1;
        attachedUser = -1;
        spellId = -1;
        actionReleaseDelay = -1;
        actualStepSize = -1;
        walkFrame = -1;
        sortKey = -1000;
        hp = 100;
        scale2 = 1;
        fullCurrentFrameDelay = false;
        isTeleport = new boolean[25];
        someScale = 1.0D;
        combatAnimation = -1;
        combatState = -1;
        typeId = -1;
        previousRotation = -1;
        damageSplats = new LinkedList<>();
    }

    public abstract boolean isMoving();

    public double pitch;
    public double yaw;
    public double roll;
    public boolean visible;
    public double someScale;
    public double facingAngle;

    public final int slot;
    public String killedPlayerName;
    public int size;
    public int worldX;
    public int worldY;
    public int offsetX;
    public int offsetY;
    public int stepCount;
    public final int historyX[] = new int[25];
    public final int historyY[] = new int[25];
    public final boolean isTeleport[];
    public int stepProgress;
    public boolean running;
    public int npcId;
    public int scale2;
    public int walkFrame;

    public int targetIndex;
    public int previousTargetIndex;
    public int interactingEntity;

    public int incomingProjectiles;

    public int rangedID;
    public int hp;
    public int hpScale;
    public int teleportEffectId;

    public int faceDirection;
    public int currentFace;

    public int seqId;
    public int currentFrameDelay;
    public int actionReleaseDelay;
    public int headColor;
    public int animationStart;
    public int actualStepSize;
    public boolean secondaryVisible;
    public int lastEmoteTime;
    public int animationEnd;
    public int sound;
    public int requestingPlayerID;

    public int startStepCounter;
    public int interpolationStartTicks;
    public int interpolationEndTicks;
    public int serverWalkDir0;
    public int serverWalkDir1;
    public int serverWalkDir2;
    public int serverWalkDir3;
    public int emoteTimeRemaining;
    public int spellId;
    public int combatTimer;
    public int hitsUpdateCount;
    public int attachedUser;
    public int negativeCombatTimer;
    public int sortKey;

    public int poisonVariant;

    public boolean fullCurrentFrameDelay;

    public int spotAnim;

    // The movement (stand, walk, turn) sequence: id, frame, next frame and ticks into the frame;
    // healthValue is the stand sequence, which needs no overlay.
    public int interactionId = -1;
    public int animationIndex;
    public int loginRetryTimer;
    public int movementSequenceDelay;
    public int healthValue = -1;
    // walkFrame's frame, next frame and ticks into the frame.
    public int interactionIndex;
    public int interactionPitch;
    public int healthScale;
    // The spot animation's next frame and its height offset.
    public int animDelay;
    public int spotOffset;
    // The height of the last model built, for what is drawn above the mob.
    public int maxHealth;

    @Override
    public final void renderModel(int pitch, int yaw, int plane, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z,
            int objectHash, long tick) {
        // The list is emptied before the superclass render, so the loop below sees only models
        // added during this call.
        attachedModelList.clear();
        super.renderModel(pitch, yaw, plane, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, objectHash, tick);
        if (attachedModelList.isEmpty())
            return;
        int index = 0;
        for (Iterator<ModelData> iterator = attachedModelList.iterator(); iterator.hasNext();) {
            ModelData model = iterator.next();
            // A null entry is skipped without advancing index, so a default priority counts only
            // the models that are drawn.
            if (model == null)
                continue;
            model.fullyVisible = true;
            model.overlayTransparency = 1;
            int priority = model.boneIndex;
            // A negative priority falls back to the model's position among the models drawn so
            // far.
            if (priority < 0)
                priority = index;
            // The id packs tick bits 14-31, the low 16 bits of colorIndex (the spot animation id)
            // in bits 32-47 and the low 4 bits of priority in bits 48-51, and it sets bit 54; a
            // priority of 17 wraps to 1.
            long attachedTreeId = (tick & 0xffffc000L)
                    | ((long) (model.colorIndex & 65535) << 32)
                    | ((long) (priority & 15) << 48)
                    | 0x0040000000000000L;
            index++;
            // treeStats and drawIndex are static, so they are saved here and restored in the
            // finally block even if a model render throws.
            BuildListener previousTreeStats = TerrainRenderer.treeStats;
            int previousDrawIndex = TerrainRenderer.drawIndex;
            if (model.clip != null) {
                TerrainRenderer.treeStats = model.clip;
                TerrainRenderer.drawIndex = Math.max(0, 0);
            } else {
                // The increment changes only drawIndex, because attachedTreeId was built before
                // it; a priority of 2 gives a drawIndex of 3.
                priority++;
                TerrainRenderer.drawIndex = Math.max(0, priority);
            }
            try {
                model.renderModel(pitch, yaw, plane, orientation, pitchSin, pitchCos, yawSin, yawCos, x, y, z, attachedTreeId, 0, true);
            } finally {
                TerrainRenderer.treeStats = previousTreeStats;
                TerrainRenderer.drawIndex = Math.max(0, previousDrawIndex);
            }
        }
    }

    /**
     * The scene's entity pass for one list of mobs: each mob that has something to show draws its
     * model where it stands, on the ground of the plane under it, turned to the way it faces, as the
     * world camera sees it. The slot stands in the draw's id (bits 14 and up), as the attached
     * models' ids keep it; a mob is no object, so its object id is -1.
     */
    public static void renderAll(Mob[] mobs, Camera scene, int plane) {
        if (mobs == null || scene == null) {
            return;
        }
        int pitch = Camera.pitch & 2047, yaw = Camera.yaw & 2047;
        int pitchSin = TextureRaster.sinTable[pitch], pitchCos = TextureRaster.cosTable[pitch];
        int yawSin = TextureRaster.sinTable[yaw], yawCos = TextureRaster.cosTable[yaw];
        for (int slot = 0; slot < mobs.length; slot++) {
            Mob mob = mobs[slot];
            if (mob == null || !mob.isMoving()) {
                continue;
            }
            int height = (int) TerrainRenderer.sampleHeight(scene.heights[plane], mob.worldX, mob.worldY);
            mob.renderModel(pitch, yaw, plane, mob.currentFace, pitchSin, pitchCos, yawSin, yawCos, mob.worldX, height,
                    mob.worldY, -1, (long) slot << 14);
        }
    }

    public int lastSeqId = 0;

    public int lastCombatPosUpdate = 0;
    public int lastUsedTrackId = 0;
    public boolean dead = false;
    public boolean boss = false;

    public final LinkedList<HitMark> damageSplats;

    public final LinkedList<ModelData> attachedModelList = new LinkedList<>();

    public int overheadIcon = 0;

    public final void appendCurrentFrame(boolean boundarySameRegion) {
        // Offsets are applied only for a same-region boundary; otherwise the reset at the end
        // drops them without applying them.
        if (boundarySameRegion && (offsetX != 0 || offsetY != 0)) {
            // Covers the head plus stepCount older entries, bounded to 25; with offsetX 8, a tile
            // at x 50 becomes 42 and worldX drops by 1024.
            int numFrames = Math.min(historyX.length, Math.max(0, stepCount) + 1);
            for (int i = 0; i < numFrames; i++) {
                historyX[i] -= offsetX;
                historyY[i] -= offsetY;
            }
            worldX -= offsetX * 128;
            worldY -= offsetY * 128;
            // Only a Player with interpolation ticks pending shifts serverWalkDir0 and
            // serverWalkDir2 by offsetX, and serverWalkDir1 and serverWalkDir3 by offsetY.
            if (this instanceof Player && (interpolationStartTicks > 0 || interpolationEndTicks > 0)) {
                serverWalkDir0 -= offsetX;
                serverWalkDir1 -= offsetY;
                serverWalkDir2 -= offsetX;
                serverWalkDir3 -= offsetY;
            }
        }
        offsetX = offsetY = 0;
    }

    /**
     * Appends a new snapshot to the tail of path, whereas copyCurrentFrame fills a frame that the
     * caller owns and leaves path unchanged.
     */
    public final void storeCurrentFrame() {
        MobFrame frame = new MobFrame();
        frame.seqId = seqId;
        frame.currentFrameDelay = currentFrameDelay;
        frame.actionReleaseDelay = actionReleaseDelay;
        frame.headColor = headColor;
        frame.animationStart = animationStart;
        frame.actualStepSize = actualStepSize;
        frame.secondaryVisible = secondaryVisible;
        frame.pitch = pitch;
        frame.yaw = yaw;
        frame.visible = visible;
        frame.roll = roll;
        path.add(frame);
    }

    public final void copyCurrentFrame(MobFrame frame) {
        frame.seqId = seqId;
        frame.currentFrameDelay = currentFrameDelay;
        frame.actionReleaseDelay = actionReleaseDelay;
        frame.headColor = headColor;
        frame.animationStart = animationStart;
        frame.actualStepSize = actualStepSize;
        frame.secondaryVisible = secondaryVisible;
        frame.pitch = pitch;
        frame.yaw = yaw;
        frame.visible = visible;
        frame.roll = roll;
    }

    public final void addHitMark(int packed, int value, int cycle) {
        // The low 4 bits give a value from 0 to 15, and the remaining bits, shifted
        // arithmetically, give the orientation, so a negative packed value yields a negative
        // orientation.
        int damage = (packed & 0xF);
        int orientation = (packed >> 4);
        int extraDelay = 0;
        if (GameClient.stackHitMarks) {
            // Marks arriving on the same cycle are staggered behind each other.
            int cycleGap = lastCombatPosUpdate - cycle;

            // For three marks at cycle 1000, starting with lastCombatPosUpdate at 0: a gap of
            // -1000 adds nothing and the mark expires at 1120; a gap of 0 adds 23, expires at 1143
            // and stores 1069; a gap of 69 then adds 69 and expires at 1189.
            lastCombatPosUpdate = cycle;
            if (cycleGap == 0) {
                lastCombatPosUpdate = cycle + 69;
                extraDelay = 23;
            } else if (cycleGap >= 0) {
                extraDelay = cycleGap;
            }

            // In this mode the list has no size cap; HitMark receives value as x and the 0-15
            // value as y.
            damageSplats.add(new HitMark(value, damage, cycle + 120 + extraDelay, orientation));
        } else {
            // Without stacking, at most four marks are kept, the oldest is dropped first, and each
            // mark expires 70 cycles after its cycle.
            if (damageSplats.size() >= 4) {
                damageSplats.remove(0);
            }

            damageSplats.add(new HitMark(value, damage, cycle + 70, orientation));
        }
    }
}
