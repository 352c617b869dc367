package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;
import app.scene.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Post-processing: the scene drawn into a scaled target, bloomed, and composited onto the screen. */
@RunWith(RobolectricTestRunner.class)
public class SceneScalerTest {
    @After
    public void bloomOff() {
        GameClient.bloomQuality = 0;
        TerrainAtlas.countDrawCalls = false;
    }

    @Test
    public void inTheWorldTheSceneIsDrawnAtHalfSizeAndCompositedThroughTheBloomPasses() throws Exception {
        GameClient.bloomQuality = 4;
        try (World world = new World().enter()) {
            world.frames(3);
            SceneScaler post = world.launcher.game.postProcess;
            // The frame asks for half the 1280x720 back buffer; bloom level 4 works at half of that.
            assertEquals(640, post.scaledWidth);
            assertEquals(360, post.scaledHeight);
            assertEquals(320, post.bloomW);
            assertEquals(180, post.bloomH);
            // The composite logs its bloom level once the passes ran, and closes the frame.
            assertEquals(4, post.boundTarget);
            assertFalse(post.buffersReady);
        }
    }

    @Test
    public void bloomTargetsComeAndGoWithTheBloomLevelAndAScaleOutsideOneDrawsFullSize() throws Exception {
        try (World world = new World()) {
            SceneScaler post = new SceneScaler();
            GameClient.bloomQuality = 12;
            assertTrue(post.prepare(0x336699, 0f));
            assertEquals(1280, post.scaledWidth);
            // Level 12 and above bloom at full size.
            assertEquals(1280, post.bloomW);
            assertNotNull(post.bloomB);
            post.composite();
            assertEquals(12, post.boundTarget);
            GameClient.bloomQuality = 0;
            assertTrue(post.prepare(0x336699, 0.25f));
            assertEquals(320, post.scaledWidth);
            assertNull(post.bloomB);
            assertEquals(-1, post.boundTarget);
            post.composite();
            assertEquals(-1, post.boundTarget);
            // Without a prepare, a composite draws nothing.
            TerrainAtlas.countDrawCalls = true;
            TerrainAtlas.drawCallCount = 0;
            post.composite();
            assertEquals(0, TerrainAtlas.drawCallCount);
        }
    }
}
