/*
 * Serves two roles that depend on what data holds. With an int[] colour table it carries the
 * detail level and render flags, and get reads from that table. With an IntSet (libGDX), reset and
 * next walk its keys with the set's own iterator.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.journal.GameClient;
import com.badlogic.gdx.utils.GdxRuntimeException;
import java.util.NoSuchElementException;
import app.loop.TextureRaster;
import com.badlogic.gdx.utils.IntSet;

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

   public IntMapCursor(IntSet data) {
      this.nested = true;
      this.data = new IntSet.IntSetIterator(data);
      this.reset();
   }

   public IntMapCursor(int index, String data, boolean hasNext, boolean nested) {
      this.index = index;
      this.data = data;
      this.hasNext = hasNext;
      this.nested = nested;
   }

   /** Returns the next key of the set; hasNext follows the set's iterator. */
   public int next() {
      if (!this.hasNext) {
         throw new NoSuchElementException();
      }
      if (!this.nested) {
         throw new GdxRuntimeException("#iterator() cannot be used nested.");
      }
      IntSet.IntSetIterator keys = (IntSet.IntSetIterator)this.data;
      int key = keys.next();
      this.hasNext = keys.hasNext;
      return key;
   }

   public void reset() {
      IntSet.IntSetIterator keys = (IntSet.IntSetIterator)this.data;
      keys.reset();
      this.hasNext = keys.hasNext;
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
