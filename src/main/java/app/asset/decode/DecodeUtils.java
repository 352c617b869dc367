package app.asset.decode;

import app.collect.FrameSet;
import app.launcher.MusicTrack;

import com.badlogic.gdx.Gdx;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import obmedex.widget.ArchiveException;
import obmedex.widget.PackedReader;
import anim.cache.FrameData;
import anim.cache.SkeletonData;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static decoders and helpers for OBMEDEX frames, prepared streams,
 * audio, parcels, font resources and shaders.
 */
public abstract class DecodeUtils {

	/** Currently playing music. */
	public static MusicTrack currentPlayer;
	/** Music volume 0-255. */
	public static int musicVolume = 255;
	public static Boolean cachedState;

	// =========================================================================
	// OBMEDEX frame decoders
	// =========================================================================

	public static FrameSet decodeSkeletalFrame(int fileId, byte[] data) {
		if (data == null) {
			throw frameError("payload is null", fileId);
		}
		PackedReader reader = new PackedReader(data);
		// Five bytes are needed: the four magic bytes plus the version byte read next.
		if (reader.remaining() < 5
			|| reader.readUnsignedByte() != 'E'
			|| reader.readUnsignedByte() != 'M'
			|| reader.readUnsignedByte() != 'P'
			|| reader.readUnsignedByte() != 'S') {
			throw frameError("missing OBMEDEX header", fileId);
		}
		int version = reader.readUnsignedByte();
		// Version 4 is a separate skeletal layout. Its ArchiveException is rewrapped so that all
		// failures report the file id.
		if (version == 4) {
			try {
				return decodeSkeletal(reader, fileId);
			} catch (ArchiveException e) {
				throw frameError(e.getMessage(), fileId);
			}
		}
		if (version != 1 && version != 2 && version != 3) {
			throw frameError("unsupported version " + version, fileId);
		}

		byte[] opcodes = reader.readByteArray();
		int rowCount = reader.readLength();
		short[][] skinLinks = null;
		if (rowCount != 0) {
			reader.requireBytes("short array row headers", rowCount);
			skinLinks = new short[rowCount][];
			for (int i = 0; i < rowCount; i++) {
				skinLinks[i] = reader.readShortArray();
			}
		}
		int[] opcodeInts = null;
		if (opcodes != null) {
			opcodeInts = new int[opcodes.length];
			for (int i = 0; i < opcodes.length; i++) {
				opcodeInts[i] = opcodes[i] & 0xFF;
			}
		}
		int[][] skinLinksInt = null;
		if (skinLinks != null) {
			skinLinksInt = new int[skinLinks.length][];
			for (int i = 0; i < skinLinks.length; i++) {
				short[] row = skinLinks[i];
				if (row == null) {
					skinLinksInt[i] = new int[0];
				} else {
					skinLinksInt[i] = new int[row.length];
					for (int j = 0; j < row.length; j++) {
						skinLinksInt[i][j] = row[j] & 0xFFFF;
					}
				}
			}
		}
		int opcodeCount = opcodeInts == null ? 0 : opcodeInts.length;
		// In version 3, every opcode must be 240 or 241. Versions 1 and 2 must contain neither.
		for (int i = 0; i < opcodeCount; i++) {
			int op = opcodeInts[i];
			// Opcodes 240/241 are sampled-pose entries, only valid in version 3
			if ((op == 240 || op == 241) && version != 3) {
				throw frameError("sampled pose requires frame version 3", fileId);
			}
			if (version == 3 && op != 240 && op != 241) {
				throw frameError("unsupported sampled pose opcode " + opcodeInts[i], fileId);
			}
		}
		int linkCount = skinLinksInt == null ? 0 : skinLinksInt.length;
		// Each opcode needs exactly one skin link row. A missing table counts as 0 rows.
		if (linkCount != opcodeCount) {
			throw frameError("skin row count=" + linkCount + ", opcode count=" + opcodeCount, fileId);
		}

		int frameCount = reader.readUnsignedShort();
		FrameData[] frames = new FrameData[frameCount];
		HashSet<Integer> frameIds = new HashSet<>(frameCount);
		for (int i = 0; i < frameCount; i++) {
			int frameId = reader.readUnsignedShort();
			float[] vertexX = version == 2
				? reader.readHalfFloatArray()
				: reader.readScaledFloatArray(0.125f);
			int modifierCount = reader.readUnsignedShort();
			float[] vertexY = version == 2
				? reader.readHalfFloatArray()
				: reader.readScaledFloatArray(0.125f);
			short[] linkShorts = reader.readShortArray();
			int[] links;
			if (linkShorts == null) {
				links = null;
			} else {
				links = new int[linkShorts.length];
				for (int j = 0; j < linkShorts.length; j++) {
					links[j] = linkShorts[j] & 0xFFFF;
				}
			}
			float[] vertexZ = version == 2
				? reader.readHalfFloatArray()
				: reader.readScaledFloatArray(0.125f);
			// When modifierCount > 0 all four arrays must be present with that length. When it is
			// 0 they may be null, so the loop below never dereferences a missing array.
			checkInternalLength(fileId, vertexY, modifierCount, "modifier X", modifierCount > 0);
			checkInternalLength(fileId, vertexZ, modifierCount, "modifier Y", modifierCount > 0);
			checkInternalLength(fileId, vertexX, modifierCount, "modifier Z", modifierCount > 0);
			checkInternalLength(fileId, links, modifierCount, "opcode links", modifierCount > 0);
			// For a 0xFFFF slot, frames[i] stays null in the returned set, and that slot must
			// carry no data.
			if (frameId == 0xFFFF) {
				if (modifierCount != 0
					|| vertexY != null
					|| vertexZ != null
					|| vertexX != null
					|| links != null) {
					throw frameError("null frame slot " + i + " carries transform data", fileId);
				}
				continue;
			}
			if (!frameIds.add(frameId)) {
				throw frameError("duplicate frame id " + frameId, fileId);
			}
			for (int transformIndex = 0; transformIndex < modifierCount; transformIndex++) {
				// Links index the opcode table, not vertices.
				int opcodeIndex = links[transformIndex];
				if (opcodeIndex < 0 || opcodeIndex >= opcodeCount) {
					throw frameError("frame " + frameId + " step " + transformIndex
						+ " links opcode " + opcodeIndex + " outside " + opcodeCount, fileId);
				}
				int op = opcodeInts[opcodeIndex];
				// Opcode 1 scales all three arrays by 0.25. Opcode 5 scales only vertexY, by
				// 0.125. Other opcodes keep the values as read.
				if (op == 1) {
					vertexY[transformIndex] *= 0.25f;
					vertexZ[transformIndex] *= 0.25f;
					vertexX[transformIndex] *= 0.25f;
				} else if (op == 5) {
					vertexY[transformIndex] *= 0.125f;
				}
			}
			frames[i] = new FrameData(frameId, modifierCount, links, vertexY, vertexZ, vertexX, null);
		}

		// The whole payload must be consumed. Extra bytes are an error, not padding.
		if (reader.position != reader.data.length) {
			throw frameError(reader.remaining() + " trailing bytes", fileId);
		}
		return new FrameSet(opcodeInts, skinLinksInt, frames);
	}

