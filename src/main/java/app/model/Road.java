package app.model;

/**
 * A wreck: its id, its tile and a private copy of its crates.
 */
public final class Road {
    public final int id;
    public final int x;
    public final int y;
    public final TerrainLayer[] segments;

    public Road(int id, int x, int y, TerrainLayer[] segments) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.segments = segments.clone();
    }

    public final TerrainLayer findCrate(int position) {
        // Positions outside 0 to length - 1 return null instead of throwing, so callers can probe
        // past either end.
        if (position < 0) {
            return null;
        }
        return position >= this.segments.length ? null : this.segments[position];
    }

    public final String describe() {
        // Region 1 has its own label; every other region number gets the second label.
        return this.id == 1 ? "Sarim Outer Roads" : "Karamja East Sound";
    }

    public final int segmentCount() {
        return this.segments.length;
    }
}
