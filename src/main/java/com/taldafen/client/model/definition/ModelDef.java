/*
 * Holds one model's raw bytes, header counts and decoded Model, with creation and last-use times.
 * setOrigin stores the Model and drops the raw bytes; grabOrigin hands out that shared Model,
 * grabCopy a new one built from it.
 */
package com.taldafen.client.model.definition;

import com.taldafen.client.model.Model;

public class ModelDef {
	public int id;
	public byte[] rawModelData;
	public int headerField1;
	public int triangleCount;
	public int verticeCount;
	private Model origin = null;
	public int headerField2;
	public int headerField3;
	public int headerField4;
	public boolean animated = false;
	/**
	 * Starts true; only finishedLoading clears it.
	 */
	private boolean loading = true;
	public int texTriangleCount;
	public int headerField5;
	public long lastUsage = 0;
	public int headerField6;
	public int headerField7;
	public int headerField8;
	private long createdAt = 0;
	public int headerField9;
	public float[][] uv = null;
	public int headerField10;
	public int headerField11;
	public int headerField12;
	public int headerField13;

	public ModelDef() {
		this.lastUsage = System.currentTimeMillis();
		// Creation time starts equal to the first use time; setCreation can override it.
		this.createdAt = this.lastUsage;
	}

	public void setCreation(long creation) {
		this.createdAt = creation;
	}

	public long getCreation() {
		return this.createdAt;
	}

	public void unlink() {
		this.rawModelData = null;
		this.uv = null;
	}

	public Model grabOrigin() {
		this.lastUsage = System.currentTimeMillis();
		return origin;
	}

	public Model grabCopy() {
		// With no Model set, returns null and leaves lastUsage unchanged.
		if (this.origin == null) {
			return null;
		}
		this.lastUsage = System.currentTimeMillis();
		return new Model(new Model[] { this.origin }, 2);
	}

	public void setOrigin(Model model) {
		this.origin = model;
		// The raw bytes are released once the decoded Model exists.
		this.rawModelData = null;
	}
	
	public boolean isLoading() {
		return loading;
	}

	public void finishedLoading() {
		this.loading = false;
	}
}
