/*
 * Stand-in for androidx.arch.core's SafeIterableMap ascending iterator under the name
 * LinkedEntryMap gives it: walks from start to expectedEnd and stays valid when a node is removed
 * while it walks (kind 0 is the ascending walk, the only one LinkedEntryMap makes).
 */
package collect;

import java.util.Iterator;

public final class SpriteRegistry implements Iterator, CancelCheck {
   public Quad next;
   public Quad expectedEnd;
   public final int kind;

   public SpriteRegistry(Quad start, Quad expectedEnd, int kind) {
      this.next = start;
      this.expectedEnd = expectedEnd;
      this.kind = kind;
   }

   @Override
   public boolean hasNext() {
      return next != null;
   }

   @Override
   public Object next() {
      Quad result = next;
      next = following();
      return result;
   }

   private Quad following() {
      return next == expectedEnd || expectedEnd == null ? null : next.next;
   }

   @Override
   public void onRemove(Quad node) {
      if (expectedEnd == node && node == next) {
         next = null;
         expectedEnd = null;
      }
      if (expectedEnd == node) expectedEnd = expectedEnd.previous;
      if (next == node) next = following();
   }
}
