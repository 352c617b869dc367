package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;
import app.client.GameClient;
import app.client.MarkerState;
import app.client.Model;
import app.buffer.ByteBuffer2;
import app.buffer.FloatArrayBuilder;
import collections.IndexCollector;
import app.buffer.OffsetTable;
import collections.ValueIterator;
import com.badlogic.gdx.utils.BufferUtils;
import entity.Player;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import mesh.MeshBuffer;
import app.loop.TextureRaster;
import app.render.Plane;
import gfx.buffer.RenderBatch;

/**
 * Shared render state, counters and scratch collections, all held in static fields.
 */
public abstract class TerrainRenderer {
  public static TerrainShader activeShader;

  public static volatile int currentFrame;

  public static int alphaSerial;

  public static volatile int areaWarmupStage;

  public static volatile int areaSourceCount;

  public static volatile int generation;

  public static int detailLevel;

  public static volatile long completedStamp;

  public static long bufferLookups;

  public static volatile int warmedAreaCount;

  public static long lastCleanupMs;

  public static volatile int effectCount;

  public static int warmupClockStage;

  public static long bakeBudgetTimerStart;

  public static volatile int pendingUploads;

  public static long bakeBudgetTimerEnd;

  public static volatile int visibleAreaCount;

  public static volatile int drawCallCount;

  public static long batchedDraws;

  public static volatile int uploadedMeshCount;

  public static long lastUploadMs;

  public static final HashMap bufferMap = new HashMap();

  public static final HashSet activeSet2 = new HashSet();

  public static final ConcurrentHashMap.KeySetView activeKeys =
      ConcurrentHashMap.newKeySet();

  public static final ByteBuffer2 scratchBuffer = new ByteBuffer2(128, false);

  public static final ArrayList scratchList = new ArrayList(8);

  public static final IndexCollector drawBuffer = new IndexCollector();

  public static volatile float renderScale = 1.0F;

