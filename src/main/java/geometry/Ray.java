/*
 * Holds a ray as an origin and a direction, copied into its own final vectors. The two-argument
 * constructor normalizes the direction. Equality and hashing compare both vectors.
 */
package geometry;

import app.math.Vector3;

import java.io.Serializable;

/**
 * An infinite ray starting from origin and pointing in a direction to infinity.
 */
public final class Ray implements Serializable {

  public final Vector3 origin = new Vector3();
  public final Vector3 direction = new Vector3();

 
  public Ray() {
    // null constructor - leave at zero
  }

  public Ray(Vector3 origin, Vector3 direction) {
    this.origin.set(origin);
    this.direction.set(direction);
    // Only this ray's own direction vector is normalized. The no-argument constructor skips this
    // step.
    this.direction.nor();
  }
  
  @Override
  public final boolean equals(final Object o) {
      // Are the references identical?
      if (o == this) 
      {
          return true;
      }

      // Is the argument null or not the right subclass?
      if ((o == null) || (o.getClass() != Ray.class)) 
      {
          return false;
      }

      final Ray u = (Ray) o;
      return direction.equals(u.direction) && origin.equals(u.origin);
  }
  
  @Override
  public final int hashCode() {
      int result = (direction.hashCode() + 73) * 73;
      result += origin.hashCode();

      return result;
  }

  @Override
  public final String toString() {
    return "ray [" + origin + ":" + direction + "]";
  }
}
