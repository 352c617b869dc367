/*
 * Collects requests to draw interface models into a static double buffer and later draws the
 * published set with one shared GameRenderShader. queue appends to the write list. publishFrame
 * swaps the lists and returns the previously published slots to a pool. render draws whatever was
 * last published, so a published set is drawn on every render until the next publish. All three
 * share one lock, and render holds it for the whole draw, so queueing blocks while drawing is in
 * progress.
 */
package com.taldafen.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntSet;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.UiScale;

import java.util.ArrayList;

/**
 * Draws 3D models inside 2D interface bounds using {@link GameRenderShader}.
 *
 * <p>Callers queue a model for this frame, then {@link #publishFrame()} swaps
 * buffers. {@link #render(Client)} draws each published entry with an
 * orthographic projection over the logical screen size.
 */
public final class InterfaceModelRenderer {

    /**
     * Angles use 2048 units per full turn; for example, 512 units is 90 degrees.
     */
    private static final float DEG_PER_UNIT = 360f / 2048f;

    private static final class Draw {
        Model model;
        int screenX;
        int screenY;
        int xRot;
        int yRot;
        /**
         * Divides 512 in buildModelMatrix, so larger values draw the model smaller.
         */
        int depthParam;
        boolean alwaysOnTop;
    }

    private static final Object LOCK = new Object();
    private static ArrayList<Draw> writeBuf = new ArrayList<>(8);
    private static ArrayList<Draw> readBuf = new ArrayList<>(8);
    /**
     * Draw slots not held by the published list are kept here for reuse across frames. Once the
     * pool has grown to a frame's peak, queue allocates nothing.
     */
    private static final ArrayList<Draw> POOL = new ArrayList<>(8);
    private static int writeCount;

    private static final Matrix4 ORTHO = new Matrix4();
    private static final Matrix4 IDENTITY_VIEW = new Matrix4();
    private static final Matrix4 MODEL = new Matrix4();
    /**
     * Created lazily inside render, so it is constructed on the thread that renders.
     */
    private static GameRenderShader shader;

    private InterfaceModelRenderer() {}

    public static void queue(Model model, int screenX, int screenY,
                             int xRot, int yRot, int depthParam, boolean alwaysOnTop) {
        if (model == null) {
            return;
        }
        synchronized (LOCK) {
            Draw slot;
            // Reuses a pooled slot when one exists; all of that slot's fields are overwritten
            // below.
            if (!POOL.isEmpty()) {
                slot = POOL.remove(POOL.size() - 1);
            } else {
                slot = new Draw();
            }
            writeCount++;
            slot.model = model;
            slot.screenX = screenX;
            slot.screenY = screenY;
            slot.xRot = xRot;
            slot.yRot = yRot;
            slot.depthParam = depthParam;
            slot.alwaysOnTop = alwaysOnTop;
            writeBuf.add(slot);
        }
    }

    public static void publishFrame() {
        synchronized (LOCK) {
            // After the swap, writeBuf holds the entries published last time, and their slots go
            // back to the pool; publishing with nothing queued leaves readBuf empty, so render
            // then draws nothing.
            ArrayList<Draw> tmp = readBuf;
            readBuf = writeBuf;
            writeBuf = tmp;
            for (int i = 0; i < writeBuf.size(); i++) {
                POOL.add(writeBuf.get(i));
            }
            writeBuf.clear();
            writeCount = 0;
        }
    }

    public static void render(Client client) {
        ArrayList<Draw> toDraw;
        synchronized (LOCK) {
            if (readBuf.isEmpty()) {
                return;
            }
            toDraw = readBuf;

            if (shader == null) {
                shader = new GameRenderShader();
            }
            // A failed compile skips drawing, and the next render tries again because
            // ensureCompiled recompiles whenever the program is not compiled.
            if (!shader.ensureCompiled()) {
                return;
            }
            CachedModelMesh.drainRequestedClear();

            // Screen size is converted to logical units so that positions queued in logical
            // coordinates line up with the projection.
            int vW = UiScale.toLogical(Gdx.graphics.getWidth());
            int vH = UiScale.toLogical(Gdx.graphics.getHeight());
            buildProjection(vW, vH);

            shader.bind();
            shader.setFlatTerrainUniforms();
            // Raises the cut-off from the 0 that setFlatTerrainUniforms just wrote to 0.001.
            shader.setFloat("AlphaCutOff", 0.001f);
            shader.setFloat("AlphaMult", 1f);
            // The array texture goes on unit 0, apart from the unit where the flat setup parked
            // the 2D samplers.
            shader.bindWhiteArrayTexture(0);

            // Clearing depth lets interface models test only against each other, not against the
            // scene already in the depth buffer.
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
            Gdx.gl.glDisable(GL20.GL_CULL_FACE);
            Gdx.gl.glDisable(GL20.GL_BLEND);

            IntSet seen = new IntSet();
            for (int i = 0; i < toDraw.size(); i++) {
                Draw d = toDraw.get(i);
                CachedModelMesh gpu = CachedModelMesh.of(d.model, seen);
                // An entry whose mesh lookup returns null is skipped without affecting the rest.
                if (gpu == null) {
                    continue;
                }
                buildModelMatrix(d, vH);
                shader.setMvp(MODEL, IDENTITY_VIEW, ORTHO);
                gpu.mesh().render(shader.raw(), GL20.GL_TRIANGLES, 0, gpu.vertexCount());
            }
            // Depth testing is switched off again before returning; culling and blending stay as
            // set above.
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        }
    }

    /** When set, a perspective frustum is used instead of the orthographic projection. */
    public static boolean PROJECTION_FRUSTUM = false;

    /**
     * Both branches write into ORTHO. The orthographic branch places the origin at the bottom left
     * with y up, one unit per logical pixel; in the frustum branch, vW = 1024 gives s = 512 / 512
     * = 1.
     */
    private static void buildProjection(int vW, int vH) {
        if (PROJECTION_FRUSTUM) {
            ORTHO.idt();
            float s = 512f / (vW * 0.5f);
            float t = 512f / (vH * 0.5f);
            ORTHO.val[Matrix4.M00] = s;
            ORTHO.val[Matrix4.M11] = t;
            ORTHO.val[Matrix4.M22] = -1.0001f;
            ORTHO.val[Matrix4.M32] = -1f;
            ORTHO.val[Matrix4.M23] = -2.0001f;
            ORTHO.val[Matrix4.M33] = 0f;
        } else {
            ORTHO.setToOrtho(0f, vW, 0f, vH, -10000f, 10000f);
        }
    }

    private static void buildModelMatrix(Draw d, int vH) {
        // depthParam is clamped to at least 1, so 0 or a negative value gives scale 512, and
        // depthParam 1024 gives 0.5.
        float scale = 512f / Math.max(d.depthParam, 1);
        MODEL.idt();
        // Screen y grows downward while the projection's y grows upward, so y is flipped: vH 600
        // and screenY 100 give 500.
        MODEL.translate(d.screenX, vH - d.screenY, 0f);
        // libGDX post-multiplies, so vertices are scaled first, then rotated about Y, then about
        // X, then translated; the X rotation includes a fixed 180 degrees, so xRot 512 gives 270
        // in total.
        MODEL.rotate(1f, 0f, 0f, 180f + d.xRot * DEG_PER_UNIT);
        MODEL.rotate(0f, 1f, 0f, d.yRot * DEG_PER_UNIT);
        MODEL.scale(scale, scale, scale);
    }
}
