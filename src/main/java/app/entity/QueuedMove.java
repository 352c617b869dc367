/*
 * Immutable record of one queued move, built by Mobile.queueMove from a packed direction and
 * speed, an x value and a delay tick.
 */
package app.entity;

public final class QueuedMove {

	public final int x;
	public final int dir;
	public final int delay;
	public final int speed;

	public QueuedMove(int x, int dir, int delay, int speed) {
		this.x = x;
		this.dir = dir;
		this.delay = delay;
		this.speed = speed;
	}

	public final int getDelay() {
		return delay;
	}

	public final int getX() {
		return x;
	}

	public final int getSpeed() {
		return speed;
	}

	public final int getDir() {
		return dir;
	}

}
