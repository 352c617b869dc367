/*
 * Builds and refreshes a journal page that lists skill unlocks as a paged table of at most 24
 * rows. buildPage creates every widget once, at fixed ids in the shared widgets array, hangs the
 * rows under a grid container, and then calls updatePage with an empty list so the page starts
 * blank. updatePage rewrites the title, the button visibility and the row contents each time a new
 * page of milestones arrives. Each row owns a block of ROW_FIELDS consecutive ids, and the drawing
 * helpers fit sprites into a box, using tabSprite when a sprite is missing. buildPage must run
 * before updatePage or showLoading, because those index the widgets array without null checks.
 */
package app.journal;

import static app.base.DeviceKeyUtil.scaleOffset;
import static app.journal.JournalHelper.findSkillTag;
import static app.journal.MonsterDropsPage.setText;
import static app.journal.WidgetFactory.createDisabledWidget;
import static app.journal.WidgetFactory.createGridRow;
import static app.journal.WidgetFactory.createLabeledWidget;
import static app.journal.WidgetFactory.createScaledWidget;
import static app.journal.WidgetFactory.createTextWidget;
import static app.journal.WidgetFactory.createWidget;
import static app.journal.WidgetFactory.resetWidget;
import static app.journal.WidgetFactory.setValueForKey;

import app.sprite.WidgetSprite;
import app.base.StringUtil;
import java.util.Arrays;
import render.text.Font;

public abstract class SkillUnlockPage {
	/**
	 * Shared fallback sprite: drawScaledSprite uses it when a sprite is null or fails to load, and
	 * getSkillSprite returns it for out-of-range skills.
	 */
	public static final WidgetSprite tabSprite = new WidgetSprite("Journal/TabAdventure_v2", 0.34375f, 0.34375f);

	private static final int ID_SEARCH_HINT = 64014;

	private static final int ID_ROW_CONTAINER = 64010;
	private static final int FIRST_ROW_ID = 64040;
	private static final int ROW_COUNT = 24;
	private static final int TEXT_WIDTH = 216;
	/**
	 * Stride between rows' id blocks: row i uses ROW_BG + 9*i through ROW_BG + 9*i + 8, so row 2
	 * uses 64148..64156. The offsets 0..8 are the background, ROW_ICON, the icon rect, VERB, NAME,
	 * SKILL, LEVEL, WORLDMAP and WORLDMAP_ICON, as the constants here show.
	 */
	private static final int ROW_FIELDS = 9;
	private static final int ROW_BG = 64130;
	private static final int ROW_ICON = 64131;
	private static final int ROW_VERB = 64133;
	private static final int ROW_NAME = 64134;
	private static final int ROW_SKILL = 64135;
	private static final int ROW_LEVEL = 64136;
	/**
	 * Map buttons are numbered by row index rather than by the stride, so they occupy
	 * 64100..64123.
	 */
	private static final int ROW_MAP_BTN = 64100;
	private static final int ROW_WORLDMAP_ICON = 64138;
	private static final int ROW_WORLDMAP = 64137;

	private static final int ID_EMPTY_TEXT = 64015;
	private static final int ID_STATUS_TEXT = 64017;
	private static final int ID_PREV_BTN = 64003;
	private static final int ID_NEXT_BTN = 64004;
	private static final int ID_PAGE_TEXT = 64016;
	private static final int ID_BACK_BTN = 64005;
	private static final int ID_BACK_TAG = 64022;
	private static final int ID_TITLE = 64021;
	private static final int ID_SKILL_GUIDE_BTN = 64033;
	private static final int ID_TRAINING_BTN = 64034;
	private static final int ID_ALL_SKILLS_BTN = 64037;
	private static final int ID_VIEW_UNLOCKS_BTN = 64036;
	private static final int ID_TRAIN_LABEL = 64029;
	private static final int ID_SKILL_GUIDE_LABEL = 64028;
	private static final int ID_ALL_SKILLS_LABEL = 64030;
	private static final int ID_VIEW_UNLOCKS_LABEL = 64031;

