/*
 * Groups the three terrain framebuffers with a dirty flag and a scratch int buffer, sets the GL
 * clear color from the sun's ambient color, and releases the framebuffers.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.utils.BufferUtils;

import world.RenderSettings;

import java.nio.IntBuffer;

/** Holder for the terrain framebuffers and related state. */
public final class TerrainBuffers {
    public ManagedFramebuffer primary;
    public ManagedFramebuffer secondary;
    public ManagedFramebuffer tertiary;
    public boolean dirty;
    public final IntBuffer scratch = BufferUtils.newIntBuffer(16);
    public int bufferCount;

    public static void clearScreen() {
        int background = RenderSettings.clearColor;
        SunLighting.refresh();
        int ambient = SunLighting.ambientColor;
        // 0.003921569 is about 1/255, mapping each 0–255 channel to 0–1; an ambient of 0x336699
        // gives red 51, about 0.2.
        float red = (ambient >> 16 & 255) * 0.003921569F;
        float green = (ambient >> 8 & 255) * 0.003921569F;
        float blue = (ambient & 255) * 0.003921569F;
        GLES20.glClearColor(red, green, blue, 1.0f);
    }

    public final void release() {
        // Nulling after release lets a repeated release() skip buffers already freed.
        if (primary != null) { primary.release(); primary = null; }
        if (secondary != null) { secondary.release(); secondary = null; }
        if (tertiary != null) { tertiary.release(); tertiary = null; }
    }
}
