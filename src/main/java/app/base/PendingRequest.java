/*
 * Per-attempt state shared across UI, worker and callback threads through volatile fields.
 */
package app.base;

import android.os.CancellationSignal;

public final class PendingRequest {
	public volatile CancellationSignal cancellationSignal;
    public volatile boolean finished;
}
