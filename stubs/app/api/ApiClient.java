/*
 * Stand-in for Play services' API client base (GoogleApi) under the name the project's code gives it
 * (Play services is not served by Maven Central): a client of one Play-services API, made from the
 * context, the API's descriptor, its options and the client settings. This build has no Play
 * services, so no call is ever sent through it.
 */
package app.api;

import android.content.Context;

import app.encoding.SessionStore;

public abstract class ApiClient {
    public final Context context;
    public final SessionStore api;
    public final ClientOptions options;
    public final ClientSettings settings;

    protected ApiClient(Context context, SessionStore api, ClientOptions options, ClientSettings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }
}
