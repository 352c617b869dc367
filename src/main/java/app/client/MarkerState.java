package app.client;

import app.keyinput.SignLink;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.definition.ObjectDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import com.alrevia.obmedex.client.model.entity.Player;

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

/**
 * All state is static. Each name hash maps to a set of encoded markers, and every path here that
 * empties a set also removes its name, so a present key normally holds at least one marker.
 */
public abstract class MarkerState {

	/* Set when the in-memory markers change; cleared once they have been
	   written to markers.dat. */
	public static boolean dirty;

	/***
	 * Returns whether objects with this object's name have an all-instances marker.
	 */
	public static synchronized boolean hasObjectMarker(int objId, boolean markDrawing) {
		ObjectDefinition def = ObjectDefinition.forId(objId, true);
		if (def == null) return false;
		// Kind 3 with identifier 0 is the all-instances object marker; no other object marker is
		// consulted here.
		return hasMarker(hashName(def.name), encodeMarker(3, 0), markDrawing);
	}

	/***
	 * Returns whether this named NPC has an all-NPCs marker (when checkDrawing is set)
	 * or an exact-slot marker whose slot still holds an NPC of that name.
	 * An exact-slot marker whose slot now holds another NPC is removed.
	 */
	public static synchronized boolean checkNamedNpcMarker(String name, int spotId, boolean processChat, boolean checkDrawing) {
		long hash = hashName(name);
		// With checkDrawing set, only the all-NPCs marker counts and spotId is ignored.
		if (checkDrawing) return hasMarker(hash, encodeMarker(1, 0), processChat);
		// Negative spot ids clamp to 0, the all-instances identifier, so they never match an
		// exact-slot marker.
		int stableSlot = Math.max(0, spotId);
		if (stableSlot == 0 || !hasMarker(hash, encodeMarker(1, stableSlot), processChat)) return false;
		// The slot is checked against the NPC now in it, because the marker is kept only while
		// that slot holds an NPC of the marked name.
		NPC currentSlotNpc = GameClient.getNpc(stableSlot);
		if (currentSlotNpc != null && hashName(npcName(currentSlotNpc)) == hash) return true;
		int npcKey = encodeMarker(1, stableSlot);
		HashMap<Long, HashSet<Integer>> markerMap = processChat ? globalMarkers : localMarkers;
		HashSet<Integer> marks = markerMap.get(hash);
		// The stale marker is removed and dirty is set, but nothing is saved; the change is
		// written by the next save.
		if (marks != null && marks.remove(npcKey)) {
			if (marks.isEmpty()) markerMap.remove(hash);
			dirty = true;
		}
		return false;
	}

	public static synchronized boolean hasNpcMarker(NPC npc, boolean markDrawing) {
		if (npc == null || npc.definition == null) return false;
		long h = hashName(npcName(npc));
		HashMap<Long, HashSet<Integer>> map = markDrawing ? globalMarkers : localMarkers;
		HashSet<Integer> m = map.get(h);
		if (m == null || m.isEmpty()) return false;
		/* Exact-slot markers are kept only while their slot still holds an NPC
		   of this name; stale ones are removed. Returns true for an all-NPCs
		   marker or an exact-slot marker on this NPC's own slot. */
		boolean slotMarked = m.contains(encodeMarker(1, 0));
		Iterator<Integer> entries = m.iterator();
		while (entries.hasNext()) {
			Integer encoded = entries.next();
			// Only kind 1 markers with a nonzero slot are checked here; the all-NPCs marker was
			// read before the loop.
			if (encoded >>> 28 != 1) continue;
			int slot = encoded & 0xfffffff;
			if (slot == 0) continue;
			NPC current = GameClient.getNpc(slot);
			if (current == null || hashName(npcName(current)) != h) {
				// Removing through the iterator keeps the loop valid. As in checkNamedNpcMarker,
				// this marks dirty without saving.
				entries.remove();
				dirty = true;
				continue;
			}
			if (slot == npc.spotId) slotMarked = true;
		}
		// Pruning can empty the set, and an empty set is not kept under a name.
		if (m.isEmpty()) map.remove(h);
		return slotMarked;
	}

