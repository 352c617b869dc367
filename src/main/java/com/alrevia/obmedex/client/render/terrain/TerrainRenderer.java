/*
 * Collects the models placed in the world each frame, resolves each one to a built mesh, and draws
 * them with a shared shader. Alongside this pass it holds helpers for marker footprints on the
 * ground, attachment particles, water ripples, texture atlas requests, hash keys and a diagnostic
 * vertex-buffer audit. Models flow from submitTile into chunkQueue. prepare then moves the ones
 * with a ready mesh into opaqueDraws or translucentDraws and updates the light grid, and
 * drawOpaque, drawTranslucent and drawOutlines replay those lists through drawSubmissions.
 * beginFrame has to run before prepare, because prepare only appends and the lists would otherwise
 * keep growing. All state is static and shared by every caller.
 */
package com.alrevia.obmedex.client.render.terrain;

import world.TerrainTile;
import app.mesh.BakedFrame;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.obmedex.client.model.entity.Player;
import app.journal.GameClient;
import app.journal.ModelData;
import com.badlogic.gdx.utils.LongArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import android.opengl.GLES20;
import app.journal.MarkerState;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import gfx.buffer.WidgetArchive;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.FloatArray;
import app.math.Vector3;
import snow.ParticleEmitter;
import app.particle.ParticleRenderer;
import app.base.StringUtil;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;
import app.passkey.StringCodes;
import com.badlogic.gdx.utils.LongMap;
import app.mesh.VertexSample;
import app.loop.TextureRaster;
import java.util.Map;
import com.alrevia.obmedex.client.model.definition.LocDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import android.opengl.GLES30;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;
import java.util.Iterator;

import app.render2.Camera;
import terrain.cache.AssetStore;
import definitions.TextureDefinition;


/**
 * All members are static, so the renderer is used through the class itself and keeps exactly one
 * copy of its lists, caches and counters.
 */
public abstract class TerrainRenderer {
    // D's world-entity pass, driven once a frame by FrameRenderer: models submit themselves with
    // submitTile, prepare sorts the ready meshes into the opaque and translucent lists, and the
    // draw methods replay them with the terrain shader.
    /** Read before the first draw (ListEntry, the GL renderer's create) so this class is initialised by then. */
    public static int[] layerTable = new int[0];
    /** Models submitted since the last prepare (Submission). */
    public static final ArrayList chunkQueue = new ArrayList();
    /**
     * Submissions whose mesh reports no alpha. prepare fills this list, beginFrame and
     * invalidateCache clear it, and drawOpaque and drawOutlines read it.
     */
    public static final ArrayList opaqueDraws = new ArrayList();
    /**
     * Submissions whose mesh reports alpha. The translucent pass draws them with blending and with
     * depth writes off.
     */
    public static final ArrayList translucentDraws = new ArrayList();
    public static final com.badlogic.gdx.utils.IntArray chunkIndices = new com.badlogic.gdx.utils.IntArray();
    /**
     * Per-frame totals that drawSubmissions adds to and beginFrame resets, reported by
     * describeFrame.
     */
    public static int chunkVertexCount, chunkIndexCount, chunkDrawCount;
    /**
     * Emptied by invalidateCache together with the draw lists.
     */
    public static final HashMap slotsByKey = new HashMap();
    public static final ArrayList chunkSlots = new ArrayList();
    public static int usedSlotCount;
    public static int lastSlotKey = Integer.MIN_VALUE;
    public static IndexedMeshRenderer sharedBuffer;
    public static com.badlogic.gdx.graphics.Mesh overlayBuffer;
    public static int sharedBufferSize;
    public static int overlayKeyX = Integer.MIN_VALUE, overlayKeyY = Integer.MIN_VALUE;
    public static float[] overlayVertices;
    public static short[] overlayIndices;
    public static final ArrayList overlayEntries = new ArrayList();
    public static com.badlogic.gdx.graphics.Texture overlayTexture;
    /** outlineData (the outlined object's id and colour) and outlineKey change together under outlineLock. */
    public static final Object outlineLock = new Object();
    /**
     * A null outlineData turns outlines off for both hasOutlineTargets and drawOutlines.
     */
    public static float[] outlineData;
    public static int outlineKey = Integer.MIN_VALUE;
    /**
     * Reset by setToTranslation for every submission, so no transform from the previous model
     * carries over.
     */
    public static final Matrix4 modelMatrix = new Matrix4();
    /** Bumped under TerrainAtlas.textureLock when baked meshes go stale (a scene shift); bakes of an older serial are dropped. */
    public static long bakeSerial;
    /** Baked presence meshes by token (PresenceMeshEntry). */
    public static final com.badlogic.gdx.utils.LongMap bakedMeshCache2 = new com.badlogic.gdx.utils.LongMap();
    public static final app.particle.Marker[] EMPTY_SPRITES = new app.particle.Marker[0];
    public static com.alrevia.obmedex.client.render.terrain.TerrainTile cachedState =
            com.alrevia.obmedex.client.render.terrain.TerrainTile.empty(0L, 0L);
    /** First frame index whose revisions count again after a scene shift. */
    public static int minRevision;
    /** Set with the reason of a full atlas reset, for the frame trace. */
    public static boolean debugEnabled;
    public static String debugLabel;
    /** Appearance and draw priority of the model being rendered, set around renderModel by the entity code. */
    public static app.base.BuildListener treeStats;
    public static int drawIndex;

    /** True while the client is paused: no frames are drawn, so new builds and evictions wait (RenderStats, StaticAreaMesh). */
    public static boolean isFrameLocked() {
        // Before a client instance exists there is nothing to pause, so the result is false.
        app.journal.GameClient client = app.journal.GameClient.instance;
        return client != null && client.paused;
    }

    /** True while a scene swap or a full atlas reset waits for the next frame to rebuild. */
    public static boolean needsRebuild() {
        return GridMath.sceneChanged || TerrainAtlas.fullResetPending;
    }

    /** One model placed in the world for this frame. */
    public static final class Submission {
        public final app.journal.ModelData model;
        public final int x, y, z, orientation, pitch, yaw, plane, clipFlags, objectId;
        public final long uid;
        public final float scale;
        /**
         * Starts null and is set by prepare only for submissions that reach a draw list, which is
         * why drawSubmissions can read mesh.data without a check.
         */
        public CachedTerrainMesh mesh;

        /**
         * The parameters follow submitTile's order, with uid and scale before pitch, not the order
         * in which the fields are declared.
         */
        public Submission(app.journal.ModelData model, int x, int y, int z, int orientation, long uid, float scale, int pitch,
                int yaw, int plane, int clipFlags, int objectId) {
            this.model = model;
            this.x = x;
            this.y = y;
            this.z = z;
            this.orientation = orientation;
            this.uid = uid;
            this.scale = scale;
            this.pitch = pitch;
            this.yaw = yaw;
            this.plane = plane;
            this.clipFlags = clipFlags;
            this.objectId = objectId;
        }
    }

    /**
     * A null model is dropped at this point and never reaches prepare. The force flag has no
     * effect on what is queued.
     */
    public static void submitTile(app.journal.ModelData model, int x, int y, int z, int orientation, long uid, boolean force,
            float scale, int pitch, int yaw, int plane, int clipFlags, int objectId) {
        if (model != null) {
            chunkQueue.add(new Submission(model, x, y, z, orientation, uid, scale, pitch, yaw, plane, clipFlags, objectId));
        }
    }

    public static float clamp(float value, float min, float max) {
        // A NaN value fails both comparisons and comes back unchanged.
        return value < min ? min : (value > max ? max : value);
    }

    /** Starts a frame's entity pass: the counters of the last frame are dropped. */
    public static void beginFrame() {
        // Only the counters and the two draw lists are reset here; chunkQueue keeps whatever was
        // submitted for the coming prepare.
        chunkDrawCount = 0;
        chunkVertexCount = 0;
        chunkIndexCount = 0;
        opaqueDraws.clear();
        translucentDraws.clear();
    }