	public static FrameSet decodeSkeletal(PackedReader reader, int fileId) {
		int frameCount = reader.readUnsignedShort();
		int restVertexCount = reader.readUnsignedShort();
		int texturedVertexCount = reader.readUnsignedShort();
		int trackCount = reader.readUnsignedShort();
		int alphaTrackCount = reader.readUnsignedShort();
		// Frames must be 1..4096, with at least one rest vertex and at least one track. Alpha
		// tracks cannot outnumber textured vertices. The rest vertices plus alpha tracks must stay
		// below 65535, because their sum becomes the vertex count of every frame.
		if (frameCount < 1 || frameCount > 4096
			|| restVertexCount < 1
			|| trackCount < 1
			|| alphaTrackCount > texturedVertexCount
			|| restVertexCount + alphaTrackCount >= 65535) {
			throw frameError("invalid skeletal dimensions", fileId);
		}
		// Each rest vertex is three 4-byte floats. For example, 1000 vertices need 12000 bytes.
		// The long product avoids overflow, and the check runs before the array is allocated.
		if ((long) restVertexCount * 12L > reader.remaining()) {
			throw frameError("truncated skeletal rest vertices", fileId);
		}
		float[] restVertices = new float[restVertexCount * 3];
		for (int i = 0; i < restVertices.length; i++) {
			float value = reader.readFloat();
			if (!Float.isFinite(value)) {
				throw frameError("non-finite skeletal value", fileId);
			}
			restVertices[i] = value;
		}

		int[][] affectedVertices = new int[restVertexCount][];
		float[][] vertexWeights = new float[restVertexCount][];
		for (int vertex = 0; vertex < restVertexCount; vertex++) {
			int influenceCount = reader.readUnsignedByte();
			affectedVertices[vertex] = new int[influenceCount];
			vertexWeights[vertex] = new float[influenceCount];
			for (int i = 0; i < influenceCount; i++) {
				int bone = reader.readUnsignedShort();
				affectedVertices[vertex][i] = bone;
				// A weight byte becomes a fraction: 255 gives 1.0 and 128 gives about 0.502.
				vertexWeights[vertex][i] = reader.readUnsignedByte() / 255.0f;
			}
		}

		int[] alphaFaces = new int[alphaTrackCount];
		short[][] alphaScales = new short[alphaTrackCount][];
		HashSet<Integer> seenAlphaFaces = new HashSet<>();
		for (int track = 0; track < alphaTrackCount; track++) {
			int face = reader.readUnsignedShort();
			// Alpha faces must be distinct and lower than texturedVertexCount.
			if (face >= texturedVertexCount || !seenAlphaFaces.add(face)) {
				throw frameError("invalid skeletal alpha face", fileId);
			}
			alphaFaces[track] = face;
			alphaScales[track] = new short[frameCount];
			for (int frame = 0; frame < frameCount; frame++) {
				int delta = reader.readShort();
				// Each per-frame alpha delta must lie in -255..255.
				if (delta < -255 || delta > 255) {
					throw frameError("invalid skeletal alpha delta", fileId);
				}
				alphaScales[track][frame] = (short) delta;
			}
		}

		// There are twelve tracks per declared track, so trackCount 2 gives 24 tracks. Encoding 0
		// is one constant float (5 bytes in all). Encoding 1 is one float per frame (1 + 4 *
		// frameCount bytes).
		float[][] animationTracks = new float[trackCount * 12][];
		for (int track = 0; track < animationTracks.length; track++) {
			int encoding = reader.readUnsignedByte();
			if (encoding == 0) {
				float constant = reader.readFloat();
				if (!Float.isFinite(constant)) {
					throw frameError("non-finite skeletal value", fileId);
				}
				animationTracks[track] = new float[]{constant};
			} else if (encoding == 1) {
				// Long math keeps frameCount * 4 from overflowing. This check is what keeps the
				// direct reads from raw[] below inside the data.
				if ((long) frameCount * 4L > reader.remaining()) {
					throw frameError("truncated skeletal track", fileId);
				}
				// Byte-planar, XOR-delta encoded float bits
				float[] values = new float[frameCount];
				byte[] raw = reader.data;
				int base = reader.position;
				int word = 0;
				for (int frame = 0; frame < frameCount; frame++) {
					// Byte-planar, XOR-delta layout: the four planes of frameCount bytes each hold
					// bits 31-24, 23-16, 15-8 and 7-0 in that order. Each frame XORs its bytes
					// into the running word, so a frame stores only the bits that changed from the
					// frame before. With frameCount 3, the planes start at base, base+3, base+6
					// and base+9, and the track uses 12 bytes.
					word ^= (raw[base + frame] & 0xFF) << 24;
					word ^= (raw[base + frameCount + frame] & 0xFF) << 16;
					word ^= (raw[base + frameCount * 2 + frame] & 0xFF) << 8;
					word ^= raw[base + frameCount * 3 + frame] & 0xFF;
					values[frame] = Float.intBitsToFloat(word);
					if (!Float.isFinite(values[frame])) {
						throw frameError("non-finite skeletal track", fileId);
					}
				}
				// The loop reads reader.data directly, so the position has to be advanced here by
				// hand.
				reader.position += frameCount * 4;
				animationTracks[track] = values;
			} else {
				throw frameError("unsupported skeletal track encoding " + encoding, fileId);
			}
		}

		int correctionCount = reader.readInt();
		// There is at most one correction per rest coordinate, which is three per vertex.
		if (correctionCount < 0 || correctionCount > restVertices.length) {
			throw frameError("invalid skeletal correction count", fileId);
		}
		byte[][] transformVertexX = new byte[restVertices.length][];
		int[] trackSize = new int[restVertices.length];
		for (int record = 0; record < correctionCount; record++) {
			int vertex = reader.readUnsignedShort();
			int axis = reader.readUnsignedByte();
			int size = reader.readUnsignedByte();
			if (vertex >= restVertexCount
				|| axis >= 3
				|| size > 4) {
				throw frameError("invalid skeletal correction track", fileId);
			}
			/**
			 * The slot is vertex * 3 + axis, and a second record for the same slot is rejected.
			 */
			int trackIndex = vertex * 3 + axis;
			if (transformVertexX[trackIndex] != null) {
				throw frameError("duplicate skeletal correction track", fileId);
			}
			/**
			 * Size 0 stores one 4-byte value. Sizes 1..4 store that many bytes per frame, so size
			 * 2 over 30 frames needs 60 bytes.
			 */
			int byteCount = size == 0 ? 4 : size * frameCount;
			if (byteCount > reader.remaining()) {
				throw frameError("truncated skeletal corrections", fileId);
			}
			byte[] payload = new byte[byteCount];
			System.arraycopy(reader.data, reader.position, payload, 0, byteCount);
			reader.position += byteCount;
			transformVertexX[trackIndex] = payload;
			trackSize[trackIndex] = size;
		}
		if (reader.position != reader.data.length) {
			throw frameError(reader.remaining() + " trailing skeletal bytes", fileId);
		}

		// Rest vertices get opcode 240 and alpha tracks get opcode 241. These are the same
		// sampled-pose opcodes that the version 3 path below requires. Every frame shares one
		// frameIds array and one SkeletonData.
		int totalVertexCount = restVertexCount + alphaTrackCount;
		int[] opcodes = new int[totalVertexCount];
		int[][] skinVertices = new int[totalVertexCount][];
		int[] frameIds = new int[totalVertexCount];
		for (int vertex = 0; vertex < restVertexCount; vertex++) {
			opcodes[vertex] = 240;
			skinVertices[vertex] = new int[]{vertex};
			frameIds[vertex] = vertex;
		}
		for (int track = 0; track < alphaTrackCount; track++) {
			int vertex = restVertexCount + track;
			opcodes[vertex] = 241;
			skinVertices[vertex] = new int[]{alphaFaces[track]};
			frameIds[vertex] = vertex;
		}
		SkeletonData skeleton = new SkeletonData(
			fileId, frameCount, restVertices, affectedVertices, vertexWeights,
			animationTracks, alphaScales, frameIds, transformVertexX, trackSize
		);
		FrameData[] frames = new FrameData[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			frames[frame] = new FrameData(frame, totalVertexCount, frameIds, null, null, null, skeleton);
		}
		return new FrameSet(opcodes, skinVertices, frames);
	}

