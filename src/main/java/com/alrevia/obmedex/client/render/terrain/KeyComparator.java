/*
 * Orders objects of several unrelated types, with mode choosing both the type and the sort key. A
 * comparator must only be given objects of its mode's type, or the cast fails. Most modes sort
 * ascending by a single field.
 */
package com.alrevia.obmedex.client.render.terrain;

import account.LoginName;
import app.render2.RenderSection;

import java.util.Comparator;

public final class KeyComparator implements Comparator<Object> {
    public final int mode;

    public KeyComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 0: // by distance of the mesh origin
                StaticAreaMesh da = (StaticAreaMesh) a;
                StaticAreaMesh db = (StaticAreaMesh) b;
                // Squared distance is recomputed for both sides on every comparison; nearer meshes
                // sort first.
                float distA = StaticAreaMesh.distanceSqToPlayer(da.originX, da.originY);
                float distB = StaticAreaMesh.distanceSqToPlayer(db.originX, db.originY);
                return Float.compare(distA, distB);
            case 1: // by tile z
                TerrainChunkState sa = (TerrainChunkState) a;
                TerrainChunkState sb = (TerrainChunkState) b;
                return Integer.compare(sa.tileZ, sb.tileZ);
            case 2: // by lod
                TerrainChunkState first = (TerrainChunkState) a;
                TerrainChunkState second = (TerrainChunkState) b;
                return Integer.compare(first.lod, second.lod);
            // Same ordering as mode 2.
            case 3: // by lod
                TerrainChunkState left = (TerrainChunkState) a;
                TerrainChunkState right = (TerrainChunkState) b;
                return Integer.compare(left.lod, right.lod);
            case 4: // lower values come first
                ListItem itemA = (ListItem) a;
                ListItem itemB = (ListItem) b;
                return Long.compare(itemA.sortKey, itemB.sortKey);
            case 5: // primary entries first
                LoginName loginA = (LoginName) a;
                LoginName loginB = (LoginName) b;
                // The arguments are swapped, so true sorts before false.
                return Boolean.compare(loginB.isPrimary, loginA.isPrimary);
            case 6: // shorter arrays first, then bytewise
                byte[] bytesA = (byte[]) a;
                byte[] bytesB = (byte[]) b;
                // Lengths are non-negative, so the difference cannot overflow; bytes compare as
                // signed values, so -1 sorts before 1.
                if (bytesA.length != bytesB.length) return bytesA.length - bytesB.length;
                for (int i = 0; i < bytesA.length; i++) {
                    if (bytesA[i] != bytesB[i]) return bytesA[i] - bytesB[i];
                }
                return 0;
            default: // dirty sections first, then by sort key
                RenderSection section = (RenderSection) a;
                RenderSection section2 = (RenderSection) b;
                // Sections that are both dirty or both clean fall back to ascending sortKey;
                // otherwise the dirty one comes first.
                if (section.dirty == section2.dirty) {
                    return Integer.compare(section.sortKey, section2.sortKey);
                }
                return section.dirty ? -1 : 1;
        }
    }
}
