/*
 * Cursor over a byte array for the client's binary formats: reads and writes advance position,
 * multi-byte values are big-endian, and reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package app.io;

public final class ByteReader {
    public byte[] payload;
    public int position;

    public ByteReader(byte[] payload) {
        this.payload = payload;
    }

    public byte readByte() {
        return payload[position++];
    }

    public int readUnsignedByte() {
        return payload[position++] & 0xff;
    }

    public int readUnsignedShort() {
        position += 2;
        return (payload[position - 2] & 0xff) << 8 | payload[position - 1] & 0xff;
    }

    /** A signed 16-bit value. */
    public int readShort() {
        return (short) readUnsignedShort();
    }

    /** An unsigned 24-bit value. */
    public int readMedium() {
        position += 3;
        return (payload[position - 3] & 0xff) << 16 | (payload[position - 2] & 0xff) << 8 | payload[position - 1] & 0xff;
    }

    public int readInt() {
        position += 4;
        return (payload[position - 4] & 0xff) << 24 | (payload[position - 3] & 0xff) << 16
                | (payload[position - 2] & 0xff) << 8 | payload[position - 1] & 0xff;
    }

    /** One byte for 0..127, else two bytes holding the value + 32768 (up to 32767). */
    public int readSmart() {
        return (payload[position] & 0xff) < 128 ? readUnsignedByte() : readUnsignedShort() - 32768;
    }

    /** ISO-8859-1 text up to a byte 10, which is consumed and not returned. */
    public String readString() {
        int start = position;
        while (payload[position++] != 10) {
        }
        return new String(payload, start, position - start - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** A signed smart: one byte for -64..63, else two bytes for -16384..16383. */
    public int readValue() {
        return (payload[position] & 0xff) < 128 ? readUnsignedByte() - 64 : readUnsignedShort() - 49152;
    }

    /** Two bytes for 0..32767, else four bytes with the top bit set (up to Integer.MAX_VALUE). */
    public int readCompactInt() {
        return payload[position] < 0 ? readInt() & 0x7fffffff : readUnsignedShort();
    }

    public void writeByte(int value) {
        payload[position++] = (byte) value;
    }

    /** A message header: its one-byte type code. */
    public void writeHeader(int type) {
        writeByte(type);
    }

    public void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeInt(int value) {
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }
}
