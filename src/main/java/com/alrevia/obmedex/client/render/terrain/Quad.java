/*
 * Carries one finished build from ResultMapper.createValue to ResultMapper.matches: vertex floats,
 * bounds, vertex count, failure flag, timing, source sizes and the two index arrays.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.Arrays;

/** Immutable CPU model-mesh result handed from the worker to the installer. */
public final class Quad {
  public final float[] data;
  public final BoundingBox bounds;
  public final int count;
  public final boolean threw;
  public final long elapsedNanos;
  public final int vertexCount;
  public final int triCount;
  public final int[] indices;
  public final int[] altIndices;

  public Quad(
      float[] data,
      BoundingBox bounds,
      int count,
      boolean hasValidFaceAlpha,
      boolean threw,
      long elapsedNanos,
      int vertexCount,
      int triCount,
      int[] indices,
      int[] altIndices) {
    this.data = data;
    this.bounds = bounds;
    this.count = count;
    this.threw = threw;
    this.elapsedNanos = elapsedNanos;
    this.vertexCount = vertexCount;
    this.triCount = triCount;
    // Copied, so later changes to the caller's array can't alter the result. An empty array
    // becomes null, which install treats as empty when comparing.
    this.indices = indices == null || indices.length == 0 ? null : Arrays.copyOf(indices, indices.length);
    this.altIndices =
        altIndices == null || altIndices.length == 0
            ? null
            : Arrays.copyOf(altIndices, altIndices.length);
  }
}
