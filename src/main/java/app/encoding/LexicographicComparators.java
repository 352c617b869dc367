/*
 * Picks a byte-array comparator once, at class load. It uses the first enum constant of a nested
 * UnsafeComparator class when that class loads. Any Throwable, including a null constant array,
 * falls back to UnsignedBytesComparator.
 */
package app.encoding;

import java.util.Comparator;
import java.util.Objects;

public abstract class LexicographicComparators {
	public static final Comparator lexicographicComparator;

	static {
		String className = LexicographicComparators.class.getName() + "$UnsafeComparator";
		Comparator comparator;
		// use the unsafe variant when it can be loaded, else the pure Java one
		try {
			Object[] enumConstants = Class.forName(className).getEnumConstants();
			Objects.requireNonNull(enumConstants);
			comparator = (Comparator)enumConstants[0];
		} catch (Throwable e) {
			comparator = UnsignedBytesComparator.INSTANCE;
		}

		lexicographicComparator = comparator;
	}
}
