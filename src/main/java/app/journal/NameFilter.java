/*
 * Adapts GameClient.matchesModel to a BiPredicate: each test passes the widget's modelId, the
 * given entry and the fixed name, and returns the answer unchanged.
 */
package app.journal;

import java.util.function.BiPredicate;

/** Name predicate bound to one resolver and search string. */
public final class NameFilter implements BiPredicate<Widget, String> {
    public final GameClient resolver;
    public final String name;

    public NameFilter(GameClient resolver, String name) {
        this.resolver = resolver;
        this.name = name;
    }

    @Override
    public boolean test(Widget component, String entry) {
        return resolver.matchesModel(component.modelId, entry, name);
    }
}
