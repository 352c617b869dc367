/*
 * Turns a runtime item table into widget definitions and then patches chosen slots for responsive
 * layouts. The constructor walks every breakpoint's wide and compact records and creates a
 * recolored placeholder sprite for each name the supplied sprite map lacks. resolveSprite later
 * looks names up first in the supplied map and then in those placeholders. loadWidgets spreads
 * buildWidgetRange over up to four ranges of the table, while applyStartup, applyReplacements and
 * applyRasterTargets overwrite particular slots of the same widget array. The static instance
 * backs findLayout, and warnedSlots limits warnOnce to one message per slot for the whole process.
 */
package obmedex.widget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import app.overlay.SeedRegistry;
import app.sprites.WidgetSprite;
import app.loop.Font;
import app.client.WidgetDefinition;

public final class ObmedexLayoutLoader {

    /**
     * Paired by index with startupRootRows and startupRootCols: verifyStartupRoots checks the
     * first 15 entries of each, comparing a root's width with the rows value and its height with
     * the cols value, so all three arrays must keep the same length and order.
     */
    public static final int[] startupRootSlots = {5292, 39600, 22000, 28000, 39900, 40800, 34600, 15106, 3559, 42050, 42160, 19296, 34400, 37000,
        37650};
    public static final int[] startupRootRows = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};
    public static final int[] startupRootCols = {527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503, 527, 527, 527};
    /**
     * Backed by a ConcurrentHashMap, so adds from several threads leave it consistent; once a slot
     * is in it, every later warning for that slot is dropped, whatever its message.
     */
    public static final Set warnedSlots = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Volatile so findLayout sees the latest assigned loader without locking; as a static field it
     * is null until assigned, and findLayout then returns null.
     */
    public static volatile ObmedexLayoutLoader instance;

    /**
     * Read-only copy of the constructor's map that keeps its insertion order; resolveSprite checks
     * it before generatedSprites, so a supplied sprite always wins over a placeholder.
     */
    public final Map sprites;
    public final ResponsiveLayout layouts;
    /**
     * Placeholders keyed by normalized name for sprites the layouts reference but the supplied map
     * lacks.
     */
    public final Map generatedSprites;
    public final SeedRegistry registry;

    public ObmedexLayoutLoader(LinkedHashMap sprites, ResponsiveLayout layouts, SeedRegistry registry) throws IOException {
        // Copying before wrapping keeps later changes to the caller's map from showing through
        // this field.
        this.sprites = Collections.unmodifiableMap(new LinkedHashMap(sprites));
        this.layouts = layouts;
        if (layouts == null) {
            throw new IOException("Obmedex responsive layouts are null");
        }
        // Shared by every registerSprite call, so a name that appears in several breakpoints, or
        // in both variants, gets a single placeholder.
        LinkedHashMap fallback = new LinkedHashMap();
        // Each breakpoint contributes up to four names: spriteA and spriteB of the wide record and
        // of the compact record. A null record for any breakpoint fails the whole construction
        // with IOException.
        for (int i : layouts.getBreakpoints()) {
            ItemDefinition wide = layouts.getSlot(i, true);
            if (wide == null) {
                throw new IOException("Obmedex responsive sprite record is null");
            }
            registerSprite(wide.spriteA, this.sprites, fallback);
            registerSprite(wide.spriteB, this.sprites, fallback);
            ItemDefinition compact = layouts.getSlot(i, false);
            if (compact == null) {
                throw new IOException("Obmedex responsive sprite record is null");
            }
            registerSprite(compact.spriteA, this.sprites, fallback);
            registerSprite(compact.spriteB, this.sprites, fallback);
        }
        this.generatedSprites = Collections.unmodifiableMap(fallback);
        this.registry = registry;
    }

    /**
     * Null and headicon descriptors are ignored. The name is normalized, and an
     * IllegalArgumentException from that step is rethrown as IOException with the original as
     * cause. A name already in either map is left alone. For example, two breakpoints that both
     * name an unsupplied sprite insert it on the first call, and the second call returns at the
     * containsKey check.
     */
    public static void registerSprite(SpriteDescriptor sprite, Map sprites, LinkedHashMap fallback) throws IOException {
        if (sprite == null || sprite.isHeadicon()) {
            return;
        }
        String name;
        try {
            name = SpriteLoader.normalizeSpriteName(sprite.name);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid Obmedex responsive sprite name", e);
        }
        if (sprites.containsKey(name) || fallback.containsKey(name)) {
            return;
        }
        // New placeholder created with both 1.0f arguments and recolored with replaceColor(255, 0,
        // 255) before it is stored.
        WidgetSprite visible = new WidgetSprite(name, 1.0f, 1.0f);
        visible.replaceColor(255, 0, 255);
        fallback.put(name, visible);
    }

    /**
     * For every breakpoint, both variants and the live widget must exist, or an IOException naming
     * the slot is thrown. A slot outside the widget array throws ArrayIndexOutOfBoundsException
     * instead.
     */
    public final void applyStartup(WidgetDefinition[] widgets) throws IOException {
        int[] breakpoints = layouts.getBreakpoints();
        for (int slot : breakpoints) {
            ItemDefinition wide = this.layouts.getSlot(slot, true);
            ItemDefinition compact = this.layouts.getSlot(slot, false);
            WidgetDefinition w = widgets[slot];
            if (wide == null || compact == null || w == null) {
                throw new IOException("missing Obmedex responsive startup slot " + slot);
            }
            // The wide record is passed as the selected one with override true, so each field that
            // differs takes the wide value and the child tuple is replaced outright. Both sprites
            // are resolved before the call, so a missing one throws IllegalStateException even
            // when the variants agree on it.
            applyResponsiveChanges(w, wide, compact, wide, this.resolveSprite(wide.spriteA), this.resolveSprite(wide.spriteB), true);
        }
    }

    /**
     * Unlike registerSprite, a bad name here escapes as the IllegalArgumentException from
     * normalizeSpriteName. A null result for null or headicon descriptors is only stored on a
     * widget by applyResponsiveChanges, and only when the variants' sprites differ. Names from
     * breakpoint records were registered by the constructor, so lookups for them find an entry;
     * any other unknown name throws IllegalStateException.
     */
    public final WidgetSprite resolveSprite(SpriteDescriptor sprite) {
        if (sprite == null || sprite.isHeadicon()) {
            return null;
        }
        String name = SpriteLoader.normalizeSpriteName(sprite.name);
        WidgetSprite value = (WidgetSprite) this.sprites.get(name);
        if (value != null) {
            return value;
        }
        value = (WidgetSprite) this.generatedSprites.get(name);
        if (value != null) {
            return value;
        }
        throw new IllegalStateException("missing Obmedex responsive sprite " + name);
    }

    /**
     * Copies an item field by field into a new widget marked isLayoutRoot. The field names of the
     * two classes don't correspond, so follow the assignments rather than the names. int arrays
     * are cloned through copyInts, so the widget and the item never share those arrays. A few
     * id-specific overrides are applied along the way.
     */
    public static WidgetDefinition buildWidget(MutableItemDefinition mutableItem, Font font, int fontIndex) {
        WidgetDefinition wd = new WidgetDefinition();
        wd.isLayoutRoot = true;
        wd.linkedId = mutableItem.sizeX;
        wd.uid = mutableItem.sizeY;
        wd.parentId = mutableItem.sizeZ;
        wd.type = mutableItem.rotationX;
        wd.variant = mutableItem.rotationY;
        wd.optionType = mutableItem.rotationZ;
        wd.width = mutableItem.offsetX;
        wd.height = mutableItem.offsetY;
        wd.opacity = (byte) mutableItem.offsetZ;
        wd.targetId = mutableItem.ambient;
        wd.countRanges = copyInts(mutableItem.modelIds);
        wd.itemIndexes = copyInts(mutableItem.modelColors);
        // Two-level copy: the outer array is new and each row is cloned, so nested rows aren't
        // shared either; null rows stay null.
        wd.actions = mutableItem.textureMaps == null ? null : new int[mutableItem.textureMaps.length][];
        if (mutableItem.textureMaps != null) {
            for (int i = 0; i < mutableItem.textureMaps.length; ++i) {
                wd.actions[i] = ObmedexLayoutLoader.copyInts(mutableItem.textureMaps[i]);
            }
        }

        wd.flagged = mutableItem.solid;
        wd.tooltipText = mutableItem.name;
        // Only for linkedId in the inclusive range 42005 to 42024, and only when both name and
        // font are present, is the tooltip word-wrapped through wrapText; every other widget keeps
        // the raw name.
        if (wd.linkedId >= 42005 && wd.linkedId <= 42024 && mutableItem.name != null && font != null) {
            RenderCommand tmp = new RenderCommand(font);
            wd.tooltipText = ObmedexLayoutLoader.wrapText(mutableItem.name, tmp);
        }
        wd.actionName = mutableItem.action;
        // Cloned so the option override below never changes the item's own array.
        wd.options = mutableItem.actions == null ? null : (String[]) mutableItem.actions.clone();
        // The second option is replaced for uid 40994, but only when at least two options exist.
        if (wd.uid == 40994 && wd.options != null && wd.options.length > 1) {
            wd.options[1] = "Craft @lre@Toolbelt";
        }
        wd.modal = mutableItem.stackable;
        // These four linkedIds are always non-modal, whatever stackable holds.
        if (wd.linkedId == 2468 || wd.linkedId == 2479 || wd.linkedId == 2489 || wd.linkedId == 2502) {
            wd.modal = false;
        }
        wd.name = mutableItem.wornAnim;
        wd.suffix = mutableItem.examineText;
        wd.extraX = mutableItem.noteId;
        wd.extraY = mutableItem.notedTemplate;
        wd.layoutY = mutableItem.value;
        wd.contentHeight = mutableItem.members;
        wd.pressedSprite = mutableItem.examineKey;
        wd.childTypes = ObmedexLayoutLoader.copyInts(mutableItem.recolorSrc);
        wd.tooltip = mutableItem.inventoryAnim;
        wd.sortKey = mutableItem.weight;
        wd.optionText = mutableItem.examineNote;
        wd.label = mutableItem.examineExtra;
        wd.configKey = mutableItem.lightFlags;
        wd.font = font;
        wd.spriteIndex = fontIndex;
        wd.visible = mutableItem.isNoted;
        wd.transparent = mutableItem.isLinked;
        wd.noClickThrough = mutableItem.femaleHeadOffset;
        wd.overlay = mutableItem.hasOptions;
        wd.invisible = mutableItem.hasActions;
        wd.resetOnUse = mutableItem.resizeX;
        wd.childIds = ObmedexLayoutLoader.copyInts(mutableItem.recolorTo);
        wd.childXs = ObmedexLayoutLoader.copyInts(mutableItem.retextureTo);
        wd.childYs = ObmedexLayoutLoader.copyInts(mutableItem.dropOption);
        wd.scrollLimit = mutableItem.certificate;
        wd.alignRight = mutableItem.placeholder;
        wd.maxScroll = mutableItem.maxScroll;
        wd.scrollTarget = mutableItem.scrollTarget;
        wd.dragEnabled = mutableItem.wearColors;
        wd.tabLocked = mutableItem.wearTextures;
        wd.slotIndexes = ObmedexLayoutLoader.copyInts(mutableItem.wearSize);
        wd.slotOrder = ObmedexLayoutLoader.copyInts(mutableItem.equipSlot);
        wd.hoverable = mutableItem.tradeable;
        wd.disabled = mutableItem.quest;
        wd.fixedSize = mutableItem.category;
        wd.selectable = mutableItem.hueFlag;
        wd.cellWidth = mutableItem.teamId;
        wd.verticalPad = mutableItem.verticalPad;
        // Copied element by element into a fresh int array; null stays null.
        wd.clipRects = mutableItem.models == null ? null : new int[mutableItem.models.length];
        if (mutableItem.models != null) {
            for (int i = 0; i < mutableItem.models.length; ++i) {
                wd.clipRects[i] = mutableItem.models[i];
            }
        }

        wd.slotIds = mutableItem.vertexA == null ? null : new int[mutableItem.vertexA.length];
        if (mutableItem.vertexA != null) {
            for (int i = 0; i < mutableItem.vertexA.length; ++i) {
                wd.slotIds[i] = mutableItem.vertexA[i];
            }
        }

        // Only allocates the texture arrays, sized to vertexB, with empty entries;
        // buildWidgetRange fills them from descriptors and applyReplacements fills them from
        // vertexB. When vertexB is null, the three fields keep whatever the new WidgetDefinition
        // holds.
        if (mutableItem.vertexB != null) {
            wd.sprites2 = new WidgetSprite[mutableItem.vertexB.length];
            wd.offsetsX = new float[mutableItem.vertexB.length];
            wd.offsetsY = new float[mutableItem.vertexB.length];
        }
        wd.color = mutableItem.slotCount;
        wd.fontIndex = mutableItem.maleOffset;
        wd.stageIndex = mutableItem.femaleOffset;
        wd.parentX = mutableItem.maleHeadOffset;
        wd.clipWidth = mutableItem.bankOrder;
        wd.hoverColor = mutableItem.bankTab;
        wd.stateIndex = mutableItem.shiftOrder;
        wd.rowCount = mutableItem.scaleX;
        wd.subType = mutableItem.scaleY;
        wd.scaleHue = mutableItem.resizeZ;
        // Only type 6 widgets get this block. contentWidth reuses sortKey, which was set from
        // weight above, so this block must stay after that assignment. hueShift is reset to zero.
        if (wd.type == 6) {
            wd.layoutX = mutableItem.scaleZ;
            wd.contentWidth = wd.sortKey;
            wd.modelId = mutableItem.examineTextExtra;
            wd.modelKey = mutableItem.lightLevel;
            wd.fontId = mutableItem.overlayCount;
            wd.scrollStep = mutableItem.ambientSoundId;
            wd.lineHeight = Math.round(mutableItem.ambientSoundRange);
            wd.zOrder = mutableItem.spriteA;
            wd.textAlign = mutableItem.spriteB;
            wd.alphaFactor = mutableItem.spriteC;
            wd.hueShift = 0.0f;
        }
        wd.renderWidth = mutableItem.spriteD;
        wd.outlineColor = mutableItem.spriteE;
        wd.brightness = mutableItem.spriteF;
        // Each overlay becomes a fresh StringBuilder built from its toString, so editing widget
        // text never touches the item; null entries stay null.
        wd.textLines = mutableItem.overlays == null ? null : new StringBuilder[mutableItem.overlays.length];
        if (mutableItem.overlays != null) {
            for (int i = 0; i < mutableItem.overlays.length; ++i) {
                wd.textLines[i] = mutableItem.overlays[i] == null ? null : new StringBuilder(mutableItem.overlays[i].toString());
            }
        }

        wd.textColors = ObmedexLayoutLoader.copyInts(mutableItem.contentSlots);
        wd.spriteOffsets = ObmedexLayoutLoader.copyInts(mutableItem.contentSlotsExtra);
        wd.inventoryFlag = mutableItem.hasActionsFlag;
        // NaN marks an unset scale and leaves minWidth unchanged; otherwise the value is rounded,
        // so 12.5f becomes 13.
        if (!Float.isNaN(mutableItem.cachedScale)) {
            wd.minWidth = Math.round(mutableItem.cachedScale);
        }
        return wd;
    }

    // Declares no checked exceptions so worker tasks can call it; any failure is rethrown unchanged.
    public static int buildWidgetRange(MutableItemDefinition[] values, int fromInclusive, int toExclusive, FontSidecar fonts,
            SpriteBindings pixels, LinkedHashMap sprites, WidgetDefinition[] widgets) {
        try {
            // Counts only the slots actually written; null items are skipped and leave widgets[i]
            // as it was.
            int result = 0;
            for (int i = fromInclusive; i < toExclusive; ++i) {
                MutableItemDefinition mutableItem = values[i];
                if (mutableItem == null) {
                    continue;
                }
                // Each item must sit at the index equal to its sizeX and have sizeY in 0 to 65534.
                // For example, an item with sizeX 7 stored at index 8 aborts the whole range.
                if (mutableItem.sizeX != i || mutableItem.sizeY < 0 || mutableItem.sizeY >= 65535) {
                    throw new IOException("invalid OBMEDEX widget identity at slot " + i);
                }
                // Font and byte sidecars are indexed by slot. The byte is widened to an int font
                // index, so stored values above 127 arrive negative.
                Font[] localFonts = (Font[]) fonts.payload;
                if (i < 0 || i >= localFonts.length) {
                    throw new IndexOutOfBoundsException("OBMEDEX font sidecar widget slot " + i);
                }
                WidgetDefinition wd = ObmedexLayoutLoader.buildWidget(mutableItem, localFonts[i], ((byte[]) fonts.extra)[i]);
                if (i < 0 || i >= pixels.slotLists.length) {
                    throw new IndexOutOfBoundsException("OBMEDEX named-sprite sidecar widget slot " + i);
                }
                // A null list means the slot has no sprite bindings.
                List descriptors = pixels.slotLists[i];
                if (descriptors == null) {
                    descriptors = Collections.emptyList();
                }
                for (Descriptor descriptor : (List<Descriptor>) descriptors) {
                    if (descriptor.skip) continue;
                    WidgetSprite sprite = (WidgetSprite) sprites.get(descriptor.spriteName);
                    if (sprite == null) throw new IOException("missing OBMEDEX named sprite handle " + descriptor.spriteName);
                    int fieldType = descriptor.fieldType;
                    // The switch value comes from passing fieldType to that call. Case 0 binds the
                    // base sprite and its two alphas, case 1 binds the hover sprite and the
                    // pressed and disabled alphas, and case 2 binds a texture slot; any other
                    // result is rejected.
                    switch (androidx.fragment.app.M_2.d(fieldType)) {
                        case 0: {
                            wd.baseSprite = sprite;
                            wd.alpha = descriptor.alpha;
                            wd.hoverAlpha = descriptor.hoverAlpha;
                            break;
                        }
                        case 1: {
                            wd.hoverSprite = sprite;
                            wd.pressedAlpha = descriptor.alpha;
                            wd.disabledAlpha = descriptor.hoverAlpha;
                            break;
                        }
                        case 2: {
                            // A texture index of 3 needs arrays of length 4. When buildWidget
                            // already sized sprites2 from vertexB, the binding must fit inside it;
                            // a widget without serialized textures gets arrays sized to, or grown
                            // to, the index.
                            if (descriptor.textureIndex >= 0) {
                                int required = descriptor.textureIndex + 1;
                                if (wd.sprites2 == null) {
                                    wd.sprites2 = new WidgetSprite[required];
                                    wd.offsetsX = new float[required];
                                    wd.offsetsY = new float[required];
                                } else if (wd.sprites2.length < required) {
                                    // linkedId equals i here, because the identity check above
                                    // already passed.
                                    if (mutableItem.vertexB != null) throw new IOException("OBMEDEX texture binding exceeds serialized texture array at slot " + wd.linkedId);
                                    // Arrays.copyOf keeps the existing bindings and pads the new
                                    // entries with null and 0.0f.
                                    wd.sprites2 = Arrays.copyOf(wd.sprites2, required);
                                    wd.offsetsX = Arrays.copyOf(wd.offsetsX, required);
                                    wd.offsetsY = Arrays.copyOf(wd.offsetsY, required);
                                }
                                // The descriptor's alpha and hoverAlpha become that texture's
                                // offsets; a later descriptor with the same index overwrites them.
                                wd.sprites2[descriptor.textureIndex] = sprite;
                                wd.offsetsX[descriptor.textureIndex] = descriptor.alpha;
                                wd.offsetsY[descriptor.textureIndex] = descriptor.hoverAlpha;
                                break;
                            }
                            throw new IOException("invalid OBMEDEX texture index");
                        }
                        default: {
                            // The message gives a name for fieldType 1 to 3 and shows any other
                            // value as null.
                            throw new IOException("unsupported OBMEDEX sprite field " + (fieldType == 1 ? "OVERLAY_SPRITE"
                                    : fieldType == 2 ? "OVERLAY_MODEL" : fieldType == 3 ? "SPRITE_TEXTURE" : "null"));
                        }
                    }
                }
                // The widget is stored only after all its bindings succeed, so a failure leaves
                // this slot unchanged, while earlier slots in the range are already written.
                widgets[i] = wd;
                ++result;
            }
            return result;
        } catch (Throwable thrown) {
            // sneakyThrow never returns, and the throw here only satisfies the compiler. The
            // original throwable, checked or not, leaves unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public static int loadWidgets(SkillcapeRuntime model, FontSidecar fonts, SpriteBindings pixels, LinkedHashMap sprites, WidgetDefinition[] widgets) throws IOException {
        // A shallow clone of the array: the items themselves are shared with the runtime state.
        // The table must hold exactly 65535 entries, and trailing nulls are trimmed to find
        // slotCount.
        MutableItemDefinition[] values = model.runtimeState.items.clone();
        if (values.length != 65535) throw new IOException("OBMEDEX runtime table length changed");
        int slotCount = values.length;
        while (slotCount > 0 && values[slotCount - 1] == null) --slotCount;
        // Between one and four workers, bounded by the available processors. With one worker, or
        // fewer than 4096 slots, everything is built on the calling thread.
        int workers = Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors()));
        if (workers == 1 || slotCount < 4096) {
            return ObmedexLayoutLoader.buildWidgetRange(values, 0, slotCount, fonts, pixels, sprites, widgets);
        }

        // Ceiling division. With slotCount 10000 and 4 workers, jobLength is 2500; tasks take 2500
        // to 5000, 5000 to 7500 and 7500 to 10000, and the caller takes 0 to 2500.
        int jobLength = (slotCount + workers - 1) / workers;

        // The ranges are disjoint, so each task writes different indexes of the shared widget
        // array. supplyAsync with no executor runs the tasks on the default asynchronous pool.
        ArrayList<CompletableFuture> futures = new ArrayList<>(workers - 1);
        for (int start = jobLength; start < slotCount; start += jobLength) {
            int end = Math.min(slotCount, start + jobLength);
            SidecarTask sidecarTask = new SidecarTask(values, start, end, fonts, pixels, sprites, widgets);
            Supplier sidecarSupplier = new RunSupplier(sidecarTask);
            futures.add(CompletableFuture.supplyAsync(sidecarSupplier));
        }
        // The caller builds its own chunk while the tasks run. Futures are then joined in start
        // order, so the first failure found propagates and any later futures are not joined.
        int result = ObmedexLayoutLoader.buildWidgetRange(values, 0, Math.min(slotCount, jobLength), fonts, pixels, sprites, widgets);
        for (CompletableFuture future : futures) {
            result += ((Integer) ObmedexLayoutLoader.joinWorker(future)).intValue();
        }
        return result;
    }

    /**
     * Unwraps a CompletionException. IOException and RuntimeException causes are rethrown as they
     * are, and anything else, including Errors, is wrapped in a new IOException. An IOException
     * reaches this point as the cause because buildWidgetRange rethrows it unchecked.
     */
    public static Object joinWorker(CompletableFuture future) throws IOException {
        try {
            return future.join();
        } catch (CompletionException cause) {
            Throwable throwable = cause.getCause();
            if (throwable instanceof IOException) throw (IOException) throwable;
            if (!(throwable instanceof RuntimeException)) throw new IOException("OBMEDEX widget startup worker failed", throwable);
            throw (RuntimeException) throwable;
        }
    }

    public static WidgetLayout findLayout(String theme) {
        // Reads the volatile field once, so a concurrent reassignment can't swap loaders between
        // the null check and the lookup. The result is null for a missing loader, a null theme or
        // an unknown name.
        ObmedexLayoutLoader loader = instance;
        WidgetLayout layout = null;
        if (loader != null && theme != null) {
            layout = (WidgetLayout) ((Map) loader.registry.layoutsByName).get(theme);
        }
        return layout;
    }

    public static void applyRasterTargets(SkillcapeRuntime snapshot, WidgetDefinition[] widgets) throws IOException {
        // Each capture must target an existing widget of type 5, 9 or 10. The pixel array is
        // cloned so the sprite holds its own copy. Base and hover share one sprite, and all four
        // alphas reset to 1.0f.
        for (Capture capture : (List<Capture>) snapshot.rasters) {
            WidgetDefinition widget = widgets[capture.left];
            if (widget == null || !(widget.type == 9 || widget.type == 10 || widget.type == 5)) throw new IOException("generated OBMEDEX raster target changed at " + capture.left);
            WidgetSprite sprite = WidgetSprite.createUnresolved(capture.boxKey);
            int[] pixels = capture.values.clone();
            sprite.setRaster(capture.width, capture.height, pixels, true);
            widget.baseSprite = sprite;
            widget.hoverSprite = sprite;
            widget.alpha = 1.0f;
            widget.hoverAlpha = 1.0f;
            widget.pressedAlpha = 1.0f;
            widget.disabledAlpha = 1.0f;
        }
    }

    /**
     * One unresolved sprite per name, in list order. A repeated name replaces the earlier value
     * but keeps its first position in the LinkedHashMap.
     */
    public static LinkedHashMap loadSprites(SpriteBindings model, SpriteRegistry service) {
        LinkedHashMap result = new LinkedHashMap();
        for (SpriteInfo name : (List<SpriteInfo>) model.names) {
            WidgetSprite sprite = WidgetSprite.createUnresolved(name.name);
            InputEvent supplier = new InputEvent(service, name, sprite);
            boolean replace = name.hasSecondary;
            // The pixel loader is installed under the sprite's lock, and pixels load right away
            // only when hasSecondary is set. A sprite that isn't unresolved is rejected with
            // IllegalStateException.
            synchronized (sprite) {
                if (!sprite.unresolved) {
                    throw new IllegalStateException("not an unresolved OBMEDEX pixel handle");
                }
                sprite.pixelLoader = supplier;
                if (replace) {
                    sprite.loadPixels();
                }
            }
            result.put(name.name, sprite);
        }
        return result;
    }

    public static void applyReplacements(SkillcapeRuntime snapshot, FontSidecar fonts, LinkedHashMap sprites, String theme, WidgetDefinition[] widgets) throws IOException {
        // Each id is matched to the first index holding it, so duplicate ids rebuild the same
        // replacement again and later entries with that id are never used. The slot must already
        // hold a widget, which is then replaced by a freshly built one.
        int[] slots = snapshot.seedIds.clone();
        for (int slot : slots) {
            MutableItemDefinition replacement = null;
            for (int i = 0; i < snapshot.seedIds.length; ++i) {
                if (snapshot.seedIds[i] != slot) continue;
                replacement = snapshot.widgets[i];
                break;
            }
            if (replacement == null || widgets[slot] == null) throw new IOException("missing OBMEDEX responsive replacement slot " + slot);
            Font[] localFonts = (Font[]) fonts.payload;
            if (slot < 0 || slot >= localFonts.length) {
                throw new IndexOutOfBoundsException("OBMEDEX font sidecar widget slot " + slot);
            }
            WidgetDefinition wd = ObmedexLayoutLoader.buildWidget(replacement, localFonts[slot], ((byte[]) fonts.extra)[slot]);
            // theme must be non-null whenever a non-headicon descriptor reaches these calls; a
            // name equal to theme is skipped, leaving what buildWidget set.
            ObmedexLayoutLoader.applyResponsiveSprite(wd, replacement.baseSpriteDescriptor, true, sprites, theme);
            ObmedexLayoutLoader.applyResponsiveSprite(wd, replacement.hoverSpriteDescriptor, false, sprites, theme);
            // Texture i pairs with sprites2[i], which buildWidget sized from this same vertexB.
            // The descriptor's width and height become that texture's offsets.
            if (replacement.vertexB != null) {
                for (int i = 0; i < replacement.vertexB.length; ++i) {
                    SpriteDescriptor visual = replacement.vertexB[i];
                    if (visual == null || visual.isHeadicon()) continue;
                    String textureName = SpriteLoader.normalizeSpriteName(visual.name);
                    if (theme.equals(textureName)) continue;
                    WidgetSprite sprite = (WidgetSprite) sprites.get(textureName);
                    if (sprite == null || wd.sprites2 == null || i >= wd.sprites2.length) throw new IOException("missing OBMEDEX responsive texture " + textureName);
                    wd.sprites2[i] = sprite;
                    wd.offsetsX[i] = visual.width;
                    wd.offsetsY[i] = visual.height;
                }
            }
            widgets[slot] = wd;
        }
    }

    // Copies every field in which the wide and compact layouts differ from the selected layout onto the widget.
    public static void applyResponsiveChanges(WidgetDefinition target, ItemDefinition wide, ItemDefinition compact, ItemDefinition selected, WidgetSprite reverse, WidgetSprite base, boolean override) {
        // A field is written only when wide and compact disagree; otherwise the widget keeps its
        // current value, even if selected holds something else.
        if (wide.offsetX != compact.offsetX) {
            target.width = selected.offsetX;
        }
        if (wide.offsetY != compact.offsetY) {
            target.height = selected.offsetY;
        }
        if (wide.teamId != compact.teamId) {
            target.extraY = selected.teamId;
        }
        if (wide.name == null ? compact.name != null : !wide.name.equals(compact.name)) {
            target.tooltipText = selected.name;
        }
        // True when any of the three child arrays differs in content between the variants.
        boolean required = !Arrays.equals(wide.wearModelIds, compact.wearModelIds) || !Arrays.equals(wide.wearColors, compact.wearColors)
                || !Arrays.equals(wide.wearTextures, compact.wearTextures);
        // With override, both variants are validated, which throws IllegalArgumentException if
        // either is malformed, and the selected tuple is copied unconditionally; selected itself
        // isn't validated here.
        if (override) {
            ObmedexLayoutLoader.validateChildTuple(wide, "wide");
            ObmedexLayoutLoader.validateChildTuple(compact, "compact");
            ObmedexLayoutLoader.setChildTuple(target, selected.wearModelIds, selected.wearColors, selected.wearTextures);
        } else if (required) {
            ObmedexLayoutLoader.validateChildTuple(wide, "wide");
            ObmedexLayoutLoader.validateChildTuple(compact, "compact");
            ObmedexLayoutLoader.validateChildTuple(selected, "selected");
            // Without override, the live tuple is replaced only when it matches a variant. If it
            // is misaligned but its ids match one, it is trimmed, warned about and then replaced.
            // An aligned but unrecognized tuple is kept with a warning, and anything else is
            // trimmed to its shortest array. For example, live lengths 3, 2 and 3 with ids equal
            // to wide are trimmed to 2 and then replaced.
            boolean liveMatchesWide = ObmedexLayoutLoader.matchesChildTuple(target, wide);
            boolean liveMatchesCompact = ObmedexLayoutLoader.matchesChildTuple(target, compact);
            boolean protectedCurrent = liveMatchesWide || liveMatchesCompact;
            boolean sourceLive = Arrays.equals(target.childIds, wide.wearModelIds) || Arrays.equals(target.childIds, compact.wearModelIds);
            int[] liveIds = target.childIds;
            int[] liveX = target.childXs;
            int[] liveY = target.childYs;
            // Aligned means all three are null, or all three are present with equal lengths; any
            // mix of null and non-null counts as misaligned.
            boolean aligned = liveIds != null && liveX != null && liveY != null
                    ? liveIds.length == liveX.length && liveIds.length == liveY.length
                    : liveIds == null && liveX == null && liveY == null;
            int slot = wide.sizeX;
            int[] replacement = selected.wearTextures;
            int[] ys = selected.wearColors;
            int[] xs = selected.wearModelIds;
            if (protectedCurrent) {
                ObmedexLayoutLoader.setChildTuple(target, xs, ys, replacement);
            } else if (!aligned && sourceLive) {
                ObmedexLayoutLoader.trimChildTuple(target);
                ObmedexLayoutLoader.warnOnce("repaired malformed live child tuple", slot);
                ObmedexLayoutLoader.setChildTuple(target, xs, ys, replacement);
            } else if (aligned) {
                ObmedexLayoutLoader.warnOnce("preserved unrecognized live child tuple", slot);
            } else {
                ObmedexLayoutLoader.trimChildTuple(target);
                ObmedexLayoutLoader.warnOnce("stabilized unrecognized malformed child tuple", slot);
            }
        }
        if (wide.wearSize != compact.wearSize) {
            target.scrollLimit = selected.wearSize;
        }
        if (!ObmedexLayoutLoader.sameSprite(wide.spriteA, compact.spriteA)) {
            // When selected has no descriptor, both alphas fall back to 1.0f.
            target.baseSprite = reverse;
            target.alpha = selected.spriteA == null ? 1.0f : selected.spriteA.width;
            target.hoverAlpha = selected.spriteA == null ? 1.0f : selected.spriteA.height;
        }
        if (!ObmedexLayoutLoader.sameSprite(wide.spriteB, compact.spriteB)) {
            target.hoverSprite = base;
            target.pressedAlpha = selected.spriteB == null ? 1.0f : selected.spriteB.width;
            target.disabledAlpha = selected.spriteB == null ? 1.0f : selected.spriteB.height;
        }
    }

    public static void applyResponsiveSprite(WidgetDefinition widget, SpriteDescriptor visual, boolean primary, LinkedHashMap sprites, String theme)
            throws IOException {
        // Null and headicon descriptors, and names equal to theme, leave the widget unchanged; any
        // other unknown name throws IOException.
        if (visual == null || visual.isHeadicon()) {
            return;
        }
        String textureName = SpriteLoader.normalizeSpriteName(visual.name);
        if (theme.equals(textureName)) {
            return;
        }
        WidgetSprite sprite = (WidgetSprite) sprites.get(textureName);
        if (sprite == null) {
            throw new IOException("missing OBMEDEX responsive sprite " + textureName);
        }
        // The locals are crossed, so alpha gets visual.width and hoverAlpha gets visual.height,
        // the same pairing that applyResponsiveChanges uses.
        float width = visual.height;
        float height = visual.width;
        if (primary) {
            widget.baseSprite = sprite;
            widget.alpha = height;
            widget.hoverAlpha = width;
        } else {
            widget.hoverSprite = sprite;
            widget.pressedAlpha = height;
            widget.disabledAlpha = width;
        }
    }

    public static int[] copyInts(int[] source) {
        // A shallow clone; null stays null.
        return source == null ? null : ((int[]) source.clone());
    }

    public static void validateChildTuple(ItemDefinition item, String variant) {
        int[] modelIds = item.wearModelIds;
        int[] colors = item.wearColors;
        int[] textures = item.wearTextures;
        // Valid means all three are null, or all three are non-null with equal lengths. For
        // example, lengths 2, 2 and 3, or one null array beside two others, throw with the variant
        // and sizeX.
        boolean valid = modelIds == null || colors == null || textures == null
                ? modelIds == null && colors == null && textures == null
                : modelIds.length == colors.length && modelIds.length == textures.length;
        if (!valid) {
            throw new IllegalArgumentException("Obmedex " + variant + " responsive child tuple is malformed at " + item.sizeX);
        }
    }

    public static boolean matchesChildTuple(WidgetDefinition widget, ItemDefinition definition) {
        // Compares content; a null array matches only a null array.
        return Arrays.equals(widget.childIds, definition.wearModelIds) && Arrays.equals(widget.childXs, definition.wearColors)
                && Arrays.equals(widget.childYs, definition.wearTextures);
    }

    public static void trimChildTuple(WidgetDefinition widget) {
        // A null array counts as length 0, so lengths 4, null and 3 leave all three arrays empty
        // rather than null.
        int length = Math.min(widget.childIds == null ? 0 : widget.childIds.length, Math.min(widget.childXs == null ? 0 : widget.childXs.length,
                widget.childYs == null ? 0 : widget.childYs.length));
        widget.childIds = widget.childIds == null ? new int[length] : Arrays.copyOf(widget.childIds, length);
        widget.childXs = widget.childXs == null ? new int[length] : Arrays.copyOf(widget.childXs, length);
        widget.childYs = widget.childYs == null ? new int[length] : Arrays.copyOf(widget.childYs, length);
    }

    public static void setChildTuple(WidgetDefinition widget, int[] ids, int[] colors, int[] textures) {
        // Copies keep the widget from sharing arrays with the definition. Both branches below
        // store the same three arrays; only the order of the writes differs.
        ids = ObmedexLayoutLoader.copyInts(ids);
        colors = ObmedexLayoutLoader.copyInts(colors);
        textures = ObmedexLayoutLoader.copyInts(textures);
        int existingCount = widget.childIds == null ? 0 : widget.childIds.length;
        int replacementCount = ids == null ? 0 : ids.length;
        if (replacementCount <= existingCount) {
            widget.childIds = ids;
            widget.childXs = colors;
            widget.childYs = textures;
        } else {
            widget.childXs = colors;
            widget.childYs = textures;
            widget.childIds = ids;
        }
    }

    public static boolean sameSprite(SpriteDescriptor left, SpriteDescriptor right) {
        // Equal when both are the same reference, or when name and the exact bits of width and
        // height match. By floatToIntBits, NaN equals NaN but 0.0f and -0.0f differ.
        return left == right
                || left != null && right != null && left.name.equals(right.name)
                && Float.floatToIntBits(left.width) == Float.floatToIntBits(right.width)
                && Float.floatToIntBits(left.height) == Float.floatToIntBits(right.height);
    }

    // Checks that each startup root widget still has its expected type, flag and size.
    public static void verifyStartupRoots(WidgetDefinition[] widgets) throws IOException {
        // Each root must be type 0 with dragEnabled set. For example, slot 37000 at index 13 needs
        // width 487 and height 527.
        for (int i = 0; i < 15; ++i) {
            int slot = startupRootSlots[i];
            WidgetDefinition widget = widgets[slot];
            if (widget == null || widget.type != 0 || !widget.dragEnabled || widget.width != startupRootRows[i]
                    || widget.height != startupRootCols[i]) {
                throw new IOException("OBMEDEX responsive startup root changed at " + slot);
            }
        }
    }

    public static void warnOnce(String message, int slot) {
        // add returns true only the first time a slot is seen, so only that first message reaches
        // standard error.
        if (warnedSlots.add(Integer.valueOf(slot))) {
            System.err.println("Obmedex responsive layout: " + message + " at slot " + slot);
        }
    }

    /**
     * Greedy wrap on single spaces. A newline goes before a word that would bring the line to 150
     * or more, and each word is followed by a space. With a line at 100 and a 60-wide word, the
     * total of 160 is below 190, so a newline is added and the line restarts at 60.
     */
    public static String wrapText(String text, RenderCommand command) {
        StringBuilder result = new StringBuilder();
        int line = 0;
        for (String word : text.split(" ")) {
            int width = command.font.stringWidth(word);
            int forcedWidth = line + width;
            // The reset happens after forcedWidth was computed, so only the next word sees a zero
            // line.
            if (word.contains("\n")) {
                line = 0;
            }
            // A word at least 150 wide that would push the line to 190 or more is split by
            // characters, and the rest is wrapped recursively.
            if (forcedWidth >= 190 && width >= 150) {
                int split = 0;
                int measured = 0;
                // Adds characters until the measured width reaches 150 minus the current line. At
                // a line of 0 with characters 10 wide, 15 characters are taken.
                for (int i = 0; i < word.length() && measured < 150 - line; ++i) {
                    measured += command.font.stringWidth(word.substring(i, i + 1));
                    split = i + 1;
                }
                String remainder = ObmedexLayoutLoader.wrapText(word.substring(split), command);
                result.append(word, 0, split).append('\n').append(remainder);
                // The line restarts at the width of the remainder's last line, so the next word
                // continues after the wrapped fragment.
                line = command.font.stringWidth(remainder.substring(remainder.lastIndexOf('\n') + 1));
                continue;
            }
            if (line + width >= 150) {
                result.append('\n');
                line = 0;
            }
            line += width;
            result.append(word).append(' ');
        }
        return result.toString();
    }

    /**
     * The cast to a type variable is unchecked, so nothing is checked at runtime and the throwable
     * leaves as it is. The declared return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
