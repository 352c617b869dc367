/*
 * Builds per-model vertex grouping data from three sources. Vertex buckets come from the model's
 * frame offsets or from its per-vertex colour indices, and triangle buckets come from face group
 * data. Three position arrays are filled by MeshBaker.recomputeNormals. fromModel returns null
 * when no vertex buckets can be made, so callers must check for it, and the triangle buckets may
 * be null too.
 */
package app.mesh;

import app.journal.ModelData;

import java.util.Map;

public final class VertexGroups {
  public final int vertexCount, labelCount, groupCount;
  public final float[] positionX;
  public final float[] positionY;
  public final float[] positionZ;
  public final int[][] primaryGroups;
  public final int[][] secondaryGroups;

  public VertexGroups(
        final int vertexCount, final int labelCount, final int groupCount,
        final float[] posX, final float[] posY, final float[] posZ,
        final int[][] primary, final int[][] secondary) {
    this.vertexCount = vertexCount;
    this.labelCount = labelCount;
    this.groupCount = groupCount;
    this.positionX = posX;
    this.positionY = posY;
    this.positionZ = posZ;
    this.primaryGroups = primary;
    this.secondaryGroups = secondary;
  }

  /**
   * vCount must not exceed the length of faceColors when that array is used, because it is read up
   * to vCount without a length check.
   */
  public static VertexGroups fromModel(final int vCount, final ModelData model) {
    int[][] frameOffsets = model.frameOffsets;
    if (frameOffsets == null) {
      final Map cache = MeshBaker.cache;
      final int[] colours = model.faceColors;
      if (colours != null) {
        // Bucket vertex indices by their colour index (0..255)
        final int[] colourCounts = new int[256];
        int maxIdx = -1;
        for (int i = 0; i < vCount; ++i) {
          final int idx = colours[i];
          if (idx >= 0 && idx < 256) {
            ++colourCounts[idx];
            if (idx > maxIdx) {
              maxIdx = idx;
            }
          }
        }
        // This is a two-pass counting sort: bucket sizes come from the counts, which are then
        // reset and reused as fill cursors. For colours {2, 0, 2}, maxIdx is 2 and the buckets
        // become {1}, {}, {0, 2}. Indices outside 0..255 are skipped.
        if (maxIdx >= 0) {
          frameOffsets = new int[maxIdx + 1][];
          for (int i = 0; i <= maxIdx; ++i) {
            frameOffsets[i] = new int[colourCounts[i]];
            colourCounts[i] = 0;
          }
          for (int i = 0; i < vCount; ++i) {
            final int idx = colours[i];
            if (idx >= 0 && idx <= maxIdx) {
              frameOffsets[idx][colourCounts[idx]++] = i;
            }
          }
        }
      }
    }
    if (frameOffsets == null) {
      return null;
    }
    // Fresh arrays of length vCount are passed to recomputeNormals and then kept as the position
    // fields.
    final float[] dstX = new float[vCount];
    final float[] dstY = new float[vCount];
    final float[] dstZ = new float[vCount];
    MeshBaker.recomputeNormals(model, dstX, dstY, dstZ, vCount, null, null, null);
    int[][] labelGroups = model.faceGroupIndex;
    if (labelGroups == null) {
      final int[] groupIds = model.faceGroups;
      if (groupIds != null && model.triangleCount > 0) {
        // Bucket triangle indices by their group id (0..255)
        final int[] groupCounts = new int[256];
        int maxIdx = -1;
        // Only indices below both triangleCount and the group array length are read, so a short
        // faceGroups array is tolerated.
        final int n = Math.min(model.triangleCount, groupIds.length);
        for (int i = 0; i < n; ++i) {
          final int id = groupIds[i];
          if (id >= 0 && id < 256) {
            ++groupCounts[id];
            if (id > maxIdx) {
              maxIdx = id;
            }
          }
        }
        if (maxIdx >= 0) {
          labelGroups = new int[maxIdx + 1][];
          for (int i = 0; i <= maxIdx; ++i) {
            labelGroups[i] = new int[groupCounts[i]];
            groupCounts[i] = 0;
          }
          for (int i = 0; i < n; ++i) {
            final int id = groupIds[i];
            if (id >= 0 && id <= maxIdx) {
              labelGroups[id][groupCounts[id]++] = i;
            }
          }
        }
      }
    }
    // triangleCount is stored as labelCount and baseVertexCount as groupCount.
    return new VertexGroups(vCount, model.triangleCount, model.baseVertexCount,
          dstX, dstY, dstZ, frameOffsets, labelGroups);
  }
}