	/***
	 * Returns whether this location has an exact-tile marker.
	 */
	public static synchronized boolean hasLocMarker(int id, int x, int y, boolean markDrawing) {
		ItemDefinition def = ItemDefinition.forId(id);
		if (def == null) return false;
		// x and y take 14 bits each. Example: x 3200, y 3400 give (3200 << 14) + 3400 = 52432200,
		// which fits the 28-bit field. Coordinates above 16383 wrap.
		return hasMarker(hashName(def.name), encodeMarker(2, ((x & 0x3fff) << 14) + (y & 0x3fff)), markDrawing);
	}

	/***
	 * Returns whether this location name has an all-instances or exact-tile marker.
	 */
	public static synchronized boolean hasLocOrAreaMarker(int id, int x, int y, boolean markDrawing) {
		ItemDefinition def = ItemDefinition.forId(id);
		if (def == null) return false;
		long h = hashName(def.name);
		return hasMarker(h, encodeMarker(2, 0), markDrawing) || hasMarker(h, encodeMarker(2, ((x & 0x3fff) << 14) + (y & 0x3fff)), markDrawing);
	}

	public static synchronized boolean hasPlayerMarker(Player player, boolean markDrawing) {
		// Throws NullPointerException for a null player; hasPlayerMarkerChecked returns false
		// instead.
		return hasMarker(hashName(player.displayName), encodeMarker(0, 0), markDrawing);
	}

	public static synchronized boolean hasPlayerMarkerChecked(Player player, boolean markDrawing) {
		if (player == null) return false;
		return hasMarker(hashName(player.displayName), encodeMarker(0, 0), markDrawing);
	}

	/***
	 * Loads markers from {@code markers.dat}. A missing file is left alone.
	 * A format 1 file is rewritten in format 2. On a load error the error is
	 * logged and the current markers are kept.
	 */
	public static synchronized void loadMarkers() {
		File file = new File(SignLink.getCache(), "markers.dat");
		if (!file.exists()) return;
		try {
			// Parsing finishes before anything is installed, so a corrupt or truncated file leaves
			// the current markers untouched.
			VertexHashTable loaded = parseMarkers(readFile(file));
			applySnapshot(loaded);
			// applySnapshot cleared dirty, so it is set again to rewrite the migrated data. A
			// failed save is logged by saveMarkers and never reaches this catch.
			if (loaded.migrated) {
				dirty = true;
				saveMarkers();
				int dropped = loaded.droppedCount;
				if (dropped > 0) System.out.println("[ObmedexMarkerState] migrated markers.dat to format 2; dropped " + dropped + " legacy NPC-specific record(s) that had no live-slot identity");
			}
		} catch (Exception e) {
			System.err.println("[ObmedexMarkerState] load markers failed: " + e.getMessage());
		}
	}

	/***
	 * Clears all markers and writes the empty state.
	 */
	public static synchronized void reset() {
		// Clearing comes before the save so that the written file holds the empty state.
		slots.clear();
		globalMarkers.clear();
		localMarkers.clear();
		dirty = true;
		saveMarkers();
	}

