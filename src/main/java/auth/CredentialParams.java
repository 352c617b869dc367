package auth;

import android.os.Bundle;

import cache2.AuthBase;

import org.json.JSONObject;

/**
 * Credential data whose string is validated according to the given kind:
 * 1 for credential JSON, 2 for a password, anything else for a type.
 */
public class CredentialParams extends AuthBase {
    /**
     * A null string throws NullPointerException for every kind. Kind 2 and other kinds only
     * require a non-empty string. Kind 1 also requires text that parses as a JSON object.
     */
    public CredentialParams(String str, Bundle bundle, int i) {
        super(0);
        switch (i) {
            case 2:
                if (str.length() <= 0) {
                    throw new IllegalArgumentException("password should not be empty");
                }
                return;
            case 1:
                // An empty string and a parse failure both reach the same exception below, so
                // callers see one message for either case.
                if (str.length() != 0) {
                    try {
                        new JSONObject(str);
                        return;
                    } catch (Exception e) {
                    }
                }
                throw new IllegalArgumentException("credentialJson must not be empty, and must be a valid JSON");
            default:
                if (str.length() <= 0) {
                    throw new IllegalArgumentException("type should not be empty");
                }
                return;
        }
    }

    public CredentialParams() {
        super(0);
    }
}
