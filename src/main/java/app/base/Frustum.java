/*
 * Carries one of several record shapes, chosen by constructor: up to seven clip planes, a parsed
 * state of slots and items, an MFA resume token, a draft slot, or a Rect with labels. version,
 * data and extra mean different things per shape, and each method casts them to the shape it
 * expects, so a call on the wrong shape throws ClassCastException. For planes, the no-argument
 * constructor allocates storage, update fills it from a matrix, and isVisible, overlaps and
 * distance read it. parseState and parseSlots build shapes from delimited text and return null on
 * any bad field.
 */
package app.base;

import com.badlogic.gdx.math.Matrix4;

import app.journal.CharFilter;
import app.journal.JournalHelper;
import app.journal.WidgetFactory;
import app.journal.ModelBuffer;
import app.journal.StoredItem;
import app.journal.Widget;
import app.ui.Rect;

import com.alrevia.obmedex.client.model.definition.IdentityKit;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.render.terrain.BoundingBox;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Frustum {

	/**
	 * For planes this is the count of active planes (0, 6 or 7) set by update; other shapes keep a
	 * revision, client version or item id here.
	 */
	public int version;

	public final Object data;

	public final Serializable extra;

	public Frustum(int version, Object data, Serializable extra) {
		this.version = version;
		this.data = data;
		this.extra = extra;
	}

	/**
	 * Throws IllegalArgumentException for a null token, a token outside 32 to 256 characters, or a
	 * non-positive version.
	 */
	public Frustum(final int version, final String mFA_RESUME_TOKEN, final UUID mfA_RESUME_SUBJECT) {
		this.data = mfA_RESUME_SUBJECT;
		if (mFA_RESUME_TOKEN == null || mFA_RESUME_TOKEN.length() < 32 || mFA_RESUME_TOKEN.length() > 256) {
			throw new IllegalArgumentException("invalid MFA resume token");
		}
		if (version <= 0x0) {
		throw new IllegalArgumentException("invalid client version");
	}
		this.extra = mFA_RESUME_TOKEN;
		this.version = version;
		}

	/**
	 * Storage for seven planes of four coefficients each: data holds the plane equations and extra
	 * the matching magnitudes that scale tolerances. version stays 0 until update runs, so a fresh
	 * instance tests no planes.
	 */
	public Frustum() {
		this.data = new double[4 * 7];
		this.extra = new double[4 * 7];
	}

	public Frustum(Rect rect, final int rev, final String[] values) {
		this.data = rect;
		this.version = rev;
		this.extra = values;
		
	}

	public static String[] getExtras(final Frustum frustum) {
		return (String[]) frustum.extra;
	}

	public static Rect getData(final Frustum rect) {
		return (Rect) rect.data;
	}

	/**
	 * Needs exactly 26 '|' fields: a positive revision, three accessory ids, then 22 item records.
	 * The -1 split limit keeps trailing empty fields, so the count stays exact. Example:
	 * "3|0|-1|5|..." gives revision 3 and slots {0, -1, 5}. Any malformed number, including a
	 * 19-digit value past the long range, gives null instead of an exception.
	 */
	public static Frustum parseState(final String data) {
		if (data == null || data.length() > 2000 || "0".equals(data)) {
			return null;
		}

		final String[] parts = data.split("\\|", -1);
		final int[] accessorySlots = new int[3];
		final StoredItem[] items = new StoredItem[22];
		if (parts.length != 26) {
			return null;
		}

		try {
			final int revision = Integer.parseInt(parts[0]);
			if (revision <= 0) {
				return null;
			}

			final Set<Integer> entityIds = new HashSet<>();
			for (int i = 0, partIndex = 0x1; i < accessorySlots.length; i++, partIndex++) {
				final int entityId = Integer.parseInt(parts[partIndex]);
				// Ids run from -1 to 31. -1 marks an empty slot and may repeat, while non-negative
				// ids must be distinct, and at least one must be set.
				if (entityId < -1 || entityId >= 32
						|| entityId >= 0 && !entityIds.add(Integer.valueOf(entityId))) {
					return null;
				}
				accessorySlots[i] = entityId;
			}
			if (entityIds.isEmpty()) {
				return null;
			}

			String previousRowLabel = "";
			java.util.Set<Integer> seenEntityIds = new java.util.HashSet<>();
			for (int i = 0, partIndex = 0x4; i < items.length; i++, partIndex++) {
				final String[] itemParts = parts[partIndex].split(",", -1);
				if (itemParts.length != 4 || !itemParts[1].matches("[0-9]{1,19}")
						|| !"1".equals(itemParts[2]) && !"0".equals(itemParts[2])) {
					return null;
				}
				final String rowLabel = itemParts[3];
				// Labels must rise strictly, ignoring case, which also rejects duplicate labels.
				if (!rowLabel.matches("[A-Za-z0-9][A-Za-z0-9 &'()/.+-]{0,47}")
						|| previousRowLabel.compareToIgnoreCase(rowLabel) >= 0) {
					return null;
				}
				final int entityId = Integer.parseInt(itemParts[0]);
				final int identityKitSlot = IdentityKit.getSlot(entityId);
				// Item ids must lie in 1..65534, be unique, and map to an IdentityKit slot below
				// SLOT_LIMIT.
				if (entityId <= 0 || entityId >= 65535
						|| identityKitSlot >= IdentityKit.SLOT_LIMIT
						|| !seenEntityIds.add(Integer.valueOf(entityId))) {
					return null;
				}
				items[i] = new StoredItem(entityId, Long.parseLong(itemParts[1]),
						"1".equals(itemParts[2]), rowLabel);
				previousRowLabel = rowLabel;
			}
			return new Frustum(revision, accessorySlots, items);
		} catch (final NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * A label passes when it fits maxLength, is not blank after trimming, and every char passes
	 * CharFilter(0x2).
	 */
	public static boolean isValidLabel(final String label, final int maxLength) {
		return label.length() <= maxLength && !label.trim().isEmpty()
				&& label.chars().allMatch(new CharFilter(0x2));
	}

	/**
	 * Needs exactly 32 comma fields, with '-' marking an empty slot; each filled slot has five '~'
	 * fields. One bad slot rejects the whole string, and if every slot is empty the result is also
	 * null. The item id becomes version, a ModelBuffer becomes data, and the last field becomes
	 * extra.
	 */
	public static Frustum[] parseSlots(final String data) {
		if (data == null || data.length() > 4736) {
			return null;
		}

		final String[] split = data.split(",", -1);
		if (split.length != 32) {
			return null;
		}
		final Frustum[] draftSlots = new Frustum[split.length];
		boolean hasDraft = false;
		try {
			for (int i = 0; i < split.length; i++) {
				if ("-".equals(split[i])) {
					continue;
				}
				final String[] parts = split[i].split("~", -1);
				if (parts.length != 5 || !isValidLabel(parts[3], 0x30) || !isValidLabel(parts[4], 0x50)) {
					return null;
				}
				final int entityId = Integer.parseInt(parts[0]);
				final int art = Integer.parseInt(parts[1]);
				final int colors = Integer.parseInt(parts[2]);
				if (entityId <= 0 || entityId >= 65535 || art <= 0 || art >= 16384 || colors <= 0
						|| colors >= 16384 || ItemDefinition.lookup(entityId, true) == null) {
					return null;
				}
				draftSlots[i] = new Frustum(entityId, new ModelBuffer(art, colors, 0, parts[3]), parts[4]);
				hasDraft = true;
			}
			return hasDraft ? draftSlots : null;
		} catch (final NumberFormatException ignored) {
			return null;
		}
	}

	/**
	 * Needs at least the six base planes. The distances to planes 0x10 and 0x14 must both be
	 * positive, and the second must exceed offsetZ divided by their mean plus 104. Example: 10 and
	 * 20 with offsetZ 30 give 30 / 119 ≈ 0.25, so 20 passes.
	 */
	public boolean isVisible(final BoundingBox pivot, final float offsetX, final float offsetY,
			final float offsetZ) {
		if (pivot == null || version < 6) {
			return false;
		}

		final double viewDistance = distance(0x10, pivot, offsetX, offsetY);
		final double farDistance = distance(0x14, pivot, offsetX, offsetY);
		return !(viewDistance <= 0
				|| farDistance <= 0)
				&& farDistance > offsetZ / ((viewDistance + farDistance) * 0.5 + 104.0);
	}

	/**
	 * Returns true once the box lies wholly on the negative side of one active plane beyond a
	 * small tolerance, else false, including when version is 0. Example: plane (1,0,0,0) with
	 * magnitudes (1,0,0,0) and a box at x = -5 with halfX 2: value + extent = -3, projectedRadius
	 * = 8, and -3 < -8e-5, so true.
	 */
	public boolean overlaps(final BoundingBox bounds, final float ambientOffsetX, final float ambientOffsetY,
			final float ambientOffsetZ) {
		if (bounds == null) {
			return false;
		}

		final double centerX = bounds.centerX + ambientOffsetX;
		final double centerY = bounds.centerY + ambientOffsetY;
		final double axleZ = bounds.centerZ + ambientOffsetZ;
		final double projectedRadiusX = Math.abs(bounds.centerX) + Math.abs(ambientOffsetX) + bounds.halfX;
		final double projectedRadiusY = Math.abs(bounds.centerY) + Math.abs(ambientOffsetY) + bounds.halfY;
		final double projectedRadiusZ = Math.abs(bounds.centerZ) + Math.abs(ambientOffsetZ) + bounds.halfZ;
		final double epsilon = -1.0E-5;

		for (int slot = 0; slot < version * 4; slot += 4) {
			final double value = ((double[]) data)[slot] * centerX + ((double[]) data)[slot + 1] * centerY
					+ ((double[]) data)[slot + 2] * axleZ + ((double[]) data)[slot + 3];
			final double extent = Math.abs(((double[]) data)[slot]) * bounds.halfX
					+ Math.abs(((double[]) data)[slot + 1]) * bounds.halfY
					+ Math.abs(((double[]) data)[slot + 2]) * bounds.halfZ;
			if (value + extent < 0) {
				final double projectedRadius = ((double[]) extra)[slot] * projectedRadiusX
						+ ((double[]) extra)[slot + 1] * projectedRadiusY
						+ ((double[]) extra)[slot + 2] * projectedRadiusZ + ((double[]) extra)[slot + 3] + 1.0;
				if (value + extent < epsilon * projectedRadius) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads data as parseState's accessory slots and skips -1 entries. Each set slot must be below
	 * limit, have states[slot] equal to 14 or 15 (integer division by 2 gives 7), and a row label
	 * equal to JournalHelper.slotLabels at the same index.
	 */
	public boolean matches2(final int limit, final int[] states, final Widget[] widgets) {
		for (int index = 0; index < ((int[]) this.data).length; ++index) {
			final int slot = ((int[]) this.data)[index];
			if (slot >= 0) {
				if (slot >= limit || states[slot] / 2 != 7||
						!JournalHelper.slotLabels[index].equals(WidgetFactory.getRowLabel(widgets, slot))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * value minus extent is the signed distance to the box corner deepest behind the plane, less
	 * 1e-5 times a magnitude-weighted size; a positive result puts the whole box in front with
	 * margin. Only offsetX and offsetZ shift the center.
	 */
	public double distance(final int index, final BoundingBox bounds, final float offsetX, final float offsetZ) {
		final double value = ((double[]) this.data)[index] * (bounds.centerX + offsetX) +
				((double[]) this.data)[index + 1] * bounds.centerY +
				((double[]) this.data)[index + 2] * (offsetZ + bounds.centerZ) +
						((double[]) this.data)[index + 3];
		final double extent = Math.abs(((double[]) this.data)[index]) *
				bounds.halfX + Math.abs(((double[]) this.data)[index + 1]) * (double) bounds.halfY +
				Math.abs(((double[]) this.data)[index + 2]) * bounds.halfZ;
		final double projectedRadius = (Math.abs(bounds.centerX) + Math.abs(offsetX) + bounds.halfX) * ((double[]) this.extra)[index] +
				(Math.abs(bounds.centerY) + bounds.halfY) * ((double[]) this.extra)[index + 1] +
				(Math.abs(bounds.centerZ) + Math.abs(offsetZ) + bounds.halfZ) * ((double[]) this.extra)[index + 2] +
				((double[]) this.extra)[index + 3] + 1.0;
		return value - extent - projectedRadius * 1.0E-5;
	}
	
	public void update(Matrix4 matrix, float clipNormalY, float clipDistance) {
		float[] values = matrix.val;
		// Zeroed first, so a matrix with a NaN or infinite entry, or non-finite clip values,
		// leaves no active planes.
		this.version = 0;

		for (int i = 0; i < values.length; i++) {
			if (!Float.isFinite(values[i])) {
				return;
			}
		}

		if (Float.isFinite(0.0F) && Float.isFinite(clipNormalY) && Float.isFinite(0.0F) && Float.isFinite(clipDistance)) {
			// Six planes: the fourth row plus and minus each of the first three rows.
			for (int i = 0; i < 3; i++) {
				// Plane 2i lands at offset 8i and plane 2i+1 at 8i+4. For example, i = 1, j = 0
				// gives data[8] = values[3] + values[1] and data[12] = values[3] - values[1].
				for (int j = 0; j < 4; j++) {
					double w = (double)values[j * 4 + 3];
					double axis = (double)values[j * 4 + i];
					((double[])this.data)[i * 8 + j] = w + axis;
					((double[])this.data)[i * 8 + 4 + j] = w - axis;
					((double[])this.extra)[i * 8 + j] = ((double[])this.extra)[i * 8 + 4 + j] =
							Math.abs(w) + Math.abs(axis);
				}
			}

			this.version = 6;
			// A zero clip normal and a zero clip distance add no plane, so version stays 6.
			if (clipNormalY == 0.0F && clipDistance == 0.0F) {
				return;
			}

			// Optional seventh plane (0, clipNormalY, 0, clipDistance).
			((double[])this.data)[24] = 0.0;
			((double[])this.data)[25] = (double)clipNormalY;
			((double[])this.data)[26] = 0.0;
			((double[])this.data)[27] = (double)clipDistance;

			for (int i = 24; i < 28; i++) {
				((double[])this.extra)[i] = Math.abs(((double[])this.data)[i]);
			}

			++this.version;
		}

	}

}
