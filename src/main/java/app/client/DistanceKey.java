/*
 * Sort and lookup key for a packed tile position with a plane and an index. Its straight-line tile
 * distance from GameClient.localX/localY is fixed when the key is built. Ordering uses that
 * distance, farthest first. Equality and hashing use packed, plane and index, with a looser rule
 * when bits 29-30 of packed are both set.
 */
package app.client;

public final class DistanceKey implements Comparable {
      
      public final long packed;
      public final double distance;
      public final int index;
      public final int plane;
      
      public DistanceKey(long packed, int plane, int index) {
          // Shifting by 7 puts the client coordinates into tile units (128 per tile), to match the
          // 7-bit x and y fields of packed. For example, localX 6400 gives tile 50, and a packed x
          // of 47 then gives dx 3.
          int localX = GameClient.localX >> 7;
          int localY = GameClient.localY >> 7;
          int x = (int) packed & 127;
          int y = (int) (packed >> 7) & 127;
          int dx = localX - x, dy = localY - y;
          this.plane = plane;
          this.packed = packed;
          this.index = index;
          // The distance is computed once here, so later movement of the local position does not
          // change the key's order.
          this.distance = Math.sqrt(dx * dx + dy * dy);
      }
      
      public final int getPlane() {
         return this.plane;
      }
      
      public final long getPacked() {
          return this.packed;
      }
      
      @Override
      public final int compareTo(Object obj) {
          // The arguments are swapped, so an ascending sort puts the farthest key first.
          return Double.compare(((DistanceKey) obj).distance, this.distance);
      }
      
      @Override
      public final boolean equals(Object obj) {
          if (this == obj) return true;
          if (obj == null) return false;
          if (getClass() != obj.getClass()) return false;
          
          DistanceKey other = (DistanceKey) obj;
          long packed = this.packed;
          int index = this.index;
          
          // When both keys carry 3 in bits 29-30, only the index and the low 14 bits of packed are
          // compared, and the plane is ignored.
          if ((packed >> 29 & 3L) == 3L && (other.packed >> 29 & 3L) == 3L) {
              return index == other.index && (packed & 16383L) == (other.packed & 16383L);
          }
          
          return index == other.index && this.plane == other.plane
                  && packed == other.packed;
      }
      
      @Override
      public final int hashCode() {
        int baseHash;
        int index = this.index;
        long packed = this.packed;
        // A key in that tagged case hashes from the low 14 bits only, which keeps hashCode
        // consistent with equals ignoring plane and the other packed bits.
        if ((packed >> 29 & 3L) == 3L) {
            int xAndHighBits = (int) (packed & 16383L);
            baseHash = 1610612736 | xAndHighBits;
        } else {
            baseHash = (31 + this.plane) * 31 + (int) (packed ^ packed >>> 32);
        }
        return baseHash * 31 + index;
    }
    }
