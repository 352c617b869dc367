/*
 * Singleton that orders Comparable values from largest to smallest and reverses back to
 * NaturalOrdering.
 */
package app.collect;

import java.io.Serializable;

public final class ReverseNaturalOrdering extends ComparatorOrdering implements Serializable {
   public static final ReverseNaturalOrdering INSTANCE = new ReverseNaturalOrdering();

   @Override
   public ComparatorOrdering reverse2() {
      return NaturalOrdering.INSTANCE;
   }

   public int compare(Object left, Object right) {
      ((Comparable)left).getClass();
      // Only the left value is checked for null and type up front; the same reference on both
      // sides returns 0 without calling compareTo, otherwise the arguments are swapped.
      if (left == right) {
         return 0;
      } else {
         return ((Comparable)right).compareTo(left);
      }
   }

   @Override
   public String toString() {
      return "Ordering.natural().reverse()";
   }
}
