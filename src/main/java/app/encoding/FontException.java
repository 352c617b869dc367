/*
 * Thrown when a pinned interface archive, its post-link runtime or its font sidecar fails a check.
 * It is an IOException, so the widget boot treats it as a failed generation.
 */
package app.encoding;

import java.io.IOException;

public final class FontException extends IOException {
    public FontException(String message) {
        super(message);
    }

    public FontException(Throwable cause) {
        super(cause);
    }
}
