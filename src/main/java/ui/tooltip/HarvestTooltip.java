/*
 * Draws a framed tooltip in one of two modes: plain text, where draw sizes the frame from the
 * lines, keeps it on screen and fades timed tooltips, or a panel listing harvest profiles with
 * reward icons, names and optional level and XP lines. setEntries switches a tooltip to panel
 * mode, after which draw hands over to drawHarvestPanel. Layout moves posX and posY, which text
 * mode restores at the end. measureHeight repeats draw's width rules, so the two must change
 * together.
 */
package ui.tooltip;

import app.journal.GameClient;
import render.text.Font;
import app.passkey.GlConstants;
import app.sprite.WidgetSprite;
import com.alrevia.obmedex.client.model.definition.ItemDefinition;
import harvest.HarvestProfile;

import java.util.ArrayList;

public final class HarvestTooltip extends Tooltip {

	public HarvestProfile[] entries;
	public int[] levels;
	/**
	 * Bounds of the element the panel sits beside, read as x, y, width, height; null lets the
	 * panel follow posX and posY alone.
	 */
	public int[] anchor;
	public boolean showXp;
	public boolean centered;
	public final boolean largeTitle;
	public final boolean centerX;

	public HarvestTooltip(String text, int x, int y) {
		super(text, x, y);
		this.centerX = true;
		this.largeTitle = false;
	}

	public HarvestTooltip(int x, int y, String text, boolean largeTitle) {
		super(text, x, y);
		this.centerX = true;
		this.largeTitle = largeTitle;
	}

	public HarvestTooltip(int x, int y, String text, boolean largeTitle, boolean centerX) {
		super(text, x, y);
		this.largeTitle = largeTitle;
		this.centerX = centerX;
	}

	/**
	 * Timed variant living 2500 ms from construction; the kind argument is not stored.
	 */
	public HarvestTooltip(int x, int y, int kind, String text) {
		super(x, y, text, 2500);
		this.centerX = true;
		this.largeTitle = false;
	}

	public HarvestTooltip(int x, int y, String text, Object unused) {
		super(x, y, text, 3000);
		this.centerX = true;
		this.largeTitle = false;
	}

