/*
 * Holds one renderable mesh's vertex and face arrays and the operations that reshape them: merging
 * vertices from another model through a MeshContext lookup, mirroring, shifting, copying from a
 * source model, and replaying animation steps. The x coordinate lives in vertexX, while the other
 * two go through getY/setVertexU and getVertexScale/setVertexV. animate drives applyAnimation once
 * per step, and the rotate and scale steps pivot on the static accumX/Y/Z that a type 0 step sets,
 * so step order matters and that pivot is shared by every instance. lerp derives a height from
 * four corner values or from a heightmap layer.
 */
package app.journal;

import animation.AnimationCache;
import animation.Renderable;
import app.loader.OnDemandFetcher;
import app.task.CallbackQueue;
import com.alrevia.obmedex.client.model.definition.CachedModel;
import com.alrevia.obmedex.client.render.terrain.MeshContext;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import render.text.RenderConfig;

public class ModelData extends Renderable {
	public static OnDemandFetcher fetcher;

	/**
	 * Maps a model id to the lowercase hex SHA-256 string that readFaceBytes compares against the
	 * hash of the face bytes.
	 */
	public static final HashMap expectedDigests = new HashMap<>();

	/**
	 * Maps a model id to an int[] bone table that readFaceBytes adopts only when its length equals
	 * triangleCount and the digest matches.
	 */
	public static final Map faceIndexTable;

	public static int defaultWaterFlags;

	public static float[][] sharedMatrices;

	/**
	 * Pivot shared by all instances: written by applyAnimation type 0, read by types 2 and 3, and
	 * zeroed by animate before each run.
	 */
	public static float accumX;

	public static float accumY;

	public static float accumZ;

	/**
	 * Selects a quarter-turn of pose offsets in the x/z plane for applyAnimation type 240; values
	 * other than 1, 2 and 3 leave them unrotated.
	 */
	public int animType;

	public ModelData linkedModel;

	public float[] baseOffsets;

	public int maxY;

	public int radius;

	public int alpha;

	public int bendX;

	public int bendY;

	public int bendZ;

	public int bendW;

	public Transform2D rootNode;

	public TerrainHeightmap animation;

	public int faceCount;

	public byte[] colorBytes;

	/**
	 * copyFrom resets this to the same -2 it starts with.
	 */
	public int animationId = -2;

	/**
	 * Read by getCacheKey and getLabelId, which treat stamps whose top bits match a fixed tag
	 * differently from all others.
	 */
	public long createdStamp = nextStamp();

	public int alphaStart = -1;

	public int alphaEnd = -1;

	public int alphaStep = -1;

	public float renderScale = 1.0F;

	public int alphaMode;

	public int anchorIndex;

	public int groupIndex;

	/**
	 * Per-axis multipliers applied to pose offsets in applyAnimation type 240.
	 */
	public float scaleX2;

	public float scaleY2;

	public float scaleZ2;

	public boolean enabled;

	public int animFrame;

	public float[][] faceTransforms;

	public LinkedList groupList;

	/**
	 * Corner heights set by setClipBounds and interpolated by lerp, with the bend values
	 * optionally added.
	 */
	public int boundsA;

	public int boundsB;

	public int boundsC;

	public int boundsD;

	/**
	 * Integer average of the four corners; for corners 10, 20, 30 and 40 it is 25.
	 */
	public int bindFlag;

	public float boundsRadius;

	public boolean clipEnabled;

	public boolean hasBounds;

	public byte[] faceTypes;

	public int[] boneWeights;

	public int[] boneLinks;

	public int modelId;

	public float scaleX;

	public float scaleY;

	public float scaleZ;

	/**
	 * Offsets added in copyOrFindVertex when this model is the source: A to x, C to the second
	 * coordinate and B to the third.
	 */
	public int copyCountA;

	public int copyCountB;

	public int copyCountC;

	public int baseVertexCount;

	public FloatBuffer vertexBuffer;

	public float[] vertexX;

	public boolean loaded;

	public int auxCount;

	public int colorIndex;

	public int vertexCount;

	public int triangleCount;

