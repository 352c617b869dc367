/*
 * Builds ship meshes from Box and Quad primitives (deck, spar, helm, mount, segment and beacon)
 * and reads rig data from a binary stream. Each getter checks its own cache field or array slot
 * first. On the first request it builds the mesh from the layout in ShipWorld.decks and stores it,
 * so later calls return the same instance. getMountMesh and placeAtMount depend on getMount, which
 * samples the hull mesh for non-fixed mounts. readRig is static; it validates counts, mast pivots,
 * face tags and damage codes and throws IOException naming the model id.
 */
package app.model;

import app.base.Utils;
import app.journal.ModelData;
import curve.Easing;
import rig.RigData;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The cache arrays are final, but every slot starts null and is filled on first request; a null
 * result is never stored, so it is rebuilt on the next call.
 */
public final class AircraftModels {
	public ModelData primaryMesh;
	public ModelData beaconMesh;
	public ModelData secondaryMesh;
	public int meshRevision;
	public ModelData sparMesh;
	public final ModelData[] baseMeshes = new ModelData[8];
	public final ModelData[][][] variantGrid;
	/**
	 * Indexed as [type][level][aft << 2 | fore], as filled by getSegmentMesh.
	 */
	public final ModelData[][][] segmentMeshes;
	public final ModelData[][] pairMeshes;
	public final ModelData[] typeMeshes;
	public final ModelData[] altTypeMeshes;
	public final ModelData[][] levelMeshes;
	public final ModelData[] helmMeshes;
	public final ModelData[] detailMeshes;
	public final ModelData[] trimMeshes;
	public final ModelData[] fittingMeshes;
	public final ModelData[] overlayMeshes;
	/**
	 * Indexed as [fixed ? 1 : 0][type][slot][variant].
	 */
	public final ModelData[][][][] mountMeshes;
	/**
	 * Indexed as [fixed ? 1 : 0][type][slot], holding mount frames built by getMount.
	 */
	public final Mount[][][] mounts;
	/**
	 * Indexed by deck type, filled by getDeckMesh.
	 */
	public final ModelData[] deckMeshes;