    /**
     * Resolves each submitted model's mesh with the texture ids its visible faces use; a model
     * whose mesh is not built yet is skipped this frame (its build is queued).
     */
    public static void prepare(app.journal.GameClient game) {
        // Each submission gets a fresh texture set, filled with the ids its visible faces use, and
        // that set is passed to the mesh lookup together with the model.
        for (Object queued : chunkQueue) {
            Submission submission = (Submission) queued;
            IntSet textures = new IntSet(0);
            TerrainMeshBuilder.collectVisibleIndices(submission.model, textures);
            CachedTerrainMesh mesh = CachedTerrainMesh.get(submission.model, textures);
            // A null result, the PLACEHOLDER sentinel or a mesh without GPU data all mean the mesh
            // is not ready. Because the queue is cleared below, such a model is not drawn this
            // frame even if it becomes ready later in the frame.
            if (mesh == null || mesh == CachedTerrainMesh.PLACEHOLDER || mesh.data == null) {
                continue;
            }
            submission.mesh = mesh;
            (mesh.hasAlpha ? translucentDraws : opaqueDraws).add(submission);
        }
        // The queue is cleared after every prepare, so a model has to be submitted again each
        // frame to stay visible.
        chunkQueue.clear();
        // The frame's light update (the other version's frame calls TerrainRenderer.updateLights at
        // this point): lights nearest the camera on its plane get the budget, fading by the zone
        // lighting's step (0.02 a tick), and the light texture is uploaded for the draws. The
        // budget is the launcher's point-light option (obmedex.experimentalPointLightGrid, on by
        // default): budget row 2 (32 slots), the older generation's default light quality, or
        // none. The marker lights of the fixed tile box are placed first.
        app.lighting.LightGrid.INSTANCE.lightMaxCount = Boolean.getBoolean("obmedex.experimentalPointLightGrid") ? 3 : 0;
        TerrainLighting.addMarkerEffects(app.lighting.LightGrid.INSTANCE, GameClient.frameTick);
        // The camera's Z is passed before its Y. The fade step is 0.02 times frameScale, so at
        // frameScale 3 a light moves 0.06 per update. The final flag is true only for quality
        // level 2 and above.
        app.lighting.LightGrid.INSTANCE.cullAndUpdate(app.render2.Camera.cameraX, app.render2.Camera.cameraZ,
                app.render2.Camera.cameraY, app.render2.Camera.activePlane, 0.02F * (float) GameClient.frameScale,
                GameClient.frameTick, null, app.journal.QualitySettings.level > 1);
    }

    public static void drawOpaque(app.journal.GameClient game) {
        // The game argument is not read. Integer.MIN_VALUE switches the object filter off, so
        // every opaque submission is drawn.
        drawSubmissions(opaqueDraws, Integer.MIN_VALUE);
    }

