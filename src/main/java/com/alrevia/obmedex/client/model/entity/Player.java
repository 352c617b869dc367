/*
 * Builds a player's drawable model from a decoded appearance record and keeps players in step with
 * the server's list of nearby players. readPlayers copies each listed record and passes it to
 * decodeAppearance only when its bytes differ from the stored ones. decodeAppearance fills
 * equipmentIds, kitColors, the movement sequences and the name, and stores the body hash.
 * getRenderModel calls buildModel, which gets the body from buildBaseModel and then adds
 * spot-animation overlays and the timed attached effect. buildBaseModel takes the body from
 * bodyModelCache or the shared AppearanceCache, or assembles it from identity kits and items.
 * decodeAppearance and buildModel both hold the player's lock, and the static helpers check or
 * reset the shared appearance cache.
 */
package com.alrevia.obmedex.client.model.entity;

import account.AccountStore;
import account.SavedAccount;

import animation.AnimationCache;
import animation.AnimationSequence;
import animation.SpotAnimDef;

import app.base.StringUtil;
import app.io.ByteReader;
import app.journal.GameClient;
import app.journal.ModelData;
import app.mesh.BakedAnimationCache;
import app.runtime2.SeasonHelper;

import client.entity.AppearanceCache;
import client.entity.Mob;

import com.alrevia.obmedex.client.model.definition.CachedModel;
import com.alrevia.obmedex.client.model.definition.IdentityKit2;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import app.cache.contiguous.ObjectCache;


import model.MobFrame;

import text.NameFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * A player's appearance and the body model built from it, with spot-animation overlays and a
 * timed attached effect.
 */
public class Player extends Mob {

    /**
     * When set together with loginHeadCapture, buildBaseModel leaves slots 0, 8 and 11 out of an
     * assembled body.
     */
    public static boolean debugMode = false;

    /**
     * Body models keyed by appearance hash and shared by every player on the normal, non-snapshot
     * path; buildBaseModel stores only complete bodies here.
     */
    public static ObjectCache bodyModelCache = new ObjectCache(260);
    /**
     * Selects the snapshot path: bodies come from the shared AppearanceCache, and a missing body
     * is requested there with null returned. decodeAppearance keeps a copy of the raw record, and
     * buildModel scales the model to 0.4 and adds no overlays.
     */
    public boolean renderSnapshot;
    /**
     * Lets a snapshot player build its body in place instead of requesting it from AppearanceCache
     * and returning null.
     */
    public boolean forceRebuild;
    /**
     * Bytes of the last decoded record; readPlayers compares incoming bytes against them so that
     * an unchanged record is not decoded again.
     */
    public byte[] rawAppearanceData;
    /**
     * Set when slot 0 of the record holds 65535; the body then comes from this NPC definition
     * instead of from the equipment slots.
     */
    public NpcDefinition definitionOverride;
    public int lightLevel;
    /**
     * Value 1 selects each item's femaleModelId and the female placement shifts; any other value
     * selects maleModelId, and the male shifts apply only for 0.
     */
    public int gender;
    /**
     * Read one byte at a time up to a newline, at most 65 characters, and then passed through
     * NameFormatter.
     */
    public String displayName;
    /**
     * Total length from the record tail; when an extra is present, its base and extra lengths must
     * add up to this value.
     */
    public int combatAppearanceLength;
    /**
     * Base part of combatAppearanceLength: the whole value when there is no extra, otherwise the
     * base length given by the extra block.
     */
    public int activeAppearanceLength;
    public int extraAppearanceLength;
    /**
     * True only when the record carried exactly one extra, of type 1.
     */
    public boolean hasExtraAppearance;
    public int bodyType;
    public int colourSet;

    // Attached effect model, shown between startFrame and endFrame.
    public int startFrame;
    /**
     * Both bounds are compared with GameClient.frameTick. At or after endFrame, buildModel drops
     * attachedEffect.
     */
    public int endFrame;
    /**
     * The effect's own position is posX, posY, posZ. It is made relative to worldX, baseY and
     * worldY while it is merged into the body.
     */
    public int baseY;
    public int posX;
    public int posY;
    public int posZ;
    public ModelData attachedEffect;

    public long previousHash;
    public int animationTick;
    public int hurledX;
    public int hurledY;
    public int hurledDstTick;
    /**
     * Read from the record tail as an unsigned short.
     */
    public int skillLevel;
    // Height and radius of the last CPU-animated body, for baked copies.
    public int cachedAnimSpeed;
    /**
     * Written after each CPU-animated build, from anchorX and animLength; a baked copy uses them
     * when they are positive and otherwise takes the carrier's own values.
     */
    public int cachedAnimDuration;
    // Sequences the appearance names: turn, walk, turn around, turn right, turn left and run (-1 none).
    public int turnAnim;
    public int walkAnim;
    public int turnAroundAnim;
    public int turnRightAnim;
    public int turnLeftAnim;
    public int runAnim;
    // The body pose (0 standing) and whether the player rides a mount; WaterRegistry wades only a
    // standing, unmounted player.
    public int pose;
    public boolean mounted;

    /**
     * Final and true, so buildModel always takes its spot-animation branch.
     */
    public final boolean usesSequences = true;
    /**
     * When set, decodeAppearance hands the profile to AccountStore and, with the system property
     * set, prints it; with debugMode it also drops three slots from the body.
     */
    public boolean loginHeadCapture = false;
    /**
     * Hash of the body with no overrides, written by decodeAppearance. buildBaseModel uses it as
     * the cache key unless a sequence replaces slot 3 or 5.
     */
    public long lastAppearanceHash = 0L;
    /**
     * Key of the last complete body put into bodyModelCache; buildBaseModel uses it as the first
     * fallback while parts are still loading.
     */
    public long cachedModelHash = 0L;

    /**
     * Yields the bare body: buildBaseModel skips animation, and buildModel skips overlays and the
     * attached effect.
     */
    public boolean skipModelDraw = false;
    /**
     * Five colour choices. decodeAppearance clamps each one to a valid index into
     * GameClient.kitColorOptions for its part, and otherwise sets 0. They feed the appearance hash
     * and GameClient.recolor.
     */
    public final int[] kitColors = new int[5];

    /**
     * False from the start of each decode until the whole record has parsed; buildModel returns
     * null while it is false, and isMoving returns it.
     */
    public boolean appearanceLoaded = false;
    
    /**
     * Fourteen body slots: 0 is empty, 256 to 1023 is an identity kit (value minus 256), and 1024
     * and up is an item (value minus 1024).
     */
    public final int[] equipmentIds = new int[14];

