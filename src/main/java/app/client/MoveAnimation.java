/*
 * Tracks a player's straight-line move from a start point to a target over 500 clock units and
 * gives the interpolated position at any time; creating one switches the player to simple
 * rendering.
 */
package app.client;

import com.alrevia.obmedex.client.model.entity.Player;

public final class MoveAnimation {
    public final int slotIndex;
    public final Player player;
    public double startX;
    public double startY;
    public int targetX;
    public int targetY;
    public long startTime;
    public long endTime = -1L;
    public byte[] data;
    public int lastX;
    public int lastY;
    public int frameX;
    public int frameY;

    public MoveAnimation(int slotIndex, Player player) {
        this.slotIndex = slotIndex;
        this.player = player;
        player.simpleRender = true;
    }

    public final double progressAt(long time) {
        // Progress is elapsed/500 clamped to [0, 1], so 250 units after startTime gives 0.5 and
        // any time before startTime gives 0.
        double progress = (double)(time - this.startTime) / 500.0;
        return Math.min(1.0, Math.max(0.0, progress));
    }

    public final double interpolatedX(long time) {
        return this.startX + (double)(this.targetX - this.startX) * this.progressAt(time);
    }

    public final double interpolatedY(long time) {
        return this.startY + (double)(this.targetY - this.startY) * this.progressAt(time);
    }
}
