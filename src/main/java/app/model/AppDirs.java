/*
 * A sighting on a chart: where it was seen and its bearing in degrees (0..359).
 */
package app.model;

public final class AppDirs {
    public final float x;
    public final float y;
    public final int bearing;

    public AppDirs(float x, float y, int bearing) {
        this.x = x;
        this.y = y;
        this.bearing = bearing;
    }
}
