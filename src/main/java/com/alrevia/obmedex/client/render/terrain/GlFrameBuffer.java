/*
 * Creates and tears down an offscreen framebuffer described by a FrameBufferBuilder. allocate
 * validates the builder, discards any earlier handle and creates a framebuffer through
 * TerrainAtlas. It then attaches one texture per color spec and a depth renderbuffer, checks
 * completeness and records the object in the AtlasSlot.contexts list of the current context owner.
 * The TerrainAtlas counters, framebufferCounts per slot and renderbufferCount, move with every
 * allocation and release. Any RuntimeException during setup unbinds, frees what was made and
 * rethrows, while release frees and unregisters.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import app.render.AtlasSlot;
import app.render.AttachmentSpec;
import app.render.FrameBufferBuilder;
import app.base.StringUtil;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;
import java.util.Iterator;

public final class GlFrameBuffer extends AtlasSlot {
    public GlFrameBuffer(FrameBufferBuilder builder) {
        super(builder);
    }

    /**
     * Preconditions: GL20 present, a builder with positive width and height, an empty depth list
     * and at least one color spec; otherwise an IllegalStateException is thrown before any GL
     * call.
     */
    @Override
    public final void allocate() {
        if (Gdx.gl20 == null) {
            throw new IllegalStateException("Unable to allocate OBMEDEX fbo: GL20 unavailable");
        }
        if (builder == null) {
            throw new IllegalStateException("FrameBufferBuilder is required");
        }
        if (builder.width <= 0 || builder.height <= 0) {
            throw new IllegalStateException("FrameBuffer dimensions must be positive");
        }
        // Depth comes only from hasDepth, a shared RenderTargetView owner or an isDepth color
        // spec, never from the builder's depth list.
        if (builder.depth.size > 0) {
            throw new IllegalStateException("Manager-owned FBO supports texture attachments and optional depth renderbuffer only");
        }
        if (builder.colors.size == 0) {
            throw new IllegalStateException("Manager-owned FBO requires a texture attachment");
        }

        // On reallocation, the old GL objects are deleted, as the TerrainAtlas delete helpers do
        // unless skipGlDelete is set, and their counters decremented before a new handle is made;
        // slot counters are decremented only while in range and positive.
        if (handle != 0) {
            Iterator cursor = attachments.iterator();
            while (cursor.hasNext()) {
                SlotAttachment slotAttachment = (SlotAttachment) cursor.next();
                if (slotAttachment.getTextureObjectHandle() != 0) {
                    if (!TerrainAtlas.skipGlDelete)
                        GLES20.glDeleteTextures(1, new int[] { slotAttachment.getTextureObjectHandle() }, 0);
                    if (slotAttachment.slot >= 0 && slotAttachment.slot < TerrainAtlas.framebufferCounts.length
                            && TerrainAtlas.framebufferCounts[slotAttachment.slot] > 0) {
                        TerrainAtlas.framebufferCounts[slotAttachment.slot]--;
                    }
                }
            }
            if (depthRenderbuffer != 0) {
                if (!TerrainAtlas.skipGlDelete)
                    GLES20.glDeleteRenderbuffers(1, new int[] { depthRenderbuffer }, 0);
                TerrainAtlas.renderbufferCount--;
            }
            if (handle != 0) {
                if (!TerrainAtlas.skipGlDelete)
                    GLES20.glDeleteFramebuffers(1, new int[] { handle }, 0);
                TerrainAtlas.framebufferCounts[3]--;
            }
            attachments.clear();
            depthRenderbuffer = 0;
            handle = 0;
            active = false;
        }

        if (!active) {
            active = true;
        }

        GL20 gl = Gdx.gl20;
        int width = builder.width;
        int height = builder.height;
        // A zero handle means creation failed.
        handle = TerrainAtlas.createFramebuffer();
        if (handle == 0) {
            throw new IllegalStateException("Unable to allocate OBMEDEX fbo handle");
        }

        // The framebuffer must stay bound while attaching, since the attach calls act on the
        // currently bound GL_FRAMEBUFFER.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, handle);
        try {
            // Colors go first; a RenderTargetView's depth owner must already be allocated, or
            // attachDepth throws.
            attachColorTextures(gl);
            attachDepth(gl, width, height);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);

            // Clears the GL_TEXTURE_2D binding left by attachColorTextures, once per attachment.
            Iterator cursor = attachments.iterator();
            while (cursor.hasNext()) {
                if (cursor.next() != null) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
            }

            // Status is read while the framebuffer is still bound, then the default framebuffer is
            // restored before any error is thrown, so a failure leaves nothing bound.
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw framebufferError(status);
            }

            if (Gdx.app != null) {
                Array resources = (Array) AtlasSlot.contexts.get(Gdx.app);
                if (resources == null) {
                    resources = new Array();
                    AtlasSlot.contexts.put(Gdx.app, resources);
                }

                // Scans from the end so that an object already registered for this owner returns
                // early and is never added twice.
                for (int i = resources.size - 1; i >= 0; i--) {
                    if (resources.items[i] == this) {
                        return;
                    }
                }
                resources.add(this);
            }
        } catch (RuntimeException exception) {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            freeResources();
            throw exception;
        }
    }

    /**
     * Returns to the default framebuffer with a full-screen viewport of the given size.
     */
    @Override
    public final void unbindToViewport(int screenWidth, int screenHeight) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlStateCache.setViewport(0, 0, screenWidth, screenHeight);
    }

    /**
     * Frees the GL objects, then removes this object from the current owner's context list if one
     * exists.
     */
    @Override
    public final void release() {
        freeResources();
        if (Gdx.app != null) {
            Array resources = (Array) AtlasSlot.contexts.get(Gdx.app);
            if (resources != null) {
                resources.removeValue(this, true);
            }
        }
    }

    @Override
    public final void setViewport() {
        GlStateCache.setViewport(0, 0, builder.width, builder.height);
    }

    /**
     * Handles three cases: a RenderTargetView reuses its depthOwner's renderbuffer without owning
     * it, a builder without hasDepth gets none, and otherwise a new renderbuffer is created,
     * counted and stored in depthRenderbuffer.
     */
    public final void attachDepth(GL20 gl, int width, int height) {
        if (builder instanceof RenderTargetView) {
            RenderTargetView view = (RenderTargetView) builder;
            int depthHandle = view.depthOwner.depthRenderbuffer;
            if (depthHandle == 0) {
                throw new IllegalStateException("Water depth owner must be built before its color targets");
            }
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthHandle);
            return;
        }

        if (!builder.hasDepth) {
            return;
        }

        int id = 0;
        if (Gdx.gl20 != null) {
            // A one-int array serves as scratch space for the generated id.
            int[] ids = new int[1];
            GLES20.glGenRenderbuffers(1, ids, 0);
            id = ids[0];
            if (id != 0) {
                TerrainAtlas.renderbufferCount++;
            }
        }

        depthRenderbuffer = id;
        // A zero id, including the case where gl20 is missing, fails here.
        if (depthRenderbuffer == 0) {
            throw new IllegalStateException("Unable to allocate OBMEDEX depth renderbuffer");
        }
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
        AttachmentSpec layout = builder.layout;
        // Falls back to GL_DEPTH_COMPONENT16 when the builder has no layout.
        int format = layout != null ? layout.internalFormat : GLES20.GL_DEPTH_COMPONENT16;
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, depthRenderbuffer);
    }

    /**
     * Color specs take consecutive attachment points from GL_COLOR_ATTACHMENT0 while isDepth specs
     * go to GL_DEPTH_ATTACHMENT, e.g. color, depth, color maps to COLOR_ATTACHMENT0,
     * DEPTH_ATTACHMENT, COLOR_ATTACHMENT1.
     */
    public final void attachColorTextures(GL20 gl) {
        int drawBuffer = 0;
        int attachment = GLES20.GL_COLOR_ATTACHMENT0;

        Array specs = builder.colors;
        int maxAttachmentCount = specs.size;
        Iterator cursor = specs.iterator();
        while (cursor.hasNext()) {
            AttachmentSpec spec = (AttachmentSpec) cursor.next();
            // Created in TerrainAtlas slot 4, the same slot the SlotAttachment records, so its
            // release deletes the texture from that slot.
            int texture = TerrainAtlas.createTexture(4);
            if (texture == 0) {
                throw new IllegalStateException("Unable to allocate OBMEDEX fbo-tex texture");
            }

            Texture tex = null;
            try {
                int width = builder.width;
                int height = builder.height;
                GLOnlyTextureData params = new GLOnlyTextureData(width, height, 0,
                        spec.internalFormat, spec.format, spec.pixelType);
                tex = new SlotAttachment(texture, params, 4);
                boolean premultiplied = builder instanceof RenderTargetView &&
                        ((RenderTargetView) builder).premultiplied;
                // Depth specs and premultiplied RenderTargetView targets are sampled nearest, and
                // all others linear.
                Texture.TextureFilter filter = spec.isDepth || premultiplied
                        ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear;
                tex.setFilter(filter, filter);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getTextureObjectHandle());
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            } catch (RuntimeException exception) {
                TerrainAtlas.deleteTexture(4, texture);
                throw exception;
            }

            // From here on freeResources owns the texture and releases it.
            attachments.add(tex);
            int attachPoint;
            if (!spec.isDepth) {
                attachPoint = attachment;
                drawBuffer++;
                attachment++;
            } else {
                if (!spec.isDepth) {
                    throw new IllegalStateException("Unsupported FBO texture attachment");
                }
                attachPoint = GLES20.GL_DEPTH_ATTACHMENT;
            }
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachPoint,
                    GLES20.GL_TEXTURE_2D, tex.getTextureObjectHandle(), 0);
        }

        // With only depth textures attached, the draw and read buffers are set to GL_NONE because
        // there is no color target.
        if (drawBuffer == 0) {
            IntBuffer buffer = BufferUtils.newIntBuffer(1);
            buffer.put(0, GLES30.GL_NONE);
            GLES30.glDrawBuffers(1, buffer);
            GLES30.glReadBuffer(GLES30.GL_NONE);
        } else if (drawBuffer > 1) {
            IntBuffer buffer = BufferUtils.newIntBuffer(drawBuffer);
            for (int i = 0; i < drawBuffer; i++) {
                buffer.put(i, GLES30.GL_COLOR_ATTACHMENT0 + i);
            }
            GLES30.glDrawBuffers(drawBuffer, buffer);
        }
    }

    /**
     * Releases every attachment but only a renderbuffer this object created, since the
     * RenderTargetView case of attachDepth never stores the shared handle in depthRenderbuffer;
     * active and the context list are left unchanged.
     */
    public final void freeResources() {
        Iterator cursor = attachments.iterator();
        while (cursor.hasNext()) {
            Texture attachment = (Texture) cursor.next();
            if (attachment != null) {
                attachment.dispose();
            }
        }
        if (depthRenderbuffer != 0 && Gdx.gl20 != null) {
            int[] ids = new int[1];
            ids[0] = depthRenderbuffer;
            GLES20.glDeleteRenderbuffers(1, ids, 0);
            if (TerrainAtlas.renderbufferCount > 0) {
                TerrainAtlas.renderbufferCount--;
            }
        }
        TerrainAtlas.deleteFramebuffer(handle);
        attachments.clear();
        depthRenderbuffer = 0;
        handle = 0;
    }

    /**
     * Maps the known incomplete statuses to messages and appends any other code as an unknown
     * error.
     */
    public static IllegalStateException framebufferError(int errorCode) {
        if (errorCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
            return new IllegalStateException(
                    "Frame buffer couldn't be constructed: incomplete attachment");
        }
        if (errorCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
            return new IllegalStateException(
                    "Frame buffer couldn't be constructed: incomplete dimensions");
        }
        if (errorCode == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
            return new IllegalStateException(
                    "Frame buffer couldn't be constructed: missing attachment");
        }
        if (errorCode == GLES20.GL_FRAMEBUFFER_UNSUPPORTED) {
            return new IllegalStateException(
                    "Frame buffer couldn't be constructed: unsupported combination of formats");
        }
        return new IllegalStateException(
                StringUtil.concat("Frame buffer couldn't be constructed: unknown error ", errorCode));
    }
}
