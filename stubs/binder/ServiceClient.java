/*
 * Stand-in for Play services' sign-in service client, under the name this build gives it (Play
 * services is not served by Maven Central). Like every client of the stand-in a_2, it never
 * connects.
 */
package binder;

import com.google.android.gms.common.internal.a_2;

import android.content.Context;
import android.os.Looper;

public abstract class ServiceClient extends a_2 {
    protected ServiceClient(Context context, Looper looper, int serviceId) {
        super(context, looper, serviceId, null, null, null);
    }
}
