/*
 * An immutable options value taken from a slot's value and text fields. It has a shared default
 * whose enabled flag is false. Equality and hashing both use the enabled flag and the account
 * name.
 */
package app.auth;

import app.collect.LayoutSlot;

import java.util.Arrays;

import app.util.Assertions;

import services.ServiceOptions;

public final class SignInOptions implements ServiceOptions {
    public final boolean enabled;

    public static final SignInOptions DEFAULT;

    public final String accountName;

    /**
     * Unboxing throws NullPointerException if the slot's value is null. Either cast throws
     * ClassCastException on a value of another type.
     */
    public SignInOptions(LayoutSlot googleSignInOptionsBuilder) {
        enabled = (Boolean) googleSignInOptionsBuilder.value;
        accountName = (String) googleSignInOptionsBuilder.text;
    }


    static {
        LayoutSlot googleSignInOptionsBuilder = new LayoutSlot(11, false);
        googleSignInOptionsBuilder.value = Boolean.FALSE;
        DEFAULT = new SignInOptions(googleSignInOptionsBuilder);
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SignInOptions)) {
            return false;
        }
        SignInOptions signInOptions = (SignInOptions) object;

        return Assertions.equal(null, null) && this.enabled == signInOptions.enabled
                && Assertions.equal(this.accountName, signInOptions.accountName);

    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal options always share a hash
        // code.
        return Arrays.hashCode(new Object[]{null, Boolean.valueOf(this.enabled), this.accountName});
    }


}
