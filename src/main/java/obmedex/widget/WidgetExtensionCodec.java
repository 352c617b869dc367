package obmedex.widget;

import app.responsive.SpriteData;
import gfx.buffer.WidgetArchive;
import app.journal.Widget;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import render.text.Font;
import app.sprite.WidgetSprite;

/**
 * Loads the Obmedex widget extension from a gzip classpath resource and writes
 * archive 22 widget records, verifying that a write round trip is byte-exact.
 */
public abstract class WidgetExtensionCodec {

	private static final String RESOURCE = "/obmedex-widget-extension-v1.gz";
	private static final int EXPECTED_COMPRESSED_BYTES = 10_561;
	private static final int FORMAT_VERSION = 1;
	private static final String EXPECTED_SHA256 = "5f44a0ef40a614cd2efd8bda748c694e8dfb832410077b209c84d94905ad73c8";

	/**
	 * Inclusive slot ranges that extension widgets may occupy.
	 */
	public static final int[][] SLOT_RANGES = {
			{ 40_300, 40_429 }, { 49_400, 49_609 }, { 49_920, 49_929 },
			{ 50_000, 50_019 }, { 54_800, 54_805 }, { 54_810, 54_815 },
			{ 56_500, 56_843 }, { 58_000, 58_499 },
	};

