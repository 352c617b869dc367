/*
 * Base of the renderer's offscreen framebuffers: a framebuffer handle with the color textures and
 * the optional depth renderbuffer that a subclass creates in allocate, run from the constructor.
 * begin binds the target and sets its viewport, end returns to the default framebuffer at the
 * backbuffer size. contexts lists the live framebuffers per application.
 */
package app.render;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;

public abstract class AtlasSlot implements Disposable {
    public static final HashMap contexts = new HashMap();

    public final FrameBufferBuilder builder;
    public final Array attachments = new Array();
    public int handle;
    public int depthRenderbuffer;
    public boolean active;

    public AtlasSlot(FrameBufferBuilder builder) {
        this.builder = builder;
        allocate();
    }

    public abstract void allocate();

    public abstract void release();

    public abstract void setViewport();

    public abstract void unbindToViewport(int screenWidth, int screenHeight);

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, handle);
    }

    public void begin() {
        bind();
        setViewport();
    }

    public void end() {
        unbindToViewport(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
    }

    /**
     * True from allocation until release frees the framebuffer.
     */
    public boolean isValid() {
        return handle != 0;
    }

    public Texture getColorTexture() {
        return (Texture) attachments.first();
    }

    @Override
    public void dispose() {
        release();
    }
}
