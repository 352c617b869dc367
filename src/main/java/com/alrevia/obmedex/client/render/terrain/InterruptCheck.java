/*
 * Returns true when the calling thread's interrupt flag is set, without clearing that flag.
 */
package com.alrevia.obmedex.client.render.terrain;

import java.util.function.BooleanSupplier;

public final class InterruptCheck implements BooleanSupplier {

    @Override
    public final boolean getAsBoolean() {
        return Thread.currentThread().isInterrupted();
    }
}
