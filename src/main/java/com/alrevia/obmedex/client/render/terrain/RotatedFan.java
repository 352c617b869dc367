/*
 * Draws a circular area of a texture into a destination box as one triangle fan turned by an angle
 * in 2048ths of a turn. A centre vertex and 19 rim points at 20-degree steps are written into a
 * copy of the renderer's vertex array and drawn in one call with the renderer's shader and
 * projection. The texture area is centred on the given source pixel and scaled so its radius in
 * texels equals the screen radius.
 */
package com.alrevia.obmedex.client.render.terrain;

import floor.FloorData;
import gfx.GlyphImage;
import gfx.GpuBuffer;
import trig.SinTable;

/**
 * Render command that draws a rotated, zoomed circular region of a texture as an 18-segment triangle fan.
 */
public final class RotatedFan extends RenderCommand {

    public final FloorData source;

    public final int destX;

    public final int destY;

    public final int destWidth;

    public final int destHeight;

    public final int srcCenterX;

    public final int srcCenterY;

    public final int zoom;

    public final int angle2048;

    public RotatedFan(FloorData spriteLocation, int dx, int dy, int dw, int dh, int ds, int ea, int angle2048) {
        this.source = spriteLocation;
        this.destX = dx;
        this.destY = dy;
        this.destWidth = dw;
        this.destHeight = dh;
        this.srcCenterX = ds;
        this.srcCenterY = ea;
        // Zoom is fixed at 256 (1.0x).
        this.zoom = 256;
        this.angle2048 = angle2048;
    }

    @Override
    public final String describeType() {
        return "rotatedFan(dest=" + this.destX + "," + this.destY + "," + this.destWidth + "x" + this.destHeight + ",srcCenter=" + this.srcCenterX + "," + this.srcCenterY + ",zoom=" + this.zoom + ",angle2048=" + this.angle2048 + ")";
    }

    @Override
    public final void execute(InterfacePrimitiveRenderer r, int screenHeight) {
        FloorData loc = this.source;
        if (loc == null) {
            return;
        }
        GlyphImage tex = loc.toTexture();
        if (tex == null) {
            return;
        }
        // A texture reporting no size is treated as 512 by 512 for the texture-coordinate maths.
        int w = loc.width > 0 ? loc.width : 512;
        int h = loc.height > 0 ? loc.height : 512;
        if (!r.isReady(tex)) {
            return;
        }
        if (this.destWidth <= 0 || this.destHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int layer = 0;
        {
            // The circle fits the smaller side: a 100 by 80 box gives radius 40 around (destX +
            // 50, destY + 40).
            float radius = Math.min(this.destWidth, this.destHeight) * 0.5F;
            int slice = 18;
            float centerScreenX = this.destWidth * 0.5F + this.destX;
            float centerScreenY = this.destHeight * 0.5F + this.destY;
            // The apex Y is measured from the bottom of the screen, flipping the command's
            // top-down Y.
            float fanApexY = r.screenHeight - centerScreenY;
            float halfPi = 1.5707964f;
            // 2 * PI / 18
            float radsPerIndex = 0.34906587F;
            // PI / 1024
            float A = this.angle2048 * 0.0030679617F;
            float[] table = SinTable.table;
            // 2607.5945 is 16384 / 2π, so radians index a 16384-entry table and & 0x3fff wraps
            // them; adding π/2 reads the cosine from the sine table.
            float cosA = table[(int) ((A + halfPi) * 2607.5945f) & 0x3fff];
            float sinA = table[(int) (A * 2607.5945f) & 0x3fff];
            float sx = w;
            float centerU = ((float) this.srcCenterX) / sx;
            float centerV = ((float) this.srcCenterY) / h;
            // With zoom 256 the factor is 1, so radius 40 on a 512-wide texture gives 40 / 512 =
            // 0.078125.
            float radiusU = this.zoom / 256.0f * radius / sx;
            float comp = InterfacePrimitiveRenderer.colorToFloat(0xffffffff);
            r.setRenderType(0);
            // A private copy, so vertices still queued in the shared batch are left intact.
            float[] verts = r.batchVertices.clone();
            layer = InterfacePrimitiveRenderer.putVertex(verts, layer, centerScreenX, fanApexY, comp, centerU, centerV);
            // i runs from 0 to 18 inclusive so the last rim point repeats the first and closes the
            // fan.
            for (int i = 0; i <= slice; i++) {
                float angle = i * radsPerIndex;
                float[] sinTable = SinTable.table;
                float cos = sinTable[(int) ((angle + halfPi) * 2607.5945f) & 0x3fff];
                float sin = sinTable[(int) (angle * 2607.5945f) & 0x3fff];
                // Screen positions are rotated by the angle while texture coordinates are not, so
                // the sampled disc appears turned by angle2048 on screen.
                float x = (cos * cosA - sin * sinA) * radius + centerScreenX;
                float y = fanApexY - (sin * cosA + cos * sinA) * radius;
                float texU = cos * radiusU + centerU;
                float texV = sin * radiusU + centerV;
                layer = InterfacePrimitiveRenderer.putVertex(verts, layer, x, y, comp, texU, texV);
            }
            tex.bind(0);
            r.shader.bind();
            r.shader.setUniformMatrix("u_projTrans", r.projectionMatrix);
            r.shader.setUniformi("u_texture", 0);
            r.shader.setUniformValue(r.depth, "u_depth");
            GpuBuffer mesh = r.lineMesh;
            float[] batch = verts;
            mesh.vertices.setVertices(batch, batch.length);
            // Mode 6 is GL_TRIANGLE_FAN and 20 is the vertex count, the centre plus 19 rim points.
            r.lineMesh.render(r.shader, 6, 20);
        }
    }
}
