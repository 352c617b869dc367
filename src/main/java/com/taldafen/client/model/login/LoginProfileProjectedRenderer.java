package com.taldafen.client.model.login;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Model;
import com.taldafen.client.view.Rasterizer;

/**
 * GL renderer for the head model on the title screen profile panel.
 *
 * <p>Vertices are rotated (yaw, then pitch) and scaled so the top part
 * of the model fills an orb of {@code ORB_PX} pixels around the given
 * center. Triangles are depth-sorted on the CPU, packed as
 * (X, Y, Z, packed RGBA) per vertex and queued as a command that draws
 * them on the GL thread through a small shader program, clipped by a
 * scissor rectangle around the center.
 */
public final class LoginProfileProjectedRenderer {

    // Tuning knobs, read once at static init from system properties:
    //
    //   obmedex.loginHeadOrbPx        (float, default 48)   — screen orb size in pixels
    //   obmedex.loginHeadFraction     (float, default 0.30) — fraction of model height framed, from the top
    //   obmedex.loginHeadYaw          (int, default 0)      — extra yaw added to Y_ROTATION
    //   obmedex.loginHeadCenterBias   (float, default 0.04) — push head down, in fractions of the orb
    //   obmedex.loginHeadClipW        (float, default 26)   — scissor half width
    //   obmedex.loginHeadClipTop      (float, default 33)   — scissor extent above center
    //   obmedex.loginHeadClipBottom   (float, default 23)   — scissor extent below center
    //   obmedex.loginHeadDepthFlip    (bool)                — reverse depth sort
    //   obmedex.loginHeadDebug        (bool)                — verbose log
    public static final int Y_ROTATION = 64;
    /**
     * Integer.getInteger falls back to the default when the property is missing or not an integer.
     */
    private static final int Y_YAW =
            Integer.getInteger("obmedex.loginHeadYaw", 0);
    /**
     * Masking keeps the index inside the 2048-entry SINE/COSINE tables, and negative yaws wrap.
     * For example, yaw -100 gives (64 - 100) & 0x7FF = 2012.
     */
    private static final int Y_ROTATION_FACE = (Y_ROTATION + Y_YAW) & 0x7FF;
    // Pitch applied around model X, in 2048-unit angle table steps.
    public static final int X_ROTATION = 1984;
    /**
     * Pitch index that project actually uses. It indexes SINE/COSINE directly, so it must stay
     * within 0..2047.
     */
    private static final int X_ROTATION_UPRIGHT = 960;
    /**
     * Float.parseFloat throws on a malformed property, so a bad value makes class initialisation
     * fail. The same holds for the other float and clip knobs.
     */
    private static final float ORB_PX = Float.parseFloat(
            System.getProperty("obmedex.loginHeadOrbPx", "48"));
    private static final float HEAD_FRACTION = Float.parseFloat(
            System.getProperty("obmedex.loginHeadFraction", "0.30"));
    // Positive shifts the projected head DOWN on screen, in fractions
    // of ORB_PX.
    private static final float CENTER_BIAS = Float.parseFloat(
            System.getProperty("obmedex.loginHeadCenterBias", "0.04"));
    // Scissor rectangle around the center, in viewport pixels: half
    // width, extent above and extent below.
    private static final float CLIP_HALF_W = Float.parseFloat(
            System.getProperty("obmedex.loginHeadClipW", "26"));
    private static final float CLIP_TOP    = Float.parseFloat(
            System.getProperty("obmedex.loginHeadClipTop", "33"));
    private static final float CLIP_BOTTOM = Float.parseFloat(
            System.getProperty("obmedex.loginHeadClipBottom", "23"));

    // Constant Z written for every vertex; draw order comes from the
    // CPU depth sort, and the depth test is disabled.
    private static final float CONST_CLIP_Z = -0.5f;

    // Initial scratch capacity and minimum mesh capacity. Scratch is
    // static to avoid per-frame allocation.
    private static final int SCRATCH_SIZE = 4096;
    /**
     * Shared by every call, so draw must not run on two threads at once. The queued command gets
     * its own copy of the packed data, not these arrays.
     */
    private static float[] screenX = new float[SCRATCH_SIZE];
    private static float[] screenY = new float[SCRATCH_SIZE];
    private static float[] depth   = new float[SCRATCH_SIZE];

    // One shared Mesh + ShaderProgram for the head; single bulk
    // upload per frame.
    private static Mesh sharedMesh;
    private static int sharedMeshCapacity;
    private static ShaderProgram sharedShader;

