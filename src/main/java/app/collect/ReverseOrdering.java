/*
 * Wraps another ordering and flips it by swapping the arguments to its compare; reversing again
 * hands back the wrapped ordering itself rather than a new wrapper.
 */
package app.collect;

import java.io.Serializable;

public final class ReverseOrdering extends ComparatorOrdering implements Serializable {
   public final ComparatorOrdering forwardOrder;

   public ReverseOrdering(ComparatorOrdering forwardOrder) {
      this.forwardOrder = forwardOrder;
   }

   @Override
   public ComparatorOrdering reverse2() {
      return this.forwardOrder;
   }

   public int compare(Object left, Object right) {
      return this.forwardOrder.compare(right, left);
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (other instanceof ReverseOrdering) {
         ReverseOrdering that = (ReverseOrdering)other;
         return this.forwardOrder.equals(that.forwardOrder);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Negating the wrapped hash keeps hashCode consistent with equals, which compares only the
      // wrapped orderings.
      return -this.forwardOrder.hashCode();
   }

   @Override
   public String toString() {
      // The wrapped ordering's text with ".reverse()" appended, e.g. "X" becomes "X.reverse()".
      return this.forwardOrder.toString().concat(".reverse()");
   }
}
