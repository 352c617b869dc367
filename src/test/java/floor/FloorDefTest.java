/*
 * Feeds hand-built underlay and overlay tables to FloorDef's loaders through an in-memory archive
 * and checks the decoded fields. Both tables end up in static arrays, so the overlay test clears
 * FloorDef.overlays before its first load.
 */
package floor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.loader.Archive;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import standin.CacheServer;

/** Floor definitions: underlays (flo.dat) and overlays (flo2.dat) as their loaders decode them. */
public class FloorDefTest {
    /**
     * Puts the underlay table under flo.dat and the overlay table under flo2.dat; each test passes
     * a two-byte table for the side it does not check.
     */
    static Archive config(byte[] underlays, byte[] overlays) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("flo.dat", underlays);
        entries.put("flo2.dat", overlays);
        return new Archive(CacheServer.archive(entries));
    }

    @Test
    public void underlaysUnpackTheirColourAndOpcodeSevenKeepsTheHue() throws IOException {
        FloorDef.loadUnderlays(config(new byte[] {
                0, 2,
                1, 0, (byte) 255, 0, 2, 9, 6, 'x', 10, 0,
                4, 0, (byte) 255, 0, 7, (byte) 255, 0, 0, 0 }, new byte[] { 0, 0 }));
        // Records land in FloorDef.underlays in table order.
        FloorDef green = FloorDef.underlays[0];
        assertEquals(255, green.saturation);
        assertEquals(127, green.lightness);
        assertEquals(255, green.chroma);
        assertEquals(85, green.hueOffset);
        FloorDef kept = FloorDef.underlays[1];
        // Opcode 4 gives hue 85; opcode 7's red keeps it and sets chromaBase to it.
        assertEquals(85, kept.hue);
        assertEquals(85, kept.chromaBase);
    }

    @Test
    public void overlaysPackHslSkipIgnoredOperandsAndKeepEarlierValues() throws IOException {
        Archive first = config(new byte[] { 0, 0 }, new byte[] {
                0, 1, 1, (byte) 255, 0, 0, 9, 1, 2, 13, 1, 2, 3, 3, 0, 42, 5, 0 });
        // Nulling the array makes this load build new entries; the second load does not reset it,
        // and that is what lets it reuse them.
        FloorDef.overlays = null;
        FloorDef.loadOverlays(first);
        FloorDef red = FloorDef.overlays[0];
        assertEquals(959, red.colorHsl);
        assertEquals(42, red.texture);
        assertFalse(red.showUnderlay);
        // A second load reuses the entries: what it does not set stays.
        FloorDef.loadOverlays(config(new byte[] { 0, 0 }, new byte[] { 0, 1, 7, (byte) 255, 0, 0, 0 }));
        assertSame(red, FloorDef.overlays[0]);
        assertEquals(42, red.texture);
        assertFalse(red.showUnderlay);
        // The second table gives secondaryHsl the same 959 that the first table gave colorHsl.
        assertEquals(959, red.secondaryHsl);
        // rgbToHsl gives -1 for 0xFF00FF instead of a packed value.
        assertEquals(-1, FloorDef.rgbToHsl(0xFF00FF));
    }
}
