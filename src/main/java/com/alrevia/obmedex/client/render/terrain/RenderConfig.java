/*
 * The post-process settings SceneScaler reads: the bloom intensity, whose bright-pass threshold is
 * 1 - 0.3 x intensity (an intensity of 1 gives 0.7), and the brightness the composite multiplies the
 * scene by. SceneScaler reads them after refresh() and hands them back with release(). Nothing in
 * this build changes them, so bloom runs at full intensity and the brightness leaves the scene as
 * it is.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class RenderConfig {
    public static float bloomIntensity = 1.0F;
    public static float brightness = 1.0F;

    private RenderConfig() {
    }

    public static void refresh() {
    }

    public static void release() {
    }
}
