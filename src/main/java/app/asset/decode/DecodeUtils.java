/*
 * Static helpers for decoding assets and platform data, all of them stateless except the music
 * player. The OBMEDEX checks read from a PackedReader and throw DecodeException through modelError
 * or frameError, with the message prefixed to name the stage that failed. The prepared-stream
 * readers use a signed int length prefix in which -1 stands for a null array, and they check each
 * count against a cap and against the bytes available before they allocate. The parcel readers
 * take a 32-bit field header whose high half holds the payload size. Music state lives in
 * currentPlayer and musicVolume and is changed only by the three synchronized audio methods. The
 * remaining helpers load font signature resources, copy streams to temp files and rewrite shader
 * precision and version lines.
 */
package app.asset.decode;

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
import obmedex.widget.PackedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers for OBMEDEX format checks, prepared streams,
 * audio, parcels, font resources and shaders.
 */
public abstract class DecodeUtils {

	/** Currently playing music. */
	public static MusicTrack currentPlayer;
	/** Music volume 0-255. */
	public static int musicVolume = 255;
	public static Boolean cachedState;

	// =========================================================================
	// OBMEDEX format checks
	// =========================================================================

	private static final String MODEL_ERROR_PREFIX = "Current OBMEDEX model decode failed: ";

	/**
	 * Prepends MODEL_ERROR_PREFIX so that every model-level failure reads the same way.
	 * Frame-level failures use frameError instead, which puts the file id into the message.
	 */
	public static DecodeException modelError(String message) {
		return new DecodeException(MODEL_ERROR_PREFIX + message);
	}

	public static DecodeException frameError(String message, int fileId) {
		return new DecodeException("Current OBMEDEX frame decode failed for file " + fileId + ": " + message);
	}

	/**
	 * Each vertex has three coordinates, and the product is computed in long so that overflow can
	 * be caught. For example, 1000 vertices gives 3000, while 800,000,000 vertices gives
	 * 2,400,000,000, which is above Integer.MAX_VALUE and throws.
	 */
	public static int positionCount(int vertexCount) {
		long count = (long) vertexCount * 3L;
		if (count > Integer.MAX_VALUE) {
			throw modelError("model vertex count is too large: " + vertexCount);
		}
		return (int) count;
	}

	public static void checkObmedexHeader(PackedReader reader, String label) {
		// At least five bytes must remain even though only four are compared. The || chain stops
		// at the first mismatch, so on failure the reader may already have advanced past part of
		// the header.
		if (reader.remaining() < 5
			|| reader.readUnsignedByte() != 'E'
			|| reader.readUnsignedByte() != 'M'
			|| reader.readUnsignedByte() != 'P'
			|| reader.readUnsignedByte() != 'S') {
			throw modelError(label + " is missing the OBMEDEX header");
		}
	}

	public static void checkModelVersion(String label, int version) {
		// Versions 0, 1 and 2 are the only ones accepted; the number is checked before any
		// version-specific parsing relies on it.
		if (version != 0 && version != 1 && version != 2) {
			throw modelError(label + " uses unsupported OBMEDEX version " + version);
		}
	}

	public static int readVertexCount(int version, PackedReader reader, String label) {
		// Version 0 stores the count as a signed short, so it can come back negative and is
		// rejected below. Later versions read an unsigned short in the range 0 to 65535, so the
		// negative check never fires for them.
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
		// The position must equal the full buffer length exactly, so even one unread byte fails
		// the model.
		if (reader.position != reader.data.length) {
			throw modelError("model " + fileId + " version " + version
				+ " has " + reader.remaining() + " trailing bytes");
		}
	}

	public static void checkFaceIndices(int vertexCount, String name, int[] values) {
		// A null array counts as absent and passes. Otherwise each index must lie in [0,
		// vertexCount), so with a vertexCount of 0 any non-empty array throws.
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
		// A null array is recorded as length -1. That value can never match an expected length,
		// and it lets the required flag decide whether a missing array is an error.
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
		// Null passes only when the array is not required, while a present array must match
		// exactly. For example, with an expected length of 12, a float[9] gives "length=9,
		// expected=12".
		if ((required && actualLength < 0)
			|| (actualLength >= 0 && actualLength != expectedLength)) {
			throw frameError(label + " length=" + actualLength + ", expected=" + expectedLength, fileId);
		}
	}

