/*
 * Supplies a render model built from an ItemDefinition and caches it, rebuilding only when modelId
 * or variant differs from the values it was built for or when setOffsets has dropped the cache.
 * setOffsets stores clip offsets in the inherited anim fields, and the next getRenderModel applies
 * them to the rebuilt model.
 */
package app.journal;

import animation.Renderable;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;

/**
 * Renderable backed by a cached model that is rebuilt only when its id,
 * variant or offsets change.
 */
public final class CachedModelSource extends Renderable {
    public ModelData cachedModel;
    public int modelId;
    public int loopCount;
    public int currentFrame;
    public int startFrame;
    public int endFrame;
    public int variant;
    public boolean looping;
    public int speed;
    public int lastFrame;
    public long elapsed;
    public long previousElapsed;
    /**
     * Values no real id or variant matches; with cachedModel null the first call rebuilds
     * regardless.
     */
    public int cachedModelId = -1;
    public int cachedVariant = Integer.MIN_VALUE;

    @Override
    public final ModelData getRenderModel() {
        if (cachedModel == null || cachedModelId != modelId || cachedVariant != variant) {
            final ItemDefinition definition = ItemDefinition.lookup(modelId, true);
            // A failed lookup or build returns null but keeps the previous cachedModel and its
            // recorded id and variant.
            if (definition == null) {
                return null;
            }
            final ModelData model = definition.buildModel(variant, false, false);
            if (model == null) {
                return null;
            }
            model.visible = false;
            if (animLooping) {
                model.setClipBounds(1.0F, animFrame, animStart, animEnd, animIndex);
            }
            cachedModel = model;
            cachedModelId = modelId;
            cachedVariant = variant;
        }
        return cachedModel;
    }

    public final void setOffsets(final int frame, final int start, final int end, final int index) {
        // Drops the cache only on the first call or when an offset changes, so repeating the same
        // offsets every frame keeps the cached model.
        if (!animLooping || animFrame != frame
                || animStart != start || animEnd != end
                || animIndex != index) {
            cachedModel = null;
        }
        this.animFrame = frame;
        this.animStart = start;
        this.animEnd = end;
        this.animIndex = index;
        animLooping = true;
    }
}
