/*
 * Holds UI widget definitions and the static routines that build, patch and publish the global
 * widget table. loadWidgets decodes archive data, partly on CompletableFuture workers, into a
 * fresh 65535-slot array and merges extension widgets. It then runs the patch methods for settings
 * rows, bank, prayer, duel, world switcher and rune pouch against that array, and only then
 * assigns it to widgets. Builders such as createWidget and buildBankWidgets write straight into
 * the published widgets table, while getOrCreate and addSprite work on whatever array they are
 * given. Models and sprites are memoised in shared static caches, and the colour picker keeps its
 * HSL state in three static fields.
 */
package app.client;

import app.base.StringUtil;

import com.alrevia.obmedex.client.model.definition.IdentityKit;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import com.alrevia.obmedex.client.model.entity.Player;

import app.animation.AnimationBaker;
import app.archive.ArchiveBytes;
import app.archive.ArchiveInstaller;
import app.archive.AsyncJob;
import app.archive.BindingIndex;
import app.archive.BindingSet;
import app.archive.DecodeJob;
import app.archive.ExtensionWidgets;
import app.archive.FontBinding;
import app.archive.ResourceIndex;
import app.archive.RuntimeArchive;
import app.archive.TextOverrides;
import app.archive.WidgetRecord;
import app.archive.WidgetTable;
import app.cache.contiguous.ObjectCache;
import app.cache.contiguous.Sentinel;
import app.codec.BaseArchive;
import app.loop.Font;
import app.registry.Registrations;
import app.skeleton.FrameSet;
import app.sprites.WidgetSprite;
import app.text.TextHash;
import app.util.GridMath;
import app.util.Preloader;
import app.util.ResourceJob;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are mutable records with public fields. A widget's child layout lives in three
 * parallel arrays, childIds, childXs and childYs, which setRow and setChild index together.
 */
public final class WidgetDefinition {

    /**
     * Font set handed to loadWidgets. buildBankWidgets and buildBank read it for their text
     * widgets, and buildTextWidget indexes into it, so every font index used must be in range.
     */
    public static Font[] fonts;

    /**
     * Published widget table indexed by id. loadWidgets replaces it only after a load has fully
     * succeeded; createWidget, spriteOf and buildBankWidgets read or write it directly, so it must
     * already be set when they run.
     */
    public static WidgetDefinition[] widgets;

    /**
     * Optional second-level sprite store. When it is not null, getSprite consults it after
     * spriteCache and saves newly loaded sprites into it.
     */
    public static ObjectCache spriteStore;

    public static final int[][] layoutTable = {{7, 9, 2}, {10, 7, 2}, {14, 7, 2}, {17, 9, 2}, {12, 14, 4}};

    /**
     * Sprites keyed by the name hash shifted left 8 bits plus the sprite index, as computed in
     * getSprite; a ConcurrentHashMap so lookups from several threads do not corrupt the map.
     */
    public static final ConcurrentHashMap<Long, WidgetSprite> spriteCache = new ConcurrentHashMap<>();

    /**
     * Current colour-picker hue. Together with saturation and lightness it is written by setHsl
     * and updateColorPicker, and updateColorPicker compares new values against these three fields
     * to skip redundant redraws.
     */
    public static float hue = 0.5F;

    public static float saturation = 1.0F;

    public static float lightness = 0.5F;

    /**
     * Model memo used by loadModel, keyed by (id << 8) + type and constructed with the argument
     * 50.
     */
    public static final ModelCache modelCache = new ModelCache(50);

    /**
     * Action rows. Most widgets built in this class use the form {5, config, 0}, paired with
     * single-entry countRanges and itemIndexes arrays.
     */
    public int[][] actions;

    /**
     * Set to true by getOrCreate on every widget it returns.
     */
    public boolean synthetic;

    public String label;

    public int targetId;

    public boolean dirty;

    public int cellWidth;

    public int animFrame;

    public int color;

    public int animIndex;

    /**
     * Model source passed to loadModel by buildModel when not active: 1 loads a model by id, 2 an
     * NPC head, 3 the local player, 4 an item; any other value yields no model.
     */
    public int modelType;

    public int animDelay;

    public int modelId;

    public int stageIndex;

    public boolean hoverable;

    public String optionText;

    /**
     * createWidget sets this to the widget's own id and getOrCreate sets it to 5292; callers
     * overwrite it afterwards where another parent is needed.
     */
    public int parentId;

    public int[] itemRanges;

    public int lineHeight;

    public String hoverText;

    public int listIndex;

    /**
     * addSummoningPrayer expects 2 or 10 on the familiar target widgets and leaves it at 10.
     */
    public int targetFlags;

    public boolean scrollContainer;

    public int activeColor;

    public int layoutMode;

    /**
     * Child widget ids. The entry at the same index in childXs and childYs gives that child's
     * position, and every method here replaces or grows the three arrays together so their lengths
     * match.
     */
    public int[] childIds;

    public int sortKey;

    public int[] childXs;

    public boolean customLayout;

    public boolean transparent;

    public boolean selectable;

    public Font font;

    public int verticalPad;

    public int[] countRanges;

    public int spacing;

    public int[] clipRects;

    public boolean dragEnabled;

    public String name;

    public boolean tabLocked;

    public boolean draggable;

    public boolean invisible;

    public int uid;

    /**
     * Parallel to slotIndexes. swapItems exchanges both arrays at the same positions, and the bank
     * builders keep the existing arrays when they rebuild a grid.
     */
    public int[] slotOrder;

    public int[] slotIndexes;

    public String tooltip;

    /**
     * Optional third slot array. swapItems touches it only when both positions fit inside it, and
     * buildBank resizes it to match slotIndexes.
     */
    public int[] slotFlags;

    public WidgetSprite baseSprite;

    public byte opacity;

    public double scale;

    /**
     * Model type used by buildModel when called with active set; modelType is used otherwise.
     */
    public int activeModelType;

    public long stamp;

    public int activeModelId;

    public float[] offsetsX;

    public long hashKey;

    public int fontId;

    public float[] offsetsY;

    public int depth;

    public int frameCount;

    public boolean interactive;

    public int borderColor;

    public WidgetSprite[] sprites;

    public WidgetSprite hoverSprite;

    public int fillColor;

    public int[] itemIndexes;

    /**
     * The settings-row insertion methods enlarge this when they append rows, so the new rows can
     * be scrolled into view.
     */
    public int scrollLimit;

    public int shadowColor;

    public int optionType;

    public int type;

    public int outlineColor;

    public int[] slotIds;

    public float pitch;

    public int mode;

    public int minHeight;

    public float yaw;

    public int variant;

    public int minWidth;

    public int zOrder;

    public boolean modal;

    public int clickMask;

    public String selectedAction;

    public int height;

    public float roll;

    public int hoverColor;

    public int maxWidth;

    public StringBuilder[] textLines;

    public int width;

    public boolean shadowed;

    public int clipWidth;

    public int scrollStep;

    public int clipHeight;

    public int renderWidth;

    public String actionName;

    public int renderHeight;

    public boolean wrapText;

    public String tooltipText;

    public int layoutX;

    public int[] spriteOffsets;

    public boolean centered;

    public int[] childYs;

    public int[] slotAmounts;

    public int scrollX;

    public int scrollHeight;

    public int scrollWidth;

    public String[] options;

    /**
     * Set true, together with reloadable, on the first 15 ids of ArchiveInstaller.resizableIds.
     * initBank also always sets it and copies its argument into reloadable.
     */
    public boolean reloaded;

    public double scaleX = 1.0;

    public double rotation = 0.0;

    /**
     * Settings-row builders set this to the new widget id.
     */
    public int contentId = -1;

    public int fontIndex = -1;

    /**
     * Defaults to true; buildBank clears it on the bank tab count widgets.
     */
    public boolean filled = true;

    public int hoverId = -1;

    public int pressedId = -1;

    public int selectedId = -1;

    public boolean enabled = true;

    /**
     * buildBank sets 0.9 on the bank tab count widgets.
     */
    public float itemScale = 1.0F;

    /**
     * The four sprite and hover scale multipliers are reset to 1 by addSprite and copied from the
     * 35014 template onto new settings checkboxes.
     */
    public float spriteScaleX = 1.0F;

    public float spriteScaleY = 1.0F;

    public float hoverScaleX = 1.0F;

    public float hoverScaleY = 1.0F;

    public NPC[] npcs = null;

    public int wrapWidth = 0;

    public boolean flipped = false;

    /**
     * Set only on the rune pouch slot widget built by addRunePouchWidget.
     */
    public boolean dataOnly = false;

    public int frameDelay = 0;

    public boolean locked = false;

    public boolean pressed = false;

    public boolean reloadable = false;

    static {
        // Runs once when the class is loaded. It links a fresh sentinel to itself in both
        // directions, which is the empty-ring shape, and constructs a Preloader.
        Sentinel sentinel = new Sentinel();
        sentinel.next = sentinel;
        sentinel.prev = sentinel;
        new Preloader();
    }

    /**
     * Rejects NaN and infinite components but does not clamp them, so values outside 0..1 are
     * stored as given. loadWidgets calls this with the values from the widget table.
     */
    public static void setHsl(float newHue, float newSaturation, float newLightness) {
        if (!Float.isFinite(newHue) || !Float.isFinite(newSaturation) || !Float.isFinite(newLightness)) {
            throw new IllegalArgumentException("invalid OBMEDEX HSL state");
        }
        hue = newHue;
        saturation = newSaturation;
        lightness = newLightness;
    }

    /**
     * Accepts the 40 ids 21020..21059 whose offset from 21020 is even, which are the ids
     * tabWidgetId returns for tabs 0..19. For example, 21026 has offset 6 and is accepted.
     */
    public static boolean isEvenSlotRow(int id) {
        int offset = id - 21020;
        return offset >= 0 && offset < 40 && offset % 2 == 0;
    }

    /**
     * The odd counterpart: 21021..21059 step 2, which are the count widgets at tabWidgetId(i) + 1.
     */
    public static boolean isOddSlotRow(int id) {
        int offset = id - 21020;
        return offset >= 0 && offset < 40 && offset % 2 == 1;
    }

    /**
     * Resizes and re-anchors the bank layout to the bottom of a 527-high frame (reloaded) or a
     * 334-high frame. It does nothing unless widget 5292 exists with exactly the 28 children
     * buildBank installs and the tab strip 21019 exists.
     */
    public static void initBank(WidgetDefinition[] widgets, boolean reloaded) {
        WidgetDefinition bank = widgets[5292];
        if (bank != null && bank.childIds != null && bank.childIds.length == 28 && widgets[21019] != null) {

            bank.width = 512;
            // The choice of height drives all the bottom-relative child positions below, as well
            // as the scroll area and background sizes.
            bank.height = reloaded ? 527 : 334;
            bank.reloadable = reloaded;
            bank.reloaded = true;

            // Children 4..26 sit a fixed distance above the bottom edge: 122 for indexes 5 and 7,
            // 57 for odd 9..17, 59 for 22, 24 and 26, and 62 otherwise. At height 334 this
            // reproduces buildBank's literal table (index 4 gets 272, index 5 gets 212, index 9
            // gets 277); at 527, index 4 moves to 465. Indexes 0..3 and 27 are left alone.
            for (int i = 4; i < 27; i++) {
                bank.childYs[i] = bank.height - (
                    i == 5 || i == 7 ? 122
                        : i >= 8 && i <= 17 && i % 2 == 1 ? 57
                        : i != 22 && i != 24 && i != 26 ? 62 : 59);
            }

            {
                // The scroll container leaves 126 pixels of chrome, for example 527 - 126 = 401;
                // widget 5385 must exist.
                WidgetDefinition w = widgets[5385];
                w.height = bank.height - 126;
            }

            WidgetDefinition bg = widgets[5293];
            // The background sprite path is Bank/BANK_25 for the reloaded frame and Bank/BANK_0
            // otherwise; hover and base share one sprite object.
            bg.baseSprite = bg.hoverSprite = new WidgetSprite(new StringBuilder("Bank/BANK_").append(reloaded ? 25 : 0).toString(), 1.0F, 1.0F);
            bg.height = bank.height;
        }
    }

