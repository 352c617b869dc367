/*
 * One pointer on the journal panel: the layout region it went down on, where it went down, where
 * it was last seen, and whether it has moved far enough to cancel a tap.
 */
package app.render;

public final class TouchPoint {
    public int region;
    public int startX;
    public int startY;
    public int lastX;
    public int lastY;
    public boolean moved;
}
