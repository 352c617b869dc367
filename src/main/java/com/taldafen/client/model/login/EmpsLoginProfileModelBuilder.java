/*
 * Builds the 3D model for a remembered login profile from its saved appearance slots and colour
 * choices, then poses it with a fixed animation frame taken from a widget. build decodes each slot
 * into an identity-kit or item model, merges them in baseModel, recolours and lights the result,
 * and caches it in BASE_CACHE when every part was available. The animation, scaling and radius
 * steps then act on the model Model.anim returns. warmupAssets walks the same slots ahead of time,
 * and debug output is controlled by a system property.
 */
package com.taldafen.client.model.login;

import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.model.RSInterface;
import com.taldafen.client.model.animation.Animation;
import com.taldafen.client.model.definition.IdentityKitDef;
import com.taldafen.client.model.definition.ItemDef;
import com.taldafen.client.model.entity.Player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class EmpsLoginProfileModelBuilder {
	public static final int ANIMATION_ID = 9840;
	public static final int WIDGET_BASE_ID = 37467;
	/**
	 * Keyed by cacheKey, so each distinct appearance, colour set and gender combination that fully
	 * loaded gets one entry; nothing here ever removes entries.
	 */
	private static final Map<Long, Model> BASE_CACHE = new HashMap();
	
	// Prints the first few messages, then only every 50th one.
	private static void debug(String msg) {
		if (!DIAG) {
			return;
		}
		// diagCount counts every call made while DIAG is on, printed or not.
		if (diagCount < 6L || diagCount % 50L == 0L) {
			System.out.println("[LHD][builder] " + msg);
		}
		diagCount++;
	}
	/**
	 * Read once from a system property when the class initialises; it is not final, so code in the
	 * package can change it at runtime.
	 */
	static boolean DIAG = Boolean.getBoolean("obmedex.loginHeadDebug");
	private static long diagCount = 0;
	
	private EmpsLoginProfileModelBuilder() {
	}
	
	/**
	 * Returns null when the profile or widget is null, either array is null or empty, no part
	 * model could be assembled, or the base has no vertices or triangles.
	 */
	public static Model build(RememberedLogins.Record profile, RSInterface animationWidget, int pool) {
		if ((profile != null) && (animationWidget != null)) {
			int[] slotValues = profile.appearanceSlots();
			int[] colors = profile.slotActiveEmoteIds();
			if ((slotValues != null) && (slotValues.length != 0) && (colors != null) && (colors.length != 0)) {
				// An accountStatus of 1 selects gender 1; every other value selects 0.
				int gender = profile.accountStatus == 1 ? 1 : 0;
				Model base = baseModel(slotValues, colors, gender);
				if (base != null) {
					if ((base.vertexCount > 0) && (base.triangleCount > 0)) {
						// Later steps modify the model Model.anim returns rather than base, which
						// may be the instance held in BASE_CACHE.
						Model working = Model.anim(base, 1, 1, -1L, 0);
						
						applyWidgetAnimation(working, animationWidget, pool);
						working.resetScale();
						working.scale128H(128, 128, 128);
						working.calculateModelRadius(-2);
						debug("OK: built model vc=" + working.vertexCount + " tc=" + working.triangleCount);
						return working;
					}
					debug("NULL: base empty vc=" + base.vertexCount + " tc=" + base.triangleCount);
					return null;
				}
				debug("NULL: baseModel returned null gender=" + gender + " appearance=" +
						java.util.Arrays.toString(slotValues));
				return null;
			}
			debug("NULL: appearance/slotActiveEmoteIds null/empty appearance=" + java.util.Arrays.toString(slotValues) +
					" colors=" + java.util.Arrays.toString(colors));
			return null;
		}
		return null;
	}
	
	/**
	 * Runs modelsLoaded for each kit and item part using the same slot decoding as baseModel,
	 * discarding the results and swallowing runtime exceptions so one bad part cannot stop the
	 * rest.
	 */
	public static void warmupAssets(RememberedLogins.Record profile) {
		if (profile == null) {
			return;
		}
		int[] slotValues = profile.appearanceSlots();
		if (slotValues == null) {
			return;
		}
		int gender = profile.accountStatus == 1 ? 1 : 0;
		for (int value : slotValues) {
			// Values from 256 up to Player.IDK_SIZE minus one are identity-kit indices offset by
			// 256, values from IDK_SIZE up are item ids offset by IDK_SIZE, and values below 256
			// are skipped; for example 300, if below IDK_SIZE, selects kit 44.
			if ((value >= 256) && (value < Player.IDK_SIZE)) {
				int idk = value - 256;
				if ((IdentityKitDef.cache != null) && (idk >= 0) && (idk < IdentityKitDef.cache.length) && (IdentityKitDef.cache[idk] != null)) {
					try {
						IdentityKitDef.cache[idk].modelsLoaded();
					}
					catch (RuntimeException ignored) {
					}
				}
			} else if (value >= Player.IDK_SIZE) {
				try {
					ItemDef def = ItemDef.forID(value - Player.IDK_SIZE);
					if (def != null) {
						def.modelsLoaded(gender);
					}
				}
				catch (RuntimeException ignored) {
				}
			}
		}
	}
	
	private static Model baseModel(int[] slotValues, int[] colors, int gender) {
		long nukie = cacheKey(slotValues, colors, gender);
		Model cached = (Model)BASE_CACHE.get(nukie);
		// A cached entry is reused only if it is non-empty; otherwise the model is rebuilt.
		if ((cached != null) && (cached.vertexCount > 0) && (cached.triangleCount > 0)) {
			return cached;
		}
		// Sized for the worst case where every slot yields a part; only the first count entries
		// are filled and passed to the Model constructor.
		Model[] parts = new Model[slotValues.length];
		int count = 0;
		boolean allPartsLoaded = true;
		for (int value : slotValues) {
			if ((value >= 256) && (value < Player.IDK_SIZE)) {
				int idk = value - 256;
				if ((IdentityKitDef.cache != null) && (idk >= 0) && (idk < IdentityKitDef.cache.length) && (IdentityKitDef.cache[idk] != null)) {
					Model model = IdentityKitDef.cache[idk].getCharacterModel();
					if (model != null) {
						parts[(count++)] = model;
					} else {
						debug("  slot kit val=" + value + " idk=" + idk + " -> getCharacterModel NULL");
						allPartsLoaded = false;
					}
				} else {
					debug("  slot kit val=" + value + " idk=" + idk + " -> cache MISSING");
					allPartsLoaded = false;
				}
			} else if (value >= Player.IDK_SIZE) {
				int itemId = value - Player.IDK_SIZE;
				ItemDef item = ItemDef.forID(itemId);
				if (item == null) {
					debug("  slot item val=" + value + " id=" + itemId + " -> ItemDef NULL");
					allPartsLoaded = false;
				} else {
					Model model = item.method196(gender, itemId);
					if (model != null) {
						parts[(count++)] = model;
					} else {
						debug("  slot item val=" + value + " id=" + itemId + " -> method196 NULL");
						allPartsLoaded = false;
					}
				}
			}
		}
		if (count <= 0) {
			debug("baseModel: count<=0 (no parts assembled) appearance=" + java.util.Arrays.toString(slotValues));
			return null;
		}
		debug("baseModel: assembled " + count + " parts complete=" + allPartsLoaded);
		Model base = new Model(count, parts);
		applyEmpsRecolours(base, colors);
		base.createBones();
		base.applyLightening(84, 1000, -90, -580, -90, true);
		// Partial models are returned but not cached, so a later call rebuilds once the missing
		// parts become available.
		if (allPartsLoaded) {
			BASE_CACHE.put(Long.valueOf(nukie), base);
		}
		return base;
	}
	
	private static boolean allModelsLoaded(int[] slotValues, int gender) {
		boolean loaded = true;
		for (int value : slotValues) {
			if ((value >= 256) && (value < Player.IDK_SIZE)) {
				int idk = value - 256;
				if ((IdentityKitDef.cache == null) || (idk < 0) || (idk >= IdentityKitDef.cache.length) || (IdentityKitDef.cache[idk] == null) || (!IdentityKitDef.cache[idk].modelsLoaded())) {
					String why = "modelsLoaded=false";
					if (IdentityKitDef.cache == null) {
						why = "cache[]null";
					} else if ((idk < 0) || (idk >= IdentityKitDef.cache.length)) {
						why = "idxOOB";
					} else if (IdentityKitDef.cache[idk] == null) {
						why = "entryNull";
					}
					debug("  allLoaded? kit val=" + value + " idk=" + idk + " NOTLOADED(" + why + ")");
					loaded = false;
				}
			} else if (value >= Player.IDK_SIZE) {
				ItemDef item = ItemDef.forID(value - Player.IDK_SIZE);
				if ((item == null) || (!item.modelsLoaded(gender))) {
					debug("  allLoaded? item val=" + value + " id=" + (value - Player.IDK_SIZE) + " NOTLOADED(" + (item == null ? "defNull" : "modelsLoaded=false") + ")");
					loaded = false;
				}
			}
		}
		return loaded;
	}
	
	private static void applyWidgetAnimation(Model model, RSInterface widget, int pool) {
		Animation animation = pickAnimation();
		if ((animation != null) && (animation.frameCount > 0) && (animation.frame2IDS != null)) {
			int frameCount = Math.min(animation.frameCount, animation.frame2IDS.length);
			if (frameCount <= 0) {
				return;
			}
			int frame = widget.currentFrame;
			// An out-of-range widget frame falls back to frame 0.
			if ((frame < 0) || (frame >= frameCount)) {
				frame = 0;
			}
			// Wraps to the start: with 4 frames and frame 3, the next index is 0.
			int nextIndex = (frame + 1) % frameCount;
			int currentFrameId = animation.frame2IDS[frame];
			int nextFrameId = animation.frame2IDS[nextIndex];
			// If either frame is not yet loaded, the model is left unposed for this call.
			if (!Animation.framesLoaded(new int[] { currentFrameId, nextFrameId })) {
				return;
			}
			int duration = 1;
			// Duration defaults to 1 and is clamped to at least 1, even when frameLengths is
			// missing or shorter than the frame index.
			if ((animation.frameLengths != null) && (frame < animation.frameLengths.length)) {
				duration = Math.max(1, animation.frameLengths[frame]);
			}
			// Rounded and clamped to zero, so an advancement of 2.6 gives 3 and -0.4 gives 0.
			int loop = Math.max(0, (int)Math.round(widget.advancement));
			model.interpolateFrames(currentFrameId, nextFrameId, duration, loop, pool);
		}
	}
	
	private static Animation pickAnimation() {
		if ((Animation.anims != null) && (9840 < Animation.anims.length)) {
			return Animation.anims[9840];
		}
		return null;
	}
	
	/**
	 * Each colors entry is a palette index into Client.equipmentColors for the same slot; entry 0
	 * of that palette is the colour being replaced. For example, colors[2] equal to 3 replaces
	 * equipmentColors[2][0] with equipmentColors[2][3].
	 */
	private static void applyEmpsRecolours(Model model, int[] colors) {
		if ((model == null) || (colors == null) || (Client.equipmentColors == null)) {
			return;
		}
		// Slots beyond the shorter of the two arrays are ignored.
		int slotCount = Math.min(colors.length, Client.equipmentColors.length);
		for (int slot = 0; slot < slotCount; slot++) {
			int paletteIndex = colors[slot];
			// A palette index of 0 leaves the slot at its default colour, and negative or
			// out-of-range indices are skipped.
			if ((paletteIndex != 0) && (paletteIndex >= 0) && (Client.equipmentColors[slot] != null) && (paletteIndex < Client.equipmentColors[slot].length)) {
				int newColor = Client.equipmentColors[slot][paletteIndex];
				model.reColor(Client.equipmentColors[slot][0], newColor);
				// Slot 1 also recolours with the second palette, but only when the index fits that
				// palette's length.
				if (slot == 1 && Client.equipmentColors2 != null && paletteIndex < Client.equipmentColors2.length) {
					model.reColor(Client.equipmentColors2[0], Client.equipmentColors2[paletteIndex]);
					model.reColor(25485, newColor);
				}
				model.reColor(6804, newColor);
				if (slot == 0) {
					model.reColor(55232, newColor);
				}
				if ((slot == 1) || (slot == 4)) {
					model.reColor(4540, newColor);
				}
			}
		}
	}
	
	private static long cacheKey(int[] slotValues, int[] colors, int gender) {
		// The slot hash fills the upper 32 bits and the colour hash the lower 32, masked so its
		// sign bit cannot spill upward; gender is then XORed in from bit 48, since the shift binds
		// tighter than the XOR.
		long nukie = ((long)Arrays.hashCode(slotValues) << 32) + (Arrays.hashCode(colors) & 0xFFFFFFFFL);
		return nukie ^ (gender & 0xFFFFL) << 48;
	}
}
