package com.alrevia.obmedex.client.render.terrain;

import codec.Decoder;
import app.passkey.StringCodes;
import collect.IndexCollector;
import collect.IndexIterator;
import collect.LongList;
import collect.LongMap;
import collect.LongMapEntry;
import collect.LongMapIterator;
import collect.VertexWriter;
import com.badlogic.gdx.math.Matrix4;
import app.decode.DecoderState;
import anim.cache.Animable;
import effects.ParticlePool;
import app.client.ModelInstance;
import engine.RenderSettings;
import engine.TerrainLevel;
import app.entity.Mobile;
import geometry.Point3;
import gpu.GpuBuffer;
import app.animation.baked.BakedFrame;
import keyframe.QuadSample;
import maritime.Contact;
import maritime.MaritimeModel;
import maritime.Ship;
import snow.ParticleEmitter;
import particles.ParticleSystem;
import app.loop.TextureRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import world.TerrainData;
import app.render.TerrainSection;
import app.render.TerrainSectionGroup;

public abstract class TerrainRenderer {
   public static Decoder currentBatch;
   public static volatile int pendingUploads;
   public static int collisionCount;
   public static int bakeCount;
   public static int lastPlane;
   public static volatile int visiblePieceCount;
   public static int cullMinX;
   public static int cullMinY;
   public static int cullMaxX;
   public static boolean shadowsEnabled;
   public static int cullMaxY;
   public static TerrainNode rootNode;
   public static int cullMinZ;
   public static int cullMaxZ;
   public static int viewportX;
   public static int viewportY;
   public static int viewportWidth;
   public static int viewportHeight;
   public static int cameraTileX;
   public static int cameraTileY;
   public static GpuBuffer scratchPool;
   public static int cameraTileZ;
   public static volatile int currentFrame;
   public static volatile int drawnPieceCount;
   public static volatile int culledPieceCount;
   public static volatile int staticPieceCount;
   public static volatile int dynamicPieceCount;
   public static volatile long lastBuildNanos;
   public static int lastDrawCount;
   public static volatile long lastUploadNanos;
   public static volatile int rebuiltPieceCount;
   public static volatile long lastPurgeNanos;
   public static long frameStartNanos;
   public static volatile int queuedPieceCount;
   public static long buildStartNanos;
   public static volatile int shadowPieceCount;
   public static volatile int overlayPieceCount;
   public static volatile int lightPieceCount;
   public static volatile int meshCount;
   public static volatile int vertexCount;
   public static volatile int batchCount;
   public static volatile int gridHeight;
   public static volatile int gridDepth;
   public static TerrainData terrainData;
   public static volatile int triangleCount;
   public static volatile int batchDrawCount;
   public static volatile int textureBindCount;
   public static volatile int shaderSwitchCount;
   public static volatile boolean rebuildRequested;
   public static volatile boolean uploadRequested;
   public static int frameCounter2;
   public static volatile int skippedPieceCount;
   public static final int[] detailLevels = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
   public static final int[] debugColors = {11579568, 14230016, 14352296, 16776872, 52428, 16758913, 11056127};
   public static volatile int activeBufferLimit = PieceBuffer.initialLimit;
   public static volatile int lastRegionId = Integer.MIN_VALUE;
   public static volatile FrameSnapshot currentSnapshot = new FrameSnapshot(0L, null, null, new ArrayList<>(0), new int[0]);
   public static final ArrayList batchList = new ArrayList<>(2048);
   public static final HashSet dirtyPieceSet = new HashSet<>();
   public static final IndexCollector activeIndices = new IndexCollector();
   public static boolean buildDirty = true;
   public static long lastRegionKey = Long.MIN_VALUE;
   public static int anchorX = Integer.MIN_VALUE;
   public static int anchorY = Integer.MIN_VALUE;
   public static int anchorZ = Integer.MIN_VALUE;
   public static float maxDistance = 512.0F;
   public static final Matrix4 viewMatrix = new Matrix4();
   public static final Matrix4 projectionMatrix = new Matrix4();
   public static final Matrix4 combinedMatrix = new Matrix4();
   public static final VertexWriter opaqueVertices = new VertexWriter(5760);
   public static final VertexWriter translucentVertices = new VertexWriter(5760);
   public static final HashSet visibleKeys = new HashSet<>();
   public static final Matrix4 lightMatrix = new Matrix4();
   public static final IdentityHashMap pieceCache = new IdentityHashMap<>();
   public static int lastLightLevel = Integer.MIN_VALUE;
   public static final float[] scratchFloats = new float[128];
   public static final ConcurrentHashMap.KeySetView pendingRegions = ConcurrentHashMap.newKeySet();
   public static final ParticlePool particlePool = new ParticlePool();
   public static final ParticleSystem particleSystem = new ParticleSystem(TerrainRenderer.particlePool);
   public static final LongMap particleMap = new LongMap(512);
   public static final LongList scratchBuffer = new LongList(128, false);
   public static final Point3 particlePos = new Point3();
   public static final ArrayList passList = new ArrayList<>(8);
   public static final IndexCollector pendingIndices = new IndexCollector();
   public static volatile int lastCameraPlane = Integer.MIN_VALUE;
   public static volatile float fadeSpeed = 1.0F;

