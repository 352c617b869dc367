/*
 * Encodes bytes as Base64 text using a 64-character alphabet and '=' padding. Each full 3-byte
 * group becomes four characters, and any 1 or 2 leftover bytes go to encodeChunkTo.
 */
package app.encoding;

import app.util.Assertions;

import java.io.IOException;

public final class Base64BaseEncoding extends BaseEncoding {
	public Base64BaseEncoding(String name, String chars) {
		super(new Alphabet(name, chars.toCharArray()), Character.valueOf('='));
		if (chars.length() != 64) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public final void encodeTo(StringBuilder builder, byte[] bytes, int len) throws IOException {
		int length = bytes.length;
		int index = 0;
		Assertions.checkPositionIndexes(0, len, length);

		// every 3 input bytes become 4 output characters
		for (int remaining = len; remaining >= 3; remaining -= 3) {
			// The bytes 0x4D, 0x61, 0x6E give the chunk 0x4D616E, whose four 6-bit fields are 19,
			// 22, 5 and 46.
			int chunk = (bytes[index] & 255) << 16 | (bytes[index + 1] & 255) << 8 | bytes[index + 2] & 255;
			char[] chars = this.alphabet.chars;
			builder.append(chars[chunk >>> 18]);
			builder.append(chars[chunk >>> 12 & 63]);
			builder.append(chars[chunk >>> 6 & 63]);
			builder.append(chars[chunk & 63]);
			index += 3;
		}

		if (index < len) {
			this.encodeChunkTo(builder, bytes, index, len - index);
		}

	}
}
