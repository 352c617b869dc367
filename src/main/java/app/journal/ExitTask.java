/*
 * Runnable that ends the JVM with its stored status code.
 */
package app.journal;

public final class ExitTask implements Runnable {
	public final int code;

	public ExitTask(int code) {
		this.code = code;
	}

	@Override
	public void run() {
		System.exit(code);
	}
}
