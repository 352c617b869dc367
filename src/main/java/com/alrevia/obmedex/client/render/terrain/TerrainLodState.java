/*
 * Holds a scale starting at 0.25 and a lastKey starting at Integer.MIN_VALUE.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class TerrainLodState {
    public float scale = 0.25f;
    public int lastKey = Integer.MIN_VALUE;
}
