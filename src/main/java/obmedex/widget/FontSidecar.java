/*
 * Builds a validated snapshot of which of four caller-supplied fonts each of the runtime's 65535
 * widget slots uses, and can also describe an archive by name and expected entries. buildSidecar
 * checks the runtime's archive hash, its applied state and the font array. It then walks every
 * slot, mapping each nonzero raw font value to one of the fonts. It checks the resulting tallies
 * against fixed totals and hashes the runtime summary and per-slot binding state with SHA-256. The
 * kind field tells which of the two constructors made the object and decides how toString renders
 * it.
 */
package obmedex.widget;

import app.collect.FontException;
import app.loop.Font;
import app.passkey.GlConstants;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public final class FontSidecar {
    private static final int RAW_P11 = 1;
    private static final int RAW_Q8 = 4;

    private static final int REQUIRED_FONT_SLOTS = 4;
    private static final int WIDGET_SLOT_COUNT = 65_535;
    private static final int REQUIRED_WIDGET_BINDINGS = 11_977;
    /**
     * The four counts add up to REQUIRED_WIDGET_BINDINGS: 2237 + 7910 + 371 + 1459 = 11977.
     */
    public static final int[] EXPECTED_RAW_COUNTS = {2_237, 7_910, 371, 1_459};
    /**
     * Together with EXPECTED_TYPE7 and EXPECTED_TYPE14 these also add up to the bound total: 11966
     * + 8 + 3 = 11977.
     */
    private static final int EXPECTED_TYPE4 = 11_966;
    private static final int EXPECTED_TYPE7 = 8;
    private static final int EXPECTED_TYPE14 = 3;
    private static final String SCHEMA = "widget22-font-bindings-v1";
    private static final String EXPECTED_ARCHIVE_SHA
            = "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";

    /**
     * For kind 0 this holds the per-slot Font array and extra holds the per-slot index bytes; for
     * kind 1 they hold the archive name and the expected-entries map.
     */
    public final Serializable payload;
    public final Object extra;
    public final int kind;

    public FontSidecar(SkillcapeRuntime runtime, Font[] providedFonts,
                       Font[] bindings, byte[] rawIndices, int[] rawCounts,
                       int presentWidgets, int boundWidgets, int type4Bindings,
                       int type7Bindings, int type14Bindings,
                       String runtimeReportSha256, String bindingSha256) {
        int slots = bindings.length;
        // Counts null slots, since bindings always has one entry per slot.
        int empty = bindings.length - presentWidgets;
        StringBuilder summary = new StringBuilder(768);
        line(summary, "schema", SCHEMA);
        line(summary, "sourceGenerationSha256", runtime.archiveSha256);
        line(summary, "sourceRuntimeReportSha256", runtimeReportSha256);
        line(summary, "sidecarSlots", slots);
        line(summary, "presentWidgets", presentWidgets);
        line(summary, "unboundPresentWidgets", presentWidgets - boundWidgets);
        line(summary, "emptySlots", empty);
        line(summary, "boundWidgets", boundWidgets);
        line(summary, "rawFontCounts", Arrays.toString(rawCounts));
        line(summary, "type4Bindings", type4Bindings);
        line(summary, "type7Bindings", type7Bindings);
        line(summary, "type14Bindings", type14Bindings);
        line(summary, "bindingStateSha256", bindingSha256);
        line(summary, "borrowedFontReferences", true);
        line(summary, "activationEligible", false);
        this.payload = bindings;
        this.extra = rawIndices;
        this.kind = 0;
    }

    public FontSidecar(String archiveName, Map expectedEntries) {
        this.kind = 1;
        this.payload = archiveName;
        this.extra = expectedEntries;
    }

    @Override
    public String toString() {
        // Only archive descriptors (kind 1) have a custom rendering; binding sidecars fall back to
        // Object.toString.
        if (kind != 1) {
            return super.toString();
        }
        return "archive22=" + (String) payload + ",expectedGame20=" + ((Map) extra).size();
    }

    /**
     * Appends one "key=value" line terminated by a newline.
     */
    public static void line(StringBuilder s, String key, Object value) {
        s.append(key).append('=').append(value).append('\n');
    }

    /**
     * Builds the font binding sidecar for the runtime's widget slots. Caller-supplied fonts are
     * borrowed by reference.
     */
    public static FontSidecar buildSidecar(SkillcapeRuntime runtime, Font[] fonts)
            throws FontException {
        // The checks run in this order and each throws FontException: archive hash pinned to a
        // fixed value, then applied runtime state, then exactly four fonts.
        String archiveSha256 = runtime.archiveSha256;
        if (!EXPECTED_ARCHIVE_SHA.equals(archiveSha256))
            throw new FontException(GlConstants.concatBuilder(
                    "OBMEDEX font sidecar generation changed: ", archiveSha256));
        RuntimeSlots state = runtime.runtimeState;
        if (!state.applied)
            throw new FontException(
                    "OBMEDEX font sidecar requires applied post-link runtime state");
        if (fonts.length != REQUIRED_FONT_SLOTS)
            throw new FontException(
                    "expected exactly four fonts ordered p11,p12,b12,q8");
        // Copies the array, not the fonts, so a caller later changing its own array cannot alter
        // the bindings; the null check runs on the copy that will actually be used.
        Font[] borrowed = fonts.clone();
        for (int i = 0; i < borrowed.length; i++)
            if (borrowed[i] == null)
                throw new FontException(GlConstants.joinIntString(i,
                        "null OBMEDEX font at index ", " (expected p11,p12,b12,q8)"));

        // Shallow copy of the slot array; the definitions themselves are shared with the runtime
        // state.
        MutableItemDefinition[] slots = state.slots.clone();
        if (slots.length != WIDGET_SLOT_COUNT) {
            StringBuilder message = new StringBuilder("OBMEDEX font sidecar slot count ");
            throw new FontException(GlConstants.appendIntString(slots.length,
                    " != 65535", message));
        }
        Font[] bindings = new Font[WIDGET_SLOT_COUNT];
        byte[] bindingIndices = new byte[WIDGET_SLOT_COUNT];
        // Slots that stay unbound keep -1, which is hashed later as the byte 0xFF.
        Arrays.fill(bindingIndices, (byte) -1);
        int[] rawCounts = new int[REQUIRED_FONT_SLOTS];
        int presentWidgets = 0;
        int boundWidgets = 0;
        int type4Bindings = 0;
        int type7Bindings = 0;
        int type14Bindings = 0;

        // presentWidgets counts every non-null slot, including those with raw font 0 that stay
        // unbound.
        for (int id = 0; id < slots.length; id++) {
            MutableItemDefinition definition = slots[id];
            if (definition == null) continue;
            presentWidgets++;
            int rawFont = definition.cost;
            if (rawFont == 0) continue;
            // Valid raw values are 1..4 and map to indices 0..3 in p11,p12,b12,q8 order, so a raw
            // 4 binds borrowed[3].
            if (rawFont < RAW_P11 || rawFont > RAW_Q8)
                throw new FontException(GlConstants.joinIntsWithStrings(rawFont, id,
                        "unsupported OBMEDEX raw font value ", " at widget slot "));
            int index = rawFont - RAW_P11;
            bindings[id] = borrowed[index];
            bindingIndices[id] = (byte) index;
            rawCounts[index]++;
            boundWidgets++;
            // The type tally reads rotationX; values other than 4, 7 and 14 are still bound but
            // counted in no bucket.
            int type = definition.rotationX;
            if (type == 4) type4Bindings++;
            else if (type == 7) type7Bindings++;
            else if (type == 14) type14Bindings++;
        }
        // The last condition only holds if every bound widget has type 4, 7 or 14, so an
        // unexpected type fails here even when the other totals match.
        if (boundWidgets != REQUIRED_WIDGET_BINDINGS
                || !Arrays.equals(rawCounts, EXPECTED_RAW_COUNTS)
                || type4Bindings != EXPECTED_TYPE4
                || type7Bindings != EXPECTED_TYPE7
                || type14Bindings != EXPECTED_TYPE14
                || type4Bindings + type7Bindings + type14Bindings != boundWidgets)
            throw new FontException(
                    GlConstants.newBuilderIntStrings(boundWidgets,
                                    "OBMEDEX font binding totals mismatch: bound=", ", raw=")
                            .append(Arrays.toString(rawCounts))
                            .append(", types={4=")
                            .append(type4Bindings)
                            .append(",7=")
                            .append(type7Bindings)
                            .append(",14=")
                            .append(type14Bindings)
                            .append("}").toString());

        String runtimeReportSha256;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes of the runtime summary; its hex form becomes one of the
            // inputs to the binding hash below.
            runtimeReportSha256
                    = toHex(sha256.digest(runtime.summary.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm, so this wrap only reports a platform failure as
            // FontException.
            throw new FontException(e);
        }

        // Length-prefixed fields followed by every slot's binding state
        String bindingSha256;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] value = SCHEMA.getBytes(StandardCharsets.UTF_8);
            // Each string is preceded by its byte length, so bytes cannot shift between adjacent
            // fields and still give the same digest.
            updateInt(sha256, value.length);
            sha256.update(value);
            value = archiveSha256.getBytes(StandardCharsets.UTF_8);
            updateInt(sha256, value.length);
            sha256.update(value);
            value = runtimeReportSha256.getBytes(StandardCharsets.UTF_8);
            updateInt(sha256, value.length);
            sha256.update(value);
            updateInt(sha256, slots.length);
            for (int id = 0; id < slots.length; id++) {
                MutableItemDefinition definition = slots[id];
                // Every slot contributes its id and a presence byte, so empty slots also affect
                // the digest; present slots add sizeY, rotationX, cost and the binding index byte.
                updateInt(sha256, id);
                if (definition == null) {
                    sha256.update((byte) 0);
                    continue;
                }
                sha256.update((byte) 1);
                updateInt(sha256, definition.sizeY);
                updateInt(sha256, definition.rotationX);
                updateInt(sha256, definition.cost);
                sha256.update(bindingIndices[id]);
            }
            bindingSha256 = toHex(sha256.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new FontException(e);
        }

        // The borrowed fonts are passed in, but the object keeps only the bindings and index
        // arrays.
        return new FontSidecar(runtime, borrowed, bindings, bindingIndices, rawCounts,
                presentWidgets, boundWidgets, type4Bindings, type7Bindings, type14Bindings,
                runtimeReportSha256, bindingSha256);
    }

    /**
     * Writes the int big-endian as four bytes, for example 65535 becomes 00 00 FF FF.
     */
    public static void updateInt(MessageDigest sha256, int value) {
        sha256.update((byte) (value >>> 24));
        sha256.update((byte) (value >>> 16));
        sha256.update((byte) (value >>> 8));
        sha256.update((byte) value);
    }

    /**
     * Produces two lowercase hex digits per byte; the unsigned shift and the mask treat a byte of
     * -1 as 15 and 15, giving "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length << 1);
        for (byte current : bytes) {
            result.append(Character.forDigit((current >>> 4) & 15, 16));
            result.append(Character.forDigit(current & 15, 16));
        }
        return result.toString();
    }
}
