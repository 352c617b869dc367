/*
 * Holds one terrain chunk's GPU-side state: a buffer for packed floor vertices, an indexed buffer
 * for 15-float vertices, two blend textures, and the index arrays, side mask and bounds taken from
 * the last TerrainChunk. upload copies a chunk in, reusing buffers while they are large enough and
 * swapping in new blend textures only once both are bound. release frees every GPU resource and
 * zeroes capacities, so the next upload allocates afresh. Identity and world extents are fixed at
 * construction from a source chunk and a neighbour.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import java.util.ArrayList;
import app.render2.LightBuffer;

public final class TerrainRenderState2 {
    public final long chunkId;
    public final int gridX;
    public final int gridZ;
    public final int gridY;
    public final long sourceKeyA;
    public final long sourceKeyB;
    public final long neighborKey;

    public long version;

    public int[] primaryIndices;
    public int[] secondaryIndices;


    public boolean needsRebuild;
    public boolean isVisible = true;
    /**
     * Integer.MIN_VALUE is the unset value for these keys; upload puts lightVersion back to it.
     */
    public int lightOriginX = Integer.MIN_VALUE;
    public int lightOriginZ = Integer.MIN_VALUE;
    public int lastVisibleFrame = Integer.MIN_VALUE;
    public int lightVersion = Integer.MIN_VALUE;
    public boolean lightsValid;
    public long flags;


    public TerrainMesh vertexBuffer;
    public int vertexCapacity;
    public int vertexCount;


    public IndexedMeshRenderer floatBuffer;
    public int floatCapacity;
    public int floatCount;
    public final TerrainUtil floorState = new TerrainUtil();
    public boolean blendReady;
    public int[] sideCounts;
    public int sideMask;
    public boolean hasOverlay;
    public final LightBuffer bufferHolder = new LightBuffer();
    public final ArrayList entries = new ArrayList<>(16);
    public final int minX;
    public final int maxX;
    public final int minZ;
    public final int maxZ;
    public BoundingBox bounds;
    public int pendingCount;

    public TerrainRenderState2(TerrainChunkRequest source, TerrainChunkRequest neighbor) {
        this.chunkId = source.key;
        this.gridX = source.tileX;
        this.gridZ = source.tileZ;
        this.gridY = source.plane;
        // World extents are the scene origin plus the request's min and max.
        this.minX = source.originX + source.minX;
        this.maxX = source.originX + source.maxX;
        this.minZ = source.originZ + source.minZ;
        this.maxZ = source.originZ + source.maxZ;
        this.sourceKeyA = source.stateId;
        // sourceKeyB and neighborKey come from the neighbour, not the source.
        this.sourceKeyB = neighbor.writeEpoch;
        this.neighborKey = neighbor.revision;
        this.primaryIndices = new int[0];
        this.secondaryIndices = new int[0];
    }

    public final void release() {
        if (this.vertexBuffer != null) {
            TerrainAtlas.releaseVertexBuffer(this.vertexBuffer);
            this.vertexBuffer = null;
        }

        if (this.floatBuffer != null) {
            TerrainAtlas.releaseBatch(this.floatBuffer);
            this.floatBuffer = null;
        }

        TerrainUtil state = this.floorState;
        // A handle of 0 means none; textures are deleted with the same kind argument 5 used to
        // create them.
        if (state.primaryTexture != 0) {
            TerrainAtlas.deleteTexture(5, state.primaryTexture);
        }

        if (state.secondaryTexture != 0) {
            TerrainAtlas.deleteTexture(5, state.secondaryTexture);
        }

        // With handles zeroed and buffers nulled, a second release call finds nothing left to
        // free.
        state.primaryTexture = 0;
        state.secondaryTexture = 0;
        state.ready = false;
        this.vertexCapacity = 0;
        this.floatCapacity = 0;
        this.vertexCount = 0;
        this.floatCount = 0;
        this.blendReady = false;
    }

    public final void upload(TerrainChunk chunk) {
        // Each upload takes the next value of the shared counter, so it gets a larger version than
        // earlier uploads.
        this.version = TerrainChunkManager.globalStamp += 1L;
        this.primaryIndices = chunk.primaryIndices;
        this.secondaryIndices = chunk.secondaryIndices;
        byte[] vertexBytes = chunk.vertexBytes;
        // Integer division drops any trailing partial vertex from the count, though uploadVertices still
        // receives every byte.
        int vertices = vertexBytes.length / TerrainAtlas.floorVertexStride;
        if (vertices > 0) {
            // A buffer is kept while large enough and otherwise replaced, with at least 384
            // vertices: 100 vertices allocate 384, a later 300 reuses it, and 500 replaces it with
            // capacity 500.
            if (this.vertexBuffer == null || this.vertexCapacity < vertices) {
                if (this.vertexBuffer != null) {
                    TerrainAtlas.releaseVertexBuffer(this.vertexBuffer);
                }

                this.vertexCapacity = Math.max(vertices, 384);
                this.vertexBuffer = TerrainAtlas.allocVertexBuffer(this.vertexCapacity, false);
            }

            this.vertexBuffer.uploadVertices(vertexBytes);
        } else if (this.vertexBuffer != null) {
            TerrainAtlas.releaseVertexBuffer(this.vertexBuffer);
            this.vertexBuffer = null;
            this.vertexCapacity = 0;
        }

        this.vertexCount = vertices;
        this.sideCounts = chunk.sideCounts;
        this.hasOverlay = chunk.hasOverlay;
        this.sideMask = 0;

        // Each side with a positive count sets its bit, e.g. counts {0, 3, 0, 1} give mask 0b1010
        // = 10.
        for(int side = 0; side < this.sideCounts.length; ++side) {
            if (this.sideCounts[side] > 0) {
                this.sideMask |= 1 << side;
            }
        }

        float[] floatData = chunk.floatData;
        // Float vertices are 15 floats each, with a minimum capacity of 96.
        int floatVertices = floatData.length / 15;
        if (floatVertices > 0) {
            if (this.floatBuffer == null || this.floatCapacity < floatVertices) {
                if (this.floatBuffer != null) {
                    TerrainAtlas.releaseBatch(this.floatBuffer);
                }

                this.floatCapacity = Math.max(floatVertices, 96);
                this.floatBuffer = TerrainAtlas.createVertexMesh(this.floatCapacity, true);
            }

            this.floatBuffer.setVertices(floatData, 0, floatData.length);
        } else if (this.floatBuffer != null) {
            TerrainAtlas.releaseBatch(this.floatBuffer);
            this.floatBuffer = null;
            this.floatCapacity = 0;
        }

        this.floatCount = floatVertices;
        TerrainData blend = chunk.floorBlend;
        boolean uploaded = false;
        TerrainUtil state = this.floorState;
        if (blend == null) {
            state.ready = false;
        } else {
            // An invalid blend, zero width or a missing GL context each mark the floor state as
            // not uploaded.
            if (!blend.valid || blend.width <= 0) {
                state.ready = false;
            } else {
                GL20 context = Gdx.gl;
                if (context == null) {
                    state.ready = false;
                } else {
                    int first = 0;
                    int second = 0;
                    boolean bound = false;

                    try {
                        first = TerrainAtlas.createTexture(5);
                        // The second texture is created only after the first is bound; each
                        // failure deletes whatever this attempt created.
                        if (first == 0
                                || TerrainUtil.uploadTextureA(context, first, blend.width, blend.primaryData) == 0) {
                            if (first != 0) {
                                TerrainAtlas.deleteTexture(5, first);
                            }
                        } else {
                            second = TerrainAtlas.createTexture(5);
                            if (second == 0
                                    || TerrainUtil.uploadTextureB(context, second, blend.width, blend.secondaryData) == 0) {
                                TerrainAtlas.deleteTexture(5, first);
                                if (second != 0) {
                                    TerrainAtlas.deleteTexture(5, second);
                                }
                            } else {
                                bound = true;
                            }
                        }
                    } catch (RuntimeException e) {
                        // A failed upload keeps the previous textures; only the new ones are released.
                        if (first != 0) {
                            TerrainAtlas.deleteTexture(5, first);
                        }

                        if (second != 0) {
                            TerrainAtlas.deleteTexture(5, second);
                        }
                    }

                    // New handles are installed before the old ones are deleted, so the state
                    // never holds a deleted handle.
                    if (bound) {
                        int oldA = state.primaryTexture;
                        int oldB = state.secondaryTexture;
                        state.primaryTexture = first;
                        state.secondaryTexture = second;
                        if (oldA != 0) {
                            TerrainAtlas.deleteTexture(5, oldA);
                        }

                        if (oldB != 0) {
                            TerrainAtlas.deleteTexture(5, oldB);
                        }

                        state.blendRadius = blend.height;
                        state.ready = true;
                        uploaded = true;
                    } else {
                        // A failed bind keeps the previous result, so old textures still count as
                        // ready.
                        uploaded = state.ready;
                    }
                }
            }
        }

        this.blendReady = uploaded;
        // A valid blend that ends up without textures throws after buffers and counts are updated
        // but before bounds and lightVersion change; for example, a valid blend with width 0 or no GL
        // context throws.
        if (blend != null && blend.valid && !uploaded) {
            throw new IllegalStateException("active floor blend did not upload");
        }

        this.bounds = chunk.bounds;
        this.lightVersion = Integer.MIN_VALUE;
    }
}
