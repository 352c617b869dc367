/*
 * Mutable search state tied to a fixed owner; index starts at -1 and the other fields start at
 * their defaults.
 */
package app.journal;

public final class SearchState {
    public final ComponentDef owner;
    public boolean dirty;
    public int index = -1;
    public int cursorX;
    public int cursorY;
    public boolean locked;
    public boolean visible;
    public ComponentDef target;

    public SearchState(ComponentDef owner) {
        this.owner = owner;
    }
}
