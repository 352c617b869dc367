/*
 * Builds per-particle simulation data from a Model: per-vertex mass, radius and weight, three
 * zeroed force arrays, and groups of vertex and side indices that share a label. build prefers
 * groups already stored on the model and otherwise derives them from vertexLabels and sideLabels
 * with a two-pass counting sort. It returns null when no vertex group can be formed, so callers
 * must handle a missing system.
 */
package app.animation.baked;

import app.client.Model;

import java.util.Map;

public final class ParticleSystem {
    public final int count;
    public final int edgeCount;
    public final int iterations;
    public final float[] masses;
    public final float[] radii;
    public final float[] weights;
    public final float[] forcesX;
    public final float[] forcesY;
    public final float[] forcesZ;
    /**
     * links[label] lists the vertex indices carrying that label; sideLinks does the same for side
     * indices and may be null.
     */
    public final int[][] links;
    public final int[][] sideLinks;

    public ParticleSystem(int count, int edgeCount, int iterations, float[] masses, float[] radii, float[] weights, float[] forcesX, float[] forcesY, float[] forcesZ, int[][] links, int[][] sideLinks) {
        this.count = count;
        this.edgeCount = edgeCount;
        this.iterations = iterations;
        this.masses = masses;
        this.radii = radii;
        this.weights = weights;
        this.forcesX = forcesX;
        this.forcesY = forcesY;
        this.forcesZ = forcesZ;
        this.links = links;
        this.sideLinks = sideLinks;
    }

    /**
     * count is used to index model.mass and, when groups are derived, model.vertexLabels from 0 to
     * count-1, so it must not exceed their lengths.
     */
    public static ParticleSystem build(int count, Model model) {
        int[][] vLinks = model.vertexLinks;
        if (vLinks == null) {
            Map cache = SkinningUtil.cache;
            if (model.vertexLabels != null) {
                // group vertex indices by their label (0..255)
                int[] counts = new int[256];
                int maxVl = -1;
                // The first pass counts each label and tracks the highest one seen; labels outside
                // 0..255 are left out of every group.
                for (int v = 0; v < count; v++) {
                    int label = model.vertexLabels[v];
                    if (label >= 0 && label < 256) {
                        counts[label]++;
                        if (label > maxVl) maxVl = label;
                    }
                }
                // If no vertex has a label in range, there is nothing to group, and build returns
                // null below.
                if (maxVl < 0) vLinks = null;
                else {
                    // Example: labels {2,0,2} give counts {1,0,2} and maxVl 2, so links becomes
                    // {{1},{},{0,2}}. Unused labels below the maximum get empty arrays, not null.
                    int[][] links = new int[maxVl + 1][];
                    for (int p = 0; p <= maxVl; p++) {
                        links[p] = new int[counts[p]];
                        // Resetting the counts lets the second pass reuse them as write cursors
                        // into each group, which keeps vertex indices in ascending order.
                        counts[p] = 0;
                    }
                    for (int v = 0; v < count; v++) {
                        int label = model.vertexLabels[v];
                        if (label >= 0 && label <= maxVl) {
                            links[label][counts[label]++] = v;
                        }
                    }
                    vLinks = links;
                }
            } else vLinks = null;
        }
        if (vLinks == null) return null;
        float[] masses = new float[count];
        float[] radii = new float[count];
        float[] weights = new float[count];
        float[] forcesX = new float[count];
        float[] forcesY = new float[count];
        float[] forcesZ = new float[count];

        for (int i = 0; i < count; i++) {
            masses[i] = model.mass[i];
            radii[i] = model.radiusAt(i);
            weights[i] = model.weightAt(i);
        }

        SkinningUtil.recomputeNormals(model, forcesX, forcesY, forcesZ, count, null, null, null);
        int[][] sLinks = model.sideVertexLinks;
        if (sLinks == null) {
            int[][] sideLinks = null;
            int[] sl = model.sideLabels;
            // Side groups are optional: with no side labels or no edges, sLinks stays null and the
            // system is still built.
            if (sl != null && model.edgeCount > 0) {
                // group side indices by their label (0..255)
                int[] counts = new int[256];
                int maxSl = -1;
                // Only the first min(edgeCount, sideLabels.length) labels are read, so a short
                // label array is never overrun; with edgeCount 5 and three labels, only sides 0..2
                // are grouped.
                int sideCap = Math.min(model.edgeCount, sl.length);

                for (int i = 0; i < sideCap; i++) {
                    int label = model.sideLabels[i];
                    if (label >= 0 && label < 256) {
                        counts[label]++;
                        if (label > maxSl) maxSl = label;
                    }
                }

                if (maxSl >= 0) {
                    sideLinks = new int[maxSl + 1][];
                    for (int p = 0; p <= maxSl; p++) {
                        sideLinks[p] = new int[counts[p]];
                        counts[p] = 0;
                    }
                    for (int e = 0; e < sideCap; e++) {
                        int label = model.sideLabels[e];
                        if (label >= 0 && label <= maxSl) {
                            sideLinks[label][counts[label]++] = e;
                        }
                    }
                }
            }
            sLinks = sideLinks;
        }

        // edgeCount and iterationCount are copied straight from the model, whether or not side
        // groups were derived.
        return new ParticleSystem(count, model.edgeCount, model.iterationCount,
            masses, radii, weights, forcesX, forcesY, forcesZ, vLinks, sLinks);
    }
}
