/*
 * Holds one water surface's built mesh, its tile metadata and the flags for a pending pooled
 * build, and writes that mesh's vertex data. emitVertex appends 15 floats per vertex: position,
 * blended colour, normal, texture coordinates, the a value, blended weight and a zero.
 * emitTriangle feeds it whole triangles or pieces clipped against the triangles in its last
 * argument. assign installs a finished mesh, and reset releases it and cancels any pooled load
 * under cacheKey. updateTiles replaces the metadata maps and bumps revision only when their
 * content changes.
 */
package com.alrevia.obmedex.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import app.passkey.StringCodes;
import app.base.Utils;
import app.render.LightUniforms;
import mesh.MeshBuffer;
import gfx.buffer.ModelBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** A water surface area: holds its mesh, per-tile metadata and pooled build state. */
public final class WaterSurface {
    /**
     * Shared by every instance; each constructor takes the next value to build its cacheKey.
     */
    public static final AtomicLong keyCounter  = new AtomicLong( 0L );
    public static final AtomicInteger idCounter = new AtomicInteger( 0 );

    public final int lod;
    public final int originX;
    public final int originY;
    public int       offsetX;
    public int       offsetY;
    public final int tileId;
    public final int layer;
    public final TileInfo info;
    public final long cacheKey;

    /**
     * Empty defaults; updateTiles replaces them and reset restores them.
     */
    public TileEntry[] tiles = new TileEntry[ 0 ];
    public Map         indexMap = Collections.emptyMap();
    public Map         flagMap  = Collections.emptyMap();
    public Map         labelMap = Collections.emptyMap();
    public Map         weightMap = Collections.emptyMap();
    public Map         scaleMap  = Collections.emptyMap();
    public int         stateVersion = 1;

    public MeshBuffer meshBuffer;
    public int        vertexCount;
    public int        activeCount;
    public int        drawCount;
    public long       pooledStamp;
    /**
     * Long.MIN_VALUE marks no frame stamp yet; assign and reset both clear it back to this.
     */
    public long       lastFrameStamp = Long.MIN_VALUE;
    /**
     * NaN means no height known; activeHeight and totalHeight return NaN when neither the active
     * nor the fallback values apply.
     */
    public float      surfaceHeight  = Float.NaN;
    public float      baseOffset     = Float.NaN;
    public float      fallbackHeight = Float.NaN;
    public float      fallbackOffset = Float.NaN;
    public int        sliceId;
    /**
     * assign copies this into prevSliceId before the new slice takes effect.
     */
    public int        pendingSliceId = Integer.MIN_VALUE;
    public int        activeSliceId;
    public int        prevSliceId    = Integer.MIN_VALUE;
    public float      scale          = 0.25F;

    /**
     * pooled and pooledStamp track one outstanding pooled build; onBuildFailed acts only when the
     * stamp matches, and reset cancels it.
     */
    public boolean pooled;
    public boolean pendingFlag;
    /**
     * Bumped by reset and by updateTiles when content changes.
     */
    public long    revision;
    public int     lastIndex   = Integer.MIN_VALUE;
    public int     lastStamp   = Integer.MIN_VALUE;
    public int     cachedA     = Integer.MIN_VALUE;
    public int     cachedB     = Integer.MIN_VALUE;

    public final float[] scratch = new float[ 64 ];
    public final LightUniforms lights = new LightUniforms();
    public final ArrayList tempList = new ArrayList( 16 );

    public WaterSurface( int lod, int originX, int originY, int tileId, int layer, TileInfo info ) {
        this.lod     = lod;
        this.originX = originX;
        this.originY = originY;
        // The offset starts at the origin until setOffset subtracts a shift.
        this.offsetX = originX;
        this.offsetY = originY;
        this.tileId  = tileId;
        this.layer   = layer;
        this.info    = info;
        // Low 56 bits of the counter, tagged with 0x57 in the top byte
        this.cacheKey = keyCounter.incrementAndGet() & 0xffffffffffffffL | 0x5700000000000000L;
    }

