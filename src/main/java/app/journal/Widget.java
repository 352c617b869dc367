/*
 * Builds and patches the client's interface widget tree. Each Widget is one node holding layout,
 * content and input state, while static members hold the global widget array, the sprite and model
 * caches, and the color picker's HSB state. bootWidgets loads resources concurrently and adapts
 * them into a fresh 65,535-slot array. It then runs the build and patch methods below in a fixed
 * order and only at the end publishes the array to `widgets`. Builders address widgets by fixed
 * ids and throw IllegalStateException when a slot is taken or an expected child is absent. Layout
 * helpers edit a parent's parallel child arrays, growing them and shifting existing rows to make
 * room. loadModel and getAnimatedModel turn a widget's model fields into lit, cached models.
 */
package app.journal;

import com.alrevia.obmedex.client.model.definition.IdentityKit2;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import com.alrevia.obmedex.client.model.definition.NpcDefinition;
import com.alrevia.obmedex.client.model.entity.NPC;
import com.alrevia.obmedex.client.model.entity.Player;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainVertex;

import animation.AnimationCache;
import app.base.BuildListener;
import app.base.DeviceKeyUtil;
import app.base.DeviceVault;
import app.base.StringUtil;
import app.game.RandomCache;
import app.journal.MarkerState;
import app.launcher.SpriteRegistry;
import app.loader.HashTable;
import app.loader.SpriteBase;
import app.mesh.BakedAnimationCache;
import gfx.buffer.WidgetArchive;
import app.responsive.FontBindingMapper;
import app.responsive.FontSidecar;
import app.responsive.PostLinkRuntime;
import app.responsive.ResponsiveLayouts;
import obmedex.widget.ResponsiveLayout;
import app.responsive.SidecarSupplier;
import app.responsive.SkillcapeConfig;
import app.responsive.SpriteBindings;
import app.responsive.TextBinding;
import app.runtime2.SeasonHelper;
import app.sprite.WidgetSprite;
import color.ColorConversion;
import app.loop.SoftwareCanvas;
import render.text.Font;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

/**
 * Instances are plain mutable nodes with public fields. A parent refers to its children by id
 * through the parallel arrays childIdList, childX and childY, and every helper here keeps those three
 * arrays the same length.
 */
public final class Widget {

    /**
     * Set by updateSelectedHex whenever a typed hex string is present (non-null). While it is
     * true, updateColorHex leaves the hex textbox text alone so the user's partial input is not
     * overwritten.
     */
    public static boolean hexInputActive;
    public static int focusIndex;
    /**
     * The live array indexed by widget id. bootWidgets replaces it in one assignment only after
     * every builder has succeeded, so builders that run during boot work on the local array passed
     * to them rather than on this field.
     */
    public static Widget[] widgets;
    /**
     * Second-level sprite store that loadSprite checks after spriteCache. It may be null, in which
     * case only spriteCache is used.
     */
    public static HashTable spriteStore;
    /**
     * Assigned first thing in bootWidgets. buildBankPanel uses fonts[1] only when the array has
     * more than one entry, and buildCheckItemPanel indexes it directly.
     */
    public static Font[] fonts;
    /**
     * The JournalStatus values accepted by ChatIconFilter, in enum order. Index t owns the four
     * grid widget ids 64420 + 4t through 64423 + 4t, so this array's length sizes both the grid's
     * child arrays and its scroll height.
     */
    public static final JournalStatus[] chatIcons = (JournalStatus[]) Arrays.stream(JournalStatus.values())
        .filter(new WorkerPredicate(0))
        .toArray(JournalStatus[]::new);
    public static final int[][] levelSizes = { { 7, 9, 2 }, { 10, 7, 2 }, { 14, 7, 2 }, { 17, 9, 2 }, { 12, 14, 4 } };
    /**
     * Index i is shown by widget 49416 + i and is positioned through child slot i of widget 49600,
     * so this order must match the order of those children.
     */
    public static final String[] travelNames = { "Edgeville", "Grand Exchange", "Draynor Village", "Rimmington", "Varrock", "Rellekka", "Lumbridge", "Falador", "Port Sarim", "Ardougne", "Catherby", "Yanille", "Seers' Village", "Burthorpe", "Taverley", "Al Kharid", "Camelot", "Barbarian Village", "Canifis", "Karamja", "Brimhaven", "Shilo Village", "Neitiznot", "Jatizso", "Miscellania", "Etceteria", "Pollnivneach", "Bedabin Camp", "Menaphos", "Nardah", "Port Phasmatys", "Mort'ton", "Tree Gnome Stronghold", "Tree Gnome Village", "Entrana", "Castle Wars", "Void Knight Outpost", "Duel Arena", "Barbarian Outpost", "Keldagrim", "Landman" };
    /**
     * First-level cache for loadSprite, keyed by the same joint key described there. It is a
     * ConcurrentHashMap, and a hit here skips both spriteStore and sprite construction.
     */
    public static final ConcurrentHashMap<Long, WidgetSprite> spriteCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the Widget instance itself. It only holds results for the unanimated case of
     * getAnimatedModel, stored together with the base model they were built from.
     */
    public static final RandomCache animatedModelCache = new RandomCache(50);
    /**
     * Current picker hue, saturation and brightness, each used as a 0..1 fraction. They are set by
     * setHslState at boot and by applyHslPreview when the preview changes.
     */
    public static float hue = 0.5F;
    public static float saturation = 1.0F;
    public static float brightness = 0.5F;
    /**
     * beamTiers and beamColors are parallel. Tier i's label row takes beamColors[i] as its text
     * color, and that tier's option buttons run config script 2289 + i.
     */
    public static final String[] beamTiers = { "White", "Green", "Blue" };
    public static final int[] beamColors = { 16777215, 6674080, 7388159 };
    /**
     * Option index j becomes the button's compare value. Index 0 is the off option and index 5 is
     * the custom option, which also gets the wider 91 px button instead of 46 px.
     */
    public static final String[] beamMinValues = { "Off", "25K", "50K", "90K", "250K", "Custom" };
    /**
     * The first four entries are tile and movement targets and the last four are entity targets.
     * The index decides the row ids, the color swatch id through getSwatchWidgetId, and the config
     * script (2270 + i for the first four, 2280 + i for the rest).
     */
    public static final String[] outlineTargetNames = { "Hover tile", "Walk tile", "Marked tiles", "Click markers",
        "Player outlines", "NPC outlines", "Object outlines", "Ground item outlines" };
    /**
     * Parallel to outlineTargetNames. Entry i becomes the tooltip of both the checkbox row and the
     * text label for target i.
     */
    public static final String[] outlineTargetTooltips = {
        "Outline the tile under the mouse on desktop.",
        "Outline the destination tile while walking.",
        "Show tiles you marked through the scene menu.",
        "Show cursor crosses and NPC and player click highlights.",
        "Show saved player outlines while Entity outlines is enabled.",
        "Show saved NPC outlines while Entity outlines is enabled.",
        "Show saved object outlines while Entity outlines is enabled.",
        "Show saved ground item outlines while Entity outlines is enabled." };
    /**
     * rgbLabels and rgbNames are parallel and index the red, green and blue channels.
     * updateColorHex prints the label followed by the channel value it extracts with a shift of 16
     * - 8i.
     */
    public static final String[] rgbLabels = { "R", "G", "B" };
    public static final String[] rgbNames = { "red", "green", "blue" };
    /**
     * colorNames and swatchColors are parallel. They give the six preset swatches 37590 + i in the
     * picker and their "Use ..." action text.
     */
    public static final String[] colorNames = { "White", "Gold", "Red", "Mint", "Sky", "Violet" };
    public static final int[] swatchColors = { 16777215, 16762186, 16737369, 6873771, 6015231, 12162303 };
    /**
     * Seven gradient stops whose first and last entries are equal. drawColorPicker draws six
     * segments between neighbouring stops, so the bar wraps back to its starting color.
     */
    public static final int[] hueColors = {
        0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
        0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };
    /**
     * Index of the outline target whose color is being edited, or -1 when none is.
     * refreshSwatches, updateSelectedHex and layoutTabPanel only act on the picker when this is at
     * least 0.
     */
    public static int selectedColor = -1;
    /**
     * loadModel's cache, keyed by (id << 8) + type. Only non-null models are stored, so failed
     * loads are retried on the next call.
     */
    public static final RandomCache modelCache = new RandomCache(50);

    public String[] actions;
    public int textAlign;
    public int layoutMode;
    /**
     * Every builder in this file pairs a scripts entry with exactly one conditionTypes and one
     * conditionValues element. For example, a toggle row gets { { 5, config, 0 } } with type 1 and
     * value 1.
     */
    public int[][] scripts;
    /**
     * childIdList, childX and childY are parallel. Index i holds a child's id and its offset inside
     * this widget, and setChild, setChildSlot and growChildArrays all write the three arrays
     * together.
     */
    public int[] childIdList;
    public int contentId;
    public String secondaryText;
    public int[] childX;
    public boolean customLayout;
    public int hoverWidgetId;
    public boolean refreshed;
    public boolean inverted;
    public Font font;
    public int itemSpacingX;
    public int itemSpacingY;
    public int color;
    public int[] conditionTypes;
    public int modelType;
    public int zoom;
    public int modelId;
    public int[] slotIds;
    public boolean filled;
    public String caption;
    public boolean dragged;
    public int rotationX;
    public boolean selected;
    public boolean pressed;
    public int id;
    public boolean mouseOver;
    /**
     * itemIds and itemAmounts are parallel per-slot arrays. itemFlags is optional: builders resize
     * it to match itemIds, and swapItems only touches it when both slots are in range.
     */
    public int[] itemAmounts;
    public boolean focused;
    public int[] itemIds;
    public boolean disabled;
    public int[] itemFlags;
    public boolean locked;
    public byte opacity;
    public int rotationY;
    public int activeModelType;
    public int animationFrame;
    public int activeModelId;
    public float[] vertexScaleX;
    public boolean repaint;
    public int animationId;
    public float[] vertexScaleY;
    public boolean truncated;
    public int animationCycle;
    public int dragOffsetX;
    public boolean wrapped;
    public boolean interactable;
    public int dragOffsetY;
    public int maxLength;
    public WidgetSprite activeSprite;
    public int clickX;
    public int scrollHeight;
    public int clickY;
    public int[] spriteOffsetsX;
    public int type;
    public int renderX;
    public int[] spriteOffsetsY;
    public float rotation;
    public int renderY;
    public float zoomFactor;
    public boolean[] slotFlags;
    public boolean[] lineFlags;
    public int lineCount;
    public int sliderConfig;
    public boolean hoverPopup;
    public int marginLeft;
    public String tooltip;
    public int[] lineOffsets;
    public int height;
    public float textScale;
    public WidgetSprite image;
    public int[] lineWidths;
    public int rowHeight;
    public StringBuilder[] lineBuffers;
    public double progress;
    public int[] columnWidths;
    public boolean centered;
    public int marginTop;
    public long lastUpdate;
    public boolean clipped;
    public int borderColor;
    public int marginRight;
    public long lastClick;
    public boolean highlighted;
    public int backgroundColor;
    public boolean wrapText;
    public boolean expanded;
    public int textSize;
    public int[] rowHeights;
    public boolean autoScroll;
    public int[] childY;
    public int[] columnX;
    public WidgetSprite[] children;
    public int marginBottom;
    public int[] conditionValues;
    public boolean searchable;
    public int hoverMode;
    public boolean collapsed;
    public int[] scriptResults;
    public int tabIndex;
    public boolean layoutOverride;
    public int hoverColor;
    public boolean toggled;
    /**
     * Set to true by every method here that creates or registers a widget, which marks nodes made
     * by this code as opposed to adapted ones.
     */
    public boolean hidden;
    public int actionKind;
    public boolean animating;
    public boolean stretched;
    public String title;
    public boolean tiled;
    public boolean mirrored;
    public int activeColor;
    public boolean outlined;
    public int outlineColor;
    public int width;
    public int spriteIndex;
    public int textOffsetX;
    public int textWidth;
    public String actionText;
    public int textOffsetY;
    public String selectedActionName;
    public boolean usable;
    public String placeholder;
    public boolean selectable;
    public int parentId;
    public int[] requiredIds;
    public int scrollPosition;
    public int scrollLeft;
    public String searchText;
    public int scrollTarget;
    public int hoverDelay;
    public int contentWidth;
    public int targetMask;
    public boolean scrollable;
    public double zoomScale = 1.0;
    public double rotationAngle = 0.0;
    public int linkedId = -1;
    public int popupId = -1;
    public int selectedIndex = -1;
    public String prefix = "";
    public int spriteId = -1;
    public int activeSpriteId = -1;
    public int dragTarget = -1;
    public int dropTarget = -1;
    public int hoverIndex = -1;
    /**
     * registerWidget sets this equal to id, and the settings builders set it explicitly when they
     * renumber a template clone.
     */
    public int sourceId = -1;
    public int fontIndex = -1;
    public boolean showAmounts = true;
    public int minValue = -1;
    public int maxValue = -1;
    public int stepValue = -1;
    public boolean acceptsClicks = true;
    public float itemScale = 1.0F;
    public float colorScaleR = 1.0F;
    public float colorScaleG = 1.0F;
    public float colorScaleB = 1.0F;
    public float colorScaleA = 1.0F;
    public NPC[] npcs = null;
    public int textLimit = 0;
    public boolean modelLoaded = false;
    /**
     * Toggled by several builders. toggleChatPanel mounts the chat panel hidden, refreshChatIcons
     * hides lock overlays for unlocked icons, and alignChildrenOf leaves a hidden widget out of
     * the scroll extent.
     */
    public boolean isHidden = false;
    public int frameCount = 0;
    public boolean persistent = false;
    public boolean pinned = false;
    /**
     * Set by layoutBankPanel for the desktop variant, and by bootWidgets for the fifteen startup
     * root widgets.
     */
    public boolean tallLayout = false;
    /*
     * Copied from the archive record by ResponsiveLayouts.createWidget and read by the pages and
     * key bindings: statusText is a key-binding row's action id, linkedIds the widgets a button
     * acts on, hoverText its hover label.
     */
    public int statusText;
    public int[] linkedIds;
    public String hoverText;
    public boolean modelVisible;
    public boolean stackable;
    public boolean checked;
    public int baseWidth;
    public int baseHeight;
    public int slotCount;
    public int layoutX;
    public int layoutIndex;
    /** Rows a list widget holds (drop rows, task entries); scroll heights are sized from it. */
    public int entryCount;
    /** The category a task tab belongs to; refreshTabs hides tabs of other categories. */
    public int minHeight;
    /*
     * State the journal pages keep on their widgets (JournalLayout, WidgetFactory and the pages):
     * the adventure root 59552 holds the entry data setEntryData stores (childCount, layoutRows,
     * label, lastVisible, childWidths, lastWidth, childTop, childLefts) and the flags the setters
     * check (activeFlag once setProgress has run, pressedFlag, focusFlag, trimmed, dirtyHover);
     * the stats cell 37000 holds the chapter filter modes; rows and labels hold their style.
     */
    public boolean activeFlag;
    public boolean pressedFlag;
    public boolean focusFlag;
    public boolean trimmed;
    public boolean dirtyHover;
    public boolean hiddenFlag;
    public boolean dragFlag;
    public boolean active;
    public boolean canCancel;
    public boolean canDrag;
    public boolean canDrop;
    public boolean completed;
    public boolean hasAction;
    public boolean hasChildren;
    public boolean hasGoal;
    public boolean hasPixels;
    public boolean dirtyScroll;
    public boolean dirtyText;
    public boolean overlayMode;
    public boolean detailMode;
    public boolean altDefaultMode;
    public boolean refreshMode;
    public boolean detailShown;
    public boolean rightAligned;
    public boolean useMetricWidth;
    public boolean visible;
    public boolean unused;
    public int[] childCount;
    public int[] childLefts;
    public int[] childTop;
    public int[] childWidths;
    public int[] layoutRows;
    public int[] rowKinds;
    public int[] circuitRows;
    public int[] metrics;
    public int[] targetIds;
    public boolean[] lastVisible;
    public String label;
    public String fullText;
    public String prompt;
    public int dirtyFlag;
    public int itemId;
    public int lastHeight;
    public int lastIndex;
    public int lastWidth;
    public int lineSpacing;
    public int minWidth;
    public int pageIndex;
    public int rowCount;
    public int secondaryIndex;
    public int selectedPageId;
    public int selection;
    public int slotA;
    public int slotB;
    public int state;
    public int styleFlags;
    public int styleType;
    public int tabHeight;
    public int targetIndex;
    public int toggleState;
    public int dataIndex;
    public int detailIndex;
    public Object selectedEntry;
    public Object selectedGroup;
    public Object selectedData;
    public Object detailEntry;
    public Object detailGroup;
    public Object detailData;
    /*
     * Copied from the archive record by ResponsiveLayouts.createWidget (model fields only for
     * type 6 widgets).
     */
    public int clipRows;
    public int ready;
    public int pendingCount;
    public int pad;
    public String titleText;
    public String outline;
    public String subtitle;
    public boolean modelEnabled;
    public boolean checkedFlag;
    public boolean enabled;
    public boolean layoutVisible;
    public boolean layoutEnabled;
    public boolean modelHidden;
    public boolean modelCount;
    public boolean dirtyColor;
    public float scaleX;
    public int anchorX;
    public float anchorY;
    public float anchorZ;
    public int clipX;
    public int clipY;
    public int modelX;
    public int modelY;
    public int modelWidth;
    public int modelHeight;
    public int modelDef;
    public int paddingTop;
    public int rowIndex;
    public int colIndex;
    public int definitionFlag;
    public int rowSpan;
    public float spacing;
    public int[] childOrder;
    public int[] childSizes;
    /* Read from the extension records by WidgetExtensionCodec.loadWidgets. */
    public int borderWidth;
    public int scrollExtent;
    public int childTotal;
    public int listIndex;
    public boolean draggable;

