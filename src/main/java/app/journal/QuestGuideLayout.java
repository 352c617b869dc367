/*
 * Builds the quest guide screen into the shared widgets array: a parent entry widget with fixed
 * children for title, subtitle, progress bar, back buttons, a reward list and a map link, then one
 * three-widget row per quest and 51 reward slots. Every widget is created through JournalLayout
 * helpers with a fixed id and attached to its parent by child index and x/y position, so ids and
 * child indices must stay in step with any code that looks these widgets up.
 */
package app.journal;

import app.base.StringUtil;
import app.sprite.WidgetSprite;
import render.text.Font;

public abstract class QuestGuideLayout {

    /**
     * The last entry of questNames gets no row in the guide list.
     */
    public static final int questCount = JournalLayout.questNames.length - 1;
    public static final String[] statusLabels = {"Not started", "In progress", "Complete"};
    public static final int[] statusColors = {12897474, 16108935, 10276773};
    public static final WidgetSprite rewardStyle = new WidgetSprite("Journal/ControlRewards_v2", 0.8181818F, 0.8181818F);

    public static void buildGuideScreen(Widget[] widgets, Font[] fonts) {
        int count = questCount;
        // The child capacity is count * 3 + 12 because indices 2 to 11 are fixed widgets and each
        // quest adds three children starting at index 12.
        Widget parent = JournalLayout.createEntryWidget(widgets, 63000, 63003, 63004, count * 3 + 12);
        parent.setChild(2, JournalLayout.createTextWidget(widgets, 63005, parent.id, "", 309, fonts[2], 16773847).id, 151, 60);
        parent.setChild(3, JournalLayout.createTextWidget(widgets, 63006, parent.id, "", 309, fonts[1], 12897474).id, 151, 80);
        Widget progress = JournalLayout.createWidget(widgets, 63007, parent.id, 3, 309, 1);
        progress.color = 2701885;
        parent.setChild(4, progress.id, 151, 99);
        parent.setChild(5, JournalLayout.createLabeledWidget(widgets, 63008, parent.id, "Back to quest guides", 128, 25).id, 9, 271);
        Widget backBtn = JournalLayout.createTextWidget(widgets, 63009, parent.id, "All quest guides", 128, fonts[0], 16773847);
        backBtn.selectable = true;
        parent.setChild(6, backBtn.id, 9, 277);
        // The grid row is given 51 and first id 63100, matching the slot loop below that creates
        // ids 63100 to 63150 under this panel.
        Widget rewardPanel = JournalLayout.createGridRow(widgets, 63010, parent.id, 309, 22, 51, 63100);
        parent.setChild(7, rewardPanel.id, 151, 104);
        parent.setChild(8, 5384, 463, 3);
        parent.setChild(9, JournalLayout.createLabeledWidget(widgets, 63040, parent.id, "", 94, 22).id, 366, 76);
        parent.setChild(10, JournalLayout.createTextWidget(widgets, 63041, parent.id, "Show on map", 70, fonts[0], 16773847).id, 389, 80);
        parent.setChild(11, JournalLayout.createScaledWidget(63042, parent.id, 33, 33, 15, "Orbs/worldmap", widgets).id, 371, 79);
        // The map link starts unset (-1 and null) until a quest is shown.
        JournalLayout.setMapLink(widgets, -1, null);
        // Each quest gets a button, a name truncated to 116 pixels and an empty status line, 32
        // pixels apart; for index 2 the children are 18, 19 and 20 at y 124, 125 and 138.
        for (int index = 0; index < count; index += 1) {
            int childIndex = index * 3;
            int yOffset = index * 32;
            String label = JournalLayout.questNames[index];
            parent.setChild(childIndex + 12, JournalLayout.createLabeledWidget(widgets, index + 63016, parent.id, StringUtil.concat("View ", label), 128, 29).id, 9, yOffset + 60);
            parent.setChild(childIndex + 13, JournalLayout.createTextWidget(widgets, index + 63024, parent.id, JournalLayout.truncateToWidth(116, fonts[0], label), 116, fonts[0], 16773847).id, 15, yOffset + 61);
            parent.setChild(childIndex + 14, JournalLayout.createTextWidget(widgets, index + 63032, parent.id, "", 116, fonts[0], 12897474).id, 15, yOffset + 74);
        }
        // Each slot holds a background bar, an icon and a text line, with ids 63200, 63400 and
        // 63300 plus the slot index.
        for (int index = 0; index < 51; index += 1) {
            Widget slot = JournalLayout.createDisabledWidget(widgets, index + 63100, rewardPanel.id, 309, 1, 3);
            Widget slotBg = JournalLayout.createWidget(widgets, index + 63200, slot.id, 3, 307, 1);
            slotBg.color = 1778985;
            slot.setChild(0, slotBg.id, 0, 0);
            slot.setChild(1, JournalLayout.createWidget(widgets, index + 63400, slot.id, 5, 20, 20).id, 7, 2);
            slot.setChild(2, JournalLayout.createTextWidget(widgets, index + 63300, slot.id, "", 293, fonts[1], 16773847).id, 8, 2);
        }
    }
}
