package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.input.FrameRenderer;
import app.input.TextOverlay;
import app.journal.GameClient;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.badlogic.gdx.math.Matrix4;
import standin.GpuDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loading screen the renderer draws while the client is not ready. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
    AndroidLauncher launcher;

    @After
    public void stop() {
        TerrainAtlas.countDrawCalls = false;
        GameClient.persistentToggle = false;
        // The client's worker would otherwise go on into later tests (and take their login).
        launcher.game.game.stop();
    }

    private AndroidLauncher start() {
        System.setProperty("obmedex.launcher.attached", "true");
        launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        launcher.renderer.onSurfaceCreated(GpuDriver.GL, GpuDriver.CONFIG);
        launcher.renderer.onSurfaceChanged(GpuDriver.GL, 1280, 720);
        return launcher;
    }

    @Test
    public void framesBeforeTheClientIsReadyDrawTheArtThePanelAndTheProgress() {
        // No cache server: the client stays on its loading stages.
        start();
        FrameRenderer game = launcher.game;
        // With the stats overlay open (the FPS option), the frame counts its draw calls.
        GameClient.persistentToggle = true;
        launcher.renderer.onDrawFrame(GpuDriver.GL);
        assertEquals(1L, game.loadingFrames);
        // Background, panel, logo, text runs and the progress bar: many quads, batched by texture.
        assertTrue(String.valueOf(TerrainAtlas.drawCallCount), TerrainAtlas.drawCallCount > 3);
    }

    @Test
    public void anAreaTooSmallForThePanelGetsOnlyItsBackground() {
        FrameRenderer game = start().game;
        AppServices screen = new AppServices(3);
        InterfacePrimitiveRenderer renderer = game.spriteBatch;
        TerrainAtlas.countDrawCalls = true;
        TerrainAtlas.drawCallCount = 0;
        TextOverlay overlay = (TextOverlay) screen.secondary;
        overlay.renderer = renderer;
        renderer.begin(new Matrix4(), 139, 200);
        AppServices.drawStartupStats(overlay, 139, 200, 40, "Loading interfaces", false);
        renderer.end();
        // No art loaded: the gradient fills the area, and 139 wide leaves no room for the panel.
        assertEquals(1, TerrainAtlas.drawCallCount);
    }

    @Test
    public void theProgressBarFillsThePercentOfItsTrack() {
        FrameRenderer game = start().game;
        // The first frame loads the loading screen's font.
        launcher.renderer.onDrawFrame(GpuDriver.GL);
        TextOverlay overlay = (TextOverlay) game.loadingRenderer.secondary;
        InterfacePrimitiveRenderer renderer = game.spriteBatch;
        float[] filled = new float[2];
        for (int i = 0; i < 2; i++) {
            renderer.begin(new Matrix4(), 800, 600);
            AppServices.drawStartupStats(overlay, 800, 600, 50 * (i + 1), "Loading config", false);
            renderer.end();
            // The last quad is the bar's fill: its right edge less its left.
            filled[i] = renderer.quadVerts[12] - renderer.quadVerts[0];
        }
        assertTrue(filled[1] > 100f);
        assertEquals(Math.round(filled[1] / 2f), filled[0], 0f);
    }
}