    static {
        // Self-linked sentinel node.
        SpriteBase sentinel = new SpriteBase();
        // Linking the node's previous and next to itself is the usual empty form of a circular
        // doubly linked list with a sentinel.
        sentinel.prev = sentinel;
        sentinel.next = sentinel;
        new BuildListener();
    }

    /**
     * Looks up three tiers in order: spriteCache, then spriteStore, then a newly constructed
     * WidgetSprite. A hit in the store is promoted into spriteCache so the next call stops at the
     * first tier.
     */
    public static WidgetSprite loadSprite(String archiveName, int spriteIndex) {
        // The name hash is shifted left 8 bits and the index is added into the freed low byte. For
        // example, index 3 gives hash * 256 + 3, so distinct keys rely on the index staying under
        // 256.
        long jointKey = (MarkerState.hashName(archiveName) << 8) + spriteIndex;
        WidgetSprite cached = spriteCache.get(jointKey);
        if (cached != null) {
            return cached;
        }

        HashTable store = spriteStore;
        if (store != null) {
            WidgetSprite loaded = (WidgetSprite) store.get(jointKey);
            if (loaded != null) {
                spriteCache.put(jointKey, loaded);
                return loaded;
            }
        }

        try {
            // "skills/" archives take the index with no separator. "skills/" with index 4 gives
            // "skills/4", while "Bank/BANK" with index 13 gives "Bank/BANK_13".
            String cacheKey = archiveName + "_" + spriteIndex;
            if (archiveName.equals("skills/")) {
                cacheKey = archiveName + spriteIndex;
            }

            WidgetSprite sprite = new WidgetSprite(cacheKey, 1.0f, 1.0f);
            // spriteStore is re-read here rather than reusing the earlier local, so a store
            // assigned in the meantime still receives the new sprite.
            store = spriteStore;
            if (store != null) {
                store.put(sprite, jointKey);
            }
            // Both caches are filled before clearColor runs. The calls act on the same object
            // reference, so every later lookup returns this one instance.
            spriteCache.put(jointKey, sprite);
            sprite.clearColor(255, 0, 255);
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds bank widget 5292 and its subtree inside the given array. Every call funnels into
     * layoutBankPanel, which sets the final vertical positions for the desktop variant.
     */
    public static void buildBankPanel(Widget[] w) {
        // obtainWidget reuses an existing widget but always resets its parentId, type and size.
        // Here that means 5292 becomes a 512x527 container every time.
        Widget panel = obtainWidget(w, 5292, 0, 512, 527);
        // A panel that already has its 28 children and scroll list 21019 is treated as built. Only
        // the layout is redone, so repeated calls do not duplicate children.
        if (panel.childIdList != null && panel.childIdList.length >= 28 && w[21019] != null) {
            layoutBankPanel(w, true);
            return;
        }
        panel.customLayout = true;
        panel.layoutMode = 1;
        panel.persistent = true;
        // Twenty-eight children whose indices matter: layoutBankPanel rewrites childY for indices
        // 4 through 26 by position. Index 27 (21019, the tab strip) stays at 4,21.
        panel.childIdList = new int[] {
            5293, 5383, 5385, 5384, 21000, 21001, 21008, 21009, 20901, 20903, 20905, 20907, 20909,
            20911, 20913, 20915, 20917, 20919, 21004, 20921, 37451, 21012, 37455, 21016, 37456,
            37453, 37454, 21019
        };
        panel.childX = new int[] {
            0, 157, -17, 463, 8, -7, 45, 30, 93, 110, 129, 146, 165, 182, 201, 218, 237, 254, 284,
            321, 324, 369, 372, 406, 409, 443, 446, 4
        };
        panel.childY = new int[] {
            0, 4, 61, 3, 272, 212, 272, 212, 272, 277, 272, 277, 272, 277, 272, 277, 272, 277,
            272, 272, 272, 272, 275, 272, 275, 272, 275, 21
        };
        // The background sprite is stretched to the panel's current height, and layoutBankPanel
        // swaps it for the variant that matches the final height.
        createSpriteWidget(w, 5293, StringUtil.concatNumber("Bank/BANK_", 25), null, 487, panel.height, 1F, 1F);
        buildLabeledButton(w, 5384, "Bank/BANK_1", "Bank/BANK_2", 20, 20, "Close", 3);

        buildLabeledButton(w, 5294, "Bank/BANK_3", "Bank/BANK_4", 35, 25, "Bank PIN", 1);
        w[5294].tooltip = "Set or change bank pin";
        // The text widget 5383 is created only when absent, but the color and shadow below are
        // applied either way.
        if (w[5383] == null) obtainWidget(w, 5383, 4, 0, 0);
        Widget pin = w[5383];
        pin.color = 13408512;
        pin.selectable = true;

        obtainWidget(w, 21000, 5, 35, 25).actionText = "Item insert mode";
        obtainWidget(w, 21008, 5, 35, 25).actionText = "Withdraw noted items";
        if (w[21003] != null) w[21003].caption = "Item insert mode";
        if (w[21011] != null) w[21011].caption = "Withdraw noted items";

        // Five withdraw-amount groups each use four consecutive ids from 20900 + 4i. Example for i
        // = 3: 20912 is the toggle button with config value 3, 20913 its container, 20914 the
        // hover button, and 20915 the "X" text. The panel's child list holds the containers and
        // texts.
        for (int i = 0; i < 5; i++) {
            int shell = 20900 + i * 4;
            buildPairButtons(
                shell, i, 2253, shell + 1, shell + 2, "Withdraw "
                    + new String[] { "1", "5", "10", "X", "All" }[i], w
            );
            Widget amount = obtainWidget(w, shell + 3, 4, 0, 0);
            amount.caption = new String[] { "1", " 5 ", " 10 ", "X", "All" }[i];
            // The font copied from 5383 is a fallback. It is replaced by fonts[1] when the font
            // array has at least two entries.
            amount.font = w[5383].font;
            amount.fontIndex = 1;
            if (fonts != null && fonts.length > 1) amount.font = fonts[1];
            amount.color = 16750592;
            amount.selectable = true;
            amount.centered = true;
            // Only the "X" toggle (i = 3) gets a right-click action, the one that sets the custom
            // amount.
            if (i == 3) w[shell].actions = new String[] { "Set amount" };
        }

        buildLabeledButton(w, 21004, "Bank/BANK_13", "Bank/BANK_14", 35, 25, "Find item", 1);
        // The placeholders toggle follows the same shape: button 37452 with config value 1 and
        // script 2200, inside container 20921, with hover widget 20922.
        buildPairButtons(37452, 1, 2200, 20921, 20922, "Show placeholders", w);
        createSpriteWidget(w, 37451, "Bank/BANK_34", null, 29, 24, 0.375F, 0.375F);
        // Three parallel arrays: alts[i] is a tab-style button, equip[i] is its icon widget, and
        // art[i] picks BANK_30, 29 or 28 for that icon.
        int[] alts = { 21012, 21016, 37453 }, equip = { 37455, 37456, 37454 }, art = { 30, 29, 28 };
        String[] names = { "Bank inventory", "Bank equipped items", "Bank familiar items" };
        for (int i = 0; i < 3; i++) {
            buildLabeledButton(w, alts[i], "GE/hover_0", "GE/hover_1", 35, 25, names[i], 1);
            createSpriteWidget(w, equip[i], "Bank/BANK_" + art[i], null, 29, 24, 1F, 1F);
        }

        // Tab strip 21019 holds 40 children, one background and one foreground for each of the 20
        // tab rows.
        Widget scroll = obtainWidget(w, 21019, 0, 476, 35);
        scroll.parentId = 5292;
        scroll.childIdList = new int[40];
        scroll.childX = new int[40];
        scroll.childY = new int[40];
        scroll.scrollHeight = 0;
        scroll.contentWidth = 681;
        // The rounding keeps three decimals: round(727.27277) is 727, so xScale is 0.727, and
        // backgrounds are drawn at 0.727 * 1.1, about 0.80 horizontally.
        float xScale = Math.round(727.27277F) / 1000.0F;
        for (int i = 0; i < 20; i++) {
            // Both ids come from the same row lookup. The foreground is the background id plus
            // one, so row 3 gives 21026 and 21027. The -1 guard mirrors getLayoutIdForRow's range
            // rule and does not trigger for rows 0 to 19.
            int bgId = getLayoutIdForRow(i), foregroundId = getLayoutIdForRow(i);
            foregroundId = foregroundId < 0 ? -1 : foregroundId + 1;
            String desc = i == 0 ? "All bank tabs" : StringUtil.concatNumber("Bank tab ", i);
            Widget background = createSpriteWidget(w, bgId, "Bank/BANK_31", "Bank/BANK_32", 34, 36, xScale * 1.1F, 0.83F);
            background.tooltip = desc;
            background.actionText = desc;
            background.actionKind = 1;
            background.conditionTypes = new int[] { 1 };
            // Compare value i ties each tab background to its tab index, and it is evaluated
            // through script { 5, 1200, 0 }.
            background.conditionValues = new int[] { i };
            background.scripts =
                new int[][] { { 5, 1200, 0 } };
            background.interactable = true;
            background.acceptsClicks = true;
            background.actions = new String[] { "Make placeholder", "Remove placeholder" };
            Widget selected = obtainWidget(w, foregroundId, 2, 1, 1);
            selected.actionKind = 0;
            selected.interactable = true;
            selected.showAmounts = false;
            selected.itemScale = 0.9F;
            // A foreground that already holds items keeps them. A new one gets a single empty slot
            // (id -1, amount 0), so item drawing has one slot to read.
            if (selected.itemIds == null) {
                selected.itemIds = new int[] { -1 };
                selected.itemAmounts = new int[] { 0 };
            }
            // Tabs sit 34 px apart, with the foreground 3 px right and 4 px down of its
            // background. Row 2, for example, puts the background at (68, 0) and the foreground at
            // (71, 4).
            scroll.childIdList[i * 2] = bgId;
            scroll.childIdList[i * 2 + 1] = foregroundId;
            scroll.childX[i * 2 + 1] = scroll.childX[i * 2] = i * 34;
            scroll.childX[i * 2 + 1] += 3;
            scroll.childY[i * 2 + 1] = 4;
        }

        // The item area's height follows the panel, and layoutBankPanel recomputes it whenever the
        // panel height changes.
        Widget close = obtainWidget(w, 5385, 0, 480, panel.height - 126);
        close.scrollable = true;
        // The child list is set only on first build, so a rebuild keeps whatever children the area
        // already has.
        if (close.childIdList == null) {
            close.childIdList = new int[] { 5382 };
            close.childX = new int[] { 47 };
            close.childY = new int[] { 0 };
        }
        Widget quantity = obtainWidget(w, 5382, 2, 10, 400);
        quantity.itemSpacingX = 12;
        quantity.hoverMode = -1;
        quantity.actions =
            new String[] { "Withdraw 1", "Withdraw 5", "Withdraw 10", "Withdraw 20",
                "Withdraw All", "Withdraw X", "Withdraw All but one", "Placeholder" };
        quantity.interactable = true;
        // itemFlags must stay the same length as itemIds. When they disagree, the flags are
        // replaced with a zeroed array of the right length and any old flags are dropped.
        if (quantity.itemIds == null) {
            quantity.itemIds = new int[1];
            quantity.itemAmounts = new int[1];
            quantity.itemFlags = new int[1];
        } else if (quantity.itemFlags == null
            || quantity.itemFlags.length != quantity.itemIds.length)
            quantity.itemFlags = new int[quantity.itemIds.length];
        // Passing 20 enables all twenty tab rows. Lower counts disable the rows from that index
        // on.
        updateTogglePlaceholders(w, 20);
        layoutBankPanel(w, true);
    }

    /**
     * Bank tab ids run from 21020 to 21059. An even offset is a tab background and an odd offset
     * is its foreground, so 21026 (offset 6) is even and 21027 is odd.
     */
    public static boolean isEvenSlot(int id) {
        int off = id - 21020;
        return off >= 0 && off < 40 && off % 2 == 0;
    }

    public static boolean isOddSlot(int id) {
        int off = id - 21020;
        return off >= 0 && off < 40 && off % 2 == 1;
    }

    /**
     * Does nothing unless the bank is already built, which is the same check buildBankPanel uses.
     * The desktop variant uses a 499 px body and the other uses 306, giving heights of 527 and
     * 334.
     */
    public static void layoutBankPanel(Widget[] w, boolean desktop) {
        Widget p;
        if ((p = w[5292]) != null && p.childIdList != null && p.childIdList.length >= 28 && w[21019] != null) {
            p.width = 512;
            int base = desktop ? 499 : 306;
            p.height = base + 28;
            p.tallLayout = desktop;
            p.layoutOverride = true;
            int y2 = base - 34;
            // Rows are placed by child index. Indices 5 and 7 (21001, 21009) go at base - 94. The
            // odd indices 9 to 17, which are the amount texts, go at base - 29, 5 px below the
            // buttons. Icons 22, 24 and 26 go at base - 31, and everything else at base - 34. On
            // desktop the buttons land at 465 and the amount texts at 470.
            for (int i = 4; i < 27; i++)
                p.childY[i] = i == 5 || i == 7
                    ? base - 94
                    : (i >= 8 && i <= 17 && i % 2 == 1)
                    ? base - 29
                    : (i == 22 || i == 24 || i == 26 ? base - 31 : y2);
            // Keeps the item area 126 px shorter than the panel, matching how buildBankPanel first
            // sized it.
            w[5385].height = p.height - 126;
            (p = w[5293]).image = p.activeSprite =
                new WidgetSprite("Bank/BANK_" + (desktop ? 25 : 0), 1F, 1F);
            // The background widget's height follows the new panel height so the sprite fills it.
            p.height = w[5292].height;
        }
    }

    /**
     * Maps tab rows 0 to 19 to the even ids 21020 + 2 * row (row 19 gives 21058). Any other row
     * gives -1.
     */
    public static int getLayoutIdForRow(int row) {
        return row < 0 || row >= 20 ? -1 : 21020 + row * 2;
    }

    /**
     * Both ids of a row map to the same tab. For example, 21026 and 21027 both give tab 3, and ids
     * outside the strip give -1.
     */
    public static int getTabIndex(int id) {
        if (!isEvenSlot(id) && !isOddSlot(id)) {
            return -1;
        }
        return (id - 21020) / 2;
    }

    /**
     * The loop always covers all 20 rows. Rows below count become clickable with placeholder
     * actions, and the rest lose their actions and get " (unavailable)" added to their tooltip.
     * With count 5, rows 0 to 4 are enabled.
     */
    public static void updateTogglePlaceholders(Widget[] w, int count) {
        for (int i = 0, lim = 20; i < lim; i++) {
            Widget button = w[getLayoutIdForRow(i)];
            Widget image = w[getLayoutIdForRow(i) < 0 ? -1 : getLayoutIdForRow(i) + 1];
            if (button != null && image != null) {
                boolean state = i < count;
                button.actionKind = state ? 1 : 0;
                image.interactable = state;
                button.interactable = state;
                button.actions = state ? new String[] { "Make placeholder", "Remove placeholder" } : null;
                // The enabled tooltip is rebuilt from actionText, so switching a row off and on
                // again never stacks the suffix.
                button.tooltip = state ? button.actionText
                    : StringUtil.appendTwo(new StringBuilder(), button.actionText, " (unavailable)");
            }
        }
    }

    /**
     * Only runs after the tile outline settings exist, which the length and 37542 checks detect.
     * It pushes the current outline colors into all eight swatches.
     */
    public static void refreshSwatches() {
        Widget[] w;
        if ((w = widgets) != null && w.length > 37542 && w[37542] != null) {
            for (int i = 0; i < outlineTargetNames.length; i++)
                widgets[getSwatchWidgetId(i)].color = GameClient.getOutlineColor(i);
            // When the picker (37545) is visible and a target is selected, the preview and RGB
            // labels are also brought in line with that target's color.
            if (selectedColor >= 0 && !widgets[37545].isHidden)
                updateColorHex(widgets, GameClient.getOutlineColor(selectedColor));
        }
    }

    /**
     * Targets 0 to 2 map to 37542 to 37544. Targets 3 and above map to 37585 to 37589, skipping
     * the picker block that starts at 37545.
     */
    public static int getSwatchWidgetId(int t) {
        return t + (t < 3 ? 37542 : 37582);
    }

    public static void buildMaxZoomSettings(Widget[] w, FontBindingMapper m) {
        // Clones template 35160 as row label 54863 and builds slider 54864 bound to config 2294,
        // both under panel 37655.
        Widget row = (Widget) m.apply(35160);
        registerWidget(54863, 37655, row, w);
        Widget b = buildSliderTemplate(w, m, 54864, 37655, 2294);
        row.caption = GameClient.getMaxZoomLabel();
        b.searchText = "Max camera zoom";
        row.searchText = "Max camera zoom";
        b.tooltip = "Limit how far you can zoom out.";
        row.tooltip = "Limit how far you can zoom out.";
        b.actionText = "Max camera zoom";
        alignMaxZoomRow(w);
    }

    public static void alignMaxZoomRow(Widget[] w) {
        Widget panel = w[37655], b = w[54864];
        // Returns when the slider was not built or is already mounted, so repeated calls add
        // nothing.
        if (b == null || indexOfChild(b.id, panel) >= 0) return;
        int slider = indexOfChild(35218, panel), row = indexOfChild(35160, panel),
            title = indexOfChild(36967, panel);
        int sliderY = panel.childY[slider];
        // y is the gap between the existing slider and title 36967. The new label goes one gap
        // below row 35160, and the new slider one gap below the existing slider. For example, a
        // slider at 100 and a title at 80 give a gap of 20 and place the new slider at 120.
        int y = sliderY - panel.childY[title];
        int textY = sliderY + y;
        int o = growChildArrays(2, panel);
        panel.setChild(o, 54863, panel.childX[row],
            panel.childY[row] + y);
        panel.setChild(o + 1, b.id, panel.childX[slider], textY);
        // The scroll height only grows: it covers the new slider's bottom plus a 4 px margin.
        panel.scrollHeight = Math.max(panel.scrollHeight, textY + b.height + 4);
    }

    /**
     * Builds the collapsed chat icon strip (64409) and the hidden chooser panel (64400), both for
     * parent 15106. The font array needs at least three entries, because grid fallbacks use f[2].
     */
    public static void buildChatIcons(Widget[] w, Font[] f) {
        Widget root = createChatIconWidget(w, 64409, 15106, 0, 144, 32);
        root.allocateChildren(4);
        // The nav label covers the whole strip and acts as its button. The icon (64410) and name
        // (64411) are the parts setSwatchLabel updates later.
        Widget nav = createLabelWidget(w, 64401, root.id, "", root.width, root.height, f[0], 15325881);
        styleButton(nav, "Change chat icon", nav.width, nav.height);
        root.setChild(0, nav.id, 0, 0);
        root.setChild(1, createChatIconWidget(w, 64410, root.id, 5, 14, 14).id, 9, 9);
        root.setChild(2, createLabelWidget(w, 64411, root.id, "", root.width - 36, 14, f[1], 15325881).id, 30, 3);
        root.setChild(3, createLabelWidget(w, 64412, root.id, "Chat icons", root.width - 36, 13, f[0], 13616819).id, 30, 16);
        // The panel starts with height 0. toggleChatPanel sizes it and its three bands from the
        // parent's height when it mounts them.
        Widget panel = createChatIconWidget(w, 64400, 15106, 0, 144, 0);
        panel.isHidden = true;
        panel.allocateChildren(8);
        Widget band = createChatIconWidget(w, 64405, panel.id, 3, panel.width, 0);
        band.color = 7693642;
        panel.setChild(0, band.id, 0, 0);
        band = createChatIconWidget(w, 64406, panel.id, 3, panel.width - 2, 0);
        band.color = 2370355;
        panel.setChild(1, band.id, 1, 1);
        band = createChatIconWidget(w, 64407, panel.id, 3, panel.width - 2, 24);
        band.color = 3423042;
        panel.setChild(2, band.id, 1, 1);
        panel.setChild(3, createLabelWidget(w, 64408, panel.id, "Choose your icon", 106, 20, f[1], 16113579).id, 7, 5);
        Widget close = createLabelWidget(w, 64402, panel.id, "x", 23, 21, f[1], 16113579);
        close.selectable = true;
        styleButton(close, "Close chat icons", close.width, close.height);
        panel.setChild(4, close.id, panel.width - close.width - 3, 2);
        Widget grid = createChatIconWidget(w, 64403, panel.id, 0, 118, 0);
        // Each icon takes four grid children in slot order: hover frame, background, icon or
        // fallback text, and lock overlay.
        grid.allocateChildren(chatIcons.length * 4);
        panel.setChild(5, grid.id, 5, 28);
        panel.setChild(6, createLabelWidget(w, 64404, panel.id, "", panel.width - 14, 14, f[1], 16113579).id, 7, 0);
        panel.setChild(7, createLabelWidget(w, 64413, panel.id, "",
            panel.width - 14, 32, f[0], 13949918).id, 7, 0);
        for (int t = 0; t < chatIcons.length; t++) {
            JournalStatus status = chatIcons[t];
            int shell = t * 4;
            Widget hover = createChatIconWidget(w, 64420 + shell, grid.id, 3, 37, 37);
            hover.actionKind = 1;
            hover.hoverWidgetId = hover.id;
            hover.actionText = "Inspect " + statusLabel(status, null);
            hover.tooltip = new StringBuilder().append(statusLabel(status, null)).append("\n")
                .append(status == JournalStatus.JOURNAL_NEWCOMER
                    ? "Earn achievement points in the World Journal" : status.getDescription())
                .toString();
            (band = createChatIconWidget(w, 64421 + shell, grid.id, 3, 33, 33)).color = 3226439;
            WidgetSprite s;
            // A status without an icon sprite shows a text glyph instead: "A" for ADMIN and "-"
            // for the rest.
            if ((s = status.getIcon()) == null) {
                (close = createLabelWidget(w, 64422 + shell, grid.id, status == JournalStatus.ADMIN ? "A" : "-", 24,
                    24, f[2], 16113579)).selectable = true;
            } else {
                (close = createChatIconWidget(w, 64422 + shell,
                    grid.id, 5, 24, 24)).activeSprite = s;
                close.image = s;
            }
            (nav = createChatIconWidget(w, 64423 + shell, grid.id, 3, 33, 33)).color = 1515561;
            nav.opacity = 105;
            grid.setChild(shell, hover.id, 0, 0);
            grid.setChild(shell + 1, band.id, 0, 0);
            grid.setChild(shell + 2, close.id, 0, 0);
            grid.setChild(shell + 3, nav.id, 0, 0);
            // The first layout uses enum order. refreshChatIcons later reorders cells by lock
            // state.
            setGridCell(shell, t, grid);
        }
        // Mounts the strip and panel right away so they exist in the parent's child list from
        // boot.
        toggleChatPanel(w, true);
    }

    /**
     * The pair counts as mounted when 64409 is the parent's last child, and the call returns when
     * that already matches the requested state. Closing trims the last two slots, so it relies on
     * the pair still being at the end.
     */
    public static void toggleChatPanel(Widget[] w, boolean open) {
        Widget p = w[15106];
        int n = p.childIdList.length;
        if ((n > 0 && p.childIdList[n - 1] == 64409) == open) return;
        p.childIdList = Arrays.copyOf(p.childIdList, n + (open ? 2 : -2));
        p.childX = Arrays.copyOf(p.childX, n + (open ? 2 : -2));
        p.childY = Arrays.copyOf(p.childY, n + (open ? 2 : -2));
        if (!open) return;
        Widget panel = w[64400], body = w[64403];
        int bodyY = p.height - 64, h, x = 150;
        // The pair is aligned with child 15125 when the parent has one, and otherwise falls back
        // to x = 150.
        for (int i = 0; i < n; i++)
            if (p.childIdList[i] == 15125) {
                x = p.childX[i];
                break;
            }
        p.setChild(n, panel.id, x, 25);
        p.setChild(n + 1, 64409, x, bodyY);
        // The panel fills the space between y = 25 and the strip. Its description rows sit 47 and
        // 32 px above its bottom.
        panel.height = h = p.height - 97;
        w[64405].height = h;
        w[64406].height = panel.height - 2;
        panel.childY[6] = panel.height - 47;
        panel.childY[7] = panel.height - 32;
        // The grid scrolls over at least the rows needed for three icons per 40 px row, minus the
        // trailing gap. For example, seven icons need (7 + 2) / 3 = 3 rows, giving 118 px.
        body.scrollHeight = Math.max(body.height = panel.childY[6] - panel.childY[5] - 4, (chatIcons.length + 2) / 3 * 40 - 2);
    }

    /**
     * Re-sorts the grid so unlocked icons come first, then updates each icon's action, colors and
     * lock overlay from the client's chat icon state.
     */
    public static void refreshChatIcons(GameClient c) {
        boolean unlocked = c.chatIconsReady;
        int active = c.activeChatIcon;
        JournalStatus newcomerStatus = c.journalRank;
        Widget grid = widgets[64403];
        int available = 0;
        if (unlocked) {
            for (JournalStatus s : chatIcons) {
                if (c.hasChatIcon(s.getId())) available++;
            }
        }
        // The newcomer icon gets cell min(2, available - 1) when a rank is known, and -1
        // otherwise. With five unlocked icons that is cell 2.
        int newcomer = newcomerStatus == null ? -1 : Math.min(2, available - 1);
        // Unlocked icons fill the first cells (skipping the newcomer's cell), locked ones follow.
        int lockedCell = available;
        int unlockedCell = 0;
        for (int i = 0; i < chatIcons.length; i++) {
            JournalStatus status = chatIcons[i];
            int shell = i * 4;
            Widget hover = widgets[64420 + shell];
            boolean unlockedStatus = unlocked && c.hasChatIcon(status.getId());
            boolean activeStatus = unlocked && status.getId() == active;
            String st = statusLabel(status, newcomerStatus);
            // Only unlocked icons that are not already active offer "Use". The others offer
            // "Inspect".
            hover.actionText = StringUtil.appendTwo(new StringBuilder(), unlockedStatus && !activeStatus ? "Use " : "Inspect ", st);
            hover.color = activeStatus ? 15121522 : unlockedStatus ? 7242385 : 4213333;
            hover.hoverColor = activeStatus ? 0 : 12554589;
            widgets[64423 + shell].isHidden = unlockedStatus;
            int cell;
            if (status == JournalStatus.JOURNAL_NEWCOMER) {
                Widget icon = widgets[64422 + shell];
                String description = newcomerStatus == null
                    ? "Earn achievement points in the World Journal" : status.getDescription();
                hover.tooltip = StringUtil.builderOf(st, "\n").append(description).toString();
                JournalStatus current = newcomerStatus != null ? newcomerStatus : status;
                // The newcomer cell shows the player's current rank icon when a rank is known, and
                // its own icon otherwise.
                icon.image = icon.activeSprite = current.getIcon();
                cell = unlockedStatus ? newcomer : lockedCell++;
            } else if (unlockedStatus) {
                if (unlockedCell == newcomer) unlockedCell++;
                cell = unlockedCell++;
            } else {
                cell = lockedCell++;
            }
            setGridCell(shell, cell, grid);
        }
    }

    /**
     * Lays out a three-column grid with 40 px cells. The hover frame sits at the cell corner, the
     * background and lock overlay 2 px in, and the icon 6 px in. Cell 4, for example, starts at
     * (40, 40).
     */
    public static void setGridCell(int slot, int cell, Widget grid) {
        int x = cell % 3 * 40;
        int y = cell / 3 * 40;
        grid.childX[slot] = x;
        grid.childX[slot + 1] = grid.childX[slot + 3] = x + 2;
        grid.childX[slot + 2] = x + 6;
        grid.childY[slot] = y;
        grid.childY[slot + 1] = grid.childY[slot + 3] = y + 2;
        grid.childY[slot + 2] = y + 6;
    }

    /**
     * Only hover frame ids map back to a status: 64428 (offset 8) gives chatIcons[2], while 64429
     * gives null.
     */
    public static JournalStatus getChatIcon(int id) {
        int offset = id - 64420;
        if (offset >= 0 && offset < chatIcons.length * 4 && offset % 4 == 0) {
            return chatIcons[offset / 4];
        }
        return null;
    }

    /**
     * Only the newcomer status has a variable title, which is the rank's title or "Journal rank"
     * when there is no rank.
     */
    public static String statusLabel(JournalStatus status, JournalStatus rank) {
        return status != JournalStatus.JOURNAL_NEWCOMER ? status.getTitle() : rank == null ? "Journal rank" : rank.getTitle();
    }

    /**
     * A null status shows a loading title with an empty description.
     */
    public static void showChatIconDetails(GameClient client, JournalStatus status) {
        Widget title = widgets[64404];
        Widget description = widgets[64413];
        JournalStatus rank = client.journalRank;
        title.caption = status == null ? "Loading chat icons..." : statusLabel(status, rank);
        String line = "";
        if (status != null) {
            String text;
            if (status == JournalStatus.JOURNAL_NEWCOMER && rank == null) {
                text = "Earn achievement points in the World Journal";
            } else {
                text = status.getDescription();
            }
            // Word-wrap the description to the label width.
            if (description.font != null) {
                StringBuilder builder = new StringBuilder();
                // Greedy wrapping on single spaces. A word is moved to a new line only when the
                // line already has text, so one word wider than the label stays on its own line.
                // Without a font the text is left unwrapped.
                for (String word : text.split(" ")) {
                    String candidate = line.isEmpty() ? word : DeviceKeyUtil.concat3(line, " ", word);
                    if (!line.isEmpty() && description.font.textWidth(candidate) > description.width) {
                        builder.append(line);
                        builder.append('\n');
                        line = word;
                    } else {
                        line = candidate;
                    }
                }
                text = builder.append(line).toString();
            }
            line = text;
        }
        description.caption = line;
    }

    /**
     * Turns a fresh template pair into coin drop settings. The label built from 35013 becomes
     * 37520 and the checkbox built from 35014 becomes 37521, bound to script 2260 under panel
     * 37667.
     */
    public static void buildCoinDropSettings(Widget[] w, Widget old, Widget row) {
        old.id = old.sourceId = 37520;
        row.id = row.sourceId = 37521;
        row.parentId = old.parentId = 37667;
        old.caption = row.actionText = "Coin drops";
        old.tooltip = row.tooltip = "Show animated coin gains and spending\nat your coin pouch.";
        row.conditionTypes = new int[] { 1 };
        row.conditionValues = new int[] { 1 };
        row.scripts = new int[][] { { 5, 2260, 0 } };
        // The row copies 35014's sprites and color scales so it draws like the existing
        // checkboxes.
        Widget source = w[35014];
        row.image = source.image;
        row.activeSprite = source.activeSprite;
        row.colorScaleR = source.colorScaleR;
        row.colorScaleG = source.colorScaleG;
        row.colorScaleB = source.colorScaleB;
        row.colorScaleA = source.colorScaleA;
        w[old.id] = old;
        w[37521] = row;
        // Mounts the new pair in the left column below the row it follows.
        insertXpRows(w);
    }

    public static void buildExamineSettings(Widget[] w, Widget old, Widget row) {
        old.id = old.sourceId = 37575;
        row.id = row.sourceId = 37576;
        // The collision check runs before any assignment into the array, so a thrown error leaves
        // w unchanged.
        if (w[old.id] != null || w[37576] != null) throw new IllegalStateException("Interactive Examine settings widget collision");
        row.parentId = old.parentId = 37667;
        row.actionText = old.caption = "Interactive Examine";
        row.searchText = old.searchText = "Interactive Examine";
        row.tooltip = "On: open a 3D preview with more details.\nOff: use Classic Examine in chat.";
        old.tooltip = null;
        row.conditionTypes = new int[] { 1 };
        row.conditionValues = new int[] { 1 };
        row.scripts = new int[][] { { 5, 2277, 0 } };
        Widget source = w[35014];
        row.image = source.image;
        row.activeSprite = source.activeSprite;
        row.colorScaleR = source.colorScaleR;
        row.colorScaleG = source.colorScaleG;
        row.colorScaleB = source.colorScaleB;
        row.colorScaleA = source.colorScaleA;
        // The wider text area gives room for the longer label. alignLeftColumn then reads the row
        // height from this widget's neighbours.
        row.textWidth = 150;
        w[old.id] = old;
        w[37576] = row;
        alignLeftColumn(w);
    }

    /**
     * Builds a 35x25 button whose hover target is a 550x334 popup. The popup's first child is a
     * toggle sprite at (36, 60) and its second a type 8 check at (0, 20). Everything goes through
     * createWidget, so it writes into the static widgets array.
     */
    public static void buildTwoStateButton(int id, int popupId, int spriteIndex, String archive, String tip,
                                           int toggleId, int toggleSpriteIndex, String toggleArchive, int checkId, String checkTip) {
        Widget button = createWidget(id);
        button.id = id;
        button.parentId = id;
        button.type = 5;
        button.actionKind = 5;
        button.hoverMode = 0;
        button.opacity = 0;
        button.hoverWidgetId = popupId;
        button.image = loadSprite(archive, spriteIndex);
        button.width = 35;
        button.actionText = tip;
        button.height = 25;
        Widget row = createWidget(popupId);
        row.parentId = popupId;
        row.id = popupId;
        row.type = 0;
        row.actionKind = 0;
        row.width = 550;
        row.height = 334;
        row.hoverPopup = true;
        row.hoverWidgetId = -1;
        buildToggleSprite(toggleId, toggleSpriteIndex, toggleSpriteIndex, 0, toggleArchive);
        buildCheckWidget(checkId, id, 0, checkTip);
        setChildTuple(2, row);
        setChildSlot(toggleId, 36, 60, 0, row);
        setChildSlot(checkId, 0, 20, 1, row);
    }

    /**
     * A type 8 widget whose script { 5, 0, 0 } is compared with configValue.
     */
    public static void buildCheckWidget(int id, int parentId, int configValue, String tooltip) {
        Widget check = createWidget(id);
        check.id = id;
        check.parentId = parentId;
        check.type = 8;
        check.tooltip = tooltip;
        check.conditionTypes = new int[] { 1 };
        check.conditionValues = new int[] { configValue };
        check.scripts = new int[][] { { 5, 0, 0 } };
    }

    /**
     * A full-size type 5 sprite with separate normal and active sprites, both loaded through
     * loadSprite.
     */
    public static void buildToggleSprite(int id, int spriteIndex, int activeSpriteIndex, int configValue, String archive) {
        Widget toggle = createWidget(id);
        toggle.id = id;
        toggle.parentId = id;
        toggle.type = 5;
        toggle.actionKind = 0;
        toggle.hoverMode = 0;
        toggle.width = 512;
        toggle.height = 334;
        toggle.hoverWidgetId = -1;
        toggle.conditionTypes = new int[] { 1 };
        toggle.conditionValues = new int[] { configValue };
        toggle.scripts = new int[][] { { 5, 0, 0 } };
        toggle.image = loadSprite(archive, spriteIndex);
        toggle.activeSprite = loadSprite(archive, activeSpriteIndex);
    }

    /**
     * t selects one of three cross-world rows. t = 0 gives 37522 and 37523 with script 2261, and t
     * = 2 gives 37526 and 37527 with script 2263.
     */
    public static void buildPresenceSettings(Widget[] w, int t, Widget old, Widget row) {
        if (t < 0 || t > 2) throw new IllegalArgumentException("presence settings row");
        old.id = old.sourceId = 37522 + t * 2;
        row.id = row.sourceId = 37523 + t * 2;
        if (w[old.id] != null || w[row.id] != null) throw new IllegalStateException("Cross-world settings widget collision");
        row.parentId = old.parentId = 37667;
        String[] names = { "Cross-world players", "Cross-world chat", "Cross-world overhead" };
        String[] tooltips = { "Show nearby players from other worlds\nas transparent ghosts in public areas.",
            "Receive nearby public speech from other\nworlds in chat and above ghost players.",
            "Show cross-world speech above ghosts.\nRequires cross-world players and chat." };
        old.caption = row.actionText = names[t];
        old.tooltip = row.tooltip = tooltips[t];
        row.conditionTypes = new int[] { 1 };
        row.conditionValues = new int[] { 1 };
        row.scripts = new int[][] { { 5, t + 2261, 0 } };
        Widget source = w[35014];
        row.image = source.image;
        row.activeSprite = source.activeSprite;
        row.colorScaleR = source.colorScaleR;
        row.colorScaleG = source.colorScaleG;
        row.colorScaleB = source.colorScaleB;
        row.colorScaleA = source.colorScaleA;
        w[old.id] = old;
        w[row.id] = row;
    }

    /**
     * t selects one of three preview rows, using ids 37528 + 2t and 37529 + 2t and script 2264 +
     * t. All three share one tooltip.
     */
    public static void buildHarvestSettings(Widget[] w, int t, Widget old, Widget row) {
        if (t < 0 || t > 2) throw new IllegalArgumentException("harvest settings row");
        old.id = old.sourceId = 37528 + t * 2;
        row.id = row.sourceId = 37529 + t * 2;
        if (w[old.id] != null || w[row.id] != null) throw new IllegalStateException("Harvest settings widget collision");
        row.parentId = old.parentId = 37667;
        old.caption = row.actionText = new String[] {
                "Woodcutting preview",
                "Mining preview",
                "Fishing preview"
            }[t];
        old.tooltip = row.tooltip =
            "Preview produce when hovering. Hold Ctrl for details.\nOn touch, long-press a resource to see its preview.";
        row.conditionTypes = new int[] { 1 };
        row.conditionValues = new int[] { 1 };
        row.scripts = new int[][] { { 5, t + 2264, 0 } };
        Widget source = w[35014];
        row.image = source.image;
        row.activeSprite = source.activeSprite;
        row.colorScaleR = source.colorScaleR;
        row.colorScaleG = source.colorScaleG;
        row.colorScaleB = source.colorScaleB;
        row.colorScaleA = source.colorScaleA;
        w[old.id] = old;
        w[row.id] = row;
    }

    /**
     * Retitles the three existing tile rows, adds the headers, eight target rows with color
     * swatches, the hidden color picker and a reset button. layoutTabPanel places all of these
     * later.
     */
    public static void buildTileOutlineSettings(Widget[] widgets, FontBindingMapper mapper) {
        Widget movementLabel = widgets[37491];
        Widget checkBase = widgets[37490];
        String tooltip = "Show hover, walk and saved tile outlines.";
        movementLabel.tooltip = tooltip;
        checkBase.tooltip = tooltip;
        Widget savedBase = widgets[37486];
        widgets[37487].tooltip = tooltip = "Show saved outlines on tagged targets.";
        savedBase.tooltip = tooltip;
        Widget tagBase = widgets[37492];
        widgets[37493].tooltip =
            tooltip = "Add or remove tags through the scene menu.";
        tagBase.tooltip = tooltip;
        // The existing rows get a narrower text area and the 24 px row height the new rows also
        // use.
        for (int row : new int[] { 37487, 37491, 37493 }) {
            widgets[row].textWidth = 158;
            widgets[row].rowHeight = 24;
        }
        Widget tagTitle = createPanelWidget(widgets, mapper, 37643, 37667, "Tagging & outlines", 180);
        tagTitle.color = 16769709;

        Widget intro =
            createPanelWidget(widgets, mapper, 37644, 37667, "Right-click or long-press to tag.", 207);
        intro.color = 14273205;

        Widget outlineTitle =
            createPanelWidget(widgets, mapper, 37642, 37667, "Select a swatch to edit its color.", 207);
        outlineTitle.color = 14273205;

        for (int i = 0; i < outlineTargetNames.length; i++) {
            String name = outlineTargetNames[i];
            boolean movement = i < 4;
            // Target ids: the first four use checkbox 37534 + i and label 37538 + i. The rest use
            // 37573 + i and 37577 + i, so target 4 gets 37577 and 37581.
            int row = (movement ? 37534 : 37573) + i,
                swatch = (movement ? 37538 : 37577) + i;
            Widget label = (Widget) mapper.apply(37491);
            registerWidget(row, 37667, label, widgets);
            label.image = movementLabel.image;
            label.activeSprite = movementLabel.activeSprite;
            label.colorScaleR = movementLabel.colorScaleR;
            label.colorScaleG = movementLabel.colorScaleG;
            label.colorScaleB = movementLabel.colorScaleB;
            label.colorScaleA = movementLabel.colorScaleA;
            label.textWidth = 149;
            label.rowHeight = 24;
            // The tile rows use scripts 2270 to 2273 and the entity rows use 2284 to 2287.
            label.scripts = new int[][] {
                { 5, movement ? i + 2270 : i + 2280, 0 }
            };

            label.actionText = name;
            label.tooltip = outlineTargetTooltips[i];
            label.searchText = name;
            Widget target = createPanelWidget(widgets, mapper, swatch, 37667, name, 139);
            target.tooltip = label.tooltip;
            target.searchText = name;

            // The color swatch starts with the target's current outline color and opens the picker
            // through its "Edit color" action.
            Widget triangle = createSwatchWidget(widgets, getSwatchWidgetId(i), 37667, 44, 22, GameClient.getOutlineColor(i));
            triangle.actionText = "Edit color";
            triangle.actionKind = 1;
            triangle.searchText = name;
        }
        Widget picker = new Widget();
        registerWidget(37545, 37667, picker, widgets);
        // 6 presets + 11 fixed children + 12 RGB children = 29 slots. The slot counter below must
        // land exactly on that total.
        int pickerRows = swatchColors.length + 11 + rgbLabels.length * 4;
        picker.width = 452;
        picker.height = 205;
        picker.isHidden = true;
        picker.allocateChildren(pickerRows);

        Widget backdrop = new Widget();
        registerWidget(37641, picker.id, backdrop, widgets);
        backdrop.type = 3;
        backdrop.color = 2696221;
        backdrop.width = picker.width;
        backdrop.height = picker.height;
        picker.setChild(0, backdrop.id, 0, 0);
        // Slot 0 is the backdrop. The fixed part fills slots 1 to 10, the presets 11 to 16, and
        // the RGB rows 17 to 28.
        int slot = 1;
        Widget title = createPanelWidget(widgets, mapper, 37546, picker.id, "", 300);
        title.color = 16769709;
        picker.setChild(slot++, title.id, 12, 8);

        picker.setChild(
            slot++, buildToggleButton(widgets, mapper, 37547, picker.id, "Done", "Done", 55, 22).id, 384, 5
        );
        // The large square (37645) and the hue bar (37646) are drawn specially by drawColorPicker.
        // Their colors start at 0.
        Widget sv = createSwatchWidget(widgets, 37645, picker.id, 206, 151, 0);
        sv.tooltip = "Drag to set saturation and brightness.";
        picker.setChild(slot++, sv.id, 12, 36);
        Widget hue = createSwatchWidget(widgets, 37646, picker.id, 21, sv.height, 0);
        hue.tooltip = "Drag to choose a hue.";
        picker.setChild(slot++, hue.id, 227, 36);
        // The "Before" (37647) and "Preview" (37598) swatches both start with target 0's color,
        // and updateColorHex later writes the preview color.
        Widget before = createSwatchWidget(widgets, 37647, picker.id, 79, 20, GameClient.getOutlineColor(0));
        picker.setChild(
            slot++, createPanelWidget(widgets, mapper, 37648, picker.id, "Before", before.width).id, 257, 32
        );
        picker.setChild(slot++, before.id, 257, 50);
        Widget after = createSwatchWidget(widgets, 37598, picker.id, 79, 20, GameClient.getOutlineColor(0));
        picker.setChild(
            slot++, createPanelWidget(widgets, mapper, 37649, picker.id, "Preview", after.width).id, 359, 32
        );
        picker.setChild(slot++, after.id, 359, 50);
        picker.setChild(
            slot++,
            buildToggleButton(widgets, mapper, 37599, picker.id, "", "Enter hex color", 94, 23).id,
            257, 77
        );
        picker.setChild(
            slot++,
            buildToggleButton(widgets, mapper, 37596, picker.id, "Default", "Restore this color", 79, 23).id, 359, 77
        );
        for (int i = 0; i < swatchColors.length; i++, slot++) {
            Widget swatch = createSwatchWidget(widgets, 37590 + i, picker.id, 25, 21, swatchColors[i]);
            swatch.actionKind = 1;
            swatch.actionText = "Use " + colorNames[i].toLowerCase(Locale.ROOT);
            picker.setChild(slot, swatch.id, 257 + i * 31, 108);
        }
        for (int i = 0; i < rgbLabels.length; i++) {
            // Each channel owns an 8-id block from 37549 + 8i. The slider and its up to six parts
            // take base to base + 6, and the value label is base + 7, which updateColorHex writes
            // as (i + 1) * 8 + 37548.
            int base = 37549 + i * 8;
            Widget slider =
                buildSliderTemplate(widgets, mapper, base, picker.id, 2274 + i);
            slider.tooltip = null;
            slider.actionText = null;
            Widget value = createPanelWidget(widgets, mapper, 37556 + i * 8, picker.id, "", 42);
            picker.setChild(slot++, value.id, 253, 141 + i * 22);
            // The minus and plus buttons for channel i are 37635 + 2i and the next id, drawn 4 px
            // above the value label's row.
            int y = 137 + i * 22, button = 37635 + i * 2;
            Widget decrement = buildToggleButton(
                widgets, mapper, button, picker.id, "-", StringUtil.concat("Decrease ", rgbNames[i]), 19, 21
            );
            Widget increment = buildToggleButton(
                widgets, mapper, button + 1, picker.id, "+", StringUtil.concat("Increase ", rgbNames[i]), 19, 21
            );
            picker.setChild(slot++, decrement.id, 284, y);
            picker.setChild(slot++, slider.id, 311, 139 + i * 22);
            picker.setChild(slot++, increment.id, 433, y);
        }

        // The reset button clones 37494 as 37573 under row 37668, with title 37574. Both are
        // placed left of the existing 37494 icon, whose tooltip now describes deleting tags.
        Widget reset = (Widget) mapper.apply(37494);
        registerWidget(37573, 37668, reset, widgets);
        reset.image = widgets[37494].image;
        reset.activeSprite = widgets[37494].activeSprite;
        reset.actionText = "Reset colors";
        reset.tooltip = "Restore the default colors for all markers and outlines.";
        Widget resetTitle = (Widget) mapper.apply(37495);
        registerWidget(37574, 37668, resetTitle, widgets);
        resetTitle.caption = "Reset colors";
        resetTitle.tooltip = null;
        Widget resetRow = widgets[37668];
        widgets[37494].tooltip = "Delete saved tags and marked tiles.";
        int resetIcon = indexOfChild(37494, resetRow),
            resetX = resetRow.childX[resetIcon],
            childSlot = growChildArrays(2, resetRow);
        resetRow.setChild(childSlot, reset.id, resetX - 116, resetRow.childY[resetIcon]);
        resetRow.setChild(
            childSlot + 1, resetTitle.id, resetX - 110, resetRow.childY[resetIcon] + 7
        );
    }

    /**
     * Builds the loot beam checkbox (54841, script 2288), its title (54840), and three tier rows
     * of six option buttons. layoutLootBeams positions them afterwards.
     */
    public static void buildLootBeams(Widget[] w, FontBindingMapper m) {
        Widget title = createPanelWidget(w, m, 54840, 37667, "Loot beams", 125);
        title.searchText = "Loot beams";
        Widget row = (Widget) m.apply(37491);
        registerWidget(54841, 37667, row, w);
        row.actionText = "Loot beams";
        row.tooltip = "Show beams for valuable and very rare drops you receive.";
        row.searchText = "Loot beams";
        row.conditionTypes = new int[] { 1 };
        row.conditionValues = new int[] { 1 };
        row.scripts = new int[][] { { 5, 2288, 0 } };
        Widget shared = w[37491];
        row.image = shared.image;
        row.activeSprite = shared.activeSprite;
        row.colorScaleR = shared.colorScaleR;
        row.colorScaleG = shared.colorScaleG;
        row.colorScaleB = shared.colorScaleB;
        row.colorScaleA = shared.colorScaleA;
        row.textWidth = 125;
        row.rowHeight = 22;
        // The option height depends on SeasonHelper.isReady(): 25 px when it is true and 22 px
        // otherwise. That height then sets the row step in layoutLootBeams.
        boolean compact = SeasonHelper.isReady();
        String summary = "Minimum High Alchemy value of the whole stack: ";
        for (int i = 0; i < beamTiers.length; i++) {
            String tier = StringUtil.appendTwo(
                new StringBuilder(),
                beamTiers[i],
                " beams"
            );
            String accessibleTier = StringUtil.concatThree("Loot beams ", tier, " High Alchemy");
            Widget tierRow = createPanelWidget(w, m, 54842 + i, 37667, tier, 100);
            tierRow.color = beamColors[i];
            tierRow.searchText = accessibleTier;
            for (int j = 0; j < beamMinValues.length; j++) {
                boolean custom = j == 5;
                String value = beamMinValues[j];
                // Option ids come from StringUtil.gridIndex over the tier, the option count, base
                // 54845 and the column. layoutLootBeams makes the same call, so both see the same
                // ids.
                Widget option = buildToggleButton(
                    w, m, StringUtil.gridIndex(i, beamMinValues.length, 54845, j), 37667, value,
                    DeviceKeyUtil.concat3(tier, " · ", value), custom ? 91 : 46, compact ? 25 : 22
                );
                option.searchText = accessibleTier;
                option.tooltip = custom
                    ? "Set a custom minimum High Alchemy value."
                    : j == 0 ? "Turn off this beam color."
                        : StringUtil.concatThree(summary, value, " coins.");
                option.activeColor = 16777215;
                option.conditionTypes = new int[] { 1 };
                option.conditionValues = new int[] { j };
                option.scripts =
                    new int[][] { { 5, i + 2289, 0 } };
            }
        }
        layoutLootBeams(w);
    }

    /**
     * Appends the loot beam rows below the panel's current scroll height, but only once, which the
     * check for 54841 among the children ensures.
     */
    public static void layoutLootBeams(Widget[] w) {
        Widget panel = w[37667];
        if (w[54841] != null && indexOfChild(54841, panel) < 0) {
            int rowStep = w[54845].height + 4;
            int top = panel.scrollHeight;
            int y = top + 6;
            // Adds (6 + 1) * 3 + 2 = 23 slots: the checkbox, the title, and one label plus six
            // options per tier.
            int slot = growChildArrays((beamMinValues.length + 1) * beamTiers.length + 2, panel);
            panel.setChild(slot, 54841, 10, y);
            int next = slot + 2;
            panel.setChild(slot + 1, 54840, 32, top + 9);
            for (int i = 0; i < beamTiers.length; i++) {
                // Each tier row is one step below the last, with options 52 px apart from x = 108.
                // For example, with top 400 and step 26, the tiers sit at 432, 458 and 484, and
                // the scroll height becomes 510.
                y += rowStep;
                panel.setChild(next++, 54842 + i, 10, y + 5);
                for (int j = 0; j < beamMinValues.length; j++) {
                    panel.setChild(next++, StringUtil.gridIndex(i, beamMinValues.length, 54845, j), j * 52 + 108, y);
                }
            }
            panel.scrollHeight = y + rowStep;
        }
    }

    public static void buildRunePouchResource(Widget[] w) {
        // Slot 0xFFFA must be empty. The widget is a hidden five-slot item container with zeroed
        // ids and amounts.
        if (w[0xFFFA] != null) throw new IllegalStateException("Rune pouch resource widget slot is occupied");
        Widget resource = new Widget();
        resource.id = resource.parentId = 0xFFFA;
        resource.type = 2;
        resource.width = 5;
        resource.height = 1;
        resource.isHidden = true;
        resource.itemIds = new int[5];
        resource.itemAmounts = new int[5];
        w[0xFFFA] = resource;
    }

    /**
     * Clones slider template 35218 as id and its parts as id + 1 onward. The part limit of 6 keeps
     * a caller's 8-id block free at id + 7.
     */
    public static Widget buildSliderTemplate(Widget[] widgets, IntFunction function, int id, int parentId, int config) {
        Widget slider = (Widget) function.apply(35218);
        registerWidget(id, parentId, slider, widgets);
        if (slider.type == 11) {
            int[] parts = slider.childIdList;
            if (parts != null && parts.length <= 6) {
                // The template's child array is cloned before the entries are rewritten, so the
                // template keeps pointing at its own parts.
                slider.childIdList = parts.clone();
                slider.sliderConfig = config;
                for (int i = 0; i < slider.childIdList.length; i++) {
                    int templateId = slider.childIdList[i];
                    Widget template = widgets[templateId];
                    Widget part = (Widget) function.apply(templateId);
                    registerWidget(id + 1 + i, id, part, widgets);
                    part.image = template.image;
                    part.activeSprite = template.activeSprite;
                    part.colorScaleR = template.colorScaleR;
                    part.colorScaleG = template.colorScaleG;
                    part.colorScaleB = template.colorScaleB;
                    part.colorScaleA = template.colorScaleA;
                    slider.childIdList[i] = part.id;
                }
                return slider;
            }
        }
        // Reached when the template is not type 11 or has no parts or more than six. Boot then
        // fails, because this escapes the IOException handler.
        throw new IllegalStateException("Game Settings slider template changed");
    }

    /**
     * Appends a 94x26 "Add item" button to page 3824 at (26, 21). It throws first if 65080 is
     * already in use.
     */
    public static void addShopAddItem(Widget[] w) {
        if (w[65080] != null) throw new IllegalStateException("Shop Add item widget collision");
        Widget page = w[3824], row = new Widget();
        row.id = 65080;
        row.parentId = page.id;
        row.type = 4;
        row.caption = "Add item";
        row.selectable = true;
        row.centered = true;
        row.color = 13408512;
        styleButton(row, "Add item", 94, 26);
        w[row.id] = row;
        int t = page.childIdList.length;
        page.childIdList = Arrays.copyOf(page.childIdList, t + 1);
        page.childX = Arrays.copyOf(page.childX, t + 1);
        page.childY = Arrays.copyOf(page.childY, t + 1);
        page.setChild(t, row.id, 26, 21);
    }

    public static void buildSummoningPrayer(Widget[] w) {
        Widget panel = w[5608], toggle = w[5621];
        // Checks the exact shape of prayer panel 5608 and toggle 5621 (62 children, size, scripts)
        // before copying the toggle's active sprite. Any mismatch stops the build.
        if (panel == null || toggle == null || panel.id != 5608 || panel.parentId != 5608
            || panel.type != 0 || panel.childIdList == null || panel.childX == null || panel.childY == null
            || panel.childIdList.length != 62 || panel.childIdList.length != panel.childX.length
            || panel.childIdList.length != panel.childY.length || toggle.id != 5621 || toggle.parentId != 5608
            || toggle.type != 5 || toggle.actionKind != 4 || toggle.width != 34 || toggle.height != 34
            || toggle.image != null || toggle.activeSprite == null || !Arrays.equals(toggle.conditionTypes, new int[] { 1 })
            || !Arrays.equals(toggle.conditionValues, new int[] { 1 })
            || !Arrays.deepEquals(toggle.scripts, new int[][] { { 5, 95, 0 } }))
            throw new IllegalStateException("Native prayer toggle contract changed");
        if (w[58480] != null || w[58481] != null) throw new IllegalStateException("Summoning prayer widget collision");
        // Familiar targeting widgets 58307 and 58319 must have target mask 2 or 10. They end at
        // 10, so running this again still passes the check.
        for (int id : new int[] { 58307, 58319 }) {
            Widget targeting = w[id];
            if (targeting == null || targeting.actionKind != 2
                || targeting.targetMask != 2 && targeting.targetMask != 10) throw new IllegalStateException("Native familiar targeting widget changed");
            targeting.targetMask = 10;
        }
        Widget protect = new Widget();
        protect.id = 58480;
        protect.parentId = 5608;
        protect.type = 5;
        protect.actionKind = 1;
        protect.height = 34;
        protect.width = 34;
        protect.hoverWidgetId = -1;
        protect.hoverColor = 1;
        protect.actionText = "Activate @lre@Protect from Summoning";
        protect.tooltip =
            "Protect from Summoning (Prayer 35)\nProtects against familiar right-click abilities and\nreduces special move damage by 40%.\nCan be used with ordinary protection prayers.";
        protect.image = toggle.image;
        protect.activeSprite = toggle.activeSprite;
        protect.conditionTypes = new int[] { 1 };
        protect.conditionValues = new int[] { 1 };
        protect.scripts = new int[][] { { 5, 613, 0 } };
        Widget status = new Widget();
        status.id = 58481;
        status.parentId = 5608;
        status.type = 5;
        status.width = 30;
        status.height = 34;
        status.hoverWidgetId = -1;
        status.image = new WidgetSprite("Summoning/PROTECT_OFF");
        status.activeSprite = new WidgetSprite("Summoning/PROTECT_ON");
        // The status icon is driven by condition type 3 with value 34 and script { 2, 5, 0 },
        // switching between the off and on sprites.
        status.conditionTypes = new int[] { 3 };
        status.conditionValues = new int[] { 34 };
        status.scripts = new int[][] { { 2, 5, 0 } };
        w[protect.id] = protect;
        w[status.id] = status;
        // The two new widgets are appended after the 62 checked children, at (152, 220) and (154,
        // 220).
        int t = panel.childIdList.length;
        panel.childIdList = Arrays.copyOf(panel.childIdList, t + 2);
        panel.childX = Arrays.copyOf(panel.childX, t + 2);
        panel.childY = Arrays.copyOf(panel.childY, t + 2);
        panel.setChild(t, protect.id, 152, 220);
        panel.setChild(t + 1, status.id, 154, 220);
    }

    /**
     * Only relabels text, and only after checking the duel panel's Summoning controls exactly. Any
     * other shape throws, including controls that exist but are not children of 6575.
     */
    public static void patchDuelSummoning(Widget[] w) {
        Widget duel = w[6575], summonLabel = w[669], summonToggle = w[670], ruleText = w[8278];
        if (duel != null && duel.childIdList != null && summonLabel != null && summonToggle != null && ruleText != null
            && ruleText.parentId == 6575 && ruleText.type == 4 && summonLabel.hoverWidgetId == 8277
            && summonToggle.hoverWidgetId == 8277) {
            Widget hover = w[8277];
            if (hover != null && Arrays.equals(hover.childIdList, new int[] { 8278 }) && summonLabel.parentId == 6575
                && summonToggle.parentId == 6575 && summonLabel.type == 4 && summonToggle.type == 5
                && summonLabel.actionKind == 1 && summonToggle.actionKind == 1
                && Arrays.deepEquals(summonToggle.scripts, new int[][] { { 13, 286, 12, 0 } })) {
                boolean hasLabel = false;
                boolean hasToggle = false;
                for (int child : duel.childIdList) {
                    if (child == 669) hasLabel = true;
                    if (child == 670) hasToggle = true;
                }
                if (!hasLabel || !hasToggle) {
                    throw new IllegalStateException("Native duel Summoning controls are unmounted");
                }
                summonToggle.actionText = "Enable Summoning";
                summonLabel.actionText = "Enable Summoning";
                summonLabel.caption = "Enable Summoning";
                ruleText.caption = "When enabled, both players may use summoned familiars.";
                return;
            }
        }
        throw new IllegalStateException("Native duel Summoning rule changed");
    }

    /**
     * Does nothing when any of the four widgets is absent. Otherwise it moves rows and restyles
     * the player counter.
     */
    public static void patchWorldSwitcher(Widget[] w) {
        Widget root = w[41000], counter = w[41018], list = w[41014], fontSource = w[41030];
        if (root != null && counter != null && list != null && fontSource != null) {
            for (int i = 0; i < root.childIdList.length; i++) {
                int child = root.childIdList[i];
                int[] ys = root.childY;
                // The checks run in order on the same entry. A child at y = 25 moves to 39, and
                // 41014 then lands at 41 whatever its earlier y was.
                if (ys[i] == 25) ys[i] = 39;
                if (child == 41014) ys[i] = 41;
                if (child == 40999) {
                    root.childX[i] = 148;
                    ys[i] = 19;
                }
            }
            list.height = 161;
            counter.font = fontSource.font;
            counter.fontIndex = fontSource.fontIndex;
            counter.width = 82;
            counter.height = 28;
            counter.caption = "W1: --\\nTotal: --";
            counter.tooltip = "Players in this world and across all five worlds.";
            for (int id : new int[] { 41015, 41016 }) {
                Widget button = w[id];
                button.actionKind = 1;
                button.actionText = "Switch world";
                button.tooltip = "Quick world switch";
            }
        }
    }

    /**
     * Updates the chat icon strip's name label (64411) and icon (64410). It returns early before
     * buildChatIcons has run, and null text becomes empty.
     */
    public static void setSwatchLabel(String texts, WidgetSprite image) {
        Widget[] w = widgets;
        if (w[64411] == null) return;
        w[64411].caption = texts == null ? "" : texts;
        w[64410].activeSprite = image;
        w[64410].image = image;
    }

    public static void setShopLabels() {
        Widget shop;
        if ((shop = widgets[3900]) != null) {
            // Arrays.copyOf keeps entries 0 to 4 and pads with nulls up to ten, and entries 5 to 9
            // are then set.
            shop.actions = Arrays.copyOf(shop.actions, 10);
            shop.actions[5] = "Change sell price";
            shop.actions[6] = "Change buy price";
            shop.actions[7] = "Remove from stock";
            shop.actions[8] = "Swap-item";
            shop.actions[9] = "Change stock";
        }
    }

    /**
     * Mounts checkbox 37521 and label 37520 in the left column, one row below 35014. It returns
     * early if 37521 is already a child.
     */
    public static void insertXpRows(Widget[] w) {
        Widget panel = w[37667];
        int a = -1, b = -1, c = -1;
        for (int i = 0; i < panel.childIdList.length; i++) {
            int child = panel.childIdList[i];
            if (child == 37521) return;
            if (child == 35014) a = i;
            else if (child == 35013) b = i;
            else if (child == 35086) c = i;
        }
        if (a < 0 || b < 0 || c < 0) throw new IllegalStateException("Game Settings XP row is missing");
        // delta is the row gap from 35014 to 35086, and the pair goes in at 35086's old y. With
        // 35014 at 100 and 35086 at 124, the pair sits at 124 and left-column rows from 124 down
        // move to 148 and below.
        int old = panel.childIdList.length, xpY = panel.childY[c], before = panel.childY[a],
            delta = xpY - before, insert = before + delta, offset = panel.childY[b] - before;
        int lim = old + 2;
        panel.childIdList = Arrays.copyOf(panel.childIdList, lim);
        panel.childX = Arrays.copyOf(panel.childX, lim);
        panel.childY = Arrays.copyOf(panel.childY, lim);
        // Only children left of x = 200 move, so the right column keeps its positions. Only the
        // old entries are shifted.
        for (int i = 0; i < old; i++)
            if (panel.childX[i] < 200 && panel.childY[i] >= insert)
                panel.childY[i] += delta;
        panel.setChild(old, 37521, panel.childX[a], insert);
        panel.setChild(old + 1, 37520, panel.childX[b], insert + offset);
        panel.scrollHeight += delta;
    }

    /**
     * Inserts the examine checkbox at health row 35154's position and its label at 35153's
     * position, after pushing the left column down one row.
     */
    public static void alignLeftColumn(Widget[] w) {
        Widget setting = w[37576], panel = w[37667];
        if (setting == null || indexOfChild(setting.id, panel) >= 0) return;
        int hp = indexOfChild(35154, panel), vertical = indexOfChild(35153, panel),
            runScape = indexOfChild(35014, panel);
        if (hp < 0 || vertical < 0 || runScape < 0)
            throw new IllegalStateException("Game Settings left column is missing");
        int x = panel.childX[hp], y = panel.childY[hp], secondX = panel.childX[vertical], secondY = panel.childY[vertical];
        int advance = panel.childY[runScape] - y;
        // The row advance is the distance from 35154 down to 35014, and it must be positive for
        // the shift to make room.
        if (advance <= 0) throw new IllegalStateException("Game Settings left column spacing is invalid");
        setting.rowHeight = advance;
        int t = growChildArrays(2, panel), lowestY = y + advance;
        // Rows at or below the insert point move down by one advance. lowestY tracks the deepest
        // shifted row's bottom so the scroll height covers it.
        for (int i = 0; i < t; i++)
            if (panel.childX[i] < 200 && panel.childY[i] >= y) {
                panel.childY[i] += advance;
                lowestY = Math.max(lowestY, panel.childY[i] + advance);
            }
        panel.setChild(t, setting.id, x, y);
        panel.setChild(t + 1, 37575, secondX, secondY);
        panel.scrollHeight = Math.max(panel.scrollHeight, lowestY);
    }

    /**
     * Shows matching travel destinations packed into one or two columns of 33 px rows. Matching
     * ignores case, surrounding spaces and apostrophes, so "seers" matches the entry "Seers'
     * Village".
     */
    public static void filterTravelList(String query, boolean two) {
        Widget[] w = widgets;
        Widget content = w[49600];
        String needle = query.trim().toLowerCase(Locale.ROOT).replace("'", "");
        int columns = two ? 2 : 1, y = 0;
        for (int i = 0; i < travelNames.length; i++) {
            Widget x = w[49416 + i];
            boolean m = travelNames[i].trim().toLowerCase(Locale.ROOT).replace("'", "")
                .contains(needle);
            x.isHidden = !m;
            if (!m) continue;
            // Visible entries fill the grid in list order. y counts matches, so with two columns
            // the fifth match goes to column 0 of row 2.
            content.childX[i] = content.width / columns * (y % columns);
            content.childY[i] = y / columns * 33;
            y++;
        }
        // The no-results widget 49407 is shown only when nothing matched. The list scrolls back to
        // the top on every change.
        w[49407].isHidden = y != 0;
        content.scrollPosition = 0;
        // The scroll height is the larger of the view height and the rounded-up row count times
        // 33. For example, five matches in two columns give three rows, or 99 px.
        content.scrollHeight = Math.max(content.height, (y + columns - 1) / columns * 33);
        (content = w[49403]).textWidth =
            query.isEmpty() ? content.width : content.width - 28;
        w[49404].isHidden = query.isEmpty();
    }

    /**
     * The settings row pitch is the y distance from 36982 to 37465. Both must be children of w,
     * otherwise the -1 from indexOfChild makes the array access throw.
     */
    public static int getRowHeight(Widget w) {
        return w.childY[indexOfChild(37465, w)] - w.childY[indexOfChild(36982, w)];
    }

    /**
     * Appends three checkbox and label pairs below the lowest child in 35082's column. For id
     * 37523 the rows are 37523/37522, 37525/37524 and 37527/37526. It returns if id is already a
     * child.
     */
    public static void appendStatRow(int id, Widget panel) {
        if (indexOfChild(id, panel) >= 0) {
            return;
        }
        int labelIndex = indexOfChild(35082, panel);
        int checkIndex = indexOfChild(35081, panel);
        int rowStep = getRowHeight(panel);
        // The checkbox keeps the same vertical offset from its label that 35081 has from 35082.
        int checkOffset = panel.childY[checkIndex] - panel.childY[labelIndex];
        int x = panel.childX[labelIndex];
        int bottom = 0;
        for (int i = 0; i < panel.childIdList.length; i++) {
            if (panel.childX[i] == x) {
                bottom = Math.max(bottom, panel.childY[i]);
            }
        }
        int slot = growChildArrays(6, panel);
        for (int row = 0; row < 3; row++) {
            int y = (row + 1) * rowStep + bottom;
            int rowId = row * 2 + id;
            panel.setChild(slot, rowId, x, y);
            panel.setChild(slot + 1, rowId - 1, panel.childX[checkIndex], y + checkOffset);
            slot += 2;
        }
        // The scroll height covers the third new row plus one more step.
        panel.scrollHeight = Math.max(panel.scrollHeight, 4 * rowStep + bottom);
    }

    /**
     * Builds a centred, zero-width text label through createWidget, so it writes into the static
     * widgets array and replaces any earlier widget at id.
     */
    public static void buildTextLabel(int id, String text, Font[] fontSet, int fontIndex, int color, boolean shadowed, int textLimit) {
        Widget label = createWidget(id);
        label.parentId = id;
        label.id = id;
        label.type = 4;
        label.actionKind = 0;
        label.width = 0;
        label.height = 11;
        label.hoverMode = 0;
        label.opacity = 0;
        label.hoverWidgetId = -1;
        label.selectable = shadowed;
        label.centered = true;
        label.font = fontSet[fontIndex];
        label.fontIndex = fontIndex;
        label.caption = text;
        label.secondaryText = "";
        label.color = color;
        label.activeColor = 0;
        label.hoverColor = 0;
        label.textAlign = 0;
        label.textLimit = textLimit;
    }

    /**
     * Builds the price checker panel in the static widgets array. The bank variant is 527 px tall
     * and the other 334 px, and the bottom controls shift by the 193 px difference.
     */
    public static void buildCheckItemPanel(boolean bank) {
        Font[] g = fonts;
        Widget main = createWidget(40300);
        main.persistent = true;
        main.height = bank ? 527 : 334;

        Widget set = new Widget();
        widgets[40307] = set;
        set.id = 40307;
        set.parentId = 40307;
        set.type = 5;
        set.actionKind = 0;
        set.hoverMode = 0;
        set.opacity = 0;
        set.hoverWidgetId = 52;
        set.image = loadSprite("Misc/BLANK", bank ? 1 : 0);
        set.activeSprite = loadSprite("Misc/BLANK", bank ? 1 : 0);
        set.width = 512;
        set.height = 334;

        Widget back = createWidget(40306);
        back.id = 40306;
        back.parentId = 40306;
        back.type = 5;
        back.actionKind = 4;
        back.hoverMode = 0;
        back.opacity = 0;
        back.hoverWidgetId = 40308;
        back.image = loadSprite("Bank/BANK", 13);
        back.activeSprite = loadSprite("Bank/BANK", 13);
        back.width = 35;
        back.actionText = "Check item";
        back.height = 25;
        back.conditionTypes = new int[] { 1 };
        back.conditionValues = new int[] { 1 };
        back.scripts = new int[][] { { 5, 0, 0 } };

        Widget checkItem = createWidget(40308);
        checkItem.parentId = 40308;
        checkItem.id = 40308;
        checkItem.type = 0;
        checkItem.actionKind = 0;
        checkItem.width = 550;
        checkItem.height = 334;
        checkItem.hoverPopup = true;
        checkItem.hoverWidgetId = -1;
        // Inside popup 40308 the toggle sprite sits at (15, 60) and the check (config 1) at (12,
        // 20).
        buildToggleSprite(40309, 14, 14, 1, "Bank/BANK");
        buildCheckWidget(40310, 40306, 1, "Check item");
        setChildTuple(2, checkItem);
        setChildSlot(40309, 15, 60, 0, checkItem);
        setChildSlot(40310, 12, 20, 1, checkItem);
        widgets[40306].persistent = true;
        buildTwoStateButton(40305, 40311, 17, "Bank/BANK", "Check inventory", 40312, 18, "Bank/BANK", 40313, "Check inventory");

        Widget select = createWidget(40314);
        select.id = 40314;
        select.parentId = 40314;
        select.type = 5;
        select.actionKind = 3;
        select.hoverMode = -1;
        select.opacity = 0;
        select.actionText = "Close";
        select.hoverWidgetId = 40315;
        select.image = loadSprite("GE/SPRITE", 1);
        select.activeSprite = loadSprite("GE/SPRITE", 1);
        select.width = 21;
        select.height = 21;
        setChildTuple(0, select);

        Widget s2 = createWidget(40315);
        s2.parentId = 40315;
        s2.id = 40315;
        s2.type = 0;
        s2.actionKind = 0;
        s2.width = 21;
        s2.height = 21;
        s2.hoverPopup = true;
        s2.opacity = 0;
        s2.hoverWidgetId = -1;
        s2.scrollHeight = 0;

        Widget followinfo = createWidget(40316);
        followinfo.id = 40316;
        followinfo.parentId = 40316;
        followinfo.type = 5;
        followinfo.actionKind = 0;
        followinfo.hoverMode = 0;
        followinfo.width = 512;
        followinfo.height = 334;
        followinfo.opacity = 0;
        followinfo.hoverWidgetId = 52;
        followinfo.image = loadSprite("GE/SPRITE", 3);
        followinfo.activeSprite = loadSprite("GE/SPRITE", 3);
        s2.allocateChildren(1);
        s2.setChild(0, 40316, 0, 0);
        buildTwoStateButton(40317, 40318, 0, "GE/hover", "Clear selection", 40319, 1, "GE/hover", 40320, "Clear selection");
        buildTextLabel(40304, "Clear", g, 0, 16754785, false, 0);

        main.allocateChildren(20);
        main.setChild(0, 40307, 0, 0);
        int off = bank ? 193 : 0;
        main.setChild(1, 40306, 9, off + 271);
        main.setChild(2, 40308, -6, off + 211);
        main.setChild(3, 40305, 443, off + 271);
        main.setChild(4, 40311, 407, off + 211);
        main.setChild(5, 40314, 464, 3);
        main.setChild(6, 40315, 464, 3);
        main.setChild(7, 40317, 403, off + 271);
        main.setChild(8, 40318, 367, off + 211);
        main.setChild(9, 40304, 407, off + 277);
        main.setChild(10, 40303, 246, 4);
        buildTextLabel(40303, "Price Checker", g, 2, 13408512, true, 0);

        Widget results = createWidget(40301);
        // 101 result slots: slot 0 is the item container 40302 and slots 1 to 100 are the per-item
        // labels.
        setChildTuple(101, results);
        setChildSlot(40301, -16, 22, 11, main);
        results.height = main.height - 88;
        results.width = main.width - 32;
        results.scrollPosition = 0;
        results.scrollHeight = 1650;
        results.parentId = 40300;
        setChildSlot(40302, 62, 12, 0, results);

        // The item ids and amounts are read before createWidget replaces 40302, so the checker's
        // contents survive the rebuild.
        Widget oldChecker = widgets[40302];
        int[] savedIds = oldChecker.itemIds;
        int[] savedAmounts = oldChecker.itemAmounts;
        Widget checker = createWidget(40302);
        checker.width = 5;
        checker.itemSpacingX = 54;
        checker.itemSpacingY = 50;
        checker.height = 20;
        checker.scrollHeight = 0;
        checker.persistent = true;
        checker.type = 2;
        checker.parentId = 40300;
        checker.actions =
            new String[] { "Remove 1", "Remove 5", "Remove 10", "Remove All", "Remove X" };
        checker.itemIds = savedIds;
        checker.itemAmounts = savedAmounts;

        // Labels 40322 to 40421 are placed five per row. Each label's old text is read before
        // buildTextLabel replaces it, so existing values are kept.
        int id = 40322;
        for (int i = 0; i < 100; i++) {
            String s = widgets[id].caption;
            int currentX = DeviceKeyUtil.gridOffset(checker.itemSpacingX, 32, i % 5, 78);
            int currentY = DeviceKeyUtil.gridOffset(checker.itemSpacingY, 32, i / 5, 48);
            buildTextLabel(id, s, g, 0, 13408512, true, 60);
            setChildSlot(id, currentX, currentY, i + 1, results);
            id++;
        }

        // After the loop id is 40422, the "Total Value" heading. The value label 40423 keeps its
        // previous text the same way.
        int valueId = id + 1;
        main.setChild(12, id, 246, main.height - 65);
        buildTextLabel(id, "Total Value", g, 1, 13408512, true, 0);
        String valueText = widgets[valueId].caption;
        main.setChild(13, valueId, 246, main.height - 49);
        buildTextLabel(valueId, valueText, g, 0, 14540253, true, 0);
    }

    /**
     * Clones text template 37490 through the mapper and registers it under the given id. The
     * tooltip is cleared and the width set so callers only add their own styling.
     */
    public static Widget createPanelWidget(Widget[] widgets, IntFunction function, int id, int parentId, String name, int width) {
        Widget widget = (Widget) function.apply(37490);
        registerWidget(id, parentId, widget, widgets);
        widget.caption = name;
        widget.tooltip = null;
        widget.width = width;
        return widget;
    }

    /**
     * Any occupied slot throws, with the id in the message, before anything is changed.
     */
    public static void registerWidget(int id, int parentId, Widget widget, Widget[] widgets) {
        if (widgets[id] != null) throw new IllegalStateException(StringUtil.concatNumber("Tile outline settings widget collision ", id));
        widget.sourceId = id;
        widget.id = id;
        widget.parentId = parentId;
        widget.hidden = true;
        widgets[id] = widget;
    }

    /**
     * A type 3 widget that is just a solid rectangle of the given color.
     */
    public static Widget createSwatchWidget(Widget[] widgets, int id, int parentId, int width, int height, int colour) {
        Widget widget = new Widget();
        registerWidget(id, parentId, widget, widgets);
        widget.type = 3;
        widget.width = width;
        widget.height = height;
        widget.color = colour;
        return widget;
    }

    /**
     * Places the picker centred, one swatch spacing below the target's swatch, and pushes every
     * other child at or below that point down by the picker's height. For example, swatches at 200
     * and 224 and a target at 248 put the picker at 272.
     */
    public static void insertColorPicker(int index, int target, Widget panel, Widget source) {
        int targetIndex = indexOfChild(getSwatchWidgetId(target), panel),
            second = indexOfChild(getSwatchWidgetId(1), panel),
            first = indexOfChild(getSwatchWidgetId(0), panel);
        int spacing = panel.childY[second] - panel.childY[first];
        panel.childX[index] = (panel.width - source.width) / 2;
        int top = panel.childY[index] = panel.childY[targetIndex] + spacing;
        int delta = source.height;
        for (int current = 0; current < panel.childIdList.length; current++)
            if (current != index && panel.childY[current] >= top) panel.childY[current] += delta;
    }

    /**
     * Builds a 35x25 container holding two stacked buttons. The first toggles config configId
     * through script execute and points its hover at the second. The second is a hover popup with
     * no action.
     */
    public static void buildPairButtons(int uid, int configId, int execute, int parentId, int xButtonId, String text, Widget[] w) {
        Widget b = obtainWidget(w, parentId, 0, 35, 25);
        b.childIdList = new int[] { uid, xButtonId };
        b.childX = new int[] { 0, 0 };
        b.childY = new int[] { 0, 0 };
        for (int i = 0; i < 2; i++) {
            Widget button = createSpriteWidget(
                w, i == 0 ? uid : xButtonId, "Misc/BUTTON_" + (i + 4), "Misc/BUTTON_" + (i + 6), 35,
                25, 1F, 1F
            );
            button.parentId = parentId;
            button.conditionTypes = new int[] { 1 };
            button.conditionValues = new int[] { configId };
            button.scripts = new int[][] { { 5, execute, 0 } };
            button.actionKind = i == 0 ? 5 : 0;
            button.actionText = i == 0 ? text : null;
            button.tooltip = i == 0 ? text : null;
            button.hoverWidgetId = i == 0 ? xButtonId : -1;
            button.hoverPopup = i != 0;
        }
    }

    /**
     * hexInputActive is set before the guards, so it tracks typing even when the picker is not
     * shown.
     */
    public static void updateSelectedHex(String t, boolean invalid) {
        hexInputActive = t != null;
        Widget[] w = widgets;
        if (w == null || w.length <= 37599 || w[37599] == null || selectedColor < 0) {
            return;
        }
        Widget hex = w[37599];
        // With no typed text the stored color is shown as "#%06X", so 0x12AB34 becomes "#12AB34".
        if (t == null) hex.caption = String.format(Locale.ROOT, "#%06X", GameClient.getOutlineColor(selectedColor));
        else {
            // Any character other than a digit, a letter or '#' shows as '?'. A '#' is added in
            // front when missing and '|' is appended as the caret.
            String cleaned = t.replaceAll("[^0-9A-Za-z#]", "?");
            hex.caption =
                (cleaned.startsWith("#") ? "" : "#") + cleaned + "|";
        }
        // The text color signals state: one color for invalid input, one for idle, and another
        // while typing.
        hex.color = hex.hoverColor = invalid ? 16748673 : t == null ? 16769709 : 16777215;
    }

    public static void updateColorHex(Widget[] widgets, int colour) {
        Widget hex = widgets[37598], textbox = widgets[37599];
        // Skips the update when the preview already shows this color and the textbox has text.
        if (!textbox.caption.isEmpty() && hex.color == colour) {
            return;
        }
        hex.color = colour;
        if (!hexInputActive) {
            textbox.caption = String.format(Locale.ROOT, "#%06X", colour);
        }
        for (int i = 0; i < rgbLabels.length; i++) {
            // The shift happens before the mask. Channel i is (colour >> (16 - 8i)) & 0xFF, so
            // 0x12AB34 gives R 18, G 171 and B 52.
            widgets[(i + 1) * 8 + 37548].caption = rgbLabels[i] + " " + (colour >> 16 - i * 8 & 0xFF);
        }
    }

    /**
     * a, b and c are hue, saturation and brightness as fractions. Other ids return false so the
     * caller draws those widgets the usual way.
     */
    public static boolean drawColorPicker(Widget w, int x, int y, float a, float b, float c) {
        int width = w.width, height = w.height;
        switch (w.id) {
            case 37645:
                SoftwareCanvas.drawRectOutline(x - 1, width + 2, height + 2, 10260086, y - 1);
                int c1 = ColorConversion.hsbToRgb(a, 1F, 1F) | 0xFF000000;
                int c2 = -16777216;
                // Two gradient quads are queued. The first spans the pure hue c1 against -1
                // corners, and the second lays black c2 against 0 corners on top.
                TerrainAtlas.enqueueCommand(
                    new TerrainVertex(
                        x, y, width, height, -1, -1, c1, c1
                    )
                );
                TerrainAtlas.enqueueCommand(
                    new TerrainVertex(
                        x, y, width, height, c2, 0, 0, c2
                    )
                );

                // The marker's x follows saturation and its y is flipped, so brightness 1 sits at
                // the top. With width 206 and b = 0.5, markerX = x + round(102.5) = x + 103.
                int markerX = Math.round((width - 1) * b) + x;
                int markerY = Math.round((1F - c) * (height - 1)) + y;
                SoftwareCanvas.drawRectOutline(markerX - 5, 11, 11, 1445643, markerY - 5);
                SoftwareCanvas.drawRectOutline(markerX - 4, 9, 9, 16777215, markerY - 4);
                break;
            case 37646:
                SoftwareCanvas.drawRectOutline(x - 1, width + 2, height + 2, 10260086, y - 1);
                int[] palette = hueColors;
                int segments = palette.length - 1;
                for (int i = 0; i < segments; i++) {
                    // Integer division spreads any rounding over the segments. With height 151 the
                    // boundaries are 0, 25, 50, 75, 100, 125 and 151, so the last segment is 26 px
                    // tall.
                    int y1 = i * height / segments;
                    int y2 = (i + 1) * height / segments;
                    int c1Hue = palette[i], c2Hue = palette[i + 1];
                    TerrainAtlas.enqueueCommand(
                        new TerrainVertex(
                            x, y + y1, width, y2 - y1, c2Hue, c1Hue,
                            c1Hue, c2Hue
                        )
                    );
                }
                int hueMarkerY = Math.round((height - 1) * a) + y;
                SoftwareCanvas.drawRectOutline(x - 3, width + 6, 7, 1445643, hueMarkerY - 3);
                SoftwareCanvas.drawRectOutline(x - 2, width + 4, 5, 16777215, hueMarkerY - 2);
                break;
            case 37647:
            case 37598:
                SoftwareCanvas.drawRectOutline(x - 1, width + 2, height + 2, 10260086, y - 1);
                SoftwareCanvas.fillRectAlpha(x, y, width, height, w.color, 255);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Hit box for a 34x36 cell that starts 3 px left of and 4 px above the start point: x in
     * [startX - 3, startX + 31) and y in [startY - 4, startY + 32).
     */
    public static boolean inBounds(int startX, int startY, int x, int y) {
        return x >= startX - 3 && y >= startY - 4 && x < startX + 31 && y < startY + 32;
    }

    public static void bootWidgets(Font[] f) {
        long bootStarted = System.currentTimeMillis();
        fonts = f;
        PrintStream diagnostics;
        // The class lock serializes boots, so two calls cannot both build and publish at once.
        synchronized (ResponsiveLayouts.class) {
            long attemptStarted = System.nanoTime();
            try {
                // The three async loads start before the record is read on this thread, so their
                // I/O overlaps.
                CompletableFuture wssLoad =
                    CompletableFuture.supplyAsync(new obmedex.widget.RunSupplier(new app.passkey.ProfileInstallTask(9)));
                CompletableFuture uiLoad =
                    CompletableFuture.supplyAsync(new obmedex.widget.RunSupplier(new app.passkey.ProfileInstallTask(10)));
                byte[] liveRecord = obmedex.widget.ArchiveCache.load(22);
                byte[] liveWss = (byte[]) ResponsiveLayouts.joinWorker(wssLoad);
                ResponsiveLayout rebuiltSlice = (ResponsiveLayout) ResponsiveLayouts.joinWorker(uiLoad);
                long resourcesNanos = System.nanoTime() - attemptStarted;
                long decodeStarted = System.nanoTime();
                WidgetArchive overlay = WidgetArchive.decode(liveRecord);
                long decodeNanos = System.nanoTime() - decodeStarted;
                long textStarted = System.nanoTime();
                obmedex.widget.ArchiveLoader2 runtimeSlice =
                    new obmedex.widget.ArchiveLoader2(overlay, liveRecord);
                CompletableFuture rebuiltTextLoad =
                    CompletableFuture.supplyAsync(new SidecarSupplier(runtimeSlice));
                long runtimeStarted = System.nanoTime();
                PostLinkRuntime textRuntime = PostLinkRuntime.build(liveRecord, liveWss, overlay);
                long runtimeNanos = System.nanoTime() - runtimeStarted;
                long waitStarted = System.nanoTime();
                TextBinding rebuiltText = (TextBinding) ResponsiveLayouts.joinWorker(rebuiltTextLoad);
                long textWaitNanos = System.nanoTime() - waitStarted;
                long textWallNanos = System.nanoTime() - textStarted;
                long bindingsStarted = System.nanoTime();
                obmedex.widget.ArchiveLoader2 handleRuntime =
                    new obmedex.widget.ArchiveLoader2(textRuntime);
                CompletableFuture handlesLoad =
                    CompletableFuture.supplyAsync(new SidecarSupplier(handleRuntime));
                FontSidecar rebuiltFonts = FontSidecar.create(textRuntime, f);
                SpriteBindings handles = (SpriteBindings) ResponsiveLayouts.joinWorker(handlesLoad);
                obmedex.widget.SpriteRegistry registrations = obmedex.widget.SpriteRegistry.bind(handles);
                long bindingsNanos = System.nanoTime() - bindingsStarted;
                long handlesStarted = System.nanoTime();
                LinkedHashMap payloads =
                    ResponsiveLayouts.bindPixelHandles(handles, registrations);
                long handlesNanos = System.nanoTime() - handlesStarted;
                long adaptStarted = System.nanoTime();
                Widget[] obmedexWidgets = new Widget[65_535];
                int widgetCount = ResponsiveLayouts.buildWidgets(
                    textRuntime, rebuiltFonts, handles, payloads, obmedexWidgets
                );
                long adaptNanos = System.nanoTime() - adaptStarted;
                long finalizeStarted = System.nanoTime();
                int textsApplied = rebuiltText.apply(obmedexWidgets);
                ResponsiveLayouts.applyRasterTargets(textRuntime, obmedexWidgets);
                ResponsiveLayouts.applyResponsiveReplacements(textRuntime, rebuiltFonts, payloads, handles.sourceHash, obmedexWidgets);
                Widget[] installed = obmedex.widget.WidgetExtensionCodec.loadWidgets(f);
                int extras = 0;
                // Extension widgets may only fill empty slots. Any slot already used by the
                // adapted archive aborts boot.
                for (int i = 0; i < 65_535; i++) {
                    Widget widget = installed[i];
                    if (widget != null) {
                        if (obmedexWidgets[i] != null) throw new IOException(
                            "Obmedex extension collides with OBMEDEX archive-22 slot " + i
                        );
                        obmedexWidgets[i] = widget;
                        extras++;
                    }
                }
                SpriteRegistry spriteRegistry =
                    SpriteRegistry.fromRegistrations(textRuntime, payloads, handles.sourceHash);
                // The boot requires exactly 337 registrations and treats any other count as a
                // failed generation.
                if (((List) spriteRegistry.data).size() != 337) {
                    throw new IOException(
                        "OBMEDEX registration count changed: " + ((List) spriteRegistry.data).size()
                    );
                }
                ResponsiveLayouts rebuildRuntime = new ResponsiveLayouts(payloads, rebuiltSlice, spriteRegistry);
                rebuildRuntime.applyResponsiveStartup(obmedexWidgets);
                ResponsiveLayouts.verifyStartupRoots(obmedexWidgets);
                int[] startupRootSlots = ResponsiveLayouts.startupRootSlots;
                // The first fifteen root ids are forced into the tall layout with an override
                // flag.
                for (int i = 0; i < 15; i++) {
                    Widget widget = obmedexWidgets[startupRootSlots[i]];
                    widget.tallLayout = true;
                    widget.layoutOverride = true;
                }
                // Order matters here. The settings builders below expect the earlier relayouts,
                // and layoutTabPanel does nothing until buildTileOutlineSettings has created
                // picker 37545.
                relayoutCheckRows(obmedexWidgets);
                updateWeatherSettings(obmedexWidgets);
                buildMaxZoomSettings(obmedexWidgets, new FontBindingMapper(textRuntime, obmedexWidgets, 0));
                applySettingsLabels(obmedexWidgets);
                // Each settings builder gets a fresh label and checkbox pair built from records
                // 35013 and 35014, because the builder renumbers and keeps the widgets it is
                // given.
                Widget extra1 = ResponsiveLayouts.createWidget(
                    textRuntime.registry.widgetAt(35013), obmedexWidgets[35013].font,
                    obmedexWidgets[35013].fontIndex
                );
                Widget extra2 = ResponsiveLayouts.createWidget(
                    textRuntime.registry.widgetAt(35014), obmedexWidgets[35014].font,
                    obmedexWidgets[35014].fontIndex
                );
                buildCoinDropSettings(obmedexWidgets, extra1, extra2);
                for (int i = 0; i < 3; i++) {
                    extra1 = ResponsiveLayouts.createWidget(
                        textRuntime.registry.widgetAt(35013), obmedexWidgets[35013].font,
                        obmedexWidgets[35013].fontIndex
                    );
                    extra2 = ResponsiveLayouts.createWidget(
                        textRuntime.registry.widgetAt(35014), obmedexWidgets[35014].font,
                        obmedexWidgets[35014].fontIndex
                    );
                    buildPresenceSettings(obmedexWidgets, i, extra1, extra2);
                }
                // The extra rows are mounted only when the third row of the group exists.
                if (obmedexWidgets[37527] != null) appendStatRow(37523, obmedexWidgets[37667]);
                for (int i = 0; i < 3; i++) {
                    extra1 = ResponsiveLayouts.createWidget(
                        textRuntime.registry.widgetAt(35013), obmedexWidgets[35013].font,
                        obmedexWidgets[35013].fontIndex
                    );
                    extra2 = ResponsiveLayouts.createWidget(
                        textRuntime.registry.widgetAt(35014), obmedexWidgets[35014].font,
                        obmedexWidgets[35014].fontIndex
                    );
                    buildHarvestSettings(obmedexWidgets, i, extra1, extra2);
                }
                if (obmedexWidgets[37533] != null) appendStatRow(37529, obmedexWidgets[37667]);
                buildTileOutlineSettings(
                    obmedexWidgets, new FontBindingMapper(textRuntime, obmedexWidgets, 1)
                );
                layoutTabPanel(obmedexWidgets);
                extra1 = ResponsiveLayouts.createWidget(
                    textRuntime.registry.widgetAt(35013), obmedexWidgets[35013].font,
                    obmedexWidgets[35013].fontIndex
                );
                extra2 = ResponsiveLayouts.createWidget(
                    textRuntime.registry.widgetAt(35014), obmedexWidgets[35014].font,
                    obmedexWidgets[35014].fontIndex
                );
                buildExamineSettings(obmedexWidgets, extra1, extra2);
                buildLootBeams(obmedexWidgets, new FontBindingMapper(textRuntime, obmedexWidgets, 2));
                patchWorldSwitcher(obmedexWidgets);
                JournalLayout.buildJournal(obmedexWidgets, f);
                buildSummoningPrayer(obmedexWidgets);
                patchDuelSummoning(obmedexWidgets);
                buildRunePouchResource(obmedexWidgets);
                buildBankPanel(obmedexWidgets);
                LoadoutLayout.buildLoadoutPanel(obmedexWidgets, f);
                addShopAddItem(obmedexWidgets);
                buildChatIcons(obmedexWidgets, f);
                long finalizeNanos = System.nanoTime() - finalizeStarted;
                long publishStarted = System.nanoTime();
                GameClient.applyRuntimeSettings(textRuntime.configSeed);
                setHslState(
                    textRuntime.registry.scaleX,
                    textRuntime.registry.scaleY,
                    textRuntime.registry.zoom
                );
                // Publishing happens only after every builder has succeeded. A thrown error leaves
                // the previous widgets and active layout in place.
                Widget.widgets = obmedexWidgets;
                ResponsiveLayouts.instance = rebuildRuntime;
                long publishNanos = System.nanoTime() - publishStarted;
                diagnostics = System.out;
                diagnostics.println(
                    "[BOOT] OBMEDEX archive-22 owner: widgets=" + widgetCount
                        + " extension=" + extras + " namedPayloads=" + payloads.size()
                        + " registrations=" + ((List) spriteRegistry.data).size()
                        + " textOverrides=" + textsApplied + " textSource=" + rebuiltText.source
                        + " mergedArtifact=" + textRuntime.mergedSha256 + " elapsedMs="
                        + (System.nanoTime() - attemptStarted) / 1_000_000L + " phasesMs=resources:"
                        + resourcesNanos / 1_000_000L + ",baseDecode:" + decodeNanos / 1_000_000L
                        + ",runtime:" + runtimeNanos / 1_000_000L + ",textWall:"
                        + textWallNanos / 1_000_000L + ",textWait:" + textWaitNanos / 1_000_000L
                        + ",bindings:" + bindingsNanos / 1_000_000L + ",handles:"
                        + handlesNanos / 1_000_000L + ",adapt:" + adaptNanos / 1_000_000L
                        + ",finalize:" + finalizeNanos / 1_000_000L + ",publish:" + publishNanos / 1_000_000L
                );
            } catch (IOException recoveryFailure) {
                throw new IllegalStateException(
                    "Unable to install audited OBMEDEX archive-22 generation", recoveryFailure
                );
            }
        }
        // Wall time from entry, which includes any wait for the lock.
        long elapsed = System.currentTimeMillis() - bootStarted;
        diagnostics.println(
            "[BOOT] archive-22 widget generation: " + GameClient.formatDuration(elapsed)
        );
    }

    /**
     * Reuses an existing widget or creates one, then always sets parentId to 5292 and overwrites
     * type and size, keeping every other field. Only bank code and buildPairButtons use it.
     */
    public static Widget obtainWidget(Widget[] widgets, int id, int type, int width, int height) {
        Widget widget = widgets[id];
        if (widget == null) widgets[id] = widget = new Widget();
        widget.id = id;
        widget.parentId = 5292;
        widget.type = type;
        widget.width = width;
        widget.height = height;
        widget.hidden = true;
        return widget;
    }

    public static Widget createSpriteWidget(Widget[] w, int id, String archive, String archive2, int width, int height, float scaleX, float scaleY) {
        Widget widget = obtainWidget(w, id, 5, width, height);
        widget.image = new WidgetSprite(archive, scaleX, scaleY);
        // Without a second archive the active sprite is the same object as the normal sprite.
        widget.activeSprite = archive2 != null ? new WidgetSprite(archive2, scaleX, scaleY) : widget.image;
        widget.colorScaleG = widget.colorScaleR = widget.colorScaleA = widget.colorScaleB = 1F;
        return widget;
    }

    public static Widget createLabelWidget(Widget[] w, int id, int parent, String text, int width, int height, Font font, int colour) {
        Widget widget = createChatIconWidget(w, id, parent, 4, width, height);
        widget.caption = text;
        widget.font = font;
        widget.color = colour;
        widget.centered = true;
        return widget;
    }

    /**
     * Writes one slot of the three child arrays. The slot must already exist.
     */
    public static void setChildSlot(int id, int x, int y, int slot, Widget widget) {
        widget.childIdList[slot] = id;
        widget.childX[slot] = x;
        widget.childY[slot] = y;
    }

    /**
     * Replaces all three child arrays with zero-filled arrays of count entries, dropping any
     * previous children.
     */
    public static void setChildTuple(int count, Widget widget) {
        widget.childIdList = new int[count];
        widget.childX = new int[count];
        widget.childY = new int[count];
    }

    /**
     * Linear scan that returns the first matching index, or -1.
     */
    public static int indexOfChild(int id, Widget widget) {
        for (int i = 0; i < widget.childIdList.length; i++) {
            if (widget.childIdList[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Throws on an occupied id, so each chat icon id can be created only once per array.
     */
    public static Widget createChatIconWidget(Widget[] w, int id, int parent, int type, int width, int height) {
        if (w[id] != null) throw new IllegalStateException(StringUtil.concatNumber("Chat icon widget collision at ", id));
        Widget widget = new Widget();
        widget.id = id;
        widget.parentId = parent;
        widget.type = type;
        widget.width = width;
        widget.height = height;
        widget.hidden = true;
        widget.hoverWidgetId = -1;
        w[id] = widget;
        return widget;
    }

    /**
     * Sprites are scaled from a 120x32 base, so a 144x32 strip scales to 1.2 by 1.0.
     */
    public static void styleButton(Widget widget, String action, int width, int height) {
        widget.actionKind = 1;
        widget.actionText = action;
        widget.width = width;
        widget.height = height;
        widget.hoverWidgetId = 420;
        widget.image = new WidgetSprite("Misc/BUTTON_2", width / 120F, height / 32F);
        widget.activeSprite = new WidgetSprite("Misc/BUTTON_3", width / 120F, height / 32F);
    }

    /**
     * Same as styleButton but on a 120x27 base. For example, a 55x22 "Done" button scales to about
     * 0.46 by 0.81.
     */
    public static Widget buildToggleButton(Widget[] widgets, IntFunction function, int id, int parentId, String name, String action, int width, int height) {
        Widget widget = createPanelWidget(widgets, function, id, parentId, name, width);
        widget.actionKind = 1;
        widget.height = height;
        widget.selectable = true;
        widget.actionText = action;
        widget.hoverWidgetId = 420;
        widget.image = new WidgetSprite("Misc/BUTTON_2", width / 120F, height / 27F);
        widget.activeSprite = new WidgetSprite("Misc/BUTTON_3", width / 120F, height / 27F);
        return widget;
    }

    /**
     * Writes into the static widgets array with no collision check, replacing any widget already
     * at id.
     */
    public static Widget createWidget(int id) {
        Widget[] w = widgets;
        Widget widget = new Widget();
        w[id] = widget;
        widget.id = id;
        widget.parentId = id;
        widget.type = 0;
        widget.actionKind = 0;
        widget.hoverMode = 0;
        widget.width = 512;
        widget.height = 334;
        widget.opacity = 0;
        widget.hoverWidgetId = -1;
        return widget;
    }

    public static void buildLabeledButton(Widget[] widgets, int id, String s, String s2, int w, int h, String action, int o) {
        Widget b = createSpriteWidget(widgets, id, s, s2, w, h, 1F, 1F);
        b.actionText = action;
        b.actionKind = o;
        b.hoverWidgetId = 420;
    }

    /**
     * Sets searchable names and tooltips, then hides four right-column widgets and closes the gaps
     * they leave.
     */
    public static void applySettingsLabels(Widget[] widgets) {
        Widget screenshot = widgets[37465], screenshotTitle = widgets[37466];
        String tip = "Save screenshots with Ctrl+S or Ctrl+Print Screen.";
        String accessibleName = "Screenshot shortcut";
        screenshot.searchText = accessibleName;
        screenshot.actionText = accessibleName;
        screenshotTitle.searchText = accessibleName;
        screenshotTitle.caption = accessibleName;
        screenshotTitle.tooltip = tip;
        screenshot.tooltip = tip;

        Widget turn = widgets[37517], turnTitle = widgets[37516];
        accessibleName = "Turn with camera";
        tip = "While standing still in first-person mode, turn your character with the camera.";
        turn.searchText = accessibleName;
        turn.actionText = accessibleName;
        turnTitle.searchText = accessibleName;
        turnTitle.caption = accessibleName;
        turnTitle.tooltip = tip;
        turn.tooltip = tip;
        widgets[37509].actionText = "Chat effects";
        accessibleName = "Cache downloader Assets CDL";
        widgets[35081].searchText = accessibleName;
        widgets[35082].searchText = accessibleName;
        accessibleName = "Item hovers Item names Item effects";
        widgets[35093].searchText = accessibleName;
        widgets[36980].searchText = accessibleName;
        widgets[35094].searchText = accessibleName;
        accessibleName = "Hit splats Combat types";
        widgets[35106].searchText = accessibleName;
        widgets[35108].searchText = accessibleName;
        widgets[35107].searchText = accessibleName;

        Widget prayerGroup = widgets[37667];
        int orbs = indexOfChild(35257, prayerGroup), xp = indexOfChild(36992, prayerGroup),
            boundaryX = prayerGroup.childX[orbs], anchorY = prayerGroup.childY[orbs],
            secondAnchorY = prayerGroup.childY[xp], gap = getRowHeight(prayerGroup);
        // Right-column rows below 35257 move up one row, and rows below 36992 move up two. With a
        // 24 px gap, 35257 at 100 and 36992 at 148, a row at 124 goes to 100 and one at 172 goes
        // to 124.
        for (int i = 0; i < prayerGroup.childIdList.length; i++) {
            int child = prayerGroup.childIdList[i];
            if (child == 35256 || child == 35257 || child == 36991
                || child == 36992)
                widgets[child].isHidden = true;
            else if (prayerGroup.childX[i] >= boundaryX && prayerGroup.childY[i]
                > anchorY)
                prayerGroup.childY[i] -= prayerGroup.childY[i] > secondAnchorY ? gap * 2 : gap;
        }
    }

    /**
     * The scroll extent takes each child's y plus one row height. The entry at index counts with
     * its own height and is left out when hidden. The scroll position is then clamped with
     * StringUtil.clampScroll.
     */
    public static void alignChildrenOf(Widget parent, Widget widget, int index) {
        int height = getRowHeight(parent);
        int extent = 0;
        for (int i = 0; i < parent.childIdList.length; i++) {
            if (i != index) extent = Math.max(extent, parent.childY[i] + height);
            else if (!widget.isHidden) extent = Math.max(extent, parent.childY[index] + widget.height);
        }
        parent.scrollHeight = extent;
        parent.scrollPosition = StringUtil.clampScroll(extent, parent.height, parent.scrollPosition, 0);
    }

    public static void resizeDialogLayout(Widget[] w, int width, int height) {
        Widget body = w[54810];
        // Sizes are floored at 1. The four dialogs fill the body at (0, 0), and child 4's top-left
        // goes to the body's centre.
        body.width = Math.max(1, width);
        body.height = Math.max(1, height);
        for (int i = 0; i < 4; i++) {
            Widget dialog = w[54811 + i];
            dialog.width = body.width;
            dialog.height = body.height;
            body.childY[i] = body.childX[i] = 0;
        }
        body.childX[4] = body.width / 2;
        body.childY[4] = body.height / 2;
    }

    /**
     * Returns the old length, which is the index of the first new slot. New slots start at id 0,
     * (0, 0).
     */
    public static int growChildArrays(int count, Widget widget) {
        int length = widget.childIdList.length, size = count + length;
        widget.childIdList = Arrays.copyOf(widget.childIdList, size);
        widget.childX = Arrays.copyOf(widget.childX, size);
        widget.childY = Arrays.copyOf(widget.childY, size);
        return length;
    }

    /**
     * Arranges the outline settings in panel 37667 once, by checking whether picker 37545 is
     * already a child.
     */
    public static void layoutTabPanel(Widget[] w) {
        Widget panel = w[37667];
        Widget picker = w[37545];
        if (picker != null && indexOfChild(picker.id, panel) < 0) {
            int movementLabel = indexOfChild(37491, panel), movementCheck = indexOfChild(37490, panel),
                tagLabel = indexOfChild(37493, panel), tagCheck = indexOfChild(37492, panel),
                savedLabel = indexOfChild(37487, panel), savedCheck = indexOfChild(37486, panel);
            int leftX = panel.childX[indexOfChild(35154, panel)];
            int rightX = panel.childX[movementLabel];
            int topY = panel.childY[indexOfChild(35257, panel)];
            int rowStep = panel.childY[tagLabel] - panel.childY[movementLabel];
            int checkOffsetX = panel.childX[movementCheck] - rightX;
            int checkOffsetY = panel.childY[movementCheck] - panel.childY[movementLabel];
            int boundary = panel.childY[tagLabel] + rowStep;
            // 28 new slots: 3 headers, 24 entries for eight targets (checkbox, label and swatch
            // each), and the picker. Existing rows move down seven row steps, and lower right rows
            // move four.
            int span = rowStep * 7;
            int appended = growChildArrays(outlineTargetNames.length * 3 + 4, panel);
            // Push existing rows down; rows in the lower right column move three rows less.
            for (int i = 0; i < appended; i++) {
                boolean lowerRight = panel.childX[i] >= rightX && panel.childY[i] >= boundary;
                panel.childY[i] = span - (lowerRight ? rowStep * 3 : 0) + panel.childY[i];
            }
            int secondY = topY + rowStep;
            panel.setChild(movementLabel, 37491, leftX, secondY);
            int checkY = secondY + checkOffsetY;
            panel.setChild(movementCheck, 37490, leftX + checkOffsetX, checkY);
            panel.setChild(tagLabel, 37493, rightX, secondY);
            int rightCheckX = rightX + checkOffsetX;
            panel.setChild(tagCheck, 37492, rightCheckX, checkY);
            int thirdY = rowStep * 2 + topY;
            panel.setChild(savedLabel, 37487, rightX, thirdY);
            panel.setChild(savedCheck, 37486, rightCheckX, thirdY + checkOffsetY);
            int headerY = topY + checkOffsetY;
            panel.setChild(appended, 37643, leftX, headerY);
            panel.setChild(appended + 1, 37644, rightX, headerY);
            panel.setChild(appended + 2, 37642, leftX, StringUtil.gridIndex(rowStep, 6, topY, checkOffsetY));
            int slot = appended + 3;
            // Tile targets fill the left column and entity targets the right. Each row is
            // checkbox, label and a swatch 160 px in, placed through DeviceKeyUtil.gridOffset.
            for (int i = 0; i < outlineTargetNames.length; i++) {
                boolean tile = i < 4;
                int row = tile ? i : i - 4;
                int x = tile ? leftX : rightX;
                int y = DeviceKeyUtil.gridOffset(row, tile ? 2 : 3, rowStep, topY);
                panel.setChild(slot, (tile ? 37534 : 37577) + row, x + 8, y);
                panel.setChild(slot + 1, (tile ? 37538 : 37581) + row, x + 8 + checkOffsetX, y + checkOffsetY);
                panel.setChild(slot + 2, getSwatchWidgetId(i), x + 160, y);
                slot += 3;
            }
            panel.setChild(slot, picker.id, 0, 0);
            // A visible picker is inserted under its target. The scroll position is clamped
            // between showing the picker's bottom and its top.
            if (!picker.isHidden && selectedColor >= 0) {
                insertColorPicker(slot, selectedColor, panel, picker);
                int selectedY = panel.childY[slot];
                panel.scrollPosition = Math.max(picker.height + selectedY - panel.height, Math.min(panel.scrollPosition, selectedY));
            }
            alignChildrenOf(panel, picker, slot);
        }
    }

    /**
     * Rebuilds panel 37659's child list in one of two shapes, depending on SeasonHelper.isReady().
     * The early return makes a second call a no-op.
     */
    public static void relayoutCheckRows(Widget[] widgets) {
        Widget panel = widgets[37659];
        int[] childIds = panel.childIdList, xs = panel.childX, ys = panel.childY;

        boolean seasonal = SeasonHelper.isReady(),
            expandedRowsPresent = Arrays.stream(childIds).anyMatch(new CharFilter(4)),
            seasonRowsPresent = Arrays.stream(childIds).anyMatch(new CharFilter(5));
        if (seasonal ? !seasonRowsPresent : expandedRowsPresent) return;
        int firstWeatherY = 0, secondWeatherY = 0;
        for (int i = 0; i < childIds.length; i++) if (childIds[i] == 36932) firstWeatherY = ys[i];
        else if (childIds[i] == 35255) secondWeatherY = ys[i] - firstWeatherY;
        // allocateChildren replaces the arrays, so the loop reads the old arrays through the locals
        // captured above. The count drops 36932 and 36931, or adds four children.
        panel.allocateChildren(childIds.length + (seasonal ? -2 : 4));
        int output = 0;
        for (int i = 0; i < childIds.length; i++) {
            boolean drop = seasonal && (childIds[i] == 36932 || childIds[i] == 36931);
            if (drop) continue;
            // In the non-seasonal shape, four widgets are inserted just before 35139, relative to
            // its position.
            if (!seasonal && childIds[i] == 35139) {
                panel.setChild(output++, 35121, xs[i] - 3, ys[i]);
                panel.setChild(output++, 35065, xs[i], ys[i] + 23);
                panel.setChild(output++, 35064, xs[i] + 52, ys[i] + 23);
                panel.setChild(output++, 35161, xs[i] + 104, ys[i] + 23);
            }
            // Only the middle column (180 <= x < 360) moves: down 67 px in the non-seasonal shape,
            // or up by the measured weather gap for rows below the first weather row.
            int offset = xs[i] < 360 && xs[i] >= 180 ? !seasonal ? 67 : ys[i] > firstWeatherY ? -secondWeatherY : 0 : 0;
            panel.setChild(output++, childIds[i], xs[i], ys[i] + offset);
        }
    }

    /**
     * The tooltips are set either way. The row removal runs only when SeasonHelper.isReady() is
     * true and all three anchors are present.
     */
    public static void updateWeatherSettings(Widget[] widgets) {
        widgets[35179].tooltip = "Show seasonal weather, including Grand Exchange snow.";
        widgets[35180].tooltip = "Show seasonal weather, including Grand Exchange snow.";
        if (!SeasonHelper.isReady()) return;
        Widget panel = widgets[37655];
        int keptSoil = indexOfChild(36942, panel), weatherHeader = indexOfChild(36941, panel),
            rainBar = indexOfChild(35006, panel);
        if (keptSoil < 0 || weatherHeader < 0 || rainBar < 0) return;
        int[] ids = panel.childIdList;
        int[] xs = panel.childX;
        int[] ys = panel.childY;
        // Children listed after the rain bar move up so the rain bar takes the removed soil row's
        // y. The old arrays are read through the locals.
        int shift = ys[rainBar] - ys[keptSoil];
        panel.allocateChildren(ids.length - 2);
        int output = 0;
        for (int i = 0; i < ids.length; i++) {
            if (i == keptSoil || i == weatherHeader) continue;
            panel.setChild(output++, ids[i], xs[i], i < rainBar ? ys[i] : ys[i] - shift);
        }
    }

    /**
     * Rejects NaN and infinite values, so the stored state stays usable by the color math.
     */
    public static void setHslState(float h, float s, float b) {
        if (!Float.isFinite(h) || !Float.isFinite(s) || !Float.isFinite(b))
            throw new IllegalArgumentException("invalid OBMEDEX HSL state");
        hue = h;
        saturation = s;
        brightness = b;
    }

    public static void applyHslPreview(Widget swatch, float h, float s, float b) {
        if (swatch == null) return;

        // Negative arguments keep the current component, so callers can change one channel at a
        // time.
        if (h < 0.0F) h = hue;
        if (s < 0.0F) s = saturation;
        if (b < 0.0F) b = brightness;

        // Changes under 0.001 in every component skip the redraw.
        if (Math.abs(hue - h) < 0.001F && Math.abs(saturation - s) < 0.001F && Math.abs(brightness - b) < 0.001F) return;

        hue = h;
        saturation = s;
        brightness = b;

        // The preview sprites are the widgets at swatch.id + 3, + 4 and + 5. The new state is
        // already stored even when one of them is absent.
        WidgetSprite hueSwatch = spriteOf(swatch.id + 3), satSwatch = spriteOf(swatch.id + 4),
            valueSwatch = spriteOf(swatch.id + 5);
        if (hueSwatch == null || satSwatch == null || valueSwatch == null) return;

        int[] hueColours = new int[hueSwatch.width * hueSwatch.height];
        // Row r of the hue strip shows hue r / height at full saturation and mid lightness.
        for (int r = 0; r < hueSwatch.height; r++) {
            int shownHue = hslToPackedRgb((float) r / hueSwatch.height, 1.0F, 0.5F);
            int begin = r * hueSwatch.width, end = begin + hueSwatch.width;
            Arrays.fill(hueColours, begin, end, shownHue);
        }
        hueSwatch.setRgbRaster(hueColours, hueSwatch.width, hueSwatch.height);

        int[] satValueColours = new int[satSwatch.width * satSwatch.height];
        for (int r = 0; r < satSwatch.height; r++) {
            float shownBrightness = (float) r / satSwatch.height;
            for (int c = 0; c < satSwatch.width; c++) {
                float shownSaturation = (float) c / satSwatch.width;
                // Columns vary saturation and rows vary lightness, both at the chosen hue.
                satValueColours[r * satSwatch.width + c] = hslToPackedRgb(h, shownSaturation, shownBrightness);
            }
        }
        satSwatch.setRgbRaster(satValueColours, satSwatch.width, satSwatch.height);

        valueSwatch.fill(hslToPackedRgb(h, s, b));
    }

    public static WidgetSprite spriteOf(int id) {
        Widget[] w;
        if ((w = widgets) != null && id >= 0 && id < w.length && w[id] != null)
            return w[id].image;
        return null;
    }

    /**
     * HSL to RGB conversion, with each channel rounded to 0..255 and packed as red, green, blue.
     * Gray example: s = 0 and l = 0.5 give 128 in every channel.
     */
    public static int hslToPackedRgb(float h, float s, float l) {
        float r, g, b;
        if (s == 0.0F) {
            r = l;
            g = l;
            b = l;
        } else {
            float q = l < 0.5 ? l * (1.0F + s) : l + s - l * s;
            float p = 2.0F * l - q;
            r = hueToChannel(p, q, h + 0.33333334F);
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - 0.33333334F);
        }
        // Addition works as bitwise OR here because each rounded channel fits in eight bits.
        return (Math.round(r * 255.0F) << 16) + (Math.round(g * 255.0F) << 8) + Math.round(b * 255.0F);
    }

    /**
     * Wraps the hue once into 0..1, then picks the rising, flat, falling or floor part of the
     * channel curve by sixths.
     */
    public static float hueToChannel(float p, float q, float hue) {
        if (hue < 0.0F) hue++;

        if (hue > 1.0F) hue--;

        if (6.0F * hue < 1.0F) return p + 6.0F * (q - p) * hue;
        else if (2.0F * hue < 1.0F) return q;
        else if (3.0F * hue < 2.0F) return StringUtil.lerpTerm(0.6666667F, hue, (q - p) * 6.0F, p);
        else
            return p;
    }

    public static float getHue() {
        return hue;
    }

    public static float getSaturation() {
        return saturation;
    }

    public static float getBrightness() {
        return brightness;
    }

    /**
     * Types: 1 is a plain model, 2 an NPC head, 3 the local player's head, and 4 an item's
     * inventory model. The id is shifted left 8 bits and the type added, so id 7 of type 2 has key
     * 1794.
     */
    public static ModelData loadModel(int type, int id) {
        int key = (id << 8) + type;
        RandomCache cache = modelCache;
        ModelData model = (ModelData) cache.get(key);
        if (model != null) {
            return model;
        }
        if (type == 1) {
            model = ModelData.grabModel(id, false, true);
        } else if (type == 2) {
            model = NpcDefinition.forId(id).getHeadModel();
        } else if (type == 3) {
            Player player = GameClient.localPlayer;
            if (player.visible) {
                NpcDefinition transformed = player.definitionOverride;
                if (transformed != null) {
                    model = transformed.getHeadModel();
                } else {
                    // The head is built only when every kit (256..1023) and item (>= 1024) head
                    // part is loaded. Otherwise model stays null, nothing is cached, and a later
                    // call tries again.
                    boolean missing = false;
                    int[] appearance = player.equipmentIds;
                    for (int i = 0; i < appearance.length; i++) {
                        int part = appearance[i];
                        if (part >= 256 && part < 1024 && !IdentityKit2.definitions[part - 256].allEquippedReady()) {
                            missing = true;
                        }
                        if (part >= 1024) {
                            part -= 1024;
                            if (!ItemDefinition.lookup(part, true).chatHeadReady(player.gender)) {
                                missing = true;
                            }
                        }
                    }
                    if (!missing) {
                        ModelData[] parts = new ModelData[appearance.length];
                        int count = 0;
                        for (int i = 0; i < appearance.length; i++) {
                            int part = appearance[i];
                            if (part >= 256 && part < 1024) {
                                parts[count] = IdentityKit2.definitions[part - 256].buildEquippedModel();
                                count++;
                            }
                            if (part >= 1024) {
                                part -= 1024;
                                ModelData head = ItemDefinition.lookup(part, true).buildChatHeadModel(player.gender, -1);
                                if (head != null) {
                                    parts[count] = head;
                                    count++;
                                }
                            }
                        }
                        // The merged head is recolored with the player's colors before the
                        // lighting step below.
                        model = new ModelData(count, parts, false);
                        GameClient.recolor(model, player.kitColors, true);
                    }
                }
            }
        } else if (type == 4) {
            model = ItemDefinition.lookup(id, true).buildModel(50, false, false);
        }
        if (model != null) {
            // Only heads are lit here, and once, before caching. getAnimatedModel lights other
            // types itself.
            if (type == 2 || type == 3) {
                model.computeLighting(84, 1000, -90, -580, -90, true);
            }
            cache.put(key, model);
        }
        return model;
    }

    /**
     * Writes one child slot. The caller must have sized the arrays first, for example with
     * initChildren or growChildArrays.
     */
    public final void setChild(int index, int childId, int x, int y) {
        childIdList[index] = childId;
        childX[index] = x;
        childY[index] = y;
    }

    /**
     * Ids and amounts always swap, and flags swap only when the flag array covers both slots.
     */
    public final void swapItems(int from, int to) {
        int[] ids = itemIds;
        int id = ids[from];
        ids[from] = ids[to];
        ids[to] = id;
        int[] amounts = itemAmounts;
        int amount = amounts[from];
        amounts[from] = amounts[to];
        amounts[to] = amount;
        int[] flags = itemFlags;
        if (flags != null && from < flags.length && to < flags.length) {
            int flag = flags[from];
            flags[from] = flags[to];
            flags[to] = flag;
        }
    }

    public final void allocateChildren(int count) {
        childIdList = new int[count];
        childX = new int[count];
        childY = new int[count];
    }

    /**
     * Selects the active or normal model, then either returns a still model or builds a posed
     * copy. Only the still result is cached, per widget, in animatedModelCache.
     */
    public final ModelData getAnimatedModel(int firstAnimation, int secondAnimation, int frame, int cycle, int delta, boolean active) {
        ModelData base;
        if (active) {
            base = loadModel(activeModelType, activeModelId);
        } else {
            base = loadModel(modelType, modelId);
        }
        if (base == null) {
            return null;
        }
        boolean still = firstAnimation == -1 && secondAnimation == -1;
        RandomCache cache = animatedModelCache;
        if (still) {
            // A still model without label groups is returned as is, marked not shared.
            if (base.faceGroupIndex == null) {
                base.clipEnabled = false;
                return base;
            }
            ModelCacheEntry entry = (ModelCacheEntry) cache.get(this);
            // A cached result is reused only if it came from this same base object.
            if (entry != null && ModelCacheEntry.getSource(entry) == base) {
                return ModelCacheEntry.getAnimated(entry);
            }
        }
        int animation;
        // A single animation becomes the baked candidate. Both or neither give -1, which forces
        // the frame-based path.
        if (secondAnimation != -1 && firstAnimation == -1) {
            animation = secondAnimation;
        } else if (firstAnimation != -1 && secondAnimation == -1) {
            animation = firstAnimation;
        } else {
            animation = -1;
        }
        if (animation != -1 && BakedAnimationCache.canBake(base, animation, -1, null)) {
            if (base.normals == null) {
                base.computeLighting(84, 1000, -90, -580, -90, true);
            }
            if (base.animLength <= 0 || base.boundsRadius <= 0) {
                base.computeBounds();
            }
            // The baked copy is returned without caching, with the base's bounds copied across.
            ModelData copy = ModelData.copyModel(base);
            if (copy != null) {
                copy.setParentAndBlend(base, System.identityHashCode(base), animation, frame, cycle, delta, null);
                copy.animLength = base.animLength;
                copy.boundsRadius = base.boundsRadius;
                return copy;
            }
        }
        // The copy is shareable only when both animations report isShareable.
        ModelData animated = new ModelData(false, false,
            AnimationCache.isNone(secondAnimation) & AnimationCache.isNone(firstAnimation), base);
        if (secondAnimation != -1 || firstAnimation != -1) {
            animated.buildVertexIndexes();
        }
        if (secondAnimation != -1) {
            animated.animate(secondAnimation, false);
        }
        if (firstAnimation != -1) {
            animated.animate(firstAnimation, false);
        }
        // Reached after copyForBaking returned null, so baking is applied to the frame-based model
        // instead.
        if (animation != -1 && BakedAnimationCache.canBake(base, animation, -1, null)) {
            if (base.normals == null) {
                base.computeLighting(84, 1000, -90, -580, -90, true);
            }
            animated.setParentAndBlend(base, System.identityHashCode(base), animation, frame, cycle, delta, null);
        }
        // Lighting always runs last, after any frames or baking.
        animated.computeLighting(84, 1000, -90, -580, -90, true);
        if (still) {
            cache.put(this, new ModelCacheEntry(base, animated));
        }
        return animated;
    }

    /**
     * A still model, with no animation and frame -1.
     */
    public final ModelData getModel(boolean active) {
        return getAnimatedModel(-1, -1, -1, 0, 0, active);
    }

    /**
     * Loads the models that this widget and the widgets under it show (model widgets, type 6:
     * the normal and the active model), so that their first draw does not wait for them.
     * FrameRenderer runs it once for each panel.
     */
    public final void prepareModels() {
        if (type == 6) {
            getModel(false);
            getModel(true);
        }
        Widget[] all = widgets;
        if (childIdList == null || all == null) {
            return;
        }
        for (int childId : childIdList) {
            Widget child = childId >= 0 && childId < all.length ? all[childId] : null;
            if (child != null && child != this) {
                child.prepareModels();
            }
        }
    }
}
