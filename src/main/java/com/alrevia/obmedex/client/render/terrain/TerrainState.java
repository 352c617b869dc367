/*
 * Immutable bundle of a GPU program buffer, a slot, and the blend and depth switches.
 */
package com.alrevia.obmedex.client.render.terrain;

import gpu.GpuBuffer;

public final class TerrainState {
    public final GpuBuffer program;
    public final int slot;
    public final boolean blendEnabled;
    public final boolean depthEnabled;

    /**
     * The arguments put blend before slot, unlike the field order.
     */
    public TerrainState(GpuBuffer program, boolean blendEnabled, int slot, boolean depthOn) {
        this.program = program;
        this.blendEnabled = blendEnabled;
        this.slot = slot;
        this.depthEnabled = depthOn;
    }
}