	/***
	 * Decodes a serialized marker file. Format 1 maps are migrated to format 2.
	 */
	public static VertexHashTable parseMarkers(byte[] data) throws IOException {
		if (data == null || data.length == 0) throw new IOException("empty marker file");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int storedVersion = in.readUnsignedByte();
			if (storedVersion != 1 && storedVersion != 2) throw new IOException("unsupported marker format " + storedVersion);
			HashSet<Integer> loadedTiles = new HashSet<>();
			// Counts are range-checked before use, so a corrupt header cannot size a huge loop or
			// set. Data that ends early raises an EOFException from DataInputStream.
			int tiles = in.readInt();
			checkCount("tile", tiles);
			for (int i = 0; i < tiles; i++) loadedTiles.add(in.readInt());
			HashMap<Long, HashSet<Integer>> loadedGlobal = new HashMap<>();
			HashMap<Long, HashSet<Integer>> loadedLocal = new HashMap<>();
			// The global map comes first, the order in which serializeMarkers writes it.
			readMarkerMap(in, loadedGlobal);
			readMarkerMap(in, loadedLocal);
			if (storedVersion == 1) {
				// Formats 1 and 2 share one byte layout and differ only in what kinds 0 and 1
				// mean, so migration works on the decoded maps.
				int dropped = migrateLegacy(loadedGlobal) + migrateLegacy(loadedLocal);
				return new VertexHashTable(loadedTiles, loadedGlobal, loadedLocal, true, dropped);
			}
			return new VertexHashTable(loadedTiles, loadedGlobal, loadedLocal, false, 0);
		} finally {
			in.close();
		}
	}

	/* Tile markers, and name-hash markers for the two scopes selected by markDrawing. */
	public static final HashSet<Integer> slots = new HashSet<>();
	public static final HashMap<Long, HashSet<Integer>> globalMarkers = new HashMap<>();

	/***
	 * Bytes: {@code byte version} = 2, {@code int tileCount} +
	 * {@code int[tileCount]}, then the global and local marker maps, each
	 * {@code int mapCount} followed by
	 * {@code (long nameHash, int setSize, int[setSize] encodedMarkers)}.
	 */
	public static byte[] serializeMarkers() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Values are big-endian. Set and map iteration order is unspecified, so equal state
			// can serialize in a different byte order.
			out.writeByte(2);
			out.writeInt(slots.size());
			for (Integer prohibitedSlot : slots) out.writeInt(prohibitedSlot.intValue());
			writeMarkerMap(out, globalMarkers);
			writeMarkerMap(out, localMarkers);
		} finally {
			out.close();
		}
		return bytes.toByteArray();
	}

	/***
	 * Packs a marker kind into the top four bits and an identifier into the low
	 * 28 bits. Identifier 0 stands for all instances.
	 */
	public static int encodeMarker(final int type, final int value) {
		// type must be 0 to 15 to fit the top four bits; 8 and above set the sign bit, but >>> 28
		// still recovers it. Example: encodeMarker(1, 5) = 268435456 + 5 = 268435461. Identifier
		// bits above 28 are lost.
		return (type << 28) + (value & 0xfffffff);
	}

	public static final HashMap<Long, HashSet<Integer>> localMarkers = new HashMap<>();

	public static boolean hasMarker(long hash, int encoded, boolean markDrawing) {
		// Hash 0 comes from a null name or a name with no letters or digits, and it never matches.
		if (hash == 0L) return false;
		HashMap<Long, HashSet<Integer>> map = markDrawing ? globalMarkers : localMarkers;
		HashSet<Integer> m = map.get(hash);
		return m != null && m.contains(encoded);
	}

	/***
	 * Installs a decoded snapshot without writing it to disk.
	 */
	public static void applySnapshot(VertexHashTable snapshot) {
		slots.clear();
		slots.addAll(snapshot.tiles);
		globalMarkers.clear();
		// putAll copies the entries but not the value sets, so the live maps share the snapshot's
		// sets.
		globalMarkers.putAll(snapshot.globalMarkers);
		localMarkers.clear();
		localMarkers.putAll(snapshot.localMarkers);
		// The installed state matches its source, so nothing is left pending.
		dirty = false;
	}

	public static void checkCount(final String field, final int count) throws IOException {
		// The bound of 65536 is inclusive. Negative counts are rejected.
		if (count < 0 || count > 65536) throw new IOException("invalid " + field + " count " + count);
	}

	/***
	 * Converts a format 1 marker map in place to format 2 (kinds 0 and 1 swap),
	 * returning how many legacy NPC-specific records were dropped.
	 */
	public static int migrateLegacy(HashMap<Long, HashSet<Integer>> map) {
		int dropped = 0;
		Iterator<Map.Entry<Long, HashSet<Integer>>> entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<Long, HashSet<Integer>> entry = entries.next();
			HashSet<Integer> migrated = new HashSet<>();
			for (Integer encoded : entry.getValue()) {
				int category = encoded.intValue() >>> 28;
				int value = encoded.intValue() & 0xfffffff;
				// Legacy kind 0 becomes kind 1. Only its all-instances form survives, because a
				// specific legacy record has no live slot to rebuild it from.
				if (category == 0) {
					if (value == 0) migrated.add(Integer.valueOf(encodeMarker(1, 0)));
					else dropped++;
				} else if (category == 1) {
					// Legacy kind 1 becomes the all-players marker (kind 0, identifier 0),
					// whatever its identifier.
					migrated.add(Integer.valueOf(encodeMarker(0, 0)));
				} else if (category == 2 || category == 3) {
					// Kinds 2 and 3 keep their encoding. Kinds above 3 are dropped without being
					// counted.
					migrated.add(encoded);
				}
			}
			// Names left with no markers are removed through the iterator; setValue is allowed
			// during iteration.
			if (migrated.isEmpty()) entries.remove();
			else entry.setValue(migrated);
		}
		return dropped;
	}

	/***
	 * Base-37 hash of the first 25 characters of a name. Characters other than
	 * letters and digits add nothing; trailing zero digits are stripped and the
	 * result is never negative.
	 */
	public static long hashName(String name) {
		if (name == null) return 0L;
		long hash = 0L;
		// Only the first 25 characters count, so names that differ only after them hash alike.
		for (int i = 0; i < name.length() && i < 25; i++) {
			int character = name.charAt(i);
			// The multiply comes before the character test, so a skipped character still shifts
			// the hash by one digit. Example: "ab" gives 1 * 37 + 2 = 39, while "a b" gives 37 *
			// 37 + 2 = 1371.
			hash *= 37L;
			// Letters map to 1 to 26 in either case, and digits map to 27 to 36.
			if (character >= 'A' && character <= 'Z') character -= 64;
			else if (character >= 'a' && character <= 'z') character -= 96;
			else if (character >= '0' && character <= '9') character -= 21;
			else continue;
			hash += character;
		}
		while (hash % 37L == 0L && hash != 0L) hash /= 37L;
		// Trailing zero digits are stripped by the loop above, so "ab" and "ab  " both give 39.
		return hash < 0L ? -hash : hash;
	}

	/***
	 * The name a marker hash is derived from: the resolved variant
	 * definition's name when the NPC has variants, else its own definition's.
	 */
	public static String npcName(NPC npc) {
		NpcDefinition def = npc == null ? null : npc.definition;
		if (def != null && def.variantIds != null) {
			// A variant NPC is keyed by the resolved definition's name; if no variant resolves,
			// the NPC's own name is used.
			NpcDefinition base = def.resolveVariant();
			if (base != null) def = base;
		}
		return def == null ? null : def.name;
	}

	public static byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			while (true) {
				int read = in.read(buffer);
				if (read < 0) break;
				bytes.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return bytes.toByteArray();
	}

	public static void readMarkerMap(final DataInputStream in, final HashMap<Long, HashSet<Integer>> target) throws IOException {
		int count = in.readInt();
		checkCount("name", count);
		for (int i = 0; i < count; i++) {
			long hash = in.readLong();
			int size = in.readInt();
			checkCount("value", size);
			HashSet<Integer> values = new HashSet<>(size);
			for (int j = 0; j < size; j++) values.add(Integer.valueOf(in.readInt()));
			// Zero hashes and empty sets are still read past, so the stream stays aligned, but
			// they are not stored. A repeated hash replaces the earlier set.
			if (hash != 0L && !values.isEmpty()) target.put(Long.valueOf(hash), values);
		}
	}

	public static synchronized void saveMarkers() {
		File file = new File(SignLink.getCache(), "markers.dat");
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		try {
			byte[] bytes = serializeMarkers();
			// The file is overwritten, not appended to.
			FileOutputStream out = new FileOutputStream(file, false);
			try {
				out.write(bytes);
				// dirty is cleared only after the write succeeds, so a failed save leaves it set.
				dirty = false;
			} finally {
				out.close();
			}
		} catch (Exception e) {
			System.err.println("[ObmedexMarkerState] save markers failed: " + e.getMessage());
		}
	}

	/***
	 * Adds (mark) or removes one encoded marker and saves when something changed.
	 */
	public static synchronized void setMarker(long hash, int encoded, boolean markDrawing, boolean mark) {
		// Zero hashes never store markers, matching hasMarker.
		if (hash == 0L) return;
		HashMap<Long, HashSet<Integer>> map = markDrawing ? globalMarkers : localMarkers;
		HashSet<Integer> m = map.get(hash);
		if (m == null) {
			// Removing from a name that has no set changes nothing.
			if (!mark) return;
			m = new HashSet<>();
			map.put(hash, m);
		}
		boolean changed = mark ? m.add(Integer.valueOf(encoded)) : m.remove(Integer.valueOf(encoded));
		// A removal that empties the set drops the name.
		if (!mark && m.isEmpty()) map.remove(hash);
		// Each change is written to disk at once. Adding a marker that is already present causes
		// no save.
		if (changed) {
			dirty = true;
			saveMarkers();
		}
	}

	public static void writeMarkerMap(final DataOutputStream out, final HashMap<Long, HashSet<Integer>> source) throws IOException {
		out.writeInt(source.size());
		for (Map.Entry<Long, HashSet<Integer>> entry : source.entrySet()) {
			out.writeLong(entry.getKey().longValue());
			out.writeInt(entry.getValue().size());
			for (Integer encoded : entry.getValue()) out.writeInt(encoded.intValue());
		}
	}
}
