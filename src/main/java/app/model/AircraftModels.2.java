/*
 * Builds low-poly vehicle meshes out of boxes and quads and supplies the geometry helpers that
 * place, steer and test against them. The add* and buildTorus helpers append Box and Quad parts to
 * caller-owned lists, and createMesh packs both lists into one ModelData. Box corners are rotated
 * and scaled by 128, while quad corners are only remapped and scaled, so parts must be given in
 * the same model units. Other static helpers sample wave height, clip rays against fixed boxes,
 * trace grid coverage and rotate points or offsets; they share no state and can be called in any
 * order.
 */
package app.model;

import anim.Easing;
import app.base.Utils;
import app.journal.ModelData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import render.text.RenderConfig;

public final class AircraftModels {
    /**
     * Indexed 0 to 3 by scaleFor, which multiplies each step by 1.4, so index 2 gives 1.64 * 1.4 =
     * 2.296; any other index throws.
     */
    public static final float[] SCALE_STEPS = {1.0f, 1.12f, 1.64f, 1.82f};
    // corner indices (within a box's 8 vertices) of each of its 6 faces
    public static final int[][] FACE_INDICES;
    // per-face shade offset added to a box's colour lightness
    public static final int[] COLOR_IDS;
    public ModelData bodyMesh;
    public ModelData baseMesh;
    public ModelData hoodMesh;
    public ModelData cockpitModel;
    public ModelData roofMesh;
    public ModelData wheelMesh;
    public final ModelData[] cache = new ModelData[8];
    public final ModelData[][][] variantMeshGrid;
    public final ModelData[][] variantMeshTable;
    public final ModelData[] frameCache;
    public final ModelData[] bandMeshes;
    public final ModelData[] deckMeshes;
    public final ModelData[][] partMeshTable;
    public final ModelData[] extraMeshes;
    public final ModelData[] detailMeshes;
    public final ModelData[] overlayMeshes;

    public static float scaleFor(int i)         { return SCALE_STEPS[i] * 1.4f; }
    /**
     * Example: a beam of 2 gives -1.0 - 0.54 = -1.54.
     */
    public static float heightOffset(ShipLayout layout) { return -(float)layout.beam * 0.5f - 0.54f; }

    public static double clipRayToBoxA(double ox, double oy, double oz, double dx, double dy, double dz, double max) {
        // Fixed extents for clipRayToBox: x and y span ±0.445, z spans -0.23 to 0.706.
        return clipRayToBox(ox, oy, oz, dx, dy, dz, max, 0.4449999928474426, -0.23000000417232513, 0.7060000152587891);
    }
    public static float centerOffset(ShipLayout layout) { return (float)layout.deckHeightAt(0.0, speciesBaseY(layout)) + 0.52f; }

    /**
     * Central difference: samples the wave height a step (tx, ty) either side of the crew point
     * and takes atan2 of the rise over the 2 * hypot(tx, ty) run. With a rise of 1 over a 1.0 run
     * the angle is π/4 ≈ 0.785, which a maxSteer of 0.5 clamps to 0.5. A zero step gives atan2(0,
     * 0), which is 0.
     */
    public static float wheelSteerAngle(ShipWorld world, Segment seg, float tx, float ty, float maxSteer) {
        float e = world.interpolatedCrewEnergy(seg), f = world.interpolatedCrewFatigue(seg);
        return Math.max(-maxSteer, Math.min(maxSteer, (float)Math.atan2((double)(sampleHeight(world, e + tx, f + ty) - sampleHeight(world, e - tx, f - ty)), Math.hypot(tx, ty) * 2.0)));
    }

