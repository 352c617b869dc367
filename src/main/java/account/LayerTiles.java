/*
 * The login screen's panel as last built: its entries in drawing order, the character list and
 * world strip areas that scroll, its frame, the screen size it was built for, and the state key,
 * session revision and screen version that tell whether it is still current.
 */
package account;

import app.ui.Rect;
import layout.Frame;

import java.util.List;

public final class LayerTiles {
    public final List<TileEntry> entries;
    public final Rect cardArea;
    public final Rect worldArea;
    public final Frame frame;
    public final int x;
    public final int y;
    public final String stateKey;
    public final long revision;
    public final long version;

    public LayerTiles(List<TileEntry> entries, Rect cardArea, Rect worldArea, Frame frame, int x, int y,
            String stateKey, long revision, long version) {
        this.entries = entries;
        this.cardArea = cardArea;
        this.worldArea = worldArea;
        this.frame = frame;
        this.x = x;
        this.y = y;
        this.stateKey = stateKey;
        this.revision = revision;
        this.version = version;
    }
}
