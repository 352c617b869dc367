/*
 * Tests TerrainChunkManager's static helpers: chunk key packing, the roof fade decision, chunk
 * requests clipped to a scene, and squared distance from a chunk's midpoint.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.render2.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerrainChunkManagerTest {
    @Test
    public void chunkKeysGroupTilesInto16TileCellsAndKeepNegativeTilesApart() {
        // Tiles 40 and -20 floor-divide by 16 to 2 and -2, which show as 002 and FFE in the low 24
        // bits, with plane 1 and stream 5 above them.
        assertEquals(0x0000000501002FFEL, TerrainChunkManager.packChunkKey(5L, 1, 40, -20));
        assertEquals(TerrainChunkManager.packChunkKey(5L, 1, 32, 0), TerrainChunkManager.packChunkKey(5L, 1, 47, 15));
        // Tile -1 floors to cell -1, so it does not share cell 0.
        assertNotEquals(TerrainChunkManager.packChunkKey(5L, 1, 0, 0), TerrainChunkManager.packChunkKey(5L, 1, -1, 0));
        assertNotEquals(TerrainChunkManager.packChunkKey(5L, 1, 0, 0), TerrainChunkManager.packChunkKey(5L, 2, 0, 0));
    }

    @Test
    public void roofFadeRulesApplyInOrder() {
        // showAll beats roofsOff; roofsOff hides only the planes above the player's.
        assertEquals(1.0F, TerrainChunkManager.fadeFactor(3, 0, 0, 0, 0, true, true, false, 5, 5, 0), 0.0F);
        // roofsOff compares against the fifth argument: plane 2 is above 1 and hides, even though
        // the fourth argument is 3.
        assertEquals(0.0F, TerrainChunkManager.fadeFactor(2, 0, 0, 3, 1, false, true, false, -1, -1, 0), 0.0F);
        assertEquals(1.0F, TerrainChunkManager.fadeFactor(1, 0, 0, 0, 1, false, true, false, -1, -1, 0), 0.0F);
        // Planes up to the active one always show; above it, a cut tile hides them unless closeOnly.
        assertEquals(1.0F, TerrainChunkManager.fadeFactor(1, 0, 0, 1, 0, false, false, false, 5, 5, 0), 0.0F);
        assertEquals(0.0F, TerrainChunkManager.fadeFactor(2, 0, 0, 1, 0, false, false, false, 5, 5, 0), 0.0F);
        // A cut x of -1 is enough to count as no cut tile, so the upper plane shows.
        assertEquals(1.0F, TerrainChunkManager.fadeFactor(2, 0, 0, 1, 0, false, false, false, -1, 5, 0), 0.0F);
        // closeOnly: radius 3000 gives a 30-tile circle around the cut tile.
        assertEquals(0.0F, TerrainChunkManager.fadeFactor(2, 120, 120, 1, 0, false, false, true, 100, 100, 3000), 0.0F);
        assertEquals(1.0F, TerrainChunkManager.fadeFactor(2, 125, 125, 1, 0, false, false, true, 100, 100, 3000), 0.0F);
    }

    @Test
    public void chunksAreClippedToTheSceneAndOutsideOnesAreNull() {
        Camera scene = new Camera(new int[1][105][105], new byte[1][104][104], 100, 0, false, true, false);
        // The bounds fit a 16-tile span that starts 100 tiles before x and is clipped to 0..104:
        // 96 gives -4..12, clipped to 0..12; 200 gives 100..116, clipped to 100..104; 210 starts
        // at 110, past the edge, so it gives null.
        TerrainChunkRequest left = TerrainChunkManager.makeChunk(scene, 0, 96, 0, 104, 104, 0L, 0, 0);
        assertEquals(0, left.minX);
        assertEquals(12, left.maxX);
        // The key is packed from the unclipped x of 96.
        assertEquals(TerrainChunkManager.packChunkKey(scene.streamId, 0, 96, 0), left.key);
        TerrainChunkRequest right = TerrainChunkManager.makeChunk(scene, 0, 200, 0, 104, 104, 0L, 0, 0);
        assertEquals(100, right.minX);
        assertEquals(104, right.maxX);
        assertNull(TerrainChunkManager.makeChunk(scene, 0, 210, 0, 104, 104, 0L, 0, 0));
        assertNull(TerrainChunkManager.makeChunk(null, 0, 96, 0, 104, 104, 0L, 0, 0));
    }

    @Test
    public void distanceIsMeasuredFromTheMidpointAndUnknownCentresAreFarthest() {
        // The midpoint of 0..16 and 32..48 is (8,40), and from (8,8) that is 32² = 1024.
        assertEquals(1024.0F, TerrainChunkManager.distanceSquared(0, 16, 32, 48, 8, 8), 0.0F);
        assertEquals(Float.MAX_VALUE, TerrainChunkManager.distanceSquared(0, 16, 0, 16, Integer.MIN_VALUE, 8), 0.0F);
    }
}