	public static Widget[] loadWidgets(Font[] fonts)
			throws IOException {
		byte[] gzip = readAllBounded(WidgetExtensionCodec.class
				.getResourceAsStream(RESOURCE), 512 * 1024, "extension");
		if (gzip.length != EXPECTED_COMPRESSED_BYTES) {
			throw new IOException(
					"Obmedex widget extension byte count changed: " + gzip.length);
		}
		String sha256;
		try {
			MessageDigest digest =
					MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(gzip);
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte value : hash) {
				int unsigned = value & 255;
				hex.append(Character.forDigit(unsigned >>> 4, 16))
						.append(Character.forDigit(unsigned & 15, 16));
			}
			sha256 = hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException("SHA-256 unavailable", ex);
		}
		if (!EXPECTED_SHA256.equals(sha256)) {
			throw new IOException(
					"Obmedex widget extension SHA-256 changed: " + sha256);
		}
		byte[] payload = readAllBounded(new GZIPInputStream(
				new ByteArrayInputStream(gzip)), 4 * 1024 * 1024,
				"extension payload");
		DataInputStream in =
				new DataInputStream(new ByteArrayInputStream(payload));
		if (in.readInt() != 0x58595731 || in.readUnsignedShort() != FORMAT_VERSION) {
			throw new IOException("Obmedex widget extension header mismatch");
		}
		int widgetCount = in.readUnsignedShort();
		Widget[] out = new Widget[0xffff];
		int highest = -1;
		HashMap<String, WidgetSprite> sharedSprites = new HashMap<String, WidgetSprite>();
		for (int i = 0; i < widgetCount; i++) {
			int slot = in.readUnsignedShort();
			assertContiguousSlot(slot, highest);
			highest = slot;
			Widget widget = new Widget();
			widget.id = in.readUnsignedShort();
			widget.parentId = in.readUnsignedShort();
			widget.type = in.readUnsignedByte();
			widget.actionKind = in.readUnsignedByte();
			widget.hoverMode = in.readUnsignedShort();
			widget.width = in.readUnsignedShort();
			widget.height = in.readUnsignedShort();
			widget.spacing = in.readUnsignedShort();
			widget.borderWidth = in.readUnsignedShort();
			widget.opacity = in.readByte();
			widget.hoverWidgetId = in.readInt();
			widget.scrollExtent = in.readInt();
			widget.childTotal = in.readInt();
			widget.animationFrame = in.readInt();
			int flags = in.readInt();
			widget.selectable = (flags & 0x0004) != 0;
			widget.stackable = (flags & 0x0008) != 0;
			widget.hoverPopup = (flags & 0x0010) != 0;
			widget.isHidden = (flags & 0x0020) != 0;
			widget.persistent = (flags & 0x0040) != 0;
			widget.selected = (flags & 0x0080) != 0;
			widget.checked = (flags & 0x0100) != 0;
			widget.modelHidden = (flags & 0x0200) != 0;
			widget.modelCount = (flags & 0x0400) != 0;
			widget.dirtyColor = (flags & 0x0800) != 0;
			widget.locked = (flags & 0x1000) != 0;
			widget.draggable = (flags & 0x2000) != 0;
			widget.conditionTypes = readIntArray(in);
			widget.conditionValues = readIntArray(in);
			widget.scripts = readIntArray2(in, 10_000);
			widget.childIdList = readIntArray(in);
			widget.childX = readIntArray(in);
			widget.childY = readIntArray(in);
			widget.scrollHeight = in.readInt();
			widget.scrollPosition = in.readInt();
			widget.itemIds = readIntArray(in);
			widget.itemAmounts = readIntArray(in);
			widget.itemSpacingX = in.readInt();
			widget.itemSpacingY = in.readInt();
			widget.spriteOffsetsX = readIntArray(in);
			widget.spriteOffsetsY = readIntArray(in);
			widget.children = readSpriteArray(in, 10_000, sharedSprites);
			widget.color = in.readInt();
			widget.activeColor = in.readInt();
			widget.hoverColor = in.readInt();
			widget.layoutIndex = in.readInt();
			widget.listIndex = in.readInt();
			widget.spriteIndex = in.readInt();
			if (widget.spriteIndex >= 0) {
				if (widget.spriteIndex >= fonts.length
						|| fonts[widget.spriteIndex] == null) {
					throw new IOException("missing Obmedex extension font "
							+ widget.spriteIndex
							+ " for widget " + widget.id);
				}
				widget.font = fonts[widget.spriteIndex];
			}
			widget.caption = readNullableUtf(in);
			widget.secondaryText = readNullableUtf(in);
			widget.actionText = readNullableUtf(in);
			widget.tooltip = readNullableUtf(in);
			widget.outline = readNullableUtf(in);
			widget.subtitle = readNullableUtf(in);
			widget.layoutMode = in.readInt();
			widget.actions = readStringArray(in, 10_000);
			widget.image = readSprite(in, sharedSprites);
			widget.activeSprite = readSprite(in, sharedSprites);
			if (widget.id != slot) {
				throw new IOException("Obmedex widget extension slot/id mismatch: "
						+ slot + "/" + widget.id);
			}
			out[slot] = widget;
		}
		if (in.read() != -1) {
			throw new IOException("trailing Obmedex widget extension bytes");
		}
		return out;
	}

	// Slots must be strictly ascending and inside one of SLOT_RANGES.
	private static void assertContiguousSlot(int slot, int previous)
			throws IOException {
		if (slot > previous) {
			for (int[] range : SLOT_RANGES) {
				if (slot >= range[0] && slot <= range[1]) {
					return;
				}
			}
		}
		throw new IOException("invalid Obmedex widget extension slot " + slot);
	}

	public static int[] readIntArray(DataInputStream in) throws IOException {
		int n = readArrayLength(in, 65_535);
		if (n < 0) {
			return null;
		}
		int[] values = new int[n];
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	private static int[][] readIntArray2(DataInputStream in, int maxOuter)
			throws IOException {
		int n = readArrayLength(in, maxOuter);
		if (n < 0) {
			return null;
		}
		int[][] values = new int[n][];
		for (int i = 0; i < n; i++) {
			values[i] = readIntArray(in);
		}
		return values;
	}

	private static String[] readStringArray(DataInputStream in, int maxLength)
			throws IOException {
		int n = readArrayLength(in, maxLength);
		if (n < 0) {
			return null;
		}
		String[] values = new String[n];
		for (int i = 0; i < n; i++) {
			values[i] = readNullableUtf(in);
		}
		return values;
	}

	private static WidgetSprite[] readSpriteArray(DataInputStream in,
			int maxLength, HashMap<String, WidgetSprite> shared)
			throws IOException {
		int n = readArrayLength(in, maxLength);
		if (n < 0) {
			return null;
		}
		WidgetSprite[] values = new WidgetSprite[n];
		for (int i = 0; i < n; i++) {
			values[i] = readSprite(in, shared);
		}
		return values;
	}

	/** Reads an array length; -1 stands for a null array. */
	public static int readArrayLength(DataInputStream in, int maxLength)
			throws IOException {
		int value = in.readInt();
		if (value < -1 || value > maxLength) {
			throw new IOException("invalid Obmedex extension array length "
					+ value);
		}
		return value;
	}

	/** Reads an optional sprite, sharing instances with identical parameters. */
	public static WidgetSprite readSprite(DataInputStream in,
			HashMap<String, WidgetSprite> shared)
			throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		String name = in.readUTF();
		float scaleX = in.readFloat();
		float scaleY = in.readFloat();
		boolean recolored = in.readBoolean();
		int from = in.readUnsignedByte();
		int to = in.readUnsignedByte();
		int width = in.readUnsignedByte();
		String key = name + '\u0000' + Float.floatToIntBits(scaleX) + '\u0000'
				+ Float.floatToIntBits(scaleY) + '\u0000' + recolored
				+ '\u0000' + from + '\u0000' + to + '\u0000'
				+ width;
		WidgetSprite sprite = shared.get(key);
		if (sprite == null) {
			sprite = new WidgetSprite(name, scaleX, scaleY);
			if (recolored) {
				sprite.clearColor(from, to, width);
			}
			shared.put(key, sprite);
		}
		return sprite;
	}

	public static String readNullableUtf(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static byte[] readAllBounded(InputStream nullableIn,
			int maxBytes, String label)
			throws IOException {
		try (InputStream in = nullableIn) {
			if (in == null) {
				throw new IOException("missing classpath resource " + RESOURCE);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
				if (out.size() > maxBytes) {
					throw new IOException("Obmedex widget " + label
							+ " is oversized");
				}
			}
			return out.toByteArray();
		}
	}

	public static byte[] encodeVanillaRecords(WidgetArchive archive)
			throws ResponsiveArtifactException {
		SpriteData[] definitions = ((SpriteData[]) archive.slots).clone();
		if (definitions.length != 65_535) {
			throw new ResponsiveArtifactException(
					"OBMEDEX archive 22 record table length "
							+ definitions.length + " != 65535");
		}
		for (int i = 0; i < definitions.length; i++) {
			SpriteData widget = definitions[i];
			if (widget == null) {
				continue;
			}
			if (widget.widthOffset != i) {
				throw new ResponsiveArtifactException(
						"OBMEDEX archive 22 slot " + i
								+ " contains record owned by slot " + widget.widthOffset);
			}
			int type = widget.anchorY;
			if (type < 0 || type > 14) {
				throw new ResponsiveArtifactException(
						"slot " + i + " has unsupported widget type "
								+ type);
			}
			// -1 is written as 0xffff, so 0xffff itself cannot be stored.
			if (widget.tintStrength < -1 || widget.tintStrength >= 0xffff) {
				throw new ResponsiveArtifactException(
						"slot " + i + " has non-canonical spriteIdOrModel "
								+ widget.tintStrength);
			}
			checkArrayLengths(i, "children", widget.linkIndices,
					widget.altIndices, widget.subIndices);
			checkArrayLengths(i, "items", widget.anchorList, widget.anchorOffsets);
			if (widget.linkIndices != null) {
				for (int childId : widget.linkIndices) {
					if (childId < -1 || childId >= 0xffff) {
						throw new ResponsiveArtifactException(
								"slot " + i
										+ " has out-of-range child slot " + childId);
					}
				}
			}
			// Item arrays are persisted as zero-filled templates; any
			// non-zero content is rejected rather than silently dropped.
			checkZeroFilled(i, "itemIds", widget.anchorList);
			checkZeroFilled(i, "itemQuantities", widget.anchorOffsets);
		}

		ArchiveLoader2 writer = new ArchiveLoader2(archive.capacity);
		writer.writeUnsignedShort("slot count", 65_535);
		for (int i = 0; i < definitions.length; i++) {
			SpriteData widget = definitions[i];
			writer.writeByte("slot presence", widget == null ? 0 : 1);
			if (widget == null) {
				continue;
			}
			String name = "slot " + widget.widthOffset;
			writer.writeUnsignedShort(name + " id", widget.heightOffset);
			writer.writeUnsignedShort(name + " parentId", widget.anchorX);
			writer.writeByte(name + " type", widget.anchorY);
			writer.writeByte(name + " actionType", widget.frameCount);
			writer.writeUnsignedShort(name + " dynamicContentType", widget.frameDuration);
			writer.writeUnsignedShort(name + " width", widget.rotationAngle);
			writer.writeUnsignedShort(name + " height", widget.opacityLevel);
			writer.writeByte(name + " opacity", widget.colorTint);
			int sprite = widget.tintStrength == -1 ? 0xffff : widget.tintStrength;
			writer.writeUnsignedShort(name + " spriteIdOrModel", sprite);
			writer.writeIntArray(name + " spriteOptions", widget.frameIndices);
			writer.writeIntArray(name + " spriteValues", widget.frameDelays);
			String specialArrays = name + " contentArrays";
			int[][] specialArray = widget.contentArrays;
			int specialArrayCount = specialArray == null ? 0 : specialArray.length;
			if (writer.writeLength(specialArrayCount, specialArrays,
					specialArray != null)) {
				for (int j = 0; j < specialArray.length; j++) {
					int[] array = specialArray[j];
					writer.writeIntArray(specialArrays + "[" + j + "]", array);
				}
			}
			writer.writeBoolean(widget.flipHorizontal);
			writer.writeString(widget.nameKey, name + " varbitId");
			writer.writeString(widget.labelKey, name + " buttonLabel");
			String actions = name + " menuOptions";
			String[] actionNames = widget.optionNames;
			int menuOptions = actionNames == null ? 0 : actionNames.length;
			if (writer.writeLength(menuOptions, actions, actionNames != null)) {
				for (int j = 0; j < actionNames.length; j++) {
					writer.writeString(actionNames[j], actions + "[" + j + "]");
				}
			}
			writer.writeBoolean(widget.interactive);
			writer.writeInt(widget.actionCount);
			writer.writeInt(widget.actionSlot);
			writer.writeInt(widget.cursorType);
			writer.writeShort(name + " lineSpacing", widget.menuPriority);
			writer.writeShort(name + " lineHeight", widget.hoverIndex);
			writer.writeUnsignedShort(name + " unknownBw", widget.groupId);
			writer.writeString(widget.actionText, name + " unknownBy");
			writer.writeIntArray(name + " unknownBz", widget.actionSlots);
			writer.writeInt(widget.actionMode);
			writer.writeString(widget.tooltipKey, name + " unknownAn");
			writer.writeBoolean(widget.hasTooltip);
			writer.writeBoolean(widget.hidden);
			writer.writeString(widget.tooltipText, name + " tooltipText");
			writer.writeInt(widget.parentSlot);
			writer.writeBoolean(widget.sticky);
			writer.writeBoolean(widget.wrapAround);
			writer.writeBoolean(widget.clipToBounds);
			if (widget.anchorY == 0 || widget.anchorY == 11) {
				writer.writeIntArray(name + " childrenIds", widget.linkIndices);
				writer.writeIntArray(name + " childX", widget.altIndices);
				writer.writeIntArray(name + " childY", widget.subIndices);
			}
			int xan2d = widget.lightLevel;
			int yan2d = widget.glowRadius;
			int zan2d = widget.shadowOffset;
			int modelType = widget.anchorY;
			int cameraModelType = widget.transformCount;
			boolean itemSwatch = widget.animated;
			int itemSpacingY = widget.stackOrder;
			int itemSpacingX = widget.priorityLevel;
			int[] itemContents = widget.anchorOffsets;
			int[] itemIds = widget.anchorList;
			int spriteCacheIndex = widget.variantCount;
			boolean specialWidget = true;
			switch (modelType) {
				case 0 -> {
					writer.writeUnsignedShort(name + " scrollMax", widget.subCount);
					writer.writeBoolean(widget.dynamicSize);
					writer.writeByte(name + " clipMode", widget.minWidth);
					writer.writeByte(name + " containerBp", widget.maxWidth);
					writer.writeBoolean(widget.scalable);
					writer.writeBoolean(widget.rotatable);
				}
				case 1 -> writeFontFields(writer, widget, name);
				case 2 -> {
					writer.writeIntArray(name + " itemIds", itemIds);
					writer.writeIntArray(name + " itemQuantities", itemContents);
					writer.writeBoolean(widget.visibleOnLoad);
					writer.writeBoolean(itemSwatch);
					writer.writeBoolean(widget.looping);
					writer.writeBoolean(widget.reversed);
					writer.writeByte(name + " itemSpacingX", itemSpacingX);
					writer.writeByte(name + " itemSpacingY", itemSpacingY);
					writer.writeShortArray(widget.shortFrames, name + " modelOffsetX");
					writer.writeShortArray(widget.shortOffsets, name + " modelOffsetY");
					String sprites = name + " spriteTextures";
					var writtenSprites = widget.frameTransforms;
					int spriteCount = writtenSprites == null ? 0 : writtenSprites.length;
					if (writer.writeLength(spriteCount, sprites,
							writtenSprites != null)) {
						for (int j = 0; j < writtenSprites.length; j++) {
							writer.writeSpriteRef(writtenSprites[j], sprites + "[" + j + "]");
						}
					}
					writer.writeShortArray(widget.colorTable, name + " modelOffsetX2");
					writer.writeShortArray(widget.alphaTable, name + " modelOffsetY2");
				}
				case 3 -> {
					writer.writeBoolean(widget.hasTransparency);
					writer.writeInt(cameraModelType);
					writer.writeInt(zan2d);
					writer.writeInt(yan2d);
					writer.writeInt(xan2d);
				}
				case 4 -> {
					writer.writeBoolean(widget.recolorable);
					writer.writeBoolean(widget.solid);
					writer.writeBoolean(widget.castsShadow);
					writer.writeBoolean(widget.isTransparent);
					writer.writeFloat(widget.alphaScale, name + " opacityFloat");
					writer.writeByte(name + " fontIndex", spriteCacheIndex);
					writer.writeBoolean(widget.mirrored);
					writer.writeString(widget.textContent2, name + " textContent2");
					writer.writeInt(cameraModelType);
					writer.writeInt(zan2d);
					writer.writeInt(yan2d);
					writer.writeInt(xan2d);
					writer.writeBoolean(widget.lit);
					writer.writeBoolean(widget.clickable);
				}
				case 5, 9, 10 -> {
					writer.writeFloat(widget.scaleFactor, name + " scale");
					writer.writeSpriteRef(widget.idleTransform, name + " overlaySprite");
					writer.writeSpriteRef(widget.hoverTransform, name + " overlayModel");
					writer.writeInt(widget.clipX);
					writer.writeInt(widget.clipY);
					writer.writeByte(name + " rotZ", widget.clipWidth);
					writer.writeUnsignedShort(name + " modelId", widget.clipHeight);
					writer.writeUnsignedShort(name + " rotX", widget.offsetX);
					writer.writeUnsignedShort(name + " rotY", widget.offsetY);
				}
				case 6 -> {
					writer.writeByte(name + " graphType", widget.zoomLevel);
					writer.writeInt(widget.zoomStep);
					writer.writeByte(name + " clipping", widget.paddingLeft);
					writer.writeInt(widget.paddingRight);
					writer.writeInt(widget.paddingTop);
					writer.writeFloat(widget.rotationSpeed, name + " barValue");
					writer.writeUnsignedShort(name + " barBorder", widget.fadeIn);
					writer.writeUnsignedShort(name + " barFill", widget.fadeOut);
					writer.writeFloat(widget.blendAmount, name + " barFillAlt");
				}
				case 7 -> {
					writer.writeIntArray(name + " itemIds", itemIds);
					writer.writeIntArray(name + " itemQuantities", itemContents);
					writeFontFields(writer, widget, name);
					writer.writeInt(cameraModelType);
					writer.writeByte(name + " itemSpacingX", itemSpacingX);
					writer.writeByte(name + " itemSpacingY", itemSpacingY);
					writer.writeBoolean(itemSwatch);
				}
				case 8, 12 -> {
				}
				case 11 -> {
					writer.writeUnsignedShort(name + " gridVertical", widget.layerIndex);
					writer.writeBoolean(widget.cached);
					writer.writeByte(name + " gridUnknown1", widget.ambientLevel);
					writer.writeByte(name + " gridUnknown2", widget.specularLevel);
				}
				case 13 -> {
					writer.writeFloat(widget.bumpStrength, name + " worldmapZoom");
					writer.writeInt(cameraModelType);
				}
				case 14 -> {
					writer.writeByte(name + " fontIndex", spriteCacheIndex);
					writer.writeInt(cameraModelType);
					writer.writeByte(name + " textLineCount", widget.variantIndex);
				}
				default -> specialWidget = false;
			}
			if (!specialWidget) {
				throw new ResponsiveArtifactException(
						name + " has unsupported widget type " + modelType);
			}
			if (widget.frameCount == 2 || widget.anchorY == 2) {
				writer.writeString(widget.soundKey, name + " spellName");
				writer.writeString(widget.animationKey, name + " textContent");
				writer.writeUnsignedShort(name + " spriteCache", widget.version);
			}
		}
		return ((ByteArrayOutputStream) writer.payload).toByteArray();
	}

	public static void checkArrayLengths(int slot, String name,
			int[] first, int[]... others)
			throws ResponsiveArtifactException {
		int expected = first == null ? -1 : first.length;
		for (int[] other : others) {
			int actual = other == null ? -1 : other.length;
			if (actual != expected) {
				throw new ResponsiveArtifactException(
						"slot " + slot + " has mismatched " + name
								+ " array lengths: " + expected + " and "
								+ actual);
			}
		}
	}

	public static void checkZeroFilled(int slot, String name, int[] values)
			throws ResponsiveArtifactException {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0) {
				throw new ResponsiveArtifactException(
						"slot " + slot + ' ' + name + '[' + i
								+ "] contains runtime item state " + values[i]
								+ "; OBMEDEX archive writers persist a zero-filled template");
			}
		}
	}

	public static WidgetArchive verifyRoundTrip(byte[] original) throws IOException {
		byte[] first = encodeVanillaRecords(
				WidgetArchive.decode(original));
		assertSameBytes(original, first, "parse -> write");
		WidgetArchive reparsed = WidgetArchive.decode(first);
		byte[] second = encodeVanillaRecords(reparsed);
		assertSameBytes(first, second, "parse -> write -> parse -> write");
		return reparsed;
	}

	public static void assertSameBytes(byte[] expected, byte[] actual,
			String phase)
			throws ResponsiveArtifactException {
		int limit = Math.min(expected.length, actual.length);
		for (int i = 0; i < limit; i++) {
			if (expected[i] != actual[i]) {
				throw new ResponsiveArtifactException(
						"OBMEDEX archive 22 " + phase
								+ " differs at offset " + i
								+ ": expected=" + (expected[i] & 255)
								+ ", actual=" + (actual[i] & 255));
			}
		}
		if (expected.length != actual.length) {
			throw new ResponsiveArtifactException(
					"OBMEDEX archive 22 " + phase
							+ " length differs: expected="
							+ expected.length + ", actual="
							+ actual.length);
		}
	}

	public static void writeFontFields(ArchiveLoader2 writer,
			SpriteData widget, String name)
			throws ResponsiveArtifactException {
		writer.writeBoolean(widget.recolorable);
		writer.writeByte(name + " fontIndex", widget.variantCount);
		writer.writeBoolean(widget.mirrored);
	}
}
