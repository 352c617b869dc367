package com.alrevia.obmedex.client.render.terrain;

import app.scene.SceneRenderer;
import world.TerrainData;

/**
 * Terrain data and renderer pair, recorded with a label and its creation
 * and last-use times.
 */
public final class CleanupRequest {
    public final TerrainData data;

    public final SceneRenderer renderer;

    public final String label;

    /** Wall-clock time of creation in milliseconds. */
    public final long createdAt;

    /** Wall-clock time of the last use in milliseconds; starts at {@link #createdAt}. */
    public long lastUsedAt;

    public CleanupRequest(TerrainData data, SceneRenderer render, String label) {
        this.data = data;
        this.renderer = render;
        this.label = label;
        this.createdAt = System.currentTimeMillis();
        // Starting equal to createdAt means an unused entry's idle time equals its age.
        this.lastUsedAt = this.createdAt;
    }
}
