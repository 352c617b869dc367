/*
 * Builds a checked font-binding sidecar from an applied post-link runtime. create rejects a
 * changed generation hash, an unready registry or a bad font array, then maps each present
 * widget's raw font value to one of four supplied fonts and checks the totals against fixed
 * expected counts. It then hashes the runtime summary and a length-prefixed serialization of every
 * slot before calling the twelve-argument constructor. A second constructor instead holds an
 * archive name and expected map (kind 1), which only toString reads.
 */
package app.responsive;

import app.encoding.FontException;
import render.text.Font;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public final class FontSidecar {

	private static final String SCHEMA = "widget22-font-bindings-v1";
	private static final String GENERATION_SHA = "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
	/**
	 * The registry must hold exactly this many slots, or create throws before binding anything.
	 */
	private static final int SLOTS = 65_535;
	/**
	 * Expected bound total; it equals the sum of RAW (2237+7910+371+1459=11977) and of
	 * TYPE4+TYPE7+TYPE14 (11966+8+3=11977).
	 */
	private static final int BOUND = 11_977;
	/**
	 * Expected per-font counts, where element i counts widgets whose raw font value is i+1.
	 */
	public static final int[] RAW = { 2_237, 7_910, 371, 1_459 };
	private static final int TYPE4 = 11_966;
	private static final int TYPE7 = 8;
	private static final int TYPE14 = 3;

	// 0 = font binding sidecar, 1 = archive summary
	public final int kind;
	/**
	 * For kind 0 this is the per-slot font array, and for kind 1 the archive string.
	 */
	public final Serializable primary;
	/**
	 * For kind 0 this is the per-slot font index bytes, and for kind 1 the expected map.
	 */
	public final Object secondary;

	public FontSidecar(
			PostLinkRuntime runtime, Font[] fonts, Font[] slotFonts, byte[] indices, int[] followupRawCounts,
			int sidecarSlots, int widgets, int rawIndex1, int rawIndex6, int rawIndex13, String runtimeSha,
			String bindingSha) {
		kind = 0;
		this.primary = slotFonts;
		this.secondary = indices;
		int[] rawCounts = followupRawCounts.clone();
		int overlaySlots = slotFonts.length;
		// create passes the present count as sidecarSlots and the bound count as widgets, so this
		// is present minus bound; for example, 12000 present and 11977 bound gives 23.
		int unboundWidgets = sidecarSlots - widgets;
		// Slots holding no widget at all; with 65535 slots and 12000 present this is 53535.
		int inactiveSlots = slotFonts.length - sidecarSlots;
		StringBuilder report = new StringBuilder(768);
		append(report, "schema", SCHEMA);
		append(report, "sourceGenerationSha256", runtime.mergedSha256);
		append(report, "sourceRuntimeReportSha256", runtimeSha);
		append(report, "sidecarSlots", overlaySlots);
		append(report, "presentWidgets", sidecarSlots);
		append(report, "unboundPresentWidgets", unboundWidgets);
		append(report, "emptySlots", inactiveSlots);
		append(report, "boundWidgets", widgets);
		append(report, "rawFontCounts", Arrays.toString(rawCounts));
		append(report, "type4Bindings", rawIndex1);
		append(report, "type7Bindings", rawIndex6);
		append(report, "type14Bindings", rawIndex13);
		append(report, "bindingStateSha256", bindingSha);
		append(report, "borrowedFontReferences", Boolean.TRUE);
		append(report, "activationEligible", Boolean.FALSE);
	}

	public FontSidecar(String archive, Map expectedGame) {
		kind = 1;
		this.primary = archive;
		this.secondary = expectedGame;
	}

	public static FontSidecar create(PostLinkRuntime runtime, Font[] suppliedFonts) throws FontException {
		String mergedSha256 = runtime.mergedSha256;
		// Any generation other than the one these expected counts were fixed for is refused.
		if (!GENERATION_SHA.equals(mergedSha256)) {
			throw new FontException("OBMEDEX font sidecar generation changed: " + mergedSha256);
		}
		WidgetSet registry = runtime.registry;
		if (!registry.ready) {
			throw new FontException("OBMEDEX font sidecar requires applied post-link runtime state");
		}
		if (suppliedFonts.length != 4) {
			throw new FontException("expected exactly four fonts ordered p11,p12,b12,q8");
		}
		// The clone keeps later writes to the caller's array out of the bindings.
		Font[] fonts = suppliedFonts.clone();
		for (int index = 0; index < fonts.length; index++) {
			if (fonts[index] == null) {
				throw new FontException("null OBMEDEX font at index " + index + " (expected p11,p12,b12,q8)");
			}
		}
		SpriteState[] sourceSlots = registry.widgets.clone();
		if (sourceSlots.length != SLOTS) {
			throw new FontException("OBMEDEX font sidecar slot count " + sourceSlots.length + " != " + SLOTS);
		}
		Font[] slotFonts = new Font[SLOTS];
		byte[] indices = new byte[SLOTS];
		// -1 marks slots with no font, since 0 already means the first font.
		Arrays.fill(indices, (byte) -1);
		int[] rawCounts = new int[RAW.length];
		int present = 0;
		int bound = 0;
		int rawIndex1 = 0;
		int rawIndex6 = 0;
		int rawIndex13 = 0;
		for (int index = 0; index < sourceSlots.length; index++) {
			SpriteState widget = sourceSlots[index];
			if (widget == null) {
				continue;
			}
			present++;
			int rawFont = widget.variantCount;
			// Raw value 0 means present but unbound, so it counts toward present only.
			if (rawFont == 0) {
				continue;
			}
			if (rawFont < 1 || rawFont > 4) {
				throw new FontException("unsupported OBMEDEX raw font value " + rawFont + " at widget slot " + index);
			}
			// Raw value 3, for example, gives index 2, the third font (b12 in the required order).
			int fontIndex = rawFont - 1;
			slotFonts[index] = fonts[fontIndex];
			indices[index] = (byte) fontIndex;
			rawCounts[fontIndex]++;
			bound++;
			// Only anchorY values 4, 7 and 14 are tallied, so any other value leaves the type sum
			// short of bound and fails the check below.
			switch (widget.anchorY) {
				case 4:
					rawIndex1++;
					break;
				case 7:
					rawIndex6++;
					break;
				case 14:
					rawIndex13++;
					break;
			}
		}
		// Every total must match exactly, so a single added, removed or rebound widget makes
		// create throw.
		if (bound != BOUND || !Arrays.equals(rawCounts, RAW)
				|| rawIndex1 != TYPE4 || rawIndex6 != TYPE7 || rawIndex13 != TYPE14
				|| rawIndex1 + rawIndex6 + rawIndex13 != bound) {
			throw new FontException("OBMEDEX font binding totals mismatch: bound=" + bound +
					", raw=" + Arrays.toString(rawCounts) + ", types={4=" + rawIndex1 + ",7=" + rawIndex6 +
					",14=" + rawIndex13 + "}");
		}
		MessageDigest sha256;
		// The runtime summary text is hashed on its own, and its hex digest is then fed into the
		// binding hash.
		byte[] reportBytes = runtime.summary.getBytes(StandardCharsets.UTF_8);
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exception) {
			throw new FontException(exception);
		}
		String runtimeReportSha256 = hex(sha256.digest(reportBytes));
		MessageDigest bindingDigest;
		try {
			bindingDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exception) {
			throw new FontException(exception);
		}
		byte[] schemaBytes = SCHEMA.getBytes(StandardCharsets.UTF_8);
		// Each string is preceded by its byte length so adjacent fields cannot run together
		// ambiguously.
		updateInt(bindingDigest, schemaBytes.length);
		bindingDigest.update(schemaBytes);
		byte[] generationBytes = mergedSha256.getBytes(StandardCharsets.UTF_8);
		updateInt(bindingDigest, generationBytes.length);
		bindingDigest.update(generationBytes);
		byte[] reportShaBytes = runtimeReportSha256.getBytes(StandardCharsets.UTF_8);
		updateInt(bindingDigest, reportShaBytes.length);
		bindingDigest.update(reportShaBytes);
		// Slot count first; then, per slot, its index and a presence byte, plus heightOffset,
		// anchorY, variantCount and the chosen index for present slots.
		updateInt(bindingDigest, sourceSlots.length);
		for (int index = 0; index < sourceSlots.length; index++) {
			SpriteState widget = sourceSlots[index];
			updateInt(bindingDigest, index);
			if (widget == null) {
				bindingDigest.update((byte) 0);
			} else {
				bindingDigest.update((byte) 1);
				updateInt(bindingDigest, widget.heightOffset);
				updateInt(bindingDigest, widget.anchorY);
				updateInt(bindingDigest, widget.variantCount);
				bindingDigest.update(indices[index]);
			}
		}
		String bindingSha256 = hex(bindingDigest.digest());
		return new FontSidecar(
				runtime, fonts, slotFonts, indices, rawCounts, present, bound, rawIndex1, rawIndex6,
				rawIndex13, runtimeReportSha256, bindingSha256);
	}

	public static String hex(byte[] value) {
		StringBuilder builder = new StringBuilder(value.length * 2);
		for (byte item : value) {
			// Masking with 15 after the shift removes sign extension from negative bytes; 0xAF
			// gives "af", in lowercase.
			builder.append(Character.forDigit((item >>> 4) & 15, 16));
			builder.append(Character.forDigit(item & 15, 16));
		}
		return builder.toString();
	}

	// Big-endian int into the digest
	public static void updateInt(MessageDigest digest, int value) {
		// For example, 0x01020304 feeds the bytes 01, 02, 03, 04 in that order.
		digest.update((byte) (value >>> 24));
		digest.update((byte) (value >>> 16));
		digest.update((byte) (value >>> 8));
		digest.update((byte) value);
	}

	public static void append(StringBuilder builder, String key, Object value) {
		// Writes one key=value line ending in a newline; the value goes through StringBuilder's
		// Object append.
		builder.append(key).append('=').append(value).append('\n');
	}

	@Override
	public String toString() {
		// Only the archive summary has a custom form; the binding sidecar uses Object's default.
		switch (kind) {
			case 1:
				return "archive22=" + (String) primary + ",expectedGame20=" + ((Map) secondary).size();
			default:
				return super.toString();
		}
	}
}
