package app.worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.input.FrameRenderer;
import app.input.ObmedexInputProcessor;
import app.input.ObmedexRuntime;
import app.input.SystemInfo;
import app.journal.GameClient;
import app.runtime2.SeasonHelper;
import app.scene.World;

import com.badlogic.gdx.Input;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CacheServer;
import standin.GameServer;

/** In the world, the map key opens the map on the player; it is drawn each frame, and a searched place is shown. */
@RunWith(RobolectricTestRunner.class)
public class WorldMapTest {
    CacheServer cacheServer;
    GameServer gameServer;

    @Before
    public void startServers() throws Exception {
        cacheServer = CacheServer.start(0);
        gameServer = GameServer.start(0);
        ObmedexRuntime.baseDir = Files.createTempDirectory("obmedex").toFile();
        SystemInfo.initialize();
        // The platform is Android, as the launcher sets it: taps go through the touch gestures.
        SeasonHelper.state = 2;
    }

    @After
    public void stopServers() {
        FrameRenderer.session = null;
        GameClient.worldMap = null;
        SeasonHelper.state = 0;
        gameServer.stop();
        cacheServer.stop();
    }

    @Test
    public void theMapKeyOpensTheMapOnThePlayerWhereASearchedPlaceIsShownWhenItsRowIsTapped() throws Exception {
        GameClient client = new GameClient();
        ObmedexInputProcessor input = new ObmedexInputProcessor(client);
        FrameRenderer.session = input;
        GameClient.loggedIn = false;
        GameClient.loadStage = 0;
        World.startWorker(client);
        try {
            World.requestLogin(client, "mapper");
            World.waitFor(() -> GameClient.loadStage == 2);

            // "World map" is bound to M by default; the key's typed character is dropped.
            input.keyDown(Input.Keys.M);
            input.keyTyped('m');
            input.keyUp(Input.Keys.M);
            World.waitFor(() -> GameClient.worldMap != null);
            WorldMap map = GameClient.worldMap;
            assertNotNull(map);
            assertEquals(GameServer.START_X * 4f, map.view.offsetX, 0f);
            assertEquals(GameServer.START_Y * 4f, map.view.offsetY, 0f);

            // Each frame composes the map: the sections on show fetch their map files and build their images.
            World.waitFor(() -> {
                client.prepareFrame();
                synchronized (map.chunks) {
                    return map.chunks.values().stream().anyMatch(s -> ((WorldMapSection) s).mainImage != null);
                }
            });
            assertTrue(client.tooltips.isEmpty());
            synchronized (map.chunks) {
                assertTrue(map.chunks.values().stream().anyMatch(s -> ((WorldMapSection) s).mainImage != null));
            }

            for (char c : "lumbridgex\b".toCharArray()) {
                input.keyTyped(c);
            }
            World.waitFor(() -> map.searchText.equals("lumbridge"));
            assertEquals("lumbridge", map.searchText);

            // The first row of the list lies below the search box at the panel's top.
            // A finger's tap there, in the surface pixels of the interface's scale.
            int firstRow = map.panelTop() + 45;
            int x = (int) Math.round((map.panelLeft + 10) * GameClient.scaled), y = (int) Math.round(firstRow * GameClient.scaled);
            input.touchDown(x, y, 0, 0);
            input.touchUp(x, y, 0, 0);
            World.waitFor(() -> map.focusTarget != null);
            assertEquals("Lumbridge", map.focusTarget.describe());
            assertEquals(3222 * 4f, map.view.offsetX, 0f);
            assertEquals(3219 * 4f, map.view.offsetY, 0f);

            map.searchText = "qwertzuiop";
            map.refreshSearch();
            assertTrue(map.searchResults.isEmpty());
            assertNull(map.resultAt(firstRow));

            input.keyDown(Input.Keys.M);
            input.keyUp(Input.Keys.M);
            World.waitFor(() -> GameClient.worldMap == null);
            assertNull(GameClient.worldMap);
            assertTrue(!map.active);
        } finally {
            World.stopWorker(client);
        }
    }
}
