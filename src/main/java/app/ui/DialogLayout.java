/*
 * Immutable position, size and grid settings for a dialog, either given directly or computed from
 * the screen size. The computing constructor centers the dialog horizontally and reserves room
 * below it for a grid of cells. The accessors read bits 1, 2 and 4 of flags, and getEntry and
 * getEntryValue look up a boat spec using the width field.
 */
package app.ui;

import app.model.BoatSpec;
import app.model.ShipWorld;

public final class DialogLayout {
    public final int top;
    public final int width;
    public final int height;
    public final int layoutMode;
    public final int columnCount;
    public final int flags;
    public final int left;

    // In variant 2 each argument fills the field of the same name; otherwise the first five fill
    // top, width, height, layoutMode and columnCount, and the seventh fills left.
    public DialogLayout(int left, int top, int width, int height, int layoutMode, int flags, int columnCount, int variant) {
        switch (variant) {
            case 2:
                this.left = left;
                this.top = top;
                this.width = width;
                this.height = height;
                this.layoutMode = layoutMode;
                this.flags = flags;
                this.columnCount = columnCount;
                return;
            default:
                this.top = left;
                this.width = top;
                this.height = width;
                this.layoutMode = height;
                this.columnCount = layoutMode;
                this.flags = flags;
                this.left = columnCount;
                return;
        }
    }

    /**
     * Example with screen 800x600, totalCells 60 and tiny false: width 784, columnCount min(6,
     * 790/90=8) = 6, rows 1, gridHeight 60, height 510, left 8, top max(6, 12/2) = 6, layoutMode
     * 522. totalCells is also stored as flags, so the bit accessors read it.
     */
    public DialogLayout(int screenWidth, int screenHeight, int totalCells, boolean tiny) {
        this.flags = totalCells;
        this.width = Math.min(tiny ? 620 : 1100, Math.max(1, screenWidth - 16));
        this.columnCount = Math.max(1, Math.min(6, ((this.width + 6) / (Math.max(84, totalCells + 24) + 6))));
        // (columnCount + 5) / columnCount is six divided by the column count, rounded up: 1 column
        // gives 6 rows, 2 give 3, and 6 give 1.
        int rows = ((this.columnCount + 5) / this.columnCount);
        int gridHeight = (totalCells + 6) * rows - 6;
        this.height = Math.min(tiny ? 460 : 720, Math.max(1, (screenHeight - gridHeight - 30)));
        this.left = (screenWidth - this.width) / 2;
        this.top = Math.max(6, (screenHeight - this.height - gridHeight - 18) / 2);
        this.layoutMode = this.top + this.height + 6;
    }

    public int getEntryValue() {
        BoatSpec spec = ShipWorld.getCargo(this.width);
        // Returns oppositeSide only when a spec exists for width and layoutMode is 2 or 3;
        // otherwise it returns 0.
        return (spec == null || this.layoutMode != 2 && this.layoutMode != 3) ? 0 : spec.oppositeSide;
    }

    public boolean isVisible() {
        return (flags & 1) != 0;
    }

    public boolean isLocked() {
        return (this.flags & 4) != 0;
    }

    public BoatSpec getEntry() {
        return ShipWorld.getCargo(this.width);
    }

    public boolean isEnabled() {
        return (flags & 2) != 0;
    }
}
