package app.model;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parses one ship layout from a binary stream and answers geometric queries on it. The constructor
 * reads the fields in a fixed order that must match the stream exactly, including one vertex block
 * it skips. It validates the basic dimensions only after everything has been read. deckHeightAt
 * looks up deck zones, isClear tests a point against the bounds and keep-out areas, and
 * waterlineOffset derives a value from the footprint.
 */
public final class ShipLayout {
    public final int columns;
    public final int rows;
    public final double length;
    public final double beam;
    public final double draft;
    public final double[][] hullPoints;
    public final double[][] deckPoints;
    public final double[] bounds;
    public final double keelOffset;
    public final double[][] footprint;
    public final double[][] keepOut;

    public ShipLayout(DataInputStream in) throws IOException {
        this.columns = in.readInt();
        this.rows = in.readInt();
        this.length = in.readFloat();
        this.beam = in.readFloat();
        this.draft = in.readFloat();
        this.hullPoints = ShipLayout.readVertices(in, 2);
        this.deckPoints = ShipLayout.readVertices(in, 6);
        // Bounds are ordered minX, maxX, minY, maxY; isClear relies on this order.
        this.bounds = new double[4];
        for (int i = 0; i < 4; ++i) {
            this.bounds[i] = in.readFloat();
        }
        this.keelOffset = in.readFloat();
        // This block is read and discarded.
        ShipLayout.readVertices(in, 3);
        this.keepOut = ShipLayout.readVertices(in, 4);
        this.footprint = new double[9][2];
        for (double[] row : this.footprint) {
            for (int i = 0; i < 2; ++i) {
                row[i] = in.readFloat();
            }
        }
        // A zero or negative length or beam, or fewer than three hull points, makes the layout
        // invalid. Nothing is returned partly built.
        if (this.columns < 0 || this.rows < 0 || this.length <= 0.0 || this.beam <= 0.0
                || this.hullPoints.length < 3) {
            throw new IOException("Invalid ship layout");
        }
    }

    public static double[][] readVertices(DataInputStream in, int width) throws IOException {
        // The count is one unsigned byte, capped at 64. Every value must be finite, so a NaN or
        // infinity anywhere in a block rejects the whole layout.
        int count = in.readUnsignedByte();
        if (count > 64) {
            throw new IOException("Ship layout count");
        }
        double[][] result = new double[count][width];
        for (double[] row : result) {
            for (int i = 0; i < width; ++i) {
                row[i] = in.readFloat();
                if (!Double.isFinite(row[i])) {
                    throw new IOException("Ship layout number");
                }
            }
        }
        return result;
    }

    public final double deckHeightAt(double x, double y) {
        for (double[] zone : this.deckPoints) {
            // Each zone is {minX, maxX, minY, maxY, base, slope}, and the first zone containing
            // the point wins. Example: zone {0,4,0,2,1.0,0.5} at y = 2 gives a height of 2.0. A
            // point outside every zone gets 0.
            if (!(x >= zone[0]) || !(x <= zone[1]) || !(y >= zone[2]) || !(y <= zone[3])) continue;
            return zone[4] + zone[5] * y;
        }
        return 0.0;
    }

    public final boolean isClear(double x, double y, boolean strict) {
        // Requires a margin of 0.17 from the left, right and lower edges, but only 0.12 from maxY.
        if (x < this.bounds[0] + 0.17 || x > this.bounds[1] - 0.17
                || y < this.bounds[2] + 0.17
                || y > this.bounds[3] - 0.12) {
            return false;
        }
        // Strict mode also excludes a corner box near (maxX, maxY), reaching 0.84 inward in x and
        // 0.63 inward in y.
        if (strict && x > this.bounds[1] - 0.72 - 0.12 && y > this.bounds[3] - 0.51 - 0.12) {
            return false;
        }
        for (double[] area : this.keepOut) {
            // Each keep-out rectangle is grown by 0.12 on every side, and its edges count as
            // outside the grown area.
            if (!(x > area[0] - 0.12) || !(x < area[1] + 0.12)
                    || !(y > area[2] - 0.12)
                    || !(y < area[3] + 0.12)) continue;
            return false;
        }
        return true;
    }

    public final double waterlineOffset() {
        // Uses the second value of the first footprint row, raised by 0.36.
        return this.footprint[0][1] + 0.36;
    }
}
