/*
 * Holds the sprite bindings of one runtime and resolves sprite names to checked payloads
 * asynchronously. Static helpers build AvatarHolder bindings, file them per slot, read the
 * fixed-size manifest and feed length-prefixed values to a digest. The constructor freezes copies
 * of the binding list and name map. resolveSprite canonicalizes a name, finds its descriptor,
 * shares one load per LabelKey through the loader's pending map, and finishes with
 * ResolvedSpriteCheck. A load is started only by the caller whose future enters the map first.
 */
package app.responsive;

import app.base.StringUtil;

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

public final class SpriteBindings {
    public final PostLinkRuntime archive;
    public final obmedex.widget.SpriteLoader constants;
    public final FontSidecar generation;
    public final List[] bindingLists;
    public final List bindings;
    public final Map bindingsByName;
    public final List orderedBindings;
    public final String sourceHash;
    public final String stateHash;
    public final int descriptorCount;
    public final int payloadCount;

    public SpriteBindings(PostLinkRuntime archive, FontSidecar generation, List[] lists,
                   ArrayList bindings, LinkedHashMap byName, String runtimeReportSha256,
                   GeometrySource geometry, ManifestInfo manifest, String sourceHash, String stateHash) {
        this.archive = archive;
        this.constants = obmedex.widget.SpriteLoader.instance;
        this.generation = generation;
        this.bindingLists = lists;
        // The collections are copied before wrapping, so later changes to the caller's lists don't
        // affect lookups. bindingLists is kept as the same array.
        this.bindings = Collections.unmodifiableList(new ArrayList(bindings));
        this.bindingsByName = Collections.unmodifiableMap(new LinkedHashMap(byName));
        // The values follow byName's insertion order, because LinkedHashMap keeps it.
        this.orderedBindings = Collections.unmodifiableList(new ArrayList(byName.values()));
        // The sourceHash field takes runtimeReportSha256, and resolveSprite treats a canonical
        // name equal to it as suppressed. The sourceHash parameter only feeds the report.
        this.sourceHash = runtimeReportSha256;
        this.stateHash = stateHash;
        int sidecarLen = lists.length;
        int descCount = geometry.descriptors;
        int spritesCount = geometry.payloadNames;
        this.descriptorCount = descCount;
        this.payloadCount = spritesCount;
        StringBuilder report = new StringBuilder(1536);
        appendField(report, "schema", "widget22-named-sprite-bindings-v1");
        appendField(report, "sourceGenerationSha256", (String) generation.primary);
        appendField(report, "mergedRuntimeSha256", archive.mergedSha256);
        appendField(report, "sourceRuntimeReportSha256", sourceHash);
        appendField(report, "manifestResource", "/obmedex-game20-7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4.sha256");
        appendField(report, "manifestBytes", manifest.byteCount);
        appendField(report, "manifestSha256", manifest.sha256);
        appendField(report, "sidecarSlots", sidecarLen);
        appendField(report, "descriptors", descCount);
        appendField(report, "overlaySprites", geometry.overlaySprites);
        appendField(report, "overlayModels", geometry.overlayModels);
        appendField(report, "spriteTextures", geometry.spriteTextures);
        appendField(report, "suppressedDescriptors", geometry.suppressedDescriptors);
        appendField(report, "rawNames", geometry.rawNames);
        appendField(report, "canonicalNames", geometry.canonicalNames);
        appendField(report, "payloadNames", this.payloadCount);
        appendField(report, "eagerIntents", geometry.eagerIntents);
        appendField(report, "eagerPayloads", geometry.eagerPayloads);
        appendField(report, "lazyOnlyPayloads", geometry.lazyOnlyPayloads);
        appendField(report, "multiScaleNames", geometry.multiScaleNames);
        appendField(report, "bindingStateSha256", stateHash);
        appendField(report, "explicitPerNameResolution", true);
        appendField(report, "completePixelRealization", false);
        appendField(report, "activationEligible", false);
    }

    /**
     * binding.slot must be a valid index into lists. Each slot's bucket is created on first use
     * with room for two, and the flat list keeps registration order across all slots.
     */
    public static void registerBinding(List[] lists, ArrayList bindings, AvatarHolder binding) {
        List bucket = lists[binding.slot];
        if (bucket == null) {
            bucket = new ArrayList(2);
            lists[binding.slot] = bucket;
        }
        bucket.add(binding);
        bindings.add(binding);
    }

    public static void appendField(StringBuilder report, String key, Object value) {
        report.append(key).append('=').append(value).append('\n');
    }

