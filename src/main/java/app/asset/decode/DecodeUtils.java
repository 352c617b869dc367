package app.asset.decode;

import A.AuthenticationResponse;
import A.CredentialParams;

import B.ActivityCancelled;
import B.CredentialError;
import B.FailureResult;
import B.NoRestoreCredentialException;

import C.DomErrorCode;

import C1.NormalData;

import D.GetPublicKeyCredentialDomException;

import E.UnsupportedCredentialException;

import F.CancellationChecks;

import G.ActivityResultArgs;
import G.ResultCallbackWrapper;

import G0.DecodeException;

import H0.FrameSet;

import L1.Callback;
import L1.ResultCallback;

import M0.TaskCompletionSource;

import M1.ErrorHolder;

import O0.JsonElement;
import O0.JsonNull;
import O0.JsonParseException;

import P1.Charsets;

import Q0.JsonParser;

import W0.JsonReader;
import W0.JsonSyntaxException;

import Z.OggPlayer;
import Z.SystemUiListener;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.google.android.gms.common.api.Status;
import com.alrevia.obmedex.client.android.AndroidLauncher;
import com.alrevia.obmedex.client.render.terrain.TerrainMaterialTable;

import c0.OutputStreamSource;

import d0.PixelBuffer;
import d0.PngEncoder;

import gfx.buffer.ModelInfo;

import obmedex.widget.ArchiveException;
import obmedex.widget.PackedReader;

import app.client.ModelData;
import app.client.PreparedModel;

import anim.cache.FrameData;
import anim.cache.SkeletonData;

import app.buffer.OffsetTable;

import l.FutureListener;
import l.FutureWaiter;
import l.ResolvableFuture;

import ui.resources.AttrIds;

import p.FontFamily;
import p.FontFamilyResult;
import p.FontFile;
import p.FontResult;

import q0.ApiException;
import q0.ResolvableApiException;

import s0.Preconditions;

import t0.ParcelValue;

import u.FontEntry;

import cache2.AuthBase;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static decoders and helpers for OBMEDEX models and frames, prepared streams,
 * audio, parcels, fonts and credentials.
 */
public abstract class DecodeUtils {

	/** Currently playing music. */
	public static OggPlayer currentPlayer;
	/** Music volume 0-255. */
	public static int musicVolume = 255;
	public static Boolean cachedState;

	// =========================================================================
	// OBMEDEX model decoder
	// =========================================================================

