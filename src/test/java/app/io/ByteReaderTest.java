/*
 * Checks ByteReader's big-endian reads, its variable-width reads and its writes on small byte
 * arrays, following position through each step. Reading and writing are done by the same class
 * over one array, so the write test reads back its own payload.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteReaderTest {
    @Test
    public void readsBigEndianValuesSignedAndUnsigned() {
        ByteReader reader = new ByteReader(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xfe, 0x12, 0x34, 0x56,
                (byte) 0x80, 0, 0, 1, (byte) 0xff, (byte) 0xff});
        assertEquals(-1, reader.readByte());
        assertEquals(255, reader.readUnsignedByte());
        assertEquals(0xfe12, reader.readUnsignedShort());
        assertEquals(0x3456, reader.readShort());
        assertEquals(0x80000001, reader.readInt());
        assertEquals(-1, reader.readShort());
        assertEquals(12, reader.position);
        // Past the end of the array, a read fails with the array's own index exception.
        assertThrows(ArrayIndexOutOfBoundsException.class, reader::readUnsignedByte);
    }

    @Test
    public void smartEncodingsSwitchWidthAtTheirBounds() {
        ByteReader reader = new ByteReader(new byte[] {127, (byte) 0x80, (byte) 0x80, 0, (byte) 0xff, (byte) 0xff,
                0, (byte) 0xc0, 0, (byte) 0x7f, (byte) 0xff, (byte) 0x80, 0, (byte) 0x80, 0});
        assertEquals(127, reader.readSmart());
        // 0x80 0x80 takes the two-byte form: 0x8080 - 0x8000 = 128. A first byte below 0x80 is a
        // one-byte value, as 127 and 0 show.
        assertEquals(128, reader.readSmart());
        assertEquals(0, reader.readSmart());
        reader.position = 4;
        // 0xFFFF - 0x8000 = 32767, the largest two-byte value; position is already 4 here.
        assertEquals(32767, reader.readSmart());
        // readValue reads one byte minus 64 when the first byte is below 0x80, so 0 gives -64.
        // Otherwise it reads two bytes minus 0xC000, so 0xC0 0x00 gives 0.
        assertEquals(-64, reader.readValue());
        assertEquals(0, reader.readValue());
        reader.position = 9;
        // A first byte below 0x80 means two bytes: 0x7FFF = 32767. Otherwise four bytes are read
        // without the top bit: 0x80008000 gives 0x8000 = 32768.
        assertEquals(32767, reader.readCompactInt());
        assertEquals(32768, reader.readCompactInt());
        assertEquals(15, reader.position);
    }

    @Test
    public void writesWhatItReads() {
        ByteReader writer = new ByteReader(new byte[8]);
        writer.writeHeader(56);
        writer.writeShort(-2);
        writer.writeInt(0x01020304);
        // Only the low 8 bits are kept: 300 - 256 = 44. The eight bytes written fill the array
        // exactly.
        writer.writeByte(300);
        ByteReader reader = new ByteReader(writer.payload);
        assertEquals(56, reader.readUnsignedByte());
        assertEquals(-2, reader.readShort());
        assertEquals(0x01020304, reader.readInt());
        assertEquals(44, reader.readUnsignedByte());
    }
}