    // Requests every model this appearance needs that is not cached yet. Returns true once all
    // are cached and together fit the memory budget.
    public static boolean canLoadAppearance(Player player, int colour1Override, int colour2Override) {
        boolean all = true;
        // A set, so a model shared by several parts is requested and counted only once.
        HashSet<Integer> ids = new HashSet<Integer>();
        NpcDefinition definition = player.definitionOverride;
        if (definition != null) {
            int[] o = definition.modelIds;
            if (o == null) return false;
            for (int id : o) ids.add(id);
        } else {
            // Each slot is resolved with the same overrides and jaw rule that buildBaseModel
            // applies when it assembles the body.
            for (int i = 0; i < player.equipmentIds.length; i++) {
                int eq = player.resolveEquipment(i, colour1Override, colour2Override);
                if (eq >= 256 && eq < 1024) {
                    int[] m = IdentityKit2.definitions[eq - 256].modelIds;
                    if (m != null) for (int id : m) ids.add(id);
                } else if (eq >= 1024) {
                    ItemDefinition item = ItemDefinition.lookup(eq - 1024, true);
                    // An unresolved item returns at once, before any model is requested.
                    if (item == null) return false;
                    // The id may be -1 for an item without a worn model; the loop below skips
                    // negative ids.
                    ids.add(player.gender == 1 ? item.femaleModelId : item.maleModelId);
                }
            }
        }
        long reserveBytes = 0L;
        for (int id : ids) {
            // Negative ids carry no model and count as cached with size 0; isModelReady asks for
            // a model that is not cached yet.
            if (id < 0) continue;
            if (!ModelData.isModelReady(id)) {
                // keep going so every missing piece gets queued
                all = false;
                continue;
            }
            CachedModel entry;
            // The definition cache is read under its own lock.
            synchronized (ModelData.definitionCache) {
                entry = (CachedModel) ModelData.definitionCache.get(id);
            }
            // A ready id with no entry, or with an evictable entry, fails the whole check.
            if (entry == null || entry.isEvictable()) return false;
            reserveBytes += entry.estimateSize();
        }
        // The budget is 524 288 bytes once SeasonHelper is ready and 1 048 576 bytes otherwise.
        // For example, three models of 200 000 bytes each total 600 000, which passes only the
        // larger limit.
        if (reserveBytes > (SeasonHelper.isReady() ? 512L : 1024L) * 1024L) {
            return false;
        }
        // False here means that at least one model was not ready and has been requested, so the
        // same call can be repeated later.
        return all;
    }

    // Drop the process-wide appearance model cache and cancel each pending build.
    public static void clearModelCache() {
        ArrayList<Long> ids;
        // The epoch, the pending map, the cache and its byte count all change under the
        // AppearanceCache class lock, so they change together.
        synchronized (AppearanceCache.class) {
            // cacheEpoch changes on every clear, so builds still running are dropped.
            AppearanceCache.cacheEpoch += 1L;
            HashMap pending = AppearanceCache.pending;
            // The ids are copied out so that the cancel calls run after the AppearanceCache lock is
            // released.
            ids = new ArrayList<Long>(pending.values());
            pending.clear();
            AppearanceCache.cache.clear();
            AppearanceCache.cacheBytes = 0L;
        }
        // Each pending value is the id of a scene registry build, and each one is cancelled.
        for (Long id : ids) TerrainAtlas.sceneRegistry.cancel(id);
    }

    @Override
    public final ModelData getRenderModel() {
        // Passes cacheResult as true; buildModel turns it off for the local player.
        return buildModel(true);
    }

    @Override
    public final boolean isMoving() {
        return this.appearanceLoaded;
    }

    // Body cache key: gender, body slots (with the slot 3/5 overrides) and kit colours.
    public final long computeAppearanceHash(int overridePaint1, int overridePaint2) {
        // A rolling hash with multiplier 31, seeded with 527 plus the gender. For example, gender
        // 1 gives 528, and a slot 0 value of 300 then gives 528*31+300 = 16668. Overflow wraps
        // silently.
        long h = 527L + this.gender;
        for (int i = 0; i < this.equipmentIds.length; i++) {
            // Slots 3 and 5 take their override only when it is non-negative, the same rule that
            // resolveEquipment uses.
            int part = i == 3 && overridePaint1 >= 0 ? overridePaint1 : (i == 5 && overridePaint2 >= 0 ? overridePaint2 : this.equipmentIds[i]);
            h = h * 31L + part;
        }
        for (int kit : this.kitColors) {
            h = h * 31L + kit;
        }
        return h;
    }

    // Resolve one body slot to its effective value, applying the overrides for slots 3 and 5.
    // The overrides are never assigned onto equipmentIds.
    public final int resolveEquipment(int slot, int overridePaint1, int overridePaint2) {
        int eq = slot == 3 && overridePaint1 >= 0 ? overridePaint1
               : (slot == 5 && overridePaint2 >= 0 ? overridePaint2 : this.equipmentIds[slot]);
        // Any nonzero slot 6 is replaced by a jaw kit whenever the raw slot 4 does not hold an
        // identity kit, that is, when it is below 256 or 1024 and up.
        if (slot == 6 && eq != 0 && (equipmentIds[4] < 256 || equipmentIds[4] >= 1024)) {
            // Kit 404 for gender 1 and 614 otherwise. If the kit table is too short to hold that
            // index, 61 or 26 is used instead. For example, a 500-kit table with gender 0 cannot
            // index 614, so 256+26 = 282 is returned.
            int jawKit = gender == 1 ? 404 : 614;
            IdentityKit2[] kits = IdentityKit2.definitions;
            if (kits != null && kits.length <= jawKit) {
                jawKit = gender == 1 ? 61 : 26;
            }
            return 256 + jawKit;
        }
        return eq;
    }

