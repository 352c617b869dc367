/*
 * Immutable record tying a LogClient to a start time, an end time and a ProbeKey, compared, hashed
 * and printed through its components() array.
 */
package app.android;

import account.LogClient;
import app.base.DeviceKeyUtil;

import java.util.Arrays;

public final class SegmentRecord extends DeviceKeyUtil {
   public final LogClient telemetry;
   public final long startNanos;
   public final long endNanos;
   public final ProbeKey precision;

   public SegmentRecord(LogClient telemetry, long startNanos, long endNanos, ProbeKey precision) {
      this.telemetry = telemetry;
      this.startNanos = startNanos;
      this.endNanos = endNanos;
      this.precision = precision;
   }

   public Object[] components() {
      return new Object[]{this.telemetry, this.startNanos, this.endNanos, this.precision};
   }

   @Override
   public boolean equals(Object other) {
      // Each part uses its own equality: the client through its equals, the times by value, and
      // the probe through ProbeKey's component-wise check.
      return other != null && SegmentRecord.class == other.getClass() && Arrays.equals(this.components(), ((SegmentRecord)other).components());
   }

   @Override
   public int hashCode() {
      // Stays in step with equals because both read the same components() array, so equal records
      // always hash alike.
      return 31 * Arrays.hashCode(this.components()) + SegmentRecord.class.hashCode();
   }

   @Override
   public String toString() {
      Object[] values = this.components();
      // Labels a to d line up by index with client, start, end and probe, so adding a field means
      // extending both this string and components().
      String[] names = "a;b;c;d".length() == 0 ? new String[0] : "a;b;c;d".split(";");
      StringBuilder builder = new StringBuilder();
      builder.append(SegmentRecord.class.getSimpleName());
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
