/*
 * Holds one chunk's GPU resources. Bounds come from a config at construction. upload replaces the
 * floor and blend vertex buffers and the splat texture pair from a ChunkBuildResult, then
 * recomputes the height range. release returns everything to BufferFactory and resets the counts,
 * so a later upload starts from empty. Buffers are reused while large enough, which is why
 * capacity and vertex count are tracked apart. Every vertex is 15 floats, with the height at float
 * 1.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.buffer.OffsetTable;
import gl.GlContext;
import gpu.GpuBuffer;
import app.render.LightUniforms;

import java.util.ArrayList;

// GPU vertex buffers and floor blend textures of one terrain chunk.
public final class TerrainChunk3 {

    public final long key;
    public final int minX;
    public final int maxX;
    public final int minY;
    public final int maxY;
    public final int originX;
    public final int originY;
    public final int tileSize;
    public final long sequence;
    public final long stamp;
    public int[] indices;
    public int[] blendIndices;
    /**
     * Vertex count of the last upload, floorVertices.length / 15, not the buffer's capacity.
     */
    public int floorCount;
    public int blendCount;
    public int extraCount;
    public boolean hasBlend;
    public GpuBuffer floorBuffer;
    /**
     * Vertices floorBuffer can hold: at least 384 while a buffer exists, 0 when there is none.
     */
    public int floorCapacity;
    public GpuBuffer blendBuffer;
    /**
     * Vertices blendBuffer can hold: at least 96 while a buffer exists, 0 when there is none.
     */
    public int blendCapacity;
    public final TerrainLayer blendState;
    public final LightUniforms vertices;
    public final ArrayList batches;
    public float minHeight;
    public float maxHeight;
    /**
     * All four sort keys start at Integer.MIN_VALUE; upload resets sortKeyD to that value after
     * each rebuild.
     */
    public int sortKeyX;
    public int sortKeyZ;
    public int sortKeyA;
    public int sortKeyD;
    public boolean visible;
    /**
     * True only when the last upload ended with a ready blend state.
     */
    public boolean blendUploaded;

    public TerrainChunk3(final ChunkConfig overlaySpriteConfig, final ChunkConfig terrainTileInfo) {
        this.blendState = new TerrainLayer();
        this.vertices = new LightUniforms();
        this.batches = new ArrayList(16);
        this.sortKeyX = Integer.MIN_VALUE;
        this.sortKeyZ = Integer.MIN_VALUE;
        this.sortKeyA = Integer.MIN_VALUE;
        this.sortKeyD = Integer.MIN_VALUE;
        this.visible = true;
        this.key = overlaySpriteConfig.key;
        this.originX = overlaySpriteConfig.originX;
        this.originY = overlaySpriteConfig.originY;
        this.tileSize = overlaySpriteConfig.tileSize;
        // Bounds are absolute: base position plus the config's min and max offsets, e.g. baseX 64
        // with offsets -8 and 8 gives minX 56 and maxX 72.
        this.minX = overlaySpriteConfig.baseX + overlaySpriteConfig.minOffsetX;
        this.maxX = overlaySpriteConfig.baseX + overlaySpriteConfig.maxOffsetX;
        this.minY = overlaySpriteConfig.baseY + overlaySpriteConfig.minOffsetY;
        this.maxY = overlaySpriteConfig.baseY + overlaySpriteConfig.maxOffsetY;
        this.sequence = terrainTileInfo.sequence;
        this.stamp = terrainTileInfo.stamp;
        // Empty arrays rather than null until the first upload supplies index data.
        this.indices = new int[0];
        this.blendIndices = new int[0];
    }

    /**
     * Safe to call more than once: each buffer and texture is released only while non-null or
     * non-zero, and the fields are reset afterwards.
     */
    public final void release() {
        if (this.floorBuffer != null) {
            BufferFactory.release(this.floorBuffer);
            this.floorBuffer = null;
        }
        if (this.blendBuffer != null) {
            BufferFactory.release(this.blendBuffer);
            this.blendBuffer = null;
        }
        final TerrainLayer blendState = this.blendState;
        if (blendState.primaryTexture != 0) {
            BufferFactory.releaseTexture(5, blendState.primaryTexture);
        }
        if (blendState.secondaryTexture != 0) {
            BufferFactory.releaseTexture(5, blendState.secondaryTexture);
        }
        // Zeroing the handles keeps a later release, or upload's swap of the old pair, from
        // returning the same texture twice.
        blendState.primaryTexture = 0;
        blendState.secondaryTexture = 0;
        blendState.ready = false;
        this.floorCapacity = 0;
        this.blendCapacity = 0;
        this.floorCount = 0;
        this.blendCount = 0;
        this.blendUploaded = false;
    }

    public final void upload(final ChunkBuildResult result) {
        this.indices = result.indices;
        this.blendIndices = result.blendIndices;
        final float[] vertices = result.floorVertices;
        // Integer division drops any remainder, so 45 floats give 3 vertices and 46 floats also
        // give 3.
        final int vertexCount = vertices.length / 15;
        if (vertexCount > 0) {
            // The buffer is replaced only when missing or too small; a smaller rebuild writes into
            // the existing one.
            if (this.floorBuffer == null || this.floorCapacity < vertexCount) {
                if (this.floorBuffer != null) {
                    BufferFactory.release(this.floorBuffer);
                }
                // Capacity is at least 384, so a 10-vertex chunk still allocates 384 and can grow
                // to that size without reallocation.
                this.floorBuffer = BufferFactory.allocate(this.floorCapacity = Math.max(vertexCount, 384), true);
            }
            this.floorBuffer.write(vertices, vertices.length);
        }
        else if (this.floorBuffer != null) {
            BufferFactory.release(this.floorBuffer);
            this.floorBuffer = null;
            this.floorCapacity = 0;
        }
        this.floorCount = vertexCount;
        final float[] blendVertices = result.blendVertices;
        final int blendVertexCount = blendVertices.length / 15;
        if (blendVertexCount > 0) {
            if (this.blendBuffer == null || this.blendCapacity < blendVertexCount) {
                if (this.blendBuffer != null) {
                    BufferFactory.release(this.blendBuffer);
                }
                // Same growth rule as the floor buffer, with a minimum of 96 vertices.
                this.blendBuffer = BufferFactory.allocate(this.blendCapacity = Math.max(blendVertexCount, 96), true);
            }
            this.blendBuffer.write(blendVertices, blendVertices.length);
        }
        else if (this.blendBuffer != null) {
            BufferFactory.release(this.blendBuffer);
            this.blendBuffer = null;
            this.blendCapacity = 0;
        }
        this.blendCount = blendVertexCount;
        final SplatTile splat = result.splat;
        final TerrainLayer blendState = this.blendState;
        boolean ready = false;
        blend: {
            // Textures are uploaded only for a present splat with a positive size and an existing
            // GL context; otherwise the block falls through and marks the blend state not ready.
            if (splat.present && splat.offsetX > 0) {
                final GlContext indexer = OffsetTable.indexer;
                if (indexer != null) {
                    int textureA = 0;
                    int textureB = 0;
                    uploaded: {
                        try {
                            // Both new textures are acquired and filled before the old pair is
                            // touched, so a failure leaves the previous pair in blendState.
                            textureA = BufferFactory.acquireTexture(5);
                            if (textureA != 0 && TerrainLayer.uploadTexture(indexer, textureA, splat.offsetX, splat.indices) != 0) {
                                textureB = BufferFactory.acquireTexture(5);
                                if (textureB != 0 && TerrainLayer.uploadTextureDup(indexer, textureB, splat.offsetX, splat.weights) != 0) {
                                    break uploaded;
                                }
                            }
                            // Any partly built texture goes back to the pool, and ready takes the
                            // readiness of the previous pair, which still holds its textures.
                            if (textureA != 0) {
                                BufferFactory.releaseTexture(5, textureA);
                            }
                            if (textureB != 0) {
                                BufferFactory.releaseTexture(5, textureB);
                            }
                            ready = blendState.ready;
                            break blend;
                        }
                        catch (final RuntimeException ex) {
                            if (textureA != 0) {
                                BufferFactory.releaseTexture(5, textureA);
                            }
                            if (textureB != 0) {
                                BufferFactory.releaseTexture(5, textureB);
                            }
                            ready = blendState.ready;
                            break blend;
                        }
                    }
                    // The new pair is stored first and the old handles released after, so
                    // blendState never points at a released texture.
                    final int primaryTexture2 = blendState.primaryTexture;
                    final int secondaryTexture2 = blendState.secondaryTexture;
                    blendState.primaryTexture = textureA;
                    blendState.secondaryTexture = textureB;
                    if (primaryTexture2 != 0) {
                        BufferFactory.releaseTexture(5, primaryTexture2);
                    }
                    if (secondaryTexture2 != 0) {
                        BufferFactory.releaseTexture(5, secondaryTexture2);
                    }
                    // The splat's offsetY becomes the layer count later passed to the shader.
                    blendState.layerCount = splat.offsetY;
                    blendState.ready = true;
                    ready = true;
                    break blend;
                }
            }
            blendState.ready = false;
        }
        this.blendUploaded = ready;
        // Throws when a present splat ended without a ready pair, e.g. a missing GL context, a
        // zero size, or a failed upload with no earlier ready pair; buffers and counts are already
        // updated by then.
        if (splat.present && !ready) {
            throw new IllegalStateException("active floor blend did not upload");
        }
        // The scan steps by 15 from index 1, reading each vertex's height.
        float minHeight = Float.MAX_VALUE;
        float maxHeight = -Float.MAX_VALUE;
        int index = 1;
        while (index < vertices.length) {
            final float height = vertices[index];
            if (height < minHeight) {
                minHeight = height;
            }
            if (height > maxHeight) {
                maxHeight = height;
            }
            index += 15;
        }
        // With no vertices the minimum stays above the maximum, so both become 0.
        if (minHeight > maxHeight) {
            maxHeight = (minHeight = 0.0f);
        }
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.sortKeyD = Integer.MIN_VALUE;
    }
}
