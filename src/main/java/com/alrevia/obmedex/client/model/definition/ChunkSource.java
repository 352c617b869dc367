/*
 * One flame emitter of a scenery flame profile, as FlameProfiles reads it from a TSV line: the
 * anchor vertex (-1 when face ranges place it), the RGB colour, the flame centre, and the optional
 * replacement and anchor face ranges (null when absent).
 */
package com.alrevia.obmedex.client.model.definition;

public final class ChunkSource {
	public final int anchor;
	public final int colour;
	public final float centreX;
	public final float centreY;
	public final float centreZ;
	public final int[] faces;
	public final int[] anchorFaces;

	public ChunkSource(int anchor, int colour, float centreX, float centreY, float centreZ, int[] faces,
			int[] anchorFaces) {
		this.anchor = anchor;
		this.colour = colour;
		this.centreX = centreX;
		this.centreY = centreY;
		this.centreZ = centreZ;
		this.faces = faces;
		this.anchorFaces = anchorFaces;
	}
}
