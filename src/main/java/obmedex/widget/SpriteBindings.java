/*
 * Indexes widget sprite descriptors by slot and by canonical name, and resolves one name at a time
 * into a checked ArchiveDescriptor future. The constructor freezes the collections it is given and
 * builds a key=value state report. Static helpers build descriptors, read the fixed-length
 * manifest and feed ints and strings into a MessageDigest.
 */
package obmedex.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Immutable OBMEDEX widget sprite-name index and resolver.
 *
 * <p>Names are resolved one at a time against the slot-20 sidecar; the headicon zero name resolves to a
 * suppressed entry.
 */
public final class SpriteBindings {

    private static final String SPRITE_RESOURCE =
            "/obmedex-game20-7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4.sha256";
    /**
     * This is the exact byte length that readManifest requires; it is also the initial buffer
     * capacity there.
     */
    private static final int MANIFEST_BYTES = 63_964;
    public final SkillcapeRuntime source;
    public final SpriteLoader cache;
    public final FontSidecar generation;
    /**
     * Indexed by slot number; addDescriptor creates each slot's list on first use, so slots
     * without descriptors stay null.
     */
    public final List[] slotLists;
    public final List descriptors;
    /**
     * Maps a canonical sprite name to its SpriteInfo; resolve rejects any name missing here unless
     * it counts as suppressed.
     */
    public final Map sprites;
    /**
     * Holds the sprite map's values in the map's insertion order, not its keys.
     */
    public final List names;
    /**
     * resolve treats a canonical name equal to this string as suppressed and does not require it
     * in the sprite map.
     */
    public final String sourceSha;
    public final String bindingStateSha;
    public final int descriptorCount;
    public final int payloadCount;

    /**
     * The descriptor list and sprite map are copied before being wrapped as unmodifiable, while
     * slotLists keeps the caller's array. descriptorCount and payloadCount come from summary.
     */
    public SpriteBindings(SkillcapeRuntime source, FontSidecar generation, List[] slotLists,
            ArrayList descriptorList, LinkedHashMap spriteMap, String sourceSha,
            BindingSummary summary, ManifestInfo manifest, String reportSha256,
            String bindingStateSha) {
        this.source = source;
        this.cache = SpriteLoader.instance;
        this.generation = generation;
        this.slotLists = slotLists;
        descriptors = Collections.unmodifiableList(new ArrayList(descriptorList));
        sprites = Collections.unmodifiableMap(new LinkedHashMap(spriteMap));
        names = Collections.unmodifiableList(new ArrayList(spriteMap.values()));
        this.sourceSha = sourceSha;
        this.bindingStateSha = bindingStateSha;
        int slots = slotLists.length;
        descriptorCount = summary.descriptorCount;
        payloadCount = summary.payloadCount;

        // The state report is assembled here but not retained.
        StringBuilder b = new StringBuilder(1536);
        appendField(b, "schema", "widget22-named-sprite-bindings-v1");
        appendField(b, "sourceGenerationSha256", (String) generation.payload);
        appendField(b, "mergedRuntimeSha256", source.archiveSha256);
        appendField(b, "sourceRuntimeReportSha256", reportSha256);
        appendField(b, "manifestResource", SpriteBindings.SPRITE_RESOURCE);
        appendField(b, "manifestBytes", manifest.byteCount);
        appendField(b, "manifestSha256", manifest.sha256);
        appendField(b, "sidecarSlots", slots);
        appendField(b, "descriptors", descriptorCount);
        appendField(b, "overlaySprites", summary.overlaySprites);
        appendField(b, "overlayModels", summary.overlayModels);
        appendField(b, "spriteTextures", summary.spriteTextures);
        appendField(b, "suppressedDescriptors", summary.suppressedDescriptors);
        appendField(b, "rawNames", summary.rawNames);
        appendField(b, "canonicalNames", summary.canonicalNames);
        appendField(b, "payloadNames", payloadCount);
        appendField(b, "eagerIntents", summary.eagerIntents);
        appendField(b, "eagerPayloads", summary.eagerPayloads);
        appendField(b, "lazyOnlyPayloads", summary.lazyOnlyPayloads);
        appendField(b, "multiScaleNames", summary.multiScaleNames);
        appendField(b, "bindingStateSha256", bindingStateSha);
        appendField(b, "explicitPerNameResolution", Boolean.TRUE);
        appendField(b, "completePixelRealization", Boolean.FALSE);
        appendField(b, "activationEligible", Boolean.FALSE);
    }

