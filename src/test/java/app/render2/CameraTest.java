/*
 * Tests how Camera.addTile turns a tile's arguments into the plain floor paint it stores on the
 * tile. The first three arguments index tiles[plane][x][y]. An underlay-only tile and a full
 * overlay each get a DialogLayout that carries their own corner values, texture and colour. A tile
 * whose fourth and fifth arguments are 5 and 2 gets no layout. Each test uses a fresh Camera built
 * over a one-plane 9x9 int array.
 */
package app.render2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ui.DialogLayout;
import world.TerrainTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * A new Camera per test, so tiles added by one test never show up in another.
     */
    private static Camera scene() {
        return new Camera(new int[1][9][9]);
    }

    @Test
    public void plainTilesGetTheirFloorPaintWithCornersInDrawOrder() {
        Camera scene = scene();
        // Underlay only: the underlay corners, no texture, the minimap colour and the tile's HSL.
        scene.addTile(0, 2, 3, 0, 0, -1, 0, 0, 0, 0, 11, 12, 13, 14, 0, 0, 0, 0, 0x102030, 0, 777);
        // The layout is cast to DialogLayout because that is the class that holds the plain paint.
        DialogLayout plain = (DialogLayout) scene.tiles[0][2][3].layout;
        assertEquals(11, plain.top);
        assertEquals(12, plain.width);
        assertEquals(13, plain.height);
        assertEquals(14, plain.layoutMode);
        // With no texture the column count holds the -1 passed as the sixth argument.
        assertEquals(-1, plain.columnCount);
        // The minimap colour ends up in flags, and the tile's HSL, the last argument, ends up in
        // left.
        assertEquals(0x102030, plain.flags);
        assertEquals(777, plain.left);

        // A full overlay: the overlay corners, its texture and rgb.
        scene.addTile(0, 4, 4, 1, 0, 31, 0, 0, 0, 0, 11, 12, 13, 14, 21, 22, 23, 24, 0x102030, 0x405060, 888);
        // With the fourth argument 1, the overlay corners 21..24 take the place of the underlay's
        // 11..14.
        TerrainTile tile = scene.tiles[0][4][4];
        DialogLayout overlay = (DialogLayout) tile.layout;
        assertEquals(21, overlay.top);
        assertEquals(24, overlay.layoutMode);
        assertEquals(31, overlay.columnCount);
        assertEquals(0x405060, overlay.flags);
        // The tile itself also records the texture as typeId and the overlay rgb as overlayColor.
        assertEquals(31, tile.typeId);
        assertEquals(0x405060, tile.overlayColor);
    }

    @Test
    public void shapedOverlaysGetNoPlainPaint() {
        Camera scene = scene();
        // The arguments differ from the full overlay only in the fourth and fifth, 5 and 2.
        scene.addTile(0, 1, 1, 5, 2, 31, 0, 0, 0, 0, 11, 12, 13, 14, 21, 22, 23, 24, 0, 0, 0);
        assertNull(scene.tiles[0][1][1].layout);
    }
}
