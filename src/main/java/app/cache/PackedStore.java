/*
 * One numbered store of the game cache: its data file (<n>.pkg) and index file (<n>.idx), both
 * open for reading and writing. SystemInfo.openCacheFiles opens stores 10 to 22 and links each to
 * store 22 as its metadata store.
 */
package app.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PackedStore {
   public final int id;
   public final RandomAccessFile data;
   public final RandomAccessFile index;
   /** The store that describes this one; null for the metadata store itself. */
   public PackedStore metadataStore;

   private PackedStore(int id, RandomAccessFile data, RandomAccessFile index) {
      this.id = id;
      this.data = data;
      this.index = index;
   }

   /** Creates either file when it is missing. */
   public static PackedStore open(File data, File index, int id) throws IOException {
      RandomAccessFile dataFile = new RandomAccessFile(data, "rw");
      try {
         return new PackedStore(id, dataFile, new RandomAccessFile(index, "rw"));
      } catch (IOException e) {
         dataFile.close();
         throw e;
      }
   }

   public void close() throws IOException {
      try {
         this.data.close();
      } finally {
         this.index.close();
      }
   }
}
