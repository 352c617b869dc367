/*
 * Holds character identity kits, each giving a body part, model ids to merge, five equipped model
 * slots and colour replacement pairs. load (an opcode stream) or decode (one packed record per
 * kit) fills the static definitions table, and buildModel and buildEquippedModel turn a kit into
 * one recoloured ModelData. The static attribute arrays are shared by all kits and zeroed by every
 * constructor, so they hold only what the latest kit wrote.
 */
package com.alrevia.obmedex.client.model.definition;

import app.loader.Archive;
import obmedex.widget.PackedReader;
import app.journal.ModelData;
import app.io.ByteReader;
import app.base.StringUtil;

public final class IdentityKit2 {
	public static int count;
	public static IdentityKit2[] definitions;
	public int bodyPart = -1;
	public int[] modelIds;
	public boolean female;
	/**
	 * -1 marks an empty slot.
	 */
	public final int[] equipped = new int[] { -1, -1, -1, -1, -1 };
	public int[] recolorTo;
	public int[] recolorFrom;
	/** Shared by all kits; reallocated whenever a kit is constructed. */
	public static int[] attributeIds;
	public static int[] attributeValues;

	public IdentityKit2() {
		attributeIds = new int[6];
		attributeValues = new int[6];
		female = false;
	}

	public static void load(Archive a) {
		ByteReader buffer = new ByteReader(a.getByName("idk.dat"));
		count = buffer.readInt();
		definitions = new IdentityKit2[count];
		for (int i = 0; i < count; i++) {
			if (definitions[i] == null) {
				definitions[i] = new IdentityKit2();
			}
			definitions[i].load(buffer);
			// Runs after each kit, so slot 0 of the shared arrays ends with this fixed pair
			// whatever opcodes 40 and 50 wrote.
			attributeIds[0] = 55232;
			attributeValues[0] = 6798;
		}
	}

	/**
	 * Reads opcodes until 0. Ranged opcodes index by offset, e.g. 52 writes attributeValues[2], so
	 * only 40–45, 50–55 and 60–64 fit the arrays.
	 */
	private void load(ByteReader stream)
	{
		while (true)
		{
			int opcode = stream.readUnsignedByte();
			if (opcode == 0)
			{
				return;
			}

			if (opcode == 1)
			{
				bodyPart = stream.readUnsignedByte();
			}
			else if (opcode == 2)
			{
				int length = stream.readUnsignedByte();
				modelIds = new int[length];

				for (int index = 0; index < length; ++index)
				{
					modelIds[index] = stream.readInt();
				}
			}
			else if (opcode == 3)
			{
				female = true;
			}
			else if (opcode >= 40 && opcode < 50)
			{
				attributeIds[opcode - 40] = stream.readInt();
			}
			else if (opcode >= 50 && opcode < 60)
			{
				attributeValues[opcode - 50] = stream.readInt();
			}
			else if (opcode >= 60 && opcode < 70)
			{
				this.equipped[opcode - 60] = stream.readInt();
			}
			else
			{
				System.out.println("Error unrecognized config code: " + opcode);
			}
		}
	}

	/**
	 * Fields must be read in this order for each kit; absent arrays come back null and keep the
	 * defaults.
	 */
	public static void decode(byte[] data) {
		PackedReader stream = new PackedReader(data);
		int count = stream.readShort();
		if (count < 0) throw new IllegalStateException(StringUtil.concat("archive 38: bad count ", count));
		IdentityKit2.count = count;
		definitions = new IdentityKit2[count];
		for (int i = 0; i < count; i++) {
			IdentityKit2 def = new IdentityKit2();
			def.bodyPart = stream.readUnsignedByte();
			def.female = stream.readBoolean();
			int[] equip = stream.readIntArray();
			if (equip != null) {
				// Ids past five are dropped; missing ones leave slots at -1.
				int n = Math.min(equip.length, def.equipped.length);
				for (int j = 0; j < n; j++) {
					def.equipped[j] = equip[j];
				}
			}
			short[] rt = stream.readShortArray();
			if (rt != null) {
				def.recolorTo = new int[rt.length];
				// Masking makes the short unsigned, e.g. -1 becomes 65535.
				for (int j = 0; j < rt.length; j++) { def.recolorTo[j] = rt[j] & 0xFFFF; }
			}
			short[] rf = stream.readShortArray();
			if (rf != null) {
				def.recolorFrom = new int[rf.length];
				for (int j = 0; j < rf.length; j++) { def.recolorFrom[j] = rf[j] & 0xFFFF; }
			}
			def.modelIds = stream.readIntArray();
			definitions[i] = def;
		}
	}

