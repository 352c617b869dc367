/*
 * Computes the allowed UI scale range from the display size and keeps GameClient.scaled inside
 * that range. recompute must run before setUserScale has any effect, and reset clears that state.
 * toLogical converts physical pixels by dividing by the current scale.
 */
package com.taldafen.client.view;

import app.journal.GameClient;

/**
 * Client-wide UI scale factor, derived from the smaller physical display
 * dimension.
 * <p>
 * The maximum is clamped to {@code [1.0, 10.0]}; the minimum sits 1 (Android)
 * or 3 (desktop) steps below it, but never under 1.0.
 */
public final class UiScale {

    public static boolean initialized = false;
    public static float scaleMin = 1f;
    public static float scaleMax = 1f;
    public static boolean isAndroid = false;
    public static int lastPhysW = 0;
    public static int lastPhysH = 0;

    private UiScale() {}

    public static void recompute(int physicalWidth, int physicalHeight, boolean androidBuild, boolean firstTime) {
        isAndroid = androidBuild;
        float refMin = androidBuild ? 430f : 570f;
        float baseSize = Math.min(physicalWidth, physicalHeight);
        // The scale is rounded to tenths. On desktop a 1140 px short side gives 2.0, a minimum of
        // 1.0 and a default of 0.75*2.0 = 1.5. On Android, 1080 px gives 2.5, a minimum of 1.5 and
        // a default of 2.375.
        float candidate = Math.round(baseSize / refMin * 10f) * 0.1f;
        float newMax = clamp(candidate, 1f, 10f);
        scaleMax = newMax;
        float stepCount = androidBuild ? 1f : 3f;
        scaleMin = Math.max(newMax - stepCount, 1f);
        // A user scale that is already valid is kept unless this is the first run.
        if (GameClient.scaled < 1 || firstTime) {
            float defaultScale = androidBuild ? 0.95f : 0.75f;
            GameClient.scaled = clamp(defaultScale * candidate, scaleMin, scaleMax);
        }
        initialized = true;
    }

    /**
     * Only records the size; it does not recompute the scale.
     */
    public static void resize(int physicalWidth, int physicalHeight) {
        lastPhysW = physicalWidth;
        lastPhysH = physicalHeight;
    }

    public static void setUserScale(float newScale) {
        if (!initialized) return;
        GameClient.scaled = clamp(newScale, scaleMin, scaleMax);
    }

    public static void reset() {
        GameClient.scaled = 1f;
        initialized = false;
        lastPhysW = 0;
        lastPhysH = 0;
    }

    public static float inputScale() {
        // A non-positive scale is treated as 1 so that toLogical never divides by zero.
        return GameClient.scaled > 0 ? (float) GameClient.scaled : 1f;
    }

    public static int toLogical(int physical) {
        return Math.round(physical / inputScale());
    }

    private static float clamp(float x, float lo, float hi) {
        return x < lo ? lo : (x > hi ? hi : x);
    }
}