	// =========================================================================
	// OBMEDEX format checks
	// =========================================================================

	private static final String MODEL_ERROR_PREFIX = "Current OBMEDEX model decode failed: ";

	public static DecodeException modelError(String message) {
		return new DecodeException(MODEL_ERROR_PREFIX + message);
	}

	public static DecodeException frameError(String message, int fileId) {
		return new DecodeException("Current OBMEDEX frame decode failed for file " + fileId + ": " + message);
	}

	/**
	 * The long product avoids int overflow. A 16-bit count gives at most 196605.
	 */
	public static int positionCount(int vertexCount) {
		long count = (long) vertexCount * 3L;
		if (count > Integer.MAX_VALUE) {
			throw modelError("model vertex count is too large: " + vertexCount);
		}
		return (int) count;
	}

	public static void checkObmedexHeader(PackedReader reader, String label) {
		if (reader.remaining() < 5
			|| reader.readUnsignedByte() != 'E'
			|| reader.readUnsignedByte() != 'M'
			|| reader.readUnsignedByte() != 'P'
			|| reader.readUnsignedByte() != 'S') {
			throw modelError(label + " is missing the OBMEDEX header");
		}
	}

	public static void checkModelVersion(String label, int version) {
		if (version != 0 && version != 1 && version != 2) {
			throw modelError(label + " uses unsupported OBMEDEX version " + version);
		}
	}

