/*
 * Computes screen rectangles for up to 35 numbered controls from the screen size, a variant and a
 * mode, then hit-tests touch points against them. Rects hold [left, top, width, height], and a
 * slot left zeroed has width 0, so it never matches. Mode 4 places only slot 16. Other modes place
 * a left column (slots 1–4), a right column (5–9) and round slots 13 and 14, using a compact
 * arrangement below a height of 400; the variant then blanks slots, and the mode adds menu rows
 * from slot 17 up. hitTest reads the same table.
 */
package app.client;

import app.passkey.StringCodes;

public final class ControlLayout {
    public final int[][] rects;
    public final int width;
    public final int height;
    public final int cols;
    public final int variant;
    public final int extra;
    public final int mode;
    public final int sideInset;
    public final int buttonSize;
    public final int innerTop;
    public final int innerBottom;

    public ControlLayout(int width, int height, int cols, int variant, int extra, int mode) {
        this.rects = new int[35][4];
        this.width = width;
        this.height = height;
        this.cols = cols;
        this.variant = variant;
        this.extra = extra;
        this.mode = mode;
        // For a height of 720: cappedInset = min(86, 102) = 86, and buttonSize = max(42, min(62,
        // (720-140-172)/4 = 102)) = 62.
        int cappedInset = Math.min(86, height / 7);
        this.buttonSize = Math.max(42, Math.min(62, (height - 140 - cappedInset * 2) / 4));
        // sideInset has the same cap but a floor of 54, so on short screens it differs from
        // cappedInset (at a height of 300, cappedInset is 42 and sideInset is 54).
        this.sideInset = Math.max(54, Math.min(86, height / 7));
        this.innerTop = this.sideInset + 28;
        this.innerBottom = height - 44 - this.sideInset;
        if (mode == 4) {
            this.setRect(16, width / 2 - 72, 12, 144, 40);
        } else {
            // leftSpan is at least 58; for a height of 720 it is max(58, 590-86-276-12) = 216.
            int leftSpan = Math.max(58, this.innerBottom - this.sideInset - (this.buttonSize + 7) * 4 - 12);

            for(int slot = 0; slot < 4; ++slot) {
                this.setRect(1 + slot, 18, StringCodes.mapIndex(this.buttonSize, 7, slot, leftSpan), 16 + this.buttonSize, this.buttonSize);
            }

            // For a height of 720, rightSpan is max(174, (720-340)/2) = 190.
            int rightSpan = Math.max(174, (height - (this.buttonSize + 6) * 5) / 2);
            int rightX = width - this.buttonSize - 24;

            for(int slot = 0; slot < 5; ++slot) {
                this.setRect(5 + slot, rightX, StringCodes.mapIndex(this.buttonSize, 6, slot, rightSpan), 16 + this.buttonSize, this.buttonSize);
            }

            // The left edge innerTop - sideInset always works out to 28, and the square has a side
            // of 2*sideInset.
            this.setRect(13, this.innerTop - this.sideInset, this.innerBottom - this.sideInset, 2 * this.sideInset, 2 * this.sideInset);
            int radius = Math.max(42, this.sideInset - 10);
            // A circle of radius at least 42 whose right edge sits 16 pixels left of the right
            // column and whose bottom sits 76 pixels above the screen bottom.
            this.setRect(14, rightX - radius - 16 - radius, height - 76 - 2 * radius, 2 * radius, 2 * radius);
            // Below a height of 400, fixed rows replace the columns and a fixed 92-pixel square
            // replaces slot 14, while slot 13 is recomputed with the same formula.
            if (height < 400) {
                for(int slot = 0; slot < 4; ++slot) {
                    this.setRect(1 + slot, 12 + slot * 55, 54, 50, 42);
                }

                for(int slot = 0; slot < 5; ++slot) {
                    this.setRect(5 + slot, width - 62, 48 + slot * 48, 52, 42);
                }

                this.setRect(13, this.innerTop - this.sideInset, this.innerBottom - this.sideInset, 2 * this.sideInset, 2 * this.sideInset);
                this.setRect(14, width - 206, height - 190, 92, 92);
            }

            // Variants clear slots by swapping in zero arrays: 1 drops slots 6–8, 3 also drops 13
            // and 14, and 2 clears every slot from 1 and then adds only slot 15.
            if (variant == 1) {
                for(int slot = 6; slot <= 8; ++slot) {
                    this.rects[slot] = new int[4];
                }
            }

            if (variant == 3) {
                for(int slot = 6; slot <= 8; ++slot) {
                    this.rects[slot] = new int[4];
                }

                this.rects[13] = new int[4];
                this.rects[14] = new int[4];
            }

            if (variant == 2) {
                for(int slot = 1; slot < this.rects.length; ++slot) {
                    this.rects[slot] = new int[4];
                }

                this.setRect(15, 18, Math.max(60, height - 232), 88, 52);
            }

            // Menu rows share one column that starts just past the left buttons, is at most 300
            // wide, and is vertically centred for nine rows but never placed above y = 18.
            int menuWidth = Math.min(300, width - 2 * (this.buttonSize + 50));
            int ax = this.buttonSize + 50;
            int rowHeight = height < 400 ? 28 : 38;
            int ay = Math.max(18, (height - (rowHeight + 4) * 9) / 2);
            if (mode == 1) {
                this.setRect(17, ax, ay, menuWidth, 48);
                this.setRect(18, ax, ay + 54, menuWidth, 48);
                this.setRect(19, ax, ay + 108, menuWidth, 42);
                this.setRect(23, ax, ay + 156, menuWidth, 40);
            } else if (mode == 2) {
                int step = rowHeight + 4;
                int[] items;
                if (variant == 2) {
                    items = new int[]{26, 27, 28, 29, 17, 20, 23};
                } else if (variant == 1) {
                    items = new int[]{17, 21, 25, 23};
                } else if (variant == 3) {
                    items = new int[]{31, 33, 34, 25, 23};
                } else {
                    items = new int[]{31, 17, 18, 19, 30, 20, 21, 25, 23};
                }

                // Rows follow array order, so each list's order is also the on-screen
                // top-to-bottom order.
                for(int row = 0; row < items.length; ++row) {
                    this.setRect(items[row], ax, ay + row * step, menuWidth, rowHeight);
                }
            } else if (mode == 3) {
                int step = rowHeight + 4;
                int[] items;
                if (variant == 0) {
                    items = new int[]{17, 18, 19, 22, 23};
                } else {
                    items = new int[]{22, 23};
                }

                for(int row = 0; row < items.length; ++row) {
                    this.setRect(items[row], ax, ay + row * step, menuWidth, rowHeight);
                }
            } else if (mode == 5) {
                int step = rowHeight + 4;
                int[] items = new int[]{17, 18, 19, 20, 21, 26, 27, 23};

                for(int row = 0; row < items.length; ++row) {
                    this.setRect(items[row], ax, ay + row * step, menuWidth, rowHeight);
                }
            }

        }
    }

