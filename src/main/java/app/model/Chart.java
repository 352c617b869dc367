package app.model;

import app.worldmap.MapMarker;

/**
 * Chart data: marker tiles, a level and a locked flag, with a shared empty instance.
 */
public final class Chart {
    /**
     * EMPTY shares one zero-length array, so code holding it should not try to fill it.
     */
    public static final Chart EMPTY = new Chart(new MapMarker[0], 0, false);
    public final MapMarker[] tiles;
    public final int level;
    public final boolean locked;

    public Chart(MapMarker[] tiles, int level, boolean locked) {
        this.tiles = tiles;
        this.level = level;
        this.locked = locked;
    }
}
