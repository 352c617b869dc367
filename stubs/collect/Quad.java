/*
 * Stand-in for androidx.arch.core's SafeIterableMap entry under the project's name: one key/value
 * node of LinkedEntryMap's doubly linked list.
 */
package collect;

import java.util.Map;
import java.util.Objects;

public final class Quad implements Map.Entry {
   public final Object key;
   public final Object value;
   public Quad next;
   public Quad previous;

   public Quad(Object key, Object value) {
      this.key = key;
      this.value = value;
   }

   @Override
   public Object getKey() {
      return key;
   }

   @Override
   public Object getValue() {
      return value;
   }

   @Override
   public Object setValue(Object value) {
      throw new UnsupportedOperationException("An entry modification is not supported");
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Quad)) return false;
      Quad entry = (Quad) other;
      // A null value counts as equal to another null value and hashes as 0 here, through Objects;
      // androidx.arch.core's entry calls the value's own equals and hashCode, which throws on a
      // null value.
      return key.equals(entry.key) && Objects.equals(value, entry.value);
   }

   @Override
   public int hashCode() {
      return key.hashCode() ^ Objects.hashCode(value);
   }

   @Override
   public String toString() {
      return key + "=" + value;
   }
}
