/*
 * Immutable snapshot of a scene job's built, promoted and ready flags plus its pending-placement
 * count, which is -1 when no placements exist.
 */
package app.scene;

public final class PromotionStatus {
	public final boolean built;
	public final boolean promoted;
	public final boolean ready;
	public final int pendingCount;

	public PromotionStatus(final boolean built, final boolean promoted, final boolean ready,
						   final int pendingCount) {
		this.built = built;
		this.promoted = promoted;
		this.ready = ready;
		this.pendingCount = pendingCount;
	}
}
