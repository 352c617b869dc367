/*
 * Combines a capped binary encoder and two boot-time loading jobs behind one IoSupplier, and the
 * constructor fixes which one an instance is. The write methods append big-endian fields to one
 * shared in-memory buffer. Each checks its value range and the 64 MiB cap before writing. Strings,
 * arrays and sprite references are built on the byte, short, int and length writers. In mode 0,
 * run() checks a bundled sprite manifest and the post-link widget state against fixed counts and
 * SHA-256 values, then builds named-sprite bindings whose digest must match a pinned value. Every
 * other mode parses a pinned text-override resource into bundled defaults, tries to merge live
 * archive-22 text over them, and falls back to the defaults on any failure.
 */
package obmedex.widget;

import app.responsive.ArchivePatchUtil;
import app.responsive.AvatarHolder;
import app.responsive.DescriptorBuilder;
import app.responsive.FontSidecar;
import app.responsive.FrameTransform;
import app.responsive.GeometrySource;
import app.responsive.HashUtil;
import app.responsive.IoSupplier;
import app.responsive.ManifestInfo;
import app.responsive.OverrideParser;
import app.responsive.PendingSprite;
import app.responsive.PostLinkRuntime;
import app.responsive.SpriteBindings;
import app.responsive.SpriteState;
import app.responsive.TextBinding;
import app.responsive.TextSlotEntry;
import app.responsive.WidgetSet;
import app.responsive.WidgetSpriteInfo;
import app.runtime2.SeasonHelper;
import gfx.buffer.WidgetArchive;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The mode picks what the payload holds: 0 a PostLinkRuntime for sprite binding, 1 a bounded
 * big-endian byte writer, 2 a WidgetArchive, 3 an unmodifiable list. The write methods cast the
 * payload to ByteArrayOutputStream, so they work only in mode 1.
 */
public final class ArchiveLoader2 implements IoSupplier {
    /** Selects what the payload holds and which branch run() takes. */
    public final int mode;
    /**
     * Set once by the constructor to the object that matches mode. Every method casts it to that
     * type rather than testing it, so calling a method meant for another mode fails with a cast
     * error.
     */
    public final Object payload;

    /**
     * Mode 2: run() takes the default branch, which reads this archive as a WidgetArchive when it
     * builds the text patch.
     */
    public ArchiveLoader2(WidgetArchive sourceArchive, byte[] sourceArchiveSha256) {
        this.mode = 2;
        this.payload = sourceArchive;
    }

    /**
     * Mode 0: run() checks this runtime state and turns it into a SpriteBindings result.
     */
    public ArchiveLoader2(PostLinkRuntime runtimeState) {
        this.mode = 0;
        this.payload = runtimeState;
    }

    /**
     * Mode 3: the slot definitions are copied before being wrapped, so later changes to the
     * caller's list are not seen. The text branch of run() reads this list back through the
     * payload of the loaders that ArchivePatchUtil returns.
     */
    public ArchiveLoader2(byte[] sourceBytes, ArrayList slotDefinitions, List fontTranslations) {
        this.mode = 3;
        this.payload = Collections.unmodifiableList(new ArrayList<>(slotDefinitions));
        Collections.unmodifiableList(new ArrayList<>(fontTranslations));
    }

    public ArchiveLoader2(int initialCapacity) {
        this.mode = 1;
        // The initial buffer size is clamped to the range 32 to 67108864 (2^26, the same cap
        // checkCapacity enforces). For example, 0 or a negative value becomes 32, and 100000000
        // becomes 67108864. This only sizes the buffer; it does not limit what can be written.
        int capacity = Math.max(32, Math.min(initialCapacity, 67108864));
        this.payload = new ByteArrayOutputStream(capacity);
    }

    /**
     * Every writer calls this before appending. The sum is taken as a long so a huge
     * additionalBytes cannot wrap past the limit. For example, with 67108860 bytes already
     * written, a 4-byte int still fits, but a 5-byte request throws.
     */
    public void checkCapacity(int additionalBytes) throws ResponsiveArtifactException {
        if (additionalBytes < 0 || (long) ((ByteArrayOutputStream) this.payload).size() + additionalBytes > 67108864L) {
            throw new ResponsiveArtifactException("OBMEDEX archive 22 exceeds the 67108864-byte Buffer.c() capacity");
        }
    }

    /**
     * Writes the length prefix for an optional array and returns true only when the caller should
     * go on to write elements. A null array is written as a single 0 byte. That is why a real
     * empty array is rejected: it would read back as null.
     */
    public boolean writeLength(int length, String fieldName, boolean present) throws ResponsiveArtifactException {
        if (!present) {
            this.writeByte(fieldName + " null length", 0);
            return false;
        }
        if (length == 0) {
            throw new ResponsiveArtifactException(fieldName + " is a non-canonical empty array; use null because OBMEDEX decodes the zero prefix as null");
        }
        if (length > '\uffff') {
            throw new ResponsiveArtifactException(fieldName + " length " + length + " exceeds the packed unsigned-short limit");
        }
        // 255 is the marker byte, so a length of exactly 255 also takes the extended form. For
        // example, 300 is written as FF 01 2C, while 254 is the single byte FE.
        if (length >= 255) {
            this.writeByte(fieldName + " extended marker", 255);
            this.writeUnsignedShort(fieldName + " extended length", length);
        } else {
            this.writeByte(fieldName + " compact length", length);
        }
        return true;
    }

