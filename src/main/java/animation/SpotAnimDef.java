/*
 * Holds the graphic-effect definitions read from the archive's spotanim.dat, together with
 * built-in and archive-supplied lights, and turns them into lit, cached models. load must run
 * first: it decodes the light map into extraLists, creates both model caches, and reads each entry
 * with one of two opcode readers. It then attaches lights through buildLights, patches entry 1120,
 * adds recoloured copies 3000 to 3007 and builds the two player entries. lookup resolves an id,
 * getModel builds and caches one base model per id, and getTransformedModel caches per-frame
 * wrappers of that model in a second cache.
 */
package animation;

import app.loader.Archive;
import app.io.ByteReader;
import app.lighting.ModelAttachment;
import app.loader.HashTable;
import app.particle.NameTable;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import app.journal.GameClient;
import app.journal.ModelData;
import app.journal.WeightedLruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SpotAnimDef {
	/**
	 * Indexed by spot anim id; created on the first load and reused by later loads.
	 */
	public static SpotAnimDef[] spotAnims;
	/**
	 * Kept outside spotAnims and reachable only through lookup with id 32766, as playerSpotB is
	 * with 32765.
	 */
	public static SpotAnimDef playerSpotA;
	public static SpotAnimDef playerSpotB;
	/**
	 * Maps a spot anim id to a list of lights that buildLights copies into lights; stays empty
	 * until load decodes the light map.
	 */
	public static Map extraLists = Collections.emptyMap();
	public static HashTable spareCache = new HashTable(30);
	/**
	 * Null until load creates it, so getModel called before load fails on the cache lookup.
	 */
	public static WeightedLruCache modelCache = null;
	public static WeightedLruCache transformCache;
	public int spotAnimId;
	public int modelId;
	public int sequenceId;
	/**
	 * Resolved when opcode 2 is read, and only if AnimationSequence.sequences is already loaded;
	 * otherwise stays null even though sequenceId is set.
	 */
	public AnimationSequence sequence;
	/**
	 * Parallel to recolorTo: entry i of one pairs with entry i of the other, and opcode 40 always
	 * gives both the same length.
	 */
	public int[] recolorFrom;
	public int[] recolorTo;
	/**
	 * 128 means unscaled, and getModel skips scaling when both values are 128; getModel applies
	 * scaleX to the first two axes and scaleY to the third.
	 */
	public int scaleX;
	public int scaleY;
	public int ambient;
	/**
	 * Not a position: getModel adds offsetX to the ambient lighting argument and offsetY to the
	 * 750 contrast argument.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Lighting attachments handed to the model through setOverlays; copy shares this list between
	 * definitions rather than duplicating it.
	 */
	public ArrayList lights;
	/**
	 * Defaults: no sequence, no recolouring, and scale 128 so getModel leaves the geometry
	 * unscaled.
	 */
	public SpotAnimDef() {
		sequenceId = -1;
		recolorFrom = null;
		recolorTo = null;
		scaleX = 128;
		scaleY = 128;
	}
	/**
	 * Returns the player entries for 32766 and 32765, otherwise the array slot, or null when the
	 * table is unloaded or the id is negative or past the end.
	 */
	public static SpotAnimDef lookup(int spotAnimId) {
		if (spotAnimId == 32766)
			return playerSpotA;
		if (spotAnimId == 32765)
			return playerSpotB;
		return spotAnims != null
			&& spotAnimId >= 0
			&& spotAnimId < spotAnims.length
			? spotAnims[spotAnimId]
			: null;
	}

	/**
	 * Decodes every definition and derived entry; the order of the steps matters because later
	 * steps read what earlier ones set.
	 */
	public static void load(Archive archive) {
		// Must come before the loop, because buildLights reads extraLists for each entry.
		extraLists = ModelAttachment.decodeLightMap(2, archive.getByName("obmedex-lights.dat"));
		int loadState = GameClient.loadStage;
		ByteReader data = new ByteReader(
			archive.getByName("spotanim.dat"));
		int objCount = data.readUnsignedShort();
		// The array is only allocated once, so a second load reuses both the array and its
		// existing entries.
		if(spotAnims==null){
			spotAnims = new SpotAnimDef[objCount+100];
		}
		modelCache = new WeightedLruCache(200);
		transformCache = new WeightedLruCache(512);
		for (int i = 0; i < objCount; i++) {
			// Reused entries keep fields from an earlier load unless an opcode overwrites them.
			if (spotAnims[i] == null)
				spotAnims[i] = new SpotAnimDef();
			spotAnims[i].spotAnimId = i;
			// GameClient.newConfigFormat chooses the reader; both readers accept the same opcodes.
			boolean newRs2=GameClient.newConfigFormat;
			if(newRs2){
				spotAnims[i].readValuesNew(data);
			}else{
				spotAnims[i].readValues(data);
			}
			// Runs after spotAnimId is assigned, since every light choice depends on the id.
			spotAnims[i].buildLights();
		}
		// Entry 1120 is forced to model 26298 with no animation, replacing whatever the archive
		// gave it.
		SpotAnimDef iceSpot = spotAnims[1120];
		iceSpot.modelId = 26298;
		iceSpot.sequenceId = -1;
		iceSpot.sequence = null;
		// Four recolour targets from ItemDefinition, each applied to copies of both 249 and 250,
		// yield ids 3000 to 3007.
		int gold0 = ItemDefinition.recolourPrimary;
		createCustom(3000, 249, gold0);
		createCustom(3001, 250, gold0);
		int gold1 = ItemDefinition.recolourSecondary;
		createCustom(3002, 249, gold1);
		createCustom(3003, 250, gold1);
		int gold2 = ItemDefinition.recolourTertiary;
		createCustom(3004, 249, gold2);
		createCustom(3005, 250, gold2);
		int gold3 = ItemDefinition.recolourQuaternary;
		createCustom(3006, 249, gold3);
		createCustom(3007, 250, gold3);

		// Left at defaults with no model id, because getModel builds this id from an item model
		// instead.
		playerSpotA = new SpotAnimDef();
		playerSpotA.spotAnimId = 32766;
		// No buildLights call follows, so playerSpotB shares entry 2737's lights list.
		playerSpotB = copy(2737);
		playerSpotB.spotAnimId = 32765;
		playerSpotB.scaleX = 132;
		playerSpotB.scaleY = 160;
	}

	/**
	 * Copies baseId into customId, recolours the value 21190 to recolorDst, and sets the lighting
	 * offsets to 10 and 100.
	 */
	public static void createCustom(int customId, int baseId, int recolorDst) {
		spotAnims[customId] = copy(baseId);
		SpotAnimDef spot = spotAnims[customId];
		spot.spotAnimId = customId;
		spot.recolorFrom = new int[] {
			21190
		};
		spot.recolorTo = new int[] {
			recolorDst
		};
		spot.offsetX = 10;
		spot.offsetY = 100;
		// buildLights replaces the list shared through copy with a new one, so the base entry's
		// lights are not altered; ids 3000 to 3007 fall in an empty branch, so the built-in light
		// keeps its defaults.
		spot.buildLights();
	}

	/**
	 * Builds a new definition from an existing entry. Recolour arrays are not carried over, and
	 * spotAnimId is left for the caller to set.
	 */
	public static SpotAnimDef copy(int spotAnimId) {
		SpotAnimDef newValues = new SpotAnimDef();
		SpotAnimDef base = spotAnims[spotAnimId];
		newValues.sequenceId = base.sequenceId;
		// Only a positive id resolves a sequence, so a copied sequence id of 0 gives a null
		// sequence.
		if (newValues.sequenceId > 0)
			newValues.sequence = AnimationSequence.sequences[newValues.sequenceId];
		newValues.scaleX = base.scaleX;
		newValues.scaleY = base.scaleY;
		newValues.ambient = base.ambient;
		newValues.offsetX = base.offsetX;
		newValues.offsetY = base.offsetY;
		newValues.modelId = base.modelId;
		// The same list object, not a copy; adding to one definition's lights would show in the
		// other.
		newValues.lights = base.lights;
		return newValues;
	}

	/**
	 * Reads opcodes until a 0 byte. Each opcode sets one field: 1 and 3 give the model id as a
	 * short or an int, 2 the sequence, 4 and 5 the scales, 6 ambient, 7 and 8 the offsets, and 40
	 * a counted list of recolour pairs.
	 */
	public final void readValues(ByteReader data) {
		do {
			int code = data.readUnsignedByte();
			if (code == 0)
				return;
			if (code == 1)
				modelId = data.readUnsignedShort();
			else if (code == 3)
				modelId = data.readInt();
			else if (code == 2) {
				sequenceId = data.readUnsignedShort();
				if (AnimationSequence.sequences != null)
					sequence = AnimationSequence.sequences[sequenceId];
			}else if (code == 4)
				scaleX = data.readUnsignedShort();
			else if (code == 5)
				scaleY = data.readUnsignedShort();
			else if (code == 6)
				ambient = data.readUnsignedShort();
			else if (code == 7)
				offsetX = data.readUnsignedByte();
			else if (code == 8)
				offsetY = data.readUnsignedByte();
			else if (code == 40) {
				// A count byte, then count pairs of shorts; a count of 0 leaves both arrays empty.
				int len = data.readUnsignedByte();
				recolorFrom = new int[len];
				recolorTo = new int[len];
				for (int idx = 0; idx < len; idx++) {
					recolorFrom[idx] = data.readUnsignedShort();
					recolorTo[idx] = data.readUnsignedShort();
				}
			}else {
				// Unknown opcodes are logged, and the next byte is read as a new opcode.
				System.out.println((new StringBuilder()).append("Error unrecognized spotanim config code: ").append(code).toString());
			}
		} while (true);
	}
	public final void readValuesNew(ByteReader buffer) {
		do {
			int opcode = buffer.readUnsignedByte();
			if (opcode == 0) {
				break;
			}
			if (opcode == 1) {
				modelId = buffer.readUnsignedShort();
			} else if(opcode == 3){
				modelId = buffer.readInt();
			} else if (opcode == 2) {
				sequenceId = buffer.readUnsignedShort();
				if (AnimationSequence.sequences != null) {
					sequence = AnimationSequence.sequences[sequenceId];
				}
			} else if (opcode == 4) {
				scaleX = buffer.readUnsignedShort();
			} else if (opcode == 5) {
				scaleY = buffer.readUnsignedShort();
			} else if (opcode == 6) {
				ambient = buffer.readUnsignedShort();
			} else if (opcode == 7) {
				offsetX = buffer.readUnsignedByte();
			} else if (opcode == 8) {
				offsetY = buffer.readUnsignedByte();
			} else if (opcode == 40) {
				int count = buffer.readUnsignedByte();
				recolorFrom = new int[count];
				recolorTo = new int[count];
				for (int index = 0; index < count; index++) {
					recolorFrom[index] = buffer.readUnsignedShort();
					recolorTo[index] = buffer.readUnsignedShort();
				}
			}  else {
				System.out.println((new StringBuilder()).append("Error unrecognized spotanim config code: ").append(opcode).toString());
			}
		} while (true);
	}
	/**
	 * Rebuilds lights from the extra list for this id, then adds at most one built-in light whose
	 * colour, magnitude, direction, attenuation and locality come from a chain of id ranges. Empty
	 * branches keep the defaults, which are colour -1, magnitude 1, direction 0.4, z magnitude
	 * 0.15, attenuation -2 and not local.
	 */
	public final void buildLights() {
		int colour = -1;
		float mag = 1F;
		int ambientAttenuation = -2;
		float ambientDir = 0.4F;
		float zmag = 0.15F;
		boolean local = false;
		lights = null;
		// The int id is boxed for the map lookup, so the map's keys must be Integer for a match.
		List lightData = (List) extraLists.get(spotAnimId);
		if (lightData != null)
			lights = new ArrayList(lightData);
		// built-in light for this spot animation; empty branches keep the defaults
		if ((spotAnimId == 2040) || ((spotAnimId >= 3000)
			&& (spotAnimId <= 3007))
			|| ((spotAnimId >= 3088) && (spotAnimId < 3092))) {
		}
		else if (spotAnimId == 3113)
			colour = 12804865;
		else if ((((spotAnimId >= 458) && (spotAnimId <= 465))
			|| (spotAnimId == 2699)) || (spotAnimId == 2700))
			colour = 15790576;
		else if ((spotAnimId >= 2701) && (spotAnimId <= 2712))
			colour = 7113983;
		else if ((spotAnimId >= 2713) && (spotAnimId <= 2727))
			colour = 9687064;
		else if ((spotAnimId >= 2728) && (spotAnimId <= 2741))
			colour = 12804865;
		else if ((spotAnimId >= 76) && (spotAnimId <= 78)) {
		}
		else if ((spotAnimId >= 87) && (spotAnimId <= 89))
			colour = 11220256;
		else if (((spotAnimId >= 102) && (spotAnimId <= 116))
			|| ((spotAnimId >= 142) && (spotAnimId <= 154))
			|| ((spotAnimId >= 167) && (spotAnimId <= 174))) {
		}
		else if (((spotAnimId >= 177) && (spotAnimId <= 181))
			|| (spotAnimId == 187) || (spotAnimId == 1177))
			colour = 9674776;
		else if (((spotAnimId >= 328) && (spotAnimId <= 331))
			|| ((spotAnimId >= 342) && (spotAnimId <= 345))
			|| ((spotAnimId >= 1841) && (spotAnimId <= 1843))) {
		}
		else if ((spotAnimId == 2010) || (spotAnimId == 2011)) {
			// Id 2010 gets magnitude 1.5 and id 2011 keeps 1, both with z magnitude 0.225.
			mag = (spotAnimId == 2010 ? 1.5F : 1F) * 1F;
			zmag = 0.22500001F;
		}
		else if ((spotAnimId >= 360) && (spotAnimId <= 369)
			&& (spotAnimId != 364) && (spotAnimId != 365)) {
			// Ids 360 to 362 match the range but change nothing; 363 and 366 to 368 get magnitude
			// 1.5, and 369 gets 2.
			if ((spotAnimId == 363) || (spotAnimId >= 366)) {
				mag = 1F * (spotAnimId == 369 ? 2F : 1.5F);
				zmag = 0.3F;
			}
		}
		else if (((spotAnimId >= 378) && (spotAnimId <= 383))
			|| (spotAnimId == 1955) || (spotAnimId == 1899)
			|| (spotAnimId == 1900)) {
			colour = 5395026;
			zmag = 0.22500001F;
		}
		else if (spotAnimId == 1901) {
			colour = 5395026;
			mag = 1.75F;
			ambientDir = 0.8F;
			ambientAttenuation = 11;
			zmag = 0.22500001F;
		}
		else if (((spotAnimId >= 373) && (spotAnimId <= 391))
			|| (spotAnimId == 1677)) {
		}
		else if ((spotAnimId == 1576) || (spotAnimId == 1577)) {
			mag = 1.5F;
			ambientDir = 0.2F;
			zmag = 0.375F;
		}
		else if ((spotAnimId == 725) || (spotAnimId == 726)
			|| (spotAnimId == 738)) {
			mag = 1.25F;
			zmag = 0.3F;
		}
		else if ((spotAnimId == 249) || (spotAnimId == 250)) {
			colour = 7858539;
			mag = 0.5F;
		}
		else if ((spotAnimId == 1066) || (spotAnimId == 2962)) {
			colour = 8743913;
			mag = 0.5F;
		}
		else if (spotAnimId == 1099) {
			colour = 5395026;
			mag = 0.5F;
			zmag = 0.3F;
		}
		else if ((spotAnimId == 1155) || (spotAnimId == 1154))
			colour = 12804865;
		else if ((spotAnimId >= 2677) && (spotAnimId <= 2679)) {
			ambientAttenuation = 255;
			zmag = 0.3F;
		}
		else if ((spotAnimId == 2624) || (spotAnimId == 2606)
			|| (spotAnimId == 2655) || (spotAnimId == 2183)
			|| (spotAnimId == 2189) || (spotAnimId == 2654)
			|| (spotAnimId == 2652) || (spotAnimId == 2653)
			|| (spotAnimId == 2650) || (spotAnimId == 1627)
			|| (spotAnimId == 1626) || (spotAnimId == 1621)
			|| (spotAnimId == 1625) || (spotAnimId == 3080)
			|| ((spotAnimId >= 3084) && (spotAnimId <= 3086))) {
		}
		else if ((spotAnimId == 444) || (spotAnimId == 1619)
			|| (spotAnimId == 1620) || (spotAnimId == 1622)
			|| (spotAnimId == 1623) || (spotAnimId == 1624)
			|| (spotAnimId == 1638)
			|| ((spotAnimId >= 3075) && (spotAnimId < 3088)))
			mag = 2F;
		else if ((spotAnimId >= 1196) && (spotAnimId <= 1198)) {
			mag = 1.25F;
			ambientAttenuation = 0;
		}
		else if ((spotAnimId == 1194) || (spotAnimId == 1207))
			ambientAttenuation = 0;
		else if (spotAnimId == 1210) {
			colour = 12804865;
			ambientAttenuation = 0;
		}
		else if (spotAnimId == 1211)
			colour = 12804865;
		else if (spotAnimId == 1463) {
			colour = 12804865;
			zmag = 0.22500001F;
		}
		else if (spotAnimId == 537) {
			ambientAttenuation = 255;
			zmag = 0.3F;
		}
		else if ((spotAnimId == 2282) || (spotAnimId == 2283))
			colour = 10057693;
		else if ((spotAnimId == 2206) || (spotAnimId == 2207))
			colour = 5008639;
		else if ((spotAnimId == 2399) || (spotAnimId == 2398)) {
		}
		else if ((spotAnimId == 2281) || (spotAnimId == 2617)) {
			zmag = 0.1875F;
			mag = 2F;
		}
		else if (((spotAnimId >= 393) && (spotAnimId <= 396))
			|| (spotAnimId == 2464) || (spotAnimId == 498)
			|| (spotAnimId == 1) || (spotAnimId == 2465)
			|| (spotAnimId == 58)) {
		}
		else {
			// Ids reaching this block get a colour from the chain below, then further adjustments;
			// an id matching none of them returns, so lights keeps only its extra entries, or
			// stays null.
			if ((spotAnimId == 2119) || (spotAnimId == 2122)
				|| (spotAnimId == 2120) || (spotAnimId == 2121))
				colour = 12804865;
			else if ((spotAnimId == 1617) || (spotAnimId == 1618))
				colour = 12804865;
			else if ((spotAnimId >= 2856) && (spotAnimId <= 2858))
				colour = 8149830;
			else if ((spotAnimId == 2371) || (spotAnimId == 2372)
				|| (spotAnimId == 1010) || (spotAnimId == 1011)
				|| ((spotAnimId >= 127) && (spotAnimId <= 129))
				|| (spotAnimId == 2210) || (spotAnimId == 2211)
				|| (spotAnimId == 1844) || (spotAnimId == 1276)
				|| (spotAnimId == 1277) || (spotAnimId == 1278)
				|| (spotAnimId == 2755) || (spotAnimId == 335)
				|| (spotAnimId == 336) || (spotAnimId == 409))
				colour = -1;
			else if ((spotAnimId == 195) || (spotAnimId == 1100))
				colour = 5395026;
			else if ((spotAnimId == 1583) || (spotAnimId == 1584))
				colour = -1;
			else if ((spotAnimId == 1493) || (spotAnimId == 1494))
				colour = 5395026;
			else if ((spotAnimId == 2882) || (spotAnimId == 2883)
				|| (spotAnimId == 2884) || (spotAnimId == 1002)
				|| (spotAnimId == 1013) || (spotAnimId == 1999)
				|| (spotAnimId == 2000) || (spotAnimId == 2001)
				|| (spotAnimId == 638))
				colour = -1;
			else if ((spotAnimId == 1884) || (spotAnimId == 1883)
				|| (spotAnimId == 1885) || (spotAnimId == 2137)
				|| (spotAnimId == 2138) || (spotAnimId == 2140)
				|| (spotAnimId == 2141) || (spotAnimId == 2135)
				|| (spotAnimId == 2136))
				colour = 12804865;
			else if ((spotAnimId == 1847) || (spotAnimId == 1846)
				|| (spotAnimId == 962) || (spotAnimId == 963)
				|| (spotAnimId == 899) || (spotAnimId == 896)
				|| (spotAnimId == 2575) || (spotAnimId == 2576)
				|| (spotAnimId == 2577) || (spotAnimId == 2525))
				colour = -1;
			else if (spotAnimId == 1834)
				colour = 5395026;
			else if ((spotAnimId == 2012) || (spotAnimId == 2013)
				|| (spotAnimId == 1350) || (spotAnimId == 1349)
				|| (spotAnimId == 482))
				colour = -1;
			else if ((spotAnimId == 1288) || (spotAnimId == 1289))
				colour = 15790576;
			else if ((spotAnimId == 550) || (spotAnimId == 552)
				|| (spotAnimId == 555))
				colour = -1;
			else if ((spotAnimId >= 278) && (spotAnimId <= 281))
				colour = 15790576;
			else if ((spotAnimId >= 398) && (spotAnimId <= 401))
				colour = -1;
			else if (spotAnimId == 753)
				colour = 5395026;
			else if ((spotAnimId == 751) || (spotAnimId == 752)
				|| (spotAnimId == 754) || (spotAnimId == 756)
				|| (spotAnimId == 758))
				colour = -1;
			else if ((spotAnimId == 1853) || (spotAnimId == 1854))
				colour = 15790576;
			else if ((spotAnimId >= 1160) && (spotAnimId <= 1168))
				colour = 12804865;
			else if (spotAnimId == 457)
				colour = 15790576;
			else if ((spotAnimId == 134) || (spotAnimId == 135)
				|| (spotAnimId == 136))
				colour = 8743913;
			else if ((spotAnimId == 2115) || (spotAnimId == 1729)
				|| (spotAnimId == 2104))
				colour = 15790576;
			else if (spotAnimId == 2108)
				colour = -1;
			else if (spotAnimId == 436)
				colour = 15790576;
			else
				// no light for any other id
				return;

			// These ids get attenuation 0, so a -1 attachment is built and setAttenuation(0, 0) is
			// applied.
			if ((spotAnimId == 1) || (spotAnimId == 2465)
				|| (spotAnimId == 2120) || (spotAnimId == 2121)
				|| (spotAnimId == 1617) || (spotAnimId == 1618)
				|| (spotAnimId == 2856) || (spotAnimId == 1002)
				|| (spotAnimId == 2135) || (spotAnimId == 2136)
				|| ((spotAnimId >= 1160) && (spotAnimId <= 1168))
				|| (spotAnimId == 134) || (spotAnimId == 135)
				|| (spotAnimId == 136) || (spotAnimId == 2882)
				|| ((spotAnimId >= 398) && (spotAnimId <= 401))
				|| (spotAnimId == 550) || (spotAnimId == 751)
				|| (spotAnimId == 752) || (spotAnimId == 754)
				|| (spotAnimId == 756) || (spotAnimId == 758)
				|| (spotAnimId == 753))
				ambientAttenuation = 0;
			// Sets locality before the per-id tweaks; some of those tweaks also force local to
			// true.
			local = (spotAnimId == 1002) || (spotAnimId == 1617)
				|| (spotAnimId == 1618) || (spotAnimId == 1583)
				|| (spotAnimId == 1584)
				|| ((spotAnimId >= 2137) && (spotAnimId <= 2141)
					&& (spotAnimId != 2139))
				|| (spotAnimId == 2104) || (spotAnimId == 2108)
				|| (spotAnimId == 1853) || (spotAnimId == 1854)
				|| (spotAnimId == 2115) || (spotAnimId == 457);
			// Base magnitudes here are multiplied by the tweaks below; id 2856 ends at 1.5, while
			// ids 127 to 129 end at 0.625.
			if ((spotAnimId >= 127) && (spotAnimId <= 129))
				mag = 0.625F;
			else if (spotAnimId == 2856)
				mag = 1.5F;
			else if ((spotAnimId == 1002) || (spotAnimId == 899)
				|| (spotAnimId == 2525) || (spotAnimId == 1847)
				|| (spotAnimId == 2464))
				mag = 1.25F;
			else if ((spotAnimId == 482) || (spotAnimId == 756)
				|| (spotAnimId == 753) || (spotAnimId == 1853)
				|| (spotAnimId == 1854))
				mag = 1.5F;

			// Id 1885 shows the order of steps: colour 12804865, magnitude 1 multiplied by 3 gives
			// 3, direction 0.6, z magnitude 0.3375, and attenuation stays -2, so none is set.
			if ((spotAnimId == 1884) || (spotAnimId == 1883)) {
				ambientDir = 0.6F;
				zmag = 0.22500001F;
			}
			else if (spotAnimId == 1885) {
				ambientDir = 0.6F;
				mag *= 3F;
				zmag = 0.3375F;
			}
			else if ((spotAnimId == 2137) || (spotAnimId == 2138)
				|| (spotAnimId == 2140) || (spotAnimId == 2141)) {
				ambientDir = 1.2F;
				zmag = 0.0375F;
				mag *= 0.75F;
				local = true;
				ambientAttenuation = 3;
			}
			else if ((spotAnimId == 1350) || (spotAnimId == 1349)) {
				mag *= 1.5F;
				ambientAttenuation = 0;
				zmag = 0.22500001F;
			}

			if (spotAnimId == 1834) {
				mag *= 6F;
				ambientAttenuation = 52;
				local = true;
			}
			else if (spotAnimId == 2525)
				ambientAttenuation = 10;
			else if ((spotAnimId == 278) || (spotAnimId == 279)) {
				ambientAttenuation = spotAnimId == 278 ? 119 : 81;
				mag *= 3F;
				local = true;
			}
			else if (spotAnimId == 753) {
				ambientAttenuation = 18;
				local = true;
			}
			else if (spotAnimId == 1854)
				ambientAttenuation = 0;
			else if (spotAnimId == 2115)
				ambientAttenuation = 11;
			else if (spotAnimId == 1729)
				ambientAttenuation = 3;
			else if (spotAnimId == 457)
				ambientAttenuation = 4;
			else if ((spotAnimId == 2104) || (spotAnimId == 2108)) {
				// Id 2104: colour 15790576, local true, magnitude 1 doubled to 2, attenuation 1;
				// id 2108 keeps magnitude 1 and gets colour -1.
				if (spotAnimId == 2104)
					mag *= 2F;
				ambientAttenuation = 1;
			}
			else if (spotAnimId == 436) {
				zmag *= 4F;
				ambientDir *= 0.25F;
				mag *= 1.25F;
			}
			else if (spotAnimId == 2464)
				ambientAttenuation = 24;
			else if (spotAnimId == 1901) {
				mag *= 1.75F;
				ambientDir *= 2F;
				ambientAttenuation = 11;
			}
			else if ((spotAnimId >= 2677) && (spotAnimId <= 2679)) {
				zmag *= 2F;
				ambientAttenuation = 255;
				colour = -1;
			}
		}
		if (colour == -2)
			return;
		// The constructor gets -1 when an attenuation will be applied and -2 otherwise, matching
		// the setAttenuation check below.
		ModelAttachment base = new ModelAttachment(ambientAttenuation >= 0 ? -1 : -2);
		base.setEnabled(true);
		base.setColor(colour);
		base.setAttached(true);
		base.setLocal(local);
		base.setZMag(zmag);
		base.setMode(3);
		base.setIntensity(ambientDir, mag);
		// Only this one colour value marks the attachment dark.
		if (colour == 5395026)
			base.markDark();

		if (ambientAttenuation >= 0)
			base.setAttenuation(ambientAttenuation, 0);

		// A list is created only when the light map had no entry for this id; otherwise the
		// built-in light is added after the copied extras.
		if (lights == null)
			lights = new ArrayList(1);
		lights.add(base);
	}

	/**
	 * Builds the base model once per id and caches it. The steps are fetch, recolour, scale,
	 * light, index vertices, attach lights, attach the ember and shift, and it returns null when
	 * the model data is unavailable.
	 */
	public final ModelData getModel() {
		// The 32766 entry always renders an item model and bypasses the cache and every later
		// step.
		if (spotAnimId == 32766)
			return ItemDefinition.lookup(1511, true).buildModel(1, false, true);
		ModelData model = (ModelData) modelCache.get(spotAnimId);
		if (model != null)
			return model;
		model = ModelData.grabModel(modelId, true, true);
		if (model == null)
			return null;
		// A pair is applied through replaceTexture only when the first source value in the array
		// is nonzero.
		if (recolorFrom != null) {
			for (int idx = 0; idx < recolorFrom.length; idx++)
				if (recolorFrom[0] != 0)
					model.replaceTexture(recolorFrom[idx], recolorTo[idx]);

		}
		// Arguments are scaleX, scaleX, scaleY; for playerSpotB that is 132, 132, 160.
		if (scaleX != 128 || scaleY != 128)
			model.scaleByPercent(scaleX, scaleX, scaleY);
		// The ambient argument is the client's ambient plus offsetX, and the contrast argument is
		// 750 plus offsetY; copies 3000 to 3007 therefore get ambient plus 10 and contrast 850.
		model.computeLighting(GameClient.getLightAmbient() + offsetX, 750+ offsetY, -90, -580,
			-90, true);
		// Vertex indexes are built before the overlays and the attachment map, which refer to
		// vertices.
		model.buildVertexIndexes();
		model.setOverlays(lights);
		// Only playerSpotB gets an ember; an empty model is skipped, which keeps chosen from
		// pointing at a vertex that does not exist.
		if (spotAnimId == 32765 && model.vertexCount > 0) {
			// attach the ember effect to the vertex closest to the model's centre
			int chosen = 0;
			float bestDistance = Float.POSITIVE_INFINITY;
			for (int idx = 0; idx < model.vertexCount; idx++) {
				float x = model.vertexX[idx];
				// The offset of 20 measures distance from a point 20 units below the origin on y,
				// rather than from the origin itself.
				float y = model.getY(idx) + 20F;
				float z = model.getZ(idx);
				float distance = z * z + (y * y + x * x);
				if (distance < bestDistance) {
					bestDistance = distance;
					chosen = idx;
				}
			}
			model.buildAttachmentMap(new short[][] {
				new short[] {
					(short) chosen, NameTable.lookup("bonfire_ember", -1)
				}
			});
		}
		// && binds tighter than ||, so the 18 to 22 and 1104 to 1110 ranges are separate
		// alternatives in this condition.
		if ((spotAnimId == 3001) || (spotAnimId == 3003) || (spotAnimId == 3005)
			|| (spotAnimId == 3007) || (spotAnimId == 250) || (spotAnimId == 25)
			|| (spotAnimId == 26) || (spotAnimId == 97) || (spotAnimId == 95)
			|| (spotAnimId == 96) || (spotAnimId == 24) || (spotAnimId >= 18)
			&& (spotAnimId <= 22)
			|| (spotAnimId >= 1104) && (spotAnimId <= 1110))
			model.setShift(8, -2, -4);
		else if ((spotAnimId == 1116) || (spotAnimId == 1111))
			model.setShift(-2, -2, -22);
		// Cached by id, so later calls return this same shared instance.
		modelCache.put(spotAnimId, model);
		return model;
	}

	/**
	 * Returns a per-frame, per-shear wrapper around getModel's result, cached under a key that packs
	 * the id (below 32768) in bits 48-62, the frame id (group << 16 | frame) in bits 16-47 and the
	 * low 16 bits of the shear in bits 0-15, so no two effects or frames share a wrapper.
	 */
	public final ModelData getTransformedModel(int frame, int yShear) {
		// Created here as well, so the first call works even if load has not created this cache;
		// getModel still needs modelCache.
		if (transformCache == null)
			transformCache = new WeightedLruCache(512);
		long transformId = (long) spotAnimId << 48 | (frame & 0xFFFFFFFFL) << 16 | yShear & 0xFFFF;
		ModelData model = (ModelData) transformCache.get(transformId);
		if (model != null)
			return model;
		model = getModel();
		if (model == null)
			return null;
		// A new ModelData wraps the cached base model, so the shift below is applied to the
		// wrapper instead of to the base model.
		model = new ModelData(true, false, AnimationCache.isNone(frame),
			model);
		if (yShear != 0)
			model.setShift(0, yShear, 0);
		transformCache.put(transformId, model);
		return model;
	}

	/**
	 * Preloads data for an effect: frame 0 of its sequence, and for the two player ids the model
	 * itself; unknown ids do nothing.
	 */
	public static void playAnimation(int spotAnimId) {
		SpotAnimDef def = lookup(spotAnimId);
		if (def == null)
			return;
		
		if (def.sequence != null)
			AnimationCache.get(def.sequence.frame2IDS[0]);
		
		if (spotAnimId == 32766|| spotAnimId == 32765)
			def.getModel();
	}
}
