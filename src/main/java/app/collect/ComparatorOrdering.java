/*
 * Comparator base whose default reverse2 wraps the ordering in ReverseOrdering.
 */
package app.collect;

import java.util.Comparator;

public abstract class ComparatorOrdering implements Comparator {
   public ComparatorOrdering reverse2() {
      return new ReverseOrdering(this);
   }
}
