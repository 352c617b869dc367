/*
 * Moves a player's drawn position from a start point to a target point over a fixed 500 ms. The
 * position is interpolated linearly from startTime, so startTime must be set before xAt or yAt is
 * used.
 */
package app.journal;

import com.alrevia.obmedex.client.model.entity.Player;

public final class Tween {
	private static final long DURATION_MS = 500;

	public final int index;
	public final Player player;

	public long startTime;
	public long lastFrame = -1;

	public double startX;
	public double startY;
	public int targetX;
	public int targetY;
	public int mode;
	public int slot;
	public int count;
	public byte[] data;
	public int rowCount;

	public Tween(int index, Player player) {
		this.index = index;
		this.player = player;
		// When the tween is created, it sets the player's snapshot-rendering flag.
		player.renderSnapshot = true;
	}

	public final double progressAt(long now) {
		// Progress is clamped to the range 0 to 1, so times before the start or after the end stay
		// at the endpoints.
		return Math.min(1.0, Math.max(0.0, (now - startTime) / (double) DURATION_MS));
	}

	public final double xAt(long now) {
		// For example, 250 ms in, with startX 10 and targetX 30, xAt gives 20.
		return startX + (targetX - startX) * progressAt(now);
	}

	public final double yAt(long now) {
		return startY + (targetY - startY) * progressAt(now);
	}
}
