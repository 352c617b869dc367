/*
 * Builds the renderable model for an NPC from its NpcDefinition and the animation state
 * inherited from Mob. resolveAnimationFrame first tries to blend the movement sequence frame with
 * an interaction overlay frame. Otherwise it falls back to a single interaction frame, or to no
 * frame at all. getRenderModel adds optional negative-size scaling, copies the model height
 * (animLength) into maxHealth, and rebuilds the attached model list with one spot-animation model
 * per entry from copySnapshot, preferring a baked blend and falling back to CPU animation. Both
 * buildFrame and getRenderModel stamp the result with loaded, cacheSlot and sceneIndex 2 before
 * returning it.
 */
package com.alrevia.obmedex.client.model.entity;

import animation.AnimationCache;
import animation.AnimationSequence;
import animation.SpotAnimDef;

import model.MobFrame;
import app.io.ByteReader;
import app.journal.ModelData;
import app.mesh.BakedAnimationCache;

import client.entity.Mob;

import com.alrevia.obmedex.client.model.definition.NpcDefinition;

import java.util.LinkedList;

public class NPC extends Mob {
    /**
     * Used only when negative: its negation times scaleMultiplier, rounded up, replaces the model
     * height, e.g. -1.5 with multiplier 1.0 gives height 2.
     */
    public float sizeOverride;
    /**
     * Multiplies scaleY and the derived height, but only on the negative sizeOverride path in
     * getRenderModel.
     */
    public float scaleMultiplier = 1.0f;
    /**
     * Starts at -1, is forwarded as the animationId argument of buildModel and is stored as the
     * model's cacheSlot.
     */
    public int animationId2;
    /**
     * While null, buildFrame and getRenderModel return null and isMoving reports false.
     */
    public NpcDefinition definition;

    public NPC() {
        this.animationId2 = -1;
    }

    /**
     * Returns the same model as getRenderModel but without the size override or spot animations;
     * nostand is passed through as immediateRefresh, and maxHealth is overwritten with the model
     * height as a side effect.
     */
    public final ModelData buildFrame(boolean nostand) {
        ModelData modelObject;
        if (this.definition == null 
            || (modelObject = this.resolveAnimationFrame(this.animationId2, nostand)) == null) {
            return null;
        }
        modelObject.loaded = true;
        modelObject.cacheSlot = this.animationId2;
        modelObject.sceneIndex = 2;
        this.maxHealth = modelObject.animLength;
        return modelObject;
    }

    /**
     * The blended path needs walkFrame set, emoteTimeRemaining at zero and a frame pair
     * that canBlend accepts; any other case, including a rejected blend, drops to the single-frame
     * snapshot below.
     */
    public final ModelData resolveAnimationFrame(int animationId, boolean immediateRefresh) {
        AnimationSequence baseAnimation;
        AnimationSequence overlayAnimation;
        if (super.walkFrame >= 0 && super.emoteTimeRemaining == 0) {
            baseAnimation = AnimationSequence.sequences[super.walkFrame];
            int framePositionBase = super.interactionIndex;
            // interactionIndex is read without a bounds check, so it must already be a valid index
            // into this sequence's frame2IDS.
            int frameIndexBase = baseAnimation.frame2IDS[framePositionBase];
            // An out-of-range next index yields -1 rather than throwing, e.g. interactionPitch 4
            // on a 4-frame sequence gives -1.
            int nextFrameBase = super.interactionPitch < baseAnimation.frame2IDS.length
                ? baseAnimation.frame2IDS[super.interactionPitch]
                : -1;
            int delayTicksBase = baseAnimation.frameLengths[framePositionBase];
            int supportAnimationId = super.healthScale;

            int supportFrameIndex;
            int nextSupportFrame;
            // The overlay is skipped when interactionId equals healthValue, leaving both support
            // frames at -1 for canBlend to judge.
            if (super.interactionId >= 0 && super.interactionId != super.healthValue) {
                overlayAnimation = AnimationSequence.sequences[super.interactionId];
                supportFrameIndex = overlayAnimation.frame2IDS[super.animationIndex];
                nextSupportFrame = super.loginRetryTimer < overlayAnimation.frame2IDS.length
                    ? overlayAnimation.frame2IDS[super.loginRetryTimer]
                    : -1;
            } else {
                supportFrameIndex = nextSupportFrame = -1;
            }

            if (AnimationSequence.canBlend(supportFrameIndex, nextSupportFrame, frameIndexBase, nextFrameBase)) {
                return this.definition.buildModel(
                    supportFrameIndex,
                    frameIndexBase,
                    AnimationSequence.sequences[super.walkFrame].animationFlowControl,
                    nextFrameBase,
                    delayTicksBase,
                    supportAnimationId,
                    animationId,
                    this,
                    baseAnimation.frame2IDS,
                    nextSupportFrame
                );
            }
        }

        // These defaults reach buildModel unchanged when no snapshot is taken, so it gets -1
        // frames, zero delay and a null frame array.
        int frameIndexSnapshot = -1;
        int nextFrameSnapshot = -1;
        int delayTicksSnapshot = 0;
        int animationRequestIdSnapshot = 0;
        boolean hasSnapshot = false;
        // A snapshot needs a refresh request or animationIndex at zero, and unlike the blended
        // path both indices must be in range; with 4 frames, animationIndex 0 and loginRetryTimer
        // 4, no snapshot is taken.
        if (super.interactionId >= 0
            && (immediateRefresh || super.animationIndex == 0)
            && (overlayAnimation = AnimationSequence.sequences[super.interactionId]) != null
            && super.loginRetryTimer < overlayAnimation.frame2IDS.length
            && super.animationIndex < overlayAnimation.frame2IDS.length) {
            frameIndexSnapshot = overlayAnimation.frame2IDS[super.animationIndex];
            nextFrameSnapshot = overlayAnimation.frame2IDS[super.loginRetryTimer];
            delayTicksSnapshot = overlayAnimation.frameLengths[super.animationIndex];
            animationRequestIdSnapshot = super.movementSequenceDelay;
            hasSnapshot = true;
        }

        int[] snapshotFrames = null;
        if (hasSnapshot && super.interactionId >= 0
            && super.interactionId < AnimationSequence.sequences.length
            && AnimationSequence.sequences[super.interactionId] != null) {
            snapshotFrames = AnimationSequence.sequences[super.interactionId].frame2IDS;
        }

        ModelData modelSnapshotResult = this.definition.buildModel(
            -1,
            frameIndexSnapshot,
            null,
            nextFrameSnapshot,
            delayTicksSnapshot,
            animationRequestIdSnapshot,
            animationId,
            this,
            snapshotFrames,
            -1
        );
        // hasAnimationFrame is touched only when a snapshot was taken, and becomes false if the
        // sequence stores -1 at animationIndex.
        if (modelSnapshotResult != null && hasSnapshot) {
            modelSnapshotResult.hasAnimationFrame = frameIndexSnapshot != -1;
        }
        return modelSnapshotResult;
    }

