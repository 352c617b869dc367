/*
 * Final credential exception that passes its type and message unchanged to
 * BaseCredentialException.
 */
package credentials;

import exceptions.BaseCredentialException;

public final class CredentialException extends BaseCredentialException {
    public CredentialException(String type, CharSequence msg) {
        super(type, msg);
    }
}
