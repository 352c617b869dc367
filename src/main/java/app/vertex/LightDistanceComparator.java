/*
 * Orders light sources for Collections.sort by LightSource.distanceTo from one fixed point, which
 * triples the distance of lights in another group, so near, same-group lights come first.
 */
package app.vertex;

import java.util.Comparator;

// Sorts light sources by their group-weighted distance to a point
public final class LightDistanceComparator implements Comparator {
    public final float x;
    public final float y;
    public final float z;
    public final int playerGroup;

    public LightDistanceComparator(float x, float y, float z, int playerGroup) {
        super();
        this.playerGroup = playerGroup;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Only the sign of the double difference is returned, so small distance gaps are not lost
        // to int truncation.
        double diff = ((LightSource) a).distanceTo(this.x, this.y, this.z, this.playerGroup) - ((LightSource) b).distanceTo(this.x, this.y, this.z, this.playerGroup);
        if (diff < 0.0) {
            return -1;
        } else if (diff > 0.0) {
            return 1;
        } else {
            return 0;
        }
    }
}
