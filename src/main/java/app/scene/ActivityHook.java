/*
 * The chart a ship's local actor follows: up to six waypoints packed as x << 16 | y, the index
 * of the current one and an optional sighting.
 */
package app.scene;

import app.model.AppDirs;

public final class ActivityHook {
    public final int shipId;
    public final int[] waypoints;
    public final int currentWaypoint;
    public final AppDirs sighting;

    public ActivityHook(int shipId, int[] waypoints, int currentWaypoint, AppDirs sighting) {
        this.shipId = shipId;
        this.waypoints = waypoints;
        this.currentWaypoint = currentWaypoint;
        this.sighting = sighting;
    }
}
