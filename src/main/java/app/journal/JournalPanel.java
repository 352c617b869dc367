/*
 * Drives an overlay panel with a caption, a 3D model preview that can be rotated and zoomed, and a
 * scrolling list of wrapped notes, guide blocks and key/value rows. showJournal or showExamine
 * calls open, which resets all state, stores the text and a model supplier, and installs a
 * zero-sized placeholder Layout. render then builds the real Layout whenever the size or input
 * mode changes, polls the supplier through updateModel, and paints through paintLayout inside a
 * clip region that it saves and restores. handleTouch tracks pointers by id and turns moves into
 * rotation, pinch zoom or scrolling; a clean tap calls handleAction. The public entry points
 * reset, closeJournal, handleTouch, showJournal, showExamine and render are synchronized, and
 * layout is volatile so that isOpen and getLayout can read it without the lock.
 */
package app.journal;

import app.base.Enums;
import app.base.DeviceKeyUtil;
import com.alrevia.obmedex.client.render.terrain.GlStateCache;
import com.alrevia.obmedex.client.render.terrain.GradientRect;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.alrevia.obmedex.client.render.terrain.TerrainMeshBounds;
import com.alrevia.obmedex.client.render.terrain.GameRenderShader;
import com.alrevia.obmedex.client.render.terrain.ListEntry;
import app.render.TouchPoint;
import app.loop.SoftwareCanvas;
import render.text.Font;
import app.runtime2.SeasonHelper;
import app.sprite.WidgetSprite;
import app.ui.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class JournalPanel {
    public static final int[] zoomLevels = {5, 6, 7, 8};

    /**
     * Null while the panel is closed. open stores a zero-sized placeholder so that the first
     * render always rebuilds. handleTouch drops any event whose layout is not this exact instance,
     * so touches aimed at a replaced layout are ignored.
     */
    public volatile Layout layout;
    public String title;
    public String subtitle;
    public String caption;
    public String note;
    public boolean darkTheme;

    public ArrayList entries;
    public List guides;
    /**
     * updateModel polls modelSupplier until it yields a result or expireTime passes, then clears
     * it. While model is null, paintLayout shows "Loading model..." if the supplier is still set
     * and "Preview unavailable" once it has been cleared.
     */
    public Supplier modelSupplier;
    public TerrainMeshBounds model;

    /**
     * Both fields hold System.nanoTime values and are compared by subtraction, so the checks stay
     * correct if the counter wraps. A nextRefreshTime of 0 means poll at once.
     */
    public long nextRefreshTime;
    public long expireTime;
    /**
     * rotate keeps yaw wrapped to 0..2047 and pitch clamped to -460..460. setZoom keeps zoom
     * within 0.65..2.55. resetZoom restores the defaults for the current theme.
     */
    public int yaw;
    public int pitch;
    public float zoom;

    /**
     * buildLayout derives these from note, entries and guides for the current content width, and
     * paintLayout reads them. contentHeight adds up the same pieces that paintLayout walks, plus
     * fixed padding. maxScroll is the amount by which contentHeight exceeds the content rect's
     * height.
     */
    public ArrayList detailLines;
    public ArrayList statRows;
    public ArrayList guideBlocks;
    public int detailsHeight;
    public int valueOffset;
    public int scrollOffset;
    public int maxScroll;
    public int contentHeight;

    /**
     * One slot per pointer id, so handleTouch ignores ids outside 0..19. The slots are cleared on
     * reset and on every layout rebuild, so no drag carries over to changed geometry.
     */
    public final TouchPoint[] touchPoints = new TouchPoint[20];
    /**
     * Value 1 matches none of the button modes 5 to 8 passed to drawButton, so while activeMode is
     * 1 no button is drawn as held.
     */
    public int activeMode = 1;

    /**
     * render closes the panel through reset whenever the surface is smaller than 230 by 210.
     */
    public static boolean isLargeEnough(int w, int h) {
        return w >= 230 && h >= 210;
    }

    /**
     * Zoom kinds multiply or divide zoom by 1.18 and pass the result through setZoom's clamp. They
     * do nothing until a model exists. Example: from 1.0, two zoom-in steps give 1.18 and then
     * about 1.392; from 2.4, one step would give 2.832, which is clamped to 2.55. Kinds not listed
     * fall through with no effect.
     */
    public final void handleAction(int mode) {
        // Region ids are mapped to action kinds before dispatch
        switch (Enums.ordinal(mode)) {
            case 1:
            case 7:
                reset();
                break;
            case 4:
                if (model != null) {
                    setZoom(zoom / 1.18F);
                }
                break;
            case 5:
                resetZoom();
                break;
            case 6:
                if (model != null) {
                    setZoom(zoom * 1.18F);
                }
                break;
        }
    }

    /**
     * Uses the same 0.65 and 2.55 limits that paintLayout checks to enable the zoom buttons, so
     * each button greys out exactly at its limit.
     */
    public final void setZoom(float value) {
        zoom = Math.max(0.65F, Math.min(2.55F, value));
    }

    /**
     * Journal mode uses yaw 173 and pitch 120; examine mode uses 190 and 150. open sets darkTheme
     * before calling this, so the defaults match the mode being opened.
     */
    public final void resetZoom() {
        yaw = darkTheme ? 173 : 190;
        pitch = darkTheme ? 120 : 150;
        zoom = 1.0F;
    }

    public final void rotate(int x, int y) {
        // The sum is computed before the mask, because + binds tighter than &, so yaw wraps in
        // both directions. Example: 2040 + 20 = 2060 becomes 12, and 5 - 10 = -5 becomes 2043.
        // Pitch is clamped rather than wrapped.
        yaw = yaw + x & 2047;
        pitch = Math.max(-460, Math.min(460, pitch + y));
    }

    public final void scroll(int delta) {
        // When the content fits, maxScroll is 0 and the offset stays pinned at 0.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + delta));
    }

    /**
     * Returns the panel to its closed state: a null layout makes isOpen false and render a no-op.
     * title, caption, note, zoom, yaw, pitch and expireTime are left as they are; open overwrites
     * them before the panel is shown again.
     */
    public final synchronized void reset() {
        layout = null;
        darkTheme = false;
        Arrays.fill(touchPoints, null);
        model = null;
        modelSupplier = null;
        entries = null;
        guides = null;
        detailLines = null;
        statRows = null;
        guideBlocks = null;
        activeMode = 1;
        scrollOffset = 0;
        nextRefreshTime = 0L;
    }

    /**
     * Closes the panel only if it was opened in journal mode; an examine panel stays open.
     */
    public final synchronized void closeJournal() {
        if (darkTheme) {
            reset();
        }
    }

    public final Layout getLayout() {
        return layout;
    }

    public final boolean isOpen() {
        return layout != null;
    }

    /**
     * Called once per render with the current nanoTime. It stops polling by clearing the supplier
     * once the expiry set by open has passed, and it calls get at most once every 250,000,000 ns.
     * A null result, or in journal mode a result with no vertices, leaves the supplier set so that
     * polling continues. Any other result builds a TerrainMeshBounds, stores it and ends polling.
     */
    public final void updateModel(long time) {
        Supplier supplier = modelSupplier;
        if (supplier == null) {
            return;
        }

        if (time - expireTime >= 0L) {
            modelSupplier = null;
            return;
        }

        // Poll the supplier at most every 250 ms
        long next = nextRefreshTime;
        if (next != 0L && time - next < 0L) {
            return;
        }

        // The next poll time is set before get is called, so a supplier that returns null is not
        // asked again for 250 ms. Example: a poll at 1,000,000,000 blocks further polls until
        // 1,250,000,000.
        nextRefreshTime = time + 250000000L;
        // The supplier must return ModelData or null; any other type throws ClassCastException out
        // of render.
        ModelData data = (ModelData) supplier.get();
        if (data == null || darkTheme && data.vertexCount <= 0) {
            return;
        }

        TerrainMeshBounds built = darkTheme
            ? new TerrainMeshBounds(data, true)
            : new TerrainMeshBounds(data);

        // In journal mode a mesh whose radius is not finite and positive is stored as null, and
        // the supplier is still cleared, so the preview shows "Preview unavailable" instead of
        // retrying.
        if (darkTheme) {
            float radius = built.radius;
            if (!Float.isFinite(radius) || radius <= 0.0F) {
                built = null;
            }
        }

        model = built;
        modelSupplier = null;
    }

    /**
     * Applies a single pointer move. Drags on region 3 rotate the model, or zoom it when a second
     * pointer is also on region 3. Drags on region 4 scroll the list, with the sign inverted so
     * that the content follows the finger. If the position has not changed, the method returns
     * before anything updates.
     */
    public final void moveTouch(int id, TouchPoint point, int x, int y) {
        int dx = x - point.lastX;
        int dy = y - point.lastY;
        if (dx == 0 && dy == 0) {
            return;
        }

        // The non-short-circuit | evaluates all three terms and acts as a latch: once the pointer
        // has gone more than 6 px from where it went down on either axis, moving back does not
        // clear it, and the tap is cancelled.
        point.moved = point.moved
            | Math.abs(x - point.startX) > 6
            | Math.abs(y - point.startY) > 6;

        if (point.region == 3 && model != null) {
            // A second pointer on the preview turns the drag into a pinch
            TouchPoint other = null;
            for (int i = 0; i < touchPoints.length; i++) {
                if (i != id) {
                    TouchPoint candidate = touchPoints[i];
                    if (candidate != null && candidate.region == 3) {
                        other = candidate;
                        break;
                    }
                }
            }

            if (other == null) {
                // Each pixel of drag turns the model by 6 units. Example: a 10 px horizontal drag
                // adds 60 of the 2048 yaw units.
                rotate(dx * 6, dy * 6);
            } else {
                // Zoom scales by the ratio of the pointer distances after and before this move,
                // both measured to the other pointer's last position. Example: a span growing from
                // 100 to 110 multiplies zoom by 1.1. Spans under 8 px are skipped so that a
                // near-zero divisor cannot produce a huge ratio.
                double before = Math.hypot(point.lastX - other.lastX, point.lastY - other.lastY);
                double after = Math.hypot(x - other.lastX, y - other.lastY);
                if (before >= 8.0 && after >= 8.0) {
                    setZoom(zoom * (float) (after / before));
                }
            }
        } else if (point.region == 4) {
            scroll(-dy);
        }

        // The last position is stored even when neither rotation nor scroll applied, so the next
        // delta is measured from this point.
        point.lastX = x;
        point.lastY = y;
    }

    /**
     * Action 0 starts a pointer and 1 moves it. Action 2 moves it, ends it and may fire a tap. Any
     * other value ends the pointer with no move and no tap.
     */
    public final synchronized void handleTouch(Layout currentLayout, int id, int x, int y, int action) {
        // A width of 0 marks the placeholder layout that open creates, so touches are ignored
        // until the first render has built a real layout.
        if (id < 0 || id >= touchPoints.length || currentLayout == null || currentLayout != layout || currentLayout.width == 0) {
            return;
        }

        if (action == 0) {
            activeMode = 1;
            int region = Layout.hitTest(currentLayout, x, y);
            TouchPoint point = new TouchPoint();
            point.region = region;
            point.lastX = x;
            point.startX = x;
            point.lastY = y;
            point.startY = y;
            touchPoints[id] = point;
            return;
        }

        TouchPoint point = touchPoints[id];
        if (point == null) {
            return;
        }

        if (action == 1 || action == 2) {
            moveTouch(id, point, x, y);
        }

        if (action == 1) {
            return;
        }

        touchPoints[id] = null;
        // A tap fires only if the pointer never passed the 6 px threshold and is released over the
        // region where it went down. Example: pressing the close button and releasing outside it
        // does nothing.
        if (action == 2 && !point.moved) {
            int region = Layout.hitTest(currentLayout, x, y);
            if (region == point.region) {
                handleAction(point.region);
            }
        }
    }

    /**
     * Opens the panel in journal mode. The loader becomes the model supplier, so it must yield
     * ModelData.
     */
    public final synchronized void showJournal(String title, ArrayList entries, List guides, DefinitionSupplier loader) {
        open(title, "World Journal / Kills", "", entries, guides, loader, true);
    }

    /**
     * Opens the panel in examine mode with no guides. The caption line is the item name with
     * markup removed and " examine" appended.
     */
    public final synchronized void showExamine(String caption, String item, String examine, ArrayList entries, Supplier loader) {
        open(caption, stripMarkup(item) + " examine", examine, entries, Collections.emptyList(), loader, false);
    }

    /**
     * Callers must hold the panel lock, because this method is not synchronized itself. The loader
     * gets 12,000,000,000 ns (12 s) from now before updateModel gives up on it. Layout(0, 0,
     * false) is only a placeholder: its size never matches the surface, so render builds the real
     * layout on the first frame.
     */
    public final void open(String caption, String item, String examine, ArrayList entries, List guides, Supplier loader, boolean journalMode) {
        reset();
        this.title = stripMarkup(caption);
        this.caption = item;
        this.note = stripMarkup(examine);
        this.darkTheme = journalMode;
        this.entries = entries;
        this.guides = guides;
        this.modelSupplier = loader;
        this.expireTime = System.nanoTime() + 12000000000L;
        resetZoom();
        layout = new Layout(0, 0, false);
    }

    /**
     * Called once per frame. It returns early when the panel is closed or any font is missing, and
     * it closes the panel when the surface is smaller than 230 by 210.
     */
    public final synchronized void render(int width, int height, int x, int y, Font caption, Font body, Font small) {
        Layout current = layout;
        if (current == null || caption == null || body == null || small == null) {
            return;
        }

        if (!isLargeEnough(width, height)) {
            reset();
            return;
        }

        List capsSummary = GlStateCache.capsSummary;
        boolean seasonReady = SeasonHelper.isReady();
        // touchInput records SeasonHelper.isReady at build time, so a change in that flag forces a
        // rebuild, just as a change in size does.
        boolean rebuild = current.width != width || current.height != height || current.touchInput != seasonReady;

        if (rebuild) {
            current = new Layout(width, height, seasonReady);
            buildLayout(current, caption, body, small);
            // The subtitle is the title shortened to fit the gap from the header's left edge plus
            // 59 px up to the close button. Example: close button at x 300 and header at x 10
            // leave 231 px.
            subtitle = ellipsize(current.closeButton.x - current.header.x - 59, small, title);
            Arrays.fill(touchPoints, null);
            // Published only after the layout is fully built, because layout is volatile and
            // isOpen and getLayout read it without the lock.
            layout = current;
        }

        updateModel(System.nanoTime());

        int oldLeft = SoftwareCanvas.clipLeft;
        int oldTop = SoftwareCanvas.clipTop;
        int oldRight = SoftwareCanvas.clipRight;
        int oldBottom = SoftwareCanvas.clipBottom;
        // The frame flag and clip rect are saved here and put back in the finally block, so an
        // exception while painting still restores the previous renderer state.
        boolean oldShader = TerrainAtlas.exchangeFrameFlag(true);
        // setClip takes bottom, left, right, top
        SoftwareCanvas.setClip(height, 0, width, 0);
        try {
            paintLayout(current, x, y, caption, body, small);
        } finally {
            SoftwareCanvas.setClip(oldBottom, oldLeft, oldRight, oldTop);
            TerrainAtlas.exchangeFrameFlag(oldShader);
        }
    }

    /**
     * Wraps the note, sizes each guide block, and wraps each entry's key and value into two
     * columns, adding every height into contentHeight. It then derives maxScroll and clamps
     * scrollOffset to it. valueOffset is 35% of the content width, bounded to 34..86. Example:
     * width 200 gives 70, and width 400 gives 140, which is capped at 86.
     */
    public final void buildLayout(Layout built, Font caption, Font body, Font small) {
        detailLines = wrapText(built.content.width - 30, body, note);
        // Each detail line takes 14 px, plus 16 px of card padding. Example: three wrapped lines
        // give 58. An empty note gets height 0 whatever wrapText returned.
        detailsHeight = note.isEmpty() ? 0 : detailLines.size() * 14 + 16;
        valueOffset = Math.max(34, Math.min(86, built.content.width * 35 / 100));

        statRows = new ArrayList(entries.size());
        contentHeight = detailsHeight + 14;
        guideBlocks = new ArrayList(guides.size());

        for (GuideEntry entry : (List<GuideEntry>) guides) {
            GuideBlock block = new GuideBlock(entry, caption, small, built.content.width - 19);
            guideBlocks.add(block);
            contentHeight = contentHeight + block.height + 4;
        }

        // These 20 px match the "Combat stats" heading, which paintLayout draws only when both
        // lists are non-empty.
        if (!guideBlocks.isEmpty() && !entries.isEmpty()) {
            contentHeight += 20;
        }

        for (Object entryObj : entries) {
            StringPair entry = (StringPair) entryObj;
            // Keys wrap within valueOffset - 4 in the caption font. Values wrap within the
            // remaining width minus 30 in the body font. The row height read back from ListPair is
            // what both contentHeight and paintLayout advance by.
            ArrayList key = wrapText(valueOffset - 4, caption, stripMarkup(entry.key));
            ArrayList value = wrapText(built.content.width - valueOffset - 30, body, stripMarkup(entry.value));
            ListPair row = new ListPair(key, value);
            statRows.add(row);
            contentHeight += row.height;
        }

        // Example: contentHeight 500 in a content rect 320 px tall gives maxScroll 180. A smaller
        // window can lower maxScroll, so the current offset is clamped again.
        maxScroll = Math.max(0, contentHeight - built.content.height);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    /**
     * Draws one frame in a fixed order: backdrop, header with icon and text, close button, preview
     * panel with the model or a status line, zoom and reset buttons, hint, the details list
     * clipped to the content rect, and finally the scrollbar. x and y are the pointer position,
     * used only to choose the hovered button. Later draws overlap earlier ones, so changing the
     * order changes what shows on top.
     */
    public final void paintLayout(Layout built, int x, int y, Font caption, Font body, Font small) {
        Rect metricsRect = built.previewPanel;
        int headerLabelY = metricsRect.y - 6;
        int iconSize = 26;
        int iconX = built.header.x + 15;
        int iconY = DeviceKeyUtil.scaleOffset(headerLabelY - built.header.y, iconSize, 2, built.header.y);

        SoftwareCanvas.fillRectAlpha(0, 0, built.width, built.height, darkTheme ? 527371 : 854293, 170);
        SoftwareCanvas.fillRectAlpha(
            built.header.x - 3,
            built.header.y - 2,
            built.header.width + 6,
            built.header.height + 7,
            darkTheme ? 329221 : 525835,
            darkTheme ? 185 : 155
        );

        if (darkTheme) {
            drawFrame(6509629, 1120797, built.header);
            JournalLayout.atlasFrameSprite.draw(
                built.header.x,
                built.header.y,
                built.header.width,
                built.header.height
            );

            fillRect(built.header.x + 6, headerLabelY, built.header.width - 12, 1, 6509629);
            WidgetFactory.atlasPortraitSprite.draw(
                iconX,
                iconY,
                iconSize,
                iconSize
            );
            IconSet.journalIcon.drawFitCentered(
                built.header.x + 19,
                iconY + 4,
                18.0F,
                18.0F
            );
        } else {
            fillGradient(
                built.header,
                3351871,
                4731478,
                3614788,
                2628915
            );

            drawInset(10123087, built.header);
            int innerWidth = Math.max(0, built.header.width - 4);
            int innerHeight = Math.max(0, built.header.height - 4);
            fillRect(built.header.x + 2, built.header.y + 2, innerWidth, 1, 7034236);
            fillRect(built.header.x + 2, built.header.y + 2 + innerHeight - 1, innerWidth, 1, 7034236);
            fillRect(built.header.x + 2, built.header.y + 3, 1, innerHeight - 2, 7034236);
            fillRect(built.header.x + 2 + innerWidth - 1, built.header.y + 3, 1, innerHeight - 2, 7034236);
            fillRect(built.header.x + 6, built.header.y + 1, built.header.width - 12, 1, 13016416);
            int glossWidth = Math.max(0, built.header.width - 6);
            int glossHeight = Math.max(0, headerLabelY - built.header.y - 3);
            if (glossWidth > 0 && glossHeight > 0) {
                TerrainAtlas.enqueueCommand(
                    new GradientRect(
                        built.header.x + 3,
                        built.header.y + 3,
                        glossWidth,
                        glossHeight,
                        -13557190,
                        -11519906,
                        -12702898,
                        -13622981
                    )
                );
            }
            fillRect(built.header.x + 6, headerLabelY, built.header.width - 12, 1, 7755396);

            fillRect(iconX, iconY, iconSize, iconSize, 10057557);
            fillRect(iconX + 1, iconY + 1, iconSize - 2, iconSize - 2, 2760757);
            fillRect(iconX + 8, iconY + 6, 8, 1, 13938279);
            fillRect(iconX + 7, iconY + 7, 1, 8, 13938279);
            fillRect(iconX + 16, iconY + 7, 1, 8, 13938279);
            fillRect(iconX + 8, iconY + 15, 8, 1, 13938279);
            fillRect(iconX + 16, iconY + 16, 2, 2, 13938279);
            fillRect(iconX + 18, iconY + 18, 2, 2, 13938279);
        }

        int textX = iconX + iconSize + 10;
        int titleBaseline = (built.header.y + headerLabelY) / 2;
        int titleTextColor = darkTheme ? 16108935 : 13938279;
        caption.drawText(
            titleTextColor,
            titleBaseline - 4,
            textX,
            this.caption,
            false
        );
        small.drawText(
            themeColor(),
            titleBaseline + 13,
            textX,
            subtitle,
            false
        );

        // On touch input no button is shown as hovered
        int hoveredMode = built.touchInput ? 1 : Layout.hitTest(built, x, y);
        drawButton(built.closeButton, 8, hoveredMode, true);
        int crossX = built.closeButton.x + built.closeButton.width / 2;
        int crossY = built.closeButton.y + built.closeButton.height / 2;
        // The cross is two diagonals of 2x2 squares, stepping from -4 to 4 around the button's
        // centre.
        for (int i = -4; i <= 4; i++) {
            fillRect(crossX + i, crossY + i, 2, 2, themeColor());
            fillRect(crossX + i, crossY - i, 2, 2, themeColor());
        }

        drawFrame(darkTheme ? 6509629 : 5850473, darkTheme ? 1911082 : 2760755, metricsRect);
        int metricsTextY = metricsRect.y + 18;
        int metricsTextX = metricsRect.x + 11;
        small.drawText(
            themeColor(),
            metricsTextY,
            metricsTextX,
            "3D preview",
            false
        );
        if (model != null) {
            // Zoom is shown as a rounded percentage. Example: 1.18 reads 118%.
            String zoomText = Math.round(zoom * 100.0F) + "%";
            caption.drawText(
                darkTheme ? 16108935 : 13938279,
                metricsTextY,
                metricsRect.right() - caption.textWidth(zoomText) - 11,
                zoomText,
                false
            );
        }

        Rect modelRect = built.modelArea;
        int modelHeight = modelRect.height;
        if (modelHeight > 0) {
            if (darkTheme) {
                int modelAreaLeft = modelRect.x;
                int modelAreaTop = modelRect.y;
                int modelAreaWidth = modelRect.width;
                fillRect(modelAreaLeft, modelAreaTop, modelAreaWidth, modelHeight, 3491403);
                IconSet.previewArt.draw(modelAreaLeft, modelAreaTop, modelAreaWidth, modelHeight);
            } else {
                fillGradient(
                    modelRect,
                    1774885,
                    3351873,
                    3154236,
                    1511966
                );

                drawInset(4666703, modelRect);
                int center = modelRect.y + modelHeight / 2;
                int floorY = modelRect.bottom() - Math.max(9, modelHeight / 10);
                int axisColor = 8086860;
                fillRect(modelRect.x + 6, center, 7, 1, axisColor);
                fillRect(modelRect.right() - 13, center, 7, 1, axisColor);
                int axisX = modelRect.x + modelRect.width / 2;
                fillRect(axisX, modelRect.y + 6, 1, 7, axisColor);

                int shadowWidth = Math.min(140, modelRect.width / 2);
                int shadowBoxWidth = Math.max(0, shadowWidth);
                int shadowBoxHeight = Math.max(0, 2);
                if (shadowBoxWidth > 0 && shadowBoxHeight > 0) {
                    TerrainAtlas.enqueueCommand(
                        new GradientRect(
                            axisX - shadowWidth / 2,
                            floorY,
                            shadowBoxWidth,
                            shadowBoxHeight,
                            -12438969,
                            -9217196,
                            -9217196,
                            -12438969
                        )
                    );
                }

                fillRect(
                    axisX - shadowWidth / 3,
                    floorY + 3,
                    shadowWidth * 2 / 3,
                    1,
                    5126993
                );
            }

            TerrainMeshBounds currentModel = model;
            if (currentModel != null) {
                int modelDrawX = modelRect.x + 2;
                int modelDrawY = modelRect.y + 2;
                int modelDrawWidth = modelRect.width - 4;
                int modelDrawHeight = modelRect.height - 4;
                int renderYaw = yaw;
                int renderPitch = pitch;
                float rawZoom = zoom;
                float tilt = darkTheme ? 0.62F : 0.0F;
                if (modelDrawWidth > 0 && modelDrawHeight > 0) {
                    float radius = currentModel.radius;
                    if (Float.isFinite(radius) && radius > 0.0F) {
                        // The model's radius is scaled to 43% of the smaller draw side, times
                        // zoom. Example: a 200 by 150 area, zoom 1 and radius 50 give 150 * 0.43 /
                        // 50 = 1.29.
                        float paddingScale = Math.min(modelDrawWidth, modelDrawHeight) * 0.43F;
                        // A NaN, infinite or zero zoom falls back to 1, and a negative zoom uses
                        // its magnitude.
                        float safeZoom = Float.isFinite(rawZoom) && rawZoom != 0.0F
                            ? Math.abs(rawZoom)
                            : 1.0F;
                        float scale = safeZoom * paddingScale / radius;
                        GameRenderShader shared = ListEntry.shader;
                        currentModel.render(
                            modelDrawX,
                            modelDrawY,
                            modelDrawWidth,
                            modelDrawHeight,
                            renderYaw,
                            renderPitch,
                            scale,
                            tilt
                        );
                    }
                }
            } else {
                String loadMsg = modelSupplier == null ? "Preview unavailable" : "Loading model...";
                caption.drawCentered(
                    darkTheme ? 12897474 : 13088209,
                    modelRect.y + modelHeight / 2 + 4,
                    modelRect.x + modelRect.width / 2,
                    ellipsize(modelRect.width - 12, caption, loadMsg)
                );
            }
        }

        // The zoom-out and zoom-in buttons disable at setZoom's limits, and all three view buttons
        // need a model.
        boolean zoomOutEnabled = model != null && zoom > 0.65F;
        drawButton(built.zoomOutButton, 5, hoveredMode, zoomOutEnabled);
        drawButton(built.resetButton, 6, hoveredMode, model != null);
        boolean zoomInEnabled = model != null && zoom < 2.55F;
        drawButton(built.zoomInButton, 7, hoveredMode, zoomInEnabled);

        drawChevron(
            built.zoomOutButton,
            false,
            model != null && zoom > 0.65F
        );

        drawChevron(
            built.zoomInButton,
            true,
            model != null && zoom < 2.55F
        );

        Rect resetButtonRect = built.resetButton;
        // Below 72 px of width the shorter label is used. If even that label is wider than the
        // button minus 6 px, the branch below draws an icon instead.
        String resetButtonText =
            resetButtonRect.width < 72 ? "Reset" : "Reset view";

        if (small.textWidth(resetButtonText) <= resetButtonRect.width - 6) {
            int resetColor = model == null
                ? (darkTheme ? 12897474 : 13088209)
                : themeColor();

            small.drawCentered(
                resetColor,
                resetButtonRect.y + resetButtonRect.height / 2 + 4,
                resetButtonRect.x + resetButtonRect.width / 2,
                resetButtonText
            );
        } else {
            // Too narrow for text: draw a circular-arrow icon instead
            boolean resetEnabled = model != null;
            int resetCenterX =
                resetButtonRect.x + resetButtonRect.width / 2;
            int resetCenterY =
                resetButtonRect.y + resetButtonRect.height / 2;
            int resetIconColor = resetEnabled
                ? themeColor()
                : darkTheme ? 8227974 : 9337239;

            fillRect(
                resetCenterX - 1,
                resetCenterY - 5,
                5,
                2,
                resetIconColor
            );

            fillRect(
                resetCenterX + 3,
                resetCenterY - 3,
                2,
                6,
                resetIconColor
            );

            fillRect(
                resetCenterX - 3,
                resetCenterY + 3,
                7,
                2,
                resetIconColor
            );

            fillRect(
                resetCenterX - 4,
                resetCenterY,
                2,
                3,
                resetIconColor
            );

            fillRect(
                resetCenterX - 5,
                resetCenterY - 5,
                2,
                5,
                resetIconColor
            );

            fillRect(
                resetCenterX - 5,
                resetCenterY - 2,
                5,
                2,
                resetIconColor
            );
        }

        // The hint appears only when a model exists and there are at least 22 px between the reset
        // button and the bottom of the preview panel. The wording names pinch or scroll according
        // to touchInput. If the text is wider than the panel minus 10 px, it falls back to the
        // short form.
        if (metricsRect.bottom() - resetButtonRect.bottom() >= 22 && model != null) {
            String hintText = built.touchInput
                ? "Drag to rotate  /  Pinch to zoom"
                : "Drag to rotate  /  Scroll to zoom";

            int hintColor =
                darkTheme ? 12897474 : 13088209;

            if (caption.textWidth(hintText)
                > metricsRect.width - 10) {
                hintText = "Drag to rotate";
            }

            caption.drawCentered(
                hintColor,
                metricsRect.bottom() - 8,
                metricsRect.width / 2 + metricsRect.x,
                hintText
            );
        }

        drawFrame(
            darkTheme ? 6509629 : 5850473,
            darkTheme ? 1911082 : 2760755,
            built.detailsPanel
        );

        int headingX =
            built.detailsPanel.x + 11;
        int headingY =
            built.detailsPanel.y + 18;
        int headingText =
            themeColor();

        // The heading reads "Combat guide" whenever any guides were supplied, and "Details"
        // otherwise.
        String panelLabel =
            guides.isEmpty()
                ? "Details"
                : "Combat guide";

        small.drawText(
            headingText,
            headingY,
            headingX,
            panelLabel,
            false
        );

        int separatorX =
            built.detailsPanel.x + 1;
        int separatorY =
            built.detailsPanel.y + 28;
        int separatorWidth =
            built.detailsPanel.width - 2;
        int separatorColor =
            darkTheme
                ? 6509629
                : 5258336;

        fillRect(
            separatorX,
            separatorY,
            separatorWidth,
            1,
            separatorColor
        );

        int oldLeft =
            SoftwareCanvas.clipLeft;
        int oldTop =
            SoftwareCanvas.clipTop;
        int oldRight =
            SoftwareCanvas.clipRight;
        int oldBottom =
            SoftwareCanvas.clipBottom;

        Rect scrollable =
            built.content;

        // Clipping to the content rect cuts partly scrolled rows off at its edges. The clip saved
        // above is restored in the finally block.
        SoftwareCanvas.setClip(
            scrollable.bottom(),
            scrollable.x,
            scrollable.right(),
            scrollable.y
        );

        try {
            // Content starts 7 px below the rect's top and is moved up by scrollOffset. Example:
            // an offset of 40 puts the first card 33 px above the top, where the clip hides it.
            int currentY =
                scrollable.y
                    + (7
                    - scrollOffset);

            int listX =
                scrollable.x
                    + 8;

            int rowWidth =
                scrollable.width
                    - 19;

            if (detailsHeight > 0) {
                int cardWidth =
                    Math.max(
                        0,
                        rowWidth
                    );

                int cardHeight =
                    Math.max(
                        0,
                        detailsHeight
                    );

                fillRect(
                    listX,
                    currentY,
                    cardWidth,
                    cardHeight,
                    4731982
                );

                fillRect(
                    listX + 1,
                    currentY + 1,
                    cardWidth - 2,
                    cardHeight - 2,
                    3286077
                );

                fillRect(
                    listX + 1,
                    currentY + 1,
                    2,
                    detailsHeight - 2,
                    10716760
                );

                drawLines(
                    body,
                    16049350,
                    detailLines,
                    listX + 10,
                    currentY + 17
                );

                // Moves down past the card, with a 5 px gap before the next item.
                currentY =
                    currentY
                        + cardHeight
                        + 5;
            }

            for (Object blockObj : guideBlocks) {
                GuideBlock guideBlock = (GuideBlock) blockObj;
                // Only draw blocks that intersect the visible area
                if (currentY + guideBlock.height > scrollable.y
                    && currentY < scrollable.bottom()) {
                    drawGuideBlock(
                        guideBlock,
                        listX,
                        currentY,
                        rowWidth,
                        caption,
                        small
                    );
                }

                // currentY advances for every block, whether drawn or skipped, so the positions of
                // later items stay correct.
                currentY =
                    currentY
                        + guideBlock.height
                        + 4;
            }

            if (!guideBlocks.isEmpty()
                && !statRows.isEmpty()) {
                caption.drawText(
                    darkTheme
                        ? 16108935
                        : 13938279,
                    currentY + 13,
                    listX + 7,
                    "Combat stats",
                    false
                );

                currentY =
                    currentY
                        + 20;
            }

            // Rows outside the visible area are skipped, but currentY still advances to each row's
            // bottom.
            for (
                int rowIndex = 0;
                rowIndex < statRows.size();
                rowIndex++
            ) {
                ListPair rowData =
                    (ListPair) statRows.get(
                        rowIndex
                    );

                int rowHeight =
                    rowData.height;
                int rowBottom =
                    currentY
                        + rowHeight;

                if (rowBottom > scrollable.y
                    && currentY < scrollable.bottom()) {
                    // Alternate rows use one of two shades per theme, chosen by whether the index
                    // is even or odd.
                    int rowColor =
                        rowIndex % 2 == 0
                            ? darkTheme
                            ? 2372149
                            : 3286333
                            : darkTheme
                            ? 1845292
                            : 3023415;

                    fillRect(
                        listX,
                        currentY,
                        rowWidth,
                        rowHeight - 1,
                        rowColor
                    );

                    int labelColor =
                        darkTheme
                            ? 12897474
                            : 13088209;

                    // The text baseline sits 16 px into the row. currentY is set to rowBottom
                    // afterward, so this shift does not accumulate across rows.
                    currentY += 16;

                    drawLines(
                        caption,
                        labelColor,
                        rowData.keyLines,
                        listX + 7,
                        currentY
                    );

                    drawLines(
                        body,
                        themeColor(),
                        rowData.valueLines,
                        listX + 7 + valueOffset,
                        currentY
                    );
                }

                currentY =
                    rowBottom;
            }
        } finally {
            SoftwareCanvas.setClip(
                oldBottom,
                oldLeft,
                oldRight,
                oldTop
            );
        }

        // The thumb's height is the visible fraction of the track, with a 12 px minimum. It moves
        // along the track in proportion to scrollOffset over maxScroll. Example: a 300 px rect
        // gives a 292 px track; with contentHeight 600 the thumb is 146 px, and at offset 150 of
        // 300 it sits 73 px below the track's top. The maxScroll > 0 check also keeps the division
        // from dividing by zero.
        if (maxScroll > 0) {
            int trackHeight =
                scrollable.height - 8;
            int thumbHeight =
                Math.max(
                    12,
                    scrollable.height * trackHeight / contentHeight
                );

            int thumbY =
                scrollable.y
                    + 4
                    + (trackHeight - thumbHeight)
                    * scrollOffset
                    / maxScroll;

            fillRect(
                scrollable.right() - 6,
                scrollable.y + 4,
                3,
                trackHeight,
                darkTheme
                    ? 3491403
                    : 4797779
            );

            fillRect(
                scrollable.right() - 6,
                thumbY,
                3,
                thumbHeight,
                darkTheme
                    ? 9925447
                    : 11834979
            );
        }
    }

    /**
     * Splits the text on newlines, and the -1 limit keeps empty segments. Each segment is trimmed
     * and wrapped by the font, and widths under 1 are raised to 1. Example: "a\n\nb" yields three
     * segments, the middle one empty.
     */
    public static ArrayList wrapText(int maxWidth, Font font, String text) {
        ArrayList out = new ArrayList();
        String[] parts = text.split("\\n", -1);

        for (String part : parts) {
            out.addAll(font.wrap(part.trim(), Math.max(1, maxWidth)));
        }

        return out;
    }

    /**
     * Returns the text unchanged if it fits, and an empty string if even "..." does not fit.
     * Otherwise it drops one character at a time from the end until the prefix plus "..." fits. At
     * length 0 it returns "..." alone, which is already known to fit.
     */
    public static String ellipsize(int maxWidth, Font font, String text) {
        if (font.textWidth(text) <= maxWidth) {
            return text;
        }

        if (font.textWidth("...") > maxWidth) {
            return "";
        }

        int len = text.length();
        while (len > 0 && font.textWidth(text.substring(0, len) + "...") > maxWidth) {
            len--;
        }

        return text.substring(0, len) + "...";
    }

    /**
     * Turns <br> and literal backslash-n sequences into newlines. It then removes angle-bracket
     * tags and @ codes of three letters or digits, collapses runs of spaces, tabs and carriage
     * returns to one space, and trims; null becomes empty. Newlines survive so that wrapText can
     * split on them. Example: "<b>Big</b>  rat<br>lvl 3" becomes "Big rat", a newline, and "lvl
     * 3".
     */
    public static String stripMarkup(String value) {
        return value != null
            ? value
                .replace("<br>", "\n")
                .replace("\\n", "\n")
                .replaceAll("<[^>]*>|@[a-zA-Z0-9]{3}@", "")
                .replaceAll("[ \\t\\r]+", " ")
                .trim()
            : "";
    }

    /**
     * Makes a 1 px border by filling the whole rect with the border colour, then filling the inset
     * interior with the fill colour.
     */
    public static void drawFrame(int borderColour, int fillColour, Rect r) {
        fillRect(r.x, r.y, r.width, r.height, borderColour);
        fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, fillColour);
    }

    /**
     * Outlines the rect with 1 px lines without filling it. The side lines skip the corner pixels
     * that the top and bottom lines already cover.
     */
    public static void drawInset(int colour, Rect r) {
        fillRect(r.x, r.y, r.width, 1, colour);
        fillRect(r.x, r.bottom() - 1, r.width, 1, colour);
        fillRect(r.x, r.y + 1, 1, r.height - 2, colour);
        fillRect(r.right() - 1, r.y + 1, 1, r.height - 2, colour);
    }

    /**
     * Does nothing for a rect with no width or no height.
     */
    public static void fillGradient(Rect r, int topLeftRgb, int topRightRgb, int bottomLeftRgb, int bottomRightRgb) {
        if (r.width <= 0 || r.height <= 0) {
            return;
        }

        TerrainAtlas.enqueueCommand(
            new GradientRect(
                r.x,
                r.y,
                r.width,
                r.height,
                -16777216 | topLeftRgb,
                -16777216 | topRightRgb,
                -16777216 | bottomLeftRgb,
                -16777216 | bottomRightRgb
            )
        );
    }

    public static void drawLines(Font font, int colour, ArrayList lines, int x, int y) {
        ArrayList list = lines;
        int i = 0;
        int size = list.size();
        int yy = y;

        while (i < size) {
            Object o = list.get(i);
            String line = (String) o;
            font.drawText(colour, yy, x, line, false);
            yy += 14;
            i++;
        }
    }

    /**
     * Paints a bordered card. When the block has an icon, a framed 22 px box at offset 7,7 holds
     * it, fitted to 16 px. Heading lines start 16 px down at block.textOffset, and body lines
     * start after 14 px for each heading line.
     */
    public final void drawGuideBlock(GuideBlock block, int x, int y, int width, Font caption, Font body) {
        int blockWidth = Math.max(0, width);
        int blockHeight = Math.max(0, block.height);
        fillRect(x, y, blockWidth, blockHeight, 3490889);
        fillRect(x + 1, y + 1, blockWidth - 2, blockHeight - 2, 2372149);

        if (block.icon != null) {
            int iconX = x + 6 + 1;
            int iconY = y + 6 + 1;
            int iconBoxSize = Math.max(0, 22);
            fillRect(iconX, iconY, iconBoxSize, iconBoxSize, 6509629);
            fillRect(iconX + 1, iconY + 1, iconBoxSize - 2, iconBoxSize - 2, 1911082);
            block.icon.drawFitCentered(iconX + 3, iconY + 3, 16.0F, 16.0F);
        }

        int headerColor = darkTheme ? 16108935 : 13938279;
        drawLines(body, headerColor, block.headingLines, x + block.textOffset, y + 10 + 6);
        drawLines(caption, themeColor(), block.bodyLines, x + block.textOffset, y + 10 + 6 + block.headingLines.size() * 14);
    }

    public final void drawButton(Rect r, int mode, int requestedMode, boolean enabled) {
        // A button is drawn active when it is enabled and its mode equals either the hovered mode
        // or activeMode. Disabled buttons never highlight and do not get the top highlight line.
        boolean active = enabled && (mode == requestedMode || mode == activeMode);
        drawFrame(
            darkTheme
                ? (active ? 16108935 : 6509629)
                : (active ? 13938279 : enabled ? 7888771 : 5061208),
            darkTheme
                ? (active ? 4347473 : enabled ? 2701885 : 1911082)
                : (active ? 5587028 : enabled ? 3746628 : 2957879),
            r
        );

        if (enabled) {
            fillRect(
                r.x + 2,
                r.y + 2,
                r.width - 4,
                1,
                darkTheme
                    ? (active ? 9139797 : 3491403)
                    : (active ? 8875368 : 5324893)
            );
        }
    }

    /**
     * Draws a horizontal bar as a minus sign. When open is true, a vertical bar through the centre
     * turns it into a plus.
     */
    public final void drawChevron(Rect r, boolean open, boolean enabled) {
        int centerX = r.x + r.width / 2;
        int centerY = r.y + r.height / 2;
        int colour = enabled
            ? themeColor()
            : darkTheme
            ? 8227974
            : 9337239;

        fillRect(centerX - 5, centerY, 11, 2, colour);
        if (open) {
            fillRect(centerX, centerY - 4, 2, 10, colour);
        }
    }

    public final int themeColor() {
        return darkTheme ? 16773847 : 16049350;
    }

    public static void fillRect(int x, int y, int width, int height, int colour) {
        SoftwareCanvas.fillRectAlpha(x, y, width, height, colour, 255);
    }
}