    /**
     * Places the coin-drops checkbox 37521 and label 37520 into the settings widget 37667 at the
     * position of row 35086, pushing the left column down. It returns early if 37521 is already a
     * child, so repeat calls add nothing, and throws if any of the three anchor rows is absent.
     */
    public static void insertXpRow(WidgetDefinition[] widgets) {
        WidgetDefinition settings = widgets[37667];
        int checkboxRow = -1, labelRow = -1, nextRow = -1;
        for (int i = 0; i < settings.childIds.length; i++) {
            int child = settings.childIds[i];
            if (child == 37521) {
                return;
            }
            if (child == 35014) checkboxRow = i;
            if (child == 35013) labelRow = i;
            if (child == 35086) nextRow = i;
        }
        if (checkboxRow < 0 || labelRow < 0 || nextRow < 0) throw new IllegalStateException("Game Settings XP row is missing");
        int oldLen = settings.childIds.length;
        int sourceY = settings.childYs[checkboxRow];
        // fillY is the row pitch from the checkbox row to the next row, so targetY equals that
        // next row's y. Example: checkbox at 40, label at 42, next row at 70 gives fillY 30,
        // targetY 70 and gap 2.
        int fillY = settings.childYs[nextRow] - sourceY;
        int targetY = sourceY + fillY;
        int gap = settings.childYs[labelRow] - sourceY;
        int newLen = oldLen + 2;
        settings.childIds = Arrays.copyOf(settings.childIds, newLen);
        settings.childXs = Arrays.copyOf(settings.childXs, newLen);
        settings.childYs = Arrays.copyOf(settings.childYs, newLen);
        // Push the left-column rows below the insertion point down by one row.
        for (int i = 0; i < oldLen; i++) {
            // Only the first oldLen entries are scanned, so the two appended slots are not
            // shifted. The x < 200 test limits the shift to the left column, and >= moves the
            // 35086 row itself out of the way, for example from 70 to 100.
            if (settings.childXs[i] < 200 && settings.childYs[i] >= targetY) {
                settings.childYs[i] += fillY;
            }
        }
        // The new checkbox takes the x of 35014 and the new label the x of 35013, keeping the same
        // vertical offset gap between them as the template pair.
        settings.setRow(oldLen, 37521, settings.childXs[checkboxRow], targetY);
        settings.setRow(oldLen + 1, 37520, settings.childXs[labelRow], targetY + gap);
        // The scroll range grows by exactly the one inserted row.
        settings.scrollLimit += fillY;
    }

    /**
     * Appends the three harvest-preview pairs below the lowest row of the 35257 column in settings
     * widget 37667.
     */
    public static void insertHarvestRows(WidgetDefinition[] widgets) {
        // 37533 is the last checkbox registered by addHarvestRow (row 2); without it the rows were
        // never registered and nothing is placed.
        if (widgets[37533] == null) return;
        WidgetDefinition settings = widgets[37667];
        int firstRow = -1, secondRow = -1, templateRow = -1;
        for (int i = 0; i < settings.childIds.length; i++) {
            int child = settings.childIds[i];
            // 37529 already being a child means the rows were inserted before, so the method stops
            // there.
            if (child == 37529) return;
            if (child == 35257) firstRow = i;
            if (child == 35256) secondRow = i;
            if (child == 35082) templateRow = i;
        }
        if (firstRow < 0 || secondRow < 0 || templateRow < 0)
            throw new IllegalStateException("Harvest settings anchors missing");

        // spacing is the pitch between the anchor row and the template row, and gap is the label's
        // vertical offset from its checkbox.
        int spacing = settings.childYs[templateRow] - settings.childYs[firstRow];
        int gap = settings.childYs[secondRow] - settings.childYs[firstRow];
        int oldLen = settings.childIds.length;
        int sourceX = settings.childXs[firstRow];
        // maxY is the lowest y among children sharing the first anchor's x. Because loadWidgets
        // runs insertChatRows first and that method uses the same column, the harvest rows land
        // below the chat rows.
        int maxY = 0;
        for (int i = 0; i < settings.childIds.length; i++) {
            if (settings.childXs[i] == sourceX) {
                maxY = Math.max(maxY, settings.childYs[i]);
            }
        }
        int newLen = oldLen + 6;
        settings.childIds = Arrays.copyOf(settings.childIds, newLen);
        settings.childXs = Arrays.copyOf(settings.childXs, newLen);
        settings.childYs = Arrays.copyOf(settings.childYs, newLen);
        for (int row = 0; row < 3; row++) {
            // Row r goes at maxY + spacing * (r + 1). Example: maxY 200 and spacing 25 place the
            // rows at 225, 250 and 275, with checkboxes 37529, 37531 and 37533 at the first
            // anchor's x and labels 37528, 37530 and 37532 at the second anchor's x.
            int targetY = maxY + spacing * (row + 1);
            settings.setRow(oldLen + row * 2, 37529 + row * 2, settings.childXs[firstRow], targetY);
            settings.setRow(oldLen + row * 2 + 1, 37528 + row * 2, settings.childXs[secondRow], targetY + gap);
        }
        // Ensures at least one spacing of room below the last row; with the example above the
        // scroll limit becomes at least 300.
        settings.scrollLimit = Math.max(settings.scrollLimit, maxY + spacing * 4);
    }

    /**
     * Sizes the container 54810 and its four layers 54811..54814 to the given size, clamped to at
     * least 1 pixel, and pins layers 0..3 at the origin. Example: 765 by 503 puts child 4 at (382,
     * 251). The container needs at least five child slots.
     */
    public static void setLayoutSize(WidgetDefinition[] widgets, int width, int height) {
        WidgetDefinition layout = widgets[54810];
        layout.width = Math.max(1, width);
        layout.height = Math.max(1, height);

        for (int i = 0; i < 4; i++) {
            WidgetDefinition child = widgets[(54811 + i)];
            child.width = layout.width;
            child.height = layout.height;
            layout.childYs[i] = 0;
            layout.childXs[i] = 0;
        }

        layout.childXs[4] = layout.width / 2;
        layout.childYs[4] = layout.height / 2;
    }

    /**
     * Appends the three cross-world pairs in the same way insertHarvestRows does, using the same
     * anchors and spacing rule.
     */
    public static void insertChatRows(WidgetDefinition[] widgets) {
        // 37527 is the last checkbox created by addCrossWorldRow (row 2); without it nothing is
        // inserted.
        if (widgets[37527] == null) return;
        WidgetDefinition settings = widgets[37667];
        int firstRow = -1, secondRow = -1, templateRow = -1;
        for (int i = 0; i < settings.childIds.length; i++) {
            int child = settings.childIds[i];
            // An existing 37523 child means the chat rows are already placed.
            if (child == 37523) return;
            if (child == 35257) firstRow = i;
            if (child == 35256) secondRow = i;
            if (child == 35082) templateRow = i;
        }
        if (firstRow < 0 || secondRow < 0 || templateRow < 0)
            throw new IllegalStateException("Miscellaneous chat rows missing");
        int spacing = settings.childYs[templateRow] - settings.childYs[firstRow];
        int gap = settings.childYs[secondRow] - settings.childYs[firstRow];
        int oldLen = settings.childIds.length;
        int sourceX = settings.childXs[firstRow];
        int maxY = 0;
        for (int i = 0; i < settings.childIds.length; i++) {
            if (settings.childXs[i] == sourceX) {
                maxY = Math.max(maxY, settings.childYs[i]);
            }
        }
        int newLen = oldLen + 6;
        settings.childIds = Arrays.copyOf(settings.childIds, newLen);
        settings.childXs = Arrays.copyOf(settings.childXs, newLen);
        settings.childYs = Arrays.copyOf(settings.childYs, newLen);
        for (int row = 0; row < 3; row++) {
            int targetY = maxY + spacing * (row + 1);
            // Checkboxes 37523, 37525 and 37527 go at the first anchor's x, and labels 37522,
            // 37524 and 37526 at the second anchor's x, offset by gap.
            settings.setRow(oldLen + row * 2, 37523 + row * 2, settings.childXs[firstRow], targetY);
            settings.setRow(oldLen + row * 2 + 1, 37522 + row * 2, settings.childXs[secondRow], targetY + gap);
        }
        settings.scrollLimit = Math.max(settings.scrollLimit, maxY + spacing * 4);
    }

