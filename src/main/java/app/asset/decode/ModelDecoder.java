/*
 * Decodes OBMEDEX payloads into client structures. decodeModel turns a model file into ModelData,
 * and readModelInfo reads only its header and vertex count. readNormals and validatePreparedModel
 * read and check a prepared model. decodeSkeletalFrame turns a frame archive into a FrameSet and
 * hands version 4 archives to decodeSkeletal. Each decoder reads its stream in one fixed order and
 * throws on malformed input: modelError, frameError, DecodeException or IOException. Where it
 * checks for trailing bytes, the payload must be consumed exactly. Helpers such as
 * checkObmedexHeader and readVertexCount come from DecodeUtils by static import.
 */
package app.asset.decode;

/* The other version's OBMEDEX model, prepared-model and animation-frame decoders: members of DecodeUtils that no file of
 * the program calls (they build that version's model and animation classes; D's frame decoder is app.bytes.ByteArrays),
 * moved out of DecodeUtils as they stood (its static helpers are used here unqualified). Left out of the build. */

import static app.asset.decode.DecodeUtils.*;

import C1.NormalData;
import com.alrevia.obmedex.client.render.terrain.TerrainTypes;
import gfx.buffer.ModelInfo;
import obmedex.widget.PackedReader;
import app.client.ModelData;
import app.client.PreparedModel;
import app.collect.FrameSet;
import anim.cache.FrameData;
import anim.cache.SkeletonData;
import obmedex.widget.ArchiveException;
import java.util.HashSet;
import java.io.DataInputStream;
import java.io.IOException;

public class ModelDecoder {

	// =========================================================================
	// OBMEDEX model decoder
	// =========================================================================

