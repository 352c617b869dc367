/*
 * Runs a single action picked by kind against the stored callback. Kinds 0 to 6 each hand the
 * callback to a different static helper on the provider implementation. Kind 7 reports a
 * missing-data failure, and every other kind, including negative ones, reports a selector launch
 * failure. SignInLauncher builds one with kind 8 and submits it to its executor when starting the
 * sign-in activity throws.
 */
package credentials.playservices.tasks;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import auth.CredentialCallback;

import credentials.playservices.model.FailureResult;

import handlers.CredentialResultHandler;

/**
 * Runs one of the credential provider's callback actions, selected by kind.
 *
 * <p>Kinds 7 and above report an error to the callback.</p>
 */
public final class CallbackDispatcher implements Runnable {
	public final int kind;
	public final CredentialCallback target;

	public CallbackDispatcher(CredentialCallback callback, int kind) {
		this.kind = kind;
		this.target = callback;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0:
				CredentialProviderPlayServicesImpl.$r8$lambda$hCjUIdJpkFZZ_R4jPEVDfW9xTXk(this.target);
				return;
			case 1:
				CredentialProviderPlayServicesImpl.$r8$lambda$v5kLi_w59Ybz8Cu6DmJc3hm3YW4(this.target);
				return;
			case 2:
				CredentialProviderPlayServicesImpl.$r8$lambda$ZmeORH0b9a1FJ17DY04w0WU6DDE(this.target);
				return;
			case 3:
				CredentialProviderPlayServicesImpl.$r8$lambda$27hAKj8hhFiHQnNA1lTKsiG_Oxw(this.target);
				return;
			case 4:
				CredentialProviderPlayServicesImpl.$r8$lambda$e26_TJ45BetGQtJZIcAQ5s9rm3c(this.target);
				return;
			case 5:
				CredentialProviderPlayServicesImpl.$r8$lambda$v2_cK85gsZZQw32xnN1qU13GbKQ(this.target);
				return;
			case 6:
				CredentialProviderPlayServicesImpl.$r8$lambda$eKxW_gs1lUPICybr1syVFaQsVp0(this.target);
				return;
			case 7:
				CredentialCallback cb = this.target;
				// Both failure branches cast the callback to CredentialResultHandler, so a
				// callback of any other type throws ClassCastException here instead of receiving
				// the error.
				FailureResult e = new FailureResult("No provider data returned.", 2);
				((CredentialResultHandler) cb).onError(e);
				return;
			default:
				CredentialCallback cb2 = this.target;
				FailureResult e2 = new FailureResult("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 2);
				((CredentialResultHandler) cb2).onError(e2);
				return;
		}
	}
}
