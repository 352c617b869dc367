/*
 * Builds a fixed catalogue of named map markers once, in the static block, and answers name
 * searches against it. findLocation normalizes the query and each candidate name, then scores
 * every built-in marker followed by every task in CacheThreadFactory.loadTasks. It keeps the
 * candidate with the lowest score. Because only a strictly lower score replaces the current best,
 * an earlier candidate wins ties, so built-in markers beat tasks and earlier list entries beat
 * later ones.
 */
package world.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Catalogue of named world-map tiles plus a "findLocation" lookup by name.
 * Entries combine a fixed list of landmark coordinates with every task held in
 * CacheThreadFactory.loadTasks.
 */
public abstract class MapLocations {

    /**
     * Read-only collection of built-in map markers, populated once in the static
     * initialiser block below.
     */
    public static final List locations;

    /**
     * Searches the built-in {@link #locations} and the runtime
     * {@link CacheThreadFactory#loadTasks} queue for the tile whose normalized
     * name matches the given query most closely.
     *
     * @param query raw user input; empty / null returns {@code null}
     * @return the best matching {@link MapMarker}, or {@code null} when no entry
     *         scores below the sentinel value
     */
    public static MapMarker findLocation(String query) {
        // A null, empty or whitespace-only query becomes "" here, so the method stops before
        // scanning anything.
        String normalized = normalizeName(query);
        if (normalized.isEmpty()) {
            return null;
        }

        // best stays null and bestScore stays at the no-match score until some candidate scores
        // strictly lower.
        MapMarker best = null;
        int bestScore = Integer.MAX_VALUE;

        // The strict comparison below resolves ties by list order: for query "var", both "varrock"
        // and "varrock dungeon" score 1, and Varrock is kept because it comes first.
        for (MapMarker location : (List<MapMarker>) locations) {
            final String candidate = normalizeName(location.name);
            final int score = matchScore(candidate, normalized);
            if (score < bestScore) {
                bestScore = score;
                best = location;
            }
        }

        // Tasks are scanned after the built-in list, so a task can only replace a built-in marker
        // by scoring strictly better.
        for (LoadTask task : (LinkedList<LoadTask>) CacheThreadFactory.loadTasks) {
            // Convert the folder-style task path into a space-separated display name.
            final String readableName = task.path.replace('/', ' ');
            final String candidate = normalizeName(readableName);
            final int score = matchScore(candidate, normalized);
            if (score < bestScore) {
                bestScore = score;
                // A fresh marker is created for each improving task, always with plane 0 and the
                // slash-free path as its name.
                best = new MapMarker(task.x, task.y, 0, readableName);
            }
        }

        // This check is a guard: a candidate is only chosen when it scores below
        // Integer.MAX_VALUE, so best is non-null whenever this returns it.
        return bestScore == Integer.MAX_VALUE ? null : best;
    }

    /**
     * The raw list accepts any element; findLocation later casts the entries back to MapMarker.
     */
    public static void addLocation(ArrayList dst, int x, int y, int plane, String name) {
        dst.add(new MapMarker(x, y, plane, name));
    }

