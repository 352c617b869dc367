/*
 * libGDX's vertex buffer object over a caller's byte buffer; libGDX keeps that constructor
 * protected, so TerrainMesh reaches it through this class.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.VertexBufferObject;

import java.nio.ByteBuffer;

public final class VboMesh extends VertexBufferObject {
    public VboMesh(int usage, ByteBuffer data, boolean ownsBuffer, VertexAttributes attributes) {
        super(usage, data, ownsBuffer, attributes);
    }
}
