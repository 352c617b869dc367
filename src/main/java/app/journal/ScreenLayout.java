/*
 * Computes on-screen rectangles for numbered controls from the screen size and a large set of mode
 * values and flags, and answers hit tests against them. The constructor copies its inputs into
 * final fields. It then picks exactly one layout branch, checked in order: layoutMode 4,
 * panelFlags bit 1, the compact subMode 8 panel, then screenId. That branch writes rectangles
 * through setSlot, placeRow or placeGrid. Branches that do not return early finish with
 * computeBounds, which derives the surrounding panel from every placed slot. getSlotAt and
 * containsSlot read the same slots, and matchesPointer and matchesState let a caller test whether
 * a stored layout still fits new pointer and item state.
 */
package app.journal;

import app.base.DeviceKeyUtil;
import app.base.StringUtil;
import app.model.ItemState;
import app.model.MaritimeCodec;
import app.model.PointerState;
import app.ui.DialogLayout;

/**
 * A slot whose width is zero counts as unplaced everywhere in the class, so a fresh instance
 * starts with every control hidden. Only slots, bounds and the two paging fields change after the
 * constructor returns.
 */
public final class ScreenLayout {
   /**
    * Zero-based page shown by a tabbed grid; only placeGrid assigns it, so non-tabbed layouts keep
    * 0.
    */
   public int pageIndex;
   /**
    * Stays 1 unless placeGrid runs in a tabbed screen and finds more items than fit on one page.
    */
   public int pageCount = 1;
   // Each slot holds x, y, width and height of one control, indexed by control id.
   public final int[][] slots = new int[153][4];
   // Area enclosing all placed slots plus a margin: x, y, width, height.
   public final int[] bounds = new int[4];
   public final int width;
   public final int height;
   public final int category;
   public final int layoutMode;
   public final int subMode;
   public final int screenId;
   public final boolean hasDetails;
   public final boolean showBack;
   public final boolean compact;
   public final int mailState;
   public final int variant;
   public final int flags;
   public final int pageLimit;
   public final int unitCount;
   public final boolean compactPanel;
   public final boolean secondary;
   public final boolean hasToolbar;
   public final boolean hasTarget;
   public final boolean hasStatus;
   public final boolean hasMap;
   public final boolean hasAlt;
   public final int panelFlags;
   public final int gridFlags;
   public final boolean hasSplit;
   public final int loreMask;
   public final int loreDetail;
   public final boolean mapAlternate;
   public final int statusFlags;
   public final int phase;
   public final int ringMode;
   public final boolean listMode;
   public final int targetMask;
   public final boolean hasFooter;
   public final boolean hasExtraAction;
   /**
    * Read as the number of list rows by screen 16 and by getEntryListTop, so it must be non-null
    * whenever either of those uses it.
    */
   public final int[] entries;
   /**
    * -1 when no selection was passed; its lowest bit picks between the two layouts of screens 19
    * and 20.
    */
   public final int selectedId;
   /**
    * These three copy pointer fields with the same null defaults that matchesPointer uses, so a
    * later null pointer compares equal to a layout built from null.
    */
   public final int selectedIndex;
   public final int selectedCount;
   public final int selectedFlags;
   /**
    * Kept by reference; matchesState compares its fields rather than relying on identity alone.
    */
   public final ItemState state;
   public final int targetIndex;
   public final boolean hasPrompt;
   public final boolean hasOverlay;
   public final boolean showList;
   /**
    * Copied once here, so a later change to GameClient.rightToLeft has no effect until a new
    * layout is built.
    */
   public final boolean isRtl;
   /**
    * Capped both absolutely and as a share of width: a 500 px world-map screen gets min(222,
    * 38*500/100) = 190, and an ordinary one gets min(156, 160) = 156.
    */
   public final int leftPanelWidth;
   /**
    * Centred strip of at most 648 px, leaving at least 12 px on each side.
    */
   public final int contentWidth;
   public final int contentTop;
   public final int contentX;
   /**
    * Width of each of the three equal cells in the strip at contentTop; with contentWidth 648 each
    * cell is (648-70)/3 = 192.
    */
   public final int slotWidth;

