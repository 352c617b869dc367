/*
 * Tests the rules that govern how a WorldMapSection accepts a finished build. A result passed to
 * onLoadComplete is kept only when its generation is current and the section has not been
 * disposed. A build that loaded only the secondary image drops the landscape bytes it used.
 * isComplete asks only for the files a slot actually has, and a separate test fixes which tiles
 * ShadedTiles tints and how shadeColor shifts a colour.
 */
package app.worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.sprite.WidgetSprite;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules a world-map section's builds rest on: stale results, kept files, completeness, tinting. */
public class WorldMapSectionTest {

    /**
     * Two region slots are created. The first has landscape file 5 and overlay file 6, and the
     * second has -1 for both, so it has no files to wait for. The data arrays start with null
     * entries.
     */
    static WorldMapSection section() {
        WorldMapSection section = new WorldMapSection(null, 1L, 400, 400, null);
        section.landscapeData = new byte[2][];
        section.overlayData = new byte[2][];
        section.regionIds = new int[] {12850, 12851};
        section.landscapeFileIds = new int[] {5, -1};
        section.overlayFileIds = new int[] {6, -1};
        return section;
    }

    @Test
    public void aBuildStartedBeforeADiscardIsRefused() {
        WorldMapSection section = section();
        // The generation is read before discardMain, so the build below carries a number the
        // discard made stale.
        int generation = section.generation;
        section.loadInProgress = true;
        section.discardMain();
        // The stale result is refused, but loadInProgress is still cleared and no image is stored.
        assertFalse(section.onLoadComplete(new WidgetSprite(4, 4), null, generation, Collections.emptyList()));
        assertFalse(section.loadInProgress);
        assertNull(section.mainImage);

        WidgetSprite image = new WidgetSprite(4, 4);
        WidgetSprite thumbnail = new WidgetSprite(2, 2);
        List features = Collections.singletonList("Bank");
        // With the current generation, onLoadComplete stores the very objects it is passed, as the
        // assertSame checks show.
        assertTrue(section.onLoadComplete(image, thumbnail, section.generation, features));
        assertSame(image, section.mainImage);
        assertSame(thumbnail, section.secondaryImage);
        assertSame(features, section.features);

        // After dispose, even a result with the current generation is refused.
        section.dispose();
        assertFalse(section.onLoadComplete(image, null, section.generation, features));
    }

    @Test
    public void aSecondaryOnlyBuildDropsTheLandscapeItWasMadeFrom() {
        WorldMapSection section = section();
        section.landscapeLoaded = true;
        section.landscapeData[0] = new byte[] {1};
        // With only slot 0's landscape present, the section counts as complete for
        // isComplete(true) but not for isComplete(false).
        assertTrue(section.isComplete(true));
        assertFalse(section.isComplete(false));
        section.loadSecondary = true;
        assertTrue(section.onLoadComplete(new WidgetSprite(4, 4), null, section.generation, Collections.emptyList()));
        // With loadSecondary set, a successful build nulls slot 0's landscape bytes and clears
        // landscapeLoaded, so a later build must fetch them again.
        assertNull(section.landscapeData[0]);
        assertFalse(section.landscapeLoaded);
    }

    @Test
    public void slotsWithoutAFileCountAsComplete() {
        WorldMapSection section = section();
        section.landscapeLoaded = true;
        section.overlayLoaded = true;
        section.landscapeData[0] = new byte[] {1};
        // Slot 0 still lacks its overlay bytes. Slot 1 has no files and needs nothing.
        assertFalse(section.isComplete(false));
        section.overlayData[0] = new byte[] {2};
        assertTrue(section.isComplete(false));
    }

    @Test
    public void tintedTilesAreTheListedRegionsAndTheOpenDangerArea() {
        assertTrue(ShadedTiles.containsTile(3050, 3560, 1));
        // The same x and y are tinted on plane 2 but not on plane 1, so the plane takes part in
        // the test.
        assertTrue(ShadedTiles.containsTile(3410, 3560, 2));
        assertFalse(ShadedTiles.containsTile(3410, 3560, 1));
        assertTrue(ShadedTiles.containsTile(3250, 3950, 0));
        assertFalse(ShadedTiles.containsTile(3015, 3530, 0));
        assertFalse(ShadedTiles.containsTile(3222, 3219, 0));
        // Grey 0x808080 (128,128,128) becomes (153,102,102): red is raised while green and blue
        // are lowered by the same amount.
        assertEquals(0x996666, WorldMapSection.shadeColor(0x808080));
    }
}
