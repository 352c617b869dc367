/*
 * Holds log bytes in memory, up to 2 MiB, until drainTo supplies a real stream; after that each
 * write goes straight to the buffered sink. Every method is synchronized on the stream, so writers
 * and the drain never interleave.
 */
package app.android;

import app.launcher.FlushTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class DeferredLogStream extends OutputStream {
   public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536);
   public BufferedOutputStream sink;
   public boolean flushScheduled;
   /**
    * Counts bytes discarded while there was no sink; drainTo reports it, and nothing resets it.
    */
   public long droppedBytes;

   @Override
   public synchronized void write(int value) throws IOException {
      BufferedOutputStream out = this.sink;
      if (out != null) {
         out.write(value);
      } else if (this.buffer.size() < 2097152) {
         this.buffer.write(value);
      } else {
         ++this.droppedBytes;
      }
   }

   @Override
   public synchronized void write(byte[] data, int offset, int length) throws IOException {
      BufferedOutputStream out = this.sink;
      if (out != null) {
         out.write(data, offset, length);
      } else {
         // Keeps only what fits under the cap: with 2097100 bytes held and 100 offered, 52 are
         // stored and 48 added to droppedBytes.
         int toStore = Math.min(Math.max(2097152 - this.buffer.size(), 0), length);
         if (toStore > 0) {
            this.buffer.write(data, offset, toStore);
         }

         this.droppedBytes += (long)(length - toStore);
      }
   }

   @Override
   public synchronized void flush() throws IOException {
   }

   public synchronized void drainTo(OutputStream out) throws IOException {
      if (this.sink != null) {
         // Once a sink exists, a later drain only closes the stream it was given and leaves the
         // current sink in place.
         out.close();
      } else {
         BufferedOutputStream flusher = new BufferedOutputStream(out, 262144);
         this.buffer.writeTo(flusher);
         if (this.droppedBytes > 0L) {
            flusher.write(("\n[AndroidLauncher] deferred log overflow; dropped=" + this.droppedBytes + " bytes\n").getBytes(StandardCharsets.UTF_8));
         }

         flusher.flush();
         this.buffer.reset();
         this.sink = flusher;
         if (!this.flushScheduled) {
            this.flushScheduled = true;
            Thread worker = new Thread(new FlushTask(2, this), "Obmedex-Android-LogFlush");
            worker.setDaemon(true);
            worker.start();
         }

      }
   }

   public synchronized void appendLine(String line) {
      byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);

      try {
         this.write(bytes, 0, bytes.length);
         BufferedOutputStream out = this.sink;
         if (out != null && line.startsWith("[AndroidBattery] ")) {
            out.flush();
         }
      } catch (IOException ignored) {
      }
   }
}
