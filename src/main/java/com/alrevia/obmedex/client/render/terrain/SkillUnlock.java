/*
 * Pairs a WaterSurfaceMesh with the renderer built for it, the extents, alpha and scales used, and
 * the wall-clock creation time. level and the origin are copied from the source at construction,
 * so later changes to the source don't reach them.
 */
package com.alrevia.obmedex.client.render.terrain;

/** A mesh renderer paired with its source, bounds and creation time. */
public final class SkillUnlock {
  public final WaterSurfaceMesh source;
  public final int level;
  public final int originX;
  public final int originY;
  public final IndexedMeshRenderer renderer;
  public final int extentX;
  public final int extentY;
  public final float alpha;
  public final float scaleX;
  public final float scaleY;
  public final long createdAt;

  public SkillUnlock(
      WaterSurfaceMesh source,
      IndexedMeshRenderer renderer,
      int extentX,
      int extentY,
      float alpha,
      float scaleX,
      float scaleY) {
    this.source = source;
    // source must be non-null, since it is dereferenced here.
    level = source.level;
    originX = source.originX;
    originY = source.originY;
    this.renderer = renderer;
    this.extentX = extentX;
    this.extentY = extentY;
    this.alpha = alpha;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    createdAt = System.currentTimeMillis();
  }
}
