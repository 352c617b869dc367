package obmedex.widget;

import app.client.WidgetDefinition;
import java.util.LinkedHashMap;

/**
 * Defers ObmedexLayoutLoader.bindWidgetRange with arguments captured at construction, so it can run
 * later as a ThrowingSupplier. The arrays, cache and catalog are stored by reference, not copied.
 */
public final class SidecarTask implements ThrowingSupplier {
    public final MutableItemDefinition[] slots;
    public final int presentCount;
    public final int boundCount;
    public final FontSidecar sidecar;
    public final SpriteBindings catalog;
    public final LinkedHashMap cache;
    public final WidgetDefinition[] sources;

    public SidecarTask(MutableItemDefinition[] slots, int presentCount, int boundCount,
                       FontSidecar sidecar, SpriteBindings catalog,
                       LinkedHashMap cache, WidgetDefinition[] sources) {
        this.slots = slots;
        this.presentCount = presentCount;
        this.boundCount = boundCount;
        this.sidecar = sidecar;
        this.catalog = catalog;
        this.cache = cache;
        this.sources = sources;
    }

    @Override
    public final Object run() {
        return ObmedexLayoutLoader.bindWidgetRange(
                slots, presentCount, boundCount, sidecar, catalog, cache, sources);
    }
}
