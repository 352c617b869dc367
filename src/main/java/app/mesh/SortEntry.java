/*
 * Holds a final state, bucket, index and translucency flag for one sortable entry, ordered by
 * atlas id.
 */
package app.mesh;

public final class SortEntry {
	public final Compartment state;
	public final Box bucket;
	public final int index;
	public final boolean translucent;

	public SortEntry(Compartment state, Box bucket, int index, boolean translucent) {
		this.state = state;
		this.bucket = bucket;
		this.index = index;
		this.translucent = translucent;
	}
}
