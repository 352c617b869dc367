/*
 * Holds one queued hit mark: two values, an expiry cycle in delay and a direction, each read back
 * through a getter.
 */
package client.entity;

// Represents a visual hit marker (hit splatter) queued on a mob.
public final class HitMark {

	public final int x;
	public final int y;
	public final int direction;
	public final int delay;

	/**
	 * The parameters are ordered with delay before direction.
	 */
	public HitMark(int x, int y, int delay, int direction) {
		this.x = x;
		this.y = y;
		this.delay = delay;
		this.direction = direction;
	}

	public final int getDelay() {
		return delay;
	}

	public final int getX() {
		return x;
	}

	public final int getDirection() {
		return direction;
	}

	public final int getY() {
		return y;
	}
}
