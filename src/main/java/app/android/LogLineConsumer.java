/*
 * Adapts a Consumer of text lines to DeferredLogStream, which appends each line with a trailing
 * newline.
 */
package app.android;

import java.util.function.Consumer;

public final class LogLineConsumer implements Consumer {
   public final DeferredLogStream logger;

   public LogLineConsumer(DeferredLogStream logger) {
      this.logger = logger;
   }

   @Override
   public void accept(Object line) {
      DeferredLogStream logger = this.logger;
      // Anything other than a String throws ClassCastException here.
      String text = (String)line;
      logger.appendLine(text);
   }
}
