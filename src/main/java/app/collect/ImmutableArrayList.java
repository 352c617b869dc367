/*
 * A list over the first size slots of an array given by the caller, kept without copying; copyInto
 * copies those slots to the start of a target and returns the count, and EMPTY holds no elements.
 */
package app.collect;

import java.util.Objects;

public final class ImmutableArrayList extends CacheEntry {
   public final transient Object[] elements;
   public final transient int size;
   public static final ImmutableArrayList EMPTY = new ImmutableArrayList(new Object[0], 0);

   public ImmutableArrayList(Object[] elements, int size) {
      this.elements = elements;
      this.size = size;
   }

   public int copyInto(Object[] target) {
      Object[] elements = this.elements;
      int size = this.size;
      System.arraycopy(elements, 0, target, 0, size);
      return size;
   }

   public int arrayEnd() {
      return this.size;
   }

   public int arrayStart() {
      return 0;
   }

   public Object[] backingArray() {
      return this.elements;
   }

   public Object get(int index) {
      CacheThreadFactory.checkIndex(index, this.size);
      Object element = this.elements[index];
      // A null slot inside the range fails here with NullPointerException instead of being
      // returned.
      Objects.requireNonNull(element);
      return element;
   }

   public int size() {
      return this.size;
   }
}
