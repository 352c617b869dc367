/*
 * Serves two roles that depend on what data holds. With an int[] colour table it carries the
 * detail level and render flags, and get reads from that table. With an IndexCollector, reset and
 * next walk its keys array and skip zero slots, with position -1 standing for a zero key the
 * collector reports separately.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import com.badlogic.gdx.utils.GdxRuntimeException;
import java.util.NoSuchElementException;
import app.loop.TextureRaster;
import util.IndexCollector;

public final class IntMapCursor {
   public int index;
   public final Object data;
   public boolean hasNext;
   public boolean nested;

   public IntMapCursor(boolean nested) {
      this.index = GameClient.getDetailLevel();
      // hasNext is true only for a non-nested state when renderOption is positive.
      this.hasNext = !nested && GameClient.renderOption > 0;
      this.nested = nested;
      this.data = TextureRaster.colorTable;
   }

   public IntMapCursor(IndexCollector data) {
      this.nested = true;
      this.data = data;
      this.reset();
   }

   public IntMapCursor(int index, String data, boolean hasNext, boolean nested) {
      this.index = index;
      this.data = data;
      this.hasNext = hasNext;
      this.nested = nested;
   }

   /**
    * Returns the key at the current position before moving on. Example: for keys [0,7,0,9], reset
    * lands on index 1, the first next returns 7 and moves to 3, and the second returns 9 and
    * clears hasNext.
    */
   public int next() {
      if (!this.hasNext) {
         throw new NoSuchElementException();
      }
      if (!this.nested) {
         throw new GdxRuntimeException("#iterator() cannot be used nested.");
      }
      int current = this.index;
      IndexCollector collector = (IndexCollector)this.data;
      // Position -1 stands for the zero key, so it is returned before any slot is read.
      int key = current == -1 ? 0 : collector.keys[current];
      int[] keys = collector.keys;
      int length = keys.length;
      int index;
      // advance to the next non-zero key
      do {
         index = this.index + 1;
         this.index = index;
         if (index >= length) {
            this.hasNext = false;
            return key;
         }
      } while (keys[index] == 0);
      this.hasNext = true;
      return key;
   }

   public void reset() {
      this.index = -1;
      IndexCollector collector = (IndexCollector)this.data;
      // When the collector contains zero, the walk stays at -1 so that next returns 0 first.
      if (!collector.containsZero) {
         int[] keys = collector.keys;
         int length = keys.length;
         int index;
         do {
            index = this.index + 1;
            this.index = index;
            if (index >= length) {
               this.hasNext = false;
               return;
            }
         } while (keys[index] == 0);
         this.hasNext = true;
         return;
      }
      this.hasNext = true;
   }

   /**
    * The index is masked to 16 bits, so 70000 reads slot 4464.
    */
   public int get(int index) {
      int[] backing = (int[])this.data;
      if (backing == null) {
         return 0;
      } else {
         return backing[index & '\uffff'];
      }
   }
}
