package obmedex.widget;

import java.io.IOException;

/** Failure raised while checking widget pixel payloads. */
public final class PayloadException extends IOException {
    /**
     * Checked IOException for pixel payload checks.
     */
    public PayloadException(String message) { super(message); }
    public PayloadException(String message, Throwable cause) { super(message, cause); }
}
