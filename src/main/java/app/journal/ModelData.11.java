/*
 * Holds one model's geometry and per-frame render state, and decides whether and how it is drawn.
 * checkVisible thins out distant models by skipping them on some frame ticks. renderModel derives
 * a bounding radius, culls that sphere against the viewport, queues the model for cursor picking
 * and hands it to TerrainRenderer. projectAndSort transforms the vertices into static scratch
 * tables and rasterizes the triangles back to front. Those static tables are shared by every
 * instance, so they must be allocated before projectAndSort runs and only one model can use them
 * at a time.
 */
package app.journal;

import animation.Renderable;
import app.buffer.BufferPool;
import app.loader.OnDemandFetcher;
import app.render2.Camera;
import app.render2.SceneObjectManager;
import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import render.text.ClipRegion;
import render.text.RenderConfig;

public class ModelData extends Renderable {

	public static int centerY;
	public static boolean hidden;
	public static OnDemandFetcher renderState;
	public static int centerX;
	/**
	 * Keys of models already reported for missing geometry, so each combination of object, model,
	 * counts and carrier presence is logged once.
	 */
	public static final ConcurrentHashMap.KeySetView reportedBounds;
	/**
	 * Looked up by object id in renderModel; each entry is an int array whose first value replaces
	 * anchorX and second replaces animLength, with -1 meaning keep the current value.
	 */
	public static final BufferPool bufferPool;
	/**
	 * When false while rendering is active, renderModel submits the model before any culling or
	 * picking.
	 */
	public static boolean deferred;
	/**
	 * Triangle limit in projectAndSort: models with this many triangles or more are not drawn, and
	 * no depth bucket grows beyond it.
	 */
	public static int defaultWaterFlags;
	/**
	 * Exclusive upper bound for anchorZ, the number of depth buckets projectAndSort uses.
	 */
	public static int defaultMaxTextureSize;
	public static float[][] colorTable;
	public static float[][] normalTable;
	/**
	 * Row 0 of each table holds per-vertex projection results, indexed by vertex.
	 */
	public static float[][] depthZ;
	public static float[][] depthW;
	public static int[][] faceTable;
	public static int[][] textureV;
	public static int[][] edgeTable;
	/**
	 * Row 0 counts triangles per depth bucket; projectAndSort clears the first anchorZ entries on
	 * each call.
	 */
	public static int[][] depthBucketCounts;
	/**
	 * [0][depth] lists the triangle indices in each depth bucket and is grown by copying when
	 * full.
	 */
	public static int[][][] boneTable;
	/**
	 * Per priority slot (0 to 11), the number of triangles placed by the second sort; bucketFaces
	 * holds those triangles.
	 */
	public static int[] boneCounts;
	public static int[][] bucketFaces;
	/**
	 * Depth of each slot 10 triangle, parallel to bucketFaces[10]; animationIndices does the same
	 * for slot 11.
	 */
	public static int[] boneIndices;
	public static int[] animationIndices;
	/**
	 * Sum of depths per slot below 10, used to average slots 1 and 2, 3 and 4, and 6 and 8.
	 */
	public static int[] animationOffsets;
	/**
	 * Picking keys for models under the cursor, at most 32 and without duplicates, accessed only
	 * under its own monitor.
	 */
	public static final LinkedList freeSlots;
	public ModelData bakedCarrier;
	public float scale3;
	public int cachedBestSlot;
	public byte[] colorBytes2;
	public byte[] alphaBytes;
	public int bakedId;
	public float[] vertexScales;
	public boolean hasBakedData;
	public int maxY;
	public byte[] bakedLowBytes;
	public byte[] bakedHighBytes;
	public int bestPlane = -1;
	public float animTime = 1.0F;
	public int flags;
	public boolean visible;
	public boolean enabled;
	public int colorIndex;
	public boolean forceDraw;
	public int modelId;
	public int baseVertexCount;
	public float[] vertexX;
	public boolean loaded;
	public int vertexCount;
	public int triangleCount;
	public int[] faceVertexA;
	public int[] faceVertexB;
	public int[] faceVertexC;
	/**
	 * When present, triangles marked -1 are skipped and the sort stops at its length.
	 */
	public int[] vertexGroups;
	/**
	 * Priority slot 0 to 11 per triangle; when null, triangles are drawn purely by depth.
	 */
	public int[] attrD;
	public int[] attrF;
	public int[] altTypesB;
	/**
	 * Bounding radius used by renderModel; zero on an unloaded model means bounds still have to be
	 * computed.
	 */
	public int anchorX;
	/**
	 * Offset added to a triangle's average depth to get its bucket index.
	 */
	public int anchorY;
	public int anchorZ;

