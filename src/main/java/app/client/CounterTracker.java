/*
 * Rebuilds a 64-bit coin total from a packet pair, message 2088 carrying the low word and then
 * 2089 carrying the high word, and keeps up to six recent nonzero changes for display. The
 * handlePacket, reset, clearHistory and getHistory methods synchronize on the tracker.
 */
package app.client;

import java.util.ArrayList;

public final class CounterTracker {
	public long total;
	public int pendingLow;
	public boolean awaitingPair;
	public boolean hasPrevious;
	public final ArrayList<CoinChange> history = new ArrayList<>();

	public final synchronized long handlePacket(int message, int value, long now, boolean trackChanges) {
		if (message == 2088) {
			pendingLow = value;
			awaitingPair = true;
		} else if (message == 2089 && awaitingPair) {
			awaitingPair = false;
			// Both halves are read unsigned, so a high word with its top bit set makes the total
			// negative, and that total is rejected below.
			long updatedTotal = Integer.toUnsignedLong(pendingLow) | (Integer.toUnsignedLong(value) << 32);
			if (updatedTotal < 0L) return total;
			long delta = updatedTotal - total;
			total = updatedTotal;
			pruneHistory(now);
			if (!trackChanges) history.clear();
			else if (hasPrevious && delta != 0L) {
				// Evicting the oldest entry caps the history at six.
				if (history.size() == 6) history.remove(0);
				history.add(new CoinChange(delta, now));
			}
			// This is set only after the first complete pair, so that pair becomes the baseline
			// instead of being recorded as a change.
			hasPrevious = true;
		}
		return total;
	}

	public final synchronized void clearHistory() {
		history.clear();
	}

	/* Drops entries whose age has reached the display lifetime; also run when
	 * the history is read, not only when a coin packet arrives. */
	public final void pruneHistory(long now) {
		for (int index = history.size() - 1; index >= 0; index--) {
			if (now - history.get(index).time >= 2_500_000_000L) history.remove(index);
		}
	}

	public final synchronized void reset() {
		total = 0L;
		awaitingPair = false;
		hasPrevious = false;
		history.clear();
	}

	public final synchronized ArrayList<CoinChange> getHistory(long now, boolean trackChanges) {
		if (!trackChanges) history.clear();
		pruneHistory(now);
		return new ArrayList<>(history);
	}
}
