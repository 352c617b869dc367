/*
 * Animable whose model comes from an object definition and is cached by model id and animation id.
 * setTint stores the position and heading, marks the instance visible and drops the cache when
 * that placement changes. buildModel applies the placement once, when it builds a new model.
 */
package app.client;

import anim.cache.Animable;
import com.alrevia.obmedex.client.model.definition.ObjectDefinition;

public final class ModelInstance extends Animable {
    
    public int modelId;
    public int animationId;
    
    public int rotation;
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    
    public boolean needsRebuild;
    public Model cachedModel;
    public int cachedModelId = -1;
    public int cachedAnimationId = Integer.MIN_VALUE;
    
    /**
     * Builds the final positioned model with a single transform
     */
    @Override
    public final Model buildModel() {
        // Position is not part of this check; setTint clears cachedModel instead when the
        // placement changes.
        if (cachedModel != null && cachedModelId == modelId
                && cachedAnimationId == animationId) {
            return cachedModel;
        }
        ObjectDefinition definition = ObjectDefinition.load(modelId, true);
        // A missing definition or model returns null and leaves the earlier cache fields as they
        // were.
        if (definition == null) return null;
        Model model = definition.getModel(animationId, false, false);
        if (model == null) return null;
        model.smooth = false;
        // The transform uses the inherited placement fields and is applied only to a visible
        // instance.
        if (visible) {
            model.applyTransform(tileX, tileY, tileZ, heading, 1.0F);
        }
        cachedModel = model;
        cachedModelId = modelId;
        cachedAnimationId = animationId;
        return cachedModel;
    }

    public final void setTint(int x, int y, int z, int newHeading) {
        // The cache is dropped when the instance was not yet visible or when any coordinate or the
        // heading differs, because the cached model already carries the old placement.
        if (!visible || tileX != x || tileY != y
                || tileZ != z || heading != newHeading) {
            cachedModel = null;
        }
        tileX = x;
        tileY = y;
        tileZ = z;
        heading = newHeading;
        visible = true;
    }
}