    /**
     * Builds the price-checker interface 40300 and its buttons, panels and 100-cell price grid
     * directly in the published widgets table, using the fonts field. The reloaded flag chooses
     * the 527-high frame instead of the 334-high one.
     */
    public static void buildBankWidgets(boolean reloaded) {
        Font[] fonts = WidgetDefinition.fonts;
        // createWidget replaces any earlier entry, so the width here stays at its default of 512,
        // which the scroll pane width below relies on.
        WidgetDefinition bankWidget = createWidget(40300);
        bankWidget.locked = true;
        bankWidget.height = reloaded ? 527 : 334;

        // Slot 40307 is filled by hand instead of through createWidget, so every field it needs is
        // set explicitly.
        WidgetDefinition blank = new WidgetDefinition();
        widgets[40307] = blank;
        blank.uid = 40307;
        blank.parentId = 40307;
        blank.type = 5;
        // Reused later as the running index of the 100 price labels.
        int index = 0;
        blank.variant = 0;
        blank.optionType = 0;
        blank.opacity = 0;
        blank.targetId = 52;
        // getSprite turns this into Misc/BLANK_1 when reloaded and Misc/BLANK_0 otherwise.
        blank.baseSprite = getSprite("Misc/BLANK", reloaded ? 1 : 0);
        blank.hoverSprite = getSprite("Misc/BLANK", reloaded ? 1 : 0);
        blank.width = 512;
        blank.height = 334;

        WidgetDefinition checkItem = createWidget(40306);
        checkItem.uid = 40306;
        checkItem.parentId = 40306;
        checkItem.type = 5;
        checkItem.variant = 4;
        checkItem.optionType = 0;
        checkItem.opacity = 0;
        checkItem.targetId = 40308;
        checkItem.baseSprite = getSprite("Bank/BANK", 13);
        checkItem.hoverSprite = getSprite("Bank/BANK", 13);
        checkItem.width = 35;
        checkItem.actionName = "Check item";
        checkItem.height = 25;
        checkItem.countRanges = new int[]{1};
        checkItem.itemIndexes = new int[]{1};
        checkItem.actions = new int[][]{{5, 0, 0}};

        WidgetDefinition checkItemPanel = createWidget(40308);
        checkItemPanel.parentId = 40308;
        checkItemPanel.uid = 40308;
        checkItemPanel.type = 0;
        checkItemPanel.variant = 0;
        checkItemPanel.width = 550;
        checkItemPanel.height = 334;
        checkItemPanel.modal = true;
        checkItemPanel.targetId = -1;
        buildSpriteSlot(40309, 14, 14, 1, "Bank/BANK");
        buildTextButton(40310, 40306, 1, "Check item");
        // The panel gets two child slots: the sprite slot 40309 at (15, 60) and the text button
        // 40310, whose parent is 40306, at (12, 20).
        allocChildren(2, checkItemPanel);
        setChild(40309, 15, 60, 0, checkItemPanel);
        setChild(40310, 12, 20, 1, checkItemPanel);
        widgets[40306].locked = true;

        // Creates button 40305, its modal panel 40311, the sprite slot 40312 and the text button
        // 40313 in one step.
        buildTabWidget(40305, 40311, 17, "Bank/BANK", "Check inventory", 40312, 18, "Bank/BANK", 40313, "Check inventory");
        WidgetDefinition close = createWidget(40314);
        close.uid = 40314;
        close.parentId = 40314;
        close.type = 5;
        close.variant = 3;
        close.optionType = -1;
        close.opacity = 0;
        close.actionName = "Close";
        close.targetId = 40315;
        close.baseSprite = getSprite("GE/SPRITE", 1);
        close.hoverSprite = getSprite("GE/SPRITE", 1);
        close.width = 21;
        close.height = 21;
        allocChildren(0, close);
        WidgetDefinition closePanel = createWidget(40315);
        closePanel.parentId = 40315;
        closePanel.uid = 40315;
        closePanel.type = 0;
        closePanel.variant = 0;
        closePanel.width = 21;
        closePanel.height = 21;
        closePanel.modal = true;
        closePanel.opacity = 0;
        closePanel.targetId = -1;
        closePanel.scrollLimit = 0;
        WidgetDefinition closeOverlay = createWidget(40316);
        closeOverlay.uid = 40316;
        closeOverlay.parentId = 40316;
        closeOverlay.type = 5;
        closeOverlay.variant = 0;
        closeOverlay.optionType = 0;
        closeOverlay.width = 512;
        closeOverlay.height = 334;
        closeOverlay.opacity = 0;
        closeOverlay.targetId = 52;
        closeOverlay.baseSprite = getSprite("GE/SPRITE", 3);
        closeOverlay.hoverSprite = getSprite("GE/SPRITE", 3);
        closePanel.childIds = new int[1];
        closePanel.childXs = new int[1];
        closePanel.childYs = new int[1];
        closePanel.setRow(0, 40316, 0, 0);
        buildTabWidget(40317, 40318, 0, "GE/hover", "Clear selection", 40319, 1, "GE/hover", 40320, "Clear selection");
        buildTextWidget(40304, "Clear", fonts, 0, 16754785, false, 0);
        // Twenty child slots are allocated but only indexes 0..13 are filled below; the remaining
        // entries stay at id 0, x 0 and y 0.
        bankWidget.childIds = new int[20];
        bankWidget.childXs = new int[20];
        bankWidget.childYs = new int[20];
        bankWidget.setRow(0, 40307, 0, 0);
        int offset = 193;
        // 193 is the difference between the two frame heights (527 - 334), so in the reloaded
        // frame the rows keep the same distance from the bottom. Check item sits at y 464 when
        // reloaded and 271 otherwise, and its panel at 404 or 211.
        int checkItemY = reloaded ? 193 : 0;
        bankWidget.setRow(1, 40306, 9, checkItemY + 271);
        checkItemY += 211;
        bankWidget.setRow(2, 40308, -6, checkItemY);
        if (!reloaded) {
            offset = 0;
        }
        int buttonY = offset + 271;
        bankWidget.setRow(3, 40305, 443, buttonY);
        int panelY = offset + 211;
        bankWidget.setRow(4, 40311, 407, panelY);
        bankWidget.setRow(5, 40314, 464, 3);
        bankWidget.setRow(6, 40315, 464, 3);
        bankWidget.setRow(7, 40317, 403, buttonY);
        bankWidget.setRow(8, 40318, 367, panelY);
        // This gives the Clear label a y of 470 in the reloaded frame and 277 otherwise.
        offset += 277;
        bankWidget.setRow(9, 40304, 407, offset);
        bankWidget.setRow(10, 40303, 246, 4);
        buildTextWidget(40303, "Price Checker", fonts, 2, 13408512, true, 0);
        WidgetDefinition scrollPane = createWidget(40301);
        // 101 child slots: slot 0 holds the item grid and slots 1..100 the price labels.
        allocChildren(101, scrollPane);
        setChild(40301, -16, 22, 11, bankWidget);
        // Derived from the parent: 527 - 88 = 439 or 334 - 88 = 246 high, and 512 - 32 = 480 wide.
        scrollPane.height = bankWidget.height - 88;
        scrollPane.width = bankWidget.width - 32;
        scrollPane.scrollX = 0;
        scrollPane.scrollLimit = 1650;
        scrollPane.parentId = 40300;
        setChild(40302, 62, 12, 0, scrollPane);

        // Keep the item arrays of the previous grid widget across the rebuild.
        WidgetDefinition oldGrid = widgets[40302];
        // These arrays must be read before createWidget replaces entry 40302, and that entry must
        // already exist or this line fails.
        int[] slotIndexes = oldGrid.slotIndexes;
        int[] slotOrder = oldGrid.slotOrder;
        WidgetDefinition itemGrid = createWidget(40302);
        // A 5 by 20 slot grid, matching the 100 labels laid out five per row below.
        itemGrid.width = 5;
        itemGrid.cellWidth = 54;
        itemGrid.verticalPad = 50;
        itemGrid.height = 20;
        itemGrid.scrollLimit = 0;
        itemGrid.locked = true;
        itemGrid.type = 2;
        itemGrid.parentId = 40300;
        itemGrid.options = new String[]{"Remove 1", "Remove 5", "Remove 10", "Remove All", "Remove X"};
        itemGrid.slotIndexes = slotIndexes;
        itemGrid.slotOrder = slotOrder;

        int labelId = 40322;
        while (index < 100) {
            // Each label's current text is read before buildTextWidget replaces the widget, so the
            // text survives the rebuild; ids 40322..40421 must all exist.
            String text = widgets[labelId].name;
            int column = index % 5;
            // Positions come from the grid cell size, the column (index % 5) or row (index / 5),
            // and fixed offsets, via GridMath.cellOffset.
            int labelX = GridMath.cellOffset(itemGrid.cellWidth, 32, column, 78);
            int row = index / 5;
            int labelY = GridMath.cellOffset(itemGrid.verticalPad, 32, row, 48);
            buildTextWidget(labelId, text, fonts, 0, 13408512, true, 60);
            // index is incremented before setChild, so label n lands in child slot n + 1 and slot
            // 0 stays with the item grid.
            index++;
            setChild(labelId, labelX, labelY, index, scrollPane);
            labelId++;
        }

        // After the loop labelId is 40422, so Total Value is 40422 and its value text 40423. They
        // sit 65 and 49 above the bottom, for example at 269 and 285 when the height is 334.
        int valueId = labelId + 1;
        bankWidget.setRow(12, labelId, 246, bankWidget.height - 65);
        buildTextWidget(labelId, "Total Value", fonts, 1, 13408512, true, 0);
        // As with the grid labels, the old value text is read before the widget is rebuilt.
        String valueText = widgets[valueId].name;
        bankWidget.setRow(13, valueId, 246, bankWidget.height - 49);
        buildTextWidget(valueId, valueText, fonts, 0, 14540253, true, 0);
    }

    /**
     * Writes one child row into the parent's three arrays; index must be below the length given to
     * allocChildren.
     */
    public static void setChild(int slot, int x, int y, int index, WidgetDefinition parent) {
        parent.childIds[index] = slot;
        parent.childXs[index] = x;
        parent.childYs[index] = y;
    }

    /**
     * Replaces the parent's child arrays with zero-filled arrays of the given length; any earlier
     * children are dropped.
     */
    public static void allocChildren(int count, WidgetDefinition parent) {
        parent.childIds = new int[count];
        parent.childXs = new int[count];
        parent.childYs = new int[count];
    }

