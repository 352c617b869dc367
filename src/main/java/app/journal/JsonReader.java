/*
 * Forward-only reader over the bytes of a JSON document, for callers that walk a known layout
 * token by token: expect and tryConsume match single characters, readInt a non-negative decimal
 * int, readString a quoted string with JSON escapes, and readBytes a 64-digit hex string.
 * Malformed input throws IOException.
 */
package app.journal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The instance methods share one cursor, pos, and only ever move it forward, so a caller must read
 * tokens in the order they appear. Each reader skips whitespace first, directly or through expect;
 * readBytes and readString then take raw bytes after the opening quote.
 */
public final class JsonReader {
    public final byte[] buffer;
    /**
     * Index of the next unread byte, starting at 0; a thrown IOException leaves it wherever
     * reading stopped.
     */
    public int pos;

    public JsonReader(byte[] buffer) {
        this.buffer = buffer;
    }

    static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("malformed JSON");
    }

    /**
     * Accepts either case; the -1 for any other byte is turned into IOException by callers through
     * require.
     */
    static int hexDigit(int c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    public void skipWhitespace() {
        while (pos < buffer.length && (buffer[pos] == ' ' || buffer[pos] == '\n' || buffer[pos] == '\r' || buffer[pos] == '\t')) pos++;
    }

    /** Skips whitespace, then takes token if it comes next. */
    public boolean tryConsume(char token) {
        skipWhitespace();
        if (pos < buffer.length && buffer[pos] == token) {
            pos++;
            return true;
        }
        return false;
    }

    public void expect(char token) throws IOException {
        require(tryConsume(token));
    }

    /** A non-negative decimal int without leading zeros. */
    public int readInt() throws IOException {
        skipWhitespace();
        int start = pos;
        long value = 0;
        while (pos < buffer.length && buffer[pos] >= '0' && buffer[pos] <= '9') {
            value = value * 10 + (buffer[pos++] - '0');
            // Checked after each digit, so the long never grows past Integer.MAX_VALUE * 10 + 9:
            // "2147483647" passes, "2147483648" fails on its last digit.
            require(value <= Integer.MAX_VALUE);
        }
        // At least one digit is needed, and a leading 0 only as the whole number: "0" passes, "07"
        // fails, and "-1" fails because a minus sign is not a digit.
        require(pos > start && (pos - start == 1 || buffer[start] != '0'));
        return (int) value;
    }

    /** Reads a quoted string of 64 hex digits into out[offset..offset + 31]. */
    public void readBytes(int offset, byte[] out) throws IOException {
        expect('"');
        for (int i = 0; i < 32; i++) {
            // Both digits of the pair must lie before the end of the buffer; out must have room up
            // to offset + 31.
            require(pos + 1 < buffer.length);
            int hi = hexDigit(buffer[pos++] & 0xff);
            int lo = hexDigit(buffer[pos++] & 0xff);
            require(hi >= 0 && lo >= 0);
            // The pair "a7" gives hi 10 and lo 7, so the byte is 0xA7, which is -89 as a Java
            // byte.
            out[offset + i] = (byte) (hi << 4 | lo);
        }
        expect('"');
    }

    public String readString() throws IOException {
        expect('"');
        StringBuilder out = new StringBuilder();
        int start = pos;
        while (true) {
            require(pos < buffer.length);
            int c = buffer[pos] & 0xff;
            // Plain bytes are copied in runs: the run since start is decoded as UTF-8 in one piece
            // at each quote or backslash, so multi-byte characters stay whole.
            if (c == '"' || c == '\\') {
                out.append(new String(buffer, start, pos - start, StandardCharsets.UTF_8));
                pos++;
                if (c == '"') return out.toString();
                require(pos < buffer.length);
                int escaped = buffer[pos++] & 0xff;
                switch (escaped) {
                    case '"': case '\\': case '/': out.append((char) escaped); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            require(pos < buffer.length);
                            int digit = hexDigit(buffer[pos++] & 0xff);
                            require(digit >= 0);
                            code = code << 4 | digit;
                        }
                        out.append((char) code);
                        break;
                    default:
                        throw new IOException("invalid JSON escape");
                }
                start = pos;
            } else {
                // Raw control bytes below 0x20 are rejected; bytes from 0x80 up pass as parts of
                // UTF-8 sequences.
                require(c >= 0x20);
                pos++;
            }
        }
    }
}
