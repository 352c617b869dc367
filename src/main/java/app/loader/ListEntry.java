/*
 * One request for a cache file (archive and file id) as it passes through OnDemandFetcher: queued,
 * read from the local cache or requested from the cache server, decoded and handed back by
 * pollReady. record() notes each stage with its reason, so a stalled or failed request can say
 * where it stopped and since when.
 */
package app.loader;

import terrain.cache.CacheGeneration;

public class ListEntry extends ListHead {
   public int archiveId;
   public int fileId;
   // archiveId in the high 32 bits, fileId in the low ones
   public long key;
   public int serial;
   public byte[] data;
   // expected CRC of the file, when the caller knows it
   public int checksum;
   // identity record the LZ4 bytes must match; null when the path's generation record decides
   public CacheGeneration verifier;
   public int extraFlags;
   public boolean urgent;
   public boolean foreground;
   public boolean tracked;
   public boolean done;
   public boolean failed;
   public boolean localCacheHit;
   public boolean networkRequested;
   public int attempts;
   public int staleTicks;
   public int sortIndex;
   public long createdAt = System.currentTimeMillis();
   // the last recorded stage, its reason and when it began
   public String stage = "created";
   public String detail = "";
   public long stageStartedAt = createdAt;

   public ListEntry() {
   }

   public ListEntry(int archiveId, int fileId) {
      this.archiveId = archiveId;
      this.fileId = fileId;
   }

   /** A new stage restarts the stage clock; the same stage again only updates the reason. */
   public final synchronized void record(String stage, String reason) {
      if (!stage.equals(this.stage)) {
         this.stage = stage;
         this.stageStartedAt = System.currentTimeMillis();
      }
      this.detail = reason == null ? "" : reason;
   }
}