    /**
     * Builds the drawn model: the body first, then per-host spot-animation overlays into
     * attachedModelList, then the timed attached effect merged in. Returns null until the appearance
     * is loaded, or when the build fails. It holds the player's lock, as decodeAppearance does,
     * so a body is never built from half a record.
     */
    public final synchronized ModelData buildModel(boolean cacheResult) {
        if (!this.appearanceLoaded) {
            return null;
        }
        ModelData model;
        try {
            // The local player's body is never cached, whatever cacheResult says. The flag reaches
            // buildBaseModel as clone, which decides whether teleportTime is passed to
            // acquireScratch.
            model = this.buildBaseModel(this != GameClient.localPlayer ? cacheResult : false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (model == null) {
            return null;
        }
        model.loaded = true;
        // A snapshot model is scaled to 0.4 on X and Y, has its slot tags cleared, and gets
        // neither overlays nor the attached effect.
        if (this.renderSnapshot) {
            model.scaleX = !Float.isFinite(0.4f) ? 1.0f : 0.4f;
            model.scaleY = !Float.isFinite(0.4f) ? 1.0f : 0.4f;
            model.cacheSlot = 0;
            model.sceneIndex = 0;
            // Overlays go into attachedModelList rather than into the body model, and the list is
            // rebuilt on every call.
            this.attachedModelList.clear();
            return model;
        }
        // The model is tagged before the skipModelDraw return, so that a bare body still carries
        // the player's index.
        setSlotIndex(model);
        if (this.skipModelDraw) {
            return model;
        }
        // For each node from copySnapshot, restoreFrame is called before the loop reads
        // actionReleaseDelay, animationStart, animDelay and spotOffset, so every overlay is built
        // from that node's state.
        LinkedList<MobFrame> overNodes = this.copySnapshot();
        this.attachedModelList.clear();
        for (MobFrame overNode : overNodes) {
            this.restoreFrame(overNode);
            try {
                if (this.usesSequences) {
                    // Here actionReleaseDelay is used as the spot-animation id, and -1 means no
                    // overlay.
                    int spotAnimId = this.actionReleaseDelay;
                    if (spotAnimId > -1 && this.animationStart > -1) {
                        SpotAnimDef spotAnim = SpotAnimDef.spotAnims[spotAnimId];
                        ModelData effectModel = spotAnim.getModel();
                        if (effectModel != null) {
                            AnimationSequence frameSet = spotAnim.sequence;
                            // A spot animation without a sequence is skipped, and continue moves
                            // on to the next node.
                            if (frameSet == null) {
                                continue;
                            }
                            int effectId = -1;
                            // The current frame id comes from animationStart when that index is in
                            // range, and otherwise stays -1.
                            if (this.animationStart >= 0 && this.animationStart < frameSet.frame2IDS.length) {
                                effectId = frameSet.frame2IDS[this.animationStart];
                            }
                            // A positive frame whose animation data is not loaded yet skips this
                            // overlay for the current call.
                            if (effectId > 0) {
                                AnimationCache effectAnim = AnimationCache.get(effectId);
                                if (effectAnim == null || effectAnim.modelInfo == null) continue;
                            }
                            int spotFrame = effectId;
                            // The next frame comes from animDelay when that index is in range, and
                            // otherwise repeats the current frame.
                            if (this.animDelay >= 0 && this.animDelay < spotAnim.sequence.frame2IDS.length) {
                                spotFrame = spotAnim.sequence.frame2IDS[this.animDelay];
                            }
                            // The delay is the current frame's entry in frameLengths when the
                            // index is in range, and otherwise the value of frameDuration.
                            int spotDelay = this.animationStart >= 0 && this.animationStart < spotAnim.sequence.frameLengths.length ? spotAnim.sequence.frameLengths[this.animationStart] : (int) spotAnim.sequence.frameDuration(this.animationStart);
                            int offset = -this.spotOffset;
                            ModelData baseEffect = spotAnim.getTransformedModel(effectId, offset);
                            // Baked overlay key: fixed high bits XORed with a hash of id, frame
                            // and offset. For example, id 2, frame 5 and offset -10 give
                            // (67*961-10)*31 = 1995687, which is then XORed with 0x50000000.
                            int overlayHash = 0x50000000 ^ ((spotAnim.spotAnimId * 31 + effectId) * 961 + offset) * 31;
                            // When BakedAnimationCache accepts the effect, a fresh ModelData takes
                            // the effect's fields and is linked to baseEffect as its parent. An
                            // effect with no vertices or no triangles falls through to the CPU
                            // path.
                            if (baseEffect != null && BakedAnimationCache.canBake(baseEffect, effectId, -1, null)) {
                                ModelData fresh = null;
                                if (baseEffect.vertexCount > 0 && baseEffect.triangleCount > 0) {
                                    fresh = new ModelData();
                                    ModelData.copyFields(fresh, baseEffect);
                                }
                                if (fresh != null) {
                                    fresh.setParentAndBlend(baseEffect, overlayHash, effectId, spotFrame, spotDelay, this.seqId, null);
                                    fresh.colorIndex = this.actionReleaseDelay;
                                    fresh.boneIndex = this.actualStepSize;
                                    fresh.animation2 = overNode;
                                    this.attachedModelList.add(fresh);
                                    continue;
                                }
                            }
                            // CPU path: the spot model is copied, shifted by -spotOffset through
                            // copyCountC and animated to the frame. It is still linked to
                            // baseEffect when one exists.
                            BakedAnimationCache.logCpuFallback("player-spot-animation", baseEffect, effectId, -1, null);
                            ModelData overlayModel = new ModelData(true, false, AnimationCache.isNone(effectId), effectModel);
                            overlayModel.copyCountA = overlayModel.copyCountA + 0;
                            overlayModel.copyCountB = overlayModel.copyCountB + 0;
                            overlayModel.copyCountC = overlayModel.copyCountC + -this.spotOffset;
                            overlayModel.animate(effectId, true);
                            if (baseEffect != null) {
                                overlayModel.setParentAndBlend(baseEffect, overlayHash, effectId, spotFrame, spotDelay, this.seqId, null);
                            }
                            overlayModel.colorIndex = this.actionReleaseDelay;
                            overlayModel.boneIndex = this.actualStepSize;
                            overlayModel.animation2 = overNode;
                            this.attachedModelList.add(overlayModel);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        overNodes.clear();
        if (this.attachedEffect != null) {
            int frame = GameClient.frameTick;
            // At or past endFrame the effect is dropped for good; before startFrame it is kept but
            // not drawn.
            if (frame >= this.endFrame) {
                this.attachedEffect = null;
            }
            if (frame >= this.startFrame && frame < this.endFrame) {
                ModelData effectInstance = this.attachedEffect;
                // The effect is shifted into body space before the merge and shifted back after
                // it, with the opposite offsets.
                effectInstance.setShift(this.posX - this.worldX, this.posY - this.baseY, this.posZ - this.worldY);
                // Facing 512 gets three rotateAroundY(512) calls before the merge, 1024 gets two
                // and 1536 gets one. The block after the merge adds one, two or three more, so
                // each facing makes four calls in total.
                if (this.faceDirection == 512) {
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                } else if (this.faceDirection == 1024) {
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                } else if (this.faceDirection == 1536) {
                    effectInstance.rotateAroundY(512);
                }
                ModelData[] parts = new ModelData[]{model, effectInstance};
                // The body and the effect are combined into a new two-part model, which replaces
                // model for the rest of the call.
                model = new ModelData(2, parts, true);
                if (this.faceDirection == 512) {
                    effectInstance.rotateAroundY(512);
                } else if (this.faceDirection == 1024) {
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                } else if (this.faceDirection == 1536) {
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                    effectInstance.rotateAroundY(512);
                }
                effectInstance.setShift(this.worldX - this.posX, this.baseY - this.posY, this.worldY - this.posZ);
            }
        }
        // The merged model needs its own loaded flag and slot tag, because the earlier ones were
        // set on the body alone.
        model.loaded = true;
        setSlotIndex(model);
        return model;
    }

    public final ModelData buildBaseModel(boolean clone) {
        NpcDefinition definition = this.definitionOverride;
        int[] frameIds = null;
        if (definition != null && this.renderSnapshot && !this.forceRebuild) {
            // ORing in fixed high bits gives NPC keys their own pattern in the shared AppearanceCache.
            long cacheHash = definition.id | 0x4e00000000000000L;
            ModelData cm = AppearanceCache.getEntry(cacheHash);
            if (cm == null) {
                // A miss queues a build through AppearanceCache and returns null for this call.
                AppearanceCache.requestAppearance(this, cacheHash, -1, -1);
                return null;
            }
            ModelData nodeModel = ModelData.copyModel(cm);
            if (nodeModel == null) return null;
            // bakedCarrier points back to the cached model, and colorIndex holds that model's
            // identity hash.
            nodeModel.bakedCarrier = cm;
            nodeModel.colorIndex = System.identityHashCode(cm);
            // The pose (walkFrame) takes precedence over the movement sequence (interactionId)
            // whenever it is set; the frame and next-frame indices come from the matching fields.
            int sequenceId = this.walkFrame >= 0 ? this.walkFrame : this.interactionId;
            int frame = this.walkFrame >= 0 ? this.interactionIndex : this.animationIndex;
            int nextFrame = this.walkFrame >= 0 ? this.interactionPitch : this.loginRetryTimer;
            if (sequenceId >= 0) {
                AnimationSequence[] sets = AnimationSequence.sequences;
                if (sequenceId < sets.length) {
                    AnimationSequence set = sets[sequenceId];
                    if (set != null && frame >= 0) {
                        int[] setFrames = set.frame2IDS;
                        if (frame < setFrames.length) {
                            // boneB is the current frame and animFrame3 the next one, or the
                            // current frame again when the next index is out of range.
                            int firstFrame = nodeModel.boneB = setFrames[frame];
                            nodeModel.animFrame3 = nextFrame >= 0 && nextFrame < setFrames.length ? setFrames[nextFrame] : firstFrame;
                        }
                    }
                }
            }
            return nodeModel;
        }
        if (definition != null) {
            int frameId;
            if (this.walkFrame >= 0 && this.emoteTimeRemaining == 0) {
                int[] setFrames = AnimationSequence.sequences[this.walkFrame].frame2IDS;
                frameId = setFrames[this.interactionIndex];
                frameIds = setFrames;
            } else if (this.interactionId < 0) {
                frameId = -1;
            } else {
                int[] setFrames = AnimationSequence.sequences[this.interactionId].frame2IDS;
                frameId = setFrames[this.animationIndex];
                frameIds = setFrames;
            }
            return definition.buildModel(-1, frameId, null, -1, -1, -1, -1, this, frameIds, -1);
        }
        AnimationSequence[] sets = AnimationSequence.sequences;
        // An out-of-range pose is cleared on the player itself, not only for this call.
        if (this.walkFrame >= sets.length) {
            this.walkFrame = -1;
        }
        int poseId = this.walkFrame;
        int[] activeFrames;
        int effectiveFrame;
        int nextFrameId;
        int delayA;
        int delayB;
        int attackAnim;
        int attackNextFrame;
        boolean swingDeferred;
        int shieldPairAnim;
        int attackPairAnim;
        // The pose applies only while emoteTimeRemaining is 0.
        if (poseId >= 0 && this.emoteTimeRemaining == 0 && poseId < sets.length) {
            AnimationSequence poseSeq = sets[poseId];
            activeFrames = poseSeq.frame2IDS;
            int poseFrame = this.interactionIndex;
            effectiveFrame = activeFrames[poseFrame];
            // A next index past the end gives -1, which later selects the single-frame branch.
            nextFrameId = this.interactionPitch < activeFrames.length ? activeFrames[this.interactionPitch] : -1;
            delayA = poseSeq.frameLengths[poseFrame];
            // delayA is the length of the current frame and delayB the elapsed time used for
            // blending; for the pose, the elapsed time is healthScale.
            delayB = this.healthScale;
            int moveSeq = this.interactionId;
            // The movement sequence adds a second frame only when it differs from healthValue.
            if (moveSeq >= 0 && moveSeq != this.healthValue) {
                int[] atkFrames = sets[moveSeq].frame2IDS;
                attackAnim = atkFrames[this.animationIndex];
                attackNextFrame = this.loginRetryTimer < atkFrames.length ? atkFrames[this.loginRetryTimer] : -1;
            } else {
                attackNextFrame = -1;
                attackAnim = -1;
            }
            // canBlend decides whether the movement frame is layered over the pose. When it is
            // not, the block below lets the movement sequence replace the pose frames.
            swingDeferred = AnimationSequence.canBlend(attackAnim, -1, effectiveFrame, nextFrameId);
            // Negative replacements become -1, so that later checks can test for >= 0.
            shieldPairAnim = poseSeq.shieldReplacement;
            if (shieldPairAnim < 0) {
                shieldPairAnim = -1;
            }
            attackPairAnim = poseSeq.weaponReplacement;
            if (attackPairAnim < 0) {
                attackPairAnim = -1;
            }
        } else {
            attackNextFrame = -1;
            attackPairAnim = -1;
            effectiveFrame = -1;
            attackAnim = -1;
            swingDeferred = false;
            nextFrameId = -1;
            shieldPairAnim = -1;
            delayA = 0;
            activeFrames = null;
            delayB = 0;
        }
        int moveSequence;
        // The movement sequence replaces the frame set whenever blending was not chosen. The
        // frames switch only when the next index is in range, but the replacements below are still
        // read.
        if (!swingDeferred && (moveSequence = this.interactionId) >= 0) {
            AnimationSequence[] moveSets = AnimationSequence.sequences;
            if (moveSequence < moveSets.length) {
                AnimationSequence atkSet = moveSets[moveSequence];
                int nextFrame = this.loginRetryTimer;
                int[] atkFrames = atkSet.frame2IDS;
                if (nextFrame < atkFrames.length) {
                    int frame = this.animationIndex;
                    effectiveFrame = atkFrames[frame];
                    nextFrameId = atkFrames[nextFrame];
                    delayA = atkSet.frameLengths[frame];
                    delayB = this.movementSequenceDelay;
                    activeFrames = atkFrames;
                }
                // Sequences with ids from 15373 up also apply their own weaponReplacement and
                // shieldReplacement, which override slots 3 and 5 as the pose's replacements do.
                if (moveSequence >= 15373) {
                    if (atkSet.shieldReplacement >= 0) shieldPairAnim = atkSet.shieldReplacement;
                    if (atkSet.weaponReplacement >= 0) attackPairAnim = atkSet.weaponReplacement;
                }
            }
        }
        // Without overrides, the hash stored by decodeAppearance is reused.
        long effectiveHash = attackPairAnim >= 0 || shieldPairAnim >= 0 ? this.computeAppearanceHash(attackPairAnim, shieldPairAnim) : this.lastAppearanceHash;
        // Simple rendering uses the shared AppearanceCache. The normal path uses bodyModelCache.
        ModelData staticCached = this.renderSnapshot ? AppearanceCache.getEntry(effectiveHash) : (ModelData) bodyModelCache.get(effectiveHash);
        // On the snapshot path, a miss is requested together with the overrides and returns null,
        // unless forceRebuild lets the body be built here.
        if (this.renderSnapshot && !this.forceRebuild && staticCached == null) {
            AppearanceCache.requestAppearance(this, effectiveHash, attackPairAnim, shieldPairAnim);
            return null;
        }
        ModelData animOverlayModel = staticCached;
        // Before building, every part is checked; if any is missing, a previous body is drawn
        // instead while the parts load.
        if (staticCached == null) {
            boolean missing = false;
            for (int slot = 0; slot < this.equipmentIds.length; ++slot) {
                int partId = this.resolveEquipment(slot, attackPairAnim, shieldPairAnim);
                if (partId >= 256 && partId < 1024) {
                    // A kit counts as missing when allModelsReady reports that any of its models
                    // is not ready.
                    if (!IdentityKit2.definitions[partId - 256].allModelsReady()) {
                        missing = true;
                    }
                }
                if (partId >= 1024) {
                    ItemDefinition objLoc = ItemDefinition.lookup(partId - 1024, true);
                    if (objLoc != null) {
                        int loc1 = gender == 1 ? objLoc.femaleModelId : objLoc.maleModelId;
                        // An item without a worn model counts as loaded.
                        if (loc1 != -1 && !ModelData.isModelReady(loc1)) {
                            missing = true;
                        }
                    } else {
                        // An item id that does not resolve counts as missing.
                        missing = true;
                    }
                }
            }
            if (missing) {
                // Snapshot players get no fallback body.
                if (this.renderSnapshot) return null;
                // fall back to the last complete body until every part has loaded
                animOverlayModel = this.cachedModelHash != -1L ? (ModelData) bodyModelCache.get(this.cachedModelHash) : null;
                if (animOverlayModel == null) {
                    // previousHash is the hash from before the latest decodeAppearance, and it is
                    // the second fallback.
                    animOverlayModel = (ModelData) bodyModelCache.get(this.previousHash);
                }
                // With no earlier body either, nothing is drawn on this call.
                if (animOverlayModel == null) return null;
            }
        }
        // Parts are packed at the front of models. For example, if two slots fail, loadedCount
        // ends at 12 and the last two entries stay null.
        if (animOverlayModel == null) {
            ModelData[] models = new ModelData[this.equipmentIds.length];
            int loadedCount = 0;
            boolean allLoaded = true;
            for (int slot = 0; slot < this.equipmentIds.length; ++slot) {
                // continue skips the part entirely, so it is neither loaded nor counted as
                // missing.
                if (debugMode && this.loginHeadCapture && (slot == 0 || slot == 11 || slot == 8)) continue;
                int partId = this.resolveEquipment(slot, attackPairAnim, shieldPairAnim);
                if (partId >= 256 && partId < 1024) {
                    ModelData candidate = IdentityKit2.definitions[partId - 256].buildModel();
                    if (candidate == null) {
                        allLoaded = false;
                    } else {
                        models[loadedCount++] = candidate;
                    }
                }
                // Values below 1024, that is kits and empty slots, stop here.
                if (partId < 1024) continue;
                int objId = partId - 1024;
                ItemDefinition objLoc = ItemDefinition.lookup(objId, true);
                if (objLoc == null) continue;
                int loc0 = gender;
                int loc1 = loc0 == 1 ? objLoc.femaleModelId : objLoc.maleModelId;
                ModelData objectModel = null;
                if (loc1 != -1) {
                    // A copy, so the placement below does not move the cached model.
                    objectModel = ModelData.copyModel(ModelData.grabModel(loc1, true, true));
                    // Recolour pairs are applied index by index, and recolorTo is read at the same
                    // index as recolorFrom.
                    if (objectModel != null && objLoc.recolorFrom != null) {
                        for (int rc = 0; rc < objLoc.recolorFrom.length; ++rc) {
                            objectModel.replaceTexture(objLoc.recolorFrom[rc], objLoc.recolorTo[rc]);
                        }
                    }
                }
                // An item with no worn model, or a model that is not loaded yet, leaves a gap and
                // marks the body as incomplete.
                if (objectModel == null) {
                    allLoaded = false;
                    continue;
                }
                // per-gender placement of held items in slots 3 and 5
                if (gender == 1 && GameClient.offsetHeldItems) {
                    if (slot == 3) {
                        // For gender 1, item 15426 keeps its place in slot 3. Items 14484, 6908
                        // and 19780 get a second shift of (-4, 12, -6) after the first one.
                        if (objId != 15426) {
                            objectModel.setShift(4, -11, 6);
                            if (objId == 14484 || objId == 6908 || objId == 19780) {
                                objectModel.setShift(-4, 12, -6);
                            }
                        }
                    } else if (slot == 5) {
                        if (objId == 11284) {
                            objectModel.setShift(-4, 3, 6);
                        } else if (objId >= 8714 && objId <= 8776) {
                            objectModel.setShift(-4, 3, 6);
                        } else {
                            objectModel.setShift(-4, -18, 6);
                        }
                    }
                } else if (GameClient.offsetHeldItems && gender == 0) {
                    if (slot == 3) {
                        objectModel.setShift(0, 2, 0);
                    } else if (slot == 5) {
                        if (objId == 11284) {
                            objectModel.setShift(0, 22, 0);
                        } else if (objId >= 8714 && objId <= 8776) {
                            objectModel.setShift(0, -8, 0);
                        }
                    }
                }
                // item-specific placement corrections
                if (objId == 10251) {
                    if (gender == 1) {
                        objectModel.setShift(0, -4, -1);
                    }
                } else if (objId >= 10235 && objId <= 10241 || objId == 7806 || objId == 10200) {
                    objectModel.rotateByRoll(64);
                    objectModel.setShift(-2, -2, 20);
                } else if (objId != 4747 && (objId < 4958 || objId > 4962)) {
                    if (objId >= 22400 && objId <= 22409) {
                        if (gender == 1) {
                            objectModel.setShift(0, 2, 2);
                        }
                    } else if (objId == 7808) {
                        objectModel.rotateByRoll(64);
                        objectModel.setShift(-2, 8, 20);
                    } else if (objId >= 13879 && objId <= 13882 || objId >= 13953 && objId <= 13956) {
                        objectModel.setShift(0, -10, 0);
                    } else if (objId >= 3095 && objId <= 3101) {
                        if (gender == 1) {
                            objectModel.setShift(-4, 14, -6);
                        } else {
                            objectModel.setShift(0, 2, 0);
                        }
                    } else if (objId != 6570 && objId != 10566) {
                        if (objId != 4718 && (objId < 4886 || objId > 4889)) {
                            if (objId == 22426) {
                                objectModel.mirrorVertices();
                                objectModel.setShift(-118, -58, 0);
                                if (gender == 1) {
                                    objectModel.rotateAroundY(576);
                                    objectModel.setShift(-12, -20, -16);
                                }
                            } else if (objId == 7807) {
                                objectModel.rotateAroundZ(544);
                                objectModel.setShift(4, -8, 4);
                                if (gender == 1) {
                                    objectModel.rotateAroundY(480);
                                    objectModel.rotateAroundZ(448);
                                    objectModel.setShift(2, 2, 6);
                                }
                            } else if (objId == 22427) {
                                objectModel.mirrorVertices();
                                objectModel.rotateByRoll(2016);
                                objectModel.rotateAroundZ(480);
                                objectModel.setShift(-118, -58, 6);
                                if (gender == 1) {
                                    objectModel.rotateAroundY(576);
                                    objectModel.rotateAroundZ(448);
                                    objectModel.setShift(-12, -20, -16);
                                }
                            }
                        } else {
                            objectModel.rotateAroundZ(576);
                            objectModel.rotateAroundY(584);
                            objectModel.setShift(6, -6, -11);
                            if (gender == 1) {
                                objectModel.rotateAroundZ(416);
                                objectModel.rotateAroundY(480);
                                objectModel.setShift(-2, 0, 2);
                            }
                        }
                    }
                } else if (gender == 1) {
                    objectModel.setShift(-4, 12, -6);
                }
                models[loadedCount++] = objectModel;
            }
            // A snapshot body with any part missing is dropped.
            if (this.renderSnapshot && !allLoaded) {
                return null;
            }
            ModelData loaded = new ModelData(loadedCount, models, false);
            // The merged body is recoloured with kitColors, then gets vertex indexes and lighting
            // built with the same fixed light values for every player body.
            GameClient.recolor(loaded, this.kitColors, false);
            loaded.buildVertexIndexes();
            loaded.computeLighting(84, 1000, -90, -580, -90, true);
            // Only complete bodies are cached and become cachedModelHash, so a partial body is rebuilt on
            // the next call.
            if (allLoaded && !this.renderSnapshot) {
                bodyModelCache.put(loaded, effectiveHash);
                this.cachedModelHash = effectiveHash;
            }
            animOverlayModel = loaded;
        }
        // skipModelDraw returns the body without animation.
        if (this.skipModelDraw) {
            return animOverlayModel;
        }
        // Snapshot: returns a copy that carries the carrier and the frame ids. The blend time is
        // delayB/delayA capped at 1, so delayB 3 of delayA 4 gives 0.75, and a zero delayA gives
        // 0.
        if (this.renderSnapshot) {
            ModelData copy = ModelData.copyModel(animOverlayModel);
            if (copy == null) {
                return null;
            }
            copy.bakedCarrier = animOverlayModel;
            copy.colorIndex = System.identityHashCode(animOverlayModel);
            copy.boneB = effectiveFrame;
            copy.animFrame3 = nextFrameId;
            copy.animTime = delayA > 0 ? Math.min(1.0F, (float) delayB / delayA) : 0.0F;
            // The movement frame goes into boneA and boneE, together with the pose's flow control,
            // only when a pose is set.
            if (attackAnim != -1) {
                int poseSeqId = this.walkFrame;
                if (poseSeqId >= 0) {
                    copy.boneA = attackAnim;
                    copy.boneE = attackNextFrame;
                    copy.indices = AnimationSequence.sequences[poseSeqId].animationFlowControl;
                }
            }
            return copy;
        }
        // pose and movement sequences are blended when the pose carries flow control
        boolean dual;
        int flowSeqId;
        AnimationSequence[] flowSets;
        AnimationSequence flowSet;
        // dual needs a movement frame and a pose sequence that exists and has
        // animationFlowControl; either sequence's frames are then applied under that control.
        if (attackAnim != -1 && (flowSeqId = this.walkFrame) != -1 && (flowSets = AnimationSequence.sequences) != null && flowSeqId >= 0 && flowSeqId < flowSets.length
                && (flowSet = flowSets[flowSeqId]) != null && flowSet.animationFlowControl != null) {
            dual = true;
        } else {
            dual = false;
        }
        int[] animationFlowControl = dual ? AnimationSequence.sequences[this.walkFrame].animationFlowControl : null;
        // Bounds are computed on the carrier when it has none yet, because a baked copy borrows
        // its anchorX and animLength.
        if (effectiveFrame != -1 && (animOverlayModel.anchorX <= 0 || animOverlayModel.animLength <= 0)) {
            animOverlayModel.computeBounds();
        }
        // The body is baked when BakedAnimationCache accepts this frame pairing; the copy then
        // records frame data and is not animated here.
        if (effectiveFrame != -1 && BakedAnimationCache.canBake(animOverlayModel, effectiveFrame, dual ? attackAnim : -1, animationFlowControl)) {
            ModelData baked = ModelData.copyModel(animOverlayModel);
            if (baked != null) {
                if (dual) {
                    baked.setFrameData(animOverlayModel, System.identityHashCode(animOverlayModel), effectiveFrame, nextFrameId, animationFlowControl, attackAnim, attackNextFrame, delayA, delayB, activeFrames);
                } else if (nextFrameId != -1 && this.walkFrame != 2304) {
                    baked.setParentAndBlend(animOverlayModel, System.identityHashCode(animOverlayModel), effectiveFrame, nextFrameId, delayA, delayB, activeFrames);
                } else {
                    int identityHashCode = System.identityHashCode(animOverlayModel);
                    baked.bakedCarrier = animOverlayModel;
                    baked.colorIndex = identityHashCode;
                    baked.boneB = effectiveFrame;
                    baked.animFrame3 = -1;
                    baked.boneA = -1;
                    baked.boneE = -1;
                    baked.animTime = 0.0F;
                    baked.indices = null;
                    baked.clearCache = activeFrames;
                }
                baked.loaded = true;
                // Positive bounds from the last CPU build are used, and otherwise the carrier's
                // own.
                int speed = this.cachedAnimSpeed;
                baked.animLength = speed <= 0 ? animOverlayModel.animLength : speed;
                int duration = this.cachedAnimDuration;
                baked.anchorX = duration <= 0 ? animOverlayModel.anchorX : duration;
                return baked;
            }
        }
        if (effectiveFrame != -1) {
            BakedAnimationCache.logCpuFallback(dual ? "player-body-double-animation" : "player-body-animation", animOverlayModel, effectiveFrame, dual ? attackAnim : -1,
                    animationFlowControl);
        }
        // teleportTime is passed only when cloning is requested.
        ModelData instance = ModelData.acquireScratch(animOverlayModel, this.worldX, this.worldY, clone ? this.teleportTime : -1L, 0);
        int flowSequence;
        // The CPU path mirrors the baked branches: dual frames go through applyFaces, a blended
        // pair through blendAnimation and a single frame through animate. Each branch also records
        // the same frame data as the baked path.
        if (effectiveFrame != -1 && attackAnim != -1 && (flowSequence = this.walkFrame) != -1) {
            instance.applyFaces(AnimationSequence.sequences[flowSequence].animationFlowControl, attackAnim, effectiveFrame);
            instance.setFrameData(animOverlayModel, System.identityHashCode(animOverlayModel), effectiveFrame, nextFrameId, AnimationSequence.sequences[this.walkFrame].animationFlowControl, attackAnim, attackNextFrame, delayA, delayB,
                    activeFrames);
        } else if (effectiveFrame != -1 && nextFrameId != -1 && this.walkFrame != 2304) {
            instance.blendAnimation(false, effectiveFrame, nextFrameId, delayA, delayB);
            instance.setParentAndBlend(animOverlayModel, System.identityHashCode(animOverlayModel), effectiveFrame, nextFrameId, delayA, delayB, activeFrames);
        } else if (effectiveFrame != -1) {
            instance.animate(effectiveFrame, false);
            int identityHashCode = System.identityHashCode(animOverlayModel);
            instance.bakedCarrier = animOverlayModel;
            instance.colorIndex = identityHashCode;
            instance.boneB = effectiveFrame;
            instance.animFrame3 = -1;
            instance.boneA = -1;
            instance.boneE = -1;
            instance.animTime = 0.0F;
            instance.indices = null;
            instance.clearCache = activeFrames;
        }
        // The per-axis scale factors are reset to 1 before the uniform scaleByPercent call, and
        // the bounds are then recomputed.
        instance.scaleZ2 = 1.0F;
        instance.scaleY2 = 1.0F;
        instance.scaleX2 = 1.0F;
        instance.scaleByPercent(128, 128, 128);
        instance.computeBounds();
        // These bounds feed later baked copies of this player's body.
        this.cachedAnimDuration = instance.anchorX;
        this.cachedAnimSpeed = instance.animLength;
        return instance;
    }

    // Tags the model with this player's index in the client's player list.
    public final void setSlotIndex(ModelData model) {
        GameClient client = GameClient.instance;
        int index = -1;
        // The local player uses localPlayerIndex when it is set. Any other player is found by a
        // linear search over the first playerCount slots, which stops at the end of the array.
        if (client != null && client.players != null) {
            int local;
            if (this == GameClient.localPlayer && (local = client.localPlayerIndex) >= 0) {
                index = local;
            } else {
                for (int i = 0; i < client.playerCount; i++) {
                    Player[] players = client.players;
                    if (i >= players.length) {
                        break;
                    }
                    if (players[i] == this) {
                        index = i;
                        break;
                    }
                }
            }
        }
        // sceneIndex is set to 1 only together with a found index; a player that is not found
        // leaves the model's tags as they were.
        if (index >= 0) {
            model.cacheSlot = index;
            model.sceneIndex = 1;
        }
    }

    /**
     * Parses one appearance record from its start, and every byte must be consumed. It holds the
     * player's lock, so buildModel never reads half a record or keys one under the other's hash.
     */
    public final synchronized void decodeAppearance(ByteReader buffer) {
        if (this.renderSnapshot) {
            // The raw record is kept only on the snapshot path.
            this.rawAppearanceData = buffer.payload.clone();
        }
        // Reading starts at position 0, whatever position the reader had.
        buffer.position = 0;
        // appearanceLoaded stays false until the last check passes, so a record that throws leaves
        // the player unloaded.
        this.appearanceLoaded = false;
        this.hasExtraAppearance = false;
        this.extraAppearanceLength = 0;
        this.activeAppearanceLength = this.combatAppearanceLength;
        this.gender = buffer.readByte();
        this.bodyType = buffer.readByte();
        this.colourSet = buffer.readByte();
        this.definitionOverride = null;
        this.lightLevel = 0;
        // Both arrays hold 16 entries but only the first 14 are filled, and they are used only for
        // the account store and the debug print.
        int[] profileEquipment = new int[16];
        int[] itemColors = new int[16];
        // Each slot is one byte 0 for empty, or else a big-endian short. For example, the bytes
        // 0x04 0x10 give 1040, which is item 16.
        for (int slot = 0; slot < 14; slot++) {
            int high = buffer.readByte() & 0xff;
            int value;
            if (high == 0) {
                value = 0;
            } else {
                value = (high << 8) + (buffer.readByte() & 0xff);
                // A slot 0 value of 65535 is followed by an NPC id and ends the loop, so slots 0
                // to 13 keep their earlier values.
                if (slot == 0 && value == 65535) {
                    this.definitionOverride = NpcDefinition.forId(buffer.readUnsignedShort());
                    break;
                }
                // Items in slots 0 to 5, 7, 9, 10 and 12 carry one colour byte after their id.
                if (value >= 1024 && (slot <= 5 || slot == 7 || slot == 9 || slot == 10 || slot == 12)) {
                    itemColors[slot] = buffer.readByte();
                }
                // In slots 12 and 13 the value 256 counts as empty.
                if (slot >= 12 && value == 256) {
                    value = 0;
                }
            }
            profileEquipment[slot] = value;
            this.equipmentIds[slot] = value;
        }
        for (int part = 0; part < 5; part++) {
            int colour = buffer.readByte();
            // An out-of-range colour index falls back to 0.
            if (colour < 0 || colour >= GameClient.kitColorOptions[part].length) {
                colour = 0;
            }
            this.kitColors[part] = colour;
        }
        // Seven unsigned shorts follow, healthValue and then the six movement sequences; 65535
        // means none and becomes -1.
        if ((this.healthValue = buffer.readUnsignedShort()) == 65535) {
            this.healthValue = -1;
        }
        if ((this.turnAnim = buffer.readUnsignedShort()) == 65535) {
            this.turnAnim = -1;
        }
        if ((this.walkAnim = buffer.readUnsignedShort()) == 65535) {
            this.walkAnim = -1;
        }
        if ((this.turnAroundAnim = buffer.readUnsignedShort()) == 65535) {
            this.turnAroundAnim = -1;
        }
        if ((this.turnRightAnim = buffer.readUnsignedShort()) == 65535) {
            this.turnRightAnim = -1;
        }
        if ((this.turnLeftAnim = buffer.readUnsignedShort()) == 65535) {
            this.turnLeftAnim = -1;
        }
        if ((this.runAnim = buffer.readUnsignedShort()) == 65535) {
            this.runAnim = -1;
        }
        StringBuilder builder = new StringBuilder(20);
        // The newline ends the name and is consumed but not kept. Without a newline, the loop
        // stops after 65 characters.
        do {
            int c = buffer.readByte() & 0xff;
            if (c == 10) {
                break;
            }
            builder.append((char) c);
        } while (builder.length() <= 64);
        this.displayName = NameFormatter.format(builder.toString());
        // The tail needs at least four bytes: the combat length byte, the skill short and the
        // extras count byte.
        if (buffer.payload.length - buffer.position < 4) {
            throw new IllegalArgumentException("Truncated player combat appearance tail");
        }
        this.activeAppearanceLength = this.combatAppearanceLength = buffer.readByte();
        this.skillLevel = buffer.readUnsignedShort();
        int extrasCount = buffer.readByte();
        int baseLength = this.combatAppearanceLength;
        int extraLength;
        // One extra of type 1 splits the combat length into a base and an extra part that must add
        // up. For example, a combat length of 100 passes with 80 and 20 and throws with 80 and 30.
        if (extrasCount == 1) {
            if (buffer.payload.length - buffer.position < 3) {
                throw new IllegalArgumentException("Truncated player combat appearance extra");
            }
            int extraType = buffer.readByte();
            if (extraType != 1) {
                throw new IllegalArgumentException(StringUtil.concat("Unknown player appearance extra ", extraType));
            }
            baseLength = buffer.readByte();
            extraLength = buffer.readByte();
            if (baseLength + extraLength != this.combatAppearanceLength) {
                throw new IllegalArgumentException("Inconsistent player combat appearance extra");
            }
        } else {
            if (extrasCount != 0) {
                throw new IllegalArgumentException(StringUtil.concat("Unknown player appearance extras count ", extrasCount));
            }
            extraLength = 0;
        }
        // Any leftover byte rejects the whole record.
        if (buffer.position != buffer.payload.length) {
            throw new IllegalArgumentException("Trailing player appearance bytes");
        }
        // The length fields are set only after every check passes; gender, equipmentIds and the
        // other earlier fields are already overwritten even when a check throws.
        this.activeAppearanceLength = baseLength;
        this.extraAppearanceLength = extraLength;
        this.hasExtraAppearance = extrasCount == 1;
        this.appearanceLoaded = true;
        // previousHash keeps the old body hash as buildBaseModel's second fallback.
        this.previousHash = this.lastAppearanceHash;
        // This hash, computed with no overrides, is the key that buildBaseModel reuses.
        this.lastAppearanceHash = computeAppearanceHash(-1, -1);
        if (this.loginHeadCapture) {
            if (Boolean.getBoolean("obmedex.loginHeadDebug")) {
                System.out.println("[LHD][capture] local '" + this.displayName + "' gender=" + this.gender + " profileEquipment="
                        + Arrays.toString(profileEquipment) + " itemColors=" + Arrays.toString(itemColors) + " lookColors="
                        + Arrays.toString(this.kitColors));
            }
            NpcDefinition definition = this.definitionOverride;
            int npcId = definition == null ? -1 : definition.id;
            // itemColors[0] - 1 gives -1 when slot 0 carried no item colour.
            // Stored only while no NPC definition stands in for the body (npcId -1).
            AccountStore.storeAccountIfUnset(this.displayName, this.gender, npcId, profileEquipment, this.kitColors, itemColors[0] - 1);
        }
    }

    /**
     * Reads the game server's list of the other players near the local player (frame 6): a count,
     * then per player its index, its world tile x and y and its appearance record (a length, then
     * decodeAppearance's record), as unsigned shorts. Each listed index holds that player on its tile
     * of the scene that starts at baseX, baseY; a player already there stays, and takes the record
     * when it has changed. The slots not listed are emptied, all but the local player's.
     */
    public static void readPlayers(ByteReader frame, Player[] players, int localIndex, int baseX, int baseY) {
        // listed starts with the local index set, so the sweep at the end never clears the local
        // player's slot.
        boolean[] listed = new boolean[players.length];
        listed[localIndex] = true;
        int count = frame.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int index = frame.readUnsignedShort();
            // Tiles are made scene-relative by subtracting baseX and baseY; for example, x 3205
            // with baseX 3200 gives 5.
            int x = frame.readUnsignedShort() - baseX;
            int y = frame.readUnsignedShort() - baseY;
            int length = frame.readUnsignedShort();
            // The record is copied out of the frame, and position then skips past it to the next
            // entry.
            byte[] record = Arrays.copyOfRange(frame.payload, frame.position, frame.position + length);
            frame.position += length;
            Player player = players[index];
            if (player == null) {
                player = new Player();
            }
            // A new player's rawAppearanceData starts null while record never is, so a new player
            // always decodes.
            if (!Arrays.equals(record, player.rawAppearanceData)) {
                player.rawAppearanceData = record;
                player.decodeAppearance(new ByteReader(record));
            }
            // The position is set before the player is stored in its slot.
            player.updatePositionInternal(x, y, true, false);
            // A new player takes its slot once it stands on its tile: the GL thread's entity pass reads the slots.
            players[index] = player;
            listed[index] = true;
        }
        // Every slot not named in this frame is emptied, except the local one.
        for (int index = 0; index < players.length; index++) {
            if (!listed[index]) {
                players[index] = null;
            }
        }
    }
}