   public ScreenLayout(
      int width,
      int height,
      int category,
      int layoutMode,
      int subMode,
      int screenId,
      boolean hasDetails,
      boolean showBack,
      boolean compact,
      int unitCount,
      boolean compactPanel,
      boolean secondary,
      boolean hasToolbar,
      DialogLayout dialog,
      boolean hasStatus,
      boolean hasMap,
      boolean hasAlt,
      int panelFlags,
      int gridFlags,
      boolean hasSplit,
      boolean listMode,
      int targetMask,
      boolean hasFooter,
      boolean hasExtraAction,
      int[] entries,
      PointerState pointer,
      ItemState state,
      ItemState selection,
      int loreMask,
      int loreDetail,
      boolean mapAlternate,
      int statusFlags,
      int phase,
      int ringMode,
      boolean hasPrompt,
      boolean hasOverlay,
      int mailState,
      boolean showList,
      int variant,
      int flags,
      int pageLimit
   ) {
      this.width = width;
      this.height = height;
      this.category = category;
      this.layoutMode = layoutMode;
      this.subMode = subMode;
      this.screenId = screenId;
      this.hasDetails = hasDetails;
      this.showBack = showBack;
      this.compact = compact;
      this.mailState = mailState;
      this.variant = variant;
      this.flags = flags;
      this.pageLimit = pageLimit;
      this.unitCount = unitCount;
      this.compactPanel = compactPanel;
      this.secondary = secondary;
      this.hasToolbar = hasToolbar;
      // hasTarget is true exactly when a dialog was passed, and targetIndex reads the dialog's entry index
      // (its width field, which DialogLayout.getEntry also looks entries up by) only in that case.
      this.hasTarget = dialog != null;
      this.hasStatus = hasStatus;
      this.hasMap = hasMap;
      this.hasAlt = hasAlt;
      this.panelFlags = panelFlags;
      this.gridFlags = gridFlags;
      this.hasSplit = hasSplit;
      this.loreMask = loreMask;
      this.loreDetail = loreDetail;
      this.mapAlternate = mapAlternate;
      this.statusFlags = statusFlags;
      this.phase = phase;
      this.ringMode = ringMode;
      this.listMode = listMode;
      this.targetMask = targetMask;
      this.hasFooter = hasFooter;
      this.hasExtraAction = hasExtraAction;
      this.entries = entries;
      this.selectedId = selection == null ? -1 : selection.id;
      this.selectedIndex = pointer == null ? -1 : pointer.id;
      this.selectedCount = pointer == null ? 0 : pointer.count;
      this.selectedFlags = pointer == null ? 0 : pointer.flags;
      this.state = state;
      this.targetIndex = this.hasTarget ? dialog.width : -1;
      this.hasPrompt = hasPrompt;
      this.hasOverlay = hasOverlay;
      this.showList = showList;
      // The right-to-left flag mirrors side panels, footers and centring in the methods below.
      this.isRtl = GameClient.rightToLeft;
      // Both tests require layoutMode 0, so in other modes the wider left panel and the world-map
      // ids never apply.
      boolean worldMap = layoutMode == 0 && subMode == 1;
      boolean crewMode = layoutMode == 0 && MaritimeCodec.isCrewRole(subMode);
      this.leftPanelWidth = Math.min(
         worldMap || crewMode ? 222 : 156, (worldMap || crewMode ? 38 : 32) * width / 100
      );
      // 12 px margin on each side, shared by several branches below.
      int innerWidth = width - 24;
      this.contentWidth = Math.min(648, innerWidth);
      this.contentTop = height - 42;
      this.contentX = (width - this.contentWidth) / 2;
      this.slotWidth = (this.contentWidth - 70) / 3;
      // This branch and the next two return before computeBounds, so bounds stays all zeros for
      // those layouts.
      if (layoutMode == 4) {
         int rowWidth = Math.min(560, innerWidth);
         int startX = (width - rowWidth) / 2;
         int y = height - 54;
         // Each id is 0 when its flag is clear; placeRow skips zeros, so the remaining buttons
         // share the 560 px row between them.
         int firstId = (gridFlags & 64) != 0 ? 71 : 0;
         int secondId = (gridFlags & 32) != 0 ? 73 : (gridFlags & 512) != 0 ? 76 : 0;
         int thirdId = (gridFlags & 8) != 0 ? 74 : (gridFlags & 16) != 0 ? 75 : 0;
         this.placeRow(startX, rowWidth, y, 44, 2, firstId, secondId, thirdId);
         return;
      }

      // Bit 1 of panelFlags overrides every screenId branch below; the third cell is chosen by bit
      // 16 of the pointer flags captured above.
      if ((panelFlags & 1) != 0) {
         int rowWidth = Math.min(470, innerWidth);
         this.placeRow(
            (width - rowWidth) / 2,
            rowWidth,
            height - 54,
            44,
            (panelFlags & 4) != 0 ? 66 : 0,
            (panelFlags & 8) != 0 ? 67 : 0,
            (this.selectedFlags & 16) != 0 ? 114 : 0
         );
         return;
      }

      // With secondary set nothing is placed, so this layout has no hit targets at all.
      if (compactPanel && subMode == 8) {
         if (!secondary) {
            // Three buttons with two 8 px gaps, centred; at width 400 buttonWidth is min(124, 122)
            // = 122 and startX is (400-366-16)/2 = 9.
            int buttonWidth = Math.min(124, (width - 32) / 3);
            int startX = (width - buttonWidth * 3 - 16) / 2;
            int footerY = height - 54;
            this.setSlot(37, startX, footerY, buttonWidth, 40);
            this.setSlot(39, startX + buttonWidth + 8, footerY, buttonWidth, 40);
            // Slot 38 takes column index 2 and slot 39 the middle column, so the visual order
            // differs from the id order.
            this.setSlot(38, DeviceKeyUtil.gridOffset(8, buttonWidth, 2, startX), footerY, buttonWidth, 40);
         }
         return;
      }

      if (screenId == 4) {
         // Expanded mode uses the clamped centerX and a taller button; otherwise the 144 px slot
         // is centred exactly.
         this.setSlot(16, showList ? this.centerX(144) : width / 2 - 72, 12, 144, showList ? 48 : 40);
         return;
      }

      if (screenId == 0) {
         // Up to three stacked slots; each one that is present pushes the next down by rowHeight +
         // 6, so absent entries leave no gap.
         if (layoutMode == 2) {
            int mailX = showList ? this.centerX(116) : 16;
            int mailY = showList ? 12 : 68;
            int rowHeight = showList ? 48 : 42;
            if (mailState != 0) {
               this.setSlot(15, mailX, mailY, 116, rowHeight);
               mailY += rowHeight + 6;
            }

            if ((gridFlags & 2) != 0) {
               this.setSlot(72, mailX, mailY, 116, rowHeight);
               mailY += rowHeight + 6;
            }

            if ((flags & 32) != 0) {
               this.setSlot(20, mailX, mailY, 116, rowHeight);
            }
         } else if (showList) {
            this.layoutMain();
         } else {
            this.layoutSideButtons();
         }
         return;
      }

      // Metrics shared by all remaining screens: a centred column of at most 340 px, with spacing
      // equal to button height plus a 5 px gap.
      int availableWidth = width - 32;
      int menuWidth = Math.min(340, availableWidth);
      int x = (width - menuWidth) / 2;
      int buttonHeight = showList ? 44 : 38;
      int spacing = buttonHeight + 5;
      if (screenId == 1) {
         int startY = (height - spacing * 3) / 2;
         // The first row is split in two with a 6 px gap; the right half takes menuWidth -
         // halfWidth - 6, so an odd leftover pixel goes to it (menuWidth 339 gives 166 and 167).
         int halfWidth = (menuWidth - 6) / 2;
         this.setSlot(17, x, startY, halfWidth, buttonHeight);
         this.setSlot(18, x + halfWidth + 6, startY, menuWidth - halfWidth - 6, buttonHeight);
         this.setSlot(19, x, startY + spacing, menuWidth, buttonHeight);
         this.setSlot(23, x, startY + spacing * 2, menuWidth, buttonHeight);
      } else if (screenId == 22) {
         boolean mainMode = layoutMode == 0;
         boolean reserveExpansion = (flags & 128) != 0;
         // Unused positions are 0, and the loop below packs the non-zero ids in place; this works
         // because the write index never passes the read index.
         int[] ids = new int[]{
            worldMap ? 149 : 0,
            reserveExpansion ? 6 : 0,
            reserveExpansion ? 8 : 0,
            reserveExpansion ? 7 : 0,
            1,
            2,
            4,
            9,
            mainMode && this.hasMapLink() ? 18 : 0,
            mainMode && hasDetails ? 35 : 0,
            mainMode ? 31 : 0
         };
         int count = 0;

         // Pack the non-zero ids to the front of the array.
         for (int v : ids) {
            if (v != 0) {
               ids[count++] = v;
            }
         }

         // placeGrid reads only the first count entries, so the stale tail left by packing is
         // ignored.
         this.placeGrid(count, 2, 44, 52, ids);
      } else if (screenId == 23) {
         // Same width rule as a tabbed placeGrid, anchored to the right edge in right-to-left
         // layouts.
         int footerWidth = Math.min(this.width - 32, this.width >= 620 ? 384 : 320);
         int footerX = this.isRtl ? this.width - footerWidth - 16 : 16;
         int headerHeight = this.getHeaderHeight();
         this.placeFooter(headerHeight, footerX, footerWidth);
         // Slot 23 sits 132 px below the header, but never lower than the footer band at the
         // bottom of the screen.
         this.setSlot(23, footerX, Math.min(headerHeight + 132, height - 10 - this.getFooterHeight()), footerWidth, this.getFooterHeight());
      } else if (screenId == 2) {
         this.layoutMenuEntries(loreMask != 0);
      } else if (screenId == 3) {
         int firstId = listMode ? 84 : 17;
         int[] ids;
         // worldMap already implies layoutMode 0, so the third test covers only non-world-map main
         // screens.
         if (worldMap && variant == 7) {
            ids = new int[]{19, 22, 23};
         } else if (worldMap) {
            ids = new int[]{firstId, 18, 19, 22, 23};
         } else if (layoutMode == 0 && compact && variant != 7) {
            ids = new int[]{18, 22, 23};
         } else {
            ids = new int[]{22, 23};
         }

         // Centres the list vertically, then shifts it 10 px down.
         int startY = (height - ids.length * spacing) / 2 + 10;

         for (int i = 0; i < ids.length; i++) {
            this.setSlot(ids[i], x, i * spacing + startY, menuWidth, buttonHeight);
         }
      } else if (screenId == 5) {
         // One full-width button per unit with ids 17, 18, and so on; for unitCount 3 that is ids
         // 17 to 19, with slot 23 three spacings below the first.
         if (unitCount > 0) {
            int startY = (height - spacing * (unitCount + 1)) / 2;

            for (int i = 0; i < unitCount; i++) {
               this.setSlot(17 + i, x, startY + i * spacing, menuWidth, buttonHeight);
            }

            this.setSlot(23, x, startY + unitCount * spacing, menuWidth, buttonHeight);
         } else {
            // One full-width row, then the six ids in three rows of two (i % 2 picks the column, i
            // / 2 + 1 the row), then slot 23 on the fifth row.
            int halfWidth = (menuWidth - 6) / 2;
            int startY = (height - spacing * 5) / 2 + 9;
            this.setSlot(17, x, startY, menuWidth, buttonHeight);
            int[] ids = new int[]{18, 19, 20, 21, 26, 27};

            for (int i = 0; i < ids.length; i++) {
               this.setSlot(
                  ids[i],
                  DeviceKeyUtil.gridOffset(6, halfWidth, i % 2, x),
                  startY + (i / 2 + 1) * spacing,
                  halfWidth,
                  buttonHeight
               );
            }

            this.setSlot(23, x, startY + spacing * 4, menuWidth, buttonHeight);
         }
      } else if (screenId == 7 && unitCount > 0) {
         int[] ids = new int[]{17, 18, 19, 20, 21, 22, 26, 27, 28};
         // Three columns with two 4 px gaps; blockX centres the whole block, gaps included.
         int buttonWidth = (Math.min(360, availableWidth) - 8) / 3;
         int blockWidth = buttonWidth * 3;
         int blockX = (width - blockWidth - 8) / 2;
         int blockY = height / 2 - spacing;

         // The 3x3 grid is placed only with hasOverlay; slot 23 then drops three rows below
         // blockY, otherwise it takes the first row itself.
         for (int i = 0; hasOverlay && i < ids.length; i++) {
            this.setSlot(ids[i], DeviceKeyUtil.gridOffset(4, buttonWidth, i % 3, blockX), blockY + i / 3 * spacing, buttonWidth, buttonHeight);
         }

         this.setSlot(23, blockX, blockY + (hasOverlay ? 3 : 0) * spacing, blockWidth + 8, buttonHeight);
      } else if (screenId == 6 && hasDetails && layoutMode == 0) {
         int[] ids;
         if (subMode == 1) {
            ids = new int[]{17, 18, 19, 23};
         } else if (MaritimeCodec.isCrewRole(subMode)) {
            if (targetMask != 0) {
               ids = new int[]{17, 18, 91, 22, 21, 23};
            } else {
               ids = new int[]{17, 18, 22, 21, 23};
            }
         } else if (subMode == 0) {
            ids = new int[]{17, 18, 20, 23};
         } else {
            ids = new int[]{17, 18, 21, 23};
         }

         // Tall, non-expanded screens stack the ids vertically, starting no higher than y 96.
         if (!showList && height >= 400) {
            int startY = Math.max(96, (height - ids.length * spacing) / 2);

            for (int i = 0; i < ids.length; i++) {
               this.setSlot(ids[i], x, i * spacing + startY, menuWidth, buttonHeight);
            }
         } else {
            // ids.length - 1 leaves out the trailing 23, because placeGrid always places slot 23
            // itself after the grid.
            this.placeGrid(ids.length - 1, 2, buttonHeight, 71, ids);
         }
      } else if ((screenId == 13 || screenId == 14) && targetMask != 0) {
         boolean allTargets = screenId == 14;
         int panelWidth = Math.min(width - 36, 384);
         int halfWidth = (panelWidth - 6) / 2;
         int panelX = (width - panelWidth) / 2;
         // Screen 14 uses all six low bits regardless of targetMask; rows is the number of set
         // bits halved and rounded up.
         int mask = allTargets ? 63 : targetMask;
         int rows = (Integer.bitCount(mask) + 1) / 2;
         int startY = (height - (rows + 1) * 50) / 2 + 18;
         int baseId = allTargets ? 92 : 86;
         int index = 0;

         // One button per set bit, two per row.
         while (mask != 0) {
            // Each set bit selects id baseId plus its bit index; mask &= mask - 1 then clears the
            // lowest set bit. For mask 0b1010 with base 86 this gives ids 87 and 89 in one row,
            // with slot 23 50 px below.
            this.setSlot(
               baseId + Integer.numberOfTrailingZeros(mask), DeviceKeyUtil.gridOffset(6, halfWidth, index % 2, panelX), startY + index / 2 * 50, halfWidth, 44
            );
            mask &= mask - 1;
            index++;
         }

         this.setSlot(23, panelX, startY + rows * 50, panelWidth, 44);
      } else if (screenId == 15 && hasFooter) {
         // Without state, two full-width buttons sit just below the vertical centre.
         if (state == null) {
            int dialogWidth = Math.min(width - 40, 300);
            int dialogX = (width - dialogWidth) / 2;
            int midY = height / 2;
            this.setSlot(99, dialogX, midY + 14, dialogWidth, 44);
            this.setSlot(23, dialogX, midY + 64, dialogWidth, 44);
         } else {
            int dialogWidth = Math.min(width - 40, 348);
            int dialogX = (width - dialogWidth) / 2;
            int halfWidth = (dialogWidth - 8) / 2;
            // Capped at height - 143 so that the tallest variant, which ends 132 px below dialogY,
            // still leaves 11 px at the bottom.
            int dialogY = Math.min(height / 2 + 24, height - 143);
            // A non-zero count gives a 2x2 block plus a close row; zero count gives a single row
            // of two plus the close row.
            if (state.count != 0) {
               this.setSlot(120, dialogX, dialogY, halfWidth, 40);
               int rightX = dialogX + halfWidth + 8;
               this.setSlot(121, rightX, dialogY, halfWidth, 40);
               int secondY = dialogY + 46;
               this.setSlot(99, dialogX, secondY, halfWidth, 40);
               this.setSlot(122, rightX, secondY, halfWidth, 40);
               dialogY += 92;
               this.setSlot(23, dialogX, dialogY, dialogWidth, 40);
            } else {
               this.setSlot(121, dialogX, dialogY, halfWidth, 40);
               this.setSlot(99, dialogX + halfWidth + 8, dialogY, halfWidth, 40);
               dialogY += 46;
               this.setSlot(23, dialogX, dialogY, dialogWidth, 40);
            }
         }
      } else if (screenId == 21 && loreMask != 0) {
         int dialogWidth = Math.min(width - 36, 372);
         int dialogX = (width - dialogWidth) / 2;
         int halfWidth = (dialogWidth - 8) / 2;
         int top = (height - 228) / 2;

         // Each set bit of loreMask adds one row, 75 px apart; missing rows leave a gap instead of
         // closing up.
         for (int i = 0; i < 2; i++) {
            if ((loreMask & 1 << i) == 0) {
               continue;
            }

            int rowY = top + 72 + i * 75;
            // Byte i of loreDetail controls whether row i is split; for 0x0100 row 0 stays whole
            // and row 1 splits into ids 135 and 137.
            boolean split = (loreDetail >>> i * 8 & 0xFF) != 0;
            this.setSlot(i + 134, dialogX, rowY, split ? halfWidth : dialogWidth, 34);
            if (split) {
               this.setSlot(i + 136, dialogX + halfWidth + 8, rowY, dialogWidth - halfWidth - 8, 34);
            }
         }

         // Slot 23 is placed at a fixed offset whether or not any rows were placed.
         top += 188;
         this.setSlot(23, dialogX, top, dialogWidth, 34);
      } else if (screenId == 19 && this.selectedId >= 0) {
         int panelWidth = Math.min(width - 36, 380);
         int panelX = (width - panelWidth) / 2;
         int buttonY = (height + 174) / 2;
         // An odd selectedId adds two controls to the left of the close button. With panelWidth
         // 380, controlWidth is 122, offset is 256, and slot 23 gets the remaining 124 px.
         if ((this.selectedId & 1) != 0) {
            int controlWidth = (panelWidth - 12) / 3;
            this.setSlot(124, panelX, buttonY, controlWidth, 38);
            this.setSlot(125, panelX + controlWidth + 6, buttonY, controlWidth, 38);
            int offset = (controlWidth + 6) * 2;
            this.setSlot(23, panelX + offset, buttonY, panelWidth - offset, 38);
         } else {
            this.setSlot(23, panelX, buttonY, panelWidth, 38);
         }
      } else if (screenId == 20 && this.selectedId >= 0) {
         int panelWidth = Math.min(width - 36, 366);
         int panelX = (width - panelWidth) / 2;
         int firstY = (height - 130) / 2;
         int buttonY = firstY + 133;
         int halfWidth = (panelWidth - 6) / 2;
         if ((this.selectedId & 1) != 0) {
            // Three rows, each with two 38 px controls pinned to opposite edges; row r uses ids
            // 126 + 2r and 127 + 2r.
            for (int row = 0; row < 3; row++) {
               int column = row * 2;
               int rowY = firstY + row * 43;
               this.setSlot(column + 126, panelX, rowY, 38, 36);
               this.setSlot(column + 127, panelX + panelWidth - 38, rowY, 38, 36);
            }

            this.setSlot(132, panelX, buttonY, halfWidth, 38);
            this.setSlot(23, panelX + halfWidth + 6, buttonY, panelWidth - halfWidth - 6, 38);
         } else {
            this.setSlot(23, panelX, buttonY, panelWidth, 38);
         }
      } else if (screenId == 18 && GameClient.hasItemActions(layoutMode, state)) {
         int dialogWidth = Math.min(width - 36, 372);
         int dialogX = (width - dialogWidth) / 2;
         int halfWidth = (dialogWidth - 8) / 2;
         // Capped so that the four-button variant, which ends 141 px below dialogY, fits on the
         // screen.
         int dialogY = Math.min(height / 2 + 8, height - 150);
         // Zero count shows four actions in two rows 49 px apart; otherwise a single action row.
         if (state.count == 0) {
            for (int i = 0; i < 4; i++) {
               this.setSlot(
                  116 + i, DeviceKeyUtil.gridOffset(8, halfWidth, i % 2, dialogX), dialogY + i / 2 * 49, halfWidth, 43
               );
            }

            dialogY += 98;
            this.setSlot(23, dialogX, dialogY, dialogWidth, 43);
         } else {
            this.setSlot(122, dialogX, dialogY, dialogWidth, 43);
            dialogY += 49;
            this.setSlot(23, dialogX, dialogY, dialogWidth, 43);
         }
      } else if (screenId == 8 && this.hasTarget) {
         int panelWidth = Math.min(width - 40, 334);
         int panelX = (width - panelWidth) / 2;
         // Shorter buttons below 400 px height; startY never goes above 111.
         int rowButtonHeight = height >= 400 ? 42 : 36;
         int rowHeight = rowButtonHeight + 6;
         int startY = Math.max(111, (height - 120) / 2);
         if (GameClient.isSimpleDialog(dialog)) {
            this.setSlot(41, panelX, startY, panelWidth, rowButtonHeight);
            this.setSlot(42, panelX, startY + rowHeight, panelWidth, rowButtonHeight);
         } else {
            this.setSlot(43, panelX, startY, panelWidth, rowButtonHeight);
            int halfWidth = (panelWidth - 6) / 2;
            int secondY = startY + rowHeight;
            this.setSlot(44, panelX, secondY, halfWidth, rowButtonHeight);
            this.setSlot(45, panelX + halfWidth + 6, secondY, halfWidth, rowButtonHeight);
         }

         this.setSlot(23, panelX, startY + rowHeight * 2, panelWidth, rowButtonHeight);
      } else if (screenId == 9 && hasStatus) {
         int panelWidth = Math.min(width - 40, 334);
         int panelX = (width - panelWidth) / 2;
         // startY centres four rows, or five when a ring row is added, inside the area below a 76
         // px band at the top.
         int rowButtonHeight = height < 400 ? 32 : 40;
         int rowHeight = rowButtonHeight + 6;
         int startY = (height - 76 - (ringMode != 0 ? 5 : 4) * rowHeight) / 2 + 76;
         int controlWidth = (panelWidth - 8) / 3;
         // Any bit shared between statusFlags and 132 makes the wide control replace slots 47 and
         // 48 on row two.
         boolean statusWide = (statusFlags & 132) != 0;
         if (layoutMode == 0) {
            // Six controls, ids 51 to 56, in two rows of three.
            if (subMode == 9 && (panelFlags & 16) == 0) {
               for (int i = 0; i < 6; i++) {
                  this.setSlot(
                     51 + i, DeviceKeyUtil.gridOffset(4, controlWidth, i % 3, panelX), startY + i / 3 * rowHeight, controlWidth, rowButtonHeight
                  );
               }
            }

            if (!statusWide) {
               int buttonsY = startY + rowHeight * 2;
               this.setSlot(47, panelX, buttonsY, controlWidth, rowButtonHeight);
               // For negative ringMode slot 48 is not placed here; placeSlotOrFallback places it
               // in the ring row below.
               if (ringMode >= 0) {
                  this.setSlot(48, panelX + controlWidth + 4, buttonsY, controlWidth, rowButtonHeight);
               }
            }
         } else if ((panelFlags & 16) == 0) {
            this.setSlot(49, panelX, startY, panelWidth, rowButtonHeight);
         }

         if ((panelFlags & 16) != 0) {
            this.setSlot(68, panelX, startY + rowHeight, panelWidth, rowButtonHeight);
         }

         if (statusWide) {
            this.setSlot(139, panelX, startY + rowHeight * 2, controlWidth * 2 + 4, rowButtonHeight);
         }

         // Slot 50 always takes the third column of row two, next to either 47/48 or the wide
         // control.
         this.setSlot(50, DeviceKeyUtil.gridOffset(4, controlWidth, 2, panelX), startY + rowHeight * 2, controlWidth, rowButtonHeight);
         int currentY = startY + rowHeight * 3;
         if (ringMode != 0) {
            this.placeSlotOrFallback(panelX, currentY, panelWidth, rowButtonHeight);
            currentY += rowHeight;
         }

         // The extra action shares the last row with the close button.
         if (hasExtraAction) {
            int halfWidth = (panelWidth - 6) / 2;
            this.setSlot(100, panelX, currentY, halfWidth, rowButtonHeight);
            this.setSlot(23, panelX + halfWidth + 6, currentY, halfWidth, rowButtonHeight);
         } else {
            this.setSlot(23, panelX, currentY, panelWidth, rowButtonHeight);
         }
      } else if (screenId == 16 && hasExtraAction) {
         int panelWidth = Math.min(width - 36, 372);
         int panelX = (width - panelWidth) / 2;
         int rowButtonHeight = height < 400 ? 34 : 40;
         int rowHeight = rowButtonHeight + 6;
         // Centres the entries plus two control rows, shifted 30 px down.
         int startY = (height + 60 - (entries.length + 2) * rowHeight) / 2;

         for (int i = 0; i < entries.length; i++) {
            // Ids run from 102, one per entry; getEntryListTop later recovers the top of this list
            // from slot 47.
            this.setSlot(102 + i, panelX, startY + i * rowHeight, panelWidth, rowButtonHeight);
         }

         int controlWidth = (panelWidth - 8) / 3;
         int controlsY = startY + entries.length * rowHeight;
         this.setSlot(47, panelX, controlsY, controlWidth, rowButtonHeight);
         this.setSlot(48, panelX + controlWidth + 4, controlsY, controlWidth, rowButtonHeight);
         this.setSlot(101, DeviceKeyUtil.gridOffset(4, controlWidth, 2, panelX), controlsY, controlWidth, rowButtonHeight);
         this.setSlot(23, panelX, controlsY + rowHeight, panelWidth, rowButtonHeight);
      } else if (screenId == 17 && pointer != null) {
         int panelWidth = Math.min(width - 40, 344);
         int panelX = (width - panelWidth) / 2;
         int halfWidth = (panelWidth - 8) / 2;
         int actionY = Math.min(height / 2 + 5, height - 154);
         // Flag 1 gives a 2x2 block of ids 106 to 109; otherwise each flag adds its own button,
         // and 110 and 112 share the left position.
         if (pointer.hasFlag(1)) {
            for (int i = 0; i < 4; i++) {
               this.setSlot(106 + i, DeviceKeyUtil.gridOffset(8, halfWidth, i % 2, panelX), actionY + i / 2 * 50, halfWidth, 43);
            }
         } else {
            if (pointer.hasFlag(32)) {
               this.setSlot(110, panelX, actionY, halfWidth, 43);
            }

            if (pointer.hasFlag(8)) {
               this.setSlot(112, panelX, actionY, halfWidth, 43);
            }

            if (pointer.hasFlag(4)) {
               this.setSlot(113, panelX + halfWidth + 8, actionY, halfWidth, 43);
            }

            if (pointer.hasSecondRow()) {
               this.setSlot(111, panelX, actionY + 50, panelWidth, 43);
            }
         }

         // Slot 23 sits 100 px below the action row in every branch, leaving room for two rows.
         actionY += 100;
         this.setSlot(23, panelX, actionY, panelWidth, 43);
      } else if (screenId == 11 && (gridFlags & 128) != 0) {
         int panelWidth = Math.min(width - 36, 320);
         int panelX = (width - panelWidth) / 2;
         int midY = height / 2;
         int actionY = midY + 12;
         // Slot 70 is optional; computeBounds checks whether it was placed to choose the header
         // allowance for screen 11.
         if ((gridFlags & 256) != 0) {
            this.setSlot(70, panelX, actionY, panelWidth, 42);
         }

         midY += 61;
         this.setSlot(23, panelX, midY, panelWidth, 42);
      } else if (screenId == 12 && hasSplit) {
         int panelWidth = Math.min(width - 36, 384);
         int panelX = (width - panelWidth) / 2;
         int midY = height / 2;
         int firstY = midY - 84;
         int halfWidth = (panelWidth - 8) / 2;

         // Two columns of three, filled from the bottom row up.
         for (int i = 0; i < 6; i++) {
            int column = i / 3;
            int row = 2 - i % 3;
            this.setSlot(
               78 + i,
               DeviceKeyUtil.gridOffset(8, halfWidth, column, panelX),
               firstY + row * 50,
               halfWidth,
               44
            );
         }

         // The bottom grid row ends at midY + 60, so slot 23 starts 6 px below it.
         midY += 66;
         this.setSlot(23, panelX, midY, panelWidth, 44);
      } else if (screenId == 10 && hasMap) {
         int panelWidth = Math.min(width - 36, 342);
         int panelX = (width - panelWidth) / 2;
         int rowButtonHeight = height >= 390 ? 42 : 36;
         int rowHeight = rowButtonHeight + 7;
         int startY = (height - (rowHeight * 4 + 61)) / 2 + 52;
         if (hasAlt) {
            // One pair of 42 px controls per GameClient.settingRows row, pinned to opposite edges,
            // with ids 58 + 2r and 59 + 2r.
            for (int row = 0; row < GameClient.settingRows.length; row++) {
               int column = row * 2;
               int rowY = startY + row * rowHeight;
               this.setSlot(58 + column, panelX, rowY, 42, rowButtonHeight);
               this.setSlot(59 + column, panelX + panelWidth - 42, rowY, 42, rowButtonHeight);
            }

            int halfWidth = (panelWidth - 6) / 2;
            int footerY = StringUtil.rowY(rowHeight, 3, startY, 4);
            this.setSlot(64, panelX, footerY, halfWidth, rowButtonHeight);
            this.setSlot(23, panelX + halfWidth + 6, footerY, halfWidth, rowButtonHeight);
         } else {
            this.setSlot(23, panelX, StringUtil.rowY(rowHeight, 3, startY, 4), panelWidth, rowButtonHeight);
         }
      }

      // Runs only for branches that reach this point; it reads every slot placed above.
      this.computeBounds();
   }

