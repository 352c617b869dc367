/*
 * Immutable timing sample of an int id and five nanosecond values, with value equality, hashing
 * and text built from one components() array.
 */
package app.android;

import app.base.DeviceKeyUtil;

import java.util.Arrays;

public final class TimingSample extends DeviceKeyUtil {
   public final int frames;
   public final long admissionNanos;
   public final long terrainQueueNanos;
   public final long shadowNanos;
   public final long waterNanos;
   public final long appFboNanos;

   public TimingSample(int frames, long admissionNanos, long terrainQueueNanos, long shadowNanos, long waterNanos, long appFboNanos) {
      this.frames = frames;
      this.admissionNanos = admissionNanos;
      this.terrainQueueNanos = terrainQueueNanos;
      this.shadowNanos = shadowNanos;
      this.waterNanos = waterNanos;
      this.appFboNanos = appFboNanos;
   }

   public Object[] components() {
      // This order fixes both equality and the printed labels: a is frames, b admissionNanos, c terrainQueueNanos,
      // d shadowNanos, e waterNanos, f appFboNanos.
      return new Object[]{this.frames, this.admissionNanos, this.terrainQueueNanos, this.shadowNanos, this.waterNanos, this.appFboNanos};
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
