/*
 * The shrunk build's helper for enums stored as ints (the shrinker's name, placed in this package):
 * a constant is its ordinal plus one, so 0 stands for null. d gives a constant's ordinal (what the
 * callers switch on), e the constants of an enum with n members.
 */
package androidx.fragment.app;

public final class M_2 {
	private M_2() {
	}

	/** Ordinal of the constant; 0 (null) throws NullPointerException. */
	public static int d(int value) {
		if (value == 0) {
			throw new NullPointerException();
		}
		return value - 1;
	}

	/** The constants 1..n of an enum with n members, in declaration order. */
	public static int[] e(int n) {
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = i + 1;
		}
		return values;
	}
}
