/*
 * Immutable sign-in options read once from a SessionStore builder: enabled comes from its flag and
 * accountName from its name, and DEFAULT uses a builder whose flag is false. Equality and hashing
 * both depend only on enabled and accountName, so equal instances hash alike.
 */
package app.signin;

import app.api.ApiOption;
import app.encoding.SessionStore;
import app.util.Assertions;
import java.util.Arrays;

public final class SignInOptions implements ApiOption {
    public static final SignInOptions DEFAULT;
    public final String accountName;
    public final boolean enabled;

    static {
        SessionStore builder = new SessionStore(12, false);
        builder.flag = Boolean.FALSE;

        DEFAULT = new SignInOptions(builder);
    }

    public SignInOptions(SessionStore builder) {
        // The casts fail fast: a null flag throws on unboxing, and a name that is not a String
        // throws ClassCastException.
        this.enabled = (Boolean) builder.flag;
        this.accountName = (String) builder.name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (!(obj instanceof SignInOptions)) return false;

            SignInOptions signInOptions = (SignInOptions) obj;
            if (!Assertions.equal(null, null)
                    || enabled != signInOptions.enabled
                    || !Assertions.equal(accountName, signInOptions.accountName)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{null, Boolean.valueOf(enabled), accountName});
    }
}
