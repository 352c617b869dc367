/*
 * Static wrappers that pass fixed arguments to PowerManager and ActivityManager queries and return
 * the results unchanged.
 */
package app.android;

import android.app.ActivityManager;
import android.os.PowerManager;

import java.util.List;

/** Static wrappers for newer PowerManager and ActivityManager calls. */
public abstract class SystemStats {
	/** Thermal headroom forecast zero seconds ahead. */
	public static float thermalHeadroom(PowerManager power) {
		return power.getThermalHeadroom(0);
	}

	/** Up to three recent exit records of the package, for any pid. */
	public static List historicalExitReasons(ActivityManager activityManager, String packageName) {
		return activityManager.getHistoricalProcessExitReasons(packageName, 0, 3);
	}
}
