/*
 * Holds one immutable node: grid size, a flag, ship and contact arrays kept by reference (not
 * copied), a parent link, a depth, and a System.nanoTime stamp taken at construction.
 */
package maritime;

public final class ScopeNode {

	public final int columns;
	public final int rows;
	public final boolean flagged;
	public final Ship[] aliases;
	public final Contact[] tokens;
	public final ScopeNode parent;
	public final int depth;
	public final long createdNanos;

	public ScopeNode(int columns, int rows, boolean flagged, Ship[] aliases, Contact[] tokens, ScopeNode parent, int depth) {
		this.columns = columns;
		this.rows = rows;
		this.flagged = flagged;
		this.aliases = aliases;
		this.tokens = tokens;
		this.parent = parent;
		this.depth = depth;
		this.createdNanos = System.nanoTime();
	}

}
