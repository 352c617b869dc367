/*
 * Static helpers that build and update journal widgets in a shared Widget array indexed by widget
 * id. New widgets are made through createWidget, which claims an empty slot and throws if the id
 * is taken; createGridRow and createDisabledWidget build on it. The load checks (isLoaded,
 * hasJournalWidgets, getRootWidget) test that specific ids exist before other helpers index into
 * the array. Counting helpers walk a parent's child ids, read each visible child's caption widget,
 * test it with a predicate and pass the total to setWidgetScroll. updateDetailPanel lays out the
 * detail panel's header and texts in a wide or a compact form.
 */
package app.journal;

import app.base.StringUtil;
import app.loader.IndexPredicate;
import app.sprite.WidgetSprite;
import render.text.Font;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public abstract class JournalLayout {
	public static final String[] chapterFilterNames = new String[] { "All chapters", "Ready to claim", "Open chapters", "Locked chapters", "Claimed chapters" };
	public static final String[] taskFilterNames = new String[] { "All", "To do", "Done" };
	private static final int CHAPTER_REMAP_OFFSET = 60050;
	public static final WidgetSprite orbsIcon = new WidgetSprite("Orbs/worldmap", 0.54545456F, 0.54545456F);
	private static final int ITEM_REMAP_BASE = 62393;
	public static final String[] sortOptionNames = new String[] { "Name A-Z", "Name Z-A", "Most complete", "Least complete" };
	private static final int ENTRY_TEXT_BASE = 64920;
	private static final int TITLE_TEXT_BASE = 37000;
	private static final int TITLE_WIDGET_BASE = 2700;
	private static final int WIDGET_ENTRY_BASE = 60200;
	private static final int EXTRA_ELEMENT_BASE = 62932;
	private static final int ENTRY_WIDGET_BASE = 62900;
	private static final int END_EXCLUSIVE = 63000;
	public static final WidgetSprite atlasPortraitSelectedSprite = new WidgetSprite("Journal/AtlasPortraitSelected_v3", 1.0F, 1.0F);

	/**
	 * Acts only on top-level ids or the three listed ids. Hidden children and captions that are
	 * null are skipped, and the count is passed on even when it is zero.
	 */
	public static void countMatchingChildren(Widget[] widgets, int id, BiPredicate predicate) {
		if (isTopLevelId(id) || id == 59363 || id == 60172 || id == 62731) {
			Widget parent = widgets[id];
			if (parent != null) {
				int[] children = parent.childIdList;
				if (children != null) {
					int count = 0;

					for(int childId : children) {
						Widget child = widgets[childId];
						int textId;
						// For these two parents the caption sits in the next id, so child 22005 is
						// read from 22006. Otherwise it sits at the child's second child id.
						if (id == 22001 || id == 28001) {
							textId = childId + 1;
						} else {
							textId = child.childIdList[1];
						}

						if (!child.isHidden) {
							Widget textWidget = widgets[textId];
							if (textWidget != null) {
								String caption = textWidget.caption;
								if (caption != null && predicate.test(child, caption)) {
									++count;
								}
							}
						}
					}

					setWidgetScroll(count, parent);
				}
			}
		}
	}

	/**
	 * Returns null unless the array is long enough and 62406 exists. findClaimableWidget relies on
	 * that null.
	 */
	public static Widget getRootWidget(Widget[] widgets) {
		return widgets != null && widgets.length > 62406 && widgets[62406] != null ? widgets[59552] : null;
	}

	/**
	 * The length test covers 64896, the largest id checked, so the lookups after it cannot go out
	 * of bounds.
	 */
	public static boolean isLoaded(Widget[] widgets) {
		return widgets != null && widgets.length > 64896 && widgets[63534] != null && widgets[62978] != null && widgets[62687] != null && widgets[64896] != null && widgets[62581] != null;
	}

	/**
	 * Stacks rowCount children down the row at y = slot * rowHeight. With rowHeight 20 and 3 rows,
	 * ids firstChildId to firstChildId+2 sit at y 0, 20 and 40.
	 */
	public static Widget createGridRow(Widget[] widgets, int id, int parentId, int width, int rowHeight, int rowCount, int firstChildId) {
		Widget row = createWidget(widgets, id, parentId, 0, width, 1);
		row.layoutX = 1;
		row.layoutY = rowHeight;
		row.slotB(rowCount);

		for(int slot = 0; slot < rowCount; ++slot) {
			row.setChild(slot, firstChildId + slot, 0, slot * rowHeight);
		}

		return row;
	}

	/**
	 * A hoverIndex of 0 or more picks the wide layout: header 104x64, texts at x 122, title
	 * wrapped. Otherwise the header is 54x54, texts sit at x 73 and the title is cut to width.
	 * Widths are set before the extra-widget shift and before wrapping, because wrapping uses the
	 * final widths.
	 */
	public static void updateDetailPanel(Widget[] widgets, String title, String body, String description, int hoverIndex) {
		Widget panel = widgets[61270];
		Widget header = widgets[61282];
		boolean wide = hoverIndex >= 0;
		header.hoverIndex = hoverIndex;
		header.width = wide ? 104 : 54;
		header.height = wide ? 64 : 54;
		setValueForKey(header.modelId, wide ? 7 : 10, panel);
		int textX;
		if (wide) {
			textX = 122;
		} else {
			textX = 73;
		}

		Widget titleWidget = widgets[61272];
		Widget descriptionWidget = widgets[61275];
		Widget bodyWidget = widgets[61273];
		Widget extraWidget = widgets[62598];

		for (Widget textWidget : new Widget[]{titleWidget, descriptionWidget, bodyWidget}) {
			panel.childX[JournalHelper.findChildIndex(textWidget.modelId, panel)] = textX;
			// When enabled and 64363 is showing, the description is capped at 231 - textX, for
			// example 109 in the wide layout. Otherwise it gets panel.width - textX - 11.
			textWidget.width = textWidget == descriptionWidget && JournalHelper.isEnabled(widgets) && !widgets[64363].isHidden ? 231 - textX : panel.width - textX - 11;
		}

		setValueForKey(titleWidget.modelId, wide ? 8 : 12, panel);
		setValueForKey(descriptionWidget.modelId, wide ? 35 : 34, panel);
		int bodyKey;
		if (wide) {
			bodyKey = 48;
		} else {
			bodyKey = 47;
		}
		setValueForKey(bodyWidget.modelId, bodyKey, panel);
		boolean extraHidden = extraWidget.isHidden;
		int bodyColor;
		if (extraHidden) {
			bodyColor = 12897474;
		} else {
			bodyColor = 16108935;
		}
		bodyWidget.tint = bodyColor;
		bodyWidget.color = bodyColor;
		if (!extraHidden) {
			// The extra widget takes the body's place and pushes the body to its right.
			panel.childX[JournalHelper.findChildIndex(extraWidget.modelId, panel)] = textX;
			setValueForKey(extraWidget.modelId, bodyKey, panel);
			// If the extra widget is 40 wide, the body moves right by 45 and loses 45 of its
			// width.
			int shift = extraWidget.width + 5;
			panel.childX[JournalHelper.findChildIndex(bodyWidget.modelId, panel)] += shift;
			bodyWidget.width -= shift;
		}

		// Empty instead of null, so wrapping and truncation always get a string.
		if (title == null) {
			title = "";
		}

		String titleText;
		if (wide) {
			Font titleFont = titleWidget.font;
			titleText = wrapText(titleWidget.width, titleFont, title);
		} else {
			Font titleFont = titleWidget.font;
			titleText = truncateToWidth(titleWidget.width, titleFont, title);
		}
        titleWidget.caption = titleText;
        setWrappedText(descriptionWidget, description);
        if (body == null) {
            body = "";
        }
        Font bodyFont = bodyWidget.font;
        if (wide) {
            body = wrapText(bodyWidget.width, bodyFont, body);
        } else if (bodyFont != null && !body.isEmpty()) {
            // The Java literal here is a backslash followed by n, not a newline. It is used only
            // when a font exists and the body is non-empty.
            body = String.join("\\n", bodyFont.wrapLines(body, bodyWidget.width));
        }
        bodyWidget.caption = body;
	}

	/**
	 * Adapts a one-argument predicate to the two-argument form the counter expects.
	 */
	public static void countMatchingPredicate(Widget[] widgets, int id, Predicate predicate) {
		countMatchingChildren(widgets, id, new StringPredicateAdapter(predicate));
	}

	/**
	 * Ids below 7, negatives included, shift by CHAPTER_REMAP_OFFSET (3 becomes 60053). 10 is
	 * fixed. Every other id adds ITEM_REMAP_BASE (8 becomes 62401).
	 */
	public static int remapWidgetId(int id) {
		if (id == 10) {
			return 62415;
		} else if (id < 7) {
			return id + CHAPTER_REMAP_OFFSET;
		} else {
			return id + ITEM_REMAP_BASE;
		}
	}

	public static boolean hasJournalWidgets(Widget[] widgets) {
		return widgets != null && widgets.length > 62608 && widgets[62520] != null;
	}

	public static Widget createDisabledWidget(Widget[] widgets, int id, int parentId, int width, int height, int slotCount) {
		Widget widget = createWidget(widgets, id, parentId, 0, width, height);
		widget.slotB(slotCount);
		widget.layoutX = 1;
		widget.isHidden = true;
		return widget;
	}

	/**
	 * Does nothing until isLoaded passes. Then it sets the flag on widget TITLE_TEXT_BASE and
	 * refreshes the chapter buttons.
	 */
	public static void setJournalFlag(Widget[] widgets, boolean dirty) {
		if (!isLoaded(widgets)) {
			return;
		}
		widgets[TITLE_TEXT_BASE].dirtyText = dirty;
		updateChapterButtons(widgets);
	}

	public static void updateEntryEnabled(Widget[] widgets, int id, int firstId, int rows, int stride, int markerBase, int counterId) {
		int offset = id - firstId;
		// Only the first id of each row qualifies. With firstId 100, stride 4 and 3 rows, id 108
		// gives offset 8, so marker markerBase+2 hides when the caption is empty.
		if (offset >= 0 && offset < rows * stride && offset % stride == 0) {
			String caption = widgets[id].caption;
			widgets[offset / stride + markerBase].isHidden = caption == null || caption.isEmpty();
			countMatchingPredicate(widgets, counterId, new IndexPredicate(2));
		}

	}

	/**
	 * Covers 32 entries from ENTRY_WIDGET_BASE, and only while the root is active. Id 62905 checks
	 * 60205, which is the same widget hideWidget clears canCancel on, so a hidden entry is never
	 * claimable.
	 */
	public static Widget findClaimableWidget(Widget[] widgets, int id) {
		int entryIndex = id - ENTRY_WIDGET_BASE;
		Widget root = getRootWidget(widgets);
		if (entryIndex >= 0 && entryIndex < 32 && root != null && root.activeFlag) {
			int titleId = id - TITLE_WIDGET_BASE;
			Widget title = widgets[titleId];
			return !title.isHidden && title.canCancel ? title : null;
		} else {
			return null;
		}
	}

	public static void hideWidget(Widget[] widgets, int index) {
		// Skips the -1 that toSlotIndex returns for ids outside its range.
		if (index < 0) {
			return;
		}

		widgets[WIDGET_ENTRY_BASE + index].canCancel = false;
		Widget entry = widgets[ENTRY_WIDGET_BASE + index];
		widgets[EXTRA_ELEMENT_BASE + index].isHidden = true;
		entry.isHidden = true;
	}

	/**
	 * Applies only to children of END_EXCLUSIVE. 63008 becomes 59005, and ids from 63016 within
	 * questCount move down 3996, so 63016 becomes 59020. Everything else is returned unchanged.
	 */
	public static int remapSpecialId(int parentId, int id) {
		if (parentId != END_EXCLUSIVE) {
			return id;
		} else if (id == 63008) {
			return 59005;
		} else {
			int questIndex = id - 63016;
			return questIndex >= 0 && questIndex < QuestGuideLayout.questCount ? id - 3996 : id;
		}
	}

	public static void refreshJournal(Widget[] widgets, boolean flag) {
		int markId = 62613;
		updateItemMark(markId, flag, widgets);
	}

	/**
	 * Each id can be built once: a second call throws IllegalStateException. New widgets start
	 * hidden, with hoverWidgetId -1.
	 */
	public static Widget createWidget(Widget[] widgets, int id, int parentId, int type, int width, int height) {
		if (widgets[id] != null) {
			throw new IllegalStateException(StringUtil.format("World Journal widget collision at ", id));
		} else {
			Widget widget = new Widget();
			widget.modelId = id;
			widget.parentId = parentId;
			widget.type = type;
			widget.width = width;
			widget.height = height;
			widget.hidden = true;
			widget.hoverWidgetId = -1;
			widgets[id] = widget;
			return widget;
		}
	}

	/**
	 * Maps 64920 to 64951 onto slots 0 to 31, and anything else to -1.
	 */
	public static int toSlotIndex(int id) {
		int slot = id - ENTRY_TEXT_BASE;
		return slot >= 0 && slot < 32 ? slot : -1;
	}
}