	/**
	 * Stream order is fixed: face count, part count, then eight floats per part, then twelve hinge
	 * floats and face tags, then damage bytes; hinge and damage are present only from version 3.
	 * Reading out of this order misaligns every later field.
	 */
	public static RigData readRig(DataInputStream stream, int modelId, int version) throws IOException {
		int faceCount = stream.readInt();
		int partCount = stream.readUnsignedByte();
		// Counts are checked before any allocation, which caps the part arrays at 96 floats and
		// the face arrays at 65535 bytes.
		if (faceCount < 1 || faceCount > 65535 || partCount < 1 || partCount > 24) {
			throw new IOException(Utils.concat("Rig limits for sailing model ", modelId));
		}
		// Each part fills four consecutive floats: offset 2 holds the pivot and offset 3 holds the
		// kind.
		int valueCount = partCount * 4;
		float[] partData = new float[valueCount];
		float[] partInfo = new float[valueCount];
		for (int part = 0; part < partCount; part++) {
			for (int k = 0; k < 4; k++) {
				partData[part * 4 + k] = stream.readFloat();
			}
			for (int k = 0; k < 4; k++) {
				partInfo[part * 4 + k] = stream.readFloat();
			}
		}
		// All main masts must share a single pivot.
		float mainPivot = Float.NaN;
		for (int base = 0; base < valueCount; base += 4) {
			int kindIndex = base + 3;
			float kind = partData[kindIndex];
			// A mast is main when its partInfo kind slot is not at most 0.5, so a NaN flag also
			// counts as main.
			if ((kind == 1.0F || kind == 2.0F) && !(partInfo[kindIndex] <= 0.5F)) {
				float pivot = partData[base + 2];
				// mainPivot stays NaN until the first main mast is found, so the comparison is
				// skipped for it; a second main mast at another pivot throws.
				if (!Float.isFinite(pivot) || Float.isFinite(mainPivot) && mainPivot != pivot) {
					throw new IOException(Utils.concat("Main mast pivot for sailing model ", modelId));
				}
				mainPivot = pivot;
			}
		}
		if (!Float.isFinite(mainPivot)) {
			throw new IOException(Utils.concat("Missing main mast for sailing model ", modelId));
		}
		// Classify every mast against the main pivot: 0 on it, 1 below it, 2 above it.
		for (int base = 0; base < valueCount; base += 4) {
			int kindIndex = base + 3;
			float kind = partData[kindIndex];
			if (kind == 1.0F || kind == 2.0F) {
				float pivot = partData[base + 2];
				if (!Float.isFinite(pivot)) {
					throw new IOException(Utils.concat("Mast pivot for sailing model ", modelId));
				}
				partInfo[kindIndex] = pivot == mainPivot ? 0.0F : pivot < mainPivot ? 1.0F : 2.0F;
			}
		}
		float[] hinge;
		// Older versions yield a null hinge, which is passed to RigData unchanged.
		if (version >= 3) {
			hinge = new float[12];
			for (int k = 0; k < 12; k++) {
				float value = stream.readFloat();
				if (!Float.isFinite(value)) {
					throw new IOException(Utils.concat("Mast hinge for sailing model ", modelId));
				}
				hinge[k] = value;
			}
		} else {
			hinge = null;
		}
		byte[] faceTags = new byte[faceCount];
		stream.readFully(faceTags);
		for (int face = 0; face < faceCount; face++) {
			byte tag = faceTags[face];
			// Allowed tags run from 0 to partCount inclusive, so there is one more valid tag than
			// there are parts.
			if (tag < 0 || tag > partCount) {
				throw new IOException(Utils.concat("Rig face tag for sailing model ", modelId));
			}
		}
		byte[] faceDamage;
		if (version >= 3) {
			faceDamage = new byte[faceCount];
			stream.readFully(faceDamage);
			for (int face = 0; face < faceCount; face++) {
				byte damage = faceDamage[face];
				// The high nibble is the group and the low nibble the code. Zero is always
				// accepted. Codes 1 to 7 are accepted only in groups 0 to 2, codes 8, 9 and 12
				// only in group 3, and codes 10 and 11 only in group 4. So 0x4A passes, while 0x28
				// fails.
				int group = (damage & 0xff) >>> 4;
				int code = damage & 0xf;
				if (damage != 0 && !(code >= 1 && code <= 7 && group < 3)
						&& !((code == 8 || code == 9 || code == 12) && group == 3)
						&& !((code == 10 || code == 11) && group == 4)) {
					throw new IOException(Utils.concat("Fitting damage face for sailing model ", modelId));
				}
			}
		} else {
			faceDamage = null;
		}
		return new RigData(modelId, faceTags, partData, partInfo, faceDamage, hinge);
	}

	public static int damageStage(boolean destroyed, float damage) {
		// Negative damage clamps to 0 and there is no upper clamp. Damage 0.5 gives round(2.5) =
		// 3, 1.0 gives 5 and 2.0 gives 10, while destroyed always gives 6.
		return destroyed ? 6 : Math.round(Math.max(0.0F, damage) * 5.0F);
	}

	// Adds quads fanning out from a point between the first and the opposite outline point.
	public static void addFan(ArrayList list, float[][] outline, int color, boolean flag) {
		// Each quad uses points k, k + 1 and k + 2, wrapping at the end, so the outline needs an
		// even number of points. Eight points give four quads, the last closing on outline[0]. The
		// centre's x is the midpoint of the first and middle points; its y and z come from the
		// first point.
		float[] first = outline[0];
		float[] center = {(first[0] + outline[outline.length / 2][0]) * 0.5F, first[1], first[2]};
		for (int k = 0; k < outline.length; k += 2) {
			list.add(new Quad(center, outline[k], outline[k + 1], outline[(k + 2) % outline.length], color, flag));
		}
	}

	public static long packKey(int low, int middle, int high) {
		// low is masked to its 32 bits, middle is shifted to bit 32 and high to bit 48, and 0x7d
		// is ORed into the top byte. middle and high are not masked, so their set bits can
		// overlap.
		return (long) middle << 32 | ((long) high << 48 | 0x7d00000000000000L) | low & 0xffffffffL;
	}

	public static float[][] finOutline(float x, float yStart, float yEnd, float z, float height) {
		// yMid lies 42 percent of the way from yStart to yEnd; with start 0 and end 1 it is 0.42.
		// The four points are the start at z, a peak at z + height, the end a quarter height
		// below, and a back point 0.66 height below.
		float yMid = 0.42F * yEnd + 0.58F * yStart;
		return new float[][]{{x, yStart, z}, {x, yMid, z + height}, {x, yEnd, z - 0.25F * height},
				{x, yMid, z - height * 0.66F}};
	}