	public int[] faceColors;

	public int[] faceVertexA;

	public int[] faceVertexB;

	public int[] faceVertexC;

	public int[] faceGroups;

	public int[] attrA;

	/**
	 * Per-face values kept in 0..255 by the alpha-changing animation steps.
	 */
	public int[] faceAlphas;

	public int[] vertexGroups;

	public int[] attrD;

	public int[] attrE;

	public int[] attrF;

	public int[] attrG;

	public int[] boneIdsA;

	public int[][] animRows;

	public int[] altTypesA;

	public int[] altTypesB;

	public int[] altTypesC;

	public int[] bankD;

	public int[] bankE;

	public int[] bankF;

	public int[] bankG;

	public int[] bankH;

	public int[] bankI;

	public int[] bankJ;

	public int[] animIds;

	public List attachments;

	public int anchorX;

	public int anchorY;

	public int anchorZ;

	/**
	 * Per group, the vertex indices moved by animation types 0 to 3; groups at or past its length
	 * are skipped.
	 */
	public int[][] frameOffsets;

	/**
	 * Per group, the face indices (masked to 16 bits) changed by animation type 5.
	 */
	public int[][] faceGroupIndex;

	/**
	 * Places the source's vertex, after its scale and offsets, into this model and returns its
	 * index. The cache is asked for a match on position, colour and size class, and a hit reuses
	 * that index. Nothing grows the arrays, so the caller must size vertexX, faceColors and the
	 * U/V storage for the worst case.
	 */
	public final int copyOrFindVertex(final ModelData source, final MeshContext cache, final int vertexIndex) {
		final float x = source.vertexX[vertexIndex] * source.scaleX + source.copyCountA;

		final float y = source.getY(vertexIndex) * source.scaleZ + source.copyCountC;

		final float z = source.getVertexScale(vertexIndex) * source.scaleY +
				source.copyCountB;

		final int color = (source.faceColors != null) ? source.faceColors[vertexIndex]
				: -1;

		// The size class comes from groupIndex once applyDefinition has set it, and otherwise from
		// modelId.
		final boolean isLarge = ModelData.isLargeId(source.groupIndex < 0 ? source.modelId
				: source.groupIndex);

		final int existingIndex = cache.findVertex(x, y, z, color, isLarge);

		// copyMappingEntry runs in both branches so the source vertex always maps to whichever
		// index ends up holding it.
		if (existingIndex >= 0) {
			this.copyMappingEntry(source, vertexIndex, existingIndex);
			return existingIndex;
		}
		else {
			final int newIndex = this.vertexCount;
			this.vertexX[newIndex] = x;
			this.setVertexU(newIndex, y);
			this.setVertexV(this.vertexCount, z);
			this.faceColors[this.vertexCount] = (source.faceColors != null) ? source.faceColors[vertexIndex]
					: -1;
			this.copyMappingEntry(source, vertexIndex, this.vertexCount);
			// Post-increment returns the slot just written and reserves the next; with vertexCount
			// 10 it returns 10 and leaves 11.
			return this.vertexCount++;
		}
	}

	/**
	 * Reflects the model by negating the third coordinate. Swapping each face's first and third
	 * vertex keeps the winding order consistent after the reflection, so faces don't turn inside
	 * out.
	 */
	public final void mirror() {
		if (this.rootNode != null) {
			this.rootNode = Transform2D.flip(this.rootNode, true);
		}

		for (int i = 0; i < this.vertexCount; i++) {
			this.setVertexV(i, -this.getVertexScale(i));
		}

		if (this.faceTransforms != null) {
			// The outer array is cloned because copyFrom shares faceTransforms by reference, and
			// rows replaced below must not change another model's array.
			this.faceTransforms = this.faceTransforms.clone();
		}


		for (int i = 0; i < this.triangleCount; i++) {
			final int a = this.faceVertexA[i];
			final int c = this.faceVertexC[i];
			this.faceVertexA[i] = c;
			this.faceVertexC[i] = a;

			if (this.faceTransforms != null && i < this.faceTransforms.length) {
				final float[] transform = this.faceTransforms[i];
				if (transform != null && transform.length >= 6) {
					// Six floats are read as three pairs, one per corner, and pairs 0 and 2 swap
					// to follow the vertex swap.
					this.faceTransforms[i] = new float[] { transform[4], transform[5], transform[2], transform[3], transform[0], transform[1] };
				}
			}
		}

	}

