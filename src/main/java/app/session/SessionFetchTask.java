/*
 * Makes a blocking server call for a device session and posts the outcome back through
 * postDeferred under the captured generation. Mode 0 reads the session again and passes the parsed
 * account to a mode-1 SessionResultTask, which signs in. Other modes list the accounts and pass
 * them to TaskDispatcher. An IOException becomes a ConnectionErrorTask in mode 2 or 3.
 */
package app.session;

import auth.AccountClient;
import credentials.playservices.tasks.TaskDispatcher;

import java.io.IOException;
import java.util.List;

public final class SessionFetchTask implements Runnable {
	public final int mode;
	
	public final LinkSession client;
	public final DeviceAuthorization session;
	public final long generation;

	public SessionFetchTask(LinkSession client, DeviceAuthorization session, long generation, int mode) {
		this.mode = mode;
		this.client = client;
		this.session = session;
		this.generation = generation;
	}

	@Override
	public final void run() {
		switch(mode) {
			case 0:
			DeviceAuthorization request = this.session;
			long generation = this.generation;
			LinkSession owner = client;
			try {
				// The response is parsed against the same device code that was sent in the
				// request.
				owner.postDeferred(generation, new SessionResultTask(owner, AccountClient.parseAccount(
					owner.host.sendRequest("GET", "session", request.deviceCode, null), request.deviceCode), 1));
			} catch(IOException ex) { owner.postDeferred(generation, new ConnectionErrorTask(owner, ex, 2)); }
			break;
		default:
			request = this.session;
			generation = this.generation;
			owner = client;
			try {
				// If listAccounts throws, the error goes to ConnectionErrorTask mode 3, which also
				// clears the loading flags.
				List<AccountInfo> loaded = owner.host.listAccounts(request);
				owner.postDeferred(generation, new TaskDispatcher(owner, loaded, 10));
			} catch(IOException ex) {
				owner.postDeferred(generation, new ConnectionErrorTask(owner, ex, 3));
			}
		}
	}
}
