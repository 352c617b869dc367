/*
 * Rewrites an 8-bit PCM WAV byte array as a new 16-bit PCM WAV with a fresh 44-byte header. If the
 * input is not a RIFF/WAVE buffer, lacks fmt or data chunks, or is not 8-bit, it returns the input
 * array itself. normalizeTo16Bit walks the chunk list to find fmt and data and reads channels,
 * sample rate and bit depth from fmt. writeHeader16 then fills the header, and each source byte
 * becomes one little-endian 16-bit sample.
 */
package com.taldafen.client.model.music;

/**
 * Converts 8-bit PCM WAV bytes to 16-bit PCM, keeping channel count and sample rate.
 */
final class WavCodec {

    private WavCodec() {
    }

    // Returns 16-bit PCM WAV when the input is 8-bit; returns input unchanged otherwise.
    static byte[] normalizeTo16Bit(byte[] wav) {
        // WAV header is 44 bytes
        if (wav == null || wav.length < 44) {
            return wav;
        }
        // "RIFF"
        if (wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F') {
            return wav;
        }
        // "WAVE"
        if (wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') {
            return wav;
        }

        int fmtOffset = -1, fmtSize = 0;
        int dataOffset = -1, dataSize = 0;
        // Chunks begin after the 12-byte RIFF/WAVE preamble; each chunk is a 4-byte id, a 4-byte
        // little-endian size, then its body.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int id0 = wav[pos] & 0xff, id1 = wav[pos + 1] & 0xff;
            int id2 = wav[pos + 2] & 0xff, id3 = wav[pos + 3] & 0xff;
            int size = le32(wav, pos + 4);
            int dataStart = pos + 8;
            if (id0 == 'f' && id1 == 'm' && id2 == 't' && id3 == ' ') {
                fmtOffset = dataStart;
                fmtSize = size;
            } else if (id0 == 'd' && id1 == 'a' && id2 == 't' && id3 == 'a') {
                dataOffset = dataStart;
                dataSize = size;
            }
            // A size with the top bit set reads as negative from le32, so the walk stops instead
            // of moving pos backwards.
            if (size < 0) {
                break;
            }
            // Chunk bodies are padded to an even length, so an odd size skips one extra byte: size
            // 17 with its body at offset 20 puts the next chunk at 38.
            pos = dataStart + size + (size & 1);
        }

        // A fmt chunk shorter than 16 bytes cannot hold the bits-per-sample field at offset 14.
        if (fmtOffset < 0 || dataOffset < 0 || fmtSize < 16) {
            return wav;
        }
        int channels = le16(wav, fmtOffset + 2);
        int sampleRate = le32(wav, fmtOffset + 4);
        int bitsPerSample = le16(wav, fmtOffset + 14);

        // Already 16-bit. Pass through unchanged.
        if (bitsPerSample == 16) {
            return wav;
        }
        // Only 8-bit is handled here. Other depths pass through.
        if (bitsPerSample != 8) {
            return wav;
        }
        if (channels < 1) {
            return wav;
        }

        int availableDataBytes = wav.length - dataOffset;
        // A data size of zero, or one larger than the bytes actually present, falls back to
        // everything after the data chunk's start.
        int sourceBytes = (dataSize > 0 && dataSize <= availableDataBytes)
                ? dataSize
                : availableDataBytes;
        int sampleFrames = sourceBytes;
        int outDataBytes = sampleFrames * 2;
        // Example: 1000 source bytes give 2000 output bytes, so out is 2044 long and the RIFF size
        // field becomes 36 + 2000 = 2036.
        byte[] out = new byte[44 + outDataBytes];

        writeHeader16(out, channels, sampleRate, outDataBytes);

        int outPos = 44;
        // 8-bit WAV is unsigned 0..255; shift to signed -128..127, then scale to 16-bit.
        for (int i = 0; i < sampleFrames; i++) {
            // Example: 0x80 maps to 0, 0xFF to 32512 and 0x00 to -32768; the low byte is written
            // first.
            int s8 = wav[dataOffset + i] & 0xff;
            int s16 = (s8 - 128) << 8; // range -32768..32512
            out[outPos++] = (byte) (s16 & 0xff);
            out[outPos++] = (byte) ((s16 >> 8) & 0xff);
        }
        return out;
    }

    private static void writeHeader16(byte[] buf, int channels, int sampleRate, int dataBytes) {
        // Example: 22050 Hz stereo gives byteRate 22050 * 2 * 2 = 88200 and blockAlign 4, since
        // every sample is now two bytes.
        int byteRate = sampleRate * channels * 2;
        int blockAlign = channels * 2;

        buf[0] = 'R';
        buf[1] = 'I';
        buf[2] = 'F';
        buf[3] = 'F';
        putLe32(buf, 4, 36 + dataBytes);
        buf[8] = 'W';
        buf[9] = 'A';
        buf[10] = 'V';
        buf[11] = 'E';

        buf[12] = 'f';
        buf[13] = 'm';
        buf[14] = 't';
        buf[15] = ' ';
        putLe32(buf, 16, 16);
        // PCM format tag (1 = uncompressed PCM).
        putLe16(buf, 20, 1);
        putLe16(buf, 22, channels);
        putLe32(buf, 24, sampleRate);
        putLe32(buf, 28, byteRate);
        putLe16(buf, 32, blockAlign);
        putLe16(buf, 34, 16);

        buf[36] = 'd';
        buf[37] = 'a';
        buf[38] = 't';
        buf[39] = 'a';
        putLe32(buf, 40, dataBytes);
    }

    // little endian unsigned 16-bit
    private static int le16(byte[] buf, int off) {
        return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8);
    }

    // little endian unsigned 32-bit as signed int
    private static int le32(byte[] buf, int off) {
        return (buf[off] & 0xff)
                | ((buf[off + 1] & 0xff) << 8)
                | ((buf[off + 2] & 0xff) << 16)
                | ((buf[off + 3] & 0xff) << 24);
    }

    private static void putLe16(byte[] buf, int off, int v) {
        buf[off] = (byte) (v & 0xff);
        buf[off + 1] = (byte) ((v >> 8) & 0xff);
    }

    private static void putLe32(byte[] buf, int off, int v) {
        buf[off] = (byte) (v & 0xff);
        buf[off + 1] = (byte) ((v >> 8) & 0xff);
        buf[off + 2] = (byte) ((v >> 16) & 0xff);
        buf[off + 3] = (byte) ((v >> 24) & 0xff);
    }
}
