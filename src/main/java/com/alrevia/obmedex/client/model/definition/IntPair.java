/*
 * Immutable pair of ints, fixed at construction.
 */
package com.alrevia.obmedex.client.model.definition;

public final class IntPair {
	public final int first;
	public final int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
