/*
 * What a model load task of mode 1 hands its id to (app.journal.ModelLoadTask and its twin
 * app.client.ModelLoadTask, which names it a refresh). Nothing in the tree creates a mode-1 task
 * yet, so nothing implements it.
 */
package app.connection;

public interface ConnectionManager {
    void process(int id);
}
