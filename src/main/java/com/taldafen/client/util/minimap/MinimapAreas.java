/*
 * Builds a fixed list of map labels once, in a static initializer that runs when the class is
 * first loaded. Each label has a name, a world x/y position and a type code.
 * MinimapLoader.renderAreaNames walks the list in insertion order every frame and skips entries of
 * type 2. For every other entry it converts the position to screen space with w2mX/w2mY and zoom,
 * then draws the name, breaking it into stacked lines at each '/'.
 */
package com.taldafen.client.util.minimap;

import java.util.LinkedList;
import java.util.List;

public class MinimapAreas {

	/**
	 * Public and mutable, so any code can add or remove labels at runtime. The LinkedList keeps
	 * insertion order, which is the order labels are drawn in, so a later label paints over an
	 * earlier one where they overlap. Duplicate names are kept as separate entries.
	 */
	public static List<MinimapArea> areas = new LinkedList<>();

	/**
	 * The name is stored exactly as given. Only '/' splits it into lines when drawn, so
	 * "Port/Sarim" draws as "Port" at the anchor with "Sarim" 14 pixels below it, centred on the
	 * same x.
	 */
	private static void add(String city, int x, int y, int type) {
		areas.add(new MinimapArea(city, x, y, type));
	}

	static {
		// The x and y given here are world coordinates. renderAreaNames passes them through
		// w2mX/w2mY, so the first line of the label is centred on that world point at every zoom
		// level.
		add("Lumbridge", 3239, 3233, 1);
		add("Varrock", 3211, 3450, 1);
		// Type 2 entries are stored but never drawn as labels, because renderAreaNames skips any
		// area whose type is 2. Types 0 and 1 are drawn the same way by renderAreaNames.
		add("Kingdom Of/Misthalin", 3217, 3321, 2);
		add("Al Kharid", 3297, 3150, 1);
		add("Duel/Arena", 3361, 3233, 1);
		add("Shantay/Pass", 3304, 3126, 0);
		add("Toll/Gate", 3278, 3227, 0);
		add("Tutorial Island", 3105, 3099, 1);
		add("Port/Sarim", 3047, 3221, 1);
		add("Falador", 2989, 3355, 1);
		add("Edgeville", 3098, 3488, 1);
		add("Brimhaven", 2779, 3174, 1);
		add("Karamja", 2860, 3059, 2);
		add("Crandor", 2839, 3271, 2);
		add("Entrana", 2850, 3379, 2);
		add("Draynor/Village", 3120, 3267, 1);
		add("Jail", 3126, 3244, 0);
		add("Market", 3090, 3252, 0);
		add("Draynor Manor", 3108, 3345, 1);
		add("Barbarian/Village", 3063, 3416, 1);
		add("Desert Mining/Camp", 3291, 3022, 0);
		add("Bedabin/Camp", 3170, 3038, 0);
		add("Exam Centre", 3361, 3345, 0);
		add("Dig Site", 3365, 3419, 0);
		add("Lumber Yard", 3308, 3507, 0);
		// varrock
		add("Palace", 3213, 3483, 0);
		add("Cooks'/Guild", 3137, 3437, 0);
		add("Monastery", 3052, 3477, 0);
		add("Dwarven/Mine", 3016, 3441, 0);
		add("Ice/Mountain", 3009, 3487, 1);
		// Only '/' breaks a line; spaces do not. This label draws as two lines, "Black Knights'"
		// and "Fortress".
		add("Black Knights'/Fortress", 3018, 3522, 0);
		add("Goblin/Village", 2963, 3502, 0);
		// falador
		add("White Knights'/Castle", 2961, 3345, 0);
		add("Park", 3005, 3379, 0);
		add("Kingdom of/Asgarnia", 2988, 3412, 2);
		add("Dark Wizards'/Tower", 2907, 3336, 0);
		add("Slayer/Tower", 3429, 3555, 0);
		add("Melzar's/Maze", 2931, 3248, 0);
		add("Rimmington", 2960, 3222, 0);
		add("Wizards' Tower", 3112, 3153, 0);
		add("Lumbridge/Swamp", 3195, 3183, 0);
		add("Fishing/Platform", 2775, 3287, 0);
		add("Tai Bwo Wannai", 2794, 3066, 0);
		add("Shilo Village", 2849, 2986, 1);
		add("Ship Yard", 2990, 3055, 0);
		add("Cairn Isle", 2764, 2979, 0);
		add("Kharazi Jungle", 2844, 2923, 0);
		// This name appears again with other coordinates. Both entries are kept and each is drawn
		// at its own position when on screen.
		add("Chaos/Temple", 3238, 3610, 0);
		add("Graveyard of/Shadows", 3167, 3673, 0);
		add("Bandit/Camp", 3036, 3689, 0);
		add("Dark Knight/Fortress", 3030, 3633, 0);
		// Same name as a later entry at a different position. The list does no de-duplication, so
		// both are drawn independently.
		add("Ruins", 2966, 3697, 0);
		add("The Forgotten/Cemetery", 2977, 3753, 0);
		add("Ruins", 3164, 3735, 0);
		add("Bone Yard", 3246, 3746, 0);
		add("Red Dragon/Isle", 3199, 3824, 0);
		add("Wilderness", 3144, 3773, 2);
		add("Lava Maze", 3079, 3848, 0);
		add("Frozen Waste/Plateau", 2972, 3919, 0);
		// wildy
		add("Agility Training/Area", 3005, 3950, 0);
		add("Pirates'/Hideout", 3043, 3948, 0);
		add("Mage Arena", 3107, 3933, 0);
		add("Deserted/Keep", 3156, 3937, 0);
		add("Scorpion/Pit", 3236, 3945, 0);
		add("Rogues' Castle", 3286, 3931, 0);
		add("Demonic/Ruins", 3293, 3884, 0);
		add("Chaos/Temple", 2934, 3526, 0);
		add("Heroes'/Guild", 2894, 3501, 0);
		add("Druids'/Circle", 2925, 3473, 0);
		add("Taverley", 2900, 3458, 0);
		add("White Wolf/Mountain", 2849, 3492, 1);
		add("Catherby", 2821, 3432, 0);
		add("Camelot/Castle", 2763, 3505, 0);
		add("Seers'/Village", 2692, 3489, 1);

		add("Sinclair Mansion", 2739, 3551, 0);
		add("Flax", 2744, 3445, 0);
		add("Beehives", 2767, 3443, 0);

		add("Sorcerers' Tower", 2718, 3415, 0);
		add("Keep/Le Faye", 2770, 3399, 0);
		add("Legends'/Guild", 2737, 3374, 0);
		add("Hemenster", 2655, 3438, 0);
		add("McGrubor's/Wood", 2647, 3480, 0);
		add("Coal/Trucks", 2600, 3491, 0);
		add("Fishing/Guild", 2607, 3403, 0);
		add("Kingdom of/Kandarin", 2578, 3443, 2);
		add("East/Ardougne", 2597, 3298, 1);
		add("West/Ardougne", 2524, 3308, 1);
		// Two slashes give three stacked lines: "Combat" at the anchor y, then "Training" at y+14
		// and "Camp" at y+28.
		add("Combat/Training/Camp", 2519, 3370, 0);
		add("Agility/Training/Area", 2481, 3426, 0);
		add("Tree Gnome/Stronghold", 2433, 3454, 1);
		add("Grand Tree", 2469, 3504, 0);
		add("Swamp", 2419, 3513, 0);
		add("Gnome Ball/Field", 2401, 3487, 0);
		add("Agility Training/Area", 2539, 3533, 0);
		add("Barbarian Outpost", 2550, 3563, 0);
		add("Underground/Pass", 2443, 3315, 0);
		add("Battlefield", 2522, 3232, 0);
		add("Baxtorian/Falls", 2515, 3462, 0);
		add("Tree Gnome/Village", 2528, 3174, 0);
		add("Fight/Arena", 2594, 3162, 0);
		add("Port/Khazard", 2659, 3189, 1);

		add("Yanille", 2549, 3091, 1);
		add("Wizards'/Guild", 2589, 3077, 0);
		add("Observatory", 2440, 3151, 0);
		add("Necromancer", 2669, 3243, 0);
		add("Gu'Tanoth", 2528, 3046, 0);
		add("Feldip/Hills", 2566, 2985, 2);
		add("Zoo", 2614, 3273, 0);
		add("Morytania", 3469, 3443, 2);
		add("Mort Myre/Swamp", 3439, 3383, 1);
		add("Canifis", 3491, 3487, 1);
		add("River/Salve", 3410, 3438, 0);
		add("River Lum", 3167, 3350, 0);
		add("Temple", 3421, 3489, 0);

		add("Agility/Arena", 2910, 3145, 0);
		add("Burthorpe", 2895, 3549, 1);
		add("Death/Plateau", 2865, 3592, 0);

		add("Tirannwn", 2241, 3265, 2);
		add("Isafdar", 2243, 3186, 1);
		add("Arandar", 2340, 3296, 1);
		add("Prifddinas", 2237, 3309, 1);
		add("Tyras/Camp", 2180, 3147, 0);
		add("Elf/Camp", 2196, 3256, 0);

		add("Trollheim", 2892, 3678, 0);
		add("Troll/Stronghold", 2835, 3681, 0);

		add("Mort'ton", 3491, 3281, 1);

		add("The/Hollows", 3500, 3384, 0);

		add("Poison Waste", 2241, 3098, 0);
		add("Castle Wars", 2432, 3111, 0);
		add("Champions'/Guild", 3201, 3354, 0);

		add("Rellekka", 2672, 3681, 1);
		add("Golden/Apple Tree", 2765, 3608, 0);
		add("Lighthouse", 2514, 3628, 0);
		add("Fremennik/Province", 2679, 3632, 1);

		add("Crafting/Guild", 2921, 3282, 0);

		add("Haunted/Woods", 3567, 3488, 0);

		add("Miscellania", 2545, 3879, 2);
		add("Etceteria", 2609, 3874, 1);

		// x and y happen to be equal here. The values are still read independently as world x and
		// world y.
		add("Ape Atoll", 2755, 2755, 2);
		add("Crash/Island", 2915, 2723, 0);
		add("Marim", 2773, 2784, 0);
		add("Fenkenstrain's/Castle", 3551, 3551, 0);

		add("Mausoleum", 3502, 3572, 0);

		add("Trollweiss/Mountain", 2781, 3864, 0);
		add("Abandoned/Mine", 3444, 3243, 0);
		add("Ruins of/Uzer", 3479, 3098, 0);

		add("River/Elid", 3371, 3068, 0);
		add("Kalphite/Lair", 3226, 3099, 0);
		add("Pollnivneach", 3356, 2980, 1);
		add("Bandit/Camp", 3175, 2977, 0);
		add("Pyramid", 3235, 2897, 0);
		add("Menaphos", 3234, 2783, 1);
		add("Sophanem", 3298, 2783, 1);

		add("Agility/Pyramid", 3363, 2842, 0);
		add("Graveyard", 3565, 3406, 0);

		add("Port/Phasmatys", 3673, 3487, 1);
		add("Ectofuntus", 3659, 3520, 0);
		add("Mountain/Camp", 2784, 3670, 0);
		add("Kharidian/Desert", 3263, 2957, 2);
		add("Ice path", 2857, 3809, 0);
		add("Barrows", 3566, 3291, 0);
		add("Jiggig", 2464, 3047, 0);
		add("Mudskipper/Point", 2990, 3118, 0);
		// nardah
		add("Nardah", 3429, 2902, 0);
		add("Mage/Training/Arena", 3363, 3303, 1);
		add("Keldagrim/Entrance", 2723, 3728, 0);
		add("Waterbirth/Island", 2522, 3756, 0);
		add("Lletya", 2346, 3180, 0);
		add("Burgh de Rott", 3497, 3219, 1);
		add("Lizards", 3423, 3040, 0);
		add("Quarry", 3172, 2904, 0);
		add("Outpost", 2435, 3355, 0);
		// Last entry; the static block ends here. Nothing else fills the list, so its size after
		// class loading is exactly the number of add calls above.
		add("Wedding", 2833, 3378, 0);

	}

}
