/*
 * A node of a circular doubly linked list. An empty list is a head linked to itself on both sides;
 * unlink takes a node out and joins its neighbours.
 */
package app.loader;

public class ListHead {
   public ListHead next;
   public ListHead prev;

   /** Does nothing for a node that is in no list. */
   public final void unlink() {
      if (this.prev != null) {
         this.prev.next = this.next;
         this.next.prev = this.prev;
         this.next = null;
         this.prev = null;
      }
   }
}