  /**
   * Checks each area mesh's vertex data against the bound GPU buffer and against a rebuild from
   * its source models, then prints counts. It issues GL calls, so it must run on the thread that
   * owns the GL context.
   */
  public static void auditModelTextures() {
    Player player = GameClient.localPlayer;
    System.out.println(
        "[ModelTextureAudit] base=("
            + GameClient.baseX
            + ","
            + GameClient.baseY
            + ") player=("
            + ((player == null) ? -1 : player.x)
            + ","
            + ((player != null) ? player.y : -1)
            + ") camera=("
            + Plane.cameraX
            + ","
            + Plane.cameraY
            + ","
            + Plane.cameraZ
            + ") "
            + statsSummary());
    // Without a shader program or an offset table, only the header line above is printed.
    TerrainShader shader = activeShader;
    if (shader == null || shader.program() == null)
      return;
    RenderBatch program = activeShader.program();
    if (OffsetTable.current == null || program == null)
      return;
    ArrayList meshes = new ArrayList();
    // Owners are copied under the lock so that the slow GL readback below runs without holding it.
    synchronized (StaticAreaMesh.LOCK) {
      ValueIterator areas;
      for (areas = StaticAreaMesh.areaBuckets.values(); areas.hasNext();) {
        StaticAreaMesh owner = ((TerrainArea)areas.next()).owner;
        if (owner != null) meshes.add(owner);
      }
    }
    // Sorting before the 512 cap decides which meshes are inspected when more are available.
    meshes.sort(new MeshComparator(0));
    IntBuffer query = BufferUtils.newIntBuffer(1);
    // Bindings saved here are restored once the audit ends.
    int[] bindingTargets = {34229, 34964, 36662};
    // savedBindings[i] belongs to bindingTargets[i], and the restore in the outer finally depends
    // on that pairing.
    int[] savedBindings = new int[bindingTargets.length];
    for (int i = 0; i < bindingTargets.length; i++) {
      query.clear();
      GLES20.glGetIntegerv(bindingTargets[i], query);
      savedBindings[i] = query.get(0);
    }
    long startNanos = System.nanoTime();
    FloatArrayBuilder expected = new FloatArrayBuilder(16);
    int inspected = 0;
    int gpuDifferences = 0;
    int sourceDifferences = 0;
    int unreadable = 0;
    try {
      Iterator iterator = meshes.iterator();
      while (iterator.hasNext()) {
        StaticAreaMesh areaMesh = (StaticAreaMesh)iterator.next();
        if (inspected >= 512) {
          break;
        }
        MeshBuffer meshBuffer = areaMesh.gpuMesh;
        FloatBuffer vertices = meshBuffer.vertices.getBuffer(false);
        // Each vertex is 15 floats, so differences are counted per component: float 31 falls in
        // slot 31 % 15 = 1.
        int[] gpuDiff = new int[15];
        int[] sourceDiff = new int[15];
        boolean mapped = false;
        boolean finished = false;
        try {
          try {
            // The mesh is bound first so that the attribute query reports this mesh's buffer.
            meshBuffer.bind(program);
            query.clear();
            int location = program.attributeLocation("a_pos");
            GLES20.glGetVertexAttribiv(location, 34975, query);
            GLES20.glBindBuffer(36662, query.get(0));
            query.clear();
            GLES20.glGetBufferParameteriv(36662,
                34660, query);
            // The buffer size is in bytes and each float is 4 bytes, so 1500 floats must give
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
                    36662, 0, vertices.limit() * 4, 1);
            // A non-null mapping is recorded before the type check, so the finally block unmaps it
            // even when the check throws.
            mapped = mappedBuffer != null;
            if (!(mappedBuffer instanceof ByteBuffer)) {
              throw new IllegalStateException(
                  "vertex readback unavailable");
            }
            // Native order makes getInt match floatToRawIntBits. Raw bits also compare NaN and
            // -0.0 exactly.
            ByteBuffer gpuBytes =
                ((ByteBuffer)mappedBuffer).order(
                    ByteOrder.nativeOrder());
            for (int i = 0; i < vertices.limit(); i++) {
              if (gpuBytes.getInt(i * 4) != Float.floatToRawIntBits(vertices.get(i))) {
                gpuDiff[i % 15]++;
              }
            }

            // Rebuild the vertices from the source models for comparison.
            expected.size = 0;
            TerrainMeshDescriptor[] descriptors =
                areaMesh.descriptors;
            int count = descriptors.length;
            for (int i = 0; i < count; i++) {
              TerrainMeshDescriptor descriptor =
                  descriptors[i];
              // X and Z are rebuilt relative to the mesh base, while Y stays absolute.
              MeshBuilder.appendModel(expected,
                  descriptor.model,
                  descriptor.x
                      - areaMesh
                          .baseX,
                  descriptor.y,
                  descriptor.z
                      - areaMesh
                          .baseZ,
                  descriptor.orientation,
                  EventBus.options,
                  areaMesh.textured,
                  null,
                  descriptor.tag);
            }

            // The last float of each 15-float vertex is not compared with the source.
            for (int i = 0;
                 i < Math.min(vertices.limit(), expected.size);
                 i++) {
              if (i % 15 != 14 && Float.floatToRawIntBits(vertices.get(i)) != Float.floatToRawIntBits(expected.items[i])) {
                sourceDiff[i % 15]++;
              }
            }

            // A size mismatch alone marks the source as different, even when every compared float
            // matches.
            boolean sourceDiffers = vertices.limit() != expected.size;
            boolean gpuDiffers = false;

            for (int i = 0; i < 15; i++) {
              gpuDiffers |= gpuDiff[i] != 0;
              sourceDiffers |= sourceDiff[i] != 0;
            }

            if (gpuDiffers) {
              gpuDifferences++;
            }

            if (sourceDiffers) {
              sourceDifferences++;
            }

            if (gpuDiffers || sourceDiffers) {
              System.out.println(
                          "[ModelTextureAudit] mesh origin=("
                              + areaMesh.originX
                              + ","
                              + areaMesh.originY
                              + ") plane="
                              + areaMesh.plane
                              + " textured="
                              + areaMesh.textured
                              + " repaired="
                              + areaMesh.repaired
                              + " sizes="
                              + vertices.limit()
                              + "/"
                              + expected.size
                              + " gpuDiff="
                              + Arrays.toString(gpuDiff)
                              + " sourceDiff="
                              + Arrays.toString(sourceDiff)
                              + " materials="
                              + Arrays.toString(areaMesh.materials)
                              + " layers="
                              + Arrays.toString(areaMesh.layers));
            }
          } catch (RuntimeException error) {
            // Any runtime failure, such as a size mismatch or a missing readback, skips only this
            // mesh.
            unreadable++;
            System.out.println(
                "[ModelTextureAudit] mesh unreadable origin=("
                    + areaMesh.originX
                    + ","
                    + areaMesh.originY
                    + ") error="
                    + error);
          }
          // This is reached after the catch too, so finished stays false only when an Error
          // escapes.
          finished = true;
        } finally {
          // The unmap call is evaluated before finished, so a mapped buffer is always unmapped. A
          // failed unmap counts as unreadable only when the body completed.
          if (mapped
              && !GLES30.glUnmapBuffer(
                  36662)
              && finished) {
            unreadable++;
          }
          meshBuffer.unbind(program);
        }
        // Unreadable meshes still count toward the 512 cap.
        inspected++;
      }
    } finally {
      GLES20.glBindBuffer(36662, savedBindings[2]);
      GLES30.glBindVertexArray(savedBindings[0]);
      GLES20.glBindBuffer(34962, savedBindings[1]);
    }

