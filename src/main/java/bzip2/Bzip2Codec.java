/*
 * Decodes the bzip2 blocks of cache archives. Archives may store the stream without its "BZh"
 * signature; it is put back before the bytes go to commons-compress's decoder.
 */
package bzip2;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;

public final class Bzip2Codec {
    /**
     * Decodes length bytes of in, from offset, into the first outLength bytes of out, and returns
     * how many it decoded; a damaged stream throws.
     */
    public static int decompress(byte[] out, int outLength, byte[] in, int length, int offset) {
        InputStream body = new ByteArrayInputStream(in, offset, length);
        boolean signed = length >= 3 && in[offset] == 'B' && in[offset + 1] == 'Z' && in[offset + 2] == 'h';
        if (!signed) {
            body = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '1' }), body);
        }
        try (BZip2CompressorInputStream stream = new BZip2CompressorInputStream(body)) {
            int total = 0;
            int read;
            while (total < outLength && (read = stream.read(out, total, outLength - total)) > 0) {
                total += read;
            }
            return total;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
