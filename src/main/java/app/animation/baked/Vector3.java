/*
 * Mutable point used as the rotation and scaling center.
 */
package app.animation.baked;

public final class Vector3 {
    public float x;
    public float y;
    public float z;
}
