/*
 * Makes two passes over packed: the first counts group changes so groupIds gets its exact size,
 * the second fills it in. Only adjacent repeats merge, so high words 5,5,7,5 give [5,7,5]. Because
 * previous starts at -1, a leading group of -1 is not recorded. packed is kept without a copy,
 * while source is cloned.
 */
package app.render2;

/**
 * Holds a copy of the byte data together with its packed entries, and collects
 * the distinct high 32-bit groups of consecutive entries in {@link #groupIds}.
 */
public final class PackedIndex {
   public final byte[] data;
   public final long[] entries;
   public final int[] groupIds;

   public PackedIndex(byte[] source, long[] packed) {
      this.data = (byte[])source.clone();
      this.entries = packed;
      int groupCount = 0;
      int previous = -1;

      for(long entry : packed) {
         int group = (int)(entry >>> 32);
         if (group != previous) {
            ++groupCount;
            previous = group;
         }
      }

      this.groupIds = new int[groupCount];
      previous = -1;
      int index = 0;

      for(long entry : packed) {
         int group = (int)(entry >>> 32);
         if (group != previous) {
            this.groupIds[index++] = group;
            previous = group;
         }
      }

   }
}
