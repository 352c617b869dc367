/*
 * Carries the cancellation signal, executor and callback of one sign-in request, plus a context
 * that is a SignInContext or the provider implementation, depending on the constructor. As a
 * Callback, invoke takes the returned pending intent holder, returns early if the flow is
 * canceled, and otherwise starts HiddenActivity carrying the BEGIN_SIGN_IN flow extra and the
 * pending intent. A start failure is handed to the executor as a kind 8 CallbackDispatcher. As a
 * failure listener, onFailure passes all stored values and the exception to a provider helper.
 */
package credentials.playservices.tasks;

import app.callbacks.Callback;
import app.intent.IntentExtras;
import app.intent.PendingIntentHolder;
import app.result.VoidResult;
import app.signin.SignInContext;
import app.tasks2.OnFailureListener;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity;

import auth.CredentialCallback;

import java.util.concurrent.Executor;

/**
 * Launches the hidden sign-in activity with the returned pending intent,
 * or forwards a failure to the credential provider.
 *
 * <p>If the activity cannot be started and the flow was not canceled,
 * the callback receives a selector launch error.</p>
 */
public final class SignInLauncher implements OnFailureListener, Callback {
	public final CancellationSignal signal;
	/**
	 * Must be the provider implementation when onFailure runs and a SignInContext when invoke
	 * runs; the other pairing throws ClassCastException.
	 */
	public final Object context;
	public final Executor executor;
	public final CredentialCallback callback;

	public SignInLauncher(CancellationSignal signal, SignInContext context, Executor executor, CredentialCallback callback) {
		this.signal = signal;
		this.context = context;
		this.executor = executor;
		this.callback = callback;
	}

	public SignInLauncher(CredentialProviderPlayServicesImpl impl, CancellationSignal signal, Executor executor, CredentialCallback callback) {
		this.context = impl;
		this.signal = signal;
		this.executor = executor;
		this.callback = callback;
	}

	@Override
	public void onFailure(Exception e) {
		CredentialProviderPlayServicesImpl.$r8$lambda$KPnyPsbzUo0kEQwputkdgA68I1Y((CredentialProviderPlayServicesImpl)this.context, this.signal, this.executor, this.callback, e);
	}

	@Override
	public Object invoke(Object p1) {
		PendingIntentHolder result = (PendingIntentHolder)p1;
		CredentialProviderPlayServicesImpl.Companion.getClass();
		if (CancellationChecks.isCancelled(signal))
			return VoidResult.INSTANCE;
		SignInContext ctx = (SignInContext)context;
		Intent intent = new Intent(ctx.activity, HiddenActivity.class);
		IntentExtras.addFlowExtra(ctx.extras, intent, "BEGIN_SIGN_IN");
		intent.putExtra("EXTRA_FLOW_PENDING_INTENT", result.pendingIntent);
		try {
			ctx.activity.startActivity(intent);
		} catch (Exception ex) {
			CredentialProviderPlayServicesImpl.Companion.getClass();
			// The signal is checked again because it may have been canceled while the start was
			// attempted; a canceled flow then gets no error.
			if (!CancellationChecks.isCancelled(signal)) {
				CallbackDispatcher sub = new CallbackDispatcher(callback, 8);
				executor.execute(sub);
			}
		}
		return VoidResult.INSTANCE;
	}
}
