/*
 * Map-backed cache whose first type parameter is the key and second the value; instead of evicting
 * one entry per insert it lets size overshoot, then drops a random batch.
 */
package com.taldafen.client.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * A simple internal object cache that evicts random entries once it grows
 * past its capacity plus a margin.
 *
 */
public class InternalCache<V, K> {
	
	private static final float MARGIN = .15f;
	
	private final int maxElements, removeStartElements;
	
	private Map<V, K> cache;
	
	public InternalCache(int maxElements) {
		this.maxElements = maxElements;
		// With 100 elements this gives (int) 115.0 = 115 as the size that triggers eviction.
		removeStartElements = (int) (maxElements + maxElements * MARGIN);
		this.cache = new HashMap<V, K>();
	}
	
	public void add(V key, K element) {
		cache.put(key, element);
		if(cache.size() > removeStartElements) {
			// Entries are dropped until the counter before its increment reaches toRemove, so 116
			// entries with toRemove 15 lose 16 and end at 100.
			int toRemove = removeStartElements - maxElements;
			List<V> copiedKeys = new LinkedList<V>();
			copiedKeys.addAll(cache.keySet());
			Collections.shuffle(copiedKeys);
			int i = 0;
			for(V keyToRemove : copiedKeys) {
				cache.remove(keyToRemove);
				if(i++ >= toRemove)
					break;
			}
		}
	}
	
	public K get(V key) {
		return cache.get(key);
	}

	public int getElements() {
		return cache.size();
	}
	
	public int getCapacity() {
		return maxElements;
	}

	public int getCapacityEmptier() {
		return removeStartElements;
	}
	
	public void clear() {
		cache.clear();
	}
	
}
