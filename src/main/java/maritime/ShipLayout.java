/*
 * Reads one ship layout from a binary stream in a fixed field order, with every number read as a
 * float and widened to double. It then validates the layout, looks up zone values and gives the
 * mast-top height.
 */
package maritime;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShipLayout {

	public final int layoutId;
	public final int mastId;

	public final double beam;
	public final double length;
	public final double height;

	public final double[][] hullSegments;

	public final double[][] zoneRects;

	public final double[] coefficients;
	public final double radius;

	public final double[][] sailAnchors;
	public final double[][] mastPositions;

	/**
	 * Validation runs only after every field is read, so a rejected layout has still consumed its
	 * bytes.
	 */
	public ShipLayout(DataInputStream dis) throws IOException {
		this.layoutId = dis.readInt();
		this.mastId = dis.readInt();
		this.beam = dis.readFloat();
		this.length = dis.readFloat();
		this.height = dis.readFloat();

		this.hullSegments = readTable(dis, 2);
		this.zoneRects = readTable(dis, 6);

		this.coefficients = new double[4];
		for (int i = 0; i < 4; i++) {
			this.coefficients[i] = dis.readFloat();
		}
		this.radius = dis.readFloat();

		// This three-column table is read but not kept
		readTable(dis, 3);
		this.sailAnchors = readTable(dis, 4);

		this.mastPositions = new double[9][2];
		for (double[] anchor : this.mastPositions) {
			for (int coord = 0; coord < 2; coord++) {
				anchor[coord] = dis.readFloat();
			}
		}

		// Rejects negative ids, a beam or length of zero or less, and a hull with fewer than three
		// segments.
		if (this.layoutId < 0 || this.mastId < 0 || this.beam <= 0.0 || this.length <= 0.0 || this.hullSegments.length < 3) {
			throw new IOException("Invalid ship layout");
		}
	}

	/**
	 * Example: a count byte of 3 with 2 columns reads six floats into a 3x2 array. A count above
	 * 64, or any NaN or infinite value, throws IOException.
	 */
	public static double[][] readTable(DataInputStream dis, int columns) throws IOException {
		int count = dis.readUnsignedByte();
		if (count > 64) {
			throw new IOException("Ship layout count");
		}
		double[][] values = new double[count][columns];
		for (double[] row : values) {
			for (int column = 0; column < columns; column++) {
				row[column] = dis.readFloat();
				if (!Double.isFinite(row[column])) {
					throw new IOException("Ship layout number");
				}
			}
		}
		return values;
	}

	/**
	 * Each row is [minDistance, maxDistance, minCross, maxCross, base, slope], with inclusive
	 * bounds, and the first matching row wins. Example: row [0,10,-1,1,2,0.5] with cross 0.4 gives
	 * 2.2. No match gives 0.0.
	 */
	public final double zoneValue(double distance, double cross) {
		for (double[] zone : this.zoneRects) {
			if (distance >= zone[0] && distance <= zone[1] && cross >= zone[2] && cross <= zone[3]) {
				return zone[4] + zone[5] * cross;
			}
		}
		return 0.0;
	}

	public final double mastTop() {
		return mastPositions[0][1] + 0.36;
	}

}
