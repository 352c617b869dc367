/*
 * The fade alpha an entity was last drawn with and the frame it was recorded on. TerrainRenderer
 * keeps one per entity key in alphaStates; getAreaWeight reads the alpha back and entries not
 * refreshed for a long time are pruned by their frame.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class AlphaState {
    public float alpha;
    public int frame;
}
