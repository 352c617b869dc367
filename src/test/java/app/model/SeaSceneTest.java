package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.input.FrameRenderer;
import app.journal.GameClient;
import app.launcher.ObmedexGlRenderer;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.AccountService;
import standin.CacheServer;
import standin.GameServer;
import standin.GpuDriver;

/**
 * The sea scene from the start: the launcher's client logs in, the game server's snapshot becomes the ships of the
 * client's world, and the renderer's world frames draw the sea from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SeaSceneTest {
    @Test
    public void theGameServersSnapshotBecomesTheShipsTheWorldFrameDraws() throws Exception {
        System.setProperty("obmedex.launcher.attached", "true");
        AccountService.shared();
        CacheServer cacheServer = CacheServer.start(0);
        GameServer gameServer = GameServer.start(0);
        GameClient client = null;
        try {
            AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
            ObmedexGlRenderer renderer = launcher.renderer;
            renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
            renderer.onSurfaceChanged(GpuDriver.GL, 1280, 720);
            FrameRenderer frames = launcher.game;
            client = frames.game;
            ShipWorld world = GameClient.shipWorld;
            boolean loginSent = false;
            long deadline = System.currentTimeMillis() + 30_000L;
            while (frames.shipMarkers.frameId < 2 && System.currentTimeMillis() < deadline) {
                if (client.ready && !loginSent) {
                    client.username = "sailor";
                    client.password = "secret";
                    GameClient.loginRequested = true;
                    loginSent = true;
                }
                renderer.onDrawFrame(GpuDriver.GL);
                Thread.sleep(20L);
            }
            // The world frames' ship-marker pass took a fresh snapshot twice.
            assertTrue(frames.shipMarkers.frameId >= 2);
            ShipState ship = world.getSelectedShip();
            assertNotNull(ship);
            assertEquals(GameServer.START_X + 0.5f, world.interpolatedX(ship), 0.0f);
            assertEquals(GameServer.START_Y + 0.5f, world.interpolatedY(ship), 0.0f);
            // The squall and sky passes read the sea through this view.
            assertSame(world, TerrainRenderer2.activeWorldView());
        } finally {
            if (client != null) {
                client.workerRunning = false;
                client.connection.close();
            }
            gameServer.stop();
            cacheServer.stop();
        }
    }
}