	/**
	 * Returns whether to draw this frame and stores the answer in enabled. Plane 2, a map that
	 * isn't ready, or uid -1 always draw. Otherwise the distance band decides how many ticks are
	 * skipped: 22 or more beyond the base skips 2 of every 3 ticks, then 14 skips 1 of 2, 8 skips
	 * 1 of 3, 4 skips 1 of 4, the base itself 1 of 5, and nearer never.
	 */
	public final boolean checkVisible(long uid, int x, int y, int plane) {
		if (plane == 2 || !GameClient.mapReady || uid == -1) {
			this.enabled = true;
			return true;
		}
		// Far models are skipped on some frames, the farther the more often.
		int sightRange = GameClient.hoverTarget != null || GameClient.menuOpen || !GameClient.terrain.isReady() ? -200 : 0;
		int dx = (GameClient.playerTileX - 6) >> 7;
		int dy = (GameClient.playerTileY - 6) >> 7;
		int dist = (int) Math.sqrt(Math.pow(x - dx, 2) + Math.pow(y - dy, 2));
		if (dist >= sightRange + 22) {
			if (GameClient.frameTick % 3 <= 1) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 14) {
			if (GameClient.frameTick % 2 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 8) {
			if (GameClient.frameTick % 3 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange + 4) {
			if (GameClient.frameTick % 4 == 0) {
				this.enabled = false;
				return false;
			}
		} else if (dist >= sightRange) {
			if (GameClient.frameTick % 5 == 0) {
				this.enabled = false;
				return false;
			}
		}
		this.enabled = true;
		return true;
	}

	/**
	 * Rotates the vertices with the 16-bit fixed-point sine/cosine tables of {@link RenderConfig}, projects them
	 * to screen coordinates, sorts the front-facing triangles into depth buckets by their average depth and
	 * draws them back to front through {@link #rasterizeFace(int, int)}.
	 */
	public final void projectAndSort(int screenX, int screenY, int yaw, int roll, int pitch, int originX, int originY, int originZ) {
		this.visible = false;
		int sinLookup = RenderConfig.sine[0];
		int cosLookup = RenderConfig.cosine[0];
		int sinLookup2 = RenderConfig.sine[yaw];
		int cosLookup2 = RenderConfig.cosine[yaw];
		int sinLookup3 = RenderConfig.sine[roll];
		int cosLookup3 = RenderConfig.cosine[roll];
		int sinLookup4 = RenderConfig.sine[pitch];
		int cosLookup4 = RenderConfig.cosine[pitch];
		// Origin depth after the pitch rotation; subtracting it leaves depthZ relative to the
		// model's origin.
		int lookupResult = originZ * cosLookup4 + originY * sinLookup4 >> 16;
		if (depthZ == null) {
			return;
		}
		// Each vertex is turned by roll in the x-y plane and by yaw in the x-z plane, then offset
		// by the origin and turned by pitch. Products are 16-bit fixed point, so >> 16 returns to
		// whole units.
		for (int i = 0; i < vertexCount; i++) {
			int cachedVertexX = (int) this.vertexX[i];
			int cachedVertexY = (int) getY(i);
			int cachedVertexZ = (int) getVertexScale(i);
			if (roll != 0) {
				int tmpY = cachedVertexX * cosLookup3 + cachedVertexY * sinLookup3 >> 16;
				cachedVertexY = cachedVertexY * cosLookup3 - cachedVertexX * sinLookup3 >> 16;
				cachedVertexX = tmpY;
			}
			if (yaw != 0) {
				int tmpX = cachedVertexX * cosLookup2 + cachedVertexZ * sinLookup2 >> 16;
				cachedVertexZ = cachedVertexZ * cosLookup2 - cachedVertexX * sinLookup2 >> 16;
				cachedVertexX = tmpX;
			}
			cachedVertexX += originX;
			cachedVertexY += originY;
			cachedVertexZ += originZ;
			int projectedY = cachedVertexY * cosLookup4 - cachedVertexZ * sinLookup4 >> 16;
			int depthFixed = cachedVertexZ * cosLookup4 + cachedVertexY * sinLookup4;
			float depthFraction = depthFixed / 65536.0F;
			int z = depthFixed >> 16;
			float[] depths = depthZ[0];
			// Vertices past the scratch arrays' length are not projected.
			if (i < depths.length) {
				depths[i] = z - lookupResult;
				if (this.visible) {
					depthW[0][i] = depthFraction;
				} else {
					depthW[0][i] = 200000.0F;
				}
				if (z != 0) {
					if (z == 0) {
						z = -20000;
					}
					// Perspective divide with a focal scale of 512: a vertex at x 100 and depth
					// 1024 lands 51200 / 1024 = 50 pixels right of screenX.
					colorTable[0][i] = (cachedVertexX << 9) / z + screenX;
					normalTable[0][i] = (projectedY << 9) / z + screenY;
					faceTable[0][i] = cachedVertexX;
					textureV[0][i] = projectedY;
					edgeTable[0][i] = z;
				}
			}
		}
		// Models using too many depth buckets are not drawn; models with too many triangles only
		// log their count.
		if (this.anchorZ < defaultMaxTextureSize) {
			if (this.triangleCount < defaultWaterFlags) {
				for (int i = 0; i < this.anchorZ; i++) {
					depthBucketCounts[0][i] = 0;
				}
				// First pass: every front-facing triangle goes into a bucket chosen by its average
				// relative depth plus anchorY.
				for (int i = 0; i < this.triangleCount; i++) {
					if (this.vertexGroups != null && i >= this.vertexGroups.length) {
						break;
					}
					if (this.vertexGroups != null && this.vertexGroups[i] == -1) {
						continue;
					}
					int vtx0 = this.faceVertexA[i];
					int vtx1 = this.faceVertexB[i];
					int vtx2 = this.faceVertexC[i];
					float x0 = colorTable[0][vtx0];
					float y0 = normalTable[0][vtx0];
					float x1 = colorTable[0][vtx1];
					float y1 = normalTable[0][vtx1];
					float x2 = colorTable[0][vtx2];
					float y2 = normalTable[0][vtx2];
					// Signed area of the projected triangle; a zero or negative winding culls it.
					if ((y2 - y1) * (x0 - x1) - (x2 - x1) * (y0 - y1) <= 0.0F) {
						continue;
					}
					// Example: vertex depths 10, 20 and 30 average to 20, so with anchorY 100 the
					// triangle goes to bucket 120.
					int depthIdx = (int) (depthZ[0][vtx0] + depthZ[0][vtx1] + depthZ[0][vtx2]) / 3 + this.anchorY;
					if (depthIdx >= 0) {
						int[] counts = depthBucketCounts[0];
						int nearIdx = counts[depthIdx];
						if (nearIdx >= 0) {
							if (depthBucketCounts.length <= 0 || depthIdx < 0 || depthIdx >= counts.length) {
								throw new IllegalStateException("model depth bucket is outside the prepared range: " + depthIdx + "/" + ((depthBucketCounts.length > 0) ? depthBucketCounts[0].length : 0));
							}
							int[] bucket = boneTable[0][depthIdx];
							if (nearIdx >= bucket.length) {
								if (bucket.length >= defaultWaterFlags) {
									throw new IllegalStateException("model depth bucket exceeds triangle capacity: " + bucket.length);
								}

								// Capacity doubles and never exceeds defaultWaterFlags; a bucket
								// of 4 receiving its fifth triangle grows to max(5, 8) = 8.
								bucket = Arrays.copyOf(bucket, Math.min(defaultWaterFlags, Math.max(nearIdx + 1, bucket.length * 2)));
								boneTable[0][depthIdx] = bucket;
							}
							bucket[nearIdx] = i;
							depthBucketCounts[0][depthIdx] = nearIdx + 1;
						}
					}
				}
				// Second pass: buckets are walked far to near and triangles are redistributed into
				// 12 slots by attrD, so each slot keeps far-to-near order.
				if (this.attrD != null) {
					for (int slot = 0; slot < 12; slot++) {
						boneCounts[slot] = 0;
						animationOffsets[slot] = 0;
					}
					for (int depth = this.anchorZ - 1; depth >= 0; depth--) {
						int count = depthBucketCounts[0][depth];
						if (count <= 0) continue;
						int[] bucket = boneTable[0][depth];
						int objslice = 0;
						while (objslice < count) {
							int triangle = bucket[objslice];
							if (triangle >= this.attrD.length) break;
							int objtype = this.attrD[triangle];
							int index = boneCounts[objtype]++;
							if (objtype >= bucketFaces.length) break;
							int[] bucketArray = bucketFaces[objtype];
							if (index >= bucketArray.length) break;
							bucketArray[index] = triangle;
							// Slots below 10 only add to depth sums; slots 10 and 11 record each
							// triangle's depth so they can be interleaved with the others.
							if (objtype < 10) {
								animationOffsets[objtype] += depth;
							} else if (objtype == 10) {
								boneIndices[index] = depth;
							} else {
								animationIndices[index] = depth;
							}
							objslice++;
						}
					}
					// Each average is zero when both slots are empty. Example: depth sums 300 and
					// 100 over 2 and 2 triangles give 400 / 4 = 100.
					int totalBoneFaces = boneCounts[1] > 0 || boneCounts[2] > 0 ? (animationOffsets[1] + animationOffsets[2]) / (boneCounts[1] + boneCounts[2]) : 0;
					int totalAnimationFaces = boneCounts[3] > 0 || boneCounts[4] > 0 ? (animationOffsets[3] + animationOffsets[4]) / (boneCounts[3] + boneCounts[4]) : 0;
					int localFaceDataCount = boneCounts[6] > 0 || boneCounts[8] > 0 ? (animationOffsets[6] + animationOffsets[8]) / (boneCounts[6] + boneCounts[8]) : 0;
					// Slot 10 triangles are drained first, then slot 11; -1000 marks both as
					// exhausted.
					int bucketSlot = 10;
					int[] bones = bucketFaces[bucketSlot];
					int[] faceToBoneIndices = boneIndices;
					if (boneCounts[bucketSlot] == 0) {
						bucketSlot = 11;
						bones = bucketFaces[11];
						faceToBoneIndices = animationIndices;
					}
					int nextDepth;
					if (boneCounts[bucketSlot] > 0) {
						nextDepth = faceToBoneIndices[0];
					} else {
						nextDepth = -1000;
					}
					int bucketIndex2 = 0;
					// Slots 0 to 9 are drawn in order. Before slots 0, 3 and 5, pending slot 10/11
					// triangles deeper than the matching average are drawn, which places them
					// behind the nearer groups.
					for (int i = 0; i < 10; i++) {
						while (i == 0 && nextDepth > totalBoneFaces) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							// When slot 10 runs out, drawing switches once to slot 11 and the
							// index restarts at zero.
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						while (i == 3 && nextDepth > totalAnimationFaces) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						while (i == 5 && nextDepth > localFaceDataCount) {
							this.rasterizeFace(bones[bucketIndex2++], 0);
							if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
								bucketSlot = 11;
								bones = bucketFaces[11];
								bucketIndex2 = 0;
								faceToBoneIndices = animationIndices;
							}
							if (bucketIndex2 < boneCounts[bucketSlot]) {
								nextDepth = faceToBoneIndices[bucketIndex2];
							} else {
								nextDepth = -1000;
							}
						}
						int slotCount = boneCounts[i];
						int[] slotFaces = bucketFaces[i];
						for (int face = 0; face < slotCount && face < slotFaces.length; face++) {
							this.rasterizeFace(slotFaces[face], 0);
						}
					}
					// Any slot 10/11 triangles still pending are drawn after all ten slots.
					while (nextDepth != -1000) {
						this.rasterizeFace(bones[bucketIndex2++], 0);
						if (bucketIndex2 == boneCounts[bucketSlot] && bones != bucketFaces[11]) {
							bucketSlot = 11;
							bones = bucketFaces[11];
							bucketIndex2 = 0;
							faceToBoneIndices = animationIndices;
						}
						if (bucketIndex2 < boneCounts[bucketSlot]) {
							nextDepth = faceToBoneIndices[bucketIndex2];
						} else {
							nextDepth = -1000;
						}
					}
				} else {
					// Without attrD, buckets are drawn strictly from the farthest to the nearest.
					for (int depth = this.anchorZ - 1; depth >= 0; depth--) {
						int bucketSize = depthBucketCounts[0][depth];
						if (bucketSize > 0) {
							int[] bucket = boneTable[0][depth];
							for (int objslice = 0; objslice < bucketSize && objslice < bucket.length; objslice++) {
								this.rasterizeFace(bucket[objslice], 0);
							}
						}
					}
				}
			} else {
				System.out.println("model triangle count: " + this.triangleCount + "/" + defaultWaterFlags);
			}
		}
	}

	/**
	 * Culls the model against the viewport using its bounding radius, queues it for picking when the cursor
	 * lies within its projected bounds and submits it to the terrain renderer.
	 * Clip flags: bit 0 = too close to the camera, bits 1 to 4 = beyond one of the viewport edges.
	 */
	public final void renderModel(int pitch, int yaw, int plane, int orientation, int pitchSin, int pitchCos,
			int yawSin, int yawCos, int x, int y, int z, long uid, int objectId, boolean force) {
		// forceDraw stays set once any call passes force.
		if (force) {
			this.forceDraw = true;
		}
		// Both uid bits 29 and 30 set with no object id: the radius is raised to at least 24.
		if ((int) (uid >> 29 & 3L) == 3 && objectId <= 0) {
			if (this.anchorX < 24) {
				this.anchorX = 24;
			}
		} else if (objectId > 0) {
			int[] bounds = (int[]) bufferPool.get(objectId);
			if (bounds != null) {
				if (bounds[0] != -1) {
					this.anchorX = bounds[0];
				}
				if (bounds[1] != -1) {
					this.animLength = bounds[1];
				}
			} else if (this.anchorX <= 128 || this.animLength <= 128) {
				if (this.triangleCount <= 2) {
					this.anchorX = 128;
				} else if (this.anchorX < 64) {
					this.anchorX = 64;
				}
			}
		}
		int viewCenterX = RenderConfig.centerX;
		int viewCenterY = RenderConfig.centerY;
		boundsCheck: {
			// Missing bounds are computed here. If the vertex data can't support that, the bounds
			// are copied from bakedCarrier, computing the carrier's own first where its data
			// allows. Failing both, the model is reported once and not drawn.
			if (this.anchorX == 0 && !loaded) {
				if (vertexCount > 0) {
					if (vertexX == null || baseVertexCount < vertexCount
							|| vertexX.length < baseVertexCount * 3) {
						ModelData carrier = bakedCarrier;
						if (carrier != null) {
							if (carrier.anchorX == 0 && !carrier.loaded) {
								if (carrier.vertexCount > 0) {
									if (carrier.vertexX != null
											&& carrier.baseVertexCount >= carrier.vertexCount
											&& carrier.vertexX.length >= carrier.baseVertexCount * 3) {
										carrier.computeScaledBounds(-1);
									}
								} else {
									carrier.computeScaledBounds(-1);
								}
							}
							if (carrier.anchorX > 0 || carrier.animLength > 0) {
								this.animLength = carrier.animLength;
								this.animLength = carrier.animLength;
								this.anchorX = carrier.anchorX;
								this.maxY = carrier.maxY;
								this.anchorY = carrier.anchorY;
								this.anchorZ = carrier.anchorZ;
								break boundsCheck;
							}
						}
						String reportKey = "bounds:" + objectId + ':' + modelId + ':' + vertexCount + ':' + triangleCount + ':' + (bakedCarrier != null);
						if (reportedBounds.add(reportKey)) {
							System.err.println("[Model.renderModel] skipped missing-cpu-geometry phase=bounds objectId=" + objectId + " modelId=" + modelId + " uid=" + uid + " vertices=" + vertexCount + " triangles=" + triangleCount + " verticesLen=" + baseVertexCount + " bakedCarrier=" + (bakedCarrier != null));
						}
						return;
					}
				}
				this.computeScaledBounds(-1);
			}
		}
		// Radii above 50 round down to a multiple of 50, so 137 becomes 100.
		int radius = this.anchorX;
		if (radius > 50) {
			radius = radius / 50 * 50;
		}
		int clipX = ClipRegion.halfWidth;
		int clipY = ClipRegion.halfHeight;
		// Outside large view the clip window grows by 64 on each axis.
		if (!GameClient.largeView) {
			clipX += 64;
			clipY += 64;
		}
		// Non-deferred rendering submits at once with clip flags 0 and skips both culling and
		// picking.
		if (GameClient.isRendering() && !deferred) {
			TerrainRenderer.submitTile(this, Camera.offsetX + x, Camera.offsetY + y, Camera.offsetZ + z, orientation, uid, force, 1.0F, pitch, yaw, plane, 0, objectId);
			return;
		}
		// Depth of the model centre after yaw then pitch. Adding the radius scaled by pitch gives
		// the divisor for the clip tests, and 0 becomes 1 so the division is defined.
		int rotatedZ = z * yawCos - x * yawSin >> 16;
		int depth = rotatedZ * pitchCos + y * pitchSin >> 16;
		int depthRadius = radius * pitchCos >> 16;
		int nearDepth = depth + depthRadius;
		if (nearDepth == 0) {
			nearDepth = 1;
		}
		int clipFlags;
		int onScreen;
		// At 30 or less the model counts as too close: bit 0 is set and it is not on screen.
		if (nearDepth <= 30) {
			clipFlags = 1;
			onScreen = 0;
		} else {
			clipFlags = 0;
			onScreen = 1;
		}
		int rotatedX = x * yawCos + z * yawSin >> 16;
		int shift = GameClient.projectionShift;
		// Edges are scaled by projectionShift before dividing by depth, giving screen offsets from
		// the viewport centre.
		int leftEdge = rotatedX - radius << shift;
		int screenLeft = leftEdge / nearDepth;
		if (screenLeft >= clipX) {
			clipFlags |= 2;
			onScreen = 0;
		}
		int rightEdge = rotatedX + radius << shift;
		int screenRight = rightEdge / nearDepth;
		if (screenRight <= -clipX) {
			clipFlags |= 4;
			onScreen = 0;
		}
		int rotatedY = y * pitchCos - rotatedZ * pitchSin >> 16;
		int heightRadius = radius * pitchSin >> 16;
		int bottomEdge = rotatedY + heightRadius << shift;
		int screenBottom = bottomEdge / nearDepth;
		if (screenBottom <= -clipY) {
			clipFlags |= 8;
			onScreen = 0;
		}
		// The top edge also includes animLength scaled by pitch, so a tall model stays in view
		// while its base is below the window.
		int topEdge = rotatedY - (heightRadius + (this.animLength * pitchCos >> 16)) << shift;
		int screenTop = topEdge / nearDepth;
		if (screenTop >= clipY) {
			clipFlags |= 0x10;
			onScreen = 0;
		}
		picking: {
			if (uid > 0L) {
				// farDepth is the depth minus the radius term. The edge on the side the model lies
				// toward is recomputed with it, changing the box used only for picking.
				int farDepth = depth - depthRadius;
				if (farDepth == 0) {
					farDepth = 1;
				}
				if (rotatedX > 0) {
					screenRight = rightEdge / farDepth;
				} else {
					screenLeft = leftEdge / farDepth;
				}
				if (rotatedY > 0) {
					screenBottom = bottomEdge / farDepth;
				} else {
					screenTop = topEdge / farDepth;
				}
				// Cursor position relative to the viewport centre; the box test excludes its
				// borders.
				int cursorX = centerX - viewCenterX;
				int cursorY = centerY - viewCenterY;
				boolean samePlane = GameClient.focusTarget == null || plane == GameClient.focusPlane;
				boolean underCursor = cursorX > screenLeft && cursorX < screenRight && cursorY > screenTop && cursorY < screenBottom;
				if (samePlane && underCursor && onScreen != 0 && deferred && objectId != -1 && GameClient.isRendering()) {
					DistanceKey cacheKey = new DistanceKey(uid, objectId, plane);
					// Keys whose bits 29 and 30 read 2 are not queued when their level is negative
					// or bit 50 is set.
					if ((cacheKey.getKey() >> 29 & 3L) == 2L) {
						if (cacheKey.getLevel() < 0) {
							break picking;
						}
						long key = cacheKey.getKey();
						TerrainCache cache = SceneObjectManager.terrainCache;
						if ((key >> 50 & 1L) == 1L) {
							break picking;
						}
					}
					LinkedList linkedlist = freeSlots;
					synchronized (linkedlist) {
						// contains uses equals, so duplicates are rejected only as far as
						// DistanceKey defines equality.
						if (linkedlist.size() < 32 && !linkedlist.contains(cacheKey)) {
							linkedlist.add(cacheKey);
						}
					}
				}
			}
		}
		// hidden suppresses the submission, but only after picking has had its chance to queue the
		// model.
		if (hidden) {
			return;
		}
		if (GameClient.isRendering()) {
			TerrainRenderer.submitTile(this, Camera.offsetX + x, Camera.offsetY + y, Camera.offsetZ + z, orientation, uid, force, 1.0F, pitch, yaw, plane, clipFlags, objectId);
		}
	}

	/**
	 * Throws any Throwable unchecked: the cast to the type parameter is erased, so checked
	 * exceptions pass without being declared, and the RuntimeException return type lets callers
	 * write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T {
		throw (T) throwable;
	}
}
