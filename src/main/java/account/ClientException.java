/*
 * IOException carrying only a message; IOException handlers also catch it.
 */
package account;

import java.io.IOException;

public final class ClientException extends IOException {
    public ClientException(String message) {
        super(message);
    }
}