	/**
	 * Also the parent id of the View unlocks button and label. isSkillButton accepts it for any
	 * valid click id.
	 */
	private static final int ID_TRAIN_MAX_BTN = 7202;
	private static final int BTN_H = 24;
	private static final int TAG_H = 18;
	private static final int GUIDE_BTN_X = 254;
	private static final int TRAIN_BTN_X = 327;
	private static final int FILTER_BTN_X = 366;
	/**
	 * The MAX_* positions replace FILTER_BTN_X, BTN_Y and TAG_Y for the back button and tag when
	 * updatePage gets filterState 3.
	 */
	private static final int MAX_BTN_X = 132;
	private static final int BTN_Y = 55;
	private static final int TAG_Y = 60;
	private static final int MAX_BTN_Y = 2;
	private static final int MAX_TAG_Y = 5;
	private static final int ALL_BTN_X = 398;

	/**
	 * Widget ids of the training skill buttons. A button's position in this array is the click id
	 * that isSkillButton checks, and buildPage gives each button the View unlocks slots.
	 */
	public static final int[] TRAINING_SKILL_BTNS = {
		6247, 6253, 6206, 6216, 4443, 6242, 6211, 6226, 4272,
		6231, 6258, 4282, 6263, 6221, 4416, 6237, 4277, 4261,
		12122, 32026, 4267, 7267, 32036, 9267
	};

	/**
	 * Lazily filled cache used by getSkillSprite, with one slot per skill index 0..24.
	 */
	public static final WidgetSprite[] skillSprites = new WidgetSprite[25];