    public void writeBoolean(boolean value) throws ResponsiveArtifactException {
        // One byte: 1 for true, 0 for false.
        this.writeByte("boolean", value ? 1 : 0);
    }

    public void writeByte(String fieldName, int value) throws ResponsiveArtifactException {
        // Only values 0 to 255 are accepted; callers pass signed data through writeShort or
        // writeInt instead.
        if (value < 0 || value > 255) {
            throw new ResponsiveArtifactException(fieldName + " does not fit an unsigned byte: " + value);
        }
        this.checkCapacity(1);
        ((ByteArrayOutputStream) this.payload).write(value);
    }

    public void writeFloat(float value, String fieldName) throws ResponsiveArtifactException {
        // Only finite values are written. The raw IEEE-754 bits go out as a big-endian int, so
        // 1.0f becomes 3F 80 00 00.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            throw new ResponsiveArtifactException(fieldName + " is not a finite OBMEDEX float: " + value);
        }
        this.writeInt(Float.floatToIntBits(value));
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the unsigned shifts emit the
     * most significant byte first. For example, 0x01020304 is written as 01 02 03 04. Any int
     * value is valid.
     */
    public void writeInt(int value) throws ResponsiveArtifactException {
        this.checkCapacity(4);
        ByteArrayOutputStream output = (ByteArrayOutputStream) this.payload;
        output.write(value >>> 24);
        output.write(value >>> 16);
        output.write(value >>> 8);
        output.write(value);
    }

    /**
     * Writes the length prefix, then 4 bytes per element. A null array writes only the 0 prefix,
     * and an empty array throws in writeLength.
     */
    public void writeIntArray(String fieldName, int[] values) throws ResponsiveArtifactException {
        if (!this.writeLength(values == null ? 0 : values.length, fieldName, values != null)) {
            return;
        }
        for (int value : values) {
            this.writeInt(value);
        }
    }

    /**
     * Same prefix rules as writeIntArray, then 2 big-endian bytes per element. The capacity is
     * checked before each pair, so the 64 MiB limit holds mid-array. A negative short such as -2
     * sign-extends to 0xFFFFFFFE, and the two writes keep FF FE.
     */
    public void writeShortArray(short[] source, String fieldName) throws ResponsiveArtifactException {
        if (!this.writeLength(source == null ? 0 : source.length, fieldName, source != null)) {
            return;
        }
        for (short sequence : source) {
            this.checkCapacity(2);
            ByteArrayOutputStream output = (ByteArrayOutputStream) this.payload;
            output.write(sequence >>> 8);
            output.write(sequence);
        }
    }

    /**
     * The value must be within the signed 16-bit range. In two's complement, -1 is written as FF
     * FF and 32767 as 7F FF.
     */
    public void writeShort(String fieldName, int value) throws ResponsiveArtifactException {
        if (value < -32768 || value > 32767) {
            throw new ResponsiveArtifactException(fieldName + " does not fit a signed short: " + value);
        }
        this.checkCapacity(2);
        ByteArrayOutputStream output = (ByteArrayOutputStream) this.payload;
        output.write(value >>> 8);
        output.write(value);
    }

    public void writeSpriteRef(FrameTransform sprite, String fieldName) throws ResponsiveArtifactException {
        // A null sprite writes only the null-string marker, with no scale fields after it, so a
        // reader has to check the name before reading the two floats.
        if (sprite == null) {
            this.writeString(null, fieldName + " name");
        } else {
            String spriteName = sprite.name;
            // An empty name is rejected as well as null, because only a null reference may take
            // the null path.
            if (spriteName == null || spriteName.isEmpty()) {
                throw new ResponsiveArtifactException(fieldName + " has an empty sprite source name");
            }

            String elementName = fieldName + " name";
            this.writeString(spriteName, elementName);
            elementName = fieldName + " scaleWidth";
            this.writeFloat(sprite.scaleX, elementName);
            elementName = fieldName + " scaleHeight";
            this.writeFloat(sprite.scaleY, elementName);
        }
    }

