package app.model;

import app.worldmap.MapMarker;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bundles roads and lanes as unmodifiable lists, with a bounds marker.
 */
public final class Routes {
    public final List roads;
    public final List lanes;
    public final MapMarker bounds;

    public Routes(Road[] roads, AccountState[] lanes, MapMarker bounds) {
        // The arrays are cloned before wrapping, so later edits to the caller's arrays do not show
        // here.
        this.roads = Collections.unmodifiableList(Arrays.asList(roads.clone()));
        this.lanes = Collections.unmodifiableList(Arrays.asList(lanes.clone()));
        this.bounds = bounds;
    }
}
