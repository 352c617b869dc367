/*
 * Holds an authentication response JSON string and passes 0 to the AuthBase constructor. The
 * constructor parses the string only to validate it, discards the result, and throws
 * IllegalArgumentException if the string is empty or not a JSON object; a null string fails at
 * length() instead.
 */
package auth;

import android.os.Bundle;

import org.json.JSONObject;

import cache2.AuthBase;

public final class AuthenticationResponse extends AuthBase {
    public final String authenticationResponseJson;

    public AuthenticationResponse(String authenticationResponseJson, Bundle data) {
        super(0);
        this.authenticationResponseJson = authenticationResponseJson;
        if (authenticationResponseJson.length() != 0) {
            try {
                new JSONObject(authenticationResponseJson);
                return;
            } catch (Exception e) {
                // not valid JSON; rejected below
            }
        }
        throw new IllegalArgumentException("authenticationResponseJson must not be empty, and must be a valid JSON");
    }
}