	public static ModelData decodeModel(int fileId, byte[] data) {
		// Every model error message starts with this label, so the failing file id shows up in the
		// exception.
		String label = "model " + fileId;
		if (data == null) {
			throw modelError(label + " payload is null");
		}
		PackedReader reader = new PackedReader(data);
		checkObmedexHeader(reader, label);

		int version = reader.readUnsignedByte();
		checkModelVersion(label, version);

		// Version 0 stores fixed-width records that are read inline. Other versions store
		// length-prefixed arrays, read after this block.
		if (version == 0) {
			int vertexCount = readVertexCount(0, reader, label);
			float[] positions = new float[positionCount(vertexCount)];
			int[] vertexSkins = new int[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				int base = i * 3;
				// Positions are stored in quarter units: a raw short of 40 becomes 10.0f. Only the
				// low byte of the skin short is kept, so -1 becomes 255.
				positions[base] = reader.readShort() * 0.25f;
				positions[base + 1] = reader.readShort() * 0.25f;
				positions[base + 2] = reader.readShort() * 0.25f;
				vertexSkins[i] = reader.readShort() & 0xFF;
			}

			// Each face record is three vertex index shorts, a skin short, a colour short and one
			// transparency byte.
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
				// Traced through the two byte casts, a stored byte b of 0..127 gives alpha 255-b,
				// 128..254 gives b, and 255 gives 0. For example, 0 gives 255, 200 gives 200, and
				// 10 gives 245.
				byte rawTransparency = (byte) (255 - reader.readUnsignedByte());
				if (rawTransparency > 0) {
					rawTransparency = (byte) (255 - rawTransparency);
				}
				faceAlpha[i] = rawTransparency & 0xFF;
			}
			// Indices are checked only after every face is read, against the full vertex count.
			// The labels X, Y and Z stand for indices A, B and C.
			checkFaceIndices(vertexCount, "X", faceIndexA);
			checkFaceIndices(vertexCount, "Y", faceIndexB);
			checkFaceIndices(vertexCount, "Z", faceIndexC);

			// Each textured record is a face index, a texture id short and six UV shorts in units
			// of 1/8192, so 8192 reads as 1.0.
			int texturedFaceCount = readNonNegativeCount(fileId, reader, "textured face count");
			float[][] uvs;
			int[] faceTextures;
			if (texturedFaceCount > 0) {
				// These arrays are sized for all faces. Faces without a record keep texture 0 and
				// zero UVs, and the next loop turns texture 0 into 40.
				faceTextures = new int[faceCount];
				uvs = new float[faceCount][6];
				for (int i = 0; i < texturedFaceCount; i++) {
					int textureFace = reader.readShort();
					// A face index outside the face count is rejected before any array write.
					if (textureFace < 0 || textureFace >= faceCount) {
						throw modelError(label + " textured face " + i + " indexes " + textureFace
							+ " outside face count " + faceCount);
					}
					faceTextures[textureFace] = reader.readShort() & 0xFFFF;
					for (int uvIndex = 0; uvIndex < 6; uvIndex++) {
						uvs[textureFace][uvIndex] = reader.readShort() / 8192.0f;
					}
				}
				// A texture id of 0 or below becomes 40. Ids 91 and liquid ids become 294, and 303
				// becomes 274; both of these cases quarter the face's UVs, so a stored 1.0 ends up
				// as 0.25.
				for (int i = 0; i < faceCount; i++) {
					int textureId = faceTextures[i];
					if (textureId <= 0) {
						textureId = 40;
					}
					float scale;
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
					// Only for this file: faces that end up with texture 1285 get alpha 0.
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
				for (int i = 0; i < faceCount; i++) {
					int textureId = fileId >= 65518 ? 303 : 294;
					if (fileId == 56224 && faceColors[i] >= 43086) {
						faceAlpha[i] = 80;
					}
					boolean forceFullUv;
					boolean mirrorUv;
					// This branch applies only to files from 65518 up, and only to faces that are
					// visible (alpha above 0). Files 65742–65743 and 65746–65747 override alpha,
					// switch to texture 1285 and force full UVs, and the first pair also mirrors
					// them. Other files in this range change nothing here.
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
					// The file's tile remap runs first, then the scale is chosen. A result of 0 or
					// below, or 91, becomes 294 at 0.25. 303 becomes 274 at 0.25. 373 keeps its id
					// at 4.0. Anything else uses 0.5.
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
					// With scale s the six values are 0, s, s, s, 0, 0, so scale 0.5 gives 0, 0.5,
					// 0.5, 0.5, 0, 0.
					uvs[i][0] = 0.0f;
					uvs[i][1] = scale;
					uvs[i][2] = scale;
					uvs[i][3] = scale;
					uvs[i][4] = 0.0f;
					uvs[i][5] = 0.0f;
					// Forcing full UVs turns the six values into 0, 1-s, s, 1-s, 0, 1.
					if (forceFullUv) {
						uvs[i][1] = 1.0f - scale;
						uvs[i][3] = 1.0f - scale;
						uvs[i][5] = 1.0f;
					}
					// Mirroring runs after the full-UV step. It copies values 1, 3 and 5 into 0, 2
					// and 4, then sets 1, 3 and 5 to 0, s and 0. With s = 0.5, the values 0, 0.5,
					// 0.5, 0.5, 0, 1 become 0.5, 0, 0.5, 0.5, 1, 0.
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
				// A model with no faces carries no UV or texture arrays.
				uvs = null;
				faceTextures = null;
			}
			// Version 0 has no texture pointers, so it passes null in that slot.
			ModelData model = new ModelData(
				0, vertexCount, faceCount,
				positions, vertexSkins,
				faceIndexA, faceIndexB, faceIndexC,
				faceSkins, faceColors, uvs, null,
				faceTextures, faceAlpha
			);
			// The trailing-byte check runs after the model is built, so leftover bytes still fail
			// a payload whose fields all read correctly.
			checkNoTrailingBytes(reader, fileId, version);
			return model;
		}

		// The arrays follow in this fixed stream order. Version 1 uses scaled float arrays and has
		// a texture pointer array; other versions use half-float arrays and have none.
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
		if (version == 1) {
			positions = reader.readScaledFloatArray(4.0f);
			vertexSkins = reader.readByteArray();
			// Z is read before X and Y because that is the stream order. Reordering these reads
			// would shift every later field.
			faceVertexZ = reader.readShortArray();
			faceVertexX = reader.readShortArray();
			faceVertexY = reader.readShortArray();
			triangleSkins = reader.readByteArray();
			faceColors = reader.readShortArray();
			// The UV table is a row count followed by one array per row. requireBytes checks the
			// count against the bytes left before the rows are allocated.
			int rowCount = reader.readLength();
			if (rowCount == 0) {
				uvs = null;
			} else {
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

		// Here, unlike version 0, the trailing-byte check runs before any length check.
		checkNoTrailingBytes(reader, fileId, version);
		int positionCount = positionCount(vertexCount);
		checkArrayLength(positionCount, positions, "positions", vertexCount > 0);
		// Positions are quartered after decoding, matching what version 0 does inline.
		if (positions != null) {
			for (int i = 0; i < positions.length; i++) {
				positions[i] *= 0.25f;
			}
		}
		checkArrayLength(vertexCount, vertexSkins, "vertex skins", false);
		// The face count is taken from faceVertexX, or 0 when it is absent. Every other per-face
		// array is measured against it.
		int faceCount = faceVertexX == null ? 0 : faceVertexX.length;
		checkArrayLength(faceCount, faceVertexZ, "face vertex Z", faceCount > 0);
		checkArrayLength(faceCount, faceVertexY, "face vertex Y", faceCount > 0);
		checkArrayLength(faceCount, triangleSkins, "triangle skins", false);
		checkArrayLength(faceCount, faceColors, "face colors", faceCount > 0);
		checkArrayLength(faceCount, texturePointers, "texture pointers", false);
		checkArrayLength(faceCount, faceTextures, "face textures", false);
		checkArrayLength(faceCount, faceAlpha, "face alpha", false);
		// When present, the UV table must have exactly one six-value row per face, and the error
		// names the first bad row.
		if (uvs != null) {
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

		// Shorts are widened as unsigned values, so a stored -1 becomes 65535. That value then
		// fails the index check unless the vertex count is larger.
		int[] faceIndexA = shortsToUnsignedInts(faceVertexX);
		int[] faceIndexB = shortsToUnsignedInts(faceVertexY);
		int[] faceIndexC = shortsToUnsignedInts(faceVertexZ);
		checkFaceIndices(vertexCount, "X", faceIndexA);
		checkFaceIndices(vertexCount, "Y", faceIndexB);
		checkFaceIndices(vertexCount, "Z", faceIndexC);
		// In version 1 the tile remap runs before the 65535 test, so the remap sees the raw 65535.
		// Whatever remains 65535 afterwards becomes -1, meaning no texture.
		int[] textureIds = shortsToUnsignedInts(faceTextures);
		if (textureIds != null) {
			for (int i = 0; i < textureIds.length; i++) {
				int textureId = textureIds[i];
				if (version == 1) {
					textureId = TerrainTypes.remapTileId(textureId, fileId);
				}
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
		// As with texture ids, a pointer of 65535 becomes -1.
		if (texturePointerInts != null) {
			for (int i = 0; i < texturePointerInts.length; i++) {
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
	 * Reads only the header, the version and the vertex count. The rest of the payload is neither
	 * read nor checked.
	 */
	public static ModelInfo readModelInfo(byte[] data) {
		PackedReader reader = new PackedReader(data);
		checkObmedexHeader(reader, "model");
		int version = reader.readUnsignedByte();
		checkModelVersion("model", version);
		int vertexCount = readVertexCount(version, reader, "model");
		return new ModelInfo(vertexCount);
	}

	/**
	 * A negative count from readArrayCount means no table. Each entry takes at least its flag
	 * byte, so a count above the available bytes cannot fit. A true flag is followed by four ints;
	 * a false flag leaves that slot null.
	 */
	public static NormalData[] readNormals(DataInputStream in, int total) throws IOException {
		int count = readArrayCount(in, total, true);
		if (count < 0) {
			return null;
		}
		if (count > in.available()) {
			throw new IOException("prepared normal bounds");
		}
		NormalData[] result = new NormalData[count];
		for (int i = 0; i < count; i++) {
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

	/**
	 * The four required per-face arrays must exist and hold at least faceCount entries; longer
	 * arrays pass. The nine optional ones may be null, but must not be short when present.
	 */
	public static void validatePreparedModel(PreparedModel model) throws IOException {
		int[][] required = {model.faceVertexA, model.faceVertexB, model.faceVertexC, model.faceColors};
		for (int i = 0; i < 4; i++) {
			int[] values = required[i];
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
			if (values != null && values.length < model.faceCount) {
				throw new IOException("short prepared face attribute");
			}
		}
		// Each face's three vertex indices must lie in [0, vertexCount).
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
		// Individual UV rows may be null, but any row that is present must hold exactly six
		// values.
		float[][] uvs = model.faceUvs;
		if (uvs != null && uvs.length < model.faceCount) {
			throw new IOException("short prepared UV table");
		}
		if (uvs != null) {
			for (float[] row : uvs) {
				if (row != null && row.length != 6) {
					throw new IOException("invalid prepared UV row");
				}
			}
		}
		// The normal table, when present, must match the vertex count exactly. facing must lie in
		// 0..3.
		NormalData[] normals = model.vertexNormals;
		if (normals != null && normals.length != model.vertexCount) {
			throw new IOException("short prepared normal table");
		}
		int facing = model.facing;
		if (facing < 0 || facing > 3) {
			throw new IOException("invalid prepared facing");
		}
	}


	// =========================================================================
	// OBMEDEX frame decoders
	// =========================================================================

	public static FrameSet decodeSkeletalFrame(int fileId, byte[] data) {
		if (data == null) {
			throw frameError("payload is null", fileId);
		}
		PackedReader reader = new PackedReader(data);
		// Checking for at least five bytes guarantees the four header bytes and the version byte
		// exist before they are read.
		if (reader.remaining() < 5
			|| reader.readUnsignedByte() != 'E'
			|| reader.readUnsignedByte() != 'M'
			|| reader.readUnsignedByte() != 'P'
			|| reader.readUnsignedByte() != 'S') {
			throw frameError("missing OBMEDEX header", fileId);
		}
		int version = reader.readUnsignedByte();
		// Version 4 goes to decodeSkeletal. Its ArchiveException is rethrown as a frame error
		// carrying the file id.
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

		// Versions 1 to 3 store an opcode byte table, then one row of unsigned skin links per
		// opcode.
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
		// Opcodes 240 and 241 are allowed only in version 3, and version 3 allows nothing else. A
		// version 3 table therefore consists entirely of those two opcodes.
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
		// Every opcode needs exactly one skin link row.
		if (linkCount != opcodeCount) {
			throw frameError("skin row count=" + linkCount + ", opcode count=" + opcodeCount, fileId);
		}

		// Each frame is stored as an id, the X values, the modifier count, the Y values, the links
		// and the Z values, interleaved in that order. Version 2 stores half floats; the other
		// versions store floats scaled by 0.125.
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
			// All four per-frame arrays must hold modifierCount entries. The labels in the
			// messages do not match the variable names.
			checkInternalLength(fileId, vertexY, modifierCount, "modifier X", modifierCount > 0);
			checkInternalLength(fileId, vertexZ, modifierCount, "modifier Y", modifierCount > 0);
			checkInternalLength(fileId, vertexX, modifierCount, "modifier Z", modifierCount > 0);
			checkInternalLength(fileId, links, modifierCount, "opcode links", modifierCount > 0);
			// Id 0xFFFF marks an empty slot, which must carry no data. Its frames entry stays
			// null.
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
			// The HashSet rejects a repeated frame id within one archive.
			if (!frameIds.add(frameId)) {
				throw frameError("duplicate frame id " + frameId, fileId);
			}
			// Each transform's link must index the opcode table. Opcode 1 quarters all three
			// values, so 8 becomes 2. Opcode 5 scales only vertexY by 0.125. Every other opcode
			// leaves its values as read.
			for (int transformIndex = 0; transformIndex < modifierCount; transformIndex++) {
				int opcodeIndex = links[transformIndex];
				if (opcodeIndex < 0 || opcodeIndex >= opcodeCount) {
					throw frameError("frame " + frameId + " step " + transformIndex
						+ " links opcode " + opcodeIndex + " outside " + opcodeCount, fileId);
				}
				int op = opcodeInts[opcodeIndex];
				if (op == 1) {
					vertexY[transformIndex] *= 0.25f;
					vertexZ[transformIndex] *= 0.25f;
					vertexX[transformIndex] *= 0.25f;
				} else if (op == 5) {
					vertexY[transformIndex] *= 0.125f;
				}
			}
			// The arrays are passed in the order vertexY, vertexZ, vertexX into the x, y and z
			// offset slots.
			frames[i] = new FrameData(frameId, modifierCount, links, vertexY, vertexZ, vertexX, null);
		}

		// The whole payload must be consumed.
		if (reader.position != reader.data.length) {
			throw frameError(reader.remaining() + " trailing bytes", fileId);
		}
		return new FrameSet(opcodeInts, skinLinksInt, frames);
	}

	/**
	 * Called with the reader already past the version byte. The five dimensions are unsigned
	 * shorts. The bounds allow 1 to 4096 frames, require at least one rest vertex and one track,
	 * cap alpha tracks at the textured vertex count, and keep the rest plus alpha total below
	 * 65535.
	 */
	public static FrameSet decodeSkeletal(PackedReader reader, int fileId) {
		int frameCount = reader.readUnsignedShort();
		int restVertexCount = reader.readUnsignedShort();
		int texturedVertexCount = reader.readUnsignedShort();
		int trackCount = reader.readUnsignedShort();
		int alphaTrackCount = reader.readUnsignedShort();
		if (frameCount < 1 || frameCount > 4096
			|| restVertexCount < 1
			|| trackCount < 1
			|| alphaTrackCount > texturedVertexCount
			|| restVertexCount + alphaTrackCount >= 65535) {
			throw frameError("invalid skeletal dimensions", fileId);
		}
		// Each rest vertex is three 4-byte floats, 12 bytes in all. The product is taken as a long
		// and checked before allocating.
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
			// Each vertex lists an influence count byte, then a bone short and a weight byte per
			// influence. A weight byte of 255 gives 1.0, and 128 gives about 0.502.
			int influenceCount = reader.readUnsignedByte();
			affectedVertices[vertex] = new int[influenceCount];
			vertexWeights[vertex] = new float[influenceCount];
			for (int i = 0; i < influenceCount; i++) {
				int bone = reader.readUnsignedShort();
				affectedVertices[vertex][i] = bone;
				vertexWeights[vertex][i] = reader.readUnsignedByte() / 255.0f;
			}
		}

		int[] alphaFaces = new int[alphaTrackCount];
		short[][] alphaScales = new short[alphaTrackCount][];
		HashSet<Integer> seenAlphaFaces = new HashSet<>();
		// Each alpha track names a distinct face below the textured count, then one signed delta
		// per frame within -255..255.
		for (int track = 0; track < alphaTrackCount; track++) {
			int face = reader.readUnsignedShort();
			if (face >= texturedVertexCount || !seenAlphaFaces.add(face)) {
				throw frameError("invalid skeletal alpha face", fileId);
			}
			alphaFaces[track] = face;
			alphaScales[track] = new short[frameCount];
			for (int frame = 0; frame < frameCount; frame++) {
				int delta = reader.readShort();
				if (delta < -255 || delta > 255) {
					throw frameError("invalid skeletal alpha delta", fileId);
				}
				alphaScales[track][frame] = (short) delta;
			}
		}

		// There are twelve tracks for each declared track. Encoding 0 stores one constant;
		// encoding 1 stores one value per frame.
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
				if ((long) frameCount * 4L > reader.remaining()) {
					throw frameError("truncated skeletal track", fileId);
				}
				// Byte-planar, XOR-delta encoded float bits
				float[] values = new float[frameCount];
				byte[] raw = reader.data;
				int base = reader.position;
				int word = 0;
				for (int frame = 0; frame < frameCount; frame++) {
					word ^= (raw[base + frame] & 0xFF) << 24;
					word ^= (raw[base + frameCount + frame] & 0xFF) << 16;
					word ^= (raw[base + frameCount * 2 + frame] & 0xFF) << 8;
					word ^= raw[base + frameCount * 3 + frame] & 0xFF;
					values[frame] = Float.intBitsToFloat(word);
					if (!Float.isFinite(values[frame])) {
						throw frameError("non-finite skeletal track", fileId);
					}
				}
				reader.position += frameCount * 4;
				animationTracks[track] = values;
			} else {
				throw frameError("unsupported skeletal track encoding " + encoding, fileId);
			}
		}

		// There can be at most three corrections per rest vertex, one per axis. Each record is a
		// vertex, an axis below 3 and a size of at most 4, and a repeated vertex-axis pair is
		// rejected.
		int correctionCount = reader.readInt();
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
			int trackIndex = vertex * 3 + axis;
			if (transformVertexX[trackIndex] != null) {
				throw frameError("duplicate skeletal correction track", fileId);
			}
			/**
			 * Size 0 means a single 4-byte value; otherwise size bytes are stored per frame. Size
			 * 2 over 30 frames is 60 bytes.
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

		// Builds the opcode table itself: 240 for each rest vertex, pointing at that vertex, then
		// 241 for each alpha track, pointing at its face. Three rest vertices and two alpha tracks
		// give 240, 240, 240, 241, 241, with ids 0 to 4.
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
		// Every frame shares the same skeleton and id array, and differs only by its frame index.
		FrameData[] frames = new FrameData[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			frames[frame] = new FrameData(frame, totalVertexCount, frameIds, null, null, null, skeleton);
		}
		return new FrameSet(opcodes, skinVertices, frames);
	}
}
