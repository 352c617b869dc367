/*
 * Tests a scene's WaterRegistry: tiles are added by world coordinate, rebuildCells copies each
 * registered tile's water preset onto the scene's TerrainTile, adding the same tile twice leaves
 * the version counter unchanged, and a registry rejects any scene but its own.
 */
package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.render2.Camera;
import org.junit.Test;
import world.TerrainTile;

public class WaterRegistryTest {
    /**
     * Ground covers plane 0 over tiles 0..9 of the 11 by 11 arrays.
     */
    private static Camera sceneWithGround() {
        Camera scene = new Camera(new int[4][11][11]);
        for (int x = 0; x < 10; x++) {
            for (int z = 0; z < 10; z++) {
                scene.setPlane(0, x, z, 0);
            }
        }
        return scene;
    }

    @Test
    public void registeredWaterIsStampedOntoTheSceneTiles() {
        Camera scene = sceneWithGround();
        // 5 << 7 is 640 world units, which the asserts show lands on tile (5,5).
        scene.water.addWaterTile(0, 5 << 7, 5 << 7, 1, 0x3366aa, 0, false);
        // Type 2 is no water id, so it is not registered.
        scene.water.addWaterTile(0, 2 << 7, 2 << 7, 2, 0x3366aa, 0, false);
        scene.water.rebuildCells(scene);

        TerrainTile wet = scene.tiles[0][5][5];
        ChunkMeta preset = WaterRegistry.selectWaterType(5, 5, 1);
        assertNotNull(preset);
        assertEquals(1, wet.waterTypeId);
        assertEquals(preset.strength, wet.strength, 0.0F);
        assertEquals(preset.radius, wet.radius);
        assertEquals(0, scene.tiles[0][2][2].waterTypeId);
    }

    @Test
    public void aTileIsRegisteredOnceAndTheRegistryServesOnlyItsOwnScene() {
        Camera scene = sceneWithGround();
        WaterRegistry water = scene.water;
        water.addWaterTile(0, 640, 640, 1, 0, 0, false);
        // An unchanged version shows that the second add of the same tile did nothing.
        long version = water.version.get();
        water.addWaterTile(0, 640, 640, 1, 0, 0, false);
        assertEquals(version, water.version.get());

        try {
            water.rebuildCells(sceneWithGround());
            throw new AssertionError("a registry must refuse another scene");
        } catch (IllegalArgumentException expected) {
            // the other scene has its own registry
        }
    }
}
