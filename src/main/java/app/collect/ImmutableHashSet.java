/*
 * An immutable set built on two arrays: elements keeps the members in order for copying, iteration
 * and asList, and hashTable is an open-addressed lookup table read only by contains. hashCode
 * returns the value handed to the constructor rather than one computed from the members.
 */
package app.collect;

import java.util.Iterator;

public final class ImmutableHashSet extends LayoutTables {
   public static final Object[] EMPTY_ARRAY = new Object[0];
   public static final ImmutableHashSet EMPTY = new ImmutableHashSet(0, 0, 0, EMPTY_ARRAY, EMPTY_ARRAY);
   public final transient Object[] elements;
   public final transient Object[] hashTable;
   public final transient int hashCode;
   /**
    * Probe indexes are ANDed with mask, so it must be below hashTable.length; contains also needs
    * at least one null slot in the table, because only a null slot ends a search for a missing
    * element.
    */
   public final transient int mask;
   public final transient int size;

   public ImmutableHashSet(int hashCode, int mask, int size, Object[] elements, Object[] hashTable) {
      this.elements = elements;
      this.hashCode = hashCode;
      this.hashTable = hashTable;
      this.mask = mask;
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

   public boolean contains(Object element) {
      // Null elements and the empty table answer false without hashing.
      if (element != null && this.hashTable.length != 0) {
         // Scrambles the element's hash by multiplying, rotating left 15 bits and multiplying
         // again, keeping the low 32 bits; masked, the result is the first slot probed.
         long mixed = -862048943L * (long)element.hashCode();
         long spread = 461845907L * (long)Integer.rotateLeft((int)mixed, 15);

         // open addressing with linear probing; an empty slot ends the search
         for (int index = (int)spread; ; index++) {
            index &= this.mask;
            Object candidate = this.hashTable[index];
            if (candidate == null) {
               return false;
            }

            if (candidate.equals(element)) {
               return true;
            }
         }
      }

      return false;
   }

   public ImmutableListIterator elementIterator() {
      return this.listView().listIterator(0);
   }

   public Object[] backingArray() {
      return this.elements;
   }

   public CacheEntry asList() {
      return CacheEntry.fromArray(this.elements, this.size);
   }

   @Override
   public int hashCode() {
      return this.hashCode;
   }

   public Iterator iterator() {
      return this.listView().listIterator(0);
   }

   public int size() {
      return this.size;
   }
}
