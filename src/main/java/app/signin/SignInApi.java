/*
 * Creates, once at class load, the single shared sign-in SessionStore from a new Box and
 * ApiOptions.
 */
package app.signin;

import app.api.Box;
import app.credentials.ApiOptions;
import app.encoding.SessionStore;

public abstract class SignInApi {
    public static final SessionStore signInApi;

    static {
        Box box = new Box();
        ApiOptions options = new ApiOptions(5);
        signInApi = new SessionStore("Auth.GOOGLE_SIGN_IN_API", options, box, 15);
    }
}
