/*
 * The terrain entries queued for drawing. AnimatedEntity reads the list while it decides whether
 * a loc far from the player is still drawn.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.ArrayList;
import java.util.List;

public final class TerrainQueue {
    public static final List entries = new ArrayList();

    private TerrainQueue() {
    }
}
