/*
 * Scene state shared between the scene worker and the render code: the animation clock the
 * shaders also use, the ship world currently shown, and the retirement of a scene and its terrain
 * builder once SceneBuilderJob has swapped newer ones in.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.model.ShipWorld;
import app.render2.Camera;
import app.scene.MapRegionLoader;

public final class TerrainSync {
    private TerrainSync() {
    }

    /** Seconds since start, the same clock GridMath hands the shaders. */
    public static float currentTime() {
        return (System.nanoTime() - GridMath.START_NANOS) / 1.0E9F;
    }

    /** The ship world shown now, or null while none is ready. */
    public static ShipWorld currentWorld() {
        return TerrainRenderer2.activeWorldView();
    }

    /** Frees a replaced scene and its terrain builder; either may be null (first scene). */
    public static void retire(Camera scene, MapRegionLoader builder, String reason) {
        if (scene != null) {
            scene.active = false;
            scene.ownsGameplay = false;
            scene.dispose();
        }
        if (builder != null) {
            builder.load();
        }
        System.out.println("[SceneLifecycle] retired reason=" + reason + " scene=" + (scene != null) + " terrain=" + (builder != null));
    }
}
