/*
 * Draws a placed location object with a fixed transform and an optional looping animation. Each
 * buildModel call resolves which definition to draw, builds and caches the static model, and uses
 * the distance from the local player to decide whether to animate, hide or show it statically. It
 * then advances the frame counters from the game tick and asks the definition for an animated
 * model. Definitions with childIds choose a variant from client config values, so clientState must
 * be set before the first build. cachedModel, modelReady, scale, frameIndex, frameTime and
 * sequence carry state between calls.
 */
package animation;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainQueue;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import config.BitVariable;
import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.TerrainHeightmap;
import io.PacketBuffer;
import app.runtime2.SeasonHelper;

import java.util.List;

public final class AnimatedEntity extends Renderable 
{
    public LocDefinition model = null;
    public static GameClient clientState;

    public final int bodyModelType;
    public final int locType;
    public final int locZ;
    public final int locHeight;
    public final int locX;
    public final int pitch;
    public final int locY;
    public final int yaw;
    public final int scaleX;
    public final int scaleY;
    public final int scaleZ;
    public final int offsetY;
    public LocDefinition overrideModel;

    public final TerrainHeightmap tint;
    public AnimationSequence sequence;

    public boolean modelReady;

    public final boolean hasSequence;

    public int frameIndex;
    public int frameTime;
    public final int[] childIds;

    public final int baseModelTag;
    public final int baseAnimTag;
    public ModelData cachedModel;




    public AnimatedEntity(int id, int locZ, int locType, int locHeight, int pitch, int locX, int locY, int yaw, int scaleX, int scaleY, int scaleZ, int offsetY, TerrainHeightmap tint, int animationId, boolean randomizeAnim)
    {

        bodyModelType = id;
        this.locType = locType;
        this.locZ = locZ;
        hasSequence =(animationId != -1);					// true if an animation is set
        this.locX = locX;
        this.locHeight = locHeight;
        this.pitch = pitch;
        this.locY = locY;
        this.yaw = yaw;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.offsetY = offsetY;
        this.tint = tint;
        if (animationId != -1)
        {
            // animationId indexes the shared sequences table directly, so any id other than -1
            // must be a valid index.
            sequence = AnimationSequence.sequences[animationId];
            frameIndex = 0;
            frameTime = GameClient.tickCount;

            // Starts on a random frame and treats a random part of that frame's duration as
            // already elapsed, so copies created on the same tick are out of step. This is skipped
            // when frameStep is -1.
            if (randomizeAnim && sequence.frameStep != -1)
            {
                frameIndex = (int)(Math.random() * sequence.frameCount);

                // Moving frameTime back by up to one frame duration makes the first buildModel
                // count that time as already spent in the chosen frame.
                frameTime = frameTime-((int)(Math.random() * sequence.frameDuration(frameIndex)));
            }
        }
        LocDefinition entityDef = LocDefinition.forId(id);// Entity's definition
        // The variant selectors are read from the base definition, before any morph, so buildModel
        // can evaluate them later.
        baseModelTag = entityDef.varbitId;
        baseAnimTag = entityDef.configId;
        childIds = entityDef.childrenIDs;							// Sub Nodes
        if (childIds != null)				// Check for sub nodes
        {
            // Only the definition passed to prepare is morphed. model stays null and is resolved
            // lazily in buildModel. A null morph skips prepare.
            entityDef = entityDef.getMorph();			// Morph Check
        }
        if (entityDef != null)
        {
            entityDef.prepare(locType, locZ);
        }

    }
    
    @Override
    public final ModelData getRenderModel()
    {
        // Builds at time 0 and position (0,0), so tile (0,0) is what the distance check below
        // compares against.
        return buildModel(0L, 0, 0);
    }

