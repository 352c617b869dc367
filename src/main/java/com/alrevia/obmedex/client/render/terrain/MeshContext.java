/*
 * Finds a vertex in a ModelData whose position, and optionally colour, equals the query. Small
 * models are scanned in full. Larger ones are looked up in open-addressed tables kept in matrix
 * and secondarySlots, which find builds lazily and extends with the vertices added since its last
 * call, tracked by cursor. Only the ModelData constructor leaves the state these methods expect.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.math.Matrix4;

import app.journal.ModelData;
import com.badlogic.gdx.utils.LongArray;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

public final class MeshContext {
	public final Object model;
	public Serializable matrix;
	public boolean useSecondary;
	public Object secondarySlots;
	public int cursor;

	public MeshContext() {
		this.model = new LongArray();
		this.matrix = new Matrix4();
	}

	public MeshContext(HashSet model, HashMap matrix, HashMap secondarySlots, boolean useSecondary, int cursor) {
		this.model = model;
		this.matrix = matrix;
		this.secondarySlots = secondarySlots;
		this.useSecondary = useSecondary;
		this.cursor = cursor;
	}

	public MeshContext(ModelData model, boolean useSecondary) {
		this.model = model;
		this.useSecondary = useSecondary;
	}

	/**
	 * Compares with ==, so a NaN coordinate never matches and -0.0 matches 0.0, in step with
	 * hashVertex.
	 */
	public boolean matches(int index, float x, float y, float z, int color, boolean useColor) {
		ModelData data = (ModelData) this.model;
		return data.vertexX[index] == x && data.getY(index) == y && data.getZ(index) == z && (!useColor || data.faceColors[index] == color);
	}

	// -0.0 is folded into 0.0 so that both land in the same slot
	public static int hashVertex(float x, float y, float z, int color) {
		int hash = Float.floatToIntBits(x == 0.0f ? 0.0f : x) * 31;
		hash = (Float.floatToIntBits(y == 0.0f ? 0.0f : y) + hash) * 31;
		hash = (Float.floatToIntBits(z == 0.0f ? 0.0f : z) + hash) * 31 + color;
		// The xor-shifts and the multiply by an odd constant spread high bits into the low bits
		// that the table mask keeps.
		hash = (hash ^ hash >>> 16) * -2048144789;
		return hash ^ hash >>> 13;
	}

	// Open addressing with linear probing; slots hold the vertex index plus one, zero is empty
	public void insert(int[] table, int index, float x, float y, float z, boolean useColor) {
		// Stops at the first equal vertex, so a table keeps only the lowest index for each key.
		// The table length must be a power of two for the mask to work.
		int color = ((ModelData) this.model).faceColors[index];
		int slot = hashVertex(x, y, z, useColor ? color : 0) & table.length - 1;
		while (table[slot] != 0) {
			if (this.matches(table[slot] - 1, x, y, z, color, useColor)) {
				return;
			}
			slot = slot + 1 & table.length - 1;
		}
		table[slot] = index + 1;
	}

	public int find(float x, float y, float z, int color, boolean useColor) {
		ModelData data = (ModelData) this.model;
		int count = data.vertexCount;
		// Below 32 vertices, a linear scan returns the lowest matching index.
		if (count < 32) {
			for (int i = 0; i < data.vertexCount; ++i) {
				if (!this.matches(i, x, y, z, color, useColor)) continue;
				return i;
			}
			return -1;
		}
		int[] slots = (int[]) this.matrix;
		// Tables start at 64 slots and double until they are at most half full, so 100 vertices
		// give 256. Rebuilding resets cursor so every vertex is indexed again, and the free slots
		// keep every probe finite.
		if (slots == null || count > slots.length / 2) {
			int size = slots == null ? 64 : slots.length;
			while (data.vertexCount > size / 2) {
				size = size << 1;
			}
			this.matrix = new int[size];
			this.secondarySlots = this.useSecondary ? new int[size] : null;
			this.cursor = 0;
		}
		// Index the vertices added since the last lookup, skipping NaN positions
		while (this.cursor < data.vertexCount) {
			int index = this.cursor;
			++this.cursor;
			float vx = data.vertexX[index];
			float vy = data.getY(index);
			float vz = data.getZ(index);
			if (vx != vx || vy != vy || vz != vz) continue;
			this.insert((int[]) this.matrix, index, vx, vy, vz, false);
			int[] secondary = (int[]) this.secondarySlots;
			if (secondary == null) continue;
			this.insert(secondary, index, vx, vy, vz, true);
		}
		if (x == x && y == y && z == z) {
			// A colour lookup reads secondarySlots, which exists only when useSecondary was set.
			int[] table = (int[]) (useColor ? this.secondarySlots : this.matrix);
			int slot = hashVertex(x, y, z, useColor ? color : 0) & table.length - 1;
			while (true) {
				int entry = table[slot];
				if (entry == 0) {
					return -1;
				}
				int index = entry - 1;
				if (this.matches(index, x, y, z, color, useColor)) {
					return index;
				}
				slot = slot + 1 & table.length - 1;
			}
		}
		return -1;
	}

}
