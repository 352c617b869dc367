/*
 * Runs each command by posting it to the handler; a null command throws NullPointerException, and
 * a refused post throws RejectedExecutionException.
 */
package app.compat;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
	// Every kind posts to the handler the same way.
	public final int kind;
	public final Handler handler;

	public HandlerExecutor(Handler handler, int kind) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void execute(Runnable command) {
		Objects.requireNonNull(command);
		// Handler.post returns false when the handler's looper is exiting.
		if (!handler.post(command))
			throw new RejectedExecutionException(handler + " is shutting down");
	}
}
