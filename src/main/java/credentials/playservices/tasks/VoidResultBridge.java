/*
 * Adapts a Callback receiving a Void value into a call to a static provider helper, passing the
 * stored cancellation signal, executor and callback with the value and returning the helper's
 * result.
 */
package credentials.playservices.tasks;

import app.callbacks.Callback;

import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import java.util.concurrent.Executor;

/**
 * Forwards a void result to the credential provider together with the
 * cancellation signal, executor and callback.
 */
public final class VoidResultBridge implements Callback {
	public final CancellationSignal signal;
	public final Executor executor;
	public final CredentialManagerCallback callback;

	public VoidResultBridge(CancellationSignal signal, Executor executor, CredentialManagerCallback callback) {
		this.signal = signal;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public final Object invoke(Object p1) {
		CredentialManagerCallback cb = this.callback;
		// Void has no instances, so only null passes this cast; any other value throws
		// ClassCastException.
		Void unused = (Void)p1;
		return CredentialProviderPlayServicesImpl.$r8$lambda$CkXA6uyZF5r3Uy4uE_kF2MrG3TY(this.signal, this.executor, cb, unused);
	}
}