    /**
     * Writes a 16-bit byte count and then one byte per character. 65535 is kept as the null
     * marker, so an actual string can hold at most 65534 bytes. For example, "ab" is written as 00
     * 02 61 62.
     */
    public void writeString(String value, String fieldName) throws ResponsiveArtifactException {
        if (value == null) {
            this.writeUnsignedShort(fieldName + " null marker", 65535);
            return;
        }

        for (int index = 0; index < value.length(); index++) {
            // Every character must be in the range U+0000 to U+00FF so that each maps to exactly
            // one ISO-8859-1 byte. The error reports the first offending index and its code point.
            if (value.charAt(index) > '\u00ff') {
                throw new ResponsiveArtifactException(fieldName + " contains a non-ISO-8859-1 character at index " + index + ": U+" + Integer.toHexString(value.charAt(index)));
            }
        }

        byte[] encoded = value.getBytes(StandardCharsets.ISO_8859_1);
        // With the check above, the encoded length equals the character count; this second check
        // confirms that no character was replaced during encoding.
        if (encoded.length != value.length()) {
            throw new ResponsiveArtifactException(fieldName + " is not losslessly encodable as ISO-8859-1");
        }

        if (encoded.length > '\ufffe') {
            throw new ResponsiveArtifactException(fieldName + " is " + encoded.length + " bytes; 65535 is reserved for the null marker");
        }

        int byteLength = encoded.length;
        this.writeUnsignedShort(fieldName + " byte length", byteLength);
        this.checkCapacity(encoded.length);
        ((ByteArrayOutputStream) this.payload).write(encoded, 0, encoded.length);
    }

    public void writeUnsignedShort(String fieldName, int value) throws ResponsiveArtifactException {
        // Accepts 0 to 65535 and writes the high byte first. For example, 65535 is written as FF
        // FF.
        if (value < 0 || value > '\uffff') {
            throw new ResponsiveArtifactException(fieldName + " does not fit an unsigned short: " + value);
        }
        this.checkCapacity(2);
        ByteArrayOutputStream output = (ByteArrayOutputStream) this.payload;
        output.write(value >>> 8);
        output.write(value);
    }

