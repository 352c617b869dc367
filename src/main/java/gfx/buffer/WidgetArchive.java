/*
 * Serves as a fixed-size container whose slots, capacity and count mean different things depending
 * on the constructor: a table of decoded widgets, a parsed GL version string, a pool of reusable
 * particles, or an event id array. decode reads a 65535-slot binary payload, builds each present
 * widget with readWidget, checks it with validateWidget, and wraps any ArchiveException or
 * IllegalArgumentException in an IOException that names the slot and byte offset. getWidget then
 * looks slots up by number. For the particle pool, spawn takes the next free Particle at index
 * count, and killExcess moves surplus capped particles past count so that spawn can reuse them.
 */
package gfx.buffer;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import app.loop.TextureRaster;
import app.math.Vector3;
import app.responsive.FrameTransform;
import app.responsive.SpriteData;
import app.responsive.SpriteDataBuilder;
import com.badlogic.gdx.Application;
import snow.Particle;
import snow.ParticleEmitter;
import obmedex.widget.ArchiveException;
import obmedex.widget.PackedReader;
import obmedex.widget.SpriteDescriptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WidgetArchive {
    /**
     * Each method casts this to SpriteData[], Particle[] or int[], so calling a method meant for
     * another constructor's contents throws ClassCastException.
     */
    public final Serializable slots;
    /**
     * Holds the payload length for a decoded archive, the major GL version for a version string,
     * and the pool size for particles; spawn refuses new particles once count reaches it.
     */
    public int capacity;
    /**
     * Number of present widgets, a fixed 2 for a version string, or the number of live particles,
     * which sit in slots[0..count).
     */
    public int count;

    /**
     * Wraps a slot table built by decode, with byteCount the payload length and presentCount the
     * number of filled slots.
     */
    public WidgetArchive(SpriteData[] widgets, int byteCount, int presentCount, int linkCount) {
        this.slots = widgets;
        this.capacity = byteCount;
        this.count = presentCount;
    }

    public WidgetArchive(String version) {
        this.count = 2;
        // Each version component is a single digit: "OpenGL ES 3.2 build" matches with group 1
        // "3.2", giving capacity 3, while "OpenGL ES 10" matches only "1".
        Matcher matcher = Pattern.compile("OpenGL ES (\\d(\\.\\d){0,2})").matcher(version);
        if (matcher.find()) {
            String[] split = matcher.group(1).split("\\.");
            this.capacity = parseIntOr(split[0], 2);
            // The length checks avoid index errors when the version has only one or two
            // components.
            if (split.length >= 2) {
                parseIntOr(split[1], 0);
            }
            if (split.length >= 3) {
                parseIntOr(split[2], 0);
            }
        } else {
            // A string without the pattern falls back to major version 2.
            Gdx.app.log("GLVersion", "Invalid version string: " + version);
            this.capacity = 2;
        }
        this.slots = version;
    }

    /**
     * Returns fallback for any string Integer.parseInt rejects, null included, e.g.
     * parseIntOr("x", 2) returns 2; the Android error log is written only when the application's
     * log level is at least 1.
     */
    public static int parseIntOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Application appLogger = Gdx.app;
            String message = "Error parsing number: " + value + ", assuming: " + fallback;
            if (appLogger.getLogLevel() >= 1) {
                Log.e("libGDX GL", message);
            }
            return fallback;
        }
    }

    public WidgetArchive() {
        // Every particle is created once here with cleared fields and then reused by spawn and
        // killExcess, so the pool never grows beyond maxParticles.
        int particleCount = ParticleEmitter.maxParticles;
        this.count = 0;
        this.capacity = particleCount;
        this.slots = new Particle[particleCount];
        for (int i = 0; i < particleCount; i++) {
            Particle particle = new Particle();
            particle.rateX = 0.0;
            particle.speedY = 1.0;
            particle.tile = null;
            particle.timeLeft = 0.0;
            particle.timeTotal = 0.0;
            ((Particle[]) this.slots)[i] = particle;
        }
    }

    public WidgetArchive(int[] eventIds, int eventBufferSize, int eventCount) {
        this.slots = eventIds;
        this.capacity = eventBufferSize;
        this.count = eventCount;
    }

    public static WidgetArchive decode(byte[] payload) throws IOException {
        if (payload == null) {
            throw new IOException("OBMEDEX archive 22 payload is null");
        }

        PackedReader reader = new PackedReader(payload);
        // The table is indexed directly by slot number; slots whose presence byte is 0 stay null.
        SpriteData[] widgets = new SpriteData[65535];
        int presentSlots = 0;
        int descriptorCount = 0;
        // One counter per widget type 0 to 14; validateWidget runs before the increment, so
        // anchorY is a valid index here.
        int[] layerCounts = new int[15];
        HashSet spriteNames = new HashSet<>();
        // slot starts at -1, so an error while reading the slot count is reported as slot -1.
        int slot = -1;
        try {
            int slotCount = reader.readUnsignedShort();
            // The payload must declare exactly 65535 slots, matching the table size and
            // getWidget's range.
            if (slotCount != 65535) {
                throw new IllegalArgumentException(
                        "declared slot count " + slotCount + " != 65535");
            }

            for (slot = 0; slot < slotCount; slot++) {
                int present = reader.readUnsignedByte();
                // Each slot begins with a presence byte: 0 means empty, 1 means a widget record
                // follows, and any other value aborts decoding.
                if (present == 0) {
                    continue;
                }
                if (present != 1) {
                    throw new IllegalArgumentException(
                            "slot " + slot + " has invalid presence marker " + present);
                }
                SpriteDataBuilder wire = readWidget(reader, slot);
                // Validation runs on the builder before SpriteData is built, so a record with a
                // bad type or a non-finite float never reaches the table.
                validateWidget(wire);
                SpriteData widget = new SpriteData(wire);
                widgets[slot] = widget;
                presentSlots++;
                layerCounts[widget.anchorY]++;
                // Counts every non-null sprite reference: idle, hover and each non-null
                // frameTransforms entry; a widget with both transforms and frames {a, null, b}
                // adds 4.
                descriptorCount += countNonNull(widget.idleTransform) + countNonNull(widget.hoverTransform);
                if (widget.frameTransforms != null) {
                    for (FrameTransform descriptor : widget.frameTransforms) {
                        descriptorCount += countNonNull(descriptor);
                    }
                }
                // Adds the names of this widget's sprite references to spriteNames, where
                // duplicates collapse.
                countLinks(widget, spriteNames);
            }

            // Every byte must be consumed; bytes left after the last slot mark the payload as
            // malformed.
            if (reader.position != reader.data.length) {
                throw new IllegalArgumentException("trailing bytes after slot table: " + reader.remaining());
            }
        } catch (ArchiveException | IllegalArgumentException e) {
            throw new IOException(
                    "OBMEDEX archive 22 decode failed at slot " + slot + ", offset " + reader.position + ": " + e.getMessage(),
                    e
            );
        }
        spriteNames.size();
        return new WidgetArchive(widgets, payload.length, presentSlots, descriptorCount);
    }

    public SpriteData getWidget(int widgetId) {
        // Valid ids are 0 to 65534; an absent slot returns null rather than throwing.
        if (widgetId < 0 || widgetId >= 65535) {
            throw new IndexOutOfBoundsException("OBMEDEX widget slot: " + widgetId);
        }
        return ((SpriteData[]) this.slots)[widgetId];
    }

    private static int countNonNull(FrameTransform value) {
        return value == null ? 0 : 1;
    }

    /**
     * Records each non-null transform's name in spriteNames and returns how many report
     * isSuppressed; null frame entries are skipped.
     */
    public static int countLinks(SpriteData widget, HashSet spriteNames) {
        int linkCount = 0;
        if (widget.idleTransform != null) {
            spriteNames.add(widget.idleTransform.name);
            if (widget.idleTransform.isSuppressed()) {
                linkCount++;
            }
        }
        if (widget.hoverTransform != null) {
            spriteNames.add(widget.hoverTransform.name);
            if (widget.hoverTransform.isSuppressed()) {
                linkCount++;
            }
        }
        if (widget.frameTransforms != null) {
            for (FrameTransform descriptor : widget.frameTransforms) {
                if (descriptor != null) {
                    spriteNames.add(descriptor.name);
                    if (descriptor.isSuppressed()) {
                        linkCount++;
                    }
                }
            }
        }
        return linkCount;
    }

    /**
     * Reads one widget record. The read order is the wire layout, so moving, adding or removing
     * any read shifts every later field and breaks decoding of all following slots. anchorY
     * selects the type-specific block below.
     */
    public static SpriteDataBuilder readWidget(PackedReader reader, int slot) {
        SpriteDataBuilder w = new SpriteDataBuilder(slot);
        w.heightOffset = reader.readUnsignedShort();
        w.anchorX = reader.readUnsignedShort();
        w.anchorY = reader.readUnsignedByte();
        w.frameCount = reader.readUnsignedByte();
        w.frameDuration = reader.readUnsignedShort();
        w.rotationAngle = reader.readUnsignedShort();
        w.opacityLevel = reader.readUnsignedShort();
        w.colorTint = reader.readUnsignedByte();
        w.tintStrength = reader.readUnsignedShort();
        // 65535 is stored as -1
        if (w.tintStrength == 65535) {
            w.tintStrength = -1;
        }
        w.frameIndices = reader.readIntArray();
        w.frameDelays = reader.readIntArray();
        // readIntMatrix returns null for a zero row count, so contentArrays is null rather than
        // empty when there are no rows.
        w.contentArrays = readIntMatrix(reader);
        w.flipHorizontal = reader.readBoolean();
        w.nameKey = reader.readString();
        w.labelKey = reader.readString();
        w.optionNames = readStringArray(reader);
        w.interactive = reader.readBoolean();
        w.actionCount = reader.readInt();
        w.actionSlot = reader.readInt();
        w.cursorType = reader.readInt();
        // menuPriority and hoverIndex are read as signed shorts, unlike the unsigned fields around
        // them, so negative values survive.
        w.menuPriority = reader.readShort();
        w.hoverIndex = reader.readShort();
        w.groupId = reader.readUnsignedShort();
        w.actionText = reader.readString();
        w.actionSlots = reader.readIntArray();
        w.actionMode = reader.readInt();
        w.tooltipKey = reader.readString();
        w.hasTooltip = reader.readBoolean();
        w.hidden = reader.readBoolean();
        w.tooltipText = reader.readString();
        w.parentSlot = reader.readInt();
        w.sticky = reader.readBoolean();
        w.wrapAround = reader.readBoolean();
        w.clipToBounds = reader.readBoolean();

        // Only types 0 and 11 carry these three child arrays; validateWidget later requires them
        // to share one length and requires linkIndices entries to lie between -1 and 65534.
        if (w.anchorY == 0 || w.anchorY == 11) {
            w.linkIndices = reader.readIntArray();
            w.altIndices = reader.readIntArray();
            w.subIndices = reader.readIntArray();
        }

        // Types with identical layouts share a case (5, 9 and 10; 8 and 12), types 8 and 12 have
        // no block at all, and any other type fails here with its slot number.
        switch (w.anchorY) {
            case 0:
                w.subCount = reader.readUnsignedShort();
                w.dynamicSize = reader.readBoolean();
                w.minWidth = reader.readUnsignedByte();
                w.maxWidth = reader.readUnsignedByte();
                w.scalable = reader.readBoolean();
                w.rotatable = reader.readBoolean();
                break;
            case 1:
                w.recolorable = reader.readBoolean();
                w.variantCount = reader.readUnsignedByte();
                w.mirrored = reader.readBoolean();
                break;
            case 2:
                w.anchorList = reader.readIntArray();
                w.anchorOffsets = reader.readIntArray();
                w.visibleOnLoad = reader.readBoolean();
                w.animated = reader.readBoolean();
                w.looping = reader.readBoolean();
                w.reversed = reader.readBoolean();
                w.priorityLevel = reader.readUnsignedByte();
                w.stackOrder = reader.readUnsignedByte();
                w.shortFrames = reader.readShortArray();
                w.shortOffsets = reader.readShortArray();
                w.frameTransforms = readDescriptorArray(reader);
                w.colorTable = reader.readShortArray();
                w.alphaTable = reader.readShortArray();
                break;
            case 3:
                w.hasTransparency = reader.readBoolean();
                w.transformCount = reader.readInt();
                w.shadowOffset = reader.readInt();
                w.glowRadius = reader.readInt();
                w.lightLevel = reader.readInt();
                break;
            case 4:
                w.recolorable = reader.readBoolean();
                w.solid = reader.readBoolean();
                w.castsShadow = reader.readBoolean();
                w.isTransparent = reader.readBoolean();
                w.alphaScale = reader.readFloat();
                w.variantCount = reader.readUnsignedByte();
                w.mirrored = reader.readBoolean();
                w.textContent2 = reader.readString();
                w.transformCount = reader.readInt();
                w.shadowOffset = reader.readInt();
                w.glowRadius = reader.readInt();
                w.lightLevel = reader.readInt();
                w.lit = reader.readBoolean();
                w.clickable = reader.readBoolean();
                break;
            case 5:
            case 9:
            case 10:
                w.scaleFactor = reader.readFloat();
                // Idle and hover transforms are the only sprite references outside type 2's
                // frameTransforms; validateWidget and countLinks inspect all three kinds.
                w.idleTransform = readTransform(reader);
                w.hoverTransform = readTransform(reader);
                w.clipX = reader.readInt();
                w.clipY = reader.readInt();
                // clipWidth takes one byte but clipHeight two, so swapping these reads would shift
                // every later field.
                w.clipWidth = reader.readUnsignedByte();
                w.clipHeight = reader.readUnsignedShort();
                w.offsetX = reader.readUnsignedShort();
                w.offsetY = reader.readUnsignedShort();
                break;
            case 6:
                w.zoomLevel = reader.readUnsignedByte();
                w.zoomStep = reader.readInt();
                w.paddingLeft = reader.readUnsignedByte();
                w.paddingRight = reader.readInt();
                w.paddingTop = reader.readInt();
                w.rotationSpeed = reader.readFloat();
                w.fadeIn = reader.readUnsignedShort();
                w.fadeOut = reader.readUnsignedShort();
                w.blendAmount = reader.readFloat();
                break;
            case 7:
                w.anchorList = reader.readIntArray();
                w.anchorOffsets = reader.readIntArray();
                w.recolorable = reader.readBoolean();
                w.variantCount = reader.readUnsignedByte();
                w.mirrored = reader.readBoolean();
                w.transformCount = reader.readInt();
                w.priorityLevel = reader.readUnsignedByte();
                w.stackOrder = reader.readUnsignedByte();
                w.animated = reader.readBoolean();
                break;
            case 8:
            case 12:
                break;
            case 11:
                w.layerIndex = reader.readUnsignedShort();
                w.cached = reader.readBoolean();
                w.ambientLevel = reader.readUnsignedByte();
                w.specularLevel = reader.readUnsignedByte();
                break;
            case 13:
                w.bumpStrength = reader.readFloat();
                w.transformCount = reader.readInt();
                break;
            case 14:
                w.variantCount = reader.readUnsignedByte();
                w.transformCount = reader.readInt();
                w.variantIndex = reader.readUnsignedByte();
                break;
            default:
                throw new IllegalArgumentException("slot " + slot + " has unsupported widget type " + w.anchorY);
        }

        // This tail is read after the type block, for frameCount 2 or type 2, and must stay last.
        if (w.frameCount == 2 || w.anchorY == 2) {
            w.soundKey = reader.readString();
            w.animationKey = reader.readString();
            w.version = reader.readUnsignedShort();
        }
        return w;
    }

    private static int[][] readIntMatrix(PackedReader reader) {
        // Zero rows give null instead of an empty array, and readWidget stores that null directly.
        int count = reader.readLength();
        if (count == 0) {
            return null;
        }
        // The row count goes through requireBytes before the row array is allocated.
        reader.requireBytes("int array row headers", count);
        int[][] values = new int[count][];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readIntArray();
        }
        return values;
    }

    private static String[] readStringArray(PackedReader reader) {
        int count = reader.readLength();
        // As with the other array readers, zero entries give null rather than an empty array.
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

    /**
     * A sprite reference: a name and two scales; no name means no sprite and no scales follow.
     * The head-icon placeholder is bound but suppressed.
     */
    public static FrameTransform readTransform(PackedReader reader) {
        SpriteDescriptor sprite = reader.readNamedFloats();
        return sprite == null ? null : new FrameTransform(sprite.name, sprite.width, sprite.height, sprite.isHeadicon());
    }

    private static FrameTransform[] readDescriptorArray(PackedReader reader) {
        // Zero entries give null; an entry itself may be null when readTransform finds no name,
        // which checkSpriteScale and countLinks both allow.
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

    public static void validateWidget(SpriteDataBuilder w) {
        int slot = w.widthOffset;
        if (w.anchorY < 0 || w.anchorY > 14) {
            throw new IllegalArgumentException("slot " + slot + " has invalid widget type " + w.anchorY);
        }
        // checkArrayLengths treats a null array as length -1, so the arrays in each group must be
        // all null or all of the same length.
        checkArrayLengths(slot, "children", w.linkIndices, w.altIndices, w.subIndices);
        checkArrayLengths(slot, "items", w.anchorList, w.anchorOffsets);
        if (w.linkIndices != null) {
            // -1 is accepted as well as 0 to 65534.
            for (int child : w.linkIndices) {
                if (child < -1 || child >= 65535) {
                    throw new IllegalArgumentException("slot " + slot + " has out-of-range child slot " + child);
                }
            }
        }

        // A NaN or infinity in any of these floats rejects the whole archive through decode's
        // catch.
        checkFinite(slot, "opacityFloat", w.alphaScale);
        checkFinite(slot, "scale", w.scaleFactor);
        checkFinite(slot, "barValue", w.rotationSpeed);
        checkFinite(slot, "barFillAlt", w.blendAmount);
        checkFinite(slot, "worldmapZoom", w.bumpStrength);
        checkSpriteScale(slot, w.idleTransform);
        checkSpriteScale(slot, w.hoverTransform);
        if (w.frameTransforms != null) {
            for (FrameTransform descriptor : w.frameTransforms) {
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
        // value != value is true only for NaN.
        if (value != value || value == Float.POSITIVE_INFINITY || value == Float.NEGATIVE_INFINITY) {
            throw new IllegalArgumentException("slot " + slot + " has non-finite " + name + ": " + value);
        }
    }

    public static void checkArrayLengths(int slot, String name, int[] first, int[]... others) {
        // Example: a first array of length 3 and a null other give expected 3 and actual -1, and
        // throw; two nulls give -1 and -1 and pass.
        int expected = first == null ? -1 : first.length;
        for (int[] candidate : others) {
            int actual = candidate == null ? -1 : candidate.length;
            if (actual != expected) {
                throw new IllegalArgumentException(
                        "slot " + slot + " has mismatched " + name + " array lengths: " + expected + " and " + actual);
            }
        }
    }

    public int spawn(ParticleEmitter emitter, Vector3 origin, float scale, int rotation) {
        // A null emitter or a full pool returns -1 without touching any particle.
        if (emitter == null || this.count >= this.capacity) {
            return -1;
        }
        Particle particle = ((Particle[]) this.slots)[this.count];
        particle.tile = emitter;
        int frameCount = emitter.frames.length;
        // frames must be non-empty, because nextInt(0) throws IllegalArgumentException.
        particle.index = emitter.frames[ParticleEmitter.random.nextInt(frameCount)];
        particle.speedY = scale;
        particle.rateX = 0.0;
        Vector3 randomTranslation = emitter.scatter.generate(ParticleEmitter.random);
        Vector3 translation = new Vector3(emitter.offset);
        float translationX = translation.x;
        float translationY = translation.y;
        if (rotation != 0) {
            // Masking keeps the index in 0 to 2047 for any int, so 2048 maps to 0 and -1 to 2047;
            // both tables must hold at least 2048 entries.
            int skipAngle = rotation & 2047;
            float sin = TextureRaster.sinTable[skipAngle];
            float cos = TextureRaster.cosTable[skipAngle];
            // The rotated offset is multiplied by 1.5258789E-5, which is 2^-16.
            float rotatedX = 1.5258789E-5f * ((translationX * cos) + (translationY * sin));
            float rotatedY = 1.5258789E-5f * ((translationY * cos) - (translationX * sin));
            translationX = rotatedX;
            translationY = rotatedY;
        }
        // The emitter offset, rotated or not, is added to the random scatter vector together with
        // the offset's z.
        randomTranslation.add(translationX, translationY, translation.z);
        // The scatter's z goes into the target's y and its y into the target's z, so those two
        // axes are exchanged when the offset is applied to origin.
        particle.target = new Vector3(
                origin.x + randomTranslation.x,
                origin.y + randomTranslation.z,
                origin.z + randomTranslation.y
        );
        float spread = emitter.spread;
        // Each base coordinate is jittered independently within plus or minus spread.
        Vector3 jittered = new Vector3(
                emitter.base.x + ParticleEmitter.randomRange(-spread, spread),
                emitter.base.y + ParticleEmitter.randomRange(-spread, spread),
                emitter.base.z + ParticleEmitter.randomRange(-spread, spread)
        );
        // stored with y and z swapped
        particle.position = new Vector3(jittered.x, jittered.z, jittered.y);
        particle.speedX = emitter.speed;
        // rateY scales with the same scale that was stored in speedY.
        particle.rateY = emitter.rate * scale;
        if (emitter.animation != null) {
            particle.timeLeft = (float) Math.random();
            particle.timeTotal = (float) Math.random();
        }
        // Returns the new particle's slot index, which holds only until killExcess moves
        // particles.
        int result = this.count;
        this.count++;
        return result;
    }

    /**
     * Keeps at most max(0, maxKills) live particles whose tile is ParticleEmitter.capped and drops
     * the rest by swapping them past count, where spawn reuses them.
     */
    public void killExcess(int maxKills) {
        int skipped = 0;
        for (int i = 0; i < this.count; i++) {
            if (((Particle[]) this.slots)[i].tile == ParticleEmitter.capped) {
                skipped++;
            }
        }
        // Example: 3 capped particles with maxKills 1 give toKill 2; a negative maxKills counts as
        // 0, so every capped particle goes.
        int toKill = skipped - Math.max(0, maxKills);
        // Scanning from the end means the particle swapped in from slots[count] was already
        // examined. Example: count 4, capped at 0 and 2, maxKills 0: index 2 swaps with 3, then
        // index 0 swaps with the new last live slot 2, leaving the two uncapped particles in slots
        // 0 and 1.
        for (int i = this.count - 1; i >= 0 && toKill > 0; i--) {
            Particle particle = ((Particle[]) this.slots)[i];
            if (particle.tile == ParticleEmitter.capped) {
                this.count--;
                ((Particle[]) this.slots)[i] = ((Particle[]) this.slots)[this.count];
                ((Particle[]) this.slots)[this.count] = particle;
                toKill--;
            }
        }
    }
}