    @Override
    public final ModelData buildModel(long time, int i, int j)
    {

        // Once model is resolved it is kept, so later config changes pick no new variant while it
        // stays set.
        if (model == null)				// Check if definition is not loaded
        {
            if (childIds != null)	// Has changeable appearance
            {
                int value;

                // Pick value based on the baseValues
                BitVariable[] bitVariables = BitVariable.definitions;
                // Bit-variable path: shifts the referenced config value right by lowBit, then
                // masks it with BIT_MASKS[highBit - lowBit]. The shift binds tighter than the AND.
                if (baseModelTag != -1 && baseModelTag < bitVariables.length)
                {
                    final BitVariable morphing = bitVariables[baseModelTag];
                    value = PacketBuffer.BIT_MASKS[morphing.highBit - morphing.lowBit]
                    & clientState.configValues[morphing.settingIndex] >> morphing.lowBit;
                }
                else if (baseAnimTag != -1)
                {
                    int[] configValues = clientState.configValues;
                    // A config index out of range gives -1, which selects no variant.
                    value = baseAnimTag < configValues.length ? configValues[baseAnimTag] : -1;
                }
                else
                {
                    value = -1;
                }
                int childId;
                // A value outside childIds, or an entry of -1, leaves model null. The object is
                // then not drawn, and resolution is retried on the next call.
                if (value >= 0 && value < childIds.length	// Check if in array bounds
                && (childId = childIds[value]) != -1)			// Check if a value is set
                {
                    model = LocDefinition.forId(childId);// Grab the definition
                }
            }
            else
            {
                model = LocDefinition.forId(bodyModelType);		// Load the definition!
            }
        }
        LocDefinition definition = model;
        if (definition == null)			// If no definition exists
        {
            return null;				// Return null
        }

        // The override only replaces the definition used for drawing. The resolved model must
        // still be non-null to get this far.
        if (overrideModel != null)
        {
            definition = overrideModel;
        }		// Grab the morphed/morphing definition

        // If we need to update the model, SO update the model
        if (cachedModel == null)
        {
            // Build a new model

            ModelData modelData = definition.getModel(locType, locZ, locX, locHeight, pitch, locY, -1, -1, -1, -1, i, j, time);

            // The same tint, material and bind flag are applied to the animated model at the end,
            // so both paths are transformed alike.
            if (modelData != null)// If there is a model
            {// Apply extra effects
                modelData.setTint(scaleX, scaleY, scaleZ, offsetY);
                modelData.setMaterial(tint);
                modelData.propagateBindFlag(yaw);
            }

            // A null result is stored as well, so the next call tries the build again.
            cachedModel = modelData;
        }

        // The model is null, don't try any transformations
        if (cachedModel == null)
        {
            return null;
        }

        // do animation timing
        if (sequence != null)
        {
            Player localPlayer = GameClient.localPlayer;
            if (localPlayer != null)
            {
                // The local player's world position, less 6 and shifted right by 7, gives the tile
                // that i and j are measured against as a straight-line distance.
                final int tileX = localPlayer.worldX - 6 >> 7;
                final int tileY = localPlayer.worldY - 6 >> 7;
                final double deltaX = i - tileX;
                final double deltaY = j - tileY;
                final double d = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
                // The radius grows by 10 for each view-distance step above 2, is capped at 128,
                // and then has 16 added. For example, viewDistance 10 gives min(128, 80) + 16 =
                // 96.
                final float dyn_threshold =
                (Math.max(0.0F, Math.min(128.0F, (float) (GameClient.viewDistance - 2) * 10.0F)))	// Dynamic Dist
                + 16.0F;	// Static Dist

                // Reduce radius for these loc types
                final float typeFactor = locType >= 4 && locType <= 8 ? 0.5F : 1.0F;
                List terrainList = TerrainQueue.entries;
                // Loc types 4 to 8 halve the radius. The detail setting then multiplies it by 0.75
                // normally or 0.5 when reduced. Continuing the example, type 5 at normal detail
                // gives 96 * 0.5 * 0.75 = 36.
                final float maxDistance = dyn_threshold * typeFactor * (!SeasonHelper.isReady() ? 0.75F : 0.5F);

                // The footprint is anchorX/4 (the radius) times anchorZ/4 (the full diagonal), with negative
                // sizes taken as 0.
                final float squaredWidth = (float) Math.max(0,cachedModel.anchorX) * 0.25F;
                final float squaredLength = (float) Math.max(0,cachedModel.anchorZ) * 0.25F;
                final float squared_dimen = squaredWidth * squaredLength;

                if (d > maxDistance && squared_dimen < 64000.0F)	// Large models are never hidden by distance
                {

                    // Hide the model if it was not shown before or culling is forced
                    if (!modelReady || GameClient.fastCulling || GameClient.strictCulling || GameClient.cullingMode == 1)
                    {
                        return null;
                    }

                    // Other loc types keep the static model
                    if (locType != 10 && locType != 11 && (locType < 4 || locType > 8))
                    {
                        // Clearing modelReady means the next out-of-range call takes the hide
                        // branch above, so the static model is returned once and then hidden.
                        // Resetting frameTime stops elapsed time from piling up meanwhile.
                        modelReady = false;
                        frameTime = GameClient.tickCount;
                        return cachedModel;
                    }

                    // Scale them once and only once
                    if (scale > 0.0)
                    {
                        // For types 4 to 8, 10 and 11, the first out-of-range call only zeroes
                        // scale and goes on to animate. Later calls hide the object once its area
                        // weight is at most 0.10.
                        scale = 0.0;
                    }
                    else {
                        int entityHash = System.identityHashCode(this);
                        // The tag comes from AnimatedEntity's own class name, so it is always 3
                        // here.
                        String cn = AnimatedEntity.class.getName();
                        int type = cn.endsWith(".Player") ? 1 : cn.endsWith(".NPC") ? 2 : 3;
                        if (TerrainRenderer.getAreaWeight(entityHash, type) <= 0.10) {
                            frameTime = GameClient.tickCount;
                            modelReady = false;
                            return null;
                        }
                    }
                }
                else
                {
                    // Within range, with no local player, or with no sequence, scale returns to 1.
                    scale = 1.0;
                }
            }
            else
            {
                scale = 1.0;
            }
        }
        else
        {
            scale = 1.0;
        }

        // Sequence does not exist, return the default cached model
        if (sequence == null)
        {
            return cachedModel;
        }

        // Cap the elapsed time of a stepped animation
        int delta = GameClient.tickCount - frameTime;
        if (delta > 100 && sequence.frameStep > 0)
        {
            delta = 100;
        }

        // Cycle through the frames to get to to the current frame
        while (delta > sequence.frameDuration(frameIndex))
        {
            // Get to the next frame
            delta -= (int)sequence.frameDuration(frameIndex);
            // Each full frame duration consumed advances one frame, and the remainder stays in
            // delta as time into the current frame. With durations 5, 5, 5 and delta 12, this
            // lands on frame 2 with delta 2.
            frameIndex++;

            // Step back instead of running past the end
            if (frameIndex >= sequence.frameCount)
            {
                // Past the end, frameStep frames are rewound. With 8 frames and frameStep 3, index
                // 8 becomes 5, so frames 5 to 7 repeat. A step of -1, or any step that lands
                // outside the range, ends the animation.
                frameIndex -= sequence.frameStep;

                // if the frame is out of range the animation ends
                if (frameIndex < 0 || frameIndex >= sequence.frameCount)
                {
                    sequence = null;
                    break;
                }
            }
        }

        // Skip frames that are not loaded
        if (sequence != null)
        {
            // Skips at most 10 frames per call whose AnimationCache data is missing or has no
            // frames. An empty frame counts as usable only when allowsEmptyFrames is true for
            // bodyModelType.
            for (int index = 0; index < 10; index++)
            {
                if (frameIndex < 0 || frameIndex >= sequence.frameCount)
                {
                    sequence = null;
                    break;
                }

                final AnimationCache cur_animframe = AnimationCache.get(sequence.frame2IDS[frameIndex]);
                final int cur_df = cur_animframe == null || cur_animframe.modelInfo == null ? -1 : cur_animframe.frameCount;

                if (cur_df <= 0 && (cur_df != 0 || !LocDefinition.allowsEmptyFrames(bodyModelType)))
                {

                    // check the next frame
                    frameIndex++;

                    // If frame looping
                    if (frameIndex >= sequence.frameCount)
                    {
                        // Remove step from the total amount
                        // if the frame is out of range the animation ends
                        frameIndex -= sequence.frameStep;

                        if (frameIndex < 0 || frameIndex >= sequence.frameCount)
                        {
                            sequence = null;
                            break;
                        }
                    }
                }
                else
                {
                    break;
                }
            }

        }

        // Update the frame time based off of the amount that was skipped
        frameTime = GameClient.tickCount - delta;

        // No frames are valid in this sequence so just render the default!
        int mainframe = -1;
        int subframe = -1;
        int frameMix = -1;
        int animTime = -1;

        // The sequence is valid
        if (sequence != null)
        {
            // Get the current frame
            mainframe = sequence.frame2IDS[frameIndex];

            // Calculate the next frame
            int n = frameIndex + 1;
            if (n >= sequence.frame2IDS.length)// If next is past the end
            {
                subframe = -1;
            }
            else // Else it is not past the end...
            {
                // The blend target is the next frame, or the one after it if the next frame is not
                // usable. A target equal to the current frame is passed on as -1.
                final AnimationCache next_animframe = AnimationCache.get(sequence.frame2IDS[n]);
                final int next_df = next_animframe == null || next_animframe.modelInfo == null ? -1 : next_animframe.frameCount;

                // If the next frame is not loaded properly
                // then try the next next frame
                if (next_df <= 0 && (next_df != 0 || !LocDefinition.allowsEmptyFrames(bodyModelType)))
                {
                    n = frameIndex + 2;
                }
                // Fall back to the current frame if past the end
                subframe = sequence.frame2IDS[n >= sequence.frame2IDS.length ? frameIndex : n];
            }

            // Get when to show
            frameMix = sequence.frameLengths[frameIndex];

            // Sequences with fewer than 10 frames pass -1 as the time. Longer ones pass the time
            // already spent in the current frame.
            if (sequence.frame2IDS.length < 10)
            {
                animTime = -1;
            }
            else
            {
                animTime = delta;
            }
        }

        // sequence may have been cleared by the frame loops above. The static model is then drawn,
        // and the animation does not restart because sequence is not set again.
        if (sequence== null)
        {
            return cachedModel;
        }

        // Get the definition
        ModelData model = definition.getModel(locType, locZ, locX, locHeight, pitch, locY, mainframe, mainframe == subframe ? -1 : subframe, frameMix, animTime, i, j, time);

        if (model != null)// Null check after transformations
        {// The model is valid!
            // Apply final transformations
            model.setTint(scaleX, scaleY, scaleZ, offsetY);
            model.setMaterial(tint);
            model.propagateBindFlag(yaw);
        }

        // Remember that an animated model was produced
        if (model != null)
        {
            // modelReady lets the distance check show this object statically once, the next time
            // it moves out of range.
            modelReady = true;
        }
        return model;
    }

    /**
     * myDef must be non-null because prepare is called on it. Clearing cachedModel forces the next
     * buildModel to rebuild from the override.
     */
    public final void setModelOverride(LocDefinition myDef)
    {

        this.overrideModel = myDef;				// Set the definition
        this.cachedModel = null;					// Clear the model cache
        this.modelReady = false;					// Model is not in use

        myDef.prepare(locType, locZ);
    }
    
    
    
}