	public static void buildPage(Widget[] widgets, Font[] fonts) {
		Widget root = createWidget(widgets, 64000, 64000, 0, 487, 334);
		root.allocateChildren(27);
		Widget bg = createWidget(widgets, 64013, 64000, 3, 487, 301);
		bg.color = 0x111A1D;
		resetWidget(bg);
		root.setChild(0, bg.id, 0, 0);
		// c is the next free child slot of the root, so inserting a widget shifts every later
		// slot. updatePage finds the back button and tag through JournalHelper.indexOfChild rather
		// than by a fixed slot.
		int c = 1;

		root.setChild(c++, createScaledWidget(64020, 64000, 64, 64, 20, "Journal/TabAdventure_v2", widgets).id, 14, 56);
		root.setChild(c++, createTextWidget(widgets, ID_TITLE, 64000, "Skill unlocks", 208, fonts[2], 0xF5CD87).id, 42, 58);
		root.setChild(c++, createLabeledWidget(widgets, ID_BACK_BTN, 64000, "Back to training locations", 109, 24).id, FILTER_BTN_X, BTN_Y);
		Widget backTag = createTextWidget(widgets, ID_BACK_TAG, 64000, "< Training locations", 109, fonts[0], 0xFFF2D7);
		backTag.selectable = true;
		root.setChild(c++, backTag.id, FILTER_BTN_X, TAG_Y);

		root.setChild(c++, createLabeledWidget(widgets, 64006, 64000, "Search skill unlocks", 466, 26).id, 9, 84);
		root.setChild(c++, createScaledWidget(64023, 64000, 18, 18, 15, "Journal/ControlSearch_v2", widgets).id, 16, 89);
		root.setChild(c++, createTextWidget(widgets, ID_SEARCH_HINT, 64000, "Find an item, monster, action, skill or level", 429, fonts[1], 0xFFF2D7).id, 38, 89);

		Widget searchBox = createWidget(widgets, 64024, 64000, 3, 466, 21);
		searchBox.color = 0x293A3D;
		root.setChild(c++, searchBox.id, 9, 115);

		root.setChild(c++, createTextWidget(widgets, 64025, 64000, "Unlock", 211, fonts[0], 0xFFF2D7).id, 48, 119);
		root.setChild(c++, createTextWidget(widgets, 64026, 64000, "Skill", 81, fonts[0], 0xFFF2D7).id, 279, 119);
		Widget levelTab = createTextWidget(widgets, 64027, 64000, "Level", 37, fonts[0], 0xFFF2D7);
		levelTab.selectable = true;
		root.setChild(c++, levelTab.id, 421, 119);

		// The 450 and 34 match each row's size created below, and the 24 matches ROW_COUNT.
		root.setChild(c++, createGridRow(widgets, ID_ROW_CONTAINER, 64000, 450, 34, 24, FIRST_ROW_ID).id, 9, 136);

		Widget emptyText = createTextWidget(widgets, ID_EMPTY_TEXT, 64000, "", 450, fonts[1], 0xFFF2D7);
		emptyText.selectable = true;
		root.setChild(c++, emptyText.id, 9, 168);

		root.setChild(c++, createTextWidget(widgets, ID_STATUS_TEXT, 64000, "", 237, fonts[0], 0xC4CCC2).id, 15, 278);
		Widget prevBtn = createLabeledWidget(widgets, ID_PREV_BTN, 64000, "Previous unlocks page", 32, 24);
		root.setChild(c++, prevBtn.id, 340, 272);
		Widget prevPage = createTextWidget(widgets, 64018, 64000, "<", 32, fonts[1], 0xFFF2D7);
		prevPage.selectable = true;
		root.setChild(c++, prevPage.id, 340, 276);
		Widget pageText = createTextWidget(widgets, ID_PAGE_TEXT, 64000, "", 58, fonts[0], 0xFFF2D7);
		pageText.selectable = true;
		root.setChild(c++, pageText.id, 378, 278);
		Widget nextBtn = createLabeledWidget(widgets, ID_NEXT_BTN, 64000, "Next unlocks page", 32, 24);
		root.setChild(c++, nextBtn.id, 443, 272);
		Widget nextPage = createTextWidget(widgets, 64019, 64000, ">", 32, fonts[1], 0xFFF2D7);
		nextPage.selectable = true;
		root.setChild(c++, nextPage.id, 443, 276);
		root.setChild(c++, 5384, 463, 3);

		root.setChild(c++, createLabeledWidget(widgets, ID_SKILL_GUIDE_BTN, 64000, "Open skill guide", 69, 24).id, GUIDE_BTN_X, BTN_Y);
		Widget skillGuideTag = createTextWidget(widgets, ID_SKILL_GUIDE_LABEL, 64000, "Skill guide", 69, fonts[0], 0xFFF2D7);
		skillGuideTag.selectable = true;
		root.setChild(c++, skillGuideTag.id, GUIDE_BTN_X, TAG_Y);
		root.setChild(c++, createLabeledWidget(widgets, ID_TRAINING_BTN, 64000, "Show training locations", 67, 24).id, TRAIN_BTN_X, BTN_Y);
		Widget trainTag = createTextWidget(widgets, ID_TRAIN_LABEL, 64000, "Training", 67, fonts[0], 0xFFF2D7);
		trainTag.selectable = true;
		root.setChild(c++, trainTag.id, TRAIN_BTN_X, TAG_Y);
		root.setChild(c++, createLabeledWidget(widgets, ID_ALL_SKILLS_BTN, 64000, "Show unlocks for all skills", 77, 24).id, ALL_BTN_X, BTN_Y);
		Widget allSkillsTag = createTextWidget(widgets, ID_ALL_SKILLS_LABEL, 64000, "All skills", 77, fonts[0], 0xFFF2D7);
		allSkillsTag.selectable = true;
		root.setChild(c++, allSkillsTag.id, ALL_BTN_X, TAG_Y);
		// Unlike the other controls, these two are parented to 7202 rather than the root and start
		// hidden. addSkillSlots links them into 7202 and each training button, and
		// setViewUnlocksVisible shows or hides them.
		Widget viewUnlocksBtn = createLabeledWidget(widgets, ID_VIEW_UNLOCKS_BTN, ID_TRAIN_MAX_BTN, "View unlocks", 106, 23);
		Widget viewUnlocksTag = createTextWidget(widgets, ID_VIEW_UNLOCKS_LABEL, ID_TRAIN_MAX_BTN, "View unlocks", 106, fonts[1], 0xFFF2D7);
		viewUnlocksTag.selectable = true;
		viewUnlocksTag.isHidden = true;
		viewUnlocksBtn.isHidden = true;

		// addSkillSlots returns silently for a null widget or one with no child list, so absent
		// ids are skipped.
		addSkillSlots(widgets[ID_TRAIN_MAX_BTN]);
		for (int id : TRAINING_SKILL_BTNS) addSkillSlots(widgets[id]);

		for (int i = 0; i < ROW_COUNT; i++) {
			// Every row sits under the grid container. Even and odd rows get different background
			// colours, so row 0 is 0x243235 and row 1 is 0x1C282C.
			Widget row = createDisabledWidget(widgets, FIRST_ROW_ID + i, ID_ROW_CONTAINER, 450, 34, 10);
			int base = i * ROW_FIELDS;
			int color = (i % 2 == 0) ? 0x243235 : 0x1C282C;
			Widget bgRect = createWidget(widgets, ROW_BG + base, row.id, 3, 450, 32);
			bgRect.color = color;
			row.setChild(0, bgRect.id, 0, 0);
			Widget iconSprite = createWidget(widgets, ROW_ICON + base, row.id, 5, 28, 29);
			iconSprite.image = MonsterDropsPage.portraitAtlas;
			row.setChild(1, iconSprite.id, 4, 2);
			// The icon rect at offset 2 has no named constant. updatePage stores the row's object
			// id in its selectedIndex and sets its image.
			row.setChild(2, createWidget(widgets, ROW_BG + 2 + base, row.id, 5, 23, 23).id, 6, 5);
			row.setChild(3, createTextWidget(widgets, ROW_VERB + base, row.id, "", TEXT_WIDTH, fonts[1], 0xFFF2D7).id, 39, 2);
			row.setChild(4, createTextWidget(widgets, ROW_NAME + base, row.id, "", TEXT_WIDTH, fonts[0], 0xC4CCC2).id, 39, 17);
			row.setChild(5, createTextWidget(widgets, ROW_SKILL + base, row.id, "", 92, fonts[0], 0xFFF2D7).id, 270, 8);
			Widget levelText = createTextWidget(widgets, ROW_LEVEL + base, row.id, "", 37, fonts[1], 0xFFF2D7);
			levelText.selectable = true;
			row.setChild(6, levelText.id, 412, 7);
			// Sets the level colour after creation, so 0xF5CD87 takes precedence over whatever
			// createTextWidget set.
			widgets[ROW_LEVEL + base].color = 0xF5CD87;
			row.setChild(7, createLabeledWidget(widgets, ROW_MAP_BTN + i, row.id, "Show on map", 43, 23).id, 365, 5);
			row.setChild(8, createTextWidget(widgets, ROW_WORLDMAP + base, row.id, "Map", 21, fonts[0], 0xFFF2D7).id, 383, 9);
			row.setChild(9, createScaledWidget(ROW_WORLDMAP_ICON + base, row.id, 33, 33, 13, "Orbs/worldmap", widgets).id, 369, 9);
		}

		// Starts the page empty: with no milestones every row is hidden and the empty text is
		// shown.
		updatePage(widgets, "", 1, 1, 0, new ActivityMilestone[0], -1, 0, 0, 0);
	}

