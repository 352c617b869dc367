/*
 * Parses "prefix=value" tokens from text override lines and accepts only canonical spellings. A
 * value is either a base64-encoded UTF-8 string or a non-negative int. Every failure is reported
 * as an IOException that names the prefix and the 1-based line number.
 */
package obmedex.widget;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class OverrideLineParser {
	public static String parseBase64Value(int line, String token, String prefix) throws IOException {
		// The token must begin with the exact prefix followed by "="; everything after the "=" is
		// taken as the value.
		String marker = prefix.concat("=");
		if (!token.startsWith(marker))
			throw new IOException("invalid " + prefix + " at Obmedex widget text override line " + (line + 1));
		String value = token.substring(marker.length());
		try {
			byte[] decoded = Base64.getDecoder().decode(value);
			String result = new String(decoded, StandardCharsets.UTF_8);
			// Re-encoding the decoded text must reproduce the input exactly. This rejects unpadded
			// or otherwise non-canonical base64 as well as bytes that are not valid UTF-8, because
			// those decode to replacement characters and re-encode differently.
			if (!Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)).equals(value))
				throw new IllegalArgumentException("noncanonical UTF-8/base64");
			return result;
		} catch (IllegalArgumentException exception) {
			throw new IOException("invalid " + prefix + " encoding at Obmedex widget text override line " + (line + 1),
					exception);
		}
	}

	public static int parseIntValue(int line, String token, String prefix) throws IOException {
		String marker = prefix.concat("=");
		if (!token.startsWith(marker))
			throw new IOException("invalid " + prefix + " at Obmedex widget text override line " + (line + 1));
		String value = token.substring(marker.length());
		try {
			int result = Integer.parseInt(value);
			// The round trip rejects leading zeros, a plus sign and "-0": "007" parses to 7, but
			// "7" differs from "007". Negative values are refused outright.
			if (!Integer.toString(result).equals(value) || result < 0)
				throw new NumberFormatException();
			return result;
		} catch (NumberFormatException exception) {
			throw new IOException("noncanonical " + prefix + " at Obmedex widget text override line " + (line + 1),
					exception);
		}
	}
}
