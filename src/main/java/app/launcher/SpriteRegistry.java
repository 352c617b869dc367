/*
 * Builds and holds launcher state in three untyped fields whose contents depend on the constructor
 * used: copied seed arrays for config lookup, or frozen cue and
 * label tables. fromRegistrations walks the runtime's registration
 * entries and resolves each entry's sprite by content hash. It then passes the gathered lists and
 * maps to the four-collection constructor. (Its insets and back-dispatch roles stand in
 * InsetsBackBinding, left out.)
 */
package app.launcher;


import app.base.Enums;


import app.base.DeviceVault;
import app.responsive.EffectEntry;
import app.responsive.LabelRenderer;
import app.responsive.PostLinkRuntime;
import app.sprite.WidgetSprite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpriteRegistry {
	/**
	 * Its type depends on the constructor: toConfigIndex casts it to
	 * int[], so each method works only on the matching kind of instance.
	 */
	public final Object data;
	public Object host;
	public Object contentView;

	public SpriteRegistry(int[] obmedexSeeds, int[] originalSeeds) {
		this.data = obmedexSeeds.clone();
		this.contentView = originalSeeds.clone();
		this.host = "CacheWidget.java:3928,3935,4018,4020,7216-7222; GameClient.java:15653-15656; J/c.java:4328,4337,4432,4434,10093-10098; Q/o0.java:10834-10837";
	}

	/**
	 * Every input is copied before it is wrapped read-only, so the builder's maps can be reused
	 * afterwards; data ends up as the cue list, contentView as the label map and host as the icon
	 * map.
	 */
	public SpriteRegistry(ArrayList<DeviceVault> audioCues,
			LinkedHashMap<String, List<DeviceVault>> audioCuesByType,
			LinkedHashMap<String, LabelRenderer> systemMessages,
			LinkedHashMap<String, String> iconMessages) {
		this.data = Collections.unmodifiableList(new ArrayList<>(audioCues));
		LinkedHashMap<String, List<DeviceVault>> typedCues = new LinkedHashMap<String, List<DeviceVault>>();
		for (Map.Entry<String, List<DeviceVault>> e : audioCuesByType.entrySet()) {
			typedCues.put(e.getKey(),
					Collections.unmodifiableList(new ArrayList<>(e.getValue())));
		}
		Collections.unmodifiableMap(typedCues);
		this.contentView = Collections.unmodifiableMap(new LinkedHashMap<>(systemMessages));
		this.host = Collections.unmodifiableMap(new LinkedHashMap<>(iconMessages));
	}

	/**
	 * A registration whose sprite cannot be resolved, or whose kind is not handled, aborts the
	 * whole build with an IOException, so no partial registry is returned.
	 */
	public static SpriteRegistry fromRegistrations(PostLinkRuntime runtime,
			LinkedHashMap<String, WidgetSprite> originalConfig,
			String apkManifestSha256) throws IOException {
		ArrayList<DeviceVault> cues = new ArrayList<DeviceVault>();
		LinkedHashMap<String, List<DeviceVault>> typedCues =
				new LinkedHashMap<String, List<DeviceVault>>();
		LinkedHashMap<String, LabelRenderer> messages =
				new LinkedHashMap<String, LabelRenderer>();
		LinkedHashMap<String, String> icons = new LinkedHashMap<String, String>();
		for (EffectEntry entry : (List<EffectEntry>) runtime.registry.textIntents) {
			final WidgetSprite originalSprite;
			// A missing source, or one hashing to the APK manifest digest, leaves the sprite null;
			// label entries are then skipped, but the cue and any icon are still recorded.
			if (entry.source == null || entry.source.isEmpty()) {
				originalSprite = null;
			} else {
				String sha = obmedex.widget.SpriteLoader.normalizeSpriteName(entry.source.name);
				if (apkManifestSha256.equals(sha)) {
					originalSprite = null;
				} else {
					originalSprite = originalConfig.get(sha);
					if (originalSprite == null) {
						throw new IOException(
								"unowned OBMEDEX registration sprite " + sha);
					}
				}
			}
			// A cue is added for every entry before its kind is examined, and entries sharing a
			// name collect their cues in one list in registration order.
			DeviceVault cue = new DeviceVault(11);
			cues.add(cue);
			List<DeviceVault> cuesOfType = typedCues.get(entry.name);
			if (cuesOfType == null) {
				cuesOfType = new ArrayList<DeviceVault>();
				typedCues.put(entry.name, cuesOfType);
			}
			cuesOfType.add(cue);
			switch (Enums.ordinal(entry.kind)) {
				case 0 -> {
					// A label is added only if none exists under that name yet. An offset of
					// Integer.MIN_VALUE counts as unset and becomes 0, so offsets (MIN_VALUE, 5)
					// give sub-offsets (0, 5).
					if (originalSprite != null && !messages.containsKey(entry.name)) {
						int subX = entry.offsetX == Integer.MIN_VALUE
								? 0 : entry.offsetX;
						int subY = entry.offsetY == Integer.MIN_VALUE
								? 0 : entry.offsetY;
						messages.put(entry.name, new LabelRenderer(
								originalSprite, 0, 0, entry.scale, subX, subY));
					}
				}
				case 3 -> {
					putSpriteEntries(messages, entry.name, originalSprite, entry.targetWidth);
					if (entry.icon != null) {
						icons.put(entry.name, entry.icon);
					}
				}
				case 2 -> {
					if (entry.icon != null) {
						icons.put(entry.name, entry.icon);
					}
				}
				case 1 -> putSpriteEntries(messages, entry.name, originalSprite, entry.targetWidth);
				default -> throw new IOException("unsupported OBMEDEX registration " + switch (entry.kind) {
					case 1 -> "COMBAT_ALIAS";
					case 2 -> "DECODE_ICON";
					case 3 -> "DECODE_LABEL";
					case 4 -> "POST_LINK_ICON";
					default -> "null";
				});
			}
		}
		return new SpriteRegistry(cues, typedCues, messages, icons);
	}

	/**
	 * A null sprite adds nothing. Otherwise two renderers are stored: key "x" yields "x-large"
	 * with arguments 2 and 24, and "x" with 1 and targetWidth, overwriting earlier entries under
	 * those keys.
	 */
	public static void putSpriteEntries(LinkedHashMap<String, LabelRenderer> messages,
			String key, WidgetSprite sprite, int targetWidth) {
		if (sprite == null) return;
		messages.put(key + "-large", new LabelRenderer(sprite, 2, 24, 1f, 0, 0));
		messages.put(key, new LabelRenderer(sprite, 1, targetWidth, 1f, 0, 0));
	}

	/**
	 * Maps an id onto the seed array with base 2100: with five seeds, 2100 gives 0 and 2104 gives
	 * 4, while 2099 or 2105 throw.
	 */
	public int toConfigIndex(int configItem) {
		int index = configItem - 2100;
		if (index < 0 || index >= ((int[]) this.data).length) {
			throw new IndexOutOfBoundsException(
					"OBMEDEX private config seed id " + configItem);
		}
		return index;
	}
}
