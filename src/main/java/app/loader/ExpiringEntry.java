/*
 * Holds a slot with either a count and a time 5000 past a seed, or a component source and string
 * key stamped with the current time.
 */
package app.loader;

import app.journal.ComponentDef;

public final class ExpiringEntry {
	public final long timestamp;
	public Object source;
	public final int slot;
	public int count;
	public Object key;

	public ExpiringEntry(long seed, int slot, int variant) {
		this.slot = slot;
		this.count = variant;
		this.timestamp = seed + 5000;
	}

	public ExpiringEntry(ComponentDef source, int slot, String key) {
		this.timestamp = System.currentTimeMillis();
		this.source = source;
		this.slot = slot;
		this.key = key;
	}
}
