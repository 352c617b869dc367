/*
 * Checks SplatGrid stamping: a stamp adds weight to each in-grid cell of its footprint on one
 * layer, keeping one entry per cell and stamp value, and a repeated stamp adds to that entry.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplatGridTest {
    /**
     * Walks the cell's entry chain from findSlot through entryNext until a negative index, and
     * returns 0 when no entry has that stamp value.
     */
    private static float weightAt(SplatGrid grid, int layer, int cellX, int cellZ, int stamp) {
        for (int e = grid.findSlot(grid.cellIndex(layer, cellX, cellZ)); e >= 0; e = grid.entryNext[e]) {
            if (grid.entryStamp[e] == stamp) {
                return grid.entryWeight[e];
            }
        }
        return 0.0F;
    }

    @Test
    public void stampSpreadsItsWeightOverTheFootprintAndAddsUpPerStamp() {
        SplatGrid grid = new SplatGrid(8, 8);
        // Radius 1 covers nine cells: the centre (2,2) gets 3.0, an edge neighbour 1.0 and a
        // corner 0.6.
        grid.stamp(3.0F, 1, 64, 64, 7, 1);
        assertEquals(9, grid.entryCount);
        assertEquals(3.0F, weightAt(grid, 1, 2, 2, 7), 1e-6F);
        assertEquals(1.0F, weightAt(grid, 1, 3, 2, 7), 1e-6F);
        assertEquals(0.6F, weightAt(grid, 1, 1, 1, 7), 1e-6F);
        assertEquals(1 << 1, grid.rowMask);

        // The same stamp again adds no entry, and the centre goes from 3.0 to 6.0.
        grid.stamp(3.0F, 1, 64, 64, 7, 1);
        assertEquals(9, grid.entryCount);
        assertEquals(6.0F, weightAt(grid, 1, 2, 2, 7), 1e-6F);

        // Another stamp value opens its own entry, which heads the cell's list.
        grid.stamp(2.0F, 1, 64, 64, 9, 0);
        assertEquals(10, grid.entryCount);
        int head = grid.findSlot(grid.cellIndex(1, 2, 2));
        assertEquals(9, grid.entryStamp[head]);
        assertEquals(7, grid.entryStamp[grid.entryNext[head]]);
    }

    @Test
    public void cellsOutsideTheGridAndNonPositiveWeightsAreIgnored() {
        SplatGrid grid = new SplatGrid(8, 8);
        // Column 6 is rejected as well as -3, so not every column below the constructor's 8 is a
        // valid cell.
        assertEquals(-1, grid.cellIndex(0, -3, 0));
        assertEquals(-1, grid.cellIndex(0, 6, 0));
        grid.stamp(0.0F, 0, 64, 64, 7, 1);
        assertEquals(0, grid.entryCount);
        // Only the footprint cells inside the grid get entries: at the corner 4 of 9.
        grid.stamp(1.0F, 0, -64, -64, 7, 1);
        assertEquals(4, grid.entryCount);
    }
}
