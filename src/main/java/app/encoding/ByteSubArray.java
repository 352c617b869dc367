/*
 * Treats a range of a shared byte array as its own sequence and adds offset to every index. byteAt
 * checks bounds, while internalByteAt does not.
 */
package app.encoding;

import app.base.StringUtil;


public final class ByteSubArray extends VertexHashTable {
	public final int length;
	public final int offset;
	public ByteSubArray(int vertexIndex, byte[] bytes, int len) {
		super(bytes);
		checkRange(vertexIndex, vertexIndex + len, bytes.length);
		this.offset = vertexIndex;
		this.length = len;
	}

	@Override
	public final byte byteAt(int index) {
		// negative when index < 0 or index >= length
		if ((this.length - (index + 1) | index) < 0) {
			if (index < 0) {
				throw new ArrayIndexOutOfBoundsException(StringUtil.appendInt("Index < 0: ", index));
			} else {
				throw new ArrayIndexOutOfBoundsException(StringUtil.format(index, this.length, "Index > length: ", ", "));
			}
		} else {
			return this.bytes[this.offset + index];
		}
	}

	@Override
	public final byte internalByteAt(int index) {
		return this.bytes[this.offset + index];
	}

	@Override
	public final int arrayOffset() {
		return this.offset;
	}

	@Override
	public final int size() {
		return this.length;
	}

	@Override
	public final void copyTo(int count, byte[] dest) {
		// Copies count bytes, starting at offset, into dest from position 0. This method does not
		// compare count against length.
		System.arraycopy(this.bytes, this.offset, dest, 0, count);
	}
}
