package app.render2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The idle camera flythrough, stepped by the client's frame while the scene is on show. */
@RunWith(RobolectricTestRunner.class)
public class CameraPathTest {
    @After
    public void leaveTheWorld() {
        GameClient.loggedIn = false;
        GameClient.loadStage = 0;
    }

    @Test
    public void inTheWorldTheFlythroughJumpsToItsFirstPointThenGlidesToTheNext() throws Exception {
        GameClient client = new GameClient();
        Camera.cameraX = Camera.cameraY = Camera.cameraZ = 0;
        // The first flythrough is due half a second after the client is made, but only in the world.
        Thread.sleep(600L);
        client.prepareFrame();
        assertEquals(-1, client.cameraPath.pathIndex);
        GameClient.loggedIn = true;
        GameClient.loadStage = 2;
        client.prepareFrame();
        int[] path = client.cameraPath.path;
        assertTrue(client.locationX == 401 || client.locationX == 375 || client.locationX == 385);
        // More than 1000 units away, the camera goes to the first point at once.
        assertEquals(path[0], Camera.cameraX);
        assertEquals(path[1], Camera.cameraY);
        int x = Camera.cameraX;
        client.prepareFrame();
        // Then it moves at most 5 units an axis a frame toward the next point.
        assertTrue(Math.abs(Camera.cameraX - x) <= 5);
        assertNotEquals(0, client.cameraPath.stepsLeft);
    }
}
