/*
 * Describes a map by id, level of detail and four layer entries. parse reads a pipe-separated line
 * and returns null on any failed check or bad number; otherwise it returns a manifest holding a
 * four-element array of layer cursors. The two constructors differ only in argument order and in
 * whether the layers are declared as an array or a plain object.
 */
package app.journal;

public final class MapManifest {

    /**
     * Expected tile size for each of the four layer positions, in order; parse rejects a layer
     * whose size differs from the entry for its slot.
     */
    public final static int[] TILE_SIZES = new int[] { 6260, 6247, 6222, 6203 };

    public final int mapId;

    public final int lodLevel;

    public final Object layers;

    public MapManifest(int mapId, int lodLevel, Object[] layers) {
        this.mapId = mapId;
        this.lodLevel = lodLevel;
        this.layers = layers;
    }

    public MapManifest(Object layers, int mapId, int lodLevel) {
        this.layers = layers;
        this.mapId = mapId;
        this.lodLevel = lodLevel;
    }

    // expects mapId|lod followed by four comma-separated layer entries
    public static MapManifest parse(String line) {
        // The literal line "0" is treated as no manifest.
        if (line == null || line.length() > 270 || "0".equals(line)) {
            return null;
        }
        String[] parts = line.split("\\|", -1);
        if (parts.length != 6) {
            return null;
        }
        try {
            int mapId = Integer.parseInt(parts[0]);
            int lodLevel = Integer.parseInt(parts[1]);
            if (mapId <= 0 || lodLevel < 0 || lodLevel >= 32) {
                return null;
            }
            com.alrevia.obmedex.client.render.terrain.IntMapCursor[] layers = new com.alrevia.obmedex.client.render.terrain.IntMapCursor[4];
            for (int i = 0; i < 4; i++) {
                String[] tokens = parts[i + 2].split(",", -1);
                // Each layer needs four comma tokens: a size, two flags that must be exactly "0"
                // or "1", and a name of 1 to 48 characters. The name starts with a letter and then
                // uses only letters, spaces, apostrophes, parentheses or hyphens.
                if (tokens.length != 4 || !tokens[3].matches("[A-Za-z][A-Za-z '()-]{0,47}")
                        || (!"0".equals(tokens[1]) && !"1".equals(tokens[1]))
                        || (!"0".equals(tokens[2]) && !"1".equals(tokens[2]))) {
                    return null;
                }
                int tileSize = Integer.parseInt(tokens[0]);
                if (tileSize != TILE_SIZES[i]) {
                    return null;
                }
                layers[i] = new com.alrevia.obmedex.client.render.terrain.IntMapCursor(tileSize, tokens[3], "1".equals(tokens[1]), "1".equals(tokens[2]));
            }
            return new MapManifest(mapId, lodLevel, layers);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
