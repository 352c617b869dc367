package com.alrevia.obmedex.client.render.terrain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerrainRendererTest {
    @Test
    public void fadeSettlesOnATargetCloserThanOneStep() {
        TerrainRenderer.fadeSpeed = 1f;
        float value = 0.5F;
        for (int i = 0; i < 3; i++) {
            value = TerrainRenderer.mixFloat(value, 0.52F);
        }
        assertEquals(0.52F, value, 0.0F);
        // A far target is still approached one step of 0.05 at a time.
        assertEquals(0.55F, TerrainRenderer.mixFloat(0.5F, 1.0F), 1e-6F);
    }
}
