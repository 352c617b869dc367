/*
 * Builds the live widget table from a serialized interface document and switches widgets between
 * the wide and compact layouts of the responsive table. buildWidgets splits the record table into
 * ranges for buildWidgetRange, which copies each record through createWidget and binds named
 * sprites from a name-to-sprite map, such as the one bindPixelHandles returns. applyRasterTargets
 * and applyResponsiveReplacements then overwrite chosen slots, and verifyStartupRoots checks fixed
 * root slots. The constructor gives every responsive transform a registered sprite or a magenta
 * fallback, so applyResponsiveStartup can resolve both layouts' sprites through resolveSprite
 * before applyResponsiveChanges rewrites only the fields that differ. The static instance and
 * reportedSlots are shared by all callers and threads.
 */
package app.responsive;

import app.base.Enums;
import app.journal.Widget;
import app.launcher.SpriteRegistry;
import app.sprite.WidgetSprite;
import lombok.SneakyThrows;
import obmedex.widget.ResponsiveLayout;
import render.text.Font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/** Owns immutable Obmedex responsive interface layouts and folded responsive replacements. */
public final class ResponsiveLayouts {
    /** Current responsive layouts, read by lookupEntry. */
    public static volatile ResponsiveLayouts instance;

    /** Canonical sprite table keyed by canonical raw names; immutable after construction. */
    public final Map sprites;
    /** Wide and compact responsive layouts indexed by slot. */
    public final ResponsiveLayout layouts;
    /** Fallback placeholder handles indexed by canonical raw names; immutable after construction. */
    public final Map fallbackSprites;
    /** Registry whose label map (contentView) is looked up by name in lookupEntry. */
    public final SpriteRegistry fontCatalog;
    /** Startup root slots checked by verifyStartupRoots. */
    public static final int[] startupRootSlots = { 5292, 39_600, 22_000, 28_000, 39_900, 40_800, 34_600, 15_106, 3_559, 42_050, 42_160, 19_296, 34_400, 37_000, 37_650 };
    /** Expected widths of the startup roots, in the order of startupRootSlots. */
    public static final int[] startupRootFlags = { 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487 };
    /** Expected heights of the startup roots, in the order of startupRootSlots. */
    public static final int[] startupRootModes = { 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503, 527, 527, 527 };
    /** Slots already reported by reportOnce. */
    public static final Set reportedSlots = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Registers a magenta fallback handle for every responsive transform without a registered sprite. */
    public ResponsiveLayouts(LinkedHashMap registeredSprites, ResponsiveLayout responsiveTable, SpriteRegistry font) throws IOException {
        // The caller's map is copied before it is wrapped, so later changes to registeredSprites
        // do not show through this field; a null map fails here with NullPointerException, before
        // the table check below.
        this.sprites = Collections.unmodifiableMap(new LinkedHashMap(registeredSprites));
        this.layouts = responsiveTable;
        // The field is already assigned, but throwing here ends construction, so no object holding
        // a null table is ever returned.
        if (responsiveTable == null) {
            throw new IOException("Obmedex responsive layouts are null");
        }
        // registerSprite skips keys found in either map, so a sprite name shared by many slots
        // gets exactly one fallback, kept in the order it was first met.
        LinkedHashMap fallbacks = new LinkedHashMap();
        // Every slot must have both a wide and a compact record; one null record aborts the whole
        // construction with IOException.
        for (int slot : responsiveTable.getBreakpoints()) {
            SpriteData wide = responsiveTable.getSlot(slot, true);
            if (wide == null) {
                throw new IOException("Obmedex responsive sprite record is null");
            }
            // Idle and hover transforms of both layouts are all covered, so resolveSprite later
            // finds a registered sprite or a fallback for any of them.
            registerSprite(wide.idleTransform, registeredSprites, fallbacks);
            registerSprite(wide.hoverTransform, registeredSprites, fallbacks);
            SpriteData compact = responsiveTable.getSlot(slot, false);
            if (compact == null) {
                throw new IOException("Obmedex responsive sprite record is null");
            }
            registerSprite(compact.idleTransform, registeredSprites, fallbacks);
            registerSprite(compact.hoverTransform, registeredSprites, fallbacks);
        }
        // Read-only from here on; resolveSprite checks sprites first and this map second.
        this.fallbackSprites = Collections.unmodifiableMap(fallbacks);
        this.fontCatalog = font;
    }

