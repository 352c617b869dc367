package com.alrevia.obmedex.client.render.terrain;

import app.loop.TextureRaster;
import com.badlogic.gdx.utils.IntSet;
import java.util.ArrayList;

/** Collects the sources and signature inputs of a terrain chunk. */
public final class AreaSnapshot {
    public final long generation;
    public final int  version;
    public final long key;
    public final int  originX;
    public final int  originY;
    public final int  pixelX;
    public final int  pixelY;
    public final int  plane;
    public final int  parentPlane;
    public final float distance;
    public final float distanceSq;
    public final float radius;
    public final int   lod;

    public final ArrayList sources;
    /**
     * Starts from the same seed that computeHash uses, and vertexHash below uses it too.
     */
    public long  signature = 1469598103934665603L;
    public int   count;
    public boolean visible;
    public boolean wrapped;
    public float maxScaleX;
    public int   scaleFlags;
    public float maxScaleZ;
    public int   flagSum;
    public long  geometrySum;
    public final boolean highDetail;
    public long  weightSum;
    public long  mix;
    public long  vertexHash = 1469598103934665603L;
    public boolean dirty;
    public boolean prefilled;
    /**
     * Set by prepareScene: the render settings the scene was captured under, and the material
     * layers of its cells when the obmedex.profileSceneAdmission property is set.
     */
    public MeshSlot gate;
    public IntSet layers;

    /**
     * Snapshots highDetail, generation and version when it is built. Cached sums from the area are
     * taken over only if all three still match. Otherwise every sum starts at zero and signature
     * depends only on the key.
     */
    public AreaSnapshot( SceneNode area, boolean collect ) {
        highDetail  = TextureRaster.highDetail;
        generation = TerrainAtlas.wallFirstAtlas.generation.get();
        version   = TerrainAtlas.wallFirstAtlas.revision;
        key        = area.key;
        originX    = area.originX;
        originY    = area.originY;
        pixelX   = area.pixelX;
        pixelY   = area.pixelY;
        plane = area.plane;
        parentPlane  = area.parentPlane;
        radius   = area.radius;
        lod     = area.lod;
        // Sized for at least one entry, even when the area is empty.
        sources  = collect ? new ArrayList( Math.max( 1, area.sources.size() ) ) : null;

        distanceSq = StaticAreaMesh.distanceSqToPlayer( originX, originY );
        // Float.MAX_VALUE means there is no distance. It is passed through as it is, not
        // square-rooted.
        distance   = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt( distanceSq );

        dirty = area.needsUpdate();
        signature        = StaticAreaMesh.hashMix( signature, key );

        // Reuse the previous builder's sums when flag, generation and version still match
        AreaSnapshot cached = area.cachedSnapshot;
        // The sums are copied from the cached builder, but the sources come from area.sources. The
        // two must describe the same content.
        if( cached != null
                && cached.highDetail == highDetail
                && cached.generation == generation
                && cached.version == version ) {
            signature       = cached.signature;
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
            if( sources != null ) sources.addAll( area.sources );
            prefilled = true;
        }
    }

    /**
     * Snaps the tile to the 8-tile grid. floorDiv rounds negative values down, so 13 becomes 8 and
     * -3 becomes -8. The pixel values are tiles times 128, so 8 becomes 1024.
     */
    public AreaSnapshot( long key, TerrainRenderState tile, boolean collect ) {
        highDetail  = TextureRaster.highDetail;
        generation = TerrainAtlas.wallFirstAtlas.generation.get();
        version   = TerrainAtlas.wallFirstAtlas.revision;
        this.key   = key;
        originX      = Math.floorDiv( StaticAreaMesh.worldX( tile ), 8 ) * 8;
        originY      = Math.floorDiv( StaticAreaMesh.worldY( tile ), 8 ) * 8;
        pixelX     = originX << 7;
        pixelY     = originY << 7;
        plane   = StaticAreaMesh.planeOf( tile );
        parentPlane    = plane;
        radius     = StaticAreaMesh.effectiveRadius( tile );
        lod       = StaticAreaMesh.sourceType( tile );
        sources    = collect ? new ArrayList( 16 ) : null;

        distanceSq = StaticAreaMesh.distanceSqToPlayer( originX, originY );
        distance   = distanceSq == Float.MAX_VALUE ? Float.MAX_VALUE : (float) Math.sqrt( distanceSq );
        signature       = StaticAreaMesh.hashMix( signature, this.key );
    }

