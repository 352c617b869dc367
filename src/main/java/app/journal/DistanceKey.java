/*
 * Sort key for packed tile keys that orders them by distance from the view position, farthest
 * first, and lets one packed type match across levels. The distance is fixed at construction from
 * GameClient.viewX and viewY and does not follow later view movement.
 */
package app.journal;

/**
 * Immutable key wrapper ordered by descending distance from the view position.
 */
public final class DistanceKey implements Comparable {
    public final int level;
    public final long key;
    public final int priority;
    public final double distance;

    public DistanceKey(final long key, final int level, final int priority) {
        // Bits 0–6 of the key give the tile x and bits 7–13 the tile y; shifting the view
        // coordinates right by 7 puts them in the same units. Example: view (1280, 640) is tile
        // (10, 5); a key with x 13, y 9 gives deltas -3 and -4, distance 5.
        final int deltaX = (GameClient.viewX >> 7) - (int) (key & 127L);
        final int deltaY = (GameClient.viewY >> 7) - (int) ((key >> 7) & 127L);
        this.level = level;
        this.key = key;
        this.priority = priority;
        this.distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    public final int getLevel() {
        return level;
    }

    public final int getPriority() {
        return priority;
    }

    public final long getKey() {
        return key;
    }

    @Override
    public final int compareTo(final Object object) {
        // Arguments are reversed so greater distances sort first; ordering looks only at distance,
        // so unequal keys can compare as 0.
        return Double.compare(((DistanceKey) object).distance, distance);
    }

    @Override
    public final boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        final DistanceKey otherKey = (DistanceKey) object;
        // Bits 29–30 select the type. When both are type 3, only priority and the low 14 bits
        // (tile x and y) count, so level and the higher bits are ignored.
        final long selfType = (key >> 29) & 3L;
        final long otherType = (otherKey.key >> 29) & 3L;
        if (selfType == 3L && otherType == 3L) {
            if (priority != otherKey.priority) {
                return false;
            }
            return (key & 16383L) == (otherKey.key & 16383L);
        }
        if (priority != otherKey.priority) {
            return false;
        }
        if (level != otherKey.level) {
            return false;
        }
        return key == otherKey.key;
    }

    @Override
    public final int hashCode() {
        final long type = (key >> 29) & 3L;
        // Type 3 hashes only the low 14 bits, matching equals, so keys it treats as equal share a
        // hash.
        int result = type == 3L ? (int) (key & 16383L) | 1610612736 : 31 * (31 + level) + (int) (key ^ (key >>> 32));
        result = 31 * result + priority;
        return result;
    }
}