	@Override
	public final void draw(GameClient client) {
		if (entries != null) {
			drawHarvestPanel(client);
			return;
		}

		if (text == null)
			return;

		int origin_x = posX;
		int origin_y = posY;
		int alphaPercent;
		final Font font = client.regularFont;
		int expTooltip = 0;

		// Remaining life in ms. Above 390 the tooltip re-adds itself to client.tooltips for the
		// next frame; below, it is held at 390 and not re-added. Alpha is 240 above 1000 ms, else
		// remaining/5: 800 ms gives 160, the floor gives 78.
		if (duration > 0) {
			long age = duration - (System.currentTimeMillis() - startTime);

			if (age < 390) {
				age = 390;
			} else {
				client.tooltips.add(this);
			}

			if (age > 1000) {
				alphaPercent = 240;
			} else {
				alphaPercent = (int) age / 5;
			}
		} else {
			alphaPercent = 240;
		}

		// With text "Mining exp: 1,234", parts[2] is "1,234" and the digit filter gives 1234;
		// below level 99 two lines add the next level's XP and the remainder. The result is stored
		// back in text, and the added newlines count as whitespace, so a later frame reparses the
		// same parts[2].
		if (text.contains(" exp: ")) {
			expTooltip = 1;
			final String[] parts = text.split("\\s+");
			final int exp = Integer.parseInt(parts[2].replaceAll("\\D", ""));
			final int level = GameClient.levelForXp(exp);
			if (level < 99) {
				final int nextExp = GameClient.xpForLevel(level + 1);
				text = parts[0] + " exp: " + String.format("%,d", new Object[]{exp}) + '\n' + "Next level at: " + String.format("%,d", new Object[]{nextExp}) + '\n' + "Remaining: " + String.format("%,d", new Object[]{nextExp - exp});
			} else {
				text = parts[0] + " exp: " + String.format("%,d", new Object[]{exp});
			}

		}
		final int lineHeight = font.lineHeight;
		final String[] lines = text.split("\n");
		int height = lines.length * 13;

		for (final String line : lines) {
			height += (line.contains("<br>") ? 4 : 0) + (line.contains("<sbr>") ? 2 : 0);
		}

		if (centered) {
			height += (largeTitle ? 3 : 0) + 20;
		} else {
			// Rounds up to the next multiple of 15 and always adds a step: 26 becomes 30, 30
			// becomes 45.
			height = (height / 15 + 1) * 15;
		}

		int width = 0;
		for (int i = 0; i < lines.length; ++i) {
			final int markupWidth = (i == 0 && largeTitle ? client.largeFont : client.regularFont).textWidth(stripBreaks(lines[i])) + (centered ? 2 : 0);
			if (markupWidth > width) {
				width = markupWidth;
			}
		}

		if (centered) {
			width += 24;
		}

		// Centered widths round up to a multiple of 15, so 126 becomes 135; otherwise a step is
		// always added, so 100 becomes 105 and 105 becomes 120.
		width = centered ? (width + 14) / 15 : width / 15 + 1;
		width *= 15;

		if (centerX) {
			posX -= width / 2;
		}

		// Centered frames stay 18 px inside the right and bottom edges and at least 2 px from the
		// left and top; if the mouse then lies inside the box, it moves up by height + 12 and is
		// clamped again.
		if (centered) {
			if (posX + width + 18 - GameClient.screenWidth > 0)
				posX -= posX + width + 18 - GameClient.screenWidth;
			else if (posX < 2)
				posX = 2;
			if (posY + height + 18 - GameClient.screenHeight > 0)
				posY -= posY + height + 18 - GameClient.screenHeight;
			else if (posY < 2)
				posY = 2;
			posY = client.mouseX >= posX && client.mouseY >= posY && client.mouseX < posX + width && client.mouseY < posY + height ? posY - (height + 12) : posY;
			posY = Math.max(2, Math.min(posY, GameClient.screenHeight - height - 18));
		} else if (GameClient.resizableMode && posX + width + 16 > GameClient.screenWidth) {
			posX = GameClient.screenWidth - width - 16;
		}

		GameClient.drawFrame(posX, posY, width, height, alphaPercent, client.tooltipFrame);
		posY += centered && largeTitle ? 14 : 16;

		for (int row = 0; row < lines.length; ++row) {
			final Font textFont = row == 0 && largeTitle ? client.largeFont : client.regularFont;
			final int lineStep = row == 0 && largeTitle ? 16 : 13;
			final String markup = lines[row];
			posY += (markup.contains("<br>") ? 4 : 0) + (markup.contains("<sbr>") ? 2 : 0);
			final String rendered = centered ? stripBreaks(lines[row]).trim() : stripBreaks(lines[row]);

			if (centered) {
				if (lines.length == 1) {// tooltip with only one line of text
					if (rendered.indexOf('@') >= 0) {
						textFont.drawCentered(0xF5B257, posY + 4, posX + width / 2, rendered, true);

					} else {
						textFont.drawCentered(0xF5B257, posY + 4, posX + width / 2, rendered);
					}
				} else {
					textFont.drawText(0xF5B257, posY + 4, posX + (row == 0 && largeTitle ? 9 : 12), rendered, true);
				}
			} else if (expTooltip != 0 && lines.length > 1) {
				textFont.drawText(0, posY + 4, posX + 10, rendered, false);
				textFont.drawText(0xF5B257, posY + 3, posX + 9, rendered, false);
			} else if (rendered.indexOf('@') >= 0) {
				textFont.drawCentered(0xF5B257, posY + 4, posX + width / 2 + 10, rendered, true);
			} else {
				textFont.drawCentered(0xF5B257, posY + 4, posX + width / 2 + 10, rendered);
			}

			posY += lineStep;
		}

		// Without this restore, a centerX tooltip drawn again next frame would drift left by half
		// its width each time.
		posX = origin_x;
		posY = origin_y;
	}

	/**
	 * Returns the frame width draw would use for the current text and flags, by the same
	 * widest-line and rounding rules; text must be non-null.
	 */
	public final int measureHeight(GameClient client) {
		int width = 0;
		final String[] tooltipLines = text.split("\n");
		final Font font = client.regularFont;
		for (int i = 0; i < tooltipLines.length; ++i) {
			final int textWidth = (i == 0 && largeTitle ? client.largeFont : client.regularFont).textWidth(stripBreaks(tooltipLines[i])) + (centered ? 2 : 0);
			if (textWidth > width) {
				width = textWidth;
			}
		}

		if (centered) {
			width += 24;
		}

		width = centered ? (width + 14) / 15 : width / 15 + 1;
		width *= 15;
		return width;
	}

	/**
	 * Falls back to a label built from "Item " and the id when lookup gives nothing or a
	 * definition without a name.
	 */
	public static String itemName(int itemId) {
		final ItemDefinition def = ItemDefinition.lookup(itemId, true);
		String name;
		if (def != null) {
			name = def.name;
			if (name == null) {
				name = GlConstants.appendInt("Item ", itemId);
			}
		} else {
			name = GlConstants.appendInt("Item ", itemId);
		}

		return name;
	}

	public static String stripBreaks(String markup) {
		return markup.replace("<br>", "").replace("<sbr>", "");
	}

