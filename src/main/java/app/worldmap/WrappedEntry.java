/*
 * A MenuAction rectangle copied from another, which also carries the MapObjectInfo
 * of the area it belongs to.
 */
package app.worldmap;

public final class WrappedEntry extends MenuAction {
	public final MapObjectInfo entry;

	public WrappedEntry(MenuAction action, MapObjectInfo entry) {
		super(action.minX, action.minY, action.maxX, action.maxY);
		this.entry = entry;
	}
}
