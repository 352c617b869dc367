/*
 * Holder for raw mesh bytes, an attribute array and an indexed flag. Both arrays are stored as
 * passed, not copied.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class MeshData2 {
    /**
     * Shared placeholder with no bytes, four zero attributes and no indexing.
     */
    public static final MeshData2 EMPTY = new MeshData2(new byte[0], new int[4], false);
    public final byte[] data;
    public final int[] attributes;
    public final boolean indexed;

    public MeshData2(byte[] data, int[] attributes, boolean indexed) {
        this.data = data;
        this.attributes = attributes;
        this.indexed = indexed;
    }
}
