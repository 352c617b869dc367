/*
 * Adapts a ThrowingSupplier to Supplier by wrapping a thrown IOException in CompletionException,
 * so the checked failure can pass through CompletableFuture completion.
 */
package obmedex.widget;

import java.io.IOException;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public final class RunSupplier implements Supplier {
    public final ThrowingSupplier task;

    public RunSupplier(ThrowingSupplier task) {
        this.task = task;
    }

    @Override
    public final Object get() {
        ThrowingSupplier task = this.task;
        try {
            return task.run();
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }
}