	private void drawHarvestPanel(GameClient client) {
		final int maxW = GameClient.resizableMode ? GameClient.screenWidth : 516;
		final int maxH = GameClient.resizableMode ? GameClient.screenHeight : 338;
		final ArrayList<String> itemNames = new ArrayList<String>();
		final ArrayList<String> requirements = new ArrayList<String>();
		// Width starts at 190 or the large-font title plus 24 and grows to fit each name plus 58
		// and, with XP, each level line plus 58 and requirement plus 24. Height starts at 42 and
		// adds 18 per entry, 32 per reward (36 with XP) and 16 per requirement line: one entry,
		// two rewards, XP gives 42 + 18 + 72 + 16 = 148.
		int width = Math.max(190, client.largeFont.textWidth(text) + 24);
		int height = 42; // title + padding

		for (HarvestProfile entry : entries) {
			height += 18 + entry.rewardIds.length * (showXp ? 36 : 32);
			for (int id : entry.rewardIds) {
				final String name = itemName(id);
				itemNames.add(name);
				width = Math.max(width, client.regularFont.textWidth(name) + 58);
			}

			if (showXp) {
				for (int j = 0; j < entry.rewardIds.length; ++j) {
					width = Math.max(width, client.smallFont.textWidth("Level " + entry.percentages[j] + "  |  Base XP " + entry.quantities[j]) + 58);
				}
			}

			// With minLevel above 0 the requirement names the item ids in minLevel and maxLevel;
			// otherwise profileType 8 gets the axe text and any other the pickaxe text.
			final String requirement = entry.minLevel > 0
					? itemName(entry.minLevel) + (entry.maxLevel > 0 ? " + " + itemName(entry.maxLevel) : "")
					: entry.profileType == 8 ? "Requires an axe" : "Requires a pickaxe";
			requirements.add(requirement);

			if (showXp) {
				width = Math.max(width, client.smallFont.textWidth(requirement) + 24);
				height += 16;
			}
		}

		int x = posX;
		int y = posY;
		int[] frame = null;
		// Drawn only if it fits within 8 px of the area; by default 18 px right of posX and 22 px
		// below posY, flipped above by height + 12 when it would run off the bottom, then kept 4
		// px inside.
		if (width <= maxW - 8 && height <= maxH - 8) {
			x = Math.max(4, Math.min(x + 18, maxW - width - 4));
			y = Math.max(4, Math.min(y + 22 + height > maxH - 4 ? y - height - 12 : y + 22, maxH - height - 4));

			// Place beside the anchor: right, then left, then above, then below
			if (anchor != null) {
				// Right and left keep the cursor-based y, above and below keep the cursor-based x;
				// if no side fits, frame stays null and nothing is drawn.
				final int rightX = anchor[0] + anchor[2] + 8;
				if (rightX + width + 4 <= maxW) {
					x = rightX;
					frame = new int[]{x, y, width, height};
				} else {
					final int leftX = anchor[0] - width - 8;
					if (leftX >= 4) {
						x = leftX;
						frame = new int[]{x, y, width, height};
					} else {
						final int aboveY = anchor[1] - height - 8;
						if (aboveY >= 4) {
							y = aboveY;
							frame = new int[]{x, y, width, height};
						} else {
							final int belowY = anchor[1] + anchor[3] + 8;
							if (belowY + height + 4 <= maxH) {
								y = belowY;
								frame = new int[]{x, y, width, height};
							}
						}
					}
				}
			} else {
				frame = new int[]{x, y, width, height};
			}
		}

		if (frame == null)
			return;

		x = frame[0];
		y = frame[1];
		GameClient.drawFrame(x, y, width, height, 240, client.tooltipFrame);

		int textX = x + 10;
		int textY = y + 17;
		client.largeFont.drawText(0xFDB91F, textY, textX, text, true);
		textY += 16;
		// These indices line up with the lists only because the sizing loop visited entries and
		// rewards in the same order; requirementIndex advances per entry even when requirements
		// are not drawn.
		int nameIndex = 0;
		int requirementIndex = 0;

		for (HarvestProfile entry : entries) {
			client.smallFont.drawText(0xC8BEAA, textY, textX, entry.name, true);
			textY += 6;

			for (int j = 0; j < entry.rewardIds.length; ++j) {
				final WidgetSprite icon = ItemDefinition.getSprite(true, entry.rewardIds[j], 0, 0, 32);
				if (icon != null) {
					icon.draw(textX, textY, false);
				}

				client.regularFont.drawText(0xFFFFFF, textY + 14, x + 48, itemNames.get(nameIndex++), true);
				if (showXp) {
					// levels needs an index for every profileType in entries; the markup prefix
					// records whether that level reaches percentages[j].
					final boolean enough = levels[entry.profileType] >= entry.percentages[j];
					client.smallFont.drawText(0xD8D0BE, textY + 28, x + 48, GlConstants.buildPair(enough ? "@gre@" : "@red@", "Level ").append(entry.percentages[j]).append("@whi@  |  Base XP ").append(entry.quantities[j]).toString(), true);
				}

				textY += showXp ? 36 : 32;
			}

			if (showXp) {
				client.smallFont.drawText(0xC8BEAA, textY + 11, textX, requirements.get(requirementIndex), true);
				textY += 16;
			}

			++requirementIndex;
			textY += 12;
		}

		client.smallFont.drawText(0xB9B3A5, y + height - 8, textX, showXp ? "XP per harvest, before bonuses" : "Hold Ctrl for details", true);
	}

	/**
	 * draw checks entries first, so while it is non-null the text layout is skipped.
	 */
	public final void setEntries(HarvestProfile[] entries, int[] levels, boolean showXp, int[] anchor) {
		this.entries = entries;
		this.levels = levels;
		this.showXp = showXp;
		this.anchor = anchor;
	}

	public final void setCentered() {
		centered = true;
	}

}
