/*
 * Draws the sky and weather effects and builds the terrain triangles for the scene. renderSun
 * projects the light position to screen space and draws a generated soft disk plus a halo sprite
 * there. It then hands the disk's rectangle and colour to the terrain shader for background
 * sampling. renderSquallAtmosphere draws a column for each storm cloud and then an optional
 * camera-centred rain volume, all from one shared drop mesh. renderTerrainBlocks walks clamped
 * layer, row and column ranges and emits coloured, textured vertices into per-layer sinks. All GL
 * objects live in static fields: they are created lazily on first use, and the two release methods
 * dispose them and clear the failure flags so the next call rebuilds them.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

import app.loop.TextureRaster;
import app.journal.GameClient;
import app.ui.DialogLayout;
import app.ui.FaceData;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntSet;
import app.lighting.LightGrid;
import app.vertex.LightSource;
import com.badlogic.gdx.graphics.VertexAttribute;
import app.model.CloudEntry;
import app.model.EntityInfo;
import app.model.ShipState;
import app.model.ShipWorld;
import app.render2.Camera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import glsl.BaseHolder;
import world.TerrainTile;
import app.base.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

/**
 * Holds only static state and static helpers, so every caller shares the same GL objects and
 * per-frame cache; being abstract, the class is never instantiated directly.
 */
public abstract class TerrainRenderer2 {

   /**
    * Six x,y pairs that form two triangles covering a quad from x -1 to 1 and y 0 to 1. The rain
    * mesh copies this exact order once per drop, so draws must use whole groups of six vertices.
    */
   public static final float[] cornerOffsets = new float[] {
         -1.0F, 0.0F,
         1.0F, 0.0F,
         1.0F, 1.0F,
         -1.0F, 0.0F,
         1.0F, 1.0F,
         -1.0F, 1.0F
   };
   /**
    * Eight floats handed to the terrain shader: [0] the disk alpha factor, [1..2] the disk's
    * lower-left corner in pixels, [3..4] its width and height, [5..7] its feathered RGB. Setting
    * [0] to 0 marks that no sun has been computed yet for the frame.
    */
   public static final float[] sunQuad = new float[8];
   /**
    * Scratch array that ShadowMap.getLightPosition fills each frame; it is reused instead of
    * allocating a new array per call.
    */
   public static final float[] sunDirection = new float[3];
   public static ShaderProgram rainProgram;
   public static IndexedMeshRenderer rainMesh;
   /**
    * Set only when rain shader setup throws; while true, renderSquallAtmosphere draws nothing.
    * Only releaseRainRenderer clears it.
    */
   public static boolean rainFailed;
   /**
    * The scene's rain buffer, with which the camera rain draws 112 drops instead of 160; nothing
    * creates one in this build, so it stays null.
    */
   public static Object rainBuffer;
   public static IndexedMeshRenderer sunMesh;
   public static ShaderProgram sunProgram;
   /**
    * Set when the sun quad shader fails to compile; while true, the disk and halo draws are
    * skipped but sunQuad is still filled for the terrain shader.
    */
   public static boolean sunShaderFailed;
   /**
    * 0 means the generated disk texture does not exist yet; renderSun then tries to create it
    * again on its next computed frame.
    */
   public static int sunTexture;
   /**
    * Halo sprite textures for the day path (resource 898) and the night path (resource 1206); 0
    * means not loaded.
    */
   public static int smallSunTexture;
   public static int largeSunTexture;
   /**
    * Vertex scratch buffer: 6 vertices of 8 floats (x, y, r, g, b, a and two texture coordinates)
    * = 48 floats. drawSunQuad rewrites it before each upload.
    */
   public static final float[] quadVertices = new float[48];
   /**
    * Frame index of the last full renderSun pass. Integer.MIN_VALUE means none, which forces the
    * next call to recompute instead of reusing cached values.
    */
   public static int lastSunState = Integer.MIN_VALUE;

   /**
    * Adds a water-derived height offset only when the cursor reports hasNext and weather is
    * active; otherwise it returns 0, so the vertices keep their raw terrain heights.
    */
   public static float sampleAmbientOcclusion(IntMapCursor cursor, TerrainTile[][] tiles, WaterRegistry water, int layer, int x, int y) {
      return cursor.hasNext && GameClient.weatherLevel > 0
            ? WaterRegistry.computeCellHeight(tiles, water, layer, x, y) : 0.0F;
   }

   /**
    * Builds the cache budget from the tile count and the elapsed time. Example: activeTiles 300,
    * limit 200, elapsed 10^8: shortIdle is true, longIdle is false, overflow is 100, the interval
    * is 15,000 and maxTiles is max(64, min(256, 164)) = 164. With 100 tiles and the same time,
    * both flags are false, giving interval 900,000 and maxTiles 64.
    */
   public static CacheBudget computeCacheBudget(int activeTiles, int budgetLimit, long frameNanos, long delta) {
      // Treats a zero or negative limit as 1, so the comparison and subtraction below always work
      // against a positive limit.
      budgetLimit = Math.max(1, budgetLimit);
      // Clamps a negative difference to 0; such a case then counts as longIdle, because 0 is below
      // the threshold.
      long elapsed = Math.max(0L, frameNanos - delta);
      boolean shortIdle = activeTiles > budgetLimit;
      // The threshold is 3 * 16 * 1024 * 1024 = 50,331,648; the products use long literals so
      // nothing overflows.
      boolean longIdle = elapsed < 3L * 16L * 1024L * 1024L;
      int hardOverflow = shortIdle ? activeTiles - budgetLimit : 0;
      // The long interval (900,000) is chosen only when neither flag is set; any pressure drops it
      // to 15,000.
      long interval = !shortIdle && !longIdle ? 3L * 300L * 1000L : 15L * 1000L;
      // When longIdle holds, the cap is always 256. Otherwise an overflow widens the cap from 64
      // by the overflow amount, up to at most 256.
      int maxTiles = !longIdle ? (shortIdle ? Math.max(64, Math.min(256, hardOverflow + 64)) : 64) : 256;
      return new CacheBudget(elapsed, shortIdle, longIdle, interval, maxTiles);
   }

   /**
    * Returns how many tiles to process. It takes the overflow above hardLimit, raises it to 256
    * when longIdle holds, and never exceeds maxTiles. Example: 300 active, hardLimit 200, maxTiles
    * 164, longIdle false gives min(164, max(100, 0)) = 100; with longIdle true it gives min(164,
    * 256) = 164.
    */
   public static int computeTileBudget(int activeTiles, int hardLimit, int maxTiles, CacheBudget budget) {
      // A non-positive maxTiles disables the budget entirely, whatever the overflow is.
      if (maxTiles <= 0) {
         return 0;
      }
      return Math.min(maxTiles, Math.max(Math.max(0, activeTiles - Math.max(1, hardLimit)), budget.memoryPressure ? 256 : 0));
   }

   /**
    * Disposes the rain program and batch and nulls them so the next renderSquallAtmosphere
    * rebuilds both. It also clears rainFailed, which makes a release the only way to retry after a
    * failure.
    */
   public static void releaseRainRenderer() {
      if (rainProgram != null) {
         rainProgram.dispose();
         rainProgram = null;
      }

      if (rainMesh != null) {
         TerrainAtlas.releaseBatch(rainMesh);
         rainMesh = null;
      }

      rainFailed = false;
   }