    /**
     * Builds a complete widget table from the archive data and publishes it. Any IOException is
     * rethrown as IllegalStateException, and the previous table stays in place whenever any step
     * throws.
     */
    public static void loadWidgets(Font[] fonts) {
        long startMillis = System.currentTimeMillis();
        WidgetDefinition.fonts = fonts;
        int[] resizableIds = ArchiveInstaller.resizableIds;
        PrintStream out;
        // Holding the ArchiveInstaller class lock serialises concurrent loads and keeps them from
        // overlapping other code that locks the same class.
        synchronized (ArchiveInstaller.class) {
            long start = System.nanoTime();
            try {
                // The overlay bytes and the resource index load on the common fork-join pool
                // through supplyAsync while this thread reads the main archive bytes; both are
                // awaited before decoding starts.
                ResourceJob overlayJob = new ResourceJob(9);
                CompletableFuture overlayFuture = CompletableFuture.supplyAsync(new AsyncJob(overlayJob));
                ResourceJob indexJob = new ResourceJob(10);
                CompletableFuture indexFuture = CompletableFuture.supplyAsync(new AsyncJob(indexJob));
                byte[] archiveBytes = ArchiveBytes.read();
                byte[] overlayBytes = (byte[]) ArchiveInstaller.await(overlayFuture);
                ResourceIndex resourceIndex = (ResourceIndex) ArchiveInstaller.await(indexFuture);
                long resourcesNanos = System.nanoTime() - start;
                long decodeStart = System.nanoTime();
                BaseArchive base = BaseArchive.decode(archiveBytes);
                long decodeNanos = System.nanoTime() - decodeStart;
                long textStart = System.nanoTime();
                // Text overrides decode concurrently with the runtime merge. textWait measures
                // only the blocking after the merge, while textWall covers the whole overlap.
                DecodeJob textJob = new DecodeJob(base, archiveBytes);
                CompletableFuture textFuture = CompletableFuture.supplyAsync(new AsyncJob(textJob));
                long runtimeStart = System.nanoTime();
                RuntimeArchive runtime = RuntimeArchive.merge(archiveBytes, overlayBytes, base);
                long runtimeNanos = System.nanoTime() - runtimeStart;
                long textWaitStart = System.nanoTime();
                TextOverrides textOverrides = (TextOverrides) ArchiveInstaller.await(textFuture);
                long textWaitNanos = System.nanoTime() - textWaitStart;
                long textWallNanos = System.nanoTime() - textStart;
                long bindingsStart = System.nanoTime();
                DecodeJob bindingJob = new DecodeJob(runtime);
                // Binding decode runs in the background while font binding happens on this thread;
                // the index is built only after both are done.
                CompletableFuture bindingFuture = CompletableFuture.supplyAsync(new AsyncJob(bindingJob));
                FontBinding fontBinding = FontBinding.bind(runtime, fonts);
                BindingSet bindings = (BindingSet) ArchiveInstaller.await(bindingFuture);
                BindingIndex bindingIndex = BindingIndex.build(bindings);
                long bindingsNanos = System.nanoTime() - bindingsStart;
                long handlesStart = System.nanoTime();
                LinkedHashMap payloads = ArchiveInstaller.resolveHandles(bindings, bindingIndex);
                long handlesNanos = System.nanoTime() - handlesStart;
                long adaptStart = System.nanoTime();
                // A fresh array, so the patch steps below never see widgets from an earlier load;
                // the extensions loop also reads 65535 entries from ExtensionWidgets.build.
                WidgetDefinition[] loaded = new WidgetDefinition[65535];
                int widgetCount = ArchiveInstaller.adapt(runtime, fontBinding, bindings, payloads, loaded);
                long adaptNanos = System.nanoTime() - adaptStart;
                long finalizeStart = System.nanoTime();
                int textOverrideCount = textOverrides.apply(loaded);
                ArchiveInstaller.applyLayouts(runtime, loaded);
                ArchiveInstaller.bindPayloads(runtime, fontBinding, payloads, bindings.handles, loaded);
                WidgetDefinition[] extensions = ExtensionWidgets.build(fonts);
                int extensionCount = 0;
                // Extension widgets may only fill slots the archive left empty; any overlap aborts
                // the whole load.
                for (int id = 0; id < 65535; id++) {
                    WidgetDefinition extension = extensions[id];
                    if (extension != null) {
                        if (loaded[id] != null) {
                            throw new IOException("Obmedex extension collides with OBMEDEX archive-22 slot " + id);
                        }
                        loaded[id] = extension;
                        extensionCount++;
                    }
                }
                Registrations registrations = Registrations.collect(runtime, payloads, bindings.handles);
                // The registration count must be exactly 337, otherwise the load fails.
                if (((List) registrations.entries).size() != 337) {
                    throw new IOException("OBMEDEX registration count changed: " + ((List) registrations.entries).size());
                }
                ArchiveInstaller installer = new ArchiveInstaller(payloads, resourceIndex, registrations);
                installer.register(loaded);
                ArchiveInstaller.finalizeWidgets(loaded);
                int[] resizable = ArchiveInstaller.resizableIds;
                // The first 15 ids in resizableIds must all be present in the new array.
                for (int i = 0; i < 15; i++) {
                    WidgetDefinition widget = loaded[resizable[i]];
                    widget.reloadable = true;
                    widget.reloaded = true;
                }
                // A separate copy of records 35013 and 35014 is decoded for each new row, using
                // the template's font and font index, because the row builders rewrite uid,
                // parentId and text on the objects they receive and the templates must keep their
                // own.
                WidgetRecord labelRecord = runtime.table.record(35013);
                WidgetDefinition labelTemplate = loaded[35013];
                WidgetDefinition coinLabel = ArchiveInstaller.decodeWidget(labelRecord, labelTemplate.font, labelTemplate.fontIndex);
                WidgetRecord checkboxRecord = runtime.table.record(35014);
                WidgetDefinition checkboxTemplate = loaded[35014];
                addCoinDropsRow(loaded, coinLabel, ArchiveInstaller.decodeWidget(checkboxRecord, checkboxTemplate.font, checkboxTemplate.fontIndex));
                // The three cross-world pairs are registered first and insertChatRows then lays
                // them out; the harvest pairs follow in the same way, so they are positioned below
                // the chat rows.
                for (int row = 0; row < 3; row++) {
                    WidgetRecord rowLabelRecord = runtime.table.record(35013);
                    WidgetDefinition rowLabelTemplate = loaded[35013];
                    WidgetDefinition rowLabel = ArchiveInstaller.decodeWidget(rowLabelRecord, rowLabelTemplate.font, rowLabelTemplate.fontIndex);
                    WidgetRecord rowCheckboxRecord = runtime.table.record(35014);
                    WidgetDefinition rowCheckboxTemplate = loaded[35014];
                    addCrossWorldRow(loaded, row, rowLabel, ArchiveInstaller.decodeWidget(rowCheckboxRecord, rowCheckboxTemplate.font, rowCheckboxTemplate.fontIndex));
                }
                insertChatRows(loaded);
                for (int row = 0; row < 3; row++) {
                    WidgetRecord rowLabelRecord = runtime.table.record(35013);
                    WidgetDefinition rowLabelTemplate = loaded[35013];
                    WidgetDefinition rowLabel = ArchiveInstaller.decodeWidget(rowLabelRecord, rowLabelTemplate.font, rowLabelTemplate.fontIndex);
                    WidgetRecord rowCheckboxRecord = runtime.table.record(35014);
                    WidgetDefinition rowCheckboxTemplate = loaded[35014];
                    addHarvestRow(loaded, row, rowLabel, ArchiveInstaller.decodeWidget(rowCheckboxRecord, rowCheckboxTemplate.font, rowCheckboxTemplate.fontIndex));
                }
                insertHarvestRows(loaded);
                // These patches throw IllegalStateException when the expected widget shapes are
                // missing; that exception is not caught here, so it propagates directly and the
                // new table is not published.
                patchWorldSwitcher(loaded);
                addSummoningPrayer(loaded);
                patchDuelSummoning(loaded);
                addRunePouchWidget(loaded);
                buildBank(loaded);
                long finalizeNanos = System.nanoTime() - finalizeStart;
                long publishStart = System.nanoTime();
                Client.applyClientSettings(runtime.clientSettings);
                WidgetTable table = runtime.table;
                setHsl(table.hue, table.saturation, table.lightness);
                // Publication happens only after every patch has succeeded, so readers see either
                // the previous table or the complete new one.
                widgets = loaded;
                ArchiveInstaller.current = installer;
                long publishNanos = System.nanoTime() - publishStart;
                out = System.out;
                // Each phase is measured in nanoseconds and logged in milliseconds, dividing by
                // 1,000,000.
                out.println("[BOOT] OBMEDEX archive-22 owner: widgets=" + widgetCount + " extension=" + extensionCount + " namedPayloads="
                        + payloads.size() + " registrations=" + ((List) registrations.entries).size() + " textOverrides=" + textOverrideCount
                        + " textSource=" + textOverrides.source + " mergedArtifact=" + runtime.mergedArtifact + " elapsedMs="
                        + (System.nanoTime() - start) / 1000000L + " phasesMs=resources:" + resourcesNanos / 1000000L
                        + ",baseDecode:" + decodeNanos / 1000000L + ",runtime:" + runtimeNanos / 1000000L + ",textWall:" + textWallNanos / 1000000L
                        + ",textWait:" + textWaitNanos / 1000000L + ",bindings:" + bindingsNanos / 1000000L + ",handles:" + handlesNanos / 1000000L
                        + ",adapt:" + adaptNanos / 1000000L + ",finalize:" + finalizeNanos / 1000000L + ",publish:" + publishNanos / 1000000L);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to install audited OBMEDEX archive-22 generation", e);
            }
        }
        // out is assigned inside the try block and is only reached after a successful load.
        out.println("[BOOT] archive-22 widget generation: " + Client.formatMillis(System.currentTimeMillis() - startMillis));
    }

    /**
     * Enables bank tabs 0..tabCount-1 and disables the rest by setting variant, interactivity,
     * options and tooltip. Example: tabCount 3 enables 21020, 21022 and 21024. Tabs whose tab or
     * count widget is null are skipped.
     */
    public static void updateTabAvailability(WidgetDefinition[] widgets, int tabCount) {
        for (int i = 0; i < 20; i++) {
            WidgetDefinition tab = widgets[tabWidgetId(i)];
            // The count widget is the id right after the tab widget, for example 21021 for tab 0.
            int countId = tabWidgetId(i);
            if (countId < 0) {
                countId = -1;
            } else {
                countId++;
            }
            WidgetDefinition count = widgets[countId];
            if (tab != null && count != null) {
                int available = i < tabCount ? 1 : 0;
                tab.variant = available;
                count.interactive = available != 0;
                tab.interactive = available != 0;
                tab.options = available != 0 ? new String[]{"Make placeholder", "Remove placeholder"} : null;
                // Disabled tabs get a tooltip built by StringUtil.appendTwo from the action name
                // and the unavailable suffix, and their options are removed.
                tab.tooltip = available != 0 ? tab.actionName : StringUtil.appendTwo(new StringBuilder(), tab.actionName, " (unavailable)");
            }
        }
    }

    /**
     * Updates the shared HSL state and redraws the picker sprites. A negative component keeps the
     * current value, and it returns without work when the picker is null or every component is
     * within 0.001 of the stored one.
     */
    public static void updateColorPicker(WidgetDefinition picker, float newHue, float newSaturation, float newLightness) {
        if (picker == null) {
            return;
        }
        // Negative components keep the current value.
        if (newHue < 0.0F) {
            newHue = hue;
        }
        if (newSaturation < 0.0F) {
            newSaturation = saturation;
        }
        if (newLightness < 0.0F) {
            newLightness = lightness;
        }
        // The tolerance check comes before the stored values are replaced, so calls that repeat
        // the current colour do not repaint.
        if (Math.abs(hue - newHue) < 0.001F && Math.abs(saturation - newSaturation) < 0.001F && Math.abs(lightness - newLightness) < 0.001F) {
            return;
        }
        hue = newHue;
        saturation = newSaturation;
        lightness = newLightness;
        // The sprites are the base sprites of widgets picker.uid + 3, + 4 and + 5 in the published
        // table; for a picker of 500 that is 503, 504 and 505. If any is missing, the new HSL is
        // still stored but nothing is drawn.
        WidgetSprite hueStrip = spriteOf(picker.uid + 3);
        WidgetSprite shadeBox = spriteOf(picker.uid + 4);
        WidgetSprite preview = spriteOf(picker.uid + 5);
        if (hueStrip != null && shadeBox != null && preview != null) {
            // The hue strip maps row r to hue r / height at full saturation and lightness 0.5,
            // filling the whole row with one colour.
            int[] huePixels = new int[hueStrip.width * hueStrip.height];
            for (int row = 0; row < hueStrip.height; row++) {
                int rowColor = hslToRgb((float) row / hueStrip.height, 1.0F, 0.5F);
                Arrays.fill(huePixels, row * hueStrip.width, hueStrip.width * (row + 1), rowColor);
            }
            hueStrip.setPixels(huePixels, hueStrip.width, hueStrip.height);
            // In the shade box the column chooses saturation and the row chooses lightness, both
            // as fractions of the box size, for the new hue.
            int[] shadePixels = new int[shadeBox.width * shadeBox.height];
            for (int row = 0; row < shadeBox.height; row++) {
                float shade = (float) row / shadeBox.height;
                for (int column = 0; column < shadeBox.width; column++) {
                    shadePixels[shadeBox.width * row + column] = hslToRgb(newHue, (float) column / shadeBox.width, shade);
                }
            }
            shadeBox.setPixels(shadePixels, shadeBox.width, shadeBox.height);
            // The preview shows the exact chosen colour.
            preview.fill(hslToRgb(newHue, newSaturation, newLightness));
        }
    }