    /**
     * Sweeps a circle of radius tr around an ellipse with radii rd and rh. (ca/rd, sa/rh) is the
     * ellipse normal direction, and dividing by its length n keeps the in-plane offset at cos(a2)
     * * tr. The radial coordinate is shifted by cx and multiplied by sd. rotated swaps the first
     * and third coordinates.
     */
    public static void buildTorus(ArrayList<Quad> boxes, float cx, float rd, float rh, float tr, float sd, int segs, int rings, boolean rotated) {
        float[][][] g = new float[segs][rings][3];
        for (int i = 0; i < g.length; i++) {
            double a = Math.PI * 2.0 / g.length * i, ca = Math.cos(a), sa = Math.sin(a);
            double dx = ca / rd, dy = sa / rh, n = Math.hypot(dx, dy);
            for (int j = 0; j < rings; j++) {
                double a2 = Math.PI * 2.0 / rings * j, r = Math.cos(a2) * tr / n;
                float d = (cx + (float)(r * dx + rd * ca)) * sd;
                float h = (float)(r * dy + rh * sa);
                float w = (float)Math.sin(a2) * tr;
                g[i][j][0] = rotated ? h : w;
                g[i][j][1] = d;
                g[i][j][2] = rotated ? w : h;
            }
        }
        // The modulo joins the last ring back to the first and closes the tube.
        for (int k = 0; k < g.length; k++) addRing(boxes, g[k], g[(k + 1) % g.length], 39212, rotated);
    }

    public static float sampleHeight(ShipWorld world, float u, float v) {
        return world.waveModel.heightAt(world.smoothedTime, u, v);
    }

    public static ModelData buildModel(ArrayList<Box> boxes) {
        return createMesh(boxes, Collections.emptyList());
    }

    /**
     * Three hexagonal rings stacked in z and joined by two bands of quads, then three capping
     * boxes on top. All sizes are fractions of s.
     */
    public static void addSpoiler(ArrayList<Box> panels, ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        float[][] r0 = makePolygonRing(ax, ay, az, s * 0.056f, s * 0.061f, 6);
        float rxo = s * 0.071f, ryo = rxo;
        float[][] r1 = makePolygonRing(ax, ay, az + 0.067f * s, s * 0.068f, ryo, 6);
        float[][] r2 = makePolygonRing(ax, ay, az + 0.105f * s, s * 0.035f, s * 0.042f, 6);
        
        for (int i = 0; i < 6; i++) {
            // (i % 3 - 1) * 7 cycles the colour by -7, 0, +7 around the ring. The upper band adds
            // a further 6.
            int j = (i + 1) % 6, c = 8904 + (i % 3 - 1) * 7;
            qs.add(new Quad(r0[i], r0[j], r1[j], r1[i], c, true));
            qs.add(new Quad(r1[i], r1[j], r2[j], r2[i], c + 6, true));
        }
        
        panels.add(new Box(ax, ay, az + 0.099f * s, rxo, s * 0.084f, s * 0.021f, 2474));
        panels.add(new Box(ax - 0.009f * s, ay, az + 0.119f * s, s * 0.053f, s * 0.047f, s * 0.032f, 8917, 0.31f, 0.0f, 0.0f));
        panels.add(new Box(0.015f * s + ax, ay - 0.019f * s, az + 0.124f * s, s * 0.03f, s * 0.064f, s * 0.018f, 2474, 0.24f, 0.0f, 0.0f));
    }

    public static double clipRayToBoxB(double ox, double oy, double oz, double dx, double dy, double dz, double max) {
        return clipRayToBox(ox, oy, oz, dx, dy, dz, max, 0.46, -0.15, 0.55);
    }

