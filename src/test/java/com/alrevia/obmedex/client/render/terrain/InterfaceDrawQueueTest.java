package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.scene.World;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The interface draw queue as the frame runs it: queued by the login screen, published, drawn in two passes. */
@RunWith(RobolectricTestRunner.class)
public class InterfaceDrawQueueTest {
    @After
    public void stopCounting() {
        TerrainAtlas.countDrawCalls = false;
    }

    @Test
    public void theLoginPageQueuedByAFrameIsPublishedAndDrawnInTheSameFrame() throws Exception {
        try (World world = new World()) {
            // With the stats overlay open, the frame counts its draw calls.
            world.client.statsOverlayOpen = true;
            world.frames(2);
            // Nothing is left pending: the page is the active list, in the order it was queued.
            assertEquals(0, TerrainAtlas.pendingCommands.size());
            ArrayList queue = TerrainAtlas.activeCommands;
            assertTrue(String.valueOf(queue.size()), queue.size() > 20);
            boolean text = false;
            for (int i = 1; i < queue.size(); i++) {
                DrawCommand command = (DrawCommand) queue.get(i);
                assertTrue(((DrawCommand) queue.get(i - 1)).layerOrder < command.layerOrder);
                text |= command.isPassCommand();
            }
            // Fills in the sprite pass, the page's labels in the text pass.
            assertTrue(text);
            assertTrue(String.valueOf(TerrainAtlas.drawCallCount), TerrainAtlas.drawCallCount > 10);
        }
    }
}
