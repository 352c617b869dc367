/*
 * Builds a fixed world-map catalogue once, when the class loads. The catalogue holds point
 * locations tagged with action types and icon ids. It also holds symmetric teleport pairs that
 * link dungeon entrances to their exits and ferry landings to each other, a home-teleport table,
 * and music areas made of rectangles that never overlap because each new area is clipped against
 * all earlier ones. search normalizes a query, scans locations, music names, theme tracks and
 * sprite names, then sorts the hits. Lookup helpers map icon ids back to enum entries, home
 * teleports or teleport item names, and isUnlocked checks widget contents for a matched id range.
 */
package app.worldmap;

import app.base.Enums;

import app.base.StringUtil;
import app.base.DeviceKeyUtil;
import app.journal.CoatOption;
import app.journal.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class LocationRegistry {

	/**
	 * Each pair is stored under both of its ends, so looking up either the entrance or the exit
	 * returns the other end. The static block writes into this map, so this field must stay
	 * declared above that block.
	 */
	public static final HashMap<MapObjectInfo, MapObjectInfo> teleportPairs = new HashMap<>();

	/**
	 * Enum constants in declaration order. Position i corresponds to icon id 59700 + i, both in
	 * the static loop that adds them to locations and in findEntryById.
	 */
	public static final WorldMapLocation[] entries = WorldMapLocation.values();

	/**
	 * Every point location, wrapped read-only only after all additions and the removals done by
	 * addDungeonPair have finished.
	 */
	public static final List<MapObjectInfo> locations;

	/**
	 * One entry per rectangle piece. Pieces from different addMusicArea calls never overlap,
	 * because each call first cuts away what earlier calls already claimed.
	 */
	public static final List<WrappedEntry> musicAreas;

	/**
	 * One entry per distinct song label, in first-seen order, taken from musicAreas.
	 */
	public static final List<MapObjectInfo> musicNames;

	public static final List<MapObjectInfo> themeTracks = Arrays.asList(
			createSongLocation("Tutorial Island Theme", 62),
			createSongLocation("Obmedex Wars Theme", 47),
			createSongLocation("Pest Control Theme", 160),
			createSongLocation("Fight Caves Theme", 473),
			createSongLocation("Inferno Theme", 994),
			createSongLocation("Wandering", 157),
			createSongLocation("Travelling", 449),
			createSongLocation("Lumbridge Prelude", 2),
			createSongLocation("Early Bells", 151),
			createSongLocation("Heading Out", 177),
			createSongLocation("Open Country", 180),
			createSongLocation("First Steps", 60),
			createSongLocation("Discovery", 193)
	);
	/**
	 * Collapses runs of whitespace into one space in normalizeSearchText. It is initialized before
	 * the static block, as its position in the file requires.
	 */
	public static final Pattern WHITESPACE = Pattern.compile("\\s+");
	/**
	 * Indexed in parallel with cityNames inside the static block. The Keldagrim slot is never
	 * assigned and stays null, so index-based readers must check for null.
	 */
	public static final MapObjectInfo[] homeTeleports;

	static {
		// Collects entries in insertion order. search returns location hits in this order, and the
		// final sort keeps it among ties.
		ArrayList<MapObjectInfo> data = new ArrayList<>();
		
		// Cities, each with a home teleport except Keldagrim
		String[] cityNames = {
			"Edgeville", "Grand Exchange", "Draynor Village", "Rimmington", "Varrock", "Rellekka", 
			"Lumbridge", "Falador", "Port Sarim", "Ardougne", "Catherby", "Yanille", 
			"Seers' Village", "Burthorpe", "Taverley", "Al Kharid", "Camelot", "Barbarian Village", 
			"Canifis", "Karamja", "Brimhaven", "Shilo Village", "Neitiznot", "Jatizso", 
			"Miscellania", "Etceteria", "Pollnivneach", "Bedabin Camp", "Menaphos", "Nardah", 
			"Port Phasmatys", "Mort'ton", "Tree Gnome Stronghold", "Tree Gnome Village", 
			"Entrana", "Castle Wars", "Void Knight Outpost", "Duel Arena", 
			"Barbarian Outpost", "Keldagrim", "Landman"
		};
		// xs[i] and ys[i] give the coordinates of cityNames[i], so all three arrays must keep the
		// same length (41) and the same order.
		int[] xs = { 3093, 3164, 3097, 2956, 3213, 2643, 3222, 2964, 3026, 2662, 2808,
				2606, 2725, 2899, 2898, 3293, 2757, 3087, 3495, 2907, 2772, 2852, 2323,
				2416, 2535, 2610, 3341, 3185, 3246, 3429, 3687, 3489, 2461, 2525, 2834,
				2441, 2658, 3362, 2554, 2937, 3795 };
		int[] ys = { 3493, 3486, 3253, 3209, 3424, 3675, 3219, 3380, 3207, 3305, 3433,
				3093, 3485, 3547, 3427, 3184, 3478, 3415, 3477, 3150, 3234, 2954, 3807,
				3801, 3863, 3893, 2962, 3041, 2815, 2891, 3502, 3288, 3443, 3167,
				3335, 3090, 2660, 3265, 3568, 9999, 2844 };
				
		homeTeleports = new MapObjectInfo[cityNames.length];

		for (int i = 0; i < cityNames.length; i++) {
			String city = cityNames[i];
			// A value of -1 is passed through as the action type unless the city is one of the two
			// named below.
			int overrideMinimapIconId = -1;
			
			if (city.equals("Castle Wars") || city.equals("Duel Arena")) {
				// This value reaches addLocation as the action type, the same 38 that the minigame
				// entries further down use.
				overrideMinimapIconId = 38;
			}
			
			addLocation(data, xs[i], ys[i], overrideMinimapIconId, city);
			
			// Keldagrim still gets its map location above; it only skips the home-teleport entry.
			if (!city.equals("Keldagrim")) {
				int x = xs[i];
				int y = ys[i];
				String label = StringUtil.format("Home Teleport (", city, ")");
				// Every home teleport uses action type 59 and icon id 1195. findHomeTeleport
				// relies on that shared 1195. These objects go into homeTeleports only and are
				// never added to data.
				homeTeleports[i] = new MapObjectInfo(x, y, 59, 0, 1195, -1, label);
			}
		}

		addLocation(data, 2130, 3873, -1, "Lunar Isle");
		addLocation(data, 2710, 3463, 58, "Woodcutting");
		addLocation(data, 2840, 3433, 58, "Catherby Fishing");
		addLocation(data, 3025, 9739, 58, "Mining and Smithing");
		addLocation(data, 2743, 3442, 58, "Fletching");
		addLocation(data, 2662, 3307, 58, "Thieving");
		addLocation(data, 2811, 3464, 58, "Herblore and Farming");

		addLocation(data, 3084, 3410, 66, "Barbarian Village Agility");
		addLocation(data, 3429, 3532, 12, "Slayer Tower");
		addLocation(data, 2976, 3240, 12, "Dragon Cave");
		addLocation(data, 3080, 3422, 12, "Barbarian Dungeon");
		addLocation(data, 3311, 2961, 12, "Smoke Dungeon");
		addLocation(data, 2772, 3620, 12, "Rellekka Dungeon");
		addLocation(data, 3232, 3346, 12, "Varrock Dungeon");
		
		// Added directly rather than through addLocation, because addLocation cannot pass a
		// non-zero fourth argument (2 here).
		data.add(new MapObjectInfo(2885, 5332, 57, 2, -1, -1, "God Wars Dungeon"));
		
		addLocation(data, 3307, 3145, 57, "Kalphite Queen");
		addLocation(data, 2966, 4382, 57, "Corporeal Beast");
		addLocation(data, 2977, 3240, 57, "King Black Dragon");
		addLocation(data, 3036, 3723, 57, "Chaos Elemental");
		addLocation(data, 3411, 3556, 57, "Chronozon");
		addLocation(data, 2911, 5203, 57, "Nex");
		addLocation(data, 2675, 3715, 12, "Rock Crabs");
		addLocation(data, 2969, 3342, 12, "White Knights");
		addLocation(data, 3128, 3457, 12, "Moss Giants");
		addLocation(data, 2962, 3614, 12, "Green Dragons level 13 Wilderness");
		addLocation(data, 2651, 9487, 12, "Giant Champions");
		addLocation(data, 2893, 9790, 12, "Blue Dragons");
		addLocation(data, 2883, 9769, 12, "Black Demons");
		// Banks
		addLocation(data, 2615, 3331, 5, "Ardougne North Bank");
		addLocation(data, 2656, 3283, 5, "Ardougne South Bank");
		addLocation(data, 2809, 3442, 5, "Catherby Bank");
		addLocation(data, 2445, 3083, 5, "Castle Wars Bank");
		addLocation(data, 3147, 3449, 5, "Cooks' Guild Bank");
		addLocation(data, 3094, 3246, 5, "Draynor Village Deposit Box");
		addLocation(data, 3381, 3269, 5, "Duel Arena Bank");
		addLocation(data, 2945, 3367, 5, "Falador West Bank");
		addLocation(data, 3011, 3354, 5, "Falador East Bank");
		addLocation(data, 3426, 2891, 5, "Nardah Bank");
		addLocation(data, 2338, 3808, 5, "Neitiznot Bank");
		addLocation(data, 3687, 3465, 5, "Port Phasmatys Bank");
		addLocation(data, 2724, 3494, 5, "Seers' Village Bank");
		addLocation(data, 2667, 2651, 5, "Void Knight Outpost Bank");
		addLocation(data, 3253, 3419, 5, "Varrock East Bank");
		addLocation(data, 3190, 3437, 5, "Varrock West Bank");
		addLocation(data, 2842, 3539, 5, "White Wolf Mountain Bank");
		addLocation(data, 2614, 3092, 5, "Yanille Bank");
		addLocation(data, 3267, 3164, 5, "Al Kharid Bank");
		addLocation(data, 2916, 3147, 5, "Brimhaven Bank");
		addLocation(data, 3514, 3480, 5, "Canifis Bank");
		addLocation(data, 3090, 3243, 5, "Draynor Village Bank");
		addLocation(data, 3091, 3489, 5, "Edgeville Bank");
		addLocation(data, 2620, 3893, 5, "Etceteria Bank");
		addLocation(data, 3161, 3486, 5, "Grand Exchange Bank");
		addLocation(data, 3231, 3238, 5, "Lumbridge Bank");
		addLocation(data, 2533, 4715, 5, "Mage Arena Bank");
		addLocation(data, 3000, 3144, 5, "Mudskipper Point Bank");
		addLocation(data, 2647, 3658, 5, "Rellekka Bank");
		addLocation(data, 2968, 3204, 5, "Rimmington Bank");
		addLocation(data, 2851, 2953, 5, "Shilo Village Bank");
		addLocation(data, 3314, 2801, 5, "Sophanem Bank");
		addLocation(data, 2445, 5179, 5, "TzHaar Bank");
		// Shops
		addLocation(data, 3316, 3175, 0, "Al Kharid Armour Shop");
		addLocation(data, 3289, 3211, 0, "Al Kharid Gem Shop");
		addLocation(data, 3315, 3180, 0, "Al Kharid General Store");
		addLocation(data, 2683, 3324, 0, "Ardougne Rune Shop");
		addLocation(data, 2803, 3429, 0, "Arhein's General Store");
		addLocation(data, 3076, 3413, 0, "Barbarian Fishmonger");
		addLocation(data, 3074, 3430, 0, "Barbarian Village Armour Shop");
		addLocation(data, 3085, 3409, 0, "Barbarian Village Weapon Shop");
		addLocation(data, 3499, 3506, 0, "Barker's Clothes Shop");
		addLocation(data, 3097, 3257, 0, "Brian's Alternative Weapons");
		addLocation(data, 2902, 3147, 0, "Brimhaven General Store");
		addLocation(data, 2929, 3547, 0, "Burthorpe General Store");
		addLocation(data, 2823, 3444, 0, "Catherby Archery Shop");
		addLocation(data, 2976, 3749, 0, "Darren's Cape Shop");
		addLocation(data, 3320, 3194, 0, "Dommik's Crafting Shop");
		addLocation(data, 3286, 3922, 0, "Edmond's Cape Shop");
		addLocation(data, 3030, 3833, 0, "Edward's Cape Shop");
		addLocation(data, 3053, 3305, 0, "Falador Farming Shop");
		addLocation(data, 2958, 3387, 0, "Falador General Store");
		addLocation(data, 2945, 3334, 0, "Falador Mystic Robe Shop");
		addLocation(data, 2976, 3383, 0, "Falador Tools Shop");
		addLocation(data, 2974, 3373, 0, "Flynn's Pickaxe Shop");
		addLocation(data, 3014, 3224, 0, "Gerrant's Fishing Shop");
		addLocation(data, 2949, 3205, 0, "Grum's Rares");
		addLocation(data, 2835, 3443, 0, "Harry's Fishing Shop");
		addLocation(data, 2956, 3204, 0, "Hickton's Clothes Shop");
		addLocation(data, 2998, 3646, 0, "Ian's Cape Shop");
		addLocation(data, 3006, 3708, 0, "Larry's Cape Shop");
		addLocation(data, 2840, 3549, 0, "Lidio's Food Shop");
		addLocation(data, 2846, 3549, 0, "Lilly's Potion Shop");
		addLocation(data, 3231, 3203, 0, "Lumbridge Axe Shop");
		addLocation(data, 3195, 3231, 0, "Lumbridge Farming Shop");
		addLocation(data, 3214, 3240, 0, "Lumbridge General Store");
		addLocation(data, 3201, 3888, 0, "Neil's Cape Shop");
		addLocation(data, 2339, 3798, 0, "Neitiznot General Store");
		addLocation(data, 2661, 2649, 0, "Pest Control Rewards");
		addLocation(data, 3657, 3476, 0, "Port Phasmatys General Store");
		addLocation(data, 3029, 3248, 0, "Port Sarim Axe Shop");
		addLocation(data, 3012, 3245, 0, "Port Sarim Jewellery Shop");
		addLocation(data, 3015, 3258, 0, "Port Sarim Rune Shop");
		addLocation(data, 3203, 3424, 0, "Randivor's Heraldry Shop");
		addLocation(data, 2620, 3686, 0, "Rellekka Fishmonger");
		addLocation(data, 2948, 3215, 0, "Rimmington General Store");
		addLocation(data, 3239, 3612, 0, "Sam's Cape Shop");
		addLocation(data, 2655, 3651, 0, "Sigmund's General Store");
		addLocation(data, 3035, 3700, 0, "Simon's Cape Shop");
		addLocation(data, 2666, 3692, 0, "Skulgrimen's Metal Shop");
		addLocation(data, 3205, 3416, 0, "Thessalia's Milestone Capes");
		addLocation(data, 2464, 5149, 0, "TzHaar-Hur-Lek Shop");
		addLocation(data, 2479, 5145, 0, "TzHaar-Hur-Tel Shop");
		addLocation(data, 2461, 5123, 0, "TzHaar-Mej-Roh Shop");
		addLocation(data, 3232, 3424, 0, "Varrock Archery Shop");
		addLocation(data, 3217, 3415, 0, "Varrock General Store");
		addLocation(data, 3252, 3402, 0, "Varrock Rune Shop");
		addLocation(data, 3206, 3397, 0, "Varrock Sword Shop");
		addLocation(data, 2663, 2659, 0, "Void Knight Archery Shop");
		addLocation(data, 2648, 2663, 0, "Void Knight General Store");
		addLocation(data, 2657, 2652, 0, "Void Knight Rune Shop");
		addLocation(data, 3052, 3584, 0, "William's Cape Shop");
		addLocation(data, 2623, 3674, 0, "Yrsa's Clothing Shop");
		addLocation(data, 3203, 3433, 0, "Zaff's Staff Shop");
		addLocation(data, 3288, 3189, 0, "Zeke's Scimitar Shop");
		// Altars
		addLocation(data, 2614, 3307, 19, "Ardougne Church Altar");
		addLocation(data, 3243, 3206, 19, "Lumbridge Church Altar");
		addLocation(data, 3253, 3486, 19, "North Varrock Altar");
		// Water Pumps
		addLocation(data, 3094, 3272, 39, "Draynor Water Pump");
		addLocation(data, 2947, 3382, 39, "Falador Water Pump");
		addLocation(data, 3238, 3434, 39, "East Varrock Fountain");
		// Furnaces
		addLocation(data, 2834, 3351, 9, "Entrana Furnace");
		addLocation(data, 2976, 3368, 9, "Falador Furnace");
		addLocation(data, 3226, 3256, 9, "Lumbridge Furnace");
		addLocation(data, 3688, 3478, 9, "Port Phasmatys Furnace");
		addLocation(data, 2616, 3666, 9, "Rellekka Furnace");
		addLocation(data, 2856, 2967, 9, "Shilo Village Furnace");
		// Anvils 
		addLocation(data, 3082, 3411, 58, "Barbarian Village Anvil");
		addLocation(data, 3229, 3254, 58, "Lumbridge Anvil");
		addLocation(data, 2620, 3663, 58, "Rellekka Anvil");
		addLocation(data, 2712, 3495, 58, "Seers' Village Anvil");
		addLocation(data, 3248, 3404, 58, "Varrock East Anvil");
		addLocation(data, 3188, 3424, 58, "Varrock West Anvil");
		addLocation(data, 2650, 2658, 58, "Void Knight Outpost Anvil");
		// Mines
		addLocation(data, 3302, 3309, 58, "Al Kharid Mine");
		addLocation(data, 3083, 3420, 58, "Barbarian Village Mine");
		addLocation(data, 2940, 3283, 58, "Crafting Guild Mine");
		addLocation(data, 3225, 3146, 58, "Lumbridge Swamp East Mine");
		addLocation(data, 3145, 3147, 58, "Lumbridge Swamp West Mine");
		addLocation(data, 2986, 3239, 58, "Rimmington Mine");
		addLocation(data, 2823, 2999, 58, "Shilo Village Gem Rocks");
		addLocation(data, 3285, 3368, 58, "Varrock East Mine");
		addLocation(data, 3181, 3370, 58, "Varrock West Mine");
		// Trees
		addLocation(data, 3184, 3226, 58, "Lumbridge Yews");
		addLocation(data, 2727, 3501, 58, "Seers' Village Maples");
		addLocation(data, 3209, 3503, 58, "Varrock Palace Yews");
		// Dungeons
		addLocation(data, 3019, 3450, 12, "Dwarven Mine North Entrance");
		addLocation(data, 3097, 3468, 12, "Edgeville Dungeon");
		addLocation(data, 3116, 3452, 12, "Edgeville Dungeon (Varrock Entrance)");
		addLocation(data, 3017, 3849, 12, "King Black Dragon Lair");
		addLocation(data, 3069, 3856, 12, "Lava Maze Dungeon");
		addLocation(data, 2509, 3644, 12, "Lighthouse Dungeon");
		addLocation(data, 3209, 3216, 12, "Lumbridge Castle Cellar");
		addLocation(data, 2142, 3944, 12, "Lunar Caves");
		addLocation(data, 3018, 3339, 12, "Mining Guild");
		addLocation(data, 3008, 3150, 12, "Asgarnian Ice Dungeon");
		addLocation(data, 2884, 3397, 12, "Taverley Dungeon");
		// Minigames
		addLocation(data, 2438, 5168, 38, "Fight Caves");
		addLocation(data, 2399, 5177, 38, "Fight Pits");
		addLocation(data, 2661, 2637, 38, "Pest Control");
		addLocation(data, 2441, 5171, 38, "Inferno Entrance");
		
		addLocation(data, 2110, 3915, 56, "Lunar Isle Lodestone");
		// Manually Linked Ferries
		
		MapObjectInfo fremennikNeitiznot = new MapObjectInfo(2643, 3709, 56, "Rellekka Ferry to Neitiznot");
		MapObjectInfo neitiznotFremennik = new MapObjectInfo(2310, 3781, 56, "Neitiznot Ferry to Rellekka");
		data.add(fremennikNeitiznot);
		data.add(neitiznotFremennik);
		// Ferry pairs are registered by hand in both directions. The Port Sarim ferry below has no
		// counterpart and therefore no entry in teleportPairs.
		teleportPairs.put(fremennikNeitiznot, neitiznotFremennik);
		teleportPairs.put(neitiznotFremennik, fremennikNeitiznot);
		
		MapObjectInfo fremennikWaterbirth = new MapObjectInfo(2629, 3693, 56, "Rellekka Ferry to Waterbirth");
		MapObjectInfo waterbirthFremennik = new MapObjectInfo(2548, 3758, 56, "Waterbirth Ferry to Rellekka");
		data.add(fremennikWaterbirth);
		data.add(waterbirthFremennik);
		teleportPairs.put(fremennikWaterbirth, waterbirthFremennik);
		teleportPairs.put(waterbirthFremennik, fremennikWaterbirth);
		
		addLocation(data, 3028, 3217, 56, "Port Sarim Ferry to Karamja");
		
		addLocation(data, 3078, 3438, 62, "Barbarian Assistance");
		addLocation(data, 3186, 2984, 62, "Desert War");
		addLocation(data, 3494, 3476, 62, "Rest in Pieces");
		addLocation(data, 2926, 3443, 62, "Wolf Whistle");
		// Guilds
		addLocation(data, 3190, 3360, 63, "Champions' Guild");
		addLocation(data, 3137, 3437, 63, "Cooks' Guild");
		addLocation(data, 2933, 3289, 63, "Crafting Guild");
		addLocation(data, 2607, 3403, 63, "Fishing Guild");
		addLocation(data, 2894, 3501, 63, "Heroes' Guild");
		addLocation(data, 2737, 3374, 63, "Legends' Guild");
		addLocation(data, 2870, 3546, 63, "Warriors' Guild");
		addLocation(data, 2589, 3077, 63, "Wizards' Guild");
		// Slayer Masters
		addLocation(data, 3306, 3196, 64, "Chaeldar the Slayer Master");
		addLocation(data, 2931, 3536, 64, "Duradel the Slayer Master");
		addLocation(data, 3078, 3438, 64, "Hundig the Slayer Master");
		addLocation(data, 2669, 3702, 64, "Jossik the Slayer Master");
		addLocation(data, 3230, 3207, 64, "Mazchna the Slayer Master");
		addLocation(data, 3108, 3500, 64, "Vannaka the Slayer Master");
		addLocation(data, 3085, 3483, 64, "Edgeville Slayer Masters");
		// Farming Patches & Trees
		addLocation(data, 3316, 3203, 65, "Al Kharid Tree Patch");
		addLocation(data, 2810, 3464, 65, "Catherby Farming Patches");
		addLocation(data, 2861, 3434, 65, "Catherby Tree Patch");
		addLocation(data, 3004, 3373, 65, "Falador Park Tree Patch");
		addLocation(data, 3193, 3231, 65, "Lumbridge Tree Patch");
		addLocation(data, 2941, 3222, 65, "Rimmington Tree Patch");
		addLocation(data, 3055, 3308, 65, "South Falador Farming Patches");
		addLocation(data, 3229, 3459, 65, "Varrock Tree Patch");
		// Agility Courses
		addLocation(data, 2551, 3554, 66, "Barbarian Outpost Agility Course");
		addLocation(data, 3004, 3937, 66, "Wilderness Agility Course");
		addLocation(data, 2906, 3148, 66, "Brimhaven Agility Arena");
		// Hunter
		addLocation(data, 3298, 3265, 68, "Al Kharid Hunter Tracking");
		addLocation(data, 2740, 3154, 68, "Brimhaven Hunter Tracking");
		addLocation(data, 2792, 3462, 68, "Catherby Hunter Tracking");
		addLocation(data, 3121, 3482, 68, "Grand Exchange Hunter Tracking");
		addLocation(data, 2389, 3864, 68, "Neitiznot Hunter Tracking");
		addLocation(data, 2727, 3782, 68, "Rellekka Hunter Tracking");
		// Summoning Obelisks
		addLocation(data, 3306, 3244, 67, "North Al Kharid Summoning Obelisk");
		addLocation(data, 2533, 3255, 67, "Ardougne Battlefield Summoning Obelisk");
		addLocation(data, 2527, 3360, 67, "Combat Training Camp Summoning Obelisk");
		addLocation(data, 2606, 3854, 67, "Etceteria Summoning Obelisk");
		addLocation(data, 2593, 3423, 67, "Fishing Guild Summoning Obelisk");
		addLocation(data, 2521, 3055, 67, "Gu'Tanoth Charged Summoning Obelisk");
		addLocation(data, 2415, 3796, 67, "Jatizso Summoning Obelisk");
		addLocation(data, 2848, 3161, 67, "Karamja Volcano Summoning Obelisk");
		addLocation(data, 2516, 3591, 67, "Lighthouse Approach Summoning Obelisk");
		addLocation(data, 2318, 3805, 67, "Neitiznot Summoning Obelisk");
		addLocation(data, 2716, 3211, 67, "East Port Khazard Charged Summoning Obelisk");
		addLocation(data, 2674, 3640, 67, "South Rellekka Summoning Obelisk");
		addLocation(data, 3301, 3112, 67, "Shantay Pass Summoning Obelisk");
		addLocation(data, 2851, 3027, 67, "North Shilo Village Summoning Obelisk");
		addLocation(data, 2820, 2967, 67, "West Shilo Village Summoning Obelisk");
		addLocation(data, 3325, 2803, 67, "Sophanem Summoning Obelisk");
		addLocation(data, 2458, 3442, 67, "Tree Gnome Stronghold Summoning Obelisk");
		addLocation(data, 2626, 3155, 67, "South Port Khazard Summoning Obelisk");

		// Adds one entry per enum constant with action type 60. Its icon id 59700 + i is the
		// inverse of findEntryById, so reordering the enum changes which icon id finds which
		// entry.
		for(int i = 0; i < entries.length; i++) {
			WorldMapLocation entry = entries[i];
			int x = entry.x;
			String label = entry.label;
			int y = entry.y;
			int actionType = 60;
			int iconId = 59700 + i;
			data.add(new MapObjectInfo(x, y, actionType, 0, iconId, -1, label));
		}

		// Icon ids 59698 and 59699 lie below 59700, so findEntryById returns null for them and
		// getHeight and getGroup report -1.
		data.add(new MapObjectInfo(2110, 3915, 59, 0, 59698, -1, "Lunar Isle"));
		data.add(new MapObjectInfo(3176, 2987, 59, 0, 59699, -1, "Bandit Camp"));

		// Dungeon pairs are added after everything else, so the removal step in addDungeonPair
		// sees every earlier entry in data.
		addCityTeleports(data);
		addDungeonPair(data, "Barbarian Dungeon", 3081, 3420, 0, 2884, 9797, 0);
		addDungeonPair(data, "Smoke Dungeon", 3310, 2962, 0, 3205, 9379, 0);
		addDungeonPair(data, "Fremennik Slayer Dungeon", 2796, 3614, 0, 2809, 10001, 0);
		addDungeonPair(data, "Karamja Volcano Dungeon", 2856, 3168, 0, 2856, 9569, 0);
		addDungeonPair(data, "Lumbridge Castle Cellar", 3209, 3216, 0, 3209, 9616, 0);
		addDungeonPair(data, "Edgeville Dungeon", 3097, 3468, 0, 3097, 9867, 0);
		addDungeonPair(data, "Edgeville Dungeon (Varrock Entrance)", 3116, 3452, 0, 3116, 9852, 0);
		addDungeonPair(data, "Dwarven Mine North Entrance", 3019, 3450, 0, 3019, 9850, 0);
		addDungeonPair(data, "Mining Guild", 3018, 3339, 0, 3018, 9739, 0);
		addDungeonPair(data, "Mining Guild Resource Dungeon", 3032, 9771, 0, 1040, 4575, 0);
		addDungeonPair(data, "Asgarnian Ice Dungeon", 3008, 3150, 0, 3008, 9550, 0);
		addDungeonPair(data, "Kalphite Dungeon", 3309, 3145, 0, 3483, 9510, 2);
		addDungeonPair(data, "Kalphite Queen's Lair", 3509, 9497, 2, 3508, 9494, 0);
		addDungeonPair(data, "Dragon Cave", 2978, 3239, 0, 2737, 9506, 0);
		addDungeonPair(data, "Catherby Dungeon", 2840, 3456, 0, 2714, 9564, 0);
		addDungeonPair(data, "Varrock Dungeon", 3231, 3341, 0, 3169, 9572, 0);
		addDungeonPair(data, "Rune Essence Mine", 3082, 3399, 0, 2892, 4827, 0);

		data.add(new MapObjectInfo(3087, 3415, 59, 0, 41001, -1, "Barbarian Village"));
		data.add(new MapObjectInfo(3163, 3486, 59, 0, 41002, -1, "Grand Exchange"));
		data.add(new MapObjectInfo(3292, 3177, 59, 0, 41003, -1, "Al Kharid"));
		data.add(new MapObjectInfo(2998, 3375, 59, 0, 41004, -1, "Falador"));

		// The read-only wrapper is a view over data. Nothing else keeps a reference to data after
		// the static block ends.
		locations = Collections.unmodifiableList(data);
		// Built after locations, so building the music areas does not depend on the point
		// catalogue.
		musicAreas = Collections.unmodifiableList(buildMusicAreas());
		ArrayList<MapObjectInfo> names = new ArrayList<>();
		// All pieces from one addMusicArea call share a single entry object, so contains (which
		// uses equals, and equals is reflexive) collapses them into one name.
		for(WrappedEntry area : musicAreas) {
			if(!names.contains(area.entry)) {
				names.add(area.entry);
			}
		}
		musicNames = Collections.unmodifiableList(names);
	}

	/**
	 * Declared after the static block, so this array is still null while that block runs. Code
	 * called from the block must not reach isUnlocked or getTeleportTabletName.
	 */
	public static final int[] varpIds = Enums.values(12);

	/**
	 * The four-argument constructor leaves the remaining fields to MapObjectInfo's own defaults.
	 */
	public static void addLocation(ArrayList<MapObjectInfo> data, int x, int y, int actionType, String label) {
		data.add(new MapObjectInfo(x, y, actionType, label));
	}

	/**
	 * Uses action type 61 and places the given type in the icon-id slot, the same slot
	 * findHomeTeleport compares.
	 */
	public static void addTeleportLocation(ArrayList<MapObjectInfo> data, int type, int x, int y, String label) {
		data.add(new MapObjectInfo(x, y, 61, 0, type, -1, label));
	}

	/**
	 * Icon ids run from 59800 upward. They stay clear of the 59700 + i range only while there are
	 * at most 100 enum entries.
	 */
	public static void addCityTeleports(ArrayList<MapObjectInfo> data) {
		addTeleportLocation(data, 59800, 3211, 3422, "Varrock");
		addTeleportLocation(data, 59801, 3221, 3218, "Lumbridge");
		addTeleportLocation(data, 59802, 2964, 3378, "Falador");
		addTeleportLocation(data, 59803, 2757, 3478, "Camelot");
		addTeleportLocation(data, 59804, 2662, 3305, "Ardougne");
		addTeleportLocation(data, 59805, 3085, 3490, "Edgeville");
		addTeleportLocation(data, 59806, 3085, 3490, "Edgeville");
		addTeleportLocation(data, 59807, 2954, 3208, "Rimmington");
		addTeleportLocation(data, 59808, 3091, 3248, "Draynor Village");
		addTeleportLocation(data, 59809, 3024, 3204, "Port Sarim");
		addTeleportLocation(data, 59810, 2440, 3088, "Castle Wars");
		addTeleportLocation(data, 59811, 3362, 3265, "Duel Arena");
		addTeleportLocation(data, 59812, 2431, 5170, "Obsidian Caves");
		addTeleportLocation(data, 59813, 2658, 3656, "Rellekka");
		addTeleportLocation(data, 59814, 3069, 3648, "Revenants Dungeon (Wilderness)");
		addTeleportLocation(data, 59815, 2884, 4372, "Corporeal Beast");
		addTeleportLocation(data, 59816, 2908, 3146, "Karamja Agility Arena");
		addTeleportLocation(data, 59817, 2323, 3807, "Neitiznot Island");
		addTeleportLocation(data, 59818, 2791, 3614, "Fremennik Slayer Dungeon");
		addTeleportLocation(data, 59819, 3231, 3345, "Varrock Slayer Dungeon");
		addTeleportLocation(data, 59820, 2905, 3723, "God Wars Dungeon Entrance");
		addTeleportLocation(data, 59821, 3428, 3525, "Slayer Tower");
		addTeleportLocation(data, 59822, 2657, 2659, "Void Knight Outpost");
		addTeleportLocation(data, 59823, 2906, 3149, "Karamja Store");
		addTeleportLocation(data, 59824, 2892, 3541, "Burthorpe");
		addTeleportLocation(data, 59825, 3428, 3525, "Slayer Tower");
		addTeleportLocation(data, 59826, 3035, 4501, "Rainbow Afro");
	}

	// Parts already claimed by earlier areas are cut away; if no remaining piece holds the
	// label point, the label moves to the centre of the largest piece.
	public static void addMusicArea(ArrayList<WrappedEntry> list, String songName, int labelX, int labelY, int[] ids,
									 MenuAction... bounds) {
		// Accumulates the surviving rectangles from every bound of this call, in order.
		ArrayList<MenuAction> pieces = new ArrayList<>();
		for(MenuAction bound : bounds) {
			// Starts from the whole bound. Each subtraction below replaces overlapping rectangles
			// with up to four leftovers.
			ArrayList<MenuAction> misses = new ArrayList<>(Collections.singletonList(bound));
			// Clips against every area from earlier calls, so call order in buildMusicAreas
			// decides who owns overlaps. The first caller always keeps the shared ground.
			for(WrappedEntry area : list) {
				subtractArea(misses, area);
			}
			// Also clips against earlier bounds of this same call, so overlapping bounds passed
			// together (such as the desert rectangles) are not counted twice.
			for(MenuAction previous : pieces) {
				subtractArea(misses, previous);
			}
			pieces.addAll(misses);
		}
		// A song whose bounds are fully covered by earlier areas gets no pieces and so never
		// appears in musicAreas or musicNames.
		if(pieces.isEmpty()) {
			return;
		}
		// Picks the piece with the highest ExtentMeasurer value. If values tie, Collections.max
		// keeps the first one it meets.
		MenuAction largest = Collections.max(pieces, Comparator.comparingInt(new ExtentMeasurer(0)));
		boolean matchesLabel = pieces.stream().anyMatch(new ContainsPointPredicate(labelX, labelY));
		if(!matchesLabel) {
			// Uses the integer midpoint of the chosen piece. For example, a piece from (3180,3191)
			// to (3265,3302) puts the label at (3222,3246).
			labelX = (largest.minX + largest.maxX) / 2;
			labelY = (largest.minY + largest.maxY) / 2;
		}
		// One entry object is shared by every piece, which is what lets musicNames deduplicate by
		// that object.
		MapObjectInfo entry = new MapObjectInfo(labelX, labelY, songName.concat(" Music"), ids);
		for(MenuAction piece : pieces) {
			list.add(new WrappedEntry(piece, entry));
		}
	}

	/**
	 * Areas are listed from most specific to broadest where they overlap. Moving a call earlier
	 * makes it take ground from the areas after it.
	 */
	public static ArrayList<WrappedEntry> buildMusicAreas() {
		ArrayList<WrappedEntry> list = new ArrayList<>();

		addMusicArea(list, "Rellekka", 2643, 3675, new int[]{183},
				new MenuAction(2581, 3582, 2804, 3739));
		addMusicArea(list, "Fremennik Slayer Dungeon", 2736, 10010, new int[]{10},
				new MenuAction(2686, 9981, 2799, 10119));
		addMusicArea(list, "Graardor Cave", 3244, 9572, new int[]{133},
				new MenuAction(3136, 9536, 3264, 9601));
		addMusicArea(list, "Lumbridge", 3222, 3219, new int[]{76},
				new MenuAction(3180, 3191, 3265, 3302));
		addMusicArea(list, "Camelot and Seers' Village", 2757, 3478, new int[]{104},
				new MenuAction(2688, 3426, 2784, 3520));
		addMusicArea(list, "Ardougne", 2662, 3305, new int[]{99},
				new MenuAction(2558, 3258, 2699, 3370));
		addMusicArea(list, "West Catherby", 2809, 3442, new int[]{74},
				new MenuAction(2785, 3415, 2827, 3492));
		// Two bounds for one song. Only the part of each that West Catherby, added just before,
		// has not claimed is kept.
		addMusicArea(list, "East Catherby", 2840, 3433, new int[]{119},
				new MenuAction(2828, 3451, 2842, 3492),
				new MenuAction(2828, 3415, 2863, 3450));
		addMusicArea(list, "Mudskipper Point", 3000, 3144, new int[]{119},
				new MenuAction(2980, 3103, 3035, 3162));
		addMusicArea(list, "Smoke Dungeon", 3275, 9369, new int[]{499},
				new MenuAction(3200, 9344, 3327, 9407));
		addMusicArea(list, "Void Knight Outpost", 2658, 2660, new int[]{185},
				new MenuAction(2641, 2636, 2674, 2689));
		addMusicArea(list, "Slayer Tower", 3429, 3555, new int[]{87},
				new MenuAction(3404, 3529, 3453, 3580));
		addMusicArea(list, "Greya Dungeon", 2695, 9442, new int[]{179},
				new MenuAction(2621, 9406, 2754, 9599));
		addMusicArea(list, "Dagannoth Cave", 2442, 10159, new int[]{87},
				new MenuAction(2437, 10116, 2554, 10174));
		addMusicArea(list, "Draynor Village", 3097, 3253, new int[]{3},
				new MenuAction(3069, 3208, 3111, 3290));
		addMusicArea(list, "West Falador", 2964, 3380, new int[]{72},
				new MenuAction(2935, 3309, 3026, 3398));
		addMusicArea(list, "East Falador", 3044, 3356, new int[]{15},
				new MenuAction(3027, 3315, 3065, 3398));
		addMusicArea(list, "Dwarven Mine", 3025, 9739, new int[]{15},
				new MenuAction(2950, 9730, 3070, 9860));
		addMusicArea(list, "Rimmington", 2956, 3209, new int[]{12},
				new MenuAction(2908, 3185, 2992, 3262));
		addMusicArea(list, "Port Sarim", 3026, 3207, new int[]{163},
				new MenuAction(3006, 3174, 3064, 3266));
		addMusicArea(list, "Asgarnian Ice Dungeon", 3047, 9570, new int[]{87},
				new MenuAction(2980, 9535, 3070, 9600));
		addMusicArea(list, "Al Kharid and Duel Arena", 3293, 3184, new int[]{123, 174},
				new MenuAction(3257, 3115, 3335, 3325),
				new MenuAction(3335, 3204, 3393, 3286));

		// The desert is described by four overlapping rectangles. addMusicArea later removes the
		// overlaps between them.
		ArrayList<MenuAction> desert = new ArrayList<>(Arrays.asList(
				new MenuAction(3130, 2810, 3520, 3133),
				new MenuAction(3333, 3134, 3520, 3180),
				new MenuAction(3331, 3137, 3520, 3140),
				new MenuAction(3314, 3106, 3520, 3135)
		));
		// Cuts the rectangle from (3294,3116) to (3310,3133) out of the desert before the desert
		// is registered, so no desert piece covers it.
		subtractArea(desert, new MenuAction(3294, 3116, 3310, 3133));
		addMusicArea(list, "Kharidian Desert", 3341, 2962, new int[]{123, 174},
				desert.toArray(new MenuAction[0]));

		addMusicArea(list, "Slash Bash Cave", 3233, 9315, new int[]{123, 174},
				new MenuAction(3227, 9310, 3239, 9320));
		addMusicArea(list, "Taverley Dungeon", 2883, 9769, new int[]{336},
				new MenuAction(2812, 9671, 2970, 9860));
		addMusicArea(list, "Edgeville", 3093, 3493, new int[]{98},
				new MenuAction(3069, 3465, 3129, 3519));
		addMusicArea(list, "Barbarian Village", 3087, 3415, new int[]{141},
				new MenuAction(3071, 3386, 3107, 3464));
		addMusicArea(list, "Barbarian Outpost", 2554, 3568, new int[]{66},
				new MenuAction(2510, 3531, 2558, 3596));
		addMusicArea(list, "Cooks' Guild and Training Ground", 3137, 3437, new int[]{336},
				new MenuAction(3108, 3391, 3173, 3467));
		addMusicArea(list, "Hill Giants Cave", 3117, 9833, new int[]{336},
				new MenuAction(3090, 9820, 3188, 10000));
		addMusicArea(list, "Varrock", 3213, 3424, new int[]{125},
				new MenuAction(3174, 3399, 3262, 3492),
				new MenuAction(3182, 3382, 3288, 3398));
		addMusicArea(list, "Barrows Tunnels", 3550, 9694, new int[]{381},
				new MenuAction(3524, 9667, 3579, 9722));
		addMusicArea(list, "Barrows", 3565, 3290, new int[]{380},
				new MenuAction(3532, 3268, 3583, 3327));
		addMusicArea(list, "Canifis", 3495, 3477, new int[]{156},
				new MenuAction(3471, 3464, 3515, 3515));
		// This broad rectangle overlaps Slayer Tower, Canifis and Barrows, which were added
		// earlier. The swamp therefore gets only what those areas left.
		addMusicArea(list, "Morytania Swamp", 3489, 3288, new int[]{337},
				new MenuAction(3415, 3145, 3718, 3584));
		addMusicArea(list, "Rune Essence Mine", 2907, 4832, new int[]{57},
				new MenuAction(2880, 4800, 2940, 4860));
		addMusicArea(list, "TzHaar City", 2445, 5179, new int[]{469},
				new MenuAction(2330, 5120, 2560, 5240));
		addMusicArea(list, "Burthorpe", 2899, 3547, new int[]{191},
				new MenuAction(2835, 3504, 2936, 3578));
		// Cuts the fixed rectangles listed in excludeWildernessAreas out of the band before
		// clipping against earlier areas.
		addMusicArea(list, "Southern Wilderness", 3238, 3610, new int[]{169},
				excludeWildernessAreas(new MenuAction(2941, 3524, 3389, 3663)));
		addMusicArea(list, "Central Wilderness", 3199, 3824, new int[]{48},
				excludeWildernessAreas(new MenuAction(2941, 3664, 3389, 3901)));
		// Two bounds: the main band plus a narrower strip to its west, from x 2850 to 2940.
		addMusicArea(list, "Deep Wilderness", 3156, 3937, new int[]{13},
				excludeWildernessAreas(
						new MenuAction(2941, 3902, 3389, 3975),
						new MenuAction(2850, 3910, 2940, 3960)
				));
		addMusicArea(list, "Wilderness Dungeon Entrance", 3081, 10062, new int[]{169},
				new MenuAction(3010, 10055, 3135, 10072));
		addMusicArea(list, "Wilderness Dungeon", 3066, 10126, new int[]{48},
				new MenuAction(3010, 10073, 3135, 10175));

		// Kept as an array so the same rectangle serves both to cut Trollheim and as Brimhaven's
		// own bound.
		MenuAction[] brimhavenArea = {new MenuAction(2700, 3140, 2815, 3223)};
		ArrayList<MenuAction> trollheim = new ArrayList<>(Collections.singletonList(
				new MenuAction(2730, 2944, 2965, 3770)
		));
		// Without this cut, Trollheim, which is registered first, would claim the part of
		// Brimhaven's rectangle that it overlaps, and Brimhaven would lose it.
		subtractArea(trollheim, brimhavenArea[0]);
		addMusicArea(list, "Trollheim", 2883, 3667, new int[]{121},
				trollheim.toArray(new MenuAction[0]));
		addMusicArea(list, "Brimhaven", 2779, 3174, new int[]{58}, brimhavenArea);
		addMusicArea(list, "Brimhaven Agility Arena", 2781, 9573, new int[]{58},
				new MenuAction(2759, 9544, 2807, 9592));
		// Its three song ids make search split this area into three separate song results. Each id
		// must therefore be one that search's switch accepts.
		addMusicArea(list, "Karamja", 2974, 3163, new int[]{114, 172, 92},
				new MenuAction(2816, 3130, 3146, 3210));

		return list;
	}

	// Checks widget 1688 first, then every slot of widget 3214 (skipped for id 12).
	public static boolean isUnlocked(int varpId) {
		// Zero means no range matched, so a varpIds element equal to 0 could never be reported as
		// found.
		int teleportVarpId = 0;
		// Takes the first element whose inclusive range, from DeviceKeyUtil.getRequestCode to
		// DeviceKeyUtil.getNotificationId, holds the argument. Later matching elements are ignored.
		for(int id : varpIds) {
			if(varpId >= DeviceKeyUtil.getRequestCode(id) && varpId <= DeviceKeyUtil.getNotificationId(id)) {
				teleportVarpId = id;
				break;
			}
		}
		if(teleportVarpId != 0) {
			Widget[] widgets = Widget.widgets;
			// If no widget table exists yet, the method falls through to false.
			if(widgets != null) {
				if(widgets.length > 1688) {
					Widget widget = widgets[1688];
					// The slot checked here is the one DeviceKeyUtil.getUnitSize gives for the matched id.
					if(DeviceKeyUtil.isEligibleForDelivery(teleportVarpId, DeviceKeyUtil.getUnitSize(teleportVarpId), widget)) {
						return true;
					}
				}
				if(teleportVarpId != 12 && widgets.length > 3214) {
					Widget widget = widgets[3214];
					if(widget != null && widget.itemIds != null) {
						// Scans every slot of this widget and returns on the first one that
						// passes.
						for(int slot = 0; slot < widget.itemIds.length; slot++) {
							if(DeviceKeyUtil.isEligibleForDelivery(teleportVarpId, slot, widget)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public static String getTeleportTabletName(int iconId) {
		// Uses the same first-match range lookup as isUnlocked, here applied to an icon id.
		int teleportVarpId = 0;
		for(int id : varpIds) {
			if(iconId >= DeviceKeyUtil.getRequestCode(id) && iconId <= DeviceKeyUtil.getNotificationId(id)) {
				teleportVarpId = id;
				break;
			}
		}
		// Returns null when no range contains the icon id.
		if(teleportVarpId == 0) {
			return null;
		}
		String itemName;
		// Maps the matched element to an item name. A matched value outside 1 to 12 reaches the
		// default case and throws.
		switch (teleportVarpId) {
			case 1:
				itemName = "Varrock teleport tablet";
				break;
			case 2:
				itemName = "Lumbridge teleport tablet";
				break;
			case 3:
				itemName = "Falador teleport tablet";
				break;
			case 4:
				itemName = "Camelot teleport tablet";
				break;
			case 5:
				itemName = "Ardougne teleport tablet";
				break;
			case 6:
				itemName = "Dorgesh-kaan sphere";
				break;
			case 7:
				itemName = "Amulet of glory";
				break;
			case 8:
				itemName = "Ring of duelling";
				break;
			case 9:
				itemName = "Games necklace";
				break;
			case 10:
				itemName = "Ferocious ring";
				break;
			case 11:
				itemName = "Void seal";
				break;
			case 12:
				itemName = "Equipped Rainbow afro";
				break;
			default:
				throw new NullPointerException();
		}
		return itemName;
	}

	public static void addDungeonPair(ArrayList<MapObjectInfo> data, String name, int entryX, int entryY,
									   int entryGroup, int exitX, int exitY, int exitGroup) {
		// Removal happens before the new pair is added, so the predicate built from the name and 0
		// can drop earlier entries but never the entrance or exit added just below.
		data.removeIf(new FilterPredicate(name, 0));
		// Both ends get action type 12. The exit's label is the name with " (exit)" appended, and
		// the two floor groups may differ, as with the Kalphite entries (group 2).
		MapObjectInfo entrance = new MapObjectInfo(entryX, entryY, 12, entryGroup, -1, -1, name);
		MapObjectInfo exit = new MapObjectInfo(exitX, exitY, 12, exitGroup, -1, -1, name.concat(" (exit)"));
		data.add(entrance);
		data.add(exit);
		// Registered in both directions, so teleportPairs gives the opposite end from either one.
		teleportPairs.put(entrance, exit);
		teleportPairs.put(exit, entrance);
	}

	public static List<MapObjectInfo> search(String query, MapObjectInfo selected) {
		// Normalizing the query first means a query made only of whitespace, or a null query,
		// returns the empty result.
		String currentQuery = normalizeSearchText(query);
		if(currentQuery.isEmpty()) {
			// The empty case returns an immutable list; every other path returns a fresh mutable
			// ArrayList.
			return Collections.emptyList();
		}

		ArrayList<MapObjectInfo> results = new ArrayList<>();
		HashSet<String> foundNormalizedLabels = new HashSet<>();

		// The selected object is put first and may appear again below if it is also in locations.
		if(selected != null && normalizeSearchText(selected.describe()).contains(currentQuery)) {
			results.add(selected);
		}

		for(MapObjectInfo info : locations) {
			String normalizedLabel = normalizeSearchText(info.describe());
			if(normalizedLabel.contains(currentQuery)) {
				// Only location labels are recorded. The sprite pass later uses this set to skip
				// sprites whose label repeats a location.
				foundNormalizedLabels.add(normalizedLabel);
				results.add(info);
			}
		}

		// Either exact keyword, after normalization, lists every song and theme track regardless
		// of its text.
		boolean allSongs = currentQuery.equals("songs") || currentQuery.equals("music");
		for(MapObjectInfo song : musicNames) {
			if(allSongs || normalizeSearchText(song.describe()).contains(currentQuery)) {
				results.add(song);
			}
			int[] soundIds = song.actions;
			// An area with several song ids also produces one result per id, even when the
			// combined entry did not match.
			if(soundIds.length > 1) {
				for(int soundId : soundIds) {
					String soundArea;
					switch (soundId) {
						case 123:
							soundArea = "Al Kharid Dunes";
							break;
						case 174:
							soundArea = "Desert Winds";
							break;
						case 172:
							soundArea = "Karamja Volcano";
							break;
						case 114:
							soundArea = "Karamja Coast";
							break;
						case 92:
							soundArea = "Jungle Hunt";
							break;
						default:
							// Any multi-id music area using an id not listed here makes every
							// non-empty search throw, because each song is checked on every call.
							throw new IllegalArgumentException("Expected a selectable rotation song");
					}
					// Builds the sound-area name, then the separator, then the song's describe()
					// text, and searches that whole string. For example, a query of "winds" can
					// match id 174 alone.
					String label = StringUtil.joinWithSeparator(soundArea, " \u00b7 ").append(song.describe()).toString();
					if(allSongs || normalizeSearchText(label).contains(currentQuery)) {
						// The single-song result reuses the area's label point, so selecting it
						// points at the same spot as the combined entry.
						results.add(new MapObjectInfo(song.x, song.y, label, new int[]{soundId}));
					}
				}
			}
		}

		for(MapObjectInfo song : themeTracks) {
			if(allSongs || normalizeSearchText(song.describe()).contains(currentQuery)) {
				results.add(song);
			}
		}

		for(CoatOption sprite : SpriteRegistry.sprites) {
			// Slashes become spaces before normalizing, so the stored label and the dedupe key use
			// the same spacing.
			String label = sprite.name.replace('/', ' ');
			String key = normalizeSearchText(label);
			if(key.contains(currentQuery) && !foundNormalizedLabels.contains(key)) {
				// Sprite results use action type -1 and the sprite's own coordinates.
				results.add(new MapObjectInfo(sprite.x, sprite.y, -1, label));
			}
		}

		// List.sort is stable, so hits with equal keys keep their insertion order: selected,
		// locations, songs, theme tracks, sprites.
		results.sort(Comparator.comparingInt(new CancelCheck(1, currentQuery)));
		return results;
	}

	public static MapObjectInfo createSongLocation(String songName, int soundId) {
		// Coordinates of -1 mark a song that has no map position.
		return new MapObjectInfo(-1, -1, songName, new int[]{soundId});
	}

	public static String normalizeSearchText(String text) {
		if(text == null) {
			return "";
		} else {
			// Order of steps: trim, lowercase with Locale.ROOT so the result does not depend on
			// the device locale, turn slashes into spaces, then collapse whitespace. For example,
			// "  Port/Sarim   Bank " becomes "port sarim bank". Because trimming comes before the
			// slash replacement, an edge slash leaves an edge space.
			return WHITESPACE.matcher(text.trim().toLowerCase(Locale.ROOT).replace('/', ' ')).replaceAll(" ");
		}
	}

	public static WorldMapLocation findEntryById(int id) {
		// Reverses the static-block numbering. For example, 59703 gives entries[3], while anything
		// below 59700 or at or beyond 59700 plus the entry count gives null.
		int delta = id - 59700;
		return delta >= 0 && delta < entries.length ? entries[delta] : null;
	}

	public static int getHeight(int iconId) {
		WorldMapLocation e = findEntryById(iconId);
		// Returns -1 when the icon id does not belong to an enum entry.
		return e == null ? -1 : e.level;
	}

	public static int getGroup(int iconId) {
		WorldMapLocation e = findEntryById(iconId);
		// Returns -1 when the icon id does not belong to an enum entry.
		return e == null ? -1 : e.region;
	}

	// Cuts the rectangle out of every overlapping area, replacing it by up to four remaining pieces.
	public static void subtractArea(ArrayList<MenuAction> areas, MenuAction subtract) {
		// Walks backwards, so removing index i leaves the unvisited lower indices where they were.
		// Appended leftovers sit above i and are never revisited, which is harmless because they
		// lie outside the cut.
		for(int i = areas.size() - 1; i >= 0; i--) {
			MenuAction area = areas.get(i);
			// Coordinates are inclusive on both ends. The overlap is the max of the minimums and
			// the min of the maximums, and it is empty when either min exceeds its max.
			int ix1 = Math.max(area.minX, subtract.minX);
			int iy1 = Math.max(area.minY, subtract.minY);
			int ix2 = Math.min(area.maxX, subtract.maxX);
			int iy2 = Math.min(area.maxY, subtract.maxY);
			if(ix1 <= ix2 && iy1 <= iy2) {
				areas.remove(i);
				int x1 = area.minX;
				int y1 = area.minY;
				int x2 = area.maxX;
				int y2 = area.maxY;
				// Leftovers are ordered as full-width strips below and above the overlap, then the
				// left and right parts within the overlap's rows. For example, (0,0,10,10) minus
				// (3,3,5,5) leaves (0,0,10,2), (0,6,10,10), (0,3,2,5) and (6,3,10,5).
				if(y1 < iy1) {
					areas.add(new MenuAction(x1, y1, x2, iy1 - 1));
				}
				if(y2 > iy2) {
					areas.add(new MenuAction(x1, iy2 + 1, x2, y2));
				}
				if(x1 < ix1) {
					areas.add(new MenuAction(x1, iy1, ix1 - 1, iy2));
				}
				if(x2 > ix2) {
					areas.add(new MenuAction(ix2 + 1, iy1, x2, iy2));
				}
			}
		}
	}

	public static MapObjectInfo findHomeTeleport(int iconId) {
		if(iconId < 0) {
			return null;
		}
		// All home teleports share icon id 1195, so this always returns the first one,
		// Edgeville's. Home teleports are not in locations, so the loop below could not find them.
		if(iconId == 1195) {
			return homeTeleports.length > 0 ? homeTeleports[0] : null;
		}
		// For any other non-negative id, the first location with that icon id wins.
		for(MapObjectInfo info : locations) {
			if(info.iconId == iconId) {
				return info;
			}
		}
		return null;
	}

	public static MenuAction[] excludeWildernessAreas(final MenuAction... parts) {
		// Copies the parts into a growable list, because subtractArea replaces and appends
		// rectangles in place.
		ArrayList<MenuAction> list = new ArrayList<>(Arrays.asList(parts));
		// Each fixed rectangle is cut from every part that overlaps it. The order of these cuts
		// only changes how the leftovers are split, not the region they cover.
		subtractArea(list, new MenuAction(3082, 3565, 3093, 3576));
		subtractArea(list, new MenuAction(3005, 3524, 3025, 3543));
		subtractArea(list, new MenuAction(2996, 3524, 3033, 3528));
		subtractArea(list, new MenuAction(2996, 3524, 3004, 3537));
		subtractArea(list, new MenuAction(3026, 3528, 3029, 3533));
		subtractArea(list, new MenuAction(2932, 3673, 2951, 3695));
		return list.toArray(new MenuAction[0]);
	}
}
