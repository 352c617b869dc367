/*
 * Stand-in for the Play-services credential provider's hidden activity (androidx.credentials and
 * Play services are not served by Maven Central as jars). A plain activity: sign-in is not rebuilt
 * here.
 */
package androidx.credentials.playservices.controllers.identityauth;

import android.app.Activity;

public class HiddenActivity extends Activity {
}