	public static ModelData decodeModel(int fileId, byte[] data) {
		String label = "model " + fileId;
		if (data == null) {
			throw modelError(label + " payload is null");
		}
		PackedReader reader = new PackedReader(data);
		// The header check consumes the four magic bytes, so the next byte is the version.
		checkObmedexHeader(reader, label);

		int version = reader.readUnsignedByte();
		checkModelVersion(label, version);

		if (version == 0) {
			// Version 0 reads a signed short count, so values of 32768 or more are rejected as
			// negative. Versions 1 and 2 read it unsigned.
			int vertexCount = readVertexCount(0, reader, label);
			float[] positions = new float[positionCount(vertexCount)];
			int[] vertexSkins = new int[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				int base = i * 3;
				// Version 0 coordinates are shorts in quarter units. For example, 10 becomes 2.5.
				positions[base] = reader.readShort() * 0.25f;
				positions[base + 1] = reader.readShort() * 0.25f;
				positions[base + 2] = reader.readShort() * 0.25f;
				// Only the low 8 bits of the skin short are kept.
				vertexSkins[i] = reader.readShort() & 0xFF;
			}

			int faceCount = readNonNegativeCount(fileId, reader, "face count");
			int[] faceIndexA = new int[faceCount];
			int[] faceIndexB = new int[faceCount];
			int[] faceIndexC = new int[faceCount];
			int[] faceSkins = new int[faceCount];
			int[] faceColors = new int[faceCount];
			int[] faceAlpha = new int[faceCount];
			for (int i = 0; i < faceCount; i++) {
				faceIndexA[i] = reader.readShort();
				faceIndexB[i] = reader.readShort();
				faceIndexC[i] = reader.readShort();
				faceSkins[i] = reader.readShort() & 0xFF;
				int color = reader.readShort() & 0xFFFF;
				// Per-model colour corrections for specific faces
				if (fileId == 65783) {
					if (color == 11177 && ((i >= 325 && i <= 329)
						|| (i >= 389 && i <= 392)
						|| i == 395
						|| i == 396
						|| i == 239
						|| i == 240
						|| i == 219
						|| (i >= 197 && i <= 199)
						|| i == 178
						|| i == 177
						|| i == 143
						|| i == 142
						|| i == 133
						|| i == 132
						|| i == 279
						|| i == 353
						|| i == 339)) {
						color = 11176;
					} else if (color == 10814 && i > 100) {
						color = 10813;
					}
				}
				faceColors[i] = color;
				// This maps the stored byte u to alpha as follows. For u in 128..254 the result is
				// u. For u in 0..127 it is 255 - u. For u = 255 it is 0. For example, 200 gives
				// 200, 50 gives 205, and 255 gives 0. The signed byte cast is what splits these
				// ranges, so replacing it with an int changes the results.
				byte rawTransparency = (byte) (255 - reader.readUnsignedByte());
				if (rawTransparency > 0) {
					rawTransparency = (byte) (255 - rawTransparency);
				}
				faceAlpha[i] = rawTransparency & 0xFF;
			}
			// Indices are checked after all faces are read, so a bad face fails before textures
			// are parsed.
			checkFaceIndices(vertexCount, "X", faceIndexA);
			checkFaceIndices(vertexCount, "Y", faceIndexB);
			checkFaceIndices(vertexCount, "Z", faceIndexC);

			int texturedFaceCount = readNonNegativeCount(fileId, reader, "textured face count");
			float[][] uvs;
			int[] faceTextures;
			if (texturedFaceCount > 0) {
				faceTextures = new int[faceCount];
				uvs = new float[faceCount][6];
				for (int i = 0; i < texturedFaceCount; i++) {
					// Faces that are not listed keep texture 0, which becomes 40 below, and keep
					// all-zero UVs. If a face is listed twice, the later record wins.
					int textureFace = reader.readShort();
					if (textureFace < 0 || textureFace >= faceCount) {
						throw modelError(label + " textured face " + i + " indexes " + textureFace
							+ " outside face count " + faceCount);
					}
					faceTextures[textureFace] = reader.readShort() & 0xFFFF;
					for (int uvIndex = 0; uvIndex < 6; uvIndex++) {
						// UV shorts are in 1/8192 units. For example, 4096 becomes 0.5.
						uvs[textureFace][uvIndex] = reader.readShort() / 8192.0f;
					}
				}
				for (int i = 0; i < faceCount; i++) {
					int textureId = faceTextures[i];
					if (textureId <= 0) {
						textureId = 40;
					}
					float scale;
					// These substitutions also shrink the face's UVs to a quarter.
					if (textureId == 91 || TerrainMaterialTable.isLiquid(textureId)) {
						textureId = 294;
						scale = 0.25f;
					} else if (textureId == 303) {
						textureId = 274;
						scale = 0.25f;
					} else {
						scale = 1.0f;
					}
					faceTextures[i] = textureId;
					if (fileId == 65757 && textureId == 1285) {
						faceAlpha[i] = 0;
					}
					if (scale != 1.0f) {
						for (int uvIndex = 0; uvIndex < 6; uvIndex++) {
							uvs[i][uvIndex] *= scale;
						}
					}
				}
			} else if (faceCount > 0) {
				faceTextures = new int[faceCount];
				uvs = new float[faceCount][6];
				// With no textured faces, every face gets a generated UV row built from scale.
				for (int i = 0; i < faceCount; i++) {
					// The branch on fileId decides the base texture before remapping.
					int textureId = fileId >= 65518 ? 303 : 294;
					if (fileId == 56224 && faceColors[i] >= 43086) {
						faceAlpha[i] = 80;
					}
					boolean forceFullUv;
					boolean mirrorUv;
					if (fileId >= 65518 && faceAlpha[i] > 0) {
						if (fileId >= 65742 && fileId <= 65743) {
							faceAlpha[i] = 80;
							forceFullUv = true;
							mirrorUv = true;
							textureId = 1285;
						} else if (fileId < 65746 || fileId > 65747) {
							forceFullUv = false;
							mirrorUv = false;
						} else {
							faceAlpha[i] = 60;
							forceFullUv = true;
							mirrorUv = false;
							textureId = 1285;
						}
					} else {
						forceFullUv = false;
						mirrorUv = false;
					}
					int remapped = TerrainMaterialTable.remapTileId(textureId, fileId);
					float scale;
					if (remapped <= 0 || remapped == 91) {
						scale = 0.25f;
						remapped = 294;
					} else if (remapped == 303) {
						scale = 0.25f;
						remapped = 274;
					} else if (remapped == 373) {
						scale = 4.0f;
					} else {
						scale = 0.5f;
					}
					if (remapped == 1193) {
						faceAlpha[i] = 100;
					}
					faceTextures[i] = remapped;
					// The default row is {0, s, s, s, 0, 0}. With s = 0.25, forceFullUv makes it
					// {0, .75, .25, .75, 0, 1}. mirrorUv then turns that into {.75, 0, .75, .25,
					// 1, 0}. Mirroring reads the values that forceFullUv wrote, so these two
					// blocks must stay in this order.
					uvs[i][0] = 0.0f;
					uvs[i][1] = scale;
					uvs[i][2] = scale;
					uvs[i][3] = scale;
					uvs[i][4] = 0.0f;
					uvs[i][5] = 0.0f;
					if (forceFullUv) {
						uvs[i][1] = 1.0f - scale;
						uvs[i][3] = 1.0f - scale;
						uvs[i][5] = 1.0f;
					}
					if (mirrorUv) {
						uvs[i][0] = uvs[i][1];
						uvs[i][1] = 0.0f;
						uvs[i][2] = uvs[i][3];
						uvs[i][3] = scale;
						uvs[i][4] = uvs[i][5];
						uvs[i][5] = 0.0f;
					}
				}
			} else {
				// When there are no faces, both tables stay null rather than empty.
				uvs = null;
				faceTextures = null;
			}
			ModelData model = new ModelData(
				0, vertexCount, faceCount,
				positions, vertexSkins,
				faceIndexA, faceIndexB, faceIndexC,
				faceSkins, faceColors, uvs, null,
				faceTextures, faceAlpha
			);
			// Version 0 also rejects unread bytes, but only after the model is built.
			checkNoTrailingBytes(reader, fileId, version);
			return model;
		}

		int vertexCount = readVertexCount(version, reader, label);
		float[] cachedNormals;
		short[] texturePointers;
		byte[] vertexSkins;
		byte[] faceAlpha;
		short[] faceVertexY;
		short[] faceTextures;
		byte[] triangleSkins;
		short[] faceVertexX;
		short[] faceVertexZ;
		float[] positions;
		short[] faceColors;
		float[][] uvs;
		// The fields are read in stream order: Z, X, Y. That is why faceVertexZ is read before
		// faceVertexX.
		if (version == 1) {
			positions = reader.readScaledFloatArray(4.0f);
			vertexSkins = reader.readByteArray();
			faceVertexZ = reader.readShortArray();
			faceVertexX = reader.readShortArray();
			faceVertexY = reader.readShortArray();
			triangleSkins = reader.readByteArray();
			faceColors = reader.readShortArray();
			int rowCount = reader.readLength();
			if (rowCount == 0) {
				uvs = null;
			} else {
				// The row count goes through requireBytes before the row table is allocated.
				reader.requireBytes("float array row headers", rowCount);
				uvs = new float[rowCount][];
				for (int row = 0; row < rowCount; row++) {
					uvs[row] = reader.readScaledFloatArray(1.0f);
				}
			}
			cachedNormals = reader.readScaledFloatArray(1.0f);
			texturePointers = reader.readShortArray();
			faceTextures = reader.readShortArray();
			faceAlpha = reader.readByteArray();
		} else {
			positions = reader.readHalfFloatArray();
			vertexSkins = reader.readByteArray();
			faceVertexZ = reader.readShortArray();
			faceVertexX = reader.readShortArray();
			faceVertexY = reader.readShortArray();
			triangleSkins = reader.readByteArray();
			faceColors = reader.readShortArray();
			int rowCount = reader.readLength();
			if (rowCount == 0) {
				uvs = null;
			} else {
				reader.requireBytes("half-float array row headers", rowCount);
				uvs = new float[rowCount][];
				for (int row = 0; row < rowCount; row++) {
					uvs[row] = reader.readHalfFloatArray();
				}
			}
			cachedNormals = reader.readHalfFloatArray();
			faceTextures = reader.readShortArray();
			faceAlpha = reader.readByteArray();
			texturePointers = null;
		}

		// Trailing bytes are checked before any lengths are checked, so a mis-sized stream fails
		// as trailing bytes first.
		checkNoTrailingBytes(reader, fileId, version);
		int positionCount = positionCount(vertexCount);
		checkArrayLength(positionCount, positions, "positions", vertexCount > 0);
		if (positions != null) {
			for (int i = 0; i < positions.length; i++) {
				// Positions are scaled after reading, in both version 1 and version 2.
				positions[i] *= 0.25f;
			}
		}
		checkArrayLength(vertexCount, vertexSkins, "vertex skins", false);
		// The face count comes from the X index array. When that array is null the count is 0, and
		// arrays marked required below may then also be null.
		int faceCount = faceVertexX == null ? 0 : faceVertexX.length;
		checkArrayLength(faceCount, faceVertexZ, "face vertex Z", faceCount > 0);
		checkArrayLength(faceCount, faceVertexY, "face vertex Y", faceCount > 0);
		checkArrayLength(faceCount, triangleSkins, "triangle skins", false);
		checkArrayLength(faceCount, faceColors, "face colors", faceCount > 0);
		checkArrayLength(faceCount, texturePointers, "texture pointers", false);
		checkArrayLength(faceCount, faceTextures, "face textures", false);
		checkArrayLength(faceCount, faceAlpha, "face alpha", false);
		if (uvs != null) {
			// When a UV table is present, it needs one row per face and exactly six values per
			// row.
			if (uvs.length != faceCount) {
				throw modelError("face UV row count=" + uvs.length + ", expected=" + faceCount);
			}
			for (int i = 0; i < uvs.length; i++) {
				if (uvs[i] == null || uvs[i].length != 6) {
					throw modelError("face UV row " + i + " length=" + (uvs[i] == null ? -1 : uvs[i].length) + ", expected=6");
				}
			}
		}
		checkArrayLength(positionCount, cachedNormals, "cached vertex normals", false);

		int[] faceIndexA = shortsToUnsignedInts(faceVertexX);
		int[] faceIndexB = shortsToUnsignedInts(faceVertexY);
		int[] faceIndexC = shortsToUnsignedInts(faceVertexZ);
		checkFaceIndices(vertexCount, "X", faceIndexA);
		checkFaceIndices(vertexCount, "Y", faceIndexB);
		checkFaceIndices(vertexCount, "Z", faceIndexC);
		int[] textureIds = shortsToUnsignedInts(faceTextures);
		if (textureIds != null) {
			for (int i = 0; i < textureIds.length; i++) {
				int textureId = textureIds[i];
				// Only version 1 ids are remapped, and the remap happens before the 65535 check.
				if (version == 1) {
					textureId = TerrainMaterialTable.remapTileId(textureId, fileId);
				}
				// 65535 means no texture and is stored as -1.
				if (textureId == 65535) {
					textureId = -1;
				}
				textureIds[i] = textureId;
			}
		}

		int[] vertexSkinInts = bytesToUnsignedInts(vertexSkins);
		int[] triangleSkinInts = bytesToUnsignedInts(triangleSkins);
		int[] faceColorInts = shortsToUnsignedInts(faceColors);
		int[] texturePointerInts = shortsToUnsignedInts(texturePointers);
		if (texturePointerInts != null) {
			for (int i = 0; i < texturePointerInts.length; i++) {
				// A 65535 texture pointer means none and is stored as -1.
				if (texturePointerInts[i] == 65535) {
					texturePointerInts[i] = -1;
				}
			}
		}
		int[] faceAlphaInt = bytesToUnsignedInts(faceAlpha);

		return new ModelData(
			version, vertexCount, faceCount,
			positions, vertexSkinInts,
			faceIndexA, faceIndexB, faceIndexC,
			triangleSkinInts, faceColorInts, uvs, texturePointerInts,
			textureIds, faceAlphaInt
		);
	}

