/*
 * A press on the login screen being followed: the panel and entry it landed on, the scroller it
 * drags, where and when it began, where it was last, and whether it has become a drag (resolved),
 * after which its release no longer taps the entry.
 */
package account;

public final class PendingClick {
    public final LayerTiles panel;
    public final TileEntry tile;
    public final ClickSound sound;
    public final int startX;
    public final int startY;
    public final long startTime;
    public final float startOffset;
    public int lastX;
    public int lastY;
    public long lastNanos;
    public boolean resolved;

    public PendingClick(LayerTiles panel, TileEntry tile, ClickSound sound, int x, int y, long time) {
        this.panel = panel;
        this.tile = tile;
        this.sound = sound;
        startX = lastX = x;
        startY = lastY = y;
        startTime = lastNanos = time;
        startOffset = sound == null ? 0.0F : sound.offset;
    }
}