    /** Copies a serialized widget record into a new hidden widget bound to the given font. */
    public static Widget createWidget(SpriteState source, Font font, int ownerSlot) {
        // Every array is copied, so the widget never shares storage with the record; the source
        // and widget field names do not line up, and only this positional mapping ties them
        // together.
        Widget widget = new Widget();
        widget.hidden = true;
        // widthOffset is the widget's own slot number: buildWidgetRange requires it to equal the
        // slot index, and the special cases below are keyed on it.
        widget.sourceId = source.widthOffset;
        widget.id = source.heightOffset;
        widget.parentId = source.anchorX;
        widget.type = source.anchorY;
        widget.actionKind = source.frameCount;
        widget.hoverMode = source.frameDuration;
        widget.width = source.rotationAngle;
        widget.height = source.opacityLevel;
        // The cast keeps only the low eight bits, e.g. a colorTint of 300 is stored as 44.
        widget.opacity = (byte)source.colorTint;
        widget.hoverWidgetId = source.tintStrength;
        widget.conditionTypes = cloneIntArray(source.frameIndices);
        widget.conditionValues = cloneIntArray(source.frameDelays);
        // Deep copy: a new outer array, with each row cloned and null rows kept as null.
        int[][] contents = source.contentArrays;
        if (contents == null) {
            widget.scripts = null;
        } else {
            widget.scripts = new int[contents.length][];
            for (int c = 0; c < contents.length; c++) {
                widget.scripts[c] = cloneIntArray(contents[c]);
            }
        }
        widget.locked = source.flipHorizontal;
        widget.tooltip = source.nameKey;
        // Slots 42005..42024 get their tooltip word-wrapped with the widget's font.
        if (source.widthOffset >= 42_005 && source.widthOffset <= 42_024
            && source.nameKey != null && font != null) {
            widget.tooltip = wrapText(source.nameKey, new FontIndexFunction(font));
        }
        widget.actionText = source.labelKey;
        String[] menu = source.optionNames;
        // Slots 3900 and 3823 keep five actions, the fifth replaced by "Buy X" or "Sell X".
        if ((source.widthOffset == 3_900 || source.widthOffset == 3_823)
            && menu != null && menu.length > 4) {
            widget.actions = Arrays.copyOf(menu, 5);
            widget.actions[4] = source.widthOffset == 3_900 ? "Buy X" : "Sell X";
        } else {
            widget.actions = menu == null ? null : menu.clone();
        }
        widget.hoverPopup = source.interactive;
        // These four slots are always two-option false, whatever the record says.
        if (source.widthOffset == 2_468 || source.widthOffset == 2_479
            || source.widthOffset == 2_489 || source.widthOffset == 2_502) {
            widget.hoverPopup = false;
        }
        widget.caption = source.widthOffset == 19_319 ? "Utility & Hunter" : source.tooltipLabel;
        widget.secondaryText = source.textContent2;
        widget.clipRows = source.menuPriority;
        widget.ready = source.hoverIndex;
        widget.pendingCount = source.actionSlot;
        widget.pad = source.cursorType;
        widget.hoverText = source.actionText;
        widget.linkedIds = cloneIntArray(source.actionSlots);
        widget.titleText = source.tooltipKey;
        widget.statusText = source.parentSlot;
        widget.outline = source.soundKey;
        widget.subtitle = source.animationKey;
        widget.layoutMode = source.version;
        widget.font = font;
        widget.spriteIndex = ownerSlot;
        widget.selectable = source.recolorable;
        widget.stackable = source.mirrored;
        widget.modelVisible = source.solid;
        widget.modelEnabled = source.castsShadow;
        widget.checkedFlag = source.lit;
        widget.enabled = source.clickable;
        widget.childIdList = cloneIntArray(source.linkIndices);
        widget.childX = cloneIntArray(source.altIndices);
        widget.childY = cloneIntArray(source.subIndices);
        widget.scrollHeight = source.subCount;
        widget.pinned = source.dynamicSize;
        widget.layoutX = source.minWidth;
        widget.rowHeight = source.maxWidth;
        widget.layoutVisible = source.scalable;
        widget.layoutEnabled = source.rotatable;
        widget.itemIds = cloneIntArray(source.anchorList);
        widget.itemAmounts = cloneIntArray(source.anchorOffsets);
        widget.checked = source.visibleOnLoad;
        widget.modelHidden = source.animated;
        widget.modelCount = source.looping;
        widget.dirtyColor = source.reversed;
        widget.itemSpacingX = source.priorityLevel;
        widget.itemSpacingY = source.stackOrder;
        // Copied element by element into a fresh int array; a null source leaves childArgs null.
        widget.spriteOffsetsX = source.shortFrames == null ? null : new int[source.shortFrames.length];
        if (source.shortFrames != null) {
            for (int i = 0; i < source.shortFrames.length; i++) {
                widget.spriteOffsetsX[i] = source.shortFrames[i];
            }
        }
        widget.spriteOffsetsY = source.shortOffsets == null ? null : new int[source.shortOffsets.length];
        if (source.shortOffsets != null) {
            for (int i = 0; i < source.shortOffsets.length; i++) {
                widget.spriteOffsetsY[i] = source.shortOffsets[i];
            }
        }
        // The texture arrays only get the serialized length here and stay empty;
        // buildWidgetRange's texture bindings or applyResponsiveReplacements fill them later.
        // Without frameTransforms the arrays keep the Widget defaults and buildWidgetRange may
        // allocate them on the first texture binding.
        if (source.frameTransforms != null) {
            widget.children = new WidgetSprite[source.frameTransforms.length];
            widget.vertexScaleX = new float[source.frameTransforms.length];
            widget.vertexScaleY = new float[source.frameTransforms.length];
        }
        widget.color = source.transformCount;
        widget.activeColor = source.shadowOffset;
        widget.hoverColor = source.glowRadius;
        widget.layoutIndex = source.lightLevel;
        widget.scaleX = source.scaleFactor;
        widget.clipX = source.clipX;
        widget.clipY = source.clipY;
        widget.baseWidth = source.clipWidth;
        widget.baseHeight = source.offsetX;
        widget.anchorX = source.offsetY;
        // Model fields are copied only for type 6 widgets; rotationSpeed is rounded half up, e.g.
        // 2.5 gives 3, and anchorZ is always reset to zero.
        if (source.anchorY == 6) {
            widget.modelHeight = source.zoomLevel;
            widget.modelWidth = source.parentSlot;
            widget.modelX = source.paddingLeft;
            widget.modelY = source.paddingRight;
            widget.modelDef = source.zoomStep;
            widget.paddingTop = source.paddingTop;
            widget.rowIndex = Math.round(source.rotationSpeed);
            widget.definitionFlag = source.fadeIn;
            widget.colIndex = source.fadeOut;
            widget.anchorY = source.blendAmount;
            widget.anchorZ = 0.0F;
        }
        widget.slotCount = source.layerIndex;
        widget.rowSpan = source.specularLevel;
        widget.spacing = source.bumpStrength;
        // Each builder is recreated from its text, so editing a widget buffer never changes the
        // record; null entries stay null.
        widget.lineBuffers = source.contentBuilders == null ? null : new StringBuilder[source.contentBuilders.length];
        if (source.contentBuilders != null) {
            for (int i = 0; i < source.contentBuilders.length; i++) {
                StringBuilder builder = source.contentBuilders[i];
                widget.lineBuffers[i] = builder == null ? null : new StringBuilder(builder.toString());
            }
        }
        widget.childOrder = cloneIntArray(source.pendingSlots);
        widget.childSizes = cloneIntArray(source.pendingLinks);
        widget.isHidden = source.primed;
        // A NaN cachedScale leaves scrollOffset at its default; otherwise it is rounded, e.g. 12.6
        // gives 13.
        if (!Float.isNaN(source.cachedScale)) {
            widget.scrollPosition = Math.round(source.cachedScale);
        }
        return widget;
    }