	/**
	 * This reads only the header, version and vertex count. The rest of the payload is not
	 * validated.
	 */
	public static ModelInfo readModelInfo(byte[] data) {
		PackedReader reader = new PackedReader(data);
		checkObmedexHeader(reader, "model");
		int version = reader.readUnsignedByte();
		checkModelVersion("model", version);
		int vertexCount = readVertexCount(version, reader, "model");
		return new ModelInfo(vertexCount);
	}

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
		return new DecodeException(MODEL_ERROR_PREFIX + message, 0);
	}

	public static DecodeException frameError(String message, int fileId) {
		return new DecodeException("Current OBMEDEX frame decode failed for file " + fileId + ": " + message, 0);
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

	public static NormalData[] readNormals(DataInputStream in, int total) throws IOException {
		// The count may not exceed the caller's total. Each entry takes at least one flag byte,
		// which is why count is compared with available().
		int count = readArrayCount(in, total, true);
		if (count < 0) {
			return null;
		}
		if (count > in.available()) {
			throw new IOException("prepared normal bounds");
		}
		NormalData[] result = new NormalData[count];
		for (int i = 0; i < count; i++) {
			// A false flag leaves a null slot. A true flag is followed by four ints, 17 bytes in
			// all.
			if (in.readBoolean()) {
				NormalData normal = new NormalData(0);
				normal.x = in.readInt();
				normal.y = in.readInt();
				normal.z = in.readInt();
				normal.w = in.readInt();
				result[i] = normal;
			}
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

	public static void validatePreparedModel(PreparedModel model) throws IOException {
		int[][] required = {model.faceVertexA, model.faceVertexB, model.faceVertexC, model.faceColors};
		for (int i = 0; i < 4; i++) {
			int[] values = required[i];
			// Required face arrays may be longer than faceCount. Only the first faceCount entries
			// are used or checked.
			if (values == null || values.length < model.faceCount) {
				throw new IOException("incomplete prepared face data");
			}
		}
		int[][] optional = {
			model.faceAlphas, model.faceTextures, model.faceSkins, model.facePriorities,
			model.faceRenderTypes, model.faceTextureCoords, model.faceShadeA, model.faceShadeB,
			model.faceShadeC
		};
		for (int i = 0; i < 9; i++) {
			int[] values = optional[i];
			// Optional arrays may be null. When present, they need at least faceCount entries.
			if (values != null && values.length < model.faceCount) {
				throw new IOException("short prepared face attribute");
			}
		}
		for (int i = 0; i < model.faceCount; i++) {
			int a = model.faceVertexA[i];
			int b = model.faceVertexB[i];
			int c = model.faceVertexC[i];
			if (a < 0 || a >= model.vertexCount
				|| b < 0 || b >= model.vertexCount
				|| c < 0 || c >= model.vertexCount) {
				throw new IOException("invalid prepared face index");
			}
		}
		float[][] uvs = model.faceUvs;
		if (uvs != null && uvs.length < model.faceCount) {
			throw new IOException("short prepared UV table");
		}
		if (uvs != null) {
			for (float[] row : uvs) {
				// Null UV rows are allowed. A row that is present must have six values.
				if (row != null && row.length != 6) {
					throw new IOException("invalid prepared UV row");
				}
			}
		}
		NormalData[] normals = model.vertexNormals;
		// Normals must match vertexCount exactly, not merely be at least as long.
		if (normals != null && normals.length != model.vertexCount) {
			throw new IOException("short prepared normal table");
		}
		int facing = model.facing;
		// Facing is a quarter-turn count, 0..3.
		if (facing < 0 || facing > 3) {
			throw new IOException("invalid prepared facing");
		}
	}

	// =========================================================================
	// Detection helpers
	// =========================================================================

	public static boolean hasEmpsMagic(byte[] data) {
		return data != null && data.length >= 4
			&& data[0] == 'E' && data[1] == 'M' && data[2] == 'P' && data[3] == 'S';
	}

	public static boolean hasEmpsHeader(byte[] data) {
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
		if (!hasOggMagic(oggBytes) || OffsetTable.primaryStore == null) return;
		// The old track is stopped and released before the new one is created, so only one player
		// is held at a time.
		stopMusic();
		try {
			OggPlayer player = OffsetTable.primaryStore.create(AudioCacheEntry.getOrCreate("ogg", "music", oggBytes));
			MediaPlayer mp = player.mediaPlayer;
			if (mp != null) mp.setLooping(true);
			float vol = musicVolume / 255.0f;
			MediaPlayer mp2 = player.mediaPlayer;
			if (mp2 != null) mp2.setVolume(vol, vol);
			player.start();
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
		OggPlayer p = currentPlayer;
		if (p != null) {
			float vol = volume / 255.0f;
			try {
				MediaPlayer mp = p.mediaPlayer;
				if (mp != null) mp.setVolume(vol, vol);
			} catch (RuntimeException ignored) {
			}
		}
	}

	/**
	 * Stops the currently playing music.
	 */
	public static synchronized void stopMusic() {
		OggPlayer p = currentPlayer;
		if (p != null) {
			try {
				MediaPlayer mp = p.mediaPlayer;
				if (mp != null) {
					mp.stop();
					// The playing flag is cleared only when a MediaPlayer exists. Release runs in
					// either case.
					p.playing = false;
				}
				currentPlayer.release();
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

	public static ParcelValue unmarshallParcelable(byte[] data, Parcelable.Creator<?> creator) {
		Preconditions.checkNotNull(creator);
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// unmarshall leaves the position after the data, so it is rewound before the creator
		// reads.
		parcel.setDataPosition(0);
		ParcelValue result = (ParcelValue) creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}

	// =========================================================================
	// Font XML and resource helpers
	// =========================================================================

	public static FontFamilyResult readFontFamily(XmlResourceParser parser, Resources resources)
		throws IOException, XmlPullParserException {
		int next;
		do {
			next = parser.next();
		} while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
		if (next != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}
		// Anything other than a font-family root throws here.
		parser.require(XmlPullParser.START_TAG, null, "font-family");
		if (parser.getName().equals("font-family")) {
			TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.FONT_FAMILY);
			String authority = array.getString(0);
			String providerPackage = array.getString(5);
			String query = array.getString(6);
			String fallbackQuery = array.getString(2);
			int certificatesId = array.getResourceId(1, 0);
			int fetchStrategy = array.getInteger(3, 1);
			int fetchTimeout = array.getInteger(4, 500);
			String systemFontFamilyName = array.getString(7);
			array.recycle();
			// Provider fonts need an authority, a package and a query. Their child elements are
			// skipped unread.
			if (authority != null && providerPackage != null && query != null) {
				while (parser.next() != XmlPullParser.END_TAG) {
					skipXmlElement(parser);
				}
				List<List<byte[]>> certificates = loadByteListArray(resources, certificatesId);
				FontEntry fallbackRequest = fallbackQuery != null
					? new FontEntry(authority, providerPackage, fallbackQuery, certificates)
					: null;
				return new FontResult(new FontEntry(authority, providerPackage, query, certificates),
					fallbackRequest, fetchStrategy, fetchTimeout, systemFontFamilyName);
			}
			ArrayList<FontFile> fonts = new ArrayList<>();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("font")) {
					TypedArray fontArray = resources.obtainAttributes(Xml.asAttributeSet(parser), AttrIds.FONT);
					// Each font attribute has two indices. The first is used when present,
					// otherwise the second, with defaults of weight 400, upright, and ttc index 0.
					int weight = fontArray.getInt(fontArray.hasValue(8) ? 8 : 1, 400);
					// Only the value 1 counts as italic.
					boolean italic = 1 == fontArray.getInt(fontArray.hasValue(6) ? 6 : 2, 0);
					int ttcIndexAttr = fontArray.hasValue(9) ? 9 : 3;
					String variationSettings = fontArray.getString(fontArray.hasValue(7) ? 7 : 4);
					int ttcIndex = fontArray.getInt(ttcIndexAttr, 0);
					int resourceAttr = fontArray.hasValue(5) ? 5 : 0;
					int resourceId = fontArray.getResourceId(resourceAttr, 0);
					String fileName = fontArray.getString(resourceAttr);
					fontArray.recycle();
					while (parser.next() != XmlPullParser.END_TAG) {
						skipXmlElement(parser);
					}
					fonts.add(new FontFile(fileName, weight, italic, variationSettings, ttcIndex, resourceId));
					continue;
				}
				skipXmlElement(parser);
			}
			// A family with no font children returns null.
			if (!fonts.isEmpty()) {
				return new FontFamily(fonts.toArray(new FontFile[0]));
			}
		} else {
			skipXmlElement(parser);
		}
		return null;
	}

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

	public static void writePng(OutputStreamSource source, PixelBuffer buffer) {
		try {
			Gdx2DPixmap pixmap = (Gdx2DPixmap) buffer.nativePixmap;
			// The initial buffer is 1.5 bytes per pixel, so 100x100 gives 15000.
			PngEncoder png = new PngEncoder((int) (pixmap.width * pixmap.height * 1.5f));
			try {
				png.useAlpha = false;
				// -1 is Deflater.DEFAULT_COMPRESSION.
				png.deflater.setLevel(-1);
				FileOutputStream output = source.openOutputStream();
				try {
					png.write(output, buffer);
				} finally {
					// The stream is closed before finish() runs on the encoder.
					closeSilently(output);
				}
			} finally {
				png.finish();
			}
		} catch (IOException e) {
			throw new DecodeException("Error writing PNG: " + source, e, 0);
		}
	}

	// =========================================================================
	// Shader source adaptation
	// =========================================================================

	public static String adaptShaderSource(String src) {
		if (src == null) return null;
		if (OffsetTable.pageSource != null) {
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

	// =========================================================================
	// JSON helpers
	// =========================================================================

	public static JsonElement parseJsonValue(JsonReader reader) {
		int strictness = reader.strictness;
		// Strictness 2 is lowered to 1 only for this parse. finally restores the caller's value
		// even on error.
		if (strictness == 2) {
			reader.strictness = 1;
		}
		try {
			return JsonParser.parse(reader);
		} catch (StackOverflowError e) {
			throw new DecodeException("Failed parsing JSON source: " + reader + " to Json", e, 0);
		} catch (OutOfMemoryError e) {
			throw new DecodeException("Failed parsing JSON source: " + reader + " to Json", e, 0);
		} finally {
			reader.setStrictness(strictness);
		}
	}

	public static JsonElement parseJsonString(String json) {
		StringReader reader = new StringReader(json);
		try {
			JsonReader jsonReader = new JsonReader(reader);
			JsonElement element = parseJsonValue(jsonReader);
			// Trailing content after a value is rejected. A JsonNull result skips this check.
			if (!(element instanceof JsonNull)
				&& jsonReader.peekToken() != 10) {
				throw new JsonParseException("Did not consume the entire document.");
			}
			return element;
		} catch (JsonSyntaxException e) {
			throw new JsonParseException(e);
		} catch (IOException e) {
			throw new JsonParseException(e);
		} catch (NumberFormatException e) {
			throw new JsonParseException(e);
		}
	}

	// =========================================================================
	// Android platform helpers
	// =========================================================================

	public static void installSystemUiListener(AndroidLauncher launcher) {
		try {
			launcher.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener(launcher));
		} catch (Throwable e) {
			// Any failure is tolerated. It is logged only at log level 2 or higher.
			if (launcher.logLevel >= 2) {
				Log.i("AndroidApplication",
					"Can't create OnSystemUiVisibilityChangeListener, unable to use immersive mode.", e);
			}
		}
	}

	public static void setResultOrApiException(Status status, Object result, TaskCompletionSource source) {
		// Status codes at or below zero count as success.
		if (status.getStatusCode() <= 0) {
			source.setResult(result);
			return;
		}
		source.setException(status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status));
	}

	// =========================================================================
	// Credential helpers
	// =========================================================================

	/** Reports a failed activity result (anything but RESULT_OK) to the callback; returns whether it did. */
	public static boolean handleActivityResult(int resultCode, ActivityResultArgs args, Callback callback,
		CancellationSignal signal) {
		// -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED. Cancellation replaces the generic
		// failure.
		if (resultCode != -1) {
			ErrorHolder holder = new ErrorHolder();
			holder.error = new FailureResult("activity with result code: " + resultCode + " indicating not RESULT_OK", 2);
			if (resultCode == 0) {
				holder.error = new ActivityCancelled("activity is cancelled by the user.");
			}
			ResultCallback onResult = (ResultCallback) new ResultCallbackWrapper(callback, holder, 0);
			// Both branches skip the callback once the signal is cancelled, yet the method still
			// returns true. The caller must treat the result as handled.
			switch (args.type) {
				case 0:
					invokeUnlessCancelled(signal, onResult);
					break;
				default:
					if (CancellationChecks.isCancelled(signal)) {
						break;
					}
					onResult.invoke();
					break;
			}
			return true;
		}
		return false;
	}

	public static void invokeUnlessCancelled(CancellationSignal signal, ResultCallback onResultOrException) {
		if (CancellationChecks.isCancelled(signal)) {
			return;
		}
		onResultOrException.invoke();
	}

	public static CredentialError createDomException(String type, String msg) {
		CredentialError result;
		try {
			// The cause always carries code 26, the same code used for TYPE_UNKNOWN_ERROR below.
			GetPublicKeyCredentialDomException cause = new GetPublicKeyCredentialDomException(new DomErrorCode(26), null);
			Exception error;
			// type must not be null. The codes 0..28 follow the order of these suffixes.
			if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(0), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(1), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(2), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(3), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(4), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(5), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(6), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(7), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(8), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(9), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(10), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(11), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(12), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(13), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(14), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(15), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(16), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(17), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(18), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(19), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(20), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(21), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(22), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(23), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(24), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(25), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(26), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(27), msg, cause);
			} else if (type.equals(
				"androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR")) {
				error = AuthBase.createException(new DomErrorCode(28), msg, cause);
			} else {
				// An unknown type falls back to a FailureResult that carries the raw type and
				// message.
				throw new UnsupportedCredentialException();
			}
			result = (CredentialError) error;
		} catch (UnsupportedCredentialException e) {
			result = new FailureResult(type, msg);
		}
		return result;
	}

	private static final String MSG_AUTHENTICATION_RESPONSE_MUST_NOT_BE_EMPTY =
		"authenticationResponseJson must not be empty, and must be a valid JSON";
	private static final String RESTORE_CREDENTIAL_DOES_NOT_EXIST =
		"The device does not contain a restore credential.";

	/** Builds a typed credential from a response bundle, falling back to a generic one for unknown types. */
	public static AuthBase createCredential(String type, Bundle data) throws NoRestoreCredentialException {
		try {
			switch (type) {
				case "androidx.credentials.TYPE_DIGITAL_CREDENTIAL":
					// A failure here also ends in the generic fallback below.
					return createRequestCredential(data);
				case "androidx.credentials.TYPE_RESTORE_CREDENTIAL": {
					String responseJson = data.getString(
						"androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_RESPONSE");
					// A missing key is reported as NoRestoreCredentialException, which the
					// fallback does not catch.
					if (responseJson == null) {
						throw new NoRestoreCredentialException(RESTORE_CREDENTIAL_DOES_NOT_EXIST);
					}
					CredentialParams cred = new CredentialParams();
					if (responseJson.length() != 0) {
						try {
							// The JSON is parsed only to validate it. The returned credential does
							// not hold it.
							new JSONObject(responseJson);
							return cred;
						} catch (Exception ignored) {
						}
					}
					// Empty or invalid JSON ends here with an IllegalArgumentException rather than
					// the fallback.
					throw new IllegalArgumentException(MSG_AUTHENTICATION_RESPONSE_MUST_NOT_BE_EMPTY);
				}
				case "android.credentials.TYPE_PASSWORD_CREDENTIAL":
					try {
						String id = data.getString("androidx.credentials.BUNDLE_KEY_ID");
						String password = data.getString("androidx.credentials.BUNDLE_KEY_PASSWORD");
						// Both id and password must be present, though only the password is passed
						// on.
						Objects.requireNonNull(id);
						Objects.requireNonNull(password);
						return new CredentialParams(password, data, 2);
					} catch (Exception e2) {
						throw new UnsupportedCredentialException();
					}
				case "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL":
					try {
						String authResponse = data.getString(
							"androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON");
						Objects.requireNonNull(authResponse);
						return new AuthenticationResponse(authResponse, data);
					} catch (Exception e2) {
						throw new UnsupportedCredentialException();
					}
				default:
					throw new UnsupportedCredentialException();
			}
		} catch (UnsupportedCredentialException e) {
			// Unknown types and malformed password or public key bundles become a generic
			// credential with the raw bundle.
			return new CredentialParams(type, data, 0);
		}
	}

	public static CredentialParams createRequestCredential(Bundle data)
		throws UnsupportedCredentialException {
		try {
			Object rawRequestJson = data.get(
				"androidx.credentials.BUNDLE_KEY_REQUEST_JSON");
			Objects.requireNonNull(rawRequestJson);
			// The request may be a UTF-8 byte[] or a String. Any other type fails the cast and is
			// reported as unsupported.
			return rawRequestJson instanceof byte[]
				? new CredentialParams(new String((byte[]) rawRequestJson, Charsets.UTF_8), data, 1)
				: new CredentialParams((String) rawRequestJson, data, 1);
		} catch (Exception e) {
			throw new UnsupportedCredentialException();
		}
	}

	// =========================================================================
	// Abstract operations
	// =========================================================================

	public abstract Method findAccessor(Class<?> cls, Field field);

	public abstract Constructor<?> findConstructor(Class<?> cls);

	public abstract String[] getFieldNames(Class<?> cls);

	public abstract boolean isInstantiable(Class<?> cls);

	public abstract View onFindViewById(int id);

	public abstract boolean onHasView();

	public abstract boolean compareAndSetListener(ResolvableFuture future, FutureListener listener);

	public abstract boolean compareAndSetValue(ResolvableFuture future, Object expect, Object update);

	public abstract boolean compareAndSetWaiters(ResolvableFuture future, FutureWaiter expect, FutureWaiter update);

	public abstract void setNextWaiter(FutureWaiter waiter, FutureWaiter next);

	public abstract void setWaiterThread(FutureWaiter waiter, Thread thread);

}