	/**
	 * Uses recolorFrom/recolorTo pairs up to the shorter length when both exist, else the six
	 * shared attribute slots; zero source colours are skipped.
	 */
	public final ModelData buildModel() {
		if (modelIds == null) {
			return null;
		}
		ModelData[] parts = new ModelData[modelIds.length];

		for (int i = 0; i < modelIds.length; i++) {
			parts[i] = ModelData.grabModel(modelIds[i], true, modelIds.length <= 1);
		}

		ModelData ret;
		if (parts.length == 1) {
			ret = parts[0];
		} else {
			ret = new ModelData(parts.length, parts, false);
		}

		int[] from = recolorFrom;
		int[] to = recolorTo;
		if (from != null && to != null && ret != null) {
			for (int i = 0; i < Math.min(from.length, to.length); i++) {
				int col = recolorFrom[i];
				if (col != 0) {
					ret.replaceTexture(col, recolorTo[i]);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				int col = attributeIds[i];
				if (col != 0) {
					if (ret != null)
						ret.replaceTexture(col, attributeValues[i]);
				}
			}
		}

		return ret;
	}

	/**
	 * Packs non-empty slots to the front, e.g. {-1, 7, -1, 9, -1} merges two parts.
	 */
	public final ModelData buildEquippedModel() {
		ModelData[] parts = new ModelData[5];
		int count = 0;

		for (int i = 0; i < 5; i++) {
			if (this.equipped[i] != -1) {
				parts[count++] = ModelData.grabModel(this.equipped[i], true, false);
			}
		}

		ModelData ret = new ModelData(count, parts, false);

		if (recolorFrom != null && recolorTo != null) {
			for (int i = 0; i < Math.min(recolorFrom.length, recolorTo.length); i++) {
				int col = recolorFrom[i];
				if (col != 0) {
					ret.replaceTexture(col, recolorTo[i]);
				}
			}
		} else {
			// Stops at the first zero source id, where buildModel skips it.
			for (int i = 0; i < 6 && attributeIds[i] != 0; i++) {
				ret.replaceTexture(attributeIds[i], attributeValues[i]);
			}
		}

		return ret;
	}

	/**
	 * Non-empty slot ids in order; length 0 when all slots are -1.
	 */
	public final int[] getEquippedIds() {
		int[] ids = new int[5];
		int found = 0;

		for (int slot = 0; slot < 5; ++slot) {
			if (this.equipped[slot] != -1) {
				ids[found++] = this.equipped[slot];
			}
		}

		int[] result = new int[found];
		System.arraycopy(ids, 0, result, 0, found);
		return result;
	}

	/**
	 * True when each non-empty slot's model is ready, including when no slot is set.
	 */
	public final boolean allEquippedReady() {
		boolean ready = true;

		for (int slot = 0; slot < 5; ++slot) {
			if (this.equipped[slot] != -1 && !ModelData.isModelReady(this.equipped[slot])) {
				ready = false;
			}
		}

		return ready;
	}

	/**
	 * No model ids counts as ready.
	 */
	public final boolean allModelsReady() {
		if (modelIds == null) {
			return true;
		}
		boolean ready = true;

		for (int index = 0; index < modelIds.length; ++index) {
			if (!ModelData.isModelReady(modelIds[index])) {
				ready = false;
			}
		}

		return ready;
	}
}
