package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import app.journal.GameClient;
import app.render2.Camera;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import glsl.BaseHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Water shader program, its 1x1 white fallback texture and the water
 * animation state.
 */
public final class WaterRenderer {
    // D's water pass, driven once a frame by FrameRenderer: prepareTargets brings the water
    // surfaces of the shown scene up to date and asks the scene workers for their meshes,
    // drawSurface draws them with the terrain shader (which carries the water uniforms), blended
    // over the opaque scene.
    public static int surfaceCount;
    public static int drawnCount;
    public static final com.badlogic.gdx.math.Matrix4 surfaceMatrix = new com.badlogic.gdx.math.Matrix4();

    public static void beginFrame() {
        surfaceCount = 0;
        drawnCount = 0;
    }

    /** Rebuilds or relights the shown scene's water surfaces (daylight as brightness, the sky as tint). */
    public static void prepareTargets(GameClient game) {
        Camera scene = GameClient.activeScene;
        if (scene == null) {
            return;
        }
        WaterRegistry water = scene.water;
        synchronized (water) {
            if (!water.paused) {
                water.updateSurfaces(scene, Math.round(GridMath.frameCounter * 64.0F), GridMath.skyColor);
                surfaceCount = water.waterBodies.size();
                for (WaterSurfaceMesh mesh : (Collection<WaterSurfaceMesh>) water.waterBodies.values()) {
                    requestSurface(mesh);
                }
            }
        }
    }

    /**
     * Asks a scene worker for the surface of a water mesh whose tiles changed since the surface it
     * holds (a water loader keyed by the mesh's id, which a reset cancels); the request carries the
     * mesh's revision, and TerrainLoadTask installs the vertices only while that is still current.
     */
    public static void requestSurface(WaterSurfaceMesh mesh) {
        if (mesh.pendingRelease || mesh.lastKey == mesh.revision
                || !TerrainAtlas.sceneRegistry.tryReserve(mesh.uniqueId, null, 0L, null, true, false)) {
            return;
        }
        mesh.pendingRelease = true;
        mesh.pendingKey = mesh.revision;
        try {
            TerrainAtlas.sceneRegistry.submit(mesh.uniqueId, new TerrainLoadTask(mesh, mesh, GameClient.frameTick,
                    mesh.tileIndices, mesh.tiles, mesh.revision, mesh.currentLevel, mesh.source.alpha, mesh.tileKeys,
                    mesh.tileFlags, 1, mesh.tileTags, mesh.tileWeights));
        } catch (java.util.concurrent.RejectedExecutionException retryLater) {
            mesh.pendingRelease = false;
        }
    }

    public static void drawSurface(GameClient game) {
        Camera scene = GameClient.activeScene;
        GameRenderShader shader = ListEntry.shader;
        if (scene == null || shader == null) {
            return;
        }
        WaterRegistry water = scene.water;
        synchronized (water) {
            if (water.paused || water.waterBodies.isEmpty()) {
                return;
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            try {
                surfaceMatrix.idt();
                shader.setMatrices(surfaceMatrix, GridMath.view, GridMath.perspective);
                for (WaterSurfaceMesh mesh : (Collection<WaterSurfaceMesh>) water.waterBodies.values()) {
                    IndexedMeshRenderer surface = mesh.surface;
                    if (surface != null && surface.getNumVertices() > 0) {
                        surface.render(shader.getProgram(), GLES20.GL_TRIANGLES, 0, surface.getNumVertices(), false);
                        drawnCount++;
                    }
                }
            } finally {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    public static String describeFrame() {
        return "surfaces=" + surfaceCount + " drawn=" + drawnCount;
    }

    public double flowTime;
    public double flowPhase;
    public float waveScale;
    public float rippleScale = 12f;
    public float rippleSpeed = 2f;
    public float rippleStrength = 1f;

    public final float[] waveHeights = new float[32];
    public final float[] flowDirs = new float[8];
    public final float[] flowSpeeds = new float[8];
    public final float[] rippleTimes = new float[32];
    public final float[] vertexScratch = new float[96];
    public final float[] normalScratch = new float[96];

    public ShaderProgram shader;
    public int textureId;
    public int frameCounter;
    public float waveOffset;

    /**
     * Fills the shader's placeholder defines and, when {@code globals} is set,
     * inlines globals.glsl.
     */
    public static String preprocessShader(String source, boolean globals) {
        if (source == null) return null;
        // Placeholders are matched as exact text; a directive written any other way is left
        // unchanged.
        String vis = source.replace("#define WATER_FLOW_BUFFER XXX_FROM_CLIENT", "#define WATER_FLOW_BUFFER " + 64);
        if (globals) {
            String g = readResource("/assets/shaders/globals.glsl");
            // A missing globals file removes the directive rather than failing.
            vis = vis.replace("#define GLOBALS", g == null ? "" : g);
        }
        // The MAX_LIGHTS pattern includes the space, so it leaves the MAX_LIGHTS_VBO line for the
        // next replace.
        return BaseHolder.normalize(vis
                .replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS " + 256)
                .replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO " + 256));
    }

    /** Reads a UTF-8 resource; null if it is missing or cannot be read. */
    public static String readResource(String path) {
        try (InputStream in = WaterRenderer.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binds the white fallback texture to the given unit, creating it on first
     * use, then selects unit 0 again.
     */
    public void bindUnit(int texUnit) {
        if (Gdx.gl == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
        // Id 0 means not created. A failed genTexture leaves it at 0, so creation is retried on
        // the next call.
        if (textureId == 0) {
            textureId = Gdx.gl.glGenTexture();
            // Unit 0 is restored on this early return too.
            if (textureId == 0) { GLES20.glActiveTexture(GLES20.GL_TEXTURE0); return; }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The GL upload needs a direct buffer, flipped so that its four bytes are readable.
            ByteBuffer one = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            one.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).flip();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, one);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Callers can rely on unit 0 being active afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Compiles and links water_render.vert/frag once; returns whether the
     * program is usable.
     */
    public boolean load() {
        // Only a compiled program is cached; a failed one is rebuilt on every call.
        if (shader != null && shader.isCompiled()) return true;
        String vert = preprocessShader(readResource("/assets/shaders/water_render.vert"), false);
        String frag = preprocessShader(readResource("/assets/shaders/water_render.frag"), true);
        if (vert == null || frag == null) return false;
        if (shader != null) { shader.dispose(); shader = null; }
        // The flag is switched off only while this shader is constructed.
        boolean prev = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            shader = new ShaderProgram(vert, frag);
        } finally {
            // Restored even if the constructor throws; libGDX compiles in the constructor, so
            // the flag covers the whole build.
            ShaderProgram.pedantic = prev;
        }
        return shader.isCompiled();
    }

    public void setFloat(float v, String name) {
        // Uniforms the program lacks are skipped silently, looked up on each call.
        if (shader != null && shader.getUniformLocation(name) >= 0) shader.setUniformf(name, v);
    }

    public void setInt(String name, int value) {
        if (shader != null && shader.getUniformLocation(name) >= 0) shader.setUniformi(name, value);
    }

    public void setVec3(String name, float x, float y, float z) {
        if (shader != null && shader.getUniformLocation(name) >= 0) shader.setUniformf(name, x, y, z);
    }
}
