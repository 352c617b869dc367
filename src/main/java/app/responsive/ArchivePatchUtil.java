/*
 * Validates runtime text edits against an archive index before they are applied. Edits arrive
 * either as lists of TextSlotEntry (buildPatch) or as a whole replacement archive
 * (diffRuntimeText). Both paths check that every touched slot is an unreserved type-4 entry whose
 * identity fields are unchanged, and that both texts pass validateText. Both return an ArchiveLoader2
 * holding only the slots whose text differs, in ascending slot order. readLimited and verifySha256
 * are size and hash guards for raw input bytes.
 */
package app.responsive;

import app.base.StringUtil;
import gfx.buffer.WidgetArchive;
import obmedex.widget.ArchiveLoader2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public abstract class ArchivePatchUtil {
    /**
     * The values must stay in ascending order, because verifyType4Identity looks them up with
     * Arrays.binarySearch.
     */
    public static final int[] reservedSlots = { 29005, 29006, 29007, 29010, 29150, 39900, 39901, 39905, 39910, 39915, 39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400 };

    /**
     * A slot repeated within one layer is rejected, but a slot repeated across layers is allowed:
     * the TreeMap keeps the entry from the last layer given.
     */
    public static ArchiveLoader2 buildPatch(WidgetArchive archive, List... layers) throws RenderContext {
        TreeMap<Integer, TextSlotEntry> candidates = new TreeMap<>();
        for (List layer : layers) {
            if (layer == null) throw new RenderContext("archive-22 runtime edit layer is null");
            HashSet<Integer> seen = new HashSet<>();
            for (Object obj : layer) {
                TextSlotEntry entry = (TextSlotEntry) obj;
                // seen.add returns false for a repeat, so a null entry and a repeated slot in the
                // same layer fail with the same error.
                if (entry == null || !seen.add(entry.slot)) throw new RenderContext("invalid duplicate runtime text edit");
                int slot = entry.slot;
                // Valid slots are 0..65534, the same range that diffRuntimeText scans.
                if (slot < 0 || slot >= 65535) throw new RenderContext(StringUtil.appendInt("archive-22 runtime text slot is out of range: ", slot));
                SpriteData descriptor = archive.getWidget(slot);
                // The entry must name an existing slot and match its id, parentId, width and
                // height exactly.
                if (descriptor == null || entry.id != descriptor.heightOffset || entry.parentId != descriptor.anchorX || entry.width != descriptor.rotationAngle || entry.height != descriptor.opacityLevel)
                    throw new RenderContext(StringUtil.appendInt("runtime text identity does not match archive-22 slot ", slot));
                verifyType4Identity(descriptor, descriptor);
                validateText(slot, entry.disabledMessage, "disabledMessage");
                validateText(slot, entry.enabledMessage, "enabledMessage");
                candidates.put(slot, entry);
            }
        }
        ArrayList<TextSlotEntry> edits = new ArrayList<>(candidates.size());
        // TreeMap iteration yields the edits in ascending slot order. Entries whose texts already
        // equal the archive's are dropped.
        for (TextSlotEntry entry : candidates.values()) {
            SpriteData descriptor = archive.getWidget(entry.slot);
            // disabledMessage is compared with tooltipText and enabledMessage with textContent2,
            // the same pairing diffRuntimeText uses.
            boolean tooltipMatch = descriptor.tooltipText == null ? entry.disabledMessage == null : descriptor.tooltipText.equals(entry.disabledMessage);
            boolean contentMatch = descriptor.textContent2 == null ? entry.enabledMessage == null : descriptor.textContent2.equals(entry.enabledMessage);
            if (!tooltipMatch || !contentMatch) edits.add(entry);
        }
        return new ArchiveLoader2(new byte[0], edits, Collections.emptyList());
    }

    /**
     * Reads until end of stream and fails once more than max bytes have been collected. Exactly
     * max bytes is accepted, and up to one 8192-byte chunk past max may be buffered before the
     * throw.
     */
    public static byte[] readLimited(InputStream in, int max, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(max);
        byte[] buffer = new byte[8192];
        while (true) {
            int n = in.read(buffer);
            if (n == -1) break;
            if (n == 0) continue;
            out.write(buffer, 0, n);
            if (out.size() > max) throw new IOException(name + " is oversized");
        }
        return out.toByteArray();
    }

    public static void verifyType4Identity(SpriteData original, SpriteData candidate) throws RenderContext {
        // Slots listed in reservedSlots are refused before any field is compared.
        if (Arrays.binarySearch(reservedSlots, original.widthOffset) >= 0)
            throw new RenderContext(StringUtil.wrapInt(original.widthOffset, "archive-22 slot ", " is owned by the Obmedex post-link overlay"));
        // Both sides must be type 4, each id must equal its own slot, and slot, id, parentId,
        // width and height must match between the two.
        if (original.widthOffset != candidate.widthOffset || original.heightOffset != original.widthOffset || candidate.heightOffset != candidate.widthOffset || original.heightOffset != candidate.heightOffset
            || original.anchorX != candidate.anchorX || original.anchorY != 4 || candidate.anchorY != 4 || original.rotationAngle != candidate.rotationAngle || original.opacityLevel != candidate.opacityLevel)
            throw new RenderContext(StringUtil.appendInt("archive-22 type-4 identity changed at slot ", original.widthOffset));
    }

    /**
     * The cheap length check runs first. The hash is compared with String.equals, so expectedHash
     * must use exactly the text form that HashUtil.sha256Hex returns.
     */
    public static void verifySha256(byte[] data, int expectedBytes, String expectedHash, String label) throws IOException {
        if (data.length != expectedBytes)
            throw new IOException(label + " byte count changed: expected=" + expectedBytes + ", actual=" + data.length);
        String actualHash = HashUtil.sha256Hex(data);
        if (!expectedHash.equals(actualHash))
            throw new IOException(label + " SHA-256 changed: expected=" + expectedHash + ", actual=" + actualHash);
    }

    public static void validateText(int slot, String text, String field) throws RenderContext {
        if (text == null)
            throw new RenderContext(field + " is null for archive-22 slot " + slot);
        // The limit counts UTF-8 bytes rather than chars, so 2000 three-byte characters (6000
        // bytes) fail even though the length is 2000.
        if (text.getBytes(StandardCharsets.UTF_8).length > 4096)
            throw new RenderContext(field + " exceeds 4096 UTF-8 bytes for archive-22 slot " + slot);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // NUL and carriage return are rejected, while line feed is allowed.
            boolean ok = c != 0 && c != '\r';
            // A high surrogate must be followed by a low one, and ++i skips that low half. A
            // leading low surrogate, or a high surrogate at the end, fails.
            if (ok && Character.isSurrogate(c)) {
                ok = ++i < text.length() && Character.isSurrogatePair(c, text.charAt(i));
            }
            if (!ok)
                throw new RenderContext(field + " contains unsupported text at archive-22 slot " + slot);
        }
    }

    /**
     * Every slot must exist in both archives or in neither, and sameAs must hold for each existing
     * pair. Only slots whose text changed are checked further and returned.
     */
    public static ArchiveLoader2 diffRuntimeText(WidgetArchive archive, byte[] updated) throws IOException {
        if (updated == null) throw new RenderContext("archive-22 runtime text input is null");
        WidgetArchive next = WidgetArchive.decode(updated);
        ArrayList<TextSlotEntry> edits = new ArrayList<>();
        for (int i = 0; i < 65535; i++) {
            SpriteData current = archive.getWidget(i);
            SpriteData replacement = next.getWidget(i);
            if ((current == null) != (replacement == null))
                throw new RenderContext(StringUtil.appendInt("archive-22 slot presence changed at ", i));
            if (current == null) continue;
            if (!current.sameAs(replacement))
                throw new RenderContext(StringUtil.appendInt("archive-22 runtime candidate changes fields other than verified type-4 text at slot ", i));
            boolean currentTooltip = current.tooltipText == null ? replacement.tooltipText == null : current.tooltipText.equals(replacement.tooltipText);
            boolean currentContent = current.textContent2 == null ? replacement.textContent2 == null : current.textContent2.equals(replacement.textContent2);
            // Unchanged slots are skipped before the identity check, so reserved or non-type-4
            // slots only fail here when their text changes.
            if (currentTooltip && currentContent) continue;
            verifyType4Identity(current, replacement);
            validateText(i, replacement.tooltipText, "disabledMessage");
            validateText(i, replacement.textContent2, "enabledMessage");
            // The edit is built from the replacement's values, in the same shape that buildPatch
            // accepts.
            edits.add(new TextSlotEntry(replacement.widthOffset, replacement.heightOffset, replacement.anchorX, replacement.rotationAngle, replacement.opacityLevel, replacement.tooltipText, replacement.textContent2));
        }
        return new ArchiveLoader2(new byte[0], edits, Collections.emptyList());
    }
}
