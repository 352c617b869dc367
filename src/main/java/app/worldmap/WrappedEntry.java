/*
 * An action built from a MenuAction's option, target, identifier and opcode, which also carries a
 * MapObjectInfo.
 */
package app.worldmap;

public final class WrappedEntry extends MenuAction {
	public final MapObjectInfo entry;

	public WrappedEntry(MenuAction action, MapObjectInfo entry) {
		super(action.option, action.target, action.identifier, action.opcode);
		this.entry = entry;
	}
}