   /**
    * These static forms delegate to the instance methods, so callers that hold only a layout get
    * the same values.
    */
   public static int sidebarWidthOf(ScreenLayout layout) {
      return layout.getSidebarWidth();
   }

   public static int panelXOf(ScreenLayout layout) {
      return layout.getPanelX();
   }

   public static boolean isCompactScreenOf(ScreenLayout layout) {
      return layout.isCompactScreen();
   }

   public static int centerOffsetOf(ScreenLayout layout) {
      return layout.getCenterOffset();
   }

   public static int sideGapOf(ScreenLayout layout) {
      return layout.getSideGap();
   }

   public static int headerHeightOf(ScreenLayout layout) {
      return layout.getHeaderHeight();
   }

   public static boolean containsSlotOf(ScreenLayout layout, int id, int x, int y) {
      return layout.containsSlot(id, x, y);
   }

   /**
    * The strip cell minus 4 px, matching the hit width that getSlotAt uses for the three strip
    * cells.
    */
   public static int slotInnerWidthOf(ScreenLayout layout) {
      return layout.slotWidth - 4;
   }

   /**
    * x of strip cell index; 0, 1 and 2 are the cells getSlotAt tests.
    */
   public static int slotXOf(ScreenLayout layout, int index) {
      return index * layout.slotWidth + layout.contentX;
   }