	public final void setShift(final int shiftX, final int shiftY, final int shiftZ) {
		for (int i = 0; i < this.vertexCount; i++) {
			this.vertexX[i] += shiftX;
			this.setVertexU(i, this.getY(i) + shiftY);
			this.setVertexV(i, this.getVertexScale(i) + shiftZ);
		}
	}

	public final void nudge(final float deltaX, final float deltaY, final float deltaZ) {
		for (int i = 0; i < this.vertexCount; i++) {
			// Only a quarter of each delta is applied, so a deltaX of 8 moves x by 2.
			this.vertexX[i] += deltaX * 0.25f;
			this.setVertexU(i, this.getY(i) + deltaY * 0.25f);
			this.setVertexV(i, this.getVertexScale(i) + deltaZ * 0.25f);
		}
	}

	public final void setClipBounds(float radius, final int a, final int b, final int c, final int d) {
		// alphaMode is set to -1 even when the radius is rejected, so lerp always takes its float
		// path afterwards.
		this.alphaMode = -1;

		// The negated test also turns NaN into 0, so NaN, zero and negative radii all return
		// before any bounds are stored.
		if (!(radius > 0f)) {
			radius = 0f;
		}

		if (radius <= 0f) {
			return;
		}

		this.hasBounds = true;
		this.boundsRadius = radius;
		this.boundsA = a;
		this.boundsB = b;
		this.boundsC = c;
		this.boundsD = d;
		this.bindFlag = (a + b + d + c) / 4;
	}

	// Tagged stamps are packed into a compact key; any other stamp is folded to 32 bits.
	public final int getCacheKey() {

		final long lbits = this.createdStamp;
		if ((lbits & 0xFF80000000000000L) == 0x4C00000000000000L) {
			final long j = lbits & 0x7FFFFFFFFFFFFFL;
			final int seq = (int) (lbits & 0x1FFFFL);
			final int acc = (int) (j >>> 33 & 7L);
			final int gc = (int) (j >>> 36 & 63L);
			// Bit 16 of seq moves to bit 25. Together with gc at bits 19 to 24, acc at 16 to 18,
			// the low 16 seq bits and bit 30, the fields never overlap.
			final int refl = (seq & 65536) << 9;

			return refl | gc << 19 | acc << 16 | seq & 0xFFFF | 0x40000000;
		}

		// Untagged stamps XOR their high and low halves, so 0x0000000100000002 gives 3.
		return (int) (lbits ^ lbits >>> 32);
	}