    /**
     * Each box adds 8 vertices and 12 triangles, and each quad adds 4 vertices and 2 triangles.
     * Box data fills the arrays first, and quads start at voff and foff. Example: 2 boxes and 3
     * quads give 28 vertices and 30 triangles.
     */
    public static ModelData createMesh(List<Box> boxes, List<Quad> quads) {
        ModelData mesh = new ModelData();
        int voff = boxes.size() * 8;
        int foff = boxes.size() * 12;
        mesh.vertexCount = voff + quads.size() * 4;
        mesh.triangleCount = foff + quads.size() * 2;
        mesh.allocateVertices(mesh.vertexCount);
        mesh.faceVertexA = new int[mesh.triangleCount];
        mesh.faceVertexB = new int[mesh.triangleCount];
        mesh.faceVertexC = new int[mesh.triangleCount];
        mesh.attrA = new int[mesh.triangleCount];
        
        for (int bi = 0; bi < boxes.size(); bi++) {
            Box b = boxes.get(bi);
            int vi = bi * 8;
            double cy = Math.cos(b.yaw), sy = Math.sin(b.yaw);
            double cp = Math.cos(b.pitch), sp = Math.sin(b.pitch);
            double cr = Math.cos(b.roll), sr = Math.sin(b.roll);
            
            // Corner ci gives x = +0.5 when ci & 3 is 1 or 2, y = +0.5 when ci >= 4, and z = +0.5
            // when ci & 2 is set. This walks 0-1-2-3 around the bottom rectangle and 4-7 around
            // the top, which FACE_INDICES relies on. The half* fields are multiplied by ±0.5, so
            // each is the box's full extent.
            for (int ci = 0; ci < 8; ci++) {
                double xf = (ci & 3) != 0 && (ci & 3) != 3 ? 0.5 : -0.5;
                double yf = ci < 4 ? -0.5 : 0.5;
                double zf = (ci & 2) != 0 ? 0.5 : -0.5;
                double x0 = xf * b.halfWidth;
                double y0 = yf * b.halfHeight;
                double z0 = zf * b.halfDepth;
                // Pitch turns the y and z pair first, then roll mixes in x, then yaw mixes x and
                // the rotated z. Each vertex is then offset by the box origin and scaled by 128.
                double y1 = y0 * sp + z0 * cp;
                double z1 = y0 * cp - z0 * sp;
                double x1 = x0 * cr - y1 * sr;
                int idx = vi + ci;
                mesh.vertexX[idx] = (float)(z1 * sy + (x1 * cy + b.originX)) * 128.0f;
                // The -halfDepth / 2 term shifts the box so that, with no rotation, this
                // coordinate runs from -originZ - halfDepth to -originZ; the box rests on originZ
                // and is not centred on it.
                mesh.setVertexU(idx, (float)(-b.originZ - b.halfDepth / 2.0f - x0 * sr - y1 * cr) * 128.0f);
                mesh.setVertexV(idx, (float)(z1 * cy + (b.originY - x1 * sy)) * 128.0f);
            }
            
            int fi = bi * 12;
            for (int f = 0; f < 6; f++) {
                int[] fd = FACE_INDICES[f];
                // Only the low 7 bits take the face shade offset, clamped to 2 to 126 so the sum
                // can never carry into the upper bits. Example: 91 keeps base 0, and an offset of
                // +5 gives 96.
                int base = b.packedAttr & -128;
                int val = (b.packedAttr & 127) + COLOR_IDS[f];
                int attr = base | Math.max(2, Math.min(126, val));
                Box.setFace(mesh, fi++, vi + fd[0], vi + fd[1], vi + fd[2], attr);
                Box.setFace(mesh, fi++, vi + fd[0], vi + fd[2], vi + fd[3], attr);
            }
        }
        
        for (int qi = 0; qi < quads.size(); qi++) {
            Quad q = quads.get(qi);
            int fi = foff + qi * 2;
            int vi = voff + qi * 4;
            // Quad corners use the same axis mapping as box vertices (x, then -z, then y), but
            // they are not rotated.
            for (float[] p : q.corners) {
                mesh.vertexX[vi] = p[0] * 128.0f;
                mesh.setVertexU(vi, -p[2] * 128.0f);
                mesh.setVertexV(vi, p[1] * 128.0f);
                vi++;
            }
            vi -= 4;
            Box.setFace(mesh, fi, vi, vi + 1, vi + 2, q.layer);
            Box.setFace(mesh, fi + 1, vi, vi + 2, vi + 3, q.layer);
        }
        
        // The three alternate attribute arrays start as independent copies of attrA, so later
        // edits to one do not touch the others.
        mesh.altTypesA = mesh.attrA.clone();
        mesh.altTypesB = mesh.attrA.clone();
        mesh.altTypesC = mesh.attrA.clone();
        // Bounds are computed only after every box and quad vertex is written.
        mesh.computeBounds();
        return mesh;
    }

