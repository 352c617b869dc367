/*
 * Draws flat, textured and distance-field text quads for the interface through one shader and one
 * shared indexed quad mesh. begin builds the GPU objects on first use, stores the projection and
 * logical-to-screen scale, and sets the GL state. Each draw call fills quadVerts with four
 * vertices, clips them against the current clip rectangle and passes them to flushQuad. flushQuad
 * either draws at once or, for text while batching is set, queues the quad for flush. setClip,
 * resetClip, unbindMesh and end all flush queued quads before they change state.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

import app.welbelio.WelbeLio;
import app.journal.GameClient;

import java.util.Arrays;

public final class InterfacePrimitiveRenderer implements Disposable {
    /**
     * Capacity of the text batch and of the shared index buffer; 64 quads use vertex numbers up to
     * 255, which fit the short indices built in begin.
     */
    private static final int MAX_QUADS = 64;
    /**
     * Alpha is scaled by 255/254 because colorToFloat clears the lowest alpha bit, so alpha 255
     * packs as 254 and is restored to 1.0 here; depth 0..1 is remapped to clip-space -1..1, so the
     * default 0.5 lands at 0.
     */
    private static final String VERTEX_SHADER = "attribute vec3 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\nuniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nvoid main() {\n"
            + "  v_color = a_color;\n"
            + "  v_color.a = v_color.a * (255.0 / 254.0);\n"
            + "  v_texCoords = a_texCoord0;\n"
            + "  gl_Position = u_projTrans * vec4(a_position.xy, 0.0, 1.0);\n"
            + "  gl_Position.z = (a_position.z * 2.0 - 1.0) * gl_Position.w;\n"
            + "}\n";
    /**
     * Render type 1 reads three distance channels, smoothsteps each over one screen pixel
     * (fwidth), takes their median as coverage and multiplies it by u_textContrast; other types
     * tint the texture. Fragments under 0.001 alpha are discarded so they write no depth while the
     * depth mask is on.
     */
    private static final String FRAGMENT_SHADER = "#ifdef GL_ES\n#extension GL_OES_standard_derivatives : enable\nprecision mediump float;\n#endif\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform int u_renderType;\nuniform float u_textContrast;\nfloat median(float r, float g, float b) {\n"
            + "  return max(min(r, g), min(max(r, g), b));\n"
            + "}\n"
            + "void main() {\n"
            + "  if (u_renderType == 1) {\n"
            + "    vec3 sdf = texture2D(u_texture, v_texCoords).rgb;\n"
            + "    float pxR = fwidth(sdf.r);\n"
            + "    float pxG = fwidth(sdf.g);\n"
            + "    float pxB = fwidth(sdf.b);\n"
            + "    float alpha = median(\n"
            + "      smoothstep(0.5 - pxR, 0.5 + pxR, sdf.r),\n"
            + "      smoothstep(0.5 - pxG, 0.5 + pxG, sdf.g),\n"
            + "      smoothstep(0.5 - pxB, 0.5 + pxB, sdf.b));\n"
            + "    alpha = clamp(alpha * u_textContrast, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(v_color.rgb, v_color.a * alpha);\n"
            + "  } else {\n"
            + "    vec4 tex = texture2D(u_texture, v_texCoords);\n"
            + "    gl_FragColor = v_color * tex;\n"
            + "  }\n"
            + "  if (gl_FragColor.a < 0.001) discard;\n"
            + "}\n";

    public final Matrix4 projection = new Matrix4();
    /**
     * One quad: four vertices of six floats each (x, y, depth, packed color, u, v), in the order
     * putVertex writes them.
     */
    public final float[] quadVerts = new float[24];
    public final float[] spareVerts = new float[120];
    /**
     * Queued text quads back to back: quad n starts at float n * 24 and uses indices n * 6 onward;
     * batchTextures holds each quad's texture in the same slot.
     */
    public final float[] batchVerts = new float[MAX_QUADS * quadVerts.length];
    public final Texture[] batchTextures = new Texture[MAX_QUADS];

    public ShaderProgram shader;
    public IndexedMeshRenderer quadMesh;
    public IndexedMeshRenderer clipMesh;
    public IndexedMeshRenderer lastMesh;
    /**
     * Logical height used to flip top-down y into GL's bottom-up y.
     */
    public int viewHeight;
    /**
     * Screen pixels per logical pixel, used only to place the scissor rectangle.
     */
    public float scaleX;
    public float scaleY;
    public boolean active;
    public boolean clipActive;
    /**
     * Clip rectangle in top-down logical pixels, meaningful only while clipActive.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Last values sent to u_renderType and u_textContrast; the sentinels set in
     * applyShaderUniforms never equal a real value, so the next bindTexture sends both.
     */
    public int lastRenderType = Integer.MIN_VALUE;
    public float lastContrast;
    /**
     * Written into every vertex; all quads share it, so with GL_LEQUAL a later quad passes the
     * depth test over an earlier one and draw order decides overlap.
     */
    public float depth = 0.5f;
    public boolean batching;
    public int queuedQuads;
    /**
     * Contrast shared by all queued quads, since flush sends one value for the whole batch; a
     * different contrast forces a flush.
     */
    public float textContrast;

    /**
     * Must precede any draw; if the shader fails to compile it returns before setting active, so
     * isReady rejects every draw.
     */
    public void begin(Matrix4 projectionMatrix, int width, int height) {
        if (shader == null) {
            // The pedantic flag is restored in finally even if shader construction throws.
            boolean previous = ShaderProgram.pedantic;
            ShaderProgram.pedantic = false;
            try {
                shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            } finally {
                ShaderProgram.pedantic = previous;
            }
            if (!shader.isCompiled()) {
                System.err.println("[InterfacePrimitiveRenderer] shader failed: " + shader.getLog());
            }
        }
        if (quadMesh == null) {
            quadMesh = TerrainAtlas.createMeshBatch(
                    false, 4 * MAX_QUADS, 6 * MAX_QUADS,
                    new VertexAttribute(1, 3, GLES20.GL_FLOAT, false, "a_position"),
                    VertexAttribute.ColorPacked(),
                    new VertexAttribute(16, 2, GLES20.GL_FLOAT, false, "a_texCoord0"));
            // Quad q uses vertices 4q..4q+3 as triangles (0,1,2) and (2,3,0); for quad 1 that is
            // indices 6..11 naming vertices 4,5,6,6,7,4.
            short[] indices = new short[6 * MAX_QUADS];
            for (int quad = 0; quad < MAX_QUADS; quad++) {
                int vertex = quad * 4;
                int index = quad * 6;
                indices[index] = (short) vertex;
                indices[index + 1] = (short) (vertex + 1);
                indices[index + 2] = (short) (vertex + 2);
                indices[index + 3] = (short) (vertex + 2);
                indices[index + 4] = (short) (vertex + 3);
                indices[index + 5] = (short) vertex;
            }
            quadMesh.setIndices(indices, 0, 6 * MAX_QUADS);
        }
        if (clipMesh == null) {
            clipMesh = TerrainAtlas.createMeshBatch(
                    false, 20, 0,
                    new VertexAttribute(1, 3, GLES20.GL_FLOAT, false, "a_position"),
                    VertexAttribute.ColorPacked(),
                    new VertexAttribute(16, 2, GLES20.GL_FLOAT, false, "a_texCoord0"));
        }
        if (shader == null || !shader.isCompiled()) {
            return;
        }
        unbindMesh();
        System.arraycopy(projectionMatrix.val, 0, projection.val, 0, projection.val.length);
        viewHeight = height;
        // Max(1, ...) avoids dividing by a zero size; a 1920-pixel screen with logical width 960
        // gives scaleX 2.0.
        scaleX = (float) Gdx.graphics.getWidth() / Math.max(1, width);
        scaleY = (float) Gdx.graphics.getHeight() / Math.max(1, height);
        depth = 0.5f;
        active = true;
        clipActive = false;
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthRangef(0, 1);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        applyShaderUniforms();
    }

    /**
     * Reapplies blend, depth, scissor and shader state between begin and end without changing
     * projection or clip values; does nothing outside begin/end or without a compiled shader.
     */
    public void prepareState() {
        if (!active || shader == null || !shader.isCompiled()) {
            return;
        }
        unbindMesh();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthRangef(0, 1);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        applyClip();
        applyShaderUniforms();
    }

    public void setClip(int x, int y, int width, int height) {
        // An unchanged clip returns early so it does not break up a text batch.
        if (clipActive
                && clipX == x
                && clipY == y
                && clipWidth == width
                && clipHeight == height) {
            return;
        }
        // Queued quads must be drawn under the old scissor before it changes.
        flush();
        clipActive = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    public void resetClip() {
        flush();
        clipActive = false;
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    public void drawRect(
            Texture texture,
            float x,
            float y,
            float width,
            float height,
            int rgb,
            boolean textRender) {
        // Maps the whole texture: u runs 0..1 left to right, and v is 0 at the top edge and 1 at
        // the bottom (vTop takes v1, vBottom v0).
        drawTextRect(texture, x, y, width, height, rgb, 0, 1, 1, 0, textRender);
    }

    public void drawGradientQuad(
            int x,
            int y,
            int width,
            int height,
            int topLeft,
            int bottomLeft,
            int bottomRight,
            int topRight) {
        Texture texture = TerrainAtlas.whiteTexture();
        if (!isReady(texture) || width <= 0 || height <= 0) {
            return;
        }
        float left = x;
        // Input y is top-down; viewHeight 600, y 100 and height 50 give GL bottom 450 and top 500.
        float bottom = viewHeight - y - height;
        float right = left + width;
        float top = bottom + height;
        // Colors go, in parameter order, to (left,bottom), (left,top), (right,top), (right,bottom)
        // of the flipped rectangle; this quad is not clipped on the CPU and relies on the scissor
        // alone.
        int next = putVertex(quadVerts, 0, left, bottom, colorToFloat(topLeft), 0f, 1f);
        next = putVertex(quadVerts, next, left, top, colorToFloat(bottomLeft), 0f, 0f);
        next = putVertex(quadVerts, next, right, top, colorToFloat(bottomRight), 1f, 0f);
        putVertex(quadVerts, next, right, bottom, colorToFloat(topRight), 1f, 1f);
        flushQuad(texture, false);
    }

    public void drawTextRect(
            Texture texture,
            float x,
            float y,
            float width,
            float height,
            int rgb,
            float u0,
            float v0,
            float u1,
            float v1,
            boolean textRender) {
        // Rejects draws outside begin/end, without a texture or compiled shader, or with no area.
        if (!isReady(texture) || width <= 0 || height <= 0) {
            if (WelbeLio.isEnabled())
                WelbeLio.logCurrentEvent("gl.quad.skip", "ready=" + isReady(texture)
                        + " width=" + width + " height=" + height
                        + " texturePresent=" + (texture != null),
                        "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
            return;
        }
        float left = x;
        float top = y;
        float right = x + width;
        float bottom = y + height;
        float uLeft = u0;
        float uRight = u1;
        float vTop = v1;
        float vBottom = v0;
        // Clipping runs on the CPU in top-down logical coordinates, and texture coordinates are
        // cut by the same fractions so the visible part of the image keeps its place.
        if (clipActive) {
            left = Math.max(left, clipX);
            top = Math.max(top, clipY);
            right = Math.min(right, clipX + clipWidth);
            bottom = Math.min(bottom, clipY + clipHeight);
            if (right <= left || bottom <= top) {
                if (WelbeLio.isEnabled())
                    WelbeLio.logCurrentEvent("gl.quad.clip-reject", "input="+x+","+y+","+width+"x"+height
                        + " clip="+clipX+","+clipY+","+clipWidth+"x"+clipHeight
                        + " text="+textRender,
                        "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
                return;
            }
            // Example: x 0, width 100, clip 25..75, u0 0, u1 1 give uLeft 0.25 and uRight 0.75; v
            // is interpolated from v1 at the top edge to v0 at the bottom.
            float du = u1 - u0;
            float dv = v0 - v1;
            uLeft = u0 + du * ((left - x) / width);
            uRight = u0 + du * ((right - x) / width);
            vBottom = v1 + dv * ((bottom - y) / height);
            vTop = v1 + dv * ((top - y) / height);
        }
        // Flip to GL's bottom-up y axis.
        float clippedHeight = bottom - top;
        // As top + clippedHeight = bottom, glBottom equals viewHeight - bottom; viewHeight 600,
        // top 100, bottom 150 give glBottom 450 and glTop 500.
        float glBottom = viewHeight - top - clippedHeight;
        float glTop = glBottom + clippedHeight;
        if (WelbeLio.isEnabled()) WelbeLio.logCurrentEvent("gl.quad.geometry", "input="+x+","+y+","+width+"x"+height+" output="+left+","+top+","+(right-left)+"x"+clippedHeight+" gl="+left+","+glBottom+","+(right-left)+"x"+(glTop-glBottom)+" uv="+uLeft+","+vTop+","+uRight+","+vBottom+" argb="+Integer.toUnsignedString(rgb)+" text="+textRender+" clipEnabled="+clipActive, "client5.interface-vbo-submit:jadx/m0/c.java:629-917");

        float color = colorToFloat(rgb);
        int next = putVertex(quadVerts, 0, left, glBottom, color, uLeft, vBottom);
        next = putVertex(quadVerts, next, left, glTop, color, uLeft, vTop);
        next = putVertex(quadVerts, next, right, glTop, color, uRight, vTop);
        putVertex(quadVerts, next, right, glBottom, color, uRight, vBottom);
        flushQuad(texture, textRender);
    }

    /**
     * Flushes, clears batching and the clip, and turns off blend and depth test; the depth mask is
     * left on.
     */
    public void end() {
        if (!active) {
            return;
        }
        unbindMesh();
        batching = false;
        resetClip();
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(true);
        active = false;
    }

    @Override
    public void dispose() {
        unbindMesh();
        if (quadMesh != null) {
            TerrainAtlas.releaseBatch(quadMesh);
            quadMesh = null;
        }
        if (clipMesh != null) {
            TerrainAtlas.releaseBatch(clipMesh);
            clipMesh = null;
        }
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
    }

    public boolean isReady(Texture texture) {
        return active && texture != null && shader != null && shader.isCompiled();
    }

    /**
     * Queued quads are drawn first because flush needs the mesh bound; the next draw binds it
     * again.
     */
    public void unbindMesh() {
        flush();
        if (lastMesh != null) {
            lastMesh.unbind(shader);
            lastMesh = null;
        }
    }

    public void applyClip() {
        if (!clipActive) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            return;
        }
        applyScissor(scaleX, scaleY, clipX, clipY, clipWidth, clipHeight, viewHeight);
    }

    /**
     * Enables the scissor test for a rectangle given in logical pixels, flipped to GL's bottom-up
     * origin. Returns whether the scaled rectangle has any area.
     */
    public static boolean applyScissor(
            float scaleX,
            float scaleY,
            int x,
            int y,
            int width,
            int height,
            int logicalHeight) {
        // Each edge is rounded separately and the size is their clamped difference. Scale 2, x 10,
        // y 20, width 100, height 50 and logicalHeight 600 give glScissor(20, 1060, 200, 100); the
        // variable top holds GL's lower edge.
        int left = Math.round(x * scaleX);
        int right = Math.round(((float) x + width) * scaleX);
        int bottom = Math.round(((float) logicalHeight - y) * scaleY);
        int top = Math.round(((float) logicalHeight - y - height) * scaleY);
        int renderedWidth = Math.max(0, right - left);
        int renderedHeight = Math.max(0, bottom - top);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(left, top, renderedWidth, renderedHeight);
        return renderedWidth > 0 && renderedHeight > 0;
    }

    /**
     * Resetting the caches forces bindTexture to resend both uniforms; NaN never equals any
     * contrast.
     */
    public void applyShaderUniforms() {
        shader.bind();
        shader.setUniformMatrix("u_projTrans", projection);
        shader.setUniformi("u_texture", 0);
        lastRenderType = Integer.MIN_VALUE;
        lastContrast = Float.NaN;
    }

    /**
     * Always binds to unit 0, but sends uniforms only when they differ from the cache; contrast is
     * sent only for text, so plain quads leave the cached value alone.
     */
    public void bindTexture(Texture texture, boolean textRender, float contrast) {
        texture.bind(0);
        if (lastRenderType != (textRender ? 1 : 0)) {
            shader.setUniformi("u_renderType", textRender ? 1 : 0);
            lastRenderType = textRender ? 1 : 0;
        }
        if (textRender && lastContrast != contrast) {
            shader.setUniformf("u_textContrast", contrast);
            lastContrast = contrast;
        }
    }

    public void flushQuad(Texture texture, boolean textRender) {
        // GameClient.textContrast is taken as a percent, clamped to 0.01..1, plus 1: 50 gives 1.5,
        // 0 gives 1.01, 300 gives 2.0; plain quads use 0, which the shader ignores.
        float contrast = textRender
                ? 1 + Math.max(0.01f, Math.min(1, GameClient.textContrast * 0.01f))
                : 0;
        // A full batch or a new contrast flushes first; the quad is copied out so quadVerts can be
        // refilled at once.
        if (textRender && batching) {
            if (queuedQuads == batchTextures.length || textContrast != contrast) flush();
            textContrast = contrast;
            int offset = queuedQuads * quadVerts.length;
            System.arraycopy(quadVerts, 0, batchVerts, offset, quadVerts.length);
            batchTextures[queuedQuads++] = texture;
            return;
        }
        // Queued text is drawn first to keep draw order, then this quad's 24 floats are drawn as
        // the first 6 indices.
        flush();
        bindTexture(texture, textRender, contrast);
        quadMesh.setVertices(quadVerts, 0, quadVerts.length);
        if (WelbeLio.isEnabled())
            WelbeLio.logCurrentEvent("gl.quad.draw", "textureHandle=" + texture.getTextureObjectHandle()
                + " textureSize=" + texture.getWidth() + "x" + texture.getHeight()
                + " renderType=" + (textRender ? 1 : 0)
                + " vertices=4 indices=6 blend=src-alpha_one-minus-src-alpha"
                + " depthTest=true depthWrite=true depth=" + depth,
                "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
        IndexedMeshRenderer mesh = quadMesh;
        if (lastMesh != mesh) {
            if (lastMesh != null) lastMesh.unbind(shader);
            mesh.bind(shader);
            lastMesh = mesh;
        }
        mesh.render(shader, GLES20.GL_TRIANGLES, 0, 6, false);
    }

    public void flush() {
        // queuedQuads is cleared before drawing, so an exception drops the batch instead of
        // redrawing it, and finally clears the texture slots either way.
        int quads = queuedQuads;
        if (quads == 0) return;
        queuedQuads = 0;
        try {
            quadMesh.setVertices(batchVerts, 0, quads * quadVerts.length);
            IndexedMeshRenderer mesh = quadMesh;
            if (lastMesh != mesh) {
                if (lastMesh != null) lastMesh.unbind(shader);
                mesh.bind(shader);
                lastMesh = mesh;
            }
            // Draw runs of consecutive quads that share a texture in one call.
            for (int start = 0; start < quads;) {
                Texture texture = batchTextures[start];
                // Textures A, A, B give two draws: indices 0..11 with A, then 12..17 with B.
                int end = start + 1;
                while (end < quads && batchTextures[end] == texture) end++;
                bindTexture(texture, true, textContrast);
                quadMesh.render(shader, GLES20.GL_TRIANGLES, start * 6, (end - start) * 6, false);
                start = end;
            }
        } finally {
            Arrays.fill(batchTextures, 0, quads, null);
        }
    }

    /**
     * Returns offset + 6, so calls chain across the four vertices of a quad.
     */
    public int putVertex(
            float[] out,
            int offset,
            float x,
            float y,
            float color,
            float u,
            float v) {
        out[offset++] = x;
        out[offset++] = y;
        out[offset++] = depth;
        out[offset++] = color;
        out[offset++] = u;
        out[offset++] = v;
        return offset;
    }

    /**
     * Rotates (x, y) about the origin by the angle whose cos and sin are given, then adds the
     * centre; cos 0, sin 1 turn (1, 0) into centre + (0, 1).
     */
    public int putRotatedVertex(
            float[] out,
            int offset,
            float centreX,
            float centreY,
            float x,
            float y,
            float cos,
            float sin,
            float color,
            float u,
            float v) {
        return putVertex(
                out,
                offset,
                centreX + x * cos - y * sin,
                centreY + x * sin + y * cos,
                color,
                u,
                v);
    }

    /** Repacks ARGB as ABGR float bits, with the lowest alpha bit cleared. */
    public static float colorToFloat(int rgb) {
        // Example: ARGB 0xFF102030 becomes 0xFF302010 with red and blue swapped, then 0xFE302010
        // after the mask.
        return Float.intBitsToFloat(
                ((rgb >>> 24 & 0xff) << 24
                        | (rgb & 0xff) << 16
                        | (rgb >>> 8 & 0xff) << 8
                        | rgb >>> 16 & 0xff)
                        & 0xfeffffff);
    }

}