   /**
    * This does nothing unless forLight is set and the piece has a buffer. Static meshes are
    * batched first, and animated descriptors are then drawn as an overlay.
    */
   public static void renderPieces(RenderPiece piece, boolean forLight) {
      if (forLight && piece.buffer != null) {
         float alpha = clampFloat(piece.blendRate, 0.0F, 1.0F);
         PieceBuffer source = piece.buffer;
         int drawIndex = 0;
         if (RenderSettings.batchDrawLimit > 0) {
            int pieceLayer = piece.clipBottom;
            // Integer.MIN_VALUE marks an unset clip, and the default layer is used in its place.
            if (pieceLayer == Integer.MIN_VALUE) {
               pieceLayer = defaultLayer();
            }

            TerrainBatch bucket = new TerrainBatch(piece, pieceLayer);
            if (source.hasBuffers) {
               for (TerrainMeshDescriptor group : source.meshes) {
                  IndexCollector excluded = source.excludedKeys;
                  // Meshes whose layer is in the excluded set, or whose material has no geometry,
                  // are skipped.
                  if ((excluded == null || !excluded.contains(group.layer)) && group.material.hasGeometry()) {
                     bucket.draw(group.hash, group.material, group.originX, group.originY, group.originZ, group.sizeX, group.layer);
                  }
               }
            }
         }

         if (!RenderSettings.overlayEnabled) {
            return;
         }

         TerrainOverlayDrawer overlayRenderer = new TerrainOverlayDrawer(alpha, piece);
         TerrainMeshDescriptor[] groups;
         int groupCount;
         // copy the animated descriptors while holding the lock, draw them after releasing it
         synchronized (PieceBuffer.bucketLock) {
            MeshBucket meshBucket = (MeshBucket) PieceBuffer.bucketsById.get(source.id);
            if (meshBucket == null || meshBucket.descriptors.isEmpty()) {
               return;
            }

            groups = null;
            groupCount = 0;
            for (int index = 0; index < meshBucket.descriptors.size(); index++) {
               TerrainMeshDescriptor group = (TerrainMeshDescriptor) meshBucket.descriptors.get(index);
               if (group != null) {
                  TerrainLevel material = group.material;
                  if (material != null && material.isAnimated()) {
                     if (groups == null) {
                        // The array is sized to the full descriptor count, so groupCount can never
                        // pass its length.
                        groups = new TerrainMeshDescriptor[Math.max(1, meshBucket.descriptors.size())];
                     }

                     groups[groupCount] = group;
                     groupCount++;
                  }
               }
            }
         }

         for (; drawIndex < groupCount; drawIndex++) {
            TerrainMeshDescriptor group = groups[drawIndex];
            long key = group.hash;
            TerrainLevel face = group.material;
            overlayRenderer.draw(group.originX, group.originY, group.originZ, group.sizeX, key, face);
         }
      }
   }

