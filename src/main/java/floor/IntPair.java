/*
 * Immutable pair of ints used as a map key, equal to another pair only when both fields match.
 */
package floor;

public final class IntPair {
	
	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof IntPair)) {
			return false;
		}
		IntPair other = (IntPair) obj;
		return (other.first == first) && (other.second == second);
	}

	@Override
	public final int hashCode() {
		// For example, (1, 2) hashes to 65536 | 2 = 65538.
		return (first << 16) | second;
	}

	public final int first;
	public final int second;
}
