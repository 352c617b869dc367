/*
 * Makes a new instance of the type it was made for.
 */
package factory;

public interface ExplorationVoyage {
    Object construct();
}
