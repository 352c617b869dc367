/*
 * Downloads one asset through CacheNetwork.fetch and checks the bytes before handing the
 * DownloadResult back. Archive fetches never remember missing files and pass along the resumable
 * download when there is one. Other fetches remember 404s and do not resume. A downloaded body
 * that fails the verifier is turned into a retry result.
 */
package app.cache;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class FetchTask implements Callable {
   public final LegacyCache source;
   public final boolean fromArchive;
   public final ResumableDownload archive;
   public final String path;
   public final String baseUrl;
   public final CacheEntry2 verifier;

   public FetchTask(LegacyCache source, boolean fromArchive, ResumableDownload archive, String path, String baseUrl, CacheEntry2 verifier) {
      this.source = source;
      this.fromArchive = fromArchive;
      this.archive = archive;
      this.path = path;
      this.baseUrl = baseUrl;
      this.verifier = verifier;
   }

   @Override
   public final Object call() {
      LegacyCache source = this.source;
      boolean fromArchive = this.fromArchive;
      ResumableDownload archive = this.archive;
      String path = this.path;
      String baseUrl = this.baseUrl;
      DownloadResult result;
      byte[] bytes;
      if(fromArchive) {
         if(archive == null) {
            source.fetcher.getClass();
            result = CacheNetwork.fetch(path, baseUrl, false, (ResumableDownload)null);
         } else {
            source.fetcher.getClass();
            result = CacheNetwork.fetch(path, baseUrl, false, archive);
         }
      } else {
         source.fetcher.getClass();
         result = CacheNetwork.fetch(path, baseUrl, true, (ResumableDownload)null);
      }

      if(result.code == 1) {
         bytes = result.bytes;
         // A hash mismatch resets any resumable archive and becomes code 3 with a 1000 ms backoff,
         // keeping the original result's count.
         if(!this.verifier.matchesEncoded(bytes)) {
            if(archive != null) {
               archive.reset();
            }

            IOException mismatch = new IOException("ObmedexFUP asset hash mismatch");
            int status = result.count;
            result = new DownloadResult(3, (byte[])null, status, mismatch, 1000L);
         }
      }

      return result;
   }
}
