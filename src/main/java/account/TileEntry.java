/*
 * One thing on the login screen's panel: a frame (kind 1), label (2), title (3), button (4), text
 * field (5), character card (6), favourite star (7) or scroll handle (8). key names it across
 * rebuilds; clip is the area it is drawn and hit in; action runs on a tap.
 */
package account;

import app.ui.Rect;

public final class TileEntry {
    public final String key;
    public final String label;
    public final Rect bounds;
    public final Rect clip;
    public final int kind;
    public final int style;
    public final String icon;
    public final boolean disabled;
    public final boolean active;
    public final Runnable action;
    public final LoginName account;

    public TileEntry(String key, String label, Rect bounds, Rect clip, int kind, int style, String icon,
            boolean disabled, boolean active, Runnable action, LoginName account) {
        this.key = key;
        this.label = label;
        this.bounds = bounds;
        this.clip = clip;
        this.kind = kind;
        this.style = style;
        this.icon = icon;
        this.disabled = disabled;
        this.active = active;
        this.action = action;
        this.account = account;
    }
}
