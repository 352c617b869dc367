/*
 * Builds a GLES20 framebuffer from a TextureBuilder. create checks the builder, then generates and
 * binds the framebuffer. It attaches one new CachedTexture per texture attachment spec on
 * consecutive color attachment points and adds a depth renderbuffer if the builder asks for one,
 * then checks completeness. On success the framebuffer is added to TextureSlot.managedBuffers
 * under the current activity. If a RuntimeException is thrown, the bindings are reset to 0 and
 * releaseResources deletes what was made before the exception is rethrown. release undoes both the
 * GL objects and that registration.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import app.buffer.BufferFlags;
import app.buffer.OffsetTable;
import gfx.AttachmentSpec;
import gfx.buffer.TextureBuilder;
import gfx.TextureParams;
import gfx.buffer.TextureSlot;
import platform.AndroidActivityBase;
import platform.ChannelHandle;
import app.passkey.GlConstants;
import texture.GlyphImage;
import texture.ItemIterator;

import java.util.HashMap;

public final class ManagedFramebuffer extends TextureSlot {
    public ManagedFramebuffer(TextureBuilder textureSlot) {
        super(textureSlot);
    }

    /**
     * All builder checks run before any GL object is generated, so a rejected builder leaves
     * nothing to delete. For example, a 0x480 size, any renderbuffer spec, or an empty texture
     * attachment list fails here.
     */
    @Override
    public final void create() {
        ChannelHandle gl = OffsetTable.writerHandle;
        if (gl == null) {
            throw new IllegalStateException("Unable to allocate OBMEDEX fbo: GL20 unavailable");
        }
        TextureBuilder textureSlot = this.builder;
        if (textureSlot == null) {
            throw new IllegalStateException("FrameBufferBuilder is required");
        }
        int width = textureSlot.width;
        int height = textureSlot.height;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("FrameBuffer dimensions must be positive");
        }
        if (textureSlot.renderbufferSpecs.size > 0) {
            throw new IllegalStateException("Manager-owned FBO supports texture attachments and optional depth renderbuffer only");
        }
        if (textureSlot.textureAttachmentSpecs.size == 0) {
            throw new IllegalStateException("Manager-owned FBO requires a texture attachment");
        }
        if (!TextureSlot.initialized) {
            TextureSlot.initialized = true;
        }
        // fbo
        int frameBufferHandle = BufferFactory.genFramebuffer();
        // Stored on the object at once because releaseResources deletes through this field, not
        // through the local.
        this.framebuffer = frameBufferHandle;
        if (frameBufferHandle == 0) {
            throw new IllegalStateException("Unable to allocate OBMEDEX fbo handle");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);
        try {
            attachColorTextures(gl);
            // depth
            attachDepthBuffer(gl, width, height);
            // Unbinds the renderbuffer that attachDepthBuffer leaves bound.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            ItemIterator iterator = this.textureAttachments.iterator();
            while (iterator.hasNext()) {
                GlyphImage attachment = (GlyphImage) iterator.next();
                if (attachment != null) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
            }
            // Status is read while this framebuffer is still bound. The default framebuffer is
            // restored before the status is acted on, so both outcomes leave binding 0.
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                releaseResources();
                throw createStatusError(status);
            }
            // Registration happens only after a complete status, so an incomplete framebuffer is
            // never added to managedBuffers. With no current activity the object is not tracked.
            AndroidActivityBase app = OffsetTable.pageSource;
            if (app != null) {
                HashMap buffers = TextureSlot.managedBuffers;
                BufferFlags managed = (BufferFlags) buffers.get(app);
                if (managed == null) {
                    managed = new BufferFlags();
                    buffers.put(OffsetTable.pageSource, managed);
                }
                managed.add(this);
            }
        } catch (RuntimeException e) {
            // Any failure after the framebuffer exists, such as a zero texture or renderbuffer id,
            // ends here. Bindings go back to 0 and the partial objects are deleted before the
            // exception reaches the caller.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            releaseResources();
            throw e;
        }
    }
    /**
     * Maps a glCheckFramebufferStatus code to an exception with a readable reason. Any code other
     * than the four listed gets the raw number appended through GlConstants.appendInt.
     */
    public static IllegalStateException createStatusError(int status) {
        if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
            return new IllegalStateException("Frame buffer couldn't be constructed: incomplete attachment");
        }
        if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
            return new IllegalStateException("Frame buffer couldn't be constructed: incomplete dimensions");
        }
        if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
            return new IllegalStateException("Frame buffer couldn't be constructed: missing attachment");
        }
        if (status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
            return new IllegalStateException("Frame buffer couldn't be constructed: unsupported combination of formats");
        }
        return new IllegalStateException(GlConstants.appendInt("Frame buffer couldn't be constructed: unknown error ", status));
    }
    /**
     * Covers the whole framebuffer. For example, a 512x256 builder gives a viewport of (0, 0, 512,
     * 256).
     */
    @Override
    public final void applyViewport() {
        SkillcapeConstants.setViewport(0, 0, this.builder.width, this.builder.height);
    }

    /**
     * Switches back to the default framebuffer and sizes the viewport to the caller's w and h
     * rather than to the builder's size.
     */
    @Override
    public final void bindDefault(int w, int h) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        SkillcapeConstants.setViewport(0,0,w,h);
    }

    /**
     * Deletes the GL objects first, then removes this object from the current activity's managed
     * list. If there is no activity or no list, only the GL cleanup happens.
     */
    @Override
    public final void release() {
        releaseResources();
        AndroidActivityBase app = OffsetTable.pageSource;
        if (app != null) {
            BufferFlags textures = (BufferFlags) managedBuffers.get(app);
            if (textures != null) {textures.removeValue(this);}
        }
    }

    /**
     * Releases each color attachment, empties the list, deletes the depth renderbuffer and the
     * framebuffer, and zeroes both fields. Non-null attachments are cast to CachedTexture, which
     * matches what attachColorTextures adds.
     */
    public final void releaseResources() {
        BufferFlags attachments = this.textureAttachments;
        ItemIterator iterator = attachments.iterator();
        while (iterator.hasNext()) {
            GlyphImage attachment = (GlyphImage) iterator.next();
            if (attachment != null) ((CachedTexture) attachment).release();
        }
        attachments.clear();
        depthStencilPacked.handle = 0;
        BufferFactory.deleteRenderbuffer(0);
        BufferFactory.deleteRenderbuffer(depthRenderbuffer);
        BufferFactory.deleteRenderbuffer(0);
        BufferFactory.deleteFramebuffer(framebuffer);
        depthRenderbuffer = 0;
        framebuffer = 0;
    }

    /**
     * Does nothing unless the builder sets hasDepthRenderbuffer. The id is generated into the
     * current ChannelHandle's scratch int array, and BufferFactory.renderbufferCount grows only
     * for a nonzero id. A missing handle or a zero id throws, which create turns into a full
     * cleanup.
     */
    public final void attachDepthBuffer(ChannelHandle gl, int width, int height) {
        if (!this.builder.hasDepthRenderbuffer) return;
        // generate the renderbuffer through the shared scratch array and count it
        ChannelHandle current = OffsetTable.writerHandle;
        int depthRenderbuffer = 0;
        if (current != null) {
            int[] ids = (int[]) current.scratchInts;
            GLES20.glGenRenderbuffers(1, ids, 0);
            depthRenderbuffer = ids[0];
            if (depthRenderbuffer != 0) {
                BufferFactory.renderbufferCount++;
            }
        }
        // Stored before the zero check so releaseResources sees the current value.
        this.depthRenderbuffer = depthRenderbuffer;
        if (depthRenderbuffer == 0) {throw new IllegalStateException("Unable to allocate OBMEDEX depth renderbuffer");}
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
        // Uses the spec's internal format when a spec is given, otherwise GL_DEPTH_COMPONENT16,
        // sized to match the framebuffer.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, this.builder.depthRenderbufferSpec != null? this.builder.depthRenderbufferSpec.internalFormat : GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.depthRenderbuffer);
    }

    /**
     * Creates one texture per attachment spec in list order. The first goes on
     * GL_COLOR_ATTACHMENT0, the second on GL_COLOR_ATTACHMENT0 + 1, and so on.
     */
    public final void attachColorTextures(ChannelHandle gl) {
        TextureBuilder builder = this.builder;
        int ci = 0;
        ItemIterator iterator = builder.textureAttachmentSpecs.iterator();
        while (iterator.hasNext()) {
            AttachmentSpec attachment = (AttachmentSpec) iterator.next();
            int handle = BufferFactory.genTexture(4);
            if (handle == 0) {
                throw new IllegalStateException("Unable to allocate OBMEDEX fbo-tex texture");
            }
            final CachedTexture specImage;
            // The new handle is not yet in textureAttachments, so releaseResources would not reach
            // it. If building the CachedTexture fails, it is deleted here instead.
            try {
                TextureParams params = new TextureParams();
                params.prepared = false;
                params.width = builder.width;
                params.height = builder.height;
                params.internalFormat = attachment.internalFormat;
                params.format = attachment.format;
                params.type = attachment.type;
                // The same unit value is used for genTexture and stored in the CachedTexture, so
                // release deletes on the unit the texture was generated on.
                specImage = new CachedTexture(handle, params, 4);
                specImage.setFilter(2, 2);
                specImage.applyState();
            } catch (RuntimeException e) {
                BufferFactory.deleteTexture(4, handle);
                throw e;
            }
            // From here on, the texture belongs to this framebuffer and is freed by
            // releaseResources.
            this.textureAttachments.add(specImage);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + ci++,
                    GLES20.GL_TEXTURE_2D, specImage.glHandle, 0);
        }
    }

    public ManagedFramebuffer(TextureBuilder textureSlot, int variant) {
        super(textureSlot);
    }
}