    /** Builds widgets for the non-null records in [start, finish) and returns how many were built. */
    @SneakyThrows
    public static int buildWidgetRange(SpriteState[] records, int start, int finish,
        FontSidecar fontSidecar, SpriteBindings bindings, LinkedHashMap sprites, Widget[] result) {
        // Only slots holding a record are written into result, so other slots keep their earlier
        // contents; parallel callers pass disjoint ranges and so never write the same slot.
        int built = 0;
        for (int slot = start; slot < finish; slot++) {
            SpriteState record = records[slot];
            if (record == null) {
                continue;
            }
            // The record must sit at its own slot and heightOffset must lie in [0, 65535); e.g. a
            // heightOffset of 65535, or a record for slot 7 found at index 8, aborts the build.
            if (record.widthOffset != slot || record.heightOffset < 0 || record.heightOffset >= 65535) {
                throw new IOException("invalid OBMEDEX widget identity at slot " + slot);
            }
            // The detail byte becomes the owner slot by sign extension, so a stored 0xFF arrives
            // as -1. Only the payload length is checked, and detail is indexed by the same slot.
            Font[] fonts = (Font[])fontSidecar.primary;
            if (slot >= fonts.length) {
                throw new IndexOutOfBoundsException("OBMEDEX font sidecar widget slot " + slot);
            }
            Widget widget = createWidget(record, fonts[slot], ((byte[])fontSidecar.secondary)[slot]);
            List[] bindingLists = bindings.bindingLists;
            if (slot >= bindingLists.length) {
                throw new IndexOutOfBoundsException("OBMEDEX named-sprite sidecar widget slot " + slot);
            }
            List slotBindings = bindingLists[slot];
            // A slot without a bindings list is treated as having no bindings.
            if (slotBindings == null) {
                slotBindings = Collections.emptyList();
            }
            // Every binding that is not skipped must name a sprite in the map; @SneakyThrows lets
            // the checked IOException leave this method without a throws clause.
            for (AvatarHolder item : (List<AvatarHolder>)slotBindings) {
                if (item.skip) {
                    continue;
                }
                WidgetSprite resolved = (WidgetSprite)sprites.get(item.spriteName);
                if (resolved == null) {
                    throw new IOException("missing OBMEDEX named sprite handle " + item.spriteName);
                }
                // The ordinal chooses the target: 0 binds the primary image and its two scales, 1
                // the hover image, 2 one texture entry; any other value throws.
                int fieldOrdinal = Enums.ordinal(item.fieldKind);
                switch (fieldOrdinal) {
                case 0:
                    widget.image = resolved;
                    widget.colorScaleR = item.scaleX;
                    widget.colorScaleG = item.scaleY;
                    break;
                case 1:
                    widget.activeSprite = resolved;
                    widget.colorScaleB = item.scaleX;
                    widget.colorScaleA = item.scaleY;
                    break;
                case 2:
                    // A negative texture index is rejected before it can be used as an array
                    // index.
                    if (item.textureIndex < 0) {
                        throw new IOException("invalid OBMEDEX texture index");
                    }
                    // For example, textureIndex 2 needs three entries. A widget with no texture
                    // arrays gets arrays of exactly that size, and one whose serialized arrays
                    // hold only two entries fails. A later binding with a larger index on a widget
                    // without serialized texture arrays grows the arrays sized here.
                    int requiredTextures = item.textureIndex + 1;
                    if (widget.children == null) {
                        widget.children = new WidgetSprite[requiredTextures];
                        widget.vertexScaleX = new float[requiredTextures];
                        widget.vertexScaleY = new float[requiredTextures];
                    } else if (widget.children.length < requiredTextures) {
                        if (record.frameTransforms != null) {
                            throw new IOException(
                                "OBMEDEX texture binding exceeds serialized texture array at slot "
                                    + widget.sourceId);
                        }
                        widget.children = Arrays.copyOf(widget.children, requiredTextures);
                        widget.vertexScaleX = Arrays.copyOf(widget.vertexScaleX, requiredTextures);
                        widget.vertexScaleY = Arrays.copyOf(widget.vertexScaleY, requiredTextures);
                    }
                    widget.children[item.textureIndex] = resolved;
                    widget.vertexScaleX[item.textureIndex] = item.scaleX;
                    widget.vertexScaleY[item.textureIndex] = item.scaleY;
                    break;
                default:
                    // The message names field kinds 1 to 3 and prints "null" for any other value.
                    throw new IOException("unsupported OBMEDEX sprite field "
                        + (item.fieldKind == 1 ? "OVERLAY_SPRITE"
                            : item.fieldKind == 2 ? "OVERLAY_MODEL"
                            : item.fieldKind == 3 ? "SPRITE_TEXTURE" : "null"));
                }
            }
            // The widget is stored only after all its bindings succeed, so a failing slot never
            // leaves a half-bound widget in result.
            result[slot] = widget;
            built++;
        }
        return built;
    }

