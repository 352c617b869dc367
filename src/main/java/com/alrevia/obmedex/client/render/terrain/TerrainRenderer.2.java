package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;
import gpu.GpuBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import scene.SceneData;
import app.client.MarkerState;
import world.RenderSettings;
import world.TerrainLevel;

/**
 * Holds the terrain renderer's shared state and draw passes, all as static members. The draw
 * methods issue GLES20 calls, so they must run on the thread that owns the GL context.
 */
public abstract class TerrainRenderer {
  public static int drawCallCount;
  public static volatile int pendingUploads;
  public static int bakedDraws;
  public static int bakedRestDraws;
  public static int refractPassCount;
  public static int batchedCount;
  public static long lastUpdateNanos;
  public static int areaDraws;
  public static volatile int requestedVersion;
  public static int areaSources;
  public static long frameStartNanos;
  public static int bakedMisses;
  public static int cachedBinds;
  public static int cachedUnbinds;
  public static volatile int loadedTileCount;
  public static boolean initialized;
  public static long lastBatchTime;
  public static TerrainShader outlineShader;
  public static int viewportX;
  public static int viewportY;
  public static int viewportWidth;
  public static int viewportHeight;
  public static volatile int currentFrame;
  public static int skippedTiles;
  public static volatile int queuedTiles;
  public static long lastRebuildNanos;
  public static volatile long cullNanos;
  public static volatile int buildGeneration;
  public static volatile long drawNanos;
  public static long lastSortNanos;
  public static long lastCullTotal;
  public static int sortedCount;
  public static volatile int visibleTileCount;
  public static long lastFrameNanos;
  public static volatile int rebuildRequests;
  public static long totalDrawNanos;
  public static androidx.fragment.app.H_2 fragmentHost;
  public static volatile int uploadedTiles;
  public static volatile int pendingTiles;
  public static long lastVisibleUpdate;
  public static SceneData activeScene;
  public static volatile int loadedVersion;
  public static int cameraTileX;
  public static volatile int droppedFrames;
  /**
   * Has 23 entries: indices 0–3 map to 0, 4–8 to 1, 9–21 to 2, and 22 to 3.
   */
  public static final int[] lodByDistance = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
  public static final int[] paletteColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
  public static volatile int activeVersion = StaticAreaMesh.generation;
  public static volatile int appliedVersion = Integer.MIN_VALUE;
  public static volatile VisibilitySnapshot snapshot =
      new VisibilitySnapshot(0L, null, null, new ArrayList<>(0), new int[0]);
  public static final HashMap tileCache = new HashMap<>();
  public static final graphics.IndexCollector collectedIndices = new graphics.IndexCollector();
  public static final graphics.IndexCollector staleIndices = new graphics.IndexCollector();
  public static final HashSet visibleKeys = new HashSet<>();
  public static boolean cullingEnabled = true;
  public static boolean sortingEnabled = true;
  public static long lastCameraKey = Long.MIN_VALUE;
  public static int lastCameraX = Integer.MIN_VALUE;
  public static int lastCameraY = Integer.MIN_VALUE;
  public static int lastCameraZ = Integer.MIN_VALUE;
  public static float viewDistance = 512.0F;
  public static final Matrix4 cameraMatrix = new Matrix4();
  public static final Matrix4 cullMatrix = new Matrix4();
  public static final Matrix4 copyTemp = new Matrix4();
  public static final IdentityHashMap tileStates = new IdentityHashMap<>();
  public static final float[] scratchFloats = new float[128];
  public static final ConcurrentHashMap.KeySetView dirtyTiles = ConcurrentHashMap.newKeySet();
  public static final graphics.IntList scratchInts = new graphics.IntList(128, false);
  public static final graphics.IndexCollector drawBuffer = new graphics.IndexCollector();
  public static volatile int requestedFrame = Integer.MIN_VALUE;
  /**
   * Starts at Integer.MIN_VALUE, so the first drawSorted call that meets a wrapped tile resets
   * lastCullTotal, unless currentFrame is also Integer.MIN_VALUE.
   */
  public static int lastLightKey = Integer.MIN_VALUE;

