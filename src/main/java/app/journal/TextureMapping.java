/*
 * The texture mappings of a model for projection (ModelData.applyRecolor, UvProjector). Each
 * mapping slot has a reference triangle (attrE, attrF, attrG name its vertices); its first vertex,
 * in model units times 4, is the origin (c, d, a hold x, y, z) and b holds the 3 by 3 matrix whose
 * rows are the unit u axis (first to second vertex), the v axis and the triangle's normal. A slot
 * with a degenerate triangle, or that no listed face uses, has no matrix (null).
 */
package app.journal;

public final class TextureMapping {
    /** Origin z of each slot. */
    public final int[] a;
    /** Matrix of each slot, or null. */
    public final float[][] b;
    /** Origin x of each slot. */
    public final int[] c;
    /** Origin y of each slot. */
    public final int[] d;

    private TextureMapping(int slots) {
        a = new int[slots];
        b = new float[slots][];
        c = new int[slots];
        d = new int[slots];
    }

    /** Builds the slots that the given faces use (through boneWeights). */
    public static TextureMapping build(ModelData model, int[] faces) {
        int slots = Math.max(1, model.attrE == null ? 0 : model.attrE.length);
        TextureMapping mapping = new TextureMapping(slots);
        if (model.attrE == null || model.attrF == null || model.attrG == null || model.boneWeights == null)
            return mapping;
        for (int face : faces) {
            if (face < 0 || face >= model.boneWeights.length)
                continue;
            int slot = model.boneWeights[face];
            if (slot < 0 || slot >= model.attrE.length || mapping.b[slot] != null)
                continue;
            mapping.buildSlot(model, slot);
        }
        return mapping;
    }

    private void buildSlot(ModelData model, int slot) {
        int p = model.attrE[slot];
        int m = model.attrF[slot];
        int n = model.attrG[slot];
        if (p < 0 || m < 0 || n < 0 || p >= model.vertexCount || m >= model.vertexCount || n >= model.vertexCount)
            return;
        float px = model.vertexX[p] * 4.0F;
        float py = model.getY(p) * 4.0F;
        float pz = model.getZ(p) * 4.0F;
        float[] u = { model.vertexX[m] * 4.0F - px, model.getY(m) * 4.0F - py, model.getZ(m) * 4.0F - pz };
        float[] w = { model.vertexX[n] * 4.0F - px, model.getY(n) * 4.0F - py, model.getZ(n) * 4.0F - pz };
        float[] normal = cross(u, w);
        if (!normalize(u) || !normalize(normal))
            return;
        float[] v = cross(normal, u);
        c[slot] = Math.round(px);
        d[slot] = Math.round(py);
        a[slot] = Math.round(pz);
        b[slot] = new float[] { u[0], u[1], u[2], v[0], v[1], v[2], normal[0], normal[1], normal[2] };
    }

    private static float[] cross(float[] p, float[] q) {
        return new float[] { p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0] };
    }

    private static boolean normalize(float[] vector) {
        float length = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        if (!(length > 0.0F) || Float.isInfinite(length))
            return false;
        for (int i = 0; i < 3; i++)
            vector[i] /= length;
        return true;
    }
}