   public static boolean isTabbedOf(ScreenLayout layout) {
      return layout.isTabbed();
   }

   /**
    * Bit 256 of flags controls slot 152 in both bottom layouts.
    */
   public final boolean hasExtraPanel() {
      return (this.flags & 256) != 0;
   }

   /**
    * Bit 1 of flags adds the group of ids 8, 18, 6, 14 and 7 in several layouts.
    */
   public final boolean hasMapLink() {
      return (this.flags & 1) != 0;
   }

   /**
    * Builds the non-expanded bottom area: a small slot at the right of the contentTop strip, one
    * button row 46 px above it, an optional 184 px slot at top - 92, then banner and ring rows
    * stacking further upward, 46 px each.
    */
   public final void layoutSideButtons() {
      int top = this.contentTop;
      int y = top - 46;
      int layoutMode = this.layoutMode;
      boolean isMainMode = layoutMode == 0;
      boolean isChartMode = layoutMode == 3;
      int subMode = this.subMode;
      boolean isHome = subMode == 1;
      boolean crewMode = MaritimeCodec.isCrewRole(subMode);
      int contentX = this.contentX;
      int contentWidth = this.contentWidth;
      this.setSlot(144, contentX + contentWidth - 68, top, 68, 34);
      boolean alternate = this.mapAlternate;
      // Depends on mapAlternate: 138 when set, 10 otherwise, and 0 outside main mode or without
      // details.
      int mapId = isMainMode && this.hasDetails ? (alternate ? 138 : 10) : 0;
      int alertId = isMainMode && crewMode && this.targetMask != 0 && !alternate ? 91 : 0;
      int phase = this.phase;
      if (isMainMode) {
         boolean mapLink = this.hasMapLink();
         boolean prompt = this.hasPrompt;
         // Zero entries mark hidden buttons; placeRow drops them and spreads the rest over
         // contentWidth.
         int[] ids = new int[]{
            isHome ? 13 : 0,
            5,
            this.hasExtraPanel() ? 152 : 0,
            mapLink && !prompt ? 8 : 0,
            mapLink ? 18 : 0,
            mapLink && !prompt ? 6 : 0,
            mapLink ? 14 : 0,
            mapLink ? 7 : 0,
            crewMode ? mapId : 0,
            alertId,
            2,
            3
         };
         this.placeRow(contentX, contentWidth, y, 40, ids);
      } else if (isChartMode) {
         this.placeRow(
            contentX,
            contentWidth,
            y,
            40,
            5,
            this.hasSplit ? 77 : 0,
            this.showBack && phase == 0 ? 36 : 0,
            2,
            3
         );
      } else {
         int flags = this.flags;
         this.placeRow(
            contentX,
            contentWidth,
            y,
            40,
            (flags & 4) != 0 ? 5 : 0,
            (flags & 8) != 0 ? 14 : 0,
            2,
            3
         );
      }

      int width = this.width;
      // When present, this slot moves y up, so the banner rows start above it rather than above
      // the button row.
      if (this.variant != 0) {
         y = top - 92;
         int notificationWidth = Math.min(184, contentWidth);
         this.setSlot(148, (width - notificationWidth) / 2, y, notificationWidth, 40);
      }

      int bannerWidth = Math.min(contentWidth, 340);
      int bannerX = (width - bannerWidth) / 2;
      int status = this.statusFlags;
      int weatherId = GameClient.alertLevel(status) != 0 ? 139 : 0;
      int adviceId = (status & 2) != 0 ? 140 : 0;
      int returnId = phase >= 2 && phase <= 5 ? 36 : 0;
      // Requires layoutMode 1, panelFlags sharing a bit with 34, and either no status bits above
      // the low byte or a status bit in common with 9.
      int missionId = layoutMode == 1 && (status >> 8 == 0 || (status & 9) != 0) && (this.panelFlags & 34) != 0
         ? 65
         : 0;
      // All four banner ids share one row, and the row is added only when at least one is
      // non-zero.
      if (weatherId != 0 || adviceId != 0 || returnId != 0 || missionId != 0) {
         y -= 46;
         this.placeRow(bannerX, bannerWidth, y, 40, weatherId, adviceId, returnId, missionId);
      }

      if (this.ringMode != 0) {
         y -= 46;
         this.placeSlotOrFallback(bannerX, y, bannerWidth, 40);
      }
   }

