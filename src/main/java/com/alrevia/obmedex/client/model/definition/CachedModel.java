/*
 * Cache entry for one model, holding the loaded ModelData or its raw bytes, placement fields, an
 * eviction flag, and load and last-use times refreshed on access.
 */
package com.alrevia.obmedex.client.model.definition;

import app.journal.ModelData;

public final class CachedModel {
	public int modelId = -1;

	/** Loaded model */
	public ModelData model = null;

	/** Raw model bytes, cleared once the model is set */
	public byte[] rawModelData;

	public float[][] transforms = null;

	public boolean pinned = false;

	/** Whether the model can be evicted; cleared by pin() */
	public boolean evictable = true;

	/** Time of the last access to the model */
	public long lastUsed = 0;

	public long loadTime = 0;

	public int sizeX;
	public int sizeY;
	public int offsetX;
	public int offsetY;
	public int offsetZ;
	public int[] vertexIds;
	public int ambient;
	public int translateX;
	public int translateY;
	public int translateZ;
	public int rotationX;
	public int rotationY;
	public int rotationZ;
	public int scaleX;
	public int scaleY;
	public int scaleZ;

	/**
	 * A new entry starts as just used.
	 */
	public CachedModel() {
		loadTime = System.currentTimeMillis();
		lastUsed = loadTime;
	}

	/**
	 * Counts come from the model when it is loaded, else from sizeX and sizeY; e.g. no model, 100
	 * and 50, and 2000 raw bytes give 1024 + 12800 + 9600 + 2000 = 25424. Negative counts add
	 * nothing.
	 */
	public final long estimateSize() {
		int vc = model == null ? sizeX : model.vertexCount;
		int tc = model == null ? sizeY : model.triangleCount;
		long size = 1024L;
		size += Math.max(0, vc) * 128L;
		size += Math.max(0, tc) * 192L;
		size += rawModelData == null ? 0L : rawModelData.length;
		return size;
	}

	public final void pin() {
		evictable = false;
	}

	public final long getLoadTime() {
		return loadTime;
	}

	/**
	 * Wraps the model in a new one-part group on each call; without a model it returns null and
	 * leaves lastUsed alone.
	 */
	public final ModelData getModelGroup() {
		if (model == null) {
			return null;
		}
		lastUsed = System.currentTimeMillis();
		return new ModelData(1, new ModelData[] { model }, true);
	}

	/**
	 * Updates lastUsed even when no model is set.
	 */
	public final ModelData touchModel() {
		lastUsed = System.currentTimeMillis();
		return model;
	}

	public final boolean hasModel() {
		return model != null;
	}

	public final boolean isEvictable() {
		return evictable;
	}

	public final void setLoadTime(long time) {
		loadTime = time;
	}

	public final void setModel(ModelData model) {
		this.model = model;
		rawModelData = null;
	}

	public final void clearRawData() {
		rawModelData = null;
		transforms = null;
	}
}
