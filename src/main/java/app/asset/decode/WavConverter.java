/*
 * WAV upscaler: turns 8-bit PCM WAV bytes into 16-bit PCM WAV for the sound pool; moved out of
 * DecodeUtils, where MaritimeSoundPlayer names it WavConverter.
 */
package app.asset.decode;

public final class WavConverter {

	/**
	 * Converts an 8-bit WAV byte array to 16-bit PCM WAV.
	 * Returns the original array unchanged for already-16-bit or unparseable input.
	 */
	public static byte[] convertWavTo16Bit(final byte[] wav) {
		// 44 bytes is the size of the canonical RIFF header, so shorter input cannot hold one.
		if (wav == null || wav.length < 44) return wav;
		if (wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F') return wav;
		if (wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') return wav;

		// Walk the chunk list for "fmt " and "data"
		int fmtDataIdx = -1, fmtSize = 0;
		int dataDataIdx = -1, dataSize = 0;
		// Chunks start after the 12-byte RIFF/WAVE preamble, and each has a 4-byte id and a 4-byte
		// little-endian size. Because cur + 8 <= length, the size read never runs past the array.
		int cur = 12;
		while (cur + 8 <= wav.length) {
			int c0 = wav[cur] & 0xFF;
			int c1 = wav[cur + 1] & 0xFF;
			int c2 = wav[cur + 2] & 0xFF;
			int c3 = wav[cur + 3] & 0xFF;
			int sz = readLeInt(cur + 4, wav);
			if (c0 == 'f' && c1 == 'm' && c2 == 't' && c3 == ' ') {
				fmtDataIdx = cur + 8;
				fmtSize = sz;
			} else if (c0 == 'd' && c1 == 'a' && c2 == 't' && c3 == 'a') {
				dataDataIdx = cur + 8;
				dataSize = sz;
			}
			// A size of 2^31 or more reads as negative and ends the walk, so cur never moves
			// backwards.
			if (sz < 0) break;
			// Chunk bodies are padded to an even length. For example, sz = 5 at cur = 12 moves cur
			// to 12 + 8 + 5 + 1 = 26.
			cur = cur + 8 + sz + (sz & 1);
		}
		if (fmtDataIdx < 0 || dataDataIdx < 0 || fmtSize < 16) return wav;
		// Keeps bytes fmtDataIdx through fmtDataIdx + 15 inside the array for the reads below.
		if (fmtDataIdx > wav.length - 16) return wav;

		int channels     = (wav[fmtDataIdx + 2] & 0xFF) | ((wav[fmtDataIdx + 3] & 0xFF) << 8);
		int sampleRate   = readLeInt(fmtDataIdx + 4, wav);
		int bitsPerSample = (wav[fmtDataIdx + 14] & 0xFF) | ((wav[fmtDataIdx + 15] & 0xFF) << 8);
		if (bitsPerSample == 16) return wav;          // already 16-bit
		if (bitsPerSample != 8 || channels < 1) return wav;

		int n = wav.length - dataDataIdx;
		// The declared data size is used only when it is positive and fits. Otherwise every byte
		// after the data header is converted.
		if (dataSize > 0 && dataSize <= n) n = dataSize;
		int outDataSize = n * 2;
		// The output is always the 44-byte canonical header followed by the samples, so any other
		// chunks are dropped.
		byte[] out = new byte[44 + outDataSize];

		int byteRate   = sampleRate * channels * 2;
		int blockAlign = channels * 2;

		// RIFF header (0..43)
		out[0]  = 'R'; out[1]  = 'I'; out[2]  = 'F'; out[3]  = 'F';
		// The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
		writeLe32(4, out, 36 + outDataSize);
		out[8]  = 'W'; out[9]  = 'A'; out[10] = 'V'; out[11] = 'E';
		out[12] = 'f'; out[13] = 'm'; out[14] = 't'; out[15] = ' ';
		writeLe32(16, out, 16);
		writeLe16(20, out, 1);
		writeLe16(22, out, channels);
		writeLe32(24, out, sampleRate);
		writeLe32(28, out, byteRate);
		writeLe16(32, out, blockAlign);
		writeLe16(34, out, 16);
		out[36] = 'd'; out[37] = 'a'; out[38] = 't'; out[39] = 'a';
		writeLe32(40, out, outDataSize);

		int d = 44;
		for (int i = 0; i < n; i++) {
			// 8-bit samples are unsigned around 128. For example, 255 becomes 127 << 8 = 32512 and
			// 0 becomes -32768.
			int s = ((wav[dataDataIdx + i] & 0xFF) - 128) << 8;
			out[d++] = (byte) (s & 0xFF);
			out[d++] = (byte) ((s >> 8) & 0xFF);
		}
		return out;
	}

	/**
	 * The caller must keep off + 3 within b.
	 */
	public static int readLeInt(int off, byte[] b) {
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
			| ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
	}

	public static void writeLe16(int off, byte[] b, int v) {
		b[off] = (byte) (v & 0xFF);
		b[off + 1] = (byte) ((v >> 8) & 0xFF);
	}

	public static void writeLe32(int off, byte[] b, int v) {
		b[off] = (byte) (v & 0xFF);
		b[off + 1] = (byte) ((v >> 8) & 0xFF);
		b[off + 2] = (byte) ((v >> 16) & 0xFF);
		b[off + 3] = (byte) ((v >> 24) & 0xFF);
	}
}