    // Reused each frame to avoid allocation.
    private static final Matrix4 projMatrix = new Matrix4();

    // Diagnostics to stdout, enabled with -Dxyren.loginHeadDebug=true.
    // Logs the first 8 calls, then every 50th.
    static boolean DIAG = Boolean.getBoolean("obmedex.loginHeadDebug");
    private static long diagCount = 0L;
    private static void diag(String msg) {
        if (!DIAG) return;
        // Logs calls 0 through 7, then every 50th. The counter is shared by all diag messages and
        // advances only while DIAG is on.
        if (diagCount < 8 || (diagCount % 50) == 0) {
            System.out.println("[LHD][renderer] " + msg);
        }
        diagCount++;
    }

    /**
     * Triangle-index and key scratch for the depth insertion sort.
     * Grown only when a model has more triangles than their capacity.
     */
    private static int[] triOrder = new int[SCRATCH_SIZE / 2];
    private static float[] triKey = new float[SCRATCH_SIZE / 2];

    /** Reverses the depth sort order. Toggle via
     *  -Dxyren.loginHeadDepthFlip=true. */
    private static final boolean DEPTH_FLIP =
            Boolean.parseBoolean(System.getProperty(
                    "obmedex.loginHeadDepthFlip", "false"));

    private LoginProfileProjectedRenderer() {}

    /**
     * Queue a draw-this-model command for the GL thread.
     *
     * @param body       model to draw; not modified
     * @param centerX    center X in viewport pixels
     * @param centerY    center Y in viewport pixels
     * @param scale      projection scale; 0.12 gives the default orb size
     * @return {@code true} iff the draw was submitted (preflight OK);
     *         {@code false} if the body is unusable.
     */
    public static boolean draw(Model body, int centerX, int centerY, float scale) {
        // Both counts must be positive; a model with no vertices or triangles is rejected before
        // any scratch is touched.
        if (body == null || body.vertexCount <= 0 || body.triangleCount <= 0) {
            diag("EARLY: body null/empty"); return false;
        }
        if (body.triangleViewSpaceX == null || body.triangleViewSpaceY == null
            || body.triangleViewSpaceZ == null || body.colorValues == null) {
            diag("EARLY: triangle arrays null (tvsX=" + (body.triangleViewSpaceX != null)
                + " colorValues=" + (body.colorValues != null) + ")");
            return false;
        }
        // The angle and color tables must be initialised before the first draw.
        if (Rasterizer.SINE == null || Rasterizer.COSINE == null
            || Rasterizer.hsl2rgb == null) {
            diag("EARLY: Rasterizer tables null"); return false;
        }

        int vc = body.vertexCount;
        int tc = body.triangleCount;
        // Grows with 256 entries of headroom; 5000 vertices gives 5256. Old contents are not
        // copied because project overwrites entries 0..vc-1.
        if (vc > screenX.length) {
            // Grow the projection scratch arrays.
            float[] sx2 = new float[vc + 256];
            float[] sy2 = new float[vc + 256];
            float[] sd2 = new float[vc + 256];
            screenX = sx2; screenY = sy2; depth = sd2;
        }

        int[] screenBounds = project(body, screenX, screenY, depth, centerX, centerY, scale);
        // A null result means the model has no vertical extent.
        if (screenBounds == null) {
            // Projection collapsed — model is empty or has no vertical extent.
            diag("EARLY: projection null (no vertex in front of near plane)"
                + " center=" + centerX + "," + centerY + " scale=" + scale);
            return false;
        }
        diag("projected vc=" + vc + " tc=" + tc
            + " center=" + centerX + "," + centerY
            + " scale=" + scale
            + " screenBounds=[" + screenBounds[0] + "," + screenBounds[1]
            + " .. " + screenBounds[2] + "," + screenBounds[3] + "]");

        // Sized for the worst case of 3 vertices × 4 floats per triangle (tc = 100 gives 1200
        // floats). Skipped triangles leave the tail unused, so floatCount marks the valid part.
        // The array is new on each call because the queued command keeps it until the GL thread
        // renders.
        float[] packed = new float[tc * 3 * 4];
        int floatCount = packTriangles(body, screenX, screenY, depth, packed);
        if (floatCount <= 0) {
            diag("EARLY: packTriangles produced 0 floats (all culled?) tc=" + tc);
            return false;
        }
        diag("QUEUED: " + (floatCount / 4) + " verts (" + (floatCount / 12) + " tris)"
            + " to LibgdxDrawQueue");

        // The command runs later on the GL thread, so a true return means the draw was queued, not
        // that it was rendered.
        com.taldafen.client.ObmedexGdxBridge.LibgdxDrawQueue.offer(
                new LibgdxProfileHeadCmd(packed, floatCount, centerX, centerY));
        return true;
    }