	/** Appends the "View unlocks" button and its label as two extra children of a skill button. */
	public static void addSkillSlots(Widget skillBtn) {
		if (skillBtn == null || skillBtn.childIdList == null) return;
		int old = skillBtn.childIdList.length;
		int n = old + 2;
		// All three parallel arrays grow by the same two entries so that child ids and positions
		// stay aligned. Calling this twice on one button appends a second pair.
		skillBtn.childIdList = Arrays.copyOf(skillBtn.childIdList, n);
		skillBtn.childX = Arrays.copyOf(skillBtn.childX, n);
		skillBtn.childY = Arrays.copyOf(skillBtn.childY, n);
		skillBtn.setChild(old, ID_VIEW_UNLOCKS_BTN, 384, BTN_Y + 6);
		skillBtn.setChild(old + 1, ID_VIEW_UNLOCKS_LABEL, 384, TAG_Y + 5);
	}

	/**
	 * Rows are filled in array order. Entries past index 23 are never shown, and rows past the
	 * array's length are hidden.
	 */
	public static void updatePage(Widget[] widgets, String searchFilter, int pageIndex, int totalPages,
			int totalUnlocks, ActivityMilestone[] milestones, int skill, int filterState,
			int levelStart, int levelEnd) {

		Widget rowContainer = widgets[ID_ROW_CONTAINER];
		String skillName = GameClient.skillName(skill);
		String title = skillName.isEmpty() ? "Skill unlocks" : skillName + " unlocks";
		// With skill name "Mining" and levels 15..15 the title becomes "Mining unlocks at 15".
		// Unequal bounds append ArgFormatter.formatRange with " " and "-", and a levelStart of 0
		// or less adds nothing.
		if (levelStart > 0) {
			title += (levelStart == levelEnd)
				? " at " + levelStart
				: StringUtil.formatRange(levelStart, levelEnd, " ", "-");
		}
		setText(widgets[ID_TITLE], title);

		Widget page = widgets[64000];
		Widget backBtn = widgets[ID_BACK_BTN];
		Widget backTag = widgets[ID_BACK_TAG];
		boolean maxStats = filterState == 3;
		// With filterState 3 the button always shows, relabelled "Back to Max Cape". Otherwise it
		// shows only when filterState is 0 and the skill name is empty; filterState 1, for
		// example, hides it.
		boolean hideBack = !maxStats && (filterState != 0 || !skillName.isEmpty());
		backTag.isHidden = hideBack;
		backBtn.isHidden = hideBack;
		backBtn.actionText = maxStats ? "Back to Max Cape" : "Back to training locations";
		int backWidth = maxStats ? 128 : 109;
		backTag.width = backWidth;
		backBtn.width = backWidth;
		backBtn.height = maxStats ? TAG_H : BTN_H;
		backTag.caption = maxStats ? "< Back to Max Cape" : "< Training locations";
		// The chained assignment puts the button and the tag at the same X. Their Y values are set
		// separately below.
		page.childX[Widget.indexOfChild(ID_BACK_BTN, page)] =
		page.childX[Widget.indexOfChild(ID_BACK_TAG, page)] = maxStats ? MAX_BTN_X : FILTER_BTN_X;
		setValueForKey(ID_BACK_BTN, maxStats ? MAX_BTN_Y : BTN_Y, page);
		setValueForKey(ID_BACK_TAG, maxStats ? MAX_TAG_Y : TAG_Y, page);

		Widget guideBtn = widgets[ID_SKILL_GUIDE_BTN];
		Widget guideTag = widgets[ID_SKILL_GUIDE_LABEL];
		boolean hideGuide = skillName.isEmpty() || skill == 22;
		guideTag.isHidden = hideGuide;
		guideBtn.isHidden = hideGuide;

		Widget trainBtn = widgets[ID_TRAINING_BTN];
		Widget trainTag = widgets[ID_TRAIN_LABEL];
		// The Training button shows only when findSkillTag finds an entry for this skill's name.
		boolean hideTrain = skillName.isEmpty() || findSkillTag(skillName) == null;
		trainTag.isHidden = hideTrain;
		trainBtn.isHidden = hideTrain;

		Widget allSkillsBtn = widgets[ID_ALL_SKILLS_BTN];
		Widget allSkillsTag = widgets[ID_ALL_SKILLS_LABEL];
		boolean hideAll = skillName.isEmpty();
		allSkillsTag.isHidden = hideAll;
		allSkillsBtn.isHidden = hideAll;

		setText(widgets[ID_SEARCH_HINT], searchFilter.isEmpty()
			? "Find an item, monster, action, skill or level"
			: "Find: " + searchFilter);

		Widget emptyText = widgets[ID_EMPTY_TEXT];
		// The empty text shows only when no milestones came in. Its caption depends on whether a
		// search filter is active.
		emptyText.isHidden = milestones.length > 0;
		emptyText.caption = searchFilter.isEmpty() ? "No skill unlocks available." : "No unlocks match your search.";
		// Gives "1 unlock" for exactly one, and "0 unlocks" or "12 unlocks" otherwise.
		widgets[ID_STATUS_TEXT].caption = (totalUnlocks == 1) ? "1 unlock" : totalUnlocks + " unlocks";
		widgets[ID_PAGE_TEXT].caption = pageIndex + " / " + totalPages;

		Widget prevBtn = widgets[ID_PREV_BTN];
		Widget prevTag = widgets[64018];
		// pageIndex is 1-based: Previous hides on page 1 or lower and Next hides on the last page,
		// so with totalPages 1 both are hidden.
		boolean hidePrev = pageIndex <= 1;
		prevTag.isHidden = hidePrev;
		prevBtn.isHidden = hidePrev;
		Widget nextBtn = widgets[ID_NEXT_BTN];
		Widget nextTag = widgets[64019];
		boolean hideNext = pageIndex >= totalPages;
		nextTag.isHidden = hideNext;
		nextBtn.isHidden = hideNext;

		for (int i = 0; i < ROW_COUNT; i++) {
			Widget row = widgets[FIRST_ROW_ID + i];
			boolean empty = i >= milestones.length;
			row.isHidden = empty;
			if (empty) continue;

			int base = i * ROW_FIELDS;
			ActivityMilestone entry = milestones[i];
			Widget iconRect = widgets[ROW_BG + 2 + base];
			// The image is dropped only when the object id changes, so refreshing a row with the
			// same object keeps its image.
			if (iconRect.selectedIndex != entry.objectId) iconRect.image = null;
			iconRect.selectedIndex = entry.objectId;
			iconRect.hoverIndex = entry.quantity;
			int rowSkill = entry.skill;
			// A negative object id means the icon comes from the widget whose id is entry.count.
			// That id must be between 1 and widgets.length - 1, and the widget must be type 5;
			// otherwise the skill sprite is used.
			if (iconRect.selectedIndex < 0) {
				Widget source = (entry.count > 0 && entry.count < widgets.length)
					? widgets[entry.count]
					: null;
				if (source != null && source.type == 5) {
					// Odd widget ids 18001-18023 supply their own image for skill 5
					boolean statsIcon = rowSkill == 5 && source.id >= 18001 && source.id <= 18023 && (source.id & 1) != 0;
					iconRect.image = statsIcon
						? source.image
						: source.activeSprite;
					// A null image from either choice falls back to the skill sprite.
					if (iconRect.image == null) iconRect.image = getSkillSprite(rowSkill);
				} else {
					iconRect.image = getSkillSprite(rowSkill);
				}
			}
			setText(widgets[ROW_BG + 3 + base], entry.verb);
			setText(widgets[ROW_BG + 4 + base], entry.label);
			// Skill -1 is labelled "Attack + Strength" rather than looked up by name.
			setText(widgets[ROW_BG + 5 + base], rowSkill == -1 ? "Attack + Strength" : GameClient.skillName(rowSkill));
			widgets[ROW_BG + 6 + base].caption = Integer.toString(entry.minTier);

			// A null location hides the map button, tag and icon together and blanks the button's
			// name; otherwise the name becomes "Show on map: " followed by the location's name.
			GameSession location = entry.resolveMilestone();
			Widget mapBtn = widgets[ROW_MAP_BTN + i];
			Widget worldMapTag = widgets[ROW_WORLDMAP + base];
			Widget worldMapIcon = widgets[ROW_WORLDMAP_ICON + base];
			boolean hideMap = location == null;
			worldMapIcon.isHidden = hideMap;
			worldMapTag.isHidden = hideMap;
			mapBtn.isHidden = hideMap;
			mapBtn.actionText = hideMap ? "" : "Show on map: " + location.name;
		}

		// entryCount is the full array length, even beyond ROW_COUNT. The scroll returns to the top
		// on every update before updateScroll runs.
		rowContainer.entryCount = milestones.length;
		rowContainer.scrollPosition = 0;
		MonsterDropsPage.updateScroll(rowContainer);
	}

