/*
 * Singleton ordering that compares values by their own compareTo; reversing it yields the
 * ReverseNaturalOrdering singleton.
 */
package app.collect;

import java.io.Serializable;

public final class NaturalOrdering extends ComparatorOrdering implements Serializable {
   public static final NaturalOrdering INSTANCE = new NaturalOrdering();

   @Override
   public ComparatorOrdering reverse2() {
      return ReverseNaturalOrdering.INSTANCE;
   }

   /**
    * The casts with getClass throw ClassCastException for a non-Comparable and
    * NullPointerException for null on either side before compareTo runs.
    */
   public int compare(Object left, Object right) {
      ((Comparable)left).getClass();
      ((Comparable)right).getClass();
      return ((Comparable)left).compareTo(right);
   }

   @Override
   public String toString() {
      return "Ordering.natural()";
   }
}