	/**
	 * frac and scale act as weights across -64..64: (frac + 64) / 128 runs from 0 to 1, so frac
	 * -64 yields w1 and 64 yields w2. With w1 0, w2 128 and frac 0, t is 64. The result always
	 * goes through projectX with timeVal.
	 */
	public final float lerp(float frac, float timeVal, float scale) {
		boolean animate = false;
		// Decides whether the bend offsets are added to the corner heights

		if (ActivePlayer.terrainDetail > 0) {
			// Clipped models bend only in their lower half and above a per-model threshold

			if (this.clipEnabled) {
				float boundsRadius = this.boundsRadius;
				if (!(boundsRadius > 0f)) {
					boundsRadius = 0f;
				}

				int denom = this.animLength;
				// A non-positive animLength falls back to 200.
				if (denom <= 0) {
					denom = 200;
				}

				float threshold = 0f;
				float ratio = 1f;

				if (boundsRadius > 0f) {
					// With radius 2, denominator 200 and timeVal -10, the ratio is 0.0125. That is
					// under 0.5, and -10 is at or above the default -20, so the model bends. With
					// timeVal -100 the threshold test fails.
					ratio = -timeVal / boundsRadius / denom;

					if (ratio < 0f) {
						ratio = 0f;
					} else if (ratio > 1f) {
						ratio = 1f;
					}
				}

				// The id ranges 36626-36628 and 5604-5606, and the case group that only breaks,
				// keep the threshold at 0. With no valid radius the ratio stays 1, so clipped
				// models never bend.
				final int id = this.anchorIndex;
				if (id >= 58036 && id <= 58075) {
					threshold = -5f;
				} else if ((id < 36626 || id > 36628) && (id < 5604 || id > 5606)) {
					if (id >= 26346 && id <= 26354) {
						threshold = -500f;
					} else if (id == 34772) {
						threshold = -3f;
					} else {
						switch (id) {
							case 1711:
							case 36266:
								threshold = -80f;
								break;
							case 4411:
							case 5948:
							case 5949:
							case 9315:
							case 31214:
							case 31215:
							case 31216:
							case 31218:
							case 31220:
								break;
							case 4505:
							case 4527:
							case 30003:
							case 34093:
							case 34266:
							case 34267:
							case 37141:
							case 37142:
							case 41513:
								threshold = 20f;
								break;
							case 5558:
							case 30002:
							case 30009:
							case 30762:
							case 31749:
							case 32921:
							case 34070:
							case 34073:
							case 35112:
							case 37097:
							case 37139:
							case 37140:
							case 37705:
							case 40014:
							case 40015:
							case 56842:
								threshold = 100f;
								break;
							case 5917:
							case 34264:
							case 34265:
								threshold = 25f;
								break;
							case 9390:
								threshold = -50f;
								break;
							case 25367:
								threshold = 200f;
								break;
							case 30252:
								threshold = 80f;
								break;
							case 35773:
							case 35776:
								threshold = 500f;
								break;
							default:
								threshold = -20f;
								break;
						}
					}
				}

				if (ratio < 0.5f && timeVal >= threshold) {
					animate = true;
				}
			} else {
				animate = true;
			}
		}

		// When a heightmap layer is present it replaces the corner interpolation, and the same
		// mode choice picks nearest or bilinear sampling.
		TerrainHeightmap layer = this.animation;

		if (layer != null) {
			final float sampled;
			if (this.alphaMode >= 0) {
				sampled = TerrainHeightmap.sampleNearest(layer, frac, scale, animate);
			} else {
				sampled = TerrainHeightmap.sampleBilinear(layer, frac, scale, animate);
			}

			return this.projectX(timeVal, sampled);
		}

		final float w1 = this.boundsA + (animate ? this.bendX : 0);
		final float w2 = this.boundsB + (animate ? this.bendY : 0);
		final float w3 = this.boundsC + (animate ? this.bendZ : 0);
		final float w4 = this.boundsD + (animate ? this.bendW : 0);
		final float t = (frac + 64.0f) * (w2 - w1) / 128.0f + w1;
		final float u = (frac + 64.0f) * (w4 - w3) / 128.0f + w3;
		final float va = (scale + 64.0f) * (u - t) / 128.0f + t;

		// The integer path truncates each stage and divides by 128 with >> 7. With frac 0, left
		// and right are both 64, and corners 0 and 128 give (0 + 8192) >> 7 = 64.
		if (this.alphaMode >= 0) {
			final int left = (int) frac + 64;
			final int right = 128 - left;

			final int topLeft = (int) w1 * right + (int) w2 * left >> 7;
			final int bottomLeft = (int) w3 * right + (int) w4 * left >> 7;

			final int y = (int) scale + 64;
			return this.projectX(timeVal, topLeft * (128 - y) + bottomLeft * y >> 7);
		}

		return this.projectX(timeVal, va);
	}