	public static float centerY(ShipLayout layout) {
		double[] bounds = layout.bounds;
		return (float) ((bounds[2] + bounds[3]) * 0.5);
	}

	public static float waveOffset(double time, int phase, int mode) {
		float wave;
		float offset;
		if (mode == 2) {
			wave = (float) Math.sin(time * 6.0 + phase) * 0.08F;
			offset = 0.23F;
		} else if (mode == 3) {
			wave = (float) Math.sin(time * 8.0 + phase) * 0.14F;
			offset = 0.55F;
		} else if (mode == 4) {
			return 0.0F;
		} else {
			wave = (float) Math.sin(time * 3.4 + phase) * 0.09F;
			offset = -0.12F;
		}
		return wave + offset;
	}

	public final ModelData getDeckMesh(int type) {
		// Length comes from bounds[1] inset by 0.059; width comes from the bounds[2]..bounds[3]
		// extent, halved and inset by 0.061.
		ModelData[] cache = deckMeshes;
		ModelData cached = cache[type];
		if (cached != null) {
			return cached;
		}
		double[] bounds = ShipWorld.decks[type].bounds;
		float halfLength = (float) bounds[1] - 0.059F;
		float halfWidth = (float) (bounds[3] - bounds[2]) * 0.5F - 0.061F;
		ArrayList list = new ArrayList();
		// y0 steps through -1, -0.5, 0 and 0.5 times halfWidth, so the four strips tile the full
		// width from -halfWidth to +halfWidth.
		for (int strip = 0; strip < 4; strip++) {
			float y0 = (strip * 0.5F - 1.0F) * halfWidth;
			float y1 = ((strip + 1) * 0.5F - 1.0F) * halfWidth;
			float back = -halfLength;
			list.add(new Quad(new float[]{back, y0, 0.0F}, new float[]{halfLength, y0, 0.0F},
					new float[]{halfLength, y1, 0.0F}, new float[]{back, y1, 0.0F}, strip * 2 + 36146, true));
		}
		// Six marks form two rows of three: mark % 3 picks the column and mark / 3 the row. Each
		// sits 0.007 above the deck plane.
		for (int mark = 0; mark < 6; mark++) {
			float column = mark % 3;
			float x = (0.63F * column - 0.68F) * halfLength;
			float y = (column * 0.22F - 0.22F) * halfWidth + (mark / 3 * 0.91F - 0.45F) * halfWidth;
			float length = Easing.blend(column, 0.05F, 0.31F, halfLength);
			list.add(new Quad(new float[]{x, y, 0.007F}, new float[]{0.39F * length + x, y + 0.037F, 0.007F},
					new float[]{x + length, y + 0.054F, 0.007F}, new float[]{length * 0.42F + x, y + 0.011F, 0.007F},
					mark + 35793, true));
		}
		ModelData mesh = createMesh(Collections.emptyList(), list);
		// Because the strips are added to the list first, they come before the marks; faces below
		// index 8 get layer 70 and the rest 145.
		mesh.faceLayers = new int[mesh.faceCount];
		for (int face = 0; face < mesh.faceCount; face++) {
			mesh.faceLayers[face] = face < 8 ? 70 : 145;
		}
		cache[type] = mesh;
		return mesh;
	}

	public final ModelData getSparMesh() {
		// Two unit-length boxes along y, built once and kept in sparMesh.
		if (sparMesh == null) {
			ArrayList list = new ArrayList();
			list.add(new Box(0.0F, 0.0F, -0.025F, 0.052F, 1.0F, 0.05F, 9916));
			list.add(new Box(0.01F, 0.0F, 0.008F, 0.029F, 1.0F, 0.018F, 11214));
			sparMesh = meshFromBoxes(list);
		}
		return sparMesh;
	}

