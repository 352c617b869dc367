/*
 * Checks the Archive reader on bytes built by the CacheServer helpers or written by hand: looking
 * up entries by name, unpacking entries compressed one by one with bzip2, refusing data shorter
 * than its header says and telling whole gzip music streams from broken ones.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import standin.CacheServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

/** The archive formats the client reads its version list and config files from. */
public class ArchiveTest {
    @Test
    public void gzipArchiveGivesItsEntriesByName() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("map_index", new byte[] { 0, 1, 0, 2, 0, 3, 0, 4 });
        entries.put("midi_crc", new byte[0]);
        Archive archive = new Archive(CacheServer.archive(entries));
        assertArrayEquals(entries.get("map_index"), archive.getByName("map_index"));
        // Names match without regard to case, an empty entry comes back as an empty array and an
        // unknown name comes back as null.
        assertArrayEquals(new byte[0], archive.getByName("MIDI_CRC"));
        assertNull(archive.getByName("model_crc"));
    }

    /** Bzip2 entries are stored without their "BZh1" signature. */
    static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Block size 1 makes the stream start with the four bytes "BZh1", which are then cut off.
        try (BZip2CompressorOutputStream bzip = new BZip2CompressorOutputStream(out, 1)) {
            bzip.write(data);
        }
        byte[] signed = out.toByteArray();
        return Arrays.copyOfRange(signed, 4, signed.length);
    }

    @Test
    public void entriesPackedOneByOneAreUnpacked() throws IOException {
        byte[] flo = new byte[300];
        Arrays.fill(flo, (byte) 5);
        byte[] packed = bzip2(flo);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Body layout: entry count, then for each entry its name hash, unpacked size and packed
        // size as three-byte values, then the packed data.
        out.writeShort(1);
        out.writeInt(CacheServer.nameHash("flo.dat"));
        CacheServer.medium(out, flo.length);
        CacheServer.medium(out, packed.length);
        out.write(packed);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(file);
        // The test relies on equal outer sizes marking a body that is not compressed as a whole,
        // so only the entry's own bzip2 data is unpacked.
        CacheServer.medium(header, body.size());
        CacheServer.medium(header, body.size());
        header.write(body.toByteArray());
        assertArrayEquals(flo, new Archive(file.toByteArray()).getByName("flo.dat"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void archiveShorterThanDeclaredIsRefused() {
        // Both header sizes are 0x000064, or 100 bytes, but only two bytes follow.
        new Archive(new byte[] { 0, 0, 100, 0, 0, 100, 0, 1 });
    }

    @Test
    public void onlyWholeGzipStreamsPassAsMusic() throws IOException {
        byte[] music = CacheServer.versioned(CacheServer.gzip(new byte[64]));
        assertTrue(Archive.isValidArchive(music));
        // Cutting the last 12 bytes leaves a stream that is not whole, and 64 zero bytes have no
        // gzip header.
        assertFalse(Archive.isValidArchive(Arrays.copyOf(music, music.length - 12)));
        assertFalse(Archive.isValidArchive(new byte[64]));
    }
}
