/*
 * Static helpers the journal pages share: presence checks for optional sections of the widget
 * array, relative moves of a child slot, the reward list's open state, the popup text of 59300 and
 * the training category of a skill name.
 */
package app.journal;

import app.loader.IndexPredicate;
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

    /*
     * Page builders that JournalLayout.buildJournal runs after the quest panels. The journal reads
     * widgets that nothing else builds (pages 60100, 60500, 60700, 61000, 63800 and 64878 with its
     * list 65010-65015, the task panel 65400, the style panel 60924, the kill row 62520), but no
     * caller, comment or name says which of these rows builds which, nor what they show, so they
     * build nothing; the pages that the tree does hold (QuestGuideLayout, MonsterDropsPage,
     * DyeInterface, PetCoatsPage, SkillUnlockPage, BarrowsInterface, LoadoutLayout) are built by
     * their own classes.
     */
    public static void buildEntryPanels(Widget[] widgets, Font[] fonts) {
    }

    public static void buildToggleRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildMainRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildSideRows(Widget[] widgets, boolean left, Font[] fonts) {
    }

    public static void buildFilterRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildSortRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildLinkRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildHeaderRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildFooterRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildCountRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildIconRows(Widget[] widgets, Font[] fonts) {
    }

    public static void buildExtraRows(Widget[] widgets, Font[] fonts) {
    }

    /** Whether the search box of the journal header (62487 to 62490, as setSearchBox uses them) has been built. */
    public static boolean hasSearchBar(Widget[] widgets) {
        return hasAll(widgets, 62487, 62488, 62489, 62490);
    }

    /**
     * Moves the search box's widgets that panel holds with the 32 px band toggleTabSection opens
     * (down when open, back up when closed); like moveChild, calls must alternate.
     */
    public static void layoutSearchBar(Widget[] widgets, Widget panel, boolean open) {
        for (int id = 62487; id <= 62490; id++) {
            if (Widget.indexOfChild(id, panel) >= 0) {
                moveChild(panel, id, 0, open ? 32 : -32);
            }
        }
    }

    /**
     * The content list of 22000 (22001) or 28000 (28001) changed height with the band:
     * countMatchingChildren recounts its rows, which sets its scroll range again.
     */
    public static void layoutContentScroll(Widget[] widgets, Widget panel, boolean open) {
        int list = panel.id == 22000 ? 22001 : 28001;
        if (widgets[list] != null) {
            JournalLayout.countMatchingPredicate(widgets, list, new IndexPredicate(2));
        }
    }

    /** The footer row is the reset-button row that setFooterVisible lays out with layoutResetButtons. */
    public static void layoutFooter(Widget[] widgets, Widget panel) {
        if (JournalLayout.hasJournalWidgets(widgets) && widgets[60924] != null) {
            JournalLayout.layoutResetButtons(widgets);
        }
    }

    /**
     * Restacks the tabs of tray 28001 at its row pitch, visible tabs one row apart, keeping which
     * tabs are shown (the stacking half of TaskJournalUi.refreshTabs).
     */
    public static void layoutTabRow(Widget[] widgets, Widget panel) {
        Widget tray = widgets[28001];
        if (tray == null || tray.childIdList == null) return;
        int row = 0;
        for (int i = 0; i < tray.childIdList.length; i++) {
            tray.childY[i] = tray.rowHeight * row;
            Widget tab = widgets[tray.childIdList[i]];
            if (tab != null && !tab.isHidden) row++;
        }
    }

    /** The journal's pages (JournalLayout.pageWidgetIds). */
    public static boolean isJournalInterface(int id) {
        for (int page : JournalLayout.pageWidgetIds) {
            if (page == id) return true;
        }
        return false;
    }

    /**
     * Keeps a page's close button 5384 at its top-right corner: the pages place it at x 463 of
     * their 487 px width, 24 px from the right edge.
     */
    public static void layoutJournalExtras(Widget[] widgets, Widget page) {
        int index = Widget.indexOfChild(5384, page);
        if (index >= 0) {
            page.childX[index] = page.width - 24;
        }
    }

    /**
     * The adventure list 59552 changed height with its page: recounting its rows sets its scroll
     * range again, as setProgress does.
     */
    public static void resizeAdventurePanel(Widget[] widgets, int extra) {
        if (JournalLayout.getRootWidget(widgets) != null) {
            JournalLayout.countMatchingPredicate(widgets, 59552, new IndexPredicate(2));
        }
    }

    /** The slot mode is the mode setSortMode stores on the adventure root (lastIndex); -1 without one. */
    public static int getSlotMode(Widget[] widgets) {
        Widget root = JournalLayout.getRootWidget(widgets);
        return root == null ? -1 : root.lastIndex;
    }

    /** Enabled once setProgress has activated the adventure root (JournalLayout.isPanelOpen). */
    public static boolean isEnabled(Widget[] widgets) {
        return JournalLayout.isPanelOpen(widgets);
    }

    /** The entry selected on the adventure root (null when none; WidgetFactory.resetState clears it). */
    public static Object findSelectedEntry(Widget[] widgets) {
        Widget root = JournalLayout.getRootWidget(widgets);
        return root == null ? null : root.selectedEntry;
    }

    /** The header overlay 64360, the only overlay the journal header (slideTabs) names. */
    public static boolean isOverlayId(int id) {
        return id == 64360;
    }

    /**
     * Takes the header overlay 64360 down while the header is collapsed and puts it back on
     * expand, as slideTabs' comments say.
     */
    public static void setHeaderOverlay(Widget[] widgets, Widget header, boolean shown) {
        Widget overlay = widgets[64360];
        if (overlay != null) {
            overlay.isHidden = !shown;
        }
    }

    /**
     * Applies the two flags setToggleState keeps on page 60500: hiddenFlag shows the count texts
     * (65469, 65470, which setPairText fills), dragFlag the page's list 60571.
     */
    public static void refreshPanel(Widget[] widgets) {
        Widget page = widgets[60500];
        if (page == null) return;
        for (int id : new int[] { 65469, 65470 }) {
            if (widgets[id] != null) widgets[id].isHidden = !page.hiddenFlag;
        }
        if (widgets[60571] != null) widgets[60571].isHidden = !page.dragFlag;
    }

    /**
     * After setPanelVisible2 has shown or hidden panel 62643, the chapter buttons are refreshed,
     * as updateVisibility does after it.
     */
    public static void refreshPanels(Widget[] widgets) {
        if (JournalLayout.hasJournalWidgets(widgets)) {
            JournalLayout.updateChapterButtons(widgets);
        }
    }

    /** The combat-style filter row 65452 shows with the kills panel 60011 it filters. */
    public static void refreshFilterPanel(Widget[] widgets) {
        Widget filters = widgets.length > 65452 ? widgets[65452] : null;
        if (filters != null && widgets[60011] != null) {
            filters.isHidden = widgets[60011].isHidden;
        }
    }

    /** The note 60933 sits in panel 60924, whose buttons layoutResetButtons places again. */
    public static void refreshLayout(Widget[] widgets) {
        if (JournalLayout.hasJournalWidgets(widgets) && widgets[60924] != null) {
            JournalLayout.layoutResetButtons(widgets);
        }
    }

    /** Records on panel 22000 whether it is in goal mode (hasGoal, the flag setGoalFilter keeps). */
    public static void setGoalMode(Widget[] widgets, Widget panel, boolean goals) {
        panel.hasGoal = goals;
    }

    /** The requirement's model widget 65462 (setRequirements) animates over frames frames. */
    public static void updateWidgetStyle(Widget[] widgets, int frames) {
        Widget model = widgets[65462];
        if (model != null) {
            model.frameCount = frames;
        }
    }

    /*
     * Caption changes (JournalLayout.updateSlotState) of the entry rows 60110 to 60149, the combat
     * rows 60510 to 60569 and the toggles 60746/60747: as for the section headers next to them, an
     * empty caption hides the widget.
     */
    public static void handleEntryClick(Widget[] widgets, int id) {
        hideWhenEmpty(widgets[id]);
    }

    public static void handleCombatClick(Widget[] widgets, int id) {
        hideWhenEmpty(widgets[id]);
    }

    public static void handleToggleClick(Widget[] widgets, int id) {
        hideWhenEmpty(widgets[id]);
    }

    private static void hideWhenEmpty(Widget widget) {
        if (widget != null) {
            widget.isHidden = widget.caption == null || widget.caption.isEmpty();
        }
    }

    /**
     * Fills the reward list's ten rows 62740 to 62749 (updateScrollbar scrolls to them): a row per
     * reward with its title, the selected one highlighted, the rest hidden.
     */
    public static void populateList(Widget[] widgets, ScriptArgs[] rewards, int selected, String playerName, boolean requiresNotice) {
        for (int i = 0; i < 10; i++) {
            Widget row = widgets[62740 + i];
            if (row == null) continue;
            boolean shown = rewards != null && i < rewards.length && rewards[i] != null;
            row.isHidden = !shown;
            if (shown) {
                row.caption = rewards[i].title == null ? "" : String.valueOf(rewards[i].title);
                row.color = i == selected ? 4347473 : 2701885;
            }
        }
    }
}