	public final ModelData getHelmMesh(int type) {
		ModelData[] cache = helmMeshes;
		ModelData cached = cache[type];
		if (cached != null) {
			return cached;
		}
		ShipLayout layout = ShipWorld.decks[type];
		// Hull class 1 sets the wheel a little further along the span and later shrinks the whole
		// helm.
		boolean small = ShipWorld.hullClass(type) == 1;
		float y = (float) layout.span * (small ? 0.448F : 0.433F);
		float z = (float) layout.heightAt(0.0, y);
		ArrayList list = new ArrayList();
		list.add(new Box(0.0F, y, z, 0.72F, 0.48F, 0.095F, 9373));
		float[] sides = {-0.28F, 0.28F};
		for (int s = 0; s < 2; s++) {
			float x = sides[s];
			list.add(new Box(x, y, z + 0.08F, 0.11F, 0.32F, 0.44F, 9373));
			list.add(new Box(x, y, z + 0.21F, 0.15F, 0.34F, 0.21F, 91));
			list.add(new Box(x, y, z + 0.31F, 0.18F, 0.11F, 0.11F, 11214));
		}
		list.add(new Box(0.0F, y, z + 0.317F, 0.82F, 0.095F, 0.095F, 91));
		// Wheel spokes.
		for (int spoke = 0; spoke < 8; spoke++) {
			float angle = (float) (spoke * Math.PI / 4.0);
			double radians = angle;
			float dy = (float) Math.sin(radians) * 0.13F;
			float dz = (float) Math.cos(radians) * 0.13F;
			list.add(new Box(0.0F, y + dy, 0.35F + z + dz, 0.46F, 0.112F, 0.06F, spoke % 2 == 0 ? 9916 : 11214,
					0.0F, -angle, 0.0F));
		}
		list.add(new Box(-0.43F, y, z + 0.34F, 0.055F, 0.06F, 0.28F, 91, 0.0F, -0.3F, 0.0F));
		list.add(new Box(-0.5F, y - 0.03F, z + 0.58F, 0.2F, 0.081F, 0.084F, 9373));
		// Every box added so far is scaled by 0.59: x about 0, and y and z about the helm point.
		// The stand added below is not scaled.
		if (small) {
			for (int k = 0; k < list.size(); k++) {
				Box box = (Box) list.get(k);
				list.set(k,
						new Box(box.x * 0.59F, Utils.scaleAbout(box.y, y, 0.59F, y), Utils.scaleAbout(box.z, z, 0.59F, z),
								box.sizeX * 0.59F, box.sizeY * 0.59F, box.sizeZ * 0.59F, box.color, box.rotX, box.rotY,
								box.rotZ));
			}
		}
		// The stand has its own span fraction and samples its own deck height.
		float standY = (float) layout.span * 0.465F;
		float standZ = (float) layout.heightAt(0.0, standY);
		list.add(new Box(0.0F, standY, standZ, 0.25F, 0.22F, 0.34F, 9373));
		list.add(new Box(0.0F, standY, standZ + 0.29F, 0.3F, 0.26F, 0.09F, 11214));
		return cache[type] = meshFromBoxes(list);
	}