    public static void addCockpit(ArrayList<Box> panels, ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        panels.add(new Box(ax, ay, az, s * 0.91f, s * 0.68f, s * 0.30f, 27039));
        panels.add(new Box(ax, ay, az + 0.29f * s, s * 0.99f, s * 0.73f, s * 0.18f, 7600));
        panels.add(new Box(ax, ay + 0.37f * s, az + 0.18f * s, s * 0.20f, s * 0.08f, s * 0.24f, 11214));
        panels.add(new Box(ax, ay + 0.413f * s, az + 0.241f * s, s * 0.077f, s * 0.023f, s * 0.096f, 91));
        
        // The three addQuad calls trace an arch: up from the low left, across the top, and down to
        // the low right, each ht thick.
        float top = az + 0.67f * s, low = az + 0.47f * s;
        float hl = s * 0.14f, hr = s * 0.085f, ht = s * 0.053f;
        addQuad(panels, ax - hl, ay, low, ax - hr, ay, top, ht, 11214);
        addQuad(panels, ax - hr, ay, top, ax + hr, ay, top, ht, 11214);
        addQuad(panels, ax + hr, ay, top, ax + hl, ay, low, ht, 11214);
        
        addRingSegments(qs, ax, ay - 0.19f * s, az + 0.46f * s, s * 0.23f, s * 0.12f, s * 0.058f, 27336, 10222, s);
    }

    public static boolean isKnownTag(long tag) {
        // Clears the low 56 bits so that only the top byte is compared against the two accepted
        // values.
        long o = tag & ~0xffffffffffffffL;
        return o == 8358680908399640576L || o == 8430738502437568512L;
    }

    public static void addWheelRims(ArrayList<Box> boxes, float cx, float cy, float cz, float s) {
        // Ten spokes at π/5 steps, each built from three boxes at radius factors 0.274, 0.309 and
        // 0.312 of s. The spoke angle a is passed to every box.
        for (int i = 0; i < 10; i++) {
            float a = (float)(i * Math.PI / 5.0);
            float rx = (float)Math.sin(a) * s, ry = (float)Math.cos(a) * s;
            // The colour cycles through three values, and ten does not divide by three, so spokes
            // 9 and 0 share the first colour.
            int c = (i % 3 == 0) ? 8353 : ((i % 3 == 1) ? 9397 : 9374);
            boxes.add(new Box(cx + 0.274f * rx, cy + 0.274f * ry, cz - 0.19f * s, s * 0.183f, s * 0.069f, s * 0.65f, c, a, 0.0f, 0.0f));
            boxes.add(new Box(cx + 0.309f * rx, cy + 0.309f * ry, cz + 0.02f * s, s * 0.202f, s * 0.045f, s * 0.071f, 91, a, 0.0f, 0.0f));
            boxes.add(new Box(cx + 0.312f * rx, cy + 0.312f * ry, cz + 0.335f * s, s * 0.201f, s * 0.049f, s * 0.075f, 11214, a, 0.0f, 0.0f));
        }
        
        // Java's -1 % 2 is -1, so i = ±1 also gets the odd colour and the strip alternates evenly
        // across -2 to 2.
        for (int i = -2; i <= 2; i++)
            boxes.add(new Box(Utils.offsetAlong(i, 0.105f, s, cx), cy, cz + 0.426f * s, s * 0.103f, Utils.taperedLength(Math.abs(i), 0.075f, 0.51f, s), s * 0.041f, i % 2 == 0 ? 9392 : 9405));
        
        boxes.add(new Box(cx, cy - 0.315f * s, cz + 0.106f * s, s * 0.18f, s * 0.045f, s * 0.151f, 10974));
        boxes.add(new Box(cx - 0.057f * s, cy, cz + 0.467f * s, s * 0.074f, s * 0.24f, s * 0.057f, 9916, 0.0f, 0.07f, 0.06f));
    }

