/*
 * Parses the map_crc and map_index archive entries into four int arrays: one CRC per four bytes,
 * plus a region id, terrain id and object id for each region. The archive constructor rejects
 * malformed entry lengths before reading anything. The static getters return the stored arrays
 * themselves, so changes made through them show in the instance.
 */
package com.alrevia.obmedex.client.model.definition;

import app.loader.Archive;
import io.PacketBuffer;

public final class NativeMapData {

    public final int[] crcs;
    public final int[] regionIds;
    public final int[] terrainIds;
    public final int[] objectIds;

    public NativeMapData(Archive archive) {
        byte[] crcBytes = archive.getByName("map_crc");
        byte[] indexBytes = archive.getByName("map_index");
        // Rejects a missing entry, a CRC table that is not made of whole four-byte values, or an
        // index too short to hold its own count.
        if (crcBytes == null || crcBytes.length % 4 != 0 || indexBytes == null || indexBytes.length < 2) {
            throw new IllegalArgumentException("invalid native map metadata");
        }

        PacketBuffer crcBuffer = new PacketBuffer(crcBytes);
        PacketBuffer indexBuffer = new PacketBuffer(indexBytes);
        int regionCount = indexBuffer.readUnsignedShort();
        // Two-byte count followed by three two-byte ids per region
        if (indexBytes.length != 2 + regionCount * 6) {
            throw new IllegalArgumentException("invalid native map index length");
        }

        // The CRC count comes only from the entry length and is independent of the region count.
        int crcCount = crcBytes.length / 4;
        int[] crcs = new int[crcCount];
        int[] regionIds = new int[regionCount];
        int[] terrainIds = new int[regionCount];
        int[] objectIds = new int[regionCount];

        for (int i = 0; i < crcCount; i++) {
            crcs[i] = crcBuffer.readIntBE();
        }

        for (int region = 0; region < regionCount; region++) {
            regionIds[region] = indexBuffer.readUnsignedShort();
            terrainIds[region] = indexBuffer.readUnsignedShort();
            objectIds[region] = indexBuffer.readUnsignedShort();
        }

        this.crcs = crcs;
        this.regionIds = regionIds;
        this.terrainIds = terrainIds;
        this.objectIds = objectIds;
    }

    /**
     * Stores the given arrays as they are, with no length or null checks.
     */
    public NativeMapData(int[] crcs, int[] regionIds, int[] terrainIds, int[] objectIds) {
        this.crcs = crcs;
        this.regionIds = regionIds;
        this.terrainIds = terrainIds;
        this.objectIds = objectIds;
    }

    public static int[] getCrcs(NativeMapData data) {
        return data.crcs;
    }

    public static int[] getObjectIds(NativeMapData data) {
        return data.objectIds;
    }

    public static int[] getRegionIds(NativeMapData data) {
        return data.regionIds;
    }

    public static int[] getTerrainIds(NativeMapData data) {
        return data.terrainIds;
    }

}
