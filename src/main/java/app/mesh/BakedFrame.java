/*
 * Describes one baked animation frame: the atlas and row holding its data, the model counts it was
 * baked for, and the placement values and sample tables set from a MeshBaker result.
 */
package app.mesh;

public final class BakedFrame {
	public final BakeParams atlas;
	public final int row;
	public final int vertexCount;
	public final int triangleCount;
	public final String key;
	public float offsetX;
	public float offsetY;
	public float scaleX;
	public float scaleY;
	public FaceSample[] nodeFrames;
	public VertexSample[] morphFrames;
	/**
	 * ready turns true only after both uploads; valid turns false once the frame is discarded or
	 * evicted, after which its row may belong to another frame.
	 */
	public volatile boolean ready;
	public volatile boolean valid;

	/**
	 * Linear search by id that returns null when there are no node frames.
	 */
	public final FaceSample findNodeFrame(int nodeSerialNo) {
		if (nodeFrames == null)
			return null;
		for (int ni = 0; ni < nodeFrames.length; ni++) {
			FaceSample node = nodeFrames[ni];
			if (node != null && node.id == nodeSerialNo)
				return node;
		}
		return null;
	}

	public final VertexSample findMorphFrame(int morphSerialNo) {
		if (morphFrames == null)
			return null;
		for (VertexSample frame : morphFrames) {
			if (frame != null && frame.id == morphSerialNo)
				return frame;
		}
		return null;
	}

	public BakedFrame(BakeParams ar, int rowIn, int verts, int tris, String keyIn) {
		this.ready = false;
		this.valid = true;
		this.atlas = ar;
		this.row = rowIn;
		this.vertexCount = verts;
		this.triangleCount = tris;
		this.key = keyIn;
	}

	public final void setOffsetScale(float offX, float offY, float scX, float scY) {
		this.offsetX = offX;
		this.offsetY = offY;
		this.scaleX = scX;
		this.scaleY = scY;
	}

	public final void setNodeFrames(FaceSample[] nf) {
		// Empty arrays become null so lookups stop at once.
		this.nodeFrames = (nf == null || nf.length == 0) ? null : nf;
	}

	public final void setMorphFrames(VertexSample[] mf) {
		this.morphFrames = mf;
	}

	@Override
	public final String toString() {
		return "BakedFrame[row=" + row + ", verts=" + vertexCount + ", ready=" + ready + "]";
	}
}