  /**
   * Draws the outline pass over EventBus.pendingVisible and returns true only if at least one tile
   * was drawn. Returns false without touching GL when there are no pending ripples, and also when
   * the shader fails to compile or SunLighting.prepare fails.
   */
  public static boolean drawOutline() {
    if (!hasPendingRipples()) {
      return false;
    }

    if (outlineShader == null) {
      outlineShader = TerrainShader.create();
    }

    // A compile failure is logged and the pass is skipped. Because the shader is kept in
    // outlineShader, later frames check it again rather than creating a new one.
    if (!outlineShader.ensureCompiled()) {
      String failure = outlineShader.getError();
      System.err.println("[ObmedexWorldRenderer] outline shader failed: " + failure);
      return false;
    }

    Matrix4 view = cameraMatrix;
    Matrix4 cull = cullMatrix;
    if (!SunLighting.prepare(view, cull)) {
      return false;
    }

    outlineShader.invalidate();
    TerrainShader shader = outlineShader;
    TerrainAtlas atlasRef = EventBus.atlas;
    shader.resetDefaults();
    SunLighting.bindAtlas(shader, atlasRef);
    outlineShader.setFloatUniform(0.125F, "AlphaCutOff");
    outlineShader.setOutlineModelIndex(-1, -1, -1, -1);

    // Turns on depth testing with GL_LESS and depth writes, and turns off blending. Depth testing
    // is switched off again at the end of the method.
    GLES20.glEnable(2929);
    GLES20.glDepthFunc(513);
    GLES20.glDepthMask(true);
    GLES20.glDisable(3042);
    SunLighting.end();

    ArrayList tiles;
    // Only the list reference is read under EventBus.lock. The list is iterated after the lock is
    // released.
    synchronized (EventBus.lock) {
      tiles = EventBus.pendingVisible;
    }

    int rendered = 0;
    boolean markersActive = false;
    HashSet markerSet = MarkerState.activeMarkers;
    synchronized (MarkerState.class) {
      markersActive = !MarkerState.globalMarkers.isEmpty();
    }

    // At most one GpuBuffer stays bound across iterations. Any draw through a different path
    // unbinds it first, and whatever is still bound is unbound after the loop.
    GpuBuffer lastBuffer = null;
    TerrainShader shaderRef = outlineShader;
    graphics.IndexCollector poolRef = drawBuffer;
    // True while drawAlphaFast has left baked animation enabled on the shader. Every non-baked
    // draw turns it off first.
    boolean boundReset = false;
    poolRef.clear();

    for (int i = 0; i < tiles.size(); i++) {
      TerrainTile tile = (TerrainTile) tiles.get(i);

      if (tile != null) {

        shaderRef.clearMaritimeRigCount();
        if (tile.hasBuffer()) {
          float fadeAlpha = SunLighting.getOpacity(tile);
          if (fadeAlpha <= 0.001F) {
            continue;
          }

          StaticAreaMesh staticMesh = tile.buffer;
          int markerCount = 0;
          // Clears the four cached values before counting. When markers are disabled or no global
          // markers exist, markerCount stays 0, so buffered tiles are skipped in this pass.
          if (staticMesh != null && RenderSettings.markersEnabled) {
            staticMesh.cachedA = -1;
            staticMesh.cachedB = -1;
            staticMesh.cachedC = -1;
            staticMesh.cachedD = -1;
            if (markersActive) {
              int[] dummyCounter = new int[1];
              staticMesh.forEachVisible(new visit.CountVisitor(dummyCounter, staticMesh));
              markerCount = dummyCounter[0];
            }
          }

          if (markerCount <= 0) {
            continue;
          }

          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            lastBuffer = null;
          }

          if (boundReset) {
            shaderRef.disableBakedAnimation();
            boundReset = false;
          }

          GpuBuffer gpu = staticMesh == null ? null : staticMesh.getBuffer();
          if (gpu != null && staticMesh.drawCount > 0) {
            int clipSlot1 = 0;
            int clipSlot2 = 1;
            int clipSlot3 = 2;
            int clipSlot4 = 3;
            int clipValue1 = staticMesh.getModelIndex(clipSlot1);
            int clipValue2 = staticMesh.getModelIndex(clipSlot2);
            int clipValue3 = staticMesh.getModelIndex(clipSlot3);
            int clipValue4 = staticMesh.getModelIndex(clipSlot4);
            shaderRef.setOutlineModelIndex(clipValue1, clipValue2, clipValue3, clipValue4);
            staticMesh.cachedA = -1;
            staticMesh.cachedB = -1;
            staticMesh.cachedC = -1;
            staticMesh.cachedD = -1;
            // Mode 4 takes palette entry 3 and every other mode takes entry 2, with the tint gamma
            // fixed at 0.5.
            int colorIndex = staticMesh.mode == 4 ? 3 : 2;
            int tintColor = paletteColor(colorIndex);
            float tintGamma = 0.5F;
            setBatchColor(shaderRef, tintColor, tintGamma);
            gpu.bind(shaderRef.getProgram());
            // Uses the smaller of blendRate and the fade, so a tile at 0.6 blend and 0.4 fade
            // draws at 0.4.
            float markerAlpha = Math.min(tile.blendRate, fadeAlpha);
            shaderRef.setFloatUniform(markerAlpha, "AlphaMult");
            Matrix4 tileWorld = copyTemp;
            buildMatrix(tileWorld, tile);
            shaderRef.setTransforms(tileWorld, view, cull);
            drawTile(shaderRef, tile);
            gpu.draw(shaderRef.getProgram(), 4, staticMesh.drawCount, false);
            lastBuffer = gpu;
            rendered++;
          }
        } else if (tile.smooth) {
          float outlineAlpha = Math.min(tile.blendRate, SunLighting.getOpacity(tile));
          if (outlineAlpha <= 0.001F) {
            continue;
          }

          shaderRef.setOutlineModelIndex(0, -1, -1, -1);
          int paletteColor = tile.color;
          float paletteGamma = tile.gamma;
          setBatchColor(shaderRef, paletteColor, paletteGamma);
          boolean useAtlas = tile.hasAtlas() || tile.wrapped && tile.atlas != null;
          if (useAtlas) {
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              lastBuffer = null;
            }
            // A successful baked draw leaves animation state on, which boundReset records. If the
            // part draw fails instead, the tile falls through to the data, buffer, and cache paths
            // below.
            if (drawAlphaFast(tile, shaderRef, view, cull, outlineAlpha, false, 0.0F, 0.0F)) {
              rendered++;
              boundReset = true;
              continue;
            }
            shaderRef.disableBakedAnimation();
            if (drawAlphaPart(tile, shaderRef, view, cull, outlineAlpha, false, 0.0F, 0.0F)) {
              rendered++;
              boundReset = false;
              continue;
            }
            boundReset = false;
          }
          if (tile.hasData()) {
            if (!isRenderable(tile)) {
              continue;
            }
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              lastBuffer = null;
            }
            if (useAtlas) {
              logBakedFallback(tile, "main-pass-drawBaked-failed");
            }
            if (boundReset) {
              shaderRef.disableBakedAnimation();
              boundReset = false;
            }
            shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
            Matrix4 fallbackMatrix = copyTemp;
            buildMatrix(fallbackMatrix, tile);
            shaderRef.setTransforms(fallbackMatrix, view, cull);
            drawTile(shaderRef, tile);
            GpuBuffer fallbackBuffer = getShadowBuffer(tile);
            fallbackBuffer.drawIndexed(shaderRef.getProgram(), 4, tile.index);
            rendered++;
            continue;
          }
          if (tile.hasBuffer()) {
            StaticAreaMesh areaMesh = tile.buffer;
            GpuBuffer areaGpu = areaMesh == null ? null : areaMesh.getBuffer();
            if (areaGpu != null && areaMesh.drawCount > 0) {
              if (boundReset) {
                shaderRef.disableBakedAnimation();
                boundReset = false;
              }
              areaGpu.bind(shaderRef.getProgram());
              shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
              Matrix4 bufferMatrix = copyTemp;
              buildMatrix(bufferMatrix, tile);
              shaderRef.setTransforms(bufferMatrix, view, cull);
              drawTile(shaderRef, tile);
              areaGpu.draw(shaderRef.getProgram(), 4, areaMesh.drawCount, false);
              lastBuffer = areaGpu;
              rendered++;
            }
            continue;
          }
          ModelLoaderPool poolRefLocal = EventBus.loaderPool;
          TerrainLevel textureRef = tile.texture;
          ModelMeshCache cacheInstance = null;
          // Throws NullPointerException when EventBus.loaderPool is null, before anything is
          // fetched.
          poolRefLocal.getClass();
          boolean markerFlag = true;
          // drawBuffer is passed in here. Any entries it collects are sorted after the loop and
          // handed to invalidateRegions.
          cacheInstance = ModelMeshCache.fetchOrBuild(textureRef, poolRef, markerFlag);
          if (cacheInstance != null) {
            GpuBuffer cacheBuffer = cacheInstance.getMesh();
            if (cacheBuffer != null) {
              if (boundReset) {
                shaderRef.disableBakedAnimation();
                boundReset = false;
              }
              cacheBuffer.bind(shaderRef.getProgram());
              shaderRef.setFloatUniform(outlineAlpha, "AlphaMult");
              Matrix4 cacheMatrix = copyTemp;
              buildMatrix(cacheMatrix, tile);
              shaderRef.setTransforms(cacheMatrix, view, cull);
              drawTile(shaderRef, tile);
              cacheBuffer.draw(shaderRef.getProgram(), 4, cacheInstance.getLod(), false);
              lastBuffer = cacheBuffer;
              rendered++;
            }
          }
        }
      }
    }

    if (lastBuffer != null) {
      lastBuffer.unbind(shaderRef.getProgram());
    }
    if (boundReset) {
      shaderRef.disableBakedAnimation();
    }

    if (poolRef.count > 0) {
      TerrainAtlas atlas = EventBus.atlas;
      int[] indices = toSortedArray(poolRef, false);
      invalidateRegions(atlas, indices);
    }

    // Restores full alpha and turns off baked animation, so later passes using this shader do not
    // inherit outline state.
    outlineShader.setFloatUniform(1.0F, "AlphaMult");
    outlineShader.disableBakedAnimation();
    GLES20.glDepthMask(true);
    GLES20.glDisable(2929);
    return rendered > 0;
  }

  /**
   * Draws the tiles in list order and returns how many were drawn, with each tile in a successful
   * batch counted separately. Entries must not be null, because tile.wrapped is read before any
   * check.
   */
  public static int drawSorted(
      ArrayList tiles,
      TerrainShader shaderRef,
      Matrix4 view,
      Matrix4 cull,
      graphics.IndexCollector poolRef,
      boolean drawingPlain,
      boolean passKey,
      boolean passFlag,
      float clipA,
      float clipB,
      boolean useList,
      boolean lightingBatches) {
    int drawn = 0;
    GpuBuffer lastBuffer = null;
    boolean shaderMode = false;

    for (int i = 0; i < tiles.size(); i++) {
      TerrainTile tile = (TerrainTile) tiles.get(i);
      long start = 0L;
      // Wrapped tiles are timed into lastCullTotal, which restarts once for each new currentFrame.
      // When passKey is false, wrapped tiles are skipped entirely.
      if (tile.wrapped) {
        if (lastLightKey != currentFrame) {
          lastCullTotal = 0L;
          lastLightKey = currentFrame;
        }

        if (!passKey) {
          continue;
        }
        start = System.nanoTime();
      }

      GpuBuffer gpu;
      // Time spent on wrapped tiles is accumulated however the iteration ends.
      try {

        int batchSize = batchLength(tiles, i, shaderRef, passKey, drawingPlain, useList);
        if (batchSize > 1) {
          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            cachedUnbinds++;
            lastBuffer = null;
          }
          // On success the loop skips past the batch. For example, i=3 with batchSize 4 draws
          // tiles 3–6 and resumes at 7. If the batch fails, tile i is drawn on its own below.
          if (drawBatch(tiles, i, batchSize, shaderRef, view, cull, poolRef, passFlag,
              clipA, clipB)) {
            drawn += batchSize;
            i += batchSize - 1;
            shaderMode = false;
            continue;
          }
          shaderMode = false;
        }

        if (useList) {
          int rippleLayer = getRippleLayer(tile);
          // Integer.MIN_VALUE means the tile has no ripple layer, so it is never skipped here.
          if (rippleLayer != Integer.MIN_VALUE && rippleLayer > defaultLayer()) {
            continue;
          }
        }

        drawWaterRipples(shaderRef, tile);
        // Clears per-draw transform state so nothing carries over from an earlier pass.
        tile.transform = null;
        tile.pivot = null;
        tile.rotation = 0.0F;
        tile.lightmap = null;
        // Without passKey, alpha is always 1 and no tile is culled for being transparent. With
        // passKey, tiles at or below 0.001 are skipped.
        float alphaWanted = passKey ? tile.blendRate : 1.0F;
        float alphaMax = passKey ? SunLighting.getOpacity(tile) : 1.0F;
        float finalAlpha = Math.min(alphaWanted, alphaMax);
        if (!passKey || !(finalAlpha <= 0.001F)) {
          boolean isTextured = tile.hasAtlas() || tile.wrapped && tile.atlas != null;
          if (isTextured) {
            if (lastBuffer != null) {
              lastBuffer.unbind(shaderRef.getProgram());
              cachedUnbinds++;
              lastBuffer = null;
            }
            // The same fallback order as the outline pass applies: baked first, then the part
            // draw, then the buffer, cache, or indexed paths.
            if (drawAlphaFast(tile, shaderRef, view, cull, finalAlpha, passFlag, clipA, clipB)) {
              drawn++;
              bakedDraws++;
              noteDrawn(finalAlpha, tile);
              renderPieceShadow(tile, lightingBatches);
              shaderMode = true;
              continue;
            }
            shaderRef.disableBakedAnimation();
            bakedMisses++;
            if (drawAlphaPart(tile, shaderRef, view, cull, finalAlpha, passFlag, clipA, clipB)) {
              drawn++;
              bakedRestDraws++;
              noteDrawn(finalAlpha, tile);
              renderPieceShadow(tile, lightingBatches);
              shaderMode = false;
              continue;
            }
            shaderMode = false;
          }
          if (!tile.hasData()) {
            if (tile.hasBuffer()) {
              StaticAreaMesh staticMesh = tile.buffer;
              gpu = staticMesh == null ? null : staticMesh.getBuffer();
              // A tile with a buffer that has no GPU data or a zero draw count is skipped. It does
              // not fall back to the cache path.
              if (gpu != null && staticMesh.drawCount > 0) {
                if (shaderMode) {
                  shaderRef.disableBakedAnimation();
                  shaderMode = false;
                }
                gpu.bind(shaderRef.getProgram());
                cachedBinds++;
                shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
                Matrix4 areaMatrix = copyTemp;
                buildMatrix(areaMatrix, tile);
                shaderRef.setTransforms(areaMatrix, view, cull);
                if (passFlag) {
                  shaderRef.setClippingPlane(clipA, clipB);
                }
                // Area meshes are drawn with rotation 0 rather than through drawTile.
                applyRotation(shaderRef, 0);
                SunLighting.applyShadow(shaderRef, tile);
                gpu.draw(shaderRef.getProgram(), 4, staticMesh.drawCount, false);
                lastBuffer = gpu;
                drawn++;
                batchedCount++;
                areaDraws++;
                areaSources += staticMesh.sourceCount;
                noteDrawn(finalAlpha, tile);
                renderPieces(tile, lightingBatches);
                continue;
              }
              continue;
            }

            ModelLoaderPool poolRefLocal = EventBus.loaderPool;
            TerrainLevel textureRef = tile.texture;
            poolRefLocal.getClass();
            boolean markerFlag = true;
            ModelMeshCache cacheEntry =
                ModelMeshCache.fetchOrBuild(textureRef, poolRef, markerFlag);
            if (cacheEntry == null) {
              continue;
            }

            gpu = cacheEntry.getMesh();
            if (gpu == null) {
              continue;
            }

            if (shaderMode) {
              shaderRef.disableBakedAnimation();
              shaderMode = false;
            }
            gpu.bind(shaderRef.getProgram());
            cachedBinds++;
            shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
            Matrix4 techMatrix = copyTemp;
            buildMatrix(techMatrix, tile);
            shaderRef.setTransforms(techMatrix, view, cull);
            if (passFlag) {
              shaderRef.setClippingPlane(clipA, clipB);
            }
            drawTile(shaderRef, tile);
            SunLighting.applyShadow(shaderRef, tile);
            gpu.draw(shaderRef.getProgram(), 4, cacheEntry.getLod(), false);
            lastBuffer = gpu;
            drawn++;
            batchedCount++;
            noteDrawn(finalAlpha, tile);
            renderPieceShadow(tile, lightingBatches);
            continue;
          }
          if (!isRenderable(tile)) {
            continue;
          }
          if (isTextured) {
            logBakedFallback(tile, "split-pass-drawBaked-failed");
          }
          if (lastBuffer != null) {
            lastBuffer.unbind(shaderRef.getProgram());
            cachedUnbinds++;
            lastBuffer = null;
          }
          if (shaderMode) {
            shaderRef.disableBakedAnimation();
            shaderMode = false;
          }
          shaderRef.setFloatUniform(finalAlpha, "AlphaMult");
          Matrix4 fallbackMatrix = copyTemp;
          buildMatrix(fallbackMatrix, tile);
          shaderRef.setTransforms(fallbackMatrix, view, cull);
          if (passFlag) {
            shaderRef.setClippingPlane(clipA, clipB);
          }
          drawTile(shaderRef, tile);
          SunLighting.applyShadow(shaderRef, tile);
          GpuBuffer fallbackBuffer = getShadowBuffer(tile);
          // This indexed fallback adds tile.index to lastBatchTime, so that counter sums indices
          // and is not a time.
          fallbackBuffer.drawIndexed(shaderRef.getProgram(), 4, tile.index);
          drawn++;
          refractPassCount += 1;
          lastBatchTime += tile.index;
          noteDrawn(finalAlpha, tile);
          renderPieceShadow(tile, lightingBatches);
        }
      } finally {
        if (start != 0L) {
          lastCullTotal = app.passkey.StringCodes.elapsedSince(start, lastCullTotal);
        }
      }
    }

    // Leaves no buffer bound and no baked animation enabled when the method returns.
    if (lastBuffer != null) {
      lastBuffer.unbind(shaderRef.getProgram());
      cachedUnbinds++;
    }
    if (shaderMode) {
      shaderRef.disableBakedAnimation();
    }

    return drawn;
  }
}
