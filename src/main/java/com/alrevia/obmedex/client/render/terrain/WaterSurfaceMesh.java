/*
 * Holds one water surface patch over a ChunkMeta source and writes its vertices into a
 * FloatArray. Per-instance state tracks the level requested by updateSource against the level
 * applied, plus an IndexedMeshRenderer and tile tables that updateTiles swaps in. Every visible change bumps
 * revision. reset releases any pending async scene and the mesh buffer and puts state back to its
 * starting sentinels. emitWaterTriangles can clip each triangle against region triangles and
 * passes every surviving corner to emitVertex, which interpolates colour and height over a quad;
 * emitSurfaceVertices is a static writer driven by the two LOD tables.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import app.render2.LightBuffer;
import app.base.DeviceKeyUtil;
import app.base.StringUtil;

public final class WaterSurfaceMesh {
  /**
   * Shared by all instances; the constructor draws each uniqueId from it, so no two meshes get the
   * same id until the 56-bit masked counter wraps.
   */
  public static final AtomicLong NEXT_UNIQUE_ID = new AtomicLong();
  public static final AtomicInteger ACTIVE_COUNTER = new AtomicInteger();
  /**
   * Both LOD tables have 19 entries, indexed 0 to 18 by emitSurfaceVertices, which clamps
   * neighbour indices to that range, so the two tables must stay the same length.
   */
  public static final int[] LOD_OFFSETS = {-16, 0, 2, 4, 6, 8, 56, 112, 153, 191, 249, 252, 254, 256, 258, 260, 262, 264, 266};
  public static final float[] LOD_HEIGHTS = {-486.5F, -486.5F, -481.5F, -477.5F, -473.5F, -470.5F, -383.0F, -294.0F, -204.0F, -120.0F, 10.0F, 16.0F, 20.0F, 23.0F, 26.0F, 30.0F, 33.0F, 36.0F, 41.0F};
  public final int level;
  public final int originX;
  public final int originY;
  public int offsetX;
  public int offsetY;
  public final int sizeX;
  public final int sizeY;
  public final ChunkMeta source;
  public IndexedMeshRenderer surface;
  public TileInfo[] tiles = new TileInfo[0];
  public Map tileIndices = Collections.emptyMap();
  public Map tileKeys = Collections.emptyMap();
  public Map tileFlags = Collections.emptyMap();
  public Map tileTags = Collections.emptyMap();
  public Map tileWeights = Collections.emptyMap();
  public long revision;
  public long lastKey = Long.MIN_VALUE;
  public int surfaceRefs;
  /**
   * NaN until set; reset returns surfaceHeight and surfaceBase to NaN.
   */
  public float surfaceHeight = Float.NaN;
  public float surfaceBase = Float.NaN;
  public float waterHeight = Float.NaN;
  public float waterBase = Float.NaN;
  public int currentLevel;
  public int appliedLevel;
  /**
   * Integer.MIN_VALUE sentinels here and in lastOffsetX and lastOffsetY are restored by reset.
   */
  public int lastX = Integer.MIN_VALUE;
  public int lastY = Integer.MIN_VALUE;
  public int coverage;
  public float blend = 0.25F;
  public int lastOffsetX = Integer.MIN_VALUE;
  public int lastOffsetY = Integer.MIN_VALUE;
  public final LightBuffer lightBuffer = new LightBuffer();
  public int overlapCount;
  public boolean flagged;
  public final long uniqueId;
  public boolean pendingRelease;
  /**
   * Identifies the outstanding async request while pendingRelease is true; releaseWithError
   * ignores any other key.
   */
  public long pendingKey = Long.MIN_VALUE;
  public int lastHash = Integer.MIN_VALUE;
  public int scale = 1;
  /** The scene brightness and tint WaterRegistry handed over last (updateLighting). */
  public int brightness, tint;
  public final ArrayList pendingEdges = new ArrayList(16);

  public WaterSurfaceMesh(int level, int originX, int originY, int sizeX, int sizeY, ChunkMeta source) {
    this.level = level;
    this.originX = originX;
    this.originY = originY;
    this.offsetX = originX;
    this.offsetY = originY;
    this.sizeX = sizeX;
    this.sizeY = sizeY;
    this.source = source;
    // Low 56 bits come from the counter, the top byte tags the id.
    this.uniqueId = 0x5700000000000000L | NEXT_UNIQUE_ID.incrementAndGet() & 0xffffffffffffffL;
  }

  /**
   * All four conditions must hold. When updateSource changes currentLevel this turns false until
   * appliedLevel matches again, and reset zeroes both, so a reset mesh is never active.
   */
  public final boolean isActive() {
    return this.surface != null
        && this.surfaceRefs > 0
        && this.currentLevel > 0
        && this.appliedLevel == this.currentLevel;
  }

  public final float getSurfaceHeight() {
    if (this.isActive()) {
      return this.surfaceHeight;
    }
    // When inactive, it falls back to waterHeight only if overlapCount is positive, otherwise NaN,
    // so callers must test with Float.isNaN rather than ==.
    return this.overlapCount > 0 ? this.waterHeight : 0F / 0F;
  }

  /**
   * Same fallback order as getSurfaceHeight, but both branches add getWaterLevel; a NaN base stays
   * NaN.
   */
  public final float getSurfaceBase() {
    if (this.isActive()) {
      return this.surfaceBase + this.getWaterLevel();
    }
    return this.overlapCount > 0 ? this.waterBase + this.getWaterLevel() : 0F / 0F;
  }

  public final void releaseWithError(long key, int status, Throwable err) {
    // Only the request currently pending is cleared; a late callback carrying an older key does
    // nothing.
    if (this.pendingRelease && this.pendingKey == key) {
      this.pendingRelease = false;
      this.pendingKey = Long.MIN_VALUE;
      // Status 1 is treated as success and is not logged; any other status is printed with its
      // described failure and the throwable if one was given.
      if (status != 1) {
        System.err.println("[WaterSurfaceAsync] pooled "
            + DeviceKeyUtil.describeFailure(status)
            + (err == null ? "" : ": " + err));
      }
    }
  }

  public final boolean updateSource(Generation atlas) {
    // A null atlas requests level 0, which makes this return false and keeps isActive false.
    int requested = atlas == null ? 0 : atlas.touchLayer(this.sizeX);
    // revision moves only when the level really changes, so repeated calls with the same result
    // leave dependents untouched.
    if (this.currentLevel != requested) {
      this.currentLevel = requested;
      this.revision++;
    }
    return requested > 0;
  }

  /** Keeps the scene lighting WaterRegistry hands each water mesh before its tiles are updated. */
  public final void updateLighting(int brightness, int tint) {
    this.brightness = brightness;
    this.tint = tint;
  }

  public final void reset() {
    // The pending async scene is released first so the queue does not keep work for a mesh that is
    // being cleared.
    if (this.pendingRelease) {
      this.pendingRelease = false;
      this.pendingKey = Long.MIN_VALUE;
      TerrainAtlas.sceneRegistry.cancel(this.uniqueId);
    }
    IndexedMeshRenderer surface = this.surface;
    if (surface != null) {
      TerrainAtlas.releaseVertexBuffer(surface);
      this.surface = null;
    }
    // Fields not touched here survive a reset: offsetX, offsetY, overlapCount, waterHeight,
    // waterBase, flagged, scale, lastHash and pendingEdges.
    this.revision++;
    this.lastKey = Long.MIN_VALUE;
    this.surfaceRefs = 0;
    this.surfaceHeight = 0F / 0F;
    this.surfaceBase = 0F / 0F;
    this.currentLevel = 0;
    this.appliedLevel = 0;
    this.lastX = Integer.MIN_VALUE;
    this.lastY = Integer.MIN_VALUE;
    this.blend = 0.25F;
    this.lastSeed = Integer.MIN_VALUE;
    this.coverage = 0;
    this.lastOffsetX = Integer.MIN_VALUE;
    this.lastOffsetY = Integer.MIN_VALUE;
    this.tiles = new TileInfo[0];
    this.tileIndices = Collections.emptyMap();
    this.tileKeys = Collections.emptyMap();
    this.tileFlags = Collections.emptyMap();
    this.tileTags = Collections.emptyMap();
    this.tileWeights = Collections.emptyMap();
  }

  public final void updateTiles(
      LinkedHashSet entries,
      Map indices,
      HashMap keys,
      Map flags,
      Map tags,
      Map weights) {
    // Snapshot of the entry set in iteration order; the comparison with tiles goes element by
    // element, so equal contents in the same order count as unchanged.
    TileInfo[] updated = (TileInfo[]) entries.toArray(new TileInfo[entries.size()]);
    boolean changed = !Arrays.equals(this.tiles, updated);
    // Index maps are compared by content only when the reference differs; a null on either side or
    // a size mismatch counts as a change.
    if (!changed && this.tileIndices != indices) {
      if (this.tileIndices != null
          && indices != null
          && this.tileIndices.size() == indices.size()) {
        for (Object o : this.tileIndices.entrySet()) {
          Map.Entry e = (Map.Entry) o;
          // A key missing from the new map yields null, which never equals a non-null stored
          // array, so equal sizes with different keys still register a change.
          if (!Arrays.equals((int[]) e.getValue(), (int[]) indices.get(e.getKey()))) {
            changed = true;
            break;
          }
        }
      } else {
        changed = true;
      }
    }

    changed = changed || !this.tileKeys.equals(keys) || !this.tileFlags.equals(flags) || !this.tileTags.equals(tags);
    // With the same weights reference and no other change, only the new indices reference is
    // adopted so the next call can skip the content check, and revision is not bumped.
    if (!changed && this.tileWeights == weights) {
      this.tileIndices = indices;
      return;
    }

    changed = changed || this.tileWeights.size() != weights.size();
    if (!changed) {
      for (Object o : this.tileWeights.entrySet()) {
        Map.Entry e = (Map.Entry) o;
        // Float arrays compare with Arrays.equals, which treats two NaN entries as equal.
        if (!Arrays.equals((float[]) e.getValue(), (float[]) weights.get(e.getKey()))) {
          changed = true;
          break;
        }
      }
    }
    if (!changed) {
      this.tileIndices = indices;
      return;
    }

    // Any difference replaces all six tables together and bumps revision once.
    this.tiles = updated;
    this.tileIndices = indices;
    this.tileKeys = keys;
    this.tileFlags = flags;
    this.tileTags = tags;
    this.tileWeights = weights;
    this.revision++;
  }

  public final float getWaterLevel() {
    // Half the source amplitude rounded to a whole number; an amplitude of 5 gives 2.5, which
    // rounds to 3.
    return Math.round(this.source.amplitude * 0.5F);
  }

  public final float[] scratch = new float[64];
  public int lastSeed = Integer.MIN_VALUE;

  public final void setOffset(int x, int y) {
    // Offset is origin minus the given point: origin 10 with x = 4 gives offsetX 6. The
    // constructor's starting value is the same as setOffset(0, 0).
    this.offsetX = this.originX - x;
    this.offsetY = this.originY - y;
  }

  public static void emitSurfaceVertices(
      FloatArray out,
      float levelFactor,
      int lodIndex,
      float heightOffset,
      float heightScale,
      int color,
      int light,
      int quality) {
    // Neighbour indices are clamped to 0..18, so at either end the slope is taken one-sided from
    // the entry itself.
    int stepA = Math.max(0, lodIndex - 1);
    int stepB = Math.min(18, lodIndex + 1);
    float offA = LOD_OFFSETS[lodIndex];
    float offB = LOD_OFFSETS[stepB];
    float offStep = offB - LOD_OFFSETS[stepA];
    float heightStep = (LOD_HEIGHTS[stepB] - LOD_HEIGHTS[stepA]) * heightScale;
    // inv is the length of the (offStep, heightStep) vector, so dividing by it gives a unit normal
    // across the slope. For lodIndex 0, offStep is 0 - (-16) = 16 and heightStep is 0, so nx = 1
    // and ny = -0.
    float inv = (float) Math.sqrt(heightStep * heightStep + offStep * offStep);
    float nx = offStep / inv;
    float ny = -heightStep / inv;
    float baseHeight = (LOD_HEIGHTS[lodIndex] - LOD_HEIGHTS[0]) * heightScale;
    // t ramps from 0 to 1 as offA goes from 0 to 56 and is clamped outside that range; lodIndex 0
    // (offA -16) gives 0 and lodIndex 6 (offA 56) gives 1.
    float t = Math.max(0F, Math.min(offA / 56F, 1F));
    float px = 5.4F + 0.7875F * t;
    float pz = -1.95F + -0.659375F * t;
    float s = 1408.0F + offA;
    out.add((pz + px * levelFactor) * 128F);
    out.add(baseHeight + heightOffset);
    out.add(s);
    // Each 0..255 channel is scaled by 1/255, so 255 becomes 1.0; quality is scaled the same way.
    out.add(((color >> 16) & 255) * 0.003921569F);
    out.add(((color >> 8) & 255) * 0.003921569F);
    out.add((color & 255) * 0.003921569F);
    out.add(quality * 0.003921569F);
    out.add(0F, nx, ny);
    out.add(levelFactor, baseHeight, light);
    out.add(1F);
  }

  public final void emitVertex(
      FloatArray out,
      int tx,
      int tz,
      float sx,
      float sz,
      float[] heights,
      float[] colorScales,
      int[] colors,
      int light,
      int quality) {
    // Bilinear weights of the four corners.
    float w0 = (1F - sx) * (1F - sz);
    // Weights belong to corner 0 (0,0), 1 (1,0), 2 (1,1) and 3 (0,1) and sum to 1; at sx = 0.25,
    // sz = 0.5 they are 0.375, 0.125, 0.125 and 0.375.
    float w1 = (1F - sz) * sx;
    float w2 = sx * sz;
    float w3 = (1F - sx) * sz;
    float r = 0F;
    float g = 0F;
    float b = 0F;
    float a = 0F;

    // colors, colorScales and heights must each hold at least four entries in that corner order.
    for (int i = 0; i < 4; ++i) {
      float w = i == 0 ? w0 : (i == 1 ? w1 : (i == 2 ? w2 : w3));
      int c = colors[i];
      r = StringUtil.accumulateChannel((c >> 16) & 255, w, 0.003921569F, r);
      g = StringUtil.accumulateChannel((c >> 8) & 255, w, 0.003921569F, g);
      b = StringUtil.accumulateChannel(c & 255, w, 0.003921569F, b);
      a += colorScales[i] * w;
    }

    // Height is interpolated over the triangle of the quad that holds the point.
    float py;
    // The diagonal from corner 0 to corner 2 splits the quad: sx >= sz picks the triangle through
    // corner 1, otherwise the one through corner 3.
    if (sx >= sz) {
      float t = StringUtil.interpolate(heights[1], heights[0], sx, heights[0]);
      py = StringUtil.interpolate(heights[2], heights[1], sz, t);
    } else {
      float t = StringUtil.interpolate(heights[2], heights[3], sx, heights[0]);
      py = StringUtil.interpolate(heights[3], heights[0], sz, t);
    }

    // Positions use 128 units per tile, so tile 2 at sx = 0.5 lands at 320.
    float px = (tx + sx) * 128F;
    float pz = (tz + sz) * 128F;
    float alpha = quality * 0.003921569F;
    float uvScale = FaceFlags.scaleFor(this.sizeX);
    // Only level 0 over a submerged source uses world tile coordinates for uv and a sloped normal;
    // otherwise uv is the local fraction and the normal points straight up.
    boolean seaLevel = this.level == 0 && this.source.isSubmerged();
    float u = seaLevel ? this.originX + tx + sx : sx;
    float v = seaLevel ? this.originY + tz + sz : sz;

    // Each vertex is 15 floats: position, colour with alpha, normal, uv, light, the weighted
    // colour scale and a trailing zero.
    out.add(px);
    out.add(py);
    out.add(pz);
    out.add(r);
    out.add(g);
    out.add(b);
    out.add(alpha);

    float gx = 0F;
    float gz = 0F;
    if (seaLevel) {
      // Slope is the height difference across the chosen triangle divided by the 128-unit tile
      // width.
      gx = (sx >= sz ? heights[1] - heights[0] : heights[2] - heights[3]) / 128F;
      gz = (sx >= sz ? heights[2] - heights[1] : heights[3] - heights[0]) / 128F;
    }

    // invLen is the length of (-gx, 1, -gz), so the written normal has unit length; gx = 1, gz = 0
    // gives about (-0.707, 0.707, 0).
    float invLen = (float) Math.sqrt(1F + gx * gx + gz * gz);
    out.add(-gx / invLen);
    out.add(1F / invLen);
    out.add(-gz / invLen);
    out.add(u * uvScale);
    out.add(v * uvScale);
    out.add(light);
    out.add(a);
    out.add(0F);
  }

  public final void emitWaterTriangles(
      FloatArray out,
      int tx,
      int tz,
      float sx0,
      float sz0,
      float sx1,
      float sz1,
      float sx2,
      float sz2,
      float[] heights,
      float[] colorScales,
      int[] colors,
      int light,
      int quality,
      float[] region) {
    // Without a region the triangle is emitted unclipped.
    if (region == null) {
      this.emitVertex(out, tx, tz, sx0, sz0, heights, colorScales, colors, light, quality);
      this.emitVertex(out, tx, tz, sx1, sz1, heights, colorScales, colors, light, quality);
      this.emitVertex(out, tx, tz, sx2, sz2, heights, colorScales, colors, light, quality);
    } else {
      // region holds whole triangles of six floats each. Each region triangle clips a fresh copy
      // of the input, so where regions overlap, the overlap is emitted more than once.
      for (int r = 0; r < region.length; r += 6) {
        float[] tri = new float[] {sx0, sz0, sx1, sz1, sx2, sz2};
        // Multiplying by the sign of the region's winding makes the inside test non-negative for
        // either winding; a region triangle with zero area is skipped.
        float orient =
            Math.signum(
                WaterRegistry.cross2D(
                    region[r], region[r + 1], region[r + 2], region[r + 3], region[r + 4], region[r + 5]));
        if (orient != 0F) {
          // Clip the triangle against each edge of the region triangle.
          for (int l = 0; l < 3 && tri.length >= 6; ++l) {
            // a and b index the current edge's endpoints, and b wraps from the third region vertex
            // back to the first.
            int a = l * 2 + r;
            int b = (l + 1) % 3 * 2 + r;
            FloatArray clipped = new FloatArray(12);
            // Starting from the last vertex makes the first step of the loop test the polygon's
            // closing edge.
            float prevInside =
                orient * WaterRegistry.cross2D(
                    region[a],
                    region[a + 1],
                    region[b],
                    region[b + 1],
                    tri[tri.length - 2],
                    tri[tri.length - 1]);

            for (int i = 0; i < tri.length; i += 2) {
              float inside =
                  orient * WaterRegistry.cross2D(
                      region[a],
                      region[a + 1],
                      region[b],
                      region[b + 1],
                      tri[i],
                      tri[i + 1]);
              // When the edge is crossed, t places the intersection along the segment from the
              // previous vertex; prevInside 2 and inside -1 give t = 2/3.
              if (inside >= 0F != prevInside >= 0F) {
                float t = prevInside / (prevInside - inside);
                float ix = tri[i == 0 ? tri.length - 2 : i - 2];
                float iy = tri[i == 0 ? tri.length - 1 : i - 1];
                clipped.add(ix + (tri[i] - ix) * t);
                clipped.add(iy + (tri[i + 1] - iy) * t);
              }

              // Points exactly on the edge count as inside and are kept.
              if (inside >= 0F) {
                clipped.add(tri[i]);
                clipped.add(tri[i + 1]);
              }

              prevInside = inside;
            }

            // Clipping stops early once fewer than three vertices remain, leaving nothing to emit.
            tri = new float[clipped.size];
            System.arraycopy(clipped.items, 0, tri, 0, clipped.size);
          }

          // Fan-triangulate the clipped polygon, skipping degenerate triangles.
          for (int i = 2; i + 3 < tri.length; i += 2) {
            float area =
                WaterRegistry.cross2D(tri[0], tri[1], tri[i], tri[i + 1], tri[i + 2], tri[i + 3]);
            // Only triangles with area above 1e-6 are emitted, so negative or NaN areas are
            // skipped too; a clipped quad of 8 floats yields two triangles, at i = 2 and i = 4.
            if (!(area <= 1.0E-6F)) {
              this.emitVertex(out, tx, tz, tri[0], tri[1], heights, colorScales, colors, light, quality);
              this.emitVertex(out, tx, tz, tri[i], tri[i + 1], heights, colorScales, colors, light, quality);
              this.emitVertex(out, tx, tz, tri[i + 2], tri[i + 3], heights, colorScales, colors, light, quality);
            }
          }
        }
      }
    }
  }
}
