/*
 * Loads spot animation definitions from a config archive, attaches per-id light profiles to them
 * and builds their cached models. load must run first: it fills the shared defs array from an
 * opcode stream, patches one entry and derives ids 3000 to 3007 from 249 and 250 through
 * createFrom. initLighting runs after each definition is filled, because it picks its lights by
 * index. getModel builds a recolored, scaled, lit and shifted model for each definition and caches
 * it by index. getModelFrame wraps that model in per-frame copies held in a second cache, and
 * playEffect preloads a sequence's first frame.
 */
package anim.cache;

import app.cache.contiguous.ObjectCache;
import app.client.GameClient;
import app.client.Model;
import app.client.ModelCache;
import app.loader.Archive;
import app.vertex.LightProfile;
import com.alrevia.obmedex.client.model.definition.ObjectDefinition;
import io.PacketBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SpotAnim {

	/**
	 * Maps a definition index to a List of light profiles parsed from the archive; it starts empty
	 * so initLighting still works if the map is never loaded.
	 */
	@SuppressWarnings("rawtypes")
	public static Map lightsById = Collections.emptyMap();

	public static ObjectCache sharedCache = new ObjectCache(30);
	
	/**
	 * Holds one finished model per definition index, filled by getModel; it stays null until load
	 * creates it.
	 */
	public static ModelCache animCache = null;
	/**
	 * Holds getModelFrame's per-frame copies under a combined key; getModelFrame creates it itself
	 * if load has not run.
	 */
	public static ModelCache modelCache;

	public static void load(Archive archive) {
		
		// The light map is read before any definition is parsed so that the initLighting call in
		// the loop below can see it.
		lightsById = LightProfile.parseLightMap(2, archive.getByName("obmedex-lights.dat"));

		int total = GameClient.spotAnimCount;
		PacketBuffer buffer = new PacketBuffer(archive.getByName("spotanim.dat"));
		// The count starts as the client's value but is always replaced by the count stored in the
		// first two bytes of spotanim.dat.
		total = buffer.readUnsignedShort();

		// The array is allocated only once, with 100 spare slots; a second load reuses the
		// existing objects and parses into them again.
		if (defs == null) {
			defs = new SpotAnim[total + 100];
		}
		animCache = new ModelCache(200);
		modelCache = new ModelCache(512);

		for (int def = 0; def < total; def++) {
			if (defs[def] == null) {
				defs[def] = new SpotAnim();
			}
			defs[def].index = def;
			if (GameClient.altConfigFormat) {
				defs[def].parseNetOpcodes(buffer);
			} else {
				defs[def].parseLegacyOpcodes(buffer);
			}
			// Lighting must follow parsing, since it chooses by the index set just above.
			defs[def].initLighting();
		}
		
		// Entry 1120 is forced to model 26298 with no sequence, overriding whatever was parsed;
		// this needs the file count to exceed 1120.
		defs[1120].modelId = 26298;
		defs[1120].sequenceIndex = -1;
		defs[1120].sequence = null;
		// Ids 3000 to 3007 are built in pairs, even ids from 249 and odd ids from 250, each pair
		// with one of four tints; these writes need defs to hold at least 3008 slots, so the file
		// count must be 2908 or more.
		createFrom(3000, 249, ObjectDefinition.firstTint);
		createFrom(3001, 250, ObjectDefinition.firstTint);
		createFrom(3002, 249, ObjectDefinition.secondTint);
		createFrom(3003, 250, ObjectDefinition.secondTint);
		createFrom(3004, 249, ObjectDefinition.thirdTint);
		createFrom(3005, 250, ObjectDefinition.thirdTint);
		createFrom(3006, 249, ObjectDefinition.fourthTint);
		createFrom(3007, 250, ObjectDefinition.fourthTint);
	}

	/**
	 * Replaces any entry at id with a new definition copied from the entry at from, which must
	 * already exist.
	 */
	public static void createFrom(int id, int from, int to) {
		SpotAnim anim = defs[from];
		defs[id] = new SpotAnim();
		defs[id].sequenceIndex = anim.sequenceIndex;
		// Unlike the parsers, sequence index 0 is not linked here, and nothing is linked while the
		// sequence cache is unloaded; the sequence then stays null and playEffect does nothing for
		// this id.
		if (defs[id].sequenceIndex > 0 && SeqFrameSet.cache != null) {
			defs[id].sequence = SeqFrameSet.cache[defs[id].sequenceIndex];
		}
		defs[id].scaleXValue = anim.scaleXValue;
		defs[id].scaleYValue = anim.scaleYValue;
		defs[id].rotation = anim.rotation;
		defs[id].offsetX = anim.offsetX;
		defs[id].offsetY = anim.offsetY;
		defs[id].modelId = anim.modelId;
		// This copy does not last, because initLighting at the end first sets overlays to null and
		// rebuilds them from lightsById.
		defs[id].overlays = anim.overlays;
		defs[id].index = id;
		// Any recolor list of the source is replaced by a single pair that maps 21190 to the tint.
		defs[id].recolorFrom = new int[] { 21190 };
		defs[id].recolorTo = new int[] { to };
		// The offsets copied above are overwritten with fixed values 10 and 100, which getModel
		// adds to its lighting arguments.
		defs[id].offsetX = 10;
		defs[id].offsetY = 100;
		defs[id].initLighting();
	}

	/**
	 * Reads opcode and value records until a zero opcode; each opcode overwrites its field, so a
	 * later repeat wins. Opcode 1 reads a two-byte model id, opcode 3 a four-byte one.
	 */
	private void parseLegacyOpcodes(PacketBuffer buffer) {
		while (true) {
			int opcode = buffer.readUByte();
			if (opcode == 0) {
				break;
			} else if (opcode == 1) {
				modelId = buffer.readUnsignedShort();
			} else if (opcode == 3) {
				modelId = buffer.readIntBE();
			} else if (opcode == 2) {
				sequenceIndex = buffer.readUnsignedShort();
				// If the sequence cache is not loaded yet, only the index is kept and sequence
				// stays null.
				if (SeqFrameSet.cache != null){
					sequence = SeqFrameSet.cache[sequenceIndex];
				}
			} else if (opcode == 4) {
				scaleXValue = buffer.readUnsignedShort();
			} else if (opcode == 5) {
				scaleYValue = buffer.readUnsignedShort();
			} else if (opcode == 6) {
				rotation = buffer.readUnsignedShort();
			} else if (opcode == 7) {
				offsetX = buffer.readUByte();
			} else if (opcode == 8) {
				offsetY = buffer.readUByte();
			} else if (opcode == 40) {
				// Opcode 40 holds a one-byte count followed by that many from/to pairs of two-byte
				// colors; a count of 0 leaves empty arrays.
				int length = buffer.readUByte();
				recolorFrom = new int[length];
				recolorTo = new int[length];
				for (int j = 0; j < length; j++) {
					recolorFrom[j] = buffer.readUnsignedShort();
					recolorTo[j] = buffer.readUnsignedShort();
				}
			} else {
				// An unknown opcode reads no payload, so the following byte is taken as the next
				// opcode.
				System.out.println("Error unrecognized spotanim config code: " + opcode);
			}
		}
	}

	/**
	 * Reads the same opcode set, with the same byte widths, as parseLegacyOpcodes.
	 */
	private void parseNetOpcodes(PacketBuffer buffer) {
		while (true) {
			int opcode = buffer.readUByte();
			if (opcode == 0) {
				break;
			} else if (opcode == 1) {
				modelId = buffer.readUnsignedShort();
			} else if (opcode == 3) {
				modelId = buffer.readIntBE();
			} else if (opcode == 2) {
				sequenceIndex = buffer.readUnsignedShort();
				if (SeqFrameSet.cache != null){
					sequence = SeqFrameSet.cache[sequenceIndex];
				}
			} else if (opcode == 4) {
				scaleXValue = buffer.readUnsignedShort();
			} else if (opcode == 5) {
				scaleYValue = buffer.readUnsignedShort();
			} else if (opcode == 6) {
				rotation = buffer.readUnsignedShort();
			} else if (opcode == 7) {
				offsetX = buffer.readUByte();
			} else if (opcode == 8) {
				offsetY = buffer.readUByte();
			} else if (opcode == 40) {
				int length = buffer.readUByte();
				recolorFrom = new int[length];
				recolorTo = new int[length];
				for (int j = 0; j < length; j++) {
					recolorFrom[j] = buffer.readUnsignedShort();
					recolorTo[j] = buffer.readUnsignedShort();
				}
			} else {
				System.out.println("Error unrecognized spotanim config code: " + opcode);
			}
		}
	}

	public int rotation;
	public int[] recolorFrom = null;
	public int[] recolorTo = null;
	public int modelId;
	public SeqFrameSet sequence;
	/**
	 * -1 means no sequence.
	 */
	public int sequenceIndex = -1;
	/**
	 * 128 is the unscaled value; getModel scales only when either value differs from it.
	 */
	public int scaleXValue = 128;
	public int scaleYValue = 128;
	/**
	 * Read as one byte, so parsing gives 0 to 255; getModel adds it to a lighting argument.
	 */
	public int offsetX;
	public int offsetY;
	public static SpotAnim[] defs;
	/**
	 * Light profiles that getModel passes to the model; initLighting rebuilds the list.
	 */
	public ArrayList overlays;
	public int index;
	
	/**
	 * Starts from a copy of this index's profiles in lightsById, then adds at most one more light
	 * chosen by index. The first matching branch wins, so an id that falls in several ranges takes
	 * the earliest one.
	 */
	public final void initLighting() {
		overlays = null;
		List profiles = (List) lightsById.get(Integer.valueOf(this.index));
		if (profiles != null)
			overlays = new ArrayList(profiles);
		int i = this.index;
		float strength = 1.0F;
		float flicker = 0.15F;
		float diffuse = 0.4F;
		// Defaults are color -1, strength 1, flicker 0.15, diffuse 0.4 and no bone (-2); the
		// branches marked default light add a light with exactly these values.
		int color = -1;
		boolean scaleAlpha = false;
		int bone = -2;
		if (i == 2040 || (i >= 3000 && i <= 3007) || (i >= 3088 && i < 3092)) {
			// default light
		} else if (i == 3113) {
			color = 12804865;
		} else if ((i >= 458 && i <= 465) || i == 2699 || i == 2700) {
			color = 15790576;
		} else if (i >= 2701 && i <= 2712) {
			color = 7113983;
		} else if (i >= 2713 && i <= 2727) {
			color = 9687064;
		} else if (i >= 2728 && i <= 2741) {
			color = 12804865;
		} else if (i >= 76 && i <= 78) {
			// default light
		} else if (i >= 87 && i <= 89) {
			color = 11220256;
		} else if ((i >= 102 && i <= 116) || (i >= 142 && i <= 154) || (i >= 167 && i <= 174)) {
			// default light
		} else if ((i >= 177 && i <= 181) || i == 187 || i == 1177) {
			color = 9674776;
		} else if ((i >= 328 && i <= 331) || (i >= 342 && i <= 345) || (i >= 1841 && i <= 1843)) {
			// default light
		} else if (i == 2010 || i == 2011) {
			// 2010 gets strength 1.5 and 2011 keeps 1.0; both flicker at 0.225.
			strength = (i == 2010) ? 1.5F : 1.0F;
			flicker = 0.22500001F;
		} else if (i >= 360 && i <= 369 && i != 364 && i != 365) {
			// 363 and 366 to 369 get a stronger, faster-flickering light (369 at 2.0), while 360
			// to 362 keep the defaults.
			if (i == 363 || i >= 366) {
				strength = (i == 369) ? 2.0F : 1.5F;
				flicker = 0.3F;
			}
		} else if (i >= 378 && i <= 383) {
			color = 5395026;
			flicker = 0.22500001F;
		} else if (i == 1955 || i == 1899 || i == 1900 || i == 1901) {
			color = 5395026;
			flicker = 0.22500001F;
			if (i == 1901) {
				strength = 1.75F;
				diffuse = 0.8F;
				bone = 11;
			}
		} else if ((i >= 373 && i <= 391) || i == 1677) {
			// default light
		} else if (i == 1576 || i == 1577) {
			strength = 1.5F;
			diffuse = 0.2F;
			flicker = 0.375F;
		} else if (i == 725 || i == 726 || i == 738) {
			strength = 1.25F;
			flicker = 0.3F;
		} else if (i == 249 || i == 250) {
			color = 7858539;
			strength = 0.5F;
		} else if (i == 1066 || i == 2962) {
			color = 8743913;
			strength = 0.5F;
		} else if (i == 1099) {
			color = 5395026;
			strength = 0.5F;
			flicker = 0.3F;
		} else if (i == 1155 || i == 1154) {
			color = 12804865;
		} else if (i >= 2677 && i <= 2679) {
			bone = 255;
			flicker = 0.3F;
		} else if (i == 2624 || i == 2606 || i == 2655) {
			// default light
		} else if (i == 2183 || i == 2189 || i == 2654 || i == 2652 || i == 2653 || i == 2650) {
			if (i == 2653) {
				strength = 2.0F;
				scaleAlpha = true;
				flicker = 0.3F;
			} else if (i == 2654) {
				flicker = 0.3F;
			} else if (i == 2650) {
				strength = 1.25F;
			}
		} else if (i == 1627 || i == 1626 || i == 1621 || i == 1625 || i == 3080
				|| (i >= 3084 && i <= 3086)) {
			if (i == 1625 || i == 3084) {
				strength = 5.0F;
				scaleAlpha = true;
				bone = 6;
			} else if (i == 1626 || i == 3085) {
				color = (i == 1626) ? 9123104 : 8743913;
				strength = 2.0F;
				bone = 2;
			} else if (i == 1627) {
				color = 9123104;
				strength = 2.0F;
			} else if (i == 3086) {
				color = 8743913;
				strength = 2.0F;
			}
		} else if (i == 444 || i == 1619 || i == 1620 || i == 1622 || i == 1623 || i == 1624
				|| i == 1638 || (i >= 3075 && i < 3088)) {
			if (i == 1622 || i == 3081) {
				strength = 2.0F;
				bone = 3;
			}
		} else if (i >= 1196 && i <= 1198) {
			strength = 1.25F;
			bone = 0;
		} else if (i == 1194 || i == 1207) {
			bone = 0;
		} else if (i == 1210) {
			color = 12804865;
			bone = 0;
		} else if (i == 1211) {
			color = 12804865;
		} else if (i == 1463) {
			color = 12804865;
			flicker = 0.22500001F;
		} else if (i == 537) {
			bone = 255;
			flicker = 0.3F;
		} else if (i == 2282 || i == 2283) {
			color = 10057693;
		} else if (i == 2206 || i == 2207) {
			color = 5008639;
		} else if (i == 2399 || i == 2398) {
			// default light
		} else if (i == 2281 || i == 2617) {
			strength = 2.0F;
			flicker = 0.1875F;
		} else if ((i >= 393 && i <= 396) || i == 2464 || i == 498) {
			if (i == 2464) {
				color = 12804865;
				strength = 1.25F;
				bone = 24;
			} else if (i == 393 || i == 498 || i == 394) {
				color = 12804865;
			}
		} else {
			// ids without an entry here get no extra light
			switch (i) {
			case 1:
			case 2465:
			case 58:
			case 1617:
			case 1618:
			case 1884:
			case 1883:
			case 1885:
			case 2137:
			case 2138:
			case 2140:
			case 2141:
			case 2135:
			case 2136:
			case 1160:
			case 1161:
			case 1162:
			case 1163:
			case 1164:
			case 1165:
			case 1166:
			case 1167:
			case 1168:
				color = 12804865;
				break;
			case 2856:
			case 2857:
			case 2858:
				color = 8149830;
				break;
			case 2119:
			case 2122:
			case 2120:
			case 2121:
			case 2371:
			case 2372:
			case 1010:
			case 1011:
			case 127:
			case 128:
			case 129:
			case 2210:
			case 2211:
			case 1844:
			case 1276:
			case 1277:
			case 1278:
			case 2755:
			case 335:
			case 336:
			case 409:
			case 1583:
			case 1584:
			case 2882:
			case 2883:
			case 2884:
			case 1002:
			case 1013:
			case 1999:
			case 2000:
			case 2001:
			case 638:
			case 1847:
			case 1846:
			case 962:
			case 963:
			case 899:
			case 896:
			case 2575:
			case 2576:
			case 2577:
			case 2525:
			case 2012:
			case 2013:
			case 1350:
			case 1349:
			case 482:
			case 550:
			case 552:
			case 555:
			case 398:
			case 399:
			case 400:
			case 401:
			case 751:
			case 752:
			case 754:
			case 756:
			case 758:
			case 2108:
				color = -1;
				break;
			case 195:
			case 1100:
			case 1493:
			case 1494:
			case 1834:
			case 753:
				color = 5395026;
				break;
			case 1288:
			case 1289:
			case 278:
			case 279:
			case 280:
			case 281:
			case 1853:
			case 1854:
			case 457:
			case 2115:
			case 1729:
			case 2104:
			case 436:
				color = 15790576;
				break;
			case 134:
			case 135:
			case 136:
				color = 8743913;
				break;
			default:
				color = Integer.MIN_VALUE;
			}

			if (color == Integer.MIN_VALUE)
				return;

			// For ids that do match a case, bone, scaleAlpha, strength, flicker and diffuse are
			// all recomputed from here on, so only the color comes from the switch. A bone of 0
			// attaches the light; -2 leaves it unattached.
			bone = (i == 1 || i == 2465 || i == 2120 || i == 2121 || i == 1617 || i == 1618 || i == 2856
					|| i == 1002 || i == 2135 || i == 2136 || (i >= 1160 && i <= 1168) || i == 134 || i == 135
					|| i == 136 || i == 2882 || (i >= 398 && i <= 401) || i == 550 || i == 751 || i == 752
					|| i == 754 || i == 756 || i == 758 || i == 753) ? 0 : -2;

			scaleAlpha = i == 1002 || i == 1617 || i == 1618 || i == 1583 || i == 1584
					|| (i >= 2137 && i <= 2141 && i != 2139) || i == 2104 || i == 2108 || i == 1853
					|| i == 1854 || i == 2115 || i == 457;

			if (i >= 127 && i <= 129) {
				strength = 0.625F;
			} else if (i == 2856) {
				strength = 1.5F;
			} else if (i == 1002 || i == 899 || i == 2525 || i == 1847 || i == 2464) {
				strength = 1.25F;
			} else if (i == 482 || i == 756 || i == 753 || i == 1853 || i == 1854) {
				strength = 1.5F;
			} else {
				strength = 1.0F;
			}

			// Example: id 1885 takes color 12804865 from the switch and gets no bone, then its
			// strength of 1.0 is tripled to 3.0, with flicker 0.3375 and diffuse 0.6.
			if (i == 1884 || i == 1883 || i == 1885) {
				diffuse = 0.6F;
				if (i == 1885) {
					strength *= 3.0F;
					flicker = 0.3375F;
				} else {
					flicker = 0.22500001F;
				}
			} else if (i == 2137 || i == 2138 || i == 2140 || i == 2141) {
				diffuse = 1.2F;
				flicker = 0.0375F;
				strength *= 0.75F;
				scaleAlpha = true;
				bone = 3;
			} else {
				// Example: 1350 ends with strength 1.5, bone 0, flicker 0.225 and diffuse 0.4.
				if (i == 1350 || i == 1349) {
					strength *= 1.5F;
					bone = 0;
					flicker = 0.22500001F;
				} else {
					flicker = 0.15F;
				}
				diffuse = 0.4F;
			}

			// These per-id overrides run after the base values are set, so their multipliers act
			// on them: 1834 gets 1.0 × 6 = 6.0 strength and bone 52.
			if (i == 1834) {
				strength *= 6.0F;
				bone = 52;
				scaleAlpha = true;
			} else if (i == 2525) {
				bone = 10;
			} else if (i == 278 || i == 279) {
				bone = (i == 278) ? 119 : 81;
				strength *= 3.0F;
				scaleAlpha = true;
			} else if (i == 753) {
				bone = 18;
				scaleAlpha = true;
			} else if (i == 1854) {
				bone = 0;
			} else if (i == 2115) {
				bone = 11;
			} else if (i == 1729) {
				bone = 3;
			} else if (i == 457) {
				bone = 4;
			} else if (i == 2104 || i == 2108) {
				if (i == 2104)
					strength *= 2.0F;
				bone = 1;
			} else if (i == 436) {
				flicker *= 4.0F;
				diffuse *= 0.25F;
				strength *= 1.25F;
			} else if (i == 2464) {
				bone = 24;
			} else if (i == 1901) {
				strength *= 1.75F;
				diffuse *= 2.0F;
				bone = 11;
			} else if (i >= 2677 && i <= 2679) {
				flicker *= 2.0F;
				bone = 255;
				color = -1;
			}
		}

		if (color != -2) {
			// The constructor gets -1 when the light will be attached to a bone and -2 otherwise.
			LightProfile light = new LightProfile(bone >= 0 ? -1 : -2);
			light.setFastFade(true);
			light.setColor(color);
			light.setEnabled(true);
			light.setScaleColorAlpha(scaleAlpha);
			light.setFlicker(flicker);
			light.setMinQuality(3);
			light.setDiffuse(diffuse, strength);
			// 5395026 is the only color that is inverted after being set.
			if (color == 5395026)
				light.invertColor();
			if (bone >= 0)
				light.setBone(bone, 0);
			// overlays may still be null here when lightsById had no entry for this index.
			if (overlays == null)
				overlays = new ArrayList(1);
			overlays.add(light);
		}
	}

	/**
	 * Returns the model cached under this index, or else builds and caches one. A null from
	 * Model.forId is returned without caching, so later calls retry the load.
	 */
	public final Model getModel() {
		Model model = (Model) animCache.get(index);
		if (model != null) {
			return model;
		}
		model = Model.forId(modelId, true, true);
		if (model == null) {
			return null;
		}
		if (recolorFrom != null) {
			for (int c = 0; c < recolorFrom.length; c++) {
				// The check reads the first source color on every pass, so a zero there skips
				// every pair, while zero entries in other positions are still applied.
				if (recolorFrom[0] != 0) {
					model.recolor(recolorFrom[c], recolorTo[c]);
				}
			}
		}
		if (scaleXValue != 128 || scaleYValue != 128) {
			// scaleXValue is passed as both the first and second arguments, and scaleYValue only
			// as the third.
			model.scale(scaleXValue, scaleXValue, scaleYValue);
		}
		
		// offsetX and offsetY are added to the first two lighting arguments, so they change the
		// lighting rather than the placement; for ids 3000 to 3007 this gives ambient + 10 and
		// 850.
		model.light(GameClient.getModelAmbient() + offsetX, 750 + offsetY, -90, -580, -90, true);
		model.finishLighting();
		// Receives the overlays list built by initLighting, which may be null.
		model.setLights(overlays);
		// The listed indexes, including the odd derived ids taken from 250, get a fixed shift
		// before caching, so the cached model keeps that shift.
		if (index == 3001 || index == 3003 || index == 3005 || index == 3007 || index == 250 || index == 25
				|| index == 26 || index == 97 || index == 95 || index == 96 || index == 24
				|| (index >= 18 && index <= 22) || (index >= 1104 && index <= 1110)) {
			model.translate(8, -2, -4);
		} else if (index == 1116 || index == 1111) {
			model.translate(-2, -2, -22);
		}
		animCache.put(index, model);
		return model;
	}

	public final Model getModelFrame(int frame, int darken) {
		if (modelCache == null)
			modelCache = new ModelCache(512);
		// Example: index 10, frame 2 and darken 0 give (312 × 961) × 31 = 9294792.
		int key = (index * 31 + frame) * 961 + darken;
		key = key * 31;
		Model cached = (Model) modelCache.get(key);
		if (cached != null)
			return cached;
		Model base = getModel();
		if (base == null)
			return null;
		// Here the frame is used only through AnimSequence.isNone, which sets one constructor
		// flag; beyond that, the copy is not changed by frame.
		boolean flipped = AnimSequence.isNone(frame);
		cached = new Model(true, false, flipped, base);
		// darken shifts the copy along the second axis by that amount; 0 leaves it where it is.
		if (darken != 0)
			cached.translate(0, darken, 0);
		modelCache.put(key, cached);
		return cached;
	}

	/**
	 * Indexes at or past defs.length are ignored. A definition with a sequence preloads that
	 * sequence's first frame id through AnimSequence.load; one without a sequence does nothing.
	 */
	public static void playEffect(int index) {
		if (index < defs.length) {
			SeqFrameSet sequence = defs[index].sequence;
			if (sequence != null) {
				AnimSequence.load(sequence.frame2IDS[0]);
			}
		}
	}

}
