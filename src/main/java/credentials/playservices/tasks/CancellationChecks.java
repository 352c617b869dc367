package credentials.playservices.tasks;

import android.os.CancellationSignal;
import android.util.Log;

/**
 * Checks whether a flow's cancellation signal has been canceled.
 *
 * <p>A missing signal is logged and counts as not canceled.</p>
 */
public final class CancellationChecks {
	/**
	 * Returns true only for a non-null, canceled signal; a null signal is logged and gives false.
	 */
	public static boolean isCancelled(final CancellationSignal signal) {
		if (signal != null) {
			boolean cancelled = signal.isCanceled();
			if (cancelled) {
				Log.i("PlayServicesImpl", "the flow has been canceled");
				return true;
			}
		} else {
			Log.i("PlayServicesImpl", "No cancellationSignal found");
		}
		return false;
	}
}
