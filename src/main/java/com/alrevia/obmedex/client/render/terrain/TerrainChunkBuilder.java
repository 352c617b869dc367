package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import java.util.ArrayList;

/** Collects the entries and hash inputs of a terrain chunk. */
public final class TerrainChunkBuilder {
    public final long generation;
    public final int  revision;
    public final long key;
    public final int  tileX;
    public final int  tileY;
    public final int  pixelX;
    public final int  pixelY;
    public final int  lodLevel;
    public final int  lodTier;
    public final float distance;
    public final float distanceSq;
    public final float height;
    public final int   type;

    public final ArrayList entries;
    /**
     * Starts from the same seed that computeHash uses, and vertexHash below uses it too.
     */
    public long  hash = 1469598103934665603L;
    public int   count;
    public boolean visible;
    public boolean wrapped;
    public float maxScaleX;
    public int   scaleFlags;
    public float maxScaleZ;
    public int   flagSum;
    public long  geometrySum;
    public final boolean readyFlag;
    public long  weightSum;
    public long  mix;
    public long  vertexHash = 1469598103934665603L;
    public boolean needsUpdate;
    public boolean reused;

    /**
     * Snapshots readyFlag, generation and revision when it is built. Cached sums from the area are
     * taken over only if all three still match. Otherwise every sum starts at zero and hash
     * depends only on the key.
     */
    public TerrainChunkBuilder( TerrainArea area, boolean collect ) {
        readyFlag  = TextureRaster.readyFlag;
        generation = BufferFactory.runtimeSlots.generation.get();
        revision   = BufferFactory.runtimeSlots.revision;
        key        = area.key;
        tileX    = area.tileX;
        tileY    = area.tileY;
        pixelX   = area.pixelX;
        pixelY   = area.pixelY;
        lodLevel = area.lodLevel;
        lodTier  = area.lodTier;
        height   = area.height;
        type     = area.type;
        // Sized for at least one entry, even when the area is empty.
        entries  = collect ? new ArrayList( Math.max( 1, area.entries.size() ) ) : null;

        distanceSq = StaticAreaMesh.distanceSqToPlayer( tileX, tileY );
        // Float.MAX_VALUE means there is no distance. It is passed through as it is, not
        // square-rooted.
        distance   = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt( distanceSq );

        needsUpdate = area.needsUpdate();
        hash        = StaticAreaMesh.mixHash( hash, key );

        // Reuse the previous builder's sums when flag, generation and revision still match
        TerrainChunkBuilder cached = area.cachedResult;
        // The sums are copied from the cached builder, but the entries come from area.entries. The
        // two must describe the same content.
        if( cached != null
                && cached.readyFlag == readyFlag
                && cached.generation == generation
                && cached.revision == revision ) {
            hash       = cached.hash;
            weightSum  = cached.weightSum;
            mix        = cached.mix;
            vertexHash = cached.vertexHash;
            geometrySum = cached.geometrySum;
            count      = cached.count;
            flagSum    = cached.flagSum;
            visible    = cached.visible;
            wrapped    = cached.wrapped;
            maxScaleX  = cached.maxScaleX;
            scaleFlags = cached.scaleFlags;
            maxScaleZ  = cached.maxScaleZ;
            if( entries != null ) entries.addAll( area.entries );
            reused = true;
        }
    }

    /**
     * Snaps the tile to the 8-tile grid. floorDiv rounds negative values down, so 13 becomes 8 and
     * -3 becomes -8. The pixel values are tiles times 128, so 8 becomes 1024.
     */
    public TerrainChunkBuilder( long key, TerrainTile tile, boolean collect ) {
        readyFlag  = TextureRaster.readyFlag;
        generation = BufferFactory.runtimeSlots.generation.get();
        revision   = BufferFactory.runtimeSlots.revision;
        this.key   = key;
        tileX      = Math.floorDiv( StaticAreaMesh.localX( tile ), 8 ) * 8;
        tileY      = Math.floorDiv( StaticAreaMesh.localY( tile ), 8 ) * 8;
        pixelX     = tileX << 7;
        pixelY     = tileY << 7;
        lodLevel   = StaticAreaMesh.resolveLevel( tile );
        lodTier    = lodLevel;
        height     = StaticAreaMesh.radiusOf( tile );
        type       = StaticAreaMesh.keyLod( tile );
        entries    = collect ? new ArrayList( 16 ) : null;

        distanceSq = StaticAreaMesh.distanceSqToPlayer( tileX, tileY );
        distance   = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt( distanceSq );
        hash       = StaticAreaMesh.mixHash( hash, this.key );
    }

