/*
 * Renders a hover tooltip in one of three ways, chosen on each draw call. When setData has
 * supplied sections, it draws a reward tooltip listing harvest profiles. Once setProgress or
 * markDirty has set the dirty flag, it draws a wrapped, clamped box with an optional progress bar;
 * otherwise it draws a fixed-grid box sized from the raw lines. The wrapped path gets its size and
 * line positions from computeLayout, which calls buildLayout once or twice and returns them in a
 * ProgressInfo. Timed hints from HintBase fade through their alpha and are handed to the client's
 * fadingHints list.
 */
package ui.hint;

import app.base.StringUtil;

import app.game.HarvestProfile;

import app.journal.GameClient;
import app.journal.ProgressInfo;

import app.sprite.WidgetSprite;

import com.alrevia.obmedex.client.model.definition.ItemDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.loop.SoftwareCanvas;
import render.text.Font;

public final class HoverHint extends HintBase {

   // ── Profile-tooltip fields (null sections = plain text hint) ──────
   public HarvestProfile[]       sections;
   public int[]               levels;     // player's skill levels, indexed by profileType
   public boolean             showLevels; // true on the full Ctrl+hover view
   public int[]               anchorBounds; // screen rect to place the tooltip beside, or null

   /**
    * When set, the non-profile branch uses the wrapped layout from computeLayout instead of the
    * fixed-grid box.
    */
   public boolean  dirty;
   /**
    * A value below zero means no progress bar is drawn. setProgress only ever stores values
    * clamped to 0..1.
    */
   public double progress = -1.0;
   /**
    * When true, the box is centered on x rather than starting at it.
    */
   public final boolean centered;
   /**
    * When true, the first line uses the large font and a 16 px line step instead of 13.
    */
   public final boolean largeTitle;
   
   public HoverHint(int x, int y, String text, boolean large) {
      super(text, x, y);
      centered = true;
      largeTitle = large;
   }
   
   public HoverHint(String text, int x, int y) {
      super(text, x, y);
      centered = true;
      largeTitle = false;
   }
   
   /**
    * Placed at a fixed (40, 34), left-aligned and without a timer.
    */
   public HoverHint(String text) {
      super(text, 40, 34);
      largeTitle = false;
      centered = false;
   }

   /**
    * Timed for 2500 ms from construction, so draw fades it out.
    */
   public HoverHint(int x, int y, int type, String text) {
      super(x, y, text, 2500L);
      centered = true;
      largeTitle = false;
   }
   
   /**
    * Timed for 3000 ms from construction.
    */
   public HoverHint(int x, int y, String text, Object tag) {
      super(x, y, text, 3000L);
      this.centered = true;
      this.largeTitle = false;
   }

   /** Extra vertical spacing requested by inline break tags. */
   public static int countBreakTags(String s) {
      // Counts presence, not occurrences. A line with both tags adds 6 px, while a line with three
      // <br> tags still adds only 4.
      return (s.contains("<br>") ? 4 : 0) + (s.contains("<sbr>") ? 2 : 0);
   }

   public static void drawProgressBar(int x, int y, int w, int h, double fraction) {
      // The darker border is drawn only when the bar is at least 3 px in both directions; the
      // track and fill are then inset by 1 px. For w=100, h=13 and fraction 0.5, the track is 98
      // by 11 and the fill is 49 wide.
      boolean border = w >= 3 && h >= 3;
      if (border) SoftwareCanvas.fillRectAlpha(x, y, w, h, 0x554b3e, 255);
      int inset = border ? 1 : 0;
      int innerW = w - inset * 2;
      int innerH = h - inset * 2;
      SoftwareCanvas.fillRectAlpha(x + inset, y + inset, innerW, innerH, 0x1c2521, 255);
      // The fraction is clamped to 0..1, so the fill never extends past the track.
      SoftwareCanvas.fillRectAlpha(x + inset, y + inset, (int)(innerW * Math.max(0D, Math.min(1D, fraction))), innerH, 0x449e78, 255);
   }

