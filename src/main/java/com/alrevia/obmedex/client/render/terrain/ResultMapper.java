/*
 * Builds a terrain model's vertex data on a worker and installs it into the CachedTerrainMesh
 * tables when the result comes back. createValue writes the model into a float array of 15 floats per
 * vertex and packs it into a Quad with bounds, timing and the requested index arrays; it returns
 * null if the atlas revision moved meanwhile. matches accepts the Quad only if this request still
 * owns the model's pendingBuilds slot and the render flag, atlas generation and visible indices
 * are unchanged. It then uploads the data to a pooled mesh and replaces any previous one. Empty
 * results are retried through a per-key counter, and onFailure frees the slot when the task is
 * abandoned.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import com.badlogic.gdx.utils.FloatArray;
import java.util.Arrays;
import app.journal.ModelData;
import app.base.DeviceKeyUtil;
import app.base.StringUtil;

/** Async worker that builds a pooled terrain model mesh. */
public final class ResultMapper extends AbstractTaggedRecord {
  public final Generation atlas;
  public final ModelData model;
  public final int[] indices;
  public final int[] altIndices;
  public final boolean fullRender;
  public final CacheStamp registry;

  public ResultMapper(
      ModelData requesterKey,
      long time,
      Generation atlas,
      ModelData model,
      int[] indices,
      int[] altIndices,
      boolean fullRender,
      CacheStamp registry) {
    super(requesterKey, "MODEL");
    this.atlas = atlas;
    this.model = model;
    this.indices = indices;
    this.altIndices = altIndices;
    this.fullRender = fullRender;
    this.registry = registry;
  }

  @Override
  public final Object createValue() {
    // Read before the build and compared at the end; any change in between discards the whole
    // result.
    int revision = atlas.revision;
    ModelData model = this.model;
    int[] indices = this.indices;
    int[] altIndices = this.altIndices;
    boolean fullRender = this.fullRender;
    long t0 = System.nanoTime();
    int vertexCount = model == null ? 0 : model.vertexCount;
    int triCount = model == null ? 0 : model.triangleCount;
    // The mesh is built against the current atlas, while the staleness check uses the atlas this
    // task was given.
    Generation current = TerrainAtlas.wallFirstAtlas;
    // Capacity in floats is three vertices per triangle at 15 floats each, with a floor of 64
    // vertices; for example, 10 triangles reserve 450 floats and 0 triangles reserve 960.
    FloatArray buffer = new FloatArray(Math.max(64, triCount * 3) * 15);
    boolean threw = true;
    try {
      TerrainMeshBuilder.renderTerrainSimple(buffer, model, current, fullRender, null);
      threw = false;
    } catch (Throwable ignored) {
      // A failed build is reported through the threw flag.
    }
    // This is a vertex count, not a float count: 450 floats give 30. A thrown build yields 0 even
    // if some floats were written.
    int count = threw ? 0 : buffer.size / 15;
    float[] data = null;
    if (count > 0) {
      int size = buffer.size;
      data = new float[size];
      // Copies only the filled part, so the Quad does not hold the oversized buffer.
      System.arraycopy(buffer.items, 0, data, 0, size);
    }
    BoundingBox bounds = data == null ? null : new BoundingBox(data, data.length, null, null);
    boolean hasValidFaceAlpha = false;
    if (model != null) {
      int[] faceAlphas = model.faceAlphas;
      if (faceAlphas != null) {
        for (int alpha : faceAlphas) {
          // Set when any face alpha lies in 1..253; values of 0, 254 or more, or a missing alpha
          // array, leave it false.
          if (alpha > 0 && alpha < 254) {
            hasValidFaceAlpha = true;
            break;
          }
        }
      }
    }
    long elapsedNanos = System.nanoTime() - t0;
    Quad result =
        new Quad(
            data,
            bounds,
            count,
            hasValidFaceAlpha,
            threw,
            elapsedNanos,
            vertexCount,
            triCount,
            indices,
            altIndices);
    // A null return is counted as a failure by install.
    return revision == atlas.revision ? result : null;
  }

  @Override
  public final void onFailure(int reason, Throwable error) {
    ModelData model = this.model;
    // Acts only if this request still owns the model's slot; if a newer request replaced it, that
    // request's entry is left untouched.
    if (CachedTerrainMesh.pendingBuilds.get(model) == registry) {
      CachedTerrainMesh.pendingBuilds.remove(model);
      // Reason 1 frees the slot without counting a failure. Every other reason counts one, and it
      // logs only when an error came with it.
      if (reason != 1) {
        CachedTerrainMesh.failedCount++;
        if (error != null) {
          System.err.println("[CachedModelMesh] pooled " + DeviceKeyUtil.describeFailure(reason) + ": " + error);
        }
      }
      CachedTerrainMesh.logStats();
    }
  }

