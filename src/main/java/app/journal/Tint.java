package app.journal;

public final class Tint {
    public int type;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
}
