package credentials;

import exceptions.CredentialError;

import domerrors.DomErrorCode;

import app.util.Assertions;

public final class GetPublicKeyCredentialDomException extends CredentialError {

    /**
     * Both codes are zero; CODE_DEFAULT is assigned in the static block.
     */
    public static final int CODE_DEFAULT;
    public static final int CODE_NONE = 0;

    static {
        CODE_DEFAULT = 0;
    }

    /**
     * Creates an exception whose type is `androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/`
     * followed by the type of the given DOM error.
     *
     * @param code the DOM error that helps
     *             disambiguate the error raised by the underlying DOM call
     * @param errorMessage the error message to be returned
     * @throws IllegalArgumentException If [type] is empty
     */
    public GetPublicKeyCredentialDomException(DomErrorCode code,
                                              CharSequence errorMessage) {
        // The type is the fixed prefix plus the DOM error's own type, so that type follows the
        // final slash.
        super(checkType("androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/".concat(code.type)), errorMessage);
    }

    /**
     * Rejects a null or empty type before it reaches the base class. An empty type throws
     * IllegalArgumentException.
     */
    private static String checkType(String type) {
        Assertions.checkNotNull(type, "type");
        if (type.length() <= 0) {
            throw new IllegalArgumentException("type must not be empty");
        }
        return type;
    }
}