	/**
	 * Resets to the empty state first and then overwrites captions that updatePage had just set
	 * ("0 unlocks", "1 / 1"), so this order is required.
	 */
	public static void showLoading(Widget[] widgets) {
		updatePage(widgets, "", 1, 1, 0, new ActivityMilestone[0], -1, 0, 0, 0);
		widgets[ID_EMPTY_TEXT].caption = "Loading skill unlocks...";
		widgets[ID_STATUS_TEXT].caption = "";
		widgets[ID_PAGE_TEXT].caption = "";
	}

	public static boolean tryDrawSprite(int x, int y, Widget widget) {
		// Draws only for a negative selectedIndex; for any other id it returns false without
		// drawing.
		return widget.selectedIndex < 0 && drawScaledSprite(widget.image, x, y, widget.width, widget.height);
	}

	/** Draws the sprite scaled to fit the box with its aspect ratio kept, falling back to the tab sprite. */
	public static boolean drawScaledSprite(WidgetSprite sprite, int x, int y, int boxW, int boxH) {
		if (sprite == null || !sprite.ensureLoaded()) {
			sprite = tabSprite;
			if (!sprite.ensureLoaded()) return false;
		}
		// A zero-sized sprite returns false here, which keeps the scale division below from
		// dividing by zero.
		if (sprite.width <= 0 || sprite.height <= 0) return false;

		// The smaller ratio keeps the aspect ratio. A 64x32 sprite in a 21x21 box gives scale
		// 0.328125, so w = 21 and h = round(10.5) = 11. Math.max keeps each side at least one
		// pixel.
		float scale = Math.min(boxW / (float) sprite.width, boxH / (float) sprite.height);
		int w = Math.max(1, Math.round(sprite.width * scale));
		int h = Math.max(1, Math.round(sprite.height * scale));
		sprite.draw(scaleOffset(boxW, w, 2, x), scaleOffset(boxH, h, 2, y), w, h);
		return true;
	}

