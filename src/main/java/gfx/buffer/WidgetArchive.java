package gfx.buffer;

import android.util.Log;

import app.buffer.OffsetTable;
import app.loop.TextureRaster;
import app.math.Vector3;
import platform.AndroidActivityBase;
import snow.Particle;
import snow.ParticleEmitter;
import obmedex.widget.ArchiveException;
import obmedex.widget.ItemDefinition;
import obmedex.widget.PackedReader;
import obmedex.widget.SpriteDescriptor;
import obmedex.widget.WidgetState;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The meaning of slots, capacity and count depends on the constructor used. Methods that cast
 * slots must only be called on an instance built by the matching constructor, or the cast throws
 * ClassCastException.
 */
public final class WidgetArchive {
    public final Serializable slots;
    public int capacity;
    public int count;

    public WidgetArchive(ItemDefinition[] widgets, int byteCount, int presentCount, int linkCount) {
        this.slots = widgets;
        this.capacity = byteCount;
        this.count = presentCount;
    }

    /**
     * Parses the major version from a string such as "OpenGL ES 3.2 ..." into capacity, which
     * gives 3 there. count is fixed at 2 and the whole string is kept in slots. Each component
     * matches a single digit, and one to three components are accepted.
     */
    public WidgetArchive(String version) {
        this.count = 2;
        Matcher matcher = Pattern.compile("OpenGL ES (\\d(\\.\\d){0,2})").matcher(version);
        if (matcher.find()) {
            String[] split = matcher.group(1).split("\\.");
            this.capacity = parseIntOr(split[0], 2);
            if (split.length >= 2) {
                parseIntOr(split[1], 0);
            }
            if (split.length >= 3) {
                parseIntOr(split[2], 0);
            }
        } else {
            // With no match, this logs and assumes major version 2.
            OffsetTable.pageSource.log("GLVersion", "Invalid version string: " + version);
            this.capacity = 2;
        }
        this.slots = version;
    }

