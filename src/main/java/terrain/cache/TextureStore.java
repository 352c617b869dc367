/*
 * The asset store's cache of baked floor textures: each texture's eight mip levels, 87380 bytes from
 * 128x128 down to 1x1, by texture id, valid for the context id they were baked in. Generation reads
 * it before decoding a texture itself and holds back while a read is pending. Nothing in this build
 * bakes textures into it, so it holds none: reads find nothing, no read is ever pending, and the
 * context stays 0.
 */
package terrain.cache;

public final class TextureStore {
    public int contextId() {
        return 0;
    }

    public byte[] readCached(int textureId) {
        return null;
    }

    public boolean isPending(int textureId) {
        return false;
    }
}
