package world.map;

/**
 * Callback that receives a world-map state.
 */
public interface MapUpdater {

    /**
     * Implementations receive the map state to read or change.
     */
    void update(MapState view);

}
