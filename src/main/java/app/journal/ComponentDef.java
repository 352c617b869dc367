/*
 * Describes one layout component, built either from a Rect, which supplies the id, or from
 * explicit id, parent and offset values. Geometry and text are fixed at construction, while the
 * handlers and the selected and enabled flags stay mutable and start null or false.
 */
package app.journal;

import app.ui.Rect;

public final class ComponentDef {
    public final Rect sourceDef;
    public final int id;
    public final int type;
    public final int parentId;
    public final int x;
    public final int y;
    public final int xOffset;
    public final String text;
    public final String tooltip;
    public final int width;
    public final int height;
    public AccountState hoverHandler;
    public IndexState listener;
    public boolean selected;
    public boolean enabled;

    /**
     * Rect-based components have no parent (-1), no x offset and no tooltip; the Rect itself is
     * kept as sourceDef.
     */
    public ComponentDef(Rect rect, int type, int x, int y, String text, int width, int height) {
        this.sourceDef = rect;
        this.id = rect.id;
        this.type = type;
        this.parentId = -1;
        this.x = x;
        this.y = y;
        this.xOffset = 0;
        this.text = text;
        this.tooltip = null;
        this.width = width;
        this.height = height;
    }

    public ComponentDef(int id, int parentId, int x, int y, int xOffset, int width, int height) {
        this(id, parentId, x, y, xOffset, width, height, null);
    }

    /**
     * Id-based components have no sourceDef, type 0 and empty text; the seven-argument form passes
     * a null tooltip.
     */
    public ComponentDef(int id, int parentId, int x, int y, int xOffset, int width, int height, String tooltip) {
        this.sourceDef = null;
        this.id = id;
        this.type = 0;
        this.parentId = parentId;
        this.x = x;
        this.y = y;
        this.xOffset = xOffset;
        this.text = "";
        this.tooltip = tooltip;
        this.width = width;
        this.height = height;
    }
}
