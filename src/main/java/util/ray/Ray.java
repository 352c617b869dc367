package util.ray;

import app.math.Vector3;

import java.io.Serializable;

/** A ray made of a starting position and a normalized direction. */
public final class Ray implements Serializable {

	/** The ray's starting position. */
	public final Vector3 start = new Vector3();

	/** The ray's direction, normalized on construction. */
	public final Vector3 end = new Vector3();
	
	/** Constructs and initializes the ray to {@code start} and {@code end}. */
	public Ray(Vector3 start, Vector3 end) {
		this.start.set(start);
		this.end.set(end);
		// Only the stored copy is normalized, so equals and hashCode compare unit directions.
		this.end.nor();
	}

	@Override
	public final boolean equals(Object other) {
		if(other == this) {
			return true;
		}
		// Requires exactly Ray, so null or any other type is unequal.
		if(other == null || other.getClass() != Ray.class) {
			return false;
		}
		final Ray ray = (Ray) other;
		if(!end.equals(ray.end) || !start.equals(ray.start)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = 1;
		// Hashes end then start, the same fields equals compares, so equal rays hash equally.
		hash = 73 * hash + end.hashCode();
		hash = 73 * hash + start.hashCode();
		return hash;
	}

	@Override
	public final String toString() {
		return "ray [" + start + ":" + end + "]";
	}

}