   /**
    * Collects ids in a fixed order: the mode-specific entries first, then entries common to all
    * modes, then 25 except in mode 2. It picks a column count and passes everything to placeGrid,
    * which also adds slot 23.
    */
   public final void layoutMenuEntries(boolean includeLock) {
      // 24 entries give room for the longest path: mode 0 adds at most 8, the common checks 10
      // more, plus 25.
      int[] ids = new int[24];
      int flags = this.flags;
      boolean expanded = this.showList;
      int count = 0;
      int layoutMode = this.layoutMode;
      int columns = 2;
      if (layoutMode == 2) {
         if (this.mailState != 0) {
            for (int i = 0; i < 4; i++) {
               ids[count++] = i + 26;
            }

            ids[count++] = 17;
         }

         if ((flags & 32) != 0) {
            ids[count++] = 20;
         }
      } else if (layoutMode == 1) {
         if ((flags & 4) != 0) {
            ids[count++] = 17;
         }

         if ((flags & 8) != 0) {
            ids[count++] = 21;
         }
      } else if (layoutMode == 3) {
         // The expanded flag removes some entries here; layoutMain or layoutSideButtons place
         // those controls elsewhere.
         if (!expanded) {
            ids[count++] = 31;
         }

         ids[count++] = 33;
         if (this.showBack && (this.phase == 0 || this.phase == 4)) {
            ids[count++] = 36;
         }

         if (this.hasSplit) {
            ids[count++] = 77;
         }

         ids[count++] = 34;
      } else {
         boolean isHome = this.subMode == 1;
         if (!expanded) {
            ids[count++] = 17;
            if (!isHome || this.hasMapLink()) {
               ids[count++] = 18;
            }

            ids[count++] = 19;
            ids[count++] = 31;
            if (this.hasDetails) {
               ids[count++] = 35;
            }
         } else if (!this.hasMapLink() && !isHome) {
            ids[count++] = 18;
         }

         if (this.unitCount == 0 && (!isHome || this.hasMapLink())) {
            ids[count++] = 30;
         }

         if (this.compactPanel) {
            ids[count++] = 37;
         }

         if (this.variant == 7) {
            ids[count++] = 21;
         }

         if ((flags & 16) != 0) {
            ids[count++] = 20;
         }
      }

      if (this.hasTarget) {
         ids[count++] = 40;
      }

      if (this.hasStatus) {
         ids[count++] = 46;
      }

      if (this.hasFooter) {
         ids[count++] = 98;
      }

      if (this.targetMask != 0) {
         ids[count++] = 85;
      }

      if (this.selectedIndex >= 0 && (layoutMode == 3 || layoutMode == 0)) {
         ids[count++] = 105;
      }

      if (includeLock) {
         ids[count++] = 133;
      }

      if (GameClient.hasItemActions(layoutMode, this.state)) {
         ids[count++] = 115;
      }

      if (this.selectedId >= 0) {
         ids[count++] = 123;
      }

      if (this.hasMap) {
         ids[count++] = 57;
      }

      if ((this.gridFlags & 128) != 0) {
         ids[count++] = 69;
      }

      if (layoutMode != 2) {
         ids[count++] = 25;
         // When called for screen 2 outside mode 2, isTabbed holds and placeGrid caps the columns
         // at 3, or at 2 on narrow grids.
         if (expanded && count >= 11 && this.width >= 520) {
            columns = 4;
         } else if (count > 8) {
            columns = 3;
         }
      }

      this.placeGrid(count, columns, expanded ? 46 : 42, expanded ? 52 : 34, ids);
   }

