/*
 * Checks the marker store end to end: setMarker writes markers.dat at once, GameClient.init and
 * loadFromFile rebuild the static maps from the file, and TerrainRenderer.isInRange finds a marked
 * player by display name. Each test points the base directory at a fresh temporary folder and
 * empties the maps first, because the store is static and would otherwise carry markers between
 * tests.
 */
package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.input.ObmedexRuntime;

import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Markers set, saved to markers.dat, loaded again at the start and found by the renderer, with the file's rules. */
public class MarkerStateTest {
    File file;

    @Before
    public void useTemporaryHome() throws IOException {
        // A new temporary directory per test means each test starts with no markers.dat.
        ObmedexRuntime.baseDir = Files.createTempDirectory("markers").toFile();
        file = new File(ObmedexRuntime.getBaseDirectory(), "markers.dat");
        clear();
    }

    static void clear() {
        MarkerState.tiles.clear();
        MarkerState.playerMarks.clear();
        MarkerState.npcMarks.clear();
    }

    @Test
    public void aMarkerIsSavedAtOnceLoadedAgainAtTheStartAndFoundByTheRenderer() {
        long goblin = MarkerState.hashName("Goblin");
        long friend = MarkerState.hashName("Friend");
        // The second argument is (3 << 14) + 5 = 49157, so this key differs from the packKey(1, 0)
        // key set with the false flag.
        int scenery = MarkerState.packKey(2, (3 << 14) + 5);
        MarkerState.setMarker(goblin, MarkerState.packKey(1, 0), false, true);
        MarkerState.setMarker(goblin, scenery, true, true);
        MarkerState.setMarker(friend, MarkerState.packKey(0, 0), true, true);
        assertTrue(file.isFile());
        // dirty is false right after setMarker, so each change has already been written out rather
        // than left pending.
        assertFalse(MarkerState.dirty);

        // The client's start loads markers.dat.
        clear();
        // The maps were just cleared, so any marker found below can only have come from the file
        // that init read.
        GameClient.init();
        assertTrue(MarkerState.contains(goblin, MarkerState.packKey(1, 0), false));
        assertTrue(MarkerState.contains(goblin, scenery, true));
        // The same name and key with the other boolean is not found, so the flag selects a
        // separate set of marks.
        assertFalse(MarkerState.contains(goblin, scenery, false));

        // The renderer's marker test finds the marked player in its slot.
        GameClient client = new GameClient();
        client.players = new Player[4];
        client.players[3] = new Player();
        client.players[3].displayName = "Friend";
        // Slot 3 holds a player named "Friend", whose hash was marked above, so the check passes.
        // Renaming the player to an unmarked name makes it fail.
        assertTrue(TerrainRenderer.isInRange(0, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 3, 1));
        client.players[3].displayName = "Stranger";
        assertFalse(TerrainRenderer.isInRange(0, Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 3, 1));

        // Removing the last key drops the name, and the file follows.
        MarkerState.setMarker(goblin, scenery, true, false);
        // Removing Goblin's only true-flag key drops the name from playerMarks, while its
        // false-flag mark survives, as the reload below shows.
        assertFalse(MarkerState.playerMarks.containsKey(goblin));
        clear();
        MarkerState.loadFromFile();
        assertFalse(MarkerState.contains(goblin, scenery, true));
        assertTrue(MarkerState.contains(goblin, MarkerState.packKey(1, 0), false));
    }

    @Test
    public void aLegacyFileIsMigratedAndRewritten() throws IOException {
        long name = MarkerState.hashName("Guard");
        write(1, name, 0, MarkerState.packKey(0, 7), MarkerState.packKey(3, 0));
        MarkerState.loadFromFile();
        // After loading, packKey(0, 7) has become packKey(1, 0) and packKey(3, 0) is kept
        // unchanged.
        assertTrue(MarkerState.contains(name, MarkerState.packKey(1, 0), true));
        assertTrue(MarkerState.contains(name, MarkerState.packKey(3, 0), true));
        assertFalse(MarkerState.contains(name, MarkerState.packKey(0, 7), true));
        // The first byte, the version, is now 2, so loading the old format also rewrote the file.
        assertEquals(2, Files.readAllBytes(file.toPath())[0]);
    }

    @Test
    public void aBrokenFileLeavesTheMarkersAsTheyWere() throws IOException {
        long name = MarkerState.hashName("Cow");
        MarkerState.setMarker(name, MarkerState.packKey(1, 0), true, true);
        // With the unknown version 9, loadFromFile keeps the marker that was already set.
        write(9, name, 0);
        MarkerState.loadFromFile();
        assertTrue(MarkerState.contains(name, MarkerState.packKey(1, 0), true));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(2);
            // This is version 2 with a first count of 70000 and no further bytes, so the load
            // fails partway and must leave the existing markers in place.
            out.writeInt(70000);
        }
        MarkerState.loadFromFile();
        assertTrue(MarkerState.contains(name, MarkerState.packKey(1, 0), true));
    }

    @Test
    public void namesHashCaseBlindAndSkipOtherCharacters() {
        assertEquals(39L, MarkerState.hashName("ab"));
        assertEquals(MarkerState.hashName("AB "), MarkerState.hashName("ab"));
        assertEquals(1371L, MarkerState.hashName("a b"));
        // 268435461 = (1 << 28) + 5, so packKey places its first argument from bit 28 upward and
        // its second in the low bits.
        assertEquals(268435461, MarkerState.packKey(1, 5));
    }

    /** Writes markers.dat in the given format with one tile-free player map entry. */
    void write(int version, long name, int... keys) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a version byte, a zero first count, one player entry (a long name, a key
        // count and the keys), and a closing zero count.
        out.writeByte(version);
        out.writeInt(0);
        out.writeInt(1);
        out.writeLong(name);
        out.writeInt(keys.length);
        for (int key : keys) {
            out.writeInt(key);
        }
        out.writeInt(0);
        Files.write(file.toPath(), bytes.toByteArray());
    }
}