	public static int readVertexCount(int version, PackedReader reader, String label) {
		// Version 0 reads the count as a signed short and the later versions read it unsigned. A
		// negative count is possible only in version 0.
		int count = version == 0 ? reader.readShort() : reader.readUnsignedShort();
		if (count < 0) {
			throw modelError(label + " has negative vertex count " + count);
		}
		return count;
	}

	public static int readNonNegativeCount(int fileId, PackedReader reader, String label) {
		int count = reader.readShort();
		if (count < 0) {
			throw modelError("model " + fileId + " has negative " + label + " " + count);
		}
		return count;
	}

	public static void checkNoTrailingBytes(PackedReader reader, int fileId, int version) {
		if (reader.position != reader.data.length) {
			throw modelError("model " + fileId + " version " + version
				+ " has " + reader.remaining() + " trailing bytes");
		}
	}

	public static void checkFaceIndices(int vertexCount, String name, int[] values) {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i] < 0 || values[i] >= vertexCount) {
				throw modelError("face " + i + " vertex " + name + "=" + values[i]
					+ " outside vertex count " + vertexCount);
			}
		}
	}

	public static void checkInternalLength(
		int fileId, Object values, int expectedLength, String label, boolean required
	) {
		// A null array counts as length -1. It fails only when required, and a present array must
		// match exactly. Only float[] and int[] are accepted.
		int actualLength;
		if (values == null) {
			actualLength = -1;
		} else if (values instanceof float[]) {
			actualLength = ((float[]) values).length;
		} else if (values instanceof int[]) {
			actualLength = ((int[]) values).length;
		} else {
			throw frameError("internal length check does not support " + values.getClass().getName(), fileId);
		}
		if ((required && actualLength < 0)
			|| (actualLength >= 0 && actualLength != expectedLength)) {
			throw frameError(label + " length=" + actualLength + ", expected=" + expectedLength, fileId);
		}
	}

	public static void checkArrayLength(
		int expectedLength, Object values, String label, boolean required
	) {
		// The rules match checkInternalLength, for byte[], short[] and float[] arrays.
		int actualLength;
		if (values == null) {
			actualLength = -1;
		} else if (values instanceof byte[]) {
			actualLength = ((byte[]) values).length;
		} else if (values instanceof short[]) {
			actualLength = ((short[]) values).length;
		} else if (values instanceof float[]) {
			actualLength = ((float[]) values).length;
		} else {
			throw modelError("internal length check does not support "
				+ values.getClass().getName());
		}
		if ((required && actualLength < 0)
			|| (actualLength >= 0 && actualLength != expectedLength)) {
			throw modelError(label + " length=" + actualLength
				+ ", expected=" + expectedLength);
		}
	}

	public static int[] bytesToUnsignedInts(byte[] values) {
		if (values == null) {
			return null;
		}
		int[] out = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i] & 0xFF;
		}
		return out;
	}

	public static int[] shortsToUnsignedInts(short[] values) {
		if (values == null) {
			return null;
		}
		int[] out = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i] & 0xFFFF;
		}
		return out;
	}

	// =========================================================================
	// OBMEDEX prepared stream primitives
	// =========================================================================

	public static byte[] readByteArray(DataInputStream in) throws IOException {
		// A count of -1 means a null array. Byte arrays are capped at 8 MiB and must fit in
		// available() before allocation.
		int count = readArrayCount(in, 8 * 1024 * 1024, true);
		if (count < 0) {
			return null;
		}
		if (count > in.available()) {
			throw new IOException("prepared byte array bounds");
		}
		byte[] result = new byte[count];
		in.readFully(result);
		return result;
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int count = readArrayCount(in, 2 * 1024 * 1024, true);
		if (count < 0) {
			return null;
		}
		// The cap is 2M ints, which is also 8 MiB. The long product keeps count * 4 from
		// overflowing.
		if ((long) count * 4L > in.available()) {
			throw new IOException("prepared integer array bounds");
		}
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = in.readInt();
		}
		return result;
	}

	public static float readFiniteFloat(DataInputStream in) throws IOException {
		float value = Float.intBitsToFloat(in.readInt());
		if (!Float.isFinite(value)) {
			throw new IOException("prepared finite coordinate");
		}
		return value;
	}

	public static float[] readFloatArray(DataInputStream in) throws IOException {
		// Unlike readFiniteFloat, these values are not checked, so NaN and infinity pass through.
		int[] bits = readIntArray(in);
		if (bits == null) {
			return null;
		}
		float[] result = new float[bits.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = Float.intBitsToFloat(bits[i]);
		}
		return result;
	}

	/** Reads an array length; -1 (when allowed) marks a null array. */
	public static int readArrayCount(DataInputStream in, int max, boolean allowNull)
		throws IOException {
		int count = in.readInt();
		// The accepted range is -1..max with allowNull, or 0..max without it.
		if (count < (allowNull ? -1 : 0) || count > max) {
			throw new IOException("prepared array count");
		}
		return count;
	}

	public static int[][] readIntArrayGroups(DataInputStream in) throws IOException {
		int count = readArrayCount(in, 0x20000, true);
		if (count < 0) {
			return null;
		}
		// Each group starts with at least a 4-byte count, so there must be 4 bytes available per
		// group.
		if ((long) count * 4L > in.available()) {
			throw new IOException("prepared group bounds");
		}
		int[][] result = new int[count][];
		for (int i = 0; i < count; i++) {
			result[i] = readIntArray(in);
		}
		return result;
	}

	// =========================================================================
	// Detection helpers
	// =========================================================================

	public static boolean hasEmpsMagic(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
	}

	public static boolean hasEmpsSignature(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
	}

	public static boolean hasOggMagic(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S';
	}

	// =========================================================================
	// Tile rotation helpers
	// =========================================================================

	/** Returns the Y of a local 8x8 coordinate after {@code rotation} quarter turns. */
	public static int rotateLocalY(int rotation, int x, int y) {
		// Masking with 3 wraps any rotation, so 5 acts as 1 and -1 acts as 3. For example, (x=2,
		// y=5) gives Y=2 at one turn and Y=2 at two turns.
		int turns = rotation & 3;
		if (turns == 0) {
			return y;
		}
		if (turns == 1) {
			return x;
		}
		if (turns == 2) {
			return 7 - y;
		}
		return 7 - x;
	}

	/** Returns the X of a local 8x8 coordinate after {@code rotation} quarter turns. */
	public static int rotateLocalX(int x, int rotation, int y) {
		// The arguments are (x, rotation, y), unlike rotateLocalY. For (x=2, y=5), X becomes 2 at
		// one turn and 5 at two turns.
		int turns = rotation & 3;
		if (turns == 0) {
			return x;
		}
		if (turns == 1) {
			return 7 - y;
		}
		if (turns == 2) {
			return 7 - x;
		}
		return y;
	}

	// =========================================================================
	// Audio helpers
	// =========================================================================

	/**
	 * Plays OGG music bytes through the platform audio subsystem.
	 * Stops any currently playing track first.
	 *
	 * @param oggBytes raw OGG file bytes (must start with {@code "OggS"} magic)
	 */
	public static synchronized void playOggMusic(byte[] oggBytes) {
		// Non-OGG input, or no primary store, is ignored without stopping the current track.
		if (!hasOggMagic(oggBytes) || Gdx.audio == null) return;
		// The old track is stopped and released before the new one is created, so only one player
		// is held at a time.
		stopMusic();
		try {
			MusicTrack player = (MusicTrack) Gdx.audio.newMusic(AudioCacheEntry.getOrCreate("ogg", "music", oggBytes));
			MediaPlayer mp = player.player;
			if (mp != null) mp.setLooping(true);
			float vol = musicVolume / 255.0f;
			MediaPlayer mp2 = player.player;
			if (mp2 != null) mp2.setVolume(vol, vol);
			player.play();
			currentPlayer = player;
		} catch (RuntimeException e) {
			System.err.println("[OggMusicPlayer] play failed: " + e.getMessage());
			currentPlayer = null;
		}
	}

	/**
	 * Sets the music volume. Range 0-255.
	 */
	public static synchronized void setMusicVolume(int volume) {
		// Out-of-range volumes are clamped. The value is stored even when nothing is playing, and
		// playOggMusic applies it later. For example, 128 gives a gain of about 0.502.
		if (volume < 0) volume = 0;
		else if (volume > 255) volume = 255;
		musicVolume = volume;
		MusicTrack p = currentPlayer;
		if (p != null) {
			float vol = volume / 255.0f;
			try {
				MediaPlayer mp = p.player;
				if (mp != null) mp.setVolume(vol, vol);
			} catch (RuntimeException ignored) {
			}
		}
	}

	/**
	 * Stops the currently playing music.
	 */
	public static synchronized void stopMusic() {
		MusicTrack p = currentPlayer;
		if (p != null) {
			try {
				MediaPlayer mp = p.player;
				if (mp != null) {
					mp.stop();
					// The stopped flag is set only when a MediaPlayer exists. Release runs in
					// either case.
					p.stopped = true;
				}
				currentPlayer.dispose();
			} catch (RuntimeException ignored) {
			}
			// The player is cleared even if stop or release threw.
			currentPlayer = null;
		}
	}

	// =========================================================================
	// Parcel field-header helpers
	// =========================================================================

	/** Field size is in the header's high half unless that half is 0xffff, then it follows as an int. */
	public static int readFieldSize(Parcel parcel, int fieldHeader) {
		// The size sits in the high 16 bits unless those bits are 0xffff, in which case the next
		// int holds it. For example, header 0x00080002 gives size 8.
		return (fieldHeader & 0xffff0000) != 0xffff0000
			? (fieldHeader >> 16) & 0xffff
			: parcel.readInt();
	}

	public static void skipField(Parcel parcel, int fieldHeader) {
		int size = readFieldSize(parcel, fieldHeader);
		parcel.setDataPosition(parcel.dataPosition() + size);
	}

	public static int readObjectHeader(Parcel parcel) {
		int header = parcel.readInt();
		// The size is read before the id is checked, because a 0xffff size consumes an extra int.
		// Start is therefore taken after that int.
		int size = readFieldSize(parcel, header);
		int start = parcel.dataPosition();
		// Only the low 16 bits of the header are compared.
		if ((char) header != 0x4f45) {
			throw new DecodeException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
		}
		int end = start + size;
		// end < start catches a negative or overflowing size.
		if (end < start || end > parcel.dataSize()) {
			throw new DecodeException("Size read is invalid start=" + start + " end=" + end, parcel);
		}
		return end;
	}

	/**
	 * This compares with the end returned by readObjectHeader. Reading short of that end is also
	 * an error.
	 */
	public static void checkConsumed(Parcel parcel, int finalPosition) {
		if (parcel.dataPosition() != finalPosition) {
			throw new DecodeException("Overread allowed size end=" + finalPosition, parcel);
		}
	}

	public static void checkParcelSize(Parcel parcel, int fieldHeader, int expectedSize) {
		int actualSize = readFieldSize(parcel, fieldHeader);
		if (actualSize != expectedSize) {
			throw new DecodeException("Expected size " + expectedSize + " got " + actualSize
				+ " (0x" + Integer.toHexString(actualSize) + ")", parcel);
		}
	}

	public static boolean readBooleanField(Parcel parcel, int fieldHeader) {
		checkParcelSize(parcel, fieldHeader, 4);
		// The field must be exactly 4 bytes. Any nonzero int counts as true.
		return parcel.readInt() != 0;
	}

	public static int readIntField(Parcel parcel, int fieldHeader) {
		checkParcelSize(parcel, fieldHeader, 4);
		return parcel.readInt();
	}

	public static long readLongField(Parcel parcel, int fieldHeader) {
		checkParcelSize(parcel, fieldHeader, 8);
		return parcel.readLong();
	}

	public static String readStringField(Parcel parcel, int fieldHeader) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		// A zero-size field returns null without reading. Otherwise the position jumps to start +
		// size, whatever the reader consumed, so padding and unread extras are skipped. The same
		// pattern applies to the field readers below.
		if (size == 0) {
			return null;
		}
		String value = parcel.readString();
		parcel.setDataPosition(start + size);
		return value;
	}

	public static byte[] readByteArrayField(Parcel parcel, int fieldHeader) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		byte[] value = parcel.createByteArray();
		parcel.setDataPosition(start + size);
		return value;
	}

	public static Parcelable readParcelableField(Parcel parcel, int fieldHeader,
		Parcelable.Creator<?> creator) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Parcelable value = (Parcelable) creator.createFromParcel(parcel);
		parcel.setDataPosition(start + size);
		return value;
	}

	public static Object[] readTypedArrayField(Parcel parcel, int fieldHeader,
		Parcelable.Creator<?> creator) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Object[] value = parcel.createTypedArray(creator);
		parcel.setDataPosition(start + size);
		return value;
	}

	public static ArrayList<?> readTypedListField(Parcel parcel, int fieldHeader,
		Parcelable.Creator<?> creator) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		ArrayList<?> value = parcel.createTypedArrayList(creator);
		parcel.setDataPosition(start + size);
		return value;
	}

	public static Bundle readBundleField(Parcel parcel, int fieldHeader) {
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
		if (size == 0) {
			return null;
		}
		Bundle value = parcel.readBundle();
		parcel.setDataPosition(start + size);
		return value;
	}

	// =========================================================================
	// Font XML and resource helpers
	// =========================================================================

	public static void skipXmlElement(XmlResourceParser parser)
		throws IOException, XmlPullParserException {
		// This must be called with the parser on a START_TAG. It returns after the matching
		// END_TAG.
		int depth = 1;
		while (depth > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	public static List<List<byte[]>> loadByteListArray(Resources resources, int id) {
		// Resource id 0 means no certificates and returns an empty list.
		if (id == 0) {
			return Collections.emptyList();
		}
		TypedArray array = resources.obtainTypedArray(id);
		try {
			if (array.length() == 0) {
				return Collections.emptyList();
			}
			List<List<byte[]>> result = new ArrayList<>();
			// The type of the first item decides the layout. References give one list per
			// referenced string array, and plain strings make the array itself a single list.
			if (array.getType(0) == TypedValue.TYPE_REFERENCE) {
				for (int i = 0; i < array.length(); i++) {
					int signatureArrayId = array.getResourceId(i, 0);
					// Items that resolve to id 0 are skipped.
					if (signatureArrayId != 0) {
						String[] signatures = resources.getStringArray(signatureArrayId);
						List<byte[]> decoded = new ArrayList<>();
						for (String signature : signatures) {
							decoded.add(Base64.decode(signature, Base64.DEFAULT));
						}
						result.add(decoded);
					}
				}
			} else {
				String[] signatures = resources.getStringArray(id);
				List<byte[]> decoded = new ArrayList<>();
				for (String signature : signatures) {
					decoded.add(Base64.decode(signature, Base64.DEFAULT));
				}
				result.add(decoded);
			}
			return result;
		} finally {
			array.recycle();
		}
	}

	public static File[] getExternalMediaDirs(Context context) {
		return context.getExternalMediaDirs();
	}

	public static File createTempFile(Context context) {
		File cacheDir = context.getCacheDir();
		if (cacheDir == null) {
			return null;
		}
		// The pid and tid in the name keep processes and threads apart. createNewFile is atomic,
		// so two callers never receive the same file.
		String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
		// The method tries up to 100 names. IOExceptions are ignored, and null means every name
		// was taken.
		for (int i = 0; i < 100; i++) {
			File file = new File(cacheDir, prefix + i);
			try {
				if (file.createNewFile()) {
					return file;
				}
			} catch (IOException ignored) {
			}
		}
		return null;
	}

	public static boolean copyResourceToFile(File file, Resources resources, int id) {
		InputStream in = null;
		try {
			in = resources.openRawResource(id);
			// The input is closed here. copyFile itself leaves it open.
			return copyFile(file, in);
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean copyFile(File file, InputStream in) {
		// The previous policy is returned here and restored in finally, even when the copy fails.
		StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
		FileOutputStream out = null;
		try {
			// Existing content is overwritten. On IOException the file may be left partly written,
			// and the method returns false.
			out = new FileOutputStream(file, false);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
			return false;
		} finally {
			closeQuietly(out);
			StrictMode.setThreadPolicy(policy);
		}
	}

	// =========================================================================
	// IO helpers
	// =========================================================================

	/**
	 * Closes a {@link Closeable} and swallows any {@link Throwable}.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				// Every Throwable is swallowed, not just IOException.
				closeable.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Closes a {@link Closeable} and swallows any {@link IOException}.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	// =========================================================================
	// Shader source adaptation
	// =========================================================================

	public static String adaptShaderSource(String src) {
		if (src == null) return null;
		if (Gdx.app != null) {
			// The extra precision lines are added only after an exact "precision highp float;"
			// statement. Source without it is returned unchanged.
			return src.replace("precision highp float;",
				"precision highp float;\n" +
					"precision highp int;\n" +
					"precision mediump sampler2D;\n" +
					"precision mediump sampler2DArray;");
		} else {
			// ES version lines become desktop 330, and float precision statements are removed.
			return src
				.replace("#version 300 es", "#version 330")
				.replace("#version 310 es", "#version 330")
				.replace("#version 320 es", "#version 330")
				.replace("precision highp float;", "")
				.replace("precision mediump float;", "");
		}
	}

	/**
	 * Encodes a byte array as URL-safe Base64 without wrapping or padding.
	 * Returns null if input was null.
	 */
	public static String encodeBase64(byte[] data) {
		if (data == null) return null;
		// URL-safe alphabet with no padding or line breaks. For example, one byte gives two
		// characters.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

}
