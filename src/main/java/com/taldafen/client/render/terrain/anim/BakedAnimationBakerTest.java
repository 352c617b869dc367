package com.taldafen.client.render.terrain.anim;

import com.taldafen.client.model.Model;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;

/**
 * Host-side sanity tests for the baked-texture animation path. Does not touch GL.
 *
 * <ul>
 *   <li>half-float round-trip within float16 tolerance</li>
 *   <li>bake encode produces real, distinct geometry data</li>
 *   <li>atlas row free-list: alloc / free / eviction reuse</li>
 * </ul>
 */
public final class BakedAnimationBakerTest {

    /**
     * Counts failed checks across all tests; main exits with status 1 when it is nonzero, so a
     * script can detect failure.
     */
    private static int failures = 0;

    /**
     * Plain main instead of a test framework. The tests run in this order and none needs a GL
     * context.
     */
    public static void main(String[] args) {
        testHalfFloatRoundTrip();
        testEncodeRestPoseIsRealGeometry();
        testTextureRowFreeList();
        if (failures == 0) System.out.println("BakedAnimationBakerTest: ALL PASS");
        else { System.out.println("BakedAnimationBakerTest: " + failures + " FAILURE(S)"); System.exit(1); }
    }

    /** float → half → float: error bounded; exact for 0, 0.5 and -1. */
    private static void testHalfFloatRoundTrip() {
        // Each sample must round-trip within max(0.01, 1% of |f|). For example, 100 allows 1.0,
        // 0.25 allows 0.01, and -12345 allows 123.45.
        float[] samples = {0f, 1f, -1f, 0.5f, -0.5f, 0.25f, 100f, -256.5f,
                0.0009765625f /*2^-10*/, 65504f /*max half*/, 3.14159f, -12345f};
        for (float f : samples) {
            short h = BakedAnimationBaker.floatToHalf(f);
            float back = BakedAnimationBaker.halfToFloat(h);
            float tol = Math.max(0.01f, Math.abs(f) * 0.01f); // half-float: ~10 bits mantissa, generous is fine
            boolean ok = Math.abs(back - f) <= tol;
            check(ok, "halfFloat round-trip f=" + f + " -> " + back + " (tol " + tol + ")");
        }
        // exact powers of two and small ints survive half-float exactly
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(0.5f)) == 0.5f, "halfFloat 0.5 exact");
        // Java's == treats -0f and 0f as equal, so this also passes if the sign of zero is lost.
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(0f)) == 0f, "halfFloat 0 exact");
        check(BakedAnimationBaker.halfToFloat(BakedAnimationBaker.floatToHalf(-1f)) == -1f, "halfFloat -1 exact");
    }

    /**
     * build a tiny 4-vertex, 2-triangle Model with distinct positions + 2 skin groups,
     * bake it at frame -1 (rest), and assert the encoded data is real geometry:
     * every vertex matches its rest position, is opaque, and the positions are distinct.
     */
    private static void testEncodeRestPoseIsRealGeometry() {
        // 4 vertices at distinct positions
        float[] vx = {0f, 100f, 0f, -40f};
        // Y ranges from -120 to 20. These two extremes drive the minY/maxY checks below.
        float[] vy = {0f, -50f, -120f, 20f};
        float[] vz = {0f, 30f, 60f, -10f};

        Model m = new Model();
        // Must equal the count seeded into the vertex buffer, or the bake reads past the seeded
        // data.
        m.vertexCount = 4;
        // seed the packed vertex buffer via reflection (verticesData/verticesLen)
        if (!seedVertices(m, 4, vx, vy, vz)) {
            check(false, "could not seed test Model vertices via reflection");
            return;
        }
        // 2 skin groups, two vertices each
        m.vertexSkins = new int[]{0, 0, 1, 1};
        // 2 triangles
        m.triangleCount = 2;
        // One entry per triangle in each of the three arrays. Lengths match triangleCount = 2, and
        // all values stay within the 4 seeded vertices.
        m.triangleViewSpaceX = new int[]{0, 1};
        m.triangleViewSpaceY = new int[]{1, 2};
        m.triangleViewSpaceZ = new int[]{2, 3};
        m.colorValues1 = new int[]{10, 20};
        m.bufferUpdatePossible = true;

        // Frame -1 is the rest pose. Width 2048 matches the tier width used in the row test.
        BakedAnimationBaker.Encoded enc = BakedAnimationBaker.bake(m, -1, 2048);
        check(enc != null, "bake(rest) returned non-null");
        if (enc == null) return;

        check(enc.vertexCount == 4, "encoded vertexCount == 4 (got " + enc.vertexCount + ")");

        // decode position+alpha: at rest every vertex must equal its original position
        ShortBuffer pa = enc.positionAlpha.duplicate();
        float[] dx = new float[4], dy = new float[4], dz = new float[4], da = new float[4];
        // Reads through a duplicate so enc.positionAlpha keeps its position. The layout is x, y,
        // z, alpha per vertex, which is 16 shorts for 4 vertices.
        for (int i = 0; i < 4; i++) {
            dx[i] = BakedAnimationBaker.halfToFloat(pa.get());
            dy[i] = BakedAnimationBaker.halfToFloat(pa.get());
            dz[i] = BakedAnimationBaker.halfToFloat(pa.get());
            da[i] = BakedAnimationBaker.halfToFloat(pa.get());
        }
        // every slot matches the rest position (within half-float precision) and is opaque
        for (int i = 0; i < 4; i++) {
            check(near(dx[i], vx[i]), "vert " + i + " x = rest raw");
            check(near(dy[i], vy[i]), "vert " + i + " y = rest raw");
            check(near(dz[i], vz[i]), "vert " + i + " z = rest raw");
            check(near(da[i], 1f), "vert " + i + " alpha = 1 (opaque)");
        }
        // distinct positions => not a constant/garbage texture
        check(!(near(dx[0], dx[1]) && near(dy[0], dy[1]) && near(dz[0], dz[1])), "vertices are distinct (real geometry, not a constant)");

        // bounds: maxY = -minVertY*0.25, minY = -maxVertY*0.25
        check(near(enc.maxY, -(-120f) * 0.25f), "maxY tracks -minVertY*0.25 (got " + enc.maxY + ")");
        // Worked example: min vertex Y -120 gives maxY 30, and max vertex Y 20 gives minY -5. Y is
        // negated and scaled by 0.25, so min and max swap.
        check(near(enc.minY, -(20f) * 0.25f), "minY tracks -maxVertY*0.25 (got " + enc.minY + ")");
        // Only the sign is checked; the exact radius is not.
        check(enc.radiusXZ > 0f, "radiusXZ > 0");
    }

    /** row free-list: rows allocate up to capacity, evict oldest on overflow, free returns to pool, reuse. */
    private static void testTextureRowFreeList() {
        // capacity 3 rows so the eviction path is easy to hit without a GL context
        BakedFrameTexture t = new BakedFrameTexture(2048, 3);
        // A vertex count equal to the width fits; one more does not.
        check(t.fits(2048), "fits(2048) on width-2048 atlas");
        check(!t.fits(2049), "!fits(2049) on width-2048 atlas");

        BakedFrameTexture.RowAllocation f0 = t.allocateRow("a");
        BakedFrameTexture.RowAllocation f1 = t.allocateRow("b");
        BakedFrameTexture.RowAllocation f2 = t.allocateRow("c");
        // Null-guarded so a failed allocation shows up as a check failure rather than an exception
        // here.
        Integer r0 = f0 == null ? null : f0.row;
        Integer r1 = f1 == null ? null : f1.row;
        Integer r2 = f2 == null ? null : f2.row;
        check(r0 != null && r1 != null && r2 != null, "3 rows allocate");
        check(r0 != r1 && r1 != r2 && r0 != r2, "rows are distinct");

        // 4th allocation must evict "a" (oldest) and reuse its row, not grow past capacity
        BakedFrameTexture.RowAllocation f3 = t.allocateRow("d");
        Integer r3 = f3 == null ? null : f3.row;
        // Capacity is 3, so "d" must take the least recently allocated row instead of growing.
        check(r3 != null && r3.equals(r0), "4th row evicts and reuses oldest row");
        check("a".equals(f3.evictedKey), "4th row evicts oldest key");
        check(t.rowFor("a") == null, "evicted key no longer mapped");
        check(t.rowFor("b").equals(r1), "rowFor key lookup hits");
        check(t.rowFor("zzz") == null, "rowFor unknown key misses");

        // free "b" -> its row returns to pool and is reused by next alloc
        t.freeRow("b", r1);
        // freeRow takes both the key and the row, and unmaps the key.
        check(t.rowFor("b") == null, "freed key no longer mapped");
        BakedFrameTexture.RowAllocation f4 = t.allocateRow("e");
        Integer r4 = f4 == null ? null : f4.row;
        check(r4 != null && r4.equals(r1), "freed row is reused");

        // Clears every mapping but keeps the capacity.
        t.resetRows();
        check(t.rowFor("a") == null && t.rowFor("e") == null, "resetRows clears map");
        check(t.allocateRow("x") != null, "rows available again after reset");
    }

    /** write the given positions into a Model's packed vertex buffer, allocated via reflection. */
    private static boolean seedVertices(Model m, int count, float[] vx, float[] vy, float[] vz) {
        // verticesData and verticesLen are not reachable from the test, so they are set by
        // reflection. The buffer holds 4 floats per vertex, 16 here.
        try {
            Field dataF = Model.class.getDeclaredField("verticesData");
            Field lenF = Model.class.getDeclaredField("verticesLen");
            dataF.setAccessible(true);
            lenF.setAccessible(true);
            lenF.setInt(m, count);
            float[] data = new float[count * 4];
            dataF.set(m, data);
        } catch (Throwable t) {
            // Any reflection failure, such as a renamed field or denied access, reports false
            // instead of throwing.
            return false;
        }
        // The setters run only after the buffer exists and the length is set.
        for (int i = 0; i < count; i++) {
            m.setVertexX(i, vx[i]);
            m.setVertexY(i, vy[i]);
            m.setVertexZ(i, vz[i]);
        }
        return true;
    }

    private static boolean near(float a, float b) {
        // Tolerance is max(0.05, 1% of |b|). For b = 100 it is 1.0; for b = 0 it is 0.05.
        return Math.abs(a - b) <= Math.max(0.05f, Math.abs(b) * 0.01f);
    }

    /**
     * Never throws, so every check still runs after a failure.
     */
    private static void check(boolean cond, String label) {
        if (cond) System.out.println("  PASS: " + label);
        else { failures++; System.out.println("  FAIL: " + label); }
    }
}