    /**
     * Converts HSL components in 0..1 to a packed 0xRRGGBB integer without an alpha byte, using
     * the standard two-intermediate (p, q) method and sampling the hue at h + 1/3, h and h - 1/3
     * for red, green and blue.
     */
    public static int hslToRgb(float h, float s, float l) {
        float red = l;
        float green;
        float blue;
        // Zero saturation gives a grey: for l = 0.5 each channel rounds 127.5 to 128, producing
        // 0x808080 (8421504).
        if (s == 0.0F) {
            blue = l;
            green = blue;
        } else {
            float q;
            // q is l * (1 + s) below half lightness and l + s - l*s otherwise, and p = 2l - q, so
            // p and q bound every channel.
            if (l < 0.5) {
                q = (s + 1.0F) * l;
            } else {
                q = l + s - s * l;
            }
            float p = l * 2.0F - q;
            red = hueToChannel(p, q, h + 0.33333334F);
            green = hueToChannel(p, q, h);
            blue = hueToChannel(p, q, h - 0.33333334F);
        }
        // Each channel is scaled by 255 and rounded before shifting; with inputs in 0..1 every
        // channel stays within 0..255 and does not spill into its neighbour.
        int redGreen = (Math.round(red * 255.0F) << 16) + (Math.round(green * 255.0F) << 8);
        return Math.round(blue * 255.0F) + redGreen;
    }

    /**
     * Piecewise hue ramp: it rises from p to q below t = 1/6, holds q up to 1/2, falls through
     * StringUtil.lerpTerm up to 2/3, and returns p beyond that.
     */
    public static float hueToChannel(float p, float q, float t) {
        // A single wrap step brings the h ± 1/3 offsets from hslToRgb back into 0..1; for example,
        // -1/3 becomes 2/3.
        if (t < 0.0F) {
            t += 1.0F;
        }
        if (t > 1.0F) {
            t -= 1.0F;
        }
        // Example: t = 0 returns p and t = 0.25 returns q.
        if (t * 6.0F < 1.0F) {
            return (q - p) * 6.0F * t + p;
        }
        if (t * 2.0F < 1.0F) {
            return q;
        }
        return 3.0F * t < 2.0F ? StringUtil.lerpTerm(0.6666667F, t, (q - p) * 6.0F, p) : p;
    }

    /**
     * Returns the base sprite of a widget in the published table, or null when the table is unset,
     * the id is out of range or the slot is empty.
     */
    public static WidgetSprite spriteOf(int id) {
        WidgetDefinition[] widgets = WidgetDefinition.widgets;
        if (widgets != null && id >= 0 && id < widgets.length) {
            WidgetDefinition widget = widgets[id];
            if (widget != null) {
                return widget.baseSprite;
            }
        }
        return null;
    }

    public static float getHue() {
        return hue;
    }

    public static float getLightness() {
        return lightness;
    }

    public static float getSaturation() {
        return saturation;
    }

    /**
     * Creates a 35 by 25 button that targets a modal 550 by 334 panel, and fills the panel with a
     * sprite slot at (36, 60) and a text button at (0, 20) whose parent is the button. Only the
     * button's base sprite is set.
     */
    public static void buildTabWidget(int wrapId, int imageId, int spriteIndex,
                                      String sprite1, String action1, int imageId2,
                                      int spriteIndex2, String sprite2, int actionId, String action2) {
        WidgetDefinition wrap = createWidget(wrapId);
        wrap.uid = wrapId;
        wrap.parentId = wrapId;
        wrap.type = 5;
        wrap.variant = 5;
        wrap.optionType = 0;
        wrap.opacity = 0;
        wrap.targetId = imageId;
        wrap.baseSprite = getSprite(sprite1, spriteIndex);
        wrap.width = 35;
        wrap.actionName = action1;
        wrap.height = 25;

        WidgetDefinition panel = createWidget(imageId);
        panel.parentId = imageId;
        panel.uid = imageId;
        panel.type = 0;
        panel.variant = 0;
        panel.width = 550;
        panel.height = 334;
        panel.modal = true;
        panel.targetId = -1;

        // The same sprite index is used for both the base and hover sprites of the slot.
        buildSpriteSlot(imageId2, spriteIndex2, spriteIndex2, 0, sprite2);
        buildTextButton(actionId, wrapId, 0, action2);
        allocChildren(2, panel);
        setChild(imageId2, 36, 60, 0, panel);
        setChild(actionId, 0, 20, 1, panel);
    }

    public static void patchShopOptions() {
        WidgetDefinition shop = widgets[3900];
        // The options are cut or padded to nine entries (copyOfRange pads with null), entries 0..4
        // keep their earlier text, and entries 5..8 are overwritten.
        if (shop != null) {
            (shop.options = Arrays.copyOfRange(shop.options, 0, 9))[5] = "Change sell price";
            String[] options = widgets[3900].options;
            options[6] = "Change buy price";
            options[7] = "Remove from stock";
            options[8] = "Swap-item";
        }
    }

    /**
     * Creates a type 8 widget whose parent is the given id rather than itself, with a single {5,
     * 0, 0} action on the given item index.
     */
    public static void buildTextButton(int id, int parentId, int index, String tooltip) {
        WidgetDefinition button = createWidget(id);
        button.uid = id;
        button.parentId = parentId;
        button.type = 8;
        button.tooltip = tooltip;
        button.countRanges = new int[]{1};
        button.itemIndexes = new int[]{index};
        button.actions = new int[][]{{5, 0, 0}};
    }

    /**
     * Creates a full-size 512 by 334 sprite widget whose hover sprite can differ from its base
     * sprite, with a single {5, 0, 0} action on the given item index.
     */
    public static void buildSpriteSlot(int id, int spriteIndex, int hoverIndex, int index, String sprite) {
        WidgetDefinition slot = createWidget(id);
        slot.uid = id;
        slot.parentId = id;
        slot.type = 5;
        slot.variant = 0;
        slot.optionType = 0;
        slot.width = 512;
        slot.height = 334;
        slot.targetId = -1;
        slot.countRanges = new int[]{1};
        slot.itemIndexes = new int[]{index};
        slot.actions = new int[][]{{5, 0, 0}};
        slot.baseSprite = getSprite(sprite, spriteIndex);
        slot.hoverSprite = getSprite(sprite, hoverIndex);
    }

    /**
     * Always creates a new widget in the published table, replacing any existing entry, and fills
     * in the defaults: type 0, 512 by 334 and no target. Callers then override what they need.
     */
    public static WidgetDefinition createWidget(int id) {
        WidgetDefinition[] widgets = WidgetDefinition.widgets;
        WidgetDefinition widget = new WidgetDefinition();
        widgets[id] = widget;
        widget.uid = id;
        widget.parentId = id;
        widget.type = 0;
        widget.variant = 0;
        widget.optionType = 0;
        widget.width = 512;
        widget.height = 334;
        widget.opacity = 0;
        widget.targetId = -1;
        return widget;
    }

    /**
     * Builds a shadowed text widget 11 pixels high with zero width; the text is stored in name and
     * label is left empty. fontIndex must be valid for the fonts array.
     */
    public static void buildTextWidget(int id, String text, Font[] fonts, int fontIndex, int color, boolean centered, int wrapWidth) {
        WidgetDefinition widget = createWidget(id);
        widget.parentId = id;
        widget.uid = id;
        widget.type = 4;
        widget.variant = 0;
        widget.width = 0;
        widget.height = 11;
        widget.optionType = 0;
        widget.opacity = 0;
        widget.targetId = -1;
        widget.centered = centered;
        widget.shadowed = true;
        widget.font = fonts[fontIndex];
        widget.fontIndex = fontIndex;
        widget.name = text;
        widget.label = "";
        widget.color = color;
        widget.hoverColor = 0;
        widget.mode = 0;
        widget.activeColor = 0;
        widget.wrapWidth = wrapWidth;
    }

    /**
     * A bank sprite button (see addSprite) whose target is always 420.
     */
    public static void addBankButton(WidgetDefinition[] widgets, int id, String sprite, String hoverSprite, int width, int height, String action, int variant) {
        WidgetDefinition button = addSprite(widgets, id, sprite, hoverSprite, width, height, 1.0F, 1.0F);
        button.actionName = action;
        button.variant = variant;
        button.targetId = 420;
    }

    /**
     * Builds a 35 by 25 container holding two stacked buttons at (0, 0): id, which carries the
     * action and targets altId, and altId, which is modal and has no action. Both send {5, config,
     * 0} on the same item index. Example from buildBank: tab 2 uses 20908 and 20910 inside 20909
     * with config 2253.
     */
    public static void addToggleButtons(WidgetDefinition[] widgets, int id, String action, int index, int config, int parentId, int altId) {
        WidgetDefinition parent = getOrCreate(widgets, parentId, 0, 35, 25);
        parent.childIds = new int[]{id, altId};
        parent.childXs = new int[]{0, 0};
        parent.childYs = new int[]{0, 0};
        // The first button uses sprites Misc/BUTTON_4 and _6, the second Misc/BUTTON_5 and _7.
        for (int i = 0; i < 2; i++) {
            WidgetDefinition button = addSprite(widgets, i == 0 ? id : altId, "Misc/BUTTON_" + (i + 4), "Misc/BUTTON_" + (i + 6), 35, 25, 1.0F,
                    1.0F);
            button.parentId = parentId;
            button.countRanges = new int[]{1};
            button.itemIndexes = new int[]{index};
            button.actions = new int[][]{{5, config, 0}};
            button.variant = i == 0 ? 5 : 0;
            button.actionName = i == 0 ? action : null;
            button.tooltip = i == 0 ? action : null;
            button.targetId = i == 0 ? altId : -1;
            button.modal = i != 0;
        }
    }

    /**
     * Gets or creates a type 5 widget, whose parent is therefore 5292, and gives it new sprite
     * objects built with the given scales; the widget's own scale multipliers are reset to 1.
     */
    public static WidgetDefinition addSprite(WidgetDefinition[] widgets, int id, String sprite, String hoverSprite, int width, int height, float scaleX, float scaleY) {
        WidgetDefinition widget = getOrCreate(widgets, id, 5, width, height);
        WidgetSprite base = widget.baseSprite = new WidgetSprite(sprite, scaleX, scaleY);
        // Without a hover sprite the same object serves as both base and hover sprite.
        widget.hoverSprite = hoverSprite != null ? new WidgetSprite(hoverSprite, scaleX, scaleY) : base;
        widget.spriteScaleY = 1.0F;
        widget.spriteScaleX = 1.0F;
        widget.hoverScaleY = 1.0F;
        widget.hoverScaleX = 1.0F;
        return widget;
    }

    /**
     * Maps tab 0..19 to 21020 + 2 * tab (tab 3 gives 21026) and anything else to -1.
     */
    public static int tabWidgetId(int tab) {
        if (tab >= 0 && tab < 20) {
            return tab * 2 + 21020;
        }
        return -1;
    }

