package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.input.FrameRenderer;
import app.journal.DefenceSlot;
import app.journal.GameClient;
import app.journal.VertexBatch;
import app.scene.World;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AccountService;
import standin.GameServer;

/**
 * The sea scene from the start: the launcher's client logs in, the game server's snapshot becomes the ships of the
 * client's world, and the renderer's world frames draw the sea from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SeaSceneTest {
    @Test
    public void theGameServersSnapshotBecomesTheShipsTheWorldFrameDraws() throws Exception {
        AccountService.shared();
        try (World world = new World().enter()) {
            FrameRenderer frames = world.launcher.game;
            ShipWorld ships = GameClient.shipWorld;
            world.frames(() -> frames.shipMarkers.frameId >= 2);
            // The world frames' ship-marker pass took a fresh snapshot twice.
            assertTrue(frames.shipMarkers.frameId >= 2);
            ShipState ship = ships.getSelectedShip();
            assertNotNull(ship);
            assertEquals(GameServer.START_X + 0.5f, ships.interpolatedX(ship), 0.0f);
            assertEquals(GameServer.START_Y + 0.5f, ships.interpolatedY(ship), 0.0f);
            // The squall and sky passes read the sea through this view.
            assertSame(ships, TerrainRenderer2.activeWorldView());
        }
    }

    @Test
    public void aBatchBuiltOnDefenceSlotsDrawsNoMarkers() {
        DefenceSlot[] slots = {new DefenceSlot(10, 1)};
        VertexBatch batch = new VertexBatch(0, 1, slots, slots, slots);
        assertEquals(0, batch.update(null, null));
        batch.addVertex(0f, 0f, 0f, 27f, 1f, 0f, 0f);
        assertEquals(0, batch.copyVertices(new float[22]));
    }
}
