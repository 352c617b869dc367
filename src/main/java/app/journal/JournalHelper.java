/*
 * Static helpers the journal pages share: presence checks for optional sections of the widget
 * array, relative moves of a child slot, the reward list's open state, the popup text of 59300 and
 * the training category of a skill name.
 */
package app.journal;

import render.text.Font;

public final class JournalHelper {

    /** The row labels that the three tracked slots of a saved state must still show (empty: none recorded). */
    public static final String[] slotLabels = { "", "", "" };

    private JournalHelper() {
    }

    /**
     * Moves childId's slot in parent by dx, dy. Moves are relative, so a move and its negation
     * bring the child back. Throws IllegalStateException when parent has no such child.
     */
    public static void moveChild(Widget parent, int childId, int dx, int dy) {
        int index = Widget.indexOfChild(childId, parent);
        if (index < 0) throw new IllegalStateException("widget " + parent.id + " has no child " + childId);
        parent.childX[index] += dx;
        parent.childY[index] += dy;
    }

    /** Restyles an existing text widget: font, colour, centring and shadow (Widget.selectable). */
    public static void applyTextStyle(Widget text, Font font, int color, boolean centered, boolean shadowed) {
        text.font = font;
        text.color = color;
        text.centered = centered;
        text.selectable = shadowed;
    }

    /** Shows or hides the reward list 62730. */
    public static void setListOpen(Widget[] widgets, boolean open) {
        widgets[62730].isHidden = !open;
    }

    /** The popup of 59300 shows its text in the text widget 59356 that buildJournal places under it. */
    public static void setPopupText(Widget[] widgets, String text) {
        widgets[59356].caption = text;
    }

    /** Whether the map section 62491 and its companion 62492 have been built. */
    public static boolean hasMapSection(Widget[] widgets) {
        return hasAll(widgets, 62491, 62492);
    }

    /** Whether the raid title, count and item widgets 63063 to 63065 have been built. */
    public static boolean hasRaidSection(Widget[] widgets) {
        return hasAll(widgets, 63063, 63064, 63065);
    }

    /** Whether the reward row's box 65471, text 65472 and icon 65473 have been built. */
    public static boolean hasRewardRow(Widget[] widgets) {
        return hasAll(widgets, 65471, 65472, 65473);
    }

    private static boolean hasAll(Widget[] widgets, int... ids) {
        for (int id : ids) {
            if (widgets == null || id >= widgets.length || widgets[id] == null) return false;
        }
        return true;
    }

    /** The training category titled skillName (case ignored), or null when there is none. */
    public static TrainingCategory findSkillTag(String skillName) {
        for (TrainingCategory category : TrainingCategory.values()) {
            if (category.title.equalsIgnoreCase(skillName)) return category;
        }
        return null;
    }
}
