/*
 * Immutable snapshot of a paged list panel's geometry and contents, with hit testing that maps a
 * point to a numeric region code. The constructor derives how many items fit on a page, the page
 * count and the clamped current page, and cellTypeAt and getItemIndexAt both rely on the same
 * layout: a 42-pixel header, a control row at 49..82 and 22-pixel item rows from 129. The static
 * getters only read fields.
 */
package app.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PagedListLayout {
    public final int type;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int margin;
    public final int padding;
    public final List items;
    public final List alternateItems;
    public final boolean useAlternateItems;
    public final int count;
    public final int columns;
    public final int pageCount;
    public final int page;

    public PagedListLayout(int type, int x, int y, int width) {
        // With height 34 the rows-per-page formula gives (34-213)/22 = -8, raised to 1, so an
        // empty layout has one page and page 0.
        this(type, x, y, width, 34, 0, 0, Collections.emptyList(), Collections.emptyList(), false, 0);
    }

    public PagedListLayout(int type, int x, int y, int width, int height, int margin, int padding, ArrayList items, ArrayList alternateItems, boolean useAlternateItems, int requestedPage) {
        // The casts select the List overload; without them this call would resolve to itself.
        this(type, x, y, width, height, margin, padding, (List) items, (List) alternateItems, useAlternateItems, requestedPage);
    }

    public PagedListLayout(int type, int x, int y, int width, int height, int margin, int padding, List items, List alternateItems, boolean useAlternateItems, int requestedPage) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.margin = margin;
        this.padding = padding;
        this.items = items;
        this.alternateItems = alternateItems;
        this.useAlternateItems = useAlternateItems;
        this.count = useAlternateItems ? alternateItems.size() : items.size();
        // Items per page is (height-213)/22 clamped to 1..5; height 300 gives 87/22 = 3.
        this.columns = Math.max(1, Math.min(5, (height - 49 - 16 - 100 - 48) / 22));
        this.pageCount = Math.max(1, (this.count + this.columns - 1) / this.columns);
        // Pages round up and the page is clamped to the last one: 7 items at 3 per page give 3
        // pages, and requested page 5 becomes 2.
        this.page = Math.min(requestedPage, this.pageCount - 1);
    }

    public static List getAlternateItems(PagedListLayout state) {
        return state.alternateItems;
    }

    public static boolean isUsingAlternateItems(PagedListLayout state) {
        return state.useAlternateItems;
    }

    public static int getHeight(PagedListLayout state) {
        return state.height;
    }

    public static int getPage(PagedListLayout state) {
        return state.page;
    }

    public static int getPageCount(PagedListLayout state) {
        return state.pageCount;
    }

    public static List getItems(PagedListLayout state) {
        return state.items;
    }

    public static int getColumns(PagedListLayout state) {
        return state.columns;
    }

    public static int getType(PagedListLayout state) {
        return state.type;
    }

    public static int getCount(PagedListLayout state) {
        return state.count;
    }

    public static int getMargin(PagedListLayout state) {
        return state.margin;
    }

    public static int getPadding(PagedListLayout state) {
        return state.padding;
    }

    public static int getWidth(PagedListLayout state) {
        return state.width;
    }

    public static int getX(PagedListLayout state) {
        return state.x;
    }

    public static int getY(PagedListLayout state) {
        return state.y;
    }

    /**
     * Returns 1 outside the bounds or on empty space; types 1 and 3 map the whole area to 2 and 3.
     * Elsewhere the header gives 4, or 5 on type 2's close box, type 4's footer buttons give 11 to
     * 13, the control row gives 6 to 9, and item rows give 10.
     */
    public static int cellTypeAt(PagedListLayout state, int mouseX, int mouseY) {
        boolean inside = mouseX >= state.x && mouseX < state.x + state.width && mouseY >= state.y && mouseY < state.y + state.height;
        if (!inside) {
            return 1;
        } else if (state.type == 1) {
            return 2;
        } else if (state.type == 3) {
            return 3;
        } else {
            int localX = mouseX - state.x;
            int localY = mouseY - state.y;
            int width = state.width;
            int height = state.height;
            if (localY < 42) {
                if (state.type == 2 && localX >= width - 48) {
                    // Inside type 2's right 48-pixel header strip only the inner box counts; its
                    // border returns 1, not 4.
                    return localX < width - 4 && localY >= 4 && localY < 38 ? 5 : 1;
                }

                return 4;
            }

            if (state.type == 4) {
                if (localY >= height - 38 && localY < height - 4) {
                    if (localX >= width - 88 && localX < width - 8) {
                        return 13;
                    }

                    if (localX >= width - 172 && localX < width - 92) {
                        return 12;
                    }

                    if (localX >= 8 && localX < 90) {
                        return 11;
                    }
                }

                return 1;
            }

            int page = state.page;
            if (localY >= 49 && localY < 83) {
                if (localX >= 10 && localX < 90) {
                    return 6;
                }

                if (localX >= 94 && localX < 200) {
                    return 7;
                }

                // Previous (8) and next (9) only register when such a page exists.
                if (localX >= width - 93 && localX < width - 53 && page > 0) {
                    return 8;
                }

                if (localX >= width - 50 && localX < width - 10 && page + 1 < state.pageCount) {
                    return 9;
                }
            }

            // Rows past the item count return 1. Example: page 1, 3 per page, 5 items: localY 151
            // is row 1, index 4, giving 10; localY 173 is row 2, index 5, giving 1.
            return localX >= 10 && localX < width - 10 && localY >= 129 && localY < state.columns * 22 + 129 && (localY - 129) / 22 + page * state.columns < state.count ? 10 : 1;
        }
    }

    public final boolean contains(int x, int y) {
        // Type 4 claims every point regardless of bounds.
        return this.type == 4 || x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height;
    }

    public static int getScrollRange(PagedListLayout layout) {
        // The height below the 42-pixel header.
        return layout.height - 42;
    }

    public static int getItemIndexAt(PagedListLayout layout, int mouseY) {
        // Same row maths as cellTypeAt without bounds checks, so the index is only in range where
        // cellTypeAt returns 10; with y 100, mouseY 251, page 1 and 3 per page it gives
        // (251-100-129)/22 + 3 = 4.
        int index = layout.page * layout.columns;
        return (mouseY - layout.y - 129) / 22 + index;
    }
}
