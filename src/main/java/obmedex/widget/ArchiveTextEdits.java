package obmedex.widget;

import gfx.buffer.WidgetArchive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/** Builds runtime-only type-4 text edits for archive-22 widgets. */
public abstract class ArchiveTextEdits {
    public static final int[] ownedSlots = {
        29005, 29006, 29007, 29010, 29150, 39900, 39901, 39905, 39910, 39915,
        39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400
    };

    public static ArchiveLoader2 buildTextEdits(WidgetArchive candidate, List... editLayers)
            throws ResponsiveArtifactException {
        TreeMap edits = new TreeMap<>();
        for (List layer : editLayers) {
            if (layer == null) throw new ResponsiveArtifactException("archive-22 runtime edit layer is null");
            HashSet local = new HashSet<>();
            for (TextEdit edit : (List<TextEdit>) layer) {
                if (edit == null || !local.add(edit.slot)) {
                    throw new ResponsiveArtifactException("invalid duplicate runtime text edit");
                }
                int slot = edit.slot;
                if (slot < 0 || slot >= 65535) {
                    throw new ResponsiveArtifactException("archive-22 runtime text slot is out of range: " + slot);
                }
                ItemDefinition expected = candidate.getWidget(slot);
                if (expected == null
                        || edit.sizeY != expected.sizeY || edit.sizeZ != expected.sizeZ
                        || edit.offsetX != expected.offsetX || edit.offsetY != expected.offsetY) {
                    throw new ResponsiveArtifactException(
                            "runtime text identity does not match archive-22 slot " + slot);
                }
                verifyTypeFourIdentity(expected, expected);
                validateText(slot, edit.disabledMessage, "disabledMessage");
                validateText(slot, edit.enabledMessage, "enabledMessage");
                edits.put(slot, edit);
            }
        }
        ArrayList immutable = new ArrayList<>(edits.size());
        for (TextEdit edit : (Collection<TextEdit>) edits.values()) {
            ItemDefinition original = candidate.getWidget(edit.slot);
            String disabled = original.tooltipText;
            String enabled = original.textContent2;
            if (Objects.equals(disabled, edit.disabledMessage)
                    && Objects.equals(enabled, edit.enabledMessage)) continue;
            immutable.add(edit);
        }
        return new ArchiveLoader2(new byte[0], immutable, Collections.emptyList());
    }

    public static byte[] readBounded(InputStream in, int limit, String fileName) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(limit);
        byte[] buffer = new byte[8192];
        for (;;) {
            int read = in.read(buffer);
            if (read == -1) return output.toByteArray();
            if (read == 0) continue;
            output.write(buffer, 0, read);
            if (output.size() > limit) throw new IOException(fileName + " is oversized");
        }
    }

    public static void verifyTypeFourIdentity(ItemDefinition expected, ItemDefinition candidate)
            throws ResponsiveArtifactException {
        if (Arrays.binarySearch(ownedSlots, expected.sizeX) >= 0) {
            throw new ResponsiveArtifactException(
                    "archive-22 slot " + expected.sizeX + " is owned by the Obmedex post-link overlay");
        }
        if (expected.sizeX != candidate.sizeX
                || expected.sizeY != expected.sizeX || candidate.sizeY != expected.sizeX
                || expected.sizeY != candidate.sizeY
                || expected.sizeZ != candidate.sizeZ
                || expected.rotationX != 4 || candidate.rotationX != 4
                || expected.offsetX != candidate.offsetX
                || expected.offsetY != candidate.offsetY) {
            throw new ResponsiveArtifactException(
                    "archive-22 type-4 identity changed at slot " + expected.sizeX);
        }
    }

    public static void verifySha256(byte[] bytes, int expectedByteCount, String expectedSha256, String fileName)
            throws IOException {
        if (bytes.length != expectedByteCount) {
            throw new IOException(fileName + " byte count changed: expected="
                    + expectedByteCount + ", actual=" + bytes.length);
        }
        String actual = ArtifactArchiveLoader.sha256Hex(bytes);
        if (!expectedSha256.equals(actual)) {
            throw new IOException(fileName + " SHA-256 changed: expected="
                    + expectedSha256 + ", actual=" + actual);
        }
    }

    public static void validateText(int slot, String value, String field) throws ResponsiveArtifactException {
        if (value == null) {
            throw new ResponsiveArtifactException(field + " is null for archive-22 slot " + slot);
        }
        if (value.getBytes(StandardCharsets.UTF_8).length > 4096) {
            throw new ResponsiveArtifactException(
                    field + " exceeds 4096 UTF-8 bytes for archive-22 slot " + slot);
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\u0000' || ch == '\r') {
                throw new ResponsiveArtifactException(
                        field + " contains unsupported text at archive-22 slot " + slot);
            }
            if (Character.isSurrogate(ch)) {
                if (i + 1 >= value.length() || !Character.isSurrogatePair(ch, value.charAt(i + 1))) {
                    throw new ResponsiveArtifactException(
                            field + " contains unsupported text at archive-22 slot " + slot);
                }
                i++;
            }
        }
    }

    /** Converts one merged runtime archive into an in-memory-only type-4 label/tooltip overlay. */
    public static ArchiveLoader2 diffRuntimeText(WidgetArchive current, byte[] merged) throws IOException {
        if (merged == null) {
            throw new ResponsiveArtifactException("archive-22 runtime text input is null");
        }
        WidgetArchive candidate = WidgetArchive.decode(merged);
        ArrayList edits = new ArrayList<>();
        for (int slot = 0; slot < 65535; slot++) {
            ItemDefinition original = current.getWidget(slot);
            ItemDefinition updated = candidate.getWidget(slot);
            if ((original == null) != (updated == null)) {
                throw new ResponsiveArtifactException(
                        "archive-22 slot presence changed at " + slot);
            }
            if (original == null) continue;
            if (!original.matchesIgnoringText(updated)) {
                throw new ResponsiveArtifactException(
                        "archive-22 runtime candidate changes fields other than verified type-4 text at slot " + slot);
            }
            String oldDisabled = original.tooltipText;
            String newDisabled = updated.tooltipText;
            boolean disabledChanged = oldDisabled == null
                    ? newDisabled != null : !oldDisabled.equals(newDisabled);
            String oldEnabled = original.textContent2;
            String newEnabled = updated.textContent2;
            boolean enabledChanged = oldEnabled == null
                    ? newEnabled != null : !oldEnabled.equals(newEnabled);
            if (!disabledChanged && !enabledChanged) continue;
            verifyTypeFourIdentity(original, updated);
            validateText(slot, updated.tooltipText, "disabledMessage");
            validateText(slot, updated.textContent2, "enabledMessage");
            edits.add(new TextEdit(updated.sizeX, updated.sizeY, updated.sizeZ,
                    updated.offsetX, updated.offsetY,
                    updated.tooltipText, updated.textContent2));
        }
        return new ArchiveLoader2(new byte[0], edits, Collections.emptyList());
    }

}
