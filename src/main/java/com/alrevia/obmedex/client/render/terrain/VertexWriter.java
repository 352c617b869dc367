/*
 * Vertex sink that packs each emitted vertex into a ByteBuffer, shifting positions by a fixed
 * origin. The byte layout depends on TerrainAtlas.floorVertexStride.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.nio.ByteBuffer;

public final class VertexWriter
implements VertexSink {
    public final ByteBuffer buffer;
    public final float originX;
    public final float originY;
    public boolean overflowed;
    public boolean finished;

    public VertexWriter(ByteBuffer buffer, float originX, float originY) {
        this.buffer = buffer;
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    public boolean reserve(int count) {
        if (this.buffer.remaining() < count * TerrainAtlas.floorVertexStride) {
            this.overflowed = true;
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        this.finished = true;
    }

    @Override
    public void emit(int x, float y, int z, int rgb, float alpha, float localX, float localY, float localZ, float nx, float ny, float nz) {
        ByteBuffer out = this.buffer;
        // x and z are shifted by originX and originY; y is stored as given.
        out.putFloat((float) x - this.originX).putFloat(y).putFloat((float) z - this.originY);
        // Color bytes come from bits 16-23, 8-15 and 0-7 of rgb, followed by alpha scaled to
        // 0..255, e.g. 0.5 rounds to 128.
        out.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) Math.round(alpha * 255.0f));
        // 48-byte layout stores float normals and padding; otherwise normals are packed bytes
        if (TerrainAtlas.floorVertexStride == 48) {
            out.putFloat(nx).putFloat(ny).putFloat(nz);
        }
        out.putFloat(localX).putFloat(localY).putFloat(localZ);
        if (TerrainAtlas.floorVertexStride == 48) {
            // Eight pad bytes bring this layout to 48: 12 for position, 4 for color, 12 for normal
            // and 12 for local coordinates.
            out.putFloat(0.0f).putFloat(0.0f);
        } else {
            // The compact layout totals 32 bytes: 12 position, 4 color, 12 local, three signed
            // normal bytes (1.0 becomes 127, -1.0 becomes -127) and one pad byte.
            out.put((byte) Math.round(nx * 127.0f)).put((byte) Math.round(ny * 127.0f)).put((byte) Math.round(nz * 127.0f));
            out.put((byte) 0);
        }
    }
}
