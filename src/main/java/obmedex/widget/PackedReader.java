/*
 * Reads big-endian values in sequence from a byte buffer, moving position forward by each value's
 * size. Every read first calls requireBytes or requireArray, so reading past the end throws an
 * ArchiveException that includes the current offset instead of an array index error. Array readers
 * share one length encoding from readLength, and for them a length of 0 decodes to null.
 */
package obmedex.widget;

import java.nio.charset.StandardCharsets;

/**
 * Cursor-based big-endian binary reader for OBMEDEX packed archives.
 */
public final class PackedReader {

    /**
     * position is public and can be changed directly; requireBytes rejects a negative or too-large
     * position before any read uses it.
     */
    public final byte[] data;
    public int position;

    public PackedReader(final byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("OBMEDEX packed buffer is null");
        }
        this.data = data;
        position = 0;
    }

    /**
     * Builds the exception without throwing it, so callers write throw error(...) and the message
     * shows the offset at which the read failed.
     */
    public ArchiveException error(final String message) {
        return new ArchiveException("OBMEDEX packed archive at offset " + position
                + ": " + message);
    }

    /** ISO-8859-1 length-prefixed string; 0xFFFF means null.
     *  Input: u16 length + raw bytes. Output: decoded String or null. */
    public String readString() {
        final int length = readUnsignedShort();
        if (length == 0xFFFF) return null;
        if (length == 0) return "";
        // The length must fit in the bytes left; for example, length 10 with 4 bytes remaining
        // throws before any string is created.
        requireBytes("ISO-8859-1 string payload", length);
        final String value = new String(data, position, length,
                StandardCharsets.ISO_8859_1);
        position += length;
        return value;
    }

    /** Unsigned byte — single byte [0,255]. */
    public int readUnsignedByte() {
        requireBytes("unsigned byte", 1);
        return data[position++] & 255;
    }

    /** Boolean — unsigned byte >= 1 ⇒ true. */
    public boolean readBoolean() {
        return readUnsignedByte() >= 1;
    }

    /** Length-prefixed byte array (see {@link #readLength()}); length 0 ⇒ null. */
    public byte[] readByteArray() {
        final int length = readLength();
        if (length == 0) return null;
        requireBytes("byte array", length);
        final byte[] bytes = new byte[length];
        System.arraycopy(data, position, bytes, 0, length);
        position += length;
        return bytes;
    }

    /** u8 length, or 0xFF followed by a u16 length. */
    public int readLength() {
        final int first = readUnsignedByte();
        // Lengths 0 to 254 take one byte; 0xFF escapes to a u16, so FF 01 2C reads as 300, and
        // lengths 255 and above take three bytes.
        return first == 0xFF ? readUnsignedShort() : first;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /** Half-precision float array; length 0 ⇒ null. */
    public float[] readHalfFloatArray() {
        final int length = readLength();
        if (length == 0) return null;
        // The size check covers the whole array before the loop, so a truncated buffer fails
        // before any element is decoded.
        requireArray("half-float array", length, Short.BYTES);
        final float[] values = new float[length];
        for (int i = 0; i < values.length; i++) {
            final int value = readUnsignedShort();
            // Moves the half-float sign bit from bit 15 to bit 31.
            final int sign = (value & 0x8000) << 16;
            final int exponent = value >>> 10 & 31;
            final int mantissa = value & 1023;
            final float decoded;
            // Exponent 0 yields a signed zero, so subnormal halves decode as 0.
            if (exponent == 0) {
                decoded = Float.intBitsToFloat(sign);
            } else if (exponent == 31) {
                decoded = Float.intBitsToFloat(sign | 0x7f800000);
            } else {
                // Changes the exponent bias from 15 to 127 by adding 112 and widens the mantissa
                // from 10 to 23 bits; 0x3C00 has exponent 15 and mantissa 0, which gives 127 <<
                // 23, that is 1.0f.
                decoded = Float.intBitsToFloat(sign | ((exponent + 112) << 23)
                        | (mantissa << 13));
            }
            values[i] = decoded;
        }
        return values;
    }

    public int[] readIntArray() {
        final int length = readLength();
        if (length == 0) return null;
        requireArray("int array", length, Integer.BYTES);
        final int[] values = new int[length];
        for (int i = 0; i < values.length; i++) values[i] = readInt();
        return values;
    }

    /**
     * Each stored float is multiplied by scale as it is read; a length of 0 returns null and
     * applies no scaling.
     */
    public float[] readScaledFloatArray(final float scale) {
        final int length = readLength();
        if (length == 0) return null;
        requireArray("float array", length, Float.BYTES);
        final float[] values = new float[length];
        for (int i = 0; i < values.length; i++) {
            values[i] = readFloat() * scale;
        }
        return values;
    }

    /** Signed short: u16 reinterpreted. */
    public int readShort() {
        final int value = readUnsignedShort();
        // Values above 32767 wrap negative; for example 0xFFFF gives -1 and 0x8000 gives -32768.
        return value > Short.MAX_VALUE ? value - 65536 : value;
    }

    public short[] readShortArray() {
        final int length = readLength();
        if (length == 0) return null;
        requireArray("short array", length, Short.BYTES);
        final short[] values = new short[length];
        for (int i = 0; i < values.length; i++) values[i] = (short) readShort();
        return values;
    }

    /** Reads a name and two floats; a null or empty name yields null. */
    public SpriteDescriptor readNamedFloats() {
        final String name = readString();
        // The two floats are read only for a non-empty name, so a null or empty name uses just its
        // length bytes.
        if (name == null || name.isEmpty()) return null;
        return new SpriteDescriptor(name, readFloat(), readFloat());
    }

    public int readInt() {
        requireBytes("int", Integer.BYTES);
        // Most significant byte first; for example 00 00 01 00 reads as 256.
        final int value = (data[position] & 255) << 24
            | (data[position + 1] & 255) << 16
            | (data[position + 2] & 255) << 8
            | (data[position + 3] & 255);
        position += 4;
        return value;
    }

    public int readUnsignedShort() {
        requireBytes("unsigned short", Short.BYTES);
        final int value = (data[position] & 255) << 8 | (data[position + 1] & 255);
        position += 2;
        return value;
    }

    public int remaining() {
        return data.length - position;
    }

    public void requireBytes(final String field, final int count) {
        // Compares against data.length - count instead of position + count, so a large count
        // cannot overflow past the check.
        if (count < 0 || position < 0 || position > data.length - count) {
            throw error(field + " needs " + count + " bytes; remaining="
                    + remaining());
        }
    }

    public void requireArray(final String field, final int count, final int elementSize) {
        // Multiplies in long so that count times element size cannot wrap to a small or negative
        // int before the size check.
        final long bytes = (long) count * elementSize;
        if (bytes > Integer.MAX_VALUE) {
            throw error(field + " is too large: " + count + " x " + elementSize);
        }
        requireBytes(field, (int) bytes);
    }
}
