/*
 * Runnable that ends the JVM through System.exit with its stored status code.
 */
package app.client;

public final class ExitTask implements Runnable {
    public final int code;

    public ExitTask(int code) {
        this.code = code;
    }

    @Override
    public final void run() {
        System.exit(this.code);
    }
}
