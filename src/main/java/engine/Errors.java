/*
 * Exceptions for data that cannot be decoded or used, naming the record they came from.
 */
package engine;

public final class Errors {
    private Errors() {
    }

    /** An exception to throw for the record with the given id. */
    public static IllegalStateException create(String message, int id) {
        return new IllegalStateException(message + " (id " + id + ")");
    }
}
