/*
 * Frame buffer builder sized to an existing frame buffer's builder dimensions, keeping that buffer
 * and a depth flag.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.render.FrameBufferBuilder;

public final class RenderTargetView extends FrameBufferBuilder {
	public final GlFrameBuffer depthOwner;
	public final boolean premultiplied;

	public RenderTargetView(GlFrameBuffer buffer, boolean depth) {
		super(buffer.builder.width, buffer.builder.height);
		this.depthOwner = buffer;
		this.premultiplied = depth;
	}
}
