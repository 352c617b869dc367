/*
 * Stand-in for Play services' sign-in answer, under the name the project's code gives it (Play
 * services is not served by Maven Central): its status, and on success the resolved account.
 */
package app.signin;

import app.net.NetError;
import app.util.ResolveAccountResult;

public final class SignInResolution {
    public final NetError error;
    public final ResolveAccountResult result;

    public SignInResolution(NetError error, ResolveAccountResult result) {
        this.error = error;
        this.result = result;
    }
}
