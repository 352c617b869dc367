/*
 * Thrown when an object of a requested type can't be made.
 */
package serialization;

public final class Compartment extends RuntimeException {
    public Compartment(String message) {
        super(message);
    }
}
