/*
 * Static helpers and shared volatile slots. seasonOf picks a theme from the month and asks
 * winterStartDay for the November switch day. isReady is driven by state, which
 * PlatformSession.activate sets to 2 under this class's lock. providerFor and release wrap trace
 * begin and end calls around the provider monitor. parseVersion splits a dotted number string.
 */
package app.runtime2;

import app.android.DeviceStatusMonitor;
import app.launcher.ClientBridge;
import app.launcher.ReadbackProfiler;
import app.scene.TaskRunnable;
import app.tiles.TileCollectorFactory;

import com.badlogic.gdx.Gdx;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class SeasonHelper {
   public static volatile int state;
   public static volatile DeviceStatusMonitor provider;
   public static volatile TileCollectorFactory handler;
   public static volatile ReadbackProfiler atlasReadbackProfiler;
   public static String label = "";
   public static volatile TaskRunnable cache;
   public static volatile DeviceStatusMonitor fallback;

   // Picks the seasonal theme from the calendar month, switching to winter on a computed day in November.
   public static String seasonOf(GregorianCalendar calendar) {
      // Calendar field 2 is the zero-based MONTH: 0..7 (January to August) give default, 8..9
      // halloween, 11 winter, and 10 (November) is decided by the day of the month.
      int month = calendar.get(2);
      if (month < 8) {
         return "default";
      }

      String halloween = "halloween";
      if (month < 10) {
         return "halloween";
      }

      if (month > 10) {
         return "winter";
      }

      // Field 5 is DAY_OF_MONTH; November days before winterStartDay stay halloween.
      return calendar.get(5) >= winterStartDay(calendar) ? "winter" : halloween;
   }

   public static boolean isReady() {
      // A nonzero state decides on its own: 2 means ready and any other nonzero value means not
      // ready. Only state 0 falls through to the bridge check, where any Throwable while reading
      // it counts as not ready.
      int current = state;
      if (current != 0) {
         return current == 2;
      }

      ClientBridge bridge;
      try {
         bridge = (ClientBridge) Gdx.app;
      } catch (Throwable e) {
         return false;
      }

      return bridge != null;
   }

   public static DeviceStatusMonitor providerFor(String name) {
      DeviceStatusMonitor current = provider;
      // Returns the monitor only when one is set and beginTrace(name) succeeds; release ends the
      // trace only for a non-null monitor, so begin and end stay paired.
      return current != null && DeviceStatusMonitor.beginTrace(name) ? current : null;
   }

   public static void release(DeviceStatusMonitor monitor) {
      if (monitor != null) {
         DeviceStatusMonitor.endTrace();
      }

   }

   public static BigInteger[] parseVersion(String version) {
      if (version != null && !version.isEmpty()) {
         // Limit -1 keeps empty trailing parts, so "1." produces an empty part that fails the
         // digit check and the method returns null.
         String[] parts = version.split("\\.", -1);
         BigInteger[] numbers = new BigInteger[parts.length];
         boolean nonZero = false;

         for(int index = 0; index < parts.length; ++index) {
            if (!parts[index].matches("[0-9]+")) {
               return null;
            }

            numbers[index] = new BigInteger(parts[index]);
            // BigInteger accepts digit runs of any length without overflow.
            nonZero |= numbers[index].signum() != 0;
         }

         // All-zero input such as "0.0" returns null; "1.02" returns [1, 2].
         return nonZero ? numbers : null;
      } else {
         return null;
      }
   }

   public static DeviceStatusMonitor getProvider() {
      return provider;
   }

   public static int winterStartDay(GregorianCalendar calendar) {
      Calendar firstOfNovember = new GregorianCalendar(calendar.getTimeZone());
      // clear() drops the time fields, so only the year, month and day set below count.
      firstOfNovember.clear();
      // Field 1 is YEAR and month 10 is November, so this is November 1 of the caller's year in
      // the caller's time zone.
      firstOfNovember.set(calendar.get(1), 10, 1);
      // Field 7 is DAY_OF_WEEK (Sunday 1 to Saturday 7), and (9 - dow) % 7 is the number of days
      // to the first Monday, so the result is the third Monday. Example: November 1 on a Thursday
      // (5) gives 15 + 4 = 19.
      return 15 + (9 - firstOfNovember.get(7)) % 7;
   }
}