    /** Takes over a built mesh; when the slice id differs, restamps every vertex with the current slice id. */
    public void assign( MeshBuffer mesh, int vertices, int newSliceId, float height, float baseY, float scaleValue ) {
        // Vertex data is rewritten only when the slice id changes; otherwise the mesh is taken as
        // built.
        if( newSliceId != sliceId ) {
            // 15 floats per vertex, matching the layout emitVertex appends.
            float[] payload = new float[ vertices * 15 ];
            ModelBuffer model = mesh.model;
            int available = model.getStride() * model.getSource().byteCount / 4;
            int count = payload.length == -1 && available <= payload.length ? available : payload.length;
            // With count equal to the payload length, zero vertices or a source holding fewer
            // floats than the payload (4 vertices need 60) throws IndexOutOfBoundsException.
            if( count > 0 && count <= available && payload.length > 0 ) {
                if( payload.length < count )
                    throw new IllegalArgumentException( Utils.formatCounts( payload.length, count, "not enough room in vertices array, has ", " floats, needs " ) );
                FloatBuffer buf = model.getFloatBuffer( false );
                // The buffer position is saved and restored so the bulk read leaves it where other
                // readers expect it.
                int position = buf.position();
                buf.position( 0 );
                buf.get( payload, 0, count );
                buf.position( position );
                // Offset 12 is the slot where emitVertex writes a.
                for( int i = 0; i < vertices; i++ ) payload[ i * 15 + 12 ] = newSliceId;
                mesh.writeFloats( payload, payload.length );
            } else throw new IndexOutOfBoundsException();
        }
        meshBuffer    = mesh;
        vertexCount   = vertices;
        lastFrameStamp = Long.MIN_VALUE;
        sliceId       = newSliceId;
        // Matching activeSliceId to sliceId lets isActive report true once a mesh and vertices
        // exist.
        activeSliceId = sliceId;
        prevSliceId   = pendingSliceId;
        surfaceHeight  = height;
        // Stored minus halfSize; totalHeight adds it back, so while active it returns baseY
        // exactly.
        baseOffset     = baseY - halfSize();
        scale          = scaleValue;
        lastIndex      = Integer.MIN_VALUE;
    }

    public float activeHeight() {
        return isActive() ? surfaceHeight : activeCount > 0 ? fallbackHeight : Float.NaN;
    }

    public float totalHeight() {
        if( isActive() ) return baseOffset + halfSize();
        return activeCount > 0 ? fallbackOffset + halfSize() : Float.NaN;
    }

    public void onBuildFailed( long generation, int status, Throwable error ) {
        // A callback for an older generation, or when nothing is pooled, is ignored.
        if( !pooled || pooledStamp != generation ) return;
        pooled = false; pooledStamp = Long.MIN_VALUE;
        // Status 1 is not logged; any other status prints its failure name and the error if
        // present.
        if( status != 1 ) System.err.println( "[WaterSurfaceAsync] pooled " + StringCodes.getFailureName( status ) + ( error == null ? "" : ": " + error ) );
    }

    public void reset() {
        // The pending load is cancelled before the mesh is released, so a late result cannot reuse
        // this state.
        if( pooled ) { pooled = false; pooledStamp = Long.MIN_VALUE; BufferFactory.loaderPool.cancel( cacheKey ); }
        if( meshBuffer != null ) { BufferFactory.releaseMesh( meshBuffer ); meshBuffer = null; }
        revision++;
        lastFrameStamp = Long.MIN_VALUE;
        vertexCount    = 0;
        surfaceHeight  = baseOffset = Float.NaN;
        // A slice id of 0 keeps isActive false until the next assign.
        sliceId = activeSliceId  = 0;
        pendingSliceId = prevSliceId  = Integer.MIN_VALUE;
        scale          = 0.25F;
        lastIndex      = Integer.MIN_VALUE;
        drawCount      = 0;
        cachedA        = cachedB = Integer.MIN_VALUE;
        tiles = new TileEntry[ 0 ];
        indexMap = flagMap = labelMap = weightMap = scaleMap = Collections.emptyMap();
    }

