package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;
import app.journal.Widget;
import app.scene.World;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The interface draw queue as the frame runs it: queued by the login page and the examine panel, published, and drawn in
 * the sprite, model and text passes.
 */
@RunWith(RobolectricTestRunner.class)
public class InterfaceDrawQueueTest {
    @After
    public void stopCounting() {
        TerrainAtlas.countDrawCalls = false;
        GameClient.persistentToggle = false;
    }

    @Test
    public void theLoginPageQueuedByAFrameIsPublishedAndDrawnInTheSameFrame() throws Exception {
        try (World world = new World()) {
            // With the stats overlay open (the FPS option), the frame counts its draw calls.
            GameClient.persistentToggle = true;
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

    @Test
    public void anOpenExaminePanelQueuesItsModelPreviewThatTheModelPassDraws() throws Exception {
        try (World world = new World()) {
            GameClient client = world.client;
            client.journal.showExamine("Box", "Box", "A plain box.", new ArrayList(), () -> Widget.loadModel(1, 0));
            // The frames draw the panel, which polls the supplier until the model is loaded.
            world.frames(() -> client.journal.model != null);
            world.frames(1);
            ArrayList models = TerrainAtlas.activeModelCommands;
            assertEquals(1, models.size());
            AppDirs preview = (AppDirs) models.get(0);
            // Clipped to the panel's model box, in the panel's front depth band, over the login page.
            assertTrue(preview.clipped && preview.clipWidth > 0 && preview.clipX + preview.clipWidth <= GameClient.screenWidth);
            assertTrue(preview.ownsClip);
            assertTrue(preview.depthFar > preview.depthNear && preview.depthNear >= 0.02f && preview.depthFar <= 0.1f);
            // The model pass draws it in one call.
            TerrainAtlas.countDrawCalls = true;
            TerrainAtlas.drawCallCount = 0;
            ListEntry.drawQueuedModels();
            assertEquals(1, TerrainAtlas.drawCallCount);
        }
    }
}
