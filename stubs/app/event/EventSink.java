/*
 * Stand-in for the Play-services callback that hands a connection result to its listener, under
 * the name the project's code gives it (Play services is not served by Maven Central).
 */
package app.event;

import app.net.NetError;

public interface EventSink {
	void onEvent(NetError result);
}