	/**
	 * Reads the face's 16-bit value from attrA, with an out-of-range index falling back to entry
	 * 0. It keeps the bits above the low ten and replaces those ten with 960 when bits 7 to 9 are
	 * nonzero, or 64 when they are zero. For 1152 that is 1024 + 960 = 1984, which then indexes
	 * the palette.
	 */
	public final int getFaceColor(final int index) {
		final int[] attrA = this.attrA;
		if (attrA == null || attrA.length <= 0) {
			return 0xFFEFD5;
		}

		// The short cast makes values of 0x8000 and up negative; the later & 0xFFFF turns the sum
		// back into a non-negative index.
		final short item = (short) (attrA[index < 0 || index >= attrA.length ? 0 : index] & 0xFFFF);

		final int hsl = item / 1024 * 1024 + ((item >> 7 & 7) > 0 ? 960 : 64) & 0xFFFF;

		if (RenderConfig.colorPalette != null && hsl < RenderConfig.colorPalette.length) {
			return RenderConfig.colorPalette[hsl] & 0xFFFFFF;
		}

		return 0xFFFFFF;
	}



	/**
	 * Stores the ids and remaps group ids through the definition's (from, to) pairs. The first
	 * matching pair wins, ids with no match pass through unchanged, and duplicates are dropped.
	 * groupList must be non-null whenever vertexIds is non-empty.
	 */
	public final void applyDefinition(final int id, final CachedModel definition) {
		this.modelId = id;

		this.groupIndex = definition.modelId;
		if (definition.vertexIds != null && definition.vertexIds.length > 0) {
			this.animRows = new int[this.triangleCount][];
			// Every row holds the same array reference, not a copy.
			Arrays.fill(this.animRows, definition.vertexIds);

			// Each group id is remapped through the definition's id pairs, keeping its sign
			LinkedList allowed = new LinkedList();
			for (Iterator it = this.groupList.iterator(); it.hasNext(); ) {
				int current = (Integer) it.next();
				for (int j = 0; j < definition.vertexIds.length; j += 2) {
					// With the pair (5, 9), group -5 becomes -9 and group 5 becomes 9.
					if (definition.vertexIds[j] == Math.abs(current)) {
						if (current < 0) {
							current = -definition.vertexIds[j + 1];
						} else {
							current = definition.vertexIds[j + 1];
						}
						break;
					}
				}

				if (!allowed.contains(current)) {
					allowed.add(current);
				}
			}

			this.groupList = allowed;
		}
	}

	/**
	 * Makes this model a view of the source. Counts and vertex planes are copied, but most face,
	 * bone and group arrays are shared by reference, so in-place edits to them, such as mirror's
	 * index swap, reach both models. A failed checkVisible leaves everything untouched.
	 */
	public final void copyFrom(final ModelData source, final int x, final int y, final long z, final int faceType) {
		if (!this.checkVisible(z, x, y, faceType)) {
			return;
		}

		// Any face type except 2, with x and y both zero, disables the model instead of copying.
		if (faceType != 2 && x == 0 && y == 0) {
			this.enabled = false;
			return;
		}

		this.vertexCount = source.baseVertexCount;
		this.triangleCount = source.triangleCount;
		this.auxCount = source.auxCount;

		this.copyVertexPlanes(source.vertexBuffer, this.vertexCount);

		this.copyBuffersFrom(source);
		this.boneIdsA = source.boneIdsA;


		this.animationId = -2;

		// faceAlphas stays owned by this model, reused when it is large enough, so the alpha
		// animation steps never write into the source's array.
		if (this.faceAlphas == null || this.faceAlphas.length < this.triangleCount) {
			this.faceAlphas = new int[this.triangleCount];
		}

		if (faceType == 3) {
			this.attrA = new int[this.triangleCount];
			System.arraycopy(source.attrA, 0, this.attrA, 0, source.attrA.length);
		} else {
			this.altTypesA = source.altTypesA;
			this.altTypesB = source.altTypesB;
			this.altTypesC = source.altTypesC;
		}

		if (source.faceAlphas != null) {
			System.arraycopy(source.faceAlphas, 0, this.faceAlphas, 0, this.triangleCount);
		}

		this.anchorY = source.anchorY;
		this.anchorZ = source.anchorZ;

		this.animLength = source.animLength;
		this.modelId = source.modelId;
		this.anchorX = source.anchorX;
		this.loaded = source.loaded;
		this.radius = source.radius;
		this.alpha = source.alpha;

		this.faceTransforms = source.faceTransforms;
		this.vertexGroups = source.vertexGroups;
		this.attrA = source.attrA;
		this.attrD = source.attrD;
		this.boneLinks = source.boneLinks;
		this.boneWeights = source.boneWeights;
		this.faceTypes = source.faceTypes;

		this.colorIndex = source.colorIndex;
		this.faceGroupIndex = source.faceGroupIndex;
		this.faceGroups = source.faceGroups;
		this.frameOffsets = source.frameOffsets;
		this.faceColors = source.faceColors;

		this.faceVertexA = source.faceVertexA;
		this.faceVertexB = source.faceVertexB;
		this.faceVertexC = source.faceVertexC;

		this.attrE = source.attrE;
		this.attrF = source.attrF;
		this.attrG = source.attrG;
		this.bankJ = source.bankJ;

		this.animIds = source.animIds;
		this.bankF = source.bankF;
		this.bankI = source.bankI;
		this.bankD = source.bankD;
		this.bankG = source.bankG;
		this.bankE = source.bankE;
		this.bankH = source.bankH;
		this.attachments = source.attachments;
		this.copyMappingFrom(source);
	}

