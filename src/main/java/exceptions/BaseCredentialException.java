/*
 * A credential request that failed, with the failure's type name and message.
 */
package exceptions;

public abstract class BaseCredentialException extends Exception {
    public final String type;

    public BaseCredentialException(String type, CharSequence message) {
        super(message == null ? null : message.toString());
        this.type = type;
    }
}
