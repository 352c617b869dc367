/*
 * Deletes a device session on the server, first closing an optional logger for the given
 * generation. If the request throws an IOException and notify is set, it posts a mode-0
 * DispatchTask under retryGeneration.
 */
package app.session;

import java.io.IOException;

public final class SessionDeleteTask implements Runnable {
	
	public final LinkSession client;
	public final RemoteLogger callback;
	public final long generation;
	public final DeviceAuthorization session;
	public final boolean notify;
	public final long retryGeneration;

	public SessionDeleteTask(LinkSession client, RemoteLogger callback, long generation,
					  DeviceAuthorization session, boolean notify, long retryGeneration) {
		this.client = client;
		this.callback = callback;
		this.generation = generation;
		this.session = session;
		this.notify = notify;
		this.retryGeneration = retryGeneration;
	}

	@Override
	public final void run() {
		DeviceAuthorization request = this.session;
		final LinkSession owner = client;
		RemoteLogger callback = this.callback;
		// SessionTask passes a null callback when it drops a stale session, and in that case no
		// logger is closed.
		if(callback != null) callback.closeWithDeadline(generation, false);
		try { owner.host.sendRequest("DELETE", "session", request.deviceCode, null); }
		catch(IOException ex) {
			// When notify is false the failure is dropped with no follow-up.
			if(notify) owner.postDeferred(retryGeneration, new DispatchTask(owner, 0));
		}
	}
}