  @Override
  public final boolean matches(Object baseResult) {
    Quad result = (Quad) baseResult;
    ModelData model = this.model;
    CacheStamp req = this.registry;
    // Only the request still registered for this model may install.
    if (CachedTerrainMesh.pendingBuilds.get(model) != req) return false;
    // Removed before the checks below, so any rejection still frees the model for a new build.
    CachedTerrainMesh.pendingBuilds.remove(model);
    long t0 = System.nanoTime();
    // A null result means the atlas revision moved during build.
    if (result == null || req.enabled != TextureRaster.highDetail) {
      CachedTerrainMesh.failedCount++;
      return false;
    }
    Generation current = TerrainAtlas.wallFirstAtlas;
    if (req.generation != current.generation.get()) {
      CachedTerrainMesh.failedCount++;
      return false;
    }
    // Drop results whose visible indices or id mapping changed since the build started.
    int[] currentIds = TerrainMeshBuilder.computeVisibleIndices(model, TextureRaster.highDetail);
    // Quad stores an empty index array as null, so null is compared here as an empty array.
    if (!Arrays.equals(result.indices != null ? result.indices : new int[0], currentIds)
        || !Arrays.equals(result.altIndices, CachedTerrainMesh.mapIds(current, currentIds))) {
      CachedTerrainMesh.failedCount++;
      return false;
    }
    CachedTerrainMesh.buildNanos += result.elapsedNanos;

    long key = model.createdStamp;
    if (result.count <= 0 || result.data == null) {
      Integer stored = (Integer) CachedTerrainMesh.pendingKeys.get(key);
      int tries = stored != null ? stored : 0;
      // Grouping is (vertexCount > 0 && triCount > 0) || threw: the source had geometry or the
      // build failed. Such a key keeps retrying with its counter capped at 16 and never becomes a
      // placeholder.
      if (result.vertexCount > 0 && result.triCount > 0 || result.threw) {
        CachedTerrainMesh.pendingKeys.put(key, Math.min(tries + 1, 16));
        CachedTerrainMesh.emptyCount++;
        // Logs once, only on the try that moves the counter from 15 to 16; after that tries is 16
        // and tries + 1 is 17.
        if (tries + 1 == 16) {
          System.out.println(
              "[CachedModelMesh] retrying valid source after 16 empty async tries: verts="
                  + result.vertexCount
                  + " tris="
                  + result.triCount
                  + " threw="
                  + result.threw);
        }
        return false;
      }
      // A truly empty source is retried up to 16 times. A stored 14 becomes 15 and retries again;
      // a stored 15 reaches 16 and falls through to the placeholder.
      if (tries + 1 < 16) {
        CachedTerrainMesh.pendingKeys.put(key, tries + 1);
        CachedTerrainMesh.emptyCount++;
        return false;
      }
      CachedTerrainMesh.pendingKeys.remove(key);
      // PLACEHOLDER marks the key as settled empty; the replace step below never releases it.
      CachedTerrainMesh stale =
          (CachedTerrainMesh) CachedTerrainMesh.entries.put(key, CachedTerrainMesh.PLACEHOLDER);
      if (stale != null && stale != CachedTerrainMesh.PLACEHOLDER && stale.data != null) {
        TerrainAtlas.releaseVertexBuffer(stale.data);
      }
      CachedTerrainMesh.emptyCount++;
      System.out.println(
          "[CachedModelMesh] EMPTY after 16 async tries: verts="
              + result.vertexCount
              + " tris="
              + result.triCount
              + " threw="
              + result.threw);
      return false;
    }

    CachedTerrainMesh.pendingKeys.remove(key);
    // Read on every install; if the property is absent, the value is true.
    boolean interleaved =
        Boolean.parseBoolean(System.getProperty("obmedex.retainedWorldMeshVao", "true"));
    IndexedMeshRenderer pooled =
        TerrainAtlas.createVertexMesh(result.count, interleaved);
    pooled.setVertices(result.data, 0, result.data.length);
    // Retained world meshes are bound by hand before drawing, so they render with autoBind off.
    pooled.setAutoBind(false);
    CachedTerrainMesh mesh =
        new CachedTerrainMesh(
            pooled,
            result.count,
            result.indices,
            result.altIndices,
            result.vertexCount,
            result.triCount,
            req.enabled,
            result.bounds);
    mesh.lastUsedTime = System.currentTimeMillis();
    // put returns the replaced entry, whose renderer is released unless it is the placeholder or
    // the same object just installed.
    CachedTerrainMesh previous = (CachedTerrainMesh) CachedTerrainMesh.entries.put(key, mesh);
    if (previous != null && previous != CachedTerrainMesh.PLACEHOLDER) {
      IndexedMeshRenderer old = previous.data;
      if (old != null && old != pooled) TerrainAtlas.releaseVertexBuffer(old);
    }
    CachedTerrainMesh.installedCount++;
    CachedTerrainMesh.uploadNanos = StringUtil.accumulate(t0, CachedTerrainMesh.uploadNanos);
    CachedTerrainMesh.logStats();
    return true;
  }

  @Override
  public final long estimateSize(Object baseResult) {
    Quad result = (Quad) baseResult;
    // Four bytes per float: 450 floats estimate 1800 bytes. A null result or null data estimates
    // 0.
    return result != null && result.data != null ? result.data.length * 4L : 0L;
  }
}