   /**
    * Frees every sun GL object and resets lastSunState. Without that reset, a later call in the
    * same frame would rebind a texture that was just deleted instead of regenerating it.
    */
   public static void releaseSunResources() {
      lastSunState = Integer.MIN_VALUE;
      // Zeroing the alpha slot leaves the cached quad marked as empty.
      sunQuad[0] = 0.0F;
      if (sunTexture != 0) {
         TerrainAtlas.deleteTexture(0, sunTexture);
         sunTexture = 0;
      }

      if (smallSunTexture != 0) {
         TerrainAtlas.deleteTexture(0, smallSunTexture);
         smallSunTexture = 0;
      }

      if (largeSunTexture != 0) {
         TerrainAtlas.deleteTexture(0, largeSunTexture);
         largeSunTexture = 0;
      }

      if (sunProgram != null) {
         sunProgram.dispose();
         sunProgram = null;
      }

      if (sunMesh != null) {
         TerrainAtlas.releaseBatch(sunMesh);
         sunMesh = null;
      }

      sunShaderFailed = false;
   }

   /**
    * Renders the sun at most once per frame index. It projects the light position; when the light
    * is in front of the camera and inside the depth range, it draws the disk and halo in pixel
    * space and stores the disk's rectangle and colour in sunQuad for the terrain shader. Every
    * path that does not reach the end calls clearSunQuad, so the shader gets null instead of stale
    * data.
    */
   public static void renderSun(GameRenderShader shader, Matrix4 projection) {
      if (shader == null) {
         return;
      } else if (projection != null && Gdx.gl != null) {
         int frameSerial = GameClient.frameTick;
         // A repeat call in the same frame skips the projection and texture work; it only rebinds
         // the disk and passes the cached sunQuad again.
         if (lastSunState == frameSerial) {
            // already sampled this frame, only rebind the cached result
            bindSunTexture();
            shader.setBackgroundSampling(sunQuad);
         } else {
            // The frame is stamped before any work, so even the paths that clear the quad count as
            // handled; later calls this frame then pass sunQuad with its alpha slot still at 0.
            lastSunState = frameSerial;
            sunQuad[0] = 0.0F;
            // The sun needs a ready world, a local player, lighting turned on and an unpaused
            // grid; otherwise the shader is told there is no sun.
            if (!GameClient.worldReady || GameClient.localPlayer == null || !GameClient.lightingEnabled || GridMath.isPaused()) {
               clearSunQuad(shader);
            } else {
               // Builds the 1024x768 disk texture only once; a failed creation leaves sunTexture
               // at 0, so it is tried again on the next computed frame.
               if (sunTexture == 0 && Gdx.gl != null) {
                  // soft white disk whose alpha falls off towards the rim, with slight noise
                  ByteBuffer disk = ByteBuffer.allocateDirect(1024 * 768 * 4).order(ByteOrder.nativeOrder());
                  Random clouds = new Random();

                  for (int y = 0; y < 768; y++) {
                     for (int x = 0; x < 1024; x++) {
                        // Maps each axis separately to -1..1, so the disk is an ellipse filling
                        // the 4:3 texture; radius 1 touches the middle of each edge, and the
                        // corners (radius about 1.41) stay transparent.
                        float fx = (x - 512) / 512.0F;
                        float fy = (y - 384) / 384.0F;
                        float radius = (float) Math.sqrt(fy * fy + fx * fx);
                        float alpha;
                        if (radius <= 1.1F) {
                           float t = radius / 1.1F;
                           t = t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
                           // Smootherstep falloff, 1 - (6t^5 - 15t^4 + 10t^3), which goes from 1
                           // at the centre to 0 at radius 1.1. Example: t = 0.5 gives (3 - 15) *
                           // 0.5 + 10 = 4, and 4 * 0.125 = 0.5, so the falloff is 0.5.
                           float falloff = 1.0F - ((6.0F * t - 15.0F) * t + 10.0F) * (t * t * t);
                           // Adds noise of at most ±0.0125 to break up banding, then clamps alpha
                           // back into 0..1.
                           alpha = (clouds.nextFloat() - 0.5F) * 0.025F + falloff;
                           alpha = alpha < 0.0F ? 0.0F : (alpha > 1.0F ? 1.0F : alpha);
                        } else {
                           alpha = 0.0F;
                        }
                        // Colour bytes are all ones (255), so only alpha carries the shape; an
                        // alpha of 0.5 becomes round(127.5) = 128.
                        disk.put((byte) -1).put((byte) -1).put((byte) -1).put((byte) Math.round(alpha * 255.0F));
                     }
                  }

                  // Flips the buffer so the upload reads from position 0 up to the bytes written.
                  disk.flip();
                  sunTexture = TerrainAtlas.createTexture(0);
                  if (sunTexture != 0) {
                     // The disk is configured on a separate texture unit, the same one
                     // bindSunTexture uses; the active unit is switched back at the end so later
                     // binds go to the usual unit.
                     GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                     GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sunTexture);
                     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                     GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                     GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1024, 768, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, disk);
                     GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                  }
               }

               if (sunTexture == 0) {
                  clearSunQuad(shader);
               } else {
                  float[] lightPos = sunDirection;
                  // Fills sunDirection in place; the three components are then read back as the
                  // world position to project.
                  ShadowMap.getLightPosition(lightPos);
                  float sx = lightPos[0];
                  float sy = lightPos[1];
                  float sz = lightPos[2];
                  // libGDX Matrix4.val is column-major, so these four sums compute projection *
                  // (x, y, z, 1), and c[12..14] supply the translation.
                  float[] c = projection.val;
                  float cx = sx * c[0] + sy * c[4] + sz * c[8] + c[12];
                  float cy = sx * c[1] + sy * c[5] + sz * c[9] + c[13];
                  float cz = sx * c[2] + sy * c[6] + sz * c[10] + c[14];
                  float cw = sx * c[3] + sy * c[7] + sz * c[11] + c[15];
                  // A non-positive w means the point is behind the camera, and the divide below
                  // would mirror it onto the screen.
                  if (cw <= 0.0F) {
                     clearSunQuad(shader);
                  } else {
                     float ndcX = cx / cw;
                     float ndcY = cy / cw;
                     float ndcZ = cz / cw;
                     // Only depths inside -1..1 are drawn; anything outside the near or far range
                     // clears the quad.
                     if (!(ndcZ < -1.0F) && !(ndcZ > 1.0F)) {
                        // The target is twice the configured screen size in each axis; the max(1)
                        // keeps every later division by these sizes positive.
                        int fbWidth = Math.max(1, GameClient.screenWidth * 2);
                        int fbHeight = Math.max(1, GameClient.screenHeight * 2);
                        // Example: a 800x480 screen gives 1600x960; with the scale enabled at 0.5,
                        // the faded size is 800x480.
                        float fade = GlStateCache.batchDraws ? GlStateCache.defaultAlpha : 1.0F;
                        int fadedWidth = Math.max(1, Math.round(fbWidth * fade));
                        int fadedHeight = Math.max(1, Math.round(fbHeight * fade));
                        GridMath.refresh();
                        float dayFactor = GridMath.dayFactor;
                        GridMath.recompute();
                        // Night holds when frameCounter is below the threshold; with dayFactor 0
                        // the threshold is 1.0, and with dayFactor 1 it is 0.81.
                        boolean night = GridMath.frameCounter < nightThreshold(dayFactor);
                        float sizeFactor = night ? 0.75F : 1.0F;
                        // dimming runs from 1 at dayFactor 0 down to 0.12 at dayFactor 1; it
                        // scales both the disk alpha and the halo alpha.
                        float dimming = 1.0F - dayFactor * 0.88F;
                        // baseSize multiplies the disk's alpha (it is not a size) and is stored in
                        // sunQuad[0]: 0.3 by day, 0.1 at night, before dimming.
                        float baseSize = (night ? 0.1F : 0.3F) * dimming;
                        GridMath.recompute();
                        float presence = GridMath.phase;
                        float feather = 2.5F - presence;
                        // Clamps to 0.4..1: a phase at or below 1.5 gives full colour, and a phase
                        // of 2.1 or more gives 0.4.
                        feather = feather < 0.4F ? 0.4F : (feather > 1.0F ? 1.0F : feather);
                        // The disk is drawn at its texture size times sizeFactor, scaled by the
                        // faded/full ratio; with fade 0.5 by day, drawWidth is 0.5 * 1024 = 512
                        // pixels.
                        float drawWidth = fadedWidth / (float) fbWidth * (1024.0F * sizeFactor);
                        float drawHeight = fadedHeight / (float) fbHeight * (sizeFactor * 768.0F);
                        // Converts NDC to pixels in the faded target: ndcX 0 lands at fadedWidth /
                        // 2, the centre.
                        float screenX = (ndcX + 1.0F) * fadedWidth * 0.5F;
                        float screenY = (ndcY + 1.0F) * fadedHeight * 0.5F;
                        LightGrid lights = LightGrid.INSTANCE;
                        LightSource ambient;
                        // Only the ambient light reference is read under the grid's lock; its
                        // colour array is read afterwards without the lock.
                        synchronized (lights) {
                           ambient = lights.ambientLight;
                        }
                        float[] colorComponents = ambient.color;

                        // Resource ids for the halo sprite; the id picks both the pixels to load
                        // and which cached texture field holds them.
                        int spritePath = night ? 1206 : 898;
                        float haloSize = night ? 42.0F : 24.0F;
                        float haloAlpha = (night ? 0.75F : 1.0F) * dimming;
                        // Breaking out of this block skips all drawing, but the code after it
                        // still fills sunQuad, so terrain sampling works even without the sun
                        // shader.
                        label304: {
                           if (!sunShaderFailed) {
                              if (sunMesh == null) {
                                 // 2 + 4 + 2 = 8 components per vertex, matching the eight floats
                                 // writeSunVertex writes for each vertex.
                                 VertexAttribute[] attributes = new VertexAttribute[] {
                                       new VertexAttribute(1, 2, GLES20.GL_FLOAT, false, "a_pos"),
                                       new VertexAttribute(2, 4, GLES20.GL_FLOAT, false, "a_color"),
                                       new VertexAttribute(16, 2, GLES20.GL_FLOAT, false, "a_tex")
                                 };
                                 // Room for exactly one quad of 6 vertices; drawSunQuad reuploads
                                 // its contents for every quad.
                                 sunMesh = TerrainAtlas.createMeshBatch(false, 6, 0, attributes);
                              }

                              if (sunProgram == null) {
                                 // Log suppression is switched off while compiling so errors get
                                 // reported; the finally block restores the previous setting even
                                 // if the constructor throws.
                                 boolean prev = ShaderProgram.pedantic;
                                 ShaderProgram.pedantic = false;

                                 try {
                                    // The vertex stage turns pixel positions into clip space by
                                    // dividing by u_size. The fragment stage multiplies vertex
                                    // colour by the texel, and alpha by the texel alpha.
                                    sunProgram = new ShaderProgram(
                                          "attribute vec2 a_pos;\n"
                                                + "attribute vec4 a_color;\n"
                                                + "attribute vec2 a_tex;\n"
                                                + "uniform vec2 u_size;\n"
                                                + "varying vec4 v_color;\n"
                                                + "varying vec2 v_tex;\n"
                                                + "void main() {\n"
                                                + "  vec2 p = vec2(a_pos.x / u_size.x * 2.0 - 1.0, a_pos.y / u_size.y * 2.0 - 1.0);\n"
                                                + "  gl_Position = vec4(p, 0.0, 1.0);\n"
                                                + "  v_color = a_color;\n"
                                                + "  v_tex = a_tex;\n"
                                                + "}\n",
                                          "#ifdef GL_ES\n"
                                                + "precision mediump float;\n"
                                                + "#endif\n"
                                                + "uniform sampler2D u_texture;\n"
                                                + "varying vec4 v_color;\n"
                                                + "varying vec2 v_tex;\n"
                                                + "void main() {\n"
                                                + "  vec4 tex = texture2D(u_texture, v_tex);\n"
                                                + "  gl_FragColor = vec4(v_color.rgb * tex.rgb, v_color.a * tex.a);\n"
                                                + "}\n"
                                    );
                                 } finally {
                                    ShaderProgram.pedantic = prev;
                                 }

                                 // A failed compile sets sunShaderFailed so the compile is not
                                 // retried every frame; releaseSunResources clears that flag.
                                 if (!sunProgram.isCompiled()) {
                                    sunShaderFailed = true;
                                    System.err.println("[SunBackgroundSampler] sun quad shader failed: " + sunProgram.getLog());
                                    sunProgram.dispose();
                                    sunProgram = null;
                                    break label304;
                                 }
                              }

                              if (sunMesh == null || Gdx.gl == null) {
                                 break label304;
                              }

                              GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                              GLES20.glEnable(GLES20.GL_BLEND);
                              GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                              sunProgram.bind();
                              sunProgram.setUniformf("u_size", fadedWidth, fadedHeight);
                              sunProgram.setUniformi("u_texture", 0);
                              // Draws the disk centred on the projected point, with colour scaled
                              // by feather and alpha by baseSize, the same values written into
                              // sunQuad below.
                              drawSunQuad(
                                    sunTexture,
                                    screenX - drawWidth * 0.5F,
                                    screenY - drawHeight * 0.5F,
                                    drawWidth,
                                    drawHeight,
                                    colorComponents[0] * feather,
                                    colorComponents[1] * feather,
                                    colorComponents[2] * feather,
                                    colorComponents[3] * baseSize
                              );
                              int spriteTexture = 0;
                              if (spritePath == 898) {
                                 spriteTexture = smallSunTexture;
                              } else if (spritePath == 1206) {
                                 spriteTexture = largeSunTexture;
                              }

                              // Loads the sprite lazily; any throwable from loading is swallowed
                              // and treated as no pixels.
                              if (spriteTexture == 0) {
                                 int[] pixels;
                                 try {
                                    pixels = TextureRaster.loadTexture(spritePath, true);
                                 } catch (Throwable e) {
                                    pixels = null;
                                 }

                                 // Needs at least 128 * 128 pixels, because the conversion loop
                                 // reads exactly that many.
                                 if (pixels != null && pixels.length >= 128 * 128 && Gdx.gl != null) {
                                    ByteBuffer spriteBuffer = ByteBuffer.allocateDirect(128 * 128 * 4).order(ByteOrder.nativeOrder());

                                    for (int i = 0; i < 128 * 128; i++) {
                                       int pixel = pixels[i];
                                       // Reorders each packed ARGB int into R, G, B, A bytes for
                                       // the RGBA upload.
                                       spriteBuffer.put((byte)(pixel >> 16 & 0xFF)).put((byte)(pixel >> 8 & 0xFF)).put((byte)(pixel & 0xFF)).put((byte)(pixel >>> 24 & 0xFF));
                                    }

                                    spriteBuffer.flip();
                                    spriteTexture = TerrainAtlas.createTexture(0);
                                    if (spriteTexture != 0) {
                                       GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                       GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, spriteTexture);
                                       GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                                       GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                                       GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                                       GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                                       GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 128, 128, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, spriteBuffer);
                                       GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                                    }
                                 }

                                 // The result is cached even when it is 0, so a failed load is
                                 // simply tried again on the next computed frame.
                                 if (spritePath == 898) {
                                    smallSunTexture = spriteTexture;
                                 } else if (spritePath == 1206) {
                                    largeSunTexture = spriteTexture;
                                 }
                              }

                              // The halo is centred on the sun: its diameter is 48 pixels by day
                              // and 84 at night, and its alpha is scaled by haloAlpha.
                              if (spriteTexture != 0) {
                                 float diameter = haloSize * 2.0F;
                                 drawSunQuad(
                                       spriteTexture,
                                       screenX - haloSize,
                                       screenY - haloSize,
                                       diameter,
                                       diameter,
                                       colorComponents[0],
                                       colorComponents[1],
                                       colorComponents[2],
                                       colorComponents[3] * haloAlpha
                                 );
                              }

                              // Leaves the usual texture unit active before control returns to the
                              // terrain shader.
                              GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                           }
                        }

                        // The terrain shader is rebound because the sun program may have replaced
                        // it, and setBackgroundSampling needs it bound.
                        shader.getProgram().bind();
                        sunQuad[0] = baseSize;
                        sunQuad[1] = screenX - drawWidth * 0.5F;
                        sunQuad[2] = screenY - drawHeight * 0.5F;
                        sunQuad[3] = drawWidth;
                        sunQuad[4] = drawHeight;
                        sunQuad[5] = colorComponents[0] * feather;
                        sunQuad[6] = colorComponents[1] * feather;
                        sunQuad[7] = colorComponents[2] * feather;
                        // The disk texture must be bound on its unit so the terrain shader can
                        // sample it with these coordinates.
                        bindSunTexture();
                        shader.setBackgroundSampling(sunQuad);
                     } else {
                        clearSunQuad(shader);
                     }
                  }
               }
            }
         }
      } else {
         clearSunQuad(shader);
      }
   }

   /**
    * Draws the weather volumes with one program in two modes: u_rain 0 draws a column for each
    * cloud marker, and u_rain 1 draws rain around the camera. Both use the shared drop mesh with
    * depth testing and blending.
    */
   public static void renderSquallAtmosphere(Matrix4 projection, Camera renderScene) {
      ShipWorld world = activeWorldView();
      if (world != null && renderScene != null) {
         List<CloudEntry> markers = world.getSwells();
         EntityInfo player = world.getPlayerEntity();
         // With no markers, nothing is drawn, not even the camera rain; after a setup failure,
         // nothing is drawn until the rain renderer is released.
         if (!markers.isEmpty() && player != null && !rainFailed) {
            if (rainProgram == null) {
               try {
                  rainProgram = new ShaderProgram(
                        loadShaderSource("squall_atmosphere.vert"), loadShaderSource("squall_atmosphere.frag")
                  );
                  if (!rainProgram.isCompiled()) {
                     throw new IOException(rainProgram.getLog());
                  }

                  // six corners per drop, each holding the corner offset and the drop index as seed
                  float[] quad = new float[161 * 6 * 3];
                  int index = 0;

                  for (int drop = 0; drop < 161; drop++) {
                     for (int corner = 0; corner < 6; corner++) {
                        quad[index++] = cornerOffsets[corner * 2];
                        quad[index++] = cornerOffsets[corner * 2 + 1];
                        // The drop index 0..160 serves as each vertex's seed.
                        quad[index++] = drop;
                     }
                  }

                  // Makes 966 vertices with a 2-component corner and a 1-component seed, matching
                  // the 3 floats per vertex written above.
                  rainMesh = TerrainAtlas.createMeshBatch(
                        true,
                        161 * 6,
                        0,
                        new VertexAttribute[] {
                           new VertexAttribute(1, 2, GLES20.GL_FLOAT, false, "a_corner"), new VertexAttribute(32, 1, GLES20.GL_FLOAT, false, "a_seed")
                        }
                  );
                  rainMesh.setVertices(quad, 0, 161 * 6 * 3);
               } catch (IOException e) {
                  releaseRainRenderer();
                  rainFailed = true;
                  System.err.println("[SquallAtmosphere] Shader setup failed: " + e.getMessage());
                  return;
               }
            }

            TerrainChunkManager chunk = TerrainAtlas.terrainPools;
            // When the chunk manager holds overrides for this frame index, its origin and camera
            // replace the global defaults in every value below.
            boolean framePatch = chunk.isFrameCurrent(GameClient.frameTick);
            int originX = framePatch ? chunk.originX : GameClient.baseX;
            int originY = framePatch ? chunk.originZ : GameClient.baseY;
            float camX = framePatch ? chunk.cameraX : Camera.cameraX;
            float camY = framePatch ? chunk.cameraY : Camera.cameraY;
            float camZ = framePatch ? chunk.cameraZ : Camera.cameraZ;
            float playerGridX = world.computeRawX(player);
            float playerGridY = world.computeRawY(player);
            // Converts the player's grid position to world units (128 per cell) relative to the
            // origin, and samples the water height on layer 0.
            float floorZ = renderScene.water
                  .getWaterSurfaceHeight((playerGridX - originX) * 128.0F, (playerGridY - originY) * 128.0F, 0, originX, originY);
            float baseZ = framePatch
                  ? chunk.playerBaseY
                  : (GameClient.localPlayer == null ? 0.0F : GameClient.localPlayer.baseY);
            // A non-finite height falls back to the player's base height so the origins below stay
            // finite.
            if (!Float.isFinite(floorZ)) {
               floorZ = baseZ;
            }

            // Milliseconds modulo 900,000, turned into seconds 0..900; this keeps the float time
            // small and precise, and it wraps every 15 minutes.
            float animationTime = System.nanoTime() / 1000000L % 900000L * 0.001F;
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            rainProgram.bind();
            rainProgram.setUniformMatrix("u_projection", projection);
            rainProgram.setUniformf("u_camera", camX, camY);
            // Starts in cloud-column mode; the camera rain pass switches the flag to 1 later.
            rainProgram.setUniformi("u_rain", 0);

            for (CloudEntry cloud : markers) {
               // Cloud centre in the same world units as the camera: grid position minus origin,
               // times 128.
               float centerX = (world.interpolatedSwellX(cloud) - originX) * 128.0F;
               float centerY = (world.interpolatedSwellY(cloud) - originY) * 128.0F;
               float deltaX = centerX - camX;
               float deltaY = centerY - camY;
               float horizontal = (float)Math.hypot(deltaX, deltaY);
               float radius = cloud.radius;
               // The inner ramp is 0 up to 0.34 of the cloud radius and 1 from 0.90 of it.
               // Example: radius 10 (1,280 units) at a distance of 640 gives (0.5 - 0.34) / 0.56 =
               // 0.286.
               float inner = (horizontal / (radius * 128.0F) - 0.34F) / 0.55999994F;
               inner = inner < 0.0F ? 0.0F : (inner > 1.0F ? 1.0F : inner);
               float innerBlend = StringUtil.easeBlend(inner, 2.0F, 3.0F, inner * inner);
               // The outer fade runs from (radius + 45) * 128 to (radius + 65) * 128. Example:
               // radius 10 gives 7,040 to 9,600, and a distance of 8,320 gives outer 0.5, so 1 -
               // (3 - 1) * 0.25 = 0.5.
               float coreRadius = (45.0F + radius) * 128.0F;
               float skirtRadius = (radius + 65.0F) * 128.0F;
               float outer = (horizontal - coreRadius) / (skirtRadius - coreRadius);
               outer = outer < 0.0F ? 0.0F : (outer > 1.0F ? 1.0F : outer);
               float falloff = (1.0F - (3.0F - outer * 2.0F) * (outer * outer)) * innerBlend;
               float effect = world.interpolatedSwellStrength(cloud) * falloff;
               // Clouds whose effect is below 0.012 are skipped entirely.
               if (!(effect < 0.012F)) {
                  // Scales the perpendicular (deltaY, -deltaX) so its length is 1.13 times the
                  // cloud radius in world units; this orients the column's width across the view
                  // direction.
                  float forwardScale = cloud.radius * 128.0F * 1.13F / horizontal;
                  // The column starts 51.2 units above the sampled floor under the player.
                  rainProgram.setUniformf("u_origin", centerX, 51.2F + floorZ, centerY);
                  rainProgram.setUniformf("u_axis", deltaY * forwardScale, -deltaX * forwardScale);
                  rainProgram.setUniformf("u_height", StringUtil.mix(cloud.radius, 0.83F, 11.0F, 128.0F));
                  rainProgram.setUniformf("u_weather", effect, animationTime, cloud.kind * 0.71F);
                  // Draws only the first 6 vertices (drop 0) for each cloud; the shader builds the
                  // column from that single quad.
                  rainMesh.render(rainProgram, 4, 0, 6);
               }
            }

            GridMath.refresh();
            float rainIntensity = GridMath.dayFactor;
            // The camera rain is drawn only when rain is enabled and dayFactor is above 0.015; it
            // uses dayFactor as its intensity.
            if (rainIntensity > 0.015F && GameClient.rainEnabled) {
               ShipState ownShip = world.findShipById(player.shipId);
               rainProgram.setUniformi("u_rain", 1);
               // Rain is centred on the camera, and its origin height is capped at 7 * 128 = 896
               // units above the camera.
               rainProgram.setUniformf("u_origin", camX, Math.min(floorZ, camZ + 7.0F * 128.0F), camY);
               rainProgram.setUniformf(
                     "u_axis",
                     ownShip == null ? 0.0F : ownShip.headY,
                     ownShip == null ? 0.0F : ownShip.headZ
               );
               // Uses a fixed height of 15 * 128 = 1,920 world units.
               rainProgram.setUniformf("u_height", 15.0F * 128.0F);
               rainProgram.setUniformf("u_weather", rainIntensity, animationTime, 0.0F);
               // Starts at vertex 6, after drop 0, and draws 112 or all 160 remaining drops; 160
               // is the most the 161-drop mesh can supply.
               int sceneDrops = rainBuffer != null ? 112 : 160;
               rainMesh.render(rainProgram, 4, 6, sceneDrops * 6);
            }

            // Restores the depth mask and depth function that were changed above before returning.
            GLES20.glDepthMask(true);
            GLES20.glDepthFunc(GLES20.GL_LESS);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
         }
      }
   }

   /**
    * Returns the ship world only when it is ready, its snapshot is fresh, something is selected
    * and the stance is not 3; otherwise null, which disables both the weather effects and
    * currentSunIntensity.
    */
   public static ShipWorld activeWorldView() {
      ShipWorld world = GameClient.shipWorld;
      return !GameClient.worldReady || world == null || !world.isSnapshotFresh() || !world.hasSelection() || world.getCurrentStance() == 3 ? null : world;
   }

   /**
    * Passing null tells the shader there is no sun quad this frame.
    */
   public static void clearSunQuad(GameRenderShader shader) {
      if (shader != null) {
         shader.setBackgroundSampling(null);
      }
   }

   /**
    * Rebinds the disk on the unit it was created on, then restores the usual unit; it does nothing
    * before the texture exists.
    */
   public static void bindSunTexture() {
      if (Gdx.gl != null && sunTexture != 0) {
         GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sunTexture);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      }
   }

   /**
    * Writes two triangles, (0,1,2) and (0,2,3), covering the rectangle with texture coordinates
    * 0..1, uploads the 48 floats and draws. The caller must make sure sunMesh and sunProgram
    * exist.
    */
   public static void drawSunQuad(int texture, float x, float y, float width, float height, float r, float g, float b, float a) {
      if (texture != 0) {
         writeSunVertex(0, x, y, r, g, b, a, 0.0F, 0.0F);
         writeSunVertex(1, x + width, y, r, g, b, a, 1.0F, 0.0F);
         writeSunVertex(2, x + width, y + height, r, g, b, a, 1.0F, 1.0F);
         writeSunVertex(3, x, y, r, g, b, a, 0.0F, 0.0F);
         writeSunVertex(4, x + width, y + height, r, g, b, a, 1.0F, 1.0F);
         writeSunVertex(5, x, y + height, r, g, b, a, 0.0F, 1.0F);
         sunMesh.setVertices(quadVertices, 0, 6 * 8);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
         sunMesh.render(sunProgram, 4, 0, 6);
      }
   }

   /**
    * Writes the eight floats for one vertex. The argument named color goes into the alpha slot,
    * and a and u fill the two texture-coordinate slots, as drawSunQuad passes them.
    */
   public static void writeSunVertex(int vertexInr, float x1, float y1, float r, float g, float b, float color, float a, float u) {
      int offset = vertexInr * 8;
      quadVertices[offset] = x1;
      quadVertices[offset + 1] = y1;
      quadVertices[offset + 2] = r;
      quadVertices[offset + 3] = g;
      quadVertices[offset + 4] = b;
      quadVertices[offset + 5] = color;
      quadVertices[offset + 6] = a;
      quadVertices[offset + 7] = u;
   }

   /**
    * Returns the marker glow sampled at the player's grid position; it is 0 when there is no
    * active world, no markers or no player entity.
    */
   public static float currentSunIntensity() {
      ShipWorld world = activeWorldView();
      if (world == null || world.getSwells().isEmpty()) {
         return 0.0F;
      } else {
         EntityInfo player = world.getPlayerEntity();
         return player == null ? 0.0F : world.swellHeightAt(world.computeRawX(player), world.computeRawY(player));
      }
   }

   /**
    * Linear in dayFactor: 0 gives 1.0 and 1 gives 0.81, so a brighter day lowers the frameCounter
    * needed to avoid night.
    */
   public static float nightThreshold(float dayFactor) {
      return 1.0F - dayFactor * 0.19F;
   }

   /**
    * Reads a shader from the classpath under /assets/shaders/, rebuilding it line by line with a
    * newline after each line, and normalizes the text. A missing resource throws IOException,
    * which renderSquallAtmosphere turns into rainFailed.
    */
   public static String loadShaderSource(String resourceName) throws IOException {
      InputStream input = TerrainRenderer2.class.getResourceAsStream("/assets/shaders/".concat(resourceName));

      String source;
      try {
         if (input == null) {
            throw new IOException("Missing shader ".concat(resourceName));
         }

         BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
         StringBuilder builder = new StringBuilder();

         String line;
         while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
         }

         source = BaseHolder.normalize(builder.toString());
      } catch (Throwable e) {
         if (input != null) {
            try {
               input.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }

         throw e;
      }

      // The success path closes the stream here because the catch block above covers only
      // failures.
      input.close();
      return source;
   }

   /**
    * Shifts base back by 700 * 7 = 4,900 only when accelerate is set and weatherLevel has reached
    * phase. Example: base 10,000 returns 5,100.
    */
   public static long adjustedTime(int weatherLevel, int phase, long base, boolean accelerate) {
      if (!accelerate || weatherLevel < phase) {
         return base;
      } else {
         return base - 700L * 7L;
      }
   }

   /**
    * Mixes each RGB channel toward a fixed colour by amount * 0.88; only 24 bits are rebuilt, so
    * any alpha byte in the input is dropped.
    */
   public static int tintColor(int color, float amount) {
      float mix = amount * 0.88F;
      return blendChannel(mix, color, 16) << 16 | blendChannel(mix, color, 8) << 8 | blendChannel(mix, color, 0);
   }

   /**
    * Here font is the packed colour and limit is the bit shift of the channel. It interpolates
    * that channel toward the same channel of the constant. Example: start 200, end 80, amount 0.5
    * gives round(200 - 60) = 140.
    */
   public static int blendChannel(float amount, int font, int limit) {
      int start = font >> limit & 0xFF;
      int end = 5334394 >> limit & 0xFF;
      return Math.round(start + (end - start) * amount);
   }

   /**
    * When min is above max, a value below min returns min. Callers pass the range start as min, so
    * the end never comes before the start and an empty range yields no iterations.
    */
   public static int clampInt(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   /**
    * Adds every layer index a tile uses: layers 0 and, if present, 1 for alt faces; one per face
    * for face data; and the emitter index when the cursor has more and the tile level is positive.
    * A null tile, as overlay may be, adds nothing.
    */
   public static void collectTileEmitters(IntSet adapter, TerrainTile tile, IntMapCursor direction) {
      if (tile != null) {
         if (tile.layout != null) {
            TerrainUtil.collectLayerIndex(adapter, tile, 0, direction);
            if (tile.hasSecondLayer()) {
               TerrainUtil.collectLayerIndex(adapter, tile, 1, direction);
            }
         }

         if (tile.faces != null) {
            for (int f = 0; f < tile.faces.indexA.length; f++) {
               TerrainUtil.collectLayerIndex(adapter, tile, f, direction);
            }
         }

         if (direction.hasNext && tile.level > 0 && tile.emitterIndex >= 0) {
            adapter.add(tile.emitterIndex);
         }
      }
   }

   /**
    * Same as collectTileIndices with a fresh cursor; its index is presumably below 5, so no border
    * widening applies.
    */
   public static int[] collectVisibleTiles(Camera cam, int layerFrom, int layerTo, int rowFrom, int rowTo, int colFrom, int colTo) {
      return collectTileIndices(cam, layerFrom, layerTo, rowFrom, rowTo, colFrom, colTo, new IntMapCursor(false));
   }

   /**
    * Gathers emitter and layer indices over an inclusive layer range and half-open row and column
    * ranges. A cursor index of 5 or more widens rows and columns by 3 and scans every layer,
    * ignoring layerFrom and layerTo.
    */
   public static int[] collectTileIndices(Camera cam, int layerFrom, int layerTo, int rowFrom, int rowTo, int colFrom, int colTo, IntMapCursor skipBorder) {
      IntSet adapter = new IntSet();
      if (cam == null || cam.tiles == null) {
         return new int[0];
      } else {
         int border = skipBorder.index >= 5 ? 3 : 0;
         int collectFrom = border > 0 ? 0 : Math.max(0, layerFrom);
         int collectTo = border > 0 ? cam.tiles.length - 1 : layerTo;

         for (int l = collectFrom; l <= collectTo && l < cam.tiles.length; l++) {
            TerrainTile[][] plane;
            try {
               plane = cam.tiles[l];
               if (plane == null) {
                  continue;
               }
            } catch (ArrayIndexOutOfBoundsException e) {
               continue;
            }

            int zStart = clampInt(rowFrom - border, 0, plane.length);
            // Adds in long and caps at Integer.MAX_VALUE so a huge rowTo plus the border cannot
            // wrap negative; the clamp then limits it to the plane size.
            int zEnd = clampInt((int) Math.min(Integer.MAX_VALUE, rowTo + (long) border), zStart, plane.length);

            for (int z = zStart; z < zEnd; z++) {
               TerrainTile[] row = plane[z];
               if (row != null) {
                  int xStart = clampInt(colFrom - border, 0, row.length);
                  int xEnd = clampInt((int) Math.min(Integer.MAX_VALUE, colTo + (long) border), xStart, row.length);

                  for (int x = xStart; x < xEnd; x++) {
                     TerrainTile tile = row[x];
                     if (tile != null) {
                        collectTileEmitters(adapter, tile, skipBorder);
                        // Overlays are collected alongside their base tile so both contribute
                        // indices.
                        collectTileEmitters(adapter, tile.parent, skipBorder);
                     }
                  }
               }
            }
         }

         // Drains the collector into an array sized from its reported size; if the cursor yields
         // more, the array grows by 1.75x (at least 8) before each extra write.
         IntSet.IntSetIterator emitters = adapter.iterator();
         int[] result = new int[adapter.size];
         int count = 0;

         while (emitters.hasNext) {
            int index = emitters.next();
            if (count == result.length) {
               int newCap = Math.max(8, (int)(count * 1.75F));
               int[] grown = new int[newCap];
               System.arraycopy(result, 0, grown, 0, Math.min(count, newCap));
               result = grown;
            }

            result[count++] = index;
         }

         // Copies exactly the entries written, so the caller gets no unused slots.
         int[] trimmed = new int[count];
         System.arraycopy(result, 0, trimmed, 0, count);
         return trimmed;
      }
   }

   /**
    * Returns true at the first tile with alt faces, face data or an overlay. Layers are inclusive
    * and rows and columns half-open, the same as renderTerrainBlocks, with no border widening.
    */
   public static boolean hasBlocksInRange(Camera cam, int layerFrom, int layerTo, int rowFrom, int rowTo, int colFrom, int colTo) {
      if (cam == null || cam.tiles == null) {
         return false;
      } else {
         for (int l = Math.max(0, layerFrom); l <= layerTo; l++) {
            if (l >= cam.tiles.length) {
               break;
            }

            TerrainTile[][] plane = cam.tiles[l];
            if (plane != null) {
               int zStart = clampInt(rowFrom, 0, plane.length);
               int zEnd = clampInt(rowTo, zStart, plane.length);

               for (int z = zStart; z < zEnd; z++) {
                  TerrainTile[] row = plane[z];
                  if (row != null) {
                     int xStart = clampInt(colFrom, 0, row.length);
                     int xEnd = clampInt(colTo, xStart, row.length);

                     for (int x = xStart; x < xEnd; x++) {
                        TerrainTile tile = row[x];
                        if (tile != null && (tile.layout != null || tile.faces != null || tile.parent != null)) {
                           return true;
                        }
                     }
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Emits the terrain triangles for the given ranges into the batch chosen for each tile. It
    * returns false as soon as cancelCheck fires (checked per layer, row and tile and after each
    * layer) and true only when everything finished. The same GuideEntry is refilled before every
    * triangle.
    */
   public static boolean renderTerrainBlocks(
      VertexSink[] batches,
      Camera cam,
      int layerFrom,
      int layerTo,
      Generation atlas,
      int rowFrom,
      int rowTo,
      int colFrom,
      int colTo,
      InterruptCheck cancelCheck,
      IntMapCursor skipBorder,
      ColorProvider lightSet
   ) {
      // Layers are inclusive at both ends; a negative start is raised to 0 and the end is capped
      // at the tile array length.
      int minLayer = Math.max(0, layerFrom);

      for (int l = minLayer; l <= layerTo && l < cam.tiles.length; l++) {
         if (cancelCheck.getAsBoolean()) {
            return false;
         }

         layerBlock: {
            TerrainTile[][] tilesV;
            int[][] heightsV;

            try {
               tilesV = cam.tiles[l];
               heightsV = cam.heights[l];
               if (tilesV == null || heightsV == null) {
                  break layerBlock;
               }
            } catch (ArrayIndexOutOfBoundsException e) {
               break layerBlock;
            }

            // A missing palette skips the layer's tiles without cancelling the whole pass.
            int[] pal = TextureRaster.colorTable;
            if (pal != null) {
               int rdHeight = tilesV.length;
               int rdSize = heightsV.length;
               int zStart = clampInt(rowFrom, 0, rdHeight);
               int zEnd = clampInt(rowTo, zStart, rdHeight);
               WaterRegistry water = cam.water;
               // One guide per layer carries the scene origin; initTile and setNormalFromHeights must run
               // before each triangle's emits, because emitVertex reads the guide's current
               // fields.
               GuideEntry guide = new GuideEntry(cam.originX, cam.originY);

               rows:
               for (int z = zStart; z < zEnd && !cancelCheck.getAsBoolean(); z++) {
                  TerrainTile[] row = tilesV[z];
                  if (row != null) {
                     int xStart = clampInt(colFrom, 0, row.length);
                     int xEnd = clampInt(colTo, xStart, row.length);

                     for (int x = xStart; x < xEnd; x++) {
                        if (cancelCheck.getAsBoolean()) {
                           break rows;
                        }

                        TerrainTile tile = row[x];
                        if (!(tile == null || tile.faces == null && tile.layout == null)) {
                           // Chooses the output batch from the tile's own layer. Flag 8 there
                           // sends it to batch 0, and otherwise flag 2 on layer 1 moves a tile
                           // above layer 0 down by one. Example: layer 2 without flag 8 but with
                           // flag 2 goes to batch 1.
                           int envSource = tile.plane;
                           int envBase = tile.x;
                           int envDepth = tile.z;
                           byte[][][] flags = cam.flags;
                           if (envSource >= 0) {
                              if (Camera.hasFlag(flags, envSource, envBase, envDepth, 8)) {
                                 envSource = 0;
                              } else if (envSource > 0 && Camera.hasFlag(flags, 1, envBase, envDepth, 2)) {
                                 envSource--;
                              }
                           }

                           // A layer outside the batch array falls back to the layer currently
                           // being scanned.
                           if (envSource < 0 || envSource >= batches.length) {
                              envSource = l;
                           }

                           VertexSink batch = batches[envSource];
                           FaceData fd = tile.faces;
                           float secondLevel = 1.0F;
                           if (fd != null) {
                              int[] vx = fd.xs;
                              int[] va = fd.indexA;
                              int[] vca = fd.faceColorA;
                              // Each bit f of the mask marks face f; it is used only for masked,
                              // unelevated tiles at level 0 or below.
                              int shadowMask = tile.masked && tile.level <= 0 && tile.subLevel <= 0 && !tile.elevated ? tile.mask : 0;

                              for (int f = 0; f < va.length; f++) {
                                 int vertexClip = vca[f];
                                 // Faces whose first colour equals the sentinel 12345678 are
                                 // skipped.
                                 if (vertexClip != 12345678) {
                                    int a = va[f];
                                    int b = fd.indexB[f];
                                    int c = fd.indexC[f];
                                    // A triangle is emitted only when all three indices are within
                                    // the vertex arrays and batch.reserve(3) returns false.
                                    if (a >= 0 && b >= 0 && c >= 0
                                          && (a < vx.length && b < vx.length && c < vx.length && !batch.reserve(3))) {
                                       int fillMode = TerrainUtil.resolveTileId(tile, f, skipBorder);
                                       float texture = atlas.touchLayer(fillMode < 0 ? 65535 : fillMode);
                                       // Shade is the faceShade offset plus the value touchLayer
                                       // returns for the face's layer, with 65535 standing in for
                                       // a negative layer.
                                       float shade = faceShade(batch, tile, f, skipBorder, (shadowMask & 1 << f) != 0) + texture;
                                       float envF = fillMode > 0 ? FaceFlags.uvScale(fillMode) : 1.0F;
                                       float air = lightSet.shadeFactor(tile, fillMode) * 1.0F;
                                       int[] vy = fd.ys;
                                       int[] vz = fd.zs;
                                       // Vertex coordinates shifted right by 7 (divided by 128)
                                       // give the cell to sample. Example: vx 300 selects cell 2.
                                       float wA = vy[a] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, vx[a] >> 7, vz[a] >> 7);
                                       float wB = vy[b] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, vx[b] >> 7, vz[b] >> 7);
                                       float wC = vy[c] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, vx[c] >> 7, vz[c] >> 7);
                                       // Ground marking applies only on layer 0; the same tile on
                                       // another layer is never ground.
                                       boolean ground = l == 0 && tile.masked && tile.level <= 0 && tile.subLevel <= 0 && !tile.elevated;
                                       guide.initTile(envF, z, x, ground);
                                       guide.setNormalFromHeights(wA, wB, wC, vx[a], vz[a], vx[b], vz[b], vx[c], vz[c]);
                                       emitVertex(
                                          batch,
                                          vx[a],
                                          wA,
                                          vz[a],
                                          vertexClip,
                                          pal,
                                          guide,
                                          shade,
                                          air,
                                          lightSet.colorFor(tile, f, vx[a], vz[a], vertexClip, fillMode)
                                       );
                                       emitVertex(
                                          batch,
                                          vx[b],
                                          wB,
                                          vz[b],
                                          fd.faceColorB[f],
                                          pal,
                                          guide,
                                          shade,
                                          air,
                                          lightSet.colorFor(tile, f, vx[b], vz[b], fd.faceColorB[f], fillMode)
                                       );
                                       emitVertex(
                                          batch,
                                          vx[c],
                                          wC,
                                          vz[c],
                                          fd.faceColorC[f],
                                          pal,
                                          guide,
                                          shade,
                                          air,
                                          lightSet.colorFor(tile, f, vx[c], vz[c], fd.faceColorC[f], fillMode)
                                       );
                                    }
                                 }
                              }
                           } else if (z + 1 < rdSize && (heightsV[z] != null && heightsV[z + 1] != null && x + 1 < heightsV[z].length && x + 1 < heightsV[z + 1].length)) {
                              DialogLayout af = tile.layout;
                              if (!batch.reserve(af.height == 12345678 ? 0 : 6)) {
                                 float wCT = heightsV[z][x] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, z, x);
                                 float wAT = heightsV[z + 1][x] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, z + 1, x);
                                 float wDT = heightsV[z + 1][x + 1] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, z + 1, x + 1);
                                 float wBT = heightsV[z][x + 1] + sampleAmbientOcclusion(skipBorder, tilesV, water, l, z, x + 1);
                                 // Here z sets the first world coordinate and x the third, 128
                                 // units per cell. Example: z 3, x 5 spans 384..512 and 640..768.
                                 int sx0T = z * 128;
                                 int sx1T = (z + 1) * 128;
                                 int sz0T = x * 128;
                                 int sz1T = (x + 1) * 128;
                                 int layerMask = tile.masked && tile.level <= 0 && tile.subLevel <= 0 && !tile.elevated ? tile.mask : 0;
                                 float texture = faceShade(batch, tile, -1, skipBorder, layerMask != 0);
                                 int altLayer = TerrainUtil.resolveTileId(tile, 0, skipBorder);
                                 float environment = atlas.touchLayer(altLayer < 0 ? 65535 : altLayer) + texture;
                                 float air = lightSet.shadeFactor(tile, altLayer) * 1.0F;
                                 // Each corner colour that holds the sentinel falls back to the
                                 // main colour, so only the main colour can suppress the quad.
                                 int mainColor = af.height;
                                 if (mainColor != 12345678) {
                                    int fillColor = af.layoutMode != 12345678 ? af.layoutMode : mainColor;
                                    int borderColor = af.top != 12345678 ? af.top : mainColor;
                                    int outerColor = af.width != 12345678 ? af.width : mainColor;
                                    boolean ground = l == 0 && tile.masked && tile.level <= 0 && tile.subLevel <= 0 && !tile.elevated;
                                    float environmentAlt = altLayer > 0 ? FaceFlags.uvScale(altLayer) : 1.0F;
                                    guide.initTile(environmentAlt, z, x, ground);
                                    // First triangle: corners (z+1, x+1), (z, x+1), (z, x), using
                                    // heights D, B and C.
                                    guide.setNormalFromHeights(wDT, wBT, wCT, sx1T, sz1T, sx0T, sz1T, sx0T, sz0T);
                                    emitVertex(
                                       batch,
                                       sx1T,
                                       wDT,
                                       sz1T,
                                       mainColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 0, sx1T, sz1T, mainColor, altLayer)
                                    );
                                    emitVertex(
                                       batch,
                                       sx0T,
                                       wBT,
                                       sz1T,
                                       fillColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 0, sx0T, sz1T, fillColor, altLayer)
                                    );
                                    emitVertex(
                                       batch,
                                       sx0T,
                                       wCT,
                                       sz0T,
                                       borderColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 0, sx0T, sz0T, borderColor, altLayer)
                                    );
                                    int layerB;
                                    // The second triangle gets its own shading only when the
                                    // second layer's index differs; otherwise it reuses the first
                                    // triangle's values and guide settings.
                                    if (tile.hasSecondLayer() && (layerB = TerrainUtil.resolveTileId(tile, 1, skipBorder)) != altLayer) {
                                       environment = atlas.touchLayer(layerB < 0 ? 65535 : layerB) + texture;
                                       air = lightSet.shadeFactor(tile, layerB) * 1.0F;
                                       if (layerB > 0) {
                                          // secondLevel stays 1 when layerB is 0 or below, and it
                                          // starts at 1 again for every tile.
                                          secondLevel = FaceFlags.uvScale(layerB);
                                       }
                                       guide.initTile(secondLevel, z, x, ground);
                                    } else {
                                       layerB = altLayer;
                                    }

                                    // Second triangle: corners (z+1, x+1), (z, x), (z+1, x),
                                    // sharing the diagonal with the first triangle.
                                    guide.setNormalFromHeights(wDT, wCT, wAT, sx1T, sz1T, sx0T, sz0T, sx1T, sz0T);
                                    emitVertex(
                                       batch,
                                       sx1T,
                                       wDT,
                                       sz1T,
                                       mainColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 1, sx1T, sz1T, mainColor, layerB)
                                    );
                                    emitVertex(
                                       batch,
                                       sx0T,
                                       wCT,
                                       sz0T,
                                       borderColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 1, sx0T, sz0T, borderColor, layerB)
                                    );
                                    emitVertex(
                                       batch,
                                       sx1T,
                                       wAT,
                                       sz0T,
                                       outerColor,
                                       pal,
                                       guide,
                                       environment,
                                       air,
                                       lightSet.colorFor(tile, 1, sx1T, sz0T, outerColor, layerB)
                                    );
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // A cancel raised during the last rows of a layer is reported before the next layer
         // starts.
         if (cancelCheck.getAsBoolean()) {
            return false;
         }
      }

      return !cancelCheck.getAsBoolean();
   }

   /**
    * Returns a shade offset: 0.375 for a masked face, after finishing the builder; 0.125 when the
    * tile swaps layers, the swap is allowed and the face's layer level equals the tile's positive
    * level; otherwise 0.
    */
   public static float faceShade(VertexSink builder, TerrainTile tile, int winding, IntMapCursor cursor, boolean layerWindow) {
      if (layerWindow) {
         builder.finish();
         return 0.375F;
      }
      if (tile.swapLayers && TerrainUtil.isWading(tile, cursor)) {
         int level = TerrainUtil.layerLevel(tile, winding);
         if (level > 0 && level == tile.level) {
            return 0.125F;
         }
      }
      return 0.0F;
   }

   /**
    * Packs one vertex. A non-negative legacyAlpha is used directly as the colour; otherwise the
    * low 16 bits index the palette. Index 24910 or an out-of-range index gives 0xFF00FF. Texture
    * coordinates come from the guide, offset by height.
    */
   public static void emitVertex(
      VertexSink builder, int worldX, float worldY, int worldZ, int nbtType, int[] palette, GuideEntry guide, float elevation, float environmentSurroundings, int legacyAlpha
   ) {
      int fallback = legacyAlpha >= 0 ? legacyAlpha : 0xFF00FF;
      int colorIndex = nbtType & 0xFFFF;
      int tint = legacyAlpha < 0 && colorIndex != 24910 && colorIndex >= 0 && colorIndex < palette.length ? palette[colorIndex] : fallback;
      float wy = worldY / 128.0F;
      // u = (tangentX * y/128 + (x - pixelX)/128) * scale + offsetU. Example: x 256, pixelX 0, y 0
      // gives u = 2 * scale + offsetU.
      float u = (guide.tangentX * wy + (worldX - guide.pixelX) / 128.0F) * guide.scale + guide.offsetU;
      // The z term is flipped as 1 - (z - pixelY)/128, so v runs opposite to world z.
      float v = (wy * guide.tangentY + (1.0F - (worldZ - guide.pixelY) / 128.0F)) * guide.scale + guide.offsetV;
      builder.emit(worldX, worldY, worldZ, tint, environmentSurroundings, u, v, elevation, guide.normalX, guide.normalY, guide.inverseLength);
   }
}