   /**
    * Pieces without a full position go to others. The rest are grouped by render key, and order
    * records each key the first time it is seen across calls that share seen.
    */
   public static void sortPieces(ArrayList pieces, LongMap groups, ArrayList others, LongList order, LongMap seen) {
      if (pieces.isEmpty()) {
         return;
      }

      for (int index = 0; index < pieces.size(); ++index) {
         RenderPiece piece = (RenderPiece) pieces.get(index);
         if (piece != null) {
            if (!hasFullPosition(piece)) {
               others.add(piece);
            } else {
               long key = packRenderKey(piece);
               ArrayList group = (ArrayList) groups.get(key);
               if (group == null) {
                  group = new ArrayList<>();
                  groups.put(key, group);
               }

               group.add(piece);
               if (!seen.containsKey(key)) {
                  seen.put(key, Boolean.TRUE);
                  order.add(key);
               }
            }
         }
      }
   }

   public static void emitParticles(TerrainLevel texture, int baseX, int baseY, int depth, int angle, float scaleX, float scaleY, float scaleZ, float brightness, long cacheKey, RenderPiece piece) {
      if (texture != null && texture.isAnimated()) {
         int frameId = currentFrame;
         LongMap registry = TerrainRenderer.particleMap;
         ScratchBuffers bucket = (ScratchBuffers) registry.get(cacheKey);
         if (bucket == null) {
            bucket = new ScratchBuffers();
            registry.put(cacheKey, bucket);
         }

         // This runs at most once per frame for each cache key. lastX guards the current frame and
         // lastY records the last touch used by the stale sweep.
         if (bucket.lastX == frameId) {
            return;
         }

         bucket.lastX = frameId;
         bucket.lastY = frameId;
         int entries = registry.size;
         int count = 0;
         // drop buffers that have not been touched for 9216 frames
         if (entries != 0 && (entries >= 4096 || (frameId & 63) == 0)) {
            LongList stale = scratchBuffer;
            // This is a shared scratch list, so it is emptied on each use instead of being
            // allocated.
            stale.size = 0;
            LongMapIterator iterator = registry.iterator();
            while (iterator.hasNext()) {
               LongMapEntry entry = (LongMapEntry) iterator.next();
               ScratchBuffers old = (ScratchBuffers) entry.value;
               // Null entries and entries older than 9216 frames are collected here. They are
               // removed after iteration ends so the map is not changed under its iterator.
               if (old != null && frameId - old.lastY <= 9216) {
                  continue;
               }

               stale.add(entry.key);
            }

            for (int index = 0; index < stale.size; index++) {
               registry.remove(stale.get(index));
            }
         }

         float fade = fadeSpeed;
         boolean rotatePoints = piece != null && piece.lightmap != null;
         // Addition binds tighter than the mask, so the sum wraps into the 2048-entry tables, for
         // example 2040 + 20 gives 12.
         int angleValue = angle + (rotatePoints ? piece.layer : 0) & 2047;
         boolean hasRotation = angleValue != 0;
         float sin = hasRotation ? TextureRaster.sinTable[angleValue] : 0.0F;
         // With no rotation the cosine is 65536, which is 1.0 in the tables' 16.16 format, and the
         // sine is 0.
         float cos = hasRotation ? TextureRaster.cosTable[angleValue] : 65536.0F;
         for (Map.Entry mapping : (Set<Map.Entry>) texture.tileMap.entrySet()) {
            int offset = (Integer) mapping.getKey();
            int id = (Integer) mapping.getValue();
            if (offset >= 0 && offset < texture.tileCount && id >= 0) {
               ParticleEmitter[] emitters = ParticleEmitter.emitters;
               QuadSample pivotSample = null;
               ParticleEmitter emitter;
               if (emitters != null && id >= 0 && id < emitters.length) {
                  emitter = emitters[id];
               } else {
                  emitter = null;
               }

               if (emitter != null) {
                  int next = count + 1;
                  bucket.ensureCapacity(next);
                  int[] owners = bucket.owners;
                  // Slots are matched by position in this loop. When a slot now holds a different
                  // tile offset or emitter, its weight is reset so leftover spawn credit does not
                  // pass to another emitter.
                  if (owners[count] != offset || bucket.slots[count] != id) {
                     bucket.weights[count] = 0.0F;
                     owners[count] = offset;
                     bucket.slots[count] = id;
                  }

                  float localX = texture.offsetX[offset];
                  float localY = texture.offsetY(offset);
                  float localZ = texture.offsetZ(offset);
                  BakedFrame frame;
                  float opacity;
                  if (piece != null && (frame = piece.transform) != null) {
                     QuadSample sample = frame.findQuad(offset);
                     if (sample == null) {
                        continue;
                     }

                     BakedFrame pivot = piece.pivot;
                     if (pivot != null) {
                        pivotSample = pivot.findQuad(offset);
                     }

                     float t;
                     // The transform sample is blended toward the pivot sample by piece.rotation.
                     // The blend factor is 0 when there is no pivot sample or either sample is
                     // blocked.
                     if (pivotSample != null && !sample.isBlocked && !pivotSample.isBlocked) {
                        t = piece.rotation;
                     } else {
                        t = 0.0F;
                     }

                     float sampleX = sample.sampleX;
                     localX = sampleX + (pivotSample == null ? 0.0F : (pivotSample.sampleX - sampleX) * t);
                     float sampleY = sample.sampleY;
                     localY = (pivotSample == null ? 0.0F : (pivotSample.sampleY - sampleY) * t) + sampleY;
                     float sampleZ = sample.sampleZ;
                     localZ = (pivotSample == null ? 0.0F : (pivotSample.sampleZ - sampleZ) * t) + sampleZ;
                     float sampleW = sample.sampleW;
                     opacity = sampleW + (pivotSample == null ? 0.0F : (pivotSample.sampleW - sampleW) * t);
                  } else {
                     opacity = 1.0F;
                  }

                  float px = localX * scaleX;
                  float py = localY * scaleY;
                  float pz = localZ * scaleZ;
                  if (rotatePoints) {
                     // This rotates in the y/z plane, with the table values divided by 65536 to
                     // give plain floats.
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
                     // This rotates in the x/z plane, scaling the fixed-point table values the
                     // same way as the line above.
                     pz = (pz * cos - px * sin) * 1.5258789e-05F;
                     px = rotatedX;
                  }

                  float rate = bucket.distances[count] = emitter.speed;
                  float[] weights = bucket.weights;
                  float previous = weights[count];
                  // The random factor runs from 0.5 to 1.5, so a speed of 0.4 with a fade of 1
                  // adds between 0.2 and 0.6 per frame before scaling by opacity.
                  float increment = ((float) Math.random() + 0.5F) * (rate * fade);
                  weights[count] = clampFloat(opacity, 0.0F, 1.0F) * increment + previous;
                  particlePos.set(baseX + px, baseY + py, depth + pz);
                  // Each whole unit of accumulated weight spawns one particle and the fraction
                  // carries into the next frame, so a weight of 2.3 gives two spawns and keeps
                  // 0.3. The unit is taken before the spawn, so a spawn that returns a negative
                  // value still uses it up and ends the loop.
                  while (true) {
                     float[] pending = bucket.weights;
                     float weight = pending[count];
                     if (!(weight > 1.0F)) {
                        break;
                     }

                     pending[count] = weight - 1.0F;
                     if (particlePool.spawn(emitter, particlePos, brightness * opacity, angleValue) < 0) {
                        break;
                     }

                     collisionCount++;
                  }

                  frameCounter2++;
                  // The slot index advances only for tiles that have an emitter and a transform
                  // sample. A skipped offset leaves its slot free for the next one.
                  count = next;
               }
            }
         }
      }
   }