   public static String itemName(int id) {
      ItemDefinition def = ItemDefinition.lookup(id, true);
      // Falls back to a label built from "Item " and the id when the definition or its name is
      // missing.
      return def != null && def.name != null ? def.name : StringUtil.concat("Item ", id);
   }

   @Override
   public final void draw(GameClient client) {
      // Wrapped hints are skipped entirely while the client suppresses them. The other two paths
      // still draw.
      if (dirty && client.suppressWrappedHints) return;

      // Profile-reward tooltip branch
      if (sections != null) {
         // Outside resizable mode, fixed dimensions are used for the available area.
         int screenW = GameClient.resizableMode ? GameClient.screenWidth : 765 - 249;
         int screenH = GameClient.resizableMode ? GameClient.screenHeight : 503 - 165;

         final List<String> actionLines = new ArrayList<String>();
         final List<String> itemNames = new ArrayList<String>();
         final int iconSize = 32;
         final int padding = 10;
         // The width starts from the title plus 24 px, never below 190. It only grows as item
         // names, info lines and action lines are measured.
         int w = Math.max(190, client.largeFont.textWidth(text) + 24);
         int h = 42;
         for (HarvestProfile t : sections) {
            // The row height passed here, 36 in the detailed view or iconSize otherwise, is the
            // same step the drawing loop uses per reward.
            h = StringUtil.stackHeight(t.rewardItems.length, showLevels ? 36 : iconSize, 18, h);
            for (int id : t.rewardItems) {
               String name = itemName(id);
               // Names are looked up once here and read back by index while drawing, in the same
               // order.
               itemNames.add(name);
               w = Math.max(w, client.regularFont.textWidth(name) + padding + (iconSize + 4) + 12);
            }
            if (showLevels) {
               for (int i = 0; i < t.rewardItems.length; i++) {
                  String infoLine = "Level " + t.rewardChances[i] + "  |  Base XP " + t.rewardCounts[i];
                  w = Math.max(w, client.smallFont.textWidth(infoLine) + padding + (iconSize + 4) + 12);
               }
            }
            // The action line names the baseYield item, plus the baseTime item when that is
            // positive. With no yield, profileType 8 gets the axe text and every other type the
            // pickaxe text.
            String action = t.baseYield > 0
               ? itemName(t.baseYield) + (t.baseTime > 0 ? " + " + itemName(t.baseTime) : "")
               : t.profileType == 8 ? "Requires an axe" : "Requires a pickaxe";
            actionLines.add(action);
            // Action lines take space only in the detailed view, 16 px each, matching the step
            // used when they are drawn.
            if (showLevels) {
               w = Math.max(w, client.smallFont.textWidth(action) + 24);
               h += 16;
            }
         }

         int boxX = 0;
         int boxY = 0;
         boolean placed = false;
         // A box larger than the screen minus 8 px in either direction is never placed, so nothing
         // is drawn.
         if (w <= screenW - 8 && h <= screenH - 8) {
            // The default spot is 18 px right of and 22 px below the cursor. It flips to above the
            // cursor when it would pass the bottom edge, then is clamped inside a 4 px margin.
            boxX = Math.max(4, Math.min(x + 18, screenW - w - 4));
            int belowCursor = y + 22;
            boxY = Math.max(4, Math.min(belowCursor + h > screenH - 4 ? y - h - 12 : belowCursor, screenH - h - 4));

            // Prefer the space right or left of the anchor rect, then above or below it;
            // nothing is drawn when none of these fits.
            if (anchorBounds != null) {
               // Example: anchor {100, 50, 40, 20} with w 200 and screenW 516 gives rightX 148.
               // Since 148+200+4 = 352 fits, the box sits right of the anchor at the
               // cursor-derived boxY.
               int rightX = anchorBounds[0] + anchorBounds[2] + 8;
               int leftX = anchorBounds[0] - w - 8;
               if (rightX + w + 4 <= screenW) {
                  boxX = rightX;
                  placed = true;
               } else if (leftX >= 4) {
                  boxX = leftX;
                  placed = true;
               } else {
                  // Both horizontal sides failed, so the clamped boxX is kept and the box tries 8
                  // px above the anchor, then 8 px below it.
                  int aboveY = anchorBounds[1] - h - 8;
                  if (aboveY >= 4) {
                     boxY = aboveY;
                     placed = true;
                  } else {
                     int belowY = anchorBounds[1] + anchorBounds[3] + 8;
                     if (belowY + h + 4 <= screenH) {
                        boxY = belowY;
                        placed = true;
                     }
                  }
               }
            } else {
               // Without an anchor, the cursor-based position is always used.
               placed = true;
            }
         }

         if (placed) {
            GameClient.drawFrame(boxX, boxY, w, h, 240, client.tooltipFrame);
            int p = boxX + padding;
            int py = boxY + iconSize / 2 + 1;
            client.largeFont.drawText(0xfdb91f, py, p, text, true);

            py += iconSize / 2;
            int itemIndex = 0;
            int actionIndex = 0;
            // Walks sections in the same order as the sizing loop, so itemIndex and actionIndex
            // line up with the lists built there.
            for (HarvestProfile t : sections) {
               client.smallFont.drawText(0xc8beaa, py, p, t.name, true);
               py += 6;
               for (int i = 0; i < t.rewardItems.length; i++) {
                  int itemId = t.rewardItems[i];
                  WidgetSprite item = ItemDefinition.getSprite(true, itemId, 0, 0, iconSize);
                  if (item != null)
                     item.draw(p, py, false);
                  client.regularFont.drawText(0xffffff, py + 14, boxX + 48, itemNames.get(itemIndex++), true);
                  if (showLevels) {
                     // The level text is green when the player's level at profileType meets
                     // rewardChances[i], and red otherwise. Whenever showLevels is set, levels
                     // must be non-null and long enough to cover profileType.
                     String needs = levels[t.profileType] >= t.rewardChances[i] ? "@gre@" : "@red@";
                     int textY = py + iconSize - 4;
                     client.smallFont.drawText(0xd8d0be, textY, boxX + 48, StringUtil.startBuilder(needs, "Level ").append(t.rewardChances[i])
                           .append("@whi@  |  Base XP ").append(t.rewardCounts[i]).toString(), true);
                  }
                  // This row step must match the height handed to stackHeight during sizing.
                  py += showLevels ? 36 : iconSize;
               }
               if (showLevels) {
                  client.smallFont.drawText(0xc8beaa, py + 11, p, actionLines.get(actionIndex), true);
                  py += 16;
               }
               actionIndex++;
               py += 12;
            }
            // The footer is pinned 8 px above the bottom edge of the box and is not part of the py
            // flow.
            client.smallFont.drawText(0xb9b3a5, boxY + h - 8, p,
                  showLevels ? "XP per harvest, before bonuses" : "Hold Ctrl for details", true);
         }
         // The profile branch never falls through to the plain-text paths.
         return;
      }

      if (text == null) return;

      int origX = x;
      int origY = y;
      Font font = client.regularFont;

      int alpha = 240;
      // Only timed hints fade. remaining is floored at 390 ms, so an expired hint stays at its
      // faintest instead of vanishing; while still above that floor, the hint is added to
      // client.fadingHints on every draw. Within 1000 ms, alpha is remaining / 5, so 1000 gives
      // 200 and the floor gives 78.
      if (duration > 0L) {
         long elapsed = System.currentTimeMillis() - startTime;
         long remaining = duration - elapsed;
         if (remaining < 390L) {
            remaining = 390L;
         } else {
            client.fadingHints.add(this);
         }
         if (remaining <= 1000L) alpha = (int) remaining / 5;
      }

      // Skill XP hints get the next level and the remaining XP appended
      int mode = 0;
      // Expects the form "<name> exp: <number>" and parses parts[2] after splitting on spaces.
      // Anything after a line break and any non-digit grouping characters are dropped first, so
      // text already rewritten on an earlier frame parses the same way.
      if (text.contains(" exp: ")) {
         String[] parts = text.split(" ");
         int exp = Integer.parseInt(parts[2].split("\n")[0].replaceAll("\\D", ""));
         int level = GameClient.levelForXp(exp);

         if (level < 99) {
            level++;
            int points = 0;
            int needed = 0;
            // needed is the running total of points through level-1, divided by 4. Example: level
            // 1 becomes 2, and l=1 adds floor(1 + 300·2^(1/7)) = 332, so needed = 83. The step for
            // l=2 then adds to points without changing needed.
            for (int l = 1; l <= level; l++) {
               points += (int) Math.floor(l + 300 * Math.pow(2, l / 7.0D));
               if (l < level) needed = (int) Math.floor(points / 4);
            }
            // text is overwritten in place. mode 1 switches the fixed-grid path to left-aligned
            // drawing with a shadow.
            text = parts[0] + " exp: " + String.format("%,d", exp)
               + "\nNext level at: " + String.format("%,d", needed)
               + "\nRemaining: " + String.format("%,d", needed - exp);
         } else {
            text = parts[0] + " exp: " + String.format("%,d", exp);
         }
         mode = 1;
      }

      if (dirty) {
         // layout.index is the box width, layout.current its height, layout.max the bar height and
         // layout.data the bar label, all set by buildLayout.
         ProgressInfo layout = computeLayout(client);
         ArrayList segments = (ArrayList)layout.target;
         if (!segments.isEmpty()) {
            int boxX = centered ? x - layout.index / 2 : x;
            int boxY = y;
            // The box is pushed left when it plus 18 px would pass the right edge, and otherwise
            // kept at least 2 px from the left. The same rule is applied vertically below.
            int overflowX = boxX + layout.index + 18 - GameClient.screenWidth;
            if (overflowX > 0) {
               boxX -= overflowX;
            } else if (boxX < 2) {
               boxX = 2;
            }
            int overflowY = boxY + layout.current + 18 - GameClient.screenHeight;
            if (overflowY > 0) {
               boxY -= overflowY;
            } else if (boxY < 2) {
               boxY = 2;
            }

            // Flip above the cursor when the hint would cover it
            if (client.mouseX >= boxX && client.mouseY >= boxY
               && client.mouseX < boxX + layout.index && client.mouseY < boxY + layout.current) {
               // Moves the box up by its own height plus 12 px. The clamp that follows keeps it on
               // screen, which can put it back over the cursor.
               boxY = boxY - (layout.current + 12);
            }
            boxY = Math.max(2, Math.min(boxY, GameClient.screenHeight - layout.current - 18));
            int[] xEdges = new int[4];
            int[] yEdges = new int[4];

            WidgetSprite[] frame = client.tooltipFrame;
            int maxX = boxX + layout.index;
            int maxY = boxY + layout.current;
            // Corner slices are capped at half the box size, so opposite corners never overlap on
            // small boxes.
            int xOff = Math.min(frame[0].width, layout.index / 2);
            int yOff = Math.min(frame[0].height, layout.current / 2);
            xEdges[0] = boxX;
            xEdges[1] = boxX + xOff;
            xEdges[2] = maxX - xOff;
            xEdges[3] = maxX;
            yEdges[0] = boxY;
            yEdges[1] = boxY + yOff;
            yEdges[2] = maxY - yOff;
            yEdges[3] = maxY;

            for (int row = 0; row < 3; row++) {
               for (int col = 0; col < 3; col++) {
                  // row walks the x slices and col the y slices, so index / 3 in frame picks the
                  // horizontal slice. Each sprite is stretched to fill its cell, and cells of zero
                  // size are skipped.
                  WidgetSprite sprite = frame[row * 3 + col];
                  int outW = xEdges[row + 1] - xEdges[row];
                  int outH = yEdges[col + 1] - yEdges[col];
                  if (outW > 0 && outH > 0) {
                     sprite.drawTransformed(
                           xEdges[row],
                           yEdges[col],
                           outW / (float)sprite.width,
                           outH / (float)sprite.height,
                           1.0F,
                           1.0F,
                           alpha,
                           0,
                           false,
                           16777215
                        );
                  }
               }
            }

            for (TextSegment seg : (ArrayList<TextSegment>)segments) {
               // seg.x carries the baseline offset from the box top, as buildLayout stores it.
               seg.font.drawText(0xf5b257, boxY + seg.x, boxX + 8, seg.text, true);
            }

            if (layout.data != null) {
               int barX = boxX + 8;
               // The bar sits 6 px above the bottom, matching the 6 + max that buildLayout added
               // to the height.
               int barY = boxY + layout.current - layout.max - 6;
               int barW = layout.index - 18;
               drawProgressBar(barX, barY, barW, layout.max, progress);
               int labelY = barY + (layout.max + client.smallFont.height) / 2 - 1;
               client.smallFont.drawCentered(0xffffff, labelY, barX + barW / 2, (String)layout.data, true);
            }
         }
      } else {
         // Fixed-grid path: 13 px per line plus break-tag spacing, then rounded to the next
         // multiple of 15 strictly above. Two plain lines give 26, which becomes 30.
         String[] lines = text.split("\n");
         int height = lines.length * 13;
         for (String line : lines) {
            height += countBreakTags(line);
         }
         height /= 15;
         height++;
         height *= 15;

         int width;
         if (dirty) {
            width = computeLayout(client).index;
         } else {
            width = 0;
            // Uses the widest line with tags stripped, measuring the first line in the large font
            // when largeTitle is set. The width is also rounded to the next multiple of 15
            // strictly above, so 100 becomes 105 and 105 becomes 120.
            String[] rowLines = text.split("\n");
            for (int i = 0; i < rowLines.length; i++) {
               int tw = (i == 0 && largeTitle ? client.largeFont : client.regularFont)
                  .textWidth(rowLines[i].replace("<br>", "").replace("<sbr>", ""));
               width = Math.max(width, tw);
            }
            width = 15 * (width / 15 + 1);
         }

         if (centered) {
            x -= width / 2;
         }

         // Only in resizable mode is the right edge pulled in to leave 16 px of margin.
         if (GameClient.resizableMode && x + width + 8 + 8 > GameClient.screenWidth) {
            x = GameClient.screenWidth - width - 8 - 8;
         }

         GameClient.drawFrame(x, y, width, height, alpha, client.tooltipFrame);
         // y now steps downward from the first baseline; both it and x are restored at the end of
         // draw.
         y += 16;

         for (int i = 0; i < lines.length; i++) {
            Font font2;
            int lineHeight;
            if (i == 0 && largeTitle) {
               font2 = client.largeFont;
               lineHeight = 16;
            } else {
               font2 = client.regularFont;
               lineHeight = 13;
            }
            int extra = countBreakTags(lines[i]);
            y += extra;
            String stripped = lines[i].replace("<br>", "").replace("<sbr>", "");
            // Multi-line skill XP hints are drawn left-aligned with a drop shadow
            if (mode != 0 && lines.length > 1) {
               // A black copy one pixel down and right forms the shadow beneath the coloured text.
               font2.drawText(0x000000, y + 4, x + 10, stripped, false);
               font2.drawText(0xf5b257, y + 3, x + 9, stripped, false);
            } else if (stripped.indexOf(64) >= 0) {
               // Text carrying inline @color@ tags
               font2.drawCentered(0xf5b257, y + 4, x + width / 2 + 10, stripped, true);
            } else {
               font2.drawCentered(0xf5b257, y + 4, x + width / 2 + 10, stripped);
            }
            y += lineHeight;
         }
      }

      // Centering, clamping and line stepping changed the inherited position. Restoring it keeps
      // the next draw anchored at the same point.
      x = origX;
      y = origY;
   }

