/*
 * Holds a ComponentDef with a mutable ready flag and integer state, starting at false and 0.
 */
package app.journal;

/**
 * Simple queue entry holder.
 */
public final class QueueEntry {
    public final ComponentDef queue;
    public boolean ready;
    public int state;

    public QueueEntry(final ComponentDef queueDefinition) {
        this.queue = queueDefinition;
    }
}