	/**
	 * Same rules as checkInternalLength, but for byte, short and float arrays, and failures are
	 * reported as model errors with no file id.
	 */
	public static void checkArrayLength(
		int expectedLength, Object values, String label, boolean required
	) {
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
			// Masking with 0xFF undoes sign extension, so the byte -1 becomes 255 instead of -1.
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
			// Masking with 0xFFFF undoes sign extension, so the short -1 becomes 65535.
			out[i] = values[i] & 0xFFFF;
		}
		return out;
	}

	// =========================================================================
	// OBMEDEX prepared stream primitives
	// =========================================================================

	public static byte[] readByteArray(DataInputStream in) throws IOException {
		// The count is capped at 8 MiB, and -1 means a null array. The available() check rejects a
		// count larger than the remaining stream before the array is allocated.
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
		// The count is capped at 2M ints, which is 8 MiB of data. The byte size is computed in
		// long so that count * 4 cannot wrap before it is compared with available().
		int count = readArrayCount(in, 2 * 1024 * 1024, true);
		if (count < 0) {
			return null;
		}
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
		// The raw int bits are converted to a float, and NaN or either infinity throws.
		float value = Float.intBitsToFloat(in.readInt());
		if (!Float.isFinite(value)) {
			throw new IOException("prepared finite coordinate");
		}
		return value;
	}

	public static float[] readFloatArray(DataInputStream in) throws IOException {
		// This reuses the int reader, so it has the same caps, the same -1 null marker and the
		// same bounds check. Unlike readFiniteFloat, it does not reject NaN or infinite values.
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
		// With allowNull the lowest accepted value is -1, otherwise 0. Any value above max throws.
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
		// Each nested array starts with its own 4-byte count, so count groups need at least count
		// * 4 bytes. Checking this early rejects a group count that could never fit.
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
		// Looks for the four ASCII bytes EMPS at offset 0. A null array or one shorter than four
		// bytes gives false.
		return data != null && data.length >= 4
			&& data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
	}

	/**
	 * Performs the same four-byte EMPS test as hasEmpsMagic.
	 */
	public static boolean hasEmpsSignature(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
	}

	/**
	 * Checks for the OggS capture pattern that begins an Ogg stream. A null array or one shorter
	 * than four bytes gives false.
	 */
	public static boolean hasOggMagic(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S';
	}

	// =========================================================================
	// Tile rotation helpers
	// =========================================================================

	/** Returns the Y of a local 8x8 coordinate after {@code rotation} quarter turns. */
	public static int rotateLocalY(int rotation, int x, int y) {
		// Only the low two bits of rotation are used, so a rotation of 5 acts as one turn. Note
		// that this method takes rotation first, while rotateLocalX takes x first.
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
		// The mapping pairs with rotateLocalY. For one turn, (x=2, y=3) maps to X = 7 - 3 = 4 and
		// Y = 2, which stays inside 0..7.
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
		// Returns quietly when the bytes lack the Ogg signature or no audio backend exists, and in
		// that case the current track keeps playing.
		if (!hasOggMagic(oggBytes) || Gdx.audio == null) return;
		// The previous track is stopped and released first. Because the lock is reentrant, this
		// nested synchronized call is allowed.
		stopMusic();
		MusicTrack player = null;
		try {
			// The bytes are passed to AudioCacheEntry.getOrCreate with the labels "ogg" and
			// "music", and the resulting music object must be a MusicTrack, since the code uses
			// its player field.
			player = (MusicTrack) Gdx.audio.newMusic(AudioCacheEntry.getOrCreate("ogg", "music", oggBytes));
			MediaPlayer mp = player.player;
			if (mp != null) mp.setLooping(true);
			// The stored 0-255 level is scaled to the 0.0-1.0 range the MediaPlayer expects; for
			// example, 128 becomes about 0.502.
			float vol = musicVolume / 255.0f;
			MediaPlayer mp2 = player.player;
			if (mp2 != null) mp2.setVolume(vol, vol);
			player.play();
			// currentPlayer is set only after play() returns, so a failed start never leaves a
			// half-built track registered.
			currentPlayer = player;
			System.out.println("[OggMusicPlayer] playing " + oggBytes.length + " bytes, looped, volume " + musicVolume + "/255");
		} catch (RuntimeException e) {
			System.err.println("[OggMusicPlayer] play failed: " + e.getMessage());
			// A player that was created but failed later is disposed here, and any error from
			// dispose is ignored so that the original failure is the one logged.
			if (player != null) {
				try {
					player.dispose();
				} catch (RuntimeException ignored) {
				}
			}
			currentPlayer = null;
		}
	}

	/**
	 * Sets the music volume. Range 0-255.
	 */
	public static synchronized void setMusicVolume(int volume) {
		// Out-of-range input is clamped: -5 becomes 0 and 300 becomes 255.
		if (volume < 0) volume = 0;
		else if (volume > 255) volume = 255;
		// The value is stored even when nothing is playing, so the next playOggMusic picks it up.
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
		// Errors from stop and dispose are swallowed, so currentPlayer is always cleared and the
		// log line printed once a track existed.
		MusicTrack p = currentPlayer;
		if (p != null) {
			try {
				MediaPlayer mp = p.player;
				if (mp != null) {
					try {
						mp.stop();
					} catch (RuntimeException ignored) {
					}
					// The stopped flag is set only when a MediaPlayer exists. Release runs in
					// either case.
					p.stopped = true;
				}
				currentPlayer.dispose();
			} catch (RuntimeException ignored) {
			}
			currentPlayer = null;
			System.out.println("[OggMusicPlayer] stopped");
		}
	}

	// =========================================================================
	// Parcel field-header helpers
	// =========================================================================

	/** Field size is in the header's high half unless that half is 0xffff, then it follows as an int. */
	public static int readFieldSize(Parcel parcel, int fieldHeader) {
		// When the high half is not 0xffff, it holds the size: a header of 0x00080004 gives 8.
		// When the high half is 0xffff, as in 0xffff0004, the size is read as the next int in the
		// parcel.
		return (fieldHeader & 0xffff0000) != 0xffff0000
			? (fieldHeader >> 16) & 0xffff
			: parcel.readInt();
	}

	public static void skipField(Parcel parcel, int fieldHeader) {
		int size = readFieldSize(parcel, fieldHeader);
		// Moves the position past the payload without reading it; the size is measured from just
		// after any extended size int.
		parcel.setDataPosition(parcel.dataPosition() + size);
	}

	public static int readObjectHeader(Parcel parcel) {
		int header = parcel.readInt();
		// The size is read before the header is validated, so a bad header has still consumed any
		// extended size int.
		int size = readFieldSize(parcel, header);
		int start = parcel.dataPosition();
		// Only the low 16 bits are compared with 0x4f45; the high half holds the size.
		if ((char) header != 0x4f45) {
			throw new DecodeException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
		}
		int end = start + size;
		// end < start catches int overflow from a huge size. end > dataSize catches an object that
		// would run past the parcel. The returned end is meant for checkConsumed.
		if (end < start || end > parcel.dataSize()) {
			throw new DecodeException("Size read is invalid start=" + start + " end=" + end, parcel);
		}
		return end;
	}

	public static void checkConsumed(Parcel parcel, int finalPosition) {
		// After the object's fields are read, the position must land exactly on the end from
		// readObjectHeader; both under-reading and over-reading throw.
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
		// A boolean is stored as a 4-byte int, and any nonzero value counts as true.
		checkParcelSize(parcel, fieldHeader, 4);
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
		// A size of 0 returns null without moving. Otherwise the position is reset to start + size
		// after the read, whatever the read consumed, so the next field header is found correctly.
		// The other typed field readers below follow the same pattern.
		int size = readFieldSize(parcel, fieldHeader);
		int start = parcel.dataPosition();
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
		// Assumes the parser sits on a START_TAG, which counts as depth 1. The loop returns once
		// the matching END_TAG brings the depth to zero, so nested children are skipped along with
		// it.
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
		// An id of 0 is treated as no resource and gives an empty list without touching Resources.
		if (id == 0) {
			return Collections.emptyList();
		}
		TypedArray array = resources.obtainTypedArray(id);
		try {
			if (array.length() == 0) {
				return Collections.emptyList();
			}
			List<List<byte[]>> result = new ArrayList<>();
			// The type of the first entry decides the layout. If it is a reference, each entry
			// names a string array that becomes its own group, and zero ids are skipped. Otherwise
			// the array itself is one group of Base64 strings.
			if (array.getType(0) == TypedValue.TYPE_REFERENCE) {
				for (int i = 0; i < array.length(); i++) {
					int signatureArrayId = array.getResourceId(i, 0);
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
			// The TypedArray is recycled in finally, so this also happens on the early empty
			// return and when Base64 decoding throws.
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
		// The prefix holds the process and thread ids, and suffixes 0 to 99 are tried.
		// createNewFile fails for a name that already exists, so a name taken by another caller is
		// skipped. Null means there is no cache dir or all 100 names failed.
		String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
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
			return copyFile(file, in);
		} finally {
			closeQuietly(in);
		}
	}

	public static boolean copyFile(File file, InputStream in) {
		// Disk writes are allowed under StrictMode only for this call, and the previous policy is
		// restored in finally even when the copy fails.
		StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
		FileOutputStream out = null;
		try {
			// Append is false, so any existing content is overwritten. The input stream is not
			// closed here; the caller owns it, as copyResourceToFile does.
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
				closeable.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Closes a {@link Closeable} and swallows any {@link IOException}.
	 */
	public static void closeQuietly(Closeable closeable) {
		// Only IOException is swallowed, so runtime exceptions from close still propagate, unlike
		// closeSilently.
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
		// When a Gdx application is set, the extra precision lines are added after each highp
		// float declaration, and source without that declaration is left unchanged. Otherwise the
		// ES version directives become #version 330 and the float precision statements are
		// removed.
		if (Gdx.app != null) {
			return src.replace("precision highp float;",
				"precision highp float;\n" +
					"precision highp int;\n" +
					"precision mediump sampler2D;\n" +
					"precision mediump sampler2DArray;");
		} else {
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
		// With NO_PADDING a single byte encodes to two characters rather than four, and with
		// URL_SAFE the characters - and _ replace + and /.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

}
