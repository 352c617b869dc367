package app.asset.decode;

/* The other version's OBMEDEX model and prepared-model decoders: members of DecodeUtils that no file of the program
 * calls (they build that version's model classes), moved out of DecodeUtils as they stood (its static helpers are used
 * here unqualified). Left out of the build. */

import static app.asset.decode.DecodeUtils.*;

import C1.NormalData;
import com.alrevia.obmedex.client.render.terrain.TerrainTypes;
import gfx.buffer.ModelInfo;
import obmedex.widget.PackedReader;
import app.client.ModelData;
import app.client.PreparedModel;
import java.io.DataInputStream;
import java.io.IOException;

public class ModelDecoder {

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
					if (textureId == 91 || TerrainTypes.isLiquid(textureId)) {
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
					int remapped = TerrainTypes.remapTileId(textureId, fileId);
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
					textureId = TerrainTypes.remapTileId(textureId, fileId);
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

}
