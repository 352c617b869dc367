/*
 * StringWriter whose char-array and string write overloads silently truncate at a total length of
 * 8,192 characters for bufferKind 0 and 65,535 for any other kind.
 */
package account;

import java.io.StringWriter;

public final class LimitedStringWriter extends StringWriter {
    public final int bufferKind;

    public LimitedStringWriter(int bufferKind) {
        super();
        this.bufferKind = bufferKind;
    }

    @Override
    public void write(char[] buffer, int offset, int requested) {
        int limit = switch (this.bufferKind) {
            case 0 -> 8_192;
            default -> 65_535;
        };
        // Writes at most the room left; holding 8,190 characters under the 8,192 limit, a
        // 10-character write keeps 2, and a full buffer writes nothing.
        super.write(buffer, offset, Math.min(requested, Math.max(0, limit - getBuffer().length())));
    }

    @Override
    public void write(String value, int offset, int requested) {
        int limit = switch (this.bufferKind) {
            case 0 -> 8_192;
            default -> 65_535;
        };
        super.write(value, offset, Math.min(requested, Math.max(0, limit - getBuffer().length())));
    }

    @Override
    public void write(String value) {
        String text = String.valueOf(value);
        write(text, 0, text.length());
    }

    @Override
    public void write(int c) {
        write(new char[] {(char) c}, 0, 1);
    }
}
