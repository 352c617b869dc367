/*
 * Holds one static slot, built once when the class loads from a new service key, a shard future
 * and fixed numbers.
 */
package app.auth;

import identity.internal.ShardFuture;

import app.collect.LayoutSlot;

import services.ServiceKey;

public abstract class AuthApis {

    public static final LayoutSlot signInApi;

    static {
        ServiceKey clientKey = new ServiceKey();
        ShardFuture clientBuilder = new ShardFuture(5);
        signInApi = new LayoutSlot("Auth.GOOGLE_SIGN_IN_API", clientBuilder, clientKey, 14);
    }
}
