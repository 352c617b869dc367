/*
 * Thrown when a packed archive is malformed; the message names the offset (see PackedReader.error).
 */
package obmedex.widget;

public final class ArchiveException extends RuntimeException {
    public ArchiveException(String message) {
        super(message);
    }
}
