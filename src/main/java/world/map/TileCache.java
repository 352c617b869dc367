package world.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import app.animation.baked.KeyComparator;
import app.render.ObjectManager;

/**
 * Process-wide map of tile entries keyed by {@link SkillcapeConstants}
 * (x, y, plane and the layer derived from the type id).
 */
public abstract class TileCache {

    /** Concurrent map of every stored tile, keyed by location + layer. */
    public static final ConcurrentHashMap tiles = new ConcurrentHashMap();

    /**
     * Inserts a tile entry, replacing any previous entry for the same key.
     *
     * @return false when {@code plane} is outside [0, 3]; otherwise true when
     *         there was no previous entry or it differed from the new one.
     */
    public static boolean addTile(
            int fileId, int x, int y, int plane, int value, int id) {
        // Only planes 0 to 3 are stored, matching the four levels.
        if (plane < 0 || plane > 3) {
            return false;
        }
        // The key holds position and layer only. A new entry at the same position and layer
        // replaces the old one even when fileId or id differ.
        SkillcapeConstants key = new SkillcapeConstants(x, y, plane, ObjectManager.layerForTypeId(value));
        LocEntry entry = new LocEntry(fileId, x, y, plane, value, id);

        // put returns the replaced entry, or null when the key was new.
        LocEntry previous = (LocEntry) tiles.put(key, entry);
        // Re-adding an entry identical in every field returns false.
        return previous == null
            || fileId != previous.id
            || x != previous.x
            || y != previous.y
            || plane != previous.plane
            || value != previous.typeId
            || id != previous.orientation;
    }

    /**
     * Returns every cached tile whose (x, y) falls inside the 104x104 block
     * starting at {@code (startX, startY)}, sorted with a {@link KeyComparator}.
     */
    public static ArrayList tilesAround(int startX, int startY) {
        // The upper bounds are exclusive. Example: startX 3200 covers x 3200 to 3303.
        int rangeX = startX + 104;
        int rangeY = startY + 104;

        ArrayList within = new ArrayList();
        // Iteration over ConcurrentHashMap values never throws ConcurrentModificationException.
        // Puts made during the scan may or may not be seen.
        for (Object obj : tiles.values()) {
            LocEntry tile = (LocEntry) obj;
            if (tile.x >= startX
                    && tile.x < rangeX
                    && tile.y >= startY
                    && tile.y < rangeY) {
                within.add(tile);
            }
        }

        // Sorts the fresh result list; the map itself is left unchanged.
        Collections.sort(within, new KeyComparator(1));
        return within;
    }

}
