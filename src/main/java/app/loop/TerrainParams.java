package app.loop;

/**
 * Defaults are grey offset 180, unit grey scale, brightness and gamma, and material type -1 (none).
 */
public final class TerrainParams {
    public float greyOffset = 180.0f;
    public float greyScale = 1.0f;
    public float brightness = 1.0f;
    public float gamma = 1.0f;
    public int materialType = -1;
}
