/*
 * Draws a circular cut-out of a sprite as a rotated triangle fan. execute writes a centre vertex
 * and 19 rim vertices into the renderer's spareVerts, then uploads that array to the renderer's
 * 20-vertex clipMesh. It binds that mesh in place of whatever mesh was bound (lastMesh) and draws
 * 20 vertices. Rim positions are placed at the command's angle while texture offsets are
 * not, so the sprite appears turned by angle2048. zoom is fixed at 256, which gives a scale of
 * one.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import app.sprite.WidgetSprite;

public final class RotatedFanCommand extends DrawCommand {
    public final WidgetSprite source;
    public final int destX;
    public final int destY;
    public final int destWidth;
    public final int destHeight;
    public final int srcCenterX;
    public final int srcCenterY;
    public final int zoom;
    public final int angle2048;

    public RotatedFanCommand(WidgetSprite source, int destX, int destY, int destWidth, int destHeight, int srcCenterX, int srcCenterY, int angle2048) {
        this.source = source;
        this.destX = destX;
        this.destY = destY;
        this.destWidth = destWidth;
        this.destHeight = destHeight;
        this.srcCenterX = srcCenterX;
        this.srcCenterY = srcCenterY;
        this.zoom = 256;
        this.angle2048 = angle2048;
    }

    @Override
    public void execute(InterfacePrimitiveRenderer interfacePrimitiveRenderer, int viewportHeight) {
        if (this.source == null) {
            return;
        }
        Texture texture = this.source.getTexture();
        if (texture == null) {
            return;
        }
        // A sprite without a positive size is treated as 512 wide or tall for the
        // texture-coordinate math.
        int spriteWidth = this.source.width > 0 ? this.source.width : 512;
        int spriteHeight = this.source.height > 0 ? this.source.height : 512;
        if (!interfacePrimitiveRenderer.isReady(texture)) {
            return;
        }
        if (this.destWidth <= 0 || this.destHeight <= 0 || spriteWidth <= 0 || spriteHeight <= 0) {
            return;
        }
        // The fan is inscribed in the destination box, with radius half its shorter side; e.g.
        // 100x60 gives 30.
        float radius = (float) Math.min(this.destWidth, this.destHeight) * 0.5f;
        float centerX = (float) this.destX + (float) this.destWidth * 0.5f;
        float centerY = (float) this.destY + (float) this.destHeight * 0.5f;
        // Y is taken as viewHeight minus screen y, so rim offsets below are subtracted rather than
        // added.
        float localCenterY = (float) interfacePrimitiveRenderer.viewHeight - centerY;
        // 2048 angle units per full turn
        float radians = (float) this.angle2048 * 0.0030679617f;
        float cos = MathUtils.cos(radians);
        // libGDX's 16384-entry sine table: 512 units is about 1.5708 radians, a quarter turn.
        float sin = MathUtils.sin(radians);
        float u = (float) this.srcCenterX / (float) spriteWidth;
        float v = (float) this.srcCenterY / (float) spriteHeight;
        // With zoom 256 this equals radius, so one screen pixel spans one texel; e.g. radius 30 on
        // a 120-wide sprite spans 0.25 in u.
        float scale = (float) this.zoom / 256.0f * radius;
        // texture-space radius, applied to both axes
        float radiusU = scale / (float) spriteWidth;
        int segments = 18;
        // White vertex colour, so the texture is drawn untinted; putVertex writes the renderer's depth.
        float color = InterfacePrimitiveRenderer.colorToFloat(0xffffffff);
        int index = 0;
        // putVertex returns the next write index, so each call appends after the previous one,
        // starting at 0.
        index = interfacePrimitiveRenderer.putVertex(interfacePrimitiveRenderer.spareVerts, index, centerX, localCenterY, color, u, v);
        for (int slice = 0; slice <= segments; ++slice) {
            // 0.34906587 is 2π/18, twenty degrees. Slice 18 lands back on slice 0, which closes
            // the fan with 19 rim vertices.
            float segmentAngle = (float) slice * 0.34906587f;
            float localCos = MathUtils.cos(segmentAngle);
            float localSin = MathUtils.sin(segmentAngle);
            // Angle-sum identities give the sine and cosine of the command angle plus the slice
            // angle without another table lookup.
            float rotatedSin = sin * localCos + cos * localSin;
            float unrotatedCos = cos * localCos - sin * localSin;
            // Screen position uses the summed angle while texture offsets use the slice angle
            // alone, which turns the sprite relative to the disc.
            index = interfacePrimitiveRenderer.putVertex(interfacePrimitiveRenderer.spareVerts, index, centerX + radius * unrotatedCos, localCenterY - radius * rotatedSin, color, u + radiusU * localCos, v + radiusU * localSin);
        }
        interfacePrimitiveRenderer.flush();
        interfacePrimitiveRenderer.bindTexture(texture, false, 0.0f);
        float[] vertices = interfacePrimitiveRenderer.spareVerts;
        // The whole scratch array is uploaded, but only the first 20 vertices are drawn.
        interfacePrimitiveRenderer.clipMesh.setVertices(vertices, 0, vertices.length);
        IndexedMeshRenderer meshRenderer = interfacePrimitiveRenderer.clipMesh;
        IndexedMeshRenderer bound = interfacePrimitiveRenderer.lastMesh;
        // Rebinds only when another mesh is current, unbinding that one first. It then
        // records meshRenderer in lastMesh so later draws can skip the switch.
        if (bound != meshRenderer) {
            if (bound != null) {
                bound.unbind(interfacePrimitiveRenderer.shader);
            }
            meshRenderer.bind(interfacePrimitiveRenderer.shader);
            interfacePrimitiveRenderer.lastMesh = meshRenderer;
        }
        // triangle fan: center vertex plus 19 rim vertices
        meshRenderer.render(interfacePrimitiveRenderer.shader, 6, 0, 20, false);
    }

    @Override
    public String describe() {
        return "rotatedFan(dest=" + this.destX + "," + this.destY + "," + this.destWidth + "x" + this.destHeight + ",srcCenter=" + this.srcCenterX + "," + this.srcCenterY + ",zoom=" + this.zoom + ",angle2048=" + this.angle2048 + ")";
    }
}
