/*
 * Stand-in for androidx.profileinstaller's ProfileInstallReceiver (androidx.profileinstaller is not
 * served by Maven Central): the broadcast receiver that an install request reports its result code
 * to. No profile is installed here, so a broadcast does nothing.
 */
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
