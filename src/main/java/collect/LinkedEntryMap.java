/*
 * Keeps key/value nodes in a doubly linked list with head and tail, and finds them by a linear key
 * scan. Every iterator it hands out is registered in a weak map so that removals can be reported
 * to it, and an iterator nobody still holds drops out of that map. Equality, hashing and the
 * string form all walk the entries through those iterators.
 */
package collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable {

   public Quad head;
   public Quad tail;
   /**
    * Iterators are the keys here, so one that is no longer referenced elsewhere can be collected.
    * The Boolean values carry no meaning.
    */
   public final WeakHashMap iterators = new WeakHashMap();
   public int size = 0;

   /**
    * Scans from head and calls key.equals on each node's key. The first match wins, and null is
    * returned when no node matches.
    */
   public Quad findNode(Object key) {
      for(Quad node = this.head; node != null; node = node.next) {
         if(node.key.equals(key)) {
            return node;
         }
      }

      return null;
   }

   public Object remove(Object key) {
      Quad node = this.findNode(key);
      if(node == null) return null;

      --this.size;

      // Notify live iterators of the removal
      WeakHashMap itMap = this.iterators;
      // Iterators are told before the node is unlinked, so onRemove still sees its next and
      // previous links.
      if(!itMap.isEmpty()) {
         for(Iterator it = itMap.keySet().iterator(); it.hasNext(); ((CancelCheck)it.next()).onRemove(node)) {
            ;
         }
      }

      Quad prev = node.previous;
      if(prev != null) {
         prev.next = node.next;
      } else {
         this.head = node.next;
      }

      Quad next = node.next;
      if(next != null) {
         next.previous = prev;
      } else {
         this.tail = prev;
      }

      // Clearing both links detaches the removed node from the list completely.
      node.next = null;
      node.previous = null;
      return node.value;
   }

   @Override
   public final boolean equals(Object other) {
      if(other == this) {
         return true;
      } else if(!(other instanceof LinkedEntryMap)) {
         return false;
      } else {
         LinkedEntryMap map = (LinkedEntryMap)other;
         // Sizes are compared first, then entries are matched pairwise in list order. The same
         // entries in a different order therefore make the maps unequal.
         if(this.size != map.size) {
            return false;
         } else {
            Iterator a = this.iterator();
            Iterator b = map.iterator();

            while(a.hasNext() && b.hasNext()) {
               Map.Entry ea = (Map.Entry)a.next();
               Object eb = b.next();
               if(ea == null && eb != null || ea != null && !ea.equals(eb)) {
                  return false;
               }
            }

            return !a.hasNext() && !b.hasNext();
         }
      }
   }

   @Override
   public final int hashCode() {
      int hash = 0;

      // The hash is a sum of entry hashes, so it does not depend on order.
      for(Iterator it = this.iterator(); it.hasNext(); hash += ((Map.Entry)it.next()).hashCode()) {
         ;
      }

      return hash;
   }

   @Override
   public final Iterator iterator() {
      // Each call registers a new iterator, so toString, equals and hashCode each add one as well.
      SpriteRegistry it = new SpriteRegistry(this.head, this.tail, 0);
      this.iterators.put(it, Boolean.FALSE);
      return it;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder("[");
      Iterator it = this.iterator();

      while(it.hasNext()) {
         sb.append(((Map.Entry)it.next()).toString());
         if(it.hasNext()) {
            sb.append(", ");
         }
      }

      return sb.append("]").toString();
   }
}