   /**
    * flagState caches the answer: 0 means not yet computed, 1 means not animated and 2 means
    * animated. Only slot values from 1 to 253 count as animated.
    */
   public static boolean isAnimatedLevel(TerrainLevel meshData) {
      byte flag = meshData.flagState;
      if (flag != 0) {
         return flag == 2;
      } else {
         boolean animated = false;
         int[] values = meshData.slotValues;
         if (values != null) {
            for (int index = 0; index < values.length; ++index) {
               int value = values[index];
               if (value > 0 && value < 254) {
                  animated = true;
                  break;
               }
            }
         }

         meshData.flagState = (byte) (animated ? 2 : 1);
         return animated;
      }
   }

   public static void renderPieceShadow(RenderPiece piece, boolean forLight) {
      if (forLight && !piece.wrapped) {
         TerrainLevel atlas = piece.atlas;
         TerrainLevel shader = atlas == null ? piece.texture : atlas;
         if (shader != null && shader.hasGeometry()) {
            int pieceLayer = piece.clipBottom;
            if (pieceLayer == Integer.MIN_VALUE) {
               pieceLayer = defaultLayer();
            }

            int worldX = piece.gridX;
            int worldY = piece.gridY;
            int worldZ = piece.level;
            int rotation = piece.lod;
            float scaleX = piece.scaleX;
            float scaleY = piece.scaleY;
            float scaleZ = piece.scaleZ;
            long materialKey = entityCacheKey(piece);
            long seed = piece.seed;
            // A seed of 0 falls back to the entity cache key.
            queueTerrainEffect(shader, worldX, worldY, worldZ, rotation, scaleX, scaleY, scaleZ, materialKey, pieceLayer, seed == 0L ? entityCacheKey(piece) : seed, 0);
         }

         TerrainLevel effectTexture = piece.lightmap;
         if (effectTexture == null) {
            effectTexture = piece.texture;
         }

         if (RenderSettings.overlayEnabled && effectTexture != null && effectTexture.isAnimated()) {
            emitParticles(effectTexture, piece.gridX, piece.gridY, piece.level, piece.lod, piece.scaleX, piece.scaleY, piece.scaleZ, clampFloat(piece.blendRate, 0.0F, 1.0F), entityCacheKey(piece), piece);
         }
      }
   }