    /**
     * True whenever a definition is assigned; no movement state is consulted.
     */
    @Override
    public final boolean isMoving() {
        return this.definition != null;
    }

    /**
     * Always requests an immediate refresh, so the interaction snapshot does not wait for
     * animationIndex to reach zero.
     */
    @Override
    public final ModelData getRenderModel() {
        ModelData modelObject;
        if (this.definition == null) {
            return null;
        }

        modelObject = this.resolveAnimationFrame(this.animationId2, true);
        if (modelObject == null) {
            return null;
        }

        // The override is ignored when the definition has no base model, even if sizeOverride is
        // negative.
        if (this.sizeOverride < 0.0f && this.definition.getBaseModel() != null) {
            modelObject.scaleY *= this.scaleMultiplier;
            modelObject.animLength = (int)Math.ceil((double)(-this.sizeOverride * this.scaleMultiplier));
        }

        // Set after the override so maxHealth reflects the scaled height.
        this.maxHealth = modelObject.animLength;
        LinkedList<MobFrame> onGfxList = this.copySnapshot();
        // attachments is cleared on every call, so the spot-animation models are rebuilt from
        // scratch each time rather than accumulated.
        LinkedList attachedSceneNodes = this.attachedModelList;
        attachedSceneNodes.clear();

        for (MobFrame onGfx : onGfxList) {
            // Runs first in each pass; every inherited field read below is read after it.
            this.restoreFrame(onGfx);
            try {
                // Entries without a spot animation id or a frame position are skipped.
                if (super.actionReleaseDelay <= -1 || super.animationStart <= -1) continue;
                boolean shouldRenderSpotAnim = true;
                SpotAnimDef spotAnimationType = SpotAnimDef.spotAnims[super.actionReleaseDelay];
                ModelData spotModel = spotAnimationType.getModel();
                if (spotModel == null || spotAnimationType.sequence == null) continue;
                // animationStart picks the current frame, giving -1 when it is out of range.
                int frameIdOnly = super.animationStart >= 0 && super.animationStart < spotAnimationType.sequence.frame2IDS.length 
                    ? spotAnimationType.sequence.frame2IDS[super.animationStart] : -1;
                // Only positive frame ids must have a loaded AnimationCache entry with modelInfo;
                // ids 0 and -1 skip this check and still render.
                if (frameIdOnly > 0) {
                    AnimationCache animAnim = AnimationCache.get(frameIdOnly);
                    shouldRenderSpotAnim = animAnim != null && animAnim.modelInfo != null;
                }
                if (!shouldRenderSpotAnim) continue;
                // animDelay picks the next frame and falls back to the current one when out of
                // range, so the blend then stays on a single frame.
                int frameIdOnly2 = super.animDelay >= 0 && super.animDelay < spotAnimationType.sequence.frame2IDS.length
                    ? spotAnimationType.sequence.frame2IDS[super.animDelay] : frameIdOnly;
                // Uses the stored frame length when animationStart indexes frameLengths, and otherwise
                // asks the sequence through getFrameLength.
                int delay = super.animationStart >= 0 && super.animationStart < spotAnimationType.sequence.frameLengths.length
                    ? spotAnimationType.sequence.frameLengths[super.animationStart] : (int) spotAnimationType.sequence.frameDuration(super.animationStart);
                ModelData anim = spotAnimationType.getTransformedModel(frameIdOnly, -super.spotOffset);
                // The baked path needs a non-null transformed model that canBake accepts and that
                // has at least one vertex and one triangle; any failure falls through to the CPU
                // path.
                if (anim != null && BakedAnimationCache.canBake(anim, frameIdOnly, -1, null)) {
                    // Baked path: blend a plain copy of the transformed model
                    ModelData bakedModel;
                    if (anim.vertexCount > 0 && anim.triangleCount > 0) {
                        bakedModel = new ModelData();
                        ModelData.copyFields(bakedModel, anim);
                    } else {
                        bakedModel = null;
                    }
                    if (bakedModel != null) {
                        // The key mixes spotAnimId, the frame id and the negated spotOffset with
                        // the same expression the CPU path uses, so both paths hand
                        // setParentAndBlend the same key for the same frame.
                        bakedModel.setParentAndBlend(
                            anim,
                            ((spotAnimationType.spotAnimId * 31 + frameIdOnly) * 961 + -super.spotOffset) * 31 ^ 1342177280,
                            frameIdOnly,
                            frameIdOnly2,
                            delay,
                            super.seqId,
                            null
                        );
                        bakedModel.colorIndex = super.actionReleaseDelay;
                        bakedModel.boneIndex = super.actualStepSize;
                        bakedModel.animation2 = onGfx;
                        attachedSceneNodes.add(bakedModel);
                        continue;
                    }
                }

                // Reached when anim is null, when canBake rejects it, or when the copy would be
                // empty.
                BakedAnimationCache.logCpuFallback("npc-spot-animation", anim, frameIdOnly, -1, null);
                // Starts from the untransformed spot model and animates it to frameIdOnly itself;
                // the blend below is applied only when a transformed model exists.
                ModelData animatedModel = new ModelData(true, false, AnimationCache.isNone(frameIdOnly), spotModel);
                animatedModel.copyCountA = animatedModel.copyCountA;
                animatedModel.copyCountB = animatedModel.copyCountB;
                // Shifted by the negated spotOffset, matching the offset given to
                // getTransformedModel.
                animatedModel.copyCountC += -super.spotOffset;
                animatedModel.animate(frameIdOnly, true);
                if (anim != null) {
                    animatedModel.setParentAndBlend(
                        anim,
                        ((spotAnimationType.spotAnimId * 31 + frameIdOnly) * 961 + -super.spotOffset) * 31 ^ 1342177280,
                        frameIdOnly,
                        frameIdOnly2,
                        delay,
                        super.seqId,
                        null
                    );
                }
                animatedModel.colorIndex = super.actionReleaseDelay;
                animatedModel.boneIndex = super.actualStepSize;
                animatedModel.animation2 = onGfx;
                attachedSceneNodes.add(animatedModel);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        onGfxList.clear();
        modelObject.loaded = true;
        modelObject.cacheSlot = this.animationId2;
        modelObject.sceneIndex = 2;
        boolean cacheable = this.definition.cacheable;
        return modelObject;
    }

    /**
     * Reads the game server's list of the NPCs near the player (frame 5): a count, then per NPC its
     * slot, its definition id and its world tile x and y (unsigned shorts). Each listed slot holds
     * that NPC, put on its tile of the scene that starts at baseX, baseY; an NPC of the same
     * definition already in the slot stays and keeps its state. The slots not listed are emptied.
     */
    public static void readNpcs(ByteReader frame, NPC[] npcs, int baseX, int baseY) {
        boolean[] listed = new boolean[npcs.length];
        int count = frame.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int slot = frame.readUnsignedShort();
            int id = frame.readUnsignedShort();
            int x = frame.readUnsignedShort() - baseX;
            int y = frame.readUnsignedShort() - baseY;
            NPC npc = npcs[slot];
            if (npc == null || npc.definition == null || npc.definition.id != id) {
                npc = new NPC();
                npc.definition = NpcDefinition.forId(id);
                npc.scale2 = npc.definition != null ? npc.definition.size : 1;
            }
            npc.updatePositionInternal(x, y, true, false);
            // A new NPC takes its slot once it stands on its tile: the GL thread's entity pass reads the slots.
            npcs[slot] = npc;
            listed[slot] = true;
        }
        for (int slot = 0; slot < npcs.length; slot++) {
            if (!listed[slot]) {
                npcs[slot] = null;
            }
        }
    }
}