    /**
     * Null maps to "", which findLocation treats as an empty query.
     */
    public static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        // The steps run in order: trim, lowercase with the root locale so results do not depend on
        // the default locale, turn slashes into spaces, then collapse whitespace runs. For
        // example, "  Port  Sarim " becomes "port sarim".
        return value.trim().toLowerCase(Locale.ROOT).replace('/', ' ').replaceAll("\\s+", " ");
    }

    /**
     * Lower scores are better: 0 means an exact match, 1 a prefix match, 2 a match at the start of
     * a later word, 3 a match anywhere in the name, and Integer.MAX_VALUE no match.
     */
    public static int matchScore(String candidate, String query) {
        if (candidate.equals(query)) {
            return 0;
        }
        if (candidate.startsWith(query)) {
            return 1;
        }
        // Prefixing a space matches the query only at a word start. For example, "sarim" against
        // "port sarim" finds " sarim" and scores 2.
        if (candidate.contains(' ' + query)) {
            return 2;
        }
        if (candidate.contains(query)) {
            return 3;
        }
        return Integer.MAX_VALUE;
    }

    static {
        // The list is filled in place and then wrapped as unmodifiable, so its order, which
        // decides ties, is fixed by the order of these calls.
        ArrayList list = new ArrayList();
        // Landmark locations.
        addLocation(list, 3093, 3493, 0, "Edgeville");
        addLocation(list, 3164, 3486, 0, "Grand Exchange");
        addLocation(list, 3097, 3253, 0, "Draynor Village");
        addLocation(list, 2956, 3209, 0, "Rimmington");
        addLocation(list, 3213, 3424, 0, "Varrock");
        addLocation(list, 2643, 3675, 0, "Rellekka");
        addLocation(list, 3222, 3219, 0, "Lumbridge");
        addLocation(list, 2964, 3380, 0, "Falador");
        addLocation(list, 3026, 3207, 0, "Port Sarim");
        addLocation(list, 2662, 3305, 0, "Ardougne");
        addLocation(list, 2808, 3433, 0, "Catherby");
        addLocation(list, 2606, 3093, 0, "Yanille");
        addLocation(list, 2725, 3485, 0, "Seers' Village");
        addLocation(list, 2899, 3547, 0, "Burthorpe");
        addLocation(list, 2898, 3427, 0, "Taverley");
        addLocation(list, 3293, 3184, 0, "Al Kharid");
        addLocation(list, 2757, 3478, 0, "Camelot");
        addLocation(list, 3087, 3415, 0, "Barbarian Village");
        addLocation(list, 3495, 3477, 0, "Canifis");
        addLocation(list, 2907, 3150, 0, "Karamja");
        addLocation(list, 2772, 3234, 0, "Brimhaven");
        addLocation(list, 2852, 2954, 0, "Shilo Village");
        addLocation(list, 2323, 3807, 0, "Neitiznot");
        addLocation(list, 2416, 3801, 0, "Jatizso");
        addLocation(list, 2535, 3863, 0, "Miscellania");
        addLocation(list, 2610, 3893, 0, "Etceteria");
        addLocation(list, 3341, 2962, 0, "Pollnivneach");
        addLocation(list, 3185, 3041, 0, "Bedabin Camp");
        addLocation(list, 3246, 2815, 0, "Menaphos");
        addLocation(list, 3429, 2891, 0, "Nardah");
        addLocation(list, 3687, 3502, 0, "Port Phasmatys");
        addLocation(list, 3489, 3288, 0, "Mort'ton");
        addLocation(list, 2461, 3443, 0, "Tree Gnome Stronghold");
        addLocation(list, 2525, 3167, 0, "Tree Gnome Village");
        addLocation(list, 2834, 3335, 0, "Entrana");
        addLocation(list, 2441, 3090, 0, "Castle Wars");
        addLocation(list, 2658, 2660, 0, "Void Knight Outpost");
        addLocation(list, 3362, 3265, 0, "Duel Arena");
        addLocation(list, 2554, 3568, 0, "Barbarian Outpost");
        addLocation(list, 2937, 9999, 0, "Keldagrim");
        addLocation(list, 3795, 2844, 0, "Landman");

        // Skilling spots.
        addLocation(list, 2710, 3463, 58, "Woodcutting");
        // Entries from here onward pass 58, 12 or 57 in the plane position. findLocation returns
        // the stored marker, so that value reaches callers unchanged.
        addLocation(list, 2840, 3433, 58, "Fishing");
        addLocation(list, 3025, 9739, 58, "Mining and Smithing");
        addLocation(list, 2743, 3442, 58, "Fletching");
        addLocation(list, 2662, 3307, 58, "Thieving");
        addLocation(list, 2811, 3464, 58, "Herblore and Farming");
        addLocation(list, 3084, 3410, 58, "Agility");

        // Dungeons.
        addLocation(list, 3429, 3532, 12, "Slayer Tower");
        addLocation(list, 2976, 3240, 12, "Dragon Cave");
        addLocation(list, 3080, 3422, 12, "Barbarian Dungeon");
        addLocation(list, 3311, 2961, 12, "Smoke Dungeon");
        addLocation(list, 2772, 3620, 12, "Rellekka Dungeon");
        addLocation(list, 3232, 3346, 12, "Varrock Dungeon");

        // Bosses.
        addLocation(list, 2885, 5332, 57, "Godwars Dungeon");
        addLocation(list, 3307, 3145, 57, "Kalphite Queen");
        addLocation(list, 2966, 4382, 57, "Corporeal Beast");
        addLocation(list, 2977, 3240, 57, "King Black Dragon");
        addLocation(list, 3036, 3723, 57, "Chaos Elemental");
        addLocation(list, 3411, 3556, 57, "Chronozon");
        addLocation(list, 2911, 5203, 57, "Nex");

        // Combat training spots.
        addLocation(list, 2675, 3715, 12, "Rock Crabs");
        addLocation(list, 2969, 3342, 12, "White Knights");
        addLocation(list, 3128, 3457, 12, "Moss Giants");
        addLocation(list, 2962, 3614, 12, "Green Dragons level 13 Wilderness");
        addLocation(list, 2651, 9487, 12, "Giant Champions");
        addLocation(list, 2893, 9790, 12, "Blue Dragons");
        addLocation(list, 2883, 9769, 12, "Black Demons");

        // Freeze the merged collection so callers can treat it as immutable.
        locations = Collections.unmodifiableList(list);
    }

}
