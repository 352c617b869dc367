/*
 * Bakes an animated pose of a model into GPU-ready buffers on the CPU. bakeMesh caches per-model
 * vertex groups and copies the model's rest positions into per-thread scratch arrays. It then runs
 * one or two animations' operations over those arrays through applyOperation. buildMeshData packs
 * the posed arrays into a MeshData holding half-float positions, byte normals, vertical bounds, a
 * horizontal radius, attachment face samples and morph vertex samples. Every bake on a thread
 * reuses that thread's scratch arrays, while the group cache is shared across threads under its
 * own lock. Any failure yields null rather than a partial mesh.
 */
package app.mesh;

import com.badlogic.gdx.utils.BufferUtils;

import animation.AnimationCache;

import app.journal.ModelData;

import app.lighting.ModelAttachment;

import app.task.CallbackQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class MeshBaker {

	/**
	 * Entries disappear once their ModelData is no longer reachable elsewhere. bakeMesh locks the
	 * map itself so that its check-and-rebuild is atomic as a whole, not just per call.
	 */
	public static final Map<ModelData, VertexGroups> cache = Collections.synchronizedMap(new WeakHashMap<ModelData, VertexGroups>());
	/**
	 * Per-thread pose arrays that bakeMesh grows on demand and never shrinks, so worker threads
	 * can bake concurrently without sharing buffers or reallocating them on every bake.
	 */
	public static final ThreadLocal<PoseScratch> scratchBuffers = ThreadLocal.withInitial(new VertexDataSupplier());

	/**
	 * Applies the operation selected by op to the vertices of the listed groups, writing into the
	 * pose arrays in place. parent carries the origin that op 0 sets for later rotation and scale
	 * ops in the same pass. Op codes not handled below change nothing, and a null groups array is
	 * a no-op.
	 */
	public static void applyOperation(ModelData model, Translation parent, int[][] groupVertices, int[][] groupFaces, float[] posX, float[] posY, float[] posZ, float[] normalX, float[] normalY, float[] normalZ, float[] alpha, float[] bonePresence, int op, int[] groups, float x, float y, float z, PoseScratch scratch) {
		if (groups == null) {
			return;
		}

		int vertex;
		// op 240 carries vertex indices directly instead of group indices
		if (op == 240) {
			// Each index is checked against posX, and one out of range aborts the bake with an
			// exception that bakeMesh turns into a null result.
			for (final int vertexIndex : groups) {
				if (vertexIndex < 0 || vertexIndex >= posX.length) {
					throw new IllegalArgumentException("Sampled pose vertex outside model");
				}

				// The x and z offsets turn by quarter turns with model.animType. With x=2 and
				// z=5, type 0 adds (2, 5), type 1 adds (5, -2), type 2 adds (-2, -5) and type 3
				// adds (-5, 2), each before the per-axis scale.
				float offsetX;
				switch (model.animType) {
					case 1:
						offsetX = z;
						break;
					case 2:
						offsetX = -x;
						break;
					case 3:
						offsetX = -z;
						break;
					default:
						offsetX = x;
						break;
				}
				posX[vertexIndex] += offsetX * model.scaleX2;
				posY[vertexIndex] += y * model.scaleY2;
				float offsetZ;
				switch (model.animType) {
					case 1:
						offsetZ = -x;
						break;
					case 2:
						offsetZ = -z;
						break;
					case 3:
						offsetZ = x;
						break;
					default:
						offsetZ = z;
						break;
				}
				posZ[vertexIndex] += offsetZ * model.scaleZ2;
			}
			return;
		}

		// This op has no path here, so it fails the bake the same way a bad sampled vertex does.
		if (op == 241) {
			throw new IllegalArgumentException("Sampled face alpha requires CPU animation");
		}

		switch (op) {
			// Origin op: sets parent's offset to the centroid of every listed group vertex plus
			// (x, y, z), or to the args alone when the groups hold no vertices. For
			// example, vertices at x=0 and x=4 with an x argument of 1 give offsetX=3.
			case 0: {
				float sumX = 0F;
				float sumY = 0F;
				float sumZ = 0F;
				int vertexCount = 0;

				for (final int group : groups) {
					// Group indices outside groupVertices are skipped rather than failing, here
					// and in every group loop below.
					if (group < 0 || group >= groupVertices.length) {
						continue;
					}
					for (final int vertexIndex : groupVertices[group]) {
						sumX += posX[vertexIndex];
						sumY += posY[vertexIndex];
						sumZ += posZ[vertexIndex];
						vertexCount++;
					}
				}

				if (vertexCount > 0) {
					final float centerX = sumX / vertexCount;
					final float centerY = sumY / vertexCount;
					final float centerZ = sumZ / vertexCount;
					parent.offsetX = centerX + x;
					parent.offsetY = centerY + y;
					parent.offsetZ = centerZ + z;
				} else {
					parent.offsetX = x;
					parent.offsetY = y;
					parent.offsetZ = z;
				}
				break;
			}

			// Translates every vertex of the listed groups by (x, y, z). A vertex that
			// sits in two listed groups moves twice.
			case 1: {
				for (final int group : groups) {
					if (group < 0 || group >= groupVertices.length) {
						continue;
					}
					for (final int vertexIndex : groupVertices[group]) {
						posX[vertexIndex] += x;
						posY[vertexIndex] += y;
						posZ[vertexIndex] += z;
					}
				}
				break;
			}

			case 2:
				// Angles are truncated to int and masked to 0..2047, so 2050 becomes 2 and -1
				// becomes 2047. z is passed first, and the normal arrays are handed to the
				// transform as well.
				forEachGroupVertex(groupVertices, groups, new RotationTransform(posX, parent, posY, posZ, (int) z & 2047, (int) x & 2047, (int) y & 2047, normalX, normalY, normalZ));
				return;

			case 3:
				// The scale transform also receives bonePresence along with the positions and the
				// parent origin.
				forEachGroupVertex(groupVertices, groups, new ScaleTransform(posX, parent, x, posY, y, posZ, z, bonePresence));
				return;

			// Alpha op: shifts each listed face's base alpha by round(x * 8), clamps it to
			// 0..255 and writes it, scaled to 0..1, to all three corners. Base 100 with x=2
			// gives 116, stored as about 0.455. The op returns quietly when the model lacks face
			// alphas or corner arrays.
			case 5:
				if (model == null || groupFaces == null || model.faceAlphas == null) {
					return;
				}
				final int[] faceIndexA = model.faceVertexA;
				final int[] faceIndexB = model.faceVertexB;
				final int[] faceIndexC = model.faceVertexC;
				if (faceIndexA == null || faceIndexB == null || faceIndexC == null) {
					return;
				}
				final int alphaDelta = Math.round(x * 8F);

				for (final int group : groups) {
					if (group < 0 || group >= groupFaces.length) {
						continue;
					}
					for (final int packed : groupFaces[group]) {
						// Only the low 16 bits of a group entry are the face id. Faces outside any
						// of the face arrays are skipped.
						final int faceId = packed & 65535;
						if (faceId < 0 || faceId >= model.triangleCount || faceId >= model.faceAlphas.length || faceId >= faceIndexA.length || faceId >= faceIndexB.length || faceId >= faceIndexC.length) {
							continue;
						}
						final int baseAlpha = model.faceAlphas[faceId] & 255;
						int updatedAlpha = baseAlpha + alphaDelta;
						if (updatedAlpha < 0) {
							updatedAlpha = 0;
						} else if (updatedAlpha > 255) {
							updatedAlpha = 255;
						}
						final float alphaValue = updatedAlpha * 0.003921569F;

						vertex = faceIndexA[faceId];
						// A vertex shared by several faces keeps the value written by the last
						// face processed.
						if (vertex >= 0 && vertex < alpha.length) {
							alpha[vertex] = alphaValue;
						}
						vertex = faceIndexB[faceId];
						if (vertex >= 0 && vertex < alpha.length) {
							alpha[vertex] = alphaValue;
						}
						vertex = faceIndexC[faceId];
						if (vertex >= 0 && vertex < alpha.length) {
							alpha[vertex] = alphaValue;
						}
						// The clamped 0..255 value, not the 0..1 one, feeds the running average
						// that bakeMesh turns into the mesh's base alpha.
						scratch.alphaSum += updatedAlpha;
						scratch.sampleCount++;
					}
				}
				return;
		}
	}

	/**
	 * Bakes the model posed by primaryAnimation, optionally blended with primaryFrame on the
	 * labels in boneIds, or bakes the rest pose when primaryAnimation is negative. Returns null
	 * for a null model or when AnimationCache.isModelLoaded reports either id. It also returns
	 * null for a vertex count outside 1..maxBakeVertices or above baseVertexCount, for missing
	 * groups or animations, and on any exception.
	 */
	public static MeshData bakeMesh(ModelData model, final int primaryAnimation, int primaryFrame, int[] boneIds, int maxBakeVertices) {
		if (model == null) {
			return null;
		}

		if (AnimationCache.isModelLoaded(primaryAnimation) || AnimationCache.isModelLoaded(primaryFrame)) {
			return null;
		}

		int vertexCount = model.vertexCount;
		if (vertexCount <= 0 || vertexCount > maxBakeVertices || model.baseVertexCount < vertexCount) {
			return null;
		}

		VertexGroups groups;
		// Cached groups are rebuilt whenever the model's vertex, triangle or base vertex count no
		// longer matches what they were built for, so changed geometry never reuses stale groups.
		synchronized (cache) {
			groups = cache.get(model);
			if (groups == null || groups.vertexCount != vertexCount || groups.labelCount != model.triangleCount || groups.groupCount != model.baseVertexCount) {
				final VertexGroups rebuilt = VertexGroups.fromModel(vertexCount, model);
				if (rebuilt == null) {
					return null;
				}
				groups = rebuilt;
				cache.put(model, groups);
			}
		}

		final PoseScratch scratch = scratchBuffers.get();
		// The arrays only grow, so after a larger model they are longer than vertexCount. Every
		// step below touches only the first vertexCount entries.
		if (scratch.posX.length < vertexCount) {
			scratch.posX = new float[vertexCount];
			scratch.posY = new float[vertexCount];
			scratch.posZ = new float[vertexCount];
			scratch.normalX = new float[vertexCount];
			scratch.normalY = new float[vertexCount];
			scratch.normalZ = new float[vertexCount];
			scratch.alpha = new float[vertexCount];
			scratch.bonePresence = new float[vertexCount];
		}

		// vertexX holds all three axes with a stride of baseVertexCount: y starts at
		// baseVertexCount and z at twice that. With baseVertexCount 100, vertex 5's y sits at
		// index 105. The check that baseVertexCount is at least vertexCount keeps each copy inside
		// its axis block.
		System.arraycopy(model.vertexX, 0, scratch.posX, 0, model.vertexCount);
		System.arraycopy(model.vertexX, model.baseVertexCount, scratch.posY, 0, model.vertexCount);
		System.arraycopy(model.vertexX, model.baseVertexCount * 2, scratch.posZ, 0, model.vertexCount);
		// Starting normals come from the cached group data, and alpha and bone presence are
		// zeroed. This clears whatever the previous bake on this thread left behind.
		System.arraycopy(groups.positionX, 0, scratch.normalX, 0, vertexCount);
		System.arraycopy(groups.positionY, 0, scratch.normalY, 0, vertexCount);
		System.arraycopy(groups.positionZ, 0, scratch.normalZ, 0, vertexCount);
		Arrays.fill(scratch.alpha, 0, vertexCount, 0F);
		Arrays.fill(scratch.bonePresence, 0, vertexCount, 0F);
		scratch.alphaSum = 0F;
		scratch.sampleCount = 0;

		try {
			// A non-negative primaryFrame together with non-null boneIds selects the two-animation
			// blend; otherwise one animation is applied.
			if (primaryAnimation >= 0) {
				if (primaryFrame >= 0 && boneIds != null) {
					if (!applyBlendedOps(model, groups.primaryGroups, primaryAnimation, primaryFrame, boneIds, scratch.posX, scratch.posY, scratch.posZ, scratch.normalX, scratch.normalY, scratch.normalZ, scratch.alpha, scratch.bonePresence, groups.secondaryGroups, scratch)) {
						return null;
					}
				} else if (!applyBoneOps(model, groups.primaryGroups, primaryAnimation, scratch.posX, scratch.posY, scratch.posZ, scratch.normalX, scratch.normalY, scratch.normalZ, scratch.alpha, scratch.bonePresence, groups.secondaryGroups, scratch)) {
					return null;
				}
			}

			final float[] posX = scratch.posX;
			final float[] posY = scratch.posY;
			final float[] posZ = scratch.posZ;
			final float[] normalX = scratch.normalX;
			final float[] normalY = scratch.normalY;
			final float[] normalZ = scratch.normalZ;
			final float[] alpha = scratch.alpha;
			final float[] bonePresence = scratch.bonePresence;

			// Base alpha is the mean of the alphas the alpha ops sampled, so samples 100 and 200
			// give 150. It stays 0 when no alpha op ran.
			float baseAlpha = 0F;
			if (scratch.sampleCount > 0) {
				baseAlpha = scratch.alphaSum / scratch.sampleCount;
				if (baseAlpha < 0F) {
					baseAlpha = 0F;
				} else if (baseAlpha > 255F) {
					baseAlpha = 255F;
				}
			}

			return buildMeshData(model, posX, posY, posZ, normalX, normalY, normalZ, alpha, bonePresence, baseAlpha, groups.secondaryGroups, vertexCount);
		} catch (final Throwable ignored) {
			return null;
		}
	}

	/**
	 * Calls transform on every vertex of each listed group in order. Group indices outside
	 * groupVertices are skipped, and a repeated group visits its vertices again.
	 */
	public static void forEachGroupVertex(int[][] groupVertices, int[] groups, VertexTransform transform) {
		for (final int group : groups) {
			if (group < 0 || group >= groupVertices.length) {
				continue;
			}
			for (final int vertexIndex : groupVertices[group]) {
				transform.transform(vertexIndex);
			}
		}
	}

	/**
	 * The pass over primaryAnimation skips the labels listed in boneIds unless their op is 0. The
	 * pass over primaryFrame applies only those labels plus labels whose op is 0. The second
	 * animation therefore overrides the selected parts, while origin ops still run in both passes.
	 * Returns false when either animation or its label data is missing.
	 */
	public static boolean applyBlendedOps(ModelData model, int[][] groupVertices, int primaryAnimation, int primaryFrame, int[] boneIds, float[] posX, float[] posY, float[] posZ, float[] normalX, float[] normalY, float[] normalZ, float[] alpha, float[] bonePresence, int[][] groupFaces, PoseScratch scratch) {
		AnimationCache anim0 = AnimationCache.getAnimationCopy(primaryAnimation);
		AnimationCache anim1 = AnimationCache.getAnimationCopy(primaryFrame);
		if (anim0 == null || anim0.modelInfo == null || anim1 == null || anim1.modelInfo == null) {
			return false;
		}

		CallbackQueue cache0 = anim0.modelInfo;
		CallbackQueue cache1 = anim1.modelInfo;
		// Each pass starts with its own Translation, so an origin set in the first pass never
		// carries into the second.
		Translation parent = new Translation();
		boolean hasFloatBones = false;
		// boneIds is walked as an ascending list in step with the frame labels: the cursor
		// advances while the label is past it. With boneIds {3, 7} and labels 1, 3, 5, 7, labels 3
		// and 7 match. Unsorted ids or labels can miss matches, and after the last id the cursor
		// stays there.
		int nextBoneIndex = Integer.MAX_VALUE;
		int boneIndex = 0;
		if (boneIds != null && boneIds.length != 0) {
			nextBoneIndex = boneIds[0];
			boneIndex = 1;
		}

		// first pass: primary animation, skipping labels taken over by the secondary one
		for (int i = 0; i < anim0.frameCount; i++) {
			int labelIndex = anim0.frameIndices[i];
			while (labelIndex > nextBoneIndex && boneIds != null && boneIndex < boneIds.length) {
				nextBoneIndex = boneIds[boneIndex++];
			}

			if (!isValidIndex(cache0, labelIndex)) {
				continue;
			}

			int op = ((int[]) cache0.buffer)[labelIndex];
			// Matched labels are left to the second animation unless they carry the origin op.
			if (labelIndex == nextBoneIndex && op != 0) {
				continue;
			}

			applyOperation(model, parent, groupVertices, groupFaces, posX, posY, posZ, normalX, normalY, normalZ, alpha, bonePresence, op, ((int[][]) cache0.data)[labelIndex], anim0.xOffsets[i], anim0.yOffsets[i], anim0.zOffsets[i], scratch);
			if (op == 240) {
				hasFloatBones = true;
			}
		}

		parent = new Translation();
		nextBoneIndex = Integer.MAX_VALUE;
		boneIndex = 0;
		if (boneIds != null && boneIds.length != 0) {
			nextBoneIndex = boneIds[0];
			boneIndex = 1;
		}

		// second pass: secondary animation on the selected labels and origin ops
		for (int i = 0; i < anim1.frameCount; i++) {
			int labelIndex = anim1.frameIndices[i];
			while (labelIndex > nextBoneIndex && boneIds != null && boneIndex < boneIds.length) {
				nextBoneIndex = boneIds[boneIndex++];
			}

			// Selection reads the op from the first animation's table, while the operation applied
			// comes from the second's. A label invalid in the first table gets -1 and is applied
			// only if it is in boneIds.
			int op = -1;
			if (isValidIndex(cache0, labelIndex)) {
				op = ((int[]) cache0.buffer)[labelIndex];
			}
			if (labelIndex != nextBoneIndex && op != 0) {
				continue;
			}

			if (isValidIndex(cache1, labelIndex)) {
				applyOperation(model, parent, groupVertices, groupFaces, posX, posY, posZ, normalX, normalY, normalZ, alpha, bonePresence, ((int[]) cache1.buffer)[labelIndex], ((int[][]) cache1.data)[labelIndex], anim1.xOffsets[i], anim1.yOffsets[i], anim1.zOffsets[i], scratch);
				if (((int[]) cache1.buffer)[labelIndex] == 240) {
					hasFloatBones = true;
				}
			}
		}

		if (hasFloatBones) {
			recomputeNormals(model, normalX, normalY, normalZ, model.vertexCount, posX, posY, posZ);
		}

		return true;
	}

	/**
	 * Applies every valid frame of one animation in order. If any frame used op 240, normals are
	 * rebuilt from the final positions, because that op moves vertices without touching normals.
	 * Returns false when the animation or its label data is missing.
	 */
	public static boolean applyBoneOps(ModelData model, int[][] groupVertices, int animationId, float[] posX, float[] posY, float[] posZ, float[] normalX, float[] normalY, float[] normalZ, float[] alpha, float[] bonePresence, int[][] groupFaces, PoseScratch scratch) {
		AnimationCache anim = AnimationCache.getAnimationCopy(animationId);
		if (anim == null || anim.modelInfo == null) {
			return false;
		}

		CallbackQueue cache = anim.modelInfo;
		Translation parent = new Translation();
		boolean hasFloatBones = false;

		for (int i = 0; i < anim.frameCount; i++) {
			int labelIndex = anim.frameIndices[i];
			if (labelIndex < 0 || labelIndex >= ((int[]) cache.buffer).length || labelIndex >= ((int[][]) cache.data).length) {
				continue;
			}

			applyOperation(model, parent, groupVertices, groupFaces, posX, posY, posZ, normalX, normalY, normalZ, alpha, bonePresence, ((int[]) cache.buffer)[labelIndex], ((int[][]) cache.data)[labelIndex], anim.xOffsets[i], anim.yOffsets[i], anim.zOffsets[i], scratch);
			if (((int[]) cache.buffer)[labelIndex] == 240) {
				hasFloatBones = true;
			}
		}

		if (hasFloatBones) {
			recomputeNormals(model, normalX, normalY, normalZ, model.vertexCount, posX, posY, posZ);
		}

		return true;
	}

	/**
	 * True when the queue exists and index lies inside both its op table and its group table, the
	 * two arrays every label lookup reads.
	 */
	public static boolean isValidIndex(CallbackQueue queue, int index) {
		return queue != null && index >= 0 && index < ((int[]) queue.buffer).length && index < ((int[][]) queue.data).length;
	}

	/**
	 * Rebuilds normals by adding each valid triangle's cross product to its three corners and then
	 * normalising the sums. Because the cross product grows with triangle area, larger faces weigh
	 * more. Vertices with no usable face, or a model without face data, get (0, 1, 0). Null
	 * position arrays fall back to the model's own accessors.
	 */
	public static void recomputeNormals(ModelData model, float[] normalX, float[] normalY, float[] normalZ, int vertexCount, float[] posX, float[] posY, float[] posZ) {
		Arrays.fill(normalX, 0, vertexCount, 0F);
		Arrays.fill(normalY, 0, vertexCount, 0F);
		Arrays.fill(normalZ, 0, vertexCount, 0F);

		final int[] faceIndexA = model.faceVertexA;
		final int[] faceIndexB = model.faceVertexB;
		final int[] faceIndexC = model.faceVertexC;
		if (faceIndexA == null || faceIndexB == null || faceIndexC == null || model.triangleCount <= 0) {
			for (int i = 0; i < vertexCount; i++) {
				normalX[i] = 0F;
				normalY[i] = 1F;
				normalZ[i] = 0F;
			}
			return;
		}

		// Faces are limited to the shortest of triangleCount and the three corner arrays.
		// Triangles with a corner outside 0..vertexCount are skipped.
		final int faceCount = Math.min(model.triangleCount, Math.min(faceIndexA.length, Math.min(faceIndexB.length, faceIndexC.length)));
		for (int triangle = 0; triangle < faceCount; triangle++) {
			final int vertexA = faceIndexA[triangle];
			final int vertexB = faceIndexB[triangle];
			final int vertexC = faceIndexC[triangle];

			if (vertexA < 0 || vertexB < 0 || vertexC < 0 || vertexA >= vertexCount || vertexB >= vertexCount || vertexC >= vertexCount) {
				continue;
			}

			final float ax = posX == null ? model.vertexX[vertexA] : posX[vertexA];
			final float ay = posY == null ? model.getY(vertexA) : posY[vertexA];
			final float az = posZ == null ? model.getZ(vertexA) : posZ[vertexA];
			final float bx = posX == null ? model.vertexX[vertexB] : posX[vertexB];
			final float by = posY == null ? model.getY(vertexB) : posY[vertexB];
			final float bz = posZ == null ? model.getZ(vertexB) : posZ[vertexB];
			final float cx = posX == null ? model.vertexX[vertexC] : posX[vertexC];
			final float cy = posY == null ? model.getY(vertexC) : posY[vertexC];
			final float cz = posZ == null ? model.getZ(vertexC) : posZ[vertexC];

			// Edge vectors are built in (x, z, y) order, so normalY receives the z-related
			// component and normalZ the y-related one. buildMeshData writes normalZ before
			// normalY, which restores x, y, z order in the buffer.
			final float dax = ax - bx;
			final float day = az - bz;
			final float daz = ay - by;
			final float dbx = ax - cx;
			final float dby = az - cz;
			final float dbz = ay - cy;

			final float nx = day * dbz - daz * dby;
			final float ny = daz * dbx - dax * dbz;
			final float nz = dax * dby - day * dbx;

			normalX[vertexA] += nx;
			normalY[vertexA] += ny;
			normalZ[vertexA] += nz;
			normalX[vertexB] += nx;
			normalY[vertexB] += ny;
			normalZ[vertexB] += nz;
			normalX[vertexC] += nx;
			normalY[vertexC] += ny;
			normalZ[vertexC] += nz;
		}

		for (int i = 0; i < vertexCount; i++) {
			final float nx = normalX[i];
			final float ny = normalY[i];
			final float nz = normalZ[i];
			final float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			// Sums shorter than 0.000001 count as degenerate and get the upward default; a vertex
			// used only by zero-area triangles is one example.
			if (length > 0.000001F) {
				normalX[i] /= length;
				normalY[i] /= length;
				normalZ[i] /= length;
			} else {
				normalX[i] = 0F;
				normalY[i] = 1F;
				normalZ[i] = 0F;
			}
		}
	}

	/**
	 * Packs the posed arrays into a MeshData along with quarter-scale vertical bounds and radius,
	 * attachment face samples and vertex samples for the keys of model.animationCache.
	 * attachmentVertices is the same group table that applyOperation reads as face groups.
	 */
	public static MeshData buildMeshData(ModelData model, float[] posX, float[] posY, float[] posZ, float[] normalX, float[] normalY, float[] normalZ, float[] alpha, float[] bonePresence, float baseAlpha, int[][] attachmentVertices, int vertexCount) {
		// four half floats per vertex: x, y, z and inverted alpha
		final ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertexCount * 8);
		vertexBytes.order(ByteOrder.nativeOrder());
		final ShortBuffer vertexBuffer = vertexBytes.asShortBuffer();
		final ByteBuffer normalBuffer = BufferUtils.newByteBuffer(vertexCount * 4);

		float minY = 99999F;
		float maxY = -99999F;
		float maxHorizontalDistanceSq = 0F;

		for (int i = 0; i < vertexCount; i++) {
			final float x = posX[i];
			final float y = posY[i];
			final float z = posZ[i];

			vertexBuffer.put(toHalfFloat(x));
			vertexBuffer.put(toHalfFloat(y));
			vertexBuffer.put(toHalfFloat(z));
			// Alpha is stored inverted, so a vertex that no alpha op touched is written as 1.
			vertexBuffer.put(toHalfFloat(1F - alpha[i]));

			// Bounds use a quarter of each coordinate with y negated, so a vertex at y=40 gives
			// scaledY=-10. The radius is the largest distance from the vertical axis, measured in
			// x and z.
			final float scaledX = x * 0.25F;
			final float scaledZ = z * 0.25F;
			final float scaledY = -(y * 0.25F);

			if (scaledY > maxY) {
				maxY = scaledY;
			}
			if (scaledY < minY) {
				minY = scaledY;
			}

			final float horizontalDistanceSq = scaledX * scaledX + scaledZ * scaledZ;
			if (horizontalDistanceSq > maxHorizontalDistanceSq) {
				maxHorizontalDistanceSq = horizontalDistanceSq;
			}

			// Four bytes per vertex: normal x, normal z, normal y and bone presence, each clamped
			// to -1..1.
			normalBuffer.put(toByteNormalized(normalX[i]));
			normalBuffer.put(toByteNormalized(normalZ[i]));
			normalBuffer.put(toByteNormalized(normalY[i]));
			normalBuffer.put(toByteNormalized(bonePresence[i]));
		}

		((Buffer) vertexBuffer).flip();
		((Buffer) normalBuffer).flip();

		// When no vertex replaced the sentinels, for example with zero vertices, both bounds
		// become 0.
		if (minY > maxY) {
			minY = 0F;
			maxY = 0F;
		}

		final float radius = (float) Math.sqrt(maxHorizontalDistanceSq);

		FaceSample[] nodeFaceSamples = null;
		if (model != null && model.hasOverlays() && model.faceVertexA != null && model.faceVertexB != null && model.faceVertexC != null) {
			final List<ModelAttachment> attachments = model.attachments;
			if (attachments != null && !attachments.isEmpty()) {
				final ArrayList<FaceSample> samples = new ArrayList<>(attachments.size());
				for (int i = 0; i < attachments.size(); i++) {
					final ModelAttachment attachment = attachments.get(i);
					if (attachment == null) {
						continue;
					}

					// Each attachment names a face directly, or for grid attachments by row and
					// column in attachmentVertices. When the column is missing from that row, up
					// to 32 following rows are searched for one that has it. If none is found, or
					// the starting row is outside the table, the direct face id is used.
					int faceId = attachment.getDefaultId();
					if (attachment.isIndexed()) {
						int row = attachment.getRow();
						final int col = attachment.getColumn();
						if (attachmentVertices != null && row >= 0 && row < attachmentVertices.length) {
							final int[] rowVertices = attachmentVertices[row];
							if (rowVertices != null && col >= 0 && col < rowVertices.length) {
								faceId = rowVertices[col];
							} else {
								for (int rowStep = 0; rowStep < 32; rowStep++) {
									if (++row < 0 || row >= attachmentVertices.length) {
										continue;
									}
									final int[] candidate = attachmentVertices[row];
									if (candidate != null && col >= 0 && col < candidate.length) {
										faceId = candidate[col];
										break;
									}
								}
							}
						}
					}

					// Faces outside triangleCount, or with a corner outside the baked vertices,
					// produce no sample.
					if (faceId < 0 || faceId >= model.triangleCount) {
						continue;
					}

					final int vertexA = model.faceVertexA[faceId];
					final int vertexB = model.faceVertexB[faceId];
					final int vertexC = model.faceVertexC[faceId];
					if (vertexA < 0 || vertexA >= vertexCount || vertexB < 0 || vertexB >= vertexCount || vertexC < 0 || vertexC >= vertexCount) {
						continue;
					}

					// Position and alpha are corner averages, multiplied by 0.33334 rather than
					// divided by three. Corner x values 3, 6 and 9 give about 6.0001.
					samples.add(new FaceSample(faceId, (posX[vertexA] + posX[vertexB] + posX[vertexC]) * 0.33334F,
						(posY[vertexA] + posY[vertexB] + posY[vertexC]) * 0.33334F,
						(posZ[vertexA] + posZ[vertexB] + posZ[vertexC]) * 0.33334F,
						(alpha[vertexA] + alpha[vertexB] + alpha[vertexC]) * 0.33334F));
				}
				if (!samples.isEmpty()) {
					nodeFaceSamples = samples.toArray(new FaceSample[samples.size()]);
				}
			}
		}

		// Keys of model.animationCache are read as vertex ids. Each id in range yields a sample
		// read back from the half-float buffer, so it carries the quantised position and inverted
		// alpha the mesh holds, plus whether its bone presence exceeds 0.5.
		final ArrayList<VertexSample> morphSamples = new ArrayList<>();
		if (model.hasAttachments()) {
			for (Integer vertexKey : (Set<Integer>) model.animationCache.keySet()) {
				final int vertexId = vertexKey;
				if (vertexId >= 0 && vertexId < vertexCount) {
					final int bufferIndex = vertexId * 4;
					morphSamples.add(new VertexSample(vertexId, fromHalfFloat(vertexBuffer.get(bufferIndex)), fromHalfFloat(vertexBuffer.get(bufferIndex + 1)),
						fromHalfFloat(vertexBuffer.get(bufferIndex + 2)), fromHalfFloat(vertexBuffer.get(bufferIndex + 3)), bonePresence[vertexId] > 0.5F));
				}
			}
		}

		return new MeshData(vertexBuffer, normalBuffer, vertexCount, baseAlpha, minY, maxY, radius, nodeFaceSamples,
			morphSamples.isEmpty() ? null : morphSamples.toArray(new VertexSample[0]));
	}

	/**
	 * Drops all cached groups, so the next bake of each model rebuilds them.
	 */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Converts a float to half-precision bits by classifying the magnitude against thresholds from
	 * largest to smallest. Magnitudes below the lowest threshold become a signed zero.
	 */
	public static short toHalfFloat(float value) {
		final int floatBits = Float.floatToIntBits(value);
		// Holds the float's sign bit shifted down to bit 15; every return ORs it in.
		final int floatExponent = floatBits >>> 16 & 0x8000;
		final int floatMantissa = floatBits & 0x007FFFFF;
		final int signExponent = floatBits & 0x7FFFFFFF;
		// rounding bias applied before the range checks
		final int rounded = signExponent + 4096;

		// Ranges are tested on the biased value, but the bits returned by the upper branches come
		// from signExponent and floatMantissa.
		if (rounded >= 1199570944) {
			if (signExponent >= 1199570944) {
				if (rounded < 2139095040) {
					return (short) (floatExponent | 31744);
				}
				return (short) (floatExponent | 31744 | (floatMantissa & 0x007FFFFF) >>> 13);
			}
			return (short) (floatExponent | 31743);
		}
		if (rounded >= 947912704) {
			return (short) (floatExponent | signExponent - 939520000 >>> 13);
		}
		if (rounded >= 855638016) {
			final int shift = signExponent >>> 23;
			return (short) (floatExponent | (floatMantissa | 8388608) + (8388608 >>> shift - 102) >>> 126 - shift);
		}
		return (short) floatExponent;
	}

	/**
	 * Clamps to -1..1, scales by 127 and truncates toward zero in the cast, so 0.5 becomes 63 and
	 * -2 becomes -127.
	 */
	public static byte toByteNormalized(float value) {
		if (value < -1F) {
			value = -1F;
		} else if (value > 1F) {
			value = 1F;
		}
		return (byte) (value * 127F);
	}

	/**
	 * Expands half-precision bits back to a float. Zero stays a signed zero, and exponents 1..30
	 * are rebiased by adding 112, so exponent 15 becomes 127 and half bits 15360 read as 1.0.
	 * Exponent 31 takes a fixed exponent field instead.
	 */
	public static float fromHalfFloat(short halfFloat) {
		final int sign = (32768 & halfFloat) << 16;
		int exponent = (65535 & halfFloat) >>> 10 & 31;
		int mantissa = halfFloat & 1023;
		int lead;
		if (exponent == 0) {
			if (mantissa == 0) {
				return Float.intBitsToFloat(sign);
			}
			// shift the subnormal mantissa until its leading bit appears
			exponent = -1;
			while (true) {
				final int nextExponent = exponent - 1;
				mantissa <<= 1;
				if ((mantissa & 1024) != 0) {
					mantissa &= 1023;
					exponent += 113;
					break;
				}
				exponent = nextExponent;
			}
			lead = exponent << 23;
			return Float.intBitsToFloat(lead | sign | mantissa << 13);
		}
		if (exponent == 31) {
			lead = 2139095040;
		} else {
			exponent += 112;
			lead = exponent << 23;
		}
		return Float.intBitsToFloat(lead | sign | mantissa << 13);
	}
}
