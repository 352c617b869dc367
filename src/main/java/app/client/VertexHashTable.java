/*
 * Finds a vertex index in a Model by exact position, and optionally also by vertexLabels, using
 * open-addressing int tables. Slots hold the vertex index plus one, so 0 means empty. Table
 * lengths are powers of two kept at least twice the vertex count, and probing moves linearly with
 * wrap-around. findVertex scans small models directly; otherwise it rebuilds the tables when
 * needed, inserts vertices not yet scanned, then probes the table that matches checkAttrs.
 */
package app.client;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lazily builds hash tables for looking up a model's vertices by position.
 * Scan progress is kept so vertices not yet indexed are added on the next lookup.
 */
public final class VertexHashTable {
    
    /**
     * insertVertex, matchesVertex and findVertex cast this to Model.
     */
    public final Object model;
    public final boolean dualTable;
    /**
     * findVertex builds this as an int[]. secondaryTable holds the same vertices keyed with their
     * labels and exists only when dualTable is set.
     */
    public Object table;
    public Object secondaryTable;
    /**
     * Counts the vertices already inserted; vertices added to the model later are inserted on the
     * next lookup. Lookups rely on inserted vertices keeping their positions.
     */
    public int scanIndex;

    public VertexHashTable(HashSet model, HashMap table, HashMap secondaryTable, boolean dualTable, int scanIndex) {
        this.model = model;
        this.table = table;
        this.secondaryTable = secondaryTable;
        this.dualTable = dualTable;
        this.scanIndex = scanIndex;
    }

    public VertexHashTable(Model model, boolean dualTable) {
        this.model = model;
        this.dualTable = dualTable;
    }
    
    public static int hashVertex(float x, float y, float z, int attrs) {
        // x == 0.0F also holds for -0.0, so both zeros get the bits of +0.0 and hash alike,
        // matching the == test in matchesVertex.
        if (x == 0.0F) x = 0.0F;
        if (y == 0.0F) y = 0.0F;
        if (z == 0.0F) z = 0.0F;
        int hash;
        hash = 31 * Float.floatToIntBits(x);
        hash = 31 * (Float.floatToIntBits(y) + hash);
        hash = 31 * (Float.floatToIntBits(z) + hash);
        hash += attrs;
        // The shifts and the multiply spread the high bits into the low bits that the mask keeps.
        hash ^= hash >>> 16;
        hash *= -2048144789;
        hash ^= hash >>> 13;
        return hash;
    }

    public void insertVertex(int[] slots, int vertexIndex, float x, float y, float z, boolean includeAttributes) {
        int expectedAttrs = ((Model) this.model).vertexLabels[vertexIndex];
        // The mask works as a modulo only because slot arrays have power-of-two lengths.
        int slot = hashVertex(x, y, z, includeAttributes ? expectedAttrs : 0) & slots.length - 1;
        while (slots[slot] != 0) {
            // A matching vertex already present wins. Since findVertex inserts in index order,
            // lookups return the lowest matching index.
            if (matchesVertex(slots[slot] - 1, x, y, z, expectedAttrs, includeAttributes)) {
                return;
            }
            // At the end, length & (length - 1) is 0, so probing wraps to the start. When the
            // table is filled through findVertex it is at most half full, so an empty slot is
            // reached.
            if (++slot >= slots.length) slot &= slots.length - 1;
        }
        slots[slot] = vertexIndex + 1;
    }

    public boolean matchesVertex(int index, float x, float y, float z, int attrs, boolean checkAttrs) {
        Model mdl = (Model) model;
        // Uses ==, so NaN coordinates never match.
        return mdl.vertexX[index] == x && mdl.vertexY(index) == y && mdl.vertexZ(index) == z
                && (!checkAttrs || mdl.vertexLabels[index] == attrs);
    }

    public int findVertex(float x, float y, float z, int attrs, boolean checkAttrs) {
        Model mdl = (Model) model;
        int[] slots;
        // Models with fewer than 32 vertices are scanned linearly without building tables,
        // returning the lowest matching index.
        if (mdl.vertexCount < 32) {
            for (int index = 0; index < mdl.vertexCount; ++index)
                if (matchesVertex(index, x, y, z, attrs, checkAttrs))
                    return index;
            return -1;
        }
        // Once the count exceeds half the length, the tables are rebuilt and rescanned from vertex
        // 0. For example, 100 vertices with no table grow 64 to 128 to 256.
        if (table == null || mdl.vertexCount > ((int[]) table).length / 2) {
            int size = table == null ? 64 : ((int[]) table).length;
            while (mdl.vertexCount > size / 2) {
                size <<= 1;
            }
            table = new int[size];
            secondaryTable = dualTable ? new int[size] : null;
            scanIndex = 0;
        }
        while (scanIndex < mdl.vertexCount) {
            int vIdx = scanIndex++;
            float vx = mdl.vertexX[vIdx];
            float vy = mdl.vertexY(vIdx);
            float vz = mdl.vertexZ(vIdx);
            // NaN positions are skipped because they could never match.
            if (vx != vx || vy != vy || vz != vz) continue;
            insertVertex((int[]) this.table, vIdx, vx, vy, vz, false);
            slots = (int[]) this.secondaryTable;
            if (slots != null) {
                insertVertex(slots, vIdx, vx, vy, vz, true);
            }
        }
        if (x != x || y != y || z != z) return -1;
        // checkAttrs picks the labelled table and hashes with attrs, the same way each table was
        // filled.
        slots = (int[]) (checkAttrs ? secondaryTable : table);
        int slot = hashVertex(x, y, z, checkAttrs ? attrs : 0) & slots.length - 1;
        int vertexNumber;
        while ((vertexNumber = slots[slot]) != 0) {
            if (matchesVertex(vertexNumber - 1, x, y, z, attrs, checkAttrs)) {
                return vertexNumber - 1;
            }
            if (++slot >= slots.length) slot &= slots.length - 1;
        }
        return -1;
    }
}