   /**
    * Callers invoke this only when ringMode is non-zero. Positive values place 141, -1 places 48
    * alone, and -2 or lower split the width into 142 or 143 beside 48.
    */
   public final void placeSlotOrFallback(int x, int y, int width, int height) {
      int ringMode = this.ringMode;
      if (ringMode > 0) {
         this.setSlot(141, x, y, width, height);
      } else if (ringMode == -1) {
         this.setSlot(48, x, y, width, height);
      } else {
         int halfWidth = (width - 6) / 2;
         this.setSlot(ringMode == -2 ? 142 : 143, x, y, halfWidth, height);
         this.setSlot(48, x + halfWidth + 6, y, halfWidth, height);
      }
   }

   /**
    * Centres a width, then keeps at least 248 px clear on the side opposite the sidebar, and
    * clamps into a 12 px margin. At width 800 and w 144 the result stays 328.
    */
   public final int centerX(int width) {
      int x = (this.width - width) / 2;
      return Math.max(12, Math.min(this.width - 12 - width, this.isRtl ? Math.max(248, x) : Math.min(this.width - 248 - width, x)));
   }

   /**
    * Valid only after screen 16 has placed slot 47. Each entry row is slot height + 6, so this
    * reproduces startY: 47 sits exactly entries.length rows below the first entry.
    */
   public final int getEntryListTop() {
      int[] slot = this.slots[47];
      return slot[1] - (slot[3] + 6) * this.entries.length;
   }

   /**
    * Builds the expanded main view: sidebar header slots first, then the bottom button clusters,
    * then banner and ring rows. Those rows go last because computeSidePanel reads slots 5, 8 and
    * 13 placed before them.
    */
   public final void layoutMain() {
      int layoutMode = this.layoutMode;
      boolean isMainMode = layoutMode == 0;
      boolean isHome = isMainMode && this.subMode == 1;
      boolean crewMode = isMainMode && MaritimeCodec.isCrewRole(this.subMode);
      int panelX = this.getPanelX();
      boolean compactScreen = this.isCompactScreen();
      // Slot 147 heads the sidebar; getSlotAt checks it to know this layout was used.
      this.setSlot(147, panelX, compactScreen ? 4 : 8, this.getSidebarWidth(), compactScreen ? 32 : 44);
      if (this.variant != 0) {
         this.setSlot(148, panelX, compactScreen ? 79 : 100, this.getSidebarWidth(), compactScreen ? 32 : 48);
      }

      if (compactScreen) {
         int nameWidth = this.getSidebarWidth() - 46;
         this.setSlot(2, panelX, 40, nameWidth, 36);
         this.setSlot(3, panelX + nameWidth + 3, 40, 43, 36);
      } else {
         int rowY = this.variant != 0 ? 154 : 100;
         this.setSlot(2, panelX, rowY, 48, 48);
         this.setSlot(3, panelX + 54, rowY, this.getSidebarWidth() - 54, 48);
      }

      int width = this.width;
      // The narrow threshold grows when the extra panel button is present.
      boolean narrow = width < (this.hasExtraPanel() ? 500 : 420);
      int height = this.height;
      // Narrow screens size buttons by height, between 24 and 48, and wide ones by width, between
      // 48 and 64; at width 800 that is min(64, 756/9 = 84) = 64.
      int buttonSize = narrow ? Math.min(48, Math.max(24, (height - 134) / 2)) : Math.min(64, Math.max(48, (width - 44) / 9));
      int bottom = height - 12;
      int buttonY = bottom - buttonSize;
      // Home button size: for 800x400, min(height/4 = 100, width/6 = 133) is 100, which lies
      // inside the 72 to 108 range.
      int homeSize = Math.min(108, Math.max(height >= 220 ? 72 : 54, Math.min(height / 4, width / 6)));
      int x = 12;
      if (isHome && !this.isLocked()) {
         this.setSlot(13, 12, bottom - homeSize, homeSize, homeSize);
         // The menu button then starts 5 px to the right of the home button.
         x = homeSize + 17;
      }

      int flags = this.flags;
      if (layoutMode != 1 || (flags & 4) != 0) {
         this.setSlot(5, x, buttonY, buttonSize, buttonSize);
      }

      if (this.hasExtraPanel()) {
         // On narrow screens with map links, slot 152 moves to the right cluster, next to the
         // upper map row.
         this.setSlot(152, narrow && this.hasMapLink() ? width - 12 - buttonSize * 3 - 10 : x + buttonSize + 5, buttonY, buttonSize, buttonSize);
      }

      if (this.hasMapLink()) {
         int expandSize = narrow ? buttonSize : buttonSize + 6;
         int right = width - 12;
         // firstX right-aligns the cluster. Wide screens put four buttons, the larger expand
         // button and four gaps in one row; narrow screens put three items on an upper row and 14
         // and 7 on the bottom row.
         int firstX = right - ((narrow ? 2 : 4) * 5 + ((narrow ? 2 : 4) * buttonSize + expandSize));
         // On narrow screens the map buttons move up one row.
         int rowY = narrow ? buttonY - buttonSize - 5 : buttonY;
         this.setSlot(8, firstX, rowY, buttonSize, buttonSize);
         int expandX = firstX + buttonSize + 5;
         // The expand slot is 6 px taller on wide screens, so it is shifted up to align its bottom
         // with the row.
         this.setSlot(18, expandX, rowY + buttonSize - expandSize, expandSize, expandSize);
         int nextX = expandX + expandSize + 5;
         this.setSlot(6, nextX, rowY, buttonSize, buttonSize);
         int lastX = narrow ? right - buttonSize * 2 - 5 : nextX + buttonSize + 5;
         this.setSlot(14, lastX, buttonY, buttonSize, buttonSize);
         this.setSlot(7, lastX + buttonSize + 5, buttonY, buttonSize, buttonSize);
      } else if (crewMode && this.hasDetails) {
         boolean active = this.mapAlternate;
         this.placeRow(
            width - 12 - this.leftPanelWidth,
            this.leftPanelWidth,
            buttonY,
            48,
            active ? 138 : 10,
            this.targetMask != 0 && !active ? 91 : 0
         );
      } else if (layoutMode == 1 && (flags & 8) != 0) {
         this.setSlot(14, width - 112, buttonY, 100, 48);
      }

      int rowHeight = compactScreen ? 36 : 44;
      // Banner rows start one row above whichever is taller at the bottom: the home button or the
      // ordinary buttons.
      int lowerBannerY = bottom - (isHome && !this.isLocked() ? homeSize : buttonSize) - rowHeight - 5;
      int status = this.statusFlags;
      int weatherId = GameClient.alertLevel(status) != 0 ? 139 : 0;
      int adviceId = (status & 2) != 0 ? 140 : 0;
      int phase = this.phase;
      // 36 appears when phase is between 2 and 5, or in mode 3 with showBack at phase 0.
      int returnId = (phase < 2 || phase > 5) && (!this.showBack || layoutMode != 3 || phase != 0) ? 0 : 36;
      int missionId = layoutMode == 1 && (status >> 8 == 0 || (status & 9) != 0) && (this.panelFlags & 34) != 0
         ? 65
         : 0;
      int splitId = layoutMode == 3 && this.hasSplit ? 77 : 0;
      int maxBannerWidth = Math.min(338, width - this.leftPanelWidth - 29);
      int[] ids = new int[]{weatherId, adviceId, returnId, missionId, splitId};
      int count = 0;

      for (int id : ids) {
         if (id != 0) {
            count++;
         }
      }

      // Slot 148 is all zeros when variant is 0, so the header bottom then comes from slot 3
      // alone.
      int headerBottom = Math.max(this.slots[3][1] + this.slots[3][3], this.slots[148][1] + this.slots[148][3]);
      if (narrow && count > 0) {
         int belowHeader = headerBottom + 5;
         // On narrow screens a banner row that would overlap the header moves just below it, but
         // only if it then fits above the home button.
         if (lowerBannerY < belowHeader && belowHeader + rowHeight <= bottom - homeSize) {
            lowerBannerY = belowHeader;
         }
      }

      if (count > 0) {
         // Each banner asks for 154 px, capped by the room beside the left panel.
         int rowWidth = count * 154;
         int[] panelBox = this.computeSidePanel(lowerBannerY, rowHeight, headerBottom, Math.min(maxBannerWidth, rowWidth));
         int rowY = lowerBannerY;
         // Too narrow beside the sidebar: move the row below the header.
         if (panelBox[1] < 80 && lowerBannerY < headerBottom + 5) {
            rowY = headerBottom + 5;
            // Moving the row changes which obstacles it overlaps, so the side panel is computed
            // again for the new y.
            panelBox = this.computeSidePanel(rowY, rowHeight, headerBottom, Math.min(maxBannerWidth, rowWidth));
         }

         this.placeRow(panelBox[0], panelBox[1], rowY, rowHeight, ids);
         // The ring row, if any, goes one row above the banners.
         lowerBannerY = rowY - (rowHeight + 5);
      }

      int ringMode = this.ringMode;
      if (ringMode != 0) {
         int[] panelBox = this.computeSidePanel(
            lowerBannerY, rowHeight, headerBottom, Math.min(maxBannerWidth, ringMode <= 0 && ringMode != -1 ? 248 : 172)
         );
         this.placeSlotOrFallback(panelBox[0], lowerBannerY, panelBox[1], rowHeight);
      }
   }

