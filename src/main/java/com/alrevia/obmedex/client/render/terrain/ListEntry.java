/*
 * Draws 3D models into the interface layer with OpenGL ES 2, either one placed LoginProfileStep
 * model at a time or a queue of AppDirs model commands. renderPlacedModel draws a single model at
 * once: it sets up the shader, the projection and the model transform, then draws the baked
 * animation via drawEntry when it can, and otherwise draws flat 15-float vertices through the
 * shared growable batchMesh. queueAnimatedModel only records placement, rotation, scale, clip and
 * an optional vertex snapshot into an AppDirs and enqueues it. drawQueuedModels later replays
 * every queued command, choosing drawEntry, drawTransient or a CachedTerrainMesh for each. The
 * shader, batchMesh, the three matrices, tmpQuat and modelCache are static and unguarded, so each
 * call overwrites what the previous one left in them.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import app.journal.ModelData;
import com.badlogic.gdx.math.Quaternion;
import app.math.Vector3;
import app.mesh.BakedAnimationCache;
import app.mesh.BakedFrame;
import app.runtime2.SeasonHelper;
import app.base.StringUtil;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.FloatArray;
import app.loop.SoftwareCanvas;
import app.loop.TextureRaster;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ListEntry {

    /**
     * Created lazily only by renderPlacedModel and drawQueuedModels; drawEntry, drawBatch and
     * applyAtlasBinding use it without a null check, so one of those two must run first.
     */
    public static GameRenderShader shader;
    /**
     * Streaming mesh shared by renderPlacedModel and drawBatch, reuploaded on every draw.
     */
    public static IndexedMeshRenderer batchMesh;

    /**
     * Vertex capacity of batchMesh; when a draw needs more, the old mesh is released and a new one
     * of max(4096, needed) is made, e.g. 5000 vertices against 4096 gives a 5000-vertex mesh.
     */
    public static int batchCapacity = 0;
    /**
     * Caps the REJECT trace in reuseOrBuild at ten lines.
     */
    public static int rejectLogCount = 0;
    /**
     * Counts traced draws so only the first five and then every 600th are printed.
     */
    public static int drawTraceCount = 0;

    /**
     * Keyed by object identity, so two ModelData instances with equal contents get separate GPU
     * meshes; each entry records the atlas flag, night overlay flag and atlas revision it was
     * built with.
     */
    public static final IdentityHashMap<ModelData, CacheEntry2> modelCache = new IdentityHashMap<>();
    /**
     * Concurrent set whose add returns true only the first time, so each log key prints once per
     * process.
     */
    public static final java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> loggedKeys = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Read once when the class loads; absent or anything but "true" disables the LOGINQ trace.
     */
    public static final boolean loginQueueTrace =
            Boolean.parseBoolean(System.getProperty("obmedex.loginQueueTrace", "false"));

    /**
     * Shared by every draw here; viewMatrix is never written in this class and is passed to the
     * shader as it stands.
     */
    public static final Matrix4 projMatrix = new Matrix4();
    public static final Matrix4 viewMatrix = new Matrix4();
    public static final Matrix4 modelMatrix = new Matrix4();
    /**
     * Scratch rotation reused by buildTransform to avoid allocating per queued command.
     */
    public static final Quaternion tmpQuat = new Quaternion();

    /**
     * scrRoot is the logical viewport height used for the Y flip. Returns with nothing drawn when
     * there is neither flat vertex data nor a layout, or when the shader fails to compile; the
     * finally block still switches the GL capabilities off after any of these returns.
     */
    public static void renderPlacedModel(LoginProfileStep model, int scrRoot) {
        float[] vertexData = model.vertexData;
        int vertexCount = model.vertexCount;
        Generation atlas = TerrainAtlas.wallFirstAtlas;
        boolean hasAnimation = model.layout != null;

        if ((vertexData == null || vertexCount <= 0) && !hasAnimation) {
            return;
        }

        try {
            if (shader == null) {
                shader = new GameRenderShader();
            }
            if (!shader.compile()) {
                return;
            }

            // The same 0.001 factor is applied to the viewport width and height here and passed to
            // modelMatrix.d first in applyModelTransform, e.g. an 800-unit width gives 0.8.
            int viewportWidth = SoftwareCanvas.scaleToPixels(Gdx.graphics.getWidth());
            projMatrix.setToOrtho(0.0f, viewportWidth * 0.001f, 0.0f, scrRoot * 0.001f, 0.0f, 10.0f);
            applyModelTransform(model, scrRoot);

            shader.resetState();
            shader.applyDefaultUniforms();
            // Lets pending animation bakes finish before drawEntry asks for a frame.
            prepareBakedCache();
            shader.setFloat(0.001f, "AlphaCutOff");
            shader.setFloat(1.0f, "AlphaMult");
            // Depth and blend state is set once for both the animated and flat paths below; the
            // finally block disables these capabilities again.
            Gdx.gl.getClass();
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            Gdx.gl.getClass();
            GLES20.glDepthFunc(GLES20.GL_LESS);
            Gdx.gl.getClass();
            GLES20.glDepthMask(true);

            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            Gdx.gl.getClass();
            GLES20.glEnable(GLES20.GL_BLEND);
            Gdx.gl.getClass();
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // The 4.0 goes to drawEntry as alphaMult, which passes it to modelMatrix.d, while the
            // flat path multiplies positions by 4 in scalePositions. A true result means the
            // animation was drawn and the flat data is skipped.
            if (hasAnimation && drawEntry(model.layout, 4.0f)) {
                return;
            }

            if (vertexData == null || vertexCount <= 0) {
                return;
            }

            boolean useAtlas = false;
            // The flat vertices are rebuilt with atlas coordinates only when there is a base
            // model, at least one atlas index and every index is resident; otherwise the
            // precomputed vertexData is drawn.
            if (model.baseModel != null && model.indices.length > 0
                    && atlas != null) {
                TerrainAtlas.discardAtlasIds(model.indices);
                if (atlas.areAllResident(model.indices)) {
                    FloatArray buildBuf = new FloatArray(
                            Math.max(64, model.baseModel.triangleCount * 45));
                    TerrainMeshBuilder.renderTerrainSimple(buildBuf, model.baseModel, atlas,
                            TextureRaster.highDetail, null);
                    // Floats to vertices: a 450-float buffer gives 30 vertices; zero keeps the
                    // precomputed data.
                    int atlasVertexCount = buildBuf.size / 15;
                    if (atlasVertexCount > 0) {
                        vertexData = compactFloats(buildBuf);
                        // Brings the rebuilt positions to the same scale reuseOrBuild gives
                        // precomputed vertexData.
                        scalePositions(vertexData);
                        vertexCount = atlasVertexCount;
                        useAtlas = true;
                    }
                }
            }
            // Even a rebuilt atlas mesh falls back to the default texture while the atlas is not
            // ready.
            applyAtlasBinding(atlas, useAtlas && atlas != null && atlas.isReady());

            shader.setMatrices(modelMatrix, viewMatrix, projMatrix);

            // Clears any baked-frame uniforms a failed or earlier drawEntry left, so flat vertices
            // draw unanimated.
            shader.clearBakedAnimation();

            // Same growth rule as drawBatch; the mesh is only ever replaced, never shrunk.
            if (batchMesh == null || batchCapacity < vertexCount) {
                if (batchMesh != null) {
                    TerrainAtlas.releaseVertexBuffer(batchMesh);
                }
                batchCapacity = Math.max(4096, vertexCount);
                batchMesh = TerrainAtlas.createVertexMesh(batchCapacity, true);
            }
            if (batchMesh == null) {
                return;
            }
            // Uploads exactly vertexCount * 15 floats, since compactFloats may return an array
            // with spare capacity.
            batchMesh.setVertices(vertexData, 0, vertexCount * 15);
            batchMesh.render(shader.getProgram(), 4, 0, vertexCount);

            if (loginQueueTrace) {
                drawTraceCount++;
                if (drawTraceCount <= 5 || drawTraceCount % 600 == 0) {
                    // Runs the model origin through the model and projection matrices so the trace
                    // shows where the model lands on screen.
                    Vector3 anchor = new Vector3(0.0f, 0.0f, 0.0f);
                    anchor.mul(modelMatrix);
                    anchor.prj(projMatrix);
                    System.out.println("[LOGINQ] modelDraw#" + drawTraceCount
                            + " cx=" + model.cellX + " cy=" + model.cellY
                            + " verts=" + vertexCount + " scale=" + model.scale
                            + " atlas=" + useAtlas + " physH=" + Gdx.graphics.getHeight() + " vW=" + viewportWidth
                            + " vH=" + scrRoot + " gl30=" + (Gdx.gl30 != null)
                            + " anchorNdc=(" + anchor.x + "," + anchor.y + "," + anchor.z + ")");
                }
            }
        } finally {
            // Runs after every return above, so this state never leaks into later interface
            // drawing.
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_BLEND);
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    /**
     * The atlas goes to sampler unit 0 only when useAtlas and an atlas exist; otherwise the
     * default texture is bound. Texture property uniforms are set in both cases.
     */
    public static void applyAtlasBinding(Generation atlas, boolean useAtlas) {
        if (useAtlas && atlas != null) {
            atlas.bindAtlas();
            shader.setInt("TexSampler", 0);
        } else {
            shader.bindTexSampler();
            FaceFlags.bindDefaultTexture(Gdx.gl30);
        }
        shader.setTexturePropertyUniforms(GridMath.textureProperties);
    }

    /**
     * Rebuilds modelMatrix from scratch on every call. The Y value scrRoot - cellY counts cellY
     * down from the top, e.g. cellY 100 with scrRoot 480 gives 380. depthBias is the third value
     * passed to modelMatrix.f.
     */
    public static void applyModelTransform(LoginProfileStep model, int scrRoot) {
        modelMatrix.idt();
        modelMatrix.scale(0.001f, 0.001f, 0.001f);
        modelMatrix.translate((float) model.cellX,
                (float) (scrRoot - model.cellY), (float) model.depthBias);
        modelMatrix.scale(model.scale, model.scale, model.scale);
        // 0.17578125 = 360 / 2048: angle units to degrees, then degrees to radians
        float rx = (180.0f + (float) model.primaryFlags * 0.17578125f) * MathUtils.degreesToRadians;
        if (rx != 0.0f) {
            tmpQuat.setFromAxisRad(1.0f, 0.0f, 0.0f, rx);
            modelMatrix.rotate(tmpQuat);
        }
        // A zero secondaryFlags skips the Y rotation entirely.
        float ry = (float) model.secondaryFlags * 0.17578125f * MathUtils.degreesToRadians;
        if (ry != 0.0f) {
            tmpQuat.setFromAxisRad(0.0f, 1.0f, 0.0f, ry);
            modelMatrix.rotate(tmpQuat);
        }
    }

    /**
     * Writes into out3 and tmpQuat instead of allocating; scrRoot flips screenY the same way as in
     * applyModelTransform.
     */
    public static void buildTransform(Matrix4 out3, Quaternion tmpQuat, AppDirs cmd, int scrRoot) {
        out3.idt();
        out3.translate((float) cmd.screenX, (float) (scrRoot - cmd.screenY), 0.0f);
        // rotationX 0 still yields pi radians, so this rotation is applied unless rotationX is
        // -1024.
        float rx = ((float) cmd.rotationX * 0.17578125f + 180.0f) * MathUtils.degreesToRadians;
        if (rx != 0.0f) {
            tmpQuat.setFromAxisRad(1.0f, 0.0f, 0.0f, rx);
            out3.rotate(tmpQuat);
        }
        if (cmd.rotationY != 0) {
            tmpQuat.setFromAxisRad(0.0f, 1.0f, 0.0f, (float) cmd.rotationY * 0.17578125f * MathUtils.degreesToRadians);
            out3.rotate(tmpQuat);
        }
        // cmd.scale goes in as is; queueAnimatedModel has already made it finite, nonzero and
        // positive.
        float scale = cmd.scale;
        out3.scale(scale, scale, scale);
        // Each axis scale is sanitized again here, so a command whose scale fields were set
        // elsewhere still never passes NaN or zero.
        float modelScaleX = sanitizeScale(cmd.scaleX);
        float modelScaleY = sanitizeScale(cmd.scaleY);
        float modelScaleZ = sanitizeScale(cmd.scaleZ);
        if (modelScaleX != 1.0f || modelScaleY != 1.0f || modelScaleZ != 1.0f) {
            out3.scale(modelScaleX, modelScaleY, modelScaleZ);
        }
        float offsetX = cmd.originX;
        float offsetY = cmd.originY;
        float offsetZ = cmd.originZ;
        // The origin offsets are passed negated, and only when at least one is nonzero.
        if (offsetX != 0.0f || offsetY != 0.0f || offsetZ != 0.0f) {
            out3.translate(-offsetX, -offsetY, -offsetZ);
        }
    }

    /**
     * Copies the current SoftwareCanvas clip rectangle into the command, e.g. left 10 and right 110 give
     * width 100. When the active region is empty, clipped is false and the clip fields keep
     * their old values.
     */
    public static void fillViewport(AppDirs cmd) {
        int left = SoftwareCanvas.clipLeft;
        int top = SoftwareCanvas.clipTop;
        int width = SoftwareCanvas.clipRight - left;
        int height = SoftwareCanvas.clipBottom - top;
        boolean valid = SoftwareCanvas.surfaceWidth > 0 && SoftwareCanvas.surfaceHeight > 0;
        cmd.clipped = valid;
        if (valid) {
            cmd.clipX = left;
            cmd.clipY = top;
            cmd.clipWidth = width;
            cmd.clipHeight = height;
        }
    }

    /**
     * Returns false when nothing was drawn, which happens for a missing layout or model, a
     * negative frame, or a mesh with no vertices, and the caller then draws its own fallback.
     * Returns true after drawing, animated or not.
     */
    public static boolean drawEntry(ModelEntry layout, float alphaMult) {
        int[] animBuffer = TerrainRenderer.layerTable;
        if (layout == null || layout.model == null || layout.frame < 0) {
            return false;
        }
        IndexedMeshRenderer mesh;
        int[] idsContainsAll;

        prepareBakedCache();
        ModelData model = layout.model;
        Generation aa = TerrainAtlas.wallFirstAtlas;
        IntSet dc = new IntSet(0);
        TerrainMeshBuilder.collectVisibleIndices(model, dc);
        // With no atlas or no visible indices, containsAll stays false and the mesh is built
        // without the atlas.
        boolean hasIds = aa != null && dc.size > 0;
        boolean containsAll = false;
        if (hasIds) {
            idsContainsAll = collectIndexArray(dc);
            TerrainAtlas.discardAtlasIds(idsContainsAll);
        } else {
            idsContainsAll = null;
        }
        containsAll = hasIds && aa.areAllResident(idsContainsAll);
        // Revision stays 0 unless the atlas is used, so an atlas revision change only invalidates
        // atlas-backed meshes.
        int revision = 0;
        if (model != null) {
            if (aa != null && containsAll) {
                revision = aa.revision;
            }
            boolean nightOverlay = TextureRaster.highDetail;
            CacheEntry2 cached = modelCache.get(model);
            // A cached mesh is reused only if the atlas use, night overlay and revision all match
            // the current ones; any difference rebuilds it.
            if (cached != null && cached.usesAtlas == containsAll
                    && cached.nightOverlay == nightOverlay
                    && cached.revision == revision) {
                mesh = cached.mesh;
            } else {
                FloatArray buf = new FloatArray(
                        Math.max(64, model.triangleCount * 3) * 15);
                TerrainMeshBuilder.renderTerrainFlat(buf, model,
                        containsAll ? aa : null, nightOverlay);
                int vertexCount = buf.size / 15;
                if (vertexCount > 0) {
                    // An exact-size copy means the upload carries no spare floats.
                    float[] compact = new float[buf.size];
                    System.arraycopy(buf.items, 0, compact, 0, buf.size);
                    mesh = TerrainAtlas.createVertexMesh(vertexCount, true);
                    mesh.setVertices(compact, 0, buf.size);
                    // The old GPU buffer is released only after the new mesh is uploaded, and the
                    // map entry is replaced.
                    if (cached != null && cached.mesh != mesh) {
                        TerrainAtlas.releaseVertexBuffer(cached.mesh);
                    }
                    modelCache.put(model, new CacheEntry2(
                            mesh, containsAll, revision, nightOverlay));
                } else {
                    mesh = null;
                }
            }
        } else {
            mesh = null;
        }
        if (mesh == null) {
            return false;
        }
        // Only values other than 1 touch modelMatrix; the change stays in the shared matrix, and
        // drawQueuedModels passes 1 to avoid it.
        if (alphaMult != 1.0f) {
            modelMatrix.scale(alphaMult, alphaMult, alphaMult);
            shader.setMatrices(modelMatrix, viewMatrix, projMatrix);
        }
        applyAtlasBinding(aa, containsAll);
        BakedFrame bakedFrame = null;
        float blendAlpha = 0.0f;
        // Without an initialized cache, bakedFrame stays null and the mesh draws unanimated.
        if (BakedAnimationCache.initialized) {
            bakedFrame = BakedAnimationCache.acquireFrame(model, layout.sequence, layout.frame,
                    layout.frameVariant, layout.flags, 2);
        }
        if (bakedFrame != null && bakedFrame.ready) {
            int sampleLower = bakedFrame.row;
            int sampleUpper = sampleLower;
            // Blend towards the next frame when it lives in the same baked atlas
            if (layout.nextFrame >= 0 && layout.blend > 0.0f
                    && (layout.nextFrame != layout.frame || layout.nextFrameVariant != layout.frameVariant)) {
                BakedFrame secF = BakedAnimationCache.acquireFrame(model, layout.sequence,
                        layout.nextFrame, layout.nextFrameVariant, layout.flags, 2);
                if (secF != null && secF.ready
                        && secF.atlas == bakedFrame.atlas) {
                    sampleUpper = secF.row;
                    blendAlpha = layout.blend;
                }
            }
            BakedAnimationCache.bindAtlas(bakedFrame.atlas);
            // The shader receives the blend weight and the lower and upper rows to interpolate
            // between.
            shader.setBakedFrame(blendAlpha, bakedFrame.row, sampleUpper);
            mesh.render(shader.getProgram(), 4, 0, mesh.getNumVertices());
            // Cleared right after the draw so later draws do not pick up this frame.
            shader.clearBakedAnimation();
            return true;
        }
        // A frame not yet baked still draws the mesh unanimated and reports success.
        shader.clearBakedAnimation();
        mesh.render(shader.getProgram(), 4, 0, mesh.getNumVertices());
        return true;
    }

    /**
     * With the atlas, vertices are rebuilt from cmd.model on every draw; a zero count or any
     * Throwable falls back to the snapshot taken at queue time, which was built without the atlas.
     * A null snapshot draws nothing.
     */
    public static void drawTransient(AppDirs cmd, Generation aa, boolean useAtlas) {
        if (useAtlas) {
            ModelData model = cmd.model;
            if (model != null) {
                try {
                    FloatArray buf = new FloatArray(
                            Math.max(64, model.triangleCount * 45));
                    TerrainMeshBuilder.renderTerrainSimple(buf, cmd.model, aa,
                            TextureRaster.highDetail, null);
                    int count = buf.size / 15;
                    if (count > 0) {
                        drawBatch(count, buf.items);
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        float[] verts = cmd.transientVertices;
        drawBatch(cmd.transientVertexCount, verts);
    }

    /**
     * Reuploads every call through the shared batchMesh; vertexData may be longer than vertexCount
     * * 15, and only that prefix is sent.
     */
    public static void drawBatch(int vertexCount, float[] vertexData) {
        if (vertexData == null || vertexCount <= 0) {
            return;
        }
        if (batchMesh == null || batchCapacity < vertexCount) {
            if (batchMesh != null) {
                TerrainAtlas.releaseVertexBuffer(batchMesh);
            }
            batchCapacity = Math.max(4096, vertexCount);
            batchMesh = TerrainAtlas.createVertexMesh(batchCapacity, true);
        }
        if (batchMesh == null) {
            return;
        }
        batchMesh.setVertices(vertexData, 0, vertexCount * 15);
        batchMesh.render(shader.getProgram(), 4, 0, vertexCount);
    }

    public static void prepareBakedCache() {
        int[] animBuffer = TerrainRenderer.layerTable;
        // Checked again after initialize, because initialization may leave the cache
        // uninitialized; the bake queue is drained only when it is ready.
        if (!BakedAnimationCache.initialized) {
            BakedAnimationCache.initialize();
        }
        if (BakedAnimationCache.initialized) {
            BakedAnimationCache.drainBakeQueue();
        }
    }

    public static void logTransientUpload(String reason, ModelData model, int palette,
                                          int texIndex, int faceClip, int faceColor, float texScale) {
        List<String> summary = GlStateCache.capsSummary;
        // Once SeasonHelper is ready, logging needs the system property obmedex.deepFrameTrace set
        // to true; before that, it always logs.
        if (SeasonHelper.isReady()) {
            boolean deepLayerTraceApi = Boolean.getBoolean("obmedex.deepFrameTrace");
            if (!deepLayerTraceApi) {
                return;
            }
        }

        int vertexCount = model == null ? 0 : model.vertexCount;
        int triangleCount = model == null ? 0 : model.triangleCount;
        // The key covers every argument plus the model's vertex and triangle counts, so a repeat
        // of the same upload prints nothing.
        String key = reason + ":" + palette + ":" + texIndex + ":" + faceClip + ":"
                + faceColor + ":" + texScale + ":" + vertexCount + ":" + triangleCount;
        if (loggedKeys.add(key)) {
            PrintStream out = System.out;
            StringBuilder builder = new StringBuilder("[InterfaceModelTransientUpload] reason=");
            builder.append(reason);
            builder.append(" screen=");
            builder.append(palette);
            builder.append(',');
            StringUtil.appendIntPair(builder, texIndex, " modelXRot=", faceClip, " modelYRot=");
            builder.append(faceColor);
            builder.append(" scale=");
            builder.append(texScale);
            builder.append(" vertices=");
            StringUtil.appendIntPair(builder, vertexCount, " triangles=", triangleCount,
                    " gpuDraw=true bakedEnabled=true bakedCacheInitialized=");
            int[] animBuffer = TerrainRenderer.layerTable;
            out.println(builder.append(BakedAnimationCache.initialized).toString());
        }
    }

    /**
     * Returns null for models without vertices or triangles, or when the build yields no vertices.
     * A prebuilt mesh is reused only when its layout refers to the very same model object and it
     * still holds data; then only its layout is replaced.
     */
    public static TerrainMeshData reuseOrBuild(ModelData model, TerrainMeshData preBuiltMesh) {
        if (model.vertexCount <= 0 || model.triangleCount <= 0) {
            return null;
        }
        ModelEntry layout = ModelEntry.forModel(model);
        if (layout != null && preBuiltMesh != null
                && preBuiltMesh.layout != null
                && preBuiltMesh.layout.model == layout.model
                && preBuiltMesh.baseModel != null
                && preBuiltMesh.vertexData != null
                && preBuiltMesh.vertexCount > 0) {
            return TerrainMeshData.withLayout(preBuiltMesh, layout);
        }
        // Builds from a copy of the layout's model when there is one, otherwise of the model
        // itself.
        ModelData baseModel = ModelData.copyModel(layout != null ? layout.model : model);
        if (baseModel == null) {
            return null;
        }
        IntSet qb = new IntSet(0);
        TerrainMeshBuilder.collectVisibleIndices(baseModel, qb);
        FloatArray vbuf = new FloatArray(Math.max(64, baseModel.triangleCount * 45));
        // Built without the atlas and without night overlay; renderPlacedModel can later rebuild
        // it with the atlas from the collected indices.
        TerrainMeshBuilder.renderTerrainSimple(vbuf, baseModel, null, false, null);
        int vertexCount = vbuf.size / 15;
        if (vertexCount <= 0) {
            if (loginQueueTrace && rejectLogCount < 10) {
                rejectLogCount++;
                PrintStream out = System.out;
                StringUtil.appendAndPrintln(new StringBuilder("[LOGINQ] queue REJECT: appendModel 0 verts for model vc=")
                        .append(baseModel.vertexCount).append(" tc="), baseModel.triangleCount, out);
            }
            return null;
        }
        // Positions are multiplied by 4 once here, so stored vertexData is already scaled.
        float[] baseVerts = compactFloats(vbuf);
        scalePositions(baseVerts);
        return new TerrainMeshData(baseModel, collectIndexArray(qb), baseVerts, vertexCount, layout);
    }

    /**
     * From the assignments, palette and texIndex become the screen X and Y, faceClip the Y
     * rotation and faceColor the X rotation. Nothing is drawn here; the command waits in
     * TerrainAtlas for drawQueuedModels.
     */
    public static void queueAnimatedModel(ModelData model, int palette, int texIndex, int faceClip, int faceColor, float texScale, boolean preserveLiveScale) {
        AppDirs ctx = new AppDirs();
        ctx.modelEntry = ModelEntry.forModel(model);
        ctx.model = ctx.modelEntry != null ? ctx.modelEntry.model : model;
        ctx.screenX = palette;
        ctx.screenY = texIndex;
        // A zero X rotation is stored as 1.
        ctx.rotationX = faceColor == 0 ? 1 : faceColor;
        ctx.rotationY = faceClip;
        // NaN, infinite or zero scales become 1, and negative ones are made positive, e.g. -2
        // gives 2.
        ctx.scale = Float.isFinite(texScale) && texScale != 0.0f ? Math.abs(texScale) : 1.0f;
        ctx.scaleX = sanitizeScale(model.scaleX);
        ctx.scaleY = sanitizeScale(model.scaleY);
        ctx.scaleZ = sanitizeScale(model.scaleZ);
        fillViewport(ctx);
        // A snapshot is taken only for models without a ModelEntry and only when preserveLiveScale
        // is set; because it is copied now, later edits to the model do not reach the fallback
        // draw.
        ctx.transientUpload = preserveLiveScale && ctx.modelEntry == null;
        ctx.transientVertices = null;
        ctx.transientVertexCount = 0;
        if (ctx.transientUpload) {
            logTransientUpload("animated-transient-upload", model, palette,
                    texIndex, ctx.rotationX, ctx.rotationY, ctx.scale);
            try {
                FloatArray snapBuf = new FloatArray(
                        Math.max(64, model.triangleCount * 15 * 3));
                TerrainMeshBuilder.renderTerrainSimple(snapBuf, model,
                        null, false, null);
                int snapCount = snapBuf.size / 15;
                if (snapCount > 0) {
                    ctx.transientVertices = new float[snapBuf.size];
                    System.arraycopy(snapBuf.items, 0, ctx.transientVertices, 0, snapBuf.size);
                    ctx.transientVertexCount = snapCount;
                }
            } catch (Throwable ignored) {
                // A failed build leaves no snapshot, yet the command is still enqueued.
                ctx.transientVertices = null;
                ctx.transientVertexCount = 0;
            }
        }
        TerrainAtlas.enqueueModelCommand(ctx, false);
    }

    /**
     * Makes two passes over the queue: the first gathers atlas indices of all queued models to
     * decide atlas use once for the frame, the second draws each entry. An empty queue returns
     * before any GL work.
     */
    public static void drawQueuedModels() {
        ArrayList<AppDirs> renderQueue = TerrainAtlas.activeModelCommands;
        if (renderQueue.isEmpty()) {
            return;
        }

        RenderStats stats = TerrainAtlas.sceneRegistry;
        CachedTerrainMesh.maintain();
        stats.sweepTimeouts();

        if (shader == null) {
            shader = new GameRenderShader();
        }
        if (!shader.compile()) {
            return;
        }

        int logicalWidth = SoftwareCanvas.scaleToPixels(Gdx.graphics.getWidth());
        int logicalHeight = SoftwareCanvas.scaleToPixels(Gdx.graphics.getHeight());
        // Logical-to-physical factors for clipping; Math.max(1, ...) guards a zero logical size,
        // e.g. 1600 physical over 800 logical gives 2.0.
        float viewScaleX = (float) Gdx.graphics.getWidth() / (float) Math.max(1, logicalWidth);
        float viewScaleY = (float) Gdx.graphics.getHeight() / (float) Math.max(1, logicalHeight);
        // The projection spans logical pixels with a depth of plus or minus 10000.
        projMatrix.setToOrtho(0.0f, logicalWidth, 0.0f, logicalHeight, -10000.0f, 10000.0f);
        shader.resetState();
        shader.applyDefaultUniforms();
        prepareBakedCache();
        shader.setFloat(0.001f, "AlphaCutOff");
        shader.setFloat(1.0f, "AlphaMult");
        Generation aa = TerrainAtlas.wallFirstAtlas;
        IntSet sc = new IntSet(0);
        // Starting at 0 means entries with a PortraitLight of 0 send nothing; the uniform is only
        // updated when the value changes.
        float lastPortraitLight = 0.0f;
        for (int skr = 0; skr < renderQueue.size(); skr++) {
            AppDirs entry = renderQueue.get(skr);
            ModelData modelPtr = entry == null ? null : (entry.modelEntry != null ? entry.modelEntry.model : entry.model);
            if (modelPtr != null) {
                TerrainMeshBuilder.collectVisibleIndices(modelPtr, sc);
            }
        }
        int[] ids = collectIndexArray(sc);
        boolean useAtlas = aa != null && ids.length > 0;
        if (useAtlas) {
            TerrainAtlas.discardAtlasIds(ids);
        }
        useAtlas = useAtlas && aa.isReady();
        applyAtlasBinding(aa, useAtlas);
        Gdx.gl.getClass();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        Gdx.gl.getClass();
        GLES20.glDepthFunc(GLES20.GL_LESS);
        Gdx.gl.getClass();
        GLES20.glDepthMask(true);
        Gdx.gl.getClass();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        Gdx.gl.getClass();
        GLES20.glEnable(GLES20.GL_BLEND);
        Gdx.gl.getClass();
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        try {
            for (int k = 0; k < renderQueue.size(); k++) {
                AppDirs entry = renderQueue.get(k);
                ModelData modelPtr = entry == null ? null : (entry.modelEntry != null ? entry.modelEntry.model : entry.model);
                if (entry == null || modelPtr == null) {
                    continue;
                }

                // Entries with clipping off draw unclipped; entries for which applyClip returns
                // false are skipped.
                boolean withinClip = true;
                if (!entry.clipped) {
                    Gdx.gl.getClass();
                    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                } else {
                    withinClip = InterfacePrimitiveRenderer.applyScissor(viewScaleX, viewScaleY, entry.clipX,
                            entry.clipY, entry.clipWidth, entry.clipHeight, logicalHeight);
                }
                if (!withinClip) {
                    continue;
                }

                if (entry.portraitLight != lastPortraitLight) {
                    lastPortraitLight = entry.portraitLight;
                    shader.setFloat(lastPortraitLight, "PortraitLight");
                }

                Gdx.gl.getClass();
                // Each entry uses its own depth range; the finally block restores 0 to 1.
                GLES20.glDepthRangef(entry.depthNear, entry.depthFar);
                buildTransform(modelMatrix, tmpQuat, entry, logicalHeight);
                shader.setMatrices(modelMatrix, viewMatrix, projMatrix);
                ModelEntry layout = entry.modelEntry;
                // The baked path is tried first; the fallback binds the frame-level atlas choice
                // again because drawEntry binds its own.
                boolean drewBaked = layout != null && drawEntry(layout, 1f);
                if (!drewBaked) {
                    shader.clearBakedAnimation();
                    applyAtlasBinding(aa, useAtlas);
                    if (entry.transientUpload) {
                        drawTransient(entry, aa, useAtlas);
                    } else {
                        // The cache lookup gets the whole frame's index collector, not one
                        // gathered for this model alone.
                        CachedTerrainMesh tb = CachedTerrainMesh.get(modelPtr, sc);
                        if (tb != null) {
                            IndexedMeshRenderer mesh = tb.getData();
                            if (mesh != null) {
                                // Unbind is in a finally so a failing draw does not leave the mesh
                                // bound.
                                mesh.bind(shader.getProgram());
                                try {
                                    mesh.render(shader.getProgram(), 4, 0, tb.getLevel(), false);
                                } finally {
                                    mesh.unbind(shader.getProgram());
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            shader.setFloat(0.0f, "PortraitLight");
            Gdx.gl.getClass();
            GLES20.glDepthRangef(0.0f, 1.0f);
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            Gdx.gl.getClass();
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
    }

    /**
     * NaN, infinities and 0 become 1; negative values pass through unchanged.
     */
    public static float sanitizeScale(float value) {
        if (!Float.isFinite(value) || value == 0.0f) {
            return 1.0f;
        }
        return value;
    }

    // Vertices are 15 floats wide with the position first
    public static void scalePositions(float[] vertexData) {
        if (vertexData == null) {
            return;
        }
        // Touches the first three floats of every 15-float vertex; a trailing fragment shorter
        // than three floats is skipped, and slack past the used size is also visited.
        for (int i = 0; i + 2 < vertexData.length; i += 15) {
            vertexData[i] *= 4.0f;
            vertexData[i + 1] *= 4.0f;
            vertexData[i + 2] *= 4.0f;
        }
    }

    /**
     * Shrinks the array to the used size when the slack exceeds 1024 floats or a sixteenth of the
     * used size. Otherwise it returns the array with slack, so callers must go by vertex count.
     * For example, size 1600 in an 1800-float array is trimmed (200 > 100), while size 32000 in
     * 33000 is kept.
     */
    public static float[] compactFloats(FloatArray buf) {
        float[] data = buf.items;
        int unused = data.length - buf.size;
        if (unused > 1024 || unused > buf.size / 16) {
            if (data.length != buf.size) {
                buf.shrink();
            }
            data = buf.items;
        }
        return data;
    }

    /**
     * An empty collector gives a new empty array; if the cursor yields fewer values than size
     * reports, a trimmed copy is returned.
     */
    public static int[] collectIndexArray(IntSet collector) {
        int count = collector.size;
        if (count <= 0) {
            return new int[0];
        }
        int[] sourceIndex = new int[count];
        IntSet.IntSetIterator it = collector.iterator();
        int filled = 0;
        while (it.hasNext) {
            sourceIndex[filled++] = it.next();
        }
        if (filled == count) {
            return sourceIndex;
        }
        int[] compact = new int[filled];
        System.arraycopy(sourceIndex, 0, compact, 0, filled);
        return compact;
    }
}