    public final void setRect(int index, int left, int top, int rectWidth, int rectHeight) {
        this.rects[index] = new int[]{left, top, rectWidth, rectHeight};
    }

    /**
     * Returns the slot under the point; it returns 24 for a miss in menu modes or a touch on the
     * bottom bar, and 0 for nothing.
     */
    public final int hitTest(int x, int y) {
        int[][] rects = this.rects;
        int index;
        // Menu modes test only slots 17 and up, so a tap outside every menu row still yields 24.
        if (this.mode > 0 && this.mode != 4) {
            for(index = 17; index < rects.length; ++index) {
                if (this.containsPoint(index, x, y)) {
                    return index;
                }
            }

            return 24;
        } else {
            // On overlap the lowest index wins, because the scan returns at the first match.
            for(index = 1; index < rects.length; ++index) {
                if (this.containsPoint(index, x, y)) {
                    if (index != 13 && index != 14) {
                        return index;
                    }

                    // Round controls only react inside their circle.
                    int[] rect = rects[index];
                    double dx = x - rect[0] - rect[2] / 2.0;
                    double dy = y - rect[1] - rect[3] / 2.0;
                    // The rect width serves as the diameter, so a 92-wide rect accepts a point
                    // when dx²+dy² ≤ 2116.
                    if (dy * dy + dx * dx <= rect[2] * rect[2] / 4.0) {
                        return index;
                    }
                }
            }

            // The bar is a centred strip up to 570 wide and 44 high; for a width of 1280 it covers
            // x strictly between 355 and 925.
            int barWidth = Math.min(570, this.width - 224);
            if (this.variant != 2 && this.mode != 4 && x > (this.width - barWidth) / 2 && x < (this.width + barWidth) / 2 && y > this.height - 44) {
                return 24;
            } else {
                return 0;
            }
        }
    }

    public final boolean containsPoint(int index, int x, int y) {
        int[] rect = this.rects[index];
        // A width of zero or less never matches, which is what excludes cleared slots.
        return rect[2] > 0 && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }
}
