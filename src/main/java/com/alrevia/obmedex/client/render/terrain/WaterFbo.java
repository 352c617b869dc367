/*
 * Owns two offscreen framebuffers that share one depth-format buffer, sized from a quality level
 * and a scale, and wraps the GL state changes around drawing into them. ensureAllocated must
 * succeed before a frame's passes; it rebuilds all three buffers when the wanted edge changes, and
 * it remembers an edge that failed so that edge is not retried every frame. A frame begins with
 * beginColorPass or beginDepthPass. After the depth pass, restoreState puts dither and blend back
 * and discards the depth contents, then restoreViewport returns to the default framebuffer.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;

import app.render.AtlasSlot;
import app.journal.GameClient;

import java.nio.IntBuffer;
import java.util.HashMap;

public final class WaterFbo {
  public GlFrameBuffer sourceFbo;     // shared depth source
  public GlFrameBuffer colorFbo;      // color pass target
  public GlFrameBuffer depthFbo;      // depth pass target
  public int allocatedEdge = 0;       // current FBO edge length in px
  public int failedEdge = 0;          // last edge that init failed at; suppress retry
  public boolean ditherEnabled = false;
  /**
   * Only slots 0 to 3 are read, as x, y, width and height, by restoreViewport.
   */
  public final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(16);
  public final IntBuffer invalidateAttachments = BufferUtils.newIntBuffer(1);

  public WaterFbo() {
    // Set once here; invalidate always discards just this one attachment, matching the count of 1
    // it passes.
    invalidateAttachments.put(0, GLES20.GL_DEPTH_ATTACHMENT);
  }

  /** True when the GLES 3.0 context is present and the FBOs are allocated. */
  public boolean ensureAllocated(int surfaceType) {
    // Example: surfaceType 3 gives base 768; with batchDraws on and defaultAlpha 0.5 the scale is
    // 0.5, so the edge is 384.
    int wantEdge = computeFboEdge(surfaceType);
    if (sourceFbo != null && colorFbo != null && depthFbo != null && allocatedEdge == wantEdge)
      return true;
    // The smallest possible edge is 128 (512 × 0.25), so the initial failedEdge of 0 never blocks.
    // A change of quality or scale gives a new edge and earns a fresh attempt.
    if (wantEdge == failedEdge) return false;                 // back off
    if (Gdx.gl30 == null) return false;                 // non-GLES3 device
    try {
      // Frees any previous set first, so a resize doesn't keep the old buffers alive.
      release();
      // One depth allocation backs both FBO views.
      sourceFbo = TerrainAtlas.createPixmapBuffer(wantEdge, wantEdge, GLES20.GL_DEPTH_COMPONENT16);
      RenderTargetView colorView = new RenderTargetView(sourceFbo, false);
      colorView.attach();
      colorFbo = new GlFrameBuffer(colorView);
      RenderTargetView depthView = new RenderTargetView(sourceFbo, true);
      depthView.attach();
      depthFbo = new GlFrameBuffer(depthView);
      allocatedEdge = wantEdge;
      failedEdge = 0;
      System.out.println("[WaterFbo] allocated edge=" + wantEdge + " quality=" + surfaceType
          + " scale=" + computeFboScale());
    } catch (RuntimeException e) {
      failedEdge = wantEdge;
      System.err.println("[WaterFbo] reflection/refraction FBO init failed"
          + " \u2014 using surface-only water at edge=" + wantEdge
          + ": " + e);
      // Releases whatever was built before the throw and leaves all three null, so the fast path
      // above can never accept a half-built set.
      release();
      return false;
    }
    return true;
  }

  private static int computeFboEdge(int surfaceType) {
    int effectiveType = Math.max(1, surfaceType);
    // Clamped to 512..2048: surfaceType 0 becomes 1, giving 256 and then 512, while surfaceType 10
    // gives 2560 and is cut to 2048.
    int base = Math.max(512, Math.min(2048, effectiveType * 256));
    float scale = computeFboScale();
    return Math.max(1, Math.round(base * scale));
  }

  public void release() {
    // The two views are released before the shared source they were attached to.
    if (colorFbo != null) { colorFbo.release(); colorFbo = null; }
    if (depthFbo != null) { depthFbo.release(); depthFbo = null; }
    if (sourceFbo != null) { sourceFbo.release(); sourceFbo = null; }
  }

  // --- Color pass --------------------------------------------------------------

  public void beginColorPass() {
    if (colorFbo == null) return;
    colorFbo.bind();
    // The clear colour is set before the clear below, so any area nothing draws to comes out in
    // the fog colour.
    clearColor();
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
  }

  /** Clear to the current fog color, fully opaque. */
  public static void clearColor() {
    int drawMode = GameClient.drawMode;
    FogState.refresh();
    // rgb is packed as 0xRRGGBB, and each byte is scaled to 0..1; for example 0xFF8000 gives red
    // 1.0, green 128/255 ≈ 0.502 and blue 0.
    int rgb = FogState.color;
    GLES20.glClearColor(
        ((rgb >> 16) & 0xFF) * (1f / 255f),
        ((rgb >> 8) & 0xFF) * (1f / 255f),
        (rgb & 0xFF) * (1f / 255f), 1f);
  }

  // --- Depth pass --------------------------------------------------------------

  public void beginDepthPass() {
    if (depthFbo == null) return;
    depthFbo.bind();
    GLES20.glDisable(GLES20.GL_BLEND);
    // Saved before it is disabled, so restoreState turns dither back on only if it was on.
    ditherEnabled = GLES20.glIsEnabled(GLES20.GL_DITHER);
    GLES20.glDisable(GLES20.GL_DITHER);
    GLES20.glClearColor(1f, 0f, 0f, 0f);     // far depth = 1
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
  }

  // --- State restore after the depth pass --------------------------------------

  /** Restores dither and blend state after the depth pass. */
  public void restoreState() {
    if (depthFbo != null) {
      if (ditherEnabled) GLES20.glEnable(GLES20.GL_DITHER);
      // Blend is re-enabled unconditionally, because beginDepthPass does not record its earlier
      // state.
      GLES20.glEnable(GLES20.GL_BLEND);
      // Must run while the depth framebuffer is still bound, because invalidate acts on whatever
      // GL_FRAMEBUFFER is bound; calling restoreViewport first would aim it at the default
      // framebuffer.
      invalidate();
    }
  }

  /** Discards the depth attachment contents when GLES 3.0 is available. */
  public void invalidate() {
    if (Gdx.gl30 != null) {
      GLES30.glInvalidateFramebuffer(GLES20.GL_FRAMEBUFFER, 1, invalidateAttachments);
    }
  }

  /** Restore the saved viewport after returning to the default framebuffer. */
  public void restoreViewport() {
    // Loads the frame buffer registry before unbinding.
    HashMap buffers = AtlasSlot.contexts;
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    viewportBuffer.position(0);
    int previousX = viewportBuffer.get(0);
    int previousY = viewportBuffer.get(1);
    int restoreWidth = viewportBuffer.get(2);
    int restoreHeight = viewportBuffer.get(3);
    // A non-positive saved width or height falls back to the full surface size at origin 0,0.
    if (restoreWidth > 0 && restoreHeight > 0)
      GlStateCache.setViewport(previousX, previousY, restoreWidth, restoreHeight);
    else
      GlStateCache.setViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
  }

  private static float computeFboScale() {
    float scale = 1f;
    if (GlStateCache.batchDraws) {
      // Only applies when batchDraws is on; for example, defaultAlpha 0.1 is raised to 0.25 and
      // 1.7 is cut to 1.0. Otherwise the scale stays 1.
      float fboScale = Math.max(0.25f, Math.min(1.0f, GlStateCache.defaultAlpha));
      scale = fboScale;
    }
    return Math.max(0.125f, Math.min(1f, scale));
  }
}