   public final boolean isTabbed() {
      int screenId = this.screenId;
      // && binds tighter than ||, so the layoutMode test applies only to screen 2.
      return screenId == 22 || screenId == 23 || screenId == 2 && this.layoutMode != 2;
   }

   public final void placeFooter(int headerY, int x, int rowWidth) {
      int rowHeight = this.height < 270 ? 34 : 40;
      // The row ends 5 px above headerY, so callers pass the y where the content below it begins.
      this.placeRow(x, rowWidth, headerY - rowHeight - 5, rowHeight, 145, 146, 147);
   }

   public final boolean isLocked() {
      return (this.flags & 2) != 0;
   }

   /**
    * Lays the non-zero ids left to right in one row with 5 px gaps; all-zero input places nothing.
    */
   public final void placeRow(int x, int width, int y, int height, int... ids) {
      int active = 0;

      for (int id : ids) {
         if (id != 0) {
            active++;
         }
      }

      if (active == 0) {
         return;
      }

      // With width 341 and three ids, cellWidth is 110 and integer division drops one pixel, which
      // the last cell regains below.
      int cellWidth = (width - (active - 1) * 5) / active;
      int pos = 0;

      for (int id : ids) {
         if (id != 0) {
            int cellX = DeviceKeyUtil.gridOffset(5, cellWidth, pos, x);
            // The last cell takes up the rounding remainder.
            this.setSlot(id, cellX, y, ++pos == active ? x + width - cellX : cellWidth, height);
         }
      }
   }

   /**
    * A fresh array each time; a later call for the same id replaces the earlier rectangle.
    */
   public final void setSlot(int id, int x, int y, int width, int height) {
      this.slots[id] = new int[]{x, y, width, height};
   }

   public final int getSidebarWidth() {
      // One fifth of the width, kept between 128 and 168 px; width 700 gives 140.
      return Math.min(168, Math.max(128, this.width / 5));
   }

   public final int getPanelX() {
      return this.isRtl ? this.width - 12 - this.getSidebarWidth() : 12;
   }

   /**
    * Returns left x and usable width for a row at y. The row is narrowed only by obstacles it
    * overlaps vertically: the sidebar above headerBottom + 5, the map cluster (slot 8) on the
    * right, and the home and menu buttons on the left.
    */
   public final int[] computeSidePanel(int y, int height, int headerBottom, int maxWidth) {
      int left = 12;
      int right = this.width - 12;
      if (y < headerBottom + 5) {
         if (this.isRtl) {
            right = this.getPanelX() - 5;
         } else {
            left = this.getPanelX() + this.getSidebarWidth() + 5;
         }
      }

      int[] mapSlot = this.slots[8];
      // A zero width means the slot was never placed, so it does not narrow the row.
      if (mapSlot[2] > 0 && y + height > mapSlot[1]) {
         right = Math.min(right, mapSlot[0] - 5);
      }

      int[] homeSlot = this.slots[13];
      int[] menuSlot = this.slots[5];
      if (homeSlot[2] > 0 && y + height > homeSlot[1]) {
         left = Math.max(left, homeSlot[0] + homeSlot[2] + 5);
      }

      if (menuSlot[2] > 0 && y + height > menuSlot[1]) {
         left = Math.max(left, menuSlot[0] + menuSlot[2] + 5);
      }

      // Width can come out negative if obstacles overlap; callers such as layoutMain test the
      // width before using it.
      return new int[]{left, Math.min(right - left, maxWidth)};
   }

   public final boolean isCompactScreen() {
      return this.width < 460 || this.height < 306;
   }

   public final int getCenterOffset() {
      // Midpoint of the region between the sidebar and a 244 px margin on the far side, minus half
      // the side gap. At width 800 left-to-right: (180 + 556 - 260) / 2 = 238.
      int start = this.isRtl ? 244 : this.getSidebarWidth() + 20;
      int end = this.isRtl ? this.width - this.getSidebarWidth() - 20 : this.width - 244;
      return (start + end - this.getSideGap()) / 2;
   }

   public final int getSideGap() {
      // Width left after the sidebar, a 248 px margin and 30 px, capped at 260 and never negative;
      // width 800 gives min(260, 362) = 260.
      return Math.max(0, Math.min(260, this.width - 248 - this.getSidebarWidth() - 30));
   }

   public final int getFooterHeight() {
      return this.height < 270 ? 34 : 42;
   }

   public final int getHeaderHeight() {
      return this.height < 270 ? 78 : 94;
   }

   /**
    * Returns the first id in ascending order whose rectangle contains the point, so lower ids win
    * where slots overlap; id 0 is never tested. Points outside the screen give 0.
    */
   public final int getSlotAt(int x, int y) {
      if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
         int[][] slots = this.slots;
         int screenId = this.screenId;
         // On these screens any point that misses every slot returns 24.
         if (screenId > 0 && screenId != 4) {
            for (int id = 1; id < slots.length; id++) {
               if (this.containsSlot(id, x, y)) {
                  return id;
               }
            }

            return 24;
         }

         for (int id = 1; id < slots.length; id++) {
            if (this.containsSlot(id, x, y)) {
               return id;
            }
         }

         boolean expanded = this.showList;
         // Slot 147 has width only after layoutMain has run, which identifies the expanded main
         // view.
         if (expanded && screenId == 0 && slots[147][2] > 0) {
            if (!this.isCompactScreen() && y >= 58 && y < 94 && x >= this.getPanelX() && x < this.getSidebarWidth() + this.getPanelX()) {
               return 2;
            }

            if (this.getSideGap() >= 64 && y >= 8 && y < 52 && x >= this.getCenterOffset() && x < this.getSideGap() + this.getCenterOffset()) {
               return 24;
            }

            return 0;
         }

         int layoutMode = this.layoutMode;
         // These conditions exclude the layouts that the constructor handles before it reaches
         // layoutSideButtons.
         if (layoutMode != 2 && layoutMode != 4 && screenId != 4 && this.subMode != 8 && !expanded && (this.panelFlags & 1) == 0) {
            int top = this.contentTop;
            if (y >= top && y < top + 34) {
               for (int i = 0; i < 3; i++) {
                  int slotX = i * this.slotWidth + this.contentX;
                  // Each strip cell is 4 px narrower than its step, so points in the gaps fall
                  // through to 0.
                  if (x >= slotX && x < this.slotWidth - 4 + slotX) {
                     return 24;
                  }
               }
            }
         }
      }

