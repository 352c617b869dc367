/*
 * Holds a final state, bucket, index and translucency flag for one sortable entry, ordered by
 * atlas id.
 */
package app.mesh;

public final class SortEntry {
	public final BakedFrame state;
	public final MeshData bucket;
	public final int index;
	public final boolean translucent;

	public SortEntry(BakedFrame state, MeshData bucket, int index, boolean translucent) {
		this.state = state;
		this.bucket = bucket;
		this.index = index;
		this.translucent = translucent;
	}
}
