/*
 * Renders the scene into an offscreen target sized as a fraction of the backbuffer, optionally
 * adds a two-target bloom blur and an outline layer, then draws everything to the screen in one
 * post-process quad. The call order is beginScene, then scene drawing, then optionally
 * beginOutline with outline drawing, then composite. Shared flags and cached sizes link these
 * calls. Each target is reallocated only when its size changes. A shader or framebuffer failure
 * sets a sticky disable flag instead of throwing.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

import engine.Engine;
import gfx.buffer.RenderBatch;
import graphics.GlyphImage;
import graphics.MeshBuffer;
import graphics.PixelBuffer;
import graphics.Texture;
import graphics.VertexAttribute;
import app.vertex.LightBatch;
import app.vertex.LightSource;
import app.postprocess.BloomPostProcessor;
import settings.RenderSettings;

public final class SceneScaleFbo {

  /**
   * Texture units cleared by unbindTextures before each target is bound. In composite, unit 12
   * holds the scene, 13 the bloom and 18 the outline, and unit 16 is the bloom shader's input.
   */
  public static final int[] SCENE_UNITS = {0, 1, 12, 16};
  public static final int[] BLOOM_UNITS = {0, 13, 16};
  public static final int[] OUTLINE_UNITS = {0, 18};
  public static final int[] COMPOSITE_UNITS = {12, 13, 16, 18};

  public final BloomPostProcessor bloomShader =
      new BloomPostProcessor(0, "/assets/shaders/bloom_blur.vert", "/assets/shaders/bloom_blur.frag");
  public final BloomPostProcessor postShader =
      new BloomPostProcessor(1, "/assets/shaders/post_process.vert", "/assets/shaders/post_process.frag");
  public MeshBuffer quadMesh;
  public PixmapTexture blankTexture;

  public TextureSlot sceneFbo;
  public TextureSlot bloomFboA;
  public TextureSlot bloomFboB;
  public TextureSlot outlineFbo;

  /**
   * Once set, nothing in this class clears either flag, so every later beginScene returns false or
   * skips bloom.
   */
  public boolean disabled;
  public boolean bloomDisabled;
  public boolean sceneActive;
  public boolean sceneReady;
  public boolean hasOutline;
  /**
   * Starts at -1 so the first bloom composite always logs its settings.
   */
  public int lastBloomLevel = -1;

  /**
   * A value of -1 means no target is allocated. The release methods reset the sizes to -1, so the
   * next begin call reallocates.
   */
  public int sceneW = -1;
  public int sceneH = -1;
  public int bloomW = -1;
  public int bloomH = -1;
  public int outlineW = -1;
  public int outlineH = -1;

  public final Matrix4 modelMatrix = new Matrix4();
  public final Matrix4 viewMatrix = new Matrix4();
  public final Matrix4 projectionMatrix = new Matrix4();

  public static void applySceneFilter(GlyphImage texture) {
    texture.setFilter(2, 2);
    texture.apply();
  }

  /**
   * Binds texture 0 on each listed unit and returns to unit 0. This keeps a target's own color
   * texture from staying bound for sampling while that target is drawn into.
   */
  public static void unbindTextures(int[] units) {
    for (int index = 0; index < units.length; index++) {
      int unit = units[index];
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }

  /**
   * Returns true only when the scene target is bound and cleared. Every false return leaves
   * sceneActive false, so composite then does nothing.
   */
  public boolean beginScene(int clearRgb, float scale) {
    sceneActive = false;
    sceneReady = false;
    hasOutline = false;

    int backbufferW = Engine.graphics.backBufferWidth;
    int backbufferH = Engine.graphics.backBufferHeight;
    if (backbufferW <= 0 || backbufferH <= 0) return false;

    // An out-of-range scale falls back to full size. For example, a 1920x1080 backbuffer at 0.5
    // gives 960x540, while a scale of 0 or 1.5 gives 1920x1080.
    float safeScale = scale <= 0f || scale > 1f ? 1f : scale;
    int fboW = Math.max(1, Math.round(backbufferW * safeScale));
    int fboH = Math.max(1, Math.round(backbufferH * safeScale));

    if (disabled || Engine.gl == null) return false;
    // A post shader failure turns the whole feature off. A bloom shader failure below only turns
    // off bloom.
    if (!postShader.compile()) {
      disabled = true;
      System.err.println("[SceneScaleFbo] post-process shader failed — scene downscale disabled: "
          + postShader.errorLog);
      return false;
    }
    boolean bloomEnabled = RenderSettings.bloomLevel() > 0 && !bloomDisabled;
    if (bloomEnabled && !bloomShader.compile()) {
      bloomDisabled = true;
      releaseBloom();
      System.err.println("[SceneScaleFbo] bloom shader failed — bloom disabled: " + bloomShader.errorLog);
    }

    // Builds a unit square from two triangles: 6 vertices of 2 floats each, which is the 12 floats
    // written.
    if (quadMesh == null) {
      quadMesh = BufferFactory.createMesh(
          true,
          6,
          0,
          new VertexAttribute("a_pos", 32, 2));
      float[] vertices = {
          0f, 0f,
          1f, 0f,
          1f, 1f,
          0f, 0f,
          1f, 1f,
          0f, 1f
      };
      quadMesh.vertices.writeVertices(vertices, 12);
    }

    // A 1x1 fully transparent texture, bound on units 13 and 18 when no bloom or outline result
    // exists.
    if (blankTexture == null) {
      PixelBuffer pixmap = new PixelBuffer(1, 1, 7);
      pixmap.fill(0f, 0f, 0f, 0f);
      pixmap.flip();
      blankTexture = BufferFactory.createTexture(pixmap, 0, false);
      if (blankTexture != null) {
        blankTexture.setFilter(2, 2);
        blankTexture.apply();
      }
      pixmap.release();
    }

    // releaseScene also drops the bloom and outline targets. Bloom is rebuilt just below, and the
    // outline is rebuilt in beginOutline.
    if (sceneFbo == null || sceneW != fboW || sceneH != fboH) {
      releaseScene();
      try {
        sceneFbo = BufferFactory.createFramebuffer(fboW, fboH, true);
        GlyphImage sceneTexture = sceneFbo.getColorTexture();
        applySceneFilter(sceneTexture);
        sceneTexture.bind(1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        sceneW = fboW;
        sceneH = fboH;
        System.out.println("[SceneScaleFbo] allocated " + fboW + "x" + fboH + " (backbuffer "
            + Engine.graphics.backBufferWidth + "x"
            + Engine.graphics.backBufferHeight + ")");
      } catch (Throwable throwable) {
        disabled = true;
        releaseScene();
        System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + throwable);
        return false;
      }
    }

    int level = RenderSettings.bloomLevel();
    if (level > 0 && !bloomDisabled) {
      // At level 2 the shrink is 0.25 + 2 * 0.0625 = 0.375, so 960x540 gives a 360x202 bloom
      // target. At level 12 or above the shrink clamps to 1.
      float shrink = 0.25f + RenderSettings.bloomLevel() * (0.25f / 4f);
      float bloomScale = Math.max(0.25f, Math.min(1f, shrink));
      int targetBloomW = Math.max(1, (int) (fboW * bloomScale));
      int targetBloomH = Math.max(1, (int) (fboH * bloomScale));
      if (bloomFboA == null || bloomFboB == null || bloomW != targetBloomW || bloomH != targetBloomH) {
        releaseBloom();
        try {
          bloomFboA = BufferFactory.createFramebuffer(targetBloomW, targetBloomH, false);
          bloomFboB = BufferFactory.createFramebuffer(targetBloomW, targetBloomH, false);
          applySceneFilter(bloomFboA.getColorTexture());
          applySceneFilter(bloomFboB.getColorTexture());
          bloomW = targetBloomW;
          bloomH = targetBloomH;
          System.out.println("[SceneScaleFbo] bloom allocated " + targetBloomW + "x" + targetBloomH + " level="
              + level + " passes=" + (2 * (RenderSettings.bloomLevel() + 2)));
        } catch (Throwable throwable) {
          // A failure here leaves scene rendering enabled and runs composite without bloom.
          bloomDisabled = true;
          releaseBloom();
          System.err.println("[SceneScaleFbo] bloom FBO init failed — bloom disabled: " + throwable);
        }
      }
    } else {
      releaseBloom();
    }

    unbindTextures(SCENE_UNITS);
    sceneFbo.bind();
    // Unpacks 0xRRGGBB. For example, 0x336699 gives 0.2, 0.4, 0.6 with alpha 1.
    GLES20.glClearColor(
        ((clearRgb >> 16) & 0xFF) / 255f,
        ((clearRgb >> 8) & 0xFF) / 255f,
        (clearRgb & 0xFF) / 255f,
        1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    sceneActive = true;
    return true;
  }

  /**
   * Needs sceneReady, which this class sets only at the start of composite and clears at its end.
   * The outline target is created with the same size as the scene target.
   */
  public boolean beginOutline() {
    if (!sceneActive || !sceneReady) return false;
    if (sceneFbo == null || sceneW <= 0 || sceneH <= 0) return false;
    if (outlineFbo == null || outlineW != sceneW || outlineH != sceneH) {
      releaseOutline();
      try {
        outlineFbo = BufferFactory.createFramebuffer(sceneW, sceneH, true);
        applySceneFilter(outlineFbo.getColorTexture());
        outlineW = sceneW;
        outlineH = sceneH;
        System.out.println("[SceneScaleFbo] outline allocated " + sceneW + "x" + sceneH);
      } catch (Throwable throwable) {
        releaseOutline();
        System.err.println("[SceneScaleFbo] outline FBO init failed — outlines disabled: " + throwable);
        return false;
      }
    }
    unbindTextures(OUTLINE_UNITS);
    outlineFbo.bind();
    GLES20.glClearColor(0f, 0f, 0f, 0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // This class never sets hasOutline to true. Composite samples the outline target only when
    // this flag is set from outside.
    hasOutline = false;
    return true;
  }

  public void releaseBloom() {
    if (bloomFboA != null) {
      bloomFboA.release();
      bloomFboA = null;
    }
    if (bloomFboB != null) {
      bloomFboB.release();
      bloomFboB = null;
    }
    bloomW = -1;
    bloomH = -1;
  }

  /**
   * Also releases bloom and outline, because both are sized from the scene target.
   */
  public void releaseScene() {
    if (sceneFbo != null) {
      sceneFbo.release();
      sceneFbo = null;
    }
    releaseBloom();
    releaseOutline();
    sceneW = -1;
    sceneH = -1;
  }

  public void releaseOutline() {
    if (outlineFbo != null) {
      outlineFbo.release();
      outlineFbo = null;
    }
    outlineW = -1;
    outlineH = -1;
    hasOutline = false;
  }

  /**
   * Does nothing unless beginScene succeeded. Afterwards the three frame flags are cleared, so
   * each frame needs a new beginScene.
   */
  public void composite() {
    if (!sceneActive || sceneFbo == null) return;
    // Finishes the scene target only once, even if beginOutline already relied on sceneReady.
    if (sceneActive && !sceneReady && sceneFbo != null) {
      sceneFbo.finish();
      sceneReady = true;
    }
    int backbufferW = Engine.graphics.backBufferWidth;
    int backbufferH = Engine.graphics.backBufferHeight;
    // A render size of zero or less falls back to the backbuffer size, and never below 1.
    int logicalW = RenderSettings.renderWidth;
    if (logicalW <= 0) logicalW = Math.max(1, backbufferW);
    int logicalH = RenderSettings.renderHeight;
    if (logicalH <= 0) logicalH = Math.max(1, backbufferH);
    int safeBackbufferW = Math.max(1, Engine.graphics.backBufferWidth);
    int safeBackbufferH = Math.max(1, Engine.graphics.backBufferHeight);
    // The scale is the backbuffer size times 0.001, with a floor of 1. For example, 1920 gives
    // 1.92, and 800 gives 1.
    float compositeScaleX = Math.max(1f, safeBackbufferW * 0.001f);
    float compositeScaleY = Math.max(1f, safeBackbufferH * 0.001f);
    modelMatrix.a();
    viewMatrix.a();
    viewMatrix.e(compositeScaleX, compositeScaleY, 1f);
    projectionMatrix.f(0f, logicalW * 0.001f, 0f, logicalH * 0.001f, 0f, 10f);
    GlyphImage sceneTexture = sceneFbo.getColorTexture();

    // Bloom runs only when both targets survived allocation in beginScene.
    boolean useBloom = RenderSettings.bloomLevel() > 0 && !bloomDisabled
        && bloomFboA != null && bloomFboB != null;
    float bloomScale = 0.25f + RenderSettings.bloomLevel() * (0.25f / 4f);
    float clampedBloomScale = Math.max(0.25f, Math.min(1f, bloomScale));
    // Computed even without bloom, because the post shader always receives it. At level 2 it is
    // (0.375 + 1) * 0.3 = 0.4125.
    float bloomExposure = (clampedBloomScale + 1f) * 0.3f;

    if (useBloom) {
      // Twice (level + 2) is always even, which ensures the last blur pass writes into target B.
      // For example, level 2 gives 8 passes and halfPasses 4.
      int passes = 2 * (RenderSettings.bloomLevel() + 2);
      int halfPasses = (passes + 1) / 2;
      float bloomWidth = bloomW;
      float bloomHeight = bloomH;
      LightBatch lightBatch = LightBatch.INSTANCE;
      LightSource ambientLight;
      // Only reading the ambient light reference is done under the batch lock. Its color array is
      // read afterwards, outside the lock.
      synchronized (lightBatch) {
        ambientLight = lightBatch.ambientLight;
      }
      float[] ambientColor = ambientLight.color;
      // Bright-pass extraction from the scene into bloom target B.
      unbindTextures(BLOOM_UNITS);
      bloomFboB.bind();
      GLES20.glClearColor(0f, 0f, 0f, 1f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      RenderBatch program = bloomShader.shader;
      if (program != null) {
        program.use();
        bloomShader.onBind();
      }
      bloomShader.setMatrix("Model", modelMatrix);
      bloomShader.setMatrix("View", viewMatrix);
      bloomShader.setMatrix("Projection", projectionMatrix);
      sceneTexture.bind(16);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      bloomShader.setInt("BloomImage", 16);
      AtlasManager.beginPass();
      // For example, a bloomThreshold of 1 gives a cutoff of 0.7.
      float threshold = 1f - AtlasManager.bloomThreshold * 0.3f;
      bloomShader.setFloat(threshold, "Threshold");
      bloomShader.shader.setVec4("LightColor", ambientColor[0], ambientColor[1], ambientColor[2], ambientColor[3]);
      quadMesh.draw(bloomShader.shader);
      bloomFboB.finish();

      // Ping-pong blur between the two bloom targets, alternating direction and shrinking the resolution.
      float resX = bloomWidth;
      float resY = bloomHeight;
      // Each pair of passes shares one resolution, which is set on the even pass.
      for (int passIndex = 0; passIndex < passes; passIndex++) {
        int direction = passIndex & 1;
        if (direction == 0) {
          // With 8 passes, the fade is 1, 0.75, 0.5 and 0.25 at passes 0, 2, 4 and 6.
          float fade = 1f - (float) (passIndex / 2) / (float) halfPasses;
          resY = bloomHeight * fade;
          resX = bloomWidth * fade;
        }
        // Even passes read B and write A. Odd passes read A and write B.
        TextureSlot targetFbo = direction == 0 ? bloomFboA : bloomFboB;
        GlyphImage sourceTexture = (direction == 0 ? bloomFboB : bloomFboA).getColorTexture();
        unbindTextures(BLOOM_UNITS);
        targetFbo.bind();
        RenderBatch passProgram = bloomShader.shader;
        if (passProgram != null) {
          passProgram.use();
          bloomShader.onBind();
        }
        bloomShader.setMatrix("Model", modelMatrix);
        bloomShader.setMatrix("View", viewMatrix);
        bloomShader.setMatrix("Projection", projectionMatrix);
        sourceTexture.bind(16);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        bloomShader.setInt("BloomImage", 16);
        // A threshold of 0 lets the blur passes keep every pixel.
        bloomShader.setFloat(0f, "Threshold");
        // Odd passes blur horizontally and even passes blur vertically.
        bloomShader.setInt("Horizontal", direction != 0 ? 1 : 0);
        bloomShader.shader.setVec2("BloomResolution", resX, resY);
        quadMesh.draw(bloomShader.shader);
        targetFbo.finish();
      }
      AtlasManager.endPass();
      int logged = RenderSettings.bloomLevel();
      // Logs only when the bloom level differs from the last logged one.
      if (lastBloomLevel != logged) {
        lastBloomLevel = logged;
        AtlasManager.beginPass();
        System.out.println("[SceneScaleFbo] bloom composite level=" + logged + " exposure=" + bloomExposure
            + " threshold=" + (1f - AtlasManager.bloomThreshold * 0.3f) + " bloom=" + bloomW + "x" + bloomH
            + " passes=" + (2 * (RenderSettings.bloomLevel() + 2)));
      }
    }

    // The final quad draws with the viewport reset to the full backbuffer.
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    ViewportState.setViewport(0, 0, backbufferW, backbufferH);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    RenderBatch postProgram = postShader.shader;
    if (postProgram != null) {
      postProgram.use();
      postShader.onBind();
    }
    sceneTexture.bind(12);
    // Without bloom, the blank texture keeps unit 13 bound so the shader samples transparent
    // black.
    Texture bloomTexture = useBloom ? bloomFboB.getColorTexture() : blankTexture;
    bloomTexture.bind(13);
    Texture outlineBind = hasOutline && outlineFbo != null ? outlineFbo.getColorTexture() : blankTexture;
    outlineBind.bind(18);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    AtlasManager.beginPass();
    float brightness = AtlasManager.brightness;
    float outlineExposure = hasOutline ? 1f : 0f;
    // fxaaStrength is scaled by 0.25 and clamped to 0..1. For example, 2 gives 0.5, and 8 or more
    // gives 1.
    float fxaa = Math.max(0f, Math.min(1f, RenderSettings.fxaaStrength * 0.25f));
    postShader.setFloat(brightness, "Brightness");
    postShader.setFloat(bloomExposure, "BloomExposure");
    postShader.setFloat(outlineExposure, "OutlineExposure");
    postShader.setFloat(1f, "OutlineThickness");
    postShader.setFloat(fxaa, "FXAAQuality");
    // Uses the scene target's size, not the backbuffer size, because the shader samples the
    // scaled-down scene.
    postShader.shader.setVec2("ScreenSize", sceneW, sceneH);
    postShader.setMatrix("Model", modelMatrix);
    postShader.setMatrix("View", viewMatrix);
    postShader.setMatrix("Projection", projectionMatrix);
    quadMesh.draw(postShader.shader);
    // Depth test and blending are turned back on for drawing after the composite.
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glEnable(GLES20.GL_BLEND);
    AtlasManager.endPass();
    unbindTextures(COMPOSITE_UNITS);
    sceneTexture.bind(0);
    sceneActive = false;
    sceneReady = false;
    hasOutline = false;
  }
}
