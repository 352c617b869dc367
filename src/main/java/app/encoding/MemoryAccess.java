/*
 * arrayBaseOffset is always 0, fixed in the static initializer.
 */
package app.encoding;

import libcore.io.Memory;

public abstract class MemoryAccess {
	public static final int arrayBaseOffset;

	static {
		arrayBaseOffset = 0;
		Class<Memory> memoryClass = Memory.class;
	}
}