    // glGetError returns one recorded error flag, which may come from before the audit.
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
   * Queues an effect sample at the model's anchor vertex. This happens only on the current plane,
   * within 1536 units of the local player on each axis, and at most once per 750 ms per
   * emitterKey.
   */
  public static void queueTerrainEffect(
      Model model,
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
    // effectLevel is checked again under each lock because it can change in between.
    if (GameClient.effectLevel <= 0) {
      return;
    }

    PlaneOverride override = EventBus.planeOverride;
    Plane plane = override.isActive(currentFrame)
                ? override.plane
                : GameClient.currentPlane;
    // When an override plane is active for this frame, it must also be the current plane or
    // nothing is queued.
    if (plane != null && plane == GameClient.currentPlane) {
      int vertex = model.anchorVertex();
      if (vertex >= 0 && vertex < model.vertexCount) {
        long nowMs = System.nanoTime() / 1000000L;
        // The angle is masked to 0..2047, and the tables are fixed point over 65536, so 65536
        // gives 1.0.
        int angle = orientation & 2047;
        float sin = TextureRaster.sinTable[angle] / 65536.0F;
        float cos = TextureRaster.cosTable[angle] / 65536.0F;
        float localX = model.verticesX[vertex] * scaleX;
        float localZ = model.vertexZ(vertex) * scaleZ;
        // Local X/Z are rotated by the orientation, then offset by x/z.
        float worldX = localZ * sin + (localX * cos + x);
        float worldZ = z + localZ * cos - localX * sin;
        Player player = GameClient.localPlayer;
        if (player != null
            && !(Math.abs(worldX - player.x) > 1536.0F)
            && !(Math.abs(worldZ - GameClient.localPlayer.y) > 1536.0F)) {
          WaterRegistry registry = plane.effects;
          boolean throttled;
          synchronized(registry) {
            if (registry.closed || GameClient.effectLevel <= 0) {
              return;
            }

            registry.prune(nowMs);
            Long lastEmit = (Long)registry.lastEmitMs.get(emitterKey);
            oftenState: {
              // A new emitter never fires on first sight. It is backdated by floorMod(key, 750),
              // which is 0..749 even for negative keys, to stagger first emissions. Key 1000
              // backdates 250 ms, so it fires 500 ms later at the earliest. Once 512 keys are
              // stored, unseen keys are never stored and never fire.
              if (lastEmit == null) {
                if (registry.lastEmitMs.size() < 512) {
                  registry.lastEmitMs.put(
                      emitterKey, nowMs - Math.floorMod(emitterKey, 750L)
                          );
                }

                throttled = true;
                break oftenState;
              }

              if (nowMs - lastEmit >= 750L) {
                registry.lastEmitMs.put(emitterKey, nowMs);
                throttled = false;
                break oftenState;
              }

              throttled = true;
            }
          }

          if (throttled) {
            return;
          } else {
            WaterRegistry queue = plane.effects;
            // Base coordinates are scaled by 128 into world units: baseX 50 gives 6400.
            float effectX = GameClient.baseX * 128.0F + worldX;
            float effectY = model.vertexY(vertex) * scaleY + y;
            float effectZ = GameClient.baseY * 128.0F + worldZ;
            float extent;
            if (model.faceData != null && model.faceVertexA != null) {
              // If no face has a nonzero mask, the bounds stay at the extremes, the span becomes
              // negative infinity, and the extent clamps to 8.
              float minX = 3.4028235E38F;
              float minZ = 3.4028235E38F;
              float maxX = -3.4028235E38F;
              float maxZ = -3.4028235E38F;

              int face;
              for (face = 0; face < model.faceCount; face++) {
                if (model.faceMask(face) != 0) {
                  int[] corners = new int[]{
                      model.faceVertexA[face], model.faceVertexB[face], model.faceVertexC[face]
                  };

                  for (int corner :
                       corners) {
                    minX = Math.min(minX, model.verticesX[corner]);
                    maxX = Math.max(maxX, model.verticesX[corner]);
                    minZ = Math.min(minZ, model.vertexZ(corner));
                    maxZ = Math.max(maxZ, model.vertexZ(corner));
                  }
                }
              }

              // The extent is half the smaller span, clamped to 8..192. Spans of 100 and 300 give
              // 50.
              extent = Math.max(8.0F,
                               Math.min(192.0F, Math.min(maxX - minX, maxZ - minZ) * 0.5F)
                  );
            } else {
              extent = 8.0F;
            }

            // Absolute scales keep the radius positive for mirrored models.
            float radius = Math.min(Math.abs(scaleX), Math.abs(scaleZ)) * extent;
            model.anchorVertex();
            long sampleOwner;
            if (!model.keyed) {
              sampleOwner = 0L;
            } else {
              sampleOwner = ownerKey;
            }

            // The registry may have closed since the throttle lock was released.
            synchronized(queue) {
              if (!queue.closed && GameClient.effectLevel > 0) {
                queue.add(
                    new TerrainSample(effectX,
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
   * True when markId is positive and marked. Otherwise type 1 checks the entity at index, type 2
   * checks the actor at index, and any other type checks the tile. Integer.MIN_VALUE for x or y,
   * or an id of 0 or less, gives false.
   */
  public static boolean isInRange(int id, int x, int y, int markId, int index, int type) {
    if (markId > 0 && MarkerState.isMarked(markId, true)) {
      return true;
    } else if (type == 1) {
      return MarkerState.isMarkedEntity(GameClient.entityAt(index), true);
    } else if (type == 2) {
      return MarkerState.isMarkedActor(GameClient.actorAt(index), true);
    } else {
      return id > 0 && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE ? MarkerState.isMarkedAt(id, x, y, true) : false;
    }
  }
}
