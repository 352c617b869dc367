package app.signin;

import android.os.IBinder;

import app.binder.ServiceProxy;

/**
 * Passes binder, descriptor and transaction straight to ServiceProxy; ClientPendingResult casts
 * the sign-in service to this type.
 */
public final class SignInProxy extends ServiceProxy {

    public SignInProxy(IBinder binder, String descriptor, int transaction) {
        super(binder, descriptor, transaction);
    }
}
