/*
 * Parses one "key=value" override line and accepts only values in their canonical form. Both
 * methods report a 1-based line number by printing index + 1, and wrap every parse failure in an
 * IOException.
 */
package app.responsive;

import app.base.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public abstract class OverrideParser {
    public static String parseTextOverride(int index, String line, String key) throws IOException {
        String prefix = key.concat("=");
        if (!line.startsWith(prefix)) {
            throw new IOException(StringUtil.builderOf("invalid ", key, " at Obmedex widget text override line ").append(index + 1).toString());
        } else {
            String value = line.substring(prefix.length());

            try {
                byte[] bytes = Base64.getDecoder().decode(value);
                String decoded = new String(bytes, StandardCharsets.UTF_8);
                // The decode-then-encode round trip rejects any value that is not exactly what the
                // encoder would produce. For instance, unpadded input that the decoder accepts
                // fails because the encoder adds padding. Bytes that are not valid UTF-8 are also
                // rejected, since their replacement characters re-encode differently. An empty
                // value round-trips to the empty string and is accepted.
                if (!Base64.getEncoder().encodeToString(decoded.getBytes(StandardCharsets.UTF_8)).equals(value)) {
                    throw new IllegalArgumentException("noncanonical UTF-8/base64");
                } else {
                    return decoded;
                }
            } catch (IllegalArgumentException e) {
                throw new IOException(StringUtil.builderOf("invalid ", key, " encoding at Obmedex widget text override line ").append(index + 1).toString(), e);
            }
        }
    }

    public static int parseIntOverride(int index, String line, String key) throws IOException {
        String prefix = key.concat("=");
        if (!line.startsWith(prefix)) {
            throw new IOException(StringUtil.builderOf("invalid ", key, " at Obmedex widget text override line ").append(index + 1).toString());
        } else {
            String value = line.substring(prefix.length());

            try {
                int parsed = Integer.parseInt(value);
                // Only the plain decimal form of a non-negative int passes, so "007", "+5" and
                // "-0" are rejected, and so is "-1". An empty or overflowing value fails inside
                // parseInt and gets the same IOException.
                if (!Integer.toString(parsed).equals(value) || parsed < 0) {
                    throw new NumberFormatException();
                } else {
                    return parsed;
                }
            } catch (NumberFormatException e) {
                throw new IOException(StringUtil.builderOf("noncanonical ", key, " at Obmedex widget text override line ").append(index + 1).toString(), e);
            }
        }
    }
}
