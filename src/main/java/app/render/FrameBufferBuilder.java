/*
 * Describes an offscreen framebuffer before GlFrameBuffer builds it: its size, the texture specs
 * of its color attachments, and whether it gets a depth renderbuffer and in which format (layout;
 * GL_DEPTH_COMPONENT16 when none is given).
 */
package app.render;

import android.opengl.GLES20;

import com.badlogic.gdx.utils.Array;

public class FrameBufferBuilder {
    public final int width;
    public final int height;
    public final Array colors = new Array();
    /**
     * Depth renderbuffer specs beside the one hasDepth asks for; GlFrameBuffer supports none.
     */
    public final Array depth = new Array();
    public boolean hasDepth;
    public AttachmentSpec layout;

    public FrameBufferBuilder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adds an RGBA color texture with one byte per channel.
     */
    public void attach() {
        colors.add(new AttachmentSpec(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE));
    }

    public void setDepthFormat(int internalFormat) {
        hasDepth = true;
        layout = new AttachmentSpec(internalFormat, 0, 0);
    }
}
