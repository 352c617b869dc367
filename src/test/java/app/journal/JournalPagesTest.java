/*
 * Builds one journal page at a time into the widget table w and feeds it the values its updater
 * would get. The tests then check captions, hidden flags, action texts and scroll heights by
 * widget id. Setup loads four fonts and makes the two tab icons. archiveWidget puts a bare widget
 * in place wherever a page reads one it did not build. Further tests cover the parsers behind the
 * pages (kill tracker responses, defence slots) and a rank badge that is drawn once and then
 * reused.
 */
package app.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import render.text.Font;

/**
 * The journal's pages as JournalLayout.buildJournal and Widget.bootWidgets build them (each page's
 * own builder on the shared widget table), then fed as their updaters are. The widgets the pages
 * graft onto come from the game's archive 22, which the boot needs and the project can't hold:
 * the few a page reads are plain widgets here (prayer page 37006, quest interface 8144/8145+,
 * equipment slots 22020+), and the tab icons 60041/60042 are made as buildJournal makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalPagesTest {
    Widget[] w;
    Font[] fonts;

    @Before
    public void journalTable() {
        // These four fonts are passed to every builder; fonts[0] also measures defence labels.
        fonts = new Font[] { Font.load("p11"), Font.load("p12"), Font.load("b12"), Font.load("q8") };
        // 65535 slots cover every id used here; the highest is 64728.
        w = new Widget[65_535];
        for (int tab = 1; tab <= 2; tab++) {
            // Tabs 1 and 2 give icons 60041 and 60042, named from tabSpriteNames.
            JournalLayout.createScaledWidget(60040 + tab, 59050, 64, 64, 19, JournalLayout.tabSpriteNames[tab], w);
        }
    }

    /**
     * Registers a plain widget under its id and returns it, so a test can set the fields a page
     * reads.
     */
    Widget archiveWidget(int id) {
        Widget widget = new Widget();
        widget.id = id;
        w[id] = widget;
        return widget;
    }

    @Test
    public void cryptBrothersPanelShowsProgressAndArmsItsTab() {
        Widget prayer = archiveWidget(37006);
        BarrowsInterface.buildInterface(w, fonts);
        // The tab stays hidden until progress arrives.
        assertTrue("the tab waits for progress", w[63451].isHidden);

        // Mask 0b000101 sets bits 0 and 2, so 2 of 6 are defeated. The rows for bits 0, 1 and 2
        // are 63467, 63471 and 63475, four ids apart. The last argument picks the order line: 1 is
        // intact, 2 is broken, and 0 means start with the first brother, or unavailable once mask
        // 1 is set.
        BarrowsInterface.updateProgress(w, 0b000101, 1);
        assertEquals("2 / 6 defeated", w[63458].caption);
        assertEquals("Defeated", w[63467].caption);
        assertEquals("Remaining", w[63471].caption);
        assertEquals("Defeated", w[63475].caption);
        assertEquals("Alphabetical order intact.", w[63463].caption);
        assertFalse(w[63451].isHidden || w[63452].isHidden || w[63453].isHidden);

        // With every brother defeated and the order intact, the line adds the chest step.
        BarrowsInterface.updateProgress(w, BarrowsInterface.ALL_BROTHERS_MASK, 1);
        assertEquals("Alphabetical order intact. Open the chest to finish.", w[63463].caption);
        BarrowsInterface.updateProgress(w, 0, 2);
        assertEquals("Order broken. Look for Verac's tunnel on your next attempt.", w[63463].caption);
        BarrowsInterface.updateProgress(w, 0, 0);
        assertEquals("Start with Ahrim.", w[63463].caption);
        BarrowsInterface.updateProgress(w, 1, 0);
        assertEquals("Order unavailable for this run.", w[63463].caption);

        // refreshVisibility reads the prayer page's hidden flag again, and a hidden prayer page
        // hides the tab.
        prayer.isHidden = true;
        BarrowsInterface.refreshVisibility(w);
        assertTrue("a locked prayer page hides the tab", w[63451].isHidden);
    }

    @Test
    public void dyePanelOffersApplyUnlockAndConfirmByState() {
        DyeInterface.buildInterface(w, fonts);
        // Before any state arrives, the panel shows its loading caption.
        assertEquals("Loading dyes...", w[60965].caption);

        // An unlocked cape that is not the active dye can be applied.
        DyeInterface.updateDyeState(w, 1, 0b11, 0, -1, -1, false);
        // Mask 0b11 unlocks capes 0 and 1, so 2 of 7. Cape 1 is unlocked and not active (-1), so
        // 60945 shows and 60947 hides.
        assertEquals("2 / 7 unlocked", w[60990].caption);
        assertEquals("Unlocked", w[60967].caption);
        assertFalse(w[60945].isHidden);
        assertTrue(w[60947].isHidden);

        // The active one can only be reverted.
        DyeInterface.updateDyeState(w, 1, 0b11, 0, 1, -1, false);
        // With active dye 1, 60945 hides and 60946 shows in its place.
        assertEquals("Active dye", w[60967].caption);
        assertTrue(w[60945].isHidden);
        assertFalse(w[60946].isHidden);

        // An elite, locked cape is unlocked after a confirmation that hides every other action.
        DyeInterface.updateDyeState(w, 2, 0b11, 0b100, -1, -1, false);
        // Cape 2 is outside mask 0b11 and matches bit 2 of the third argument, so it is the locked
        // elite case and 60947 is offered.
        assertEquals("Locked preview", w[60967].caption);
        assertEquals("Requires 1 blue cape in your backpack.", w[60968].caption);
        assertEquals("Review the cost before you confirm.", w[60969].caption);
        assertFalse(w[60947].isHidden);
        // The final true moves to the confirm step: 60948 and 60949 show, and the other three
        // actions hide.
        DyeInterface.updateDyeState(w, 2, 0b11, 0b100, -1, -1, true);
        assertEquals("Confirm permanent unlock", w[60967].caption);
        assertEquals("Consume 1 blue cape from your backpack.", w[60968].caption);
        assertFalse(w[60948].isHidden || w[60949].isHidden);
        assertTrue(w[60947].isHidden && w[60945].isHidden && w[60946].isHidden);
    }

    @Test
    public void petCoatsPageTellsOwnedFavouriteAndLockedCoatsApart() {
        DyeInterface.buildInterface(w, fonts);
        PetCoatsPage.buildPage(w, fonts);
        assertEquals("Loading pet coats...", w[63380].caption);
        assertTrue("the open control waits for setCoatsEnabled", w[63362].isHidden);

        // Mask 0b101 owns coats 0 and 2, so 2 of 6 are unlocked. Coat 2 is owned and none is
        // active (-1), so 63365 shows and 63366 hides.
        PetCoatsPage.updateCoatState(w, 2, 0b101, -1, true);
        assertEquals(PetCoatsPage.COAT_NAMES[2], w[63380].caption);
        assertEquals("2 / 6 unlocked", w[63377].caption);
        assertEquals("Unlocked", w[63382].caption);
        assertFalse("an owned coat can be applied", w[63365].isHidden);
        assertTrue("no favourite to restore", w[63366].isHidden);

        // With coat 2 active, the two swap: 63365 hides and 63366 shows.
        PetCoatsPage.updateCoatState(w, 2, 0b101, 2, true);
        assertEquals("Active coat", w[63382].caption);
        assertEquals("Your cat is wearing this coat.", w[63383].caption);
        assertTrue(w[63365].isHidden);
        assertFalse(w[63366].isHidden);

        // Coat 1 is outside the mask, so it is a locked preview with no apply action.
        PetCoatsPage.updateCoatState(w, 1, 0b101, 2, false);
        assertEquals("Locked preview", w[63382].caption);
        assertEquals("Obtain this adult cat to unlock its coat.", w[63383].caption);
        assertTrue(w[63365].isHidden);
    }

    @Test
    public void loadoutsTakeOverTheBankAndGiveItBack() {
        Widget.buildBankPanel(w);
        LoadoutLayout.buildLoadoutPanel(w, fonts);
        Widget bank = w[5292];
        // The bank's fifth child is its tab strip. It is shown first so the test can see the
        // loadout view hide it.
        Widget tabStrip = w[bank.childIdList[4]];
        tabStrip.isHidden = false;

        // This flag set shows the loadout view over the bank. Setting the fifth flag as well swaps
        // the presets (64721) for the import view (64728).
        LoadoutLayout.applyLoadoutState(w, true, true, false, false, false);
        assertFalse(w[64702].isHidden);
        assertTrue("bank children hide under the loadout view", tabStrip.isHidden);
        assertEquals("Back to bank", w[64700].caption);
        assertFalse(w[64721].isHidden);

        LoadoutLayout.applyLoadoutState(w, true, true, false, false, true);
        assertTrue("the import view replaces the presets", w[64721].isHidden);
        assertFalse(w[64728].isHidden);

        // With the second flag off, the view hides again. The bank gets its children back, its
        // slotFlags cleared and child 2 at y 96.
        LoadoutLayout.applyLoadoutState(w, true, false, true, false, false);
        assertTrue(w[64702].isHidden);
        assertFalse("the bank's flags come back", tabStrip.isHidden);
        assertNull(bank.slotFlags);
        assertFalse("the quick strip shows outside bank mode", w[64701].isHidden);
        assertEquals(96, bank.childY[2]);
    }

    @Test
    public void chapterListKeepsItsRowsWhenItsHeightChanges() {
        Widget chapters = archiveWidget(59362);
        chapters.height = 100;
        chapters.rowHeight = 47;
        // Five rows of 47 px give scrollHeight 235. setWidgetHeight changes only the height and
        // leaves both values.
        JournalLayout.setWidgetScroll(5, chapters);
        JournalLayout.setWidgetHeight(w, 59362, 120);
        assertEquals(5 * 47, chapters.scrollHeight);
        assertEquals(47, chapters.rowHeight);
    }

    @Test
    public void monsterDropsPageShowsOnePageOfDrops() {
        MonsterDropsPage.buildLayout(w, fonts);
        DropEntry[] drops = { new DropEntry(995, "1-5", "1/2", "50%"), new DropEntry(526, "1", "Always", "100%") };
        // Page 1 of 3 with 30 drops: the two entries fill rows 63540 and 63541, and later rows
        // hide. On page 1, previous hides and next shows.
        MonsterDropsPage.showDrops(w, "Goblin", 1, 3, 30, drops, -1);
        assertEquals("Goblin drops", w[63513].caption);
        assertEquals("30 drops", w[63514].caption);
        assertEquals("1 / 3", w[63515].caption);
        assertTrue("no previous page on page 1", w[63505].isHidden);
        assertFalse(w[63506].isHidden);
        assertFalse(w[63540].isHidden || w[63541].isHidden);
        assertTrue("rows past the entries hide", w[63542].isHidden);
        assertEquals("1-5", w[63568].caption);
        // w[63573] holds the second entry's item id, 526, as its selectedIndex.
        assertEquals(526, w[63566 + 7].selectedIndex);

        // An empty name falls back to "Monster drops", and a total of 1 takes the singular. On the
        // last page, previous shows and next hides; 63519 shows when there are no entries.
        MonsterDropsPage.showDrops(w, "", 3, 3, 1, new DropEntry[0], -1);
        assertEquals("Monster drops", w[63513].caption);
        assertEquals("1 drop", w[63514].caption);
        assertFalse(w[63519].isHidden);
        assertFalse(w[63505].isHidden);
        assertTrue(w[63506].isHidden);
    }

    @Test
    public void skillUnlocksPageListsAPageOfUnlocksWithTheirMapLinks() {
        SkillUnlockPage.buildPage(w, fonts);
        ActivityMilestone[] unlocks = {
            new ActivityMilestone(8, 30, 1519, 1, 0, "Chop", "Chop", null),
            new ActivityMilestone(14, 15, 436, 1, 0, "Mine", "Mine", null) };
        // The page reads "Woodcutting unlocks at 15". Page 1 of 2 with 2 unlocks hides previous
        // (64003) and shows next (64004).
        SkillUnlockPage.updatePage(w, "", 1, 2, 2, unlocks, 8, 0, 15, 15);
        assertEquals("Woodcutting unlocks at 15", w[64021].caption);
        assertEquals("2 unlocks", w[64017].caption);
        assertEquals("1 / 2", w[64016].caption);
        assertTrue(w[64003].isHidden);
        assertFalse(w[64004].isHidden);
        assertFalse("Woodcutting has training locations", w[64034].isHidden);
        assertFalse(w[64040].isHidden || w[64041].isHidden);
        assertTrue(w[64042].isHidden);
        assertEquals("Woodcutting", w[64130 + 5].caption);
        // The first unlock links to "Draynor willows". The second has no milestone, so its map
        // link (64101) hides.
        assertEquals("Show on map: Draynor willows", w[64100].actionText);
        assertTrue("an ore with no milestone has no map link", w[64101].isHidden);
        assertEquals("the list scrolls over both 34 px rows", 2 * 34, w[64010].scrollHeight);

        // A search for "rune" with no results shows the empty message and the back link.
        SkillUnlockPage.updatePage(w, "rune", 1, 1, 0, new ActivityMilestone[0], -1, 3, 0, 0);
        assertEquals("No unlocks match your search.", w[64015].caption);
        assertFalse(w[64015].isHidden);
        assertEquals("Back to Max Cape", w[64005].actionText);
        assertFalse(w[64005].isHidden);
    }

    @Test
    public void questGuideListsEachQuestsStatusAndTheMapLink() {
        QuestGuideLayout.buildGuideScreen(w, fonts);
        int quests = QuestGuideLayout.questCount;
        // The state is "1|" followed by one digit per quest, cycling 0, 1, 2. For quests 0 and 1,
        // the digit 0 reads "Not started" at 63032 and 1 reads "In progress" at 63033.
        StringBuilder state = new StringBuilder("1|");
        for (int i = 0; i < quests; i++) state.append(i % 3);
        archiveWidget(8145).caption = "Talk to the cook.";
        archiveWidget(8146).caption = "Quest rewards";

        // Steps 8145 and 8146 carry text, so rows 63100 and 63101 show; 63102 has no text and
        // hides.
        JournalLayout.fillQuestGuide(w, state.toString(), null);
        assertEquals("Not started", w[63032].caption);
        assertEquals("In progress", w[63033].caption);
        assertEquals("Quest guide", w[63005].caption);
        assertEquals("the hint row copies quest 1's status", "In progress", w[63006].caption);
        assertFalse(w[63100].isHidden || w[63101].isHidden);
        assertTrue("empty steps hide", w[63102].isHidden);

        JournalLayout.fillQuestGuide(w, "1|0", null);
        assertEquals("a state of the wrong length gives no statuses", "", w[63032].caption);

        // The leading number must match quest 2, and the label is trimmed. "3|" does not match, so
        // the link hides.
        JournalLayout.setMapLink(w, 2, "2| Harbour ");
        assertFalse(w[63040].isHidden);
        assertEquals("Show on map: Harbour", w[63040].actionText);
        JournalLayout.setMapLink(w, 2, "3|Harbour");
        assertTrue(w[63040].isHidden);
    }

    @Test
    public void killTrackerResponseIsAcceptedWholeOrNotAtAll() {
        // Header: version 4, 22 rows, -1, limit 30, flag A 1, and 0. After each record separator
        // comes a row of index|kills|cap|points. Row 5 has kills at the cap of 99 with 0 points
        // and is accepted.
        StringBuilder response = new StringBuilder("4|22|-1|30|1|0");
        for (int i = 0; i < 22; i++) {
            response.append('\u001e').append(i).append(i == 5 ? "|99|99|0" : "|12|99|4470");
        }
        KillTrackerData data = KillTrackerData.parse(response.toString());
        assertEquals(4, data.version);
        assertEquals(30, data.limit);
        assertTrue(data.flagA);
        assertEquals(99, data.entries[5].kills);

        // Each broken rule refuses the whole response, with no partial result: 12 kills under the
        // cap with 0 points, a row index out of place, a flag of 2, or 21 rows instead of 22.
        assertNull("kills under the cap need points", KillTrackerData.parse(response.toString().replace("\u001e3|12|99|4470", "\u001e3|12|99|0")));
        assertNull("a row out of place", KillTrackerData.parse(response.toString().replace("\u001e3|", "\u001e4|")));
        assertNull("flags are 0 or 1", KillTrackerData.parse(response.toString().replace("|1|0\u001e", "|2|0\u001e")));
        assertNull("22 rows exactly", KillTrackerData.parse(response.substring(0, response.lastIndexOf("\u001e"))));
    }

    @Test
    public void defenceSlotsMatchTheWornItemsAndShortenTheirLabels() {
        archiveWidget(22020).hoverIndex = 6222;
        archiveWidget(22025).hoverIndex = 1158;
        // Version 3, then an item,defence,style triple after each unit separator. Items 6222 and
        // 1158 are the ones worn in 22020 and 22025.
        DefenceSlot[] slots = DefenceSlot.parseSlots("3\u001f6222,40,1\u001f1158,12,2", 3, 2, w, false, false);
        assertEquals(2, slots.length);
        // With no font the label is written out in full; the third argument changes the text, and
        // 6 gives "Base Defence 40".
        assertEquals("Base Defence 40", slots[0].getLabel(null, 0, 6));
        assertEquals("Defence 40 | Ranged or magic", slots[0].getLabel(null, 0, 1));
        // Measured with fonts[0], a width of 20 takes the short form and 1000 the full one.
        assertEquals("Def 12 | Form protection", slots[1].getLabel(fonts[0], 20, 0));
        assertEquals("Defence 12 | Protection by form", slots[1].getLabel(fonts[0], 1000, 0));

        assertNull("another version", DefenceSlot.parseSlots("2\u001f6222,40,1\u001f1158,12,2", 3, 2, w, false, false));
        assertNull("a style the worn item lacks", DefenceSlot.parseSlots("3\u001f6222,40,2\u001f1158,12,2", 3, 2, w, false, false));
        // With the worn item now 2745, style 4 is accepted only when the fourth argument is true.
        w[22025].hoverIndex = 2745;
        assertNull("the orb needs its setting", DefenceSlot.parseSlots("3\u001f6222,40,1\u001f2745,12,4", 3, 2, w, false, false));
        assertEquals("Defence 12 | Prayer cues",
            DefenceSlot.parseSlots("3\u001f6222,40,1\u001f2745,12,4", 3, 2, w, true, false)[1].getLabel(null, 0, 0));
    }

    @Test
    public void rankBadgeIsDrawnOnceWithCutCornersAndItsNotch() {
        app.sprite.WidgetSprite icon = JournalStatus.JOURNAL_NEWCOMER.getIcon();
        // getIcon returns the same sprite on each call, so the badge is drawn only once.
        assertSame(icon, JournalStatus.JOURNAL_NEWCOMER.getIcon());
        assertEquals(24, icon.width);
        assertEquals("the corners are cut", 0, icon.pixels[0]);
        // Grid row 1 (pixel row 2) runs from column 4 (pixel 7), an edge at half brightness,
        // with the notch of columns 5 and 6 (pixel 9) in the full colour.
        assertEquals(0xFF000000 | 0xE8C060 >>> 1 & 0x7F7F7F, icon.pixels[2 * 24 + 7]);
        assertEquals(0xFF000000 | 0xE8C060, icon.pixels[2 * 24 + 9]);
        assertNull("the admin icon is a letter", JournalStatus.ADMIN.getIcon());
    }
}
