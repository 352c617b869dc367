/*
 * The terrain pass of a frame and the daylight and weather it is lit by. prepareScene stamps the
 * frame, rebuilds the view-projection from the camera, collects the chunks around the focus tile,
 * asks the chunk manager to build them and draws them into the shadow cascades; drawTerrain draws
 * the sun (TerrainRenderer2.renderSun), then the built chunks with the shared terrain shader;
 * finishFrame closes the frame for the shadow cascades. refresh samples the
 * weather at the player into dayFactor, recompute advances the day cycle (frameCounter is the
 * daylight level, phase the sun's angle from the zenith), and updateSkyColor tints the clear
 * colour with the weather. The timings and window fields are read by the deep frame trace; all
 * state is static and touched on the GL thread.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import app.journal.GameClient;
import app.render2.Camera;
import app.vertex.LightSource;
import app.lighting.LightGrid;
import app.render2.LightBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import java.util.ArrayList;

public final class GridMath {
    /** Clear colour of a clear sky (0x87CEEB), the same blue the loading screen clears to. */
    public static final int CLEAR_SKY = 8900331;
    /** Length of one day-night cycle in milliseconds. */
    public static final long DAY_MILLIS = 20L * 60L * 1000L;
    public static final long START_NANOS = System.nanoTime();

    public static long totalNanos, shaderNanos, collectTexNanos, atlasNanos, floorBlendNanos, buildFloorNanos;
    public static long meshUploadNanos, dynUploadNanos, projectionNanos, shadowNanos, drawNanos;
    public static boolean rebuilt;
    private static boolean contextRebuildPending;
    public static String rebuildReason = "none";
    public static int shadowDraws, textureIdCount;
    public static int minPlane, maxPlane, windowMinX, windowMaxX, windowMinY, windowMaxY;
    public static boolean androidFast;
    /** GameClient.frameTick of the last prepared frame; stats stamped with another tick are stale. */
    public static int frameStamp = Integer.MIN_VALUE;
    /** Raised by a scene swap; the next prepareScene rebuilds against the new scene. */
    public static volatile int sceneVersion;
    public static volatile boolean sceneChanged;
    /** Raised whenever the light set changes; chunks holding another version collect their lights again. */
    public static volatile int lightVersion;
    /** Chunks are lit by the lights around them when set; otherwise they get no dynamic lights. */
    public static boolean smoothLighting = true;
    /** The light every chunk's light buffer starts with, and the most lights a buffer takes. */
    public static LightSource lightAtlas = LightGrid.INSTANCE.ambientLight;
    public static int lightCount = 8;

    /** The shadow stage's depth shader (shadow.vert and shadow.frag), made on first use. */
    public static GameRenderShader shadowShader;
    public static GlFrameBuffer primaryTarget, secondaryTarget;
    public static boolean primaryTargetReady, keepPrimaryTarget, targetsBound;

    /** Weather strength at the player, 0 (clear) to 1 (storm). */
    public static float dayFactor;
    /** Daylight level: 0 at midnight, 1 at sunrise and sunset, 2 at noon. */
    public static float frameCounter = 1.0F;
    /** Angle of the sun from the zenith in radians, 0 to pi. */
    public static float phase = (float) (Math.PI / 2.0);
    public static int skyColor = CLEAR_SKY;
    /** Seconds since start, handed to the shaders as their animation time. */
    public static float textureProperties;
    /** View-projection of the world camera, rebuilt by prepareScene, and its two factors. */
    public static final Matrix4 projection = new Matrix4();
    public static final Matrix4 perspective = new Matrix4();
    public static final Matrix4 view = new Matrix4();

    private GridMath() {
    }

    /** Samples the weather at the player. */
    public static void refresh() {
        float weather = TerrainRenderer2.currentSunIntensity();
        dayFactor = weather < 0.0F ? 0.0F : Math.min(1.0F, weather);
    }

    /** Advances the day cycle to the current time. */
    public static void recompute() {
        double angle = (System.currentTimeMillis() % DAY_MILLIS) * (Math.PI * 2.0) / DAY_MILLIS;
        double elevation = Math.sin(angle);
        frameCounter = (float) (1.0 + elevation);
        phase = (float) (Math.PI / 2.0 - Math.asin(elevation));
    }

    /** Tints the clear sky with the current weather. */
    public static void updateSkyColor() {
        refresh();
        skyColor = TerrainRenderer2.tintColor(CLEAR_SKY, dayFactor);
    }

    /** The sun and the day cycle stand still while no scene is shown or the scene is paused. */
    public static boolean isPaused() {
        Camera scene = GameClient.activeScene;
        return scene == null || scene.paused;
    }

    /** The terrain pass runs: a scene is shown and not paused. */
    public static boolean isEnabled() {
        return !isPaused();
    }

    /** Forgets cached GL bindings, so the next draw binds its shader state again. */
    public static void reset() {
        GameRenderShader shader = ListEntry.shader;
        if (shader != null) {
            shader.resetState();
        }
        targetsBound = false;
    }

    /** Returns every field to its start value (renderer shutdown). */
    public static void resetState() {
        reset();
        totalNanos = shaderNanos = collectTexNanos = atlasNanos = floorBlendNanos = buildFloorNanos = 0L;
        meshUploadNanos = dynUploadNanos = projectionNanos = shadowNanos = drawNanos = 0L;
        rebuilt = false;
        rebuildReason = "none";
        shadowDraws = textureIdCount = 0;
        minPlane = maxPlane = windowMinX = windowMaxX = windowMinY = windowMaxY = 0;
        frameStamp = Integer.MIN_VALUE;
        sceneChanged = false;
        dayFactor = 0.0F;
        frameCounter = 1.0F;
        phase = (float) (Math.PI / 2.0);
        skyColor = CLEAR_SKY;
    }

    /** The GL objects of the old context are gone: everything is rebuilt on the next frame. */
    public static void onContextRecreated() {
        reset();
        rebuilt = true;
        contextRebuildPending = true;
        rebuildReason = "context-recreated";
    }

    /** Lights moved or the atlases were reset: every chunk collects its lights again. */
    public static void resetLimits() {
        lightVersion++;
    }

    /** The terrain is reset: lights are collected again and the next frame rebuilds the scene. */
    public static void clearLimits() {
        resetLimits();
        sceneChanged = true;
    }

    /** Stamps the frame, rebuilds the camera matrices and requests the visible terrain chunks. */
    public static void prepareScene(GameClient game) {
        long start = System.nanoTime();
        frameStamp = GameClient.frameTick;
        textureProperties = (start - START_NANOS) / 1.0E9F;
        shadowNanos = 0L;
        shadowDraws = 0;
        rebuilt = sceneChanged || contextRebuildPending;
        contextRebuildPending = false;
        if (sceneChanged) {
            sceneChanged = false;
            rebuildReason = "scene-" + sceneVersion;
        }
        updateProjection();
        long projected = System.nanoTime();
        projectionNanos = projected - start;
        TerrainChunkManager pools = TerrainAtlas.terrainPools;
        collectVisibleChunks(pools, GameClient.activeScene);
        pools.requestChunks(rebuilt ? rebuildReason : "frame");
        long built = System.nanoTime();
        buildFloorNanos = built - projected;
        renderShadowCascades(pools);
        shadowNanos = System.nanoTime() - built;
        totalNanos = System.nanoTime() - start;
    }

    /**
     * The shadow stage: lays out the cascades around the focus, lit from the zone the player
     * stands in (ShadowMap.updateCascades), and draws the visible chunks into each cascade that
     * can't keep its last depth image; finishFrame unbinds the last one and restores the viewport.
     */
    public static void renderShadowCascades(TerrainChunkManager pools) {
        GameRenderShader shader = shadowShader;
        if (shader == null) {
            shader = shadowShader = GameRenderShader.createShadowShader();
        }
        if (!ShadowMap.updateCascades() || !shader.compile()) {
            return;
        }
        shader.resetState();
        for (int i = 0; i < ShadowMap.getCascadeCount(); i++) {
            if (ShadowMap.isCascadeUsable(i) && !ShadowMap.tryReuseCascade(i, shader)) {
                ShadowMap.finishCascade(i);
                pools.drawChunks(shader, ShadowMap.getLightMatrix(i));
                ShadowMap.bindCascade(i, true);
                shadowDraws++;
            }
        }
    }

    /**
     * Fills the chunk manager's visible list with the 16-tile chunks of planes 0 to the active
     * plane that lie within the cull radius of the focus tile (absolute tiles, window aligned to
     * 16); the window is kept for the frame trace.
     */
    public static void collectVisibleChunks(TerrainChunkManager pools, Camera scene) {
        pools.visible.clear();
        pools.visibleKeys.clear();
        pools.visibleChunks.clear();
        if (scene == null) {
            return;
        }
        int radius = Math.max(16, pools.cullRadius);
        int centerX = scene.originX + pools.focusTileX;
        int centerZ = scene.originY + pools.focusTileZ;
        windowMinX = (centerX - radius) & ~15;
        windowMaxX = centerX + radius;
        windowMinY = (centerZ - radius) & ~15;
        windowMaxY = centerZ + radius;
        minPlane = 0;
        maxPlane = Math.min(scene.planes - 1, Math.max(0, pools.activePlane));
        for (int plane = minPlane; plane <= maxPlane; plane++) {
            for (int tileX = windowMinX; tileX <= windowMaxX; tileX += 16) {
                for (int tileZ = windowMinY; tileZ <= windowMaxY; tileZ += 16) {
                    TerrainChunkRequest chunk = TerrainChunkManager.makeChunk(scene, plane, tileX, tileZ, scene.width, scene.length,
                            pools.generation, 0, 0);
                    if (chunk != null && pools.visibleKeys.add(chunk.key)) {
                        pools.visible.add(chunk);
                        pools.visibleChunks.put(chunk.key, chunk);
                    }
                }
            }
        }
    }

    /** Draws the sun, then the built terrain chunks with the shared shader, made on first use as the interface models make it. */
    public static void drawTerrain(GameClient game) {
        GameRenderShader shader = ListEntry.shader;
        if (shader == null) {
            shader = ListEntry.shader = new GameRenderShader();
        }
        if (!shader.compile()) {
            return;
        }
        long start = System.nanoTime();
        shader.resetState();
        shader.applyDefaultUniforms();
        // The sun first: its disk and halo go over the sky with depth testing off and blending on,
        // and its rectangle is handed to the terrain shader for background sampling. The terrain
        // and the scene passes after it then get back the state the shadow stage leaves
        // (ShadowMap.bindCascade): depth tested (less) and written, no blending.
        TerrainRenderer2.renderSun(shader, projection);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        TerrainAtlas.terrainPools.drawChunks(shader, projection);
        drawNanos = System.nanoTime() - start;
        totalNanos += drawNanos;
    }

    /** Closes the frame for the shadow cascades. */
    public static void finishFrame() {
        ShadowMap.finishFrame(frameStamp == GameClient.frameTick);
    }

    /**
     * Builds the view-projection from the camera: position in world units (128 a tile; cameraX and
     * cameraY across the map, cameraZ the height), yaw and pitch in 2048ths of a turn.
     */
    public static void updateProjection() {
        float width = Math.max(1, Gdx.graphics == null ? 1 : Gdx.graphics.getBackBufferWidth());
        float height = Math.max(1, Gdx.graphics == null ? 1 : Gdx.graphics.getBackBufferHeight());
        perspective.setToProjection(50.0F, 3500.0F * 128.0F, 60.0F, width / height);
        view.setToRotation(Vector3.X, (Camera.pitch & 2047) * 360.0F / 2048.0F);
        view.rotate(Vector3.Y, (Camera.yaw & 2047) * 360.0F / 2048.0F);
        view.translate(-Camera.cameraX, -Camera.cameraZ, -Camera.cameraY);
        projection.set(perspective).mul(view);
    }

    /**
     * Applies a captured camera (TerrainChunkManager.isViewValid) to matrix: the view-projection
     * updateProjection builds for the live camera, from the captured position (x and y across the
     * map, z the height, in world units) and pitch and yaw (2048ths of a turn). Zoom, cull radius
     * and sun level ride along in the capture but do not change the view, as in updateProjection.
     * False, with matrix untouched, when there is no matrix.
     */
    public static boolean testView(Matrix4 matrix, float x, float y, float z, int pitch, int yaw, int zoom,
            int cullRadius, float sunLevel) {
        if (matrix == null) {
            return false;
        }
        float width = Math.max(1, Gdx.graphics == null ? 1 : Gdx.graphics.getBackBufferWidth());
        float height = Math.max(1, Gdx.graphics == null ? 1 : Gdx.graphics.getBackBufferHeight());
        Matrix4 view = new Matrix4().setToRotation(Vector3.X, (pitch & 2047) * 360.0F / 2048.0F);
        view.rotate(Vector3.Y, (yaw & 2047) * 360.0F / 2048.0F);
        view.translate(-x, -z, -y);
        matrix.setToProjection(50.0F, 3500.0F * 128.0F, 60.0F, width / height).mul(view);
        return true;
    }

    /**
     * True when the light reaches the tile rectangle [x0,x1) x [y0,y1) (tiles of 128 units). A
     * light of another group than sourceType is left out; a light without a finite radius counts
     * only when includeUnknownExtent is set.
     */
    public static boolean overlapsTile(LightSource light, int sourceType, int x0, int x1, int y0, int y1, int tileSize,
            boolean includeUnknownExtent) {
        if (light == null || sourceType >= 0 && light.group >= 0 && light.group != sourceType) {
            return false;
        }
        float radius = light.computeRadius();
        if (!(radius > 0.0F) || Float.isInfinite(radius)) {
            return includeUnknownExtent;
        }
        float minX = x0 * 128.0F, maxX = x1 * 128.0F, minZ = y0 * 128.0F, maxZ = y1 * 128.0F;
        float dx = light.x < minX ? minX - light.x : (light.x > maxX ? light.x - maxX : 0.0F);
        float dz = light.z < minZ ? minZ - light.z : (light.z > maxZ ? light.z - maxZ : 0.0F);
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Clamps a plane to the scene's 0..3. */
    public static int normalizePlane(int plane) {
        return Math.max(0, Math.min(3, plane));
    }

    /** Replaces out with the lights of the plane that reach the tile rectangle (see overlapsTile). */
    public static void collectLights(ArrayList out, int plane, int x0, int x1, int y0, int y1, int tileSize,
            boolean includeUnknownExtent) {
        out.clear();
        for (Object light : LightGrid.INSTANCE.getAll()) {
            if (overlapsTile((LightSource) light, plane, x0, x1, y0, y1, tileSize, includeUnknownExtent)) {
                out.add(light);
            }
        }
    }

    public static void bindLights(ShaderProgram program, LightBuffer buffer) {
        buffer.applyLights(program);
    }

    /** Binds the light uniforms with no dynamic lights. */
    public static void bindStaticLights(GameRenderShader shader) {
        LightBuffer.resetLightUniforms(shader.getProgram());
    }

    public static int regionWidth(Camera scene) {
        return scene.width;
    }

    public static int regionDepth(Camera scene) {
        return scene.length;
    }
}
