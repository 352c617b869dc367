/*
 * Immutable timing sample of an int id and five nanosecond values, with value equality, hashing
 * and text built from one components() array.
 */
package app.android;

import app.base.Utils;

import java.util.Arrays;

public final class TimingSample extends Utils.DeviceKeyUtil {
   public final int id;
   public final long startNanos;
   public final long endNanos;
   public final long gapNanos;
   public final long cpuNanos;
   public final long wallNanos;

   public TimingSample(int id, long startNanos, long endNanos, long gapNanos, long cpuNanos, long wallNanos) {
      this.id = id;
      this.startNanos = startNanos;
      this.endNanos = endNanos;
      this.gapNanos = gapNanos;
      this.cpuNanos = cpuNanos;
      this.wallNanos = wallNanos;
   }

   public Object[] components() {
      // This order fixes both equality and the printed labels: a is id, b startNanos, c endNanos,
      // d gapNanos, e cpuNanos, f wallNanos.
      return new Object[]{this.id, this.startNanos, this.endNanos, this.gapNanos, this.cpuNanos, this.wallNanos};
   }

   @Override
   public boolean equals(Object other) {
      // Two samples are equal only when the id and all five longs match, since the boxed values
      // are compared with equals.
      return other != null && TimingSample.class == other.getClass() && Arrays.equals(this.components(), ((TimingSample)other).components());
   }

   @Override
   public int hashCode() {
      return 31 * Arrays.hashCode(this.components()) + TimingSample.class.hashCode();
   }

   @Override
   public String toString() {
      Object[] values = this.components();
      // The loop runs over the name count, not the value count, so six names print exactly six
      // values.
      String[] names = "a;b;c;d;e;f".length() == 0 ? new String[0] : "a;b;c;d;e;f".split(";");
      StringBuilder builder = new StringBuilder();
      builder.append(TimingSample.class.getSimpleName());
      builder.append("[");

      for(int index = 0; index < names.length; ++index) {
         builder.append(names[index]);
         builder.append("=");
         builder.append(values[index]);
         if (index != names.length - 1) {
            builder.append(", ");
         }
      }

      builder.append("]");
      return builder.toString();
   }
}