    /**
     * Hit test for a slot whose box reaches 3 pixels left of and 4 above its origin and ends 31
     * pixels right and 32 below it, with those ends exclusive. For slotX 100, mouseX 97..130 is
     * inside.
     */
    public static boolean isWithinSlot(int slotX, int slotY, int mouseX, int mouseY) {
        return mouseX >= slotX - 3 && mouseY >= slotY - 4 && mouseX < slotX + 31 && mouseY < slotY + 32;
    }

    /**
     * Inverse of tabWidgetId that accepts both the tab and count ids: 21024 and 21025 both give 2;
     * other ids give -1.
     */
    public static int tabIndexOf(int id) {
        if (!isEvenSlotRow(id) && !isOddSlotRow(id)) {
            return -1;
        }
        return (id - 21020) / 2;
    }

    /**
     * Reuses an existing widget or creates one, then overwrites its id, type, size and synthetic
     * flag and sets the parent to 5292; all other fields of a reused widget are kept.
     */
    public static WidgetDefinition getOrCreate(WidgetDefinition[] widgets, int id, int type, int width, int height) {
        WidgetDefinition widget = widgets[id];
        if (widget == null) {
            widget = new WidgetDefinition();
            widgets[id] = widget;
        }
        widget.uid = id;
        widget.parentId = 5292;
        widget.type = type;
        widget.width = width;
        widget.height = height;
        widget.synthetic = true;
        return widget;
    }

    /**
     * Returns a cached model or builds one from the type selector. Null results are not cached, so
     * a model that is not ready is retried on the next call.
     */
    public static Model loadModel(int type, int id) {
        // The type occupies the low 8 bits; for example type 4 and id 995 give 995 * 256 + 4 =
        // 254724. The boxed Integer used for lookup equals the boxed int used for put.
        int key = (id << 8) + type;
        Integer cacheKey = key;
        ModelCache cache = modelCache;
        Model model = (Model) cache.get(cacheKey);
        if (model != null) {
            return model;
        }
        if (type == 1) {
            model = Model.load(id, false, true);
        } else if (type == 2) {
            model = NpcDefinition.forId(id).getHeadModel();
        } else if (type == 3) {
            // Type 3 ignores the id and builds the local player's head: the transform's head model
            // when one is set, otherwise a composite of the equipment parts. It yields null until
            // the appearance has loaded.
            Player player = Client.localPlayer;
            if (player.appearanceLoaded) {
                NpcDefinition transform = player.npcTransform;
                if (transform != null) {
                    model = transform.getHeadModel();
                } else {
                    boolean missing = false;
                    int[] equipment = player.equipment;
                    for (int i = 0; i < equipment.length; i++) {
                        int part = equipment[i];
                        // Equipment values 256..1023 index identity kits at value - 256 and values
                        // from 1024 up are item ids at value - 1024, so 1300 means item 276.
                        // Values below 256 are skipped. A single part whose model is not ready
                        // makes the whole result null.
                        if (part >= 256 && part < 1024 && !IdentityKit.kits[part - 256].isModelReady()) {
                            missing = true;
                        }
                        if (part >= 1024) {
                            part -= 1024;
                            if (!ItemDefinition.forId(part, true).isWornModelReady(player.gender)) {
                                missing = true;
                            }
                        }
                    }
                    // Kit body models are always added, but worn item models only when not null,
                    // so count can be lower than the equipment length.
                    if (!missing) {
                        Model[] parts = new Model[equipment.length];
                        int count = 0;
                        for (int i = 0; i < equipment.length; i++) {
                            int part = equipment[i];
                            if (part >= 256 && part < 1024) {
                                parts[count] = IdentityKit.kits[part - 256].getBodyModel();
                                count++;
                            }
                            if (part >= 1024) {
                                part -= 1024;
                                Model worn = ItemDefinition.forId(part, true).getWornModel(player.gender, -1);
                                if (worn != null) {
                                    parts[count] = worn;
                                    count++;
                                }
                            }
                        }
                        // The composite is recoloured with the player's colours before it is
                        // cached.
                        model = new Model(count, parts, false);
                        Client.recolor(model, player.colors, true);
                    } else {
                        model = null;
                    }
                }
            } else {
                model = null;
            }
        } else if (type == 4) {
            model = ItemDefinition.forId(id, true).getInventoryModel(50);
        } else if (type == 5) {
            model = null;
        }
        // Only non-null models are stored, under the primitive key, which autoboxes to the same
        // Integer value used for the lookup.
        if (model != null) {
            cache.put(key, model);
        }
        return model;
    }

