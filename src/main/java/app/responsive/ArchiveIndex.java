/*
 * The decoded archive-22 widget table: 65535 slots, each null or one widget record as SpriteData.
 * The same type also carries one decoded sprite image (ARGB pixels, width, height), which
 * WidgetSprite.decodeScaled returns.
 * parse reads the packed form (a u16 slot count that must be 65535, then per slot a presence byte
 * 0 or 1 and, when present, one record whose layout depends on its type) and validates every
 * record before it enters the table; any failure is an IOException naming the slot and offset.
 */
package app.responsive;

import obmedex.widget.ArchiveException;
import obmedex.widget.PackedReader;
import obmedex.widget.SpriteDescriptor;

import java.io.IOException;

public final class ArchiveIndex {
    public SpriteData[] entries;
    /** The byte length of the archive the table was parsed from. */
    public int revision;
    public int[] pixels;
    public int width;
    public int height;

    public ArchiveIndex(SpriteData[] entries, int revision) {
        this.entries = entries;
        this.revision = revision;
    }

    public ArchiveIndex(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public static ArchiveIndex parse(byte[] payload) throws IOException {
        if (payload == null) {
            throw new IOException("OBMEDEX archive 22 payload is null");
        }
        PackedReader reader = new PackedReader(payload);
        SpriteData[] entries = new SpriteData[65535];
        // Starts at -1 so a failure while reading the slot count is reported as slot -1.
        int slot = -1;
        try {
            int slotCount = reader.readUnsignedShort();
            if (slotCount != 65535) {
                throw new IllegalArgumentException("declared slot count " + slotCount + " != 65535");
            }
            for (slot = 0; slot < slotCount; slot++) {
                int present = reader.readUnsignedByte();
                if (present == 0) {
                    continue;
                }
                if (present != 1) {
                    throw new IllegalArgumentException("slot " + slot + " has invalid presence marker " + present);
                }
                SpriteDataBuilder record = readRecord(reader, slot);
                validateRecord(record);
                entries[slot] = new SpriteData(record);
            }
            // The whole payload must be consumed.
            if (reader.position != reader.data.length) {
                throw new IllegalArgumentException("trailing bytes after slot table: " + reader.remaining());
            }
        } catch (ArchiveException | IllegalArgumentException e) {
            throw new IOException("OBMEDEX archive 22 decode failed at slot " + slot + ", offset " + reader.position + ": " + e.getMessage(), e);
        }
        return new ArchiveIndex(entries, payload.length);
    }

    /** Ids run from 0 to 65534; an absent slot gives null. */
    public SpriteData getEntry(int slot) {
        if (slot < 0 || slot >= 65535) {
            throw new IndexOutOfBoundsException("OBMEDEX widget slot: " + slot);
        }
        return entries[slot];
    }

    /**
     * A sprite reference: a name and two scales; no name means no sprite and no scales follow.
     * The head-icon placeholder is bound but suppressed.
     */
    public static FrameTransform readTransform(PackedReader reader) {
        SpriteDescriptor sprite = reader.readNamedFloats();
        return sprite == null ? null : new FrameTransform(sprite.name, sprite.width, sprite.height, sprite.isHeadicon());
    }

    public static SpriteDataBuilder readRecord(PackedReader reader, int slot) {
        SpriteDataBuilder b = new SpriteDataBuilder(slot);
        b.heightOffset = reader.readUnsignedShort();
        b.anchorX = reader.readUnsignedShort();
        b.anchorY = reader.readUnsignedByte();
        b.frameCount = reader.readUnsignedByte();
        b.frameDuration = reader.readUnsignedShort();
        b.rotationAngle = reader.readUnsignedShort();
        b.opacityLevel = reader.readUnsignedShort();
        b.colorTint = reader.readUnsignedByte();
        b.tintStrength = reader.readUnsignedShort();
        // 65535 is stored as -1
        if (b.tintStrength == 65535) {
            b.tintStrength = -1;
        }
        b.frameIndices = reader.readIntArray();
        b.frameDelays = reader.readIntArray();
        b.contentArrays = readIntMatrix(reader);
        b.flipHorizontal = reader.readBoolean();
        b.nameKey = reader.readString();
        b.labelKey = reader.readString();
        b.optionNames = readStringArray(reader);
        b.interactive = reader.readBoolean();
        b.actionCount = reader.readInt();
        b.actionSlot = reader.readInt();
        b.cursorType = reader.readInt();
        b.menuPriority = reader.readShort();
        b.hoverIndex = reader.readShort();
        b.groupId = reader.readUnsignedShort();
        b.actionText = reader.readString();
        b.actionSlots = reader.readIntArray();
        b.actionMode = reader.readInt();
        b.tooltipKey = reader.readString();
        b.hasTooltip = reader.readBoolean();
        b.hidden = reader.readBoolean();
        b.tooltipText = reader.readString();
        b.parentSlot = reader.readInt();
        b.sticky = reader.readBoolean();
        b.wrapAround = reader.readBoolean();
        b.clipToBounds = reader.readBoolean();

        // Types 0 and 11 carry three int arrays ahead of their type block. validateRecord requires
        // all three to be null or to have equal lengths.
        if (b.anchorY == 0 || b.anchorY == 11) {
            b.linkIndices = reader.readIntArray();
            b.altIndices = reader.readIntArray();
            b.subIndices = reader.readIntArray();
        }

        // Types 5, 9 and 10 share one layout, and types 8 and 12 have no extra fields. Any type
        // outside 0 to 14 stops the decode.
        switch (b.anchorY) {
            case 0:
                b.subCount = reader.readUnsignedShort();
                b.dynamicSize = reader.readBoolean();
                b.minWidth = reader.readUnsignedByte();
                b.maxWidth = reader.readUnsignedByte();
                b.scalable = reader.readBoolean();
                b.rotatable = reader.readBoolean();
                break;
            case 1:
                b.recolorable = reader.readBoolean();
                b.variantCount = reader.readUnsignedByte();
                b.mirrored = reader.readBoolean();
                break;
            case 2:
                b.anchorList = reader.readIntArray();
                b.anchorOffsets = reader.readIntArray();
                b.visibleOnLoad = reader.readBoolean();
                b.animated = reader.readBoolean();
                b.looping = reader.readBoolean();
                b.reversed = reader.readBoolean();
                b.priorityLevel = reader.readUnsignedByte();
                b.stackOrder = reader.readUnsignedByte();
                b.shortFrames = reader.readShortArray();
                b.shortOffsets = reader.readShortArray();
                b.frameTransforms = readDescriptorArray(reader);
                b.colorTable = reader.readShortArray();
                b.alphaTable = reader.readShortArray();
                break;
            case 3:
                b.hasTransparency = reader.readBoolean();
                b.transformCount = reader.readInt();
                b.shadowOffset = reader.readInt();
                b.glowRadius = reader.readInt();
                b.lightLevel = reader.readInt();
                break;
            case 4:
                b.recolorable = reader.readBoolean();
                b.solid = reader.readBoolean();
                b.castsShadow = reader.readBoolean();
                b.isTransparent = reader.readBoolean();
                b.alphaScale = reader.readFloat();
                b.variantCount = reader.readUnsignedByte();
                b.mirrored = reader.readBoolean();
                b.textContent2 = reader.readString();
                b.transformCount = reader.readInt();
                b.shadowOffset = reader.readInt();
                b.glowRadius = reader.readInt();
                b.lightLevel = reader.readInt();
                b.lit = reader.readBoolean();
                b.clickable = reader.readBoolean();
                break;
            case 5:
            case 9:
            case 10:
                b.scaleFactor = reader.readFloat();
                b.idleTransform = readTransform(reader);
                b.hoverTransform = readTransform(reader);
                b.clipX = reader.readInt();
                b.clipY = reader.readInt();
                b.clipWidth = reader.readUnsignedByte();
                b.clipHeight = reader.readUnsignedShort();
                b.offsetX = reader.readUnsignedShort();
                b.offsetY = reader.readUnsignedShort();
                break;
            case 6:
                b.zoomLevel = reader.readUnsignedByte();
                b.zoomStep = reader.readInt();
                b.paddingLeft = reader.readUnsignedByte();
                b.paddingRight = reader.readInt();
                b.paddingTop = reader.readInt();
                b.rotationSpeed = reader.readFloat();
                b.fadeIn = reader.readUnsignedShort();
                b.fadeOut = reader.readUnsignedShort();
                b.blendAmount = reader.readFloat();
                break;
            case 7:
                b.anchorList = reader.readIntArray();
                b.anchorOffsets = reader.readIntArray();
                b.recolorable = reader.readBoolean();
                b.variantCount = reader.readUnsignedByte();
                b.mirrored = reader.readBoolean();
                b.transformCount = reader.readInt();
                b.priorityLevel = reader.readUnsignedByte();
                b.stackOrder = reader.readUnsignedByte();
                b.animated = reader.readBoolean();
                break;
            case 8:
            case 12:
                break;
            case 11:
                b.layerIndex = reader.readUnsignedShort();
                b.cached = reader.readBoolean();
                b.ambientLevel = reader.readUnsignedByte();
                b.specularLevel = reader.readUnsignedByte();
                break;
            case 13:
                b.bumpStrength = reader.readFloat();
                b.transformCount = reader.readInt();
                break;
            case 14:
                b.variantCount = reader.readUnsignedByte();
                b.transformCount = reader.readInt();
                b.variantIndex = reader.readUnsignedByte();
                break;
            default:
                throw new IllegalArgumentException("slot " + slot + " has unsupported widget type " + b.anchorY);
        }

        // This tail is read after the type block, for frameCount 2 or type 2, and must stay last.
        if (b.frameCount == 2 || b.anchorY == 2) {
            b.soundKey = reader.readString();
            b.animationKey = reader.readString();
            b.version = reader.readUnsignedShort();
        }
        return b;
    }

    /**
     * A length of 0 decodes as null rather than an empty array, and the two readers below do the
     * same. The reader's requireBytes check runs before the count rows are allocated.
     */
    private static int[][] readIntMatrix(PackedReader reader) {
        int count = reader.readLength();
        if (count == 0) {
            return null;
        }
        reader.requireBytes("int array row headers", count);
        int[][] values = new int[count][];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readIntArray();
        }
        return values;
    }

