/*
 * The baked-animation pose of an animated model copy, read from the fields that
 * ModelData.setParentAndBlend and setFrameData fill: the source model (bakedCarrier), the
 * animation key (colorIndex), the current and next frame with their secondary frames, the blend
 * toward the next frame and the frame's bone groups. forModel gives null for a model that carries
 * no pose, and callers then draw the model itself.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

public final class ModelEntry {
    public final ModelData model;
    public final int sequence;
    public final int frame;
    public final int frameVariant;
    public final int nextFrame;
    public final int nextFrameVariant;
    public final float blend;
    public final int[] flags;

    private ModelEntry(ModelData posed) {
        model = posed.bakedCarrier;
        sequence = posed.colorIndex;
        frame = posed.boneB;
        frameVariant = posed.boneA;
        nextFrame = posed.animFrame3;
        nextFrameVariant = posed.boneE;
        blend = posed.animTime;
        flags = posed.indices;
    }

    public static ModelEntry forModel(ModelData posed) {
        return posed == null || posed.bakedCarrier == null ? null : new ModelEntry(posed);
    }
}
