/*
 * Per-request flags shared by the UI, network and callback threads; both fields are volatile, so
 * each thread reads the latest write.
 */
package app.passkey;

import android.os.CancellationSignal;

public final class RequestState {
    public volatile boolean cancelled;
    public volatile CancellationSignal cancellationSignal;
}
