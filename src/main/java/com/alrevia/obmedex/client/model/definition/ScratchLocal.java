/*
 * Per-thread scratch value: kind 0 starts each thread with a one-element int array, any other kind
 * with an empty HashMap.
 */
package com.alrevia.obmedex.client.model.definition;

import java.util.HashMap;

public final class ScratchLocal extends ThreadLocal {
	public final int kind;

	public ScratchLocal(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object initialValue() {
		switch (kind) {
			case 0: return new int[1];
			default: return new HashMap<>();
		}
	}
}
