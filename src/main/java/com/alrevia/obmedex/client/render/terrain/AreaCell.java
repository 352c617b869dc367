/*
 * Snapshots one TerrainRenderState, plus optional frozen geometry and a payload, into final fields
 * so later passes read the copy instead of the live state. Most values are copied directly; a few
 * fall back when a field holds the Integer.MIN_VALUE sentinel or when geometry supplies the model.
 * key is the hash computed by hashKey over the same state, and keyFor exposes it without building
 * a cell.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.ModelData;

/** One renderable cell copied out of the registered geometry. */
public final class AreaCell {
  public final long tileKey;
  public final FrozenStaticGeometry geometry;
  final Object payload;
  public final ModelData model;
  public final int baseVertex;
  public final int baseIndex;
  public final int triangleCount;
  public final int planeZ;
  public final int stateFlags;
  public final int minZ;
  public final long key;
  public final float fadeStart;
  public final float fadeEnd;
  public final int gridHeight;
  public final int layerIndex;
  public final boolean sorted;
  public final boolean lit;
  public final int worldX;
  public final int worldY;
  public final int customId;
  public final long endTime;
  /**
   * The only mutable field; it stays -1 until a caller assigns a position.
   */
  public int index = -1;
  public final int rIndex;
  public final int segmentCount;
  public final int fineY;
  public final int fineX;
  /**
   * The object's type (bits 36..40), rotation (bits 42..43) and key kind (bits 29..30) as its tag,
   * SceneObjectManager.computeSortKey's key (endTime here), packs them.
   */
  public final int type;
  public final int rotation;
  public final int variant;

  public AreaCell(TerrainRenderState m, FrozenStaticGeometry geometry, Object payload) {
    tileKey = StaticAreaMesh.tileKey(m);
    this.geometry = geometry;
    this.payload = payload;
    // Geometry's model wins when geometry is present; otherwise the state's owner is used, which
    // may be null.
    model = geometry == null ? m.owner : geometry.model;
    fineX = StaticAreaMesh.worldFineX(m);
    gridHeight = m.gridHeight;
    fineY = StaticAreaMesh.worldFineY(m);
    layerIndex = m.layerIndex;
    endTime = m.endTime;
    // Integer.MIN_VALUE marks an unset centerZ, and minZ stands in for it.
    planeZ = m.centerZ == Integer.MIN_VALUE ? m.minZ : m.centerZ;
    stateFlags = m.stateFlags;
    customId = m.customId;
    // The sentinel is carried through rather than converted, so readers must check for
    // Integer.MIN_VALUE.
    worldX = m.minX == Integer.MIN_VALUE ? Integer.MIN_VALUE : StaticAreaMesh.worldX(m);
    worldY = m.minY == Integer.MIN_VALUE ? Integer.MIN_VALUE : StaticAreaMesh.worldY(m);
    minZ = m.minZ;
    rIndex = m.indexCount;
    baseVertex = m.baseVertex;
    baseIndex = m.baseIndex;
    // Counted from the state's owner even when geometry supplies a different model; a null owner
    // gives 0.
    triangleCount = m.owner == null ? 0 : m.owner.triangleCount;
    sorted = m.sorted;
    lit = m.lit || TerrainRenderer.hasPaletteIndex(model);
    fadeStart = m.fadeStart;
    segmentCount = m.segmentCount;
    fadeEnd = m.fadeEnd;
    // Uses the fineX and fineY computed above, so keyFor with the same state and values returns
    // the same key.
    key = hashKey(m, fineX, fineY);
    type = (int) (endTime >> 36 & 0x1fL);
    rotation = (int) (endTime >> 42 & 3L);
    variant = (int) (endTime >> 29 & 3L);
  }

  public static long keyFor(TerrainRenderState m, int fineX, int fineY) {
    return hashKey(m, fineX, fineY);
  }

  /**
   * Folds each value into h in a fixed order, so reordering or adding a field changes every key. A
   * null owner contributes -1, 0 and 0 for its three values.
   */
  public static long hashKey(TerrainRenderState m, int fineX, int fineY) {
    long h = 1469598103934665603L;
    h = StaticAreaMesh.hashMix(h, StaticAreaMesh.packedSignature(m));
    h = StaticAreaMesh.hashMix(h, StaticAreaMesh.tileKey(m));
    h = StaticAreaMesh.hashMix(h, m.minZ);
    h = StaticAreaMesh.hashMix(h, StaticAreaMesh.planeOf(m));
    h = StaticAreaMesh.hashMix(h, fineX);
    h = StaticAreaMesh.hashMix(h, m.gridHeight);
    h = StaticAreaMesh.hashMix(h, fineY);
    h = StaticAreaMesh.hashMix(h, m.layerIndex);
    h = StaticAreaMesh.hashMix(h, m.owner == null ? -1L : m.owner.getDrawOrder());
    h = StaticAreaMesh.hashMix(h, m.owner == null ? 0L : m.owner.vertexCount);
    h = StaticAreaMesh.hashMix(h, m.owner == null ? 0L : m.owner.triangleCount);
    return h;
  }
}
