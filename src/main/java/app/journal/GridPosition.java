/*
 * Immutable pair of a row and a column index.
 */
package app.journal;

public final class GridPosition {

    public final int row;

    public final int column;

    public GridPosition(int row1, int column1) {
        row = row1;
        column = column1;
    }
}
