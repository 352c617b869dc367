/*
 * Wraps a byte array so hash-based collections compare keys by content. The array is held as
 * given, so changing its bytes later changes the key's hash.
 */
package app.render2;

import java.util.Arrays;

public final class ByteKey {
   public final byte[] bytes;

   public ByteKey(byte[] bytes) {
      this.bytes = bytes;
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof ByteKey && Arrays.equals(this.bytes, ((ByteKey)other).bytes);
   }

   @Override
   public final int hashCode() {
      return Arrays.hashCode(this.bytes);
   }
}
