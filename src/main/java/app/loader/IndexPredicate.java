/*
 * The caption test of the journal's row counters (JournalLayout.countMatchingPredicate): a row
 * counts when its caption is not empty. Kind 2 serves the adventure and source lists, kind 3 the
 * slot grid under 59363; both count the rows that show text.
 */
package app.loader;

import java.util.function.Predicate;

public final class IndexPredicate implements Predicate<String> {
    public final int kind;

    public IndexPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(String caption) {
        return !caption.isEmpty();
    }
}