    /**
     * Rotate + project model verts into viewport pixel space.
     * Applies:
     *   1. yaw rotation around model Y by {@code Y_ROTATION_FACE}
     *      (64 + {@code -Dxyren.loginHeadYaw}).
     *   2. pitch rotation around model X by {@code X_ROTATION_UPRIGHT}.
     *   3. scaling so the top {@code HEAD_FRACTION} of the model height
     *      spans {@code ORB_PX} pixels, times {@code scale / 0.12}.
     *   4. a downward {@code CENTER_BIAS * ORB_PX} shift.
     *
     * Returns {@code {minX, minY, maxX, maxY}} in viewport-pixel coords,
     * or {@code null} if the model is empty/collapsed.
     */
    private static int[] project(Model body, float[] sx, float[] sy, float[] d,
                                 float cx, float cy, float scale) {
        // Cache sin/cos for yaw + pitch
        int yawIdx   = Y_ROTATION_FACE;
        int pitchIdx = X_ROTATION_UPRIGHT;
        // Table entries carry 16 fractional bits; multiplying by 1/65536 turns them into unit
        // sine/cosine values.
        float ySin = Rasterizer.SINE[yawIdx]   * (1f / 65536f);
        float yCos = Rasterizer.COSINE[yawIdx] * (1f / 65536f);
        float pSin = Rasterizer.SINE[pitchIdx] * (1f / 65536f);
        float pCos = Rasterizer.COSINE[pitchIdx] * (1f / 65536f);

        int vc = body.vertexCount;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < vc; i++) {
            float vx = body.getVertexX(i);
            float vy = body.getVertexY(i);
            float vz = body.getVertexZ(i);

            // Yaw around model Y (preserves Y)
            float ryX = vx * yCos + vz * ySin;
            float ryZ = vz * yCos - vx * ySin;
            // Pitch around model X (preserves X)
            float rpY = vy * pCos - ryZ * pSin;
            float rpZ = vy * pSin + ryZ * pCos;

            sx[i] = ryX;
            sy[i] = rpY;
            d[i]  = rpZ;

            if (ryX < xMin) xMin = ryX; if (ryX > xMax) xMax = ryX;
            if (rpY < yMin) yMin = rpY; if (rpY > yMax) yMax = rpY;
        }
        // Returns null when no vertex set the bounds or the model is flat vertically. This also
        // keeps fullBboxH positive below.
        if (xMin == Float.MAX_VALUE || yMax <= yMin) return null;

        // Frame the top HEAD_FRACTION of the model's height and scale
        // it to ORB_PX pixels.
        float fullBboxH = yMax - yMin;
        float frameTop    = yMax;
        // Example: yMin = -200, yMax = 100, HEAD_FRACTION = 0.30 gives fullBboxH = 300,
        // frameBottom = 10 and cropH = 90. With scale 0.12, that is 48 / 90 ≈ 0.53 px per model
        // unit.
        float frameBottom = yMax - fullBboxH * HEAD_FRACTION;
        // At least 1 unit, so a very thin framed band cannot blow the scale up toward infinity.
        float cropH = Math.max(1f, frameTop - frameBottom);
        float scaleYScreen = (ORB_PX / cropH) * (scale / 0.12f);
        float effectiveScale = scaleYScreen;

        float modelCenterX = (xMin + xMax) * 0.5f;
        // Centers the framed head band, not the whole model, on (cx, cy). The rest of the body
        // projects below and is cut by the scissor.
        float modelCenterY = (frameBottom + frameTop) * 0.5f;

        // With the defaults this is 0.04 × 48 = 1.92 px downward.
        float biasYScreen = CENTER_BIAS * ORB_PX;

