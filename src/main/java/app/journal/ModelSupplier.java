/*
 * Supplies a model from model.buildModel, or null when model is null. Orientation and size come
 * from the placement when one is given, and from the stored fallbacks otherwise.
 */
package app.journal;

import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.definition.ObjectPlacement;

import java.util.function.Supplier;

/** Builds a location model from a placement, or from fallback values without one. */
public final class ModelSupplier implements Supplier<Object> {
    public final LocDefinition model;
    public final ObjectPlacement info;
    public final int fallbackOrientation;
    public final int fallbackSize;
    public final LocDefinition fallbackModel;

    public ModelSupplier(LocDefinition model,
                  ObjectPlacement info, int fallbackOrientation, int fallbackSize,
                  LocDefinition fallbackModel) {
        this.model = model;
        this.info = info;
        this.fallbackOrientation = fallbackOrientation;
        this.fallbackSize = fallbackSize;
        this.fallbackModel = fallbackModel;
    }

    @Override
    public Object get() {
        // With a placement, orientation comes from info.plane, size from info.rotation, and the
        // last argument is model itself; without one, all three fallbacks are used. Size is masked
        // to 0..3, so 6 becomes 2.
        int orientation = info == null ? fallbackOrientation : info.plane;
        int size = info == null ? fallbackSize : info.rotation;
        LocDefinition locType = info == null ? fallbackModel : model;
        return model == null ? null : model.buildModel(
                orientation, size & 3, locType);
    }
}
