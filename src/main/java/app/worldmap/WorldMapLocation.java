/*
 * Fixed table of named map locations. Each holds a display label, x and y coordinates, an icon id,
 * a region group, a level and a variable-length int array. The constructor only copies its
 * arguments into final fields.
 */
package app.worldmap;

public enum WorldMapLocation {
	//@formatter:off
	VARROCK("Varrock", 3213, 3424, 1164, 0, 25, 554, 1, 556, 3, 563, 1), 
	LUMBRIDGE("Lumbridge", 3222, 3219, 1167, 0, 31, 557, 1, 556, 3, 563, 1), 
	FALADOR("Falador", 2965, 3379, 1170, 0, 37, 555, 1, 556, 3, 563, 1), 
	CAMELOT("Camelot", 2758, 3479, 1174, 0, 45, 556, 5, 563, 1), 
	ARDOUGNE("Ardougne", 2662, 3305, 1540, 0, 51, 555, 2, 563, 2), 
	TROLLHEIM("Trollheim", 2883, 3667, 7455, 0, 54, 554, 2, 563, 2), 
	EDGEVILLE("Edgeville", 3087, 3493, 13035, 1, 54, 563, 2, 554, 1, 556, 1),
	CANIFIS("Canifis", 3496, 3478, 13045, 1, 60, 563, 2, 566, 1), 
	KHARYRLL("Kharyrll", 3269, 3331, 13053, 1, 66, 563, 2, 565, 1), 
	LASSAR("Lassar", 3023, 3611, 13061, 1, 72, 563, 2, 555, 4), 
	DAREEYAK("Dareeyak", 3304, 3669, 13069, 1, 78, 563, 2, 554, 3, 556, 2), 
	GREYA_DUNGEON("Greya Dungeon", 3105, 3955, 13079, 1, 84, 563, 2, 566, 2), 
	ABYSS("Abyss", 3039, 4834, 13087, 1, 90, 563, 2, 565, 2), 
	SMOKEY_WELL("Smokey Well", 3323, 2977, 13095, 1, 96, 563, 2, 555, 8), 
	POLLNIVNEACH("Pollnivneach", 3342, 2963, 30162, 2, 78, 9075, 2, 563, 2, 555, 4), 
	DAGANNOTH_CAVE("Dagannoth Cave", 2442, 10159, 30226, 2, 85, 9075, 2, 563, 3, 555, 7),
	CATHERBY("Catherby", 2803, 3433, 30250, 2, 87, 9075, 3, 563, 3, 555, 10), 
	ICE_PLATEAU("Ice Plateau", 2997, 3912, 30266, 2, 89, 9075, 3, 563, 3, 555, 8);
//@formatter:on

	public final int iconId;

	public final int level;

	public final String label;

	public final int x;

	public final int y;

	/**
	 * Takes 0, 1 or 2 in the constants above: 0 for the first six entries, 1 for the next eight
	 * and 2 for the last four.
	 */
	public final int region;

	/**
	 * Holds the trailing constructor arguments. Every constant passes an even count of them, such
	 * as VARROCK's 554, 1, 556, 3, 563, 1. The array is stored as passed, with no copy.
	 */
	public final int[] connections;

	WorldMapLocation(String label, int x, int y, int iconId, int region, int level, int... connections) {
		this.label = label;
		this.x = x;
		this.y = y;
		this.iconId = iconId;
		this.region = region;
		this.level = level;
		this.connections = connections;
	}
}
