/*
 * Row chosen for a bake, with the evicted key or null.
 */
package app.mesh;

public final class AtlasSlot {
	public final int slot;
	public final String key;

	public AtlasSlot(String key, int slot) {
		this.slot = slot;
		this.key = key;
	}
}
