/*
 * Stand-in for Play services' sign-in hub activity (Play services is not served by Maven Central).
 * A plain activity: Google sign-in is not rebuilt here.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;

public class SignInHubActivity extends Activity {
}