    public static void drawTranslucent(app.journal.GameClient game) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes are switched off so translucent models do not block one another in the
        // depth buffer. The finally block turns writes back on and disables blending even if a
        // draw throws, so later passes do not inherit this state.
        GLES20.glDepthMask(false);
        try {
            drawSubmissions(translucentDraws, Integer.MIN_VALUE);
        } finally {
            GLES20.glDepthMask(true);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public static boolean hasOutlineTargets() {
        synchronized (outlineLock) {
            // Both fields are read under the lock, so a half-finished update that has set one
            // field but not the other is never seen.
            return outlineData != null && outlineKey != Integer.MIN_VALUE;
        }
    }

    /** Draws the outlined object again into the bound outline target; true when it was drawn. */
    public static boolean drawOutlines() {
        int key;
        synchronized (outlineLock) {
            if (outlineData == null) {
                return false;
            }
            // Only the key is copied under the lock, and drawing happens after it is released. A
            // concurrent outline change therefore affects the next call, not this one. If
            // outlineKey is still Integer.MIN_VALUE, the filter is off and every submission is
            // drawn.
            key = outlineKey;
        }
        // The + evaluates both calls, unlike ||, so the translucent list is drawn even when the
        // opaque list already produced draws.
        return drawSubmissions(opaqueDraws, key) + drawSubmissions(translucentDraws, key) > 0;
    }

    /**
     * Draws each submission (only those of objectId onlyObject unless it is Integer.MIN_VALUE) at
     * its place, turned by its orientation (2048ths of a turn) and scaled; returns the draw count.
     */
    public static int drawSubmissions(ArrayList list, int onlyObject) {
        GameRenderShader shader = ListEntry.shader;
        // If the shader is not created yet or the list is empty, nothing is drawn and no counter
        // changes.
        if (shader == null || list.isEmpty()) {
            return 0;
        }
        int drawn = 0;
        for (Object entry : list) {
            Submission submission = (Submission) entry;
            // Only an exact objectId match passes while a filter is set.
            if (onlyObject != Integer.MIN_VALUE && submission.objectId != onlyObject) {
                continue;
            }
            IndexedMeshRenderer mesh = submission.mesh.data;
            // Translation, then rotation, then scale. Matrix4 post-multiplies, so each vertex is
            // first scaled, then turned about Y, then moved to x, y, z. Orientation 512 gives 512
            // * 360 / 2048 = 90 degrees, and the mask wraps 2048 back to 0.
            modelMatrix.setToTranslation(submission.x, submission.y, submission.z);
            modelMatrix.rotate(com.badlogic.gdx.math.Vector3.Y, (submission.orientation & 2047) * 360.0F / 2048.0F);
            modelMatrix.scale(submission.scale, submission.scale, submission.scale);
            shader.setMatrices(modelMatrix, GridMath.view, GridMath.perspective);
            // Indexed meshes draw their index count. A mesh with no indices draws its vertices in
            // order as a plain triangle list.
            int count = mesh.getNumIndices() > 0 ? mesh.getNumIndices() : mesh.getNumVertices();
            mesh.render(shader.getProgram(), GLES20.GL_TRIANGLES, 0, count, false);
            chunkDrawCount++;
            chunkVertexCount += mesh.getNumVertices();
            // The index total grows by 0 for non-indexed meshes, so it can be lower than the
            // vertex total.
            chunkIndexCount += mesh.getNumIndices();
            drawn++;
        }
        return drawn;
    }

    public static String describeFrame() {
        // Calling hasOutlineTargets takes outlineLock, so this trace line briefly contends with
        // outline updates.
        return "opaque=" + opaqueDraws.size() + " translucent=" + translucentDraws.size() + " draws=" + chunkDrawCount
                + " verts=" + chunkVertexCount + " indices=" + chunkIndexCount + " outline=" + hasOutlineTargets();
    }

    /** Drops every queued and prepared submission and the per-key slots. */
    public static void invalidateCache() {
        // Clearing the queue also discards submissions made since the last prepare, so none of
        // them is drawn in the next frame.
        chunkQueue.clear();
        opaqueDraws.clear();
        translucentDraws.clear();
        slotsByKey.clear();
    }
    /**
     * Counters reported by statsSummary. The fields marked volatile give other threads a current
     * value when they read them.
     */
    public static int instancedDrawCount;
    public static volatile int uploadBudget;
    public static volatile int bakedFrames;
    public static int batchedDrawCount;
    public static int uploadCursor;
    public static int culledCount;
    public static int uploadEnd;
    public static int sharedSkeletonTiles;
    public static int fadedTileCount;
    public static long sharedSkeletonJoints;
    public static int fadedPrimaryCount;
    public static int submittedCount;
    public static int fadedSecondaryCount;
    public static int staticTileCount;
    public static int animatedTileCount;
    public static int reusedTileCount;
    public static GameRenderShader instancedShader;
    public static long lastBatchTime;
    public static int flaggedCount;
    public static volatile long uploadedBytes;
    public static long lastDrawTime;
    public static int flagBit0Count;
    public static volatile long bakedBytes;
    public static volatile long freedBytes;
    public static volatile long cachedBytes;
    public static volatile long evictedBytes;
    public static volatile long peakBytes;
    public static int skippedCount;
    public static volatile long vertexBytes;
    public static volatile long indexBytes;
    public static int instanceBatchCount;
    public static int quadCount;
    public static volatile long textureBytes;
    public static int fallbackCount;
    public static volatile int meshesQueued;
    public static volatile int meshesBuilt;
    public static volatile int meshesReused;
    public static volatile int texturesQueued;
    public static int uploadedCount;
    public static volatile int meshesDropped;
    public static volatile int meshesEvicted;
    public static volatile int verticesBuilt;
    public static int instanceCount;
    public static long uploadNanos;
    public static long skinNanos;
    public static volatile int chunksBuilt;
    public static long renderedFrameId;
    public static Camera activeTerrain;
    public static volatile int shadowsDropped;
    /**
     * Indexed by the marker kind that addObjectOutline picks: 2 for players, 3 for NPCs, 4 for
     * scenery and 5 for marked definitions.
     */
    public static final int[] markerColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
    public static final ArrayList tiles = new ArrayList<>(2048);
    public static long builtTerrainStamp = Long.MIN_VALUE;
    /**
     * Region keys already drawn by addObjectOutline. This class only adds to the set, so a
     * footprint with the same key is skipped until the set is cleared.
     */
    public static final HashSet visibleKeys = new HashSet<>();
    public static int lastLodLevel = Integer.MIN_VALUE;
    /**
     * Scratch list that spawnParticleEmitters reuses to gather stale keys, which it removes only
     * after the map iteration ends.
     */
    public static final LongArray indexLookup = new LongArray(false, 128);
    /**
     * Multiplies every emitter's spawn rate in spawnParticleEmitters, so 0.5 halves the particle
     * output.
     */
    public static volatile float fadeScale = 1.0F;
    public static int lastShadowFrame = Integer.MIN_VALUE;
    public static int collisionCount;
    public static final WidgetArchive particlePool = new WidgetArchive();
    /**
     * The renderer and spawnParticleEmitters share particlePool, so particles spawned here are the
     * ones the renderer holds.
     */
    public static final ParticleRenderer particleRenderer = new ParticleRenderer(TerrainRenderer.particlePool);
    /**
     * Reused for every spawn position, so spawnParticleEmitters is not re-entrant.
     */
    public static final Vector3 particlePos = new Vector3();
    public static volatile int activeLayer;
    public static int frameIndex;
    /**
     * Keyed by entityKey. getAreaWeight reads it and falls back to 0.25 when a key is absent.
     */
    public static final LongMap alphaStates = new LongMap(4096);
   /**
    * Holds one ScratchBuffers per particle cacheKey, with the frame it was last used, and is
    * pruned by age.
    */
   public static final LongMap particleMap = new LongMap(512);
   public static final IntSet pendingIndices = new IntSet();
    /**
     * mixFloat moves a value by fadeSpeed * 0.05 per call, so 1 gives steps of 0.05 and 2 gives
     * steps of 0.1.
     */
    public static volatile float fadeSpeed = 1f;

    /** FNV-style hash of the owner key and the tile position. */
    public static long tileKey(long ownerKey, int x, int y, int z) {
        // Starts from the FNV-64 offset basis XORed with ownerKey. For each of x, y and z it
        // multiplies by the FNV prime and then XORs in the value, and it ends with one more
        // multiply. Products wrap on overflow, and negative ints sign-extend before the XOR, which
        // sets the high bits.
        return ((((ownerKey ^ 0xcbf29ce484222325L) * 1099511628211L ^ x) * 1099511628211L ^ y) * 1099511628211L ^ z)
                * 1099511628211L;
    }

    // position, RGB colour, then constant attribute values
    public static void appendVertex(FloatArray buffer, float x, float y, float z, int rgb) {
        // Writes 15 floats per vertex: the position, three colour channels scaled from 0..255 into
        // 0..1, then nine constants. Any buffer filled here must be read with a stride of 15. For
        // rgb 0x80FF00 the colour floats are 128/255, about 0.502, then 1.0 and 0.0.
        buffer.add(x);
        buffer.add(y);
        buffer.add(z);
        buffer.add((rgb >> 16 & 0xff) / 255.0F);
        buffer.add((rgb >> 8 & 0xff) / 255.0F);
        buffer.add((rgb & 0xff) / 255.0F);
        buffer.add(0.25490198F);
        buffer.add(0.0F);
        buffer.add(1.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
        buffer.add(0.0F);
    }

    // entity type in the top four bits, entity id in the low 32 bits
    public static long entityKey(int type, int id) {
        // The id is masked to its unsigned 32 bits so a negative id cannot spill into the type
        // bits. Only the low four bits of type are kept, so types 1 and 17 give the same key. Type
        // 2 with id 5 gives 0x2000000000000005.
        return id & 0xffffffffL | (long) (type & 0xf) << 60;
    }

   /**
    * Spawns particles from a model's attachment vertices. For each attachment vertex that maps to
    * a known emitter, it places the vertex in the world (blended between two animation frames when
    * a piece gives them, then scaled and turned). It then adds a random fractional weight to that
    * slot and spawns one particle for each whole unit accumulated. The per-model slots live in a
    * ScratchBuffers looked up by cacheKey.
    */
   public static void spawnParticleEmitters(ModelData texture, int baseX, int baseY, int depth, int angle, float scaleX, float scaleY, float scaleZ, float brightness, long cacheKey, TerrainRenderState piece) {
      if (texture != null && texture.hasAttachments()) {
         int frameId = GameClient.frameTick;
         LongMap registry = TerrainRenderer.particleMap;
         ScratchBuffers bucket = (ScratchBuffers) registry.get(cacheKey);
         if (bucket == null) {
            bucket = new ScratchBuffers();
            registry.put(cacheKey, bucket);
         }

         // lastX stores the frame of the last run, so a model drawn several times in one frame
         // spawns particles only once.
         if (bucket.lastX == frameId) {
            return;
         }

         bucket.lastX = frameId;
         bucket.lastY = frameId;
         int entries = registry.size;
         int count = 0;
         // drop buffers that have not been touched for 9216 frames
         if (entries != 0 && (entries >= 4096 || (frameId & 63) == 0)) {
            LongArray stale = indexLookup;
            stale.size = 0;
            LongMap.Entries iterator = registry.entries();
            while (iterator.hasNext()) {
               LongMap.Entry entry = (LongMap.Entry) iterator.next();
               ScratchBuffers old = (ScratchBuffers) entry.value;
               // An age of exactly 9216 frames still survives; the bucket goes at 9217. Null
               // values are removed as well.
               if (old != null && frameId - old.lastY <= 9216) {
                  continue;
               }

               stale.add(entry.key);
            }

            for (int index = 0; index < stale.size; index++) {
               registry.remove(stale.get(index));
            }
         }

         float fade = fadeScale;
         boolean rotatePoints = piece != null && piece.renderTarget != null;
         // The + binds tighter than &, so the mask wraps the sum. An angle of 2000 plus a layer of
         // 100 gives 2100 & 2047 = 52.
         int angleValue = angle + (rotatePoints ? piece.layer : 0) & 2047;
         boolean hasRotation = angleValue != 0;
         // The sin and cos defaults are never read when hasRotation is false, because the rotation
         // step below checks the same flag.
         float sin = hasRotation ? TextureRaster.sinTable[angleValue] : 0.0F;
         float cos = hasRotation ? TextureRaster.cosTable[angleValue] : 65536.0F;
         for (Map.Entry mapping : (Set<Map.Entry>) texture.animationCache.entrySet()) {
            int offset = (Integer) mapping.getKey();
            int id = (Integer) mapping.getValue();
            // An offset outside the model's vertex arrays or a negative emitter id is skipped
            // without using a slot.
            if (offset >= 0 && offset < texture.vertexCount && id >= 0) {
               ParticleEmitter[] emitters = ParticleEmitter.emitters;
               VertexSample pivotSample = null;
               ParticleEmitter emitter;
               if (emitters != null && id >= 0 && id < emitters.length) {
                  emitter = emitters[id];
               } else {
                  emitter = null;
               }

               if (emitter != null) {
                  // count grows only for emitters that exist, so slots are packed in the iteration
                  // order of animationCache. If that order or the mapping changes, the stored
                  // owner and id no longer match and the slot's weight restarts at 0.
                  int next = count + 1;
                  bucket.ensureCapacity(next);
                  int[] owners = bucket.owners;
                  if (owners[count] != offset || bucket.slots[count] != id) {
                     bucket.weights[count] = 0.0F;
                     owners[count] = offset;
                     bucket.slots[count] = id;
                  }

                  float localX = texture.vertexX[offset];
                  float localY = texture.vertexY[offset];
                  float localZ = texture.vertexZ[offset];
                  BakedFrame frame;
                  float opacity;
                  if (piece != null && (frame = piece.startFrame) != null) {
                     VertexSample sample = frame.findMorphFrame(offset);
                     if (sample == null) {
                        // A vertex missing from the start frame is skipped before count advances,
                        // so the next emitter reuses and overwrites this slot.
                        continue;
                     }

                     BakedFrame pivot = piece.endFrame;
                     if (pivot != null) {
                        pivotSample = pivot.findMorphFrame(offset);
                     }

                     float t;
                     // The start frame sample is blended toward the end frame sample by piece.frameBlend.
                     // The blend factor is 0 when there is no pivot sample or either sample is
                     // blocked.
                     if (pivotSample != null && !sample.weighted && !pivotSample.weighted) {
                        t = piece.frameBlend;
                     } else {
                        t = 0.0F;
                     }

                     // With sample.x 10, a pivot x of 30 and t 0.25, localX = 10 + 20 * 0.25 = 15.
                     // Without a pivot sample, every axis and the opacity keep the start sample's
                     // values.
                     float sampleX = sample.x;
                     localX = sampleX + (pivotSample == null ? 0.0F : (pivotSample.x - sampleX) * t);
                     float sampleY = sample.y;
                     localY = (pivotSample == null ? 0.0F : (pivotSample.y - sampleY) * t) + sampleY;
                     float sampleZ = sample.z;
                     localZ = (pivotSample == null ? 0.0F : (pivotSample.z - sampleZ) * t) + sampleZ;
                     float sampleW = sample.alpha;
                     opacity = sampleW + (pivotSample == null ? 0.0F : (pivotSample.alpha - sampleW) * t);
                  } else {
                     // Without animation frames, the rest pose from the model's vertex arrays is
                     // used at full opacity.
                     opacity = 1.0F;
                  }

                  // Scaling is applied before either rotation, so non-uniform scale follows the
                  // model's own axes.
                  float px = localX * scaleX;
                  float py = localY * scaleY;
                  float pz = localZ * scaleZ;
                  if (rotatePoints) {
                     // The piece's group angle turns the point in the Y-Z plane before the turn
                     // about the vertical axis below. Its table values are divided by 65536 up
                     // front.
                     int rotationAngle = piece.group & 2047;
                     if (rotationAngle != 0) {
                        float sinValue = TextureRaster.sinTable[rotationAngle] / 65536.0F;
                        float cosValue = TextureRaster.cosTable[rotationAngle] / 65536.0F;
                        float rotatedY = py * cosValue - pz * sinValue;
                        pz = pz * cosValue + py * sinValue;
                        py = rotatedY;
                     }
                  }

                  if (hasRotation) {
                     // sine and cosine tables hold 16.16 fixed point values, 1.5258789e-05F is 1/65536
                     float rotatedX = StringCodes.scaleOffset(px, cos, pz * sin, 1.5258789e-05F);
                     // Here cos and sin are the raw table values, unlike the group rotation above,
                     // so the product is divided by 65536 afterwards.
                     pz = (pz * cos - px * sin) * 1.5258789e-05F;
                     px = rotatedX;
                  }

                  // The emitter's speed is stored in the slot. The increment is speed times
                  // fadeScale times a random factor in [0.5, 1.5), scaled by the opacity clamped
                  // to 0..1. With speed 0.8, fade 1 and opacity 1, each call adds between 0.4 and
                  // 1.2.
                  float rate = bucket.distances[count] = emitter.speed;
                  float[] weights = bucket.weights;
                  float previous = weights[count];
                  float increment = ((float) Math.random() + 0.5F) * (rate * fade);
                  weights[count] = clampFloat(opacity, 0.0F, 1.0F) * increment + previous;
                  particlePos.setValues(baseX + px, baseY + py, depth + pz);
                  while (true) {
                     float[] pending = bucket.weights;
                     float weight = pending[count];
                     // Each whole unit of weight spawns one particle and the remainder is kept: a
                     // weight of 2.3 spawns two and leaves 0.3. A negative spawn result stops the
                     // loop, and the remaining weight carries over to the next frame.
                     if (!(weight > 1.0F)) {
                        break;
                     }

                     pending[count] = weight - 1.0F;
                     if (particlePool.spawn(emitter, particlePos, brightness * opacity, angleValue) < 0) {
                        break;
                     }

                     // Counts particles actually spawned by the pool.
                     collisionCount++;
                  }

                  // Counts emitter slots processed, whether or not a particle was spawned.
                  shadowsDropped++;
                  count = next;
               }
            }
         }
      }
   }

   /**
    * cacheState caches the answer: 0 means not yet computed, 1 means not animated and 2 means
    * animated. Only animIds values from 1 to 253 count as animated.
    */
   public static boolean hasPaletteIndex(ModelData meshData) {
      // The answer is worked out once per model object. Later changes to animIds are not seen
      // unless cacheState goes back to 0.
      byte flag = meshData.cacheState;
      if (flag != 0) {
         return flag == 2;
      } else {
         boolean animated = false;
         int[] values = meshData.animIds;
         // A null animIds array counts as not animated and is cached as 1.
         if (values != null) {
            for (int index = 0; index < values.length; ++index) {
               int value = values[index];
               if (value > 0 && value < 254) {
                  animated = true;
                  break;
               }
            }
         }

         meshData.cacheState = (byte) (animated ? 2 : 1);
         return animated;
      }
   }

   /**
    * Copies an IntSet into a new array, or returns a new empty array when the set is null or
    * empty. The copyOf trims only when the iterator yields fewer values than size. With sorted
    * false, the values keep the set's iteration order.
    */
   public static int[] toSortedArray(IntSet source, boolean sorted) {
      int write = 0;
      if (source != null) {
         int size = source.size;
         if (size != 0) {
            int[] values = new int[size];
            IntSet.IntSetIterator iterator = source.iterator();
            while (iterator.hasNext) {
               values[write] = iterator.next();
               write++;
            }

            if (write != size) {
               values = Arrays.copyOf(values, write);
            }

            if (sorted) {
               Arrays.sort(values);
            }

            return values;
         }
      }

      return new int[0];
   }

    public static void flushBatch(IntSet tracker) {
        // The tracker is left as it is after the request, and its ids go out unsorted.
        if (tracker.size > 0) {
            invalidateRegions(TerrainAtlas.wallFirstAtlas, toSortedArray(tracker, false));
        }
    }

    public static String statsSummary() {
        // Every value is matched to its label only by position in the argument list, so a new
        // label needs its argument at the same place. Byte and nanosecond counters are divided by
        // 1,000,000 and printed with one decimal. Locale.US fixes the decimal point.
        return String.format(Locale.US, "total=%.1f setup=%.1f baked=%.1f drain=%.1f atlas=%.1f configure=%.1f alpha=%.1f opaque=%.1f transparent=%.1f backstop=%.1f transforms=%d opaqueQ=%d deferredQ=%d drawn=%d cached=%d area=%d areaSources=%d areaCull=%d cachedBind=%d cachedUnbind=%d transient=%d bakedDraw=%d bakedRest=%d bakedMiss=%d fadeDraws=%d fadeMin=%.2f localFade=%d npcFade=%d shadowDropAlpha=%d shadowDropLocal=%d shadowDropNpc=%d transientVerts=%d particles=%d/%d/%d dynamicTexIds=%d meshCache=%d meshMiss=%d areaCache=%d areaPending=%d alphaStates=%d bakedMeshCache=%d bakedRows=%d bakedEvict=%d bakedFull=%d a2c=%s alphaCut=%.3f/%.3f/%.3f blend=src_alpha/one_minus_src_alpha depth=less+write cull=obmedex uploadTotals=%d/%d instanceTotals=%d/%d", (double) lastBatchTime / 1_000_000.0, (double) uploadedBytes / 1_000_000.0, (double) bakedBytes / 1_000_000.0, (double) freedBytes / 1_000_000.0, (double) cachedBytes / 1_000_000.0, (double) evictedBytes / 1_000_000.0, (double) peakBytes / 1_000_000.0, (double) vertexBytes / 1_000_000.0, (double) indexBytes / 1_000_000.0, (double) textureBytes / 1_000_000.0, animatedTileCount, uploadEnd, bakedFrames, uploadedCount, sharedSkeletonTiles, fadedTileCount, flagBit0Count, instanceCount, lastShadowFrame, verticesBuilt, submittedCount, fadedSecondaryCount, instancedDrawCount, uploadBudget, staticTileCount, fadeScale, batchedDrawCount, reusedTileCount, chunksBuilt, culledCount, flaggedCount, lastDrawTime, skippedCount, instanceBatchCount, quadCount, fadedPrimaryCount, GameClient.frameTick, fallbackCount, meshesQueued, meshesBuilt, meshesReused, texturesQueued, meshesDropped, meshesEvicted, uploadCursor, Boolean.FALSE, 0.25f, 0.001f, 0.01f, skinNanos, sharedSkeletonJoints, uploadNanos, renderedFrameId);
    }

    public static float mixFloat(float a, float b) {
        // Moves a toward b by at most fadeSpeed * 0.05 per call and clamps the result to 0..1.
        // When the gap is 0.001 or less, a is returned unchanged, and once the gap is within one
        // step the result snaps to b. With fadeSpeed 1, going from 0.2 toward 1.0 gives 0.25.
        float delta = b - a;
        if (Math.abs(delta) <= 0.001f) {
            return a;
        }
        float step = fadeSpeed * 0.05f;
        float next = Math.abs(delta) <= step ? b : a + (delta > 0f ? step : -step);
        return TerrainRenderer.clampFloat(next, 0f, 1f);
    }

    public static synchronized float getAreaWeight(int x, int z) {
        // The key is entityKey(z, x): z goes in as the type and keeps only its low four bits, and
        // x goes in as the id. The method is synchronized on the class.
        AlphaState state = (AlphaState) TerrainRenderer.alphaStates.get(TerrainRenderer.entityKey(z, x));
        return state != null ? state.alpha : 0.25f;
    }

    /**
     * Emits two triangles, six vertices, covering sizeX by sizeY tiles of 128 units centred on
     * centerX, centerY. Each corner's height comes from heightMap, minus 1. Nothing is added when
     * the builder or map is null, a size is not positive, or the centre cell is off the map.
     */
    public static void drawGroundQuads(FloatArray builder, int[][] heightMap, float centerX, float centerY, int sizeX, int sizeY, int color) {
        if (builder == null || heightMap == null) return;
        if (sizeX <= 0 || sizeY <= 0) return;

        int cellX = (int) centerX >> 7;
        int cellY = (int) centerY >> 7;
        // Only the centre cell and its +1 neighbour are range checked. Corners that fall off the
        // map read height 0 through getHeightAt.
        if (centerX < 0 || centerY < 0 || cellX < 0 || cellX + 1 >= heightMap.length) {
            return;
        }
        int[] column = heightMap[cellX];
        if (column == null || cellY < 0 || cellY + 1 >= column.length) {
            return;
        }

        // A centre of 640 with size 1 gives x from 576 to 704; size 2 gives 512 to 768.
        float x0 = centerX - sizeX * 64f;
        float x1 = sizeX * 128f + x0;
        float y0 = centerY - sizeY * 64f;
        float y1 = sizeY * 128f + y0;

        float z0 = sampleHeight(heightMap, x0, y0);
        float z1 = sampleHeight(heightMap, x0, y1);
        float z2 = sampleHeight(heightMap, x1, y0);
        float z3 = sampleHeight(heightMap, x1, y1);

        // Heights are sampled at the corners before the inset. The 0.5 inset then leaves a
        // one-unit gap between adjacent footprints, for example 703.5 to 704.5.
        float inset = 0.5f;
        x0 += inset;
        x1 -= inset;
        y0 += inset;
        y1 -= inset;
        float liftZ = 1f;

        // Both triangles use the same winding, (x1,y1), (x0,y1), (x0,y0) and then (x1,y1),
        // (x0,y0), (x1,y0), which matters when face culling is on.
        appendVertex(builder, x1, z3 - liftZ, y1, color);
        appendVertex(builder, x0, z1 - liftZ, y1, color);
        appendVertex(builder, x0, z0 - liftZ, y0, color);

        appendVertex(builder, x1, z3 - liftZ, y1, color);
        appendVertex(builder, x0, z0 - liftZ, y0, color);
        appendVertex(builder, x1, z2 - liftZ, y0, color);
    }

    /**
     * Picks the marker that applies to one scene entry and adds its ground footprint. The
     * showMarkers bits are tried in order: 8 for definitions, 1 for players, 2 for NPCs, 4 for
     * scenery, and the first branch whose bit and type match decides. A player or NPC that is not
     * marked returns without falling back to scenery.
     */
    public static void addObjectOutline(FloatArray builder, Camera data, int worldX, int worldZ, int plane, int angle, int objectId, int objectX, int objectZ, int markerId, int actorIndex, int actorType, int showMarkers) {
        int sizeX = 1;
        int draw;
        int sizeZ;
        if ((showMarkers & 8) != 0 && markerId > 0 && MarkerState.isDefinitionMarked(markerId, false)) {
            draw = 5;
            sizeZ = 1;
        } else if ((showMarkers & 1) != 0 && actorType == 1) {
            Player player = GameClient.entityAt(actorIndex);
            if (!MarkerState.isPlayerMarked(player, false)) {
                return;
            }
            if (player != null) {
                // A player's size is held at a minimum of 1; a null player keeps the 1 by 1
                // footprint.
                sizeX = Math.max(1, player.size);
            }
            sizeZ = sizeX;
            draw = 2;
        } else if ((showMarkers & 2) != 0 && actorType == 2) {
            NPC npc = GameClient.getNpcBySlot(actorIndex);
            if (!MarkerState.isNpcMarked(npc, false)) {
                return;
            }
            if (npc != null) {
                int size = npc.size;
                // An NPC size of 0 or less falls back to the definition's size, and a missing
                // definition falls back to 1.
                if (size <= 0) {
                    NpcDefinition definition = npc.definition;
                    size = definition == null ? 1 : definition.size;
                }
                sizeX = Math.max(1, size);
            }
            sizeZ = sizeX;
            draw = 3;
        } else {
            if ((showMarkers & 4) == 0 || objectId <= 0 || objectX == Integer.MIN_VALUE || objectZ == Integer.MIN_VALUE
                    || !MarkerState.isAnySceneryMarked(objectId, objectX, objectZ, false)) {
                return;
            }
            LocDefinition def = LocDefinition.forId(objectId);
            if (def != null && def.childrenIDs != null) {
                // For a definition with children, the morph's size is used when getMorph returns
                // one; otherwise the base definition stays.
                LocDefinition child = def.getMorph();
                if (child != null) {
                    def = child;
                }
            }
            if (def != null) {
                // A definition with sizeX 2 and sizeY 3 gives sizeX 2 and sizeZ 3 at rotation 0,
                // but sizeX 3 and sizeZ 2 at rotation 512. Angles between quarter turns, such as
                // 256, behave like 0.
                sizeZ = Math.max(1, def.sizeX);
                sizeX = Math.max(1, def.sizeY);
                int rotation = angle & 2047;
                // Quarter turns swap the footprint; otherwise it is used as defined.
                if (rotation != 512 && rotation != 1536) {
                    int tmp = sizeX;
                    sizeX = sizeZ;
                    sizeZ = tmp;
                }
            } else {
                // A missing definition leaves the 1 by 1 footprint set at the top.
                sizeZ = 1;
            }
            draw = 4;
        }

        int layerIndex = TerrainRenderer.resolveLayer(data, plane, worldX, worldZ);
        // The key covers kind, level, position and size, so the same tile marked both as a player
        // and as an NPC draws twice, while an identical footprint draws once.
        long regionKey = TerrainRenderer.hashLightKey(draw, layerIndex, worldX, worldZ, sizeX, sizeZ);
        if (!TerrainRenderer.visibleKeys.add(regionKey)) {
            return;
        }
        // draw is 2 to 5 on every path that reaches here, all within markerColors. The height map
        // used is the level that resolveLayer chose.
        TerrainRenderer.drawGroundQuads(builder, data.heights[layerIndex], worldX, worldZ, sizeX, sizeZ, draw >= 0 && draw < markerColors.length ? markerColors[draw] : 12691573);
    }

    public static int getSortKey(TerrainRenderState entry) {
        // Integer.MIN_VALUE marks an unset value. centerZ is used first, then minZ, then -1.
        if (entry.centerZ != Integer.MIN_VALUE) {
            return entry.centerZ;
        } else {
            return entry.minZ != Integer.MIN_VALUE ? entry.minZ : -1;
        }
    }

    // FNV-1a style hash of six values
    public static long hashLightKey(int a, int b, int c, int d, int e, int f) {
        long h = 0x14650fb0739d0383L;
        // Each int sign-extends before the XOR, so a negative value flips the high 32 bits as
        // well. Swapping two arguments changes the result.
        h = (h ^ (long) a) * 1099511628211L;
        h = (h ^ (long) b) * 1099511628211L;
        h = (h ^ (long) c) * 1099511628211L;
        h = (h ^ (long) d) * 1099511628211L;
        h = (h ^ (long) e) * 1099511628211L;
        h = (h ^ (long) f) * 1099511628211L;
        return h;
    }

    public static TerrainTile getTileAt(Camera terrain, int layer, int x, int y) {
        // The levels are checked outward from layer to x to y, and a null or out-of-range index at
        // any level returns null instead of throwing.
        TerrainTile[][][] tiles = terrain.tiles;
        if (tiles == null) {
            return null;
        } else {
            if (layer >= 0 && layer < tiles.length) {
                TerrainTile[][] column = tiles[layer];
                if (column == null) {
                    return null;
                }

                if (x >= 0 && x < column.length) {
                    TerrainTile[] row = column[x];
                    if (row == null) {
                        return null;
                    }

                    if (y >= 0 && y < row.length) {
                        return row[y];
                    }
                }
            }

            return null;
        }
    }

    public static float sampleHeight(int[][] terrain, float x, float z) {
        if (terrain == null) {
            return 0.0F;
        } else {
            // Bilinear interpolation over 128-unit cells in integer maths. lx and lz are the
            // offsets within the cell; each row is blended along x, then the two rows along z,
            // with every step truncated by >> 7. With h00 0, h10 128 and lx 64, top is (128 * 64)
            // >> 7 = 64.
            int xi = (int) x;
            int zi = (int) z;
            int cellX = xi >> 7;
            int cellZ = zi >> 7;
            int lx = xi & 127;
            int lz = zi & 127;
            // Corners off the map read 0, so points near an edge blend toward 0.
            int h00 = getHeightAt(terrain, cellX, cellZ);
            int h10 = getHeightAt(terrain, cellX + 1, cellZ);
            int h01 = getHeightAt(terrain, cellX, cellZ + 1);
            int h11 = getHeightAt(terrain, cellX + 1, cellZ + 1);
            int top = h10 * lx + h00 * (128 - lx) >> 7;
            int bottom = h11 * lx + h01 * (128 - lx) >> 7;
            return (float) (bottom * lz + (128 - lz) * top >> 7);
        }
    }

    public static int resolveLayer(Camera terrain, int layer, int x, int y) {
        // Only level 0 is ever promoted, and only when the height map has more than one level. The
        // tile is looked up at level 0 in tiles, by tile coordinates x >> 7 and y >> 7.
        if (layer == 0) {
            int[][][] tiles = terrain.heights;
            if (tiles != null && tiles.length > 1) {
                int tileX = x >> 7;
                int tileY = y >> 7;
                TerrainTile tile = getTileAt(terrain, layer, tileX, tileY);
                // Only elevate if the tile has a linked (bridge) tile.
                if (tile != null && tile.parent != null) {
                    return 1;
                }
            }
        }

        return layer;
    }

    public static int getHeightAt(int[][] terrain, int x, int y) {
        // Out-of-range indices and null rows give 0. terrain itself must be non-null; sampleHeight
        // checks this before calling.
        if (x >= 0 && x < terrain.length) {
            int[] row = terrain[x];
            if (row == null) {
                return 0;
            } else {
                return y >= 0 && y < row.length ? row[y] : 0;
            }
        } else {
            return 0;
        }
    }

  /**
   * Diagnostic that prints a header with positions and statsSummary. Then, for up to 512 area
   * meshes sorted by KeyComparator(0), it reads the GPU vertex buffer back and rebuilds the
   * vertices from their source models, counting per-component mismatches against the CPU copy. It
   * issues GL calls directly, so it needs the GL context current on the calling thread.
   */
  public static void auditModelTextures() {
    Player player = GameClient.localPlayer;
    System.out.println(
        "[ModelTextureAudit] base=("
            + GameClient.baseX
            + ","
            + GameClient.baseY
            + ") player=("
            + ((player == null) ? -1 : player.worldX)
            + ","
            + ((player != null) ? player.worldY : -1)
            + ") camera=("
            + Camera.cameraX
            + ","
            + Camera.cameraY
            + ","
            + Camera.cameraZ
            + ") "
            + statsSummary());
    // Without a shader program or GL30, only the header line above is printed.
    GameRenderShader shader = instancedShader;
    if (shader == null || shader.getProgram() == null)
      return;
    ShaderProgram program = instancedShader.getProgram();
    // Gdx.gl30 is null without a GLES 3 context, and buffer mapping and the copy-read target both
    // need one.
    if (Gdx.gl30 == null || program == null)
      return;
    ArrayList meshes = new ArrayList();
    // Only the list of meshes is gathered under StaticAreaMesh.lock; the GL work afterwards runs
    // without holding it.
    synchronized (StaticAreaMesh.lock) {
      LongMap.Values areas;
      for (areas = StaticAreaMesh.areaMap.values(); areas.hasNext();) {
        StaticAreaMesh owner = ((SceneNode)areas.next()).previousMesh;
        if (owner != null) meshes.add(owner);
      }
    }
    meshes.sort(new KeyComparator(0));
    IntBuffer query = BufferUtils.newIntBuffer(1);
    // Bindings saved here are restored once the audit ends.
    int[] bindingTargets = {GLES30.GL_VERTEX_ARRAY_BINDING, GLES20.GL_ARRAY_BUFFER_BINDING, GLES30.GL_COPY_READ_BUFFER_BINDING};
    int[] savedBindings = new int[bindingTargets.length];
    for (int i = 0; i < bindingTargets.length; i++) {
      // clear() resets the buffer position so each query writes to index 0, where get(0) reads it.
      query.clear();
      GLES20.glGetIntegerv(bindingTargets[i], query);
      savedBindings[i] = query.get(0);
    }
    long startNanos = System.nanoTime();
    FloatArray expected = new FloatArray(16);
    int inspected = 0;
    int gpuDifferences = 0;
    int sourceDifferences = 0;
    int unreadable = 0;
    try {
      Iterator iterator = meshes.iterator();
      while (iterator.hasNext()) {
        StaticAreaMesh areaMesh = (StaticAreaMesh)iterator.next();
        // Meshes past the first 512 are not inspected; the summary reports them as available but
        // not counted.
        if (inspected >= 512) {
          break;
        }
        TerrainMesh meshBuffer = areaMesh.mesh;
        FloatBuffer vertices = meshBuffer.getVerticesBuffer(false);
        // Each vertex is a 48-byte record, 12 four-byte values, so differences are counted per
        // component: value 31 falls in slot 31 % 12 = 7.
        int[] gpuDiff = new int[12];
        int[] sourceDiff = new int[12];
        boolean mapped = false;
        boolean finished = false;
        try {
          try {
            // After bind, the buffer that feeds a_pos is found through its attribute binding and
            // bound to the copy-read target. It can then be read without disturbing
            // GL_ARRAY_BUFFER.
            meshBuffer.bind(program);
            query.clear();
            int location = program.getAttributeLocation("a_pos");
            GLES20.glGetVertexAttribiv(location, GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, query);
            GLES20.glBindBuffer(GLES30.GL_COPY_READ_BUFFER, query.get(0));
            query.clear();
            GLES20.glGetBufferParameteriv(GLES30.GL_COPY_READ_BUFFER,
                GLES20.GL_BUFFER_SIZE, query);
            // The buffer size is in bytes and each value is 4 bytes, so 1500 values must give
            // 6000. A mismatch is counted as unreadable.
            if (query.get(0) != vertices.limit() * 4) {
              throw new IllegalStateException(
                  "vertex buffer size="
                      + query.get(0)
                      + " expected="
                      + vertices.limit() * 4);
            }
            Buffer mappedBuffer =
                GLES30.glMapBufferRange(
                    GLES30.GL_COPY_READ_BUFFER, 0, vertices.limit() * 4, GLES30.GL_MAP_READ_BIT);
            // mapped is set before the type check, so a result that is not a ByteBuffer is still
            // unmapped in the finally block.
            mapped = mappedBuffer != null;
            if (!(mappedBuffer instanceof ByteBuffer)) {
              throw new IllegalStateException(
                  "vertex readback unavailable");
            }
            ByteBuffer gpuBytes =
                ((ByteBuffer)mappedBuffer).order(
                    ByteOrder.nativeOrder());
            // Values are compared as raw bits in native order, so -0.0 against 0.0 and differing
            // NaN payloads count as mismatches.
            for (int i = 0; i < vertices.limit(); i++) {
              if (gpuBytes.getInt(i * 4) != Float.floatToRawIntBits(vertices.get(i))) {
                gpuDiff[i % 12]++;
              }
            }

            // Rebuild the vertices from the source models for comparison, the way the area build
            // (FontSource) made them, and pack them into the 48-byte records the mesh holds.
            expected.size = 0;
            AreaCell[] descriptors =
                areaMesh.sources;
            int count = descriptors.length;
            for (int i = 0; i < count; i++) {
              AreaCell descriptor =
                  descriptors[i];
              // Each source model is placed relative to the mesh by subtracting areaMesh.sizeX and
              // sizeY from its fine position.
              TerrainMeshBuilder.renderTerrainFull(expected,
                  descriptor.model,
                  descriptor.fineX
                      - areaMesh
                          .sizeX,
                  descriptor.gridHeight,
                  descriptor.fineY
                      - areaMesh
                          .sizeY,
                  0,
                  TerrainAtlas.wallFirstAtlas,
                  areaMesh.layerInfo,
                  areaMesh.useFrameSignature,
                  null,
                  0);
            }
            // Wrapped in native order like the GPU readback, so both comparisons read floats the
            // same way.
            FloatBuffer rebuilt = ByteBuffer.wrap(TerrainAtlas.packInterleavedVertices(expected.size, expected.items))
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

            // The last value of each record is not compared with the source.
            for (int i = 0;
                 i < Math.min(vertices.limit(), rebuilt.limit());
                 i++) {
              if (i % 12 != 11 && Float.floatToRawIntBits(vertices.get(i)) != Float.floatToRawIntBits(rebuilt.get(i))) {
                sourceDiff[i % 12]++;
              }
            }

            // A size mismatch alone marks the source as different, even when every compared value
            // matches.
            boolean sourceDiffers = vertices.limit() != rebuilt.limit();
            boolean gpuDiffers = false;

            for (int i = 0; i < 12; i++) {
              gpuDiffers |= gpuDiff[i] != 0;
              sourceDiffers |= sourceDiff[i] != 0;
            }

            if (gpuDiffers) {
              gpuDifferences++;
            }

            if (sourceDiffers) {
              sourceDifferences++;
            }

            // Only meshes with a difference are printed, with both sizes and the per-component
            // counts.
            if (gpuDiffers || sourceDiffers) {
              System.out.println(
                          "[ModelTextureAudit] mesh origin=("
                              + areaMesh.originX
                              + ","
                              + areaMesh.originY
                              + ") plane="
                              + areaMesh.plane
                              + " highDetail="
                              + areaMesh.useFrameSignature
                              + " retained="
                              + areaMesh.retained
                              + " sizes="
                              + vertices.limit()
                              + "/"
                              + rebuilt.limit()
                              + " gpuDiff="
                              + Arrays.toString(gpuDiff)
                              + " sourceDiff="
                              + Arrays.toString(sourceDiff)
                              + " materials="
                              + Arrays.toString(areaMesh.layerIds)
                              + " layers="
                              + Arrays.toString(areaMesh.layerVersions));
            }
          } catch (RuntimeException error) {
            // Any RuntimeException for this mesh, including the size and readback checks above,
            // counts it as unreadable and moves on to the next mesh.
            unreadable++;
            System.out.println(
                "[ModelTextureAudit] mesh unreadable origin=("
                    + areaMesh.originX
                    + ","
                    + areaMesh.originY
                    + ") error="
                    + error);
          }
          finished = true;
        } finally {
          // finished is true only when the inner block ended normally or its exception was caught.
          // A false result from glUnmapBuffer then also counts as unreadable. The mesh is unbound
          // in every case.
          if (mapped
              && !GLES30.glUnmapBuffer(
                  GLES30.GL_COPY_READ_BUFFER)
              && finished) {
            unreadable++;
          }
          meshBuffer.unbind(program);
        }
        inspected++;
      }
    } finally {
      // Runs even when the loop throws, putting back the copy-read buffer, the vertex array and
      // the array buffer saved at the start.
      GLES20.glBindBuffer(GLES30.GL_COPY_READ_BUFFER, savedBindings[2]);
      GLES30.glBindVertexArray(savedBindings[0]);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, savedBindings[1]);
    }

    // glGetError returns one pending error flag and clears it.
    System.out.println(
        "[ModelTextureAudit] meshes="
            + inspected
            + " available="
            + meshes.size()
            + " gpuDifferences="
            + gpuDifferences
            + " sourceDifferences="
            + sourceDifferences
            + " unreadable="
            + unreadable
            + " inspectedAfterBind=true glError="
            + GLES20.glGetError()
            + " elapsedMs="
            + ((System.nanoTime() - startNanos) / 1000000L));
  }

  /**
   * Adds a water ripple at a model's top vertex. This happens only when effects are on, the scene
   * is the active one, and the point lies within 1536 units of the local player on both ground
   * axes. A given emitterKey emits at most once per 750 ms.
   */
  public static void spawnRipple(
      ModelData model,
      int x,
      int y,
      int z,
      int orientation,
      float scaleX,
      float scaleY,
      float scaleZ,
      long emitterKey,
      int kind,
      long ownerKey,
      int flags) {
    // specialEffectsLevel is checked again under each lock because it can change in between.
    if (GameClient.specialEffectsLevel <= 0) {
      return;
    }

    TerrainChunkManager override = TerrainAtlas.terrainPools;
    // The chunk manager's state is taken only when its frame is current, and the ripple continues
    // only if that state is the active scene itself.
    Camera plane = override.isFrameCurrent(GameClient.frameTick)
                ? override.currentState
                : GameClient.activeScene;
    if (plane != null && plane == GameClient.activeScene) {
      int vertex = model.getTopVertex();
      // A model with no valid top vertex, for example a negative index, adds nothing.
      if (vertex >= 0 && vertex < model.vertexCount) {
        long nowMs = System.nanoTime() / 1000000L;
        int angle = orientation & 2047;
        float sin = TextureRaster.sinTable[angle] / 65536.0F;
        float cos = TextureRaster.cosTable[angle] / 65536.0F;
        float localX = model.vertexX[vertex] * scaleX;
        float localZ = model.vertexZ[vertex] * scaleZ;
        // The top vertex is scaled, turned about the vertical axis by the orientation, and offset
        // by x and z. The player's worldY is the second ground axis for the distance test.
        float worldX = localZ * sin + (localX * cos + x);
        float worldZ = z + localZ * cos - localX * sin;
        Player player = GameClient.localPlayer;
        if (player != null
            && !(Math.abs(worldX - player.worldX) > 1536.0F)
            && !(Math.abs(worldZ - GameClient.localPlayer.worldY) > 1536.0F)) {
          WaterRegistry registry = plane.water;
          boolean throttled;
          synchronized(registry) {
            if (registry.paused || GameClient.specialEffectsLevel <= 0) {
              return;
            }

            // Pruning runs under the registry lock on every call that gets this far, before the
            // cache lookup.
            registry.pruneRipples(nowMs);
            Long lastEmit = (Long)registry.expiringCache.get(emitterKey);
            oftenState: {
              // A key seen for the first time is stored with a time pushed back by emitterKey mod
              // 750 and does not emit now. Key 1600 at time 10000 stores 10000 - 100 = 9900 and
              // first emits at 10650. While the cache holds 512 entries, new keys are not stored
              // and keep returning here without emitting.
              if (lastEmit == null) {
                if (registry.expiringCache.size() < 512) {
                  registry.expiringCache.put(
                      emitterKey, nowMs - Math.floorMod(emitterKey, 750L)
                          );
                }

                throttled = true;
                break oftenState;
              }

              if (nowMs - lastEmit >= 750L) {
                registry.expiringCache.put(emitterKey, nowMs);
                throttled = false;
                break oftenState;
              }

              throttled = true;
            }
          }

          if (throttled) {
            return;
          } else {
            WaterRegistry queue = plane.water;
            // baseX and baseY are scaled by 128 and added to the horizontal position. The height
            // is the scaled vertex Y plus y, with no base offset.
            float effectX = GameClient.baseX * 128.0F + worldX;
            float effectY = model.vertexY[vertex] * scaleY + y;
            float effectZ = GameClient.baseY * 128.0F + worldZ;
            float extent;
            // The extent is half the smaller horizontal span over faces whose type is not 0, kept
            // within 8..192. Spans of 100 by 60 give 30. With no such face, the span is negative
            // infinity and the result is 8.
            if (model.boneIdsA != null && model.faceVertexA != null) {
              float minX = Float.MAX_VALUE;
              float minZ = Float.MAX_VALUE;
              float maxX = -Float.MAX_VALUE;
              float maxZ = -Float.MAX_VALUE;

              int face;
              for (face = 0; face < model.triangleCount; face++) {
                if (model.getFaceType(face) != 0) {
                  int[] corners = new int[]{
                      model.faceVertexA[face], model.faceVertexB[face], model.faceVertexC[face]
                  };

                  for (int corner :
                       corners) {
                    minX = Math.min(minX, model.vertexX[corner]);
                    maxX = Math.max(maxX, model.vertexX[corner]);
                    minZ = Math.min(minZ, model.vertexZ[corner]);
                    maxZ = Math.max(maxZ, model.vertexZ[corner]);
                  }
                }
              }

              extent = Math.max(8.0F,
                               Math.min(192.0F, Math.min(maxX - minX, maxZ - minZ) * 0.5F)
                  );
            } else {
              extent = 8.0F;
            }

            // Absolute scales keep the radius positive for mirrored models. A scale of 2 on a
            // 30-unit extent gives 60.
            float radius = Math.min(Math.abs(scaleX), Math.abs(scaleZ)) * extent;
            model.getTopVertex();
            long sampleOwner;
            // A model without baked data passes owner 0 instead of ownerKey.
            if (!model.hasBakedData) {
              sampleOwner = 0L;
            } else {
              sampleOwner = ownerKey;
            }

            // The lock is taken again because pausing or the effects level may have changed since
            // the throttle check.
            synchronized(queue) {
              if (!queue.paused && GameClient.specialEffectsLevel > 0) {
                queue.addRipple(
                    new TerrainPatch(effectX,
                                           effectY,
                                           effectZ,
                                           kind,
                                           nowMs,
                                           radius,
                                           0.09F,
                                           true,
                                           sampleOwner,
                                           flags)
                        );
              }
            }
          }
        }
      }
    }
  }

  /**
   * Applies the same marker tests as addObjectOutline but passes true as the last argument and
   * ignores the showMarkers bits. A marked definition wins first, then the type decides, and any
   * type other than 1 or 2 is treated as scenery.
   */
  public static boolean isInRange(int id, int x, int y, int markId, int index, int type) {
    if (markId > 0 && MarkerState.isDefinitionMarked(markId, true)) {
      return true;
    } else if (type == 1) {
      return MarkerState.isPlayerMarked(GameClient.entityAt(index), true);
    } else if (type == 2) {
      return MarkerState.isNpcMarked(GameClient.getNpcBySlot(index), true);
    } else {
      return id > 0 && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE ? MarkerState.isAnySceneryMarked(id, x, y, true) : false;
    }
  }

	/**
	 * Folds in id, num, the tileKey result and state with the FNV prime. An id of 0 starts from
	 * the offset basis instead.
	 */
	public static long mixHash(long id, long num, int seed1, int seed2, int hash, int state) {
		// num is folded in directly and also serves as the owner key for tileKey. The final check
		// keeps 0 free, so 1 takes its place.
		long h = id != 0L ? id : 1469598103934665603L;
		h = (h ^ num) * 1099511628211L;
		h = (h ^ TerrainRenderer.tileKey(num, seed1, seed2, hash)) * 1099511628211L;
		h = (h ^ (long) state) * 1099511628211L;
		return h == 0L ? 1L : h;
	}

	public static long computeBatchKey(TerrainRenderState obj) {
		// Kinds 1 and 2 are keyed by their entity id alone, so a model change does not alter their
		// key.
		if (obj.kind == 1 || obj.kind == 2) {
			return entityKey(obj.kind, obj.entityId);
		}
		// The layer index is XORed in after tileKey and mixed with one more multiply by the FNV
		// prime.
		long key = tileKey(obj.modelHash, obj.gridWidth, obj.gridHeight, obj.gridDepth) ^ obj.layerIndex;
		key *= 1099511628211L;

		// A zero key falls back to startTime, then to 1, so the result is never zero.
		return key != 0L ? key : (obj.startTime != 0L ? obj.startTime : 1L);
	}

	/**
	 * Requests the given textures from the atlas they belong to. For any other atlas of the current
	 * context the request is skipped when every texture is bound and none of them needs a refresh.
	 */
	public static void invalidateRegions(Generation store, int[] textureIndex) {
		if (store == null || textureIndex == null || textureIndex.length == 0)
			return;
		// The wall-first atlas and floorAtlases[3] always get the request, with no residency
		// check.
		if (store == TerrainAtlas.wallFirstAtlas) {
			store.ensureLayers(textureIndex);
			return;
		}
		Generation otherStore = TerrainAtlas.floorAtlases[3];
		if (store == otherStore) {
			if (otherStore != null)
				otherStore.ensureLayers(textureIndex);
			return;
		}
		// The skip check runs only for an atlas of the current context that has a texture and a
		// non-zero capacity; any other atlas is always asked. A negative normalized id never
		// prevents the skip.
		if (store.contextId == Generation.currentContextId() && store.atlasTexture != 0 && store.layerCapacity != 0) {
			boolean allBound = true;
			for (int bi = 0; bi < textureIndex.length; bi++) {
				int bind = Generation.normalizeKey(textureIndex[bi]);
				// An id blocks the skip when it is not resident, or when it is marked for upload
				// and either it is not deferred and a fetcher exists, or it is not 65535 and is
				// dynamic, already rasterised, or present in asset archive 5.
				if (bind >= 0 && !store.residentEntries.containsKey(bind)
						|| bind >= 0 && store.needsUpload.contains(bind)
						&& (!store.deferredDecodes.contains(bind) && TextureDefinition.fetcher != null
						|| bind != 65535 && (TextureDefinition.isDynamic(bind)
						|| TextureRaster.isTextureCached(bind)
						|| AssetStore.instance != null && AssetStore.instance.hasFile(5, bind)))) {
					allBound = false;
					break;
				}
			}
			if (allBound)
				return;
		}
		store.ensureLayers(textureIndex);
	}

	/** True when {@code snap} still matches {@link TextureRaster}' readiness and the atlas state. */
	public static boolean isCacheValid(CacheKey snap) {
		// The checks run in this order: completeness, the high-detail flag, the atlas generation
		// counter, the revision, then each texture's layer. The first mismatch marks the snapshot
		// stale.
		if (!snap.complete) return false;
		if (snap.flagged != TextureRaster.highDetail) return false;
		Generation atlas = TerrainAtlas.wallFirstAtlas;
		if (snap.hash != atlas.generation.get()) {
			return false;
		}
		if (snap.revision != atlas.revision) {
			return false;
		}
		if (!sameTiles(snap.signatureA, snap.signatureB)) {
			return false;
		}
		return true;
	}

	public static boolean sameTiles(int[] value, int[] key) {
		// A null or empty id list matches whatever key holds. Otherwise each id's current layer in
		// the wall-first atlas must equal the stored layer at the same index.
		if (value == null || value.length == 0)
			return true;
		if (key == null || key.length != value.length)
			return false;
		Generation var = TerrainAtlas.wallFirstAtlas;
		for (int x = 0; x < value.length; ++x) {
			if (var.layerIndexOf(value[x]) != key[x])
				return false;
		}
		return true;
	}

  public static float clampFloat(float v, float lo, float hi) {
    // Returns lo below the range and hi above it; a NaN v fails both tests and comes back
    // unchanged.
    if (v < lo) {
      return lo;
    }
    if (v > hi) {
      return hi;
    }
    return v;
  }

    /**
     * Maps a tile level onto the context's level table; 0 when the context has no levels.
     */
    public static int clampLevel(int level, Camera context) {
        // A null heights array counts as no levels and returns 0 without calling StringUtil.clamp;
        // context itself must be non-null.
        int levelCount = context.heights != null ? context.heights.length : 0;
        return levelCount > 0 ? StringUtil.clamp(levelCount, 1, level, 0) : 0;
    }
}
