/*
 * Orders byte arrays lexicographically and treats each byte as unsigned, from 0 to 255. When one
 * array is a prefix of the other, the shorter array sorts first.
 */
package app.encoding;

import java.util.Comparator;

public enum UnsignedBytesComparator implements Comparator {
	INSTANCE{
		public final int compare(Object left, Object right) {
				byte[] leftBytes = (byte[])left;
				byte[] rightBytes = (byte[])right;
				int count = Math.min(leftBytes.length, rightBytes.length);

				int i;
				for(i = 0; i < count; ++i) {
					// The mask makes -1 compare as 255, so 0xFF sorts after 0x01.
					int leftByte = leftBytes[i] & 255;
					int rightByte = rightBytes[i] & 255;
					if (leftByte != rightByte) {
						return leftByte - rightByte;
					}
				}

				count = leftBytes.length;
				i = rightBytes.length;
				return count - i;

		}

		public final String toString() {
					return "UnsignedBytes.lexicographicalComparator() (pure Java version)";

		}
	};

	public abstract int compare(Object o1, Object o2);

	UnsignedBytesComparator() {
	}
}