        int screenXMin = Integer.MAX_VALUE, screenXMax = Integer.MIN_VALUE;
        int screenYMin = Integer.MAX_VALUE, screenYMax = Integer.MIN_VALUE;
        for (int i = 0; i < vc; i++) {
            float px = sx[i];
            float py = sy[i];
            px = cx + (px - modelCenterX) * effectiveScale;
            // Y negated: model-up → screen-up.
            py = cy + biasYScreen - (py - modelCenterY) * effectiveScale;
            sx[i] = px;
            sy[i] = py;
            // The cast truncates toward zero, so these bounds are approximate. They only feed the
            // diagnostic output in draw.
            int ix = (int) px;
            int iy = (int) py;
            if (ix < screenXMin) screenXMin = ix;
            if (ix > screenXMax) screenXMax = ix;
            if (iy < screenYMin) screenYMin = iy;
            if (iy > screenYMax) screenYMax = iy;
        }
        return new int[]{screenXMin, screenYMin, screenXMax, screenYMax};
    }

    /**
     * Sort triangles by summed vertex depth, then pack
     * 3 verts × (X, Y, Z, RGBA-float) into {@code out}. Returns
     * the total float count written (0 if no triangle is valid).
     *
     * <p>Triangles with out-of-range vertex indices are skipped. The
     * sort is an insertion sort over static index/key arrays, which
     * only allocate when a model exceeds {@code triOrder.length}.
     */
    private static int packTriangles(Model body,
                                     float[] sx, float[] sy, float[] d,
                                     float[] out) {
        int[] tA = body.triangleViewSpaceX;
        int[] tB = body.triangleViewSpaceY;
        int[] tC = body.triangleViewSpaceZ;
        int[] tColors = body.colorValues;
        int[] tAlpha  = body.triangleAlphaValues;
        int[] hsl2rgb = Rasterizer.hsl2rgb;
        int tc = body.triangleCount;
        int vc = body.vertexCount;

        // Grow the scratch arrays if this model is bigger than any
        // we've seen before.
        if (triOrder.length < tc) {
            // Grows to exactly tc with no headroom. triOrder and triKey must always be replaced
            // together so their lengths match.
            int newCap = tc;
            triOrder = new int[newCap];
            triKey   = new float[newCap];
        }
        // Build (key, tri) pairs, skipping out-of-range vertex indices.
        int n = 0;
        for (int t = 0; t < tc; t++) {
            int ia = tA[t]; int ib = tB[t]; int ic = tC[t];
            // Triangles with bad vertex indices are dropped rather than read out of bounds. If all
            // of them are dropped, packTriangles returns 0 and draw gives up.
            if (ia < 0 || ib < 0 || ic < 0 || ia >= vc || ib >= vc || ic >= vc) continue;
            triOrder[n] = t;
            // The sum is three times the mean depth, so it orders triangles the same way without a
            // division.
            triKey[n]   = d[ia] + d[ib] + d[ic];
            n++;
        }
        // Insertion-sort by key: ascending by default, descending with
        // DEPTH_FLIP. The sort is stable, so equal keys keep model order.
        for (int i = 1; i < n; i++) {
            // Triangles later in this order are drawn on top of earlier ones, so the key direction
            // decides which surface shows through. DEPTH_FLIP inverts that.
            int oi = triOrder[i];
            float ki = triKey[i];
            int j = i - 1;
            while (j >= 0) {
                boolean outOfOrder = DEPTH_FLIP
                        ? (triKey[j] < ki)   // descending (flipped)
                        : (triKey[j] > ki);  // ascending (default)
                if (!outOfOrder) break;
                triOrder[j + 1] = triOrder[j];
                triKey[j + 1] = triKey[j];
                j--;
            }
            triOrder[j + 1] = oi;
            triKey[j + 1] = ki;
        }

        int o = 0;
        for (int idx = 0; idx < n; idx++) {
            int t = triOrder[idx];
            int ia = tA[t]; int ib = tB[t]; int ic = tC[t];

            // Triangle alpha values are inverted:
            //   alpha = 0   -> fully opaque
            //   alpha = 255 -> fully transparent
            float alpha = 1f;
            // A missing or short alpha array means the triangle is fully opaque.
            if (tAlpha != null && t < tAlpha.length) {
                int inv = 255 - tAlpha[t];
                // Values above 255 would give a negative inverse; clamping makes them fully
                // transparent. For example, 128 gives 127 / 255 ≈ 0.50.
                if (inv < 0) inv = 0;
                alpha = inv / 255f;
            }
            // Per-corner color from litHsl (drawType 1 gives every
            // corner the same color).
            float rA = packedRgba(litHsl(body, t, 0, tColors, hsl2rgb), hsl2rgb, alpha);
            float rB = packedRgba(litHsl(body, t, 1, tColors, hsl2rgb), hsl2rgb, alpha);
            float rC = packedRgba(litHsl(body, t, 2, tColors, hsl2rgb), hsl2rgb, alpha);

            // Vert A
            out[o++] = sx[ia]; out[o++] = sy[ia]; out[o++] = CONST_CLIP_Z; out[o++] = rA;
            // Vert B
            out[o++] = sx[ib]; out[o++] = sy[ib]; out[o++] = CONST_CLIP_Z; out[o++] = rB;
            // Vert C
            out[o++] = sx[ic]; out[o++] = sy[ic]; out[o++] = CONST_CLIP_Z; out[o++] = rC;
        }
        return o;
    }

    private static float packedRgba(int hslIndex, int[] hsl2rgb, float alpha) {
        // An out-of-range index packs to 0f, which decodes as fully transparent black.
        if (hslIndex < 0 || hslIndex >= hsl2rgb.length) return 0f;
        int c = hsl2rgb[hslIndex];
        // Entries are read as 0xRRGGBB; bits above the low 24 are ignored.
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        // Pack RGBA into a single float for the packed a_color attribute.
        return com.badlogic.gdx.graphics.Color.toFloatBits(r, g, b, alpha);
    }

    /**
     * Return the effective HSL index for a specific corner of
     * triangle {@code t}. drawType 1 uses colorValues1 for every
     * corner; other draw types use per-corner colorValues1/2/3.
     * Falls back to the triangle's base color, or 0 if that is
     * missing or out of range.
     */
    private static int litHsl(Model body, int t, int corner,
                              int[] baseColors, int[] hsl2rgb) {
        int baseHsl = 0;
        // Negative base colors are ignored, and only the low 16 bits are used as the table index.
        if (baseColors != null && t < baseColors.length && baseColors[t] >= 0) {
            baseHsl = baseColors[t] & 0xFFFF;
        }
        if (baseHsl >= hsl2rgb.length) baseHsl = 0;

        int[] drawTypes = body.drawTypes;
        // Only the low two bits select the draw type. With type 1, every corner takes
        // colorValues1.
        int dt = (drawTypes != null && t < drawTypes.length) ? (drawTypes[t] & 3) : 0;
        int[] cv = null;
        if (dt == 1) cv = body.colorValues1;
        else if (corner == 0) cv = body.colorValues1;
        else if (corner == 1) cv = body.colorValues2;
        else cv = body.colorValues3;
        // A negative per-corner value, or one past the table, falls back to the base color. The
        // result is therefore always a valid hsl2rgb index.
        if (cv != null && t < cv.length && cv[t] >= 0) {
            int rawCh = 0xFFFF & cv[t];
            return rawCh < hsl2rgb.length ? rawCh : baseHsl;
        }
        return baseHsl;
    }

    // ── GL plumbing ────────────────────────────────────────────────────

    private static void ensureGlResources(int vertexCount) {
        // Built lazily from render, so it is created on the GL thread with a current context. A
        // failed compile leaves it null, and the compile is retried on every later render.
        if (sharedShader == null) {
            sharedShader = new ShaderProgram(VERTEX_GLSL, FRAGMENT_GLSL);
            if (!sharedShader.isCompiled()) {
                System.err.println("[LoginProfileProjectedRenderer] shader compile failed: "
                        + sharedShader.getLog());
                sharedShader.dispose();
                sharedShader = null;
                return;
            }
        }
        // The mesh is rebuilt only when a draw needs more vertices than it holds. Capacity never
        // drops below SCRATCH_SIZE (4096 vertices). The old mesh is disposed to free its GL
        // buffers.
        if (sharedMesh == null || sharedMeshCapacity < vertexCount) {
            if (sharedMesh != null) sharedMesh.dispose();
            sharedMeshCapacity = Math.max(vertexCount, SCRATCH_SIZE);
            // Position xyz + one packed-color float ("a_color") per
            // vertex: 16-byte stride.
            sharedMesh = new Mesh(false, sharedMeshCapacity, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"));
        }
    }

    /**
     * GL command holding the packed vertex data and the clip center.
     * The vertex array is allocated per draw call, so later scratch
     * updates don't affect queued commands.
     */
    private static final class LibgdxProfileHeadCmd extends com.taldafen.client.ObmedexGdxBridge.LibgdxDrawCmd {
        /**
         * The command keeps the caller's array without copying it, so that array must not be
         * reused after construction.
         */
        final float[] verts;
        final int floatCount;
        final int centerX, centerY;

        LibgdxProfileHeadCmd(float[] verts, int floatCount, int centerX, int centerY) {
            this.verts = verts;
            this.floatCount = floatCount;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        @Override
        public void render(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int viewportH) {
            ensureGlResources(floatCount / 4);
            if (sharedMesh == null || sharedShader == null) {
                diag("GL: render ABORT mesh=" + (sharedMesh != null)
                    + " shader=" + (sharedShader != null)
                    + " (shaderLog=" + (sharedShader == null ? "compile-failed" : "ok") + ")");
                return;
            }
            diag("GL: drawing " + (floatCount / 4) + " verts on GL thread viewportH=" + viewportH);

            // SpriteBatch must be ended before another shader is bound and GL state changed. The
            // finally block always begins it again, so after this command the batch is drawing
            // even if it was not before.
            if (batch.isDrawing()) batch.end();
            try {
                sharedShader.bind();
                // Uses the batch's projection so vertex pixel coordinates land in the same space
                // as the sprites.
                projMatrix.set(batch.getProjectionMatrix());
                sharedShader.setUniformMatrix("u_projTrans", projMatrix);
                // The vertex shader computes y' = viewportH - y, turning the top-origin pixel Y
                // from project into the batch's bottom-origin Y.
                sharedShader.setUniformf("u_viewportHeight", (float) viewportH);

                com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_BLEND);
                com.badlogic.gdx.Gdx.gl.glBlendFunc(
                        com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA,
                        com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA);
                // Depth test and face culling off; triangles are
                // already sorted on the CPU.
                com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
                com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_CULL_FACE);

                // Scissor clip to `[CX - CLIP_HALF_W .. CX + CLIP_HALF_W]`,
                // `[CY - CLIP_TOP .. CY + CLIP_BOTTOM]` so the head stays
                // inside the panel.
                float scale = (float) com.badlogic.gdx.Gdx.graphics.getHeight() / viewportH;
                // The scale factor maps viewport pixels to physical pixels. Example: a window 1000
                // px high with viewportH 500 gives scale 2. Then centerX 100 yields scX = round(74
                // × 2) = 148 and scW = 104.
                int scX = Math.round((centerX - CLIP_HALF_W) * scale);
                int scW = Math.round((CLIP_HALF_W * 2f) * scale);
                // glScissor Y is bottom-origin (physical pixels);
                // our viewport Y is top-origin. Convert.
                int scY = Math.round(com.badlogic.gdx.Gdx.graphics.getHeight()
                        - (centerY + CLIP_BOTTOM) * scale);
                // Covers CLIP_TOP above and CLIP_BOTTOM below the center: (33 + 23) × scale
                // physical pixels high.
                int scH = Math.round((CLIP_TOP + CLIP_BOTTOM) * scale);
                com.badlogic.gdx.Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
                com.badlogic.gdx.Gdx.gl.glScissor(scX, scY, scW, scH);

                // Vertex floats were already packed by packTriangles
                // (4 floats per vert - XYZ + packed-RGBA); upload them
                // in one call.
                sharedMesh.setVertices(verts, 0, floatCount);
                // 4 floats per vertex, so floatCount is always a multiple of 12 and the vertex
                // count a multiple of 3.
                int vertexCount = floatCount / 4; // 4 floats per vert
                sharedMesh.render(sharedShader, com.badlogic.gdx.graphics.GL20.GL_TRIANGLES, 0, vertexCount);
                com.badlogic.gdx.Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_SCISSOR_TEST);
            } catch (Throwable t) {
                // Errors are printed, not rethrown, so the finally block still restarts the batch.
                t.printStackTrace();
            } finally {
                batch.begin();
            }
        }
    }

    // ── GLSL shaders ─────────────────────────────────────────────────────

    private static final String VERTEX_GLSL =
            "attribute vec3 a_position;\n"
          + "attribute vec4 a_color;\n"
          + "uniform mat4 u_projTrans;\n"
          + "uniform float u_viewportHeight;\n"
          + "varying vec4 v_color;\n"
          + "void main() {\n"
          + "  v_color = a_color;\n"
          // Flip our top-origin viewport Y using the viewport height.
          + "  vec3 p = a_position;\n"
          + "  p.y = u_viewportHeight - p.y;\n"
          + "  gl_Position = u_projTrans * vec4(p, 1.0);\n"
          + "}\n";

    /**
     * Outputs the interpolated vertex color unchanged. The precision line is needed only under GL
     * ES.
     */
    private static final String FRAGMENT_GLSL =
            "#ifdef GL_ES\n"
          + "precision mediump float;\n"
          + "#endif\n"
          + "varying vec4 v_color;\n"
          + "void main() {\n"
          + "  gl_FragColor = v_color;\n"
          + "}\n";
}
