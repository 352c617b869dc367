/*
 * Holds chunks in a 13 by 13 grid laid out as a flat index split into rows of 16. The outer array
 * is only replaced, never written in place. withChunk copies the outer array and the touched row
 * and returns a new grid, so holders of the old grid see no change.
 */
package app.render2;

public final class ChunkGrid {
   public final ChunkData[][] chunks;

   public ChunkGrid() {
      // Eleven rows of 16 give 176 slots, enough for all 169 indices.
      this.chunks = new ChunkData[11][];
   }

   public ChunkGrid(ChunkData[][] chunks) {
      this.chunks = chunks;
   }

   // Chunks live in a 13-wide grid, stored in rows of 16.
   public final ChunkData getChunk(int x, int y) {
      // Example: x 2 and y 5 give index 31, which is row 1, slot 15.
      int index = x * 13 + y;
      return index >= 0 && index < 169 && this.chunks[index >>> 4] != null ? this.chunks[index >>> 4][index & 15] : null;
   }

   public final ChunkGrid withChunk(int x, int y, ChunkData data) {
      int index = x * 13 + y;
      ChunkData[][] chunks = (ChunkData[][])this.chunks.clone();
      ChunkData[] row = chunks[index >>> 4];
      row = row == null ? new ChunkData[16] : (ChunkData[])row.clone();
      chunks[index >>> 4] = row;
      row[index & 15] = data;
      return new ChunkGrid(chunks);
   }
}
