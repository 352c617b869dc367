package app.signin;

import android.content.Context;

import app.api.ApiCore;
import app.client.LogTag;

import java.util.Iterator;
import java.util.Set;

import app.common.ApiRegistry;

public abstract class SignInHelper {

    public static final LogTag LOG = new LogTag("GoogleSignInCommon");

    public static void clearState(Context context) {
        ComponentRef.forContext(context).release();
        Set entries = ApiRegistry.entries;
        // the lock is held only while the set is fetched, not while it is walked
        synchronized (entries) {
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            ((ApiRegistry)it.next()).getClass();
            throw new UnsupportedOperationException();
        }

        ApiCore.release();
    }
}