    /**
     * Never throws on a malformed number: it logs at level 1 or above and returns fallback, so
     * parseIntOr("x", 2) gives 2.
     */
    public static int parseIntOr(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            AndroidActivityBase appLogger = OffsetTable.pageSource;
            String message = "Error parsing number: " + value + ", assuming: " + fallback;
            if (appLogger.logLevel >= 1) {
                Log.e("libGDX GL", message);
            }
            return fallback;
        }
    }

    /**
     * Particle pool: all ParticleEmitter.maxParticles particles are allocated up front with count
     * 0, so spawn reuses objects instead of allocating. Live particles always occupy slots 0 to
     * count - 1.
     */
    public WidgetArchive() {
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

    /**
     * Stores the arguments as given; nothing is checked.
     */
    public WidgetArchive(int[] eventIds, int eventBufferSize, int eventCount) {
        this.slots = eventIds;
        this.capacity = eventBufferSize;
        this.count = eventCount;
    }

    /**
     * Decodes a fixed table of 65535 slots. Each slot is a presence byte, 0 for absent and 1 for
     * present, followed by one widget record when present. Every failure from the reader or from
     * validation comes out as an IOException that names the slot and byte offset reached.
     */
    public static WidgetArchive decode(byte[] payload) throws IOException {
        if (payload == null) {
            throw new IOException("OBMEDEX archive 22 payload is null");
        }

        PackedReader reader = new PackedReader(payload);
        ItemDefinition[] widgets = new ItemDefinition[65535];
        int presentSlots = 0;
        int descriptorCount = 0;
        int[] layerCounts = new int[15];
        HashSet spriteNames = new HashSet<>();
        // Starts at -1 so a failure while reading the slot count is reported as slot -1.
        int slot = -1;
        try {
            int slotCount = reader.readUnsignedShort();
            // The table size is fixed, so any other declared count is rejected.
            if (slotCount != 65535) {
                throw new IllegalArgumentException(
                        "declared slot count " + slotCount + " != 65535");
            }

            for (slot = 0; slot < slotCount; slot++) {
                int present = reader.readUnsignedByte();
                // Absent slots stay null in widgets.
                if (present == 0) {
                    continue;
                }
                if (present != 1) {
                    throw new IllegalArgumentException(
                            "slot " + slot + " has invalid presence marker " + present);
                }
                WidgetState wire = readWidget(reader, slot);
                // Validation runs before the ItemDefinition is built, so a record that fails it
                // never reaches the table.
                validateWidget(wire);
                ItemDefinition widget = new ItemDefinition(wire);
                widgets[slot] = widget;
                presentSlots++;
                layerCounts[widget.rotationX]++;
                // Counts every non-null sprite reference: spriteA, spriteB and each non-null entry
                // in models.
                descriptorCount += countNonNull(widget.spriteA) + countNonNull(widget.spriteB);
                if (widget.models != null) {
                    for (SpriteDescriptor descriptor : widget.models) {
                        descriptorCount += countNonNull(descriptor);
                    }
                }
                countLinks(widget, spriteNames);
            }

            // The whole payload must be consumed, so extra bytes after the last slot fail the
            // decode.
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

    /**
     * Ids run from 0 to 65534, and an absent slot returns null. This is valid only on an archive
     * from decode, since slots is cast to ItemDefinition[].
     */
    public ItemDefinition getWidget(int widgetId) {
        if (widgetId < 0 || widgetId >= 65535) {
            throw new IndexOutOfBoundsException("OBMEDEX widget slot: " + widgetId);
        }
        return ((ItemDefinition[]) this.slots)[widgetId];
    }

    private static int countNonNull(SpriteDescriptor value) {
        return value == null ? 0 : 1;
    }

    /**
     * Adds the name of every non-null sprite of the widget to spriteNames, where duplicate names
     * collapse. Returns how many of those sprites report isHeadicon(). Null entries in models are
     * skipped.
     */
    public static int countLinks(ItemDefinition widget, HashSet spriteNames) {
        int linkCount = 0;
        if (widget.spriteA != null) {
            spriteNames.add(widget.spriteA.name);
            if (widget.spriteA.isHeadicon()) {
                linkCount++;
            }
        }
        if (widget.spriteB != null) {
            spriteNames.add(widget.spriteB.name);
            if (widget.spriteB.isHeadicon()) {
                linkCount++;
            }
        }
        if (widget.models != null) {
            for (SpriteDescriptor descriptor : widget.models) {
                if (descriptor != null) {
                    spriteNames.add(descriptor.name);
                    if (descriptor.isHeadicon()) {
                        linkCount++;
                    }
                }
            }
        }
        return linkCount;
    }

    /**
     * Reads one widget record. The read order is the wire layout, so moving, adding or removing
     * any read shifts every later field and breaks decoding of all following slots. widgetIntd
     * selects the type-specific block below.
     */
    public static WidgetState readWidget(PackedReader reader, int slot) {
        WidgetState w = new WidgetState(slot);
        w.widgetIntb = reader.readUnsignedShort();
        w.widgetIntc = reader.readUnsignedShort();
        w.widgetIntd = reader.readUnsignedByte();
        w.widgetInte = reader.readUnsignedByte();
        w.widgetIntf = reader.readUnsignedShort();
        w.widgetIntg = reader.readUnsignedShort();
        w.widgetInth = reader.readUnsignedShort();
        w.widgetInti = reader.readUnsignedByte();
        w.widgetIntj = reader.readUnsignedShort();
        // 65535 is stored as -1
        if (w.widgetIntj == 65535) {
            w.widgetIntj = -1;
        }
        w.widgetIntsk = reader.readIntArray();
        w.widgetIntsl = reader.readIntArray();
        w.widgetGridm = readIntMatrix(reader);
        w.widgetFlagn = reader.readBoolean();
        w.widgetTexto = reader.readString();
        w.widgetTextp = reader.readString();
        w.widgetTextsq = readStringArray(reader);
        w.widgetFlagr = reader.readBoolean();
        w.widgetInts = reader.readInt();
        w.widgetIntt = reader.readInt();
        w.widgetIntu = reader.readInt();
        w.widgetIntv = reader.readShort();
        w.widgetIntw = reader.readShort();
        w.widgetIntx = reader.readUnsignedShort();
        w.widgetTexty = reader.readString();
        w.widgetIntsz = reader.readIntArray();
        w.widgetIntA = reader.readInt();
        w.widgetTextB = reader.readString();
        w.widgetFlagC = reader.readBoolean();
        w.widgetFlagD = reader.readBoolean();
        w.widgetTextE = reader.readString();
        w.widgetIntF = reader.readInt();
        w.widgetFlagG = reader.readBoolean();
        w.widgetFlagH = reader.readBoolean();
        w.widgetFlagI = reader.readBoolean();

        // Types 0 and 11 carry three int arrays ahead of their type block. validateWidget requires
        // all three to be null or to have equal lengths.
        if (w.widgetIntd == 0 || w.widgetIntd == 11) {
            w.widgetIntsJ = reader.readIntArray();
            w.widgetIntsK = reader.readIntArray();
            w.widgetIntsL = reader.readIntArray();
        }

        // Types 5, 9 and 10 share one layout, and types 8 and 12 have no extra fields. Any type
        // outside 0 to 14 stops the decode.
        switch (w.widgetIntd) {
            case 0:
                w.widgetIntM = reader.readUnsignedShort();
                w.widgetFlagN = reader.readBoolean();
                w.widgetIntO = reader.readUnsignedByte();
                w.widgetIntP = reader.readUnsignedByte();
                w.widgetFlagQ = reader.readBoolean();
                w.widgetFlagR = reader.readBoolean();
                break;
            case 1:
                w.widgetFlagg0 = reader.readBoolean();
                w.widgetIntf0 = reader.readUnsignedByte();
                w.widgetFlagh0 = reader.readBoolean();
                break;
            case 2:
                w.widgetIntsS = reader.readIntArray();
                w.widgetIntsT = reader.readIntArray();
                w.widgetFlagU = reader.readBoolean();
                w.widgetFlagV = reader.readBoolean();
                w.widgetFlagW = reader.readBoolean();
                w.widgetFlagX = reader.readBoolean();
                w.widgetIntY = reader.readUnsignedByte();
                w.widgetIntZ = reader.readUnsignedByte();
                w.widgetShortsa0 = reader.readShortArray();
                w.widgetShortsb0 = reader.readShortArray();
                w.widgetSpritesc0 = readDescriptorArray(reader);
                w.widgetShortsd0 = reader.readShortArray();
                w.widgetShortse0 = reader.readShortArray();
                break;
            case 3:
                w.widgetFlagi0 = reader.readBoolean();
                w.widgetIntj0 = reader.readInt();
                w.widgetIntk0 = reader.readInt();
                w.widgetIntl0 = reader.readInt();
                w.widgetIntm0 = reader.readInt();
                break;
            case 4:
                w.widgetFlagg0 = reader.readBoolean();
                w.widgetFlagn0 = reader.readBoolean();
                w.widgetFlago0 = reader.readBoolean();
                w.widgetFlagp0 = reader.readBoolean();
                w.widgetFloatq0 = reader.readFloat();
                w.widgetIntf0 = reader.readUnsignedByte();
                w.widgetFlagh0 = reader.readBoolean();
                w.widgetTextr0 = reader.readString();
                w.widgetIntj0 = reader.readInt();
                w.widgetIntk0 = reader.readInt();
                w.widgetIntl0 = reader.readInt();
                w.widgetIntm0 = reader.readInt();
                w.widgetFlags0 = reader.readBoolean();
                w.widgetFlagt0 = reader.readBoolean();
                break;
            case 5:
            case 9:
            case 10:
                w.widgetFloatu0 = reader.readFloat();
                w.widgetSpritev0 = reader.readDescriptor();
                w.widgetSpritew0 = reader.readDescriptor();
                w.widgetIntx0 = reader.readInt();
                w.widgetinty0 = reader.readInt();
                w.widgetIntz0 = reader.readUnsignedByte();
                w.widgetIntA0 = reader.readUnsignedShort();
                w.widgetIntB0 = reader.readUnsignedShort();
                w.widgetIntC0 = reader.readUnsignedShort();
                break;
            case 6:
                w.widgetIntD0 = reader.readUnsignedByte();
                w.widgetIntE0 = reader.readInt();
                w.widgetIntF0 = reader.readUnsignedByte();
                w.widgetIntG0 = reader.readInt();
                w.widgetIntH0 = reader.readInt();
                w.widgetFloatI0 = reader.readFloat();
                w.widgetIntJ0 = reader.readUnsignedShort();
                w.widgetIntK0 = reader.readUnsignedShort();
                w.widgetFloatL0 = reader.readFloat();
                break;
            case 7:
                w.widgetIntsS = reader.readIntArray();
                w.widgetIntsT = reader.readIntArray();
                w.widgetFlagg0 = reader.readBoolean();
                w.widgetIntf0 = reader.readUnsignedByte();
                w.widgetFlagh0 = reader.readBoolean();
                w.widgetIntj0 = reader.readInt();
                w.widgetIntY = reader.readUnsignedByte();
                w.widgetIntZ = reader.readUnsignedByte();
                w.widgetFlagV = reader.readBoolean();
                break;
            case 8:
            case 12:
                break;
            case 11:
                w.widgetIntM0 = reader.readUnsignedShort();
                w.widgetFlagN0 = reader.readBoolean();
                w.widgetIntO0 = reader.readUnsignedByte();
                w.widgetIntP0 = reader.readUnsignedByte();
                break;
            case 13:
                w.widgetFloatQ0 = reader.readFloat();
                w.widgetIntj0 = reader.readInt();
                break;
            case 14:
                w.widgetIntf0 = reader.readUnsignedByte();
                w.widgetIntj0 = reader.readInt();
                w.widgetIntR0 = reader.readUnsignedByte();
                break;
            default:
                throw new IllegalArgumentException("slot " + slot + " has unsupported widget type " + w.widgetIntd);
        }

        // This tail is read after the type block, for widgetInte 2 or type 2, and must stay last.
        if (w.widgetInte == 2 || w.widgetIntd == 2) {
            w.widgetTextS0 = reader.readString();
            w.widgetTextT0 = reader.readString();
            w.widgetIntU0 = reader.readUnsignedShort();
        }
        return w;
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

    private static SpriteDescriptor[] readDescriptorArray(PackedReader reader) {
        int count = reader.readLength();
        if (count == 0) {
            return null;
        }
        reader.requireArray("sprite descriptor array headers", count, 2);
        SpriteDescriptor[] values = new SpriteDescriptor[count];
        for (int i = 0; i < count; i++) {
            values[i] = reader.readDescriptor();
        }
        return values;
    }

    /**
     * Checks a decoded record before use: the type must be in 0 to 14, each group of parallel
     * arrays must match in length, child ids must run from -1 to 65534, and floats and sprite
     * scales must be finite.
     */
    public static void validateWidget(WidgetState w) {
        int slot = w.widgetInta;
        if (w.widgetIntd < 0 || w.widgetIntd > 14) {
            throw new IllegalArgumentException("slot " + slot + " has invalid widget type " + w.widgetIntd);
        }
        checkArrayLengths(slot, "children", w.widgetIntsJ, w.widgetIntsK, w.widgetIntsL);
        checkArrayLengths(slot, "items", w.widgetIntsS, w.widgetIntsT);
        if (w.widgetIntsJ != null) {
            for (int child : w.widgetIntsJ) {
                // -1 is accepted as a child value. Any other negative value, or a slot past the
                // table, is rejected.
                if (child < -1 || child >= 65535) {
                    throw new IllegalArgumentException("slot " + slot + " has out-of-range child slot " + child);
                }
            }
        }

        checkFinite(slot, "opacityFloat", w.widgetFloatq0);
        checkFinite(slot, "scale", w.widgetFloatu0);
        checkFinite(slot, "barValue", w.widgetFloatI0);
        checkFinite(slot, "barFillAlt", w.widgetFloatL0);
        checkFinite(slot, "worldmapZoom", w.widgetFloatQ0);
        checkSpriteScale(slot, w.widgetSpritev0);
        checkSpriteScale(slot, w.widgetSpritew0);
        if (w.widgetSpritesc0 != null) {
            for (SpriteDescriptor descriptor : w.widgetSpritesc0) {
                checkSpriteScale(slot, descriptor);
            }
        }
    }

    public static void checkSpriteScale(int slot, SpriteDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        checkFinite(slot, "sprite scaleWidth", descriptor.width);
        checkFinite(slot, "sprite scaleHeight", descriptor.height);
    }

    public static void checkFinite(int slot, String name, float value) {
        // value != value is true only for NaN.
        if (value != value || value == Float.POSITIVE_INFINITY || value == Float.NEGATIVE_INFINITY) {
            throw new IllegalArgumentException("slot " + slot + " has non-finite " + name + ": " + value);
        }
    }

    /**
     * Every array must match first in length, with null counted as -1, so a null array and an
     * empty one mismatch. For example, first of length 3 against a null array reports 3 and -1.
     */
    public static void checkArrayLengths(int slot, String name, int[] first, int[]... others) {
        int expected = first == null ? -1 : first.length;
        for (int[] candidate : others) {
            int actual = candidate == null ? -1 : candidate.length;
            if (actual != expected) {
                throw new IllegalArgumentException(
                        "slot " + slot + " has mismatched " + name + " array lengths: " + expected + " and " + actual);
            }
        }
    }

    /**
     * Takes the next unused pooled particle and returns its index. Returns -1 when emitter is null
     * or all capacity particles are live.
     */
    public int spawn(ParticleEmitter emitter, Vector3 origin, float scale, int rotation) {
        if (emitter == null || this.count >= this.capacity) {
            return -1;
        }
        Particle particle = ((Particle[]) this.slots)[this.count];
        particle.tile = emitter;
        int frameCount = emitter.frames.length;
        particle.index = emitter.frames[ParticleEmitter.random.nextInt(frameCount)];
        particle.speedY = scale;
        particle.rateX = 0.0;
        Vector3 randomTranslation = emitter.scatter.sample(ParticleEmitter.random);
        Vector3 translation = new Vector3(emitter.offset);
        float translationX = translation.x;
        float translationY = translation.y;
        if (rotation != 0) {
            // rotation wraps to 0..2047, so both tables need 2048 entries. For example, 2049 uses
            // index 1 and -1 uses 2047.
            int skipAngle = rotation & 2047;
            float sin = TextureRaster.sinTable[skipAngle];
            float cos = TextureRaster.cosTable[skipAngle];
            // The rotated components are scaled by 1/65536.
            float rotatedX = 1.5258789E-5f * ((translationX * cos) + (translationY * sin));
            float rotatedY = 1.5258789E-5f * ((translationY * cos) - (translationX * sin));
            translationX = rotatedX;
            translationY = rotatedY;
        }
        randomTranslation.add(translationX, translationY, translation.z);
        // y and z of the offset are swapped when added to origin, matching the swap applied to
        // position below.
        particle.target = new Vector3(
                origin.x + randomTranslation.x,
                origin.y + randomTranslation.z,
                origin.z + randomTranslation.y
        );
        float spread = emitter.spread;
        Vector3 jittered = new Vector3(
                emitter.base.x + ParticleEmitter.randomRange(-spread, spread),
                emitter.base.y + ParticleEmitter.randomRange(-spread, spread),
                emitter.base.z + ParticleEmitter.randomRange(-spread, spread)
        );
        // stored with y and z swapped
        particle.position = new Vector3(jittered.x, jittered.z, jittered.y);
        particle.speedX = emitter.speed;
        particle.rateY = emitter.rate * scale;
        // Only animated emitters get random start times, each in [0, 1).
        if (emitter.animation != null) {
            particle.timeLeft = (float) Math.random();
            particle.timeTotal = (float) Math.random();
        }
        // The returned index stays valid only until killExcess moves particles.
        int result = this.count;
        this.count++;
        return result;
    }

    /**
     * Removes particles whose tile is ParticleEmitter.capped, newest first, until at most maxKills
     * of them remain. A negative maxKills counts as 0. For example, 5 capped particles with
     * maxKills 2 removes 3.
     */
    public void killExcess(int maxKills) {
        int skipped = 0;
        for (int i = 0; i < this.count; i++) {
            if (((Particle[]) this.slots)[i].tile == ParticleEmitter.capped) {
                skipped++;
            }
        }
        int toKill = skipped - Math.max(0, maxKills);
        for (int i = this.count - 1; i >= 0 && toKill > 0; i--) {
            Particle particle = ((Particle[]) this.slots)[i];
            if (particle.tile == ParticleEmitter.capped) {
                // Swaps with the last live particle and shrinks count, so order is not kept and
                // the removed object stays in the array for reuse.
                this.count--;
                ((Particle[]) this.slots)[i] = ((Particle[]) this.slots)[this.count];
                ((Particle[]) this.slots)[this.count] = particle;
                toKill--;
            }
        }
    }
}
