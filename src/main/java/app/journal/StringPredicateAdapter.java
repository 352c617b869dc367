/*
 * Adapts a one-argument string predicate to a BiPredicate over a widget and a key; the widget is
 * ignored and only the key is tested.
 */
package app.journal;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class StringPredicateAdapter implements BiPredicate<Widget, String> {
    public final Predicate<String> predicate;
    public StringPredicateAdapter(final Predicate<String> predicate) {this.predicate = predicate;}

    @Override
    public final boolean test(final Widget widget, final String key) {
        return predicate.test(key);
    }
}
