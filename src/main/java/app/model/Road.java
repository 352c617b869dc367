package app.model;

/**
 * A numbered road in a region, with a priority and a private copy of its segment array.
 */
public final class Road {
    public final int region;
    public final int index;
    public final int priority;
    public final TerrainLayer[] segments;

    public Road(int region, int index, int priority, TerrainLayer[] segments) {
        this.region = region;
        this.index = index;
        this.priority = priority;
        this.segments = segments.clone();
    }

    public final TerrainLayer segmentAt(int position) {
        // Positions outside 0 to length - 1 return null instead of throwing, so callers can probe
        // past either end.
        if (position < 0) {
            return null;
        }
        return position >= this.segments.length ? null : this.segments[position];
    }

    public final String describe() {
        // Region 1 has its own label; every other region number gets the second label.
        return this.region == 1 ? "Sarim Outer Roads" : "Karamja East Sound";
    }

    public final int segmentCount() {
        return this.segments.length;
    }
}