    private static String[] readStringArray(PackedReader reader) {
        int count = reader.readLength();
        if (count == 0) {
            return null;
        }
        reader.requireArray("string array headers", count, 2);
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readString();
        }
        return values;
    }

    private static FrameTransform[] readDescriptorArray(PackedReader reader) {
        int count = reader.readLength();
        if (count == 0) {
            return null;
        }
        reader.requireArray("sprite descriptor array headers", count, 2);
        FrameTransform[] values = new FrameTransform[count];
        for (int i = 0; i < count; i++) {
            values[i] = readTransform(reader);
        }
        return values;
    }

    /**
     * Checks a decoded record before use: the type must be in 0 to 14, each group of parallel
     * arrays must match in length, child ids must run from -1 to 65534, and floats and sprite
     * scales must be finite.
     */
    public static void validateRecord(SpriteDataBuilder b) {
        int slot = b.widthOffset;
        if (b.anchorY < 0 || b.anchorY > 14) {
            throw new IllegalArgumentException("slot " + slot + " has invalid widget type " + b.anchorY);
        }
        checkArrayLengths(slot, "children", b.linkIndices, b.altIndices, b.subIndices);
        checkArrayLengths(slot, "items", b.anchorList, b.anchorOffsets);
        if (b.linkIndices != null) {
            for (int child : b.linkIndices) {
                // -1 is accepted as a child value. Any other negative value, or a slot past the
                // table, is rejected.
                if (child < -1 || child >= 65535) {
                    throw new IllegalArgumentException("slot " + slot + " has out-of-range child slot " + child);
                }
            }
        }

        checkFinite(slot, "opacityFloat", b.alphaScale);
        checkFinite(slot, "scale", b.scaleFactor);
        checkFinite(slot, "barValue", b.rotationSpeed);
        checkFinite(slot, "barFillAlt", b.blendAmount);
        checkFinite(slot, "worldmapZoom", b.bumpStrength);
        checkSpriteScale(slot, b.idleTransform);
        checkSpriteScale(slot, b.hoverTransform);
        if (b.frameTransforms != null) {
            for (FrameTransform descriptor : b.frameTransforms) {
                checkSpriteScale(slot, descriptor);
            }
        }
    }

    public static void checkSpriteScale(int slot, FrameTransform descriptor) {
        if (descriptor == null) {
            return;
        }
        checkFinite(slot, "sprite scaleWidth", descriptor.scaleX);
        checkFinite(slot, "sprite scaleHeight", descriptor.scaleY);
    }

    public static void checkFinite(int slot, String name, float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IllegalArgumentException("slot " + slot + " has non-finite " + name + ": " + value);
        }
    }

    /** Null counts as length -1, so a null array and an empty one mismatch. */
    public static void checkArrayLengths(int slot, String name, int[] first, int[]... others) {
        int expected = first == null ? -1 : first.length;
        for (int[] candidate : others) {
            int actual = candidate == null ? -1 : candidate.length;
            if (actual != expected) {
                throw new IllegalArgumentException("slot " + slot + " has mismatched " + name + " array lengths: " + expected + " and " + actual);
            }
        }
    }
}