	public static void drawSkillIcon(int skill, int x, int y) {
		// Skill icons always use a 21x21 box.
		drawScaledSprite(getSkillSprite(skill), x, y, 21, 21);
	}

	public static boolean isLocationTitle(Widget w) {
		int slot = w.id - ROW_BG;
		// True for ids ROW_BG + 9k + 2 with k below 24 (216 = 24 * 9), which are the icon rects of
		// the rows. For example, 64132 gives slot 2 and 64141 gives slot 11, and both match.
		return slot >= 0 && slot < 216 && slot % ROW_FIELDS == 2;
	}

	public static boolean isSkillButton(int parent, int clickId) {
		// clickId indexes TRAINING_SKILL_BTNS. Click id 2 with parent 6206 matches, and parent
		// ID_TRAIN_MAX_BTN matches for any valid index.
		if (clickId < 0 || clickId >= TRAINING_SKILL_BTNS.length) return false;
		return parent == TRAINING_SKILL_BTNS[clickId] || parent == ID_TRAIN_MAX_BTN;
	}

	public static void setSearchVisible(Widget[] widgets, boolean visible) {
		// The length check covers index 64012. Only the panel is checked for null.
		if (widgets == null || widgets.length <= 64012) return;
		Widget panel = widgets[64002];
		if (panel == null) return;
		Widget field = widgets[64011];
		Widget label = widgets[64012];
		label.isHidden = field.isHidden = !visible;
		panel.isHidden = !visible;
	}

	public static void setViewUnlocksVisible(Widget[] widgets, boolean visible) {
		// Only the button is checked for null; the label is assumed to exist whenever the button
		// does.
		if (widgets == null || widgets.length <= ID_VIEW_UNLOCKS_BTN) return;
		Widget button = widgets[ID_VIEW_UNLOCKS_BTN];
		if (button == null) return;
		button.isHidden = widgets[ID_VIEW_UNLOCKS_LABEL].isHidden = !visible;
	}

	public static WidgetSprite getSkillSprite(int skill) {
		// Negative or out-of-range skills get tabSprite. Skill 14, for example, builds "skills/14"
		// on first use and reuses it afterwards.
		if (skill < 0 || skill >= skillSprites.length) return tabSprite;
		if (skillSprites[skill] == null) {
			skillSprites[skill] = new WidgetSprite("skills/" + skill, 0.46f, 0.46f);
		}
		return skillSprites[skill];
	}
}