   public static boolean hasFullPosition(RenderPiece piece) {
      // Each unset origin axis falls back to its clip value. The position counts as full only when
      // all three axes resolve to a set value.
      int z = piece.originZ == Integer.MIN_VALUE ? piece.clipRight : piece.originZ;
      int x = piece.originX == Integer.MIN_VALUE ? piece.clipLeft : piece.originX;
      int y = piece.originY == Integer.MIN_VALUE ? piece.clipTop : piece.originY;
      return z != Integer.MIN_VALUE && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
   }

   public static void applyAnchor(RenderPiece piece) {
      // The extent is set only when all three anchor axes are set.
      int x = anchorX;
      if (x != Integer.MIN_VALUE) {
         int y = anchorY;
         if (y != Integer.MIN_VALUE) {
            int z = anchorZ;
            if (z != Integer.MIN_VALUE) {
               piece.setExtent(maxDistance, x, y, z);
            }
         }
      }
   }

   /**
    * With uv, the piece must be fully blended and fully lit. With occlusion, a ripple layer must
    * be unset or no higher than the default layer.
    */
   public static boolean isVisibleFor(RenderPiece piece, boolean uv, boolean frustum, boolean occlusion) {
      return (!uv || piece.blendRate == 1.0F && AtlasManager.tileLight(piece) == 1.0F) && (!occlusion || getRippleLayer(piece) == Integer.MIN_VALUE || getRippleLayer(piece) <= defaultLayer());
   }

