/*
 * Freezes the values of one TerrainTile, and optionally its FrozenStaticGeometry, into an
 * immutable descriptor whose cacheKey is a hash of the tile's identifying fields. The constructor
 * turns grid coordinates into world origins, resolves sentinel values and derives flags, then
 * hashes using the world origins it has just set. computeHash starts from the FNV-64 offset basis
 * and folds in the tile's packed key, tile key, clipping, level, position, lod and texture data.
 */
package com.alrevia.obmedex.client.render.terrain;

import engine.TerrainLevel;

public final class TerrainMeshDescriptor {
    final Object owner;
    public final long hash;
    public final TerrainLevel material;
    public final int originX;
    public final int originY;
    public final int originZ;
    public final int sizeX;
    public final long cacheKey;
    public final long seedValue;
    public final int lod;
    public final int textureIndex;
    public final int variant;
    public final int minHeight;
    public final int maxHeight;
    public final int baseHeight;
    public final int detailLevel;
    public final int offsetS;
    public final int offsetT;
    public final int tileFlags;
    public final boolean visibleFlag;
    public final boolean wrapFlag;
    public final float scaleX;
    public final int scaleY;
    public final float scaleZ;
    public final FrozenStaticGeometry source;
    /**
     * Starts at -1 and is the only field that can change after construction.
     */
    public int lastVisit;


    public TerrainMeshDescriptor(TerrainTile tile, FrozenStaticGeometry geom, Object ctx) {
        long tileKey = StaticAreaMesh.tileKey(tile);
        this.hash = tileKey;
        this.lastVisit = -1;
        this.source = geom;
        this.owner = ctx;
        // Whenever geometry is given, its base material takes precedence over the tile's texture.
        this.material = geom == null ? tile.texture : geom.baseMaterial;
        // Shifting by 7 multiplies the effective base by 128, so base 3 with gridX 10 gives 394.
        this.originX = (StaticAreaMesh.getEffectiveBaseX() << 7) + tile.gridX;
        this.originY = tile.gridY;
        this.originZ = (StaticAreaMesh.getEffectiveBaseY() << 7) + tile.level;
        this.sizeX = tile.lod;
        this.seedValue = tile.stamp;
        int z = tile.originZ;
        // Integer.MIN_VALUE marks an unset originZ, and clipRight is used in its place.
        this.lod = z == Integer.MIN_VALUE ? tile.clipRight : z;
        int flags = tile.flags;
        this.textureIndex = flags;
        int index = tile.index;
        this.variant = index;
        // Unset clip edges keep the MIN_VALUE sentinel instead of getting a local coordinate.
        this.minHeight = tile.clipLeft == Integer.MIN_VALUE ? Integer.MIN_VALUE : StaticAreaMesh.localX(tile);
        this.maxHeight = tile.clipTop == Integer.MIN_VALUE ? Integer.MIN_VALUE : StaticAreaMesh.localY(tile);
        int clipRight = tile.clipRight;
        this.baseHeight = clipRight;
        int lightLevel = tile.lightLevel;
        this.detailLevel = lightLevel;
        int depth = tile.depth;
        this.offsetS = depth;
        int pitch = tile.pitch;
        this.offsetT = pitch;
        TerrainLevel terLelvel = tile.texture;
        // A tile without a texture gets 0.
        int variantBits = terLelvel == null ? 0 : terLelvel.variantBits;
        this.tileFlags = variantBits;
        boolean hasNormals = tile.hasNormals;
        this.visibleFlag = hasNormals;
        boolean dirty = tile.dirty;
        // True if the tile is dirty or if the chosen material needs a separate pass.
        this.wrapFlag = dirty || TerrainRenderer.needsSeparatePass(this.material);

        float fogDistance = tile.fogDistance;
        this.scaleX = fogDistance;
        int frame = tile.frame;
        this.scaleY = frame;
        float brightness = tile.brightness;
        this.scaleZ = brightness;
        // Must stay after originX and originZ are assigned, because before that both fields would
        // still read 0.
        long descriptorKey = computeHash(tile, originX, originZ);
        this.cacheKey = descriptorKey;
    }

    /**
     * Same as computeHash, for callers that hash a tile against other coordinates.
     */
    public static long computeKey(TerrainTile plane, int x, int z) {
        return computeHash(plane, x, z);
    }

    public static long computeHash(TerrainTile tile, int x, int z) {
        // 64-bit FNV offset basis
        long offsetBasis = 1469598103934665603L;
        long hash = StaticAreaMesh.mixHash(offsetBasis, StaticAreaMesh.packKey(tile));
        hash = StaticAreaMesh.mixHash(hash, StaticAreaMesh.tileKey(tile));
        hash = StaticAreaMesh.mixHash(hash, tile.clipRight);
        hash = StaticAreaMesh.mixHash(hash, StaticAreaMesh.resolveLevel(tile));
        hash = StaticAreaMesh.mixHash(hash, x);
        hash = StaticAreaMesh.mixHash(hash, tile.gridY);
        hash = StaticAreaMesh.mixHash(hash, z);
        hash = StaticAreaMesh.mixHash(hash, tile.lod);
        TerrainLevel terrainLevel = tile.texture;
        // A null texture contributes -1 as its id, and 0 for both the stamp and the variant bits.
        long id = terrainLevel == null ? -1L : terrainLevel.getId();
        hash = StaticAreaMesh.mixHash(hash, id);
        terrainLevel = tile.texture;
        long stamp = terrainLevel == null ? 0L : terrainLevel.cacheStamp;
        hash = StaticAreaMesh.mixHash(hash, stamp);
        terrainLevel = tile.texture;
        long variantBits = terrainLevel != null ? terrainLevel.variantBits : 0L;
        return StaticAreaMesh.mixHash(hash, variantBits);
    }
}
