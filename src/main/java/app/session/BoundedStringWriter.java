/*
 * Caps a StringWriter's total buffered length, because every write path funnels into the two
 * bounded overrides, which trim each write to the room left.
 */
package app.session;

import java.io.StringWriter;

/** String writer that silently ignores input beyond 8192 characters (kind 0) or 65535 characters. */
public final class BoundedStringWriter extends StringWriter {
    public final int kind;

    public BoundedStringWriter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void write(String value, int offset, int length) {
        int bound = kind == 0 ? 8_192 : 65_535;
        // The room left is the bound minus the current length, floored at 0. With 8190 characters
        // buffered, a 10-character write keeps 2 and later writes keep none.
        super.write(value, offset, Math.min(length, Math.max(0, bound - getBuffer().length())));
    }

    @Override
    public final void write(String value) {
        write(value, 0, value.length());
    }

    @Override
    public final void write(int c) {
        write(new char[] {(char) c}, 0, 1);
    }

    @Override
    public final void write(char[] value, int offset, int length) {
        int bound = kind == 0 ? 8_192 : 65_535;
        super.write(value, offset, Math.min(length, Math.max(0, bound - getBuffer().length())));
    }
}
