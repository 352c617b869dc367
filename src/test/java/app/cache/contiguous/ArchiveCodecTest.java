/*
 * Packs data in the archive format: a four-byte tag, the unpacked length, the LZ4 block length,
 * then the block. The tests check that ArchiveCodec decodes such a file only within a size limit
 * and refuses a truncated or damaged one. They also check that its indexed store keeps the latest
 * body for each id across a close and reopen, and returns null for ids it never stored.
 */
package app.cache.contiguous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The local cache store and its packed file format, which the fetcher's decode and the download rest on. */
public class ArchiveCodecTest {
    static byte[] pack(byte[] data) {
        byte[] block = Lz4FactoryHolder.factory.fastCompressor().compress(data);
        // 12 header bytes: the tag and two ints, written big-endian, which is ByteBuffer's default
        // order.
        return ByteBuffer.allocate(12 + block.length).put(new byte[] { 'X', 'L', 'C', '1' }).putInt(data.length)
                .putInt(block.length).put(block).array();
    }

    @Test
    public void packedFileDecodesWithinItsLimit() throws IOException {
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 7);
        byte[] packed = pack(data);
        assertTrue(ArchiveCodec.isArchive(packed));
        assertArrayEquals(data, ArchiveCodec.decodeArchive(5000, packed));
        try {
            // The limit is the largest unpacked size allowed: 5000 passes for this 5000-byte file,
            // and 4999 fails.
            ArchiveCodec.decodeArchive(4999, packed);
            fail("a file larger than the limit was unpacked");
        } catch (IOException expected) {
        }
    }

    @Test
    public void damagedPackedFileIsRefused() {
        byte[] packed = pack(new byte[100]);
        // One byte short of its stated block length, the file no longer counts as an archive.
        assertFalse(ArchiveCodec.isArchive(Arrays.copyOf(packed, packed.length - 1)));
        // Byte 12 is the first byte of the LZ4 block, so this damages the compressed data while
        // the header stays intact.
        packed[12] = (byte) 0xF0;
        try {
            ArchiveCodec.decodeArchive(100, packed);
            fail("a damaged file was unpacked");
        } catch (IOException expected) {
        }
    }

    @Test
    public void storeKeepsTheLatestBodyAndKnowsNoOtherFiles() throws IOException {
        File dir = Files.createTempDirectory("store").toFile();
        ArchiveCodec store = ArchiveCodec.open(new File(dir, "13.pkg"), new File(dir, "13.idx"), 13);
        assertTrue(store.writeArchive(3, new byte[] { 1, 2, 3 }, 3));
        // A second, shorter write to id 3 replaces the first body entirely.
        assertTrue(store.writeArchive(3, new byte[] { 4, 5 }, 2));
        assertArrayEquals(new byte[] { 4, 5 }, store.readArchive(3));
        assertNull(store.readArchive(2));
        assertNull(store.readArchive(4));
        store.close();
        // Reopening from the same two files still finds id 3, so the body and its index outlive
        // close.
        store = ArchiveCodec.open(new File(dir, "13.pkg"), new File(dir, "13.idx"), 13);
        assertArrayEquals(new byte[] { 4, 5 }, store.readArchive(3));
        store.close();
    }
}
