/*
 * Compares ChunkStats by the value SceneObjectManager.placementDistanceSq gives for the three
 * stored keys, smallest first. Elements that are not ChunkStats make the casts throw
 * ClassCastException.
 */
package app.render2;

import java.util.Comparator;

/**
 * Orders chunks by their placement distance for a fixed position, then by index.
 */
public final class SortKeyComparator implements Comparator {
   public final int primaryKey;
   public final int secondaryKey;
   public final int tertiaryKey;

   public SortKeyComparator(int keyX, int keyY, int keyZ) {
      this.primaryKey = keyX;
      this.secondaryKey = keyY;
      this.tertiaryKey = keyZ;
   }

   @Override
   public int compare(Object objA, Object objB) {
      ChunkStats chunkA = (ChunkStats) objA;
      ChunkStats chunkB = (ChunkStats) objB;
      int cap = this.primaryKey;
      int capZ = this.secondaryKey;
      int chunk = this.tertiaryKey;
      int distA = SceneObjectManager.placementDistanceSq(chunkA, cap, capZ, chunk);
      int distB = SceneObjectManager.placementDistanceSq(chunkB, cap, capZ, chunk);
      // Integer.compare avoids the overflow that subtracting two large distances could cause.
      int cmp = Integer.compare(distA, distB);
      if (cmp == 0) {
         // Ties fall back to getIndex, so chunks at equal distance still get a fixed order instead
         // of compare returning 0.
         cmp = Integer.compare(chunkA.getIndex(), chunkB.getIndex());
      }
      return cmp;
   }
}
