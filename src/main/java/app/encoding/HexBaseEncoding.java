/*
 * Encodes each byte as two digits and looks both up in a 512-slot table built once from a
 * 16-character alphabet.
 */
package app.encoding;

import app.util.Assertions;

import java.io.IOException;

public final class HexBaseEncoding extends BaseEncoding {
	// first 256 entries hold the high-nibble digit, the next 256 the low-nibble digit
	public final char[] hexDigits;

	public HexBaseEncoding(Alphabet alphabet) {
		super(alphabet, null);
		this.hexDigits = new char[512];
		char[] chars = alphabet.chars;
		if (chars.length != 16) {
			throw new IllegalArgumentException();
		}

		for (int i = 0; i < 256; ++i) {
			this.hexDigits[i] = chars[i >>> 4];
			// For byte 0xAB (171), slot 171 holds chars[10] and slot 171|256, which is 427, holds
			// chars[11].
			this.hexDigits[i | 256] = chars[i & 15];
		}
	}

	@Override
	public final void encodeTo(StringBuilder builder, byte[] bytes, int len) throws IOException {
		int length = bytes.length;
		Assertions.checkPositionIndexes(0, len, length);

		for (int i = 0; i < len; ++i) {
			// The mask turns a negative byte such as -1 into 255, so the value always indexes
			// slots 0 to 255.
			int value = bytes[i] & 255;
			char[] digits = this.hexDigits;
			builder.append(digits[value]);
			builder.append(digits[value | 256]);
		}

	}
}
