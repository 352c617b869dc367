/*
 * IntFunction that turns an NPC id into a display string. The string is the definition's name, or
 * "Unknown monster " plus the id, followed by a bracketed tag string when one is chosen. The tag
 * comes from one long if-else chain tested top to bottom, where the first matching test wins.
 * Explicit ids and id ranges come first, then substring tests on the lowercased name, then
 * NpcDefinition.isSilverVulnerable, then broader name groups, and an empty tag otherwise. Because
 * of this order, an id listed early keeps its tag even when its name would also match a later
 * test.
 */
package app.client;

import app.passkey.GlConstants;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;

import java.util.Locale;
import java.util.function.IntFunction;

public final class MonsterNameFormatter implements IntFunction {
    @Override
    public final Object apply(int npcId) {
        String name;
        // Falls back when the id has no definition or the definition's name is null; the fallback
        // name is still tagged by the id tests below.
        NpcDefinition monster = NpcDefinition.forId(npcId);
        if (monster == null || (name = monster.name) == null) {
            name = GlConstants.appendInt("Unknown monster ", npcId);
        }
        // Lowercased with Locale.ROOT so that name tests don't depend on the device locale (for
        // example, the dotted and dotless i in Turkish).
        String lower = name.toLowerCase(Locale.ROOT);
        // This starting value is always replaced, since the chain ends in an else.
        String icon = "@bolt@";
        if (npcId == 13450) {
            icon = "@bolt@";
        } else if (npcId == 9911) {
            icon = "@slash@";
        } else if (npcId == 11886) {
            icon = "@arrow@";
        } else if (npcId >= 12752 && npcId <= 12841) {
            icon = "@19605@";
        } else if (npcId >= 14431 && npcId <= 14443) {
            // An empty tag means the name is returned without brackets, and no later name test can
            // add one.
            icon = "";
        } else if (npcId == 3340 || npcId == 14414) {
            icon = "@slash@";
        } else if (npcId == 50 || npcId == 14415) {
            icon = "@19605@@stab@";
        } else if (npcId == 8133) {
            icon = "@stab@";
        } else if (npcId == 8132) {
            icon = "@19591@";
        } else if (npcId == 1158 || npcId == 1160) {
            icon = "@19637@";
        } else if (npcId == 3593) {
            icon = "@19605@";
        } else if (npcId == 3200) {
            icon = "@19621@";
        } else if (npcId == 14387) {
            icon = "@19637@";
        } else if (npcId == 2881) {
            icon = "@stab@";
        } else if (npcId == 2882) {
            icon = "@arrow@";
        } else if (npcId == 2883) {
            icon = "@19637@";
        } else if (npcId == 6203 || npcId == 14410) {
            icon = "@19605@";
        } else if (npcId == 6222 || npcId == 14411) {
            icon = "@19591@";
        } else if (npcId == 6260 || npcId == 14412) {
            icon = "@arrow@";
        } else if (npcId == 6247 || npcId == 14413) {
            icon = "@bolt@";
        } else if ((npcId >= 2025 && npcId <= 2030) || npcId == 14297) {
            icon = "@19591@";
        } else if ((npcId >= 14176 && npcId <= 14178) || (npcId >= 4461 && npcId <= 4463) || (npcId >= 3615 && npcId <= 3617)) {
            icon = "@silver@@19637@";
        } else if ((npcId >= 14254 && npcId <= 14256) || (npcId >= 14288 && npcId <= 14291)) {
            icon = "@crush@";
        } else if (npcId == 3334 || npcId == 2417) {
            icon = "@19605@";
        } else if (npcId == 9463 || npcId == 9462 || (npcId >= 14301 && npcId <= 14304)) {
            icon = "@19637@";
        } else if (npcId >= 8349 && npcId <= 8366) {
            icon = "@19605@";
        } else if (npcId >= 6223 && npcId <= 6246) {
            icon = "@19591@";
        } else if (NpcDefinition.containsId(new int[]{3068, 3069, 3070, 3071, 14505}, npcId)) {
            icon = "@19637@";
        } else if (NpcDefinition.containsId(new int[]{5561}, npcId)) {
            icon = "@stab@";
        } else if (NpcDefinition.containsId(new int[]{2783, 14511}, npcId)) {
            icon = "@slash@";
        } else if (NpcDefinition.containsId(new int[]{1623, 1626, 1627, 1628, 1629, 1630, 7800}, npcId)) {
            icon = "@crush@";
        } else if (NpcDefinition.containsId(new int[]{1618, 1619, 6215, 14183}, npcId)) {
            icon = "@slash@";
        } else if (NpcDefinition.containsId(new int[]{1637, 1638, 1639, 1640, 1641, 1642, 14507}, npcId)) {
            icon = "@crush@";
        } else if (NpcDefinition.containsId(new int[]{1620, 6886}, npcId)) {
            icon = "@stab@";
        } else if (NpcDefinition.containsId(new int[]{1624, 1625, 14508}, npcId)) {
            icon = "@19591@";
        } else if (NpcDefinition.containsId(new int[]{1610}, npcId)) {
            icon = "@crush@";
        } else if (NpcDefinition.containsId(new int[]{1613, 10702, 14512}, npcId)) {
            icon = "@stab@";
        } else if (npcId == 14509) {
            icon = "@19605@";
        } else if (NpcDefinition.containsId(new int[]{9172, 14509}, npcId)) {
            icon = "@19621@";
        } else if (npcId == 51 || (npcId >= 11633 && npcId <= 11636)) {
            icon = "@19637@@stab@";
        } else if ((npcId >= 1590 && npcId <= 1592) || npcId == 5363) {
            icon = "@19621@@crush@";
        } else if (lower.contains("dragon")) {
            icon = "@19605@@stab@";
        } else if (lower.contains("fire giant")) {
            icon = "@19605@";
        } else if (lower.endsWith("giant") || lower.contains("ice demon")) {
            icon = "@19637@";
        } else if (lower.contains("ancient gladiator")) {
            icon = "@bolt@";
        } else if (lower.contains("abyssal watcher")) {
            icon = "@stab@";
        } else if (npcId >= 13835 && npcId <= 13879) {
            // cycles through three icons by id
            int rotation = (npcId - 13835) % 3;
            icon = new String[]{"@crush@", "@bolt@", "@19621@"}[rotation];
        } else if (lower.contains("demon") || lower.contains("abyssal champion") || npcId == 13450 || npcId == 9911 || npcId == 11886 || (npcId >= 12752 && npcId <= 12841)) {
            icon = "@19605@";
        } else if (npcId == 6203 || npcId == 14410 || npcId == 6204 || npcId == 6206 || npcId == 6208 || npcId == 667) {
            icon = "@19605@";
        } else if (NpcDefinition.isSilverVulnerable(lower, npcId)) {
            icon = "@silver@@19637@";
        } else if ((npcId >= 11895 && npcId <= 11909) || (npcId >= 11910 && npcId <= 11924) || (npcId >= 11708 && npcId <= 11720) || (npcId >= 8149 && npcId <= 8163) || (npcId >= 12848 && npcId <= 12862) || (npcId >= 10059 && npcId <= 10072) || (npcId >= 14288 && npcId <= 14291) || (npcId >= 11812 && npcId <= 11871) || npcId == 2373 || (npcId >= 14254 && npcId <= 14256)) {
            icon = "@crush@";
        } else if (lower.contains("tzhaar") || (npcId >= 2734 && npcId <= 2746)) {
            icon = "@19605@";
        } else if (lower.contains("kalphite") || lower.contains("spider")) {
            icon = "@19637@";
        } else if (lower.contains("mosquito")) {
            icon = "@19591@";
        } else if (lower.contains("snake")) {
            icon = "@19621@";
        } else if (lower.contains("jungle lion")) {
            icon = "@slash@";
        } else if (lower.contains("flame lion")) {
            icon = "@19605@";
        } else if (lower.contains("jungle strykewyrm")) {
            icon = "@stab@";
        } else if (lower.contains("decaying avatar")) {
            icon = "@bolt@";
        } else if (lower.contains("desert strykewyrm")) {
            icon = "@19605@";
        } else if (lower.contains("shade") || lower.contains("ghost") || lower.contains("mummy") || lower.contains("zombie") || lower.contains("skelet") || lower.contains("undead") || lower.contains("banshee") || lower.contains("aberrant") || lower.contains("ankou") || lower.startsWith("restless") || lower.contains("zogre") || lower.contains("revenant") || lower.contains("spectral") || lower.contains("unholy") || NpcDefinition.isSilverVulnerable(lower, npcId) || (npcId >= 11371 && npcId <= 11373) || (npcId >= 2025 && npcId <= 2030) || npcId == 14297 || npcId == 8132) {
            icon = "@19591@";
        } else {
            icon = "";
        }
        // The original-case name is used, not the lowercased one. For example, "Red Dragon" with
        // "@19605@@stab@" gives "Red Dragon (@19605@@stab@)", and an empty tag gives "Red Dragon".
        return !icon.isEmpty() ? name + " (" + icon + ")" : name;
    }
}
