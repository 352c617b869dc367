package app.scene;

import app.journal.GameClient;
import com.alrevia.obmedex.client.render.terrain.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchScene2Test {
    @Test
    public void probe() throws Exception {
        try (World world = new World().enter()) {
            world.frames(5);
            System.out.println("PROBE cascades=" + ShadowMap.getCascadeCount() + " active=" + ShadowMap.isActive() + " draws=" + GridMath.shadowDraws + " lit=" + TerrainLighting.initialized + " dir=" + TerrainLighting.currentLightDir + " failed=" + ShadowMap.failedCascade + " fb0=" + ShadowMap.cascadeFramebuffers[0] + " stamp=" + GridMath.frameStamp + " tick=" + GameClient.frameTick + " shader=" + ListEntry.shader + " nanos=" + GridMath.shadowNanos);
        }
    }
}