    /**
     * Count, the three sums and the XOR mix do not depend on the order sources are added.
     * vertexHash does. Adding the same cacheKey twice cancels it out of mix.
     */
    public void addSource( AreaCell entry ) {
        count++;
        geometrySum += StaticAreaMesh.materialSignature( entry.model, highDetail );
        // A negative triangleCount adds 0.
        flagSum    += Math.max( 0, entry.triangleCount );
        long cacheKey = entry.key;
        weightSum  += cacheKey;
        // Rotates by the key's low 6 bits. A cacheKey of 5 rotates left by 5.
        mix        ^= Long.rotateLeft( cacheKey, (int) ( cacheKey & 63L ) );
        vertexHash  = StaticAreaMesh.hashMix( vertexHash, cacheKey );

        if( entry.sorted ) {
            visible = true;
            // Only visible sources raise maxScaleX. It starts at 0, so negative scales never lower
            // it.
            if( entry.fadeStart > maxScaleX ) maxScaleX = entry.fadeStart;
        }

        wrapped    |= entry.lit;
        scaleFlags |= entry.segmentCount;
        if( entry.fadeEnd > maxScaleZ ) maxScaleZ = entry.fadeEnd;

        // Recomputed after every add, so signature always matches the current sums.
        signature = computeHash();
        if( sources != null ) sources.add( entry );
    }

    public void addEntry( TerrainRenderState tile ) {
        count++;
        geometrySum += StaticAreaMesh.materialSignature( tile.owner, highDetail );
        flagSum     += Math.max( 0, tile.owner == null ? 0 : tile.owner.triangleCount );

        long stamp   = AreaCell.keyFor( tile, StaticAreaMesh.worldFineX( tile ), StaticAreaMesh.worldFineY( tile ) );
        weightSum  += stamp;
        mix        ^= Long.rotateLeft( stamp, (int) ( stamp & 63L ) );
        vertexHash  = StaticAreaMesh.hashMix( vertexHash, stamp );

        if( tile.sorted ) {
            visible = true;
            if( tile.fadeStart > maxScaleX ) maxScaleX = tile.fadeStart;
        }
        wrapped    |= tile.lit || TerrainRenderer.hasPaletteIndex( tile.owner );
        scaleFlags |= tile.segmentCount;
        if( tile.fadeEnd > maxScaleZ ) maxScaleZ = tile.fadeEnd;

        signature = computeHash();
        if( sources != null ) {
            AreaCell entry = new AreaCell( tile, null, null );
            // index holds the entry's index in the list.
            entry.index = sources.size();
            sources.add( entry );
        }
    }

    /**
     * The order of the chain is part of the signature, so reordering it changes every signature. visible,
     * maxScaleX, scaleFlags and maxScaleZ are not hashed.
     */
    public long computeHash() {
        return StaticAreaMesh.hashMix(
                StaticAreaMesh.hashMix(
                        StaticAreaMesh.hashMix(
                                StaticAreaMesh.hashMix(
                                        StaticAreaMesh.hashMix(
                                                StaticAreaMesh.hashMix(
                                                        StaticAreaMesh.hashMix(
                                                                StaticAreaMesh.hashMix(
                                                                        StaticAreaMesh.hashMix( 1469598103934665603L, key ),
                                                                        geometrySum ),
                                                                highDetail ? 1L : 0L ),
                                                        count ),
                                                flagSum ),
                                        wrapped ? 1L : 0L ),
                                weightSum ),
                        mix ),
                vertexHash
        );
    }
}