    /** Materializes non-null source slots into widgets, splitting large tables across up to four workers. */
    public static int buildWidgets(PostLinkRuntime document, FontSidecar fontSidecar,
        SpriteBindings bindings, LinkedHashMap sprites, Widget[] result) throws IOException {
        // The array is copied, so changes to the document's array during the build are not seen;
        // it must hold exactly 65535 slots.
        SpriteState[] records = (SpriteState[])document.registry.widgets.clone();
        if (records.length != 65535) {
            throw new IOException("OBMEDEX runtime table length changed");
        }
        int usedSlots = records.length;
        // Trailing empty slots are dropped; e.g. if the last record is at 39999, usedSlots is
        // 40000.
        while (usedSlots > 0 && records[usedSlots - 1] == null) {
            --usedSlots;
        }
        // Between one and four workers, whatever the processor count.
        int workers = Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors()));
        // With one processor, or fewer than 4096 used slots, the whole range is built on the
        // calling thread.
        if (workers == 1 || usedSlots < 4_096) {
            return buildWidgetRange(records, 0, usedSlots, fontSidecar, bindings, sprites, result);
        }
        // Ceiling division: 40000 slots and 4 workers give a chunk of 10000. Workers 1 to 3 build
        // [10000, 20000), [20000, 30000) and [30000, 40000) asynchronously, and the calling thread
        // builds [0, 10000); empty ranges are skipped.
        int chunk = (usedSlots + workers - 1) / workers;
        ArrayList pending = new ArrayList(workers - 1);
        for (int worker = 1; worker < workers; worker++) {
            int start = worker * chunk;
            int finish = Math.min(usedSlots, start + chunk);
            if (start < finish) {
                SidecarBuildTask task = new SidecarBuildTask(records, start, finish,
                    fontSidecar, bindings, sprites, result);
                // supplyAsync without an executor runs the task on the common ForkJoinPool; every
                // task writes only its own slots of the shared result array.
                pending.add(CompletableFuture.supplyAsync(new SidecarSupplier(task)));
            }
        }
        // The calling thread builds the first chunk while the workers run.
        int built = buildWidgetRange(records, 0, Math.min(usedSlots, chunk),
            fontSidecar, bindings, sprites, result);
        // Futures are joined in start order, and the first failure is rethrown by joinWorker; the
        // remaining futures are then left unjoined.
        for (Object future : pending) {
            built += (Integer)joinWorker((CompletableFuture)future);
        }
        return built;
    }

    /** Adds fallback handles for responsive transforms that do not already have registered sprites. */
    public static void registerSprite(FrameTransform transform, Map registeredSprites, LinkedHashMap fallbacks) throws IOException {
        // A null or empty transform needs no sprite.
        if (transform == null || transform.isEmpty()) {
            return;
        }

        String key;
        try {
            // A bad name becomes a checked IOException, so the constructor reports it as a load
            // failure.
            key = obmedex.widget.SpriteLoader.normalizeSpriteName(transform.name);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid Obmedex responsive sprite name", e);
        }
        if (!registeredSprites.containsKey(key) && !fallbacks.containsKey(key)) {
            // The fallback is filled with magenta through clearColor(255, 0, 255) and stored under
            // the canonical key.
            WidgetSprite fallback = new WidgetSprite(key, 1.0F, 1.0F);
            fallback.clearColor(255, 0, 255);
            fallbacks.put(key, fallback);
        }
    }

    /** Applies the fields that differ between the wide and compact records, taking values from the selected one. */
    public static void applyResponsiveChanges(Widget widget, SpriteData wide, SpriteData compact,
        SpriteData selected, WidgetSprite idle, WidgetSprite hover, boolean selectedChildArrays) {
        // Only fields that differ between the two layouts are touched, and fields that match keep
        // whatever the widget holds now. E.g. a wide width of 512 and a compact width of 487 with
        // compact selected gives width 487; if both are 512, width is left alone.
        if (wide.rotationAngle != compact.rotationAngle) {
            widget.width = selected.rotationAngle;
        }
        if (wide.opacityLevel != compact.opacityLevel) {
            widget.height = selected.opacityLevel;
        }
        if (wide.hoverIndex != compact.hoverIndex) {
            widget.ready = selected.hoverIndex;
        }
        // Null-safe string comparison: two nulls count as equal, and one null against a string
        // counts as a difference.
        if (wide.nameKey == null ? compact.nameKey != null : !wide.nameKey.equals(compact.nameKey)) {
            widget.tooltip = selected.nameKey;
        }

        int[] wideLinks = wide.linkIndices;
        int[] compactLinks = compact.linkIndices;
        // When forced, the widget's child arrays are always replaced by the selected layout's.
        // Both stored layouts are validated first, so a malformed record throws
        // IllegalArgumentException before the widget changes.
        boolean forcedChildren = selectedChildArrays;
        boolean storedChildChanged = !Arrays.equals(wideLinks, compactLinks)
            || !Arrays.equals(wide.altIndices, compact.altIndices)
            || !Arrays.equals(wide.subIndices, compact.subIndices);
        if (forcedChildren) {
            validateChildTuple(wide, "wide");
            validateChildTuple(compact, "compact");
            setChildTuples(widget, selected.linkIndices, selected.altIndices, selected.subIndices);
        } else if (storedChildChanged) {
            validateChildTuple(wide, "wide");
            validateChildTuple(compact, "compact");
            validateChildTuple(selected, "selected");
            // If the live arrays still equal either stored layout exactly, they are treated as
            // untouched and switched to the selected layout.
            boolean isWide = childTuplesMatch(widget, wide);
            boolean isCompact = childTuplesMatch(widget, compact);
            boolean usesStoredIds = Arrays.equals(widget.childIdList, wideLinks)
                || Arrays.equals(widget.childIdList, compactLinks);
            int[] selectedSlots = selected.subIndices;
            int[] selectedChoices = selected.altIndices;
            int[] selectedIds = selected.linkIndices;
            if (isWide || isCompact) {
                setChildTuples(widget, selectedIds, selectedChoices, selectedSlots);
            } else {
                // The live arrays match neither layout. A malformed tuple whose ids still equal a
                // stored layout is repaired and replaced; a well-formed or absent tuple is kept
                // and only reported; any other malformed tuple is truncated by trimChildTuples.
                int[] currentIds = widget.childIdList;
                int[] currentChoices = widget.childX;
                int[] currentSlots = widget.childY;
                boolean nullTuple = currentIds == null && currentChoices == null && currentSlots == null;
                boolean equalTuple = currentIds != null && currentChoices != null && currentSlots != null
                    && currentIds.length == currentChoices.length && currentIds.length == currentSlots.length;
                int affectedSlot = wide.widthOffset;
                if (!equalTuple && !nullTuple && usesStoredIds) {
                    trimChildTuples(widget);
                    reportOnce("repaired malformed live child tuple", affectedSlot);
                    setChildTuples(widget, selectedIds, selectedChoices, selectedSlots);
                } else if (equalTuple || nullTuple) {
                    reportOnce("preserved unrecognized live child tuple", affectedSlot);
                } else {
                    trimChildTuples(widget);
                    reportOnce("stabilized unrecognized malformed child tuple", affectedSlot);
                }
            }
        }
        // scrollHeight follows subCount only when the layouts disagree.
        if (wide.subCount != compact.subCount) {
            widget.scrollHeight = selected.subCount;
        }
        // Transforms are compared by name and exact scale bits. When they differ, the image
        // becomes the passed handle and the scales come from the selected transform, defaulting to
        // 1.0 when it is absent; scaleY takes scaleX and scaleDepth takes scaleY.
        if (!sameSpriteRef(wide.idleTransform, compact.idleTransform)) {
            widget.image = idle;
            widget.colorScaleR = selected.idleTransform == null ? 1.0F : selected.idleTransform.scaleX;
            widget.colorScaleG = selected.idleTransform == null ? 1.0F : selected.idleTransform.scaleY;
        }
        if (!sameSpriteRef(wide.hoverTransform, compact.hoverTransform)) {
            widget.activeSprite = hover;
            widget.colorScaleB = selected.hoverTransform == null ? 1.0F : selected.hoverTransform.scaleX;
            widget.colorScaleA = selected.hoverTransform == null ? 1.0F : selected.hoverTransform.scaleY;
        }
    }

    /** Joins a worker and rethrows its I/O or runtime failure unwrapped. */
    public static Object joinWorker(CompletableFuture future) throws IOException {
        try {
            // join wraps failures in CompletionException. The cause is unwrapped so callers see
            // the original IOException or runtime exception, and anything else, such as an Error,
            // is wrapped in a new IOException.
            return future.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new IOException("OBMEDEX widget startup worker failed", cause);
        }
    }

    /** Rebinds one primary or hover sprite unless its canonical key equals the skipped key. */
    public static void applyResponsiveSprite(Widget widget, FrameTransform transform, boolean idle,
        LinkedHashMap sprites, String renderer) throws IOException {
        if (transform == null || transform.isEmpty()) {
            return;
        }

        String key = obmedex.widget.SpriteLoader.normalizeSpriteName(transform.name);
        // A transform whose key equals the renderer key is skipped, leaving the image and scales
        // as createWidget set them.
        if (renderer.equals(key)) {
            return;
        }
        WidgetSprite sprite = (WidgetSprite)sprites.get(key);
        if (sprite == null) {
            throw new IOException("missing OBMEDEX responsive sprite " + key);
        }
        // The locals are crossed, so widget.scaleY ends up with transform.scaleX and scaleDepth
        // with transform.scaleY, the same pairing applyResponsiveChanges uses.
        float scaleX = transform.scaleY;
        float scaleY = transform.scaleX;
        if (idle) {
            widget.image = sprite;
            widget.colorScaleR = scaleY;
            widget.colorScaleG = scaleX;
        } else {
            widget.activeSprite = sprite;
            widget.colorScaleB = scaleY;
            widget.colorScaleA = scaleX;
        }
    }

    /** Copies a nullable int array. */
    public static int[] cloneIntArray(int[] source) {
        // Cloning an int array copies every element, so the result shares nothing with the source.
        return source == null ? null : source.clone();
    }

    /** Creates a pixel handle for each binding record and attaches its resolver. */
    public static LinkedHashMap bindPixelHandles(SpriteBindings bindings, obmedex.widget.SpriteRegistry batch) {
        LinkedHashMap spriteMap = new LinkedHashMap();
        for (WidgetSpriteInfo record : (List<WidgetSpriteInfo>)bindings.orderedBindings) {
            // Holding the sprite's monitor keeps the unresolved check, the resolver assignment and
            // the eager start together for any other code that locks the same sprite.
            WidgetSprite sprite = WidgetSprite.createPlaceholder(record.rawName);
            WidgetPixelLoader resolver = new WidgetPixelLoader(batch, record, sprite);
            boolean eager = record.animated;
            synchronized (sprite) {
                // A handle that is already resolved is rejected with IllegalStateException rather
                // than given a second resolver.
                if (sprite.decoded) {
                    throw new IllegalStateException("not an unresolved OBMEDEX pixel handle");
                }
                sprite.updater = resolver;
                if (eager) {
                    sprite.notifyUpdater();
                }
            }
            // Keys are record.rawName unchanged, while lookups elsewhere go through canonicalKey; a
            // repeated name replaces the earlier sprite but keeps its original position in the
            // map.
            spriteMap.put(record.rawName, sprite);
        }
        return spriteMap;
    }

    /** Replaces the sprites of generated raster widgets (types 5, 9 and 10) with their pixel data. */
    public static void applyRasterTargets(PostLinkRuntime document, Widget[] widgets) throws IOException {
        for (GeneratedRaster target : (List<GeneratedRaster>)document.rasters) {
            // Each target slot must hold a widget of type 5, 9 or 10; a missing widget or any
            // other type falls through to the IOException below.
            Widget widget = widgets[target.slot];
            if (widget != null) {
                int type = widget.type;
                if (type == 9 || type == 10 || type == 5) {
                    WidgetSprite sprite = WidgetSprite.createPlaceholder(target.cacheKey);
                    // The pixels are copied, so the sprite does not share the target's array; both
                    // images get the same sprite and all four colorScale fields are reset to 1.0.
                    int[] pixels = target.pixels.clone();
                    sprite.setRgbaRaster(target.width, target.height, true, pixels);
                    widget.image = sprite;
                    widget.activeSprite = sprite;
                    widget.colorScaleR = 1.0F;
                    widget.colorScaleG = 1.0F;
                    widget.colorScaleB = 1.0F;
                    widget.colorScaleA = 1.0F;
                    continue;
                }
            }
            throw new IOException("generated OBMEDEX raster target changed at " + target.slot);
        }
    }

    /** Stores copies of the three child arrays on the widget. */
    public static void setChildTuples(Widget widget, int[] linkIds, int[] choices, int[] tooltips) {
        int[] retainedLinks = cloneIntArray(linkIds);
        int[] retainedChoices = cloneIntArray(choices);
        int[] retainedTooltips = cloneIntArray(tooltips);
        // Lengths come from the id arrays, with null counting as zero.
        int previousLength = widget.childIdList == null ? 0 : widget.childIdList.length;
        int newLength = retainedLinks == null ? 0 : retainedLinks.length;
        // The write order depends on growth. When the ids shrink or keep their length, childIdList
        // is written first; when they grow it is written last. With consistent equal-length
        // tuples, in program order childIdList is never longer than the childX and childY it sits
        // beside.
        if (newLength <= previousLength) {
            widget.childIdList = retainedLinks;
            widget.childX = retainedChoices;
            widget.childY = retainedTooltips;
        } else {
            widget.childX = retainedChoices;
            widget.childY = retainedTooltips;
            widget.childIdList = retainedLinks;
        }
    }

    /** Looks up an entry by name in the current layouts' registry; null without current layouts or name. */
    public static LabelRenderer lookupEntry(String name) {
        // The volatile field is read once, so the null check and the registry lookup use the same
        // layouts object.
        ResponsiveLayouts current = ResponsiveLayouts.instance;
        LabelRenderer entry = null;
        if (current != null) {
            SpriteRegistry registry = current.fontCatalog;
            // A null name always yields null; requireNonNull only throws NullPointerException when
            // fontCatalog is null.
            if (name == null) {
                Objects.requireNonNull(registry);
            } else {
                // contentView is used as a map keyed by name; an unknown name gives null.
                entry = (LabelRenderer)((Map)registry.contentView).get(name);
            }
        }
        return entry;
    }

    /** Throws unless the three child arrays are all null or all non-null with equal lengths. */
    public static void validateChildTuple(SpriteData record, String source) {
        int[] linkIds = record.linkIndices;
        int[] choices = record.altIndices;
        int[] tooltips = record.subIndices;
        // Ids and choices of length 2 with null tooltips form neither an absent nor an equal
        // tuple, so this throws an unchecked IllegalArgumentException that passes through callers
        // declaring only IOException.
        boolean absent = linkIds == null && choices == null && tooltips == null;
        boolean equal = linkIds != null && choices != null && tooltips != null
            && linkIds.length == choices.length && linkIds.length == tooltips.length;
        if (!absent && !equal) {
            throw new IllegalArgumentException("Obmedex " + source
                + " responsive child tuple is malformed at " + record.widthOffset);
        }
    }

    /** Rebuilds each replacement slot from its replacement record and rebinds its responsive sprites. */
    public static void applyResponsiveReplacements(PostLinkRuntime document, FontSidecar fontSidecar,
        LinkedHashMap sprites, String renderer, Widget[] widgets) throws IOException {
        int[] replacementSlots = document.seedIds;
        // The loop walks a copy, but each record comes from the first matching position in the
        // original array; a slot listed twice is rebuilt twice from the record at its first
        // position.
        int[] slots = replacementSlots.clone();
        for (int slot : slots) {
            SpriteState record = null;
            for (int index = 0; index < replacementSlots.length; index++) {
                if (replacementSlots[index] == slot) {
                    record = document.widgets[index];
                    break;
                }
            }
            // A replacement slot must already hold a widget from the normal build. That widget is
            // discarded entirely, including its named-sprite bindings, and rebuilt from the
            // replacement record.
            if (record == null || widgets[slot] == null) {
                throw new IOException("missing OBMEDEX responsive replacement slot " + slot);
            }
            Font[] fonts = (Font[])fontSidecar.primary;
            if (slot >= fonts.length) {
                throw new IndexOutOfBoundsException("OBMEDEX font sidecar widget slot " + slot);
            }
            // Same font and owner-slot lookup as buildWidgetRange.
            Widget widget = createWidget(record, fonts[slot], ((byte[])fontSidecar.secondary)[slot]);
            applyResponsiveSprite(widget, record.idleTransform, true, sprites, renderer);
            applyResponsiveSprite(widget, record.hoverTransform, false, sprites, renderer);
            FrameTransform[] textures = record.frameTransforms;
            // createWidget sized the texture arrays from this same frameTransforms array, so a
            // missing sprite is the usual cause of the IOException below. Texture scales are
            // stored uncrossed: vertexScaleX gets scaleX and vertexScaleY gets scaleY.
            if (textures != null) {
                for (int index = 0; index < textures.length; index++) {
                    FrameTransform texture = textures[index];
                    if (texture == null || texture.isEmpty()) {
                        continue;
                    }
                    String key = obmedex.widget.SpriteLoader.normalizeSpriteName(texture.name);
                    if (renderer.equals(key)) {
                        continue;
                    }
                    WidgetSprite sprite = (WidgetSprite)sprites.get(key);
                    WidgetSprite[] children = widget.children;
                    if (sprite == null || children == null || index >= children.length) {
                        throw new IOException("missing OBMEDEX responsive texture " + key);
                    }
                    children[index] = sprite;
                    widget.vertexScaleX[index] = texture.scaleX;
                    widget.vertexScaleY[index] = texture.scaleY;
                }
            }
            // The slot is overwritten only after all of its sprites are rebound.
            widgets[slot] = widget;
        }
    }

    /** Whether the widget's three child arrays equal the record's. */
    public static boolean childTuplesMatch(Widget widget, SpriteData record) {
        // Arrays.equals treats two nulls as equal, so a widget with no children matches a record
        // with none.
        return Arrays.equals(widget.childIdList, record.linkIndices)
            && Arrays.equals(widget.childX, record.altIndices)
            && Arrays.equals(widget.childY, record.subIndices);
    }

    /** Compares two transforms by identity, or by name and bit-exact scales. */
    public static boolean sameSpriteRef(FrameTransform left, FrameTransform right) {
        // Comparing raw bits makes NaN equal to NaN but 0.0 differ from -0.0; a null name on
        // either side throws NullPointerException unless the two references are identical.
        return left == right || left != null && right != null && left.name.equals(right.name)
            && Float.floatToIntBits(left.scaleX) == Float.floatToIntBits(right.scaleX)
            && Float.floatToIntBits(left.scaleY) == Float.floatToIntBits(right.scaleY);
    }

    /** Makes a malformed live tuple internally consistent by truncating to the shortest array. */
    public static void trimChildTuples(Widget widget) {
        // A null array counts as length zero; e.g. ids of length 3, choices of length 2 and null
        // tooltips give three empty arrays.
        int length = widget.childIdList == null ? 0 : widget.childIdList.length;
        length = Math.min(length, widget.childX == null ? 0 : widget.childX.length);
        length = Math.min(length, widget.childY == null ? 0 : widget.childY.length);
        // Missing arrays are replaced with zero-filled arrays of the common length, so afterwards
        // all three are non-null and equal in length.
        widget.childIdList = widget.childIdList == null ? new int[length] : Arrays.copyOf(widget.childIdList, length);
        widget.childX = widget.childX == null ? new int[length] : Arrays.copyOf(widget.childX, length);
        widget.childY = widget.childY == null ? new int[length] : Arrays.copyOf(widget.childY, length);
    }

    /** Checks that each startup root is a type-0 widget with layoutVisible set and its expected width and height. */
    public static void verifyStartupRoots(Widget[] widgets) throws IOException {
        // The three tables run in parallel; e.g. index 11 requires slot 19296 to be 512 wide and
        // 503 high, and index 13 requires slot 37000 to be 487 wide and 527 high.
        for (int index = 0; index < startupRootSlots.length; index++) {
            int slot = startupRootSlots[index];
            Widget widget = widgets[slot];
            if (widget == null || widget.type != 0 || !widget.layoutVisible
                || widget.width != startupRootFlags[index] || widget.height != startupRootModes[index]) {
                throw new IOException("OBMEDEX responsive startup root changed at " + slot);
            }
        }
    }

    /** Logs a child-tuple treatment at most once per slot. */
    public static void reportOnce(String kind, int slot) {
        // Set.add on the concurrent set is atomic and returns false for a slot already present, so
        // only the first kind reported for a slot is ever printed, even across threads.
        if (reportedSlots.add(slot)) {
            System.err.println("Obmedex responsive layout: " + kind + " at slot " + slot);
        }
    }

    /** Applies each responsive layout's wide record to its startup widget. */
    public final void applyResponsiveStartup(Widget[] widgets) throws IOException {
        ResponsiveLayout snapshot = layouts;
        // Every responsive slot must have both records and a built widget; otherwise startup fails
        // with IOException.
        for (int slot : snapshot.getBreakpoints()) {
            SpriteData wide = snapshot.getSlot(slot, true);
            SpriteData compact = snapshot.getSlot(slot, false);
            Widget widget = widgets[slot];
            if (wide == null || compact == null || widget == null) {
                throw new IOException("missing Obmedex responsive startup slot " + slot);
            }
            // Startup always applies the wide layout; its sprites resolve to registered sprites or
            // to the constructor's magenta fallbacks.
            SpriteData selected = wide;
            // Child arrays are forced for every slot except the one whose widthOffset is 37001,
            // which takes the comparison path in applyResponsiveChanges.
            applyResponsiveChanges(widget, wide, compact, selected,
                resolveSprite(wide.idleTransform), resolveSprite(wide.hoverTransform),
                wide.widthOffset != 37_001);
        }
    }

    /** Resolves a transform to its registered sprite, else to its fallback handle. */
    public final WidgetSprite resolveSprite(FrameTransform transform) {
        // No transform, or an empty one, means no sprite, and callers receive null.
        if (transform == null || transform.isEmpty()) {
            return null;
        }
        String key = obmedex.widget.SpriteLoader.normalizeSpriteName(transform.name);
        // Registered sprites take precedence over fallbacks with the same key.
        WidgetSprite sprite = (WidgetSprite)sprites.get(key);
        if (sprite != null) {
            return sprite;
        }
        sprite = (WidgetSprite)fallbackSprites.get(key);
        if (sprite == null) {
            throw new IllegalStateException("missing Obmedex responsive sprite " + key);
        }
        return sprite;
    }

    /** Word-wraps text at 150 pixels, splitting words that would run past 190 pixels. */
    public static String wrapText(String text, FontIndexFunction font) {
        // Every word gets a trailing space, so the result always ends in a space. E.g. widths 60,
        // 70 and 40 give 60, then 130, then 170, which reaches 150, so a newline comes before the
        // third word and the width restarts at 40.
        StringBuilder wrapped = new StringBuilder();
        String[] words = text.split(" ");
        int currentWidth = 0;
        for (String word : words) {
            int wordWidth = font.font.textWidth(word);
            int endWidth = currentWidth + wordWidth;
            // endWidth was computed before this reset, so the long-word test below still uses the
            // width accumulated before the embedded newline.
            if (word.contains("\n")) {
                currentWidth = 0;
            }
            // A word counts as long only when it is at least 150 wide and would end at or past
            // 190. Characters are added one at a time until the measured width reaches the room
            // left on the line, and the rest is wrapped recursively onto new lines.
            if (endWidth >= 190 && wordWidth >= 150) {
                int count = 0;
                int measured = 0;
                while (count < word.length() && measured < 150 - currentWidth) {
                    measured += font.font.textWidth(word.substring(count, count + 1));
                    ++count;
                }
                String continuation = wrapText(word.substring(count), font);
                wrapped.append(word, 0, count).append('\n').append(continuation).append(' ');
                // The width carried on is that of the entire wrapped continuation plus a space,
                // measured as one string.
                currentWidth = font.font.textWidth(continuation + " ");
            } else {
                // A normal word that would reach 150 starts a new line first, so no line built
                // from whole words reaches 150 unless a single word is that wide.
                if (currentWidth + wordWidth >= 150) {
                    wrapped.append('\n');
                    currentWidth = 0;
                }
                currentWidth += wordWidth;
                wrapped.append(word).append(' ');
            }
        }
        return wrapped.toString();
    }
}
