/*
 * Creates JournalStatus arrays of the requested length, for use as an array generator.
 */
package app.journal;

import java.util.function.IntFunction;

public final class EntryArrayFactory
        implements IntFunction
{

    @Override
    public final Object apply(int l) {
        return new JournalStatus[l];
    }

}