    /**
     * Count, the three sums and the XOR mix do not depend on the order entries are added.
     * vertexHash does. Adding the same cacheKey twice cancels it out of mix.
     */
    public void addDescriptor( TerrainMeshDescriptor entry ) {
        count++;
        geometrySum += StaticAreaMesh.hashGeometry( entry.material, readyFlag );
        // A negative tileFlags value adds 0.
        flagSum    += Math.max( 0, entry.tileFlags );
        long cacheKey = entry.cacheKey;
        weightSum  += cacheKey;
        // Rotates by the key's low 6 bits. A cacheKey of 5 rotates left by 5.
        mix        ^= Long.rotateLeft( cacheKey, (int) ( cacheKey & 63L ) );
        vertexHash  = StaticAreaMesh.mixHash( vertexHash, cacheKey );

        if( entry.visibleFlag ) {
            visible = true;
            // Only visible entries raise maxScaleX. It starts at 0, so negative scales never lower
            // it.
            if( entry.scaleX > maxScaleX ) maxScaleX = entry.scaleX;
        }

        wrapped    |= entry.wrapFlag;
        scaleFlags |= entry.scaleY;
        if( entry.scaleZ > maxScaleZ ) maxScaleZ = entry.scaleZ;

        // Recomputed after every add, so hash always matches the current sums.
        hash = computeHash();
        if( entries != null ) entries.add( entry );
    }

    public void addTile( TerrainTile tile ) {
        count++;
        geometrySum += StaticAreaMesh.hashGeometry( tile.texture, readyFlag );
        flagSum     += Math.max( 0, tile.texture.vertexBudget );

        long stamp   = TerrainMeshDescriptor.computeHash(
                tile,
                ( StaticAreaMesh.getEffectiveBaseX() << 7 ) + tile.gridX,
                ( StaticAreaMesh.getEffectiveBaseY() << 7 ) + tile.level
        );
        weightSum  += stamp;
        mix        ^= Long.rotateLeft( stamp, (int) ( stamp & 63L ) );
        vertexHash  = StaticAreaMesh.mixHash( vertexHash, stamp );

        if( tile.hasNormals ) {
            visible = true;
            if( tile.fogDistance > maxScaleX ) maxScaleX = tile.fogDistance;
        }
        wrapped    |= tile.dirty || TerrainRenderer.isOpaque( tile.texture );
        scaleFlags |= tile.frame;
        if( tile.brightness > maxScaleZ ) maxScaleZ = tile.brightness;

        hash = computeHash();
        if( entries != null ) {
            TerrainMeshDescriptor entry = new TerrainMeshDescriptor( tile, null, null );
            // lastVisit holds the entry's index in the list.
            entry.lastVisit = entries.size();
            entries.add( entry );
        }
    }

    /**
     * The order of the chain is part of the hash, so reordering it changes every hash. visible,
     * maxScaleX, scaleFlags and maxScaleZ are not hashed.
     */
    public long computeHash() {
        return StaticAreaMesh.mixHash(
                StaticAreaMesh.mixHash(
                        StaticAreaMesh.mixHash(
                                StaticAreaMesh.mixHash(
                                        StaticAreaMesh.mixHash(
                                                StaticAreaMesh.mixHash(
                                                        StaticAreaMesh.mixHash(
                                                                StaticAreaMesh.mixHash(
                                                                        StaticAreaMesh.mixHash( 1469598103934665603L, key ),
                                                                        geometrySum ),
                                                                readyFlag ? 1L : 0L ),
                                                        count ),
                                                flagSum ),
                                        wrapped ? 1L : 0L ),
                                weightSum ),
                        mix ),
                vertexHash
        );
    }
}
