package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.journal.GameClient;
import app.lighting.LightGrid;
import app.render2.Camera;
import android.opengl.GLES20;
import app.vertex.LightSource;
import app.world.PlacedObject;
import com.alrevia.obmedex.client.render.terrain.GridMath;
import com.alrevia.obmedex.client.render.terrain.ShadowMap;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainLighting;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderState2;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer.Submission;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer2;
import com.alrevia.obmedex.client.render.terrain.WaterRenderer;
import com.alrevia.obmedex.client.render.terrain.WaterSurfaceMesh;
import world.TerrainTile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The world scene once the player is in: region 50,50 of the cache stand-in has a green floor, a
 * 4x4 pond at region tiles 40..43 and one box loc at region tile 32,36; the scene's corner is
 * world tile 3184, so region tiles are scene tiles plus 16.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldSceneTest {
    @Test
    public void theTerrainAroundThePlayerIsBuiltIntoChunkMeshesAndDrawn() throws Exception {
        try (World world = new World().enter()) {
            world.frames(() -> !TerrainAtlas.terrainPools.chunkStates.isEmpty());
            world.frames(3);
            int vertices = 0;
            for (Object state : TerrainAtlas.terrainPools.chunkStates.values()) {
                vertices += ((TerrainRenderState2) state).vertexCount;
            }
            assertTrue(vertices > 0);
        }
    }

    @Test
    public void thePondBecomesAWaterBodyWhoseSurfaceIsBuiltAndDrawn() throws Exception {
        try (World world = new World().enter()) {
            world.frames(1);
            world.frames(() -> WaterRenderer.drawnCount > 0);
            Camera scene = GameClient.activeScene;
            TerrainTile pond = scene.tiles[0][57][57];
            assertEquals(31, pond.typeId);
            assertEquals(1, scene.water.waterBodies.size());
            assertEquals(1, WaterRenderer.surfaceCount);
            // A scene worker built the surface: two triangles for each of the 16 pond tiles.
            WaterSurfaceMesh body = (WaterSurfaceMesh) scene.water.waterBodies.values().iterator().next();
            assertEquals(96, body.surface.getNumVertices());
            assertEquals(1, WaterRenderer.drawnCount);
        }
    }

    @Test
    public void theTerrainIsLitFromThePlayersZoneAndDrawnIntoTheShadowCascades() throws Exception {
        try (World world = new World().enter()) {
            int laidOut = ShadowMap.frameCount;
            world.frames(3);
            // Each frame in the world lays out the two cascades of the default setting, both near
            // ones hold a depth image, and the light is eased to the player's zone (none here: the
            // default sun, pitch -50).
            assertTrue(ShadowMap.frameCount > laidOut);
            assertEquals(2, ShadowMap.getCascadeCount());
            assertNotNull(ShadowMap.cascadeFramebuffers[0]);
            assertNotNull(ShadowMap.cascadeFramebuffers[1]);
            assertEquals(-0.766F, TerrainLighting.currentLightDir.y, 0.001F);
        }
    }

    @Test
    public void theSunIsDrawnBeforeTheTerrainWhichIsThenDepthTested() throws Exception {
        try (World world = new World().enter()) {
            world.frames(3);
            // The world frames' terrain pass drew the sun: its disk texture was made.
            assertTrue(TerrainRenderer2.sunTexture != 0);
            // The sun leaves depth testing off; the terrain, and the scene passes after it, are
            // depth tested again.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GridMath.drawTerrain(world.client);
            assertTrue(GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST));
        }
    }

    @Test
    public void aPlacedLightFadesInWithinTheLaunchersBudgetAndEntersTheLightTexture() throws Exception {
        try (World world = new World().enter()) {
            LightGrid grid = LightGrid.INSTANCE;
            // An orange light beside the camera, placed again each frame as a drawn model's light
            // attachment places it.
            LightSource[] light = new LightSource[1];
            world.frames(() -> (light[0] = grid.updateLight(77L, Camera.cameraX, Camera.cameraZ, Camera.cameraY,
                    Camera.activePlane, 0xFFAA00, GameClient.frameTick)).brightness > 0.1F);
            // The launcher's point-light option (on by default) gives the grid 32 slots.
            assertEquals(32, grid.getMaxLights());
            assertTrue(light[0].brightness > 0.1F);
            synchronized (grid) {
                // Its slot of the uploaded light texture holds its colour, and slot 0 the ambient
                // light's warm white: red 1.0 as a half float in both.
                assertEquals((short) 0x3C00, grid.pixelBuffer.get(light[0].slot * 16));
                assertEquals((short) 0x3C00, grid.pixelBuffer.get(0));
            }
            // With the option off the grid has no budget, and the light fades out though placed.
            System.setProperty("obmedex.experimentalPointLightGrid", "false");
            try {
                float shown = light[0].brightness;
                world.frames(() -> grid.updateLight(77L, Camera.cameraX, Camera.cameraZ, Camera.cameraY,
                        Camera.activePlane, 0xFFAA00, GameClient.frameTick).brightness < shown);
                assertEquals(0, grid.getMaxLights());
                assertTrue(light[0].brightness < shown);
            } finally {
                System.setProperty("obmedex.experimentalPointLightGrid", "true");
            }
        }
    }

    @Test
    public void theRegionsLocIsDrawnWhereItStandsWhileWithinTheViewDistance() throws Exception {
        try (World world = new World().enter()) {
            TerrainTile tile = GameClient.activeScene.tiles[0][48][52];
            world.frames(() -> tile.objectCount == 1 && drawn(tile.objects[0].uid) != null);
            // The 1x1 box is drawn in the middle of its tile, at the height it was placed with.
            PlacedObject box = tile.objects[0];
            Submission loc = drawn(box.uid);
            assertEquals(0, loc.objectId);
            assertEquals(48 * 128 + 64, loc.x);
            assertEquals(52 * 128 + 64, loc.z);
            assertEquals(box.height, loc.y);
            // Four tiles from the player: past a view distance of 3 it is no longer drawn.
            try {
                GameClient.viewDistance = 3;
                world.frames(3);
                assertEquals(null, drawn(box.uid));
            } finally {
                GameClient.viewDistance = 10;
            }
        }
    }

    /** The last frame's draw with the scene uid, or null. */
    private static Submission drawn(long uid) {
        List<Object> draws = new ArrayList<>(TerrainRenderer.opaqueDraws);
        draws.addAll(TerrainRenderer.translucentDraws);
        for (Object draw : draws) {
            if (((Submission) draw).uid == uid) return (Submission) draw;
        }
        return null;
    }
}