    /**
     * Adds the descriptor to both its slot's list and the flat list. descriptor.slot must be a
     * valid index into slots, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void addDescriptor(List[] slots, ArrayList list, Descriptor descriptor) {
        int slot = descriptor.slot;
        List values = slots[slot];
        if (values == null) {
            values = new ArrayList(2);
            slots[slot] = values;
        }
        values.add(descriptor);
        list.add(descriptor);
    }

    public static void appendField(StringBuilder out, String key, Object value) {
        out.append(key).append('=').append(value).append('\n');
    }

    /**
     * Ordinal 1 is labelled overlaySprite, 2 overlayModel, and any other value spriteTextures[i].
     * Texture descriptors must not be eager.
     */
    public static Descriptor createDescriptor(Declaration declaration, int ordinal, int descriptorIndex,
            SpriteDescriptor sprite, HashSet eagerIntents) throws SpriteException {
        String stableLabel = ordinal == 1
                ? "overlaySprite" : ordinal == 2
                        ? "overlayModel" : "spriteTextures[" + descriptorIndex + "]";
        int slot = declaration.slot;
        // Removing consumes the intent: for slot 12, the key "12:overlaySprite" marks only the
        // first such descriptor as eager.
        boolean eager = eagerIntents.remove(slot + ":" + stableLabel);
        if (ordinal == 3 && eager) {
            throw new SpriteException("OBMEDEX spriteTextures descriptor unexpectedly eager at slot "
                    + slot + "[" + descriptorIndex + "]");
        }
        String canonicalName;
        try {
            // A name the loader cannot normalize becomes a checked SpriteException that names the
            // slot and label.
            canonicalName = SpriteLoader.normalizeName(sprite.name);
        } catch (IllegalArgumentException e) {
            throw new SpriteException("invalid OBMEDEX sprite descriptor at slot " + slot + " " + stableLabel, e);
        }
        boolean suppressed = sprite.isSuppressed();
        return new Descriptor(declaration.slot, declaration.sourcePrimary, declaration.sourceSecondary,
                ordinal, descriptorIndex, stableLabel, sprite.name, canonicalName, sprite.width, sprite.height,
                eager, suppressed);
    }

    /**
     * Produces lower-case hex, high nibble first; the & 0xf after >>> drops the sign-extended
     * bits, so byte -1 gives "ff" and 10 gives "0a".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit(value >>> 4 & 0xf, 16));
            out.append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * Requires exactly MANIFEST_BYTES bytes before end of stream; a read of zero bytes just loops,
     * and a short stream fails after the loop with its actual length.
     */
    public static byte[] readManifest(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(MANIFEST_BYTES);
        byte[] buffer = new byte[8192];
        int storedCount = 0;
        for (;;) {
            int read = stream.read(buffer);
            if (read == -1) break;
            if (read == 0) continue;
            // Compares against MANIFEST_BYTES - read to avoid overflowing storedCount + read; with
            // 60,000 stored and 4,000 read, 60,000 > 59,964, so it fails before anything is
            // written.
            if (storedCount > MANIFEST_BYTES - read)
                throw new IOException("OBMEDEX game-20 manifest exceeds 63964 bytes");
            output.write(buffer, 0, read);
            storedCount += read;
        }
        if (storedCount != MANIFEST_BYTES)
            throw new IOException("OBMEDEX game-20 manifest length " + storedCount + " != 63964");
        return output.toByteArray();
    }

    /**
     * Writes big-endian, so 0x01020304 feeds the bytes 01, 02, 03, 04 in that order.
     */
    public static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /** Feeds the UTF-8 byte length followed by the UTF-8 bytes. */
    public static void updateString(MessageDigest digest, String value) {
        // The length prefix keeps strings apart, so "ab","c" and "a","bc" feed different bytes. A
        // null value throws NullPointerException.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Unknown names fail at once with IllegalArgumentException; load and validation failures
     * arrive through the returned future.
     */
    public final CompletableFuture resolve(String specName) {
        String canonicalName = SpriteLoader.normalizeName(specName);
        boolean suppressed = sourceSha.equals(canonicalName);
        SpriteInfo info = (SpriteInfo) sprites.get(canonicalName);
        // info stays null only for a suppressed name, and SpriteResultCheck reads info only on the
        // unsuppressed path.
        if (!suppressed && info == null) {
            throw new IllegalArgumentException("Unknown OBMEDEX widget sprite source: " + canonicalName);
        }
        SpriteLoader loader = this.cache;
        FontSidecar sidecar = this.generation;
        if (sidecar == null) {
            throw new IllegalArgumentException("OBMEDEX game-20 source generation is null");
        }
        String requestName = SpriteLoader.normalizeName(canonicalName);
        String lookupName = SpriteLoader.normalizeName(requestName);
        // sidecar.extra serves as a map from normalized name to expected SHA-256; an absent name
        // yields null.
        String expectedSha = (String) ((Map) sidecar.extra).get(lookupName);
        CompletableFuture future;
        // Names ending in headicons/0 never reach the loader; they get an already-completed
        // suppressed descriptor tagged with the sidecar payload.
        if (requestName.endsWith("headicons/0")) {
            future = CompletableFuture.completedFuture(new ArchiveDescriptor(requestName, 4, 0, 0, 0, 0, null,
                    (String) sidecar.payload, null, null, true));
        } else {
            SpriteRequest request = new SpriteRequest(requestName, (String) sidecar.payload, expectedSha);
            CompletableFuture created = new CompletableFuture<>();
            ConcurrentHashMap inFlight = loader.inFlight;
            // putIfAbsent lets equal concurrent requests share one future; only the caller whose
            // future was inserted schedules the load.
            CompletableFuture existing = (CompletableFuture) inFlight.putIfAbsent(request, created);
            CompletableFuture shared = existing == null ? created : existing;
            if (existing == null) {
                try {
                    SpriteLoader.executor.execute(new SpriteLoadTask(loader, created, request));
                } catch (RejectedExecutionException e) {
                    // Dropping only this future's mapping lets a later call retry, and every
                    // sharer sees the failure.
                    inFlight.remove(request, created);
                    created.completeExceptionally(e);
                }
            }
            future = shared.thenApply(new DescriptorMapper(0));
        }
        // Callers receive either a descriptor verified against the canonical name or a failed
        // future.
        return future.thenApply(new SpriteResultCheck(this, canonicalName, info, suppressed));
    }
}
