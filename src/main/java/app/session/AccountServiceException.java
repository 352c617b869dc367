package app.session;

import java.io.IOException;

/** Account service failure carrying its status code and a user-facing message. */
public final class AccountServiceException extends IOException {
    public final int statusCode;

    public AccountServiceException(int code) {
        // Codes 401, 429 and 409 get specific messages. Every other code gets the generic one, and
        // the code is kept in statusCode.
        super(code == 401 ? "Sign in to your Obmedex account again."
                : code == 429 ? "Please wait a moment before trying again."
                : code == 409 ? "Select this character and sign in again."
                : "Account service unavailable. Please try again.");
        statusCode = code;
    }
}
