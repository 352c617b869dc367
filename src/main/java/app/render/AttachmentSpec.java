/*
 * One attachment of an offscreen framebuffer: the GL internal format, pixel format and pixel type
 * of its texture, or, for a depth renderbuffer, just the internal format. isDepth marks a depth
 * texture, which is attached at GL_DEPTH_ATTACHMENT instead of a color attachment point.
 */
package app.render;

public final class AttachmentSpec {
    public final int internalFormat;
    public final int format;
    public final int pixelType;
    public boolean isDepth;

    public AttachmentSpec(int internalFormat, int format, int pixelType) {
        this.internalFormat = internalFormat;
        this.format = format;
        this.pixelType = pixelType;
    }
}
