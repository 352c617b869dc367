/*
 * ApiClient for the identity-credentials API. Its static API descriptor pairs the name
 * IdentityCredentials.API with a kind-0 client builder and a new ApiKey.
 */
package identity.internal;

import app.collect.DigestWriter;

import android.content.Context;

import api.ApiClient;
import api.ApiKey;
import api.ApiOptions;
import api.ApiSettings;

public final class IdentityCredentialsClient extends ApiClient {

    public static final DigestWriter API;

    public IdentityCredentialsClient(Context context, DigestWriter api, ApiOptions options, ApiSettings settings) {
        super(context, api, options, settings);
    }

    static {
        ApiKey key = new ApiKey();
        IdentityClientBuilder builder = new IdentityClientBuilder(0);
        API = new DigestWriter("IdentityCredentials.API", builder, key, 14);
    }
}
