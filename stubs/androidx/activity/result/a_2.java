/*
 * Stand-in for androidx.activity's ActivityResult under the shrunk build's name (androidx.activity
 * is not served by Maven Central as a jar): c is the result code and d the returned data.
 */
package androidx.activity.result;

import android.content.Intent;

public class a_2 {
    public int c;
    public Intent d;
}