	/**
	 * A nonzero key is just offset by a, so key 100 with a 3 gives 103. Otherwise d, b, e (11 bits
	 * at bit 20, overlapping b through XOR), modelId and c are XORed under a fixed constant and a
	 * + 1 is added.
	 */
	public final long computeKey(final long key, final int a, final int b, final int c, final int d, final int e) {
		if (key != 0L) {
			return key + a;
		}

		long l = 0x6D70734C00000000L;
		long l2 = a + 1L + ((modelId & 0xFFFFL) << 32 ^ l ^ (c & 0xFFFFL) << 48 ^ (b & 0xFFFFL) << 16 ^ d & 0xFFFFL ^ (e & 0x7FFL) << 20);

		// Zero is never returned, so the next call always treats the key as already set.
		return l2 != 0L ? l2 : 1L;
	}

	// The bone table is only trusted when the data's SHA-256 matches the expected digest
	public final void readFaceBytes(final byte[] bytes) {
		final int[] expected = (int[]) faceIndexTable.get(this.modelId);
		// Clearing first ensures a failed length or digest check never leaves an earlier table in
		// place.
		this.boneIdsA = null;

		if (expected == null || expected.length != this.triangleCount) {
			return;
		}

		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] hash = digest.digest(bytes);
			final StringBuilder actual = new StringBuilder(hash.length * 2);

			for (final byte h : hash) {
				// Character.forDigit with radix 16 yields lowercase digits, so stored digests must
				// be lowercase hex.
				actual.append(Character.forDigit(h >>> 4 & 0xF, 16));
				actual.append(Character.forDigit(h & 0xF, 16));
			}

			// A missing digest gives null, which never equals the computed string. If SHA-256 is
			// unavailable, boneIdsA stays null.
			final String expectedHash = (String) expectedDigests.get(this.modelId);