    /**
     * Looks up a sprite in spriteCache, then in spriteStore, and otherwise loads it from the file
     * named name_index. It returns null if loading throws, leaving nothing cached so the next call
     * tries again.
     */
    public static WidgetSprite getSprite(String name, int index) {
        // Example: name Bank/BANK with index 13 uses key hash << 8 plus 13 and, if loaded, the
        // file Bank/BANK_13.
        long key = (TextHash.hash(name) << 8) + index;
        ConcurrentHashMap<Long, WidgetSprite> cache = spriteCache;
        WidgetSprite sprite = cache.get(key);
        if (sprite != null) {
            return sprite;
        }
        ObjectCache store = spriteStore;
        if (store != null) {
            WidgetSprite stored = (WidgetSprite) store.get(key);
            if (stored != null) {
                cache.put(key, stored);
                return stored;
            }
        }
        try {
            String path = name + "_" + index;
            // The skills/ folder has no underscore before the index, so skills/ with index 5 loads
            // skills/5.
            String file = name.equals("skills/") ? name + index : path;
            WidgetSprite loaded = new WidgetSprite(file, 1.0F, 1.0F);
            ObjectCache currentStore = spriteStore;
            if (currentStore != null) {
                currentStore.put(loaded, key);
            }
            cache.put(key, loaded);
            // Magenta (255, 0, 255) becomes transparent; this is applied to the object already
            // placed in both caches, so later lookups get the transparent version.
            loaded.setTransparent(255, 0, 255);
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds or refreshes the 28-child bank layout 5292 in the given array and finishes with
     * initBank, which anchors it to the 527-high frame.
     */
    public static void buildBank(WidgetDefinition[] widgets) {
        WidgetDefinition bank = getOrCreate(widgets, 5292, 0, 512, 527);
        int[] children = bank.childIds;
        // A bank that already has its 28 children and tab strip is only re-laid out.
        if (children != null && children.length == 28 && widgets[21019] != null) {
            initBank(widgets, true);
            return;
        }
        bank.customLayout = true;
        bank.layoutMode = 1;
        bank.locked = true;
        // The child order must match initBank's index rules: for example index 5 (21001) and index
        // 7 (21009) are the rows placed 122 above the bottom, and index 27 is the tab strip.
        bank.childIds = new int[]{5293, 5383, 5385, 5384, 21000, 21001, 21008, 21009, 20901, 20903, 20905, 20907, 20909, 20911,
                20913, 20915, 20917, 20919, 21004, 20921, 37451, 21012, 37455, 21016, 37456, 37453, 37454, 21019};
        bank.childXs = new int[]{0, 157, -17, 463, 8, -7, 45, 30, 93, 110, 129, 146, 165, 182, 201, 218, 237, 254, 284, 321,
                324, 369, 372, 406, 409, 443, 446, 4};
        bank.childYs = new int[]{0, 4, 61, 3, 272, 212, 272, 212, 272, 277, 272, 277, 272, 277, 272, 277, 272, 277, 272, 272,
                272, 272, 275, 272, 275, 272, 275, 21};
        // The background is 487 wide and as tall as the bank, which getOrCreate has just set to
        // 527; its path is built by StringUtil.concat from the prefix and 25.
        addSprite(widgets, 5293, StringUtil.concat("Bank/BANK_", 25), null, 487, bank.height, 1.0F, 1.0F);
        addBankButton(widgets, 5384, "Bank/BANK_1", "Bank/BANK_2", 20, 20, "Close", 3);
        addBankButton(widgets, 5294, "Bank/BANK_3", "Bank/BANK_4", 35, 25, "Bank PIN", 1);
        widgets[5294].tooltip = "Set or change bank pin";
        // The title widget is created as text only when missing, so an existing title keeps its
        // text and font.
        if (widgets[5383] == null) {
            getOrCreate(widgets, 5383, 4, 0, 0);
        }
        WidgetDefinition title = widgets[5383];
        title.color = 13408512;
        title.centered = true;
        getOrCreate(widgets, 21000, 5, 35, 25).actionName = "Item insert mode";
        getOrCreate(widgets, 21008, 5, 35, 25).actionName = "Withdraw noted items";
        WidgetDefinition insertLabel = widgets[21003];
        if (insertLabel != null) {
            insertLabel.name = "Item insert mode";
        }
        WidgetDefinition notedLabel = widgets[21011];
        if (notedLabel != null) {
            notedLabel.name = "Withdraw noted items";
        }
        // For each withdraw amount i the ids step by 4: the buttons are 20900 + 4i and 20902 + 4i
        // inside container 20901 + 4i, and the label is 20903 + 4i. These containers and labels
        // are the interleaved 20901..20919 children of the bank.
        for (int i = 0; i < 5; i++) {
            int offset = i * 4;
            int buttonId = offset + 20900;
            addToggleButtons(widgets, buttonId, "Withdraw " + (new String[]{"1", "5", "10", "X", "All"})[i], i, 2253, offset + 20901, offset + 20902);
            WidgetDefinition amountLabel = getOrCreate(widgets, offset + 20903, 4, 0, 0);
            amountLabel.name = (new String[]{"1", " 5 ", " 10 ", "X", "All"})[i];
            // The label takes the title's font first, then fonts[1] when the font set has at least
            // two entries.
            amountLabel.font = widgets[5383].font;
            amountLabel.fontIndex = 1;
            Font[] fonts = WidgetDefinition.fonts;
            if (fonts != null && fonts.length > 1) {
                amountLabel.font = fonts[1];
            }
            amountLabel.color = 16750592;
            amountLabel.centered = true;
            amountLabel.shadowed = true;
            // Only the X amount (i == 3) gets a Set amount option.
            if (i == 3) {
                widgets[buttonId].options = new String[]{"Set amount"};
            }
        }
        addBankButton(widgets, 21004, "Bank/BANK_13", "Bank/BANK_14", 35, 25, "Find item", 1);
        // The placeholder toggle uses the same pattern: buttons 37452 and 20922 inside container
        // 20921 with config 2200.
        addToggleButtons(widgets, 37452, "Show placeholders", 1, 2200, 20921, 20922);
        addSprite(widgets, 37451, "Bank/BANK_34", null, 29, 24, 0.375F, 0.375F);
        int[] buttonIds = {21012, 21016, 37453};
        int[] iconIds = {37455, 37456, 37454};
        int[] iconSprites = {30, 29, 28};
        String[] tooltips = {"Bank inventory", "Bank equipped items", "Bank familiar items"};
        for (int i = 0; i < 3; i++) {
            addBankButton(widgets, buttonIds[i], "GE/hover_0", "GE/hover_1", 35, 25, tooltips[i], 1);
            addSprite(widgets, iconIds[i], "Bank/BANK_" + iconSprites[i], null, 29, 24, 1.0F, 1.0F);
        }
        // The tab strip holds 20 tab and count pairs in 40 child slots and scrolls horizontally
        // over 681 pixels.
        WidgetDefinition tabs = getOrCreate(widgets, 21019, 0, 476, 35);
        tabs.parentId = 5292;
        tabs.childIds = new int[40];
        tabs.childXs = new int[40];
        tabs.childYs = new int[40];
        tabs.scrollLimit = 0;
        tabs.scrollWidth = 681;
        // 727.27277 rounds to 727, so the scale is 0.727 and the tab sprite's x scale becomes
        // about 0.7997.
        float tabScale = Math.round(727.27277F) / 1000.0F;
        for (int i = 0; i < 20; i++) {
            int tabId = tabWidgetId(i);
            int countBase = tabWidgetId(i);
            int countId = countBase < 0 ? -1 : countBase + 1;
            String tabName = i == 0 ? "All bank tabs" : StringUtil.concat("Bank tab ", i);
            WidgetDefinition tab = addSprite(widgets, tabId, "Bank/BANK_31", "Bank/BANK_32", 34, 36, tabScale * 1.1F, 0.83F);
            tab.tooltip = tabName;
            tab.actionName = tabName;
            tab.variant = 1;
            tab.countRanges = new int[]{1};
            tab.itemIndexes = new int[]{i};
            tab.actions = new int[][]{{5, 1200, 0}};
            tab.interactive = true;
            tab.enabled = true;
            tab.options = new String[]{"Make placeholder", "Remove placeholder"};
            // Each count widget is a 1 by 1 slot grid; its slot arrays are only created when
            // absent, so existing contents survive a rebuild.
            WidgetDefinition count = getOrCreate(widgets, countId, 2, 1, 1);
            count.variant = 0;
            count.interactive = true;
            count.filled = false;
            count.itemScale = 0.9F;
            if (count.slotIndexes == null) {
                count.slotIndexes = new int[]{-1};
                count.slotOrder = new int[]{0};
            }
            int[] ids = tabs.childIds;
            int slot = i * 2;
            ids[slot] = tabId;
            int next = slot + 1;
            ids[next] = countId;
            int[] xs = tabs.childXs;
            // Tab i sits at x = 34i and its count 3 pixels to the right at y 4; for example tab 5
            // is at 170 and its count at 173.
            xs[next] = (xs[slot] = i * 34) + 3;
            tabs.childYs[next] = 4;
        }
        // The scroll area is bank.height - 126 = 401 high, and the inventory grid 5382 becomes its
        // child at (47, 0) only when it has no children yet.
        WidgetDefinition scroll = getOrCreate(widgets, 5385, 0, 480, bank.height - 126);
        scroll.scrollContainer = true;
        if (scroll.childIds == null) {
            scroll.childIds = new int[]{5382};
            scroll.childXs = new int[]{47};
            scroll.childYs = new int[]{0};
        }
        // The inventory is a 10 by 400 slot grid with cellWidth 12; its eight options are replaced
        // on every build.
        WidgetDefinition inventory = getOrCreate(widgets, 5382, 2, 10, 400);
        inventory.cellWidth = 12;
        inventory.optionType = -1;
        inventory.options = new String[]{"Withdraw 1", "Withdraw 5", "Withdraw 10", "Withdraw 20", "Withdraw All", "Withdraw X",
                "Withdraw All but one", "Placeholder"};
        inventory.interactive = true;
        // Existing slot arrays are kept, and the flags array is reallocated, zero-filled, only
        // when it is missing or its length differs from slotIndexes.
        int[] items = inventory.slotIndexes;
        if (items == null) {
            inventory.slotIndexes = new int[1];
            inventory.slotOrder = new int[1];
            inventory.slotFlags = new int[1];
        } else {
            int[] flags = inventory.slotFlags;
            if (flags == null || flags.length != items.length) {
                inventory.slotFlags = new int[items.length];
            }
        }
        // All 20 tabs start available. By now bank 5292 has 28 children and 21019 exists, so
        // initBank applies the 527-high layout.
        updateTabAvailability(widgets, 20);
        initBank(widgets, true);
    }

    /**
     * Turns the two decoded copies into label 37520 and checkbox 37521 under the settings widget
     * 37667, registers them and places them through insertXpRow. The checkbox sends config 2260.
     */
    public static void addCoinDropsRow(WidgetDefinition[] widgets, WidgetDefinition label, WidgetDefinition checkbox) {
        label.contentId = 37520;
        label.uid = 37520;
        checkbox.contentId = 37521;
        checkbox.uid = 37521;
        checkbox.parentId = 37667;
        label.parentId = 37667;
        label.name = "Coin drops";
        checkbox.actionName = "Coin drops";
        checkbox.tooltip = "Show animated coin gains and spending\nat your coin pouch.";
        label.tooltip = "Show animated coin gains and spending\nat your coin pouch.";
        checkbox.countRanges = new int[]{1};
        checkbox.itemIndexes = new int[]{1};
        checkbox.actions = new int[][]{{5, 2260, 0}};
        // The checkbox look, both sprites and all four scales, is taken from the 35014 template,
        // which must exist.
        WidgetDefinition template = widgets[35014];
        checkbox.baseSprite = template.baseSprite;
        checkbox.hoverSprite = template.hoverSprite;
        checkbox.spriteScaleX = template.spriteScaleX;
        checkbox.spriteScaleY = template.spriteScaleY;
        checkbox.hoverScaleX = template.hoverScaleX;
        checkbox.hoverScaleY = template.hoverScaleY;
        widgets[label.uid] = label;
        widgets[37521] = checkbox;
        insertXpRow(widgets);
    }

    /**
     * Relabels the duel rule controls 669 and 670 and the description 8278 for summoning, but only
     * after checking ids, parents, types, variants, targets and the exact toggle action. Any
     * mismatch throws IllegalStateException.
     */
    public static void patchDuelSummoning(WidgetDefinition[] widgets) {
        WidgetDefinition rules = widgets[6575];
        WidgetDefinition label = widgets[669];
        WidgetDefinition toggle = widgets[670];
        WidgetDefinition description = widgets[8278];
        if (rules != null && rules.childIds != null && label != null && toggle != null && description != null && description.parentId == 6575 && description.type == 4
                && label.targetId == 8277 && toggle.targetId == 8277) {
            WidgetDefinition descriptionPanel = widgets[8277];
            if (descriptionPanel != null && Arrays.equals(descriptionPanel.childIds, new int[]{8278}) && label.parentId == 6575 && toggle.parentId == 6575 && label.type == 4
                    && toggle.type == 5 && label.variant == 1 && toggle.variant == 1) {
                int[][] toggleActions = toggle.actions;
                if (Arrays.deepEquals(toggleActions, new int[][]{{13, 286, 12, 0}})) {
                    boolean hasLabel = false;
                    boolean hasToggle = false;
                    // Both controls must also be mounted as children of 6575; the matching fields
                    // alone are not enough.
                    for (int child : rules.childIds) {
                        if (child == 669) {
                            hasLabel = true;
                        }
                        if (child == 670) {
                            hasToggle = true;
                        }
                    }
                    if (!hasLabel || !hasToggle) {
                        throw new IllegalStateException("Native duel Summoning controls are unmounted");
                    }
                    toggle.actionName = "Enable Summoning";
                    label.actionName = "Enable Summoning";
                    label.name = "Enable Summoning";
                    description.name = "When enabled, both players may use summoned familiars.";
                    return;
                }
            }
        }
        // Reached when any check on the outer two levels fails.
        throw new IllegalStateException("Native duel Summoning rule changed");
    }

    /**
     * Prepares one harvest-preview pair. Row 0..2 gives label 37528 + 2*row and checkbox 37529 +
     * 2*row with config 2264 + row; row 1, for example, is Mining preview with 37530, 37531 and
     * 2265. insertHarvestRows positions the rows later.
     */
    public static void addHarvestRow(WidgetDefinition[] widgets, int row, WidgetDefinition label, WidgetDefinition checkbox) {
        if (row < 0 || row > 2) {
            throw new IllegalArgumentException("harvest settings row");
        }
        int offset = row * 2;
        label.uid = label.contentId = 37528 + offset;
        int checkboxId = offset + 37529;
        checkbox.contentId = checkboxId;
        checkbox.uid = checkboxId;
        int labelId = label.uid;
        // Both target slots must be empty, so calling this twice on the same array throws.
        if (widgets[labelId] != null || widgets[checkboxId] != null) {
            throw new IllegalStateException("Harvest settings widget collision");
        }
        checkbox.parentId = 37667;
        label.parentId = 37667;
        label.name = checkbox.actionName = (new String[]{"Woodcutting preview", "Mining preview", "Fishing preview"})[row];
        checkbox.tooltip = "Preview produce when hovering. Hold Ctrl for details.\nOn touch, long-press a resource to see its preview.";
        label.tooltip = "Preview produce when hovering. Hold Ctrl for details.\nOn touch, long-press a resource to see its preview.";
        checkbox.countRanges = new int[]{1};
        checkbox.itemIndexes = new int[]{1};
        checkbox.actions = new int[][]{{5, row + 2264, 0}};
        WidgetDefinition template = widgets[35014];
        checkbox.baseSprite = template.baseSprite;
        checkbox.hoverSprite = template.hoverSprite;
        checkbox.spriteScaleX = template.spriteScaleX;
        checkbox.spriteScaleY = template.spriteScaleY;
        checkbox.hoverScaleX = template.hoverScaleX;
        checkbox.hoverScaleY = template.hoverScaleY;
        widgets[labelId] = label;
        widgets[checkboxId] = checkbox;
    }

    /**
     * Prepares one cross-world pair: row 0..2 gives label 37522 + 2*row and checkbox 37523 + 2*row
     * with config 2261 + row. insertChatRows positions the rows later.
     */
    public static void addCrossWorldRow(WidgetDefinition[] widgets, int row, WidgetDefinition label, WidgetDefinition checkbox) {
        if (row < 0 || row > 2) {
            throw new IllegalArgumentException("presence settings row");
        }
        int offset = row * 2;
        label.uid = label.contentId = 37522 + offset;
        int checkboxId = offset + 37523;
        checkbox.contentId = checkboxId;
        checkbox.uid = checkboxId;
        int labelId = label.uid;
        if (widgets[labelId] != null || widgets[checkboxId] != null) {
            throw new IllegalStateException("Cross-world settings widget collision");
        }
        checkbox.parentId = 37667;
        label.parentId = 37667;
        String[] names = {"Cross-world players", "Cross-world chat", "Cross-world overhead"};
        String[] tips = {"Show nearby players from other worlds\nas transparent ghosts in public areas.",
                "Receive nearby public speech from other\nworlds in chat and above ghost players.",
                "Show cross-world speech above ghosts.\nRequires cross-world players and chat."};
        label.name = checkbox.actionName = names[row];
        label.tooltip = checkbox.tooltip = tips[row];
        checkbox.countRanges = new int[]{1};
        checkbox.itemIndexes = new int[]{1};
        // For example row 2 gives label 37526, checkbox 37527 and action {5, 2263, 0}.
        checkbox.actions = new int[][]{{5, row + 2261, 0}};
        WidgetDefinition template = widgets[35014];
        checkbox.baseSprite = template.baseSprite;
        checkbox.hoverSprite = template.hoverSprite;
        checkbox.spriteScaleX = template.spriteScaleX;
        checkbox.spriteScaleY = template.spriteScaleY;
        checkbox.hoverScaleX = template.hoverScaleX;
        checkbox.hoverScaleY = template.hoverScaleY;
        widgets[labelId] = label;
        widgets[checkboxId] = checkbox;
    }

    /**
     * Reserves slot 65530 for a five-slot type 2 widget marked dataOnly, with zero-filled item and
     * order arrays; it throws if the slot is already taken.
     */
    public static void addRunePouchWidget(WidgetDefinition[] widgets) {
        if (widgets[65530] != null) {
            throw new IllegalStateException("Rune pouch resource widget slot is occupied");
        }
        WidgetDefinition pouch = new WidgetDefinition();
        pouch.uid = 65530;
        pouch.parentId = 65530;
        pouch.type = 2;
        pouch.width = 5;
        pouch.height = 1;
        pouch.dataOnly = true;
        pouch.slotIndexes = new int[5];
        pouch.slotOrder = new int[5];
        widgets[65530] = pouch;
    }

    /**
     * Adds the summoning protection prayer 58480 and its icon 58481 to the prayer book 5608. It
     * first checks that the book has exactly 62 children and that template 5621 matches an exact
     * shape, and throws IllegalStateException on any mismatch.
     */
    public static void addSummoningPrayer(WidgetDefinition[] widgets) {
        WidgetDefinition prayers = widgets[5608];
        WidgetDefinition template = widgets[5621];
        if (prayers != null && template != null && prayers.uid == 5608 && prayers.parentId == 5608 && prayers.type == 0) {
            int[] ids = prayers.childIds;
            if (ids != null) {
                int[] xs = prayers.childXs;
                if (xs != null) {
                    int[] ys = prayers.childYs;
                    if (ys != null && ids.length == 62 && ids.length == xs.length && ids.length == ys.length
                            && template.uid == 5621 && template.parentId == 5608 && template.type == 5 && template.variant == 4 && template.width == 34
                            && template.height == 34 && template.baseSprite == null && template.hoverSprite != null && Arrays.equals(template.countRanges, new int[]{1})
                            && Arrays.equals(template.itemIndexes, new int[]{1}) && Arrays.deepEquals(template.actions, new int[][]{{5, 95, 0}})) {
                        // The collision check runs before any widget is changed.
                        if (widgets[58480] != null || widgets[58481] != null) {
                            throw new IllegalStateException("Summoning prayer widget collision");
                        }
                        int[] familiarTargets = {58307, 58319};
                        int i = 0;
                        // Each familiar target must have variant 2 and flags 2 or 10 and is left
                        // at 10. If the second target fails, the first has already been set.
                        while (i < 2) {
                            WidgetDefinition target = widgets[familiarTargets[i]];
                            if (target != null && target.variant == 2) {
                                int flags = target.targetFlags;
                                if (flags == 2 || flags == 10) {
                                    target.targetFlags = 10;
                                    i++;
                                    continue;
                                }
                            }
                            throw new IllegalStateException("Native familiar targeting widget changed");
                        }
                        WidgetDefinition prayer = new WidgetDefinition();
                        prayer.uid = 58480;
                        prayer.parentId = 5608;
                        prayer.type = 5;
                        prayer.variant = 1;
                        prayer.height = 34;
                        prayer.width = 34;
                        prayer.targetId = -1;
                        prayer.mode = 1;
                        prayer.actionName = "Activate @lre@Protect from Summoning";
                        prayer.tooltip = "Protect from Summoning (Prayer 35)\nProtects against familiar right-click abilities and\nreduces special move damage by 40%.\nCan be used with ordinary protection prayers.";
                        // The template check requires a null base sprite, so the prayer copies
                        // only a non-null hover sprite.
                        prayer.baseSprite = template.baseSprite;
                        prayer.hoverSprite = template.hoverSprite;
                        prayer.countRanges = new int[]{1};
                        prayer.itemIndexes = new int[]{1};
                        prayer.actions = new int[][]{{5, 613, 0}};
                        WidgetDefinition icon = new WidgetDefinition();
                        icon.uid = 58481;
                        icon.parentId = 5608;
                        icon.type = 5;
                        icon.width = 30;
                        icon.height = 34;
                        icon.targetId = -1;
                        icon.baseSprite = new WidgetSprite("Summoning/PROTECT_OFF");
                        icon.hoverSprite = new WidgetSprite("Summoning/PROTECT_ON");
                        icon.countRanges = new int[]{3};
                        icon.itemIndexes = new int[]{34};
                        icon.actions = new int[][]{{2, 5, 0}};
                        widgets[prayer.uid] = prayer;
                        widgets[icon.uid] = icon;
                        int[] oldIds = prayers.childIds;
                        int oldLen = oldIds.length;
                        int newLen = oldLen + 2;
                        prayers.childIds = Arrays.copyOf(oldIds, newLen);
                        prayers.childXs = Arrays.copyOf(prayers.childXs, newLen);
                        prayers.childYs = Arrays.copyOf(prayers.childYs, newLen);
                        // Both new children are appended at y 220, at x 152 and 154.
                        prayers.setRow(oldLen, prayer.uid, 152, 220);
                        prayers.setRow(oldLen + 1, icon.uid, 154, 220);
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("Native prayer toggle contract changed");
    }

    /**
     * Repositions the world-switcher children and sets up the player counter and two quick-switch
     * buttons. It does nothing if any of 41000, 41018, 41014 or 41030 is missing, but assumes
     * 41015 and 41016 exist.
     */
    public static void patchWorldSwitcher(WidgetDefinition[] widgets) {
        WidgetDefinition panel = widgets[41000];
        WidgetDefinition counter = widgets[41018];
        WidgetDefinition list = widgets[41014];
        WidgetDefinition fontSource = widgets[41030];
        if (panel != null && counter != null && list != null && fontSource != null) {
            for (int i = 0; i < panel.childIds.length; i++) {
                int child = panel.childIds[i];
                int[] ys = panel.childYs;
                // Every child at y 25 moves to 39; the specific cases below then override this for
                // 41014 (y 41) and 40999 (148, 19).
                if (ys[i] == 25) {
                    ys[i] = 39;
                }
                if (child == 41014) {
                    ys[i] = 41;
                }
                if (child == 40999) {
                    panel.childXs[i] = 148;
                    ys[i] = 19;
                }
            }
            list.height = 161;
            counter.font = fontSource.font;
            counter.fontIndex = fontSource.fontIndex;
            counter.width = 82;
            counter.height = 28;
            counter.name = "W1: --\\nTotal: --";
            counter.tooltip = "Players in this world and across all five worlds.";
            int[] switchButtons = {41015, 41016};
            for (int i = 0; i < 2; i++) {
                WidgetDefinition button = widgets[switchButtons[i]];
                button.variant = 1;
                button.actionName = "Switch world";
                button.tooltip = "Quick world switch";
            }
        }
    }

    /**
     * Swaps two slots across the parallel slot arrays. slotIndexes and slotOrder are always
     * swapped and must contain both positions; slotFlags is swapped only when it exists and holds
     * both.
     */
    public final void swapItems(int from, int to) {
        int[] ids = this.slotIndexes;
        int id = ids[from];
        ids[from] = ids[to];
        ids[to] = id;
        int[] amounts = slotOrder;
        int amount = amounts[from];
        amounts[from] = amounts[to];
        amounts[to] = amount;
        int[] flags = slotFlags;
        if (flags != null && from < flags.length && to < flags.length) {
            int flag = flags[from];
            flags[from] = flags[to];
            flags[to] = flag;
        }
    }

    /**
     * Writes one child row; all three arrays must already have a slot at index.
     */
    public final void setRow(int index, int childId, int x, int y) {
        childIds[index] = childId;
        childXs[index] = x;
        childYs[index] = y;
    }

    /**
     * Returns the chosen model posed by up to two frames. With a single frame it prefers a baked
     * copy; otherwise it builds an animated copy, applying the idle frame before the main frame,
     * then lights it. Returns null when loadModel has no model.
     */
    public final Model buildModel(int frame, int idleFrame, int animationId, int startTick, int tickOffset, boolean active) {
        Model model;
        if (active) {
            model = loadModel(activeModelType, activeModelId);
        } else {
            model = loadModel(modelType, modelId);
        }
        if (model == null) {
            return null;
        }
        // With no frames and no vertex skins the cached instance itself is returned, shared with
        // every other caller.
        if (idleFrame == -1 && frame == -1 && model.vertexSkins == null) {
            model.transformed = false;
            return model;
        }
        // A baked copy is only possible when exactly one frame is requested.
        int bakedFrame;
        // A baked frame is chosen only when exactly one of the two frames is set; two frames, or
        // none, fall back to the animated copy.
        if (idleFrame != -1 && frame == -1) {
            bakedFrame = idleFrame;
        } else if (frame != -1 && idleFrame == -1) {
            bakedFrame = frame;
        } else {
            bakedFrame = -1;
        }
        if (bakedFrame != -1 && AnimationBaker.supports(model, bakedFrame, -1, null)) {
            if (model.vertexNormals == null) {
                model.light(84, 1000, -90, -580, -90, true);
            }
            // Bounds are recalculated when either is non-positive, and then copied onto the baked
            // copy.
            if (model.boundsHeight <= 0 || model.boundsRadius <= 0) {
                model.calculateBounds(-1);
            }
            Model baked = Model.bakedCopy(model);
            if (baked != null) {
                baked.applyBakedFrame(model, System.identityHashCode(model), bakedFrame, animationId, startTick, tickOffset, null);
                baked.boundsHeight = model.boundsHeight;
                baked.boundsRadius = model.boundsRadius;
                return baked;
            }
        }
        // The copy's flags are the AND of FrameSet.flags for both frames.
        Model animated = new Model(false, false, FrameSet.flags(idleFrame) & FrameSet.flags(frame), model);
        if (idleFrame != -1 || frame != -1) {
            animated.prepareSkeleton();
        }
        // The idle frame is applied first and the main frame on top of it.
        if (idleFrame != -1) {
            animated.applyFrame(idleFrame, false);
        }
        if (frame != -1) {
            animated.applyFrame(frame, false);
        }
        // This second attempt can only apply when bakedCopy returned null above, since a
        // successful baked copy has already been returned.
        if (bakedFrame != -1 && AnimationBaker.supports(model, bakedFrame, -1, null)) {
            if (model.vertexNormals == null) {
                model.light(84, 1000, -90, -580, -90, true);
            }
            animated.applyBakedFrame(model, System.identityHashCode(model), bakedFrame, animationId, startTick, tickOffset, null);
        }
        // The animated result is always lit, whether or not a baked frame was applied to it.
        animated.light(84, 1000, -90, -580, -90, true);
        return animated;
    }

    /**
     * Returns the unanimated model with no frames and tick values 0, for the active or inactive
     * model pair.
     */
    public final Model getModel(boolean active) {
        return buildModel(-1, -1, -1, 0, 0, active);
    }
}
