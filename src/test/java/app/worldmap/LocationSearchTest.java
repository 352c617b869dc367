/*
 * Checks LocationRegistry.search and the helpers it relies on. Queries are normalized before
 * matching, and CancelCheck.matchScore ranks the hits. An area with several songs adds hits that
 * carry a single action, and subtractArea splits a rectangle around a hole.
 */
package app.worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The world map's location search and the area rules it rests on. */
public class LocationSearchTest {

    @Test
    public void aQueryMatchesWhateverItsCaseAndSurroundingSpacesAndABlankOneFindsNothing() {
        // Upper case and surrounding spaces still give Lumbridge as the best hit, and a query made
        // only of spaces gives no hits.
        List<MapObjectInfo> hits = LocationRegistry.search("  LUMBRIDGE ", null);
        assertEquals("Lumbridge", hits.get(0).describe());
        assertTrue(LocationRegistry.search("   ", null).isEmpty());
    }

    @Test
    public void hitsAreRankedExactThenPrefixThenWordThenAnywhere() {
        List<MapObjectInfo> hits = LocationRegistry.search("bank", null);
        int last = -1;
        for (MapObjectInfo hit : hits) {
            // Each hit is rescored on its normalized text. The scores must never decrease and
            // never exceed 3, so lower scores come first.
            int score = CancelCheck.matchScore(LocationRegistry.normalizeSearchText(hit.describe()), "bank");
            assertTrue(hit.describe(), score >= last && score <= 3);
            last = score;
        }
        // "sarim" starts the second word of "port sarim" and scores 2. "ari" lies inside a word
        // and scores 3.
        assertEquals(2, CancelCheck.matchScore("port sarim", "sarim"));
        assertEquals(3, CancelCheck.matchScore("port sarim", "ari"));
    }

    @Test
    public void aMultiSongAreaAlsoYieldsOneResultPerSong() {
        boolean found = false;
        for (MapObjectInfo hit : LocationRegistry.search("desert winds", null)) {
            // A hit counts only if its single action is 174.
            found |= hit.actions.length == 1 && hit.actions[0] == 174;
        }
        assertTrue(found);
    }

    @Test
    public void subtractingARectangleLeavesTheFourStripsAroundIt() {
        ArrayList<MenuAction> areas = new ArrayList<>();
        areas.add(new MenuAction(0, 0, 10, 10));
        // The hole covers cells 3 to 5 of a 0 to 10 square, with inclusive bounds.
        LocationRegistry.subtractArea(areas, new MenuAction(3, 3, 5, 5));
        assertEquals(4, areas.size());
        int area = 0;
        for (MenuAction piece : areas) {
            area += new ExtentMeasurer(0).applyAsInt(piece);
            // The hole's centre (4,4) must lie in none of the four strips.
            assertTrue(!new ContainsPointPredicate(4, 4).test(piece));
        }
        // With inclusive bounds the square covers 11×11 = 121 cells and the hole covers 3×3 = 9.
        // The strips add up to 112 only if they neither overlap nor miss a cell.
        assertEquals(121 - 9, area);
    }
}
