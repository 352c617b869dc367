/*
 * Tests SpriteLoader.resolveSprite on records placed straight into loader.sprites. The first test
 * checks link resolution: linked colours are folded into each record's transformCount, every
 * resolved record's loadStates entry becomes 2, and failed links are sorted into cyclicIds,
 * unresolvedIds or missingIds. The second test checks that a type-4 content triple is rewritten
 * into a new zero-ended array with no duplicate triples.
 */
package app.responsive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class SpriteLoaderTest {

    /**
     * Builds a record for the slot with the given colour as transformCount, plus links and content
     * arrays, then wraps it in SpriteData and SpriteState.
     */
    private static SpriteState state(int slot, int colour, int[] links, int[][] content) {
        SpriteDataBuilder record = new SpriteDataBuilder(slot);
        record.transformCount = colour;
        record.linkIndices = links;
        record.contentArrays = content;
        return new SpriteState(new SpriteData(record));
    }

    @Test
    public void resolveFollowsLinksFoldsColoursAndReportsCyclesAndGaps() {
        // The constructor gets null; every sprite these tests need is filled in by hand.
        SpriteLoader loader = new SpriteLoader(null);
        // Sprite 1 links to 2, which links back to 1, and to 3 and 70000, which have no record.
        loader.sprites[1] = state(1, 7040819, new int[] {2, 3, 70000}, null);
        loader.sprites[2] = state(2, 16773120, new int[] {1}, null);

        loader.resolveSprite(1);
        // Slot 5 holds no record at all, so it is reported as missing rather than unresolved.
        loader.resolveSprite(5);

        assertEquals(11495962, loader.sprites[1].transformCount);
        assertEquals(16685087, loader.sprites[2].transformCount);
        // The cycle 1→2→1 is reported once, under id 1.
        assertEquals("[1]", loader.cyclicIds.toString());
        assertEquals("[3, 70000]", loader.unresolvedIds.toString());
        assertEquals("[5]", loader.missingIds.toString());
        // Sprite 2 was never resolved directly; it reached state 2 through sprite 1's link.
        assertEquals(2, loader.loadStates[1]);
        assertEquals(2, loader.loadStates[2]);
    }

    @Test
    public void combatContentExpandsOnceIntoDedupedTriples() {
        SpriteLoader loader = new SpriteLoader(null);
        loader.sprites[7] = state(7, 0, null, new int[][] {{4, 3214, 555, 4, 700, 4694, 0}});

        loader.resolveSprite(7);
        // The expanded array replaces the record's first content array.
        int[] content = loader.sprites[7].contentArrays[0];

        // (4, 3214, 555), its (4, 19283, 555) twin and the 15 triples of icon 555; the old type-4
        // triple with icon 4694 is dropped, and a 0 ends the array.
        assertEquals(52, content.length);
        assertArrayEquals(new int[] {4, 3214, 555, 4, 19283, 555, 10, 1688, 1383}, Arrays.copyOf(content, 9));
        assertEquals(0, content[51]);
        // The record is marked as rewritten, and the expansion raised no warning.
        assertTrue(loader.sprites[7].contentRewritten);
        assertTrue(loader.warnings.isEmpty());
    }
}
