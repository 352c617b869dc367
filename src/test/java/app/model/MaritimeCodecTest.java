/*
 * Checks MaritimeCodec decoding records into a ShipWorld: a good version 3 snapshot becomes the
 * ships and crew the world then moves, and broken records, duplicate ships, stray crew, older
 * ticks and bad squall lists are refused. Snapshots are built byte by byte by snapshot(), so tests
 * can change single fields at known offsets. A refused record must leave the world's snapshot as
 * it was and still move the reader past the record.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.io.ByteReader;
import java.nio.ByteBuffer;
import org.junit.Test;

public class MaritimeCodecTest {
    /** A version 3 record: header, the given ships (id, tile x, tile y) and one crew actor on the first ship. */
    private static byte[] snapshot(int tick, int... ships) {
        int count = ships.length / 3;
        // 10 bytes cover the header fields and the crew count, each ship takes 33 bytes and the
        // one actor takes 23; one ship gives 10 + 33 + 23 = 66.
        ByteBuffer out = ByteBuffer.allocate(10 + count * 33 + 23);
        out.put((byte) 3).put((byte) 1).putShort((short) 5).putInt(tick).put((byte) count);
        for (int i = 0; i < count; i++) {
            // Tile coordinates are moved by 0.5, so a ship at tile 3000 sits at 3000.5.
            out.putInt(ships[i * 3]).putFloat(ships[i * 3 + 1] + 0.5f).putFloat(ships[i * 3 + 2] + 0.5f);
            out.putFloat(0.5f).putFloat(0.25f).putFloat(0.1f).putFloat(1.0f);
            out.put((byte) 0).put((byte) 3).put((byte) 2).put((byte) 1).put((byte) 1);
        }
        out.put((byte) 1);
        // The actor refers to the first ship's id, which makes it crew on that ship.
        out.putShort((short) 5).putInt(ships[0]).put((byte) 0).put((byte) 0).put((byte) 0);
        out.putFloat(0.5f).putFloat(1.0f).putFloat(0.0f).putShort((short) 0);
        return out.array();
    }

    private static ByteReader decode(byte[] record, ShipWorld world) {
        ByteReader reader = new ByteReader(record);
        MaritimeCodec.decodeMaritime(reader, record.length, world);
        return reader;
    }

    @Test
    public void decodesASnapshotThatTheSeaSceneThenShows() {
        ShipWorld world = new ShipWorld();
        byte[] record = snapshot(200, 7, 3000, 3200);
        // The reader ending at the record's length shows that every byte was read.
        assertEquals(record.length, decode(record, world).position);

        ShipState ship = world.snapshot.ships[0];
        assertEquals(7, ship.hullHealth);
        assertEquals(1, ship.crewTotal);
        assertEquals(1.0f, ship.velY, 0.0f);
        EntityInfo actor = world.snapshot.entities[0];
        assertEquals(7, actor.shipId);
        assertEquals(3, world.getStage());

        world.advanceSimulation();
        assertSame(ship, world.getSelectedShip());
        assertEquals(3000.5f, world.interpolatedX(ship), 0.0f);
        assertEquals(3200.5f, world.interpolatedY(ship), 0.0f);
        // The moving ship leaves one wake sample, tagged with its id.
        assertEquals(1, world.wakeCount);
        assertEquals(7.0f, world.wakeDeck[7], 0.0f);
    }

    @Test
    public void aRejectedRecordLeavesTheWorldAsItWasAndSkipsToItsEnd() {
        ShipWorld world = new ShipWorld();
        // Both ships use id 7.
        byte[] duplicate = snapshot(200, 7, 3000, 3200, 7, 3001, 3200);
        ByteReader reader = new ByteReader(duplicate);
        assertThrows(IllegalArgumentException.class,
                () -> MaritimeCodec.decodeMaritime(reader, duplicate.length, world));
        // Even after the error, the reader has skipped to the end of the record.
        assertEquals(duplicate.length, reader.position);
        assertNull(world.snapshot);

        // Tile x 100 is a position the test expects to be refused.
        byte[] ashore = snapshot(200, 7, 100, 3200);
        assertThrows(IllegalArgumentException.class, () -> decode(ashore, world));
        assertNull(world.snapshot);
    }

    @Test
    public void theCrewMustStandOnADecodedShipInsideItsDeck() {
        ShipWorld world = new ShipWorld();
        // The one actor starts at byte 43: id (2), ship id (4), role, station, slot, then x.
        byte[] stray = snapshot(200, 7, 3000, 3200);
        // The 9 header bytes plus one 33-byte ship plus the count byte put the actor at 43, so its
        // ship id is at 45; 8 is not a decoded ship.
        ByteBuffer.wrap(stray).putInt(45, 8);
        assertThrows(IllegalArgumentException.class, () -> decode(stray, world));
        byte[] overboard = snapshot(200, 7, 3000, 3200);
        // The actor's x is at 43 + 2 + 4 + 3 = 52; 50 is outside the deck.
        ByteBuffer.wrap(overboard).putFloat(52, 50.0f);
        assertThrows(IllegalArgumentException.class, () -> decode(overboard, world));
        assertNull(world.snapshot);
    }

    @Test
    public void anOlderTickIsRefusedAndTheNewerSnapshotStays() {
        ShipWorld world = new ShipWorld();
        decode(snapshot(200, 7, 3000, 3200), world);
        Vessel current = world.snapshot;
        // Tick 199 is older than the 200 already held, so it is refused and the stored snapshot
        // stays.
        assertThrows(IllegalArgumentException.class, () -> decode(snapshot(199, 7, 3001, 3200), world));
        assertSame(current, world.snapshot);

        decode(snapshot(201, 7, 3002, 3200), world);
        // A newer tick keeps the earlier snapshot as previous, which is what interpolation between
        // the two reads from.
        assertSame(current.ships[0], world.snapshot.previous.ships[0]);
        assertEquals(201, world.snapshot.tick);
    }

    @Test
    public void squallsAreOnePerKindWithBoundedDrift() {
        ByteBuffer out = ByteBuffer.allocate(52);
        // Layout: a squall count, then for each squall a kind byte and six floats (25 bytes), so
        // the second kind byte sits at 1 + 25 = 26.
        out.put((byte) 2);
        out.put((byte) 1).putFloat(3000f).putFloat(3200f).putFloat(10f).putFloat(0.5f).putFloat(0.28f).putFloat(0.4f);
        out.put((byte) 1).putFloat(3010f).putFloat(3210f).putFloat(12f).putFloat(0.6f).putFloat(0f).putFloat(0f);
        byte[] twice = out.array();
        assertThrows(IllegalArgumentException.class, () -> MaritimeCodec.readSqualls(twice.length, new ByteReader(twice)));

        // Changing the second squall's kind makes the two kinds different, so the list is
        // accepted.
        twice[26] = 2;
        assertEquals(2, MaritimeCodec.readSqualls(twice.length, new ByteReader(twice)).size());
        // The array is the buffer's own backing array, so this changes the first squall's fifth
        // float, at 1 + 1 + 16 = 18, from 0.28 to 0.31, which the test expects to be past the
        // drift bound.
        out.putFloat(18, 0.31f);
        assertThrows(IllegalArgumentException.class, () -> MaritimeCodec.readSqualls(twice.length, new ByteReader(twice)));
    }
}
