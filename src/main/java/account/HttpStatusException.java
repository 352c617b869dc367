/*
 * IOException whose message is picked from the status code: 401, 429 and 409 each get their own
 * user-facing text, any other code gets the generic service message, and the code stays readable
 * in statusCode.
 */
package account;

import java.io.IOException;

public final class HttpStatusException extends IOException {

  public final int statusCode;

  public HttpStatusException(int statusCode) {
    super(
      statusCode == 401
        ? "Sign in to your Obmedex account again."
        : statusCode == 429
          ? "Please wait a moment before trying again."
          : statusCode == 409
            ? "Select this character and sign in again."
            : "Account service unavailable. Please try again.");

    this.statusCode = statusCode;
  }
}
