/*
 * Carries one finished bake to flushPending: its target frame, row data, bake slot to release and
 * whether it counts as pending.
 */
package app.animation.baked;

public final class CacheRequest {

	public final BakedFrame entry;
	public final BakeResult bakeData;
	public final int slotIndex;
	public final boolean persistent;

	public CacheRequest(BakedFrame entry, BakeResult bakeData, int slotIndex, boolean persistent) {
		this.entry = entry;
		this.bakeData = bakeData;
		this.slotIndex = slotIndex;
		this.persistent = persistent;
	}
}
