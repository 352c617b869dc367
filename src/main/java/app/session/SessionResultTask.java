/*
 * Applies a session lookup result. Mode 0 marks the client authorized, caches the session and sets
 * state 2, but only when the session is non-null. Other modes pass the session to signIn.
 */
package app.session;

public final class SessionResultTask implements Runnable {
	public final int mode;
	
	public final LinkSession client;
	public final DeviceAuthorization session;
	public SessionResultTask(LinkSession client, DeviceAuthorization session, int mode) {
		this.mode = mode;
		this.client = client;
		this.session = session;
	}
	@Override
	public final void run() {
		switch(mode) {
			case 0:
				LinkSession client = this.client;
				DeviceAuthorization session = this.session;
				client.idle = false;
				// A null session, which SessionTask posts when nothing was restored, leaves the
				// authorization unchanged and only clears idle.
				if(session != null) {
					client.authorized = true;
					client.cachedSession = session;
					client.state = 2;
				} return;
			default:
			client = this.client;
			session = this.session;
			client.idle = false;
			client.signIn(session);
		}
	}
}