    @Override
    public Object run() throws IOException {
        // Only mode 0 has its own case; every other mode goes to the default branch, which expects
        // a WidgetArchive payload.
        switch (this.mode) {
            case 0: {
                PostLinkRuntime runtimeState = (PostLinkRuntime) this.payload;
                String archive22Sha256 = runtimeState.mergedSha256;
                // The merged runtime hash must equal this pinned value before anything else runs.
                // Any other post-link result stops the binding build.
                if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(archive22Sha256)) {
                    throw new SpriteException("OBMEDEX named-sprite runtime generation changed: " + archive22Sha256);
                }
                WidgetSet widgetSet = runtimeState.registry;
                // The registry's ready flag must be set; the intent and slot checks below depend
                // on post-link state that has already been applied.
                if (!widgetSet.ready) {
                    throw new SpriteException("OBMEDEX named-sprite sidecar requires applied post-link state");
                }
                InputStream manifestIn = SpriteBindings.class.getResourceAsStream("/obmedex-game20-7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4.sha256");
                if (manifestIn == null) {
                    throw new SpriteException("missing OBMEDEX game-20 manifest /obmedex-game20-7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4.sha256");
                }
                byte[] manifestBytes;
                try {
                    // The stream is closed in the finally block whether the read succeeds or
                    // fails. A failure while closing is ignored, so it cannot hide the result of
                    // the read.
                    manifestBytes = SpriteBindings.readManifest(manifestIn);
                } catch (IOException e) {
                    throw new SpriteException("cannot read OBMEDEX game-20 manifest", e);
                } finally {
                    try {
                        manifestIn.close();
                    } catch (IOException ignored) {
                    }
                }

                MessageDigest manifestDigest;
                try {
                    manifestDigest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new SpriteException("SHA-256 unavailable", e);
                }

                String manifestSha256 = SpriteBindings.toHex(manifestDigest.digest(manifestBytes));
                // Both the byte length and the SHA-256 must match the pinned pair. Passing the
                // hash check is then enough to guarantee the exact content that the line rules
                // below expect.
                if (manifestBytes.length != 63964 || !"1334cb8de636784263a60d17cd3491c53bcb7678a27a3a8721052e267039c8a8".equals(manifestSha256)) {
                    throw new SpriteException("OBMEDEX game-20 manifest identity mismatch: bytes=" + manifestBytes.length + ", sha256=" + manifestSha256);
                }

                String manifestText;
                try {
                    // This decoder reports malformed or unmappable input instead of replacing it,
                    // so a bad byte sequence raises CharacterCodingException and is not silently
                    // turned into U+FFFD.
                    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
                    manifestText = decoder.decode(ByteBuffer.wrap(manifestBytes)).toString();
                } catch (CharacterCodingException e) {
                    throw new SpriteException("OBMEDEX game-20 manifest is not canonical UTF-8", e);
                }

                // 13 is carriage return. The file must use LF line endings only and must end with
                // LF.
                if (manifestText.indexOf(13) >= 0 || !manifestText.endsWith("\n")) {
                    throw new SpriteException("OBMEDEX game-20 manifest requires UTF-8 LF lines");
                }
                // The -1 limit keeps the trailing empty string after the final LF, so 775 entry
                // lines split into 776 parts, the last of which must be empty.
                String[] lines = manifestText.split("\n", -1);
                if (lines.length != 776 || !lines[lines.length - 1].isEmpty()) {
                    throw new SpriteException("OBMEDEX game-20 manifest line count " + (lines.length - 1) + " != 775");
                }

                LinkedHashMap<String, String> hashBuilder = new LinkedHashMap<>();
                String previousName = null;
                int lineIndex = 0;
                while (lineIndex < 775) {
                    String line = lines[lineIndex];
                    // 61 is '='. Each line needs exactly one separator, and not at index 0, so
                    // both the name and the hash side are present.
                    int separator = line.indexOf(61);
                    if (separator <= 0 || separator != line.lastIndexOf(61)) {
                        throw new SpriteException("invalid OBMEDEX game-20 manifest line " + (lineIndex + 1));
                    }

                    String sourceName = line.substring(0, separator);
                    String sha256 = line.substring(separator + 1);

                    String canonicalName;
                    try {
                        canonicalName = SpriteLoader.normalizeSpriteName(sourceName);
                    } catch (IllegalArgumentException e) {
                        throw new SpriteException("invalid OBMEDEX game-20 manifest name at line " + (lineIndex + 1), e);
                    }

                    // Names must already be in normalized form and in strictly ascending String
                    // order, which rules out duplicates and unsorted files. Each hash must be
                    // exactly 64 characters long.
                    if (!sourceName.equals(canonicalName) || previousName != null && previousName.compareTo(sourceName) >= 0 || sha256 == null || sha256.length() != 64) {
                        throw new SpriteException("noncanonical OBMEDEX game-20 manifest line " + (lineIndex + 1));
                    }

                    for (int charIndex = 0; charIndex < sha256.length(); ++charIndex) {
                        char digitCharacter = sha256.charAt(charIndex);
                        // Only lowercase hex digits are allowed, so an uppercase hash fails even
                        // when its value is the same.
                        if ((digitCharacter < '0' || digitCharacter > '9') && (digitCharacter < 'a' || digitCharacter > 'f')) {
                            throw new SpriteException("noncanonical OBMEDEX game-20 manifest line " + (lineIndex + 1));
                        }
                    }

                    // put returns the previous value, so a repeated name throws here as well.
                    if (hashBuilder.put(sourceName, sha256) != null) {
                        throw new SpriteException("noncanonical OBMEDEX game-20 manifest line " + (lineIndex + 1));
                    }

                    ++lineIndex;
                    previousName = sourceName;
                }

                // Because the lines were checked to be in sorted order, this insertion-ordered map
                // iterates in name order.
                Map<String, String> manifestEntries = Collections.unmodifiableMap(hashBuilder);
                ManifestInfo manifest = new ManifestInfo(manifestEntries, manifestBytes.length, manifestSha256);
                // The checks and binding creation work on a copy of the widget array, so the
                // registry's own array is not modified here.
                SpriteState[] snapshot = widgetSet.widgets.clone();
                if (snapshot.length != '\uffff') {
                    throw new SpriteException("OBMEDEX named-sprite sidecar slot count " + snapshot.length + " != 65535");
                }

                HashSet<String> consumed = new HashSet<>();
                // Each intent must point to a transform that the slot actually holds, compared by
                // identity. overlaySprite must be the slot's idleTransform and overlayModel its
                // hoverTransform. Each slot and field pair may appear only once, and it is
                // recorded in consumed as, for example, "42:overlaySprite".
                List<PendingSprite> intentRows = (List<PendingSprite>) widgetSet.intents;
                if (intentRows.size() != 11318) {
                    throw new SpriteException("OBMEDEX eager sprite intent count " + intentRows.size() + " != 11318");
                }

                for (PendingSprite item : intentRows) {
                    if (item != null) {
                        FrameTransform lateSprite = item.transform;
                        if (lateSprite != null) {
                            int slot = item.kind;
                            if (slot >= 0 && slot < snapshot.length && !lateSprite.isSuppressed()) {
                                SpriteState itemSlot = snapshot[slot];
                                String field = item.key;
                                boolean matches;
                                if ("overlaySprite".equals(field)) {
                                    matches = itemSlot != null && itemSlot.idleTransform == lateSprite;
                                } else {
                                    if (!"overlayModel".equals(field)) {
                                        throw new SpriteException("unsupported OBMEDEX eager field " + field + " at slot " + slot);
                                    }

                                    matches = itemSlot != null && itemSlot.hoverTransform == lateSprite;
                                }
                                if (!matches || !consumed.add(slot + ":" + field)) {
                                    throw new SpriteException("OBMEDEX eager sprite intent identity mismatch at slot " + slot + " " + field);
                                }
                                // A valid intent skips to the next item. A null item, a null
                                // transform, an out-of-range slot or a suppressed transform falls
                                // through to the throw below.
                                continue;
                            }
                        }
                    }
                    throw new SpriteException("invalid OBMEDEX eager sprite intent");
                }

                // One list per widget slot, with 65535 slots, matching the snapshot size checked
                // above. Bindings are created in slot order: idle (kind 1), then hover (kind 2),
                // then each non-null frame transform (kind 3 with its frame index). That order
                // fixes the order of descriptors and therefore the binding digest.
                List<AvatarHolder>[] slotEntries = new List[65535];
                ArrayList<AvatarHolder> descriptors = new ArrayList<>(11345);
                TreeMap<String, DescriptorBuilder> infos = new TreeMap<>();
                HashSet<String> sourceKeys = new HashSet<>();
                HashSet<String> payloadKeys = new HashSet<>();
                HashMap<String, Set<Long>> scales = new HashMap<>();
                int inventoryCount = 0;
                int wornCount = 0;
                int headiconCount = 0;

                for (int slotIndex = 0; slotIndex < snapshot.length; ++slotIndex) {
                    SpriteState def = snapshot[slotIndex];
                    if (def != null) {
                        if (def.idleTransform != null) {
                            // consumed is passed to every createBinding call and must be empty
                            // after this loop (checked further down), so each recorded intent must
                            // be used up by a binding.
                            SpriteBindings.registerBinding(slotEntries, descriptors, SpriteBindings.createBinding(def, 1, -1, def.idleTransform, consumed));
                            ++inventoryCount;
                        }

                        if (def.hoverTransform != null) {
                            SpriteBindings.registerBinding(slotEntries, descriptors, SpriteBindings.createBinding(def, 2, -1, def.hoverTransform, consumed));
                            ++wornCount;
                        }

                        if (def.frameTransforms != null) {
                            for (int i = 0; i < def.frameTransforms.length; ++i) {
                                if (def.frameTransforms[i] != null) {
                                    SpriteBindings.registerBinding(slotEntries, descriptors, SpriteBindings.createBinding(def, 3, i, def.frameTransforms[i], consumed));
                                    ++headiconCount;
                                }
                            }
                        }
                    }
                }

                String suppressedName = null;
                int suppressedCount = 0;
                int primaryCount = 0;

                for (AvatarHolder descriptor : descriptors) {
                    sourceKeys.add(descriptor.sourceName);
                    payloadKeys.add(descriptor.spriteName);
                    Set<Long> allScales = scales.get(descriptor.spriteName);
                    if (allScales == null) {
                        allScales = new HashSet<>();
                        scales.put(descriptor.spriteName, allScales);
                    }

                    // Packs both scale floats' bits into a single long. The mask stops a negative
                    // scaleY from sign-extending over the upper half. For example, scaleX 1.0f
                    // with scaleY -1.0f gives 0x3F800000BF800000.
                    long scaleKey = (long) Float.floatToIntBits(descriptor.scaleX) << 32 | (long) Float.floatToIntBits(descriptor.scaleY) & 4294967295L;
                    allScales.add(scaleKey);
                    if (descriptor.eager) {
                        ++primaryCount;
                    }

                    // Suppressed descriptors must all share one sprite name and are kept out of
                    // infos. The totals check later requires exactly one of them.
                    if (descriptor.skip) {
                        ++suppressedCount;
                        if (suppressedName != null && !suppressedName.equals(descriptor.spriteName)) {
                            throw new SpriteException("multiple OBMEDEX suppressed sprite names");
                        }

                        suppressedName = descriptor.spriteName;
                    } else {
                        DescriptorBuilder info = infos.get(descriptor.spriteName);
                        if (info == null) {
                            info = new DescriptorBuilder(descriptor.spriteName);
                            infos.put(descriptor.spriteName, info);
                        }

                        // type counts every non-suppressed use of the name. frameCount counts the
                        // eager uses and tagCount the rest, so type always equals their sum.
                        ++info.type;
                        if (descriptor.eager) {
                            ++info.frameCount;
                        } else {
                            ++info.tagCount;
                        }

                        info.names.add(descriptor.sourceName);
                        info.slots.add((long) Float.floatToIntBits(descriptor.scaleX) << 32 | (long) Float.floatToIntBits(descriptor.scaleY) & 4294967295L);
                    }
                }

                // Sprite names that appear with more than one distinct scale pair
                int scaleConflictSources = 0;
                for (Set<Long> value : scales.values()) {
                    // Counts sprite names used with more than one distinct scale pair. Because the
                    // pairs are compared by bit pattern, 0.0f and -0.0f count as different.
                    if (value.size() > 1) {
                        ++scaleConflictSources;
                    }
                }

                int withheldEntries = 0;
                int manifestEntryCount = 0;
                for (DescriptorBuilder info : infos.values()) {
                    // A name with at least one eager use counts as withheld; every other name
                    // counts toward manifestEntryCount.
                    if (info.frameCount > 0) {
                        ++withheldEntries;
                    } else {
                        ++manifestEntryCount;
                    }
                }

                // The summary is built before the check so the error message reports every total,
                // not just the first one that differs.
                GeometrySource summary = new GeometrySource(descriptors.size(), inventoryCount, wornCount, headiconCount, suppressedCount, sourceKeys.size(), payloadKeys.size(), infos.size(), primaryCount, withheldEntries, manifestEntryCount, scaleConflictSources);
                // Every total must match its fixed expected value; any change to the widget data
                // or the binding rules causes an error here.
                if (descriptors.size() != 11345 || inventoryCount != 8781 || wornCount != 2538 || headiconCount != 26 || suppressedCount != 1 || sourceKeys.size() != 812 || payloadKeys.size() != 776 || infos.size() != 775 || primaryCount != 11318 || withheldEntries != 762 || manifestEntryCount != 13 || scaleConflictSources != 43) {
                    throw new SpriteException("OBMEDEX named-sprite totals mismatch: " + summary);
                }
                if (!consumed.isEmpty()) {
                    throw new SpriteException("unmatched OBMEDEX eager descriptor intents: " + consumed.size());
                }
                if (suppressedName == null) {
                    throw new SpriteException("OBMEDEX suppressed sprite sentinel missing");
                }
                // The manifest must name exactly the non-suppressed sprite names. The error lists
                // both differences in sorted order.
                if (!manifest.entries.keySet().equals(infos.keySet())) {
                    Set<String> missingSources = new TreeSet<>(infos.keySet());
                    missingSources.removeAll(manifest.entries.keySet());
                    Set<String> unexpectedSources = new TreeSet<>(manifest.entries.keySet());
                    unexpectedSources.removeAll(infos.keySet());
                    throw new SpriteException("OBMEDEX game-20 manifest/source mismatch: missing=" + missingSources + ", extra=" + unexpectedSources);
                }

                // Iterates the TreeMap, so payloadInfos keeps the names in sorted order, which the
                // digest below depends on.
                LinkedHashMap<String, WidgetSpriteInfo> payloadInfos = new LinkedHashMap<>();
                for (Map.Entry<String, DescriptorBuilder> entry : infos.entrySet()) {
                    String key = entry.getKey();
                    DescriptorBuilder info = entry.getValue();
                    String sha256 = (String) manifest.entries.get(entry.getKey());
                    WidgetSpriteInfo spriteInfo = new WidgetSpriteInfo(info, sha256);
                    payloadInfos.put(key, spriteInfo);
                }

                for (int slotIndex = 0; slotIndex < 65535; ++slotIndex) {
                    List<AvatarHolder> entries = slotEntries[slotIndex];
                    if (entries != null) {
                        // Slot lists are made read-only before being handed to SpriteBindings;
                        // slots without bindings stay null.
                        slotEntries[slotIndex] = Collections.unmodifiableList(entries);
                    }
                }

                String generationSha = SpriteLoader.normalizeSha256("7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4", "OBMEDEX archive-22 generation SHA-256");
                if (manifest.entries.size() > '\uffff') {
                    throw new IllegalArgumentException("OBMEDEX expected game-20 hash map exceeds 65535 entries: " + manifest.entries.size());
                }

                HashMap<String, String> expectedBuilder = new HashMap<>();
                for (Map.Entry<String, String> entry : ((Map<String, String>) manifest.entries).entrySet()) {
                    // Names are normalized again and checked for collisions, so two manifest keys
                    // that normalize to the same name must carry the same hash.
                    String name = SpriteLoader.normalizeSpriteName(entry.getKey());
                    // A name ending in headicons/0 is not allowed to have a payload hash here.
                    if (name.endsWith("headicons/0")) {
                        throw new IllegalArgumentException("Suppressed OBMEDEX sprite cannot have a payload hash: " + name);
                    }

                    String sha256 = SpriteLoader.normalizeSha256(entry.getValue(), "Expected game-20 SHA-256 for " + name);
                    String existing = expectedBuilder.put(name, sha256);
                    if (existing != null && !existing.equals(sha256)) {
                        throw new IllegalArgumentException("Conflicting expected hashes for canonical game-20 name " + name);
                    }
                }

                Map<String, String> expectedHashes = Collections.unmodifiableMap(expectedBuilder);
                FontSidecar newSidecar = new FontSidecar(generationSha, expectedHashes);
                if (expectedHashes.size() != 775) {
                    throw new SpriteException("OBMEDEX source generation hash count " + expectedHashes.size() + " != 775");
                }

                // The runtime summary text is hashed as UTF-8 and fed into the binding digest, so
                // any change to the summary changes the final fingerprint.
                byte[] sidecarBytes = runtimeState.summary.getBytes(StandardCharsets.UTF_8);

                MessageDigest sourceDigest;
                try {
                    sourceDigest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new SpriteException("SHA-256 unavailable", e);
                }

                String runtimeSourceSha = SpriteBindings.toHex(sourceDigest.digest(sidecarBytes));
                MessageDigest bindingDigest;
                try {
                    bindingDigest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new SpriteException("SHA-256 unavailable", e);
                }

                // The digest covers a label string, the two pinned hashes used above, the summary
                // and manifest hashes, and then every descriptor and sprite info in list order.
                // Adding, reordering or changing any field changes the result.
                SpriteBindings.updateString(bindingDigest, "widget22-named-sprite-bindings-v1");
                SpriteBindings.updateString(bindingDigest, "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4");
                SpriteBindings.updateString(bindingDigest, "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc");
                SpriteBindings.updateString(bindingDigest, runtimeSourceSha);
                SpriteBindings.updateString(bindingDigest, manifest.sha256);
                SpriteBindings.updateInt(bindingDigest, descriptors.size());

                for (AvatarHolder descriptor : descriptors) {
                    SpriteBindings.updateInt(bindingDigest, descriptor.slot);
                    SpriteBindings.updateInt(bindingDigest, descriptor.sourceSlot);
                    SpriteBindings.updateInt(bindingDigest, descriptor.type);
                    SpriteBindings.updateInt(bindingDigest, androidx.fragment.app.M_2.d(descriptor.fieldKind));
                    SpriteBindings.updateInt(bindingDigest, descriptor.textureIndex);
                    SpriteBindings.updateString(bindingDigest, descriptor.sourceName);
                    SpriteBindings.updateString(bindingDigest, descriptor.spriteName);
                    SpriteBindings.updateInt(bindingDigest, Float.floatToIntBits(descriptor.scaleX));
                    SpriteBindings.updateInt(bindingDigest, Float.floatToIntBits(descriptor.scaleY));
                    // Each descriptor ends with its two flag bytes and a fixed 0 byte.
                    bindingDigest.update((byte) (descriptor.eager ? 1 : 0));
                    bindingDigest.update((byte) (descriptor.skip ? 1 : 0));
                    bindingDigest.update((byte) 0);
                }

                SpriteBindings.updateInt(bindingDigest, payloadInfos.size());
                for (WidgetSpriteInfo spriteInfo : payloadInfos.values()) {
                    SpriteBindings.updateString(bindingDigest, spriteInfo.rawName);
                    SpriteBindings.updateString(bindingDigest, spriteInfo.canonicalName);
                    SpriteBindings.updateInt(bindingDigest, spriteInfo.spriteType);
                    SpriteBindings.updateInt(bindingDigest, spriteInfo.width);
                    SpriteBindings.updateInt(bindingDigest, spriteInfo.height);
                    SpriteBindings.updateInt(bindingDigest, spriteInfo.slotCount);
                    List<String> spriteKeys = spriteInfo.names;
                    // The name count goes in before the names themselves, which keeps name lists
                    // of different lengths apart in the digest.
                    SpriteBindings.updateInt(bindingDigest, spriteKeys.size());
                    for (String spriteKey : spriteKeys) {
                        SpriteBindings.updateString(bindingDigest, spriteKey);
                    }
                }

                String bindingSha256 = SpriteBindings.toHex(bindingDigest.digest());
                // The computed fingerprint must equal the pinned value, so any change in binding
                // state stops startup.
                if (!"fd2a6926f0a5f94196153c29aba5d74f0db7a285ab18ada1dc7df7fc25bd03bb".equals(bindingSha256)) {
                    throw new SpriteException("OBMEDEX named-sprite binding state changed: " + bindingSha256);
                }
                // Only after every check above has passed is the bindings result returned.
                return new SpriteBindings(runtimeState, newSidecar, slotEntries, descriptors, payloadInfos, suppressedName, summary, manifest, runtimeSourceSha, bindingSha256);
            }
            default: {
                // The default branch. It needs the WidgetArchive that the two-argument constructor
                // stores.
                WidgetArchive archive = (WidgetArchive) this.payload;
                long startNanos = System.nanoTime();
                InputStream overridesIn = OverrideParser.class.getResourceAsStream("/obmedex-widget-text-overrides-v1.txt");
                if (overridesIn == null) {
                    throw new IOException("missing Obmedex widget text override resource /obmedex-widget-text-overrides-v1.txt");
                }
                byte[] overrideBytes;
                try {
                    // The override resource must be exactly 839 bytes. Reading stops as soon as
                    // more than 839 bytes have come in, so an oversized resource is never read in
                    // full. The stream is closed in the finally block even when reading fails.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(839);
                    byte[] chunk = new byte[1024];
                    int read;
                    while ((read = overridesIn.read(chunk)) != -1) {
                        if (read > 0) {
                            stream.write(chunk, 0, read);
                        }
                        if (stream.size() > 839) {
                            throw new IOException("Obmedex widget text override resource is oversized");
                        }
                    }
                    overrideBytes = stream.toByteArray();
                } finally {
                    overridesIn.close();
                }
                // The exact length and the SHA-256 together fix the resource's contents.
                if (overrideBytes.length != 839
                        || !"eb148f6d84dcc7ca05add1be10d8dba003146cb78207f4b1e56ac89dd6793993".equals(HashUtil.sha256Hex(overrideBytes))) {
                    throw new IOException("Obmedex widget text override resource identity changed");
                }
                // This decode does not report bad bytes, but the hash check above has already
                // fixed those bytes.
                String overrideText = new String(overrideBytes, StandardCharsets.UTF_8);
                if (!overrideText.endsWith("\n") || overrideText.indexOf(13) >= 0) {
                    throw new IOException("Obmedex widget text override resource is not canonical LF text");
                }
                // The final LF is removed first, so the -1 split yields exactly one row per line.
                // A blank line then becomes a one-column row, which the column-count check
                // rejects.
                String[] rows = overrideText.substring(0, overrideText.length() - 1).split("\n", -1);
                // Row 0 must be the format tag and row 1 the base line; override rows start at row
                // 2.
                if (rows.length < 2 || !"obmedex-widget-text-overrides-v1".equals(rows[0])
                        || !"base=7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(rows[1])) {
                    throw new IOException("Obmedex widget text override header changed");
                }
                ArrayList<TextSlotEntry> overrides = new ArrayList<>();
                HashSet<Integer> seenSlots = new HashSet<>();
                int previousSlot = -1;
                for (int row = 2; row < rows.length; row++) {
                    // Each row must have exactly seven comma-separated fields, including empty
                    // ones. Errors report the line number counting from 1.
                    String[] columns = rows[row].split(",", -1);
                    if (columns.length != 7) {
                        throw new IOException("invalid Obmedex widget text override line " + (row + 1));
                    }
                    int slot = OverrideParser.parseIntOverride(row, columns[0], "slot");
                    int id = OverrideParser.parseIntOverride(row, columns[1], "id");
                    int parent = OverrideParser.parseIntOverride(row, columns[2], "parent");
                    int width = OverrideParser.parseIntOverride(row, columns[3], "width");
                    int height = OverrideParser.parseIntOverride(row, columns[4], "height");
                    String disabledText = OverrideParser.parseTextOverride(row, columns[5], "disabled");
                    String enabledText = OverrideParser.parseTextOverride(row, columns[6], "enabled");
                    // Slots must be strictly ascending; the set also rejects any slot seen before.
                    if (slot <= previousSlot || !seenSlots.add(slot)) {
                        throw new IOException("Obmedex widget text override slots are not strictly sorted");
                    }
                    overrides.add(new TextSlotEntry(slot, id, parent, width, height, disabledText, enabledText));
                    previousSlot = slot;
                }

                // The bundled defaults are built from the overrides alone. They are always
                // available and serve as the result whenever the live path fails.
                ArchiveLoader2 defaults = ArchivePatchUtil.buildPatch(archive, overrides);
                long defaultsNanos = System.nanoTime() - startNanos;
                long liveLoadNanos = 0L;
                long validateNanos = 0L;
                long mergeNanos = 0L;
                ArchiveLoader2 active;
                String source;
                // Each phase records its elapsed time even when it fails
                try {
                    long phaseStart = System.nanoTime();
                    byte[] liveBytes;
                    try {
                        // The live path loads archive 22, compares its runtime text with the
                        // archive, and then merges the overrides over the result. That result's
                        // payload is read as a List, the form the mode-3 constructor builds.
                        liveBytes = ArchiveCache.load(22);
                    } finally {
                        liveLoadNanos = System.nanoTime() - phaseStart;
                    }
                    phaseStart = System.nanoTime();
                    ArchiveLoader2 validated;
                    try {
                        validated = ArchivePatchUtil.diffRuntimeText(archive, liveBytes);
                    } finally {
                        validateNanos = System.nanoTime() - phaseStart;
                    }
                    phaseStart = System.nanoTime();
                    try {
                        active = ArchivePatchUtil.buildPatch(archive, overrides, (List) validated.payload);
                    } finally {
                        mergeNanos = System.nanoTime() - phaseStart;
                    }
                    source = "live";
                } catch (IOException | RuntimeException e) {
                    System.err.println("[BOOT] Obmedex archive-22 runtime text generation rejected; using bundled labels: "
                            + e.getMessage());
                    active = defaults;
                    source = "bundled";
                }
                if (SeasonHelper.isReady()) {
                    // The cache refresh runs after text selection, whichever source was chosen.
                    ArchiveCache.refresh(22, "manifest-refresh", true);
                }
                // Times are converted to whole milliseconds by truncation. For example, 2499999 ns
                // is logged as 2.
                System.out.println("[BOOT] Obmedex archive-22 runtime text owner: source=" + source
                        + " active=" + ((List) active.payload).size()
                        + " phasesMs=defaults:" + defaultsNanos / 1000000L
                        + ",liveLoad:" + liveLoadNanos / 1000000L
                        + ",validate:" + validateNanos / 1000000L
                        + ",merge:" + mergeNanos / 1000000L);
                // The result carries both the defaults and the active patch, along with the source
                // label, so the bundled set stays available alongside the live one.
                return new TextBinding(defaults, active, source);
            }
        }
    }
}
