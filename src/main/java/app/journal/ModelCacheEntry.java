/*
 * One entry of Widget's animatedModelCache: the base model a widget's still model was built from,
 * and the lit copy that was built, so the copy is reused only while the base is the same object.
 */
package app.journal;

public final class ModelCacheEntry {
    public final ModelData source;
    public final ModelData animated;

    public ModelCacheEntry(ModelData source, ModelData animated) {
        this.source = source;
        this.animated = animated;
    }

    public static ModelData getSource(ModelCacheEntry entry) {
        return entry.source;
    }

    public static ModelData getAnimated(ModelCacheEntry entry) {
        return entry.animated;
    }
}
