package app.loop;

/**
 * Defaults are angle 180, unit scale on every axis, and color -1 with all bits set.
 */
public final class TerrainParams {
    public float angle = 180.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public float scaleZ = 1.0f;
    public int color = -1;
}
