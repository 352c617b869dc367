/*
 * Keeps marker state in static collections: a set of tile ints, and two maps from a name hash to
 * sets of packed int keys, chosen on every call by a boolean. setMarker saves each real change
 * straight to markers.dat. save serialises a version byte, the tile set and both maps, and
 * loadFromFile reads them back, migrating format 1 keys and rewriting the file. Queries hash the
 * name of a player, NPC, scenery or item definition and look up a packed key. NPC queries also
 * prune keys whose slot no longer holds an NPC of that name.
 */
package app.journal;

import app.input.SystemInfo;

import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.MeshContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MarkerState {
    // Marked tiles.
    public static final HashSet tiles = new HashSet();
    // Name hash to packed keys; a key's top four bits hold its type
    // (0 player, 1 NPC, 2 scenery, 3 item) and the low bits an id.
    public static final HashMap playerMarks = new HashMap();
    public static final HashMap npcMarks = new HashMap();

    /**
     * Set on any change and cleared when save writes the file or applyState loads state; pruning
     * in the NPC queries sets it without saving.
     */
    public static boolean dirty;

    // markers.dat format versions; format 1 is migrated on load.
    private static final int PERSISTED_FORMAT = 2;
    private static final int LEGACY_FORMAT = 1;

    /**
     * Bounds each count read from the file to 0..65536 before it drives a loop or sizes a HashSet.
     */
    public static void checkCount(String kind, int count) throws IOException {
        if (count < 0 || count > 65536) throw new IOException("invalid " + kind + " count " + count);
    }

    /**
     * A definition with variants is replaced by resolveBase() when that result is non-null, so
     * variants share their base's name and hash.
     */
    public static String getNpcName(NPC npc) {
        NpcDefinition definition = npc == null ? null : npc.definition;
        if (definition != null && definition.variants != null) {
            NpcDefinition base = definition.resolveBase();
            if (base != null) definition = base;
        }
        return definition == null ? null : definition.name;
    }

    /**
     * Reads in 4096-byte blocks until read returns -1, and closes the stream even on error.
     */
    public static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] block = new byte[4096];
            int length;
            while ((length = input.read(block)) >= 0) output.write(block, 0, length);
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    /**
     * Layout: an unsigned version byte, an int tile count and that many ints, then the player map
     * and the NPC map. Everything is read into fresh collections, so a failure leaves the live
     * state untouched.
     */
    public static MeshContext readMarkers(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) throw new IOException("empty marker file");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int version = input.readUnsignedByte();
            if (version != PERSISTED_FORMAT && version != LEGACY_FORMAT) {
                throw new IOException("unsupported marker format " + version);
            }
            HashSet tiles = new HashSet();
            int size = input.readInt();
            checkCount("tile", size);
            for (int index = 0; index < size; index++) {
                tiles.add(input.readInt());
            }
            HashMap playerMarks = new HashMap();
            HashMap npcMarks = new HashMap();
            readMarkerMap(input, playerMarks);
            readMarkerMap(input, npcMarks);
            // Format 1 keys are rewritten, and the result is flagged as migrated with the dropped
            // count, which loadFromFile reports.
            if (version == LEGACY_FORMAT) {
                int dropped = migrateLegacy(playerMarks) + migrateLegacy(npcMarks);
                return new MeshContext(tiles, playerMarks, npcMarks, true, dropped);
            }
            return new MeshContext(tiles, playerMarks, npcMarks, false, 0);
        } finally {
            input.close();
        }
    }

    /**
     * Always writes PERSISTED_FORMAT, in the layout readMarkers expects.
     */
    public static byte[] writeMarkers() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        try {
            stream.writeByte(PERSISTED_FORMAT);
            stream.writeInt(tiles.size());
            Iterator iterator = tiles.iterator();
            while (iterator.hasNext()) {
                stream.writeInt((Integer) iterator.next());
            }
            writeMarkerMap(stream, playerMarks);
            writeMarkerMap(stream, npcMarks);
        } finally {
            stream.close();
        }
        return output.toByteArray();
    }

    public static void readMarkerMap(DataInputStream input, HashMap target) throws IOException {
        int size = input.readInt();
        checkCount("name", size);
        for (int index = 0; index < size; index++) {
            long nameHash = input.readLong();
            int values = input.readInt();
            checkCount("value", values);
            HashSet marks = new HashSet(values);
            for (int mark = 0; mark < values; mark++) {
                marks.add(input.readInt());
            }
            // Each entry is a long name hash, an int count and that many keys. Entries with hash 0
            // or no keys are read but not kept, since every lookup treats hash 0 as no name.
            if (nameHash != 0L && !marks.isEmpty()) target.put(nameHash, marks);
        }
    }

    public static void writeMarkerMap(DataOutputStream stream, HashMap source) throws IOException {
        stream.writeInt(source.size());
        Iterator names = source.entrySet().iterator();
        while (names.hasNext()) {
            Map.Entry entry = (Map.Entry) names.next();
            stream.writeLong((Long) entry.getKey());
            Set marks = (Set) entry.getValue();
            stream.writeInt(marks.size());
            Iterator iterator = marks.iterator();
            while (iterator.hasNext()) {
                stream.writeInt((Integer) iterator.next());
            }
        }
    }

    /**
     * The static final collections are cleared and refilled, not reassigned; the loaded state
     * matches the file, so dirty is cleared.
     */
    public static void applyState(MeshContext state) {
        tiles.clear();
        tiles.addAll((HashSet) state.model);
        playerMarks.clear();
        playerMarks.putAll((HashMap) state.matrix);
        npcMarks.clear();
        npcMarks.putAll((HashMap) state.secondarySlots);
        dirty = false;
    }

    public static synchronized void loadFromFile() {
        File file = new File(SystemInfo.getObmedexDirPath(), "markers.dat");
        if (!file.exists()) return;
        try {
            MeshContext state = readMarkers(readFile(file));
            applyState(state);
            // Migrated state is saved at once, so from then on the file is in format 2.
            if (state.useSecondary) {
                dirty = true;
                save();
                if (state.cursor > 0) {
                    System.out.println("[ObmedexMarkerState] migrated markers.dat to format "
                            + PERSISTED_FORMAT + "; dropped " + state.cursor
                            + " legacy NPC-specific record(s) that had no live-slot identity");
                }
            }
        } catch (Exception ex) {
            // A read or format error is only logged and leaves the state as it was.
            System.err.println("[ObmedexMarkerState] load markers failed: " + ex.getMessage());
        }
    }

    /**
     * Base-37 hash of at most the first 25 characters: letters of either case map to 1..26 and
     * digits to 27..36. Any other character still multiplies by 37 but adds nothing, and trailing
     * factors of 37 are then divided out. So "ab" gives 1 * 37 + 2 = 39, and "ab " also gives 39,
     * while "a b" gives 37 * 37 + 2 = 1371. Null gives 0.
     */
    public static long hashName(String raw) {
        if (raw == null) return 0L;
        long hash = 0L;
        for (int i = 0; i < raw.length() && i < 25; i++) {
            char c = raw.charAt(i);
            hash *= 37L;
            if (c >= 'A' && c <= 'Z') hash += (long) ((c - 64) & 31);
            else if (c >= 'a' && c <= 'z') hash += (long) ((c - 96) & 31);
            else if (c >= '0' && c <= '9') hash += (long) ((c - 48) + 27);
            else continue;
        }
        while (hash % 37L == 0L && hash != 0L) hash /= 37L;
        // A hash that wrapped negative on a long name is returned as its absolute value.
        return hash < 0L ? -hash : hash;
    }

    /**
     * The top 4 bits hold the type and the low 28 bits the id, masked so a large id cannot spill
     * into the type: packKey(1, 5) is 268435461. Id 0 serves as the whole-name mark of a type.
     */
    public static int packKey(int type, int id) {
        return (type << 28) + (id & 268435455);
    }

    /**
     * playerCategory picks playerMarks when true and npcMarks when false. Disabling a key under a
     * missing name does nothing, and a set emptied by a removal is dropped, so the maps hold no
     * empty sets. Only a real add or remove triggers a save.
     */
    public static synchronized void setMarker(long nameHash, int key, boolean playerCategory, boolean enabled) {
        if (nameHash == 0L) return;
        HashMap marks = playerCategory ? playerMarks : npcMarks;
        Set targets = (Set) marks.get(nameHash);
        if (targets == null) {
            if (!enabled) return;
            targets = new HashSet();
            marks.put(nameHash, targets);
        }
        boolean changed = enabled ? targets.add(key) : targets.remove(key);
        if (!enabled && targets.isEmpty()) marks.remove(nameHash);
        if (changed) {
            dirty = true;
            save();
        }
    }

    public static boolean contains(long nameHash, int key, boolean playerCategory) {
        if (nameHash == 0L) return false;
        HashMap marks = playerCategory ? playerMarks : npcMarks;
        Set targets = (Set) marks.get(nameHash);
        return targets != null && targets.contains(key);
    }

    /**
     * The flag only chooses the map, with true meaning playerMarks; the whole-name player key
     * packKey(0, 0) is 0.
     */
    public static synchronized boolean hasPlayerMarker(Player player, boolean enabled) {
        return contains(hashName(player.displayName), packKey(0, 0), enabled);
    }

    public static synchronized boolean isPlayerMarked(Player player, boolean enabled) {
        if (player == null) return false;
        return contains(hashName(player.displayName), packKey(0, 0), enabled);
    }

    /**
     * An NPC counts as marked when its name carries the whole-name key packKey(1, 0), or a live
     * slot key equal to npc.animationId2.
     */
    public static synchronized boolean isNpcMarked(NPC npc, boolean enabled) {
        if (npc == null || npc.definition == null) return false;
        long nameHash = hashName(getNpcName(npc));
        HashMap marks = enabled ? playerMarks : npcMarks;
        Set targets = (Set) marks.get(nameHash);
        if (targets == null || targets.isEmpty()) return false;

        boolean markedByName = targets.contains(packKey(1, 0));
        Iterator iterator = targets.iterator();
        while (iterator.hasNext()) {
            int key = (Integer) iterator.next();
            // Only type 1 keys with a non-zero slot are slot marks; all others are skipped.
            if (key >>> 28 != 1) continue;
            int slot = key & 268435455;
            if (slot == 0) continue;
            // A stale slot key is removed through the iterator, which permits removal during the
            // loop, and dirty is set so the next save leaves it out.
            NPC current = GameClient.getNpcBySlot(slot);
            if (current == null || hashName(getNpcName(current)) != nameHash) {
                // The slot no longer holds an NPC of this name.
                iterator.remove();
                dirty = true;
                continue;
            }
            // The loop keeps going after a match so every stale key gets pruned.
            if (slot == npc.animationId2) markedByName = true;
        }
        // Pruning may empty the set; the name is then dropped so no empty set remains.
        if (targets.isEmpty()) marks.remove(nameHash);
        return markedByName;
    }

    /**
     * With ignoreId only the whole-name key is checked. Otherwise a slot of 0 or below returns
     * false. A marked slot returns true while an NPC of that name still occupies it; a stale one
     * is removed and returns false.
     */
    public static synchronized boolean clearNpcMarker(int slot, String fallbackName, boolean enabled, boolean ignoreId) {
        long nameHash = hashName(fallbackName);
        if (ignoreId) return contains(nameHash, packKey(1, 0), enabled);

        int targetId = Math.max(0, slot);
        if (targetId == 0 || !contains(nameHash, packKey(1, targetId), enabled)) return false;
        NPC current = GameClient.getNpcBySlot(targetId);
        if (current != null && hashName(getNpcName(current)) == nameHash) return true;

        int key = packKey(1, targetId);
        HashMap marks = enabled ? playerMarks : npcMarks;
        Set targets = (Set) marks.get(nameHash);
        if (targets != null && targets.remove(key)) {
            if (targets.isEmpty()) marks.remove(nameHash);
            dirty = true;
        }
        return false;
    }

    public static synchronized boolean isSceneryMarked(int objectId, int localX, int localZ, boolean enabled) {
        LocDefinition scenery = LocDefinition.forId(objectId);
        if (scenery == null) return false;
        // Scenery keys pack localX and localZ as 14 bits each into the 28-bit id: x 3 and z 5 give
        // (3 << 14) + 5 = 49157.
        int key = packKey(2, ((localX & 16383) << 14) + (localZ & 16383));
        return contains(hashName(scenery.name), key, enabled);
    }

    /**
     * Matches either the whole-name scenery mark or the mark at this exact tile.
     */
    public static synchronized boolean isAnySceneryMarked(int objectId, int localX, int localZ, boolean enabled) {
        LocDefinition scenery = LocDefinition.forId(objectId);
        if (scenery == null) return false;
        long nameHash = hashName(scenery.name);
        return contains(nameHash, packKey(2, 0), enabled)
                || contains(nameHash, packKey(2, ((localX & 16383) << 14) + (localZ & 16383)), enabled);
    }

    public static synchronized boolean isDefinitionMarked(int itemId, boolean enabled) {
        ItemDefinition item = ItemDefinition.lookup(itemId, true);
        if (item == null) return false;
        return contains(hashName(item.name), packKey(3, 0), enabled);
    }

    /**
     * Rewrites the whole file on every call and creates its directory first. dirty is cleared only
     * after the write returns, and any failure is only logged.
     */
    public static synchronized void save() {
        File file = new File(SystemInfo.getObmedexDirPath(), "markers.dat");
        File directory = file.getParentFile();
        if (directory != null) directory.mkdirs();
        try {
            byte[] bytes = writeMarkers();
            FileOutputStream output = new FileOutputStream(file, false);
            try {
                output.write(bytes);
                dirty = false;
            } finally {
                output.close();
            }
        } catch (Exception ex) {
            System.err.println("[ObmedexMarkerState] save markers failed: " + ex.getMessage());
        }
    }

    /**
     * Converts legacy keys in place, swapping types 0 and 1, and returns how
     * many legacy NPC-specific keys (type 0, id != 0) were dropped.
     */
    public static int migrateLegacy(HashMap source) {
        int dropped = 0;
        Iterator names = source.entrySet().iterator();
        while (names.hasNext()) {
            Map.Entry entry = (Map.Entry) names.next();
            HashSet migrated = new HashSet();
            Iterator iterator = ((Set) entry.getValue()).iterator();
            while (iterator.hasNext()) {
                int key = (Integer) iterator.next();
                int type = key >>> 28;
                int slot = key & 268435455;
                // Types 0 and 1 swap. A whole-name type 0 key becomes packKey(1, 0) = 268435456,
                // and every type 1 key, whatever its id, becomes the whole-name player key 0.
                if (type == 0) {
                    if (slot == 0) {
                        migrated.add(packKey(1, 0));
                    } else {
                        dropped++;
                    }
                } else if (type == 1) {
                    migrated.add(packKey(0, 0));
                } else if (type == 2 || type == 3) {
                    // Scenery and item keys carry over unchanged; keys of any other type are
                    // dropped without being counted.
                    migrated.add(key);
                }
            }
            // A name left with no keys is removed through the iterator, so the map keeps no empty
            // sets.
            if (migrated.isEmpty()) names.remove();
            else entry.setValue(migrated);
        }
        return dropped;
    }
}
