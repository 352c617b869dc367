/*
 * Runnable whose run simply calls ByteArrays.processPending.
 */
package app.input;

import app.decode.ByteArrays;

public final class CallbackRunnable implements Runnable {
	@Override
	public void run() { ByteArrays.processPending(); }
}