	public final ModelData getMountMesh(int type, int slot, int variant, boolean fixed) {
		ModelData[] cache = mountMeshes[fixed ? 1 : 0][type][slot];
		ModelData cached = cache[variant];
		if (cached != null) {
			return cached;
		}
		Mount mount = getMount(type, slot, fixed);
		ModelData mesh;
		// A missing mount returns null without caching it.
		if (mount == null) {
			mesh = null;
		} else {
			float scale = ShipWorld.hullClass(type) == 4 ? 1.37F : 1.0F;
			ArrayList list = new ArrayList();
			// Variant 0 builds three plank rows; the middle row has full width and the outer rows
			// 87 percent. Fixed mounts use a constant row step instead of a scaled one.
			if (variant == 0) {
				float halfWidth = scale * 0.3F;
				float step = fixed ? 0.084F : scale * 0.11F;
				for (int row = 0; row < 3; row++) {
					// For rows 0 to 2, y0 is -1.5, -0.5 and 0.5 times step, and each row stops
					// 0.009 short of the next.
					float y0 = (row - 1.5F) * step;
					float half = halfWidth * (row == 1 ? 1.0F : 0.87F);
					float y1 = y0 + step - 0.009F;
					list.add(mount.quad(-half, half, y0, y0, y1, y1, 0.03F, row * 4 + 8361));
					for (int side = -1; side <= 1; side += 2) {
						float x = (half - 0.042F) * side;
						float yA = 0.4F * step + y0;
						float yB = 0.73F * step + y0;
						list.add(mount.quad(x - 0.013F, x + 0.013F, yA, yA, yB, yB, 0.042F, 91));
					}
				}
				if (fixed) {
					list.add(mount.panel(-halfWidth, halfWidth, -0.08F, 0.024F, 0.209F, 8368));
					for (int side = -1; side <= 1; side += 2) {
						float x = (halfWidth - 0.06F) * side;
						list.add(mount.panel(x - 0.019F, x + 0.019F, -0.044F, -0.009F, 0.216F, 91));
					}
				}
			} else {
				// The profile index wraps, so segment 3 runs from profile[3] back to profile[0].
				// x0 steps through -1, -0.5, 0 and 0.5 times width, so the segments span -width to
				// +width.
				float count = variant;
				float width = Easing.blend(count, 0.049F, 0.17F, scale);
				float depth = fixed ? count * 0.023F + 0.055F : Easing.blend(count, 0.032F, 0.062F, scale);
				float[] profile = {0.11F, 0.53F, 0.83F, 0.36F};
				for (int seg = 0; seg < 4; seg++) {
					float segment = seg;
					float x0 = (segment * 0.5F - 1.0F) * width;
					float depth0 = depth * profile[seg];
					float depth1 = depth * profile[(seg + 1) % 4];
					float back1 = -depth1;
					float back0 = -depth0;
					float x1 = 0.5F * width + x0;
					list.add(mount.quad(x0, x1, back0, back1, depth0, depth1, segment * 0.002F + 0.024F, seg * 2 + 5643));
					list.add(mount.quad(x0, x1, depth0, depth1, depth0 + 0.037F, depth1 + 0.027F, 0.032F, seg * 4 + 8334));
					list.add(mount.quad(x0, x1, back0 - 0.027F, back1 - 0.042F, back0, back1, 0.034F, 8334 - seg * 3));
				}
				if (fixed) {
					// Fixed mounts add one panel and one slanted quad for each unit of variant.
					for (int k = 0; k < variant; k++) {
						float x = Utils.stride(k, width, 0.56F, -width);
						list.add(mount.panel(x, width * 0.44F + x, -0.076F, 0.017F, 0.21F, k * 4 + 8327));
					}
					list.add(mount.panel(-width * 0.58F, width * 0.64F, -0.054F, 0.027F, 0.217F, 5643));
					for (int k = 0; k < variant; k++) {
						// With variant 3, x is -0.074, 0 and 0.074, and the top rises by 0.078 per
						// step.
						float x = (k - 1) * 0.074F;
						float top = k * 0.078F + 0.35F;
						list.add(new Quad(mount.point(x - 0.018F, -0.016F, 0.038F), mount.point(0.016F + x, -0.022F, 0.038F),
								mount.point(0.044F + x, -0.19F, top), mount.point(x + 0.007F, -0.183F, top), k * 4 + 35793,
								true));
					}
				}
			}
			mesh = createMesh(Collections.emptyList(), list);
			cache[variant] = mesh;
		}
		return mesh;
	}

	public final boolean placeAtMount(ShipWorld world, ShipState state, int slot, boolean fixed, float[] out) {
		// The ship's kind serves as the layout type. When there is no mount, the method returns
		// false and leaves out untouched.
		Mount mount = getMount(state.kind, slot, fixed);
		if (mount == null) {
			return false;
		}
		toWorld(world, state, mount.x, mount.y, mount.z, out);
		return true;
	}

	public final Mount getMount(int type, int slot, boolean fixed) {
		ShipLayout layout = ShipWorld.decks[type];
		// Slots 0 to 2 lie on side -1 and higher slots on side +1.
		int side = slot < 3 ? -1 : 1;
		Mount[] cache = mounts[fixed ? 1 : 0][type];
		Mount cached = cache[slot];
		if (cached != null) {
			return cached;
		}
		// Fixed mounts need no hull: they sit at height 0.245 with zero slopes and take -side as
		// their last value.
		if (fixed) {
			return cache[slot] = new Mount(ShipWorld.slotX(layout, slot), ShipWorld.slotY(layout, slot), 0.245F, 0.0F,
					0.0F, -side);
		}
		ModelData hull = getHullMesh(type, false);
		if (hull == null) {
			return null;
		}
		// slot % 3 gives -1, 0 or 1 thirds of the span, so slots 0 and 3 share the same y on
		// opposite sides.
		float y = (float) (slot % 3 - 1) * (float) layout.span / 3.0F;
		float z = type < 2 ? -0.22F : -0.53F;
		float surface = surfaceHeight(hull, y, z, side);
		// A non-finite sample returns null without caching, so the hull is sampled again on the
		// next request.
		if (!Float.isFinite(surface)) {
			return null;
		}
		// Sample the hull slightly further along each axis to get its slope.
		float surfaceAlongY = surfaceHeight(hull, y + 0.08F, z, side);
		float surfaceAlongZ = surfaceHeight(hull, y, z + 0.08F, side);
		// The surface point is pushed 0.026 outward toward the mount's side. Each slope is a
		// difference over 0.08; for example, surfaces of 1.0 and 1.02 give 0.25. A non-finite
		// neighbour gives slope 0.
		return cache[slot] = new Mount(side * 0.026F + surface, y, z,
				Float.isFinite(surfaceAlongY) ? (surfaceAlongY - surface) / 0.08F : 0.0F,
				Float.isFinite(surfaceAlongZ) ? (surfaceAlongZ - surface) / 0.08F : 0.0F, side);
	}