    /**
     * Three octagons: a middle ring of radius s and narrower rings of radius 0.58s at ±0.81s along
     * z, bridged by two bands.
     */
    public static void addWheelArches(ArrayList<Quad> qs, float ax, float ay, float az, float s) {
        int n = 8;
        float r = s * 0.58f, bulge = s * 0.81f;
        float zf = az - bulge, zb = az + bulge;
        float[][] front = makePolygonRing(ax, ay, zf, r, r, n);
        float[][] mid = makePolygonRing(ax, ay, az, s, s, n);
        float[][] back = makePolygonRing(ax, ay, zb, r, r, n);
        
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n, c = 35860 + (i % 3) * 2;
            qs.add(new Quad(front[i], front[j], mid[j], mid[i], c, true));
            qs.add(new Quad(mid[i], mid[j], back[j], back[i], c + 17, true));
            // On even i, one quad fans from the ring centre over two edges (i to i+2), so four
            // caps close each end. The front and back caps take opposite flags.
            if ((i & 1) == 0) {
                int k = (i + 2) % n;
                qs.add(new Quad(new float[]{ax, ay, zf}, front[i], front[j], front[k], 35857, false));
                qs.add(new Quad(new float[]{ax, ay, zb}, back[i], back[j], back[k], 35893, true));
            }
        }
    }

    /**
     * Fixed sizes that are not scaled: a three-layer plate, two posts mirrored at ±0.207 in x, and
     * two small boxes below, the last turned by 0.785.
     */
    public static void addGrille(ArrayList<Box> boxes, float cx, float cy, float cz) {
        boxes.add(new Box(cx, cy, cz, 0.56f, 0.35f, 0.049f, 91));
        boxes.add(new Box(cx, cy, cz + 0.046f, 0.51f, 0.341f, 0.23f, 9388));
        boxes.add(new Box(cx, cy, cz + 0.271f, 0.516f, 0.294f, 0.048f, 9390));
        
        for (float sx : new float[]{-0.207f, 0.207f}) {
            float px = cx + sx;
            boxes.add(new Box(px, cy, cz + 0.052f, 0.056f, 0.373f, 0.044f, 13267));
            boxes.add(new Box(px, cy, cz + 0.287f, 0.056f, 0.358f, 0.044f, 13267));
            boxes.add(new Box(px, cy - 0.171f, cz + 0.081f, 0.056f, 0.031f, 0.216f, 13267));
        }
        
        boxes.add(new Box(cx, cy - 0.183f, cz + 0.149f, 0.175f, 0.022f, 0.087f, 25544));
        boxes.add(new Box(cx, cy - 0.196f, cz + 0.157f, 0.055f, 0.024f, 0.071f, 13267, 0.0f, 0.0f, 0.785f));
    }

    /**
     * Intensity times 0.85 is clamped to [0, 1], so the result stays within -0.19 ± 0.36. Example:
     * intensity 2 at the phase where the sine is 1 gives -0.55, and intensity 0 gives a constant
     * -0.19.
     */
    public static float dipAtPhase(float staggerOffset, float intensity) {
        return -0.19f - Math.max(0.0f, Math.min(1.0f, intensity * 0.85f)) * 0.36f
                * (float)Math.sin(staggerOffset * Math.PI * 2.0 - 0.3);
    }

    /**
     * The third argument sets the hexagon's radius, and the ring and its centre sit at a fixed
     * 0.544. Stepping i by 2 gives three fan quads, each covering two edges.
     */
    public static void addRoofRing(ArrayList<Quad> boxes, float cx, float cy, float cz) {
        float r = 0.544f, radius = cz;
        float[][] ring = makePolygonRing(cx, cy, r, radius, radius, 6);
        float[] center = new float[] {cx, cy, r};
        
        for (int i = 0; i < ring.length; i += 2)
            boxes.add(new Quad(center, ring[i], ring[i + 1], ring[(i + 2) % ring.length], 53, true));
    }

    public static float easedValue(int easing, float t) {
        return Easing.apply((float)Math.cos(t * Math.PI * 2.0), 0.47f, 1.5707964f, easing);
    }

    /**
     * Projects the query point into the 128-scale plane of getVertexScale and getY, and skips
     * triangles whose bounding rectangle misses it.
     */
    public static float raycastHeight(ModelData mesh, float x, float y, int heightScale) {
        float px = x * 128.0f, py = -y * 128.0f;
        float best = Float.NEGATIVE_INFINITY;
        
        for (int fi = 0; fi < mesh.triangleCount; fi++) {
            int a = mesh.faceVertexA[fi], b = mesh.faceVertexB[fi], c = mesh.faceVertexC[fi];
            float ax = mesh.getVertexScale(a), ay = mesh.getY(a);
            float bx = mesh.getVertexScale(b), by = mesh.getY(b);
            float cx = mesh.getVertexScale(c), cy = mesh.getY(c);
            
            // AABB check
            if (px < Math.min(ax, Math.min(bx, cx))) continue;
            if (px > Math.max(ax, Math.max(bx, cx))) continue;
            if (py < Math.min(ay, Math.min(by, cy))) continue;
            if (py > Math.max(ay, Math.max(by, cy))) continue;
            
            float det = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
            // Near-zero area in this plane means the triangle is seen edge-on, so it is skipped to
            // avoid dividing by almost zero.
            if (Math.abs(det) < 0.001f) continue;
            
            float u = ((cy - ay) * (px - ax) - (cx - ax) * (py - ay)) / det;
            float v = ((bx - ax) * (py - ay) - (px - ax) * (by - ay)) / det;
            
            // Barycentric test with a 0.001 tolerance, so points on shared edges still hit.
            // vertexX is interpolated as the height, and only positive heights count.
            if (!(u < -0.001f) && !(v < -0.001f) && !(u + v > 1.001f)) {
                float height = ((1.0f - u - v) * mesh.vertexX[a] + u * mesh.vertexX[b] + v * mesh.vertexX[c]) * heightScale;
                if (height > 0.0f) best = Math.max(best, height);
            }
        }
        
        // NaN marks that no triangle with a positive height covers the point.
        return best == Float.NEGATIVE_INFINITY ? Float.NaN : best * heightScale / 128.0f;
    }

    public static void computeOffset(int scaleIndex, int turnIndex, int sideIndex, float[] out) {
        float[] corner = ShipWorld.getCoastalOrigin(scaleIndex, turnIndex);
        double angle = angleFor(scaleIndex, turnIndex);
        double sin = Math.sin(angle), cos = Math.cos(angle);
        // Deck scale 4 chooses the wide layout: side offset ±9.25 and reach 15.25. Other scales
        // use ±3.25 and 4.75, and sideIndex 0 takes the negative side.
        boolean smallSide = ShipWorld.deckScale(turnIndex) == 4;
        double offset = (sideIndex == 0 ? -1 : 1) * (smallSide ? 9.25 : 3.25);
        double reach = smallSide ? 15.25 : 4.75;
        // Rotates (offset, reach) by the angle from angleFor. Example: an angle of 0 and sideIndex
        // 0 give corner + (-3.25, 4.75).
        out[0] = (float)(reach * sin + (offset * cos + corner[0]));
        out[1] = (float)(reach * cos + (corner[1] - offset * sin));
    }

    public static void transformPoint(double ux, double uy, double uz, float cx, float cy, float cz, int deckScale, float yaw, float pitch, float[] out) {
        double x1 = Math.sin(yaw) * uy + uz * Math.cos(yaw);
        double x2 = Math.cos(pitch) * ux - x1 * Math.sin(pitch);
        double y1 = Math.cos(yaw) * uy - Math.sin(yaw) * uz;
        // The sine and cosine tables are fixed point with 65536 as one, and deckScale indexes them
        // directly.
        double sv = RenderConfig.sine[deckScale] / 65536.0;
        double cv = RenderConfig.cosine[deckScale] / 65536.0;
        out[0] = cx + (float)(x2 * cv + y1 * sv);
        out[1] = cy + (float)(y1 * cv - x2 * sv);
        out[2] = cz + (float)(x1 * Math.cos(pitch) + ux * Math.sin(pitch));
    }

    public static double angleFor(int scaleIndex, int turnIndex) {
        // Four fixed headings: π or -π/2 for deck scale 4, and π/2 or 0 otherwise, picked by
        // whether scaleIndex is 1.
        return ShipWorld.deckScale(turnIndex) == 4 ? (scaleIndex == 1 ? Math.PI : -Math.PI / 2.0) : (scaleIndex == 1 ? Math.PI / 2.0 : 0.0);
    }

    public static boolean isLineVisible(float dx, float dy, float sx, float sy) {
        float tx = sx - dx, ty = sy - dy;
        // Takes four samples per unit of length, endpoints included. A length of 1 gives progress
        // 0, 0.25, 0.5, 0.75 and 1.
        int overdraw = (int)Math.ceil(Math.hypot(tx, ty) * 4.0);
        
        for (int i = 0; i <= overdraw; i++) {
            // Math.max avoids dividing by zero when the points coincide, and then only the start
            // cell is checked.
            float progress = i / (float)Math.max(1, overdraw);
            int cx = (int)Math.floor(dx + tx * progress);
            int cy = (int)Math.floor(dy + ty * progress);
            if (ShipWorld.coverageLevel(cx, cy) != 1) return false;
        }
        return true;
    }

    /**
     * Slab test. Axes 0 and 1 both use [-xHalf, xHalf], and axis 2 uses [yHalf, zHalf]. Any miss
     * returns max.
     */
    public static double clipRayToBox(double ox, double oy, double oz, double dx, double dy, double dz, double max, double xHalf, double yHalf, double zHalf) {
        double tNear = 0.0, tFar = max;
        
        for (int axis = 0; axis < 3; axis++) {
            double org = axis == 0 ? ox : (axis == 1 ? oy : oz);
            double dir = axis == 0 ? dx : (axis == 1 ? dy : dz);
            double min = axis == 2 ? yHalf : -xHalf;
            double maxVal = axis == 2 ? zHalf : xHalf;
            
            // A ray parallel to a slab misses unless its origin already lies inside that slab.
            if (Math.abs(dir) < 1.0E-9) {
                if (org < min || org > maxVal) return max;
            } else {
                double t1 = (min - org) / dir, t2 = (maxVal - org) / dir;
                tNear = Math.max(tNear, Math.min(t1, t2));
                tFar = Math.min(tFar, Math.max(t1, t2));
                if (tFar < tNear) return max;
            }
        }
        // An origin inside the box leaves tNear at 0, which also returns max, so only a strictly
        // positive entry distance below max is reported.
        return tNear > 0.0 && tNear < max ? tNear : max;
    }

    public static long encodeValue(int idx, int extra, float value, double time) {
        // The index and the extra flag share one field as idx * 2 + extra, so idx 3 with extra 1
        // packs as 7.
        return packFields(8502796096475496448L, idx * 2 + extra, value, time);
    }

}
