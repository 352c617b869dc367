/*
 * Stand-in for androidx.arch.core's SafeIterableMap iterator-with-additions under the project's
 * name: walks LinkedEntryMap from its head and also reaches nodes added while it walks.
 */
package collect;

import java.util.Iterator;

public final class EntryIterator implements Iterator, CancelCheck {
   public final LinkedEntryMap map;
   public Quad current;
   public boolean beforeStart = true;

   public EntryIterator(LinkedEntryMap map) {
      this.map = map;
   }

   @Override
   public boolean hasNext() {
      return beforeStart ? map.head != null : current != null && current.next != null;
   }

   @Override
   public Object next() {
      if (beforeStart) {
         beforeStart = false;
         current = map.head;
      } else {
         current = current != null ? current.next : null;
      }
      return current;
   }

   @Override
   public void onRemove(Quad node) {
      if (node == current) {
         current = current.previous;
         beforeStart = current == null;
      }
   }
}
