/*
 * API client for identity credentials. A static SessionStore describing the API is built once, at
 * class load, from fresh options and a client builder. The constructor passes all its arguments
 * straight to ApiClient.
 */
package app.credentials;

import android.content.Context;

import app.api.ApiClient;
import app.credentials.ApiOptions;
import app.api.ClientOptions;
import app.api.ClientSettings;
import app.encoding.SessionStore;

public final class IdentityCredentialsClient extends ApiClient {
    public static final SessionStore API;

    static {
        ApiOptions options = new ApiOptions();
        ClientBuilder builder = new ClientBuilder(0);
        API = new SessionStore("IdentityCredentials.API", builder, options, 15);
    }

    public IdentityCredentialsClient(Context context, SessionStore sessionStore, ClientOptions clientOptions, ClientSettings settings) {
        super(context, sessionStore, clientOptions, settings);
    }
}