    /**
     * Without a clip array the triangle is emitted unchanged; otherwise each six-float group is a
     * clip triangle, and the input is clipped against it independently.
     */
    public void emitTriangle( FloatArray src, int tx, int ty, float x0, float y0, float x1, float y1, float x2, float y2, 
            float[] corners, float[] lightVals, int[] colors, int a, int b, float[] lights ) {
        if( lights == null ) { emitVertex( src, tx, ty, x0, y0, corners, lightVals, colors, a, b );
            emitVertex( src, tx, ty, x1, y1, corners, lightVals, colors, a, b );
            emitVertex( src, tx, ty, x2, y2, corners, lightVals, colors, a, b ); return; }

        for( int i = 0; i < lights.length; i += 6 ) {
            float[] vals = new float[]{ x0, y0, x1, y1, x2, y2 };
            // sign normalises the clip triangle's winding so its inside tests positive; a
            // zero-area clip triangle is skipped.
            float sign = Math.signum( WaterRegistry.edgeFunction( lights[ i ], lights[ i + 1 ], lights[ i + 2 ], lights[ i + 3 ], lights[ i + 4 ], lights[ i + 5 ] ) );
            if( sign == 0f ) continue;
            for( int j = 0; j < 3 && vals.length >= 6; j++ ) {
                int ia = i + j * 2;
                int ib = i + ( j + 1 ) % 3 * 2;
                FloatArray clipped = new FloatArray( 12 );
                int pi = vals.length - 2;
                // Polygon clipping against one edge, starting with the closing edge from the last
                // vertex to the first.
                float prev = WaterRegistry.edgeFunction( lights[ ia ], lights[ ia + 1 ], lights[ ib ], lights[ ib + 1 ], vals[ pi ], vals[ pi + 1 ] ) * sign;
                for( int k = 0; k < vals.length; k += 2 ) {
                    float cur = WaterRegistry.edgeFunction( lights[ ia ], lights[ ia + 1 ], lights[ ib ], lights[ ib + 1 ], vals[ k ], vals[ k + 1 ] ) * sign;
                    if( cur >= 0f ^ prev >= 0f ) {
                        // Crossing point by linear interpolation: prev 2 and cur -1 give t = 2/3
                        // along the edge.
                        float t = prev / ( prev - cur );
                        clipped.add( vals[ pi ] + t * ( vals[ k ] - vals[ pi ] ) );
                        clipped.add( vals[ pi + 1 ] + t * ( vals[ k + 1 ] - vals[ pi + 1 ] ) );
                    }
                    // Points on the edge (value 0) count as inside and are kept.
                    if( cur >= 0f ) { clipped.add( vals[ k ] ); clipped.add( vals[ k + 1 ] ); }
                    pi = k; prev = cur;
                }
                vals = new float[ clipped.size ];
                System.arraycopy( clipped.items, 0, vals, 0, vals.length );
            }
            // Fan triangulation from vertex 0: a 5-point polygon (10 floats) yields j = 2, 4, 6,
            // so three triangles.
            for( int j = 2; j + 3 < vals.length; j += 2 ) {
                float area = WaterRegistry.edgeFunction( vals[ 0 ], vals[ 1 ], vals[ j ], vals[ j + 1 ], vals[ j + 2 ], vals[ j + 3 ] );
                // Skips slivers and any piece whose area comes out non-positive.
                if( area <= 1.0E-6f ) continue;
                emitVertex( src, tx, ty, vals[ 0 ], vals[ 1 ], corners, lightVals, colors, a, b );
                emitVertex( src, tx, ty, vals[ j ], vals[ j + 1 ], corners, lightVals, colors, a, b );
                emitVertex( src, tx, ty, vals[ j + 2 ], vals[ j + 3 ], corners, lightVals, colors, a, b );
            }
        }
    }

    public boolean isActive() {
        // Active only with a mesh, at least one vertex, a positive slice id, and no change of
        // activeSliceId since assign.
        return meshBuffer != null && vertexCount > 0 && sliceId > 0 && activeSliceId == sliceId;
    }

    /**
     * Rounded to a whole value: a size of 7 gives round(3.5) = 4.
     */
    public float halfSize() { return Math.round( info.size * 0.5f ); }

    public void updateTiles( LinkedHashSet set, Map newIndex, HashMap newFlags, Map newLabels, Map newWeights, Map newScales ) {
        // LinkedHashSet keeps insertion order, so Arrays.equals compares tiles in a stable order.
        TileEntry[] arr = (TileEntry[]) set.toArray( new TileEntry[ set.size() ] );
        // Array-valued maps go through the helpers because Map.equals would compare int[] and
        // float[] values by identity.
        if( !Arrays.equals( tiles, arr ) || !indexMapEqual( indexMap, newIndex )
                || !flagMap.equals( newFlags ) || !labelMap.equals( newLabels )
                || !weightMap.equals( newWeights ) || !scaleMapEqual( scaleMap, newScales ) ) {
            tiles = arr; indexMap = newIndex; flagMap = newFlags;
            labelMap = newLabels; weightMap = newWeights; scaleMap = newScales;
            revision++;
        } else indexMap = newIndex;
    }