			if (actual.toString().equals(expectedHash)) {
				this.boneIdsA = expected;
			}
		} catch (final NoSuchAlgorithmException exception) {
		}
	}

	/**
	 * Applies one animation step chosen by bodyPart: 240 moves single vertices, 241 adjusts single
	 * faces' alpha, 0 sets the pivot, 1 translates, 2 rotates, 3 scales, and 5 adjusts group face
	 * alpha. Other values do nothing. Types 240 and 241 throw on indices outside the model.
	 */
	public final void applyAnimation(final int bodyPart, final int[] matrix, final float x, final float y, final float z) {
		if (!this.enabled || matrix == null) {
			return;
		}

		if (bodyPart == 240) {
			for (final int v : matrix) {
				if (v < 0 || v >= this.vertexCount) {
					throw new IllegalArgumentException("Sampled pose vertex outside model");
				}


				// animType 1 maps the offset (x, z) to (z, -x), 2 to (-x, -z), and 3 to (-z, x)
				// before scaling.
				this.vertexX[v] += (this.animType == 1 ? z
						: this.animType == 2 ? -x
						: this.animType == 3 ? -z
						: x) * this.scaleX2;

				this.setVertexU(v, this.getY(v) + y *
						this.scaleY2);

				this.setVertexV(v, this.getVertexScale(v) +
						(this.animType == 1 ? -x
						: this.animType == 2 ? -z
						: this.animType == 3 ? x
						: z ) * this.scaleZ2);
			}

			return;
		}

		if (bodyPart == 241) {
			if (this.faceAlphas == null) {
				this.faceAlphas = new int[this.triangleCount];
			}

			for (final int group : matrix) {
				if (group < 0 || group >= this.triangleCount) {
					throw new IllegalArgumentException("Sampled pose face outside model");
				}

				// x is added to the low byte of the current value, rounded, and clamped, so 250
				// plus 10.4 becomes 255.
				this.faceAlphas[group] = Math.max(0,
						Math.min(255, Math.round((this.faceAlphas[group] & 0xFF) + x)));
			}

			this.clearCaches();
			return;
		}

		if (bodyPart == 0) {
			ModelData.accumX = 0f;
			ModelData.accumY = 0f;
			ModelData.accumZ = 0f;

			int g = 0;

			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];
					ModelData.accumX += this.vertexX[vertex];
					ModelData.accumY += this.getY(vertex);
					ModelData.accumZ += this.getVertexScale(vertex);
					g++;
				}
			}

			// g counts vertices, not groups. Two vertices at x 10 and 30 with an x offset of 5
			// give a pivot x of 25.
			if (g > 0) {
				ModelData.accumX = ModelData.accumX / g + x;
				ModelData.accumY = ModelData.accumY / g + y;
				ModelData.accumZ = ModelData.accumZ / g + z;
			} else {
				ModelData.accumX = x;
				ModelData.accumY = y;
				ModelData.accumZ = z;
			}
		} else if (bodyPart == 1) {
			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];
					this.vertexX[vertex] += x;
					this.setVertexU(vertex, this.getY(vertex) + y);
					this.setVertexV(vertex,
							this.getVertexScale(vertex) + z);
				}
			}
		} else if (bodyPart == 2) {
			// Angles are masked to 0..2047 to index the sine and cosine tables, and an angle of 0
			// skips that axis. Each rotation truncates the coordinates to integers.
			final int ax = (int) x & 0x7FF;
			final int ay = (int) y & 0x7FF;
			final int az = (int) z & 0x7FF;

			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];

					this.vertexX[vertex] -= ModelData.accumX;
					this.setVertexU(vertex, this.getY(vertex) - ModelData.accumY);
					this.setVertexV(vertex, this.getVertexScale(vertex) - ModelData.accumZ);

					// Fixed-point rotations about the pivot, in z, x, y order
					if (az != 0) {
						final float sin = RenderConfig.sine[az];
						final float cos = RenderConfig.cosine[az];

						// Both rotated values are computed before either is stored, so the second
						// still uses the original coordinate.
						final int xx = (int) (this.vertexX[vertex] * cos + this.getY(vertex) * sin) >> 16;
						final int yy = (int) (this.getY(vertex) * cos - this.vertexX[vertex] * sin) >> 16;

						this.setVertexU(vertex, yy);
						this.vertexX[vertex] = xx;
					}

					if (ax != 0) {
						final float sin = RenderConfig.sine[ax];
						final float cos = RenderConfig.cosine[ax];

						final int yy = (int) (this.getY(vertex) * cos - this.getVertexScale(vertex) * sin) >> 16;
						final int zz = (int) (this.getVertexScale(vertex) * cos + this.getY(vertex) * sin) >> 16;

						this.setVertexV(vertex, zz);
						this.setVertexU(vertex, yy);
					}

					if (ay != 0) {
						final float sin = RenderConfig.sine[ay];
						final float cos = RenderConfig.cosine[ay];

						final int xx = (int) (this.vertexX[vertex] * cos + this.getVertexScale(vertex) * sin) >> 16;
						final int zz = (int) (this.getVertexScale(vertex) * cos - this.vertexX[vertex] * sin) >> 16;

						this.setVertexV(vertex, zz);
						this.vertexX[vertex] = xx;
					}

					this.vertexX[vertex] += ModelData.accumX;
					this.setVertexU(vertex, this.getY(vertex) + ModelData.accumY);
					this.setVertexV(vertex, this.getVertexScale(vertex) + ModelData.accumZ);
				}
			}
		} else if (bodyPart == 3) {
			for (final int group : matrix) {
				if (group >= this.frameOffsets.length) {
					continue;
				}

				final int[] verts = this.frameOffsets[group];

				for (int v = 0; v < verts.length; v++) {
					final int vertex = verts[v];

					this.vertexX[vertex] -= ModelData.accumX;
					this.setVertexU(vertex, this.getY(vertex) - ModelData.accumY);
					this.setVertexV(vertex, this.getVertexScale(vertex) - ModelData.accumZ);
					// 128 means unchanged: x 256 moves a vertex 10 from the pivot to 20.
					this.vertexX[vertex] = this.vertexX[vertex] * x / 128f;
					this.setVertexU(vertex, this.getY(vertex) * y / 128f);
					this.setVertexV(vertex, this.getVertexScale(vertex) * z / 128f);
					this.vertexX[vertex] += ModelData.accumX;
					this.setVertexU(vertex, this.getY(vertex) + ModelData.accumY);
					this.setVertexV(vertex, this.getVertexScale(vertex) + ModelData.accumZ);
				}
			}
		} else if (bodyPart == 5) {
			if (this.faceGroupIndex == null || this.faceAlphas == null) {
				return;
			}

			for (final int group : matrix) {
				if (group >= this.faceGroupIndex.length) {
					continue;
				}

				final int[] faces = this.faceGroupIndex[group];

				for (int f = 0; f < faces.length; f++) {
					final int face = faces[f] & 0xFFFF;
					// Each unit of x is eight steps, so x 2 adds 16 before clamping to 0..255.
					this.faceAlphas[face] += Math.round(8f * x);

					if (this.faceAlphas[face] < 0) {
						this.faceAlphas[face] = 0;
					} else if (this.faceAlphas[face] > 255) {
						this.faceAlphas[face] = 255;
					}
				}
			}
		}
	}

	/**
	 * Returns anchorIndex when it is non-negative, otherwise the low 32 bits of a tagged stamp,
	 * and -1 for any other stamp.
	 */
	public int getLabelId() {
		if (this.anchorIndex >= 0) {
			return this.anchorIndex;
		}

		final long lbits = this.createdStamp;

		if ((lbits & 0xFF80000000000000L) == 0x4C00000000000000L) {
			return (int) lbits;
		}

		return -1;
	}

	/**
	 * Replays an animation's steps in order; each step's frameIndices entry picks a type from the
	 * modelInfo buffer and a group list from its data. It returns false when there are no frame
	 * groups, no animation or no modelInfo. A disabled model reports true without any change.
	 */
	public final boolean animate(final int byte2int16, final boolean hasAlpha) {
		if (!this.enabled) {
			return true;
		}

		if (this.frameOffsets == null) {
			return false;
		}

		final AnimationCache animation = AnimationCache.getAnimationCopy(byte2int16);
		if (animation == null) {
			return false;
		}

		final CallbackQueue popup = animation.modelInfo;
		if (popup == null) {
			return false;
		}

		// Zeroing the pivot makes rotate or scale steps that come before any type 0 step pivot on
		// the origin rather than on a previous run's pivot.
		ModelData.accumX =
				ModelData.accumY = ModelData.accumZ = 0f;
		int byte0intval = 0;
		for (; byte0intval < animation.frameCount; byte0intval++) {
			final int index = animation.frameIndices[byte0intval];
			this.applyAnimation(((int[]) popup.buffer)[index],
					((int[][]) popup.data)[index],
					animation.xOffsets[byte0intval],
					animation.yOffsets[byte0intval],
					animation.zOffsets[byte0intval]);
		}

		return true;
	}
}
