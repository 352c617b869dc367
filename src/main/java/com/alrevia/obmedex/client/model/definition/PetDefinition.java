/*
 * Fixed table of pet definitions keyed two ways, by npc id and by item id, built once in the
 * static block. Each pet uses one of two shapes: a model pair with no animations and scale 1, or
 * animation ids with their own scale and no models.
 */
package com.alrevia.obmedex.client.model.definition;

import com.badlogic.gdx.utils.IntMap;

public final class PetDefinition {

	/**
	 * Keys for the two lookup pools: npcId for petsById, itemId for petsByItemId.
	 */
	public final int npcId;
	public final int itemId;
	public final String name;
	public final int modelId;
	public final int altModelId;
	public final int animId;
	public final int walkAnimId;
	public final float scale;

	/**
	 * Model-based shape: both animation fields become -1 and scale 1.0. The name is the last
	 * argument here but the third in the other constructor.
	 */
	public PetDefinition(int npcId, int itemId, int modelId, int altModelId, String name)
	{
		this.npcId = npcId;
		this.itemId = itemId;
		this.name = name;
		this.modelId = modelId;
		this.altModelId = altModelId;
		this.animId = -1;
		this.walkAnimId = -1;
		this.scale = 1.0f;
	}

	/**
	 * Animation-based shape: both model fields become -1, and scale is stored as given, e.g. 0.60f
	 * in most table rows.
	 */
	public PetDefinition(int npcId, int itemId, String name, int animId, int walkAnimId, float scale)
	{
		this.npcId = npcId;
		this.itemId = itemId;
		this.name = name;
		this.modelId = -1;
		this.altModelId = -1;
		this.animId = animId;
		this.walkAnimId = walkAnimId;
		this.scale = scale;
	}

	/**
	 * Filled only in the static block, each sized with the table length.
	 */
	public static final IntMap petsById;
	public static final IntMap petsByItemId;

	static
	{
		// Rows passing four ints and a name use the model shape; rows with a name followed by two
		// ints and a float use the animation shape. A scale written as a product, such as 0.25f *
		// 1.12f, is a constant of about 0.28f.
		PetDefinition[] pets = new PetDefinition[]{
			new PetDefinition(25567, 14449, 7794, -1, "Adalon"),
			new PetDefinition(25568, 14450, -1, -1, "Tremor"),
			new PetDefinition(25569, 14451, -1, -1, "Raptor"),
			new PetDefinition(25570, 14452, 6862, 8544, "Kindle"),
			new PetDefinition(25571, 14453, 384, -1, "Robin"),
			new PetDefinition(25572, 14454, -1, -1, "Zabeth"),
			new PetDefinition(25573, 14455, -1, -1, "Tomey"),
			new PetDefinition(25574, 14456, 7807, -1, "Dreadfowl"),
			new PetDefinition(25575, 14457, 7850, 7854, "Entian"),
			new PetDefinition(25576, 14458, -1, -1, "Charlie"),
			new PetDefinition(25577, 14459, 8202, -1, "Ibis"),
			new PetDefinition(25578, 14460, 11087, -1, "Sunny"),
			new PetDefinition(25579, 14461, -1, -1, "Cat.01"),
			new PetDefinition(25580, 14462, 8014, 8013, "Macaw"),
			new PetDefinition(25581, 14463, 8122, -1, "Robster"),
			new PetDefinition(25582, 14464, -1, 10957, "Herbibroav"),
			new PetDefinition(25583, 14465, -1, -1, "Abu"),
			new PetDefinition(25584, 14466, 8014, 8013, "Maggie"),
			new PetDefinition(25585, 14467, -1, -1, "Veldy"),
			new PetDefinition(25586, 14468, 8252, 8250, "Turner"),
			new PetDefinition(25587, 14469, -1, -1, "Runian"),
			new PetDefinition(25588, 14470, -1, -1, "Chonker"),
			new PetDefinition(25589, 14471, -1, -1, "Mr. House"),
			new PetDefinition(25590, 14472, -1, -1, "Aeos"),
			new PetDefinition(25591, 14473, -1, -1, "Loki"),
			new PetDefinition(23327, 14396, "Pet ahrim", 2025, 4708, 0.60f),
			new PetDefinition(23328, 14397, "Pet dharok", 2026, 4716, 0.60f),
			new PetDefinition(23329, 14398, "Pet guthan", 2027, 4724, 0.60f),
			new PetDefinition(23330, 14399, "Pet karil", 2028, 4732, 0.60f),
			new PetDefinition(23331, 14400, "Pet torag", 2029, 4745, 0.60f),
			new PetDefinition(23332, 14401, "Pet verac", 2030, 4753, 0.60f),
			new PetDefinition(26008, 14563, "Pet akrisae", 14297, 21736, 0.60f),
			new PetDefinition(31045, 14388, "Mini Kolodion", 3585, 6724, 0.50f),
			new PetDefinition(23042, 14390, "Baby nex", 6739, 6724, 1.00f),
			new PetDefinition(24216, 14444, "TzRek-Koz-Hr", 13822, 6724, 1.00f),
			new PetDefinition(25416, 14445, "Mole child", 3340, 6724, 0.25f * 1.12f),
			new PetDefinition(25417, 14446, "Prince black dragon", 50, 7987, 0.275f),
			new PetDefinition(25617, 14180, "Vanstrom Jr.", 14178, 6724, 0.50f),
			new PetDefinition(25658, 14504, "Mincien", 14256, 6724, 0.40f),
			new PetDefinition(25755, 14551, "Nomad Jr.", 8529, 6724, 0.60f),
			new PetDefinition(14651, 8624, "Abyssal minion", 8624, 14651, 1.00f),
			new PetDefinition(14652, 8619, "Creeping hand", 8619, 14652, 1.00f),
			new PetDefinition(14653, 8620, "Minitrice", 8620, 14653, 1.00f),
			new PetDefinition(14654, 8621, "Baby basilisk", 8621, 14654, 1.00f),
			new PetDefinition(14655, 8622, "Baby kurask", 8622, 14655, 1.00f),
			new PetDefinition(22642, 6739, "Present imp", 6739, 6724, 1.00f),
			new PetDefinition(25759, 14552, "Sylph", 655, 6724, 0.50f),
			new PetDefinition(25760, 14553, "Rockbert", 7497, 6724, 0.45f),
			new PetDefinition(25761, 14554, "Torc", 8646, 6724, 0.45f),
			new PetDefinition(25762, 14555, "Nice chicken", 3375, 6724, 0.25f),
			new PetDefinition(25763, 14556, "Sober dwarf", 956, 6724, 0.60f),
			new PetDefinition(25764, 14557, "Mim", 12189, 6724, 0.55f),
		};
		petsById = new IntMap(pets.length);
		petsByItemId = new IntMap(pets.length);
		// Every npc id and every item id in the table is distinct, so each pet is registered under
		// its own key in both pools.
		for (int i = 0; i < pets.length; i++) {
			PetDefinition pet = pets[i];
			petsById.put(pet.npcId, pet);
			petsByItemId.put(pet.itemId, pet);
		}
	}

	/**
	 * Separate from the table; it is assigned after the static block because static initialisers
	 * run in textual order, and the block never reads it.
	 */
	public static final int[] petModelIds = new int[]
		{
			6831,
			13215,
			13959,
			6841,
			9170,
			12375,
			9858,
			6825,
			6801,
			9681,
			6991,
			8551,
			8736,
			6851,
			6849,
			8491,
			7213,
			6824,
			14182,
			6833,
			11006,
			3605,
			4512,
			3201,
			6829,
		};
}
