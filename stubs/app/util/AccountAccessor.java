/*
 * Stand-in for Play services' account accessor interface, under the name the project's code gives
 * it (Play services is not served by Maven Central). The sign-in task looks it up on a binder by
 * the descriptor "com.google.android.gms.common.internal.IAccountAccessor".
 */
package app.util;

public interface AccountAccessor {
}
