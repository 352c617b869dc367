/*
 * Keeps an axis-aligned box as a min and max corner plus a derived center and extent, held in four
 * final Vector3 instances that are changed in place. setBounds is the only place that orders the
 * corners per axis and recomputes center and extent. The constructor and extend both go through
 * it, which keeps the four vectors consistent.
 */
package geometry;

import app.math.Vector3;

import java.io.Serializable;

/**
 * A class representing an axis aligned bounding box (AABB). A bounding box
 * is determined by a minimum and a maximum vector. The
 * bounding box is a aligned to the X, Y and Z axes in world space. The maximum
 * vector contains the numerically maximum components of all vectors that were
 * added. Think of the bounding box as the bounds of a vector.
 */
public final class BoundingBox implements Serializable {

  public final Vector3 min = new Vector3();
  public final Vector3 max = new Vector3();

  public final Vector3 center = new Vector3();
  public final Vector3 extent = new Vector3();


  /**
   * Constructs a new bounding box with the minimum and maximum vector set to 0.
   */

  public BoundingBox() {
    min.setValues(0f, 0f, 0f);
    max.setValues(0f, 0f, 0f);
    // Passing its own min and max works because setBounds reads each pair of components before
    // writing. Here it only sets center and extent to zero.
    setBounds(min, max);
  }

  /**
   * Extends the bounding box so that it contains the given point.
   * 
   * @param point The point to include.
   */

  public final void extend(Vector3 point) {
    // The box starts at the origin, so it always contains (0,0,0). Extending a fresh box with
    // (2,3,4) gives min (0,0,0), max (2,3,4) and center (1,1.5,2).
    min.setValues(min.x > point.x ? point.x : min.x,
                  min.y > point.y ? point.y : min.y,
                  min.z > point.z ? point.z : min.z);
    max.setValues(Math.max(max.x, point.x),
                  Math.max(max.y, point.y),
                  Math.max(max.z, point.z));
    // The corners are already ordered, so this call only refreshes center and extent.
    setBounds(min, max);
  }

  /**
   * Sets the bounds of this bounding box to the bounds of the region inside
   * the two points, avoiding the need to have the points input in any particular order.
   * 
   * @param point0 One point inside the bounds.
   * @param point1 Another point inside the bounds.
   */

  public final void setBounds(final Vector3 point0, final Vector3 point1) {
    // Each axis is ordered on its own, so point0 (5,0,2) and point1 (1,3,2) give min (1,0,2) and
    // max (5,3,2).
    min.setValues(point0.x < point1.x ? point0.x : point1.x,
                  point0.y < point1.y ? point0.y : point1.y,
                  point0.z < point1.z ? point0.z : point1.z);
    max.setValues(point0.x > point1.x ? point0.x : point1.x,
                  point0.y > point1.y ? point0.y : point1.y,
                  point0.z > point1.z ? point0.z : point1.z);

    // Update the center and the extent at the same time.
    center.set(min);
    center.add(max.x, max.y, max.z);
    center.mul(0.5f);

    extent.set(max);
    extent.sub(min);
  }


  @Override
  public String toString() {
    return "[" + min + "|" + max + "]";
  }
}
