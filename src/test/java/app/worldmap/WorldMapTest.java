package app.worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;

import com.alrevia.obmedex.client.model.entity.Player;

import org.junit.Test;

/** The world map opens on the player, and a location searched in its panel is shown when picked. */
public class WorldMapTest {

    @Test
    public void aSearchedLocationIsShownWhenItsRowIsTapped() {
        GameClient client = new GameClient();
        GameClient.localPlayer = new Player();
        GameClient.baseX = 3160;
        GameClient.baseY = 3160;
        GameClient.localPlayer.worldX = 20 * 128 + 64;
        GameClient.localPlayer.worldY = 30 * 128 + 64;
        WorldMap map = new WorldMap(client);
        map.setViewBounds(0, 0, 800, 600);
        assertEquals(3180 * 4f, map.view.offsetX, 0f);
        assertEquals(3190 * 4f, map.view.offsetY, 0f);

        // The first row of the list lies below the search box at the panel's top.
        int firstRow = map.panelTop() + 45;
        map.searchText = "lumbridge";
        map.handleClick(map.panelLeft + 10, firstRow, 1);
        assertEquals("Lumbridge", map.focusTarget.describe());
        assertEquals(3222 * 4f, map.view.offsetX, 0f);
        assertEquals(3219 * 4f, map.view.offsetY, 0f);

        map.searchText = "qwertzuiop";
        map.refreshSearch();
        assertTrue(map.searchResults.isEmpty());
        assertEquals(1, map.getListPageCount());
        assertNull(map.resultAt(firstRow));
    }
}