    public static AvatarHolder createBinding(SpriteState state, int scope, int itemIndex, FrameTransform result, HashSet eagerLabels) throws SpriteException {
        // The scope chooses the owner label: 1 is overlaySprite, 2 is overlayModel, and any other
        // value is spriteTextures[itemIndex].
        String owner = scope == 1 ? "overlaySprite" : scope == 2 ? "overlayModel" : "spriteTextures[" + itemIndex + "]";
        int slot = state.widthOffset;
        // Removing the label consumes it, so each eager label can mark only one binding. Slot 12
        // with scope 1 looks up "12:overlaySprite".
        boolean eager = eagerLabels.remove(slot + ":" + owner);
        // Scope-3 texture bindings must never be eager, so a matching label is an error.
        if (scope == 3 && eager) {
            throw new SpriteException("OBMEDEX spriteTextures descriptor unexpectedly eager at slot " + slot + "[" + itemIndex + "]");
        }
        String canonicalSprite;
        try {
            canonicalSprite = obmedex.widget.SpriteLoader.normalizeSpriteName(result.name);
        } catch (IllegalArgumentException e) {
            // The canonicalizer's IllegalArgumentException is rethrown as the checked
            // SpriteException, keeping the cause and naming the slot and owner.
            throw new SpriteException("invalid OBMEDEX sprite descriptor at slot " + slot + " " + owner, e);
        }
        boolean suppressed = result.isSuppressed();
        return new AvatarHolder(state.widthOffset, state.heightOffset, state.anchorY, scope, itemIndex, owner,
            result.name, canonicalSprite, result.scaleX, result.scaleY, eager, suppressed);
    }

    public static String toHex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte is split into two nibbles that forDigit writes as lowercase hex, so byte
            // -85 becomes "ab". The & 15 discards the sign bits.
            out.append(Character.forDigit(b >>> 4 & 15, 16));
            out.append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    /**
     * The manifest must be exactly 63964 bytes. The check total > maxBytes - read stops an
     * oversized stream as soon as it goes past the limit, without risking int overflow, and a
     * short stream fails after end of stream.
     */
    public static byte[] readManifest(InputStream in) throws IOException {
        final int maxBytes = 63964;
        final int bufferSize = 8192;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(maxBytes);
        byte[] chunk = new byte[bufferSize];
        int total = 0;
        while (true) {
            int read = in.read(chunk);
            if (read == -1) break;
            if (read == 0) continue;
            if (total > maxBytes - read) {
                throw new IOException("OBMEDEX game-20 manifest exceeds " + maxBytes + " bytes");
            }
            buffer.write(chunk, 0, read);
            total += read;
        }
        if (total != maxBytes) {
            throw new IOException(StringUtil.wrapInt(total, "OBMEDEX game-20 manifest length ", " != " + maxBytes));
        }
        return buffer.toByteArray();
    }

    /**
     * Writes the int as four big-endian bytes: 258 becomes 00 00 01 02.
     */
    public static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * The UTF-8 length prefix keeps field boundaries apart, so "ab","c" and "a","bc" produce
     * different digests.
     */
    public static void updateString(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * An unknown, non-suppressed name and a null generation both throw synchronously instead of
     * failing the future. payloadSha is null when the lookup key is missing from the generation
     * entries.
     */
    public final CompletableFuture resolveSprite(String spriteName) {
        String canonicalName = obmedex.widget.SpriteLoader.normalizeSpriteName(spriteName);
        boolean suppressed = this.sourceHash.equals(canonicalName);
        WidgetSpriteInfo descriptor = (WidgetSpriteInfo) this.bindingsByName.get(canonicalName);
        if (!suppressed && descriptor == null) {
            throw new IllegalArgumentException(StringUtil.concat("Unknown OBMEDEX widget sprite source: ", canonicalName));
        }

        obmedex.widget.SpriteLoader loader = this.constants;
        FontSidecar generation = this.generation;
        if (generation == null) {
            throw new IllegalArgumentException("OBMEDEX game-20 source generation is null");
        }
        String spritePath = obmedex.widget.SpriteLoader.normalizeSpriteName(canonicalName);
        String lookupKey = obmedex.widget.SpriteLoader.normalizeSpriteName(spritePath);
        String payloadSha = (String) ((Map) generation.secondary).get(lookupKey);
        CompletableFuture resolved;
        // The placeholder has the shape the suppressed branch of ResolvedSpriteCheck expects. If
        // the name is not suppressed, that check rejects it because the format is 4.
        if (spritePath.endsWith("headicons/0")) {
            // resolved directly as a suppressed placeholder, without a load request
            resolved = CompletableFuture.completedFuture(
                new PayloadInfo(spritePath, 4, 0, 0, 0, 0, null, (String) generation.primary, null, null, true));
        } else {
            LabelKey request = new LabelKey(spritePath, (String) generation.primary, payloadSha);
            CompletableFuture created = new CompletableFuture<>();
            ConcurrentHashMap pending = loader.entries;
            // putIfAbsent lets one future per request serve all callers, and only the caller whose
            // future was inserted submits a load task.
            CompletableFuture existing = (CompletableFuture) pending.putIfAbsent(request, created);
            CompletableFuture shared = existing == null ? created : existing;
            if (existing == null) {
                try {
                    obmedex.widget.SpriteLoader.executor.execute(new LoadTask(loader, created, request));
                } catch (RejectedExecutionException e) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // future, and completing it exceptionally also fails any caller already
                    // sharing it.
                    pending.remove(request, created);
                    created.completeExceptionally(e);
                }
            }
            resolved = shared.thenApply(new CastFunction(0));
        }
        // Whichever path was taken, every result passes through ResolvedSpriteCheck before callers
        // see it.
        return resolved.thenApply(new ResolvedSpriteCheck(this, canonicalName, descriptor, suppressed));
    }
}