      return 0;
   }

   public final boolean containsSlot(int id, int x, int y) {
      int[] slot = this.slots[id];
      int slotWidth = slot[2];
      // Right and bottom edges are exclusive, and zero-width slots never match.
      return slotWidth > 0 && x >= slot[0] && y >= slot[1] && x < slot[0] + slotWidth && y < slot[1] + slot[3];
   }

   public final void computeBounds() {
      // Extremes start inverted so the first placed slot sets them; if no slot has both width and
      // height, right stays 0 and bounds keeps its previous values.
      int left = this.width;
      int top = this.height;
      int right = 0;
      int bottom = 0;

      for (int[] slot : this.slots) {
         if (slot[2] != 0 && slot[3] != 0) {
            left = Math.min(left, slot[0]);
            right = Math.max(right, slot[0] + slot[2]);
            top = Math.min(top, slot[1]);
            bottom = Math.max(bottom, slot[1] + slot[3]);
         }
      }

      // Extra space reserved above the topmost slot.
      int headerHeight = 163;
      // Screen 19 keeps the initial 163; unlisted screens get 38.
      switch (this.screenId) {
         case 6:
            headerHeight = 66;
            break;
         case 7:
         case 10:
         case 12:
         case 13:
         case 14:
            headerHeight = 56;
            break;
         case 8:
         case 9:
         case 16:
         case 17:
         case 18:
         case 21:
            headerHeight = 88;
            break;
         case 11:
            // Without slot 70 the panel needs more room above slot 23.
            headerHeight = this.slots[70][2] != 0 ? 62 : 108;
            break;
         case 15:
            headerHeight = 78;
            break;
         case 19:
            break;
         case 20:
            if ((this.selectedId & 1) != 0) {
               headerHeight = 54;
            }
            break;
         default:
            headerHeight = 38;
      }

      if (right != 0) {
         if (this.screenId == 9) {
            // Extends the top two rows above slot 50, using slot 23's height as the row height.
            top = Math.min(top, this.slots[50][1] - (this.slots[23][3] + 6) * 2);
         }

         if (this.screenId == 17) {
            top = Math.min(top, this.slots[23][1] - 100);
         }

         if (this.screenId == 21) {
            top = Math.min(top, this.slots[23][1] - 116);
         }

         if (this.screenId == 2 && this.layoutMode == 2) {
            top -= 13;
         }

         // Tabbed screens reserve 8 px more above the grid.
         int panelTop = this.isTabbed() ? top - 8 : top;
         // 12 px horizontal padding, 11 px below, and never closer than 4 px to any screen edge.
         this.bounds[0] = Math.max(4, left - 12);
         this.bounds[1] = Math.max(4, panelTop - headerHeight);
         this.bounds[2] = Math.min(this.width - 4, right + 12) - this.bounds[0];
         this.bounds[3] = Math.min(this.height - 4, bottom + 11) - this.bounds[1];
      }
   }

   /**
    * Places count ids as a grid and always adds slot 23, either under the grid or in a paging
    * footer. Tabbed screens get a fixed-width side column with paging and a footer row above;
    * other screens get a centred grid whose item height shrinks to fit.
    */
   public final void placeGrid(int count, int columns, int itemHeight, int reservedHeight, int[] ids) {
      boolean tabbed = this.isTabbed();
      int width = this.width;
      int availableWidth = width - 32;
      int gridWidth = tabbed
         ? Math.min(availableWidth, width >= 620 ? 384 : 320)
         : Math.min(availableWidth, columns == 1 ? 340 : (columns == 2 ? 410 : (columns == 3 ? 504 : 566)));
      // Tabbed grids show 3 columns only when at least 345 px wide, otherwise 2, whatever columns
      // asks for.
      int effectiveColumns = tabbed ? Math.min(columns, gridWidth >= 345 ? 3 : 2) : columns;
      int rows = (count + effectiveColumns - 1) / effectiveColumns;
      int x = tabbed ? (this.isRtl ? width - gridWidth - 16 : 16) : (width - gridWidth) / 2;
      int height = this.height;
      int first;
      int visibleRows;
      if (tabbed) {
         int availableHeight = height - 10 - this.getFooterHeight() - this.getHeaderHeight();
         int itemSpacing = (height < 310 ? 34 : 40) + 5;
         // With height 400 the available height is 400 - 10 - 42 - 94 = 254 and the spacing 45,
         // giving 5 rows per page.
         int rowsPerPage = Math.max(1, availableHeight / itemSpacing);
         int itemsPerPage = rowsPerPage * effectiveColumns;
         this.pageCount = Math.max(1, (count + itemsPerPage - 1) / itemsPerPage);
         this.pageIndex = StringUtil.clamp(this.pageCount, 1, this.pageLimit, 0);
         // first indexes the current page's items within ids, and count becomes the number shown
         // on that page.
         first = this.pageIndex * itemsPerPage;
         count = Math.min(count - first, itemsPerPage);
         visibleRows = (count + effectiveColumns - 1) / effectiveColumns;
         // Shrinks items so the rows on this page fit the available height.
         itemHeight = Math.min(itemHeight, availableHeight / Math.max(1, Math.min(rowsPerPage, rows)) - 5);
      } else {
         int rowSlots = rows + 1;
         // The extra row counts slot 23, which sits below the grid.
         itemHeight = Math.min(itemHeight, (height - reservedHeight - 14 - rowSlots * 5) / rowSlots);
         visibleRows = rows;
         first = 0;
      }

      int rowSpacing = itemHeight + 5;
      // Centres the rows plus the slot 23 row, shifted by the reserved height.
      int y = tabbed ? this.getHeaderHeight() : (height - (visibleRows + 1) * rowSpacing + reservedHeight - 14) / 2;
      if (tabbed) {
         this.placeFooter(y, x, gridWidth);
      }

      for (int index = 0; index < count; index++) {
         int row = index / effectiveColumns;
         // A partial last row gets wider cells that fill gridWidth; 5 items in 2 columns leave the
         // fifth item full width.
         int columnCount = Math.min(effectiveColumns, count - row * effectiveColumns);
         int lastColumn = columnCount - 1;
         int cellWidth = (gridWidth - lastColumn * 5) / columnCount;
         int col = index % effectiveColumns;
         int cellX = DeviceKeyUtil.gridOffset(5, cellWidth, col, x);
         this.setSlot(
            ids[first + index],
            cellX,
            y + row * rowSpacing,
            col == lastColumn ? x + gridWidth - cellX : cellWidth,
            itemHeight
         );
      }

      // Multi-page footer: 150 only after the first page, 23 in the middle, and 151 only before
      // the last page, which also takes any leftover width.
      if (this.pageCount > 1) {
         int footerY = height - 10 - this.getFooterHeight();
         int buttonWidth = (gridWidth - 10) / 3;
         if (this.pageIndex > 0) {
            this.setSlot(150, x, footerY, buttonWidth, this.getFooterHeight());
         }

         this.setSlot(23, x + buttonWidth + 5, footerY, buttonWidth, this.getFooterHeight());
         if (this.pageIndex + 1 < this.pageCount) {
            int offset = (buttonWidth + 5) * 2;
            this.setSlot(151, x + offset, footerY, gridWidth - offset, this.getFooterHeight());
         }
      } else {
         // On a single page slot 23 is full width right after the last row, footer height when
         // tabbed and item height otherwise.
         this.setSlot(23, x, y + visibleRows * rowSpacing, gridWidth, tabbed ? this.getFooterHeight() : itemHeight);
      }
   }

   /**
    * Uses the same null defaults as the constructor, so a null pointer matches a layout built from
    * a null pointer.
    */
   public final boolean matchesPointer(PointerState pointer) {
      return this.selectedIndex == (pointer == null ? -1 : pointer.id)
         && this.selectedCount == (pointer == null ? 0 : pointer.count)
         && this.selectedFlags == (pointer == null ? 0 : pointer.flags);
   }

   /**
    * The same reference, or both null, matches; exactly one null does not; otherwise the listed
    * fields are compared one by one.
    */
   public final boolean matchesState(ItemState other) {
      ItemState current = this.state;
      if (current == other) {
         return true;
      } else {
         return current != null && other != null
            ? current.type == other.type
               && current.id == other.id
               && current.count == other.count
               && current.level == other.level
               && current.amount == other.amount
               && current.flags == other.flags
               && current.source == other.source
               && current.target == other.target
            : false;
      }
   }
}