	public final ModelData getSegmentMesh(int type, int level, int fore, int aft) {
		// This case bypasses the range check below and is served from the base segment cache.
		if (fore == 0 && aft == 0) {
			return getBaseSegmentMesh(type, 5, level);
		}
		// Since fore + aft is at most level, which is at most 3, each fits in two bits and the
		// slot stays below 16; fore 1 and aft 2 give slot 9. Input out of range returns null.
		if (level >= 0 && level <= 3 && fore >= 0 && aft >= 0 && fore + aft <= level && type >= 0 && type < 4) {
			int slot = aft << 2 | fore;
			ModelData[] row = segmentMeshes[type][level];
			if (row[slot] == null) {
				row[slot] = buildSegmentMesh(ShipWorld.decks[type], 5, level, fore, aft);
			}
			return row[slot];
		}
		return null;
	}

	public final ModelData getBeaconMesh() {
		ModelData cached = beaconMesh;
		if (cached != null) {
			return cached;
		}
		ArrayList boxes = new ArrayList();
		ArrayList quads = new ArrayList();
		// The rings are indexed as eight points, wrapping with & 7.
		float[][] bottom = polygonRing(0.0F, 0.0F, -0.72F, 0.54F, 0.54F, 8);
		float[][] middle = polygonRing(0.0F, 0.0F, 0.1F, 0.47F, 0.47F, 8);
		float[][] top = polygonRing(0.0F, 0.0F, 0.23F, 0.39F, 0.39F, 8);
		float[] topCenter = {0.0F, 0.0F, 0.23F};
		for (int k = 0; k < 8; k++) {
			int next = (k + 1) & 7;
			int color = k % 3 == 0 ? 38019 : 38030;
			quads.add(new Quad(bottom[k], bottom[next], middle[next], middle[k], color, true));
			quads.add(new Quad(middle[k], middle[next], top[next], top[k], color + 8, true));
			// Each even k adds a cap quad from the centre over three consecutive top points, so
			// four quads cover the top.
			if ((k & 1) == 0) {
				quads.add(new Quad(topCenter, top[k], top[next], top[(k + 2) & 7], 38042, true));
			}
		}
		boxes.add(new Box(0.0F, 0.0F, 0.17F, 0.35F, 0.36F, 0.14F, 91, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.24F, 0.26F, 0.28F, 0.53F, 7098, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.42F, 0.279F, 0.292F, 0.096F, 2486, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.642F, 0.335F, 0.34F, 0.102F, 11214, 0.785F, 0.0F, 0.0F));
		boxes.add(new Box(0.0F, 0.0F, 0.718F, 0.28F, 0.22F, 0.12F, 91));
		// Ring of beams on top.
		for (int k = 0; k < 8; k++) {
			// Beam ends lie on a circle of radius 0.212 in the xz plane centred at z 0.99. Each
			// beam joins neighbouring points, and the first four use one colour, the rest another.
			double angle0 = k * Math.PI / 4.0;
			double angle1 = (k + 1) * Math.PI / 4.0;
			float x0 = (float) Math.cos(angle0) * 0.212F;
			float x1 = (float) Math.cos(angle1) * 0.212F;
			addBeam(boxes, x0, 0.0F, (float) Math.sin(angle0) * 0.212F + 0.99F, x1, 0.0F,
					(float) Math.sin(angle1) * 0.212F + 0.99F, 0.06F, k < 4 ? 11214 : 91);
		}
		return beaconMesh = createMesh(boxes, quads);
	}
}