   /** Wraps the text at 260 px, or at the full usable width when it would be too tall. */
   public final ProgressInfo computeLayout(GameClient client) {
      // The usable width leaves 38 px. Example on an 800×600 screen: maxWidth is 260, and a layout
      // taller than 580 is rebuilt at 762.
      int screenW = GameClient.screenWidth - 30 - 8;
      int maxWidth = Math.min(260, screenW);

      ProgressInfo layout = buildLayout(maxWidth, client);

      int screenH = GameClient.screenHeight - 20;
      // The second pass runs only when it can widen the layout, and its result is used even if it
      // is still too tall.
      if (layout.current > screenH && maxWidth < screenW) {
         layout = buildLayout(screenW, client);
      }

      return layout;
   }

   /**
    * Lays out lines top-down starting 6 px in. It returns a layout with no segments when maxWidth
    * is zero or less, which draw treats as nothing to show.
    */
   public final ProgressInfo buildLayout(int maxWidth, GameClient client) {
      ProgressInfo layout = new ProgressInfo();
      if (maxWidth <= 0) return layout;

      int cursorY = 6;
      String[] lines = text.split("\n");
      ArrayList target = (ArrayList)layout.target;

      for (int i = 0; i < lines.length; i++) {
         String raw = lines[i];
         String clean = raw.replace("<br>", "").replace("<sbr>", "").trim();

         // Only the first line that yields segments can be the header, because target is still
         // empty at that point.
         boolean header = target.isEmpty() && largeTitle;
         Font font = header ? client.largeFont : client.regularFont;
         // Lines that measure zero width are skipped whole, so their break tags add no space. Tag
         // spacing also applies only after the first line has been laid.
         if (font.textWidth(clean) != 0) {
            if (!target.isEmpty()) {
               cursorY += countBreakTags(raw);
            }

            List wrapped = (List)font.wrap(clean, maxWidth);
            Iterator segs = wrapped.iterator();

            while (segs.hasNext()) {
               String seg = (String)segs.next();
               // Each baseline is the cursor plus the font height, the box height becomes baseline
               // + 8, and the next segment starts 1 px below. The width tracks the widest segment
               // plus 18.
               int baseY = cursorY + font.height;
               target.add(new TextSegment(baseY, font, seg));
               layout.index = Math.max(layout.index, font.textWidth(seg) + 18);
               layout.current = baseY + 8;
               cursorY = baseY + 1;
            }
            if (header) {
               // The header gets 3 px of extra space below it.
               cursorY += 3;
            }
         }
      }

      // The default progress of -1 keeps the bar out, and the bar also needs at least one line of
      // text.
      if (progress >= 0.0D && !target.isEmpty()) {
         String tag;
         // Only exactly 1.0 reads Max. Anything lower is capped at 99%, so 0.999 shows 99% rather
         // than 100%.
         if (progress == 1.0D) {
            tag = "Max";
         } else {
            tag = Math.min(99, (int)Math.nextUp(progress * 100.0F)) + "%";
         }

         int tw = client.smallFont.textWidth(tag) + 4 /* label does not touch ends */;
         // The bar is dropped when even its label does not fit. Otherwise it is at least 96 px
         // wide, never wider than maxWidth, and at least 13 px tall.
         if (tw <= maxWidth) {
            int barW = Math.min(maxWidth, Math.max(96, tw));
            layout.index = Math.max(layout.index, barW + 18);
            layout.data = tag;
            layout.max = Math.max(13, client.smallFont.height + 4);
            layout.current += 6 + layout.max;
         }
      }

      return layout;
   }

   /**
    * Non-null sections make the next draw call use the reward-tooltip branch.
    */
   public final void setData(HarvestProfile[] sections, int[] levels, boolean showLevels, int[] anchorBounds) {
      this.sections = sections;
      this.levels = levels;
      this.showLevels = showLevels;
      this.anchorBounds = anchorBounds;
   }

   public final void setProgress(double progress) {
      // The value is clamped to 0..1, and dirty is set so that draw switches to the wrapped layout
      // that shows the bar.
      progress = Math.max(0.0D, Math.min(1.0D, progress));
      this.progress = progress;
      dirty = true;
   }

   public final void markDirty() {
      // Switches draw to the wrapped layout without touching progress.
      dirty = true;
   }
}
