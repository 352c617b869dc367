package com.alrevia.obmedex.client.render.terrain;

import app.scene.World;
import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.Widget;
import java.util.ArrayList;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelProbeTest {
    @Test
    public void probe() throws Exception {
        try (World world = new World()) {
            GameClient c = world.client;
            c.statsOverlayOpen = true;
            Supplier<ModelData> s = () -> Widget.loadModel(1, 0);
            c.journal.showExamine("Box", "Box", "A box.", new ArrayList(), s);
            for (int i = 0; i < 4; i++) {
                c.journal.render(GameClient.screenWidth, GameClient.screenHeight, 0, 0, c.largeFont, c.regularFont, c.smallFont);
                System.out.println("PROBE model=" + c.journal.model + " pendingModels=" + TerrainAtlas.pendingModelCommands.size() + " fonts=" + c.largeFont + " open=" + c.journal.isOpen());
                world.frames(1);
                System.out.println("PROBE activeModels=" + TerrainAtlas.activeModelCommands.size() + " draws=" + TerrainAtlas.drawCallCount + " shader=" + ListEntry.shader);
                Thread.sleep(300);
            }
        }
    }
}