   public static void refreshBounds(RenderPiece piece) {
      // These are cleared before the lookup, so a piece without a moving ship keeps zero offsets,
      // and isStatic depends on both offsets being zero.
      piece.offsetV = 0.0F;
      piece.offsetU = 0.0F;
      piece.tileIndex = 0;
      MaritimeModel registry = RenderSettings.maritimeModel;
      if (registry != null && registry.snapshotLive()) {
         long scope = piece.stamp;
         Ship entity;
         // a top byte of 0x6A marks a direct ship id
         if ((~0xffffffffffffffL & scope) == 7638104968020361216L) {
            // The low 32 bits of the stamp are taken as the ship id.
            entity = registry.findShipById((int) scope);
         } else if (scope >>> 29 == 0L) {
            int pilotId = (int) (scope >>> 14);
            Contact bot = registry.contactById(pilotId == 2047 ? registry.snapshotId() : pilotId);
            if (MaritimeModel.isMoving(bot)) {
               entity = registry.findShipById(bot.shipId);
            } else {
               entity = null;
            }
         } else {
            entity = null;
         }

         if (entity == null) {
            return;
         }

         piece.tileIndex = registry.headingIndex(entity);
         piece.offsetV = registry.shipRudder(entity);
         piece.offsetU = registry.shipSpeed(entity);
      }
   }

   public static boolean isStatic(RenderPiece piece) {
      boolean result = false;
      // A piece counts as static only if it has no buffer, data, dirty flag, wrap or ship offset,
      // and it has no overlay layer.
      if (piece != null && !piece.wrapped && !piece.hasBuffer() && !piece.hasData() && !piece.dirty && piece.offsetU == 0.0F && piece.offsetV == 0.0F) {
         TerrainLevel shader = piece.texture;
         if (shader == null || shader.overlayLayer == null) {
            TerrainLevel meshData;
            if (piece.hasAtlas()) {
               meshData = piece.atlas;
            } else {
               meshData = piece.texture;
            }

            // The chosen mesh must have no geometry, transparency or animation.
            if (meshData != null && !meshData.hasGeometry() && !meshData.isTransparent() && !meshData.isAnimated()) {
               result = true;
            }
         }
      }

      return result;
   }

   public static void setGroupId(RenderPiece piece, int groupId) {
      // A group id of zero or below leaves the current index unchanged.
      if (groupId > 0) {
         piece.index = groupId;
      }
   }