    private boolean indexMapEqual( Map a, Map b ) {
        if( a == b ) return true;
        if( a == null || b == null || a.size() != b.size() ) return false;
        for( Object o : a.entrySet() ) {
            Map.Entry e = (Map.Entry) o;
            if( !Arrays.equals( (int[]) e.getValue(), (int[]) b.get( e.getKey() ) ) ) return false;
        }
        return true;
    }

    private boolean scaleMapEqual( Map a, Map b ) {
        if( a == b ) return true;
        if( a.size() != b.size() ) return false;
        for( Object o : a.entrySet() ) {
            Map.Entry e = (Map.Entry) o;
            if( !Arrays.equals( (float[]) e.getValue(), (float[]) b.get( e.getKey() ) ) ) return false;
        }
        return true;
    }

    public void setOffset( int ox, int oy ) {
        // Stores origin minus the given shift: origin 10 with ox 3 gives offset 7.
        offsetX = originX - ox;
        offsetY = originY - oy;
    }

    public void emitVertex( FloatArray array, int ox, int oy, float lx, float ly, float[] h, float[] w, int[] colors, int a, int b ) {
        // Bilinear weights for corners 0 (0,0), 1 (1,0), 2 (1,1) and 3 (0,1): at lx 0.25, ly 0.5
        // they are 0.375, 0.125, 0.125 and 0.375, summing to 1.
        float c0 = 1f - lx, c1 = 1f - ly;
        float cp = c0 * c1, cq = c1 * lx, cr = lx * ly, cs = c0 * ly;
        float r = 0f, g = 0f, bl = 0f, alpha = 0f;
        for( int i = 0; i < 4; i++ ) {
            float weight = i == 0 ? cp : i == 1 ? cq : i == 2 ? cr : cs;
            int c = colors[ i ];
            // Each 8-bit channel is scaled by about 1/255 into 0..1 before weighting.
            r += ( c >> 16 & 0xff ) * weight * 0.003921569F;
            g += ( c >> 8 & 0xff ) * weight * 0.003921569F;
            bl += ( c & 0xff ) * weight * 0.003921569F;
            alpha += w[ i ] * weight;
        }
        // Height from the half of the quad that holds (lx, ly)
        float depth;
        // The diagonal lx == ly splits the quad into two triangles, and each half interpolates
        // from its own corners.
        if( lx >= ly ) depth = Utils.interpolate( h[ 2 ], h[ 1 ], ly, Utils.interpolate( h[ 1 ], h[ 0 ], lx, h[ 0 ] ) );
        else depth = Utils.interpolate( h[ 3 ], h[ 0 ], ly, Utils.interpolate( h[ 2 ], h[ 3 ], lx, h[ 0 ] ) );
        float ba = b * 0.003921569F;
        float su = TerrainMaterialTable.getTileScale( tileId );
        // Sloped normals and world-space texture coordinates apply only at lod 0 with info
        // enabled.
        boolean worldRegion = lod == 0 && info.isEnabled();
        array.add( ( ox + lx ) * 128f );
        array.add( depth );
        array.add( ( oy + ly ) * 128f );
        array.add( r );
        array.add( g );
        array.add( bl );
        array.add( ba );
        // Slopes come from the corner heights of the same half used for depth; outside worldRegion
        // both are 0, so the normal is (0, 1, 0).
        float dx = worldRegion ? ( lx >= ly ? ( h[ 1 ] - h[ 0 ] ) / 128f : ( h[ 2 ] - h[ 3 ] ) / 128f ) : 0f;
        float dz = worldRegion ? ( lx >= ly ? ( h[ 2 ] - h[ 1 ] ) / 128f : ( h[ 3 ] - h[ 0 ] ) / 128f ) : 0f;
        // Normalises (-dx, 1, -dz); with dx = dz = 0 the length is 1.
        float len = (float) Math.sqrt( dz * dz + ( dx * dx + 1f ) );
        array.add( -dx / len ); array.add( 1f / len ); array.add( -dz / len );
        array.add( sx( ox, lx, worldRegion ) * su );
        array.add( sy( oy, ly, worldRegion ) * su );
        // Float 12 of 15; assign overwrites this slot with the slice id.
        array.add( a );
        array.add( alpha );
        array.add( 0f );
    }

    /**
     * In worldRegion the coordinate is origin plus tile offset plus local position; otherwise only
     * the local fraction.
     */
    private float sx( int ox, float lx, boolean worldRegion ) { return worldRegion ? originX + ox + lx : lx; }
    private float sy( int oy, float ly, boolean worldRegion ) { return worldRegion ? originY + oy + ly : ly; }
}
