/*
 * Adapts an IoSupplier to Supplier by rethrowing its IOException wrapped in an unchecked
 * CompletionException.
 */
package app.responsive;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class SidecarSupplier implements Supplier {

	public final IoSupplier future;

	public SidecarSupplier(IoSupplier future) {
		this.future = future;
	}

	@Override
	public final Object get() {
		try {
			return future.run();
		} catch (IOException exception) {
			throw new CompletionException(exception);
		}
	}
}