   /**
    * Null or empty input gives an empty array. The result is trimmed if the iterator yields fewer
    * values than size reports.
    */
   public static int[] toSortedArray(IndexCollector source, boolean sorted) {
      int write = 0;
      if (source != null) {
         int size = source.size;
         if (size != 0) {
            int[] values = new int[size];
            IndexIterator iterator = source.iterator();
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

   public static void updateMaterialFlags(RenderPiece piece) {
      // This is cleared first so that every early return leaves the piece not animated.
      piece.animated = false;
      Decoder batch = currentBatch;
      if (!(batch instanceof DecoderState)) {
         return;
      }

      DecoderState source = (DecoderState) batch;
      int light = source.getSlotIndex(bakeCount);
      // Only a positive slot index overwrites the piece's light level.
      if (light > 0) {
         piece.lightLevel = light;
      }

      Animable picture = source.getImage(bakeCount);
      piece.animated = picture instanceof ModelInstance && ((ModelInstance) picture).needsRebuild;
   }

   /**
    * Far pieces are added before near ones. Within each list, keyed groups come first in section
    * or distance order and unkeyed pieces follow.
    */
   public static ArrayList mergeSortedLists(ArrayList near, ArrayList far, TerrainSectionGroup group) {
      if (group != null) {
         TerrainSection[] sections = group.sections;
         if (sections.length > 0) {
            LongMap routeA = new LongMap();
            LongMap routeB = new LongMap();
            ArrayList unroutedA = new ArrayList<>();
            ArrayList unroutedB = new ArrayList<>();
            partitionNodes(near, routeA, unroutedA);
            partitionNodes(far, routeB, unroutedB);
            ArrayList result = new ArrayList<>(far.size() + near.size());
            for (int index = 0; index < sections.length; index++) {
               ArrayList value = (ArrayList) routeB.get(sections[index].packedKey());
               if (value != null && !value.isEmpty()) {
                  result.addAll(value);
               }
            }

            result.addAll(unroutedB);
            for (int index = 0; index < sections.length; index++) {
               ArrayList value = (ArrayList) routeA.get(sections[index].packedKey());
               if (value != null && !value.isEmpty()) {
                  result.addAll(value);
               }
            }

            result.addAll(unroutedA);
            return result;
         }
      }

      LongMap routeA = new LongMap();
      LongMap routeB = new LongMap();
      ArrayList unroutedA = new ArrayList<>();
      ArrayList unroutedB = new ArrayList<>();
      LongList order = new LongList(16, true);
      LongMap seen = new LongMap();
      // Both calls share order and seen, so each key appears once even when it occurs in both
      // lists.
      sortPieces(near, routeA, unroutedA, order, seen);
      sortPieces(far, routeB, unroutedB, order, seen);
      // A single key needs no ordering and skips the player lookup.
      if (order.size > 1) {
         Mobile player = RenderSettings.localPlayer;
         int worldX;
         if (player != null) {
            worldX = player.worldX;
         } else {
            worldX = TerrainData.defaultWorldX;
         }

         // The position is shifted by 6 and divided into 128-unit cells, so worldX 1000 becomes
         // 994 >> 7, which is cell 7. The arithmetic shift floors negative values.
         worldX -= 6;
         int cellX = worldX >> 7;
         Mobile viewer = RenderSettings.localPlayer;
         int worldY;
         if (viewer != null) {
            worldY = viewer.worldY;
         } else {
            worldY = TerrainData.defaultWorldY;
         }

         worldY -= 6;
         int cellY = worldY >> 7;
         // insertion sort of the keys by distance to the player's cell
         for (int index = 1; index < order.size; index++) {
            long key = order.values[index];
            long distance = squaredDistanceToCell(key, cellX, cellY);
            int slot;
            // The strict comparison keeps keys at equal distance in first-seen order, so the sort
            // is stable.
            for (slot = index - 1; slot >= 0 && Long.compare(squaredDistanceToCell(order.values[slot], cellX, cellY), distance) > 0; slot--) {
               order.values[slot + 1] = order.values[slot];
            }

            order.values[slot + 1] = key;
         }
      }

      ArrayList result = new ArrayList<>(far.size() + near.size());
      for (int index = 0; index < order.size; index++) {
         ArrayList value = (ArrayList) routeB.get(order.values[index]);
         if (value != null && !value.isEmpty()) {
            result.addAll(value);
         }
      }

      result.addAll(unroutedB);
      for (int index = 0; index < order.size; index++) {
         ArrayList value = (ArrayList) routeA.get(order.values[index]);
         if (value != null && !value.isEmpty()) {
            result.addAll(value);
         }
      }

      result.addAll(unroutedA);
      return result;
   }

   public static void applyHeight(RenderPiece piece, int left, int right, int top) {
      // The clip is applied only when all three edges are set. anchorZ is used when it is set, and
      // the square form otherwise.
      if (left != Integer.MIN_VALUE && right != Integer.MIN_VALUE && top != Integer.MIN_VALUE) {
         int z = anchorZ;
         if (z != Integer.MIN_VALUE) {
            piece.setClipRect(left, right, z, top);
         } else {
            piece.setClipSquare(left, right, top);
         }
      }
   }

   public static int getGridDepth() {
      return gridDepth;
   }

   public static void copyBoundsFrom(RenderPiece piece, TerrainLevel source) {
      if (source == null) {
         return;
      }

      piece.flags = source.tileFlags;
      piece.wrapped = source.wrapFlag;
   }

   public static int getGridWidth() {
      return batchCount;
   }

   public static void copyOffsetFrom(RenderPiece piece, TerrainLevel source) {
      if (source == null) {
         return;
      }

      piece.depth = source.depth;
      piece.pitch = source.pitch;
   }

   public static int getGridHeight() {
      return gridHeight;
   }
}
